/*
 * Settings screen backed by the shared preferences file "ExamPreferences". Two switches store "Y"
 * or "N" flags as soon as they change. Buttons close the screen, copy exams from the local
 * ExamDataSource into the Firebase Realtime Database, open user details, and open default alerts,
 * which is only allowed for premium users. The reader `uses` and the writer `editor` point at the
 * same file. `getSettings` must run before `loadOldEvents`, because it loads the user id that
 * decides whether anything is written and where it goes.
 */
package uk.co.telrovo.examcountdown;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Settings extends Activity {

    public static final String PREFS_NAME = "ExamPreferences";
    /**
     * Reader and writer for the same preferences file; writes made through `editor.apply()` show
     * up in later reads through `uses`.
     */
    private SharedPreferences uses;
    private SharedPreferences.Editor editor;

    String sEventYearCheck, sListYearCheck, sSettingsUser;
    String sLogType;

    Switch swListYear, swEventYear;
    Button bnClose, bnImport, bnUserDetails, bnDefaultAlert, bnChangeEmailAddress;

    Resources r;

    private List<Exam> exams;
    Exam exam;
    ExamDataSource datasource;
    private DatabaseReference settingsDBReference;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.settings);

        swListYear = findViewById(R.id.swListYears);
        swEventYear = findViewById(R.id.swViewYears);
        bnClose = findViewById(R.id.bnFinish);
        bnImport = findViewById(R.id.bnImport);
        bnUserDetails = findViewById(R.id.bnUser);
        bnDefaultAlert = findViewById(R.id.bnAlert);
        bnChangeEmailAddress = findViewById(R.id.bnChangeEmail);

        uses = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        editor = getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit();

        // Read only once, here, so a change of account type made while this screen is open does
        // not affect the alert button until the screen is created again.
        sLogType = uses.getString("usertype", "");

        bnChangeEmailAddress.setVisibility(View.GONE);

        r = this.getResources();

        // Runs before the switch listeners are attached, so restoring a checked switch here does
        // not write the flag back.
        getSettings();

        swListYear.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Each toggle is persisted at once with `apply()`, so nothing is lost if the
                // screen is closed without pressing the close button.
                if (isChecked) {
                    editor.putString("listyear", "Y");
                } else {
                    editor.putString("listyear", "N");
                }
                editor.apply();
            }
        });

        swEventYear.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    editor.putString("eventyear", "Y");
                } else {
                    editor.putString("eventyear", "N");
                }
                editor.apply();
            }
        });

        bnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Disabling first stops a second tap from running this again before `finish()`
                // takes effect.
                bnClose.setEnabled(false);
                editor.putInt("currfrag", 1);
                editor.apply();
                finish();

            }
        });

        bnImport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // This button is not re-enabled in this listener, so it stays disabled for the
                // rest of this screen's life.
                bnImport.setEnabled(false);

                // Strings are looked up by resource name at run time; if a name is missing,
                // `getIdentifier` returns 0 and `getString(0)` throws
                // `Resources.NotFoundException`.
                int interfaceID5 = getResources().getIdentifier("ok", "string", "uk.co.telrovo.examcountdown");
                String sOk = getResources().getString(interfaceID5);
                int interfaceID6 = getResources().getIdentifier("import_complete", "string", "uk.co.telrovo.examcountdown");
                String sImportComplete = getResources().getString(interfaceID6);

                // The import runs synchronously on the UI thread. The dialog below is shown
                // afterwards, even when nothing was written because there is no user id.
                loadOldEvents();

                new AlertDialog.Builder(v.getContext())
                        .setTitle(sImportComplete)
                        .setPositiveButton(sOk, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .show();
            }
        });

        bnUserDetails.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                bnUserDetails.setEnabled(false);

                // `startActivity` returns at once, so the button is re-enabled straight away
                // rather than when UserDetails closes.
                Intent getUserDetails = new Intent(Settings.this, UserDetails.class);
                startActivity(getUserDetails);

                bnUserDetails.setEnabled(true);

            }
        });

        int interfaceID7 = r.getIdentifier("defaultvalue", "string", "uk.co.telrovo.examcountdown");
        String defaultvalue = r.getString(interfaceID7);
        int interfaceID8 = r.getIdentifier("alerts", "string", "uk.co.telrovo.examcountdown");
        String alerts = r.getString(interfaceID8);

        // The label is built from two resources joined by a single space.
        bnDefaultAlert.setText(defaultvalue + " " + alerts);

        bnDefaultAlert.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                bnDefaultAlert.setEnabled(false);

                // Only the exact value "premium" opens Alerts. An empty or missing user type falls
                // to the upsell dialog.
                if(sLogType.equals("premium")) {

                    // Stores 1 under "defaultalert" before Alerts starts, so the flag is already
                    // in preferences when that screen reads them.
                    editor.putInt("defaultalert", 1);
                    editor.apply();

                    Intent i = new Intent(Settings.this, Alerts.class);
                    startActivity(i);

                } else {

                    int interfaceID = r.getIdentifier("premium_feature", "string", "uk.co.telrovo.examcountdown");
                    String premium_feature = r.getString(interfaceID);
                    int interfaceID2 = r.getIdentifier("go_premium", "string", "uk.co.telrovo.examcountdown");
                    String go_premium = r.getString(interfaceID2);
                    int interfaceID3 = r.getIdentifier("cancel", "string", "uk.co.telrovo.examcountdown");
                    String cancel = r.getString(interfaceID3);
                    int interfaceID4 = r.getIdentifier("premium_feature_text", "string", "uk.co.telrovo.examcountdown");
                    String premium_feature_text = r.getString(interfaceID4);

                    new AlertDialog.Builder(v.getContext())
                            .setTitle(premium_feature)
                            .setMessage(premium_feature_text)
                            .setPositiveButton(go_premium, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent newScreen = new Intent(Settings.this, PremiumReward.class);
                                    startActivity(newScreen);
                                    // Closing here means backing out of PremiumReward skips this
                                    // screen.
                                    finish();
                                }
                            })
                            .setNegativeButton(cancel, null)
                            .show();

                }

                // Runs right after the dialog or activity is launched, not after the user
                // responds, so the button is disabled only briefly.
                bnDefaultAlert.setEnabled(true);

            }
        });

    }

    /**
     * Sets only the checked state from "Y". An empty or "N" value leaves the switch as it is, so a
     * switch already on stays on even if the stored flag says otherwise.
     */
    private void getSettings() {

        sListYearCheck = uses.getString("listyear", "");
        sEventYearCheck = uses.getString("eventyear", "");
        // `sSettingsUser` stays empty when no user id is stored, and `loadOldEvents` then writes
        // nothing.
        sSettingsUser = uses.getString("userid", "");

        if (sListYearCheck.equals("Y")) {
            swListYear.setChecked(true);
        }

        if (sEventYearCheck.equals("Y")) {
            swEventYear.setChecked(true);
        }

    }

    /**
     * Re-reads preferences when the screen comes back, for example from UserDetails or Alerts.
     * Because the listeners are attached by then, a switch that changes to checked here writes "Y"
     * again.
     */
    public void onResume() {
        super.onResume();
        getSettings();
    }

    /**
     * Copies every local exam to the remote store. Each stored icon number and colour number is
     * treated as a 1-based position in the two lists below, and the picked entries are what get
     * sent.
     */
    public void loadOldEvents() {

        String sNotes, sSubject, sName, sDate, sIcon, sColour;

        datasource = new ExamDataSource(this);
        datasource.open();

        // The data source is opened before the read and closed after the loop. An empty result
        // skips the loop and just closes it.
        exams = datasource.findAll();

        if(exams.size() > 0){

            for (int i = 0; i < exams.size(); i++) {

                exam = exams.get(i);

                sNotes = exam.getNotes();
                sSubject = exam.getSubject();
                sName = exam.getName();
                sDate = exam.getDate();

                // The list is rebuilt for every exam. Position n-1 holds the icon name for stored
                // icon number n, and some names occur more than once, so different numbers can map
                // to the same icon.
                List<String> listIcon = new ArrayList<String>(Arrays.asList("suc_13", "mat_1", "gen_39", "bus_32",
                        "suc_48", "sci_17", "gen_11", "gen_5", "gen_38", "gen_14", "gen_18", "gen_24",
                        "gen_34", "mat_31", "art_9", "gen_3", "art_48", "gen_41", "mat_33", "bus_25",
                        "hum_12", "sci_2", "sci_47", "gen_33", "gen_7", "suc_41", "sci_42", "gen_39",
                        "gen_39", "bus_13", "bus_21", "art_42", "hum_4", "gen_49", "bus_17", "suc_1",
                        "hum_15", "gen_21", "sci_41", "bus_19", "gen_2", "gen_48", "bus_31", "suc_37",
                        "gen_5", "gen_4", "bus_48", "gen_36", "gen_13", "suc_32", "gen_37", "hum_17",
                        "gen_21", "sci_30", "art_39", "bus_47", "suc_17", "gen_1", "art_32", "mat_20",
                        "sci_6", "gen_33", "art_10", "bus_26", "hum_23", "suc_36", "suc_13", "suc_42",
                        "sci_3", "hum_5", "gen_18", "mat_35", "gen_50", "gen_40", "sci_4", "bus_46", "gen_48",
                        "art_28", "bus_11",  "hum_11", "art_11", "gen_2", "bus_22", "gen_26", "gen_10", "hum_9",
                        "gen_6", "art_40", "art_33", "gen_29", "bus_20", "art_29", "bus_43", "sci_26", "sci_39", "art_47",
                        "bus_15", "art_44", "suc_35", "suc_5", "sci_24", "hum_48", "sci_22", "gen_28", "art_20", "sci_29",
                        "bus_4", "bus_10", "gen_38", "mat_48", "sci_1", "mat_41", "bus_36", "gen_12", "gen_12", "mat_21",
                        "bus_43","gen_33", "bus_38", "bus_43", "hum_47", "sci_13", "suc_5", "bus_43", "bus_44", "sci_4",
                        "bus_27", "suc_34", "sci_30", "sci_27", "bus_41", "bus_50", "sci_45", "gen_25", "art_7", "hum_24",
                        "art_12", "art_43", "art_12", "gen_8", "smi_14", "smi_35", "smi_30", "smi_37", "smi_17", "smi_5",
                        "smi_13", "smi_10", "smi_49", "smi_45" ));

                // For example, stored icon "1" gives index 0 and so "f_suc_13". An icon of "0", a
                // number above the list size, or non-numeric text throws
                // `IndexOutOfBoundsException` or `NumberFormatException`, which ends the import.
                sIcon = "f_" + listIcon.get(Integer.valueOf(exam.getIcon()) - 1);

                List<String> listColour = new ArrayList<String>(Arrays.asList("1", "2", "5", "6", "7", "10", "11",
                        "14", "15", "16", "17", "19","22", "24", "25", "26", "28", "30"));

                // Same 1-based mapping: colour "3" gives index 2 and so "5". Out-of-range or
                // non-numeric values throw in the same way as for icons.
                sColour = listColour.get(Integer.valueOf(exam.getColour()) - 1);

                // Without a user id the mapping above still runs for each exam, but nothing is
                // uploaded.
                if(!sSettingsUser.equals("")) {

                    // Imported exams get an empty location, complete "N", empty extra data and the
                    // alert value "default".
                    writeNewExam(sSubject, sIcon, sDate, sColour, sName, "", sNotes, "N", "", "default");

                }

            }

        }

        datasource.close();

    }

    /**
     * Makes two writes: the exam under `userexams/<user>/<key>`, then a last-used timestamp under
     * `userdetails/<user>/icons/<icon>/used`. Both are fire-and-forget, with no completion
     * listener.
     */
    private void writeNewExam(String sSubjectData, String sIconData, String sDateData, String sColourData, String sNameData, String sLocationData, String sNotesData, String sCompleteData, String sExtraData, String sAlertData) {

        settingsDBReference = FirebaseDatabase.getInstance().getReference("userexams");

        // `push().getKey()` creates a new unique child key on the client, so each call adds a new
        // exam instead of overwriting one.
        String key = settingsDBReference.child(sSettingsUser).push().getKey();

        // The eighth constructor argument is always "N" here, and the last one is always empty,
        // whatever the caller passes.
        Exam exam = new Exam(key, sSubjectData, sIconData, sDateData, sColourData, sNameData, sLocationData, "N", sNotesData, sCompleteData, sExtraData, sAlertData, "");

        Map<String, Object> examValues = exam.toMap();

        Map<String, Object> childUpdates = new HashMap<>();
        // The map key is a path relative to "userexams", so `updateChildren` writes the whole exam
        // object at `<user>/<key>`.
        childUpdates.put(sSettingsUser + "/" + key, examValues);

        settingsDBReference.updateChildren(childUpdates);

        Calendar calendar  = Calendar.getInstance();
        // The local time is formatted as "yyyy-MM-dd HH:mm:ss", for example 2 min 5 s past 14:00
        // becomes "…14:02:05".
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String sDate = dateFormat.format(calendar.getTime());

        //Update last use date of new icon
        settingsDBReference = FirebaseDatabase.getInstance().getReference("userdetails/" + sSettingsUser  + "/icons/" +  sIconData );

        Map<String, Object> childUsedUpdates = new HashMap<>();
        // The key starts with a slash but is relative to the icon's reference, so only the "used"
        // child of that icon node is replaced.
        childUsedUpdates.put("/used", sDate);

        settingsDBReference.updateChildren(childUsedUpdates);

    }

}
