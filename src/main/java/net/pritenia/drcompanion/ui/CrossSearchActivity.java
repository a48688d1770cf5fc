/*
 * Searches across several installed books at once, some of them possibly remote. create binds the
 * UI and hooks LocalHandler to the books-list task. When the list is ready, setBookList filters it
 * and hands it to MHCrossSearchViewUIbinder. Each search callback receives an id that packs a book
 * index in its upper 16 bits and a category index in its lower 16. From that id and the book
 * entry, each callback picks either the remote database or the book's local SQL database, which is
 * FTS when preferFTS allows. destroy undoes the handler registration made in create.
 */
package net.pritenia.drcompanion.ui;

import android.annotation.SuppressLint;
import android.app.Activity;

import java.util.Map;
import java.util.Vector;

import net.pritenia.adaptation.ccal.MHCursorIntf;
import net.pritenia.adaptation.ccal.MHRemoteDb;
import net.pritenia.adaptation.ccal.MHSearchDbIntf;
import net.pritenia.adaptation.elements.MHCustomisation;
import net.pritenia.adaptation.elements.MHMetadata;
import net.pritenia.adaptation.elements.MHUserAuthentication;
import net.pritenia.adaptation.sal.MHBackgroundService;
import net.pritenia.adaptation.sal.MHLauncher;
import net.pritenia.adaptation.sal.MHServiceBinder;
import net.pritenia.adaptation.sal.MHSystem;
import net.pritenia.adaptation.uial.binders.MHCrossSearchViewUIbinder;
import net.pritenia.adaptation.uial.binders.MHSearchViewUIbinder;
import net.pritenia.drcompanion.books.BooksTasks;
import net.pritenia.drcompanion.persistence.BooksCategoriesSql;
import net.pritenia.drcompanion.persistence.BooksSql;
import net.pritenia.drcompanion.persistence.BooksUpdate;
import net.pritenia.drcompanion.persistence.LocalBooks;
import net.pritenia.drcompanion.persistence.RemoteBooks;
import net.pritenia.drcompanion.persistence.RemoteBooksWorkers;
import net.pritenia.drcompanion.search.SearchJournal;

public class CrossSearchActivity extends SearchActivity
{
    public static final int ID = 10;
    private LocalHandler iLocalHandler = null;

    @Override
    protected void create() throws Exception
    {
        iViewId = ID;
        MHServiceBinder.MHRunServiceWithCallback worker;
        MHServiceBinder srvBinder = BooksTasks.iBooksTasks.getBinder();
        // Fails before any layout is set when the background service binder is missing.
        if (srvBinder == null )
            throw new Exception( "Backgroud service is not found." );
        setLayout(ID);
        bindUI(ID, this);
        bindSearchSwitch(MHSystem.MHResources.SEARCH_MULTIPLE_BOOKS);

        iLocalHandler = new LocalHandler();
        worker = MHBackgroundService.workerWithCallback(MHSystem.MHResources.TASK_BOOKS_LIST);
        worker.setCallback(iLocalHandler);
        // When the books-list task is already idle, signalFinished is called directly instead of
        // waiting for a run.
        if (!worker.isRunning())
            worker.signalFinished();

        RemoteBooks rb = RemoteBooks.iRemoteBooks;
        // The icon downloader is registered only when no worker exists for that task, so running
        // create again does not register a second one.
        if (  MHBackgroundService.workerWithCallback( MHSystem.MHResources.TASK_REMOTEBOOKICON_DOWNLOAD ) == null ) {
            rb.registerRemoteBooksIconDwonloaderWorkerWith( srvBinder, null );
        }
    }

    private void setBookList(Vector<Object> aBookList)
    {
        if (aBookList != null) {
            RemoteBooksWorkers.BooksDownload worker = RemoteBooksWorkers.BooksDownload.worker();
            // Filters a copy, so the caller's vector is left unchanged.
            Vector<Object> bookList = new Vector<Object>(aBookList);
            MHMetadata.BookListEntry be;
            for (int i =0; i< bookList.size(); i++) {
                be = (MHMetadata.BookListEntry)bookList.get(i);
                // Drops books that are not installed or are downloading right now.
                // removeElementAt(i--) keeps the index on the element that moves into the removed
                // slot.
                if (!be.isInstalled() || (worker!=null && worker.bookDownloadingIdx(be) != -1)) {
                    bookList.removeElementAt(i--);
                  continue;
                }
                MHMetadata.BookListEntry updated = BooksUpdate.retainUpdatedBookEntryFor(be.bookID());
                // A book with a retained update entry stays only when that entry is installed.
                if (updated == null || updated.isInstalled()) {
                    continue;
                }
                bookList.removeElementAt(i--);
            }
            aBookList = bookList;
        }
        MHCrossSearchViewUIbinder uib = (MHCrossSearchViewUIbinder)iMHUIBinder;
        // A null list is passed to the binder as null, without filtering.
        uib.setBooksList(aBookList);
        super.checkQueryArgument();
    }

    public void loadState(Map<Object, Object> aBndl)
    {
        MHSearchViewUIbinder uib = (MHSearchViewUIbinder)iMHUIBinder;
        uib.loadState(aBndl);
    }

    protected boolean preferFTS() {
        // Bit value 2 of iUseFts4Search turns on FTS. For example, 3 gives true and 1 gives false.
        return ((iUseFts4Search & 2) != 0);
    }

