package net.pritenia.drcompanion.persistence;

import java.io.File;
import java.util.Vector;

import net.pritenia.adaptation.ccal.MHDbMetadata;
import net.pritenia.adaptation.ccal.MHSqlDb;
import net.pritenia.adaptation.elements.MHUrlBuilder;
import net.pritenia.adaptation.elements.MHUtils;

/**
 * A book's categories database: the table "categories" maps each category's display title
 * (name) to its table (value); each category table has the columns title, description and url.
 * A category's query matches rows that hold every typed word in their title or description.
 */
public class BooksCategoriesSql extends MHSqlDb {
    static final String CATEGORIES_TABLE = "categories";
    protected Vector<MHDbMetadata.Col2NameIntf> CATEGORIES;

    /** aDbVersion: the version of the schema above, 1. */
    public BooksCategoriesSql(String aBookId, int aDbVersion) {
        super(aBookId, null);
        iDbFileName = fullDbFileName(aBookId);
    }

    protected String fullDbFileName(String aFileId) {
        return MHUrlBuilder.getBooksSearchDbFullName(aFileId, BooksSql.CATEGORIES_DATABASE_NAME);
    }

    public boolean dbFileExists() {
        return new File(iDbFileName).exists();
    }

    /** Opens the database and reads its categories; one that cannot be opened has none. */
    public void open() {
        try {
            super.open();
            if (CATEGORIES == null)
                readCategories();
        } catch (Exception e) {
            MHUtils.MHLog.i(getClass().getSimpleName(), e.getMessage());
        }
    }

    protected void readCategories() throws Exception {
        CATEGORIES = new MHDbMetadata(getReadableDatabase()).col2nameMappingFrom(CATEGORIES_TABLE, BooksFtsSql.Col2Name.class);
    }

    /** Reads the categories when they are not read yet; true when aTableIdx names one. */
    public boolean sanityCheckFor(int aTableIdx) {
        if (CATEGORIES == null)
            open();
        return CATEGORIES != null && aTableIdx >= 0 && aTableIdx < CATEGORIES.size();
    }

    public int numberOfCategories() {
        return CATEGORIES != null ? CATEGORIES.size() : 0;
    }

    /** Each category is a table. */
    public int numberOfTables() {
        return numberOfCategories();
    }

    public String getDisplayTitleFor(int aTableIdx) {
        return sanityCheckFor(aTableIdx) ? ((BooksFtsSql.Col2Name) CATEGORIES.get(aTableIdx)).name() : null;
    }

    /** One bound parameter per typed word; null when no word is typed. */
    public String constructDisplayQueryFor(int aTableIdx, Vector<String> aQueryArg) {
        if (!sanityCheckFor(aTableIdx))
            return null;
        String where = null;
        for (String s : aQueryArg)
            if (s.length() > 0)
                where = (where == null ? "" : where + " AND ") + "(title || ' ' || description) LIKE ? ESCAPE '\\'";
        return where == null ? null : String.format("select rowid AS _id, title, description, url from \"%s\" where %s LIMIT 50",
                                                    ((BooksFtsSql.Col2Name) CATEGORIES.get(aTableIdx)).value(), where);
    }

    /** "as_pirin" becomes "%as\_pirin%"; empty words are left out. */
    public Vector<String> prepareArgumentsFrom(Vector<String> aQueryArg) {
        Vector<String> args = new Vector<String>();
        for (String s : aQueryArg)
            if (s.length() > 0)
                args.add("%" + s.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") + "%");
        return args;
    }
}
