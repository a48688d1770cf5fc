/*
 * Checks the button strip that swaps among the single-book, all-books and references search
 * screens. Each switch starts the next screen with FLAG_ACTIVITY_FORWARD_RESULT, finishes the
 * current one and carries the typed text along. Because the result is forwarded, a hit picked on
 * the last screen can still be handed to the reader that started the first. The helpers of
 * SearchActivityTest and CrossSearchTest are reused, and each new screen is read only after
 * Books.idle.
 */
package net.pritenia.drcompanion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import com.pritenia.emdex2016x1.R;

import net.pritenia.adaptation.sal.MHSystem;
import net.pritenia.drcompanion.ui.CrossSearchActivity;
import net.pritenia.drcompanion.ui.ReferencesSearchActivity;
import net.pritenia.drcompanion.ui.SearchActivity;
import net.pritenia.drcompanion.ui.WebViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SearchSwitchTest {
    /** Taps the strip's button and opens the screen it starts in this one's place. */
    static Activity switchTo(Activity aFrom, int aButton, Class<? extends Activity> aTo) {
        aFrom.findViewById(aButton).performClick();
        Intent next = shadowOf(aFrom).getNextStartedActivity();
        assertEquals(aTo.getName(), next.getComponent().getClassName());
        // FLAG_ACTIVITY_FORWARD_RESULT makes the new screen answer whoever was waiting on the
        // current one. This lets the reader receive a hit after several switches.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0);
        // The current screen finishes, so a switch replaces it instead of stacking on it.
        assertTrue(aFrom.isFinishing());
        // The next screen is built from the started intent, so the extras it carries, such as the
        // typed text, reach it.
        Activity to = Robolectric.buildActivity(aTo, next).setup().get();
        Books.idle();
        return to;
    }

    static String field(Activity aScreen) {
        return ((EditText) aScreen.findViewById(R.id.edit_search)).getText().toString();
    }

    @Test
    public void theTypedTextGoesWithEachSwitchAndAHitStillReachesTheReader() throws Exception {
        // Points mh.service.host at a local port where this test starts no server.
        System.setProperty("mh.service.host", "http://127.0.0.1:9");
        Books.install(Books.CLINICAL, Books.DICTIONARY);
        WebViewActivity reader = Robolectric.buildActivity(WebViewActivity.class).setup().get();
        SearchActivity single = SearchActivityTest.search(reader, "asthma");
        // The single-book screen has no search_notes view.
        assertNull(single.findViewById(R.id.search_notes));

        Activity all = switchTo(single, R.id.search_multiple_books, CrossSearchActivity.class);
        assertEquals("asthma", field(all));
        // The rows string doubles as the failure message. The list opens with the Clinical
        // Handbook heading, then an Asthma hit.
        assertTrue(Books.rows(CrossSearchTest.list(all)), Books.rows(CrossSearchTest.list(all)).startsWith("[Clinical Handbook][Asthma"));

        Activity refs = switchTo(all, R.id.search_references, ReferencesSearchActivity.class);
        assertEquals("[Asthma | A disease of the airways causing wheeze and breathlessness.]", Books.rows(CrossSearchTest.list(refs)));

        // Switching back lands on the single-book screen with the text still in its field.
        SearchActivity back = (SearchActivity) switchTo(refs, R.id.search_single_book, SearchActivity.class);
        assertEquals("asthma", field(back));
        CrossSearchTest.pick(back, "Salbutamol");
        // The last screen's result is delivered to the reader against the request it first made,
        // which forwarding through each switch allows.
        shadowOf(reader).receiveResult(shadowOf(reader).getNextStartedActivity(), Activity.RESULT_OK, shadowOf(back).getResultIntent());
        assertTrue(shadowOf((WebView) reader.findViewById(R.id.reader_page)).getLastLoadedUrl().endsWith("/pages/salbutamol.html"));

        ((EditText) back.findViewById(R.id.edit_search)).setText("");
        Activity empty = switchTo(back, R.id.search_multiple_books, CrossSearchActivity.class);
        assertEquals("", field(empty));
        assertEquals("[Clinical Handbook][Medical Dictionary][Online Search Results]", Books.rows(CrossSearchTest.list(empty)));
    }

    @Test
    public void textCarriedIntoThisBookIsFirstSearchedOnTheFtsDatabaseWhenItIsPreferred() {
        System.setProperty("mh.service.host", "http://127.0.0.1:9");
        Books.install(Books.CLINICAL);
        MHSystem.MHPreferences.get().edit().putInt("uFTSSearch", 3).commit();
        // Runs asthma on the all-books screen, and the switch then opens the single book with that
        // text.
        Activity all = CrossSearchTest.search(Robolectric.buildActivity(CrossSearchActivity.class).setup(), "asthma");
        Activity single = switchTo(all, R.id.search_single_book, SearchActivity.class);
        // With uFTSSearch at 3 the carried text is searched on opening, and the row shows Asthma
        // as both title and description.
        assertEquals("[Asthma | Asthma]", Books.rows(CrossSearchTest.list(single)));
    }
}
