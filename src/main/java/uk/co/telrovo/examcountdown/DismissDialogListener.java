/*
 * Click listener that dismisses the AlertDialog given to its constructor when the view it is set
 * on is clicked.
 */
package uk.co.telrovo.examcountdown;

import android.app.AlertDialog;
import android.view.View;

class DismissDialogListener implements View.OnClickListener {

    final ResetEmailActivity activity;
    final AlertDialog dialog;
    DismissDialogListener(ResetEmailActivity activity, AlertDialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        dialog.dismiss();
    }
}
