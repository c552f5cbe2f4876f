/*
 * Shows one exam as a live countdown, or a count-up once the exam has passed, with follow, share
 * and notes actions. onCreate copies the intent extras into the shared ExamCountdown application
 * state. getLatest then reads the exam back from that state, parses its date and fills the header.
 * A runnable on mHandler works out the target moment on each tick and passes it to
 * daysBetweenDates, which splits the gap into parts and writes the labels. Following and
 * unfollowing update both userexams/<user> and pubexams/<exam> in Firebase, and newShare shares a
 * short Dynamic Link that it either reuses or builds.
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
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

/**
 * Screen state is kept in package-private fields that onCreate, getLatest, the tick runnable, the
 * click handlers and both share methods all read and write, so a value set in one place, such as
 * strExamContact or sDynamic, is what the next step sees.
 */
public class ConExamDetails extends Activity {

    /**
     * paperDate is parsed by fixed character positions in getLatest. sDynamic holds the short
     * share link and is empty until one has been made. sEvHYear is the eventyear preference that
     * decides whether years are shown.
     */
    String paperName, paperDate, extr, sExamNo, sEvHYear, sDynamic, strColourNo, strIconNo, subName, sNotes;
    /**
     * The exam* fields hold the parsed exam date. iFuture is 0 while the exam lies ahead and 1
     * once it has passed, and it picks the until or since wording. iDays to iSeconds are set by
     * daysBetweenDates.
     */
    int iIconValue, iColourValue, iFuture, examday, exammonth, examyear, examhour, examminute, iDays, iHours, iMinutes;
    int iSeconds, iYears;
    String sDays, sHours, sMinutes, sSeconds, sYears, strHour, strAMPM, strUser, strUntil, strSince, strFuture, strPast, strLogin;
    /**
     * strUnfollow first holds the examfollow extra, which only serves to set bFollow, and is then
     * overwritten with the unfollow button label.
     */
    String sShareMessage, strMessage, strExamContact, strUnfollow, strFollow, strFollowerSingle, strFollowerPlural, sRepeatEvent;
    /**
     * Delay in milliseconds between countdown ticks, so the labels refresh about ten times a
     * second.
     */
    private final int REFRESH_RATE = 100;
    TextView tvDiffYrs, tvDiffDys, tvDiffHrs, tvDiffMins, tvDiffSecs, tvPName, tvSName, tvEditLabel, tvPDate, tvMain, tvYLabel, tvFollow;
    TextView tvFoot;
    Button bnShare, bnNotes, btnCancel, btnFollowing, btnPrem, bnFollow;
    /**
     * True when the exam is followed. It is set from the examfollow extra in onCreate and toggled
     * by the follow button and the unfollow dialog.
     */
    Boolean bFollow;
    ImageView ivImage;
    AdView mAdView;
    AdRequest adRequest;
    Resources r;
    FileOutputStream fos;
    File myPath;
    View vw;
    /**
     * sp reads and sped writes the same ExamPreferences file. The keys touched here are currfrag,
     * myexam, iShareName, userid, usertype, contactid, username and eventyear.
     */
    private SharedPreferences sp;
    private SharedPreferences.Editor sped;
    public static final String PREFS_NAME = "ExamPreferences";
    /**
     * detailListener counts followers once, and followListener replaces strExamContact with the
     * exam's owner once.
     */
    ValueEventListener detailListener, followListener;
    private FirebaseDatabase detailsfiredatabase;
    private DatabaseReference databasereference;
    /**
     * Lengths in milliseconds: MINUTE is 60000, HOUR 3600000 and DAY 86400000. daysBetweenDates
     * divides by SECOND to turn the millisecond gap into seconds.
     */
    public static final int SECOND = 1000;
    public static final long MINUTE = SECOND * 60;
    public static final long HOUR = MINUTE * 60;
    public static final long DAY = HOUR * 24;
    /**
     * Long Dynamic Link that newShare builds before asking for it to be shortened.
     */
    Uri dynamicLinkUri;

    /**
     * Created with the activity on the main thread, so the runnables it runs can update views
     * directly.
     */
    private Handler mHandler = new Handler();

