/*
 * Runs a search across the installed reference books, one search slot per book, and shows each
 * picked result in a popover reference view. The list of book entries is loaded by
 * ReferencesSql.scan and read by every search callback through the slot-to-index mapping inherited
 * from SearchActivity. Each entry gets its own ReferencesSql database, created on first use and
 * cached on the entry. A flag set on each refresh and cleared on pause makes every resume after a
 * pause rescan the list. The menu can launch the store to install references or remove one, which
 * also drops it from the list and the binder.
 */
package net.pritenia.drcompanion.ui;

import android.graphics.Color;
import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;

import java.util.Vector;

import net.pritenia.adaptation.ccal.MHCursorIntf;
import net.pritenia.adaptation.ccal.MHSearchDbIntf;
import net.pritenia.adaptation.elements.MHEventLog;
import net.pritenia.adaptation.elements.MHMetadata;
import net.pritenia.adaptation.elements.MHMetadata.BookListEntry;
import net.pritenia.adaptation.sal.MHSystem;
import net.pritenia.adaptation.uial.MHDialogs;
import net.pritenia.adaptation.uial.MHWidget;
import net.pritenia.adaptation.uial.binders.MHSearchViewUIbinder;
import net.pritenia.adaptation.uial.layout.MHPopoverViewActivity;
import net.pritenia.drcompanion.persistence.BooksSql;
import net.pritenia.drcompanion.persistence.ReferencesSql;
import net.pritenia.drcompanion.persistence.RemoteBooks;
import net.pritenia.drcompanion.ui.menu.ReferencesSearchViewMenu;

