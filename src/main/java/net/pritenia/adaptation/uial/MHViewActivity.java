package net.pritenia.adaptation.uial;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

import net.pritenia.adaptation.R;
import net.pritenia.adaptation.uial.binders.MHCrossSearchViewUIbinder;
import net.pritenia.adaptation.uial.binders.MHSearchViewUIbinder;

/**
 * A screen that drives the hooks of its subclass: create() on creation (an exception shows its
 * message and finishes the screen), mhResume, mhPause, saveState and destroy. The first resume
 * loads the saved state (or an empty map), after the subclass read its settings, then tells the
 * bound search handler that the view started.
 */
public class MHViewActivity extends Activity {
    static final String STATE = "mhState";
    public int iViewId;
    public MHuiHandlers.MHUIBinder iMHUIBinder;
    public MHuiHandlers.MHSearchIntf iMHSearchIntf;
    public boolean iCreated;
    private boolean ibStarted;
    private Map<Object, Object> iStateToLoad;

    @Override
    protected void onCreate(Bundle aSavedState) {
        super.onCreate(aSavedState);
        try {
            create();
        } catch (Exception e) {
            MHWidget.MHBubble.showText(e.getMessage());
            finish();
            return;
        }
        iCreated = true;
        Map<Object, Object> state = aSavedState != null ? (Map<Object, Object>) aSavedState.getSerializable(STATE) : null;
        iStateToLoad = state != null ? state : new HashMap<Object, Object>();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (iCreated)
            mhResume();
    }

    @Override
    protected void onPause() {
        if (iCreated)
            mhPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (iCreated)
            destroy();
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle aOutState) {
        super.onSaveInstanceState(aOutState);
        HashMap<Object, Object> state = new HashMap<Object, Object>();
        saveState(state);
        aOutState.putSerializable(STATE, state);
    }

    @Override
    public boolean onSearchRequested() {
        return iMHSearchIntf != null ? iMHSearchIntf.onSearchRequested() : super.onSearchRequested();
    }

    protected void create() throws Exception {
    }

    public void destroy() {
    }

    public void loadState(Map<Object, Object> aBndl) {
    }

    public void saveState(Map<Object, Object> aBndl) {
    }

    public void mhResume() {
        Map<Object, Object> state = iStateToLoad;
        iStateToLoad = null;
        if (state != null)
            loadState(state);
        if (!ibStarted && iMHSearchIntf != null) {
            ibStarted = true;
            iMHSearchIntf.viewStarted();
        }
    }

    public void mhPause() {
    }

    public Context getContext() {
        return this;
    }

    public void bindSearchIntf(MHuiHandlers.MHSearchIntf aSearchIntf) {
        iMHSearchIntf = aSearchIntf;
    }

    /** The cross search (screen 10) has its own layout; the others get theirs from bindUI. */
    public void setLayout(int aViewId) {
        if (aViewId == 10)
            setContentView(R.layout.searchview_sections);
    }

    /** Makes the binder of the screen (10: cross search, else search) and binds it to this screen. */
    public void bindUI(int aViewId, MHuiHandlers.MHUIintf aUI) {
        MHSearchViewUIbinder binder = aViewId == 10 ? new MHCrossSearchViewUIbinder(aUI) : new MHSearchViewUIbinder(aUI);
        iMHUIBinder = binder;
        binder.bindTo(this);
    }

    public boolean mhIsRunningInPopover() {
        return false;
    }

    /** Hands a result to a parent waiting for it; no screen here waits for a child's. */
    public boolean mhSendOnChildResult(int aResultCode, String aData) {
        return false;
    }
}
