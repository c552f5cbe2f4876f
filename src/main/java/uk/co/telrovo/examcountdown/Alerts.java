/*
 * Lets the user choose which reminders fire before an exam. It edits either the shared default
 * set, when the "defaultalert" preference is 1, or the current selection, which may simply follow
 * that default. The choice is held in strAlertsText as pipe-delimited tokens joined together, such
 * as "|1dy||1mo|", or as the word "none". refreshTicks and showTick show it on the tick views, and
 * setString toggles one token at a time. onCreate loads the string from SharedPreferences, and in
 * default mode also from Firebase under userdetails/<userid>/defaultalerts, then wires up the
 * buttons. The cancel button saves the result and closes the screen, while non-premium users get
 * an upgrade dialog instead of custom toggles.
 */
package uk.co.telrovo.examcountdown;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

public class Alerts extends Activity {

    // Initialise Variables and Object References
    Button bnAl1a;
    /**
     * bnAl1 chooses "none" for premium users, and bnAl1a above switches the selection back to the
     * default set. bnAl2 to bnAl14 each toggle one token, in the same order as the tokens listed
     * in refreshTicks.
     */
    Button bnAl1;
    Button bnAl2;
    Button bnAl3;
    Button bnAl4;
    Button bnAl5;
    Button bnAl6;
    Button bnAl7;
    Button bnAl8;
    Button bnAl9;
    Button bnAl10;
    Button bnAl11;
    Button bnAl12;
    Button bnAl13;
    Button bnAl14;
    /**
     * Although labelled cancel, this button's handler saves before finishing, and it is the only
     * place that writes alertstring.
     */
    Button bnAlCancel;

    /**
     * These three 1a views, with tvTick1a, form the "use default" row, which is hidden when the
     * screen is editing the default set itself.
     */
    TextView tvAl1a;
    TextView tvAl1aInfo;
    TextView tvAl1aLine;
    TextView tvAl3;
    TextView tvAl4;
    TextView tvAl5;
    TextView tvAl6;
    TextView tvAl7;
    TextView tvAl8;
    TextView tvAl9;
    TextView tvAl10;
    TextView tvAl11;
    TextView tvAl12;
    TextView tvAl13;
    TextView tvAl14;

    /**
     * A tick view shows R.drawable.tick as its background when selected and colour 0 (transparent)
     * when not. tvTick1 marks the "none" row and tvTick1a marks the "default" row.
     */
    TextView tvTick1;
    TextView tvTick1a;
    TextView tvTick2;
    TextView tvTick3;
    TextView tvTick4;
    TextView tvTick5;
    TextView tvTick6;
    TextView tvTick7;
    TextView tvTick8;
    TextView tvTick9;
    TextView tvTick10;
    TextView tvTick11;
    TextView tvTick12;
    TextView tvTick13;
    TextView tvTick14;

    /**
     * True when the selection follows the default set. On save it makes alertstring hold the word
     * "default" instead of tokens, so onCreate later resolves it to whatever defaultalerttext then
     * holds.
     */
    Boolean bDefault;
    /**
     * 1 means this screen edits the default set itself; any other value, including the missing-key
     * default 0, means it edits the current selection.
     */
    int iDefault;
    /**
     * The working selection, made of joined tokens such as "|1dy||6mo|" or the word "none".
     * Because each token has a pipe on both sides, contains() never matches "|5mi|" inside
     * "|15mi|".
     */
    String strAlertsText;

    String sAlertUser;
    /**
     * Only the value "premium" allows multi-select toggling; any other value, including the empty
     * default, sends toggles to the upgrade dialog.
     */
    String sAlertLogType;

    private FirebaseDatabase alertdatabase;
    private DatabaseReference alertfirebaseReference;
    /**
     * Stays null unless the screen is in default-editing mode, and onStop uses that to decide
     * whether to detach it.
     */
    ValueEventListener alertListener;

    public static final String PREFS_NAME = "ExamPreferences";
    private SharedPreferences alertshpr;
    private SharedPreferences.Editor alertshpred;

