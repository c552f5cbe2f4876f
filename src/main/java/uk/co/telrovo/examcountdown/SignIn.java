/*
 * Email and password sign-in screen. It checks the two fields, signs in with FirebaseAuth, and on
 * success stores the user id, the email and the type "premium" both in the application object and
 * in "ExamPreferences". It then reads the default alerts and the username from the database one
 * after the other and closes itself. The two reads are chained through their callbacks:
 * `getDefaultAlerts` calls `getDefaultUserName`, which calls `finish()`. Each step moves on even
 * when its read is cancelled, so a successful sign-in always ends by closing the screen.
 */
package uk.co.telrovo.examcountdown;

import android.app.Activity;
import android.app.ProgressDialog;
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

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

public class SignIn extends Activity {

    public static final String PREFS_NAME = "ExamPreferences";

    Button btnClose, btnSignIn, btnReset;
    EditText etEmailBox, etPasswordBox;
    TextView tvMessages;

    /**
     * Set by `CheckEditTextIsEmptyOrNot`, after which `LoginFunction` uses them. The user id and
     * name are filled in during sign-in.
     */
    String strEmail, strPassword, strSignInUserId, strSignInUserName;

    FirebaseAuth firebaseAuth;
    ProgressDialog progressDialog;

    /**
     * Result code of the last field check: 0 is valid, 1 is an empty password, and 2 is a missing
     * or malformed email.
     */
    int iTextEmptyCheck;

    Resources r;

    private SharedPreferences spsignin;
    private SharedPreferences.Editor spedsignin;
    Boolean bDefault;

