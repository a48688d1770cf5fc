/*
 * Drives the single-book search screen under Robolectric against installed sample books and checks
 * its rows, option labels, toasts and the page the reader then loads. The other tests call
 * BooksSql and a BooksCategoriesSql directly to fix which database serves a book, how it is
 * cached, and how typed words become SQL with bound arguments. Every test calls Books.install
 * first, and SearchSwitchTest reuses the search helper.
 */
package net.pritenia.drcompanion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;

import com.pritenia.emdex2016x1.R;

import net.pritenia.adaptation.sal.MHSystem;
import net.pritenia.drcompanion.ui.SearchActivity;
import net.pritenia.drcompanion.ui.WebViewActivity;

import android.text.Spanned;
import android.text.style.StyleSpan;

import java.io.File;
import java.util.Arrays;
import java.util.Vector;

import net.pritenia.adaptation.ccal.MHCursorIntf;
import net.pritenia.adaptation.elements.MHUrlBuilder;
import net.pritenia.adaptation.uial.binders.MHTaggedListCell;
import net.pritenia.drcompanion.persistence.BooksCategoriesSql;
import net.pritenia.drcompanion.persistence.BooksFtsSql;
import net.pritenia.drcompanion.persistence.BooksSql;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {
    /**
     * Opens a search screen as the reader does, runs aQuery and returns after Books.idle. The
     * reader's start intent is only peeked, so it stays queued for a test that later takes it to
     * hand a result back to the reader.
     */
    static SearchActivity search(Activity aReader, String aQuery) {
        aReader.findViewById(R.id.reader_search).performClick();
        SearchActivity s = Robolectric.buildActivity(SearchActivity.class, shadowOf(aReader).peekNextStartedActivity()).setup().get();
        ((EditText) s.findViewById(R.id.edit_search)).setText(aQuery);
        s.findViewById(R.id.go_search).performClick();
        Books.idle();
        return s;
    }

    @Test
    public void aPickedHitOfTheCurrentBookIsShownByTheReader() throws Exception {
        Books.install(Books.CLINICAL);
        WebViewActivity reader = Robolectric.buildActivity(WebViewActivity.class).setup().get();
        SearchActivity s = search(reader, "heart failure");
        ListView list = (ListView) s.findViewById(R.id.list_search);
        // Rows read as [title | description]; under the first option only Furosemide matches.
        assertEquals("[Furosemide | Loop diuretic used in heart failure and oedema.]", Books.rows(list));
        assertEquals("Drugs", ((RadioButton) s.findViewById(R.id.searchid_1)).getText().toString());
        assertEquals(View.GONE, s.findViewById(R.id.searchid_3).getVisibility());

        // The same ListView is refilled for the second option, so the list reference taken above
        // stays valid.
        s.findViewById(R.id.searchid_2).performClick(); // Conditions
        assertEquals("[Heart failure | The heart fails to pump enough blood; treat congestion with diuretics.]", Books.rows(list));

        // A real row view from the adapter sends the click through the list's item-click path for
        // position 0.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        assertTrue(s.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(s).getResultCode());
        // Robolectric does not route results by itself, so the reader gets the search screen's
        // result intent with the request the helper left queued.
        shadowOf(reader).receiveResult(shadowOf(reader).getNextStartedActivity(), Activity.RESULT_OK, shadowOf(s).getResultIntent());
        String url = shadowOf((WebView) reader.findViewById(R.id.reader_page)).getLastLoadedUrl();
        // The url holds the book folder before pages/, so the hit opens in the current book.
        assertTrue(url, url.endsWith("/" + Books.CLINICAL + "/pages/heart_failure.html"));
    }

    @Test
    public void withFtsPreferredTheFtsDatabaseIsSearchedAndItsMatchesMarked() {
        Books.install(Books.CLINICAL);
        // With uFTSSearch stored as 3 the options read Titles and Full text instead of the book's
        // categories.
        MHSystem.MHPreferences.get().edit().putInt("uFTSSearch", 3).commit();
        WebViewActivity reader = Robolectric.buildActivity(WebViewActivity.class).setup().get();
        SearchActivity s = search(reader, "acute asthma");
        assertEquals("Titles", ((RadioButton) s.findViewById(R.id.searchid_1)).getText().toString());
        s.findViewById(R.id.searchid_2).performClick(); // Full text
        ListView list = (ListView) s.findViewById(R.id.list_search);
        MHTaggedListCell cell = (MHTaggedListCell) list.getAdapter().getView(0, null, list);
        Spanned d = (Spanned) cell.descriptionLabel().getText();
        assertEquals("Short-acting bronchodilator for acute asthma attacks.", d.toString());
        // The check runs from the first mark's start to the second's end. In this 53-character
        // description "acute" sits at 32–37 and "asthma" at 38–44, so 32–44 reads "acute asthma".
        StyleSpan[] marks = d.getSpans(0, d.length(), StyleSpan.class);
        assertEquals("acute asthma", d.subSequence(d.getSpanStart(marks[0]), d.getSpanEnd(marks[1])).toString());
    }

    @Test
    public void goOnAnEmptyFieldStartsNoQueryAndAnUnpackingBookGivesANotice() throws Exception {
        Books.install(Books.CLINICAL);
        WebViewActivity reader = Robolectric.buildActivity(WebViewActivity.class).setup().get();
        // An empty query fills no rows and shows no toast.
        SearchActivity s = search(reader, "");
        assertEquals(0, ((ListView) s.findViewById(R.id.list_search)).getAdapter().getCount());
        assertNull(ShadowToast.getTextOfLatestToast());

        // Makes the book look half unpacked. destroyFor drops the book's cached SQL object, which
        // getOrCreateSqlFor would otherwise hand back unchanged, as the caching test shows.
        String book = MHUrlBuilder.bookFolder(Books.CLINICAL);
        new File(book, "search.sqlite").delete();
        new File(book, "unpacking").createNewFile();
        BooksSql.destroyFor(Books.CLINICAL);
        search(reader, "asthma");
        assertEquals(MHSystem.MHResources.TASK_UNPACK_NOT_FINISHED, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theFtsDatabaseIsChosenOnlyWhenPreferredAndPresentAndIsCachedUntilDestroyed() {
        Books.install(Books.CLINICAL, Books.GUIDE);
        assertTrue(BooksFtsSql.runnigRequiredSqlite3Version());
        // Passing true asks for the FTS database. For CLINICAL it gives a BooksFtsSql, and the
        // same object comes back on a second call; passing false gives a separate non-FTS object.
        BooksCategoriesSql fts = BooksSql.getOrCreateSqlFor(Books.CLINICAL, true);
        assertTrue(fts instanceof BooksFtsSql);
        assertSame(fts, BooksSql.getOrCreateSqlFor(Books.CLINICAL, true));
        assertFalse(BooksSql.getOrCreateSqlFor(Books.CLINICAL, false) instanceof BooksFtsSql);
        assertFalse(BooksSql.getOrCreateSqlFor(Books.GUIDE, true) instanceof BooksFtsSql); // it has none
        BooksCategoriesSql guide = BooksSql.getOrCreateSqlFor(Books.GUIDE, false);
        // After destroyFor the next call builds a new object.
        BooksSql.destroyFor(Books.GUIDE);
        assertNotSame(guide, BooksSql.getOrCreateSqlFor(Books.GUIDE, false));
    }

    @Test
    public void aCategoryQueryBindsEachTypedWordAsAParameter() throws Exception {
        Books.install(Books.GUIDE);
        BooksCategoriesSql db = BooksSql.getOrCreateSqlFor(Books.GUIDE, false);
        // The empty middle word must be dropped, and the third holds an underscore and a quote.
        Vector<String> words = new Vector<String>(Arrays.asList("acute", "", "as_thma'"));
        String sql = db.constructDisplayQueryFor(2, words);
        // The SQL's length minus its length without ? gives 2, one placeholder per non-empty word.
        assertEquals(2, sql.length() - sql.replace("?", "").length());
        // Each word is wrapped in % with its underscore escaped, so it matches a literal
        // underscore. The quote stays as typed because the word is bound, not written into the
        // SQL.
        assertEquals(Arrays.asList("%acute%", "%as\\_thma'%"), db.prepareArgumentsFrom(words));
        assertEquals(0, db.rawQuery(sql, db.prepareArgumentsFrom(words), null).count());
        // With plain asthma the acute asthma page matches.
        words.set(2, "asthma");
        MHCursorIntf c = db.rawQuery(sql, db.prepareArgumentsFrom(words), null);
        assertTrue(c.moveToFirst());
        assertEquals("pages/acute_asthma.html", c.getString("url"));
        // Only empty words give null, as does a category index past the book's last.
        assertNull(db.constructDisplayQueryFor(2, new Vector<String>(Arrays.asList("", ""))));
        assertNull(db.constructDisplayQueryFor(3, words)); // no fourth category
    }
}
