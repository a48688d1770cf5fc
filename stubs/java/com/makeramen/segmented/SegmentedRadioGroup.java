/*
 * Stand-in for the third-party "segmented" widget (com.makeramen.segmented), which no registry
 * serves: a RadioGroup whose visible buttons look like the segments of one control, with the one
 * extra member the app calls.
 */
package com.makeramen.segmented;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

public class SegmentedRadioGroup extends android.widget.RadioGroup {
    public SegmentedRadioGroup(Context aContext) {
        super(aContext);
    }

    public SegmentedRadioGroup(Context aContext, AttributeSet aAttrs) {
        super(aContext, aAttrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        changeButtonsImages();
    }

    /** Gives each visible button the segment look: dark blue with white text when checked,
     * light grey with black text when not. */
    public void changeButtonsImages() {
        for (int i = 0; i < getChildCount(); i++) {
            View b = getChildAt(i);
            if (b.getVisibility() != View.VISIBLE)
                continue;
            StateListDrawable d = new StateListDrawable();
            d.addState(new int[] { android.R.attr.state_checked }, new ColorDrawable(Color.rgb(40, 70, 140)));
            d.addState(new int[0], new ColorDrawable(Color.rgb(225, 225, 225)));
            b.setBackground(d);
            ((TextView) b).setTextColor(new ColorStateList(new int[][] { { android.R.attr.state_checked }, {} },
                                                           new int[] { Color.WHITE, Color.BLACK }));
        }
    }
}
