package net.pritenia.drcompanion.persistence;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.net.URLEncoder;

import net.pritenia.adaptation.ccal.MHRemoteCursor;
import net.pritenia.adaptation.ccal.MHRemoteDb;
import net.pritenia.adaptation.elements.MHUtils;
import net.pritenia.adaptation.sal.MHServiceBinder;
import net.pritenia.adaptation.sal.MHSystem;
import net.pritenia.adaptation.uial.MHBitmapWithText;

/** Books of the book store and of the online search. */
public class RemoteBooks {
    public static final String STORE_URL = "https://store.pritenia.example/books";
    static final String ICON_PATH = "icon?bookID=%s";
    public static RemoteBooks iRemoteBooks;

    /** Registers the downloader of the online books' icons with the service. */
    public void registerRemoteBooksIconDwonloaderWorkerWith(MHServiceBinder aBinder, Object aOptions) {
        aBinder.addWorker(MHSystem.MHResources.TASK_REMOTEBOOKICON_DOWNLOAD, new IconDownloader());
    }

    /** Answers a book id with 446 and an entry of that book holding its icon. */
    static class IconDownloader extends MHServiceBinder.MHRunServiceWithCallback {
        IconDownloader() {
            super(0);
        }

        @Override
        protected void answer(Object aBookID, MHSystem.MHHandler aReplyTo) {
            try {
                byte[] png = MHRemoteDb.get(MHSystem.MHPreferences.serviceUrl(
                    MHRemoteDb.SERVICE_URL + String.format(ICON_PATH, URLEncoder.encode((String) aBookID, "UTF-8"))));
                LocalBooks.BookListEntry be = new LocalBooks.BookListEntry((String) aBookID);
                be.setDrawable(new MHBitmapWithText(BitmapFactory.decodeByteArray(png, 0, png.length), null, Integer.MAX_VALUE));
                aReplyTo.sendMHMessage(MHRemoteCursor.IMAGE_READY, be);
            } catch (Exception e) {
                MHUtils.MHLog.i("IconDownloader", aBookID + ": " + e.getMessage());
            }
        }
    }

    /** The yes of an install question: opens the book store. */
    public static class MissingBookHandle implements Runnable {
        private final Activity iOwner;
        private final String iFilter;

        public MissingBookHandle(Activity aOwner, String aBookIdPrefix) {
            iOwner = aOwner;
            iFilter = aBookIdPrefix;
        }

        /** For the current book. */
        public MissingBookHandle(Activity aOwner) {
            this(aOwner, null);
        }

        @Override
        public void run() {
            launchStoreWithFilter(iOwner, iFilter);
        }

        /** Hands the store's page of the books whose id starts with aFilter (null: the current book) to the system. */
        public static void launchStoreWithFilter(Activity aOwner, String aFilter) {
            String filter = aFilter != null ? aFilter : LocalBooks.iLocalBooks.currentBookID();
            aOwner.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(STORE_URL + "?filter=" + Uri.encode(filter))));
        }
    }
}
