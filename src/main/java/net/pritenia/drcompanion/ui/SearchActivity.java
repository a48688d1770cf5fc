/*
 * Drives the search screen for the current book, answering the search binder's callbacks for
 * titles, queries, databases, suggestions and selections; ReferencesSearchActivity overrides most
 * of them for reference books. A remote current book is searched through MHRemoteDb, a local one
 * through its BooksSql database, using full-text search when bit 0 of a preference read on each
 * resume is set. UI search ids are mapped to table indexes by one shared method. A selected
 * result's url is handed back to the caller, while rows from remote books open the book instead.
 * Suggestions come from a SearchJournal that is reused and cancelled on pause, and a query string
 * left in the transient store starts a search at once.
 */
package net.pritenia.drcompanion.ui;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import net.pritenia.adaptation.ccal.MHCursorIntf;
import net.pritenia.adaptation.ccal.MHRemoteDb;
import net.pritenia.adaptation.ccal.MHSearchDbIntf;
import net.pritenia.adaptation.ccal.MHSqlDb;
import net.pritenia.adaptation.elements.MHMetadata;
import net.pritenia.adaptation.elements.MHMetadata.BookListEntry;
import net.pritenia.adaptation.elements.MHUrlBuilder;
import net.pritenia.adaptation.elements.MHUtils;
import net.pritenia.adaptation.sal.MHLauncher;
import net.pritenia.adaptation.sal.MHSystem;
import net.pritenia.adaptation.uial.MHDialogs;
import net.pritenia.adaptation.uial.MHWidget;
import net.pritenia.adaptation.uial.MHuiHandlers;
import net.pritenia.adaptation.uial.binders.MHSearchViewUIbinder;
import net.pritenia.adaptation.uial.layout.MHPopoverViewActivity;
import net.pritenia.drcompanion.persistence.BooksCategoriesSql;
import net.pritenia.drcompanion.persistence.BooksSql;
import net.pritenia.drcompanion.persistence.LocalBooks;
import net.pritenia.drcompanion.persistence.ReferencesSql;
import net.pritenia.drcompanion.persistence.RemoteBooks;
import net.pritenia.drcompanion.search.SearchJournal;

