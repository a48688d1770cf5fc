package net.pritenia.drcompanion.persistence;

import java.util.Vector;

import net.pritenia.adaptation.elements.MHMetadata;

public class RemoteBooksWorkers {
    /**
     * The downloads of books from the book store. The store is not part of this build, so no
     * download worker runs and worker() is null.
     */
    public static class BooksDownload {
        private static BooksDownload iWorker;
        private final Vector<String> iDownloading = new Vector<String>();

        public static BooksDownload worker() {
            return iWorker;
        }

        /** The book's place in the download queue, -1 when it is not downloading. */
        public int bookDownloadingIdx(MHMetadata.BookListEntry aEntry) {
            return iDownloading.indexOf(aEntry.bookID());
        }
    }
}
