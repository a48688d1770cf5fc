/*
 * Presents several cursors as one Android list by laying them end to end. A flat list position
 * maps to one cursor and a row inside it by subtracting each cursor's count in turn. Each cursor
 * is added with a book list entry, a display map of column names and a default cell color. It can
 * be appended, or placed at an index with empty cursors filling any gap. getView resolves the row,
 * sizes it from the first measured cell and fills an MHTaggedListCell as a waiting placeholder or
 * with title, description and scope tag. Adds, removal and position lookups lock the Vector
 * itself.
 */
package net.pritenia.adaptation.ccal;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import net.pritenia.adaptation.R;
import net.pritenia.adaptation.elements.MHMetadata;
import net.pritenia.adaptation.elements.MHMetadata.BookListEntry;
import net.pritenia.adaptation.elements.MHUrlBuilder;
import net.pritenia.adaptation.elements.MHUtils;
import net.pritenia.adaptation.sal.MHSystem.MHHandler;
import net.pritenia.adaptation.sal.MHSystem.MHScreen;
import net.pritenia.adaptation.uial.MHBitmapWithText;
import net.pritenia.adaptation.uial.binders.MHTaggedListCell;

public class MHMultipleCursorAdaptor extends BaseAdapter {
	public static final String DESCRIPTION = "description";
	public static final String TITLE = "title";
	public static final String URL = "url";
	
	/**
	 * Holds one cursor's record. The row field is scratch space that infoForPosition overwrites on
	 * every lookup. Padding entries keep the Integer.MAX_VALUE color and have a null book entry
	 * and display map.
	 */
	private static class CursorInfo {
	    int defaultCellColor = Integer.MAX_VALUE;
		MHCursorIntf iCursor;
		BookListEntry iBookListEntry;
		Map<String, String> iDisplayMap;
		int row;
	}
	
	private Vector<CursorInfo> iCursors = new Vector<CursorInfo>();
	/**
	 * Measured in dp from the first newly created cell and kept until removeAllCursors clears it.
	 */
	MHUtils.MHSize iCellSize;
	boolean iShowSections = true;
	/**
	 * When zero or less, the measured cell height is used instead.
	 */
	float iRowheight = 0;
    /**
     * Layout resource inflated for every new row cell.
     */
    private int iRowId;
	
	public MHMultipleCursorAdaptor() {
	    iRowId = R.layout.search_result_row;
	}
	public MHMultipleCursorAdaptor(int rowId) {
	    iRowId = rowId;
	}


	public boolean showSections() {
		return iShowSections;
	}
	public void setShowSections(boolean ashowSections) {
		iShowSections = ashowSections;
	}
	
	public void setRowHeight(float h) {
	    iRowheight = h;
	}
	
	public class Info {
		public MHCursorIntf iCursor;
		public int iPosition;
		public Map<String,String> iDisplayMap;
		public BookListEntry iBookListEntry;
		
		public Info (MHCursorIntf c, BookListEntry be, int position, Map<String,String> aDisplayMap) {
			iCursor = c;
			iBookListEntry = be;
			iPosition = position;
			iDisplayMap = aDisplayMap;
		}
	}
	
	/**
	 * Position is set to Integer.MAX_VALUE because no row is meant. Returns null when the index is
	 * at or past the end.
	 */
	public final Info getCursorInfoAtIndex(int aCursorIdx) {
		Info res = null;
		if (iCursors.size() > aCursorIdx) {
		    CursorInfo cursorInfo = this.iCursors.get(aCursorIdx);
			res = new Info(cursorInfo.iCursor, cursorInfo.iBookListEntry, Integer.MAX_VALUE, cursorInfo.iDisplayMap);
		}
		return res;
	}
	
	/**
	 * With counts 3 and 5, position 4 fails 4 < 3, becomes 1 and lands on row 1 of the second
	 * cursor. Returns null when the position reaches the total count. Unlike infoForPosition, it
	 * leaves the shared row field untouched.
	 */
	public final Info getCursorInfoForPosition(int aPosition) {
		synchronized (iCursors) {
		    Iterator<CursorInfo> cursorIter = iCursors.iterator();
			Info res = null;
		    while (cursorIter.hasNext()) {
		        CursorInfo cursorInfo = cursorIter.next();
				int l = cursorInfo.iCursor.count();
				if (aPosition < l) {
					res = new Info(cursorInfo.iCursor, cursorInfo.iBookListEntry, aPosition, cursorInfo.iDisplayMap);
					break;
				}
				aPosition -= l;
			}
			return res;
		}
	}
	
