/*
 * Owns the app's service binder and hands it to the background service. It registers and starts
 * one worker that reads the installed books list, under TASK_BOOKS_LIST with callback code
 * BOOKS_LIST_READY.
 */
package net.pritenia.drcompanion.books;

import net.pritenia.adaptation.sal.MHBackgroundService;
import net.pritenia.adaptation.sal.MHServiceBinder;
import net.pritenia.adaptation.sal.MHSystem;
import net.pritenia.drcompanion.persistence.LocalBooks;

/** The app's background tasks: the service binder and its books-list worker. */
public class BooksTasks {
    public static final int BOOKS_LIST_READY = 574;
    public static BooksTasks iBooksTasks;
    private final MHServiceBinder iBinder = new MHServiceBinder();

    public BooksTasks() {
        // This is a static assignment, so a later BooksTasks would replace this binder.
        MHBackgroundService.iBinder = iBinder;
        MHServiceBinder.MHRunServiceWithCallback booksList = new MHServiceBinder.MHRunServiceWithCallback(BOOKS_LIST_READY) {
            @Override
            protected void work() {
                LocalBooks.iLocalBooks.getBooksList();
            }
        };
        iBinder.addWorker(MHSystem.MHResources.TASK_BOOKS_LIST, booksList);
        // Started once at construction, so LocalBooks.iLocalBooks must already be set.
        booksList.start();
    }

    public MHServiceBinder getBinder() {
        return iBinder;
    }
}
