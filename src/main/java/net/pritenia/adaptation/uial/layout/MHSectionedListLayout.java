package net.pritenia.adaptation.uial.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;

import net.pritenia.adaptation.ccal.MHSectionedAdapter;

/** A sectioned list under a spinner of its sections; picking a section scrolls the list to it. */
public class MHSectionedListLayout extends LinearLayout {
    private ListView iList;

    public MHSectionedListLayout(Context aContext, AttributeSet aAttrs) {
        super(aContext, aAttrs);
    }

    public void setListView(ListView aList) {
        iList = aList;
    }

    public void setHeader(Spinner aHeader) {
        aHeader.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> aParent, View aView, int aSection, long aId) {
                MHSectionedAdapter a = (MHSectionedAdapter) iList.getAdapter();
                for (int p = 0; p < a.getCount(); p++)
                    if (a.getSectionInfoForPosition(p).iSection == aSection) {
                        iList.setSelection(p);
                        return;
                    }
            }

            @Override
            public void onNothingSelected(AdapterView<?> aParent) {
            }
        });
    }
}