	public MHCursorIntf cursorForSection(int aPosition) {
		CursorInfo cInf = infoForPosition(aPosition);
		return (cInf != null) ? cInf.iCursor : null;
	}
	
	/**
	 * Returns the internal record with its row field set, so a caller must read row before another
	 * lookup changes it. Cursors with count 0 are skipped for any non-negative position.
	 */
	private CursorInfo infoForPosition(int aPosition) {
		synchronized (iCursors) {
		    Iterator<CursorInfo> cursorIter = iCursors.iterator();
		    while (cursorIter.hasNext()) {
		        CursorInfo cursorInfo = cursorIter.next();
		        int l = cursorInfo.iCursor.count();
		        if (aPosition < l) {
		            cursorInfo.row = aPosition;
		            return cursorInfo;
		        }
		        aPosition -= l;
		    }
		    return null;
		}
	}
	
	public void addCursor(MHCursorIntf aCursor, BookListEntry aBookListEntry, Map<String,String> aDisplayMap, int cellColor) {
        CursorInfo inf = new CursorInfo();
		inf.iBookListEntry = aBookListEntry;
		inf.iCursor = aCursor;
		inf.iDisplayMap = aDisplayMap;
		inf.defaultCellColor = cellColor;
		synchronized (iCursors) {
			iCursors.add(inf);
		}
	}
	
	/**
	 * With two entries and aIdx 3, one MHNullCursor padding entry is added at index 2, then the
	 * new entry at 3. A null cursor is swapped for MHNullCursor so later count() calls have an
	 * object to call.
	 */
	public void addOrReplaceCursor(MHCursorIntf aCursor, BookListEntry aBookListEntry, Map<String,String> aDisplayMap, int cellColor, int aIdx) {
        CursorInfo inf = new CursorInfo();
		inf.iBookListEntry = aBookListEntry;
		inf.iDisplayMap = aDisplayMap;
		inf.defaultCellColor = cellColor;
		synchronized (iCursors) {
			if (aIdx < iCursors.size()) {
				if (null == aCursor) {
					aCursor = new MHNullCursor();
				}
				inf.iCursor = aCursor;
				iCursors.set(aIdx, inf);
			} else {
				// pad the gap up to aIdx with empty cursors
				while (aIdx > iCursors.size()) {
					CursorInfo padding = new CursorInfo();
					padding.iCursor = new MHNullCursor();
					iCursors.add(padding);
				}
				if (null == aCursor) {
					aCursor = new MHNullCursor();
				}
				inf.iCursor = aCursor;
				iCursors.add(inf);
			}
		}
	}
	
	/**
	 * Each cursor is deregistered and cancelled, but all of them stay in the list and keep
	 * counting toward getCount.
	 */
	public void cancelNRemoveCallback(MHHandler aCallback) {
		synchronized (iCursors) {
		    Iterator<CursorInfo> cursorIter = iCursors.iterator();
		    while (cursorIter.hasNext()) {
		        CursorInfo cInfo = cursorIter.next();
				cInfo.iCursor.deregisterCallback(aCallback);	
				cInfo.iCursor.cancel();
			}
		}
	}

	public void removeAllCursors() {
		synchronized (iCursors) {
			iCursors.clear();
		}
		// Clearing the size makes the next newly created cell be measured again.
		iCellSize = null;
	}

	/**
	 * Total rows across all cursors, the range that infoForPosition accepts.
	 */
	public int getCount() {
		int n = 0;
		synchronized (iCursors) {
		    Iterator<CursorInfo> cursorIter = iCursors.iterator();
		    while (cursorIter.hasNext()) {
		        CursorInfo cInfo = cursorIter.next();
				n += cInfo.iCursor.count();
			}
			return n;
		}
	}
	
	/**
	 * The flat position itself serves as the item and its id.
	 */
	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	@Override
	public int getViewTypeCount() {
	    // Grows with the number of cursors, while getItemViewType gives 0 for every row.
	    return 1 + iCursors.size();
	}
	@Override
	public int getItemViewType(int position) {
	    return 0;
	}

