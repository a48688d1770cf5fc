/*
 * Shows a reference entry's page in a popover. showWithContext builds the screen holding the entry
 * and hands it to the owner's launchViewInPopover. When the content is made, popoverView creates a
 * WebView and loads the entry's page, and switchReference loads another entry into that same
 * WebView.
 */
package net.pritenia.drcompanion.ui;

import android.content.Context;
import android.view.View;
import android.webkit.WebView;

import net.pritenia.adaptation.elements.MHMetadata;
import net.pritenia.adaptation.elements.MHUrlBuilder;
import net.pritenia.adaptation.uial.layout.MHPopoverViewActivity;

/** A reference's page (the entry's appStoreURL, a page of that reference book) in a popover. */
public class ReferenceViewActivity extends MHPopoverViewActivity {
    private MHMetadata.BookListEntry iEntry;
    private WebView iPage;

    public static void showWithContext(ReferencesSearchActivity aOwner, MHMetadata.BookListEntry aEntry, View aListView) {
        ReferenceViewActivity view = new ReferenceViewActivity();
        view.iEntry = aEntry;
        aOwner.launchViewInPopover(view);
    }

    @Override
    protected View popoverView(Context aContext) {
        iPage = new WebView(aContext);
        switchReference(iEntry);
        return iPage;
    }

    /**
     * Only popoverView sets iPage, so call this after the popover's content exists.
     */
    public void switchReference(MHMetadata.BookListEntry aEntry) {
        iEntry = aEntry;
        iPage.loadUrl(MHUrlBuilder.pageUrl(aEntry.bookID(), aEntry.appStoreURL));
    }
}
