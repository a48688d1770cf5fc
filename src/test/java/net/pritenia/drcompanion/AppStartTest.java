/*
 * Starts the reader from the launch intent with two sample books installed and checks its title
 * and the text of the first page it loads.
 */
package net.pritenia.drcompanion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.webkit.WebView;

import com.pritenia.emdex2016x1.R;

import net.pritenia.drcompanion.ui.WebViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void launcherShowsTheFirstInstalledBooksStartPage() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The running application is a DrCompanionApplication, so the app's own application class
        // is in use under the test runner.
        assertTrue(app instanceof DrCompanionApplication);
        // The guide is installed before the clinical book, yet the Clinical Handbook is what
        // opens, and the test pins that choice.
        Books.install(Books.GUIDE, Books.CLINICAL);
        WebViewActivity reader = (WebViewActivity) Robolectric.buildActivity(WebViewActivity.class,
            app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
        String url = shadowOf((WebView) reader.findViewById(R.id.reader_page)).getLastLoadedUrl();
        assertEquals("Clinical Handbook", reader.getTitle());
        // Books.text strips tags and folds whitespace, so the whole start page reads as one line:
        // the title twice, then the contents line.
        assertEquals("Clinical Handbook Clinical Handbook Contents of Clinical Handbook.", Books.text(url));
    }
}
