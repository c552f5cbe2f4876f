package uk.co.telrovo.examcountdown;

import android.app.Activity;
import android.app.AlertDialog;

/**
 * A plain alert with a title, a message and an OK button that closes it.
 */
public class AlertHelper {

    public void showAlert(Activity activity, String sTitle, String sMessage) {
        int iOk = activity.getResources().getIdentifier("ok", "string", "uk.co.telrovo.examcountdown");
        new AlertDialog.Builder(activity)
                .setTitle(sTitle)
                .setMessage(sMessage)
                .setPositiveButton(activity.getResources().getString(iOk), null)
                .show();
    }
}
