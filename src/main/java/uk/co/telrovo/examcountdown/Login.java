/*
 * Runs the app's sign-in screen: once the auth state listener reports a Firebase user, it records
 * the user's access details online, checks which privacy policy they accepted and then opens the
 * terms screen. If no user id is remembered, a signed-in user goes straight on, while a missing
 * user triggers anonymous sign-in when a network is up, or an exit-only dialog when it is not. If
 * a user id is remembered, the flow continues only when the signed-in uid matches it. The steps
 * chain through callbacks: setUserDetails calls writeNewFeedback, which calls getTandCdata, whose
 * listener calls getTandCdata2, whose listener writes the preferences and starts
 * TermsAndConditions. dbReference is shared and repointed by several of these methods, so it
 * always refers to whichever path was set last.
 */
package uk.co.telrovo.examcountdown;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.Window;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

public class Login extends Activity {
    private static int LOGIN_TIME_OUT = 2000;
    public static final String PREFS_NAME = "ExamPreferences";
    private SharedPreferences splogin;
    /**
     * Editor for the same preferences file as splogin; values written through it show up in
     * splogin reads only after apply().
     */
    private SharedPreferences.Editor sped;
    ExamDataSource datasource;

    FirebaseAnalytics fAnalytics;
    FirebaseAuth mAuth;
    private FirebaseDatabase loadfirebasedatabase;
    DatabaseReference dbReference;
    /**
     * Listeners 3 and 4 double as once-only guards: getTandCdata and getTandCdata2 return early
     * while they are non-null, and onStop clears them so the next start can register them again.
     */
    ValueEventListener loginListener1, loginListener2, loginListener3, loginListener4;
    FirebaseAuth.AuthStateListener mAuthListener;
    FirebaseUser user;

    String strPolicyText;
    String strPolNo;
    String usr;
    String strUserPolNo;

    /**
     * Set once the terms screen has been launched, so later database updates to the user record do
     * not launch it again.
     */
    Boolean bVersion;
    String strLoginType;
    String sEmail;
    /**
     * strCurrUser holds the remembered user id; an empty string means no user has been remembered
     * yet.
     */
    String strDiagUser, strCurrUser;

    String strEmail, strOS, strShareName, strShareText, strPhoneId, strVersion, sVersion2, strLang;

    private List<Exam> exams;
    Exam exam;

    private static final String TAG = "DynamicLink";
    private static String VERSION = "2.06";
    String sDate;