public class ReferencesSearchActivity extends SearchActivity 
                                     implements ReferencesSearchViewMenu.ReferencesSearchViewMenuIntf
{
    public static final int ID = 16;
    /**
     * Installed references, indexed by the value of searchId2tableIndex; null means none are
     * installed, and it is set back to null when the last one is removed.
     */
    private Vector<MHMetadata.BookListEntry>  iReferences;
    /**
     * True once a refresh has been tried; mhPause clears it so the next mhResume rescans.
     */
    private boolean                           iReferencesChecked;
    /**
     * Result row selected last; its gray background marks the selection, and it or its popup
     * anchor child places the popover.
     */
    private ViewGroup                         iAnchor;
    private ReferencesSearchViewMenu          iMenu;
    /**
     * Popover reference view, kept after a layout change hides it so the next selection can
     * relaunch it; null after dismissal.
     */
    private ReferenceViewActivity             iReferenceViewActivity;
    
    public void create() throws Exception
    {
        iViewId = ID;
        // The references are loaded before binding, and the switch is bound with the references
        // resource rather than the single-book one the parent uses.
        refreshReferences();
        bindUI( ID, this );
        super.bindSearchSwitch(MHSystem.MHResources.SEARCH_REFERENCES);
    }
    
    public void mhResume()
    {
        // The first resume after create skips this, since create already scanned; after a pause
        // the list is dropped so books installed or removed meanwhile are seen.
        if ( !iReferencesChecked ) {
            iReferences = null;
            refreshReferences();
        }
                
        super.mhResume();
    }
    
    /**
     * Scans only when the list is null, and offers an install dialog filtered by the reference
     * prefix when the scan finds nothing; returns whether references are available now.
     */
    private boolean refreshReferences()
    {
        iReferencesChecked = true;
        if ( iReferences == null ) {
            iReferences = ReferencesSql.scan(0);
            if ( iReferences == null ) {
                String  s = MHSystem.MHResources.get().getString(MHSystem.MHResources.REFERENCE_INSTALL_Q);
                MHDialogs dlg = new MHDialogs();
                dlg.showDialog(getContext(), 160, s, 
                        new RemoteBooks.MissingBookHandle( this, ReferencesSql.PREFIX ));
            }
        }
        return iReferences != null;
    }
    
    public String[] search_getFromCollumns()
    {
        return BooksSql.DISPLAY_COLS;
    }
    
    public BookListEntry search_createRemoteBookEntryWithID(String aBookID)    { return null; }
    
    /**
     * Slot 2 with three references gives the third book's short name; a slot past the end gives
     * null, and with no references only slot 0 shows the install hint.
     */
    public String search_getDisplayTitleFor(int aUISearchId, BookListEntry bookEntry)
    {
        String          s = null;
        int             tableIdx = searchId2tableIndex(aUISearchId);
        
        if ( iReferences != null ) {
            if ( tableIdx < iReferences.size() ) {
                s = iReferences.get(tableIdx).nameShortSafe();
            }
        } 
        else if ( tableIdx == 0 )
            s = "To install dictionaries tap ->";
        return s;
    }

    /**
     * The slot chooses the book and the query is always built for table 0 of that book's database;
     * with a slot past the end of the list the result is null.
     */
    public String search_constructSqlQuery(int aUISearchId, Vector<String> aQueryArg, BookListEntry bookEntry)
    {
        String          s = null;
        int             tableIdx = searchId2tableIndex(aUISearchId);
        
        if ( (iReferences != null) && (iReferences.size() > tableIdx) ) {
            BookListEntry   be = iReferences.get(tableIdx);
            ReferencesSql   db = (ReferencesSql) be.searchDbIntf();
            if ( db == null ) {
                db = ReferencesSql.getOrCreateSqlFor(be.shortBookId());
                be.setSearchDbIntf(db);
            }
            if ( db != null ) {
                // A database that reports zero tables is opened and closed once before its query
                // is built.
                if ( db.numberOfTables() == 0 ) {
                    db.open();
                    db.close();
                }
                s = db.constructDisplayQueryFor(0, aQueryArg);
            }
        }
        return s;
    }

    /**
     * Throws with one message when nothing is installed and another when the slot is past the end,
     * e.g. slot index 2 with two references.
     */
    public MHSearchDbIntf search_openSearchDb(int aUISearchId, BookListEntry bookEntry) throws Exception
    {
        int             tableIdx = searchId2tableIndex(aUISearchId);
        
        if ( (iReferences == null) || (iReferences.size() <= tableIdx) )
            throw new Exception(iReferences == null ? "No references installed" : "Please select one of the references");
            
        BookListEntry    be = iReferences.get(tableIdx);
        ReferencesSql   db = (ReferencesSql) be.searchDbIntf();
        if ( db == null ) {
            db = ReferencesSql.getOrCreateSqlFor(be.shortBookId());
            be.setSearchDbIntf(db);
        }
        
        return db;
    }
    
    /**
     * Hides and forgets the popover, so the next selection creates a new view through
     * showWithContext.
     */
    private void dismissActivityInPopover()
    {
        if ( iReferenceViewActivity != null ) {
            iReferenceViewActivity.hide();
            iReferenceViewActivity = null;
        }
    }
    
    public void onGlobalLayoutChanged()
    {
        // Hides but keeps the view; search_onItemSelected relaunches it with a size taken from the
        // new layout.
        if ( iReferenceViewActivity != null ) {
            iReferenceViewActivity.hide();
        }
    }

    /**
     * Needs iAnchor set, which search_onItemSelected does before calling this. Width is 65% of the
     * screen capped at 1000, height keeps a screen ratio: 1920x1080 gives 1000x562; a non-tablet
     * 800x1280 gives 520x832; on tablet screens the portrait ratio is inverted, giving 520x325.
     */
    public void launchViewInPopover(Object aViewActivity)
    {
        MHPopoverViewActivity va = (MHPopoverViewActivity)aViewActivity;

        iReferenceViewActivity = (ReferenceViewActivity) va;
        View rootV = findViewById( MHWidget.SEARCH_RELATIVE_LAYOUT_ID );
        View anchorV = iAnchor.findViewById( MHWidget.POPUP_ANCHOR_ID);
        Point sz = MHSystem.MHScreen.getSize();
        float x2y = (float)sz.x / sz.y;
        if ( x2y < 1 ) {
            if ( MHSystem.MHScreen.haveTabDpiScreenSize() )
                x2y = 1 / x2y;
            sz.x = (int)( sz.x * 0.65 );
            if ( sz.x > 1000 )
                sz.x = 1000;
            sz.y = (int)( sz.x/x2y);
        } else {
            sz.x = (int)( sz.x * 0.65 );
            if ( sz.x > 1000 )
                sz.x = 1000;
            sz.y = (int)( sz.x/x2y);
        }
        
        va.showInPopOver( getContext(), rootV, 
                          (anchorV != null) ? anchorV : iAnchor,
                            268,
                            sz );
    }
    
    /**
     * A row without a url still proceeds after the bubble. The url travels to the view through the
     * entry's appStoreURL, and the access is logged under the book's short id.
     */
    public void search_onItemSelected(int aUISearchId, BookListEntry bookEntry, 
                                    MHCursorIntf aC, String aSearchTerm, Object view )
    {
        String          url = aC.getString("url");
        
        if (url == null)
            MHWidget.MHBubble.showText("Search entry has no page url reference");
        
        if ( bookEntry == null ) { // fall back to the entry of the selected reference
            int tableIdx = searchId2tableIndex(aUISearchId);
            if ( (iReferences == null) || (iReferences.size() <= tableIdx))
                return;
            bookEntry = iReferences.get(tableIdx);
        }
        
        // Clears the old row's highlight unless the same row is tapped again.
        if ( iAnchor != null && iAnchor != view )
            iAnchor.setBackgroundColor(0);
        iAnchor = (ViewGroup) view;
        iAnchor.setBackgroundColor( Color.GRAY );
        
        bookEntry.appStoreURL = url;
        String searchedBookID = bookEntry.shortBookId();
        MHEventLog.log( new MHEventLog.MHSearchAccessEvent(searchedBookID, url, aSearchTerm ));

        if ( iReferenceViewActivity != null ) {
            if ( ! iReferenceViewActivity.isVisible() )
                this.launchViewInPopover( iReferenceViewActivity );
            iReferenceViewActivity.switchReference(bookEntry);
        } else
            ReferenceViewActivity.showWithContext( this, bookEntry, ((MHSearchViewUIbinder)iMHUIBinder).listView() );
    }
    
    /**
     * Rescans only when no reference is listed and returns whether any is found; otherwise reports
     * false.
     */
    public boolean search_domainTapped()
    {
        return ((iReferences == null) || (iReferences.size() == 0)) ? refreshReferences() : false;
    }

    public boolean search_showMenuIcon()                     { return true; }
    /**
     * The menu is built on first tap and toggled with the current list, which may be null.
     */
    public boolean search_onMenuIconTapped(MHWidget icon)  
    {   
        if ( iMenu == null )
            iMenu = new ReferencesSearchViewMenu(this);
        iMenu.toggleWithReferences( iReferences, icon );
        
        return true; 
    }
    
    /**
     * Any item other than install is an index into the list. The popover is dismissed first, then
     * the book and its list entry are removed, and the binder is told which index went away.
     */
    public void searchmenu_itemSelected(int itemID)
    {
        if ( itemID == ReferencesSearchViewMenu.INSTALL_ITEMID ) {
            RemoteBooks.MissingBookHandle.launchStoreWithFilter(this, ReferencesSql.PREFIX);
                
        } else if ( (iReferences != null) && (iReferences.size() > itemID) ) {
            this.dismissActivityInPopover();
            BookListEntry               be = iReferences.get(itemID);
            
            be.remove();
            // remove from array
            iReferences.remove(itemID);
            if ( iReferences.size() == 0 )
                iReferences = null;
            ((MHSearchViewUIbinder)iMHUIBinder).onRemovedSearchDomainAtIndex(itemID);
        }
        
    }
    
    public void mhPause()
    {
        this.dismissActivityInPopover();
        super.mhPause();
        // Cleared after the parent pauses, so the next resume rescans the references.
        iReferencesChecked = false;
    }
}
