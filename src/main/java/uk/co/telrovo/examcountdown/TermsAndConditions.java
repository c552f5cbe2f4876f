/*
 * Shows the stored terms text, lets the user open the full terms and privacy pages in a browser,
 * and records acceptance. Accepting writes the policy number and a local timestamp under the
 * user's userdetails entry when a user id is stored. It then sets a tandcvalid flag in shared
 * preferences and moves on to a screen chosen by the stored tandcgototype value. Whenever the
 * screen resumes with that flag already set, it forwards at once by the same choice. The timestamp
 * is assembled in the tcDate field by getTCDateString through repeated updateTCTime calls.
 */
package uk.co.telrovo.examcountdown;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/********************************************************************
 * Class: TermsAndConditions
 * Description: Displays the terms and conditions, and records
 * whether the user accepts them
 ********************************************************************/

public class TermsAndConditions extends Activity {

    String strPolicyText;
    TextView tvPolText;
    Button btnTerms, btnPrivacy, btnAgree;
    /**
     * Reader and editor both open the same preference file, so values the editor applies are what
     * later getInt calls see.
     */
    private SharedPreferences sptandc;
    private SharedPreferences.Editor spedtandc;
    // name of the SharedPreferences object we're using
    public static final String PREFS_NAME = "ExamPreferences";
    private FirebaseDatabase tcfiredatabase;
    /**
     * Fixed in onCreate at userdetails/<userid>. With no stored user id the path ends in a bare
     * slash, which is why every write through it is guarded.
     */
    private DatabaseReference tcfirebaseReference;
    ValueEventListener tcListener1;
    /**
     * tcDate is rebuilt in place by getTCDateString and read straight after it.
     */
    String tcUser, tcPolNo, tcDate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.terms_of_use);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); // portrait only

        sptandc = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        spedtandc = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();

        // Each value falls back to an empty string when the key was never stored.
        tcPolNo =  sptandc.getString("tandcversion","");
        strPolicyText =  sptandc.getString("tandctext","");
        tcUser =  sptandc.getString("userid","");
        tcfiredatabase = DatabaseUtil.getDatabase();
        tcfirebaseReference = tcfiredatabase.getReference("userdetails/" + tcUser);

        // button used to view full terms and conditions
        btnTerms = (Button) findViewById(R.id.bnFullTerms);
        // set initial text to any new terms and conditions
        tvPolText = (TextView) findViewById(R.id.tvReviewText);
        tvPolText.setText(strPolicyText);

        btnTerms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // Disabled on the first tap and not re-enabled in this class.
                btnTerms.setEnabled(false);
                Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://examcountdown.example/terms.html"));
                startActivity(browserIntent);
            }
        });

        // button used to view full privacy policy
        btnPrivacy = (Button) findViewById(R.id.bnFullPrivacy);
        btnPrivacy.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // Disabled on the first tap and not re-enabled in this class.
                btnPrivacy.setEnabled(false);
                Intent browserIntent2= new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://examcountdown.example/privacypolicy.html"));
                startActivity(browserIntent2);
            }
        });

        // button used to confirm that user agrees to policy
        btnAgree = (Button) findViewById(R.id.bnAgree);
        btnAgree.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // Disabling stops a second tap from repeating the writes and screen starts.
                btnAgree.setEnabled(false);
                // With no user id stored yet there is no user entry to record them on.
                if (!tcUser.equals("")) tcfirebaseReference.child("policyno").setValue(tcPolNo);
                // Must run before the policydate write, since it is what fills tcDate.
                getTCDateString();
                if (!tcUser.equals("")) tcfirebaseReference.child("policydate").setValue(tcDate);
                // onResume checks this flag, so once it is applied, returning to this screen
                // forwards straight on.
                spedtandc.putInt("tandcvalid",1);
                spedtandc.apply();

                // A tandcgototype of 1 opens LoadNotifications and 2 opens IntroFive. Any other
                // value, including the default 0 when the key is missing, opens IntroZero.
                if (sptandc.getInt("tandcgototype",0)==1) {
                    Intent intent = new Intent(TermsAndConditions.this, LoadNotifications.class);
                    startActivity(intent);
                }
                else
                if (sptandc.getInt("tandcgototype",0)==2) {
                    Intent intent = new Intent(TermsAndConditions.this, IntroFive.class);
                    startActivity(intent);
                }
                else {
                    Intent intent = new Intent(TermsAndConditions.this, IntroZero.class);
                    startActivity(intent);
                }
                // Login is started whichever branch ran above, after the chosen screen.
                Intent intent = new Intent(TermsAndConditions.this, Login.class);
                startActivity(intent);
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();

        // On first launch this runs right after onCreate, so an earlier acceptance skips the terms
        // text entirely.
        if (sptandc.getInt("tandcvalid", 0) == 1) {
            if (sptandc.getInt("tandcgototype", 0) == 1) {
                Intent intent = new Intent(this, LoadNotifications.class);
                startActivity(intent);
            }
            else
            if (sptandc.getInt("tandcgototype",0)==2) {
                Intent intent = new Intent(this, IntroFive.class);
                startActivity(intent);
            }
            else {
                Intent intent = new Intent(this, IntroZero.class);
                startActivity(intent);
            }
        }
    }

    /**
     * Appends the value as at least two digits, followed by FollowChar. For example, 7 with ":"
     * appends "07:", and 12 with "" appends "12".
     */
    private void updateTCTime(int intValue, String FollowChar){
        if (intValue < 10) {
            tcDate=tcDate + "0" + String.valueOf(intValue) + FollowChar;
        } else {
            tcDate=tcDate + String.valueOf(intValue) + FollowChar;
        }
    }

    @SuppressLint("DefaultLocale")
    private void getTCDateString() {

        Map<String, Object> userUpdates = new HashMap<>();
        Calendar calendar = Calendar.getInstance();
        int ttpYear = calendar.get(Calendar.YEAR);
        int ttpMnth = calendar.get(Calendar.MONTH) + 1;
        int ttpDay = calendar.get(Calendar.DAY_OF_MONTH);
        // HOUR runs from 0 to 11. Adding 12 for PM gives a 0 to 23 hour: 3 PM becomes 15, noon
        // becomes 12, and midnight stays 0.
        int ttpHour = calendar.get(Calendar.HOUR);
        int ttpMin = calendar.get(Calendar.MINUTE);
        int ttpSec = calendar.get(Calendar.SECOND);
        if (calendar.get(Calendar.AM_PM) == Calendar.PM) {
            ttpHour = ttpHour + 12;
        }
        // Seeds tcDate with the year and a dash. The calls below add month, day, hour, minute and
        // second, giving a year-month-day hour:minute:second string.
        tcDate= String.valueOf(ttpYear) + "-";
        updateTCTime(ttpMnth, "-");
        updateTCTime(ttpDay, " ");
        updateTCTime(ttpHour, ":");
        updateTCTime(ttpMin, ":");
        updateTCTime(ttpSec, "");
    }

}
