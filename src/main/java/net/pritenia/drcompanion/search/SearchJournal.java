/*
 * Stores search terms with their category, book id and url in a terms table inside journal.sqlite
 * in the app's files. It then offers the earlier terms of a book that begin with the typed text,
 * plus at most one install-action row. Every call opens the database and closes it before
 * returning. Suggestion lookups run on a new thread and post to the UI thread. Each query, cancel
 * and reset bumps iQuery, and a posted result is shown only while the counter still holds the
 * number its query took.
 */
package net.pritenia.drcompanion.search;

import android.database.sqlite.SQLiteDatabase;

import com.pritenia.emdex2016x1.R;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import net.pritenia.adaptation.ccal.MHCursorIntf;
import net.pritenia.adaptation.ccal.MHSqlDb;
import net.pritenia.adaptation.elements.MHMetadata;
import net.pritenia.adaptation.elements.MHUrlBuilder;
import net.pritenia.adaptation.sal.MHSystem;
import net.pritenia.adaptation.uial.binders.MHSearchViewUIbinder;
import net.pritenia.drcompanion.persistence.BooksSql;
import net.pritenia.drcompanion.persistence.ReferencesSql;

/**
 * The terms that led to an opened hit, in the journal's own database in the app's files, and
 * the suggestions drawn from them.
 */
public class SearchJournal {
    static final String DATABASE = "journal.sqlite";
    public static final String TERM = "term";
    /** Action codes of the row after the suggestions. */
    public static final int INSTALL_REFERENCES = 1, INSTALL_FTS = 2;
    private volatile int iQuery;

    /**
     * This creates the file and table on first use, so callers need no setup step, and each caller
     * must close the database it gets.
     */
    private static SQLiteDatabase open() {
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(new File(MHSystem.context().getFilesDir(), DATABASE), null);
        db.execSQL("create table if not exists terms (term text, category text, bookId text, url text)");
        return db;
    }

    public static void logSearchedTerms(String aTerm, String aCategoryTitle, String aBookId, String aUrl) {
        // Null, empty or blank terms are dropped, and others are stored trimmed, so " aspirin "
        // and "aspirin" become one distinct suggestion.
        if (aTerm == null || aTerm.trim().length() == 0)
            return;
        SQLiteDatabase db = open();
        try {
            db.execSQL("insert into terms values (?, ?, ?, ?)", new Object[] { aTerm.trim(), aCategoryTitle, aBookId, aUrl });
        } finally {
            db.close();
        }
    }

    /**
     * Each lookup gets its own journal, so cancel or reset on the returned object affects only
     * that lookup.
     */
    public static SearchJournal querySuggestionsFor(String aTerms, String aCategoryTitle, String aBookId,
                                                    MHSearchViewUIbinder.MHSearchSuggestionsIntf aShowIntf) {
        SearchJournal j = new SearchJournal();
        j.querySuggestionsFor_(aTerms, aCategoryTitle, aBookId, aShowIntf);
        return j;
    }

    /**
     * Looks up, off the UI thread, the earlier terms of the book (and category, when given) that
     * begin with aTerms, and shows them; then, when there is one, the action row. A query
     * cancelled, reset or followed by another shows nothing.
     */
    public void querySuggestionsFor_(final String aTerms, final String aCategoryTitle, final String aBookId,
                                     final MHSearchViewUIbinder.MHSearchSuggestionsIntf aShowIntf) {
        // The number is taken on the calling thread before the worker starts, so any later bump
        // makes it stale.
        final int query = ++iQuery;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Both lookups read the database on the worker thread, keeping disk access off the
                // UI thread.
                final MHCursorIntf terms = earlierTerms(aTerms, aCategoryTitle, aBookId);
                final MHCursorIntf action = actionRow(aBookId);
                MHSystem.UIThreadMessageHandler.run(new Runnable() {
                    @Override
                    public void run() {
                        // A newer query, cancel or reset since this one began means its results
                        // are dropped.
                        if (query != iQuery)
                            return;
                        // The term cursor goes first with bFirst true, and the action row follows
                        // with false.
                        aShowIntf.searchSuggestions_show(suggestions(terms, true));
                        if (action != null)
                            aShowIntf.searchSuggestions_show(suggestions(action, false));
                    }
                });
            }
        }).start();
    }

    public void cancel() {
        iQuery++;
    }

    public void reset() {
        iQuery++;
    }

    /**
     * The cursor's term column is mapped to the view's description, and bFirst is passed under
     * FIRST.
     */
    private static Map<String, Object> suggestions(MHCursorIntf aCursor, boolean bFirst) {
        Map<String, String> display = new HashMap<String, String>();
        display.put("description", TERM);
        Map<String, Object> m = new HashMap<String, Object>();
        m.put(MHSearchViewUIbinder.CURSOR, aCursor);
        m.put(MHSearchViewUIbinder.DISPLAYMAP, display);
        m.put(MHSearchViewUIbinder.FIRST, bFirst);
        return m;
    }

    static MHCursorIntf earlierTerms(String aTerms, String aCategoryTitle, String aBookId) {
        Vector<String> args = new Vector<String>();
        args.add(aBookId);
        // Typed "as_p" becomes the pattern "as\_p%", so the underscore matches only itself and
        // terms must begin with the text; null matches every term of the book.
        args.add((aTerms == null ? "" : aTerms.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_")) + "%");
        // Arguments bind in placeholder order (bookId, term, then category), so the category goes
        // last, matching the clause added last.
        if (aCategoryTitle != null)
            args.add(aCategoryTitle);
        SQLiteDatabase db = open();
        try {
            MHSqlDb.MHCursor c = new MHSqlDb.MHCursor(db.rawQuery("select distinct term from terms where bookId = ? and term like ? escape '\\'"
                + (aCategoryTitle != null ? " and category = ?" : "") + " order by term", args.toArray(new String[0])));
            c.count(); // reads the rows before the database closes
            return c;
        } finally {
            db.close();
        }
    }

    /** 2 when the book has no FTS database, else 1 when no reference is installed, as one row; else null. */
    static MHCursorIntf actionRow(String aBookId) {
        // A null book id or a remote one gets no action; a missing fts.sqlite wins over missing
        // references.
        int action = aBookId == null || aBookId.startsWith(MHMetadata.BookListEntry.REMOTE_PREFIX) ? 0
            : !new File(MHUrlBuilder.getBooksSearchDbFullName(aBookId, BooksSql.FTS_DATABASE_NAME())).exists() ? INSTALL_FTS
            : ReferencesSql.scan(0) == null ? INSTALL_REFERENCES : 0;
        if (action == 0)
            return null;
        MHSqlDb.MHMemCursor c = new MHSqlDb.MHMemCursor(new String[] { TERM });
        // The row shows the localized install prompt, and the action code is passed along with the
        // row.
        c.addRow(new Object[] { MHSystem.context().getString(action == INSTALL_FTS ? R.string.install_fts : R.string.install_references) }, action);
        return c;
    }
}
