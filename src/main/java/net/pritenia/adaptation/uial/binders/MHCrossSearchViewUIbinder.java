/*
 * Runs one text query against every searchable book in a list and shows the results as one
 * collapsible section per book, with a spinner of section headers above the list. setBooksList
 * builds the sections and, when the list is non-empty, appends a remote entry after the local
 * books. Each book's 0x100 flag decides whether that book is searched; the section checkboxes
 * toggle it, and saveState and loadState keep it. A search cancels the previous one, queues one
 * Query per table of each flagged book, and runs the queries in order on a new background thread.
 * Each finished cursor is handed to the UI thread and added to its book's section only if no later
 * search has begun; otherwise it is closed.
 */
package net.pritenia.adaptation.uial.binders;

import android.annotation.SuppressLint;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import net.pritenia.adaptation.R;
import net.pritenia.adaptation.ccal.MHCursorIntf;
import net.pritenia.adaptation.ccal.MHMultipleCursorAdaptor;
import net.pritenia.adaptation.ccal.MHMultipleCursorAdaptor.Info;
import net.pritenia.adaptation.ccal.MHNullCursor;
import net.pritenia.adaptation.ccal.MHSearchDbIntf;
import net.pritenia.adaptation.ccal.MHSectionedAdapter;
import net.pritenia.adaptation.ccal.MHSectionedAdapter.SLHeader;
import net.pritenia.adaptation.ccal.MHSectionedAdapter.SLHeaderAdapter;
import net.pritenia.adaptation.ccal.MHSectionedAdapter.SectionInfo;
import net.pritenia.adaptation.elements.MHMetadata.BookListEntry;
import net.pritenia.adaptation.elements.MHUtils;
import net.pritenia.adaptation.sal.MHSystem;
import net.pritenia.adaptation.uial.MHViewActivity;
import net.pritenia.adaptation.uial.MHWidget;
import net.pritenia.adaptation.uial.MHuiHandlers;
import net.pritenia.adaptation.uial.layout.MHSectionedListLayout;

/**
 * Passes itself to each SLHeader as the state listener and to the sectioned adapter as its binder,
 * which binderBindListenerTo serves.
 */
public class MHCrossSearchViewUIbinder extends MHSearchViewUIbinder implements MHSectionedAdapter.SLHeader.OnViewStateChangeListener, MHSectionedAdapter.Binder {
	private MHSectionedListLayout iMHSectionedListLayout = null;

	/**
	 * Copy of the caller's list plus an optional remote entry at the end. Section indexes count
	 * only the entries createSections accepts, so they need not match the indexes in this list.
	 */
	private Vector<Object> iBooksList = null;

	public final Vector<Object> getBooksList() {
		return iBooksList;
	}

	public MHCrossSearchViewUIbinder(MHuiHandlers.MHUIintf aIntf) {
		super(aIntf);
	}

