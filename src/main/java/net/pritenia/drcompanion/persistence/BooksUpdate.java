package net.pritenia.drcompanion.persistence;

import net.pritenia.adaptation.elements.MHMetadata;

public class BooksUpdate {
    /**
     * The entry of a pending update of the book, or null when none is pending. Updates come from
     * the book store, which this build does not run, so none is ever pending.
     */
    public static MHMetadata.BookListEntry retainUpdatedBookEntryFor(String aBookID) {
        return null;
    }
}
