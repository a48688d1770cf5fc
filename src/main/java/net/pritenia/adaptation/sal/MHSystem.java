/*
 * Keeps the process-wide application context set by init and serves screen metrics, resource
 * texts, preferences, keyboard state and posting to the main looper from it. Most helpers read the
 * static iContext, so init must run before they are used; otherwise they fail with a
 * NullPointerException. MHHandler and UIThreadMessageHandler both target the main looper, so work
 * handed over from a background thread, such as the login thread, runs on the UI thread.
 * MHResources is one shared instance whose overrides are guarded by its own lock.
 */
package net.pritenia.adaptation.sal;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import java.util.HashMap;
import java.util.Map;

import net.pritenia.adaptation.R;
import net.pritenia.adaptation.uial.MHWidget;

/**
 * The system layer: the application context, resources, preferences, screen, keyboard and the
 * UI thread.
 */
public class MHSystem {
    /**
     * Holds the application context rather than an activity, so keeping it in a static field does
     * not keep any screen alive.
     */
    static Context iContext;

    /** Called once by the application's start. */
    public static void init(Context aContext) {
        // getApplicationContext lets any activity or service context be passed in.
        iContext = aContext.getApplicationContext();
    }

    public static Context context() {
        return iContext;
    }

    /**
     * Handler on the main looper that hands each message's what and obj to handleMHMessage. After
     * detach() nothing more is delivered.
     */
    public static class MHHandler extends Handler {
        /**
         * Volatile because detach and sendMHMessage can run on different threads and read the flag
         * without a lock.
         */
        private volatile boolean ibDetached;

        public MHHandler() {
            // Bound to the main looper whatever thread constructs it, so handleMHMessage always
            // runs on the UI thread.
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message aMsg) {
            // Checked again at delivery, so a message that detach did not remove is still dropped.
            if (!ibDetached)
                handleMHMessage(new MHMessage(aMsg.what, aMsg.obj));
        }

        /**
         * Ignores every message unless a subclass overrides it; the return value is not read here.
         */
        public boolean handleMHMessage(MHMessage aMsg) {
            return false;
        }

        public void sendMHMessage(int aWhat, Object aObj) {
            // After detach, sends are dropped instead of queued.
            if (!ibDetached)
                sendMessage(obtainMessage(aWhat, aObj));
        }

        public void detach() {
            ibDetached = true;
            // A null token removes every pending message and callback of this handler.
            removeCallbacksAndMessages(null);
        }
    }

    /**
     * A plain copy of what and obj, so handlers never keep the pooled Message, which Android
     * recycles after handleMessage returns.
     */
    public static class MHMessage {
        private final int iWhat;
        private final Object iObj;

        public MHMessage(int aWhat, Object aObj) {
            iWhat = aWhat;
            iObj = aObj;
        }

        public int what() {
            return iWhat;
        }

        public Object getObj() {
            return iObj;
        }
    }

    public static class MHScreen {
        private static DisplayMetrics metrics() {
            return iContext.getResources().getDisplayMetrics();
        }

        /**
         * Divides by the display density; at density 2.0, 96 px gives 48 dp, and dpi2px turns 48
         * dp back into 96 px.
         */
        public static float px2dpi(float aPx) {
            return aPx / metrics().density;
        }

        public static float dpi2px(float aDp) {
            return aDp * metrics().density;
        }

        /** A new Point on every call, so callers may change it. */
        public static Point getSize() {
            // Reads the current metrics on each call, so the size follows rotation.
            return new Point(metrics().widthPixels, metrics().heightPixels);
        }

        public static boolean haveTabDpiScreenSize() {
            // A smallest width of at least 600 dp counts as a tablet-sized screen.
            return iContext.getResources().getConfiguration().smallestScreenWidthDp >= 600;
        }
    }

    /**
     * Resource ids and texts. Objects set with setObject override the text of their slot.
     */
    public static class MHResources {
        public static final int SEARCH_SINGLE_BOOK = R.id.search_single_book;
        public static final int SEARCH_MULTIPLE_BOOKS = R.id.search_multiple_books;
        public static final int SEARCH_NOTES = R.id.search_notes;
        public static final int SEARCH_REFERENCES = R.id.search_references;
        public static final int SEARCHID_1 = R.id.searchid_1;
        public static final int SEARCHID_2 = R.id.searchid_2;
        public static final int SEARCHID_3 = R.id.searchid_3;
        public static final int SEARCHID_4 = R.id.searchid_4;
        public static final int TASK_BOOKS_LIST = 1;
        public static final int TASK_REMOTEBOOKICON_DOWNLOAD = 2;
        public static final int REFERENCE_INSTALL_Q = R.string.reference_install_q;
        public static final int FTS_INSTALL_FOR_SEARCH_SUGGESTIONS_Q = R.string.fts_install_q;
        /** Slots of the login screen: its title and the user name label. */
        public static final int LOGIN_TITLE = 43, LOGIN_USERNAME = 125;
        public static final String TASK_UNPACK_NOT_FINISHED = "The book is still being unpacked, please try again shortly";

