/*
 * Wraps a View so menus and popovers can anchor to it, and shows short Toast notices from any
 * thread by routing calls made off the UI thread through a post to the main looper.
 */
package net.pritenia.adaptation.uial;

import android.view.View;
import android.widget.Toast;

import net.pritenia.adaptation.R;
import net.pritenia.adaptation.sal.MHSystem;

/** A view that menus and popovers anchor to. */
public class MHWidget {
    public static final int SEARCH_RELATIVE_LAYOUT_ID = R.id.search_relative_layout;
    public static final int POPUP_ANCHOR_ID = R.id.popup_anchor;
    private final View iView;

    private MHWidget(View aView) {
        iView = aView;
    }

    public static MHWidget creteWidgetAsView(View aView) {
        return new MHWidget(aView);
    }

    public View view() {
        return iView;
    }

    /**
     * aStyle is not read; only the drawable is set.
     */
    public static void setBackrgroundResourceOfTitleBar(View aView, int aDrawableRes, int aStyle) {
        aView.setBackgroundResource(aDrawableRes);
    }

    public static class MHBubble {
        /** A short notice over the screen; from any thread. */
        public static void showText(String aText) {
            // The Toast uses the application context from MHSystem.init, so it needs init but no
            // activity.
            if (!MHSystem.UIThreadMessageHandler.isUIThread())
                MHSystem.UIThreadMessageHandler.showText(aText);
            else
                Toast.makeText(MHSystem.context(), aText, Toast.LENGTH_LONG).show();
        }
    }
}
