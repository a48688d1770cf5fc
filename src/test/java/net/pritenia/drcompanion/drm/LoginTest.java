/*
 * Tests member sign-in for online books against a local HTTP server whose reply each test chooses.
 * Opening an online book starts the login screen. A click there checks the fields, sends the
 * sign-in, and either shows the server's message as a toast or, on acceptance, finishes and starts
 * the launcher with the requested page. MHUserAuthentication.login is also fed malformed replies,
 * and isLoggedIn is checked against the stored uLoginTime. After each test, stopServer frees the
 * port.
 */
package net.pritenia.drcompanion.drm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.pritenia.emdex2016x1.R;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

import net.pritenia.adaptation.elements.MHUserAuthentication;
import net.pritenia.adaptation.sal.MHLauncher;
import net.pritenia.adaptation.sal.MHSystem;
import net.pritenia.drcompanion.Books;
import net.pritenia.drcompanion.persistence.LocalBooks;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.SignInStandIn;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    /**
     * The server from the latest serve call, null in tests that never call serve.
     */
    private HttpServer iServer;

    @After
    public void stopServer() {
        // The seven-day test starts no server, so the field may still be null.
        if (iServer != null)
            iServer.stop(0);
    }

    /** The test's own sign-in server, answering every request with aStatus and aReply. */
    private void serve(final int aStatus, final String aReply) throws Exception {
        // Stopping the earlier server lets one test call serve several times with different
        // replies.
        stopServer();
        // Port 0 lets the system choose a free port, read back below for the host property.
        iServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        iServer.createContext("/", x -> {
            byte[] body = aReply.getBytes("UTF-8");
            // To HttpServer a length of -1 means no body, so the empty 500 reply sends headers
            // only; 0 would mean a chunked body.
            x.sendResponseHeaders(aStatus, body.length > 0 ? body.length : -1);
            try (OutputStream out = x.getResponseBody()) {
                out.write(body);
            }
        });
        iServer.start();
        System.setProperty("mh.service.host", "http://127.0.0.1:" + iServer.getAddress().getPort());
    }

    private static Intent nextStarted() {
        // Asking the application's shadow also catches starts made outside any test screen, such
        // as by LocalBooks.runOpenTask.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static void login(Activity aScreen, String aUser, String aPassword) {
        ((EditText) aScreen.findViewById(R.id.edt_email)).setText(aUser);
        ((EditText) aScreen.findViewById(R.id.edt_key)).setText(aPassword);
        aScreen.findViewById(R.id.login_button).performClick();
        // Toasts and started activities are read only after Books.idle.
        Books.idle();
    }

    @Test
    public void anOnlineBookOpensOnlyAfterTheServerAcceptsAMember() throws Exception {
        // Port 0 gives SignInStandIn a free port, and its reply refuses every sign-in with
        // REFUSAL.
        SignInStandIn standIn = new SignInStandIn(0);
        System.setProperty("mh.service.host", "http://127.0.0.1:" + standIn.port());
        // Opening an online book while not logged in starts the login screen. The url given here
        // returns later as the launcher's data.
        LocalBooks.iLocalBooks.runOpenTask(new LocalBooks.BookListEntry("com.remote.books.online_revision_1_1"), 104, "http://x/p.html");
        Intent login = nextStarted();
        Activity screen = Robolectric.buildActivity(MHUserAuthentication.LoginActivity.class, login).setup().get();
        assertEquals("User Name", ((TextView) screen.findViewById(R.id.login_username)).getText().toString());
        assertEquals("Example Society member user name", ((EditText) screen.findViewById(R.id.edt_email)).getHint().toString());
        assertEquals("Example Society member password", ((EditText) screen.findViewById(R.id.edt_key)).getHint().toString());
        assertEquals(View.GONE, screen.findViewById(R.id.edt_name).getVisibility());
        assertEquals("file:///android_asset/html/intro.html", shadowOf((WebView) screen.findViewById(R.id.loginInfoView)).getLastLoadedUrl());

        // With the password empty, the toast names the missing field by its hint.
        login(screen, "member", "");
        assertEquals("Please fill in: Example Society member password", ShadowToast.getTextOfLatestToast());
        login(screen, "member", "secret");
        assertEquals(SignInStandIn.REFUSAL, ShadowToast.getTextOfLatestToast());
        // After a refusal the screen stays open and nothing is started.
        assertFalse(screen.isFinishing());
        assertNull(nextStarted());
        // Frees this port before serve binds a new server.
        standIn.stop();

        // A top-level success message with a member role is accepted: the screen finishes, the
        // launcher gets the requested url, and the login counts.
        serve(200, "{\"message\":\"success\",\"roles\":{\"8\":\"member\"}}");
        login(screen, "member", "secret");
        assertTrue(screen.isFinishing());
        assertEquals("http://x/p.html", nextStarted().getStringExtra(MHLauncher.DATA));
        assertTrue(MHUserAuthentication.isLoggedIn());
    }

    @Test
    public void theReplyMustBeAJsonObjectWithSuccessAndTheMemberRole() throws Exception {
        Map<Object, Object> credentials = new HashMap<Object, Object>();
        // Here the reply sits under response_config with a non-member role, which gives the
        // members-only answer.
        serve(200, "{\"response_config\":{\"message\":\"success\",\"roles\":{\"3\":\"x\"}}}");
        assertEquals("Only members are allowed to access this content", MHUserAuthentication.login(credentials));
        // A JSON array, or a message that is a number instead of text, is reported as invalid.
        serve(200, "[\"success\"]");
        assertEquals("Invalid server response", MHUserAuthentication.login(credentials));
        serve(200, "{\"message\":8}");
        assertEquals("Invalid server response", MHUserAuthentication.login(credentials));
        // An HTTP error gives a message naming the status, and none of these replies logs the user
        // in.
        serve(500, "");
        assertTrue(MHUserAuthentication.login(credentials).contains("500"));
        assertFalse(MHUserAuthentication.isLoggedIn());
    }

    @Test
    public void anAcceptedLoginHoldsForSevenDays() {
        // One day is 86,400,000 ms; the L keeps the arithmetic in long.
        long day = 24 * 3600 * 1000L;
        // A login stored six days back still counts, while one seven days and a second back has
        // run out.
        MHSystem.MHPreferences.get().edit().putLong("uLoginTime", System.currentTimeMillis() - 6 * day).commit();
        assertTrue(MHUserAuthentication.isLoggedIn());
        MHSystem.MHPreferences.get().edit().putLong("uLoginTime", System.currentTimeMillis() - 7 * day - 1000).commit();
        assertFalse(MHUserAuthentication.isLoggedIn());
    }
}
