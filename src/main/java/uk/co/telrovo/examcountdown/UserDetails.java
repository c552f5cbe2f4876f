/*
 * Lets the user enter or change a display name, prefilled from the stored profile. When a user id
 * is stored, two one-shot reads run. One copies usertype from userdetails into shared preferences;
 * the other loads username and usercolour from userprofile and puts the name in the text box. On
 * continue, a blank name shows a message and re-enables the button. Otherwise the name is saved to
 * preferences and the profile, and a colour is added if the profile had none; a premium user with
 * no stored email is sent to CreateLogin before the screen finishes.
 */
package uk.co.telrovo.examcountdown;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.Random;

/*************************************************************
 * Class: UserDetails
 * Description: Captures and updates the user name
 *************************************************************/

public class UserDetails extends Activity {

    Button btnDetails;
    /**
     * strNewUserType and strUserColour are filled by the database reads. The click handler's
     * decisions depend on whether those reads have answered yet.
     */
    String udUser, strEmail, strNewUserType, strUserName, strUserColour;
    private FirebaseDatabase udfiredatabase;
    ValueEventListener userdetailsListener1, userdetailsListener2;
    /**
     * Reused for each path. After setup it points at userprofile/<userid>, which is the reference
     * onStop uses to detach the profile listener.
     */
    private DatabaseReference udfirebaseReference;
    private SharedPreferences udshpr;
    private SharedPreferences.Editor udshpred;
    Resources r;
    EditText etUser;
    // name of the SharedPreferences object we're using
    public static final String PREFS_NAME = "ExamPreferences";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.enter_name);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); // portrait only

        // Start as empty strings so the length checks in the click handler work before any
        // database read has answered. The colour stays null until the profile read answers.
        strUserName = "";
        strUserColour = null;
        strNewUserType = "";
        btnDetails = (Button) findViewById(R.id.bnContinue);
        etUser = (EditText) findViewById(R.id.etUserName);

        r = getResources();

        //restore the settings from shared preferences
        udshpr = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        udshpred = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();

        udUser = udshpr.getString("userid","");
        strEmail = udshpr.getString("email","");
        udfiredatabase = DatabaseUtil.getDatabase();
        udfirebaseReference = udfiredatabase.getReference("userdetails/" + udUser);

        userdetailsListener1 = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // getValue gives null when usertype is absent, and that null is what gets stored.
                strNewUserType = dataSnapshot.child("usertype").getValue(String.class);
                udshpred.putString("usertype", strNewUserType);
                udshpred.apply();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        };

        // Reads are skipped without a user id, so strNewUserType stays "" and the premium branch
        // below cannot fire.
        if (udUser.length() > 0) {
            udfirebaseReference.addListenerForSingleValueEvent(userdetailsListener1);
        }

        // Switched only after the first listener is attached, so that read still targets
        // userdetails.
        udfirebaseReference = udfiredatabase.getReference("userprofile/" + udUser);

        userdetailsListener2 = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                strUserName = dataSnapshot.child("username").getValue(String.class);
                // A colour is kept only when one is stored; otherwise it becomes empty, and a new
                // one is assigned on continue.
                if (dataSnapshot.child("usercolour").getValue(String.class) != null) {
                    strUserColour = dataSnapshot.child("usercolour").getValue(String.class);
                } else {
                    strUserColour = "";
                }
                etUser.setText(strUserName);
                udshpred.putString("username", strUserName);
                udshpred.apply();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        };

        if (udUser.length() > 0) {
            udfirebaseReference.addListenerForSingleValueEvent(userdetailsListener2);
        }

        btnDetails.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                udfirebaseReference = udfiredatabase.getReference("userprofile/" + udUser);
                btnDetails.setEnabled(false);
                // Carriage returns and line feeds are removed so the name stays on one line.
                // Spaces are kept.
                strUserName = etUser.getText().toString().replace("\r","").replace("\n","");
                int resId = r.getIdentifier("username_message", "string",
                        "uk.co.telrovo.examcountdown");
                String strMessage = r.getString(resId);

                // This fires only once the profile read has returned with no colour; before that
                // strUserColour is null. The colour written is a random value from 1 to 30, stored
                // as text.
                if ("".equals(strUserColour) && udUser.length() > 0) {
                    Random random = new Random();
                    // nextInt(30) yields 0 to 29, so adding 1 gives 1 to 30.
                    String currColour = String.valueOf(random.nextInt(30) + 1);
                    udfirebaseReference.child("usercolour").setValue(currColour);
                }

                // Spaces are ignored only for this check, so an all-space entry such as "   "
                // counts as blank. The button is re-enabled so the user can try again.
                if (strUserName.replace(" ","").length() == 0) {
                    Toast.makeText(getBaseContext(), strMessage, Toast.LENGTH_SHORT).show();
                    btnDetails.setEnabled(true);
                }
                else {
                    udshpred.putString("username", strUserName);
                    udshpred.apply();
                    if (udUser.length() > 0) {
                        // Writes go to userprofile/<userid>, which the reference was reset to at
                        // the start of this handler.
                        udfirebaseReference.child("username").setValue(strUserName);
                    }
                    if (strEmail.length()==0) {
                        // The literal comes first, so a null usertype from the database simply
                        // fails the test.
                        if ("premium".equals(strNewUserType)) {
                            Intent intent = new Intent(UserDetails.this, CreateLogin.class);
                            startActivity(intent);
                        }
                    }
                    // Runs for every non-blank name, whether or not CreateLogin was started.
                    finish();
                }
            }
        });
    }

    /**
     * Detaches both listeners from the references they were added to so late replies don't update
     * a stopped screen.
     */
    @Override
    public void onStop() {
        super.onStop();
        // Listener1 was added on userdetails, so it is removed from a fresh reference to that same
        // path.
        if (userdetailsListener1 != null)
            udfiredatabase.getReference("userdetails/" + udUser).removeEventListener(userdetailsListener1);
        if (userdetailsListener2 != null)
            udfirebaseReference.removeEventListener(userdetailsListener2);
    }
}
