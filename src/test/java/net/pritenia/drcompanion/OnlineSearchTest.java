/*
 * Runs the online search against a local HTTP server that serves copies of two sample books while
 * only the archive book is installed in the app. It checks the online section's rows, the retry
 * row when the server is down, that an online hit asks for login until a login time is stored,
 * that the opened page comes from the server, and that the single-book search lists the same
 * online hits.
 */
package net.pritenia.drcompanion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import com.pritenia.emdex2016x1.R;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import net.pritenia.adaptation.elements.MHUserAuthentication;
import net.pritenia.adaptation.sal.MHSystem;
import net.pritenia.adaptation.uial.binders.MHTaggedListCell;
import net.pritenia.drcompanion.persistence.LocalBooks;
import net.pritenia.drcompanion.ui.CrossSearchActivity;
import net.pritenia.drcompanion.ui.SearchActivity;
import net.pritenia.drcompanion.ui.WebViewActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.OnlineSearchStandIn;

@RunWith(RobolectricTestRunner.class)
public class OnlineSearchTest {
    /**
     * Created inside the test and stopped after it, so the port is freed even when an assertion
     * fails.
     */
    private OnlineSearchStandIn iServer;

    @After
    public void stopServer() {
        iServer.stop();
    }

    static String online(ListView aList) {
        String rows = Books.rows(aList);
        // Keeps only what follows the online header; 23 is the length of "[Online Search
        // Results]".
        return rows.substring(rows.indexOf("[Online Search Results]") + 23);
    }

    @Test
    public void theOnlineSectionListsTheServersHitsWithTheirBooksAndOpensOneAfterTheLogin() throws Exception {
        // The server's books sit in a temporary folder outside the app's book folder, so the app
        // knows them only through the server.
        Path books = Files.createTempDirectory("online");
        Books.copy(Paths.get("stubs/books", Books.CLINICAL), books.resolve(Books.CLINICAL));
        Books.copy(Paths.get("stubs/books", Books.GUIDE), books.resolve(Books.GUIDE));
        iServer = new OnlineSearchStandIn(0, books.toFile());
        // The port in use is read back from the server, both to point the app's host property at
        // it and to restart the server on the same port later.
        int port = iServer.port();
        System.setProperty("mh.service.host", "http://127.0.0.1:" + port);
        Books.install(Books.ARCHIVE);

        CrossSearchActivity s = CrossSearchTest.search(Robolectric.buildActivity(CrossSearchActivity.class).setup(), "bronchodilator");
        ListView list = CrossSearchTest.list(s);
        assertEquals("[Salbutamol | Short-acting bronchodilator for acute asthma attacks. | Clinical Handbook]"
                     + "[Acute asthma | Give oxygen and nebulised bronchodilators; assess severity. | Practice Guide]", online(list));
        // The row at adapter position 1 must be a tagged cell that shows an image; the cast fails
        // if another kind of row is there.
        assertTrue(((MHTaggedListCell) list.getAdapter().getView(1, null, list)).hasImage());
        // A query the server has no hits for leaves the online section empty, with no placeholder
        // row.
        assertEquals("", online(CrossSearchTest.list(CrossSearchTest.search(Robolectric.buildActivity(CrossSearchActivity.class).setup(), "zebra"))));

        iServer.stop();
        s = CrossSearchTest.search(Robolectric.buildActivity(CrossSearchActivity.class).setup(), "bronchodilator");
        list = CrossSearchTest.list(s);
        // With the server stopped the online section holds a row that offers a retry and gives the
        // failure.
        assertTrue(online(list), online(list).startsWith("[Tap to try again | Online search failed:"));
        // Restarting on the same port lets the retry reach the host that is still set in the
        // property.
        iServer = new OnlineSearchStandIn(port, books.toFile());
        // Clicking the retry row runs the online search again, and after idling its hits replace
        // the failure row.
        CrossSearchTest.pick(s, "Tap to try again");
        Books.idle();
        assertTrue(online(list), online(list).startsWith("[Salbutamol"));

        // With no login stored, opening an online hit starts the login screen instead of the
        // reader.
        CrossSearchTest.pick(s, "Salbutamol");
        Intent login = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MHUserAuthentication.LoginActivity.class.getName(), login.getComponent().getClassName());
        // A current login time in the preferences counts as logged in, so the same pick now starts
        // the reader.
        MHSystem.MHPreferences.get().edit().putLong("uLoginTime", System.currentTimeMillis()).commit(); // a member
        s = CrossSearchTest.search(Robolectric.buildActivity(CrossSearchActivity.class).setup(), "bronchodilator");
        CrossSearchTest.pick(s, "Salbutamol");
        Intent remoteView = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The started intent is only recorded under the test runner, so it is replayed into a
        // reader built here.
        WebViewActivity reader = Robolectric.buildActivity(WebViewActivity.class, remoteView).setup().get();
        assertEquals("Clinical Handbook", reader.getTitle().toString());
        // The current book becomes a remote one, and its page is loaded from the server's
        // /page/<book>/ path rather than from a local file.
        assertTrue(LocalBooks.iLocalBooks.urlBuilder().isCurrentBookRemoteBook());
        String page = shadowOf((WebView) reader.findViewById(R.id.reader_page)).getLastLoadedUrl();
        assertEquals("http://127.0.0.1:" + port + "/page/" + Books.CLINICAL + "/pages/salbutamol.html", page);

        // The single-book search screen lists the same two online hits with no header row, since
        // no installed book matches.
        SearchActivity single = Robolectric.buildActivity(SearchActivity.class).setup().get();
        ((EditText) single.findViewById(R.id.edit_search)).setText("acute asthma");
        single.findViewById(R.id.go_search).performClick();
        Books.idle();
        assertEquals("[Salbutamol | Short-acting bronchodilator for acute asthma attacks. | Clinical Handbook]"
                     + "[Acute asthma | Give oxygen and nebulised bronchodilators; assess severity. | Practice Guide]",
                     Books.rows(CrossSearchTest.list(single)));
    }
}
