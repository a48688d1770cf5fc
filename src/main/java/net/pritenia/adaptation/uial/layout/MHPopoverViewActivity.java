package net.pritenia.adaptation.uial.layout;

import android.content.Context;
import android.graphics.Point;
import android.view.View;
import android.widget.PopupWindow;

import net.pritenia.adaptation.uial.MHViewActivity;

/**
 * A screen that can also be made with new and shown inside another screen, in a popover below
 * an anchor view.
 */
public class MHPopoverViewActivity extends MHViewActivity {
    private PopupWindow iPopup;

    /** The content of the popover, made in aContext; screens shown in popovers give theirs. */
    protected View popoverView(Context aContext) {
        return null;
    }

    public void showInPopOver(Context aContext, View aRoot, View aAnchor, int aOptions, Point aSize) {
        hide();
        iPopup = new PopupWindow(popoverView(aContext), aSize.x, aSize.y);
        iPopup.showAsDropDown(aAnchor);
    }

    public void hide() {
        if (iPopup != null)
            iPopup.dismiss();
    }

    public boolean isVisible() {
        return iPopup != null && iPopup.isShowing();
    }
}
