/*
 * Runs full-text searches over one book's FTS table. readCategories loads the category mapping
 * table into CATEGORIES, where each entry pairs a display name with the column to match.
 * constructDisplayQueryFor builds a MATCH query for the chosen category, and prepareArgumentsFrom
 * turns the search words into the single match expression bound to it. Results are wrapped in
 * MHFtsCursor, which tells the display how to highlight snippets and size rows.
 * runnigRequiredSqlite3Version checks whether the device's SQLite supports FTS4.
 */
package net.pritenia.drcompanion.persistence;

import java.util.Vector;

import net.pritenia.adaptation.ccal.MHDbMetadata;
import net.pritenia.adaptation.ccal.MHSqlDb;
import net.pritenia.adaptation.elements.MHUrlBuilder;
import net.pritenia.adaptation.elements.MHUtils;
import net.pritenia.adaptation.uial.MHWidget;

public class BooksFtsSql extends BooksCategoriesSql
{
    static final String  COLUMNS2CATEGORIES_TABLE = "fts_db_column_mapping";
    private static final int     DATABASE_VERSION = 1;
    private static final String  TABLE = "bndlIdx";

    public static final String MIN_VERSION_TO_SUPPORT_FTS4 = "3.8.0";

    /**
     * info is the matchinfo blob with the 's' and 'x' values and is what the queries sort on.
     * description is the snippet text.
     */
    static final String SELECT_COLUMNS = "docid AS _id, matchinfo(" + TABLE + ",'sx') AS info, "
        + "snippet(" + TABLE + ") AS description, col_title AS title, url";
    /**
     * snippet() wraps matched terms in <b>…</b> by default, and this pattern captures the text
     * between the tags.
     */
    private static final String SNIPPET_MATCH_RANGE_REGEX = "<b>(.*?)</b>";

    public static boolean runnigRequiredSqlite3Version() {
        String ver = currentSqlite3Version();
        // An unknown version counts as unsupported. The minimum encodes as 3008000.
        return ver != null && versionNumber(ver) >= versionNumber(MIN_VERSION_TO_SUPPORT_FTS4);
    }

    /** "3.22.0" gives 3022000, so that versions compare as numbers. */
    private static long versionNumber(String aVersion) {
        // The appended ".0.0" lets short versions parse: "3.8" becomes [3,8,0,0], which gives
        // 3008000. Parts after the third are ignored.
        String[] v = (aVersion + ".0.0").split("\\.");
        return Long.parseLong(v[0]) * 1000000 + Long.parseLong(v[1]) * 1000 + Long.parseLong(v[2]);
    }

    public BooksFtsSql(String aBookId)
    {
        super(aBookId, DATABASE_VERSION);
    }

    protected String fullDbFileName(String aFileId)
    {
        return MHUrlBuilder.getBooksSearchDbFullName(aFileId, BooksSql.FTS_DATABASE_NAME());
    }

    public String constructDisplayQueryFor(int aUISearchId, Vector<String> aQueryArg)
    {
        String retVal = null;
        // Returns null for a category id that fails the check. An empty or missing first word also
        // gives null and empties the vector.
        if (!sanityCheckFor(aUISearchId))
            return retVal;

        String aQuery = null;
        if (aQueryArg != null && aQueryArg.size() > 0)
            aQuery = aQueryArg.get(0);
        if (aQuery == null || aQuery.length() <= 0) {
            if (aQueryArg != null)
                aQueryArg.removeAllElements();
            return retVal;
        }
        Col2Name col = (Col2Name)CATEGORIES.get(aUISearchId);
        // With a category whose column is col_text, the result is "select … from bndlIdx where
        // col_text MATCH ? ORDER BY info DESC LIMIT 50". The one placeholder takes one argument,
        // such as the one from prepareArgumentsFrom.
        retVal = String.format( "select %s from %s where %s", SELECT_COLUMNS, TABLE, col.value() );
        retVal += " MATCH ?";
        retVal += " ORDER BY info DESC";
        retVal += " LIMIT 50";
        return retVal;
    }

    public Vector<String> prepareArgumentsFrom(Vector<String> aQueryArg)
    {
        // The vector must hold at least one word. For ["heart","fail"] the result is the single
        // argument "heart* NEAR fail*": every word is a prefix match, and each later word must lie
        // near the one before it.
        int cnt = aQueryArg.size();
        String query = String.format("%s*", aQueryArg.get(0));
        for (int i = 1; i < cnt; ++i) {
            query += String.format(" NEAR %s*", aQueryArg.get(i));
        }
        Vector<String> arg = new Vector<String>( 1 );
        arg.add(query);
        return arg;
    }

    public String getDisplayTitleFor(int aUISearchId)
    {
        if (!sanityCheckFor(aUISearchId))
            return null;

        Col2Name col = (Col2Name)CATEGORIES.get(aUISearchId);
        return col.name();
    }
    public int numberOfTables()
    {
        return 1;
    }

    public int numberOfCategories()
    {
        int retVal = 0;
        // 0 when the mapping failed to load and CATEGORIES was set to null.
        if (CATEGORIES!=null) {
            retVal = CATEGORIES.size();
        }
        return retVal;
    }

    protected void readCategories() throws Exception
    {
        MHDbMetadata md = new MHDbMetadata(getReadableDatabase());
        CATEGORIES = md.col2nameMappingFrom(COLUMNS2CATEGORIES_TABLE, Col2Name.class);
        // A missing or empty mapping shows a message naming the file and leaves CATEGORIES null,
        // so numberOfCategories reports 0.
        if(CATEGORIES==null || CATEGORIES.size()<=0) {
            MHWidget.MHBubble.showText("Cannot open " + iDbFileName);
            CATEGORIES = null;
            return;
        }
    }

    /**
     * name is the category's display title, which getDisplayTitleFor returns. value is the column
     * placed before MATCH.
     */
    public static class Col2Name implements MHDbMetadata.Col2NameIntf {
        private String name;
        private String value;

        public String value() {
            return value;
        }
        public void setValue(String avalue) {
            value = avalue;
        }
        public String name() {
            return name;
        }
        public void setName(String aname) {
            name = aname;
        }
    }

    public static class MHFtsCursor extends MHSqlDb.MHCursor
    {
        public MHFtsCursor(Object aCursor)
        {
            super(aCursor);
        }
        public boolean isFts()
        {
            return true;
        }
        public String displayHintForColumn(String aColumnName)
        {
            String retVal = null;
            // Only the description column carries highlighted matches.
            if (aColumnName.equals("description"))
                retVal = SNIPPET_MATCH_RANGE_REGEX;
            return retVal;
        }
        public int suggestedDisplayRowHeightForSize(MHUtils.MHSize aSize, int aRow)
        {
            int retVal = 0;
            // Widths under 420 get a fixed height of 78, and wider ones return 0.
            if (aSize.width < 420)
                retVal = 78;
            return retVal;
        }
    }
    public MHSqlDb.MHCursor allocCursorObjectForQuery(Object rawCursorObject)
    {
        return new MHFtsCursor(rawCursorObject);
    }
}
