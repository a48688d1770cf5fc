package net.pritenia.adaptation.ccal;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import net.pritenia.adaptation.elements.MHJSON;
import net.pritenia.adaptation.elements.MHMetadata;
import net.pritenia.adaptation.sal.MHBackgroundService;
import net.pritenia.adaptation.sal.MHServiceBinder;
import net.pritenia.adaptation.sal.MHSystem;

/**
 * Rows of an online search, loaded off the UI thread. Until they arrive, or when the request
 * failed, the cursor shows one row that cannot be moved to (its auxiliary data is the error
 * text). The registered handlers get 443 when rows arrive, 446 with the BookListEntry when a
 * book's icon arrives and 447 with the error text on failure.
 * The reply is {"rows":[{"bookID":..,"nameLong":..,"title":..,"description":..,"url":..}]}.
 */
public class MHRemoteCursor implements MHCursorIntf {
    public static final int DATA_READY = 443, IMAGE_READY = 446, DATA_ERROR = 447;
    static final String[] COLUMNS = { "bookID", "nameLong", "title", "description", "url" };

    public interface RequestCompletedIntf {
        void remoteCursor_dataReady(MHRemoteCursor cursor, int pageID);
        void remoteCursor_dataError(MHRemoteCursor cursor, String error);
        void remoteCursor_readyImage(MHRemoteCursor cursor, MHMetadata.BookListEntry bookEntry);
    }

    private final String iUrl;
    private String iName;
    private volatile Vector<String[]> iRows;
    private volatile String iError;
    private volatile int iLoad;
    private int iPos = -1;
    private final Vector<MHSystem.MHHandler> iCallbacks = new Vector<MHSystem.MHHandler>();
    private final Map<String, MHMetadata.BookListEntry> iIcons = new HashMap<String, MHMetadata.BookListEntry>();
    private final Set<String> iIconsAsked = new HashSet<String>();

    /** Takes the loader's and the icon worker's answers on the UI thread. */
    private final MHSystem.MHHandler iReceiver = new MHSystem.MHHandler() {
        @Override
        public boolean handleMHMessage(MHSystem.MHMessage aMsg) {
            Object o = aMsg.getObj();
            if (aMsg.what() == IMAGE_READY) {
                MHMetadata.BookListEntry be = (MHMetadata.BookListEntry) o;
                iIcons.put(be.bookID(), be);
            } else {
                Object[] r = (Object[]) o;
                if ((Integer) r[0] != iLoad)
                    return true; // cancelled or reloaded since
                o = r[1];
                if (aMsg.what() == DATA_READY)
                    iRows = (Vector<String[]>) o;
                else
                    iError = (String) o;
            }
            for (MHSystem.MHHandler h : new Vector<MHSystem.MHHandler>(iCallbacks))
                h.sendMHMessage(aMsg.what(), o);
            return true;
        }
    };

    public MHRemoteCursor(String aUrl) {
        iUrl = aUrl;
    }

    /** Loads, or loads again, the rows off the UI thread. */
    public void open() {
        final int load = ++iLoad;
        iRows = null;
        iError = null;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    iReceiver.sendMHMessage(DATA_READY, new Object[] { load, rowsFrom(new String(MHRemoteDb.get(iUrl), "UTF-8")) });
                } catch (Exception e) {
                    iReceiver.sendMHMessage(DATA_ERROR, new Object[] { load, "Online search failed: " + e.getMessage() });
                }
            }
        }).start();
    }

    static Vector<String[]> rowsFrom(String aReply) throws Exception {
        Vector<String[]> rows = new Vector<String[]>();
        for (Object o : (List<?>) new MHJSON.JSON2Java().getMap(aReply).get("rows")) {
            Map<?, ?> m = (Map<?, ?>) o;
            String[] row = new String[COLUMNS.length];
            for (int i = 0; i < row.length; i++)
                row[i] = m.get(COLUMNS[i]) != null ? m.get(COLUMNS[i]).toString() : null;
            rows.add(row);
        }
        return rows;
    }

    public int count() {
        Vector<String[]> rows = iRows;
        return rows != null ? rows.size() : 1;
    }

    public boolean moveToPosition(int aPosition) {
        Vector<String[]> rows = iRows;
        if (rows == null || aPosition < 0 || aPosition >= rows.size())
            return false;
        iPos = aPosition;
        return true;
    }

    public boolean moveToFirst() {
        return moveToPosition(0);
    }

    private String[] row(int aPosition) {
        Vector<String[]> rows = iRows;
        int p = aPosition == -1 ? iPos : aPosition;
        return rows != null && p >= 0 && p < rows.size() ? rows.get(p) : null;
    }

    public String getString(String aColumn) {
        String[] row = row(-1);
        for (int i = 0; row != null && i < COLUMNS.length; i++)
            if (COLUMNS[i].equals(aColumn))
                return row[i];
        return null;
    }

    /** The error text, or the BookListEntry holding the row's book icon once it arrived. */
    public Object getAuxiliaryDataForPosition(int aPosition) {
        String[] row = row(aPosition);
        return iRows == null ? iError : row != null ? iIcons.get(row[0]) : null;
    }

    /** Asks the icon downloader for the book's icon, once per book. */
    public void requestAuxiliaryDataFor(String aBookID) {
        MHServiceBinder.MHRunServiceWithCallback w = MHBackgroundService.workerWithCallback(MHSystem.MHResources.TASK_REMOTEBOOKICON_DOWNLOAD);
        if (w != null && aBookID != null && iIconsAsked.add(aBookID))
            w.request(aBookID, iReceiver);
    }

    public String name() { return iName; }
    public void setName(String aName) { iName = aName; }
    public boolean isRemote() { return true; }

    public boolean registerCallback(MHSystem.MHHandler aCallback) {
        if (!iCallbacks.contains(aCallback))
            iCallbacks.add(aCallback);
        return true;
    }

    public void deregisterCallback(MHSystem.MHHandler aCallback) {
        iCallbacks.remove(aCallback);
    }

    /** Drops the answer of the running load. */
    public void cancel() {
        iLoad++;
    }

    public void close() {
        cancel();
    }
}
