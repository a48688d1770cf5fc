/*
 * Implements a member login against a remote JSON service as a set of overrides of
 * MHUserAuthentication.HelperBase. fillRequiredFields declares the username and password fields,
 * and displayInfoInView shows an intro page in the login screen's WebView. The credentials map is
 * posted unchanged, and the reply is parsed into a map. verifyResponse returns null for an
 * accepted member, or else the message to show, which checkServerResultOfRequest turns into an
 * Exception. ibPageLoadedByMe is shared between displayInfoInView and the WebObserver client it
 * installs.
 */
package net.pritenia.drcompanion.drm;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pritenia.emdex2016x1.R;

import java.util.Map;

import net.pritenia.adaptation.elements.MHJSON;
import net.pritenia.adaptation.elements.MHMetadata;
import net.pritenia.adaptation.elements.MHUserAuthentication;
import net.pritenia.adaptation.sal.MHSystem;

import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpUriRequest;

public class AAGBIUserAuthenticationHandle extends MHUserAuthentication.HelperBase
{
    /**
     * Keys under which the entered values are stored. The same map is posted as the request body
     * by fillPostRequestObject.
     */
    static final String JSON_USERNAME = "username";
    static final String JSON_PASSWORD = "password";

    /**
     * Set just before loading the intro page, and cleared by WebObserver when a page finishes or a
     * navigation is swallowed.
     */
    boolean ibPageLoadedByMe;

    @Override
    public void fillRequiredFields(MHMetadata.RequiredFields aRequiredFields)
    {
        // Clearing first keeps fields from an earlier configuration out of the form.
        aRequiredFields.clear();
        aRequiredFields.ibAllowsSkipWhenFieldsBlank = false;
        aRequiredFields.ibAllowsRegister = false;
        // The pattern needs at least one character, so a blank username fails validation; blank
        // fields can't be skipped because of the flag above.
        MHMetadata.RequiredFields.FieldInfo userInfo = new MHMetadata.RequiredFields.FieldInfo(".{1}.*?",JSON_USERNAME);
        aRequiredFields.put(R.id.edt_email, userInfo);
        userInfo.hint = "Example Society member user name";
        MHMetadata.RequiredFields.FieldInfo passwordInfo = new MHMetadata.RequiredFields.FieldInfo(".{1}.*?",JSON_PASSWORD);
        aRequiredFields.put(R.id.edt_key, passwordInfo);
        passwordInfo.hint = "Example Society member password";
        aRequiredFields.iFirstFieldId = R.id.edt_name;
        aRequiredFields.iLastFieldId = R.id.edt_key;
        MHSystem.MHResources res = MHSystem.MHResources.get();
        res.setObject("", MHSystem.MHResources.LOGIN_TITLE);
        res.setObject("User Name", MHSystem.MHResources.LOGIN_USERNAME);
    }

    @Override
    public boolean displayInfoInView(Object aParent)
    {
        // Returns false without touching any view unless the parent is an Activity whose
        // loginInfoView is a WebView.
        if (!Activity.class.isInstance(aParent))
            return false;

        View v = ((Activity)aParent).findViewById(R.id.loginInfoView);
        if (v==null || !WebView.class.isInstance(v))
            return false;

        // Marks the intro page's load as this handler's own; WebObserver clears the mark when that
        // load ends, since loadUrl does not pass through shouldOverrideUrlLoading.
        ibPageLoadedByMe = true;
        // Gives "html/intro.html", which urlPath resolves against the app's resources.
        String url = String.format("%s/intro.html", "html");
        url = MHSystem.MHResources.urlPath(url);
        ((WebView)v).setWebViewClient(new WebObserver());
        ((WebView)v).loadUrl(url);
        return true;
    }

    @Override
    public Object fillPostRequestObject(Map<Object, Object> aCredentials)
    {
        // The credentials map itself is the body, so the keys set in fillRequiredFields are the
        // posted field names.
        return aCredentials;
    }

    @Override
    public Map<Object, Object> extractResponseMap(String aResponse) throws Exception
    {
        MHJSON.JSON2Java j = new MHJSON.JSON2Java();
        return j.getMap(aResponse);
    }

    @Override
    public String verifyResponse(Map<Object, Object> aRespMap, HttpUriRequest req)
    {
        if(aRespMap==null) {
            return "Invalid server response";
        }
        // A map under "response_config" replaces the top-level map for every later lookup; any
        // other value there is ignored.
        Object resp = aRespMap.get("response_config");
        if(resp!=null && Map.class.isInstance(resp)) {
            aRespMap = (Map<Object, Object>)resp;
        }
        Object message = aRespMap.get("message");
        if(message==null || !String.class.isInstance(message)) {
            return "Invalid server response";
        }
        String msg = (String)message;
        // Any message except "success" is shown to the user as given.
        if(!"success".equals(msg)) {
            return msg;
        }
        msg = null;
        // A successful reply must also carry a "roles" map containing the key "8". For example,
        // {"message":"success","roles":{"8":"x"}} returns null, while the same reply with
        // "roles":{} returns the members-only message.
        resp = aRespMap.get("roles");
        if(resp!=null && Map.class.isInstance(resp)) {
            Map roles = (Map)resp;
            if(roles.get("8")==null) {
                msg = "Only members are allowed to access this content";
            }
        } else {
            msg = "Missing or malformed 'roles' in server response";
        }
        return msg;
    }

    @Override
    public Exception checkServerResultOfRequest(HttpResponseException exep, String msg)
    {
        Exception e = null;
        // A non-null message from verifyResponse becomes the Exception. Otherwise null is
        // returned, whatever the status code.
        if(msg!=null) {
            e = new Exception(msg);
        } else if(exep!=null) {
            switch(exep.getStatusCode()) {
            default:
                break;
            }
        }
        return e;
    }

    @Override
    public String getAuthenticationUrl(Map<Object, Object> aCredentials)
    {
        // The same endpoint is used whatever the credentials are.
        return "https://www.members.example/api/auth";
    }

    @Override
    public int getReauthenticationPeriodInDays()
    {
        // A login is renewed after this many days.
        return 7;
    }

    @Override
    public String helpText()
    {
        return "If you donn't know your Example Society membership number or your password please email the membership department at membership@members.example or call 020 0000 000. For all other support, or to provide feedback, please contact support@vendor.example";
    }

    @Override
    public MHUserAuthentication.EventLogInfo eventLogInfo() {
        MHUserAuthentication.EventLogInfo eli = new MHUserAuthentication.EventLogInfo();
        eli.iUserId = null;
        eli.iUrl = "https://upload-proxy.vendor.example/upload_members";
        return eli;
    }

    private class WebObserver extends WebViewClient
    {
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
        {
            super.onReceivedError(view, errorCode, description, failingUrl);
            // Any load error replaces the page with the bundled error page.
            String url = MHSystem.MHResources.urlPath("html/intro_error.html");
            view.loadUrl(url);
        }
        @Override
        public void onPageFinished(WebView view, String url)
        {
            // Ends the intro load, so later link clicks are no longer swallowed.
            ibPageLoadedByMe = false;
        }
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            // Swallows a navigation only while the intro page's own load is under way.
            boolean retVal = false;
            if (ibPageLoadedByMe) {
                ibPageLoadedByMe = false;
                retVal = true;
            }
            return retVal;
        }
    }
}