    /**
     * Order matters here: the extras go into the application state before getLatest reads them
     * back, and views and label strings are found before the follow button and the ticks use them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to come before setContentView, or Android throws once content
        // has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.con_exam_details);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        Bundle extras = getIntent().getExtras();
        tvEditLabel = (TextView) findViewById(R.id.tvExamLabel);
        tvFoot = (TextView) findViewById(R.id.tvBottom);

        // The ad loads every time; getLatest hides it again for any user whose usertype is not
        // free.
        mAdView = (AdView) findViewById(R.id.adView3);
        adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        detailsfiredatabase = DatabaseUtil.getDatabase();

        // Only when an examid extra is present are the fields and the application state refreshed
        // from the intent; without it, getLatest shows whatever exam the application state already
        // holds. examcolour must be a decimal integer string, or Integer.valueOf throws
        // NumberFormatException.
        if(extras.getString("examid")!= null) {
            sExamNo = extras.getString("examid");
            paperName = extras.getString("examname");
            paperDate = extras.getString("examdate");
            subName = extras.getString("examsubject");
            strColourNo = extras.getString("examcolour");
            strIconNo = extras.getString("examicon");
            sRepeatEvent = extras.getString("examrepeat");
            sNotes = extras.getString("examnotes");
            // The empty defaults make a missing extra mean none: an empty sDynamic makes newShare
            // create a link, and an empty examfollow leaves the exam unfollowed.
            sDynamic = extras.getString("examdynlink", "");
            strUnfollow = extras.getString("examfollow", "");
            if (strUnfollow.length()>0) {
                bFollow = true;
            } else {
                bFollow = false;
            }

            ((ExamCountdown) this.getApplication()).setExamId(sExamNo);
            ((ExamCountdown) this.getApplication()).setIcon(strIconNo);
            ((ExamCountdown) this.getApplication()).setColour(Integer.valueOf(strColourNo));

            ((ExamCountdown)this.getApplication()).setDate(paperDate);
            ((ExamCountdown)this.getApplication()).setName(paperName);
            ((ExamCountdown)this.getApplication()).setSubName(subName);
            ((ExamCountdown) this.getApplication()).setNote(sNotes);
            ((ExamCountdown) this.getApplication()).setExamDynLink(sDynamic);
        }

        sp = this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        // apply() writes to disk in the background but updates the in-memory preferences at once,
        // so later reads through sp, such as iShareName in onResume, see the new values straight
        // away.
        sped = this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit();

        //SharedPreferences to record the current fragment
        sped.putInt("currfrag", 0);
        sped.apply();

        // The empty defaults keep these strings non-null for the equals and length checks made on
        // them later.
        strUser =  sp.getString ("userid", "");
        strLogin = sp.getString ("usertype","");
        // strExamContact starts as the stored contactid and may later be replaced with the exam's
        // owner by followListener.
        strExamContact  = sp.getString("contactid", "");

        tvDiffYrs = (TextView) findViewById(R.id.tvDiffYears);
        tvDiffDys = (TextView) findViewById(R.id.tvDiffDays);
        tvDiffHrs = (TextView) findViewById(R.id.tvDiffHours);
        tvDiffMins = (TextView) findViewById(R.id.tvDiffMinutes);
        tvDiffSecs = (TextView) findViewById(R.id.tvDiffSeconds);

        tvYLabel = (TextView) findViewById(R.id.tvLabelYears);

        r = this.getResources();
        // Strings are looked up by name at runtime. A missing name gives id 0, and getString(0)
        // then throws Resources.NotFoundException.
        int id = r.getIdentifier("since", "string", "uk.co.telrovo.examcountdown");
        strSince = r.getString(id);
        id = r.getIdentifier("until", "string", "uk.co.telrovo.examcountdown");
        strUntil = r.getString(id);
        id = r.getIdentifier("future_event", "string", "uk.co.telrovo.examcountdown");
        strFuture = r.getString(id);
        id = r.getIdentifier("past_event", "string", "uk.co.telrovo.examcountdown");
        strPast = r.getString(id);
        id = r.getIdentifier("unfollow", "string", "uk.co.telrovo.examcountdown");
        // bFollow was already taken from the examfollow extra, so overwriting it here only changes
        // the text the follow button shows.
        strUnfollow = r.getString(id);
        id = r.getIdentifier("follow", "string", "uk.co.telrovo.examcountdown");
        strFollow = r.getString(id);


        btnPrem = (Button) findViewById(R.id.bnPrem);


        tvFollow = (TextView) findViewById(R.id.tvMenuConNumFollower);

        btnFollowing = (Button) findViewById(R.id.bnFollow);

        // A followed exam offers Unfollow; any other exam offers Follow.
        if (bFollow) {
            btnFollowing.setText(strUnfollow);
        } else {
            btnFollowing.setText(strFollow);
        }

        id = r.getIdentifier("follower", "string", "uk.co.telrovo.examcountdown");
        strFollowerSingle = r.getString(id);

        id = r.getIdentifier("followers", "string", "uk.co.telrovo.examcountdown");
        strFollowerPlural = r.getString(id);

        // databasereference is reassigned by the follow handlers and by newShare, so it points at
        // pubexams/<exam> only until the first of those runs.
        databasereference = detailsfiredatabase.getReference("pubexams/" + sExamNo);

        // Count the followers of this exam
        detailListener = new ValueEventListener() {
            // Each child of pubexams/<exam> is one follower key, as written by the follow button,
            // so the child count is the follower total; a missing node has no children and shows
            // 0. The count is read once, so it does not change when the user follows or unfollows
            // on this screen.
            public void onDataChange(DataSnapshot dataSnapshot) {
                int iFollowers = 0;
                for (DataSnapshot postSnapshot : dataSnapshot.getChildren()) {
                    iFollowers = iFollowers + 1;
                }
                String s = String.valueOf(iFollowers);
                tvFollow.setText(s);
            }
            public void onCancelled(DatabaseError firebaseError) {

            }
        };
        databasereference.addListenerForSingleValueEvent(detailListener);

        // An exam that the contact follows names its owner in the contact's entry. Follows, links
        // and the stored link then point at that owner rather than at the contact.
        followListener = new ValueEventListener() {
            // getValue returns null for a missing node, which leaves the contactid from
            // preferences in place. The read is asynchronous, so a share or follow made before it
            // answers still uses that contactid.
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.getValue(String.class) != null) {
                    strExamContact = dataSnapshot.getValue(String.class);
                }
            }
            public void onCancelled(DatabaseError firebaseError) {
            }
        };
        // Reads userexams/<contactid>/<exam>/puid once.
        detailsfiredatabase.getReference("userexams/" + strExamContact + "/" + sExamNo + "/puid").addListenerForSingleValueEvent(followListener);


        int ads_id = getResources().getIdentifier("goodbye_ads", "string",  "uk.co.telrovo.examcountdown");
        int prem_id = getResources().getIdentifier("go_premium", "string",  "uk.co.telrovo.examcountdown");
        String s_ads = getResources().getString(ads_id);
        String s_prem = getResources().getString(prem_id);
        int a_len = s_ads.length();
        int b_len = s_prem.length();

        // The two strings are joined by one space. The first span colours characters 0 to a_len
        // white, and the second span skips the space. Example: lengths 5 and 3 colour ranges 0-5
        // and 6-9.
        SpannableString ad_btn_prem = new SpannableString(s_ads + " " + s_prem);
        ad_btn_prem.setSpan(new ForegroundColorSpan(Color.WHITE), 0, a_len, 0);
        ad_btn_prem.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.amber)), a_len+1, a_len+b_len+1, 0);
        btnPrem.setText(ad_btn_prem, TextView.BufferType.SPANNABLE);

        btnPrem.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(final View v)
            {
                Intent intent1 = new Intent(ConExamDetails.this, PremiumReward.class);
                ConExamDetails.this.startActivity(intent1);
            }
        });

        bnShare = (Button) findViewById(R.id.bnMenuConShare);
        // Sharing is left entirely to newShare, including the detour to UserDetails when no user
        // name is stored.
        bnShare.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                newShare();

            }
        });

        bnNotes = (Button) findViewById(R.id.bnMenuConNotes);
        bnNotes.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                bnNotes.setEnabled(false);

                Intent intent1 = new Intent(ConExamDetails.this, ExamNotes.class);

                // The myexam flag is in the in-memory preferences before ExamNotes starts, because
                // apply() updates them at once.
                sped.putString("myexam",  "N");
                sped.apply();

                ConExamDetails.this.startActivity(intent1);
                bnNotes.setEnabled(true);
            }
        });

        btnCancel = (Button) findViewById(R.id.bnCanc);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // currfrag becomes 2, replacing the 0 written on entry, before the screen closes;
                // a confirmed unfollow does the same.
                sped.putInt("currfrag", 2);
                sped.apply();

                finish();

            }
        });

        tvMain = (TextView) findViewById(R.id.tvExamMain);

        tvSName = (TextView) findViewById(R.id.tvSubjectName);
        tvPName = (TextView) findViewById(R.id.tvPaperName);
        ivImage = (ImageView) findViewById(R.id.ivIconNo);
        tvPDate = (TextView) findViewById(R.id.tvPaperDate);

        // Fills the header and the exam* fields before the follow handler and the first tick are
        // set up.
        getLatest();

        btnFollowing.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Following writes userexams/<user>/<exam> as an ExamMinor map holding "true" and
                // strExamContact, through updateChildren so the user's other exams stay in place.
                // It then marks the user under pubexams/<exam>, the node the follower count reads.
                if (!bFollow) {
                    bFollow = true;
                    btnFollowing.setText(strUnfollow);

                    databasereference = FirebaseDatabase.getInstance().getReference("userexams/" + strUser);
                    ExamMinor exam = new ExamMinor("true", strExamContact);
                    Map<String, Object> myexamValues = exam.toMap();
                    Map<String, Object> childUpdates = new HashMap<>();

                    childUpdates.put(sExamNo, myexamValues);
                    databasereference.updateChildren(childUpdates);

                    databasereference = detailsfiredatabase.getReference("pubexams/" + sExamNo);
                    databasereference.child(strUser).setValue(true);

                } else {

                    // Unfollowing asks for confirmation first; the cancel button dismisses the
                    // dialog and changes nothing.
                    int id = r.getIdentifier("are_you_sure", "string", "uk.co.telrovo.examcountdown");
                    String strAreYouSure = r.getString(id);

                    int ok_id = r.getIdentifier("ok", "string", "uk.co.telrovo.examcountdown");
                    String strOK = r.getString(ok_id);

                    int can_id = r.getIdentifier("cancel", "string", "uk.co.telrovo.examcountdown");
                    String strCancel = r.getString(can_id);

                    new AlertDialog.Builder(v.getContext())
                            .setTitle(strUnfollow)
                            .setMessage(strAreYouSure)
                            .setPositiveButton(strOK, new DialogInterface.OnClickListener() {
                                // A confirmed unfollow undoes both writes of the follow path, then
                                // leaves the screen with currfrag set to 2.
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    bFollow = false;
                                    btnFollowing.setText(strFollow);

                                    // Remove from the userexams table
                                    databasereference = detailsfiredatabase.getReference("userexams/" + strUser);
                                    // Deleting userexams/<user>/<exam> drops the ExamMinor entry,
                                    // and deleting pubexams/<exam>/<user> lowers the count the
                                    // next time it is read.
                                    databasereference.child(sExamNo).removeValue();

                                    // Remove from the pubexams table
                                    databasereference = FirebaseDatabase.getInstance().getReference("pubexams/" + sExamNo);
                                    databasereference.child(strUser).removeValue();

                                    sped.putInt("currfrag", 2);
                                    sped.apply();

                                    finish();
                                }
                            }).setNegativeButton(strCancel, null).show();
                }
            }});

        // Every tick, the first included, runs on mHandler, which was created on the main thread,
        // once every REFRESH_RATE milliseconds, until the screen is destroyed. getLatest() has to
        // run before this point so that the exam fields and sEvHYear are filled in.
        mHandler.post(new Runnable() {
            public void run() {
                Calendar c = Calendar.getInstance();
                int year = c.get(Calendar.YEAR);
                int month = c.get(Calendar.MONTH)+1;
                int day = c.get(Calendar.DAY_OF_MONTH);
                int hours = c.get(Calendar.HOUR);
                int minutes = c.get(Calendar.MINUTE);
                int seconds = c.get(Calendar.SECOND);
                // AM_PM 1 is Calendar.PM and HOUR runs from 0 to 11, so 2:05 pm reads as 2 and
                // becomes 14, and 12:30 pm reads as 0 and becomes 12.
                if (c.get(Calendar.AM_PM)==1) {
                    hours = hours + 12;
                }
                // Building now from its fields drops the milliseconds, and then has zero seconds,
                // so the gap between them is a whole number of seconds.
                final GregorianCalendar now = new GregorianCalendar(year,month-1,day,hours,minutes,seconds);
                GregorianCalendar then;

                // Year and month are packed as yyyymm, and day, hour and minute as ddhhmm, so
                // comparing the pair orders two moments to the minute. An exam on 15 June 2024 at
                // 09:30 gives 202406 and 150930.
                long lExamDate = examyear * 100 + exammonth * 1;
                long lExamTime = examday * 10000 + examhour * 100 + examminute;
                long lCurrentDate = year * 100 + month * 1;
                long lCurrentTime = day * 10000 + hours * 100 + minutes;

                int iYears = year - examyear;

                int CurrYear;

                if (lExamDate > lCurrentDate || (lExamDate == lCurrentDate && lExamTime >= lCurrentTime)) {
                    iFuture = 0;
                    // Month, day, hour and minute packed as mmddhhmm compare positions within a
                    // year. If the exam's point in the year is still ahead, the target is this
                    // year's date; otherwise it is next year's and iYears grows by one. For an
                    // exam at 00:00 on 1 Feb 2026 and a time of 14:05 on 10 Mar 2024, 2010000 is
                    // not above 3101405, so the target is 1 Feb 2025 and iYears is 2024-2026+1 =
                    // -1.
                    if (exammonth * 1000000 + examday * 10000 + examhour * 100 + examminute > month * 1000000 + day * 10000 + hours * 100 + minutes) {
                        CurrYear = year;
                    } else {
                        CurrYear = year + 1;
                        iYears = iYears + 1;
                    }
                    then = new GregorianCalendar(CurrYear, exammonth - 1, examday, examhour, examminute, 0);
                } else {
                    // For a past exam the target is the most recent anniversary: last year's if
                    // this year's has not yet come, with iYears one lower, or else this year's.
                    // For an exam on 15 June 2022 at 09:30 and a time of 10 March 2024, 6150930 is
                    // above 3101405, so the target is 15 June 2023 and iYears is 1. The gap to
                    // that target is negative.
                    if (exammonth * 1000000 + examday * 10000 + examhour * 100 + examminute > month * 1000000 + day * 10000 + hours * 100 + minutes) {
                        CurrYear = year - 1;
                        iFuture = 1;
                        iYears = iYears - 1;
                    } else {
                        CurrYear = year;
                        iFuture = 1;
                    }
                    then = new GregorianCalendar(CurrYear, exammonth - 1, examday, examhour, examminute, 0);
                }

                // With years hidden, the target is the real exam date and iYears is 0, so the
                // whole gap shows as days; an exam 700 days away shows 700 days.
                if (sEvHYear.equals("")|| sEvHYear.equals("N")) { // We wish to hide the years...
                    iYears = 0;
                    then = new GregorianCalendar(examyear,exammonth-1,examday,examhour,examminute,0);
                }

                // The target is passed first, so a target ahead gives a positive gap and one
                // behind gives a negative gap.
                daysBetweenDates(then, now, iYears);
                mHandler.postDelayed(this, REFRESH_RATE);
            }
        });
    }



    /**
     * Reloads the exam from the ExamCountdown application state and from the usertype and
     * eventyear values, then sets the header views and the exam* fields the tick reads. It runs
     * from onCreate and again on every onResume, so values changed in the application state while
     * the screen was away show on return.
     */
    public void getLatest() {

        // Any usertype other than free, the empty default included, hides the ad, its footer and
        // the premium button.
        if (!strLogin.equals("free")) {
            mAdView.setVisibility(View.GONE);
            tvFoot.setVisibility(View.GONE);
            btnPrem.setVisibility(View.GONE);
        }

        sp = this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        sEvHYear = sp.getString ("eventyear","");

        // An empty or N eventyear hides the year row, and the tick then shows the whole gap as
        // days.
        if (sEvHYear.equals("")|| sEvHYear.equals("N")) {
            tvDiffYrs.setVisibility(View.GONE);
            tvYLabel.setVisibility(View.GONE);
        }

        paperName = ((ExamCountdown) this.getApplication()).getName();
        subName = ((ExamCountdown) this.getApplication()).getSubName();
        strColourNo = String.valueOf(((ExamCountdown) this.getApplication()).getColour());
        strIconNo = ((ExamCountdown) this.getApplication()).getIcon();
        // Puts low after the first two characters and then appends the icon from its second
        // character on, so ab3 becomes ablowb3. The icon string needs at least two characters.
        String strLowIcon = strIconNo.substring(0,2) + "low" + strIconNo.substring(1);
        paperDate = ((ExamCountdown) this.getApplication()).getDate();

        // getIdentifier returns 0 for an unknown name, and setBackgroundResource(0) clears the
        // background instead of throwing.
        iColourValue = getResources().getIdentifier("col_" + strColourNo, "drawable", getPackageName());

        tvMain.setBackgroundResource(iColourValue);

        iIconValue = getResources().getIdentifier(strLowIcon, "drawable", getPackageName());

        ivImage.setBackgroundResource(iIconValue);

        tvSName.setText(subName);
        tvPName.setText(paperName);

        // The fields are read from fixed positions: year 0 to 3, month 5 to 6, day 8 to 9, hour 11
        // to 12 and minute 14 to 15. So 2024-06-15 09:30 gives day 15, month 6, year 2024, hour 9
        // and minute 30.
        examday = Integer.valueOf(paperDate.substring(8,10));
        exammonth = Integer.valueOf(paperDate.substring(5,7));
        examyear = Integer.valueOf(paperDate.substring(0,4));

        examhour = Integer.valueOf(paperDate.substring(11,13));
        examminute = Integer.valueOf(paperDate.substring(14,16));

        // Hours 12 to 23 become 0 to 11 with pm, and hours 0 to 11 keep their value with am; 15
        // gives 3 pm and 12 gives 0 pm.
        if (examhour >= 12) {
            strAMPM = "pm";
            strHour = String.valueOf(examhour - 12);
        } else {
            strAMPM = "am";
            strHour = String.valueOf(examhour);
        }

        // One-digit hours are padded to two, and 0 becomes 00, which daysBetweenDates shows as 12.
        // So both 12:30 pm and 00:30 am read as 12.
        if (strHour.length()==1) {
            if (strHour.equals("0")) {
                strHour = "00";
            } else {
                strHour = "0" + strHour;
            }
        }

    }

