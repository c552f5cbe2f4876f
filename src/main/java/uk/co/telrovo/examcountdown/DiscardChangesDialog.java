/*
 * Builds and shows a two-button confirmation over the given activity, looking up both button
 * labels by resource name.
 */
package uk.co.telrovo.examcountdown;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;

/**
 * Asks before throwing changes away: discard closes the screen without saving, keep editing
 * leaves it open.
 */
public class DiscardChangesDialog {

    /**
     * activity is final because the positive button's listener closes it; the dialog itself saves
     * nothing.
     */
    public void show(final Activity activity, String sMessage) {
        Resources r = activity.getResources();
        int iDiscard = r.getIdentifier("discard", "string", "uk.co.telrovo.examcountdown");
        int iKeepEditing = r.getIdentifier("keep_editing", "string", "uk.co.telrovo.examcountdown");
        new AlertDialog.Builder(activity)
                .setMessage(sMessage)
                .setPositiveButton(r.getString(iDiscard), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        activity.finish();
                    }
                })
                .setNegativeButton(r.getString(iKeepEditing), null)
                .show();
    }
}