    private static final String CHAR_LIST =
            "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890";
    private static final int RANDOM_STRING_LENGTH = 4;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.login);

        fAnalytics = FirebaseAnalytics.getInstance(this);
        mAuth = FirebaseAuth.getInstance();
        loadfirebasedatabase = DatabaseUtil.getDatabase();
        dbReference = loadfirebasedatabase.getReference("userdetails/");
        bVersion = false;

        splogin = getSharedPreferences(PREFS_NAME, 0);
        sped = getSharedPreferences(PREFS_NAME, 0).edit();

        // Marks the app as opened in preferences before any sign-in work starts.
        sped.putInt("opened", 1);
        sped.apply();

        strCurrUser = splogin.getString("userid", "");
        // A user id held by the application object takes precedence over the stored one and is
        // saved so later reads agree.
        if (((ExamCountdown) this.getApplication()).getCurrentUserId() != null) {
            strCurrUser = ((ExamCountdown) this.getApplication()).getCurrentUserId();
            sped.putString("userid", strCurrUser);
            sped.apply();
        }

        getOS();

        getPhoneId();
        // The listener is only built here; it starts receiving events in onStart, and Firebase
        // calls it with the current state as soon as it is added.
        mAuthListener = new FirebaseAuth.AuthStateListener() {
            @Override
            public void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth) {
                user = firebaseAuth.getCurrentUser();
                // With no remembered user, an existing Firebase user proceeds directly, otherwise
                // an anonymous sign-in is attempted.
                if (strCurrUser.equals("")) {
                    if (user != null) {
                        setUserDetails();
                    } else {
                        if (isNetworkAvailable()) {
                            anonSignIn();
                        } else {
                            // Strings are looked up by resource name within the app package rather
                            // than through generated R ids.
                            int resourceID2 = getResources().getIdentifier("login_error_title", "string", "uk.co.telrovo.examcountdown");
                            String strTitle = getResources().getString(resourceID2);

                            int resourceID3 = getResources().getIdentifier("login_error_text", "string", "uk.co.telrovo.examcountdown");
                            String strAction = getResources().getString(resourceID3);

                            int resourceID4 = getResources().getIdentifier("ok", "string", "uk.co.telrovo.examcountdown");
                            String strChoiceOK = getResources().getString(resourceID4);

                            int resourceID5 = getResources().getIdentifier("cancel", "string", "uk.co.telrovo.examcountdown");

                            new AlertDialog.Builder(Login.this)
                                    .setTitle(strTitle)
                                    .setMessage(strAction)
                                    .setPositiveButton(strChoiceOK, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            // The only button ends the whole process, because
                                            // sign-in cannot go ahead without a network.
                                            System.exit(0);
                                        }
                                    })
                                    .show();
                        }

                    }
                } else {
                    if (user != null) {
                        // A different signed-in uid does nothing, leaving the screen waiting for a
                        // matching auth state.
                        if (user.getUid().equals(strCurrUser)) {
                            setUserDetails();
                        }
                    }
                }
            }
        };
    }

    public void onStart() {
        super.onStart();
        // Paired with the removal in onStop, so the listener is active only while the activity is
        // visible.
        mAuth.addAuthStateListener(mAuthListener);
    }

    public void onStop() {
        super.onStop();
        if (mAuthListener != null) {
            mAuth.removeAuthStateListener(mAuthListener);
        }
        if (loginListener1 != null) {
            dbReference.removeEventListener(loginListener1);
        }
        if (loginListener2 != null) {
            dbReference.removeEventListener(loginListener2);
        }

        if (loginListener3 != null) {
            // A fresh reference to the same path is used because dbReference may have been
            // repointed since this listener was added.
            loadfirebasedatabase.getReference("privacypolicy/1").removeEventListener(loginListener3);
            loginListener3 = null;
        }

        if (loginListener4 != null) {
            // Uses the uid in usr at stop time, which is the same uid set when getTandCdata2
            // registered the listener.
            loadfirebasedatabase.getReference("userdetails/" + usr).removeEventListener(loginListener4);
            loginListener4 = null;
        }
    }

    /**
     * This method is used to generate the random number string. It select
     * character one by one randomly from the CHAR_LIST and concatenate them.
     *
     * @return :- Returns the random number string.
     */
    public String generateRandomString() {
        // Used for the diaguser value, which wraps the uid between two of these strings.
        StringBuffer randStr = new StringBuffer();
        for (int i = 0; i < RANDOM_STRING_LENGTH; i++) {
            int number = getRandomNumber();
            char ch = CHAR_LIST.charAt(number);
            randStr.append(ch);
        }
        return randStr.toString();
    }

    /**
     * This method is responsible for generating the random using predefined
     * CHAR_LIST.
     *
     * @return :- int random number
     */
    private int getRandomNumber() {
        int randomInt = 0;
        Random randomGenerator = new Random();
        // nextInt yields 0 to 61 for the 62-character list; every value above 0 is shifted down by
        // one, so 0 and 1 both give index 0 and the highest index returned is 60.
        randomInt = randomGenerator
                .nextInt(CHAR_LIST.length());
        if (randomInt - 1 == -1) {
            return randomInt;
        } else {
            return randomInt - 1;
        }
    }

    /**
     * Registers a persistent listener on the policy node that fires once with the cached or
     * current value and again on every change.
     */
    public void getTandCdata(){  // Read privacy policy.
        if (loginListener3 != null) {  // Added once per login.
            return;
        }
        dbReference = loadfirebasedatabase.getReference("privacypolicy/1");
        dbReference.keepSynced(true);

        // Two-letter language code of the device locale, e.g. "fr", which selects the child
        // "policymessage_fr".
        strLang = java.util.Locale.getDefault().getLanguage();

        loginListener3 = new ValueEventListener() {
            public void onDataChange(DataSnapshot snapshot) {
                // Get policy text for the device language, falling back to English

                strPolNo = snapshot.child("policyno").getValue(String.class);

                if (snapshot.child("policymessage_" + strLang).getValue(String.class) == null) {
                    strPolicyText = snapshot.child("policymessage_en").getValue(String.class);
                } else {
                    strPolicyText = snapshot.child("policymessage_" + strLang).getValue(String.class);
                }

                // The user's record is read only after the current policy number is known, because
                // getTandCdata2 compares against strPolNo.
                getTandCdata2();
            }

            public void onCancelled(DatabaseError error) {
            }
        };
        dbReference.addValueEventListener(loginListener3);
    }


    public void getTandCdata2(){
        if (loginListener4 != null) {  // Added once per login.
            return;
        }
        // usr must already be set by setUserDetails, otherwise this points at "userdetails/null".
        dbReference = loadfirebasedatabase.getReference("userdetails/" + usr);
        dbReference.keepSynced(true);
        loginListener4 = new ValueEventListener() {
            public void onDataChange(DataSnapshot snapshot) {   // manage user from info
                if (snapshot.child("policyno").getValue(String.class) == null){  // Not yet accepted policy
                    strUserPolNo = "0";
                    sped.putInt("tandcvalid", 0);
                }else{
                    strUserPolNo = snapshot.child("policyno").getValue(String.class);
                    // If the policy node lacks a policyno, strPolNo is null, equals returns false
                    // and the terms are marked invalid.
                    if (strUserPolNo.equals(strPolNo)){   // Valid policy
                        sped.putInt("tandcvalid", 1);
                    } else {
                        sped.putInt("tandcvalid", 0);
                    }
                }
                // All the session values are staged on the editor and committed together by the
                // apply below.
                sped.putString("tandcversion", strPolNo);
                ((ExamCountdown) getApplication()).setEmail(sEmail);
                sped.putString("userid", usr);
                sped.putString("usertype", strLoginType);
                sped.putString("email", sEmail);
                sped.putString("version", VERSION);
                sped.putString("refresh", "yes");
                // A diagnostic id is created only once: four random characters, the uid, then four
                // more, e.g. "aB3x" + uid + "Q9kz".
                if (strDiagUser.equals("")){
                    sped.putString("diaguser", generateRandomString() + usr + generateRandomString());
                }
                sped.putInt("adint", 0);
                sped.putInt("currfrag", 1);
                sped.putString("tandctext", strPolicyText);

                sped.apply();

                // The updateDB flag keeps the local exam copy to a single run; later logins skip
                // loadHistorical.
                if (splogin.getInt("updateDB", 0) == 0) {
                    loadHistorical();
                    sped.putInt("updateDB", 1);
                    sped.apply();
                }

                if (! bVersion) {

                    // strVersion is the version saved by the previous login, read before this
                    // listener overwrote it. Equal to VERSION gives goto type 1, a saved version
                    // beginning with "2" gives type 2, anything else gives type 3 with the use
                    // count reset to 1.
                    if (VERSION.equals(strVersion)) {
                        int uses = splogin.getInt("uses", 0) + 1;
                        sped.putInt("uses", uses);
                        sped.putInt("tandcgototype", 1);
                        sped.apply();
                    } else {
                        // sVersion2 carries a trailing space so substring(0, 1) works even when no
                        // version was stored; an empty saved version becomes " " and falls to type
                        // 3.
                        if (sVersion2.substring(0, 1).equals("2")) {
                            int uses = splogin.getInt("uses", 0) + 1;
                            sped.putInt("uses", uses);
                            sped.putInt("tandcgototype", 2);
                            sped.apply();
                        } else {
                            sped.putInt("uses", 1);
                            sped.putInt("tandcgototype", 3);
                            sped.apply();

                        }
                    }

                    Intent refreshLogin = new Intent(Login.this, TermsAndConditions.class);
                    startActivity(refreshLogin);
                    // The login screen is closed so back navigation does not return to it;
                    // bVersion stops a later data change from repeating this.
                    finish();
                    bVersion = true;
                }
            }

            public void onCancelled(DatabaseError error) {
            }
        };
        dbReference.addValueEventListener(loginListener4);
    }

    /**
     * Builds a string such as "android : <release> : <CODE_NAME> : sdk=<level>" by finding the
     * VERSION_CODES constant whose value equals the running SDK level.
     */
    public void getOS() {
        String OS = "android : " + Build.VERSION.RELEASE;

        Field[] fields = Build.VERSION_CODES.class.getFields();
        for (Field field : fields) {
            String fieldName = field.getName();
            int fieldValue = -1;

            try {
                // The constants are static, so the object passed to getInt is ignored; a field
                // that cannot be read keeps -1 and never matches.
                fieldValue = field.getInt(new Object());
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }

            if (fieldValue == Build.VERSION.SDK_INT) {
                OS += " : " + fieldName + " : ";
                OS += "sdk=" + fieldValue;
            }
        }

        strOS = OS;
    }

    /**
     * Runs once per install, gated by the updateDB preference in getTandCdata2.
     */
    public void loadHistorical() { // Copies locally stored exams to the online database

            datasource = new ExamDataSource(this);
            datasource.open();
            exams = datasource.findAll();

            if (exams.size() > 0) {
                for (int intCount = 0; intCount < exams.size(); intCount++) {
                    exam = exams.get(intCount);
                    String strNotes = exam.getNotes();
                    String strSubject = exam.getSubject();

                    String strDate = exam.getDate();
                    String strName = exam.getName();

                    List<String> iconList = new ArrayList<String>(Arrays.asList("suc_13", "mat_1", "gen_39", "bus_32", "suc_48", "sci_17", "gen_11", "gen_5",
                            "gen_38", "gen_14", "gen_18", "gen_24", "gen_34","mat_31", "art_9", "gen_3", "art_48", "gen_41","mat_33","bus_25",
                            "hum_12", "sci_2", "sci_47", "gen_33", "gen_7", "suc_41", "sci_42", "gen_39", "gen_39", "bus_13",
                            "bus_21", "art_42", "hum_4", "gen_49", "bus_17", "suc_1", "hum_15", "gen_21",
                            "sci_41", "bus_19", "gen_2", "gen_48", "bus_31", "suc_37", "gen_5", "gen_4", "bus_48",
                            "gen_36", "gen_13", "suc_32", "gen_37", "hum_17", "gen_21", "sci_30", "art_39",
                            "bus_47", "suc_17", "gen_1", "art_32", "mat_20", "sci_6", "gen_33", "art_10", "bus_26",
                            "hum_23", "suc_36", "suc_13", "suc_42", "sci_3", "hum_5", "gen_18", "mat_35", "gen_50",
                            "gen_40", "sci_4", "bus_46", "gen_48", "art_28", "bus_11", "hum_11", "art_11", "gen_2",
                            "bus_22", "gen_26", "gen_10", "hum_9", "gen_6", "art_40", "art_33", "gen_29", "bus_20",
                            "art_29", "bus_43", "sci_26", "sci_39", "art_47", "bus_15", "art_44", "suc_35", "suc_5",
                            "sci_24", "hum_48", "sci_22", "gen_28", "art_20", "sci_29", "bus_4", "bus_10", "gen_38",
                            "mat_48", "sci_1", "mat_41", "bus_36", "gen_12", "gen_12", "mat_21", "bus_43", "gen_33",
                            "bus_38", "bus_43", "hum_47", "sci_13", "suc_5", "bus_43", "bus_44", "sci_4", "bus_27",
                            "suc_34", "sci_30", "sci_27", "bus_41", "bus_50", "sci_45", "gen_25", "art_7", "hum_24",
                            "art_12", "art_43", "art_12", "gen_8", "smi_14","smi_35","smi_30","smi_37","smi_17","smi_5",
                            "smi_13","smi_10","smi_49","smi_45"));

                    List<String> colourList = new ArrayList<String>(Arrays.asList("1","2","5","6","7","10","11",
                            "14","15","16","17","19","22","24","25","26","28","30"));

                    // Stored icon and colour values are 1-based positions in these lists, e.g.
                    // icon "2" gives index 1, "mat_1", saved as "f_mat_1", and colour "3" gives
                    // "5".
                    String strIconText = "f_" + iconList.get(Integer.valueOf(exam.getIcon()) -1);
                    String strColour = colourList.get(Integer.valueOf(exam.getColour()) -1);

                    // Exams are pushed online only when a Firebase user is present; otherwise the
                    // loop converts them without writing anything.
                    if (user != null) {  // Chance user is not yet connected
                        writeNewExam(strSubject, strIconText, strDate, strColour, strName, "", strNotes, "N", "", "default");
                    }
                }
            }
            datasource.close();
        }

    /**
     * dbReference must point at "userdetails/<uid>" when this runs, which setUserDetails arranges
     * just before calling it.
     */
    private void writeNewFeedback() { // Record last access details for the user.
        getOS();
        Map<String, Object> feedbackMap = new HashMap<>();

        final Calendar c = Calendar.getInstance();

        int intYear = c.get(Calendar.YEAR);
        int intMonth = c.get(Calendar.MONTH) + 1;
        int intDay = c.get(Calendar.DAY_OF_MONTH);
        // Calendar.HOUR runs 0 to 11, so 12 is added for PM to get a 24-hour value, e.g. 3 PM
        // becomes 15.
        int intHour = c.get(Calendar.HOUR);
        int intMin = c.get(Calendar.MINUTE);
        int intSec = c.get(Calendar.SECOND);
        int intAmPm = c.get(Calendar.AM_PM);

        if (intAmPm == 1) { //  AM PM time  (1 = PM)
            intHour = intHour + 12;
        }

        // Produces "yyyy-MM-dd HH:mm:ss" by appending each part zero-padded with its following
        // separator.
        sDate = String.valueOf(intYear) + "-";
        updateTime(intMonth, "-");
        updateTime(intDay, " ");
        updateTime(intHour, ":");
        updateTime(intMin, ":");
        updateTime(intSec, "");

        dbReference.child("lastaccess").setValue(sDate);
        dbReference.child("usertype").setValue(strLoginType);
        dbReference.child("os").setValue(strOS);
        dbReference.child("version").setValue(VERSION);
        dbReference.child("did").setValue(strPhoneId);

        // Policy checking starts only after the access details have been queued for writing.
        getTandCdata();
    }

    private void updateTime(int intTime, String strDel) {
        // Pads single digits, e.g. 5 with ":" appends "05:", while 12 appends "12:".
        if (intTime < 10) {
            sDate = sDate + "0" + String.valueOf(intTime) + strDel;
        } else {
            sDate = sDate + String.valueOf(intTime) + strDel;
        }
    }

    private void anonSignIn() {
        if (isNetworkAvailable()) {
            mAuth.signInAnonymously().addOnCompleteListener(this,
                    new OnCompleteListener<AuthResult>() {
                        @Override
                        public void onComplete(@NonNull Task<AuthResult> task) {
                            // Both outcomes call setUserDetails, which does nothing unless the
                            // user field already holds a signed-in user.
                            if (!task.isSuccessful()) {
                                setUserDetails();
                            }
                            else
                            {
                                setUserDetails();
                            }
                        }
                    });
        }
    }

    private void getPhoneId(){
        strPhoneId = android.provider.Settings.Secure.getString(this.getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID);
    }

    /**
     * Entry point of the login chain, reached from the auth listener or from anonymous sign-in.
     */
    public void setUserDetails(){
        if (user != null) {
            splogin = getSharedPreferences(PREFS_NAME, 0);
            sped = getSharedPreferences(PREFS_NAME, 0).edit();

            // Re-reads the remembered user id, again letting the application object's value
            // override and replace the stored one.
            strCurrUser = splogin.getString("userid", "");
            if (((ExamCountdown) this.getApplication()).getCurrentUserId() != null) {
                strCurrUser = ((ExamCountdown) this.getApplication()).getCurrentUserId();
                sped.putString("userid", strCurrUser);
                sped.apply();
            }

            usr = user.getUid();
            sEmail = user.getEmail();
            // An account with a non-empty email counts as "premium"; a null or empty email, as
            // with anonymous sign-in, counts as "free".
            if (sEmail != null) {
                if (sEmail.length() > 0) {
                    strLoginType = "premium";
                } else {
                    strLoginType = "free";
                }
            } else {
                strLoginType = "free";
            }

            splogin = getSharedPreferences(PREFS_NAME, 0);

            // Captures the version saved by the previous login before getTandCdata2 overwrites it
            // with VERSION.
            strVersion = splogin.getString("version", "");
            strDiagUser = splogin.getString("diaguser", "");
            sVersion2 = strVersion + " ";
            if (usr != null) {
                dbReference = loadfirebasedatabase.getReference("userdetails/" + usr);
                writeNewFeedback();
            }
        }
    }
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // Returns false when there is no active network or when it is present but not connected.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    private void writeNewExam(String strSubject, String strIcon,
                              String strDate, String strColour, String strSubject2,
                              String strScore, String strNotes, String strPublic, String strDynLink, String strAlerts) {

        dbReference = loadfirebasedatabase.getReference("userexams");
        // push() creates a new unique key locally under the user's exam list; no data is written
        // until updateChildren runs.
        String strKey = dbReference.child(user.getUid()).push().getKey();

        Exam exam = new Exam(strKey, strSubject, strIcon, strDate, strColour, strSubject2, strScore, "N", strNotes, strPublic, strDynLink, strAlerts, "");
        Map<String, Object> postValues = exam.toMap();

        Map<String, Object> childUpdates = new HashMap<>();
        // The update uses the path "<uid>/<key>" relative to userexams, so only that one exam
        // entry is written.
        childUpdates.put(user.getUid()+'/'+ strKey, postValues);
        dbReference.updateChildren(childUpdates);

        // Update icon last used

        final Calendar c = Calendar.getInstance();
        // HH gives 24-hour time, matching the format built by hand in writeNewFeedback.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String formattedDate = df.format(c.getTime());

        // Records when this icon was last used under the user's details; dbReference is left
        // pointing at this icon path afterwards.
        dbReference = loadfirebasedatabase.getReference("userdetails/" + user.getUid() + "/icons/"+ strIcon);

        Map<String, Object> childUpdate2s = new HashMap<>();
        childUpdate2s.put("/used", formattedDate);
        dbReference.updateChildren(childUpdate2s);

    }

    private void getListening() {
    }
}
