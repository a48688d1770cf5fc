/*
 * Starts the reader screen from the app's launch intent with one sample book installed, then
 * prints the screen's title and a walk of its visible views to standard output. It asserts
 * nothing, so it passes as long as the screen can be built and walked.
 */
package com.pritenia.emdex2016x1;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import net.pritenia.drcompanion.Books;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/** The README's start: the launcher on the sample book, and what its screen shows. */
@RunWith(RobolectricTestRunner.class)
public class StartReader {
    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The book is copied into the book folder before the activity is built and set up, so it
        // is on disk when the screen first loads.
        Books.install(Books.CLINICAL);
        Activity reader = Robolectric.buildActivity(net.pritenia.drcompanion.ui.WebViewActivity.class,
            app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
        System.out.println("== " + reader.getTitle());
        print(reader.getWindow().getDecorView(), "");
    }

    private static void print(View aView, String aIndent) throws Exception {
        // A view that is not VISIBLE is skipped together with all its children, so hidden parts of
        // the layout stay out of the printout.
        if (aView.getVisibility() != View.VISIBLE)
            return;
        // A WebView prints its last loaded file reduced to plain text by Books.text, while
        // TextView subclasses such as buttons print under their own simple class name.
        if (aView instanceof WebView)
            System.out.println(aIndent + "[page] " + Books.text(Shadows.shadowOf((WebView) aView).getLastLoadedUrl()));
        else if (aView instanceof TextView)
            System.out.println(aIndent + "[" + aView.getClass().getSimpleName() + "] " + ((TextView) aView).getText());
        // Children are printed depth first, each level indented two more spaces than its parent.
        for (int i = 0; aView instanceof ViewGroup && i < ((ViewGroup) aView).getChildCount(); i++)
            print(((ViewGroup) aView).getChildAt(i), aIndent + "  ");
    }
}
