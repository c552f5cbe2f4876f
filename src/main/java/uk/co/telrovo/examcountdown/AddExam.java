/*
 * Form screen for creating or editing one exam record. It reads the current values from the shared
 * ExamCountdown application object, which the date, time, icon and alert screens it launches also
 * use. When the user returns from one of those screens, onResume calls latestInfo and then getVals
 * to reload those values and refresh the buttons. Submit checks that a subject was entered, writes
 * the exam to the Firebase Realtime Database and copies the saved values back to the application
 * object. Cancel and Submit share one counter in SharedPreferences that decides when an
 * interstitial ad is shown.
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
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class AddExam extends Activity {
    public static final String PREFS_NAME = "ExamPreferences";
    /**
     * hrs, mins and iAMPM describe the selected time; hrs is 0–11 with iAMPM as the half-day flag
     * until getTime turns a PM hour into 24-hour form.
     */
    int year, day, month, hrs, mins, iAMPM, iColourVal, iIconVal, iDateTimeType;
    String sDate, sTime, strExamName, strColour, strIcon, strAlerts, strExamNo, strNotes, strPublic;
    /**
     * sStoredDate holds "yyyy-MM-dd " (11 characters, trailing space) after getDate, "yyyy-MM-dd
     * HH:mm" after getVals adds the time, and "yyyy-MM-dd HH:mm:ss" when saved; sAllDay is the
     * localized all-day label that sTime may equal.
     */
    String strDynLink, strExamSubName, strExamResult, sStoredDate, sLogType, sDateUpdated, sUser, sAllDay;
    TextView tvExamLabel, tvIconColour, tvResultLabel, tvResultLine;
    Button bCancel, btnTime, btnDate, btnIcon, btnSubmit, bnAlerts;
    InputMethodManager imm;
    Resources r;
    private SharedPreferences sharedpr;
    private SharedPreferences.Editor sharedpred;
    EditText etName, etTitle, etResult;
    private InterstitialAd mInterstitialAd;

    private DatabaseReference databaseReference;
    private FirebaseDatabase firedatabase;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.add_exam);
        setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId("YOUR_AD_UNIT_ID");

        AdRequest adRequest = new AdRequest.Builder()
                .build();

        // Start loading the ad in the background.
        mInterstitialAd.loadAd(adRequest);

        // Reloading in onAdClosed means a fresh ad is ready for the next time the shared counter
        // allows one.
        mInterstitialAd.setAdListener(new AdListener() {

            @Override
            public void onAdClosed() {
                // Load the next interstitial.
                mInterstitialAd.loadAd(new AdRequest.Builder().build());
            }

            @Override
            public void onAdLeftApplication() {
            }

            @Override
            public void onAdOpened() {
            }

            @Override
            public void onAdFailedToLoad(int errCode) {
            }

            @Override
            public void onAdLoaded() {
            }

        });

        r = getResources();
        sharedpr = getSharedPreferences(PREFS_NAME, 0);
        sharedpred = getSharedPreferences(PREFS_NAME, 0).edit();

        tvExamLabel = (TextView)findViewById(R.id.tvAddEditExam);
        btnIcon = (Button)findViewById(R.id.bnIcon);
        tvIconColour = (TextView)findViewById(R.id.tvIconColour);
        bnAlerts = (Button)findViewById(R.id.bnAlert);
        tvResultLabel = (TextView)findViewById(R.id.tvResultLabel);
        tvResultLine = (TextView)findViewById(R.id.tvEndResultLine);
        etResult = (EditText)findViewById(R.id.etResult);

        etName = (EditText)findViewById(R.id.etName);
        etTitle = (EditText)findViewById(R.id.etSubject);

        // Null values become empty strings so the length checks below cannot throw.
        if (((ExamCountdown) getApplication()).getName() == null){
            ((ExamCountdown) getApplication()).setName("");
        }

        if (((ExamCountdown) getApplication()).getSubName() == null){
            ((ExamCountdown) getApplication()).setSubName("");
        }

        if (((ExamCountdown) getApplication()).getExamScore() == null){
            ((ExamCountdown) getApplication()).setExamScore("");
        }

        if (((ExamCountdown) getApplication()).getName().length() > 0){
            strExamName = ((ExamCountdown) getApplication()).getName();
            etName.setText(strExamName);
        }
        if (((ExamCountdown) getApplication()).getSubName().length() > 0){
            strExamSubName = ((ExamCountdown) getApplication()).getSubName();
            etTitle.setText(strExamSubName);
        }
        if (((ExamCountdown) getApplication()).getExamScore().length() > 0){
            strExamResult = ((ExamCountdown) getApplication()).getExamScore();
            etResult.setText(strExamResult);
        }
        // The alert setting is copied into the "alertstring" preference, and getVals reads that
        // key back to label the alerts button.
        strAlerts = ((ExamCountdown) getApplication()).getAlerts();
        sharedpred.putString("alertstring", strAlerts);
        sharedpred.apply();

        sLogType = sharedpr.getString("usertype", "");
        sUser = sharedpr.getString("userid", "");

        // Free accounts do not see the result field, so a submit from them saves whatever etResult
        // already contained.
        if(sLogType.equals("free")){
            tvResultLabel.setVisibility(View.GONE);
            tvResultLine.setVisibility(View.GONE);
            etResult.setVisibility(View.GONE);
        }

        imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        bCancel = (Button) findViewById(R.id.bnCancel);
        bCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                finish();
            }
        });

        // Default to tomorrow
        Calendar c = Calendar.getInstance();
        // The default is tomorrow at the current clock time. Calendar.HOUR gives 0–11 and AM_PM
        // gives 0 or 1, so 3 PM is read as hrs 3 with iAMPM 1.
        c.add(Calendar.DAY_OF_MONTH, 1);

        year = c.get(Calendar.YEAR);
        month = c.get(Calendar.MONTH);
        month++; // Calendar months are zero-based
        day = c.get(Calendar.DAY_OF_MONTH);
        hrs = c.get(Calendar.HOUR);
        mins = c.get(Calendar.MINUTE);
        iAMPM = c.get(Calendar.AM_PM);

        // A null id means a new exam, and getVals turns it into "0".
        strExamNo = ((ExamCountdown) getApplication()).getExamId(); //In case it is Edit
        strIcon = String.valueOf(((ExamCountdown) getApplication()).getIcon());
        strColour = String.valueOf(((ExamCountdown) getApplication()).getColour());
        sStoredDate = ((ExamCountdown) getApplication()).getDate();

        btnDate = (Button) findViewById(R.id.bnDate);
        btnTime = (Button) findViewById(R.id.bnTime);

        // getVals must run after btnDate and btnTime are found, because getDate and getTime write
        // their text.
        getVals();

        btnDate.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                Intent pickdate = new Intent(AddExam.this, SelectDate.class);
                pickdate.putExtra("datevalue", sStoredDate);
                // The pickers cannot take the all-day label, so midnight is passed instead and the
                // time fields are reset to match.
                if (sTime.equals(sAllDay)) {
                    sTime = "00:00";
                    hrs = 0;
                    mins = 0;
                    iAMPM = 0;
                }
                pickdate.putExtra("timevalue", sTime);
                startActivity(pickdate);

            }
        });

        btnTime.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent picktime = new Intent(AddExam.this, SelectTime.class);
                picktime.putExtra("datevalue", sStoredDate);
                if (sTime.equals(sAllDay)) {
                    sTime = "00:00";
                    hrs = 0;
                    mins = 0;
                    iAMPM = 0;
                }
                picktime.putExtra("timevalue", sTime);
                startActivity(picktime);
            }
        });

        bnAlerts.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Setting defaultalert to 0 before opening Alerts is the only setup this screen
                // does for that screen.
                sharedpred.putInt("defaultalert", 0);
                sharedpred.apply();

                Intent startalerts = new Intent(AddExam.this, Alerts.class);
                startActivity(startalerts);
            }
        });

        bCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Disabling the button stops a second tap from updating the ad counter twice
                // before finish takes effect.
                bCancel.setEnabled(false);

                // show an interstitial every fifth time
                int iadint = sharedpr.getInt("adint", 0);
                String sUserType = sharedpr.getString("usertype", "");

                if (iadint == 0) {
                    if (mInterstitialAd.isLoaded() && !sUserType.equals("premium")) {
                        mInterstitialAd.show();
                    }
                }
                iadint++;
                if (iadint == 5) {
                    iadint = 0;
                }
                sharedpred.putInt("adint", iadint);
                sharedpred.apply();

                finish();
            }
        });

        // latestInfo needs btnIcon and tvIconColour, so it has to run after they are looked up.
        latestInfo();

        btnIcon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                ((ExamCountdown) getApplication()).setChooseType(1);

                Intent icons = new Intent(AddExam.this, GetColour.class);
                startActivity(icons);
            }
        });

        btnSubmit = (Button)findViewById(R.id.bnSubmit);
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The button is enabled again only when validation fails; on success the activity
                // finishes.
                btnSubmit.setEnabled(false);
                // Line breaks are removed from all three fields. The subject (etTitle) is
                // required, while the name (etName) and result are optional.
                String strName = etTitle.getText().toString().replace("\r", "").replace("\n", "");
                String sExamName = etName.getText().toString().replace("\r", "").replace("\n", "");
                String sExamResult = etResult.getText().toString().replace("\r", "").replace("\n", "");

                int resID = r.getIdentifier("enter_name", "string", "uk.co.telrovo.examcountdown");
                String enterName = r.getString(resID);

                // A name made only of spaces is saved as an empty string.
                if (sExamName.replace(" ", "").length() == 0){
                    sExamName = "";
                }

                if (strName.replace(" ", "").length() == 0){
                    Toast.makeText(getBaseContext(), enterName, Toast.LENGTH_SHORT).show();
                    btnSubmit.setEnabled(true);
                }else{
                    // An all-day time is stored as midnight. The null check below comes after
                    // sTime.equals, so it can only replace a value that is already non-null.
                    if (sTime.equals(sAllDay)){
                        sTime = "00:00";
                        hrs = 0;
                        mins = 0;
                        iAMPM = 0;
                    }
                    if (sTime == null){
                        sTime = "00:00";
                    }
                    // A date with no time part, "yyyy-MM-dd " at 11 characters, gets sTime and
                    // seconds added. For example, with sTime "09:30" it becomes "yyyy-MM-dd
                    // 09:30:00". A date shorter than 11 characters would make substring throw.
                    if (sStoredDate.length() < 12){
                        sStoredDate = sStoredDate.substring(0,11) + sTime + ":00";
                    }

                    // The saved values are copied back to the application object so other screens
                    // see the submitted date, name and subject.
                    writeNewExam(strName, strIcon, sStoredDate, strColour, sExamName, sExamResult, strNotes, strPublic, strDynLink, strAlerts);

                    ((ExamCountdown) getApplication()).setDate(sStoredDate);
                    ((ExamCountdown) getApplication()).setName(sExamName);
                    ((ExamCountdown) getApplication()).setSubName(strName);

                    // show an interstitial every fifth time
                    int iadint = sharedpr.getInt("adint", 0);
                    String sUserType = sharedpr.getString("usertype", "");

                    if (iadint == 0) {
                        if (mInterstitialAd.isLoaded() && !sUserType.equals("premium")) {
                            mInterstitialAd.show();
                        }
                    }
                    iadint++;
                    if (iadint == 5) {
                        iadint = 0;
                    }
                    sharedpred.putInt("adint", iadint);
                    sharedpred.apply();

                    finish();
                }

            }
        });

    }

    /**
     * Back is ignored, so Cancel and Submit are the only ways to leave this screen.
     */
    @Override
    public void onBackPressed() {
        // disable going back to the Exam screen
        return;
    }

    /**
     * Appends iVal as at least two digits plus the separator to sDateUpdated, so 7 with ":" adds
     * "07:" and 15 with ":" adds "15:".
     */
    private void updateTm(int iVal, String sSide){
        if (iVal < 10){
            sDateUpdated = sDateUpdated + "0" + String.valueOf(iVal) + sSide;
        }else{
            sDateUpdated = sDateUpdated + String.valueOf(iVal) + sSide;
        }
    }

    /**
     * Reads back the icon, colour, notes, link, public flag and date that GetColour and other
     * screens may have changed, and applies the icon and colour drawables.
     */
    private void latestInfo(){

        strExamNo = ((ExamCountdown) getApplication()).getExamId(); //In case it's being edited

        strIcon = String.valueOf(((ExamCountdown) getApplication()).getIcon());
        strColour = String.valueOf(((ExamCountdown) getApplication()).getColour());
        if (strColour == null){
            strColour = "1";
        }
        strExamResult = ((ExamCountdown) getApplication()).getExamScore();
        strNotes = ((ExamCountdown) getApplication()).getNote();
        strDynLink = ((ExamCountdown) getApplication()).getExamDynLink();
        strPublic = ((ExamCountdown) getApplication()).getExamPublic();
        sStoredDate = ((ExamCountdown) getApplication()).getDate();

        // Builds the drawable name from the first two characters, then "low", then everything from
        // index 1. For example, icon "ab3" gives "ab" + "low" + "b3" = "ablowb3". The icon string
        // needs at least two characters or substring throws.
        String strImageRef = strIcon.substring(0, 2) + "low" +strIcon.substring(1);

        // getIdentifier returns 0 when no drawable has that name, and setBackgroundResource(0)
        // then removes the background.
        iIconVal = getResources().getIdentifier(strImageRef, "drawable", getPackageName());
        iColourVal = getResources().getIdentifier("col_"+strColour, "drawable", getPackageName());

        btnIcon.setBackgroundResource(iIconVal);
        tvIconColour.setBackgroundResource(iColourVal);
    }

    @Override
    protected void onResume(){
        super.onResume();
        // latestInfo must run first because it reloads sStoredDate from the application object,
        // and getVals then parses that date into the fields and button labels.
        latestInfo();
        getVals();
    }

    @Override
    protected void onPause(){
        super.onPause();
    }

    /**
     * Builds sTime as 24-hour "HH:mm". For example, hrs 3 with iAMPM 1 becomes 15 and then "15:05"
     * when mins is 5. An AM hrs of 7 gives "07:". Hour 12 with iAMPM 0 stays "12:" because only
     * hours below 12 are changed in the PM branch.
     */
    private void getTime(){
        if (iAMPM == 1){
            if (hrs < 12){
                hrs += 12;
            }
            sTime = hrs+":";
        }else{
            if (hrs == 0){
                //midnight is a zero
                sTime = "00:";
            }else if (hrs < 10){
                sTime = "0" + hrs +":";
            }else{
                sTime = hrs+":";
            }
        }
        if (mins > 9){
            sTime = sTime + mins;
        }else{
            sTime = sTime +"0"+mins;
        }
        btnTime.setText(sTime);
    }

    /**
     * Writes sStoredDate as "yyyy-MM-dd " with a trailing space for getVals to add the time to,
     * and builds the button text as "dd MonthName yyyy". For example, day 7 and month 3 give
     * "-03-07 " in the stored form and "07 March" in the display form under an English locale.
     */
    private void getDate(){
        sStoredDate = year +"-";
        if (day > 9){
            sDate = ""+day;
        }else{
            sDate = "0"+day;
        }
        if (month > 9){
            sStoredDate = sStoredDate + month + "-" + sDate + " ";
            sDate = sDate + " " + getBigMonth(month) + " " + year;
        }else{
            sStoredDate = sStoredDate +"0"+month+"-"+sDate+" ";
            sDate = sDate + " " + getBigMonth(month) + " " +year;
        }

        btnDate.setText(sDate);
    }

    /**
     * Sets the heading, alert label and all-day label, then parses sStoredDate into the fields. It
     * ends by rebuilding both button texts from those fields.
     */
    private void getVals(){

        int resID = r.getIdentifier("add_exam", "string", "uk.co.telrovo.examcountdown");
        String addExamText = r.getString(resID);
        int resIDa = r.getIdentifier("edit_exam", "string", "uk.co.telrovo.examcountdown");
        String editExamText = r.getString(resIDa);
        int resIDc = r.getIdentifier("all_day", "string", "uk.co.telrovo.examcountdown");
        int resIDd = r.getIdentifier("defaultvalue", "string", "uk.co.telrovo.examcountdown");
        String defaultText = r.getString(resIDd);
        int resIDe = r.getIdentifier("customvalue", "string", "uk.co.telrovo.examcountdown");
        String customText = r.getString(resIDe);
        int resIDf = r.getIdentifier("none", "string", "uk.co.telrovo.examcountdown");
        String noneText = r.getString(resIDf);

        // "default" and "none" get their own labels; any other value, including an empty one, is
        // labelled as custom.
        strAlerts = sharedpr.getString("alertstring", "");

        if(strAlerts.equals("default")){
            bnAlerts.setText(defaultText);
        }else if(strAlerts.equals("none")){
            bnAlerts.setText(noneText);
        }else{
            bnAlerts.setText(customText);
        }

        sAllDay = r.getString(resIDc);

        // For a new exam, sStoredDate is rebuilt from the current year, month and day fields. It
        // therefore keeps the chosen date across resumes while the application's exam id stays
        // null.
        if (strExamNo == null){
            strExamNo = "0";
            getDate();
        }
        if(strExamNo.equals("0")){
            tvExamLabel.setText(addExamText);
        }else{
            tvExamLabel.setText(editExamText);
        }

        // When sTime has not been set yet, new exams get midnight added to the date; the 09:00
        // default below applies only when the stored date is empty.
        if (sStoredDate.length() > 0) {
            if (sTime != null) {
                if (sTime.equals(sAllDay)) {
                    sTime = "00:00";
                    hrs = 0;
                    mins = 0;
                    iAMPM = 0;
                }
            } else {
                sTime = "00:00";
            }
            if (sStoredDate.length() < 12){
                sStoredDate = sStoredDate.substring(0,11) + sTime;
            }
            // Fixed positions in "yyyy-MM-dd HH:mm" are read as follows: year 0–4, month 5–7, day
            // 8–10, hour 11–13 and minute 14–16. The string must have at least 16 characters.
            day = Integer.valueOf(sStoredDate.substring(8, 10)); // Need to be numbers when reading back in
            month = Integer.valueOf(sStoredDate.substring(5, 7));
            year = Integer.valueOf(sStoredDate.substring(0, 4));
            hrs = Integer.valueOf(sStoredDate.substring(11, 13));
            mins = Integer.valueOf(sStoredDate.substring(14, 16));
            // Hours 13–23 set the PM flag, and getTime keeps them unchanged; hour 12 counts as AM
            // but still prints as "12:".
            if (hrs > 12){
                iAMPM = 1;
            }else{
                iAMPM = 0;
            }
        } else {
            sTime = "09:00";
            hrs = 9;
            mins = 0;
            iAMPM = 0;
        }

        getDate();
        getTime();
    }

    /**
     * Saves one exam under userexams/<user>/<examId> and then stamps the icon's last-used time
     * under userdetails/<user>/icons/<icon>/used.
     */
    private void writeNewExam(String Name, String Icon, String Date, String Colour, String Subject, String Score, String Notes, String Public, String DynLnk, String Alrt) {

        firedatabase = DatabaseUtil.getDatabase();

        databaseReference = firedatabase.getReference("userexams");

        String sExamNo = strExamNo;

        // An id of "0" means a new exam. push().getKey() creates a unique child key on the client,
        // and currfrag 1 is stored alongside it.
        if (strExamNo.equals("0")) {
            // New exam: generate a key
            sExamNo = databaseReference.child(sUser).push().getKey();
            sharedpred.putInt("currfrag", 1);
            sharedpred.apply();
        }

        sharedpr = getSharedPreferences(PREFS_NAME, 0);
        // The list year comes from preferences and is "N" when it has never been set.
        String sYear = sharedpr.getString("listyear", "N");

        Exam exam = new Exam(sExamNo, Name, Icon, Date, Colour, Subject, Score, sYear, Notes, Public, DynLnk, Alrt, "");
        Map<String, Object> examValues = exam.toMap();

        Map<String, Object> childUpdates = new HashMap<>();
        // Using the "user/examId" path as one update key replaces the whole exam record at that
        // location.
        childUpdates.put(sUser + "/"+sExamNo, examValues);
        databaseReference.updateChildren(childUpdates);

        Calendar c = Calendar.getInstance();
        // The icon-use time is stamped on the device in local time with seconds.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String formattedDate = df.format(c.getTime());

        databaseReference = firedatabase.getReference("userdetails/"+sUser+"/icons/"+Icon);
        Map<String, Object> childUpdatesa = new HashMap<>();
        childUpdatesa.put("/used", formattedDate);
        databaseReference.updateChildren(childUpdatesa);
    }

    /**
     * month is 1-based, so 1 returns the first full month name in the default locale. A value
     * outside 1–12 can cause an index error.
     */
    public String getBigMonth(int month){
        DateFormatSymbols dfs = new DateFormatSymbols();
        String[] months = dfs.getMonths();

        return months[month - 1];
    }

}
