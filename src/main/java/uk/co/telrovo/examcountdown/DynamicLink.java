/*
 * Acts on a shared link whose details are already stored in preferences: it shows the stored
 * message and writes the link's effect to Firebase Realtime Database as soon as it is created. An
 * exam id adds that exam to the current user's exams and adds the user to the exam's public list.
 * Without an exam id, a linked user id makes the current user follow that user. Continue opens
 * UserDetails when no username is stored and otherwise closes the screen.
 */
package uk.co.telrovo.examcountdown;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.util.HashMap;
import java.util.Map;

public class DynamicLink extends Activity {

    TextView tvShareTitle;
    Button bnDLContinue;
    /**
     * Both of these point at the same ExamPreferences file; the editor records the followuser
     * flag.
     */
    private SharedPreferences spdynamic;
    public static final String PREFS_NAME = "ExamPreferences";
    //strings to write to firebase
    String    strExamId   ;
    String    strExamUserId   ;
    String    strUserId   ;

    //firebase stuff
    private static final String TAG = "DynamicLink";
    private SharedPreferences.Editor speddynamic;

    private FirebaseDatabase dldatabase;
    DatabaseReference dlReference;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dynamic_link);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        spdynamic = getSharedPreferences(PREFS_NAME, 0);
        speddynamic = getSharedPreferences(PREFS_NAME, 0).edit();

        // Missing keys read as empty strings, and writeData checks only the two link ids for being
        // empty.
        strUserId = spdynamic.getString("userid", "");
        strExamUserId = spdynamic.getString("linkuserid", "");
        strExamId = spdynamic.getString("linkexamid", "");

        spdynamic.getInt("dynlink", 1);
        String strLinkMessage = spdynamic.getString("linkmessage", "");

        bnDLContinue = (Button) findViewById(R.id.bnLinkContinue);
        tvShareTitle = (TextView) findViewById(R.id.tvAddLink);
        tvShareTitle.setText(strLinkMessage);
        writeData();

        bnDLContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabling the button also marks that Continue was tapped, which onResume relies
                // on.
                bnDLContinue.setEnabled(false);
                String strNewUserPrefs = spdynamic.getString("username", "");
                if (strNewUserPrefs.length() == 0) {
                    Intent intent = new Intent(DynamicLink.this, UserDetails.class);
                    startActivity(intent);
                } else {
                    finish();  //not new user so just close the activity
                }
            }
        });

    }

    public void writeData(){
        //initialise firebase
        dldatabase = DatabaseUtil.getDatabase();

        // An exam id takes precedence over a user id. When both are empty, nothing is written.
        if (strExamId.length() > 0) {
            dlReference = dldatabase.getReference("userexams/" + strUserId);
            Map<String, Object> childUpdates = null;
            Map<String, Object> postValues = null;

            // Stores the exam under its id in the current user's userexams node, carrying the
            // linking user's id. updateChildren leaves the user's other exams in place.
            ExamMinor exam = new ExamMinor( "true", strExamUserId);
            childUpdates = new HashMap<>();
            postValues = exam.toMap();
            childUpdates.put(strExamId, postValues);

            dlReference.updateChildren(childUpdates);
            dlReference = dldatabase.getReference("pubexams/" + strExamId);
            dlReference.child(strUserId).setValue(true);
        } else {
            if (strExamUserId.length() > 0) {
                // Writes both sides of the follow: following under the current user and follower
                // under the linking user.
                dlReference = dldatabase.getReference("contacts/" + strUserId + "/"+ strExamUserId);
                dlReference.child("following").setValue("Y");

                dlReference = dldatabase.getReference("contacts/" + strExamUserId + "/"+ strUserId);
                dlReference.child("follower").setValue("Y");

                speddynamic.putInt("followuser", 1);
                speddynamic.apply();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The button is disabled only after Continue was tapped, so returning here from
        // UserDetails closes this screen instead of showing it again.
        if(!bnDLContinue.isEnabled()){
            finish();
        }
    }
}