	/**
	 * Rows past the total count return null, since no cell is made when no cursor matches.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		String detail = null;
        MHTaggedListCell cell = null;
        CursorInfo inf = infoForPosition(position);
		if (inf != null) {
            // A String auxiliary value is an error detail for the row. Because of the
            // short-circuit below, the cursor is then never moved and canMoveToRow stays false.
            Object extra = inf.iCursor.getAuxiliaryDataForPosition(inf.row);
            if (null != extra && String.class.isInstance(extra)) {
                detail = (String)extra;
            }
            boolean isRemoteBook = inf.iBookListEntry != null && inf.iBookListEntry.isRemoteBook();
            boolean canMoveToRow = null == detail && inf.iCursor.moveToPosition(inf.row);
            if (convertView != null && MHTaggedListCell.class.isInstance(convertView)) {
                cell = (MHTaggedListCell) convertView;
            } else {
                cell = MHTaggedListCell.create(parent.getContext(), iRowId, parent);
                // Only the first newly inflated cell sets the size. Recycled cells reuse it.
                if (null == iCellSize) {
                    iCellSize = new MHUtils.MHSize(MHScreen.px2dpi(parent.getWidth()), iRowheight > 0 ? iRowheight : MHScreen.px2dpi(cell.getHeight()));
                }
            }
            if (null != iCellSize) {
                ViewGroup.LayoutParams lp = cell.getLayoutParams();
                if (lp != null) {
                    // A positive suggested height from the cursor wins; otherwise the measured
                    // height applies. For example, a suggestion of 0 with a cell height of 48
                    // gives dpi2px(48).
                    int sh = inf.iCursor.suggestedDisplayRowHeightForSize(iCellSize, inf.row);
                    lp.height = Math.round(MHScreen.dpi2px(sh > 0 ? sh : iCellSize.height));
                    cell.setLayoutParams(lp);
                } 
            }
            String scopeLabel;
            String description;
            // A remote row whose data is not ready shows the waiting state, plus the error text if
            // one came back.
            if (isRemoteBook && (!canMoveToRow)) {
                cell.setWaiting(true);
                if (null != detail) {
                    cell.showError(detail);
                }
                cell.setBookID(null);
            } else {
                cell.setWaiting(false);
                if (isRemoteBook) {
                    String bookID = inf.iCursor.getString("bookID");
                    // The image is reloaded only when the cell has none or was recycled from
                    // another book. If none is at hand, the color is reset and data is requested
                    // for the book, which may later arrive as a BookListEntry extra.
                    if (!cell.hasImage() || bookID == null || !bookID.equals(cell.bookID())) {
                        Drawable img = null;
                        if ((null != extra) && MHMetadata.BookListEntry.class.isInstance(extra)) {
                            BookListEntry be = (BookListEntry)extra;
                            img = be.getDrawable(false);
                        }
                        cell.setImage((MHBitmapWithText)img);
                        if (!cell.hasImage()) {
                            cell.setCellColor(Integer.MAX_VALUE);
                            inf.iCursor.requestAuxiliaryDataFor(bookID);
                        }
                    }
                    cell.setBookID(bookID);
                    scopeLabel = inf.iCursor.getString("nameLong");
                    if (scopeLabel == null) {
                        // Used when the cursor has no long name column value.
                        scopeLabel = MHUrlBuilder.shortNameWithRevisionNumberForBookID(bookID);
                    }
                } else {
                    cell.setImage(null);
                    cell.setCellColor(inf.defaultCellColor);
                    cell.setBookID(null);
                    // The spaces pad the cursor name inside its tag.
                    scopeLabel = " " + inf.iCursor.name() + " ";
                }
                // The display map turns the logical TITLE and DESCRIPTION keys into this cursor's
                // column names.
                String colName = inf.iDisplayMap.get(TITLE);
                description = inf.iCursor.getString(colName);
                cell.setMainLabelText(description);
                colName = inf.iDisplayMap.get(DESCRIPTION);
                description = inf.iCursor.getString(colName);
                // Tags are shown only with sections on and either a remote book or more than one
                // cursor; otherwise the plain description label is used.
                if (iShowSections && (isRemoteBook || iCursors.size() > 1)) {
                    cell.addTag(description, scopeLabel);
                } else {
                    cell.removeTags(true);
                    cell.descriptionLabel().setText(description);
                }
                // colName now holds the description column, so its display hint styles the
                // description.
                cell.attributeDescriptionBasedOn(inf.iCursor.displayHintForColumn(colName));
            }
		}		
		return cell;
	}


	public interface MHMultipleCursorAdaptorTouchIntf {
		public void multipleCursorAdaptor_onListTap(MHMultipleCursorAdaptor aAdaptor);
	}
}