public class SearchActivity extends MHPopoverViewActivity implements MHuiHandlers.MHUIintf,
                                                                        MHSearchViewUIbinder.MHSearchMetadataIntf
{
    public static final int ID = 5;
    
    /**
     * One entry reused for every online result set, renamed on each call to
     * search_createRemoteBookEntryWithID.
     */
    MHMetadata.BookListEntry iRemoteBook;
    /**
     * Created by the first suggestion query and reused afterwards; mhPause cancels and resets it.
     */
    protected SearchJournal iSearchJournal;
    /**
     * Bit flags from the "uFTSSearch" preference, read on each resume; only bit 0 is tested, so
     * the default 2 turns full-text search off.
     */
    int                     iUseFts4Search;
    
    protected void create() throws Exception
    {
        iViewId = ID;
        bindUI( ID, this );
        bindSearchSwitch(MHSystem.MHResources.SEARCH_SINGLE_BOOK);
    }
    
    /**
     * The switch interface comes from WebViewActivity and is set before the id is bound.
     */
    public void bindSearchSwitch(int aId)
    {
        ((MHSearchViewUIbinder)iMHUIBinder).setSearchSwitchIntf(WebViewActivity.iSearchActivitiesSwitch);
        ((MHSearchViewUIbinder)iMHUIBinder).bindSearchSwitch(aId);
    }
    
    /**
     * Reads the pending query string and clears the store at once, so it is used only once. When
     * present, the query lands in the first search slot, the binder resumes and the search starts;
     * returns whether a query was handled.
     */
    public boolean checkQueryArgument()
    {
        String filter = (String)MHUtils.MHTransientStore.get(String.class);
        MHUtils.MHTransientStore.clear();
        if ( filter != null ) {
            Map<Object, Object> bndl = new HashMap<Object, Object>();
            bndl.put(MHSearchViewUIbinder.I_SR, filter);
            bndl.put(MHSearchViewUIbinder.I_SEARCHTERMS, MHSystem.MHResources.SEARCHID_1);
            ((MHSearchViewUIbinder)iMHUIBinder).loadState(bndl);
            resume_();
            // Trigger action
            if ( iMHSearchIntf != null ) {
                iMHSearchIntf.viewStarted();
                iMHSearchIntf.onSearch(filter, -1);
            }
        }
        
        return (filter != null);
    }
    
    public void resume_()
    {
        ((MHSearchViewUIbinder)iMHUIBinder).resume();
    }
    
    public void mhResume()
    {
        // Read before the parent resumes so preferFTS already sees the current setting.
        iUseFts4Search = MHSystem.MHPreferences.get().getInt( "uFTSSearch", 2 );
        super.mhResume();
        resume_();
    }
    
    public void loadState(Map<Object, Object> aBndl)
    {
        // Before creation nothing is loaded, and a pending query argument takes priority over the
        // saved state.
        if ( iCreated && ! checkQueryArgument() )
            ((MHSearchViewUIbinder)iMHUIBinder).loadState(aBndl);
    }
    
    public void saveState(Map<Object, Object> aBndl)
    {
        ((MHSearchViewUIbinder)iMHUIBinder).saveState(aBndl);
    }
    
    public void mhPause()
    {
        // Stops suggestion lookups still running so they do not report into a paused screen.
        if ( iSearchJournal != null) {
            iSearchJournal.cancel();
            iSearchJournal.reset();
        }
        
        super.mhPause();
    }

    public String scopeId()
    {
        return LocalBooks.iLocalBooks.scopeId();
    }

    /**
     * Values 1 and 3 select full-text search; 0 and 2 do not.
     */
    protected boolean preferFTS()
    {
        return ((iUseFts4Search & 1) != 0);
    }
    
    /**
     * The row's bookID column names the real book; its long id becomes the sku and the description
     * falls back to a revision-based short name when nameLong is empty. The url and entry go to
     * the open-book task as a1 and a2.
     */
    public void onRemoteItemSelected(  MHMetadata.BookListEntry bookEntry, 
                                    MHCursorIntf aC, 
                                    String aSearchTerm,
                                    String url )
    {
        String realBookId = aC.getString("bookID");
        if ( realBookId != null && realBookId.length() != 0 ) {
            bookEntry.sku = MHUrlBuilder.getLongBookId(realBookId);
            bookEntry.description = aC.getString("nameLong");
            if ( bookEntry.description == null )
                bookEntry.description = MHUrlBuilder.shortNameWithRevisionNumberForBookID(bookEntry.sku);
                
            Map<String, Object>             dict = new HashMap<String, Object>(2);
            
            dict.put( "a1", url );
            dict.put( "a2", bookEntry);
            LocalBooks.iLocalBooks.runOpenTask(bookEntry, LocalBooks.TASK_OPEN_BOOK, dict);
        } else
            MHWidget.MHBubble.showText("Missing book ID in the remote search entry");
    }
    
    public String[] search_getFromCollumns()
    {
        return BooksSql.DISPLAY_COLS;
    }
    
    /**
     * A remote current book gets a remote query keyed by the raw UI search id; a local one is
     * keyed by table index. Null is returned while the book file has not been unpacked yet.
     */
    public String search_constructSqlQuery(int aUISearchId, Vector<String> aQueryArg, BookListEntry bookEntry)
    {
        String          s = null;
        LocalBooks      lb = LocalBooks.iLocalBooks;

        if ( lb.urlBuilder().isCurrentBookRemoteBook() ) {
            s = MHRemoteDb.constructDisplayQueryFor(aUISearchId, aQueryArg);
        } else {
            BooksCategoriesSql db = (BooksCategoriesSql) BooksSql.getOrCreateSqlFor(lb.currentBookID(), preferFTS());
            if ( db != null ) {
                // The book database may still be unpacking
                if ( ! LocalBooks.iLocalBooks.doneUnpacking() && ! db.dbFileExists() )
                    MHWidget.MHBubble.showText(MHSystem.MHResources.TASK_UNPACK_NOT_FINISHED);
                else
                    s = db.constructDisplayQueryFor(searchId2tableIndex(aUISearchId), aQueryArg);
            }
        }
        return s;
    }

    /**
     * Suggestions are looked up under the category title of the slot in the entry's book, or the
     * current book when no entry is given. Reports true even when no database is found.
     */
    public boolean search_showSuggestions(  int aUISearchId, 
                                            String aSearchedTerms, 
                                            BookListEntry bookEntry,
                                            MHSearchViewUIbinder.MHSearchSuggestionsIntf aShowIntf ) 
    {
        if ( aShowIntf != null ) {
            LocalBooks          lb = LocalBooks.iLocalBooks;
            String              bookId;
            if ( bookEntry == null )
                bookId = lb.urlBuilder().currentBookID();
            else
                bookId = bookEntry.shortBookId();
            BooksCategoriesSql  db = (BooksCategoriesSql) BooksSql.getOrCreateSqlFor(bookId, preferFTS());
            if ( db != null ) {
                // Opened only to load categories; it is closed again only on the UI thread, and
                // any failure is ignored so suggestions still proceed.
                if ( db.numberOfCategories() == 0 ) { // open the book to load its categories
                    try {
                        db.open();
                        if ( MHSystem.UIThreadMessageHandler.isUIThread() )
                            db.close();
                    } catch (Exception e) {}
                }
                String categoryDispalyTitle = db.getDisplayTitleFor(searchId2tableIndex(aUISearchId));
                if ( iSearchJournal != null )
                    iSearchJournal.querySuggestionsFor_( aSearchedTerms, categoryDispalyTitle, bookId, aShowIntf );
                else
                    iSearchJournal = SearchJournal.querySuggestionsFor( aSearchedTerms, categoryDispalyTitle, bookId, aShowIntf );
            }
        }
        
        return true; 
    }

    /**
     * Only memory cursors carry a number per row: 1 offers to install references, 2 offers to
     * install full-text search, and any other number is consumed without action. Rows without a
     * number return false.
     */
    public boolean search_onSuggestionSelected( int aPosition, MHCursorIntf aC)
    {
        if ( MHSqlDb.MHMemCursor.class.isInstance(aC) ) {
            Object  num = aC.getAuxiliaryDataForPosition(aPosition);
            if ( num != null && Number.class.isInstance(num) ) {
                int     n = ((Number)num).intValue();
                switch (n) {
                    case 1:
                        {
                            String  s = MHSystem.MHResources.get().getString(MHSystem.MHResources.REFERENCE_INSTALL_Q);
                            MHDialogs dlg = new MHDialogs();
                            dlg.showDialog(getContext(), 160, s, 
                                           new RemoteBooks.MissingBookHandle(this, ReferencesSql.PREFIX));
                        }
                        break;
                    case 2:
                        {
                            String  s = MHSystem.MHResources.get().getString(MHSystem.MHResources.FTS_INSTALL_FOR_SEARCH_SUGGESTIONS_Q);
                            MHDialogs dlg = new MHDialogs();
                            dlg.showDialog(getContext(), 160, s, 
                                           new RemoteBooks.MissingBookHandle(this));
                        }
                        break;
                }
                return true;
            }
        }
        
        return false; 
    }

    /**
     * A remote current book gets a new MHRemoteDb on each call; a local database with zero tables
     * is opened and closed once, and null is returned when none can be made.
     */
    public MHSearchDbIntf search_openSearchDb(int aUISearchId, BookListEntry bookEntry) throws Exception
    {
        MHSearchDbIntf  db;
        LocalBooks      lb = LocalBooks.iLocalBooks;

        if ( lb.urlBuilder().isCurrentBookRemoteBook() )
            db = new MHRemoteDb();
        else {
            db = BooksSql.getOrCreateSqlFor(lb.currentBookID(), preferFTS());
            if ( db != null && db.numberOfTables() == 0 ) {
                db.open();
                db.close();
            }
        }
        
        return db;
    }

    /**
     * Drops the cached database named by the entry's short id, else by the database name, else
     * with null.
     */
    public void search_onError(String aMsg, BookListEntry bookEntry, MHSearchDbIntf aDb)
    {
        BooksSql.destroyFor( (bookEntry != null) ? bookEntry.shortBookId() : 
                             ((aDb != null) ? aDb.getName() : null) );
        MHSystem.UIThreadMessageHandler.showText(aMsg);
    }
    
    public void search_onItemSelected(  int aUISearchId,
                                        BookListEntry bookEntry, 
                                        MHCursorIntf aC, 
                                        String aSearchTerm, 
                                        Object view )
    {
        // The term is logged against the current book and the category title of the tapped slot.
        String          url = aC.getString("url");
        LocalBooks      lb = LocalBooks.iLocalBooks;
        
        String          bookId = lb.currentBookID();
        BooksCategoriesSql   db = (BooksCategoriesSql) BooksSql.getOrCreateSqlFor(bookId, preferFTS());
        int             index = searchId2tableIndex(aUISearchId);
        // log search term  
        SearchJournal.logSearchedTerms( aSearchTerm, 
                                        (db != null) ? db.getDisplayTitleFor(index) : null,
                                        bookId, 
                                        url );

        if ( bookEntry != null ) {
            
            // Remote rows open their book instead, so a null url is passed back.
            if ( bookEntry.isRemoteBook() ) {
                this.onRemoteItemSelected(bookEntry, aC, aSearchTerm, url);
                url = null;
            }
        }

        // The url goes to a waiting parent if there is one; otherwise this screen finishes with it
        // as its result.
        if (! mhSendOnChildResult( Activity.RESULT_OK, url ))
            MHLauncher.finishWithData(this, Activity.RESULT_OK, url);
    }

    public String search_getDisplayTitleFor( int aUISearchId, BookListEntry bookEntry)
    {
        String          s = null;
        LocalBooks      lb = LocalBooks.iLocalBooks;
        
        // For a remote current book only raw id 0 gets a title; other slots get null.
        if ( lb.urlBuilder().isCurrentBookRemoteBook() ) {
            if ( aUISearchId == 0 )
                s = "Online Search";
        } else {
            int             tableIdx = searchId2tableIndex(aUISearchId);
            BooksCategoriesSql      db = (BooksCategoriesSql) BooksSql.getOrCreateSqlFor(lb.currentBookID(), preferFTS());
            if ( db != null ) {
                if ( db.numberOfTables() == 0 ) {
                    db.open();
                    db.close();
                }
                s = db.getDisplayTitleFor(tableIdx);
            }
        }
        return s;
    }


    /**
     * A null id is accepted only when the current book is remote, which then supplies the id. The
     * shared entry is flagged for cross search and relabelled as online results.
     */
    public BookListEntry search_createRemoteBookEntryWithID(String aBookID)
    {
        LocalBooks      lb = LocalBooks.iLocalBooks;
        
        if ( aBookID == null )
            if ( ! lb.urlBuilder().isCurrentBookRemoteBook() )
                return null;
            else
                aBookID = lb.currentBookID();
                
        if ( iRemoteBook == null )
            iRemoteBook = new LocalBooks.BookListEntry( aBookID );
        else
            iRemoteBook.setBookID(aBookID);

        iRemoteBook.iFlags |= 0x100; // selected for cross search
        iRemoteBook.nameLong = "Online Search Results";
        iRemoteBook.nameShort = "Online Results";
        iRemoteBook.setDrawable(iRemoteBook.getDrawable(false));
        
        return iRemoteBook;
    }

    public int search_defaultResultCellColor()              { return LocalBooks.iLocalBooks.urlBuilder().currentBookBckgrColor(); }
    public Object search_getQueryExtras()                   { return LocalBooks.iLocalBooks.getBooksList(); }
    public boolean search_domainTapped()                    { return false; }
    public boolean search_showMenuIcon()                     { return false; }
    public boolean search_onMenuIconTapped(MHWidget icon)  
    {   
        return false;
    }
    
    /**
     * Maps the four search ids to tables 0 to 3 and -1 to -1; any other id falls back to table 0.
     */
    protected int searchId2tableIndex(int aUISearchId)
    {
        int         tableIdx;

        if ( aUISearchId == MHSystem.MHResources.SEARCHID_1 ) {
            tableIdx = 0;
        } else if ( aUISearchId == MHSystem.MHResources.SEARCHID_2 ) {
            tableIdx = 1;
        } else if ( aUISearchId == MHSystem.MHResources.SEARCHID_3 ) {
            tableIdx = 2;
        } else if ( aUISearchId == MHSystem.MHResources.SEARCHID_4 ) {
            tableIdx = 3;
        } else if ( aUISearchId == -1 ) {
            tableIdx = -1;
        } else
            tableIdx = 0;
        return tableIdx;
    }

    /**
     * Bit 0 of the result marks single-book mode; no other bit is set.
     */
    public int applicationMode()
    {
        int flags = 0;
        if ( LocalBooks.iLocalBooks.singleBookOnly() )
            flags |= 1; // single book mode
        return flags;
    }

    public void destroy()
    {
        if ( iMHUIBinder != null )
            iMHUIBinder.destroy();
    }

}
