/*
 * Wraps a read-only SQLite file as a searchable database. The connection is opened lazily and
 * shared by getReadableDatabase and close under one lock. rawQuery runs the SQL and hands the raw
 * android Cursor to allocCursorObjectForQuery, which a subclass can override to return its own
 * MHCursor type. MHMemCursor instead builds its rows in memory and keeps one auxiliary object per
 * row.
 */
package net.pritenia.adaptation.ccal;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Vector;

/**
 * A read-only SQLite database file. rawQuery binds its arguments as parameters; its cursors are
 * made by allocCursorObjectForQuery. A closed database opens again on the next query.
 */
public class MHSqlDb implements MHSearchDbIntf {
    protected String iDbFileName;
    private final String iName;
    private SQLiteDatabase iDb;

    public MHSqlDb(String aName, String aDbFileName) {
        iName = aName;
        iDbFileName = aDbFileName;
    }

    public String getName() {
        return iName;
    }

    /**
     * Synchronized with close, so the check and open here never interleave with close nulling iDb.
     */
    public synchronized SQLiteDatabase getReadableDatabase() {
        if (iDb == null || !iDb.isOpen())
            iDb = SQLiteDatabase.openDatabase(iDbFileName, null, SQLiteDatabase.OPEN_READONLY);
        return iDb;
    }

    public void open() {
        getReadableDatabase();
    }

    public synchronized void close() {
        if (iDb != null)
            iDb.close();
        iDb = null;
    }

    public int numberOfTables() {
        return 1;
    }

    /**
     * The typed words are bound unchanged, one per ? placeholder in order.
     */
    public Vector<String> prepareArgumentsFrom(Vector<String> aQueryArg) {
        return aQueryArg;
    }

    public MHCursorIntf rawQuery(String aSql, Vector<String> aArgs, Object aExtras) {
        // A null argument vector binds nothing, for SQL without placeholders.
        Cursor c = getReadableDatabase().rawQuery(aSql, aArgs == null ? null : aArgs.toArray(new String[0]));
        MHCursor cursor = allocCursorObjectForQuery(c);
        cursor.count(); // reads the rows now, off the UI thread when called there
        return cursor;
    }

    public MHCursor allocCursorObjectForQuery(Object aRawCursorObject) {
        return new MHCursor(aRawCursorObject);
    }

    /**
     * A throwaway in-memory database answers the library version; it is closed in finally even
     * when the query throws.
     */
    public static String currentSqlite3Version() {
        SQLiteDatabase db = SQLiteDatabase.create(null);
        try (Cursor c = db.rawQuery("select sqlite_version()", null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            db.close();
        }
    }

    /** A cursor over an android.database.Cursor. */
    public static class MHCursor implements MHCursorIntf {
        protected final Cursor iCursor;
        private String iName;

        public MHCursor(Object aRawCursor) {
            iCursor = (Cursor) aRawCursor;
        }

        public int count() { return iCursor.getCount(); }
        public boolean moveToPosition(int aPosition) { return iCursor.moveToPosition(aPosition); }
        public boolean moveToFirst() { return iCursor.moveToFirst(); }
        public String name() { return iName; }
        public void setName(String aName) { iName = aName; }
        public void close() { iCursor.close(); }

        public String getString(String aColumn) {
            // getColumnIndex gives -1 for an unknown column, so unknown and null names both read
            // null instead of throwing.
            int i = aColumn != null ? iCursor.getColumnIndex(aColumn) : -1;
            return i < 0 ? null : iCursor.getString(i);
        }
    }

    /** Rows held in memory, with auxiliary data per row. */
    public static class MHMemCursor extends MHCursor {
        /**
         * addRow appends to this and to the MatrixCursor together, so index p holds row p's
         * auxiliary data.
         */
        private final Vector<Object> iAuxiliaryData = new Vector<Object>();

        public MHMemCursor(String[] aColumns) {
            super(new MatrixCursor(aColumns));
        }

        public void addRow(Object[] aValues, Object aAuxiliaryData) {
            ((MatrixCursor) iCursor).addRow(aValues);
            iAuxiliaryData.add(aAuxiliaryData);
        }

        public Object getAuxiliaryDataForPosition(int aPosition) {
            // -1 reads the cursor's current row; before any move that position is -1 too, giving
            // null.
            int p = aPosition == -1 ? iCursor.getPosition() : aPosition;
            return p >= 0 && p < iAuxiliaryData.size() ? iAuxiliaryData.get(p) : null;
        }
    }
}
