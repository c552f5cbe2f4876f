/*
 * Shows one exam's details screen: a live countdown to the exam or count since it, plus buttons to
 * share, delete, edit, follow, open notes and go premium. onCreate copies the exam from intent
 * extras into the ExamCountdown application object, or reads the id, public flag and link back
 * from it when no id is passed. getLatest then fills the views from that object and parses the
 * exam date into the examday..examminute fields. A Runnable posted to mHandler picks the target
 * date every 100 ms and hands it to daysBetweenDates, which writes the year, day, hour, minute and
 * second views. The ExamPreferences file carries the user id and type, the "eventyear" repeat
 * flag, "currfrag" and the "iShareName" flag that links newShare with onResume, and Firebase holds
 * the followers and the short share link.
 */
package uk.co.telrovo.examcountdown;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.percent.PercentLayoutHelper;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.dynamiclinks.DynamicLink;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.ShortDynamicLink;

import java.io.File;
import java.io.FileOutputStream;
import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class ExamDetails extends Activity {
    Button btnCancel, bnEdit;
    TextView tvMain, tvDiffYrs, tvYLabel, tvDiffDys, tvDiffHrs, tvDiffMins, tvDiffSecs;
    TextView tvSName, tvPName, tvPDate, tvEditLabel, tvFoot;
    ImageView ivImage;
    String paperName, paperDate, strIconNo, strColourNo, subName, sExamNo, extr, sRepeatEvent, sScore;
    String strAMPM, strHour, sEvHYear, sNotes;
    /**
     * examday..examminute hold the exam date as parsed by getLatest and must be set before the
     * countdown runnable's first tick reads them.
     */
    int iColourValue, iIconValue, examday, exammonth, examyear;
    /**
     * iYears..iSeconds hold the last computed difference; iFuture is 0 while the exam is ahead and
     * 1 once it has passed, and it chooses the until/since and future/past labels.
     */
    int examhour, examminute, iDays, iHours, iMinutes, iYears, iSeconds, iFuture;
    String sMinutes, sDays, sHours, sYears, sSeconds;

    private Handler mHandler = new Handler();
    /**
     * Delay in milliseconds between countdown ticks, so the display refreshes ten times a second.
     */
    private final int REFRESH_RATE = 100;

    /**
     * Millisecond units, with DAY equal to 86,400,000; daysBetweenDates divides by SECOND once and
     * then works in whole seconds with its own literals.
     */
    public static final int SECOND = 1000;
    public static final long MINUTE = SECOND*60;
    public static final long HOUR = MINUTE*60;
    public static final long DAY = HOUR*24;

    /**
     * sp reads and sped writes the same ExamPreferences file, and every write here goes through
     * apply, which returns before the write reaches disk.
     */
    private SharedPreferences sp;
    private SharedPreferences.Editor sped;
    public static final String PREFS_NAME = "ExamPreferences";

    String strUntil, strSince, strFuture, strPast, sShareMessage, sPublic;
    FileOutputStream fos;
    String strUser, strLogin, sDynamic, sAlerts;
    Uri dynamicLinkUri;
    File myPath;

    TextView tvFollow;
    Button bnFollow, bnDelete, bnShare, btnPrem, bnNotes;
    String strFollowerPlural, strFollowerSingle, strMessage;
    Resources r;
    /**
     * Kept as a field so onStop can detach it from databasereference.
     */
    ValueEventListener detailListener;

    /**
     * Reassigned by the follower query, the delete action and newShare, so it points at whichever
     * path was used last.
     */
    private DatabaseReference databasereference;
    private FirebaseDatabase detailsfiredatabase;

    AdView mAdView;
    AdRequest adRequest;
    View vw;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.exam_details);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Only the presence of an "examid" extra decides which source the exam comes from.
        Bundle extras= getIntent().getExtras();
        tvEditLabel=(TextView) findViewById(R.id.tvExamLabel);
        tvFoot = (TextView) findViewById(R.id.tvBottom);

        mAdView = (AdView) findViewById(R.id.adView3);
        adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        detailsfiredatabase = DatabaseUtil.getDatabase();
        // With an id, the extras are the source and are pushed into the application object so
        // getLatest and later screens read the same values; without one, only the id, public flag
        // and link are read back from that object.
        if (extras.getString("examid")!=null) {
            // Get the values that were passed through
            sExamNo=extras.getString("examid");
            paperName=extras.getString("examname");
            paperDate=extras.getString("examdate");
            subName=extras.getString("examsubject");
            strColourNo=extras.getString("examcolour");
            strIconNo=extras.getString("examicon");
            sRepeatEvent=extras.getString("examrepeat");
            sScore=extras.getString("examscore");
            sNotes=extras.getString("examnotes");
            // Concatenating "" turns a missing extra into the text "null" rather than null, so the
            // equals calls on these strings never throw; a missing link is empty, meaning none is
            // stored yet.
            sPublic=extras.getString("exampublic") + "";
            sDynamic=extras.getString("examdynlink", "");
            sAlerts=extras.getString("examalert") + "";

            ((ExamCountdown) this.getApplication()).setExamId(sExamNo);
            ((ExamCountdown) this.getApplication()).setIcon(strIconNo);
            ((ExamCountdown) this.getApplication()).setColour(Integer.valueOf(strColourNo));
            ((ExamCountdown) this.getApplication()).setDate(paperDate);
            ((ExamCountdown) this.getApplication()).setName(paperName);
            ((ExamCountdown) this.getApplication()).setSubName(subName);
            ((ExamCountdown) this.getApplication()).setNote(sNotes);
            ((ExamCountdown) this.getApplication()).setExamScore(sScore);
            ((ExamCountdown) this.getApplication()).setExamPublic(sPublic);
            ((ExamCountdown) this.getApplication()).setExamDynLink(sDynamic);
            ((ExamCountdown) this.getApplication()).setAlerts(sAlerts);
        } else {
            sExamNo = ((ExamCountdown) this.getApplication()).getExamId();
            sPublic = ((ExamCountdown) this.getApplication()).getExamPublic();
            sDynamic = ((ExamCountdown) this.getApplication()).getExamDynLink();
        }

        // currfrag is reset to 0 on opening and set to 1 by Cancel and by a confirmed delete, so
        // the value in preferences records how this screen was left.
        sp = getSharedPreferences(PREFS_NAME, 0);
        sped = getSharedPreferences(PREFS_NAME, 0).edit();
        sped.putInt("currfrag",0);
        sped.apply();

        // Both default to empty; a usertype of "free" keeps the ad banner, footer and premium
        // button visible and hides the edit button for public exams.
        strUser = sp.getString("userid", "");
        strLogin = sp.getString("usertype", "");

        tvDiffYrs = (TextView) findViewById(R.id.tvDiffYears);
        tvDiffDys = (TextView) findViewById(R.id.tvDiffDays);
        tvDiffHrs = (TextView) findViewById(R.id.tvDiffHours);
        tvDiffMins = (TextView) findViewById(R.id.tvDiffMinutes);
        tvDiffSecs = (TextView) findViewById(R.id.tvDiffSeconds);
        tvYLabel = (TextView) findViewById(R.id.tvLabelYears);

        r = getResources();
        // Label strings are looked up by name in this package at runtime; daysBetweenDates picks
        // the since/until and future/past pairs by iFuture.
        int since =r.getIdentifier("since", "string", "uk.co.telrovo.examcountdown"); // Today is Since
        strSince  = r.getString(since);
        int until =r.getIdentifier("until", "string", "uk.co.telrovo.examcountdown"); // Today is Until
        strUntil  = r.getString(until);
        int future =r.getIdentifier("future_event", "string", "uk.co.telrovo.examcountdown"); // Future
        strFuture  = r.getString(future);
        int past =r.getIdentifier("past_event", "string", "uk.co.telrovo.examcountdown"); // Past
        strPast  = r.getString(past);
        btnPrem = (Button) findViewById(R.id.bnPrem);
        tvFollow = (TextView) findViewById(R.id.tvMenuNumFollower);
        bnFollow = (Button) findViewById(R.id.bnMenuFollower);

        int follow =r.getIdentifier("follower", "string", "uk.co.telrovo.examcountdown"); // follower
        strFollowerSingle = r.getString(follow);
        int follows =r.getIdentifier("followers", "string", "uk.co.telrovo.examcountdown"); // followers
        strFollowerPlural = r.getString(follows);

        // Find Followers
        databasereference = detailsfiredatabase.getReference("pubexams/" + sExamNo);
        // Counts the direct children under pubexams/<exam id>, one per follower, and shows the
        // number; a path with no data yields 0. A cancelled read leaves the view unchanged.
        detailListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot messageSnapshot) {
                int iFollowers = 0;
                for (DataSnapshot postSnapshot: messageSnapshot.getChildren()) {
                    iFollowers += 1;
                }
                String strNumFollower = String.valueOf(iFollowers);
                tvFollow.setText(strNumFollower);
            }
            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        };
        // A single read rather than a live listener, so the count stays fixed until the screen is
        // created again.
        databasereference.addListenerForSingleValueEvent(detailListener);

        // Overlaying colours for Premium button
        int iGoodbyeAds = getResources().getIdentifier("goodbye_ads", "string", "uk.co.telrovo.examcountdown");
        int iGoPremium = getResources().getIdentifier("go_premium", "string", "uk.co.telrovo.examcountdown");
        String sGoodbyeAds = getResources().getString(iGoodbyeAds);
        String sGoPrem = getResources().getString(iGoPremium);
        // Span ends are exclusive: white covers the first text, index iLen is the joining space,
        // and amber runs from iLen+1 to the end. With a 6-character first text and a 7-character
        // second, white spans 0–6 and amber 7–14.
        int iLen = sGoodbyeAds.length();
        int iPrem = sGoPrem.length();
        SpannableString ssBuilder = new SpannableString(sGoodbyeAds + " " + sGoPrem);
        ForegroundColorSpan fcsWhite = new ForegroundColorSpan(Color.WHITE);
        ForegroundColorSpan fcsAmber = new ForegroundColorSpan(getResources().getColor(R.color.amber));
        ssBuilder.setSpan(fcsWhite, 0, iLen, 0);
        ssBuilder.setSpan(fcsAmber, iLen + 1, iLen + iPrem + 1, 0);
        btnPrem.setText(ssBuilder, TextView.BufferType.SPANNABLE);
        btnPrem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent premium = new Intent(ExamDetails.this, PremiumReward.class);
                startActivity(premium);
            }
        });


        // Deleting needs a confirming tap; the cancel button only dismisses the dialog.
        bnDelete = (Button) findViewById(R.id.bnMenuDelete);
        bnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {

                // Identify confirmation messages and create dialogues
                int iAreYouSure = r.getIdentifier("are_you_sure", "string", "uk.co.telrovo.examcountdown");
                String sAreYouSure = r.getString(iAreYouSure);
                int iOkay = r.getIdentifier("ok", "string", "uk.co.telrovo.examcountdown");
                String sOkay = r.getString(iOkay);
                int iCancel = r.getIdentifier("cancel", "string", "uk.co.telrovo.examcountdown");
                String sCancel = r.getString(iCancel);
                int iDeleteName = r.getIdentifier("delete_name", "string", "uk.co.telrovo.examcountdown");
                String sDeleteName = r.getString(iDeleteName);

                new AlertDialog.Builder(v.getContext())
                        .setTitle(sDeleteName)
                        .setMessage(sAreYouSure)
                        .setPositiveButton(sOkay, new DialogInterface.OnClickListener() {
                            // Removes the exam from the user's list and the user's entry from the
                            // exam's pubexams node, then closes the screen with currfrag set to 1.
                            // The removals are not awaited, so finish runs before the server
                            // answers.
                            public void onClick(DialogInterface dialog, int id) {

                                // Remove exam from firebase
                                databasereference = detailsfiredatabase.getReference("userexams/" + strUser);
                                databasereference.child(sExamNo).removeValue();

                                databasereference = FirebaseDatabase.getInstance().getReference("pubexams/" + sExamNo);
                                databasereference.child(strUser).removeValue();

                                sped.putInt("currfrag",1);
                                sped.apply();
                                finish();
                            }
                        })
                        .setNegativeButton(sCancel, null)
                        .show();

            }
        });

        bnShare = (Button) findViewById(R.id.bnMenuShare);
        bnShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                newShare();
            }
        });

        // The button is disabled and re-enabled inside the same click, and startActivity returns
        // at once, so this only blocks clicks while the handler itself runs.
        bnFollow.setOnClickListener(new View.OnClickListener() {
            @Override
                    public void onClick(final View vw) {
                bnFollow.setEnabled(false);

                // Only the exact value "N" opens the follower list; any other value, including the
                // text "null" from a missing extra, takes the video branch.
                if (sPublic.equals("N")) {
                    Intent follow = new Intent(ExamDetails.this, FollowersOfExam.class);
                    startActivity(follow);

                    // Store the exam id in shared preferences:
                    sped.putString("examid", sExamNo);
                    sped.apply();

                } else {
                    // Public exams open a video link instead:
                    Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
                            Uri.parse("http://www.youtube.com/watch?v=2Oa0XRYuSfk"));
                    startActivity(intent);
                }
                bnFollow.setEnabled(true);
            }
        });

        bnNotes = (Button) findViewById(R.id.bnMenuNotes);
        bnNotes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sets the "myexam" preference to "Y" before ExamNotes starts, so that screen can
                // read it on creation.
                bnNotes.setEnabled(false);
                Intent exnotes = new Intent(ExamDetails.this, ExamNotes.class);
                // MY EXAM
                sped.putString("myexam", "Y");
                sped.apply();

                startActivity(exnotes);
                bnNotes.setEnabled(true);
            }
        });

        btnCancel = (Button) findViewById(R.id.bnCanc);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sped.putInt("currfrag",1);
                sped.apply();
                finish();
            }
        });

        // find visual components
        tvMain=(TextView)findViewById(R.id.tvExamMain);
        tvSName=(TextView)findViewById(R.id.tvSubjectName);
        tvPName=(TextView)findViewById(R.id.tvPaperName);
        ivImage=(ImageView)findViewById(R.id.ivIconNo);
        tvPDate=(TextView)findViewById(R.id.tvPaperDate);

        // Runs before the countdown is posted, so the first tick already sees the parsed date
        // fields and sEvHYear.
        getLatest();

        // Edit Exam Detail Button
        bnEdit = (Button) findViewById(R.id.bnEditExam);
        // A free user cannot edit a public exam; INVISIBLE hides the button but keeps its space in
        // the layout.
        if (sPublic.equals("Y") && (strLogin.equals("free"))) bnEdit.setVisibility(View.INVISIBLE);

        bnEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent addexam = new Intent(ExamDetails.this, AddExam.class);

                // Public exams open ExamResult with no extras; the rest open AddExam carrying the
                // subject, date, id, colour and icon.
                if (sPublic.equals("Y")) {
                    addexam = new Intent(ExamDetails.this, ExamResult.class);

                } else {
                    addexam.putExtra("subjectid", subName);
                    addexam.putExtra("examdate", paperDate);
                    addexam.putExtra("examid", sExamNo);

                    addexam.putExtra("examcolour", strColourNo);
                    addexam.putExtra("examicon", strIconNo);

                }
                startActivity(addexam);
            }
        });

        // Calculate time on the main thread
        mHandler.post(new Runnable() {
            // Each tick picks the target date, either the real exam or its nearest anniversary,
            // and passes it with the year count to daysBetweenDates.
            public void run() {
                // Get values for today
                Calendar cal = Calendar.getInstance();
                int cal_year = cal.get(Calendar.YEAR);
                int cal_month = cal.get(Calendar.MONTH) + 1;
                int cal_day = cal.get(Calendar.DATE);

                // Calendar.HOUR runs 0–11, so adding 12 for PM rebuilds the 24-hour value: 3 pm
                // gives HOUR 3 and AM_PM 1, hence 15.
                int cal_hour = cal.get(Calendar.HOUR);
                int cal_minute = cal.get(Calendar.MINUTE);
                int cal_second = cal.get(Calendar.SECOND);
                int iAMPM = cal.get(Calendar.AM_PM);

                if (iAMPM == 1) cal_hour += 12;
                // Built from whole fields, so milliseconds are dropped and the later difference is
                // in whole seconds.
                GregorianCalendar gc = new GregorianCalendar(cal_year, cal_month -1, cal_day, cal_hour, cal_minute, cal_second);
                GregorianCalendar gExam;

                // Dates are compared as yyyyMM and times as ddHHmm
                long iExamDate = (examyear * 100) + (exammonth*1);
                long iExamTime = (examday*10000) + (examhour*100) + examminute;

                long iCurrDate = (cal_year * 100) + (cal_month*1);
                int  iCurrTime = (cal_day*10000) + (cal_hour*100) + cal_minute;
                // Starts as the year gap, negative while the exam year is ahead, and is shifted by
                // one below when the anniversary falls in a different year from today.
                int iAdjustYears = cal_year - examyear;
                // Future when the exam's yyyyMM is later, or the month is the same and its ddHHmm
                // is not earlier. With the exam at 2026-06-15 09:30 and now 2024-03-10 12:00,
                // 202606 > 202403, so iFuture is 0.
                if (iExamDate > iCurrDate || (iExamDate == iCurrDate && iExamTime >= iCurrTime)) {
                    iFuture = 0;
                    // For a yearly repeat the target is the next anniversary, found by comparing
                    // MMddHHmm. Continuing the example, 6150930 > 3101200, so the target is
                    // 2024-06-15 09:30 and the year count stays 2024 − 2026 = −2.
                    if ((exammonth*1000000) + (examday*10000) + (examhour*100) + examminute > (cal_month*1000000) + iCurrTime) {
                        // Month and time still ahead - current year
                        gExam = new GregorianCalendar(cal_year, exammonth -1, examday, examhour, examminute, 0);
                    } else {
                        // The anniversary has passed this year, so the next one is a year later.
                        // An exam at 2026-02-01 seen on 2024-03-10 targets 2025-02-01 and the
                        // count goes from −2 to −1.
                        gExam = new GregorianCalendar(cal_year+1, exammonth -1, examday, examhour, examminute, 0);
                        iAdjustYears++;
                    }

                } else {
                    // Past exam: with the exam at 2020-06-15 09:30 and now 2024-03-10 12:00, this
                    // year's anniversary is still ahead, so the last one was 2023-06-15 and the
                    // count becomes 4 − 1 = 3.
                    iFuture = 1;
                    if ((exammonth*1000000) + (examday*10000) + (examhour*100) + examminute > (cal_month*1000000) + iCurrTime) {
                        gExam = new GregorianCalendar(cal_year-1, exammonth -1, examday, examhour, examminute, 0);
                        iAdjustYears--;
                    } else {
                        // Month and time already passed this year, so use this year
                        gExam = new GregorianCalendar(cal_year, exammonth -1, examday, examhour, examminute, 0);
                    }
                }

                // Without a yearly repeat (empty or "N") all of the above is replaced by the real
                // exam date and a year count of 0; getLatest hides the year fields in the same
                // case. sEvHYear is set by getLatest, which runs before the first tick.
                if (sEvHYear.equals("") || sEvHYear.equals("N")) {
                    gExam = new GregorianCalendar(examyear, exammonth -1, examday, examhour, examminute, 0);
                    iAdjustYears=0;
                }
                // gExam minus now is positive before the target and negative after it.
                daysBetweenDates(gExam, gc, iAdjustYears);

                // Every run is posted to mHandler, which was created with the activity on the main
                // thread, and repeats every REFRESH_RATE ms until the screen is destroyed.
                mHandler.postDelayed(this, REFRESH_RATE);
            }
        }
        );

    }

    /**
     * Refreshes everything read from the application object and preferences: ad visibility, the
     * repeat flag, colour, icon, names and the parsed exam date. Runs from onCreate and again from
     * every onResume.
     */
    public void getLatest() {

        if (!strLogin.equals("free")) {
            mAdView.setVisibility(View.GONE);
            tvFoot.setVisibility(View.GONE);
            btnPrem.setVisibility(View.GONE);
        }

        // eventyear empty or "N" means no yearly repeat: the year views are hidden here, and the
        // countdown runnable then uses the real exam date with a year count of 0.
        sp = getSharedPreferences(PREFS_NAME, 0);
        sEvHYear = sp.getString("eventyear", "");

        if (sEvHYear.equals("") || sEvHYear.equals("N")) {
            tvDiffYrs.setVisibility(View.GONE);
            tvYLabel.setVisibility(View.GONE);

        }

        paperName = ((ExamCountdown) getApplication()).getName();// Name of Exam
        subName = ((ExamCountdown) getApplication()).getSubName();// Name of Subject
        // The colour is stored as an int and turned back into text to build the drawable name
        // "col_<n>".
        strColourNo = ((ExamCountdown) getApplication()).getColour() + "";// Colour of Column
        strIconNo = ((ExamCountdown) getApplication()).getIcon();// Icon of Exam
        // The name is the first two characters, then "low", then everything from index 1, so the
        // stored icon name needs at least two characters or substring throws.
        String sIconLow = strIconNo.substring(0, 2) + "low" + strIconNo.substring(1);

        paperDate = ((ExamCountdown) getApplication()).getDate();

        // Now set up details:
        iColourValue = getResources().getIdentifier("col_" + strColourNo, "drawable", getPackageName());
        // getIdentifier returns 0 when no drawable has the name, and a 0 resource removes the
        // background.
        tvMain.setBackgroundResource(iColourValue); // Background colour of the main view
        // Place icon image next to exam label
        iIconValue = getResources().getIdentifier(sIconLow, "drawable", getPackageName());

        // The icon goes in as the ImageView's background, not its image content.
        ivImage.setBackgroundResource(iIconValue); // Place icon behind imageview

        tvSName.setText(subName);
        tvPName.setText(paperName);

        // Fixed positions require "yyyy-MM-dd HH:mm" at the start of the date: "2024-06-15 09:30"
        // gives day 15, month 6, year 2024, hour 9 and minute 30. A shorter or differently
        // laid-out string throws.
        examday = Integer.valueOf(paperDate.substring(8, 10));
        exammonth=Integer.valueOf(paperDate.substring(5, 7));
        examyear = Integer.valueOf(paperDate.substring(0, 4));

        examhour = Integer.valueOf(paperDate.substring(11, 13));
        examminute = Integer.valueOf(paperDate.substring(14, 16));

        // Builds a padded 12-hour value: 14 gives "pm" and "02", 9 gives "am" and "09", and both 0
        // and 12 give "00", which daysBetweenDates shows as 12.
        strAMPM = "am";
        if (examhour >= 12) {
            strAMPM = "pm";
            strHour = String.valueOf(examhour - 12);
        } else {
            strHour = String.valueOf(examhour);
        }

        if (strHour.length() == 1) {
            if (strHour.equals("0")) {
                strHour = "00";
            } else {
                strHour = "0" + strHour;
            }
        }

    }

    /**
     * Splits gc1 minus gc2 into days, hours, minutes and seconds, writes each part as its
     * magnitude, and sets the date line and label chosen by iFuture. The year count comes from the
     * caller because the day count only covers the span to the target date.
     */
    public void daysBetweenDates(GregorianCalendar gc1, GregorianCalendar gc2, int iAdjustYears) {
        // Calculates differences between two dates (gc1=Exam gc2=Now)
        Date Date1 = gc1.getTime();
        long ms1 = Date1.getTime();
        Date Date2 = gc2.getTime();
        long ms2 = Date2.getTime();
        long difference = ms1 - ms2;
        // Long division truncates toward zero, so Math.floor changes nothing and a negative span
        // gives parts that are all zero or negative: 93,784 s gives 1 d 2 h 3 min 4 s, and −90,061
        // s gives −1 each.
        difference = difference/SECOND;

        iYears = iAdjustYears;
        iDays = (int) Math.floor(difference / 86400);
        difference -= (long) iDays * 86400;
        iHours = (int) Math.floor(difference / 3600);
        difference -= (long) iHours * 3600;
        iMinutes = (int) Math.floor(difference / 60);
        difference -= (long) iMinutes * 60;
        iSeconds = (int) difference;

        // Convert Years to String
        sYears = String.valueOf(iYears);
        // Each part becomes unsigned text: 0–9 get a leading zero, −1 to −9 are negated in the
        // field itself and padded, −10 or lower keep the field negative and show Math.abs, and 10
        // or more show as they are. So −5 shows "05" and −12 shows "12".
        if (iYears < 10 && iYears >= 0) {
            sYears = "0" + iYears;
        } else if (iYears < 0 && iYears > -10) {
            iYears = iYears - (iYears * 2);
            sYears = "0" + iYears;
        } else if (iYears < 0) {
            sYears = String.valueOf(Math.abs(iYears));
        }

        // Convert DAYS to String
        sDays = String.valueOf(iDays);
        if (iDays < 10 && iDays >= 0) {
            sDays = "0" + iDays;
        } else if (iDays < 0 && iDays > -10) {
            iDays = iDays - (iDays * 2);
            sDays = "0" + iDays;
        } else if (iDays < 0) {
            sDays = String.valueOf(Math.abs(iDays));
        }

        // Convert HOURS to String
        sHours = String.valueOf(iHours);
        if (iHours < 10 && iHours >= 0) {
            sHours = "0" + iHours;
        } else if (iHours < 0 && iHours > -10) {
            iHours = iHours - (iHours * 2);
            sHours = "0" + iHours;
        } else if (iHours < 0) {
            sHours = String.valueOf(Math.abs(iHours));
        }

        // Convert Minutes to String
        sMinutes = String.valueOf(iMinutes);
        if (iMinutes < 10 && iMinutes >= 0) {
            sMinutes = "0" + iMinutes;
        } else if (iMinutes < 0 && iMinutes > -10) {
            iMinutes = iMinutes - (iMinutes * 2);
            sMinutes = "0" + iMinutes;
        } else if (iMinutes < 0) {
            sMinutes = String.valueOf(Math.abs(iMinutes));
        }

        // Convert Seconds to String
        sSeconds = String.valueOf(iSeconds);
        if (iSeconds < 10 && iSeconds >= 0) {
            sSeconds = "0" + iSeconds;
        } else if (iSeconds < 0 && iSeconds > -10) {
            iSeconds = iSeconds - (iSeconds * 2);
            sSeconds = "0" + iSeconds;
        } else if (iSeconds < 0) {
            sSeconds = String.valueOf(Math.abs(iSeconds));
        }

        tvDiffYrs.setText(sYears);
        tvDiffDys.setText(sDays);
        tvDiffHrs.setText(sHours);
        tvDiffMins.setText(sMinutes);
        tvDiffSecs.setText(sSeconds);
        String sToday, sFutureFor;

        // Until and future labels while the exam is ahead, since and past once it has passed.
        if (iFuture==0) {
            sToday = strUntil;
            sFutureFor = strFuture;
        } else {
            sToday = strSince;
            sFutureFor = strPast;
        }

        // "00" stands for hour 0 or 12 and shows as 12; otherwise parsing drops the padding, so
        // "02" shows as 2.
        String sShowHour="";
        if (strHour.equals("00")) {
            sShowHour="12";
        } else {
            sShowHour = Integer.valueOf(strHour)+"";
        }
        // paperDate.substring(13, 16) is the colon and minutes, so 2024-06-15 14:30 reads as the
        // label, "15", the month name, "2024 - 2:30 pm".
        tvPDate.setText(sToday + " " + Integer.toString(examday) + " " + getMonth(exammonth) + " " + Integer.toString(examyear) + " - " + sShowHour + paperDate.substring(13, 16) + " " + strAMPM);
        tvEditLabel.setText(sFutureFor);

    }

    /**
     * Month 1–12 maps to its full name in the default locale; getMonths has a thirteenth empty
     * entry, and 0 or a negative month throws.
     */
    public String getMonth(int month) {
        return new DateFormatSymbols().getMonths()[month-1];
    }

    @Override
    public void onResume(){
        super.onResume();
        // Re-reads the exam from the application object, so changes stored there by another screen
        // show here on return.
        getLatest();
        // newShare sets "iShareName" to 1 when no username is stored and opens UserDetails.
        // Returning here with a username retries the share, which resets the flag to 0; returning
        // without one drops the share and resets the flag.
        if (sp.getInt("iShareName",0) == 1) {
            if (sp.getString("username", "").length() > 0) {
                newShare();
            } else {
                sped.putInt("iShareName", 0);
                sped.apply();
            }
        }
    }

    @Override
    public void onStop() {
        // Detaches the follower listener from whatever databasereference points at now; the
        // listener was registered for a single read.
        super.onStop();
        if (detailListener != null) {
            databasereference.removeEventListener(detailListener);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the countdown runs.
        mHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Percent-encodes the reserved characters listed in the switch, one character at a time, and
     * copies everything else unchanged, including "%" and non-ASCII letters. "A&B (1)" becomes
     * "A%26B%20%281%29", and empty input returns empty.
     */
    public String makeURL(String strA) {

        int iL = strA.length();
        String strChar = "";
        String strFinal="";

        // Now go through string:
        for (int ichar=0; ichar<iL; ichar++) {
            strChar = strA.substring(ichar, ichar+1);

            switch (strChar) {
                case " ":
                    strFinal = strFinal + "%20";
                    break;
                case "!":
                    strFinal = strFinal + "%21";
                    break;
                case "#":
                    strFinal = strFinal + "%23";
                    break;
                case "$":
                    strFinal = strFinal + "%24";
                    break;
                case "&":
                    strFinal = strFinal + "%26";
                    break;
                case "'":
                    strFinal = strFinal + "%27";
                    break;
                case "(":
                    strFinal = strFinal + "%28";
                    break;
                case ")":
                    strFinal = strFinal + "%29";
                    break;
                case "*":
                    strFinal = strFinal + "%2A";
                    break;
                case "+":
                    strFinal = strFinal + "%2B";
                    break;
                case ",":
                    strFinal = strFinal + "%2C";
                    break;
                case "/":
                    strFinal = strFinal + "%2F";
                    break;
                case ":":
                    strFinal = strFinal + "%3A";
                    break;
                case ";":
                    strFinal = strFinal + "%3B";
                    break;
                case "=":
                    strFinal = strFinal + "%3D";
                    break;
                case "?":
                    strFinal = strFinal + "%3F";
                    break;
                case "@":
                    strFinal = strFinal + "%40";
                    break;
                case "[":
                    strFinal = strFinal + "%5B";
                    break;
                case "]":
                    strFinal = strFinal + "%5D";
                    break;
                default:
                    strFinal = strFinal + strA.substring(ichar, ichar+1);
                    break;
            }
        }
        return strFinal;
    }

    /**
     * The view's layout params must be PercentLayoutHelper.PercentLayoutParams or the cast throws
     * ClassCastException; only the stored widthPercent changes, and no layout pass is requested
     * here.
     */
    public static void setWidthPercent(View view, float percent) {
        PercentLayoutHelper.PercentLayoutParams lp =
                (PercentLayoutHelper.PercentLayoutParams) view.getLayoutParams();
        PercentLayoutHelper.PercentLayoutInfo info = lp.getPercentLayoutInfo();
        info.widthPercent = percent;
    }

    /**
     * Shares the remaining time as text followed by a web link carrying the subject, paper name,
     * colour, icon and date as query parameters.
     */
    public void oldShare() {
        // Share a countdown link with the remaining time
        int iD = iDays;
        int iH = iHours;
        int iM = iMinutes;
        int iS = iSeconds;

        int iWas = r.getIdentifier("share_was", "string", "uk.co.telrovo.examcountdown");
        String sWas = r.getString(iWas);

        int iIs = r.getIdentifier("share_is", "string", "uk.co.telrovo.examcountdown");
        String sIs = r.getString(iIs);

        // A negative seconds value picks the past-tense word.
        String sTemp = (iS < 0) ? " " + sWas + " " : " " + sIs + " ";

        int iApp = r.getIdentifier("app_name", "string", "uk.co.telrovo.examcountdown");
        String sApp = r.getString(iApp);

        int iType = r.getIdentifier("share_type", "string", "uk.co.telrovo.examcountdown");
        String sShareAll = r.getString(iType);

        // This local shadows the field iDays, as iHours does below, which is why the counts were
        // copied into iD..iS first.
        int iDays = r.getIdentifier("days", "string", "uk.co.telrovo.examcountdown");
        String sDay = r.getString(iDays);
        iDays = r.getIdentifier("day", "string", "uk.co.telrovo.examcountdown");
        String sSingleDay = r.getString(iDays);

        int iHours = r.getIdentifier("hours", "string", "uk.co.telrovo.examcountdown");
        String sHour = r.getString(iHours);
        iHours = r.getIdentifier("hour", "string", "uk.co.telrovo.examcountdown");
        String sSingleHour = r.getString(iHours);

        int iMins = r.getIdentifier("minutes", "string", "uk.co.telrovo.examcountdown");
        String sMin = r.getString(iMins);
        iMins = r.getIdentifier("minute", "string", "uk.co.telrovo.examcountdown");
        String sSingleMin = r.getString(iMins);

        int iSecs = r.getIdentifier("seconds", "string", "uk.co.telrovo.examcountdown");
        String sSecond = r.getString(iSecs);

        int iAnd = r.getIdentifier("share_and", "string", "uk.co.telrovo.examcountdown");
        String sAnd = r.getString(iAnd);

        // The text part is built only when the share_type string is "A"; otherwise sShareMessage
        // keeps whatever it held before.
        if (sShareAll.equals("A")) {
            sShareMessage = subName + " - " + paperName + sTemp + iD + " " + sDay + ", " + iH + " " + sHour + ", " + iM + " " + sMin + " " + sAnd + " " + iS + " " + sSecond + " : ";

        }

        // The date part takes characters 0–9, then "T0", then characters 12–18, so "2024-06-15
        // 09:30:00" becomes "2024-06-15T09:30:00"; paperDate needs at least 19 characters here.
        String sLnk = "https://timer-site.example/cd/?ti="+makeURL(subName)+"&st="+makeURL(paperName)+"&co="+strColourNo+"&ic="+strIconNo+"&da="+paperDate.substring(0, 10)+"T0"+paperDate.substring(12, 19);

        Intent thatShare = new Intent();
        thatShare.setType("text/plain");
        thatShare.setAction("android.intent.action.SEND");
        thatShare.putExtra(Intent.EXTRA_SUBJECT, sApp);
        thatShare.putExtra(Intent.EXTRA_TEXT, sShareMessage+sLnk);
        startActivity(thatShare);
    }

    /**
     * Shares a message with a short link to this exam once a username exists. The short link is
     * created only while sDynamic is empty, then kept in sDynamic, in the application object and
     * under the user's exam in the database, so later shares reuse it.
     */
    public void newShare() {

        // Share a short dynamic link to this exam, creating it once if none is stored

        String sUsername = sp.getString("username", "");
        // Without a username the user is sent to UserDetails, and "iShareName" records that a
        // share is pending for onResume, which shares once the name is given.
        if (sUsername.length() == 0) {
            sped.putInt("iShareName", 1);
            sped.apply();

            Intent user = new Intent(ExamDetails.this, UserDetails.class);
            startActivity(user);
            return;
        } else {
            sped.putInt("iShareName", 0);
            sped.apply();
        }

        // The deep link carries the user id as puid and the exam id as peid.
        String sLink = "https://timer-site.example/dl/?puid=" + strUser + "&peid=" + sExamNo;

        int iCountto =r.getIdentifier("countdown_to", "string", "uk.co.telrovo.examcountdown");
        String sCountdownTo = r.getString(iCountto);
        int iWithEvent =r.getIdentifier("with_eventcountdown", "string", "uk.co.telrovo.examcountdown");
        String sWithEvent = r.getString(iWithEvent);

        int iCountto2 =r.getIdentifier("countdown_to2", "string", "uk.co.telrovo.examcountdown");
        String sCountdownTo2 = r.getString(iCountto2);

        int iWithEvent2 =r.getIdentifier("with_eventcountdown2", "string", "uk.co.telrovo.examcountdown");
        String sWithEvent2 = r.getString(iWithEvent2);

        // Kept in a field so the asynchronous callback below can still read it after this method
        // returns.
        strMessage = sUsername + " " + sCountdownTo2 + " " + subName + " " + sWithEvent2;

        if (sDynamic.equals("")) {
            // Builds the long link locally, with the preview title, description and image; nothing
            // goes over the network until the shortening request below.
            dynamicLinkUri = FirebaseDynamicLinks.getInstance().createDynamicLink()
                    .setLink(Uri.parse(sLink))
                    .setDynamicLinkDomain("YOUR_SUBDOMAIN.app.goo.gl")
                    .setAndroidParameters(new DynamicLink.AndroidParameters.Builder().build())
                    .setIosParameters(new DynamicLink.IosParameters.Builder("YOUR_IOS_BUNDLE_ID").setAppStoreId("YOUR_APP_STORE_ID").build())
                    .setSocialMetaTagParameters(
                            new DynamicLink.SocialMetaTagParameters.Builder()
                                    .setTitle(subName)
                                    .setDescription(sCountdownTo + " " + subName + " " + sWithEvent)
                                    .setImageUrl(Uri.parse("https://timer-site.example/images/timer-icon.png"))
                                    .build())
                    .buildDynamicLink()
                    .getUri();

            FirebaseDynamicLinks.getInstance().createDynamicLink()
                    .setLongLink(dynamicLinkUri)  // manually constructed deep link
                    .buildShortDynamicLink()
                    .addOnCompleteListener(this, new OnCompleteListener<ShortDynamicLink>() {
                        @Override
                        public void onComplete(@NonNull Task<ShortDynamicLink> task) {
                            if (task.isSuccessful()) {

                                int iApp = r.getIdentifier("app_name", "string", "uk.co.telrovo.examcountdown");
                                String sApp = r.getString(iApp);
                                sDynamic = task.getResult().getShortLink().toString();

                                // Get unguessable link for preview
                                Uri flowchartLink = task.getResult().getPreviewLink();
                                // Stores the link at userexams/<user>/<exam>/examdynlink.
                                databasereference = FirebaseDatabase.getInstance().getReference("userexams/" + strUser + "/" + sExamNo);
                                databasereference.child("examdynlink").setValue(sDynamic);

                                ((ExamCountdown) ExamDetails.this.getApplication()).setExamDynLink(sDynamic);

                                Intent share = new Intent();
                                share.setType("text/plain");
                                share.setAction("android.intent.action.SEND");
                                share.putExtra(Intent.EXTRA_SUBJECT, sApp);
                                share.putExtra(Intent.EXTRA_TEXT, strMessage + "\n" + sDynamic);

                                startActivity(share);

                            }
                        }
                    });

        } else {
            // A link is already stored, so the share opens at once with no network call.
            int iApp = r.getIdentifier("app_name", "string", "uk.co.telrovo.examcountdown");
            String sApp = r.getString(iApp);
            Intent share = new Intent();
            share.setType("text/plain");
            share.setAction("android.intent.action.SEND");
            share.putExtra(Intent.EXTRA_SUBJECT, sApp);
            share.putExtra(Intent.EXTRA_TEXT, strMessage + "\n" + sDynamic);
            startActivity(share);
        }
    }
}
