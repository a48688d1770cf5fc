package net.pritenia.adaptation.ccal;

import net.pritenia.adaptation.elements.MHUtils;
import net.pritenia.adaptation.sal.MHSystem;

/**
 * What every result list reads: rows of named columns, with optional auxiliary data per row.
 * Remote cursors deliver their rows later through the registered handlers.
 */
public interface MHCursorIntf {
    int count();
    boolean moveToPosition(int aPosition);
    boolean moveToFirst();
    /** The column's value in the current row, null for an unknown or null column. */
    String getString(String aColumn);
    String name();
    void setName(String aName);

    /** A position of -1 means the current row. */
    default Object getAuxiliaryDataForPosition(int aPosition) { return null; }
    default void requestAuxiliaryDataFor(String aBookID) {}
    /** In dp; 0 or less means the default height. */
    default int suggestedDisplayRowHeightForSize(MHUtils.MHSize aSize, int aRow) { return 0; }
    default String displayHintForColumn(String aColumn) { return null; }
    default boolean isRemote() { return false; }
    default boolean registerCallback(MHSystem.MHHandler aCallback) { return false; }
    default void deregisterCallback(MHSystem.MHHandler aCallback) {}
    default void cancel() {}
    default void open() {}
    default void close() {}
}
