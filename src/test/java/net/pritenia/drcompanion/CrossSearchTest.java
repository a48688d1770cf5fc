/*
 * Drives the cross-book search screen by typing a query, clicking search, reading the list's rows
 * as text and clicking rows and section checkboxes. Three sample books are installed before each
 * test and the online search host points at a local port where no server answers, so only local
 * hits and a failed online section appear. The search, list, pick and book helpers are also used
 * by the online and references tests.
 */
package net.pritenia.drcompanion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.pritenia.emdex2016x1.R;

import net.pritenia.adaptation.elements.MHMetadata;
import net.pritenia.adaptation.sal.MHLauncher;
import net.pritenia.drcompanion.persistence.LocalBooks;
import net.pritenia.drcompanion.ui.CrossSearchActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class CrossSearchTest {
    @Before
    public void installBooks() {
        System.setProperty("mh.service.host", "http://127.0.0.1:9"); // no online search server
        Books.install(Books.ARCHIVE, Books.CLINICAL, Books.GUIDE);
    }

    /**
     * Idles first so the screen's own startup work is done before the query is typed, then again
     * so background results reach the list before the screen is returned.
     */
    static CrossSearchActivity search(ActivityController<CrossSearchActivity> aScreen, String aQuery) {
        Books.idle();
        ((EditText) aScreen.get().findViewById(R.id.edit_search)).setText(aQuery);
        aScreen.get().findViewById(R.id.go_search).performClick();
        Books.idle();
        return aScreen.get();
    }

    static ListView list(Activity aScreen) {
        return (ListView) aScreen.findViewById(R.id.list_search);
    }

    /** Clicks the row whose texts begin with aText. */
    static void pick(Activity aScreen, String aText) {
        ListView list = list(aScreen);
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (Books.texts(list.getAdapter().getView(i, null, list)).startsWith(aText)) {
                // getChildAt counts only rows on screen, so the adapter index is shifted by the
                // first visible position; a row scrolled off has no child, and a fresh view from
                // the adapter is clicked in its place.
                View row = list.getChildAt(i - list.getFirstVisiblePosition());
                list.performItemClick(row != null ? row : list.getAdapter().getView(i, null, list), i, i);
                return;
            }
        // The failure message lists every row so it shows what was there instead.
        throw new AssertionError(aText + " not in " + Books.rows(list));
    }

    static MHMetadata.BookListEntry book(String aId) {
        // Reads the app's own entry for the book, whose flags hold per-book state; null when no
        // installed book has that id.
        for (Object o : LocalBooks.iLocalBooks.getBooksList())
            if (((MHMetadata.BookListEntry) o).bookID().equals(aId))
                return (MHMetadata.BookListEntry) o;
        return null;
    }

    @Test
    public void eachSearchableBookHasASectionOfItsHitsAndAHitOpensItsBookAtThatHit() {
        ActivityController<CrossSearchActivity> c = Robolectric.buildActivity(CrossSearchActivity.class).setup();
        CrossSearchActivity s = search(c, "asth");
        String rows = Books.rows(list(s));
        // Rows come in sections: a book's header, then its hits, each hit's texts joined by " | "
        // with its category last.
        assertTrue(rows, rows.startsWith("[Clinical Handbook][Asthma | Asthma][Practice Guide]"
            + "[Spirometry | Measures airflow to confirm obstruction in asthma. |  Procedures ]"
            + "[Acute asthma | Give oxygen and nebulised bronchodilators; assess severity. |  Emergencies ][Online Search Results]"));
        // The archive book gets no section at all, not even an empty header.
        assertFalse(rows, rows.contains("Archive"));

        // Picking a hit in another book makes that book current, starts the reader with the hit's
        // page path and finishes the search screen.
        pick(s, "Acute asthma"); // a later category of a book that is not the current one
        Intent reader = shadowOf(s.getApplication()).getNextStartedActivity();
        assertEquals("pages/acute_asthma.html", reader.getStringExtra(MHLauncher.DATA));
        assertEquals(Books.GUIDE, LocalBooks.iLocalBooks.currentBookID());
        assertTrue(s.isFinishing());

        s = search(Robolectric.buildActivity(CrossSearchActivity.class).setup(), "asth");
        // The guide is now the current book, so its hit is handed back to the calling reader as
        // the activity's result instead of starting a new one.
        pick(s, "Spirometry"); // the current book's hit goes back to the reader
        assertEquals(Activity.RESULT_OK, shadowOf(s).getResultCode());
        assertEquals("pages/spirometry.html", shadowOf(s).getResultIntent().getStringExtra(MHLauncher.DATA));
    }

    @Test
    public void anUncheckedBookIsCollapsedLeftOutOfTheSearchAndStaysUnchecked() {
        ActivityController<CrossSearchActivity> c = Robolectric.buildActivity(CrossSearchActivity.class).setup();
        CrossSearchActivity s = search(c, "asth");
        ListView list = list(s);
        ((CheckBox) list.getAdapter().getView(0, null, list).findViewById(R.id.on_off)).performClick(); // Clinical's header
        // Unchecking the header leaves it in place with its hits collapsed, and clears bit 0x100
        // of the book's flags, where the choice is kept.
        assertTrue(Books.rows(list), Books.rows(list).startsWith("[Clinical Handbook][Practice Guide][Spirometry"));
        assertEquals(0, book(Books.CLINICAL).iFlags & 0x100);

        Spinner sections = (Spinner) s.findViewById(R.id.sectioned_list_spinner);
        // The section spinner's drop-down carries the same checkbox per section, and item 1 is the
        // Practice Guide's.
        CheckBox guide = (CheckBox) sections.getAdapter().getDropDownView(1, null, sections).findViewById(R.id.on_off);
        assertTrue(guide.isChecked());
        guide.performClick();
        // With both books unchecked only their headers stand, and the first 35 characters are
        // exactly those two headers.
        assertEquals("[Clinical Handbook][Practice Guide]", Books.rows(list).substring(0, 35));

        // After the activity is rebuilt the unchecked state must come back from the stored flags,
        // so a new search shows both sections empty; the regex drops the online section's failure
        // row, whose text varies.
        c.recreate();
        s = search(c, "asth");
        assertEquals("[Clinical Handbook][Practice Guide][Online Search Results]", Books.rows(list(s)).replaceAll("\\[[^\\]]*try again[^\\]]*\\]", ""));
        assertFalse(((CheckBox) list(s).getAdapter().getView(0, null, list(s)).findViewById(R.id.on_off)).isChecked());
    }

    @Test
    public void resultsOfAnEarlierSearchAreNotAddedToTheNextOne() {
        CrossSearchActivity s = Robolectric.buildActivity(CrossSearchActivity.class).setup().get();
        Books.idle();
        ListView list = list(s);
        ((EditText) s.findViewById(R.id.edit_search)).setText("asth");
        // The first search's results are left queued for the UI thread while Clinical is unchecked
        // and a second query is run over them.
        s.findViewById(R.id.go_search).performClick();
        while (Books.busy()) Thread.yield(); // its results wait for the UI thread
        ((CheckBox) list.getAdapter().getView(0, null, list).findViewById(R.id.on_off)).performClick(); // Clinical out
        ((EditText) s.findViewById(R.id.edit_search)).setText("spiro");
        s.findViewById(R.id.go_search).performClick();
        Books.idle();
        ((CheckBox) list.getAdapter().getView(0, null, list).findViewById(R.id.on_off)).performClick(); // and back in
        assertTrue(Books.rows(list), Books.rows(list).startsWith("[Clinical Handbook][Practice Guide][Spirometry"));
    }

    @Test
    public void aSearchIdPacksTheSectionAboveTheTable() {
        CrossSearchActivity s = search(Robolectric.buildActivity(CrossSearchActivity.class).setup(), "asth");
        // A search id keeps the section index in the bits above 16 and the table below, so (1 <<
        // 16) | 2 is the guide's Emergencies section, and its SQL names that section in quotes.
        assertEquals("Emergencies", s.search_getDisplayTitleFor((1 << 16) | 2, book(Books.GUIDE)));
        assertTrue(s.search_constructSqlQuery((1 << 16) | 2, new java.util.Vector<String>(java.util.Arrays.asList("asth")),
                                              book(Books.GUIDE)).contains("\"emergencies\""));
        // A section index past the book's sections gives null instead of failing.
        assertNull(s.search_getDisplayTitleFor(7 << 16, book(Books.GUIDE))); // no eighth section
    }
}
