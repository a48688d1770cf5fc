/*
 * A cursor with no rows: it counts zero, every move fails and every column reads null; only the
 * name set on it is kept.
 */
package net.pritenia.adaptation.ccal;

/** An empty cursor. */
public class MHNullCursor implements MHCursorIntf {
    private String iName;

    public int count() { return 0; }
    public boolean moveToPosition(int aPosition) { return false; }
    public boolean moveToFirst() { return false; }
    public String getString(String aColumn) { return null; }
    public String name() { return iName; }
    public void setName(String aName) { iName = aName; }
}