    /**
     * Splits the gap from secondDate to firstDate into days, hours, minutes and seconds and stores
     * the parts in the fields. It pads each part to two digits, writes the five labels, then
     * writes the date line and the heading chosen by iFuture. Every part truncates toward zero, so
     * a past target gives parts that are zero or negative before the sign is dropped.
     */
    public void daysBetweenDates(GregorianCalendar firstDate, GregorianCalendar secondDate, int iYears) {

        // Long division truncates toward zero, so the Math.floor calls below change nothing. A gap
        // of -90061 seconds gives -1 day, then -3661 seconds left gives -1 hour, then -61 gives -1
        // minute and -1 second.
        long seconds= (firstDate.getTime().getTime() - secondDate.getTime().getTime()) /SECOND;

        // Calculate difference in years
        this.iYears = iYears;

        //Calculate difference in days
        this.iDays = (int) Math.floor(seconds/24/60 / 60);

        // Now calculate the remaining hours
        long hoursleft = (seconds - (iDays*24L*60*60));
        this.iHours = (int) Math.floor(hoursleft / 60/60);

        // Final step is to work out minutes
        long minutesleft = (hoursleft - (iHours*60*60));
        this.iMinutes = (int) Math.floor(minutesleft/60);

        this.iSeconds = (int) minutesleft % 60;

        // Years
        this.sYears = String.valueOf(this.iYears);
        // Each part shows as two digits without a sign: 7 gives 07, -7 is flipped to 7 (x minus
        // 2x) and gives 07, and -12 gives 12. From -9 to -1 the field itself becomes positive; at
        // -10 and below only the text loses the sign and the field stays negative. The four blocks
        // below follow the same rule.
        if (this.iYears < 10 && this.iYears >=0) {
            this.sYears = "0" + this.iYears;
        } else if (this.iYears < 0 && this.iYears >-10) {
            this.iYears = this.iYears - (this.iYears*2);
            this.sYears = "0" + this.iYears;
        } else if (this.iYears < 0) {
            this.sYears = String.valueOf(Math.abs(this.iYears));
        }

        // Days
        this.sDays = String.valueOf(this.iDays);
        if (this.iDays < 10 && this.iDays >=0) {
            this.sDays = "0" + this.iDays;
        } else if (this.iDays < 0 && this.iDays >-10) {
            this.iDays = this.iDays - (this.iDays*2);
            this.sDays = "0" + this.iDays;
        } else if (this.iDays < 0) {
            this.sDays = String.valueOf(Math.abs(this.iDays));
        }


        // Hours
        this.sHours = String.valueOf(this.iHours);
        if (this.iHours < 10 && this.iHours >=0) {
            this.sHours = "0" + this.iHours;
        } else if (this.iHours < 0 && this.iHours >-10) {
            this.iHours = this.iHours - (this.iHours*2);
            this.sHours = "0" + this.iHours;
        } else if (this.iHours < 0) {
            this.sHours = String.valueOf(Math.abs(this.iHours));
        }


        // Minutes
        this.sMinutes = String.valueOf(this.iMinutes);
        if (this.iMinutes < 10 && this.iMinutes >=0) {
            this.sMinutes = "0" + this.iMinutes;
        } else if (this.iMinutes < 0 && this.iMinutes >-10) {
            this.iMinutes = this.iMinutes - (this.iMinutes*2);
            this.sMinutes = "0" + this.iMinutes;
        } else if (this.iMinutes < 0) {
            this.sMinutes = String.valueOf(Math.abs(this.iMinutes));
        }


        // Seconds
        this.sSeconds = String.valueOf(this.iSeconds);
        if (this.iSeconds < 10 && this.iSeconds >=0) {
            this.sSeconds = "0" + this.iSeconds;
        } else if (this.iSeconds < 0 && this.iSeconds >-10) {
            this.iSeconds = this.iSeconds - (this.iSeconds*2);
            this.sSeconds = "0" + this.iSeconds;
        } else if (this.iSeconds < 0) {
            this.sSeconds = String.valueOf(Math.abs(this.iSeconds));
        }


        tvDiffYrs.setText(this.sYears);
        tvDiffDys.setText(this.sDays);
        tvDiffHrs.setText(this.sHours);
        tvDiffMins.setText(this.sMinutes);
        tvDiffSecs.setText(this.sSeconds);

        String strMyUntil;
        String strMyFuture;

        // iFuture 0, set by the tick for a target still ahead, picks the until wording and the
        // future heading; otherwise since and past are used.
        if (iFuture==0) {
            strMyUntil = strUntil;
            strMyFuture = strFuture;
        } else {
            strMyUntil = strSince;
            strMyFuture = strPast;
        }

        String report_hour;

        // paperDate characters 13 to 15 add the separator and minutes, so 2024-06-15 09:30 in an
        // English locale ends with 15 June 2024 - 9:30 am.
        if (strHour.equals("00")) {
            report_hour = "12";
        } else {
            report_hour = "" + Integer.valueOf(strHour);
        }

        tvPDate.setText(strMyUntil + " " + Integer.toString(examday) + " " + getMonth(exammonth) + " " + Integer.toString(examyear)
                + " - " + report_hour + paperDate.substring(13,16) + " " + strAMPM);
        tvEditLabel.setText(strMyFuture);
    }

