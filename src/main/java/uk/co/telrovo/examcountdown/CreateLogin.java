/*
 * Lets a user who already has a stored user id add an email and password to that account, skip the
 * step, or move to the sign-in screen. Without a stored "userid" the screen closes; otherwise the
 * user's "userdetails" node is prepared. The create button checks the fields with
 * CheckEditTextIsEmptyOrNot, then updateUserDetails links an email credential to the current user.
 * On success it writes the signed-up state to preferences and the database and closes. A confirmed
 * skip stores "signedup" as "no", and both paths set "currfrag" to 1. onResume closes the screen
 * when the user is already signed up or while an attempt is pending.
 */
package uk.co.telrovo.examcountdown;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.EmailAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

public class CreateLogin extends Activity {

    private SharedPreferences spLogin;
    private SharedPreferences.Editor spedlogin;
    public static final String PREFS_NAME = "ExamPreferences";
    DatabaseReference dbLoginReference;
    Resources resources;
    EditText etEmailBox;
    EditText etPasswordBox;
    TextView tvMessages;
    String strSignedUp;
    /**
     * Result of CheckEditTextIsEmptyOrNot: 0 valid, 1 empty password, 2 empty email or an email
     * without "@".
     */
    int iTextEmptyCheck;
    String strEmail;
    String strPassword;
    Button btnCreate;
    Button btnSkip;
    Button btnAlready;
    FirebaseAuth firebaseAuth;
    String sUId;

    ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.create_login);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        spLogin = getSharedPreferences(PREFS_NAME, 0);
        // Read once here; onResume compares with this value rather than reading the preference
        // again.
        strSignedUp = spLogin.getString("signedup", "");
        sUId = spLogin.getString("userid", "");
        if (sUId.equals("")) {
            // finish only schedules closing, so the rest of onCreate still runs and the buttons
            // are still set up.
            finish();
        } else {
            // Path of this user's details; updateUserDetails writes its "signedup" child.
            String sDBRef = "userdetails/" + sUId;
            dbLoginReference = FirebaseDatabase.getInstance().getReference(sDBRef);
        }
        btnCreate = (Button) findViewById(R.id.bnCreateAccount);
        btnSkip = (Button) findViewById(R.id.bnSkip);
        btnAlready = (Button) findViewById(R.id.bnExisting);
        etEmailBox = (EditText) findViewById(R.id.etUserName);
        etPasswordBox = (EditText) findViewById(R.id.etPassword);
        tvMessages = (TextView) findViewById(R.id.tvFeedback);
        resources = getResources();

        progressDialog = new ProgressDialog(this);

        firebaseAuth = FirebaseAuth.getInstance();

        btnSkip.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                int dialogTitleResId;
                int dialogSkipResId;
                int dialogCancelResId;
                int dialogMessageResId;
                // Dialog texts are looked up by resource name in this package at run time rather
                // than through R.
                dialogTitleResId = getResources().getIdentifier("are_you_sure", "string", "uk.co.telrovo.examcountdown");
                String sTitleText = resources.getString(dialogTitleResId);
                dialogSkipResId = getResources().getIdentifier("skip_upper", "string", "uk.co.telrovo.examcountdown");
                String sSkipText = resources.getString(dialogSkipResId);
                dialogCancelResId = getResources().getIdentifier("cancel", "string", "uk.co.telrovo.examcountdown");
                String sCancelText = resources.getString(dialogCancelResId);
                dialogMessageResId = getResources().getIdentifier("account_required", "string", "uk.co.telrovo.examcountdown");
                String sMessageText = resources.getString(dialogMessageResId);
                // Skipping asks for confirmation first; Cancel has no listener, so it only closes
                // the dialog and leaves this screen open.
                new AlertDialog.Builder(view.getContext())
                        .setTitle(sTitleText)
                        .setMessage(sMessageText)
                        .setPositiveButton(sSkipText, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // A confirmed skip records "signedup" as "no" and "currfrag" as 1
                                // before closing.
                                spedlogin = getSharedPreferences(PREFS_NAME, 0).edit();
                                spedlogin.putString("signedup", "no");
                                spedlogin.putInt("currfrag",1);
                                spedlogin.apply();
                                finish();
                            }
                        })
                        .setNegativeButton(sCancelText, null)
                        .show();
            }
        });

        btnAlready.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Disabled so repeated taps do not start the sign-in screen again while this one
                // finishes.
                btnAlready.setEnabled(false);
                Intent i = new Intent(CreateLogin.this, SignIn.class);
                startActivity(i);
                finish();
            }
        });

        btnCreate.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                int iTextResId;
                // Stays disabled while an attempt runs. It is re-enabled when validation fails
                // or the attempt is refused. onResume treats a disabled button as a reason to close.
                btnCreate.setEnabled(false);
                CheckEditTextIsEmptyOrNot();
                if (iTextEmptyCheck == 0) {
                    updateUserDetails();
                } else if (iTextEmptyCheck == 1) {
                    iTextResId = getResources().getIdentifier("no_password", "string", "uk.co.telrovo.examcountdown");
                    tvMessages.setText(resources.getString(iTextResId));
                    btnCreate.setEnabled(true);
                } else {
                    iTextResId = getResources().getIdentifier("email_format", "string", "uk.co.telrovo.examcountdown");
                    tvMessages.setText(resources.getString(iTextResId));
                    btnCreate.setEnabled(true);
                }
            }
        });
    }

    /**
     * Checks the trimmed fields in order: password first, then whether the email is present, then
     * whether it has an "@". Spaces alone count as empty. Examples: ("a@b", "") gives 1, ("ab",
     * "x") gives 2, ("a@b", "x") gives 0.
     */
    public void CheckEditTextIsEmptyOrNot() {
        strEmail = etEmailBox.getText().toString().trim();
        strPassword = etPasswordBox.getText().toString().trim();
        if (TextUtils.isEmpty(strPassword)) {
            iTextEmptyCheck = 1;
        } else if (TextUtils.isEmpty(strEmail)) {
            iTextEmptyCheck = 2;
        } else if(strEmail.contains("@") == true) {
            iTextEmptyCheck = 0;
        } else {
            iTextEmptyCheck = 2;
        }
    }

    /**
     * Creates a new account from the checked fields behind a progress dialog. On success it shows
     * a message and signs the new user out at once, so no session remains; on failure it shows an
     * error. The dialog is dismissed either way.
     */
    public void UserRegistrationFunction() {
        int iRegisterResId;
        iRegisterResId = getResources().getIdentifier("registering", "string", "uk.co.telrovo.examcountdown");
        progressDialog.setMessage(resources.getString(iRegisterResId));
        progressDialog.show();
        // The completion listener is bound to this activity, so it is dropped when the activity
        // stops.
        firebaseAuth.createUserWithEmailAndPassword(strEmail, strPassword)
                .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            int iTextResId;
                            iTextResId = getResources().getIdentifier("registration_good", "string", "uk.co.telrovo.examcountdown");
                            tvMessages.setText(resources.getString(iTextResId));
                            firebaseAuth.signOut();
                        } else {
                            int iTextResId;
                            iTextResId = getResources().getIdentifier("auth_failed", "string", "uk.co.telrovo.examcountdown");
                            tvMessages.setText(resources.getString(iTextResId));
                        }
                        progressDialog.dismiss();
                    }
                });
    }

    /**
     * Links an email credential to the current auth user, keeping its uid, rather than creating a
     * new account. It needs a signed-in current user and is called only after the fields pass
     * validation.
     */
    public void updateUserDetails(){
        AuthCredential credential = EmailAuthProvider.getCredential(strEmail, strPassword);
        firebaseAuth.getCurrentUser().linkWithCredential(credential)
                .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            task.getResult().getUser();
                            spedlogin = getSharedPreferences(PREFS_NAME, 0).edit();
                            // Success marks the user as "premium", stores the email, and sets
                            // "signedup" to "yes" both locally and in the database.
                            spedlogin.putString("usertype", "premium");
                            spedlogin.putString("email", strEmail);
                            spedlogin.putString("signedup", "yes");
                            // The database write is not awaited; the preferences are applied and
                            // the screen closes whatever its outcome.
                            dbLoginReference.child("signedup").setValue("yes");
                            spedlogin.putInt("currfrag",1);
                            spedlogin.apply();
                            finish();
                        } else {
                            // On failure a fixed English message is shown and the button is
                            // re-enabled for another try.
                            Toast.makeText(CreateLogin.this, "Authentication failed.", Toast.LENGTH_SHORT).show();
                            btnCreate.setEnabled(true);
                        }

                    }
                });
    }

    /**
     * Also runs right after onCreate, when the button is still enabled, so at that point only a
     * stored "yes" closes the screen. On returning while an attempt is pending, the disabled
     * button closes it.
     */
    protected void onResume() {
        super.onResume();
        if (!btnCreate.isEnabled()) {
            finish();
        }
        if (strSignedUp.equals("yes")) {
            finish();
        }
    }
}