    public String search_getDisplayTitleFor(int aUISearchId, MHMetadata.BookListEntry bookEntry)
    {
        String retVal = null;
        // For example, an id of 0x00030002 gives book index 3 and category 2. Only the book index
        // is checked, against the binder's list size; bookEntry itself is what gets searched.
        int i = aUISearchId & 0xFFFF;
        int bookIdx = (aUISearchId & 0xFFFF0000) >> 16;
        Vector<Object> lst = ( (MHCrossSearchViewUIbinder)iMHUIBinder ).getBooksList();
        if ( lst == null || bookIdx >= lst.size() || bookEntry == null )
            return retVal;

        if (bookEntry.isRemoteBook()) {
            retVal = bookEntry.nameLong;
        } else {
            // Local books answer from their own category mapping. A database that can't be opened
            // gives null.
            BooksCategoriesSql db = (BooksCategoriesSql)BooksSql.getNOpenSqlFor( bookEntry.shortBookId(), preferFTS() );
            retVal = db!=null?db.getDisplayTitleFor( i ):null;
        }
        return retVal;
    }
    public String search_constructSqlQuery(int aUISearchId, Vector<String> aQueryArg, MHMetadata.BookListEntry bookEntry)
    {
        String retVal = null;
        int i = aUISearchId & 0xFFFF;
        int bookIdx = (aUISearchId & 0xFFFF0000) >> 16;
        Vector<Object> lst = ( (MHCrossSearchViewUIbinder)iMHUIBinder ).getBooksList();
        if ( lst == null || bookIdx >= lst.size() || bookEntry == null )
            return retVal;

        if (bookEntry.isRemoteBook()) {
            // Remote books get their query from MHRemoteDb, with the same category index.
            retVal = MHRemoteDb.constructDisplayQueryFor( i, aQueryArg );
        } else {
            BooksCategoriesSql db = (BooksCategoriesSql)BooksSql.getNOpenSqlFor( bookEntry.shortBookId(), preferFTS() );
            if (db != null)
                retVal = db.constructDisplayQueryFor( i, aQueryArg );
        }
        return retVal;
    }
    public MHSearchDbIntf search_openSearchDb(int aUISearchId, MHMetadata.BookListEntry bookEntry) throws Exception
    {
        MHSearchDbIntf retVal = null;
        int bookIdx = (aUISearchId & 0xFFFF0000) >> 16;
        Vector<Object> lst = ( (MHCrossSearchViewUIbinder)iMHUIBinder ).getBooksList();
        if ( lst == null || bookIdx >= lst.size() || bookEntry == null )
            return retVal;

        if ( bookEntry.isRemoteBook() ) {
            retVal = new MHRemoteDb();
        } else {
            // A BooksFtsSql instance always reports one table and so skips the open-and-close
            // step.
            retVal = BooksSql.getOrCreateSqlFor(bookEntry.shortBookId(), preferFTS());
            if (retVal != null && retVal.numberOfTables()==0) {
                retVal.open();
                retVal.close();
            }
        }
        return retVal;
    }
    public void search_onItemSelected(int aUISearchId, MHMetadata.BookListEntry be, MHCursorIntf aC, String aSearchTerm, Object view)
    {
        // aC must be positioned on a row that has a url column.
        String url = aC.getString( "url" );
        String searchedBookID = be.shortBookId();
        SearchJournal.logSearchedTerms( aSearchTerm, null, searchedBookID, url );
        // Remote books, and local books other than the current one, are opened here and return a
        // null url. Only a hit in the current book passes its url back to the caller.
        if (be.isRemoteBook()) {
            super.onRemoteItemSelected( be, aC, aSearchTerm, url );
            url = null;
        } else if ( !be.isCurrentBook() ) {
            LocalBooks.iLocalBooks.runOpenTask( be, LocalBooks.TASK_OPEN_BOOK, url );
            url = null;
        }
        if ( !mhIsRunningInPopover() )
            MHLauncher.finishWithData( this, Activity.RESULT_OK, url );
        else
            mhSendOnChildResult( Activity.RESULT_OK, url );
    }
    public MHMetadata.BookListEntry search_createRemoteBookEntryWithID(String aBookID)
    {
        MHMetadata.BookListEntry retVal = null;
        // Remote entries are created only when the store login is possible and a remote view class
        // is configured. Otherwise the result is null.
        if ( MHUserAuthentication.canLoginToBookStore() && MHCustomisation.bsRemoteViewClass() != null )
            retVal = super.search_createRemoteBookEntryWithID( aBookID );
        return retVal;
    }
    /**
     * Receives callbacks from the books-list worker it was attached to in create.
     */
    @SuppressLint("HandlerLeak")
    private class LocalHandler extends MHSystem.MHHandler
    {
        public boolean handleMHMessage(MHSystem.MHMessage aMsg)
        {
            switch ( aMsg.what() ) {
              // On BOOKS_LIST_READY the list is rebuilt from LocalBooks. The method returns false for
              // every message.
              case BooksTasks.BOOKS_LIST_READY:
                LocalBooks lb = LocalBooks.iLocalBooks;
                CrossSearchActivity.this.setBookList( lb.getBooksList() );
                break;
            }
            return false;
        }
    }
    @Override
    public void destroy()
    {
        iLocalHandler.detach();
        if ( iMHUIBinder != null )
            ( (MHCrossSearchViewUIbinder)iMHUIBinder ).destroy();
        // Removes the callback set in create, so the worker stops delivering to this detached
        // handler.
        MHBackgroundService.workerWithCallback( MHSystem.MHResources.TASK_BOOKS_LIST ).clearCallback( iLocalHandler );
    }

}
