package net.pritenia.drcompanion.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.pritenia.emdex2016x1.R;

import net.pritenia.adaptation.elements.MHUrlBuilder;
import net.pritenia.adaptation.elements.MHUtils;
import net.pritenia.adaptation.sal.MHLauncher;
import net.pritenia.adaptation.sal.MHSystem;
import net.pritenia.adaptation.uial.MHViewActivity;
import net.pritenia.adaptation.uial.binders.MHSearchViewUIbinder;
import net.pritenia.drcompanion.persistence.LocalBooks;

/** The reader: a page of the current book; its search opens the book search for a page. */
public class WebViewActivity extends Activity {
    static final int SEARCH_REQUEST = 1;
    public static MHSearchViewUIbinder.MHSearchSwitchIntf iSearchActivitiesSwitch;
    private WebView iPage;

    @Override
    protected void onCreate(Bundle aSavedState) {
        super.onCreate(aSavedState);
        setContentView(R.layout.reader);
        iPage = (WebView) findViewById(R.id.reader_page);
        findViewById(R.id.reader_search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSearchRequested();
            }
        });
        show(getIntent().getStringExtra(MHLauncher.DATA));
    }

    @Override
    protected void onNewIntent(Intent aIntent) {
        super.onNewIntent(aIntent);
        show(aIntent.getStringExtra(MHLauncher.DATA));
    }

    @Override
    public boolean onSearchRequested() {
        startActivityForResult(new Intent(this, SearchActivity.class), SEARCH_REQUEST);
        return true;
    }

    @Override
    protected void onActivityResult(int aRequest, int aResult, Intent aData) {
        if (aResult == RESULT_OK && aData != null && aData.getStringExtra(MHLauncher.DATA) != null)
            show(aData.getStringExtra(MHLauncher.DATA));
    }

    /** The page at aUrl (null: the start page) of the current book. */
    private void show(String aUrl) {
        MHUrlBuilder ub = LocalBooks.iLocalBooks.urlBuilder();
        if (ub.currentBook() == null)
            return;
        // A remote book shows the name its search row gave (description), an installed one its own.
        setTitle(ub.isCurrentBookRemoteBook() ? ub.currentBook().description : ub.currentBook().nameLong);
        iPage.loadUrl(MHUrlBuilder.pageUrl(ub.currentBookID(), aUrl));
    }

    /**
     * Switches between the single-book, multiple-books and references searches (no notes screen
     * exists): the typed text goes to the other screen, which takes this one's place and its
     * pending result.
     */
    public static class SearchSwitch implements MHSearchViewUIbinder.MHSearchSwitchIntf {
        private static Class<?> screenFor(int aSearchId) {
            return aSearchId == MHSystem.MHResources.SEARCH_SINGLE_BOOK ? SearchActivity.class
                : aSearchId == MHSystem.MHResources.SEARCH_MULTIPLE_BOOKS ? CrossSearchActivity.class
                : aSearchId == MHSystem.MHResources.SEARCH_REFERENCES ? ReferencesSearchActivity.class : null;
        }

        @Override
        public boolean allowsSwitchTo(int aSearchId) {
            return screenFor(aSearchId) != null;
        }

        @Override
        public boolean switchTo(int aSearchId, MHViewActivity aView, String aQuery) {
            Class<?> screen = screenFor(aSearchId);
            if (screen == null)
                return false;
            MHUtils.MHTransientStore.clear();
            try {
                if (aQuery != null)
                    MHUtils.MHTransientStore.set(aQuery);
            } catch (Exception e) {
                return false;
            }
            aView.startActivity(new Intent(aView, screen).addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT));
            aView.finish();
            aView.overridePendingTransition(0, 0);
            return true;
        }
    }
}
