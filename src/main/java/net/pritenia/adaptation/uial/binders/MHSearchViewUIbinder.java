/*
 * Binds a search screen to an activity. bindTo picks the layout, builds the domain radio strip
 * from the titles the search metadata returns, and wires the edit field, Go button, result list
 * and suggestion drop-down. Typing is debounced by TextHandler, whose timer calls the nested
 * MHSearchHandler to show suggestions and then run the query; the Go button and domain changes
 * call onSearch directly. MHSearchHandler.search opens the domain's database through
 * MHSearchMetadataIntf, builds SQL from the typed words and puts the resulting cursor into section
 * 0 of the sectioned adapter, while remote cursors report later through MHRemoteCursorCallback,
 * which only refreshes the list. Searches are ignored until viewStarted clears the startup flag,
 * and bindTo must run before bindSearchSwitch, saveState, loadState or any search, since they use
 * the views it finds.
 */
package net.pritenia.adaptation.uial.binders;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.makeramen.segmented.SegmentedRadioGroup;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import net.pritenia.adaptation.R;
import net.pritenia.adaptation.ccal.MHCursorIntf;
import net.pritenia.adaptation.ccal.MHMultipleCursorAdaptor;
import net.pritenia.adaptation.ccal.MHNullCursor;
import net.pritenia.adaptation.ccal.MHRemoteCursor;
import net.pritenia.adaptation.ccal.MHSearchDbIntf;
import net.pritenia.adaptation.ccal.MHSectionedAdapter;
import net.pritenia.adaptation.ccal.MHSqlDb;
import net.pritenia.adaptation.elements.MHMetadata;
import net.pritenia.adaptation.elements.MHUtils;
import net.pritenia.adaptation.sal.MHSystem;
import net.pritenia.adaptation.uial.MHTableDropDownView;
import net.pritenia.adaptation.uial.MHViewActivity;
import net.pritenia.adaptation.uial.MHWidget;
import net.pritenia.adaptation.uial.MHuiHandlers;

public class MHSearchViewUIbinder extends MHuiHandlers.MHUIBinder implements MHMultipleCursorAdaptor.MHMultipleCursorAdaptorTouchIntf {

    /**
     * Keys of the parameter map passed to searchSuggestions_show: DISPLAYMAP holds the
     * column-to-role map, FIRST a Boolean that clears earlier rows, and CURSOR the suggestion
     * cursor.
     */
    public static final String DISPLAYMAP = "D";
    public static final String FIRST = "F";
    /*
     * Parameters in the state map we save/load
     */
    public static final String I_SR = "Sr", I_SEARCHTERMS = "Tr", CURSOR="Cu";
    /**
     * Key for the list's selected item position, stored by saveState next to the query and domain
     * keys.
     */
    static final String I_CURSORPOS = "Cp";

    /**
     * Button ids of the switch strip; bindSearchSwitch removes each one the switch interface does
     * not allow.
     */
    static final int[] iSearchSwitchRadioBtns = {
        MHSystem.MHResources.SEARCH_SINGLE_BOOK,
        MHSystem.MHResources.SEARCH_MULTIPLE_BOOKS,
        MHSystem.MHResources.SEARCH_NOTES,
        MHSystem.MHResources.SEARCH_REFERENCES
    };
    /**
     * Button ids of the domain strip in display order; the array index is paired with the radio
     * group's child index in initiateSearchDomainHeader and with the index given to
     * onRemovedSearchDomainAtIndex.
     */
    static final int[] iRadioBtns = {
        MHSystem.MHResources.SEARCHID_1,
        MHSystem.MHResources.SEARCHID_2,
        MHSystem.MHResources.SEARCHID_3,
        MHSystem.MHResources.SEARCHID_4
    };
    /**
     * Set only in bindSearchSwitch, so a refused switch always returns to the button checked at
     * bind time.
     */
    int iSearchSwitchId;

    /**
     * Latest text of the edit field, updated on every change; the timer path and onSearchRequested
     * search with it.
     */
    protected String iSr = null;
    protected TextHandler iTextHandler = null;
    SegmentedRadioGroup iRadioGroup = null;
    EditText iEdt = null;
    /**
     * Id of the current domain button; -1 until bindTo or loadState sets it, and 0 after
     * getNewSearchTerms when there is no domain strip.
     */
    int iSearchTerms = -1;
    ListView iList = null;
    MHViewActivity iView = null;

