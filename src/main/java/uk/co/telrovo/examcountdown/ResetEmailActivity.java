/*
 * Changes the email of the signed-in Firebase account. A watcher on the email field keeps the
 * trimmed entry and a format flag up to date. On save, the entered password and the email stored
 * under "email" in "ExamPreferences" are used to sign in again, and only a successful sign-in
 * leads to updateEmail. A successful update saves the new address under "email" and shows a
 * confirmation dialog; any failure along the way shows an error dialog with a resource text.
 */
package uk.co.telrovo.examcountdown;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;

public class ResetEmailActivity extends Activity {

        private SharedPreferences mSharedPref;
        private SharedPreferences.Editor mSharedEditPref;
        ImageView backgroundView;
        Button backButton;
        Button saveButton;
        Resources resources;
        /**
         * Starts true and is recomputed after each edit of the email field.
         */
        Boolean emailInvalid;
        EditText emailField;
        EditText passwordField;

        String userId;
        String password;
        String currentEmail;
        /**
         * Null until the email field is first edited; onSaveClicked treats that like an empty
         * entry.
         */
        String newEmail;

        String okLabel;
        String errorTitle;
        String emailFormatError;
        String passwordError;

    FirebaseAuth auth;

        /**
         * Runs when updateEmail finishes. On success it shows the changed_email_alert layout with
         * the "email_changed" text followed by the new address, and saves that address under
         * "email". Any failure is reported with the email format message.
         */
        private void onEmailUpdated(String pNewEmail, View view, Task<Void> task) {
            if (task.isSuccessful()) {
                int emailUpdatedID = resources.getIdentifier("email_changed","string",getPackageName());
                final String emailUpdatedMessage = resources.getString(emailUpdatedID);

                LayoutInflater inflater = ResetEmailActivity.this.getLayoutInflater();
                AlertDialog dialog;
                ViewGroup nullParent = null;
                // Inflated without a parent; setView then hands the layout to the dialog.
                View dialogLayout = inflater.inflate(R.layout.changed_email_alert, nullParent);

                AlertDialog.Builder builder = new AlertDialog.Builder(ResetEmailActivity.this);
                dialog = builder.create();
                dialog.setView(dialogLayout);

                final TextView newEmailInfo = dialogLayout.findViewById(R.id.txtNewEmailDetails);

                String finalMessage;
                finalMessage = emailUpdatedMessage + " " + pNewEmail;

                newEmailInfo.setText(finalMessage);
                mSharedEditPref.putString("email",pNewEmail);
                mSharedEditPref.apply();

                View mOkButton = dialogLayout.findViewById(R.id.btnConfirmReset);
                // The layout's own OK button closes the dialog through DismissDialogListener.
                mOkButton.setOnClickListener(new DismissDialogListener(this,dialog));

                dialog.show();

            } else {
                showErrorDialog(errorTitle, emailFormatError, view);
            }
        }

        /**
         * Runs when the sign-in finishes. Success makes the just-signed-in user the current user
         * that updateEmail is called on; failure reports the password message.
         */
        private void onPasswordVerified(String pNewEmail, View view, Task<?> task) {
            if (task.isSuccessful()) {
                auth.getCurrentUser().updateEmail(pNewEmail)
                        .addOnCompleteListener(task1 -> onEmailUpdated(pNewEmail, view, task1));
            } else {
                showErrorDialog(errorTitle, passwordError, view);
            }
        }

        /**
         * Used as the error dialog's button action; doing nothing is enough because an AlertDialog
         * button closes its dialog by itself.
         */
        private static void dismissDialog(DialogInterface dialog, int which) {
        }

        private void onBackClicked(View view) {
            backButton.setEnabled(false);
            finish();
        }

        /**
         * Checks run in order. An empty password or email shows the password message, even when
         * the address is valid. Next, a bad format shows the format message, and only then does
         * reauthenticate start.
         */
        private void onSaveClicked(View view) {
            password = passwordField.getText().toString().trim();
            if (!TextUtils.isEmpty(password) && !TextUtils.isEmpty(newEmail)) {
                if (emailInvalid) {
                    showErrorDialog(errorTitle, emailFormatError, view);
                } else {
                    reauthenticate(newEmail, view);

                }
            } else {
                showErrorDialog(errorTitle, passwordError, view);
            }
        }

        /**
         * Signs in with the stored current email, not the new one, because the password belongs to
         * the existing account; the completion listener is scoped to this activity.
         */
        public void reauthenticate(String pNewEmail, View view) {
                    auth.signInWithEmailAndPassword(currentEmail, password)
                            .addOnCompleteListener(this, task -> onPasswordVerified(pNewEmail, view, task));
        }

        /**
         * Builds the dialog on the view's context with the given title and message, and the "ok"
         * resource text as its single button.
         */
        public void showErrorDialog(String errorTitle, String errorMessage, View view) {
            AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
            builder.setTitle(errorTitle)
                    .setMessage(errorMessage)
                    .setPositiveButton(okLabel,(dialog, which) -> dismissDialog(dialog,which))
                    .show();
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.reset_email);

            auth = FirebaseAuth.getInstance();

            resources = getResources();

            mSharedPref = getSharedPreferences("ExamPreferences", Context.MODE_PRIVATE);
            mSharedEditPref = getSharedPreferences("ExamPreferences", Context.MODE_PRIVATE).edit();

            // Both default to empty when nothing is stored.
            userId = mSharedPref.getString("userid","");
            currentEmail = mSharedPref.getString("email","");

            backButton = findViewById(R.id.btnResetBack);
            backButton.setOnClickListener(this::onBackClicked);
            // Treated as invalid until the first edit runs the check below.
            emailInvalid = true;

            backgroundView = findViewById(R.id.bgReset);
            int altColourID = resources.getIdentifier("col_0b","drawable",getPackageName());
            backgroundView.setImageResource(altColourID);

            backgroundView.setColorFilter(resources.getColor(R.color.midGreyP), PorterDuff.Mode.MULTIPLY);

            saveButton = findViewById(R.id.btnSaveReset);

            emailField = findViewById(R.id.etReset);
            passwordField = findViewById(R.id.etResetPassword);

            int okTextID = resources.getIdentifier("ok","string",getPackageName());
            okLabel = resources.getString(okTextID);

            int errorTitleID = resources.getIdentifier("whoops","string",getPackageName());
            errorTitle = resources.getString(errorTitleID);

            int emailFormatID = resources.getIdentifier("email_format","string",getPackageName());
            emailFormatError = resources.getString(emailFormatID);

            int passwordErrorID = resources.getIdentifier("password_error","string",getPackageName());
            passwordError = resources.getString(passwordErrorID);

            emailField.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    newEmail = emailField.getText().toString().trim();
                    // Requires letters, digits, dots, underscores or hyphens before "@", then
                    // domain parts joined by dots and ending in a dot plus letters. For example,
                    // an entry with no dot after the "@" fails because that final part is
                    // required, and an empty field fails too.
                    if (!newEmail.matches("[a-zA-Z0-9._-]+@[a-zA-Z0-9-]+(\\.[a-zA-Z0-9-]+)*\\.[a-zA-Z]+") || s.length()== 0) {
                        emailInvalid = true;
                    } else {
                        emailInvalid = false;
                    }

                }
            });

            saveButton.setOnClickListener(this::onSaveClicked);
        }

        ////end of class
    }
