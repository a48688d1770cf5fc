/*
 * Builds and shows a yes/no AlertDialog for a message; aKind is not read, and "No" only closes it.
 */
package net.pritenia.adaptation.uial;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class MHDialogs {
    /** A dialog of kind 160, a yes/no question; yes runs aOnYes. */
    public AlertDialog showDialog(Context aContext, int aKind, String aMessage, final Runnable aOnYes) {
        return new AlertDialog.Builder(aContext).setMessage(aMessage)
            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface aDialog, int aWhich) {
                    // Runs on the UI thread from the button's click.
                    aOnYes.run();
                }
            })
            .setNegativeButton("No", null).show();
    }
}