        private static final MHResources iResources = new MHResources();
        private final Map<Integer, Object> iObjects = new HashMap<Integer, Object>();

        public static MHResources get() {
            return iResources;
        }

        public synchronized void setObject(Object aObj, int aSlot) {
            // A later object for the same slot replaces the earlier one; slots and resource ids
            // share one key space, so a resource id can be overridden too.
            iObjects.put(aSlot, aObj);
        }

        /** The text set for the slot, else the string resource of that id. */
        public synchronized String getString(int aId) {
            Object o = iObjects.get(aId);
            if (o != null)
                return o.toString();
            // LOGIN_TITLE and LOGIN_USERNAME are not resource ids, so they are mapped to their
            // string resources before the lookup; Context.getString throws
            // Resources.NotFoundException for an id that is no string resource.
            if (aId == LOGIN_TITLE)
                aId = R.string.login_title;
            else if (aId == LOGIN_USERNAME)
                aId = R.string.login_username;
            return iContext.getString(aId);
        }

        /** "html/intro.html" becomes the url of that bundled asset. */
        public static String urlPath(String aRelPath) {
            return "file:///android_asset/" + aRelPath;
        }
    }

    public static class MHPreferences {
        public static SharedPreferences get() {
            // Fetches the private file named after the package plus "_preferences" again from the
            // context on each call.
            return iContext.getSharedPreferences(iContext.getPackageName() + "_preferences", Context.MODE_PRIVATE);
        }

        /**
         * The one setting for the service addresses: the system property "mh.service.host"
         * (e.g. "http://127.0.0.1:8123") takes the place of the scheme, host and port of aUrl.
         */
        public static String serviceUrl(String aUrl) {
            String host = System.getProperty("mh.service.host");
            // The anchored pattern matches the scheme, "://" and everything up to the first slash,
            // so the path and query stay; a url without a scheme does not match and is returned
            // unchanged.
            return (host == null || aUrl == null) ? aUrl : aUrl.replaceFirst("^[a-zA-Z]+://[^/]+", host);
        }
    }

    public static class MHKeyboard {
        private static InputMethodManager imm(EditText aEdt) {
            // Looks the manager up through the field's own context, so these keyboard calls do not
            // need init.
            return (InputMethodManager) aEdt.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        }

        public static void hideSoftKeyboard(EditText aEdt) {
            imm(aEdt).hideSoftInputFromWindow(aEdt.getWindowToken(), 0);
        }

        public static boolean hasHWKeyboard() {
            // Any keyboard type other than none counts, such as KEYBOARD_QWERTY or KEYBOARD_12KEY.
            return iContext.getResources().getConfiguration().keyboard != Configuration.KEYBOARD_NOKEYS;
        }

        public static boolean isKeyboardShown(EditText aEdt) {
            // True only when the field is the active input target and the input method is
            // accepting text.
            return imm(aEdt).isActive(aEdt) && imm(aEdt).isAcceptingText();
        }

        public static void toggleSoftKeyboard(EditText aEdt) {
            // Only asks for the keyboard to be shown; it never hides it.
            imm(aEdt).showSoftInput(aEdt, 0);
        }
    }

    public static class UIThreadMessageHandler {
        public static boolean isUIThread() {
            return Looper.myLooper() == Looper.getMainLooper();
        }

        /** Posts aRunnable to the UI thread. */
        public static void run(Runnable aRunnable) {
            // Always posts, even on the UI thread, so the runnable runs later and not inline.
            new Handler(Looper.getMainLooper()).post(aRunnable);
        }

        public static void showText(final String aText) {
            // Posting keeps the Toast on the UI thread; MHBubble.showText calls this only from
            // other threads.
            run(new Runnable() {
                @Override
                public void run() {
                    MHWidget.MHBubble.showText(aText);
                }
            });
        }
    }
}
