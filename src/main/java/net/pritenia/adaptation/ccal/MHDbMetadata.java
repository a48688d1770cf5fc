package net.pritenia.adaptation.ccal;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Vector;

/** Reads a name/value mapping table of a database. */
public class MHDbMetadata {
    private final SQLiteDatabase iDb;

    public interface Col2NameIntf {
        void setName(String aName);
        void setValue(String aValue);
    }

    public MHDbMetadata(SQLiteDatabase aDb) {
        iDb = aDb;
    }

    /** One object of aClass per row of aTable's name and value columns, in row order. */
    public Vector<Col2NameIntf> col2nameMappingFrom(String aTable, Class<? extends Col2NameIntf> aClass) throws Exception {
        Vector<Col2NameIntf> res = new Vector<Col2NameIntf>();
        try (Cursor c = iDb.rawQuery("select name, value from \"" + aTable + "\" order by rowid", null)) {
            while (c.moveToNext()) {
                Col2NameIntf o = aClass.getDeclaredConstructor().newInstance();
                o.setName(c.getString(0));
                o.setValue(c.getString(1));
                res.add(o);
            }
        }
        return res;
    }
}
