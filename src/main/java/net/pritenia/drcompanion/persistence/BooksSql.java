package net.pritenia.drcompanion.persistence;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import net.pritenia.adaptation.elements.MHUrlBuilder;

/**
 * The search databases of the installed books, one cached per book: the FTS one when FTS is
 * preferred, the book has it and SQLite can run it, else the categories one.
 */
public class BooksSql {
    public static final String[] DISPLAY_COLS = { "title", "description" };
    public static final String CATEGORIES_DATABASE_NAME = "search.sqlite";
    private static final Map<String, BooksCategoriesSql> iCache = new HashMap<String, BooksCategoriesSql>();

    public static String FTS_DATABASE_NAME() {
        return "fts.sqlite";
    }

    public static synchronized BooksCategoriesSql getOrCreateSqlFor(String aBookId, boolean bPreferFts) {
        if (aBookId == null)
            return null;
        boolean fts = bPreferFts && new File(MHUrlBuilder.getBooksSearchDbFullName(aBookId, FTS_DATABASE_NAME())).exists()
            && BooksFtsSql.runnigRequiredSqlite3Version();
        String key = MHUrlBuilder.bookFolder(aBookId);
        BooksCategoriesSql db = iCache.get(key);
        if (db == null || (db instanceof BooksFtsSql) != fts) {
            if (db != null)
                db.close();
            db = fts ? new BooksFtsSql(aBookId) : new BooksCategoriesSql(aBookId, 1);
            iCache.put(key, db);
        }
        return db;
    }

    /** As getOrCreateSqlFor, with its categories read. */
    public static BooksCategoriesSql getNOpenSqlFor(String aBookId, boolean bPreferFts) {
        BooksCategoriesSql db = getOrCreateSqlFor(aBookId, bPreferFts);
        if (db != null && db.numberOfCategories() == 0)
            db.open();
        return db;
    }

    public static synchronized void destroyFor(String aBookId) {
        BooksCategoriesSql db = aBookId != null ? iCache.remove(MHUrlBuilder.bookFolder(aBookId)) : null;
        if (db != null)
            db.close();
    }
}
