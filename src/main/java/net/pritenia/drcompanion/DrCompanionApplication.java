/*
 * Sets up the app's shared state when the process starts. MHSystem is initialised with the
 * application, then the installed-books, remote-books, background-task and search-switch
 * singletons are set. WebViewActivity is registered as the remote view class, and the store login
 * helper is registered.
 */
package net.pritenia.drcompanion;

import android.app.Application;

import net.pritenia.adaptation.elements.MHCustomisation;
import net.pritenia.adaptation.elements.MHUserAuthentication;
import net.pritenia.adaptation.sal.MHSystem;
import net.pritenia.drcompanion.books.BooksTasks;
import net.pritenia.drcompanion.drm.AAGBIUserAuthenticationHandle;
import net.pritenia.drcompanion.persistence.LocalBooks;
import net.pritenia.drcompanion.persistence.RemoteBooks;
import net.pritenia.drcompanion.ui.WebViewActivity;

/** The start: makes the singletons the screens read and registers the store login's helper. */
public class DrCompanionApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        MHSystem.init(this);
        LocalBooks.iLocalBooks = new LocalBooks(this);
        RemoteBooks.iRemoteBooks = new RemoteBooks();
        // This comes after LocalBooks because the constructor starts a books-list worker whose
        // work() reads LocalBooks.iLocalBooks.
        BooksTasks.iBooksTasks = new BooksTasks();
        WebViewActivity.iSearchActivitiesSwitch = new WebViewActivity.SearchSwitch();
        MHCustomisation.iRemoteViewClass = WebViewActivity.class;
        MHUserAuthentication.registerHelper(new AAGBIUserAuthenticationHandle());
    }
}