    /**
     * Month 1 to 12 picks the full month name for the default locale, 6 giving June in English; 0
     * throws ArrayIndexOutOfBoundsException.
     */
    public String getMonth(int month) {
        return new DateFormatSymbols().getMonths()[month-1];
    }

    @Override
    public void onResume() {
        super.onResume();
        // getLatest runs here as well as in onCreate, so on first start the header is set twice.
        getLatest();
        // newShare() sets iShareName to 1 and opens UserDetails when no user name is stored. On
        // return with a name, this resumes the share, and newShare() resets the flag to 0; on
        // return without one, the share is dropped and the flag reset.
        if (sp.getInt("iShareName", 0)==1) {
            if (sp.getString("username", "").length() > 0) {
                newShare();
            } else {
                sped.putInt("iShareName", 0);
                sped.apply();
            }
        }

    }

    @Override
    public void onStop(){
        super.onStop();
        if (detailListener!=null) {
            databasereference.removeEventListener(detailListener);
        }
        if (followListener!=null) {
            databasereference.removeEventListener(followListener);
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the countdown ticks.
        mHandler.removeCallbacksAndMessages(null);
    }

    /**
     * The view must sit in a percent layout, or the cast throws ClassCastException. The value is
     * stored as widthPercent in the view's PercentLayoutInfo.
     */
    static public void setWidthPercent(View view, float percent) {
        PercentLayoutHelper.PercentLayoutParams params = (PercentLayoutHelper.PercentLayoutParams) view.getLayoutParams();
        PercentLayoutHelper.PercentLayoutInfo info = params.getPercentLayoutInfo();
        info.widthPercent = percent;
    }

    /**
     * Percent-encodes the listed reserved characters and the space, one character at a time, so
     * A&B 1 becomes A%26B%201; an empty string returns empty.
     */
    public String makeURL(String s) {
        int l = s.length();
        String t = "";
        for (int i = 0; i<l; i++) {

            // Characters not listed, including letters, digits and %, are copied through
            // unchanged.
            switch (s.substring(i,i+1)) {

                case ("!"): t = t + "%21";
                    break;
                case ("#"): t = t + "%23";
                    break;
                case ("$"): t = t + "%24";
                    break;
                case ("&"): t = t + "%26";
                    break;
                case ("'"): t = t + "%27";
                    break;
                case ("("): t = t + "%28";
                    break;
                case (")"): t = t + "%29";
                    break;
                case ("*"): t = t + "%2A";
                    break;
                case ("+"): t = t + "%2B";
                    break;
                case (","): t = t + "%2C";
                    break;
                case ("/"): t = t + "%2F";
                    break;
                case (":"): t = t + "%3A";
                    break;
                case (";"): t = t + "%3B";
                    break;
                case ("="): t = t + "%3D";
                    break;
                case ("?"): t = t + "%3F";
                    break;
                case ("@"): t = t + "%40";
                    break;
                case ("["): t = t + "%5B";
                    break;
                case ("]"): t = t + "%5D";
                    break;
                case (" "): t = t + "%20";
                    break;
                default:  t = t + s.substring(i,i+1);
            }

        }
        return t;
    }


    /**
     * Shares a plain-text message with a timer.example link that carries subject, paper, colour,
     * icon and date as query parameters; only subject and paper pass through makeURL.
     */
    public void oldShare() {
        int wasint = r.getIdentifier("share_was", "string", "uk.co.telrovo.examcountdown");
        String sWas = r.getString(wasint);

        int isint = r.getIdentifier("share_is", "string", "uk.co.telrovo.examcountdown");
        String sIs = r.getString(isint);

        String sIsWas;

        // A negative iSeconds picks the was wording, and anything else picks is.
        if (iSeconds<0) {
            sIsWas = " " + sWas + " ";
        } else {
            sIsWas = " " + sIs + " ";
        }

        int appinstid = r.getIdentifier("app_name", "string", "uk.co.telrovo.examcountdown");
        String appstring = r.getString(appinstid);

        int typeid = r.getIdentifier("share_type", "string", "uk.co.telrovo.examcountdown");
        String sShareType = r.getString(typeid);

        int dayid = r.getIdentifier("days", "string", "uk.co.telrovo.examcountdown");
        String sDay = r.getString(dayid);

        int dysid = r.getIdentifier("day", "string", "uk.co.telrovo.examcountdown");
        r.getString(dysid);

        int hourid = r.getIdentifier("hours", "string", "uk.co.telrovo.examcountdown");
        String sHour = r.getString(hourid);

        int urid = r.getIdentifier("hour", "string", "uk.co.telrovo.examcountdown");
        r.getString(urid);

        int minuteid = r.getIdentifier("minutes", "string", "uk.co.telrovo.examcountdown");
        String sMinute = r.getString(minuteid);

        int minuid = r.getIdentifier("minute", "string", "uk.co.telrovo.examcountdown");
        r.getString(minuid);

        int secondsid = r.getIdentifier("seconds", "string", "uk.co.telrovo.examcountdown");
        String sSecond = r.getString(secondsid);

        int andid = r.getIdentifier("share_and", "string", "uk.co.telrovo.examcountdown");
        String sAnd = r.getString(andid);

        // sShareMessage is rebuilt only when share_type is A.
        if (sShareType.equals("A")) {
            sShareMessage = subName + " - " + paperName + sIsWas + iDays + " "
                    + sDay + ", " + iHours + " " + sHour + ", "
                    + iMinutes + " " + sMinute + " " + sAnd
                    + " " + iSeconds + " " + sSecond + " : "; // Messaging for android
        }

        // The date part is the first 10 characters, then T0 and characters 12 to 18, so paperDate
        // must be at least 19 characters long or substring throws StringIndexOutOfBoundsException.
        String url = "https://timer.example/cd/?ti=" + makeURL(subName) + "&st=" + makeURL(paperName) + "&co=" + strColourNo + "&ic=" + strIconNo + "&da=" + paperDate.substring(0,10) + "T0" + paperDate.substring(12,19);

        Intent intent = new Intent();
        intent.setType("text/plain");
        intent.setAction(Intent. ACTION_SEND);
        intent.putExtra(Intent.EXTRA_SUBJECT, appstring);
        intent.putExtra(Intent. EXTRA_TEXT, sShareMessage + url);
        startActivity(intent);

    }


    /**
     * Needs a stored username to go on. With one, it builds the message from the name, the subject
     * and two intro strings, then shares the stored short link or a newly shortened one.
     */
    public void newShare() {

        String strFullName = sp.getString("username", "");

        if (strFullName.length()==0) {
            sped.putInt("iShareName", 1);
            sped.apply();
            Intent intent2 = new Intent(ConExamDetails.this, UserDetails.class);
            startActivity(intent2);
            return;
        } else {
            sped.putInt("iShareName", 0);
            sped.apply();
        }

        // The long link carries the exam owner's id and the exam id as puid and peid.
        String downloadurl = "https://timer.example/dl/?puid=" + strExamContact + "&peid=" + sExamNo;

        int pids = r.getIdentifier("countdown_to", "string", "uk.co.telrovo.examcountdown");
        String strCountIntro1 = r.getString(pids);

        pids = r.getIdentifier("with_eventcountdown", "string", "uk.co.telrovo.examcountdown");
        String strCountIntro2 = r.getString(pids);

        pids = r.getIdentifier("countdown_to2", "string", "uk.co.telrovo.examcountdown");
        String strCountIntro3 = r.getString(pids);

        pids = r.getIdentifier("with_eventcountdown2", "string", "uk.co.telrovo.examcountdown");
        String strCountIntro4 = r.getString(pids);

        // strMessage is a field because the shortening callback reads it after newShare has
        // returned.
        strMessage = strFullName + " " + strCountIntro3 + " " + subName + " " + strCountIntro4;

        // A stored short link is reused. Otherwise one is built, shortened, and saved under
        // userexams/<owner>/<exam>/examdynlink and in the application state, so later shares skip
        // the network call.
        if (sDynamic.equals("")) {

            // The long link points at downloadurl on the links.example domain and carries a social
            // preview title and description for the subject. It is put together locally, without a
            // network call.
            dynamicLinkUri = FirebaseDynamicLinks.getInstance().createDynamicLink()
                    .setLink(Uri.parse(downloadurl))
                    .setDynamicLinkDomain("links.example")
                    // Open links with this app on Android
                    .setAndroidParameters(
                            new DynamicLink.AndroidParameters.Builder().build()
                    )
                    // Open links with this app on iOS
                    .setIosParameters(
                            new DynamicLink.IosParameters.Builder("YOUR_IOS_BUNDLE_ID")
                                    .setAppStoreId("YOUR_APP_STORE_ID")
                                    .build())
                    .setSocialMetaTagParameters(
                            new DynamicLink.SocialMetaTagParameters.Builder()
                                    .setTitle(subName)
                                    .setDescription(strCountIntro1 + " " + subName + " " + strCountIntro2)
                                    .setImageUrl(Uri.parse("https://timer.example/images/app-icon.png"))
                                    .build())
                    .buildDynamicLink()
                    .getUri();

            // Shorten the long Dynamic Link
            FirebaseDynamicLinks.getInstance().createDynamicLink()
                    .setLongLink(dynamicLinkUri)
                    .buildShortDynamicLink()
                    .addOnCompleteListener(ConExamDetails.this, new OnCompleteListener<ShortDynamicLink>() {
                        // The listener is tied to the activity, so it is dropped if the activity
                        // stops before shortening finishes. On failure nothing is shared and
                        // sDynamic stays empty, so the next share tries again.
                        @Override
                        public void onComplete(@NonNull Task<ShortDynamicLink> task) {
                            if (task.isSuccessful()) {

                                int appinstid = r.getIdentifier("app_name", "string", "uk.co.telrovo.examcountdown");
                                String appstring = r.getString(appinstid);

                                // Short link created
                                sDynamic = task.getResult().getShortLink().toString();
                                task.getResult().getPreviewLink();

                                // Save the value to the database
                                databasereference = FirebaseDatabase.getInstance().getReference("userexams/" + strExamContact + "/" + sExamNo);

                                databasereference.child("examdynlink").setValue(sDynamic);

                                ((ExamCountdown) ConExamDetails.this.getApplication()).setExamDynLink(sDynamic);

                                Intent intent = new Intent();
                                intent.setType("text/plain");
                                intent.setAction(Intent.ACTION_SEND);
                                intent.putExtra(Intent.EXTRA_SUBJECT, appstring);
                                intent.putExtra(Intent.EXTRA_TEXT, strMessage + "\n" + sDynamic);
                                startActivity(intent);

                            }
                        }
                    });

        } else {
            // A stored short link is shared at once, with no Firebase or network call.
            int appinstid = r.getIdentifier("app_name", "string", "uk.co.telrovo.examcountdown");
            String appstring = r.getString(appinstid);

            Intent intent = new Intent();
            intent.setType("text/plain");
            intent.setAction(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_SUBJECT, appstring);
            intent.putExtra(Intent.EXTRA_TEXT, strMessage + "\n" + sDynamic);
            startActivity(intent);
        }

    }

}
