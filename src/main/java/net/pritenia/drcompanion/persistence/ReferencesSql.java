package net.pritenia.drcompanion.persistence;

import java.util.Vector;

import net.pritenia.adaptation.elements.MHMetadata;

/** A reference dictionary: an installed book whose id starts with PREFIX, searched by category. */
public class ReferencesSql extends BooksCategoriesSql {
    public static final String PREFIX = "com.pritenia.references.";

    public ReferencesSql(String aBookId) {
        super(aBookId, 1);
    }

    /** The installed references in id order, null when there is none; aFlags: none are defined. */
    public static Vector<MHMetadata.BookListEntry> scan(int aFlags) {
        Vector<MHMetadata.BookListEntry> refs = new Vector<MHMetadata.BookListEntry>();
        for (Object o : LocalBooks.iLocalBooks.getBooksList())
            if (((MHMetadata.BookListEntry) o).bookID().startsWith(PREFIX))
                refs.add((MHMetadata.BookListEntry) o);
        return refs.isEmpty() ? null : refs;
    }

    /** A new database of the reference; the screens keep it on the reference's entry. */
    public static ReferencesSql getOrCreateSqlFor(String aBookId) {
        return new ReferencesSql(aBookId);
    }
}
