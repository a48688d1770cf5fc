/*
 * Drives the references search: each installed reference becomes a radio button, a search lists
 * entries of the selected one, an entry opens in a popover WebView, and the screen's menu removes
 * a reference or opens the store filtered to references. A second test covers the screen when no
 * reference is installed, down to the order in which references are scanned.
 */
package net.pritenia.drcompanion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.RadioButton;

import com.pritenia.emdex2016x1.R;

import java.io.File;

import net.pritenia.adaptation.elements.MHUrlBuilder;
import net.pritenia.drcompanion.persistence.ReferencesSql;
import net.pritenia.drcompanion.ui.ReferencesSearchActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ReferencesSearchTest {
    static ReferencesSearchActivity search(String aQuery) {
        // Builds a fresh screen, searches, and idles so the background results are in the list.
        ReferencesSearchActivity s = Robolectric.buildActivity(ReferencesSearchActivity.class).setup().get();
        ((EditText) s.findViewById(R.id.edit_search)).setText(aQuery);
        s.findViewById(R.id.go_search).performClick();
        Books.idle();
        return s;
    }

    static String page(PopupWindow aPopover) {
        // The popover's content is a WebView, and its last loaded URL tells which entry it shows.
        return shadowOf((WebView) aPopover.getContentView()).getLastLoadedUrl();
    }

    @Test
    public void eachReferenceIsADomainItsEntriesOpenInAPopoverAndTheMenuRemovesOrInstalls() {
        Books.install(Books.ABBREVIATIONS, Books.DICTIONARY);
        ReferencesSearchActivity s = search("asthma");
        // The first reference is selected at the start, and in it "asthma" matches only PEF.
        assertEquals("Abbreviations", ((RadioButton) s.findViewById(R.id.searchid_1)).getText().toString());
        assertEquals("Dictionary", ((RadioButton) s.findViewById(R.id.searchid_2)).getText().toString());
        ListView list = CrossSearchTest.list(s);
        assertEquals("[PEF | Peak expiratory flow, measured in asthma.]", Books.rows(list));
        // Selecting the Dictionary and searching "w" lists Asthma as well, so a match in an
        // entry's text counts and not just in its title.
        s.findViewById(R.id.searchid_2).performClick();
        ((EditText) s.findViewById(R.id.edit_search)).setText("w");
        s.findViewById(R.id.go_search).performClick();
        Books.idle();
        assertEquals("[Asthma | A disease of the airways causing wheeze and breathlessness.][Wheeze | A whistling sound made while breathing.]",
                     Books.rows(list));

        CrossSearchTest.pick(s, "Asthma");
        // The picked row is highlighted with the grey 0xFF888888.
        assertEquals(0xFF888888, ((ColorDrawable) list.getChildAt(0).getBackground()).getColor());
        PopupWindow popover = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popover.isShowing());
        assertTrue(page(popover).endsWith(Books.DICTIONARY + "/pages/asthma.html"));
        assertEquals(208, popover.getWidth()); // 65% of the 320 px wide screen
        // The height keeps the screen's ratio: 208 × 470 / 320 is 305.5, kept as 305.
        assertEquals(305, popover.getHeight()); // at the screen's 320:470
        CrossSearchTest.pick(s, "Wheeze");
        // Picking another entry loads its page into the same popover rather than opening a second
        // one.
        assertSame(popover, shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());
        assertTrue(page(popover).endsWith(Books.DICTIONARY + "/pages/wheeze.html"));

        s.findViewById(R.id.openMenuOpt).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        Menu items = menu.getMenu();
        // The menu lists a remove item for each installed reference in order, then the install
        // item last.
        assertEquals("Remove Abbreviations,Remove Dictionary,Install dictionaries...",
                     items.getItem(0).getTitle() + "," + items.getItem(1).getTitle() + "," + items.getItem(2).getTitle());
        // The item at index 1 removes the Dictionary: its folder is deleted, its radio button
        // hidden, the list emptied and the popover closed.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(items.getItem(1));
        assertFalse(new File(MHUrlBuilder.bookFolder(Books.DICTIONARY)).exists());
        assertEquals(View.GONE, s.findViewById(R.id.searchid_2).getVisibility());
        assertEquals(0, list.getAdapter().getCount());
        assertFalse(popover.isShowing());

        // The last item has INSTALL_ITEMID as its id rather than an index, and opens the store
        // with a VIEW intent filtered by the references' prefix.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(items.getItem(2));
        Intent store = shadowOf(s).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertTrue(store.getDataString().endsWith("?filter=" + ReferencesSql.PREFIX));
    }

    @Test
    public void withNoReferenceInstalledTheScreenAsksToInstallAndSearchSaysSo() {
        Books.install(Books.CLINICAL);
        // Only a book that is not a reference is installed, so the scan gives null rather than an
        // empty list.
        assertNull(ReferencesSql.scan(0));
        ReferencesSearchActivity s = search("asthma");
        assertEquals("No references installed", ShadowToast.getTextOfLatestToast());
        // Without references a search shows a toast, relabels the first radio button to point at
        // the menu, and asks in a dialog whether to install.
        assertEquals("To install dictionaries tap ->", ((RadioButton) s.findViewById(R.id.searchid_1)).getText().toString());
        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(s.getString(R.string.reference_install_q), shadowOf(question).getMessage().toString());
        // Confirming the dialog opens the store filtered to references, just as the menu's install
        // item does.
        question.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Books.idle();
        assertTrue(shadowOf(s).getNextStartedActivity().getDataString().endsWith("?filter=" + ReferencesSql.PREFIX));

        Books.install(Books.DICTIONARY, Books.ABBREVIATIONS);
        // Installed in reverse order, the references still scan with Abbreviations first, so their
        // order does not follow install order.
        assertEquals(Books.ABBREVIATIONS + "," + Books.DICTIONARY, ReferencesSql.scan(0).get(0).bookID() + "," + ReferencesSql.scan(0).get(1).bookID());
    }
}
