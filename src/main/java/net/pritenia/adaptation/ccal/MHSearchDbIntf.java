package net.pritenia.adaptation.ccal;

import java.util.Vector;

/** A searchable database: local SQLite or the online search. */
public interface MHSearchDbIntf {
    int numberOfTables();
    String getName();
    /** Turns the typed words into the arguments bound to the query. */
    Vector<String> prepareArgumentsFrom(Vector<String> aQueryArg);
    MHCursorIntf rawQuery(String aSql, Vector<String> aArgs, Object aExtras) throws Exception;
    void open() throws Exception;
    void close();
}
