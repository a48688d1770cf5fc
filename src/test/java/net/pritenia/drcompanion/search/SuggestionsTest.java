/*
 * Tests the suggestion drop-down under the search field and the SearchJournal behind it. Terms
 * searched earlier in a book appear after a pause in typing and narrow as more is typed. A picked
 * term fills the field and is searched. A book without an FTS database is offered an install row
 * that opens the store after a yes. Pending suggestion work must do nothing once the screen pauses
 * or is destroyed, and earlierTerms and actionRow are called directly to fix their matching rules.
 */
package net.pritenia.drcompanion.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.pritenia.emdex2016x1.R;

import net.pritenia.adaptation.ccal.MHCursorIntf;
import net.pritenia.drcompanion.Books;
import net.pritenia.drcompanion.ui.SearchActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SuggestionsTest {
    /**
     * Runs aQuery at once and picks the first hit. The first test does this twice to give the book
     * earlier terms.
     */
    static void open(SearchActivity aScreen, String aQuery) {
        type(aScreen, aQuery, 0);
        aScreen.findViewById(R.id.go_search).performClick();
        ListView list = (ListView) aScreen.findViewById(R.id.list_search);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
    }

    static void type(SearchActivity aScreen, String aText, int aPauseMillis) {
        ((EditText) aScreen.findViewById(R.id.edit_search)).setText(aText);
        // A pause of 0 returns straight after setting the text, while 1000 lets the pause's
        // suggestions appear.
        Books.wait(aPauseMillis);
    }

    static ListView dropDown(SearchActivity aScreen) {
        return (ListView) aScreen.findViewById(R.id.search_suggestions_list);
    }

    @Test
    public void earlierTermsOfTheBookAreSuggestedAndAPickedOneIsSearched() {
        Books.install(Books.CLINICAL, Books.DICTIONARY);
        open(Robolectric.buildActivity(SearchActivity.class).setup().get(), "asthma");
        open(Robolectric.buildActivity(SearchActivity.class).setup().get(), "aspirin");
        SearchActivity s = Robolectric.buildActivity(SearchActivity.class).setup().get();
        // After a 1000 ms pause on "as" both earlier terms are offered, aspirin first although
        // asthma was searched first.
        type(s, "as", 1000);
        assertEquals(View.VISIBLE, dropDown(s).getVisibility());
        assertEquals("[aspirin][asthma]", Books.rows(dropDown(s)));
        Books.wait(1000); // the pause's search runs
        // Typing "asp" narrows the list to aspirin.
        type(s, "asp", 1000);
        assertEquals("[aspirin]", Books.rows(dropDown(s)));

        // A null view is enough here. Position 0 picks the first suggestion, which fills the field
        // and, after the wait, runs its search.
        dropDown(s).performItemClick(null, 0, 0);
        assertEquals("aspirin", ((EditText) s.findViewById(R.id.edit_search)).getText().toString());
        Books.wait(2000);
        assertEquals("[Aspirin | Analgesic and antiplatelet drug; avoid in asthma with aspirin sensitivity.]",
                     Books.rows((ListView) s.findViewById(R.id.list_search)));
    }

    @Test
    public void aBookWithoutFtsGetsTheInstallRowAndYesOpensTheStore() {
        Books.install(Books.GUIDE);
        SearchActivity s = Robolectric.buildActivity(SearchActivity.class).setup().get();
        // No terms were searched in GUIDE and it has no FTS database, so the install row is the
        // only row for "sp".
        type(s, "sp", 1000);
        assertEquals("[" + s.getString(R.string.install_fts) + "]", Books.rows(dropDown(s)));
        dropDown(s).performItemClick(null, 0, 0);
        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(s.getString(R.string.fts_install_q), shadowOf(question).getMessage().toString());
        // Answering yes starts an ACTION_VIEW whose url ends with the book's id as its filter.
        question.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Books.idle();
        Intent store = shadowOf(s).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertTrue(store.getDataString(), store.getDataString().endsWith("?filter=" + Books.GUIDE));
    }

    @Test
    public void whatIsPendingWhenTheScreenPausesOrClosesDeliversNothing() {
        Books.install(Books.CLINICAL, Books.DICTIONARY);
        SearchJournal.logSearchedTerms("asthma", "Drugs", Books.CLINICAL, "pages/asthma.html");
        ActivityController<SearchActivity> c = Robolectric.buildActivity(SearchActivity.class).setup();
        ((EditText) c.get().findViewById(R.id.edit_search)).setText("as");
        // Lets the typing pause pass before the screen pauses; afterwards the drop-down must be
        // hidden.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1000));
        c.pause();
        Books.idle();
        assertEquals(View.GONE, dropDown(c.get()).getVisibility());

        c = Robolectric.buildActivity(SearchActivity.class).setup();
        ((EditText) c.get().findViewById(R.id.edit_search)).setText("ast"); // a pause in typing, then the screen closes
        // The screen is torn down right after typing, and the 2000 ms wait lets anything still
        // pending run. No assert follows, so the test only needs that to throw nothing.
        c.pause().stop().destroy();
        Books.wait(2000);
    }

    @Test
    public void suggestionsAreTheBooksEarlierTermsThatBeginWithTheText() {
        Books.install(Books.CLINICAL, Books.GUIDE);
        // Two CLINICAL terms under different categories, the same term in GUIDE, and one holding a
        // percent sign.
        SearchJournal.logSearchedTerms("asthma", "Drugs", Books.CLINICAL, "u");
        SearchJournal.logSearchedTerms("aspirin", "Conditions", Books.CLINICAL, "u");
        SearchJournal.logSearchedTerms("asthma", "Drugs", Books.GUIDE, "u");
        SearchJournal.logSearchedTerms("a%c", "Drugs", Books.CLINICAL, "u");
        // Only CLINICAL's terms beginning with "as" come back, aspirin before asthma; a null
        // category does not filter.
        assertEquals("aspirin,asthma", terms(SearchJournal.earlierTerms("as", null, Books.CLINICAL)));
        // With Drugs only asthma remains, since aspirin was logged under Conditions.
        assertEquals("asthma", terms(SearchJournal.earlierTerms("as", "Drugs", Books.CLINICAL)));
        // The percent sign matches itself, so "a%" gives only a%c and not every term beginning
        // with a.
        assertEquals("a%c", terms(SearchJournal.earlierTerms("a%", null, Books.CLINICAL)));
        assertEquals("", terms(SearchJournal.earlierTerms("w", null, Books.GUIDE)));
    }

    @Test
    public void theActionRowAsksForFtsFirstThenForReferences() {
        Books.install(Books.CLINICAL, Books.GUIDE);
        // With CLINICAL and GUIDE installed, row 0 carries 2 for GUIDE and 1 for CLINICAL.
        assertEquals(2, SearchJournal.actionRow(Books.GUIDE).getAuxiliaryDataForPosition(0));
        assertEquals(1, SearchJournal.actionRow(Books.CLINICAL).getAuxiliaryDataForPosition(0));
        Books.install(Books.DICTIONARY);
        // Once DICTIONARY is also installed, CLINICAL gets no action row, and neither does the
        // online book id.
        assertNull(SearchJournal.actionRow(Books.CLINICAL));
        assertNull(SearchJournal.actionRow("com.remote.books.online_revision_1_1"));
    }

    /**
     * Joins the TERM column with commas, stopping where moveToPosition fails; an empty cursor
     * gives "".
     */
    private static String terms(MHCursorIntf aCursor) {
        String s = "";
        for (int i = 0; aCursor.moveToPosition(i); i++)
            s += (i > 0 ? "," : "") + aCursor.getString(SearchJournal.TERM);
        return s;
    }
}
