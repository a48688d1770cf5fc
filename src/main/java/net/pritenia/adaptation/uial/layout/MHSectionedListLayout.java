package net.pritenia.adaptation.uial.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;

/** A sectioned list under a spinner of its sections; both are children of this layout already. */
public class MHSectionedListLayout extends LinearLayout {
    public MHSectionedListLayout(Context aContext, AttributeSet aAttrs) {
        super(aContext, aAttrs);
    }

    public void setListView(ListView aList) {
    }

    public void setHeader(Spinner aHeader) {
    }
}