	@Override
	public void bindTo(MHViewActivity view) {
		iView = view;

		iMHSearchHandler = new MHCrossSearchHandler();
		view.bindSearchIntf(iMHSearchHandler);

		final Button btn = (Button) view.findViewById(R.id.go_search);
		btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				MHSystem.MHKeyboard.hideSoftKeyboard(iEdt);

				String query = iEdt.getText().toString();
				iMHSearchHandler.onSearch(query, -1);
			}
		});

		iEdt = (EditText) view.findViewById(R.id.edit_search);

		iEdt.addTextChangedListener(iTextHandler = new TextHandler());
		iTextHandler.iTextLengthTrigger = 4;

		iList = (ListView) iView.findViewById(R.id.list_search);
		iMHSectionedListLayout = (MHSectionedListLayout) iView.findViewById(R.id.sectioned_list_layout);

		iList.setOnItemClickListener(new SelectedItemClick());

		iSearchAdpt = new MHSectionedAdapter(iList);

		Spinner sp = (Spinner) iView.findViewById(R.id.sectioned_list_spinner);

		setTouchListener();
		iList.setAdapter(iSearchAdpt);
		iMHSectionedListLayout.setListView(iList);
		iMHSectionedListLayout.setHeader(sp);
	}

	@Override
	public void resume() {
		super.resume();
	}

	/**
	 * Sets the on_off checkbox inside a row to the given state, and does nothing when the row or
	 * the checkbox is missing.
	 */
	private void checkCrossSearchForBook(int idx, View parent, boolean check) {
		if (parent != null) {
			CheckBox checkBox = (CheckBox) parent.findViewById(R.id.on_off);
			if (checkBox != null) {
				checkBox.setChecked(check);
			}
		}
	}

	/**
	 * Handles clicks on a section row and on its checkbox. It remembers the last state it
	 * reported, so a click reaches slHeaderOnViewStateChange only when the box really changed.
	 * iData is the section index.
	 */
	private class SectionListener implements CompoundButton.OnCheckedChangeListener, View.OnClickListener {
		Object iData;
		boolean iPrevState;

		SectionListener(Object aData, boolean aPrevState) {
			iData = aData;
			iPrevState = aPrevState;
		}

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			slHeaderOnViewStateChange(buttonView, isChecked ? 1 : 0, iData);
		}

		@Override
		public void onClick(View v) {
			// A click on the row looks up the box inside it, and a click on the box uses it
			// directly. Example: iPrevState is true and the user unticks the box, so isChecked is
			// false; iPrevState becomes false and state 0 is reported.
			CheckBox chb = (CheckBox) (v instanceof CheckBox ? v : v.findViewById(R.id.on_off));
			if (iPrevState != chb.isChecked()) {
				iPrevState = !iPrevState;
				onCheckedChanged(chb, iPrevState);
			}
		}
	}

	boolean ibInslHeaderOnViewStateChange = false;

	/**
	 * Applies a checkbox change for section aData, an Integer index. State 0 clears the book's
	 * 0x100 search flag and collapses the section; any other state sets the flag and expands it.
	 * The flag is touched only when the spinner adapter has more than idx items, but the expand or
	 * collapse and the refresh happen regardless.
	 */
	@Override
	public void slHeaderOnViewStateChange(View v, int state, Object aData) {

		// Avoid recursion from checking the box manually
		if (!ibInslHeaderOnViewStateChange) {
			ibInslHeaderOnViewStateChange = true;

			Spinner sp = (Spinner) iView.findViewById(R.id.sectioned_list_spinner);
			SLHeaderAdapter sla = (SLHeaderAdapter) sp.getAdapter();

			int idx = ((Integer) aData).intValue();

			if (sla != null && sla.getCount() > idx) {

				sla.getItem(idx).getView();

				BookListEntry e = searchAdpt().bookEntryForSection(idx);
				if (state != 0) {
					e.iFlags |= 0x100;
				} else {
					e.iFlags &= ~0x100;
				}
			}
			if (state == 0) {
				searchAdpt().collapseSection(idx);
			} else {
				searchAdpt().expandSection(idx);
			}
			searchAdpt().notifyDataSetChanged();
			ibInslHeaderOnViewStateChange = false;
		}
	}

	/**
	 * Called when the adapter binds a section row. It syncs the row's checkbox to state and
	 * installs one SectionListener on both the row and the box, seeded with the same state so its
	 * first comparison is correct. A row without an on_off box gets no listener.
	 */
	@Override
	public void binderBindListenerTo(View parent, int idx, int state) {
		CheckBox chb = (CheckBox) parent.findViewById(R.id.on_off);
		if (chb != null) {
			checkCrossSearchForBook(idx, parent, state != 0);

			parent.setClickable(true);

			SectionListener listener = new SectionListener(idx, state != 0);
			parent.setOnClickListener(listener);
			chb.setOnClickListener(listener);
		}
	}

	/**
	 * Rebuilds the adapter sections and the spinner headers from iBooksList. Only books whose
	 * hasSubscriptionExpired() returns null and that have a search database get a section. Each
	 * header's index is headers.size() at that moment, so header i and section i name the same
	 * book. Example: for books A (no search db), B and C, B is section 0 and C is section 1.
	 */
	private final void createSections() {
		Spinner sp = (Spinner) iView.findViewById(R.id.sectioned_list_spinner);
		// Detached before the adapter is cleared; it stays empty when iBooksList is null.
		sp.setAdapter(null);
		searchAdpt().clear();

		List<SLHeader> headers = new ArrayList<SLHeader>();

		searchAdpt().setBinder(this);

		if (iBooksList != null) {
			for (int i = 0; i < iBooksList.size(); i++) {
				BookListEntry e = (BookListEntry) iBooksList.get(i);

				if ((e.hasSubscriptionExpired() == null) && (e.hasSearchDb())) {

					MHMultipleCursorAdaptor mca = new MHMultipleCursorAdaptor();

					Drawable icon = e.getDrawable(false);
					headers.add(new SLHeader(e.nameLong, icon, this, Integer.valueOf(R.id.on_off), headers.size()));
					// Each section gets its own MHMultipleCursorAdaptor, which later receives one
					// cursor per searched table. The last argument is true when the book's 0x100
					// flag is clear.
					searchAdpt().addSection(R.layout.title_withicon_and_checkbox, e.nameLong, mca, e, R.id.text, icon, (e.iFlags & 0x100) == 0);
				}
			}
			SLHeaderAdapter sla = searchAdpt().new SLHeaderAdapter(iView.getContext(), R.layout.title_withicon, R.id.text, R.id.icon, headers);
			MHWidget.setBackrgroundResourceOfTitleBar(sp, R.drawable.gradient_mh_blue_bm, 0);
			sp.setAdapter(sla);
		}
	}

	/**
	 * Ends the running search first, so results routed by the old section indexes are dropped.
	 */
	private void setNcreateSections(Vector<Object> aBooksList) {
		((MHCrossSearchHandler) iMHSearchHandler).destroy();
		// Copying keeps the appended remote entry out of the caller's vector.
		iBooksList = aBooksList != null ? new Vector<Object>(aBooksList) : null;
		// Reapplies saved per-book flags, so a book switched off before a rebuild stays off.
		restoreState(iSavedState);
		// add in the list the remote search readbook entry

		if (iBooksList != null && iBooksList.size() > 0) {
			BookListEntry remote = iMHSearchMetadataIntf.search_createRemoteBookEntryWithID(BookListEntry.REMOTE_PREFIX + "online_revision_1_1");
			if (remote != null) {
				iBooksList.add(remote);
			}
		}

		createSections();
	}

	/**
	 * True when the last entry is a remote book, as appended by setNcreateSections; false for a
	 * null or empty list.
	 */
	private boolean hasRemoteSearch() {
		int cnt = iBooksList == null ? 0 : iBooksList.size();
		return cnt > 0 && ((BookListEntry) iBooksList.get(cnt - 1)).isRemoteBook();
	}

	/**
	 * Rebuilds only when the new list differs: either side is null, the count differs once the
	 * appended remote entry is discounted, or an entry is not found in the current list by equals.
	 * Example: current [A, B, remote] and new [B, A] gives cnt 2 with both found, so sections,
	 * flags and results are left as they are.
	 */
	public void setBooksList(Vector<Object> aBooksList) {
		if (aBooksList == null || iBooksList == null) {
			setNcreateSections(aBooksList);
		} else {

			int cnt = iBooksList.size();
			if (hasRemoteSearch()) {
				--cnt;
			}
			if (aBooksList.size() != cnt) {
				setNcreateSections(aBooksList);
			} else {
				for (int i = 0; i < cnt; i++) {
					BookListEntry be = (BookListEntry) aBooksList.get(i);
					if (iBooksList.indexOf(be) == -1) {
						setNcreateSections(aBooksList);
						return;
					}
				}
			}
		}
	}

	/**
	 * Last map given to loadState, kept so later rebuilds in setNcreateSections can reapply its
	 * flags.
	 */
	protected Map<Object, Object> iSavedState = null;

	@Override
	public void saveState(Map<Object, Object> aBndl) {
		// Stores the query text under I_SR and, for every entry including the remote one, its
		// bookID mapped to whether the 0x100 flag is set.
		aBndl.put(I_SR, iSr);

		if (iBooksList != null) {
			for (int i = 0; i < iBooksList.size(); i++) {
				BookListEntry e = (BookListEntry) iBooksList.get(i);

				aBndl.put(e.bookID(), (e.iFlags & 0x100) != 0);
			}
		}
	}

	/**
	 * Only an explicit Boolean false clears a book's flag. A missing key, true, any other value or
	 * a null map sets it, so newly seen books default to being searched.
	 */
	private void restoreState(Map<Object, Object> aBndl) {
		if (iBooksList != null) {
			for (Object bo : iBooksList) {
				BookListEntry e = (BookListEntry) bo;

				Object saved = aBndl != null ? aBndl.get(e.bookID()) : null;

				if ((saved != null) && (saved instanceof Boolean)
						&& !((Boolean) saved)) {
					e.iFlags &= ~0x100;
				} else {
					e.iFlags |= 0x100;
				}
			}
		}
	}

	/**
	 * Puts the query text into the edit field with all of it selected, reapplies the flags to the
	 * current list, and keeps the map for lists set later. A null map changes nothing.
	 */
	@Override
	public void loadState(Map<Object, Object> aBndl) {
		if (aBndl != null) {
			Object o = aBndl.get(I_SR);
			if (o instanceof String) {
				iSr = (String) o;
				iEdt.setText(iSr);
				iEdt.selectAll();
			}

			restoreState(aBndl);
			iSavedState = aBndl;
		}
	}

	protected class MHCrossSearchHandler extends MHSearchHandler {
		private Queries iQueries = new Queries();

		protected MHCrossSearchHandler() {
		}

		private void queueQueryForBackground(MHSearchDbIntf db, String aQuery, int aUISearchId, MHCrossSearchHandler callBack, BookListEntry aBe) {
			iQueries.add(new Query(db, aQuery, aUISearchId, callBack, aBe));
		}

		/**
		 * Starts a thread at priority 3, below Thread.NORM_PRIORITY (5), that drains the queue;
		 * with nothing queued it ends at once.
		 */
		void run() {
			Thread thread = new Thread(iQueries);
			thread.setPriority(3);
			thread.start();
		}

		void destroy() {
			iQueries.destroy();
		}

		/**
		 * Called on the worker thread with a finished cursor. The cursor is forwarded to the UI
		 * thread only when the section exists, and it is closed when the queue is being destroyed.
		 */
		private void changeCursorFor(MHCursorIntf c, int aUISearchId) {
			if (!iQueries.isBeeingDestroyed()) {
				// Example: id 0x00020005 decodes to table 5 of section 2.
				int tableIdx = (aUISearchId & 0xFFFF);
				int bookIdx = (aUISearchId & 0xFFFF0000) >> 16;

				MHMultipleCursorAdaptor mca = mcAdptForSection(bookIdx);
				if (mca != null) {
					BookListEntry be = iSearchAdpt.bookEntryForSection(bookIdx);
					MHSystem.UIThreadMessageHandler.run(new ChangeCursor(mca, c, tableIdx, be));
				}
			} else if (c != null) {
				c.close();
			}
		}

		/**
		 * Masks each index to 16 bits; section 2 and table 5 give (2 << 16) | 5 = 131077.
		 */
		private int constructUISearchId(int db, int dbTable) {
			return (((0xFFFF & db) << 16) | ((0xFFFF & dbTable)));
		}

		@Override
		@SuppressLint("NewApi")
		public void search(String aQuery, int aCurPos) {
			MHUtils.MHLog.i(this.getClass().getSimpleName(), String.format("Query: '%s'", aQuery));
			// Cancelling first clears the old queue and bumps the search number, so late results
			// from the previous search are discarded.
			destroy();

			if (hasRemoteSearch()) {
				super.allocRemoteCursorCallbackIfNeeded();
			}
			// Walks sections from 0 until mcAdptForSection returns null.
			for (int i = 0;; i++) {
				MHMultipleCursorAdaptor mca = mcAdptForSection(i);
				if (mca == null) {
					break;
				}
				int uiSearchId = constructUISearchId(i, 0);

				try {
					BookListEntry e = iSearchAdpt.bookEntryForSection(i);
					// The database is opened for every section, flagged or not, under the table-0
					// id.
					MHSearchDbIntf db = iMHSearchMetadataIntf.search_openSearchDb(uiSearchId, e);
					int tables = db.numberOfTables();
					if (tables <= 0) {
						String name = db.getName();
						name = "0 number of tables in " + name + "please repair or reinstall the book";
						// Thrown so the catch below shows the message and the loop moves on to the
						// next section.
						throw new IllegalStateException(name);
					}
					int tableIdx = 0;

					// Full text search: one query per table of each book selected for cross search
					if ((e.iFlags & 0x100) != 0) {
						// The do-while runs at least once, which the tables check above allows. A
						// book with 3 tables queues ids for tables 0, 1 and 2.
						do {
							uiSearchId = constructUISearchId(i, tableIdx);
							queueQueryForBackground(db, aQuery, uiSearchId, this, e);
						} while (++tableIdx < tables);
					}
				} catch (Exception ex) {
					ex.printStackTrace();
					MHSystem.UIThreadMessageHandler.showText(ex.getMessage());
				}
			}
			run();
		}

		@Override
		public boolean onSearchSuggestion(String aQuery) {
			return iMHSearchMetadataIntf.search_showSuggestions(-1, aQuery, null, this);
		}

		private class ChangeCursor implements Runnable {
			MHMultipleCursorAdaptor iCa;
			MHCursorIntf iC;
			int iTable;
			BookListEntry iBe;
			// The search this result belongs to; a later search drops it.
			int iSearchNo = iQueries.iSearchNo;

			/**
			 * Built on the worker thread inside changeCursorFor, so iSearchNo captures the number
			 * current when the result arrived.
			 */
			ChangeCursor(MHMultipleCursorAdaptor ca, MHCursorIntf c, int table, BookListEntry be) {
				iCa = ca;
				iC = c;
				iTable = table;
				iBe = be;
			}

			@Override
			public void run() {
				// Runs on the UI thread; results of a search that destroy() ended are dropped, and
				// closed, here.
				if (!iQueries.isBeeingDestroyed() && iSearchNo == iQueries.iSearchNo) {
					// Add each cursor as an item of the book's section
					Map<String, String> dict = displayMap();
					// Rows from the current book use the metadata's default cell color; rows from
					// other books pass Integer.MAX_VALUE.
					iCa.addOrReplaceCursor(iC, iBe, dict, iBe.isCurrentBook() ? iMHSearchMetadataIntf.search_defaultResultCellColor() : Integer.MAX_VALUE, iTable);
					cursorChanged();
				} else if (iC != null) {
					iC.close();
				}
			}
		}
	}

	/**
	 * Queue for the background thread: search appends queries, getNext takes them in order, and
	 * destroy empties it.
	 */
	private class Queries implements Runnable {
		private Vector<Query> iQueries = new Vector<Query>();
		private int iNextIdx = 0;
		/**
		 * Volatile because the worker thread reads it while destroy writes it from another thread.
		 */
		private volatile boolean iBeeingDestroyed = false;
		/**
		 * Incremented by each destroy; ChangeCursor compares it against the value it captured.
		 */
		private int iSearchNo = 0;

		void add(Query q) {
			iQueries.add(q);
		}

		private Query getNext() {
			synchronized (iQueries) {
				// Returns the query at iNextIdx and advances the index, or null once every queued
				// entry is taken. It shares its lock with destroy, so an index reset never
				// interleaves with a take.
				return iQueries.size() > iNextIdx ? iQueries.get(iNextIdx++) : null;
			}
		}

		@Override
		public void run() {
			for (;;) {
				Query q = getNext();
				// A query already running still finishes and then meets the callback check in
				// Query.run.
				if (q == null || iBeeingDestroyed) {
					break;
				}
				q.run();
			}
		}

		boolean isBeeingDestroyed() {
			return iBeeingDestroyed;
		}

		void destroy() {
			iBeeingDestroyed = true;
			synchronized (iQueries) {
				for (Query q : iQueries) {
					// Once callbacks are cleared under each query's lock, a query that finishes
					// afterwards closes its own cursor instead of delivering it.
					q.clearCallback();
				}
				iQueries.clear();
				iNextIdx = 0;
				iMHSearchHandler.cancelSearch();
				// After every callback is cleared, so a result delivered before that keeps the
				// old number and is dropped.
				iSearchNo++;
			}
			// Lowered again so the next search's queries can run.
			iBeeingDestroyed = false;
		}
	}

	/**
	 * One table query for one book. iUISearchId routes its result back to the section and table.
	 */
	private class Query {
		MHSearchDbIntf iDb;
		String iQuery;
		int iUISearchId;
		MHCrossSearchHandler iCallBack;
		BookListEntry iBe;

		Query(MHSearchDbIntf db, String aQuery, int aUISearchId, MHCrossSearchHandler callBack, BookListEntry aBe) {
			iDb = db;
			iQuery = aQuery;
			iUISearchId = aUISearchId;
			iCallBack = callBack;
			iBe = aBe;
		}

		/**
		 * Shares its lock with the delivery block at the end of run, so either the callback is
		 * cleared before delivery or delivery completes first.
		 */
		final synchronized void clearCallback() {
			iCallBack = null;
		}

		public void run() {
			MHCursorIntf cursor = null;
			try {
				// Splits on each single whitespace character, so runs of spaces give empty terms:
				// "a  b" yields "a", "" and "b". A null query gives an empty argument list.
				String[] parts = iQuery != null ? iQuery.split("\\s") : null;
				Vector<String> arg = new Vector<String>(1);
				if (parts != null) {
					for (String p : parts) {
						arg.add(p);
					}
				}
				String sql = null;
				// Locks the handler because destroy() nulls the metadata under the same lock. Null
				// metadata leaves sql null, so no query runs and a null cursor is delivered.
				synchronized (iMHSearchHandler) {
					if (iMHSearchMetadataIntf != null) {
						sql = iMHSearchMetadataIntf.search_constructSqlQuery(iUISearchId, arg, iBe);
					}
				}
				if (sql != null) {
					arg = iDb.prepareArgumentsFrom(arg);

					cursor = iDb.rawQuery(sql, arg, iBooksList);
					// A null result becomes an MHNullCursor, so the section still receives a
					// cursor for this table.
					if (cursor == null)
						cursor = new MHNullCursor();
					else if (cursor.isRemote()) {
						iCallBack.attachCallbackToCursor(cursor);
						cursor.moveToFirst();
					}
					synchronized (iMHSearchHandler) {
						if (iMHSearchMetadataIntf != null) {
							cursor.setName(iMHSearchMetadataIntf.search_getDisplayTitleFor(iUISearchId, iBe));
						}
					}
				}
			} catch (Exception e) {
				// On any failure the partial cursor is closed, null is delivered, and the message
				// is shown on screen.
				if (cursor != null) {
					cursor.close();
					cursor = null;
				}
				MHSystem.UIThreadMessageHandler.showText(e.getLocalizedMessage());
			}
			synchronized (this) {
				if (iCallBack != null) {
					iCallBack.changeCursorFor(cursor, iUISearchId);
				} else if (cursor != null) {
					cursor.close(); // the search was cancelled, so nobody else will close it
				}
			}
		}
	}

	@Override
	public void destroy() {
		// A pending typing timer would otherwise fire after the metadata is dropped.
		if (iTextHandler != null) iTextHandler.cancelTimer();
		// Cancels the queued queries, then drops the metadata under the handler lock that
		// Query.run takes. A query in progress either finishes its metadata call or sees null.
		if (iMHSearchHandler != null) {
			((MHCrossSearchHandler) iMHSearchHandler).destroy();
			synchronized (iMHSearchHandler) {
				iMHSearchMetadataIntf = null;
			}
		}
	}

	/**
	 * Opens a tapped result row. Header rows are ignored. A remote row must first be accepted by
	 * multipleAdaptorOnSelectRemoteRow, which must return 0, and the cursor must reach the row
	 * before search_onItemSelected receives it along with the current query.
	 */
	private class SelectedItemClick implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

			iTextHandler.cancelTimer();

			// When hideDropDownOnTap returns true, the tap goes to it and no result is opened.
			if (!iMHSearchHandler.hideDropDownOnTap()) {
				SectionInfo info = searchAdpt().getSectionInfoForPosition(position);

				if (info != null && !info.ibHeaderAtPosition) {
					MHMultipleCursorAdaptor mca = mcAdptForSection(info.iSection);

					if (mca != null) {
						Info cursorInf = mca.getCursorInfoForPosition(info.iPosition);

						if (cursorInf != null && (!cursorInf.iCursor.isRemote() || multipleAdaptorOnSelectRemoteRow(cursorInf.iCursor, position, view) == 0) && cursorInf.iCursor.moveToPosition(cursorInf.iPosition)) {
							iMHSearchMetadataIntf.search_onItemSelected(0, cursorInf.iBookListEntry, cursorInf.iCursor, iSr, view);
						}
					}
				}
			}
		}
	}
}