    private FirebaseDatabase signindatabase;
    private DatabaseReference signinfirebaseReference;
    /**
     * Kept as fields so that `onStop` can remove them if a read is still pending.
     */
    ValueEventListener signinListener, signinListener2;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.sign_in);

        // Locks the screen to portrait, so rotation does not recreate the activity while a sign-in
        // call is in flight.
        setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        btnClose = findViewById(R.id.bnClose);
        btnSignIn = findViewById(R.id.bnSignIn);
        btnReset = findViewById(R.id.bnForgotten);

        etEmailBox = findViewById(R.id.etUserName);
        etPasswordBox = findViewById(R.id.etPassword);
        tvMessages = findViewById(R.id.tvFeedback);

        signindatabase = DatabaseUtil.getDatabase();

        spsignin = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        spedsignin = getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit();
        r = this.getResources();

        progressDialog = new ProgressDialog(this);
        firebaseAuth = FirebaseAuth.getInstance();


        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                btnClose.setEnabled(false);

                // Stores 1 under "currfrag" before closing, the same value a successful sign-in
                // writes.
                spedsignin.putInt("currfrag", 1);
                spedsignin.apply();

                finish();

            }
        });

        btnReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Left disabled on purpose. `onResume` uses the disabled state to tell that the
                // user is returning from the reset screen.
                btnReset.setEnabled(false);

                Intent newScreen = new Intent(SignIn.this, ResetPasswordActivity.class);
                startActivity(newScreen);
            }
        });

        btnSignIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Disabled until the outcome is known. It is re-enabled on a validation error, or
                // in the failure callback of `LoginFunction`.
                btnSignIn.setEnabled(false);

                // Must run first: it fills `strEmail` and `strPassword` and sets the code checked
                // below.
                CheckEditTextIsEmptyOrNot();

                if(iTextEmptyCheck == 0){

                    LoginFunction();

                } else if(iTextEmptyCheck == 1){

                    int interfaceID = r.getIdentifier("no_password", "string", "uk.co.telrovo.examcountdown");
                    tvMessages.setText(r.getString(interfaceID));

                    btnSignIn.setEnabled(true);

                } else {

                    int interfaceID = r.getIdentifier("email_format", "string", "uk.co.telrovo.examcountdown");
                    tvMessages.setText(r.getString(interfaceID));

                    btnSignIn.setEnabled(true);

                }

                if (iTextEmptyCheck != 0) btnSignIn.setEnabled(true);
            }
        });

    }

    /**
     * The password is checked before the email, so when both are empty the code is 1. An email
     * counts as valid if it contains "@" anywhere. For example, "name" with a password gives 2,
     * and "a@b" gives 0. Both values are trimmed first.
     */
    public void CheckEditTextIsEmptyOrNot(){

        strEmail = etEmailBox.getText().toString().trim();
        strPassword = etPasswordBox.getText().toString().trim();

        if(TextUtils.isEmpty(strPassword)) {
            iTextEmptyCheck = 1;
        } else if (TextUtils.isEmpty(strEmail)) {
            iTextEmptyCheck = 2;
        }  else if (strEmail.contains("@")){
            iTextEmptyCheck = 0;
        }  else{
            iTextEmptyCheck = 2;
        }

    }


    /**
     * Creates an account with the current field values. On success it signs straight out again, so
     * the new account is not left signed in, and it shows the result in the feedback text.
     */
    public void UserRegistrationFunction(){

        int interfaceID = r.getIdentifier("registering", "string", "uk.co.telrovo.examcountdown");
        progressDialog.setMessage(r.getString(interfaceID));
        progressDialog.show();

        firebaseAuth.createUserWithEmailAndPassword(strEmail, strPassword)
                .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {

                        if (task.isSuccessful()) {

                            int interfaceID = r.getIdentifier("registration_good", "string", "uk.co.telrovo.examcountdown");
                            tvMessages.setText(r.getString(interfaceID));

                            firebaseAuth.signOut();

                        } else {

                            int interfaceID = r.getIdentifier("auth_failed", "string", "uk.co.telrovo.examcountdown");
                            tvMessages.setText(r.getString(interfaceID));

                        }
                        progressDialog.dismiss();
                    }
                });

    }

    /**
     * Signs in asynchronously. The callback is tied to this activity, so it is dropped if the
     * activity stops before it fires.
     */
    public void LoginFunction(){

        // This message is a literal, unlike the other texts, which come from string resources.
        progressDialog.setMessage("Please Wait");
        progressDialog.show();

        firebaseAuth.signInWithEmailAndPassword(strEmail,strPassword)
                .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        if (task.isSuccessful()) {


                            progressDialog.dismiss();

                            ((ExamCountdown) getApplication()).setLoginType("premium");
                            ((ExamCountdown) getApplication()).setEmail(strEmail);

                            // After a successful sign-in `getCurrentUser()` returns the signed-in
                            // user, so `strSignInUserId` is not null when `getDefaultAlerts` runs.
                            FirebaseUser firebaseUser = firebaseAuth.getCurrentUser();
                            strSignInUserId = firebaseUser.getUid();

                            ((ExamCountdown) getApplication()).setUserId(strSignInUserId);
                            spedsignin.putString("userid", strSignInUserId);
                            spedsignin.putString("usertype", "premium");
                            spedsignin.putString("email", strEmail);
                            spedsignin.putInt("currfrag", 1);
                            // Persists all four values in one `apply()` before the database reads
                            // begin, so they are saved even if those reads never finish.
                            spedsignin.apply();

                            getDefaultAlerts();

                        } else {

                            progressDialog.dismiss();

                            int interfaceID = r.getIdentifier("auth_failed", "string", "uk.co.telrovo.examcountdown");
                            tvMessages.setText(r.getString(interfaceID));

                            btnSignIn.setEnabled(true);

                        }
                    }
                });

    }

    @Override
    protected void onResume(){
        super.onResume();
        // Returning from the password reset screen closes this screen too
        if(btnReset.isEnabled() == false) {
            spedsignin.putInt("currfrag", 1);
            spedsignin.apply();
            finish();
        }
    }

    /**
     * First link of the post-sign-in chain: a single read of `userdetails/<uid>`, then
     * `getDefaultUserName` whether the read succeeds or is cancelled.
     */
    public void getDefaultAlerts(){

        if(strSignInUserId!=null) {

            signinfirebaseReference = signindatabase.getReference("userdetails/" + strSignInUserId);

            signinListener = new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {

                    // Null when the child is missing. Passing null to `putString` removes the key,
                    // so any earlier stored alert text is cleared.
                    String sAlerts = dataSnapshot.child("defaultalerts").getValue(String.class);

                    spedsignin.putString("defaultalerttext", sAlerts);
                    spedsignin.apply();

                    getDefaultUserName();
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    getDefaultUserName();
                }
            };

            signinfirebaseReference.addListenerForSingleValueEvent(signinListener);

        } else {

            getDefaultUserName();

        }

    }

    /**
     * Second link: a single read of `userprofile/<uid>`. Every path, including a cancelled read or
     * no user id, ends with `finish()`.
     */
    public void getDefaultUserName(){

        if(strSignInUserId!=null) {

            signinfirebaseReference = signindatabase.getReference("userprofile/" + strSignInUserId);

            signinListener2 = new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {

                    strSignInUserName = dataSnapshot.child("username").getValue(String.class);

                    // A missing username leaves any previously stored "username" as it is.
                    if (strSignInUserName != null) {

                        spedsignin.putString("username", strSignInUserName);
                        spedsignin.apply();

                    }

                    finish();
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    finish();
                }
            };

            signinfirebaseReference.addListenerForSingleValueEvent(signinListener2);

        } else {

            finish();

        }

    }

    @Override
    public void onStop() {
        // Both removals go through `signinfirebaseReference`, which by then holds whichever
        // reference `getDefaultAlerts` or `getDefaultUserName` assigned last.
        super.onStop();
        if(signinListener!=null) {
            signinfirebaseReference.removeEventListener(signinListener);
        }
        if(signinListener2!=null) {
            signinfirebaseReference.removeEventListener(signinListener2);
        }
    }

}
