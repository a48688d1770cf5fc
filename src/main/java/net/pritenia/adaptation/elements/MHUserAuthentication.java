package net.pritenia.adaptation.elements;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.net.HttpURLConnection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import net.pritenia.adaptation.R;
import net.pritenia.adaptation.sal.MHSystem;
import net.pritenia.adaptation.uial.MHWidget;

import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

/**
 * The member login of the book store. A registered helper says what the login screen asks
 * for, where the credentials go and how the reply is judged. An accepted login holds for the
 * helper's reauthentication period.
 */
public class MHUserAuthentication {
    static final String LOGIN_TIME = "uLoginTime";
    private static HelperBase iHelper;
    private static Runnable iAfterLogin;

    public static class EventLogInfo {
        public String iUserId;
        public String iUrl;
    }

    public static abstract class HelperBase {
        public abstract void fillRequiredFields(MHMetadata.RequiredFields aRequiredFields);
        /** Shows the helper's information page in aParent's screen; false when it cannot. */
        public abstract boolean displayInfoInView(Object aParent);
        public abstract Object fillPostRequestObject(Map<Object, Object> aCredentials);
        public abstract Map<Object, Object> extractResponseMap(String aResponse) throws Exception;
        /** Null when the login is accepted, else the text to show. */
        public abstract String verifyResponse(Map<Object, Object> aRespMap, HttpUriRequest req);
        /** The error of an HTTP error status, or null. */
        public abstract Exception checkServerResultOfRequest(HttpResponseException exep, String msg);
        public abstract String getAuthenticationUrl(Map<Object, Object> aCredentials);
        public abstract int getReauthenticationPeriodInDays();
        public abstract String helpText();
        public abstract EventLogInfo eventLogInfo();
    }

    public static void registerHelper(HelperBase aHelper) {
        iHelper = aHelper;
    }

    public static boolean canLoginToBookStore() {
        return iHelper != null;
    }

    /** A login was accepted within the helper's reauthentication period. */
    public static boolean isLoggedIn() {
        long t = MHSystem.MHPreferences.get().getLong(LOGIN_TIME, 0);
        return t > 0 && MHUtils.MHDate.calcDayDifference(new Date(t), null) < iHelper.getReauthenticationPeriodInDays();
    }

    /** Runs aThen at once when logged in, else after the login screen has an accepted login. */
    public static void loginThen(Context aContext, Runnable aThen) {
        if (isLoggedIn()) {
            aThen.run();
            return;
        }
        iAfterLogin = aThen;
        aContext.startActivity(new Intent(aContext, LoginActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /**
     * Posts the helper's request object as JSON to its address and judges the reply. Null when
     * the login is accepted (its time is kept), else the text to show. Not for the UI thread.
     */
    public static String login(Map<Object, Object> aCredentials) {
        HelperBase h = iHelper;
        HttpPost post = new HttpPost(MHSystem.MHPreferences.serviceUrl(h.getAuthenticationUrl(aCredentials)));
        post.setEntity(new StringEntity(new JSONObject((Map<?, ?>) h.fillPostRequestObject(aCredentials)).toString(),
                                        ContentType.APPLICATION_JSON));
        HttpURLConnection con = null;
        try {
            // The JDK's connection reaches http and https alike; httpclient's SSL factory cannot
            // start beside android-all's legacy org.apache.http classes.
            con = (HttpURLConnection) post.getURI().toURL().openConnection();
            con.setConnectTimeout(10000);
            con.setReadTimeout(20000);
            con.setDoOutput(true);
            con.setRequestProperty("Content-Type", post.getEntity().getContentType().getValue());
            post.getEntity().writeTo(con.getOutputStream());
            int status = con.getResponseCode();
            if (status >= 300) {
                HttpResponseException ex = new HttpResponseException(status, con.getResponseMessage());
                Exception e = h.checkServerResultOfRequest(ex, null);
                return (e != null ? e : ex).getMessage();
            }
            String body = MHUtils.MHStream.stringFrom(con.getInputStream());
            Map<Object, Object> map = null;
            try {
                map = h.extractResponseMap(body);
            } catch (Exception e) {
                // verifyResponse judges a reply that is no map
            }
            String err = h.verifyResponse(map, post);
            if (err == null)
                MHSystem.MHPreferences.get().edit().putLong(LOGIN_TIME, System.currentTimeMillis()).apply();
            return err;
        } catch (Exception e) {
            return "Login failed: " + e.getMessage();
        } finally {
            if (con != null)
                con.disconnect();
        }
    }

    /** The login screen: the helper's fields, texts and information page, and a login button. */
    public static class LoginActivity extends Activity {
        private final MHMetadata.RequiredFields iFields = new MHMetadata.RequiredFields();

        @Override
        protected void onCreate(Bundle aSavedState) {
            super.onCreate(aSavedState);
            setContentView(R.layout.login);
            iHelper.fillRequiredFields(iFields);
            MHSystem.MHResources res = MHSystem.MHResources.get();
            showText(R.id.login_title, res.getString(MHSystem.MHResources.LOGIN_TITLE));
            showText(R.id.login_username, res.getString(MHSystem.MHResources.LOGIN_USERNAME));
            showText(R.id.login_help, iHelper.helpText());
            for (int id : new int[] { R.id.edt_name, R.id.edt_email, R.id.edt_key }) {
                MHMetadata.RequiredFields.FieldInfo f = iFields.get(id);
                findViewById(id).setVisibility(f != null ? View.VISIBLE : View.GONE);
                if (f != null)
                    ((EditText) findViewById(id)).setHint(f.hint);
            }
            View first = findViewById(iFields.iFirstFieldId);
            if (first != null)
                first.requestFocus();
            iHelper.displayInfoInView(this);
            findViewById(R.id.login_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    login();
                }
            });
        }

        private void showText(int aId, String aText) {
            TextView t = (TextView) findViewById(aId);
            t.setText(aText);
            t.setVisibility(aText == null || aText.length() == 0 ? View.GONE : View.VISIBLE);
        }

        /** A field that fails its pattern is refused and nothing is sent. */
        private void login() {
            final Map<Object, Object> credentials = new HashMap<Object, Object>();
            for (Map.Entry<Integer, MHMetadata.RequiredFields.FieldInfo> f : iFields.entrySet()) {
                String text = ((EditText) findViewById(f.getKey())).getText().toString();
                if (!text.matches(f.getValue().iPattern)) {
                    MHWidget.MHBubble.showText("Please fill in: " + f.getValue().hint);
                    return;
                }
                credentials.put(f.getValue().iJsonKey, text);
            }
            new Thread(new Runnable() {
                @Override
                public void run() {
                    final String err = MHUserAuthentication.login(credentials);
                    MHSystem.UIThreadMessageHandler.run(new Runnable() {
                        @Override
                        public void run() {
                            loginDone(err);
                        }
                    });
                }
            }).start();
        }

        private void loginDone(String aError) {
            if (aError != null) {
                MHWidget.MHBubble.showText(aError);
                return;
            }
            finish();
            Runnable then = iAfterLogin;
            iAfterLogin = null;
            if (then != null)
                then.run();
        }
    }
}
