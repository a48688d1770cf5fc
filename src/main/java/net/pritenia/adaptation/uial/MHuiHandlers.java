package net.pritenia.adaptation.uial;

import android.app.Activity;

public class MHuiHandlers {
    /** A screen's side of a binder. */
    public interface MHUIintf {
    }

    /** What a screen's search key and start hand to its binder. */
    public interface MHSearchIntf {
        boolean onSearch(String aQuery, int aCurPos);
        boolean onSearchRequested();
        boolean onSearchSuggestion(String aSr);
        void viewStarted();
    }

    /** Binds a screen's views to its behaviour. */
    public static abstract class MHUIBinder {
        public abstract void resume();
        public abstract void setTitle(Activity view, String aTitle);
        public abstract void destroy();
    }
}
