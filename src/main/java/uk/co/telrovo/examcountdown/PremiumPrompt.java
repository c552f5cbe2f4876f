/*
 * Shows a titled alert over the given activity, with button labels looked up by resource name. The
 * positive button starts PremiumReward from that activity, and the negative one only dismisses.
 */
package uk.co.telrovo.examcountdown;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;

/**
 * The upgrade prompt: the message, with a button that opens PremiumReward and one that closes it.
 */
public class PremiumPrompt {

    /**
     * activity is final because the click listener uses it to start the next screen.
     */
    public void show(final Activity activity, String sTitle, String sMessage) {
        Resources r = activity.getResources();
        int iPremium = r.getIdentifier("go_premium", "string", "uk.co.telrovo.examcountdown");
        int iCancel = r.getIdentifier("cancel", "string", "uk.co.telrovo.examcountdown");
        new AlertDialog.Builder(activity)
                .setTitle(sTitle)
                .setMessage(sMessage)
                .setPositiveButton(r.getString(iPremium), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The prompting activity is not finished, so leaving PremiumReward returns
                        // to it.
                        activity.startActivity(new Intent(activity, PremiumReward.class));
                    }
                })
                .setNegativeButton(r.getString(iCancel), null)
                .show();
    }
}