    protected MHSearchHandler iMHSearchHandler = null;

    protected MHSearchMetadataIntf iMHSearchMetadataIntf = null;

    protected MHSearchSwitchIntf iMHSearchSwitchIntf = null;
    /*
     * Adaptor for list of cursors.
     */
    protected MHSectionedAdapter iSearchAdpt = null;


    /*
    * Binders
    */
    public MHSearchViewUIbinder(MHuiHandlers.MHUIintf aSearchMetadata) {
        // Class.cast throws ClassCastException if the argument does not implement
        // MHSearchMetadataIntf, so a wrong metadata object fails here rather than at the first
        // search.
        iMHSearchMetadataIntf = MHSearchMetadataIntf.class.cast(aSearchMetadata);
    }

    public void setSearchSwitchIntf(MHSearchSwitchIntf aMHSearchSwitchIntf) {
        iMHSearchSwitchIntf = aMHSearchSwitchIntf;
    }

    public String searchTerm() {
        return iSr;
    }

   /**
    * Must run after bindTo, which sets iView here and iTextHandler used by the listener.
    */
   public void bindSearchSwitch(int searchType) {
       SegmentedRadioGroup ss = (SegmentedRadioGroup) iView.findViewById(R.id.radioGrp_searchSwitch);
       if (null==ss) return;
       if(null!=iMHSearchSwitchIntf) {
           for (int f: iSearchSwitchRadioBtns) {
               if (!iMHSearchSwitchIntf.allowsSwitchTo(f)) ss.removeView(ss.findViewById(f));
           }
           // With every switch disallowed, the whole strip is removed from the search layout
           // instead of leaving an empty group.
           if (ss.getChildCount()==0) {
               ViewGroup vg = (ViewGroup) iView.findViewById(R.id.layout_search);
               vg.removeView(ss);
               return;
           }
           ss.check(searchType);
           iSearchSwitchId = ss.getCheckedRadioButtonId();
           ss.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
               @Override
               public void onCheckedChanged(RadioGroup group, int checkedId) {
                   iTextHandler.cancelTimer();
                   // An empty query is passed as null; when switchTo returns false the change is
                   // rejected and the remembered button is checked again.
                   if (!iMHSearchSwitchIntf.switchTo(checkedId,iView,iSr!=null&&iSr.length()!=0?MHSearchViewUIbinder.this.iSr:null))
                       group.check(iSearchSwitchId);
               }
           });

       } else {
           ViewGroup vg = (ViewGroup) iView.findViewById(R.id.layout_search);
           vg.removeView(ss);
       }
    }

    public View listView() {
        return iList;
    }

    /**
     * Applies each domain title for a given book entry, as returned by search_getDisplayTitleFor;
     * ids with no button in the view are skipped.
     */
    void fixRadioText(MHViewActivity view, MHMetadata.BookListEntry bookEntry) {
        for (int b : iRadioBtns) {
            String t = iMHSearchMetadataIntf.search_getDisplayTitleFor(b, bookEntry);
            RadioButton rb = (RadioButton) view.findViewById(b);
            if (rb != null) rb.setText(t);
        }
    }

    protected void setTouchListener() {
        iList.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                iMHSearchHandler.hideDropDownOnTap();
                // Returning false leaves the touch to the list, so scrolling and item clicks still
                // happen after the drop-down is hidden.
                return false;
            }
        });
    }

    /**
     * Order matters: the layout must be set before any findViewById, the domain header built
     * before iRadioGroup is tested below, and iTextHandler created before any listener that
     * cancels its timer can fire.
     */
    public void bindTo(final MHViewActivity view) {
        iView = view;
        // Zero animations, so the search screen appears without a transition.
        iView.overridePendingTransition(0, 0);
        String dt = iMHSearchMetadataIntf.search_getDisplayTitleFor(iRadioBtns[0], null);
        // An empty title for the first domain means no domain strip, so the plain layout is used;
        // otherwise the menu icon variant is picked when the metadata asks for it.
        if (null == dt || 0 == dt.length())
            iView.setContentView(R.layout.searchview0);
        else {
            if (iMHSearchMetadataIntf.search_showMenuIcon())  {
                iView.setContentView(R.layout.searchview_withmenu);
                ImageButton img = (ImageButton)view.findViewById(R.id.openMenuOpt);
                img.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        iMHSearchMetadataIntf.search_onMenuIconTapped(MHWidget.creteWidgetAsView(v));
                    }
                });
            } else
                iView.setContentView(R.layout.searchview);
        }

        initiateSearchDomainHeader();
    /*
    ** Items in the list view are laid out as the search metadata asks for.
    */
        iList = (ListView) view.findViewById(R.id.list_search);
        // A single section holding one multiple-cursor adaptor; search always fills section 0.
        iSearchAdpt = new MHSectionedAdapter(iList);
        MHMultipleCursorAdaptor mca = new MHMultipleCursorAdaptor();
        iSearchAdpt.addSection(mca, null);

        iMHSearchHandler = new MHSearchHandler();
        view.bindSearchIntf(iMHSearchHandler);
        Button btn = (Button) view.findViewById(R.id.go_search);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancelling the pending typing timer keeps the same text from being searched a
                // second time when it fires.
                iTextHandler.cancelTimer();
                MHSystem.MHKeyboard.hideSoftKeyboard(iEdt);
                String sr = iEdt.getText().toString();
                iMHSearchHandler.onSearch(sr, -1);
            }
        });
        iEdt = (EditText) view.findViewById(R.id.edit_search);
        iEdt.addTextChangedListener(iTextHandler = new TextHandler());
        // Only when the header built a domain strip: the first domain is selected, and a later
        // change of domain re-runs the search with the field's current text.
        if (null != iRadioGroup) {
            iSearchTerms = iRadioBtns[0];
            iRadioGroup.check(iSearchTerms);
            iRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    String sr = iEdt.getText().toString();
                    iTextHandler.cancelTimer();
                    iMHSearchHandler.onSearch(sr, -1);
                }
            });
        }
        iList.setOnItemClickListener(new SelectedItemClick());
        setTouchListener();
        iList.setAdapter(iSearchAdpt);
    }

    private void initiateSearchDomainHeader() {
    /*
        ** top radio strip as a header contains domain switches for different
        ** search domains. Each one has title assigned to it.
        */
        String dt = iMHSearchMetadataIntf.search_getDisplayTitleFor(iRadioBtns[0], null);
        if (null != dt && dt.length() > 0) {
            iRadioGroup = (SegmentedRadioGroup) iView.findViewById(R.id.radioGrp_search);
            iRadioGroup.setVisibility(View.VISIBLE);
            ((RadioButton)(iRadioGroup.getChildAt(0))).setText(dt);
            // toRemove starts at the number of domains after the first and drops once per titled
            // one; the loop stops at the first empty title, so any domain after a gap also counts
            // as untitled.
            int toRemove = iRadioBtns.length-1;
            int i=1;
            while (i< iRadioBtns .length) {
                dt = iMHSearchMetadataIntf.search_getDisplayTitleFor(iRadioBtns[i], null);
                if (null==dt||0==dt.length()) break;
                ((RadioButton)(iRadioGroup.getChildAt(i))).setText(dt);
                toRemove--;
                i++;
            }
            // Example with titles for only the first two of four domains: toRemove ends at 2, so
            // the last two children become GONE; the walk starts from the group's own child count,
            // and changeButtonsImages then refreshes the segment images.
            if (0<toRemove) {  //Hide the radio buttons without a title, starting from the last one
                int cnt = iRadioGroup.getChildCount();
                i = cnt-1;
                while (true) {
                    iRadioGroup.getChildAt(i).setVisibility(View.GONE);
                    if (0==--toRemove) {
                        break;
                    }
                    i--;
                }
                iRadioGroup.changeButtonsImages();
            }
        }
    }
    /**
     * Stores the query, the current domain id and the list's selected position under the keys
     * above; iList comes from bindTo.
     */
    public void saveState(Map<Object, Object> aBndl) {
        aBndl.put(I_SR, iSr);
        aBndl.put(I_SEARCHTERMS, iSearchTerms);
        aBndl.put(I_CURSORPOS, iList.getSelectedItemPosition());
    }

    /**
     * Empties the result section and redraws the list; nothing happens if section 0 has no
     * adaptor.
     */
    private void clear() {

        MHMultipleCursorAdaptor mca = mcAdptForSection(0);
        if (null!=mca) {
            mca.removeAllCursors();
            iMHSearchHandler.cursorChanged();
        }
    }

    @Override
    public void resume() {
        // Shows the soft keyboard again when the edit field kept focus, unless a hardware keyboard
        // is present or the keyboard is already up, since a toggle would then hide it.
        if (iEdt!=null&&iEdt.hasFocus()) {
            if (!MHSystem.MHKeyboard.hasHWKeyboard() && !MHSystem.MHKeyboard.isKeyboardShown(iEdt)) MHSystem.MHKeyboard.toggleSoftKeyboard(iEdt);
        }
    }

    public void onRemovedSearchDomainAtIndex(int aIdx) {
        // Results are cleared only when the removed index is the domain in use; the header is then
        // rebuilt from the titles the metadata now returns.
        if (0<=aIdx && iRadioBtns.length>aIdx && iRadioBtns[aIdx]==iSearchTerms) clear();
        initiateSearchDomainHeader();
    }

    /**
     * A null bundle leaves the state untouched; a missing or -1 domain falls back to SEARCHID_1.
     */
    public void loadState(Map<Object,Object> aBndl) {
        if (null==aBndl) return;
        Object sr = aBndl.get(I_SR);
        if (sr instanceof String) iSr=(String)sr;
        Object tr = aBndl.get(I_SEARCHTERMS);
        Integer trValue = (tr instanceof Integer ) ? (Integer )tr : null;
        iSearchTerms = null!=trValue&&-1!= trValue ? trValue : MHSystem.MHResources.SEARCHID_1 ;
        Object cp = aBndl.get(I_CURSORPOS);
        Integer pos = (cp instanceof Integer) ? (Integer)cp : null;
        if (iSearchTerms !=-1) {
            if (iRadioGroup!=null) iRadioGroup.check(iSearchTerms);
            // setText fires afterTextChanged, which records iSr; while the startup flag is still
            // set no timer or search follows. iEdt comes from bindTo.
            iEdt.setText(iSr);
            iEdt.selectAll();
            iEdt.requestFocus();
        }
    }

    @Override
    public void setTitle(Activity view, String aTitle) {}

    protected MHMultipleCursorAdaptor mcAdptForSection(int aSection) {
        return searchAdpt().adapterAtSection(aSection);
    }
    protected MHSectionedAdapter searchAdpt() {
        return iSearchAdpt;
    }

    /**
     * Retries a remote row whose cell shows an error by reopening its cursor and redrawing. The
     * cell is the tapped view when it is an MHTaggedListCell, else the adapter's cell at that
     * position. Returns 1 when a retry was started and 0 otherwise, so a remote row without an
     * error falls through to normal selection.
     */
    protected int multipleAdaptorOnSelectRemoteRow(MHCursorIntf c, int aPosition, View view) {
        int done = 0;
        MHTaggedListCell tlc = null;
        if (null!=view && MHTaggedListCell.class.isInstance(view))
            tlc = (MHTaggedListCell)view;
        else {
            View cell = iSearchAdpt.cellAtPosition(aPosition);
            if (null!=cell && MHTaggedListCell.class.isInstance(cell))
                tlc = (MHTaggedListCell)cell;
        }
        if (null!=tlc) {
            if (tlc.isShowingError()) {
                c.open();
                iMHSearchHandler.cursorChanged();
                done++;
            }
        }
        return done;
    }

    /*
     * A list has been touched; hide the suggestions drop down.
     */
    @Override
    public void multipleCursorAdaptor_onListTap(MHMultipleCursorAdaptor adaptor) {
        iMHSearchHandler.hideDropDownOnTap();
    }

    @Override
    public void destroy() {
        // A pending typing timer would otherwise fire after the metadata is dropped.
        if (null != iTextHandler) iTextHandler.cancelTimer();
        if ( null!= iMHSearchHandler) {
            iMHSearchHandler.cancelSearch();
            synchronized (iMHSearchHandler) {
                iMHSearchMetadataIntf = null;
            }
        }
    }
