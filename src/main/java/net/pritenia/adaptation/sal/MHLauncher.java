package net.pritenia.adaptation.sal;

import android.app.Activity;
import android.content.Intent;

public class MHLauncher {
    public static final String DATA = "url";

    /** Finishes aActivity with the result code and aData (may be null) under DATA. */
    public static void finishWithData(Activity aActivity, int aResultCode, String aData) {
        aActivity.setResult(aResultCode, new Intent().putExtra(DATA, aData));
        aActivity.finish();
    }
}