    Resources r;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Using text ids instead of text values
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.alerts);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        r = getResources();

        bDefault = false;
        alertshpr = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // One editor is kept for the activity's lifetime and reused by every save; apply() commits
        // in the background without blocking the UI thread.
        alertshpred = getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit();

        sAlertUser = alertshpr.getString("userid", "");
        sAlertLogType = alertshpr.getString("usertype", "");
        iDefault = alertshpr.getInt("defaultalert", 0);
        // currfrag is written back to 0 every time this screen opens.
        alertshpred.putInt("currfrag", 0);
        alertshpred.apply();

        tvAl1a = (TextView) findViewById(R.id.tvAlert1a);
        tvAl1aInfo = (TextView) findViewById(R.id.tvAlert1aInfo);
        tvAl1aLine = (TextView) findViewById(R.id.tvAlert1aLine);
        tvAl3 = (TextView) findViewById(R.id.tvAlert3);
        tvAl4 = (TextView) findViewById(R.id.tvAlert4);
        tvAl5 = (TextView) findViewById(R.id.tvAlert5);
        tvAl6 = (TextView) findViewById(R.id.tvAlert6);
        tvAl7 = (TextView) findViewById(R.id.tvAlert7);
        tvAl8 = (TextView) findViewById(R.id.tvAlert8);
        tvAl9 = (TextView) findViewById(R.id.tvAlert9);
        tvAl10 = (TextView) findViewById(R.id.tvAlert10);
        tvAl11 = (TextView) findViewById(R.id.tvAlert11);
        tvAl12 = (TextView) findViewById(R.id.tvAlert12);
        tvAl13 = (TextView) findViewById(R.id.tvAlert13);
        tvAl14 = (TextView) findViewById(R.id.tvAlert14);

        tvTick1 = (TextView) findViewById(R.id.tvAlert1Tick);
        tvTick1a = (TextView) findViewById(R.id.tvAlert1aTick);
        tvTick2 = (TextView) findViewById(R.id.tvAlert2Tick);
        tvTick3 = (TextView) findViewById(R.id.tvAlert3Tick);
        tvTick4 = (TextView) findViewById(R.id.tvAlert4Tick);
        tvTick5 = (TextView) findViewById(R.id.tvAlert5Tick);
        tvTick6 = (TextView) findViewById(R.id.tvAlert6Tick);
        tvTick7 = (TextView) findViewById(R.id.tvAlert7Tick);
        tvTick8 = (TextView) findViewById(R.id.tvAlert8Tick);
        tvTick9 = (TextView) findViewById(R.id.tvAlert9Tick);
        tvTick10 = (TextView) findViewById(R.id.tvAlert10Tick);
        tvTick11 = (TextView) findViewById(R.id.tvAlert11Tick);
        tvTick12 = (TextView) findViewById(R.id.tvAlert12Tick);
        tvTick13 = (TextView) findViewById(R.id.tvAlert13Tick);
        tvTick14 = (TextView) findViewById(R.id.tvAlert14Tick);

        bnAl1 = (Button) findViewById(R.id.bnAlert1);
        bnAl1a = (Button) findViewById(R.id.bnAlert1a);
        bnAl2 = (Button) findViewById(R.id.bnAlert2);
        bnAl3 = (Button) findViewById(R.id.bnAlert3);
        bnAl4 = (Button) findViewById(R.id.bnAlert4);
        bnAl5 = (Button) findViewById(R.id.bnAlert5);
        bnAl6 = (Button) findViewById(R.id.bnAlert6);
        bnAl7 = (Button) findViewById(R.id.bnAlert7);
        bnAl8 = (Button) findViewById(R.id.bnAlert8);
        bnAl9 = (Button) findViewById(R.id.bnAlert9);
        bnAl10 = (Button) findViewById(R.id.bnAlert10);
        bnAl11 = (Button) findViewById(R.id.bnAlert11);
        bnAl12 = (Button) findViewById(R.id.bnAlert12);
        bnAl13 = (Button) findViewById(R.id.bnAlert13);
        bnAl14 = (Button) findViewById(R.id.bnAlert14);

        bnAlCancel = (Button) findViewById(R.id.bnAlertsCancel);

        // In default-editing mode the "use default" row has no meaning, so it is hidden and the
        // locally stored default set is shown. The Firebase read further down may replace it.
        if (iDefault == 1) {

            tvAl1a.setVisibility(View.GONE);
            tvAl1aInfo.setVisibility(View.GONE);
            tvTick1a.setVisibility(View.GONE);
            tvAl1aLine.setVisibility(View.GONE);

            strAlertsText = alertshpr.getString("defaultalerttext",""); // Get from our stored local prefs
            setOrigDefaults();
            refreshTicks(strAlertsText);
        }
        else{

            tvAl1a.setVisibility(View.VISIBLE);
            tvAl1aInfo.setVisibility(View.VISIBLE);
            tvTick1a.setVisibility(View.VISIBLE);
            tvAl1aLine.setVisibility(View.VISIBLE);

            strAlertsText = alertshpr.getString("alertstring",""); // Get from our stored local prefs

            // A missing or "default" selection resolves to the stored default set. If nothing has
            // been stored yet it falls back to the fixed default from setOrigDefaults, so a
            // premium user's first run yields "|1dy||1mo||6mo||1yr|".
            if((strAlertsText.equals("default")) || (strAlertsText.length() == 0)){

                strAlertsText = alertshpr.getString("defaultalerttext","");
                if(strAlertsText.length() == 0){
                    setOrigDefaults(); // Set up fixed default on first run
                }

                // setNone clears ticks 2 to 14, then refreshTicks below ticks again only the
                // tokens present in the string.
                setNone();
                tvTick1.setBackgroundColor(0);
                tvTick1a.setBackgroundResource(R.drawable.tick);
                bDefault = true;
            }
            else if(strAlertsText.equals("none")){
                tvTick1.setBackgroundResource(R.drawable.tick);
                tvTick1a.setBackgroundColor(0);
                bDefault = false;
            }
            else{
                tvTick1a.setBackgroundColor(0);
                bDefault = false;
            }

            refreshTicks(strAlertsText);

            // This listener is registered only outside default-editing mode, where the row is
            // visible. Premium users get the ticks of the stored default set. For other users
            // setString("|1dy|") is called, which opens the upgrade dialog.
            bnAl1a.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    bnAl1a.setEnabled(false);

                    tvTick1.setBackgroundColor(0);
                    tvTick1a.setBackgroundResource(R.drawable.tick);

                    strAlertsText = alertshpr.getString("defaultalerttext","");

                    // Now using default alerts
                    if (sAlertLogType.equals("premium")) {
                        refreshTicks(strAlertsText);
                    } else {
                        setString("|1dy|", v, tvTick1a);
                    }

                    bDefault = true;
                    bnAl1a.setEnabled(true);
                }
            });
        }

        // The Firebase read happens only in default-editing mode. Its single-value listener fires
        // once, possibly after the local copy is already on screen, and then overwrites both the
        // ticks and the local copy.
        if (iDefault == 1){ // We have our defaults so check if we have new info from Firebase

            // Database Setup
            alertdatabase = DatabaseUtil.getDatabase();
            alertfirebaseReference = alertdatabase.getReference("userdetails/"+sAlertUser);

            alertListener = new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) { // Take the retrieved default alerts and store them in local preferences

                    // getValue yields null when the defaultalerts child is absent, and
                    // setOrigDefaults then substitutes the fixed default before refreshTicks reads
                    // the string.
                    strAlertsText = dataSnapshot.child("defaultalerts").getValue(String.class);

                    setOrigDefaults();
                    refreshTicks(strAlertsText);

                    // Whatever was fetched or substituted becomes the local default, so later
                    // opens show it before Firebase answers.
                    alertshpred.putString("defaultalerttext", strAlertsText);
                    alertshpred.apply(); // Store all back into local storage

                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                }
            };

            if (sAlertUser != null) {
                alertfirebaseReference.addListenerForSingleValueEvent(alertListener);
            }

        }

        // In default mode the set goes to both local prefs and Firebase. Otherwise it is saved
        // only locally, as "default" when bDefault is set or as the tokens otherwise, and the
        // tokens are handed to the application object.
        bnAlCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                bnAlCancel.setEnabled(false);

                // Now using default alerts
                if(iDefault == 1){

                    alertshpred.putString("defaultalerttext", strAlertsText); // Store all back into local storage
                    alertshpred.apply();
                    if (sAlertUser != null) {

                        // Database Setup to save back default Alerts before finish settings
                        alertfirebaseReference = alertdatabase.getReference("userdetails/" + sAlertUser);
                        // Setting only the defaultalerts child leaves the other fields under the
                        // user node unchanged.
                        alertfirebaseReference.child("defaultalerts").setValue(strAlertsText); // Save just the new default alert setting
                    }
                }
                else{

                    if(bDefault){
                        alertshpred.putString("alertstring","default"); // Store all new info back into local storage
                    }
                    else{
                        alertshpred.putString("alertstring",strAlertsText); // Store all new info back into local storage
                    }

                    alertshpred.apply();
                    // The token string itself, not the word "default", is passed on, so the
                    // application object receives concrete offsets even when the selection follows
                    // the default.
                    if (sAlertUser != null) {

                        ((ExamCountdown) getApplication()).setAlerts(strAlertsText); // Pass the new values to the application
                    }

                }

                finish();
            }
        });


        // For premium users, choosing none clears every tick except tvTick1 and sets the string to
        // "none". For others, setString opens the upgrade dialog.
        bnAl1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                bnAl1.setEnabled(false);

                if(sAlertLogType.equals("premium")){
                    tvTick1.setBackgroundResource(R.drawable.tick);  // Special Setting for none
                    setNone();
                    tvTick1a.setBackgroundColor(0);
                    strAlertsText = "none";

                    bDefault = false; // Selected none
                }
                else{
                    setString("|1dy|",v,tvTick1a);
                }

                bnAl1.setEnabled(true);
            }
        });

        // Each remaining button toggles one token. A button's token and tick view must match the
        // pairs in refreshTicks, or a reload would tick a different row.
        bnAl2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setString("|toe|",v,tvTick2);
            }
        });

        bnAl3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setString("|5mi|",v,tvTick3);
            }
        });

        bnAl4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setString("|15mi|",v,tvTick4);
            }
        });

        bnAl5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setString("|30mi|",v,tvTick5);
            }
        });

        bnAl6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setString("|1hr|",v,tvTick6);
            }
        });

        bnAl7.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setString("|2hr|",v,tvTick7);
            }
        });

        bnAl8.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setString("|1dy|",v,tvTick8);
            }
        });

        bnAl9.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setString("|1wk|",v,tvTick9);
            }
        });

        bnAl10.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setString("|2wk|",v,tvTick10);
            }
        });

        bnAl11.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setString("|1mo|",v,tvTick11);
            }
        });

        bnAl12.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setString("|3mo|",v,tvTick12);
            }
        });

        bnAl13.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setString("|6mo|",v,tvTick13);
            }
        });

        bnAl14.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setString("|1yr|",v,tvTick14);
            }
        });

        // Get All Alert Text from Strings File

        int resId = r.getIdentifier("before", "string", "uk.co.telrovo.examcountdown");
        // Labels are looked up by resource name within this package. getIdentifier returns 0 for
        // an unknown name, and getString(0) then throws Resources.NotFoundException.
        String before = r.getString(resId);

        resId = r.getIdentifier("minutes", "string", "uk.co.telrovo.examcountdown");
        String minutes = r.getString(resId);

        resId = r.getIdentifier("hour", "string", "uk.co.telrovo.examcountdown");
        String hour = r.getString(resId);

        resId = r.getIdentifier("hours", "string", "uk.co.telrovo.examcountdown");
        String hours = r.getString(resId);

        resId = r.getIdentifier("day", "string", "uk.co.telrovo.examcountdown");
        String day = r.getString(resId);

        resId = r.getIdentifier("week", "string", "uk.co.telrovo.examcountdown");
        String week = r.getString(resId);

        resId = r.getIdentifier("weeks", "string", "uk.co.telrovo.examcountdown");
        String weeks = r.getString(resId);

        resId = r.getIdentifier("month", "string", "uk.co.telrovo.examcountdown");
        String month = r.getString(resId);

        resId = r.getIdentifier("months", "string", "uk.co.telrovo.examcountdown");
        String months = r.getString(resId);

        resId = r.getIdentifier("year", "string", "uk.co.telrovo.examcountdown");
        String year = r.getString(resId);

        // Set Alert Button Labels
        tvAl3.setText("5 " + minutes + " " + before);
        // Each label joins a count, the singular or plural unit and the word for "before" with
        // spaces, e.g. "2 " + hours + " " + before for tvAl7.
        tvAl4.setText("15 " + minutes + " " + before);
        tvAl5.setText("30 " + minutes + " " + before);
        tvAl6.setText("1 " + hour + " " + before);
        tvAl7.setText("2 " + hours + " " + before);
        tvAl8.setText("1 " + day + " " + before);
        tvAl9.setText("1 " + week + " " + before);
        tvAl10.setText("2 " + weeks + " " + before);
        tvAl11.setText("1 " + month + " " + before);
        tvAl12.setText("3 " + months + " " + before);
        tvAl13.setText("6 " + months + " " + before);
        tvAl14.setText("1 " + year + " " + before);

    }

    /**
     * Clears ticks 2 to 14 only, leaving the none and default rows for the caller to set.
     */
    public void setNone(){

        tvTick2.setBackgroundColor(0);
        tvTick3.setBackgroundColor(0);
        tvTick4.setBackgroundColor(0);
        tvTick5.setBackgroundColor(0);
        tvTick6.setBackgroundColor(0);
        tvTick7.setBackgroundColor(0);
        tvTick8.setBackgroundColor(0);
        tvTick9.setBackgroundColor(0);
        tvTick10.setBackgroundColor(0);
        tvTick11.setBackgroundColor(0);
        tvTick12.setBackgroundColor(0);
        tvTick13.setBackgroundColor(0);
        tvTick14.setBackgroundColor(0);

    }

    /**
     * For premium users this toggles strValue in strAlertsText and its tick, removing a token that
     * is present and appending one that is absent. For example, "|1dy||1mo|" with "|1mo|" gives
     * "|1dy|", toggling "|1dy|" then gives "", which becomes "none" and ticks tvTick1, and adding
     * "|5mi|" next replaces "none" with "|5mi|". The view is disabled while the string changes.
     */
    public void setString(String strValue, View v, TextView tvTick){
        v.setEnabled(false);

        if (sAlertLogType.equals("premium")) {

            // Tokens are only ever appended when absent, so replace removes the single copy.
            if (strAlertsText.contains(strValue)) { // Something to Remove
                tvTick.setBackgroundColor(0);

                strAlertsText = strAlertsText.replace(strValue,""); // Remove it from the String

                if(strAlertsText.length() == 0){ //Nothing left in string switch to none

                    strAlertsText = "none";
                    tvTick1.setBackgroundResource(R.drawable.tick); // Show special None Setting
                }

            } else { // Something to Add

                tvTick.setBackgroundResource(R.drawable.tick);

                if(strAlertsText.equals("none")) { // If currently none clear it when first addition made

                    strAlertsText = strValue;
                    tvTick1.setBackgroundColor(0); // Hide special None Setting
                }
                else{

                    strAlertsText = strAlertsText + strValue; // Just Add it to the String
                }
            }

            // Any button other than default clears the default selection
            if(v.getId() != bnAl1a.getId()){
                // Any manual toggle makes the selection custom, so the default flag and its tick
                // are dropped.
                bDefault = false;
                tvTick1a.setBackgroundColor(0);
            }

            v.setEnabled(true);
        }
        else{

            // For non-premium users the dialog texts are looked up by resource name. The positive
            // button opens PremiumReward and finishes this screen without saving, while the
            // negative button only dismisses the dialog.
            int resId = r.getIdentifier("premium_feature", "string", "uk.co.telrovo.examcountdown");
            String custom_premium = r.getString(resId);

            resId = r.getIdentifier("go_premium", "string", "uk.co.telrovo.examcountdown");
            String button_premium = r.getString(resId);

            resId = r.getIdentifier("cancel", "string", "uk.co.telrovo.examcountdown");
            String cancel = r.getString(resId);

            resId = r.getIdentifier("custom_feature_text", "string", "uk.co.telrovo.examcountdown");
            String feature_text = r.getString(resId);

            new AlertDialog.Builder(v.getContext())
                    .setTitle(custom_premium)
                    .setMessage(feature_text)
                    .setPositiveButton(button_premium, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {

                            Intent settingsIntent = new Intent(Alerts.this,PremiumReward.class);
                            startActivity(settingsIntent);
                            finish();
                        }
                    })
                    .setNegativeButton(cancel, null).show();
            // show() returns at once without waiting for the user, so the view is re-enabled
            // immediately.
            v.setEnabled(true);
        }
    }

    /**
     * Sets ticks 2 to 14 solely from which tokens alertText contains, leaving tvTick1 and tvTick1a
     * unchanged. Passing "none" or "" clears all thirteen, while "|1dy||1yr|" ticks only tvTick8
     * and tvTick14.
     */
    public void refreshTicks(String alertText){

        showTick(alertText,"|toe|",tvTick2);
        showTick(alertText,"|5mi|",tvTick3);
        showTick(alertText,"|15mi|",tvTick4);
        showTick(alertText,"|30mi|",tvTick5);
        showTick(alertText,"|1hr|",tvTick6);
        showTick(alertText,"|2hr|",tvTick7);
        showTick(alertText,"|1dy|",tvTick8);
        showTick(alertText,"|1wk|",tvTick9);
        showTick(alertText,"|2wk|",tvTick10);
        showTick(alertText,"|1mo|",tvTick11);
        showTick(alertText,"|3mo|",tvTick12);
        showTick(alertText,"|6mo|",tvTick13);
        showTick(alertText,"|1yr|",tvTick14);

    }

    public void showTick(String alertText, String strSplit, TextView tvTick){

        if(alertText.contains(strSplit)){
            tvTick.setBackgroundResource(R.drawable.tick);

        }
        else{
            tvTick.setBackgroundColor(0);
        }
    }

    /**
     * Supplies a fixed default only when strAlertsText is null or empty, saving it to
     * defaultalerttext and setting bDefault. Premium users get 1 day, 1 month, 6 months and 1 year
     * (ticks 8, 11, 13 and 14), and others get only 1 day. A "none" string just shows the none
     * row, and any other string hides it.
     */
    public void setOrigDefaults(){

        if((strAlertsText == null) || ((strAlertsText.length() == 0))){

            if (sAlertLogType.equals("premium")) {
                strAlertsText = "|1dy||1mo||6mo||1yr|"; // Set up fixed default
                bnAl1.setBackgroundColor(0);

                setNone();
                tvTick1a.setBackgroundResource(R.drawable.tick); // using default alerts
                tvTick8.setBackgroundResource(R.drawable.tick);
                tvTick11.setBackgroundResource(R.drawable.tick);
                tvTick13.setBackgroundResource(R.drawable.tick);
                tvTick14.setBackgroundResource(R.drawable.tick);

            } else {

                strAlertsText = "|1dy|";
                tvTick1.setBackgroundColor(0);
                setNone();
                tvTick8.setBackgroundResource(R.drawable.tick);
            }

            alertshpred.putString("defaultalerttext",strAlertsText); // Store all back into local storage
            alertshpred.apply();
            bDefault = true;
        }
        else if(strAlertsText.equals("none")){
            setNone();
            tvTick1.setBackgroundResource(R.drawable.tick); // Show special None Setting
        }
        else{
            tvTick1.setBackgroundColor(0);
        }

    }

    /**
     * alertListener is assigned only together with alertfirebaseReference in default-editing mode,
     * so this null check also keeps an unset reference from being used.
     */
    @Override
    public void onStop(){
        super.onStop();
        if (alertListener != null){
            alertfirebaseReference.removeEventListener(alertListener);
        }
    }
}