/*
** Describes the search domains depending on the search domain identifier,
** and how the resulting cursor is initialised.
*/
    public interface MHSearchMetadataIntf extends MHuiHandlers.MHUIintf {
        /*
        ** Data source section
        */
        public MHSearchDbIntf search_openSearchDb(int aSearchId, MHMetadata.BookListEntry aBookEntry) throws Exception;

        /**
         * One column maps to the url role, two or more to title and description; see displayMap.
         */
        public String[] search_getFromCollumns();
        String search_getDisplayTitleFor(int aSearchId, MHMetadata.BookListEntry aBookEntry); //BookEntry might be used if a heading is based on some pattern/context from the book metadata
        public int search_defaultResultCellColor();
        /**
         * tokens are the raw whitespace-split words; the database's prepareArgumentsFrom is
         * applied only afterwards, to the query arguments.
         */
        public String search_constructSqlQuery(int aSearchId, Vector<String> tokens, MHMetadata.BookListEntry aBookEntry);
        /**
         * search passes null as the id when the query returns a remote cursor.
         */
        public MHMetadata.BookListEntry search_createRemoteBookEntryWithID(String aBookId);
        public Object search_getQueryExtras(); //implement this only if really needed
        public void search_onItemSelected(int aSearchId, MHMetadata.BookListEntry aBookEntry,
                                          MHCursorIntf aCursor, String aQuery, Object aView);
        /**
         * Returning true means the metadata handled the picked suggestion; false puts the
         * suggestion text into the edit field.
         */
        boolean search_onSuggestionSelected(int aPosition, MHCursorIntf aCursor);
        /**
         * Also called with id 0 and all other arguments null as a probe: the result decides
         * whether the typing timer runs in suggestion mode.
         */
        public boolean search_showSuggestions(int aSearchId, String aQuery, MHMetadata.BookListEntry aBookEntry,
                                           MHSearchSuggestionsIntf aSuggestions);
        public void search_onError(String aError, MHMetadata.BookListEntry aBookEntry, MHSearchDbIntf aSearchDb);
        boolean search_domainTapped();
        boolean search_showMenuIcon();
        boolean search_onMenuIconTapped(MHWidget aWidget);

    }

    public interface MHSearchSuggestionsIntf {
        public void searchSuggestions_show(Map<String, Object> aParamMap);
    }
    /**
     * Optional; without it bindSearchSwitch removes the switch strip.
     */
    public interface MHSearchSwitchIntf {
        boolean allowsSwitchTo(int aSearchId);
        /**
         * Return false to refuse the switch; the strip then re-checks the button remembered at
         * bind time.
         */
        boolean switchTo(int aSearchId, MHViewActivity view, String aQuery);
    }
    /**
     * Routes remote cursor messages to the handler; every event ends in a refresh of the result
     * adapter.
     */
    private static class MHRemoteCursorCallback extends MHSystem.MHHandler implements MHRemoteCursor.RequestCompletedIntf {
        MHSearchHandler iParent;
        public MHRemoteCursorCallback(MHSearchHandler aParent) {
            iParent = aParent;
        }


        @Override
        public boolean handleMHMessage(MHSystem.MHMessage aMsg) {
            boolean handled = true;
            switch (aMsg.what()) {
                case MHRemoteCursor.DATA_READY:
                case 444:
                case 445:
                    remoteCursor_dataReady(null,aMsg.what());
                    break;
                case MHRemoteCursor.IMAGE_READY:
                    Object o = aMsg.getObj();
                    // A message whose object has the wrong type is dropped but still reported as
                    // handled.
                    if (null!=o && MHMetadata.BookListEntry.class.isInstance(o)) {
                        MHMetadata.BookListEntry be = (MHMetadata.BookListEntry) o;
                        remoteCursor_readyImage(null, be);
                    }
                    break;
                case MHRemoteCursor.DATA_ERROR:
                    o = aMsg.getObj();
                    if (null!=o && String.class.isInstance(o))
                        remoteCursor_dataError(null,(String)o);
                    break;
                default:
                    handled = super.handleMHMessage(aMsg);
                    break;
            }
            return handled;
        }

        @Override
        public void remoteCursor_dataReady(MHRemoteCursor cursor, int pageID) {
            iParent.datasetChanged();
        }

        @Override
        public void remoteCursor_dataError(MHRemoteCursor cursor, String error) {
            iParent.remoteQueryError(error);
        }

        @Override
        public void remoteCursor_readyImage(MHRemoteCursor cursor, MHMetadata.BookListEntry bookEntry) {
            iParent.remoteQueryImageForBook(bookEntry);
        }
    };
    /**
     * Shared by the timer, buttons and list; ibStartup blocks every search until viewStarted.
     */
    protected class MHSearchHandler implements MHuiHandlers.MHSearchIntf, MHSearchSuggestionsIntf, MHTableDropDownView.MHTableDropDownViewIntf {

        private MHTableDropDownView iMHTableDropDownView;
        MHRemoteCursorCallback iMHRemoteCursorCallback;
        int iSearchTimerCount;
        boolean ibStartup = true;


        MHSearchDbIntf openSearchDb(int aNewSearchId, MHMetadata.BookListEntry bookEntry) throws Exception {
            return iMHSearchMetadataIntf.search_openSearchDb(aNewSearchId, bookEntry);
        }
        protected void cursorChanged() {
            iList.invalidateViews();
        }
        protected void datasetChanged() {
            iSearchAdpt.notifyDataSetChanged();
        }
        /**
         * One callback is created lazily and shared by every remote cursor, which lets
         * cancelSearch remove it from all sections with one reference.
         */
        public void allocRemoteCursorCallbackIfNeeded() {
            if (iMHRemoteCursorCallback==null) iMHRemoteCursorCallback = new MHRemoteCursorCallback(this);
        }
        public boolean attachCallbackToCursor(MHCursorIntf aC) {
            allocRemoteCursorCallbackIfNeeded();
            return aC.registerCallback(iMHRemoteCursorCallback);
        }
        public void dettachCallbackToCursor(MHCursorIntf aC) {
            aC.deregisterCallback(iMHRemoteCursorCallback);
        }
        void cancelSearch() {
            // Walks sections from 0 and stops at the first index where mcAdptForSection returns
            // null.
            for (int i=0; ; i++) {
                MHMultipleCursorAdaptor mca = mcAdptForSection(i);
                if (null==mca) break;
                mca.cancelNRemoveCallback(iMHRemoteCursorCallback);
            }
        }

        private void remoteQueryImageForBook(MHMetadata.BookListEntry be) {
            datasetChanged();
            MHUtils.MHLog.i("remoteSearch", String.format(Locale.UK, "BookID %s, assigned", be.bookID()));
        }
        private void remoteQueryError(String aErrDescr) {
            datasetChanged();
        }
        /**
         * Example: columns {name} give {url=name}; {name, info} give {title=name,
         * description=info}; columns past the second are not used.
         */
        protected Map<String, String> displayMap() {
            String[] cols = iMHSearchMetadataIntf.search_getFromCollumns();
            Map<String,String> dict = new HashMap(2);
            if (1==cols.length) dict.put("url", cols[0]);
            else {
                dict.put("title", cols[0]);
                dict.put("description", cols[1]);
            }
            return dict;
        }
        /**
         * Always searches the current domain with no book entry; failures opening the database or
         * running the query are shown as a bubble rather than thrown.
         */
        public void search(String aQuery,int aCurPos) {
            MHSearchDbIntf db;
            try {
                db = openSearchDb(iSearchTerms,null);
            } catch (Exception e) {
                MHWidget.MHBubble.showText(e.getLocalizedMessage());
                return;
            }
            // Splits on each single whitespace character, so "red fox" gives [red, fox]; a null
            // query gives an empty token list.
            String[] arr = aQuery!=null?aQuery.split("\\s"):null;
            Vector<String> arg = new Vector<String>(1);
            if (null!=arr) {
                for(String s : arr) arg.add(s);
            }
            String sql = iMHSearchMetadataIntf.search_constructSqlQuery(iSearchTerms,arg,null);
            if (null==sql||null==db) return;
            try {
                MHMetadata.BookListEntry be = null;
                int clr = iMHSearchMetadataIntf.search_defaultResultCellColor();
                Object extras = iMHSearchMetadataIntf.search_getQueryExtras();
                arg = db.prepareArgumentsFrom(arg);
                MHCursorIntf c = db.rawQuery(sql, arg, extras);
                // A null cursor is replaced by an empty one named after the domain, so the adaptor
                // still receives a cursor carrying the domain title.
                if (null==c) {
                    c = new MHNullCursor();
                    c.setName(iMHSearchMetadataIntf.search_getDisplayTitleFor(iSearchTerms, null));
                } else if (c.isRemote()) {      //remote cursors deliver their data later through the callback
                    attachCallbackToCursor(c);
                    // Remote rows get a remote book entry, which lets a later tap on a failed row
                    // retry through multipleAdaptorOnSelectRemoteRow.
                    be = iMHSearchMetadataIntf.search_createRemoteBookEntryWithID(null);
                    c.moveToFirst();
                }
                // aCurPos -1 keeps the cursor where the query left it.
                if (-1<aCurPos) c.moveToPosition(aCurPos);
                Map<String,String> dict = displayMap();
                mcAdptForSection(0).addOrReplaceCursor(c, be, dict,clr,0);
                cursorChanged();
            } catch (Exception e) {
                MHWidget.MHBubble.showText(e.getLocalizedMessage());
            }
        }
        private void getNewSearchTerms() {
            iTextHandler.cancelTimer();
            iSearchTerms = iRadioGroup!=null?iRadioGroup.getCheckedRadioButtonId():0;    //0 when there is no domain strip
        }
        @Override
        public boolean onSearch(String aQuery,int aCurPos) {
            // Before viewStarted the call does nothing; afterwards the domain is re-read from the
            // strip first, so a radio change is picked up. The result is false in every case.
            if (!ibStartup) {
                getNewSearchTerms();
                search(aQuery,aCurPos);
            }
            return false;
        }

        @Override
        public boolean onSearchRequested() {
            MHSystem.MHKeyboard.hideSoftKeyboard(iEdt);
            // Searches with iSr, the last recorded text, not a fresh read of the field.
            return onSearch(iSr,-1);
        }

        /*
        ** Check if we have a dropdown showing. If we have one hide it and return true.
        ** Might be used from the activity when user taps elsewhere, or from the list tap that might cause
        ** some list selection
        */
        protected boolean hideDropDownOnTap() {
            boolean result = false;
            if (null!=iMHTableDropDownView) {
                boolean wasHidden = iMHTableDropDownView.hidden();
                iMHTableDropDownView.hide();
                if (!wasHidden) result = true;
            }
            return result;
        }

        /*
        ** called from MHTableDropDownView when someone selects some row. We ask the
        ** search metadata if it handles the selection; otherwise the text goes to the edit field
        */
        @Override
        public int tableDropDownView_onSelectedText(String aText, MHCursorIntf c) {
            // Setting the edit text fires afterTextChanged, which can start a new typing timer
            // cycle.
            if (!iMHSearchMetadataIntf.search_onSuggestionSelected(-1,c)) {
                iEdt.setText(aText);
            } else
                hideDropDownOnTap();
            return 0;
        }

        @Override
        public void searchSuggestions_show(final Map<String,Object> aParamMap) {
            // Calls from another thread re-post themselves to the UI thread, because the drop-down
            // and edit field are views.
            if (!MHSystem.UIThreadMessageHandler.isUIThread()) {
                MHSystem.UIThreadMessageHandler.run(new Runnable() {
                    @Override
                    public void run() {
                        searchSuggestions_show(aParamMap);
                    }
                });
                return;
            }
            // The map must hold a non-null cursor under CURSOR and a Boolean under FIRST; a
            // missing FIRST fails when unboxed.
            MHCursorIntf c = (MHCursorIntf)aParamMap.get(CURSOR);
            int count = c.count();
            // The drop-down is looked up only when the first non-empty suggestion set arrives, and
            // the edit field then gets a touch listener that hides it.
            if (null==iMHTableDropDownView) {
                if (0==count) return;//leave if we never had a suggestion
                iMHTableDropDownView = (MHTableDropDownView)iView.findViewById(R.id.search_suggestions_list);
                if (null==iMHTableDropDownView) return;
                iMHTableDropDownView.setTableDropDownViewIntf(this);
                iEdt.setOnTouchListener(new View.OnTouchListener() {
                    @SuppressLint("ClickableViewAccessibility")
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        multipleCursorAdaptor_onListTap(null);
                        return false;       //continue with normal editing
                    }
                });
            }
            Map<String,String> dispalyMap = (Map<String,String>)aParamMap.get(DISPLAYMAP);
            boolean bFirst = (Boolean)aParamMap.get(FIRST);
            // FIRST clears earlier rows, so several cursors can be appended to one drop-down.
            if (bFirst) iMHTableDropDownView.clear();
            if (0<count) {
                if (iMHTableDropDownView.hidden())
                    iMHTableDropDownView.showBelow(iEdt);
            }
            iMHTableDropDownView.addCursorNlist(c, dispalyMap,
                    MHSqlDb.MHMemCursor.class.isInstance(c) ? Color.argb(190, 255, 255, 0) : Integer.MAX_VALUE);
            // The drop-down width follows the result list.
            iMHTableDropDownView.resizeToFit(-1, iList.getWidth());
        }
        @Override
        public boolean onSearchSuggestion(String aSr) {
            // Passes this handler as the suggestion sink, whose searchSuggestions_show displays
            // the rows.
            return iMHSearchMetadataIntf.search_showSuggestions(iSearchTerms,aSr,null, this);
        }
        /*
        ** Bit 4 of the counter skips the suggestions on the next tick; bit 1 alternates
        ** between winding up the timer again and running the search.
        */
        private void showSuggestionsNMaybeSearchResults() {
            getNewSearchTerms();
            // Trace from 0: suggestions are shown, bit 1 is clear, the counter becomes 1 then 5
            // and the timer is wound up; on the next tick 5 skips suggestions, bit 1 is set, the
            // counter resets to 0 and the search runs. So one pause gives suggestions first and
            // results one timer period later.
            if (0 == (iSearchTimerCount & 4))
                iMHSearchHandler.onSearchSuggestion(iSr);
            if (0 != (iSearchTimerCount++ & 1)) {
                iSearchTimerCount = 0;
                iMHSearchHandler.onSearch(iSr, -1);
            } else {
                iSearchTimerCount |= 4;
                iTextHandler.windUpSearchTimer();
            }
        }
        /*
        * View binder
        */
        @Override
        public void viewStarted() {
            // Titles are reapplied without a book entry, and searching is enabled from here on.
            fixRadioText(iView, null);
            ibStartup = false;
        }
    }

    private class SelectedItemClick implements AdapterView.OnItemClickListener {

        /**
         * Returns 0 when the tap was handled, 1 when there is no cursor at the position or it
         * cannot move there; the metadata receives the domain, the cursor on that row, the query
         * and the tapped view.
         */
        public int multipleAdaptorOnSelectRow(int aPosition, View view) {
            int i = 1;//default is non handled path notification
            MHCursorIntf c = searchAdpt().cursorAtPosition(aPosition);
            if (null==c) return 1;
            MHMetadata.BookListEntry e = searchAdpt().bookEntryForPosition(aPosition);
            if (null!=e && e.isRemoteBook() && 0 != multipleAdaptorOnSelectRemoteRow(c, aPosition, view))
                i = 0;
            else if (null!=c && c.moveToPosition(aPosition)) {
                iMHSearchMetadataIntf.search_onItemSelected(iSearchTerms,null ,c,iSr,view);
                i = 0;
            }
            return i;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // When the drop-down was showing, the tap only closes it and selects nothing.
            if (!iMHSearchHandler.hideDropDownOnTap()) {
                iTextHandler.cancelTimer();
                multipleAdaptorOnSelectRow(position, view);
            }
        }
    }

    /**
     * Debounces typing: while iKeyTimer is set further edits only update iSr, so the timer fires a
     * fixed time after the first edit of a burst and reads the latest text then.
     */
    class TextHandler implements TextWatcher {

        CountDownTimer iKeyTimer = null;
        int iTextLengthTrigger = 0;
        boolean iDoingSuggestions;

        /**
         * Synchronized with onFinish, which clears the same field from the timer callback.
         */
        void cancelTimer() {
            synchronized (this) {
                if (null != iKeyTimer) {
                    iKeyTimer.cancel();
                    iKeyTimer = null;
                }
            }
        }
        private void windUpSearchTimer() {
            // 2000 ms, halved to 1000 ms when the metadata reports suggestion support; a
            // suggestion cycle then takes two of these periods, one for suggestions and one for
            // results.
            long ti = 2000;
            iDoingSuggestions = iMHSearchMetadataIntf.search_showSuggestions(0,null,null,null);
            if (iDoingSuggestions) ti /= 2;
            synchronized (this) {
                iKeyTimer = new CountDownTimer(ti,ti) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                    }

                    @Override
                    public void onFinish() {
                        synchronized (TextHandler.this) {
                            // Cleared before dispatch so the next edit, or the second step of a
                            // suggestion cycle, can start a new timer.
                            iKeyTimer = null;
                        }
                        if (iDoingSuggestions)
                            iMHSearchHandler.showSuggestionsNMaybeSearchResults();
                        else
                            iMHSearchHandler.onSearch(iSr, -1);
                    }
                }.start();
            }
        }
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            iSr = s.toString();
            // Edits during startup, such as loadState's setText, only record the query.
            if (iMHSearchHandler.ibStartup) return;
            if (null != iKeyTimer)
                return;
            // With the trigger at 0 any length passes, including an emptied field.
            // A new pause in typing starts the two-step counter afresh, even if a search or a
            // domain switch cancelled the previous cycle half way.
            if (iTextLengthTrigger <= iSr.length()) {
                iMHSearchHandler.iSearchTimerCount = 0;
                windUpSearchTimer();
            }
        }
    }
}
