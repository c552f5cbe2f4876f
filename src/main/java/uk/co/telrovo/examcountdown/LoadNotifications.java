/*
 * Schedules local exam reminders through AlarmManager from the user's exam list in Firebase, then
 * moves on to another screen. onCreate reads the user id, account type and default alert tokens
 * from preferences and stamps the current minute. Until the private pass has finished, each
 * onResume attaches a value listener on userexams/<userid>. That listener calls getAllExam for
 * each dated private exam, collects owner and key pairs for public exams, and at the last child
 * calls getPublic, which reads each public exam from its owner's path. All scheduling shares field
 * state (texts, baseline time, current exam fields, running alarm id), and the next free id is
 * saved as newnotificationno before OldIntents starts.
 */
package uk.co.telrovo.examcountdown;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Works only through lifecycle callbacks and Firebase listeners, and finishes itself after
 * starting OldIntents, or MainActivity when there is nothing to read.
 */
public class LoadNotifications extends Activity {

    /**
     * Read in onCreate for the user id, account type and default alerts.
     */
    private SharedPreferences loadshpr;
    /**
     * Used only to save newnotificationno at the hand-off to OldIntents.
     */
    private SharedPreferences.Editor loadshpred;
    /**
     * Points at the user's exam list while mNotListener1 is attached, then at each public exam in
     * turn, so it ends on the last public exam.
     */
    private DatabaseReference notdatabaseReference;
    private FirebaseDatabase notfirebasedatabase;
    /**
     * Listener on the whole private exam list; getPublic and onStop detach it.
     */
    ValueEventListener mNotListener1;
    /**
     * Holds only the most recent public listener; each one is also kept in mPublicListeners.
     */
    ValueEventListener mNotListener2;
    /**
     * Parallel to mPublicListeners: index i pairs a public exam's reference with its listener, so
     * onDestroy can detach each from its own path.
     */
    ArrayList<DatabaseReference> publicReferences = new ArrayList<DatabaseReference>();
    ArrayList<ValueEventListener> mPublicListeners = new ArrayList<ValueEventListener>();
    public static final String PREFS_NAME = "ExamPreferences";
    Intent notificationIntent;
    /**
     * Kept from onCreate and used for every alarm set in scheduleNotification.
     */
    AlarmManager alarmManager;
    /**
     * Reassigned by every scheduleNotification call.
     */
    PendingIntent pendingIntent;

    //notification strings
    String sNotification1;
    String sNotification2;
    /**
     * Alert prefixes, each built in getAllExam's first-exam branch as a number, a unit word and
     * the countdown_1 text; the exam name is appended when an alert is scheduled.
     */
    String sNotification1Yr;
    String sNotification6mths;
    String sNotification3mths;
    String sNotification1mth;
    String sNotification2wks;
    String sNotification1wk;
    String sNotification2hrs;
    String sNotification1hr;
    String sNotification30mins;
    String sNotification15mins;
    String sNotification5mins;
    /**
     * countdown_2 text, used for the alert at the exam time itself.
     */
    String sNotificationNow;
    /**
     * Title of every notification; it is loaded by getAllExam before that method makes its first
     * getNotification call.
     */
    String sAppName;

    //notification variables
    String strEventName;
    /**
     * Fields of the exam being processed, overwritten for each exam before getAllExam runs.
     */
    String strEventSubName;
    String strEventDate;
    String strExamNo;
    /**
     * Pipe-delimited tokens such as |1dy| or |1mo|, each wrapped in its own pipes so contains()
     * can test them one by one.
     */
    String strEventAlerts;
    /**
     * Epoch milliseconds of the current minute; an alert is scheduled only when its time is after
     * this.
     */
    long dd1;
    /**
     * Times of the general reminders: one week, one month, three months and six months from now,
     * each at 09:00.
     */
    long ddA;
    long ddB;
    long ddC;
    long ddD;
    /**
     * Timestamp handed to setWhen; it must be set before each getNotification call.
     */
    long dSecs;
    /**
     * Parsed from sDateNow in the first-exam branch of getAllExam.
     */
    int nowday;
    int nowyear;
    int nowmonth;
    int nowhour;
    int nowminute;
    /**
     * Current time as zero-padded yyyy-MM-dd HH:mm:00, compared as text with exam dates and sliced
     * at fixed offsets, so exam dates need the same layout.
     */
    String sDateNow;
    String strUserId;
    /**
     * The value "premium" unlocks per-exam alert choices; any other value gets only the day-before
     * alert.
     */
    String strLType;
    /**
     * Set once the private pass reaches its last child; after that, onResume no longer reattaches
     * the private listener.
     */
    Boolean bPrivateDone;

    String[][] examArray;
    /**
     * One-based position of the current exam, private exams first and then public ones; the value
     * 1 makes getAllExam run its first-exam branch.
     */
    int iNotExamNo;
    /**
     * Next alarm id and PendingIntent request code: 1 to 4 are the general reminders and exam
     * alerts start at 5.
     */
    int iNoNotifications;
    /**
     * Counts from the latest private snapshot; iNotPublicNo is also the number of callbacks
     * getPublic waits for.
     */
    int iNotPrivateNo;
    int iNotPublicNo;

    /**
     * Divides millisecond differences into seconds in getAllExam.
     */
    public static final int SECOND = 1000;

    /**
     * Alert tokens used for every public exam and for private exams whose alerts are missing or
     * "default".
     */
    String strDefaultEvents;

    //array of public exams
    ArrayList<String> publicExam;
    //number of public exams processed
    int iPublicCounter;
    //check if done public exams
    Boolean bPublicDone;
    /**
     * Owner id of the public exam being attached; the listener itself does not read it.
     */
    String urId;
    //records which exams we notified
    String strExamNoList;
    int iFilterType;

    /**
     * Text appended after the exam name for the day-before alert.
     */
    String sTomorrow;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.notifications);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // The initial intent and PendingIntent are replaced by scheduleNotification before any
        // alarm is set.
        notificationIntent = new Intent(getApplicationContext(), NotificationReceiver.class);
        alarmManager = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // False so the first onResume reads the private exams.
        bPrivateDone = false;

        notfirebasedatabase = DatabaseUtil.getDatabase();

        loadshpr = getSharedPreferences(PREFS_NAME, 0);
        loadshpred = getSharedPreferences(PREFS_NAME, 0).edit();

        // An empty string is returned when nothing is stored.
        strUserId = loadshpr.getString("userid", "");
        strLType = loadshpr.getString("usertype", "");
        strDefaultEvents = loadshpr.getString("defaultalerttext", "");
        if (strDefaultEvents.length() == 0) {
            //no default alerts, add 1 days notice for free, and 1 day/1 month/6 month/1 year for paid
            if (strLType.equals("premium")) {
                // Tokens sit side by side, so "|1dy||1mo|" contains both "|1dy|" and "|1mo|".
                strDefaultEvents = "|1dy||1mo||6mo||1yr|";
            } else {
                strDefaultEvents = "|1dy|";
            }
        }

        //add to list of exams we have had notifications for
        strExamNoList = "|";

        // Must run before any getAllExam call, since both the baseline time and the future check
        // parse sDateNow; the time stays fixed for the activity's life.
        getDate();

    }

    /**
     * Builds a notification with the app name as title, the given text, and dSecs as its time;
     * tapping it opens MainActivity as a fresh task.
     */
    private Notification getNotification(String content) {
        Intent notifyIntent = new Intent(this, MainActivity.class);
        notifyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Every notification uses request code 0 and the same intent, so all resolve to one
        // PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notifyIntent, 0);
        // This two-argument Builder constructor takes a notification channel id and exists from
        // API 26.
        Notification.Builder builder = new Notification.Builder(getApplicationContext(), "10001");
        builder.setContentTitle(sAppName);
        builder.setContentText(content);
        builder.setWhen(dSecs);
        builder.setSmallIcon(R.drawable.exams);
        // setColor exists from API 21.
        if (Build.VERSION.SDK_INT > 20) {
            builder.setColor(getResources().getColor(R.color.appcolor));
        }
        builder.setContentIntent(pendingIntent);
        return builder.build();
    }

    /**
     * Schedules the alerts for the exam held in the strEvent fields. On the first exam it also
     * loads the texts and the baseline time and schedules the four general reminders.
     */
    private void getAllExam() {

        //first exam: load the texts and schedule the general reminders
        if (iNotExamNo == 1 || iNoNotifications == 0) {

            // Texts, dd1 and the id counter are set for the first exam, or for the first one
            // processed when those before it were skipped (no date, or gone) and no id is given
            // yet. Every later exam reuses them.
            int idid;
            int idid2;
            int idid3;
            int idid4;
            int idid5;
            int idid6;
            int idid7;
            int idid8;
            int idid9;
            int idid10;
            int idid11;
            int idid12;
            int idid13;
            int idid14;

            //extract the variables from the strings.xml
            idid = getResources().getIdentifier("notification1", "string", "uk.co.telrovo.examcountdown");
            // Each text is looked up by resource name within this package.
            sNotification1 = getResources().getString(idid);
            idid2 = getResources().getIdentifier("notification2", "string", "uk.co.telrovo.examcountdown");
            String notification2 = getResources().getString(idid2);
            idid3 = getResources().getIdentifier("app_name", "string", "uk.co.telrovo.examcountdown");
            idid4 = getResources().getIdentifier("is_tomorrow", "string", "uk.co.telrovo.examcountdown");
            idid5 = getResources().getIdentifier("countdown_1", "string", "uk.co.telrovo.examcountdown");
            idid6 = getResources().getIdentifier("countdown_2", "string", "uk.co.telrovo.examcountdown");
            idid7 = getResources().getIdentifier("minutes", "string", "uk.co.telrovo.examcountdown");
            idid8 = getResources().getIdentifier("hour", "string", "uk.co.telrovo.examcountdown");
            idid9 = getResources().getIdentifier("hours", "string", "uk.co.telrovo.examcountdown");
            idid10 = getResources().getIdentifier("week", "string", "uk.co.telrovo.examcountdown");
            idid11 = getResources().getIdentifier("weeks", "string", "uk.co.telrovo.examcountdown");
            idid12 = getResources().getIdentifier("month", "string", "uk.co.telrovo.examcountdown");
            idid13 = getResources().getIdentifier("months", "string", "uk.co.telrovo.examcountdown");
            idid14 = getResources().getIdentifier("year", "string", "uk.co.telrovo.examcountdown");

            sTomorrow = getResources().getString(idid4);

            //one year
            sNotification1Yr = "1" + " " + getResources().getString(idid14) + " " + getResources().getString(idid5);
            //six months
            sNotification6mths = "6" + " " + getResources().getString(idid13) + " " + getResources().getString(idid5);
            //three months
            sNotification3mths = "3" + " " + getResources().getString(idid13) + " " + getResources().getString(idid5);
            //one month
            sNotification1mth = "1" + " " + getResources().getString(idid12) + " " + getResources().getString(idid5);
            //two weeks
            sNotification2wks = "2" + " " + getResources().getString(idid11) + " " + getResources().getString(idid5);
            //one week
            sNotification1wk = "1" + " " + getResources().getString(idid10) + " " + getResources().getString(idid5);
            //two hours
            sNotification2hrs = "2" + " " + getResources().getString(idid9) + " " + getResources().getString(idid5);
            //one hour
            sNotification1hr = "1" + " " + getResources().getString(idid8) + " " + getResources().getString(idid5);
            //thirty mins
            sNotification30mins = "30" + " " + getResources().getString(idid7) + " " + getResources().getString(idid5);
            //fifteen mins
            sNotification15mins = "15" + " " + getResources().getString(idid7) + " " + getResources().getString(idid5);
            //five mins
            sNotification5mins = "5" + " " + getResources().getString(idid7) + " " + getResources().getString(idid5);

            //now
            sNotificationNow = getResources().getString(idid6);

            //app name
            sAppName = getResources().getString(idid3);

            //extract time stuff
            nowday = Integer.valueOf(sDateNow.substring(8, 10)); //date
            // Offsets follow getDate's layout: year 0-4, month 5-7, day 8-10, hour 11-13, minute
            // 14-16.
            nowmonth = Integer.valueOf(sDateNow.substring(5, 7)); //month
            nowyear = Integer.valueOf(sDateNow.substring(0, 4)); //year
            nowhour = Integer.valueOf(sDateNow.substring(11, 13)); //hours
            nowminute = Integer.valueOf(sDateNow.substring(14, 16)); //minutes

            //dates of the general reminders
            GregorianCalendar cal1 = new GregorianCalendar(nowyear, nowmonth - 1, nowday, nowhour, nowminute, 0);
            // GregorianCalendar months are zero-based while nowmonth is one-based, so passing
            // nowmonth gives next month, nowmonth+2 three months ahead and nowmonth+5 six months
            // ahead. Overflowing days are normalised, so day 28 plus 7 rolls into the next month.
            GregorianCalendar cal2 = new GregorianCalendar(nowyear, nowmonth - 1, nowday + 7, 9, 0, 0);
            GregorianCalendar cal3 = new GregorianCalendar(nowyear, nowmonth, nowday, 9, 0, 0);
            GregorianCalendar cal5 = new GregorianCalendar(nowyear, nowmonth + 2, nowday, 9, 0, 0);
            GregorianCalendar cal6 = new GregorianCalendar(nowyear, nowmonth + 5, nowday, 9, 0, 0);
            // dd1 keeps the current minute with zero seconds, matching sDateNow.
            dd1 = cal1.getTime().getTime();
            ddA = cal2.getTime().getTime();
            ddB = cal3.getTime().getTime();
            ddC = cal5.getTime().getTime();
            ddD = cal6.getTime().getTime();

            //set notification #1 to one week from now
            dSecs = ddA;
            // Ids 1 to 4 are fixed, so a rerun replaces the same four alarms; the increments
            // inside scheduleNotification are discarded when the counter is set to 5 afterwards.
            scheduleNotification(getNotification(sNotification1), ddA, 1);

            //set notification #2 to one month from now
            dSecs = ddB;
            scheduleNotification(getNotification(sNotification1), ddB, 2);

            //set notification #3 to three months from now
            dSecs = ddC;
            // The three- and six-month reminders use the second text.
            scheduleNotification(getNotification(notification2), ddC, 3);

            //set notification #4 to six months from now
            dSecs = ddD;
            scheduleNotification(getNotification(notification2), ddD, 4);

            //exam notifications start at id 5
            iNoNotifications = 5;

        }

        //only exams still in the future get alerts
        if (strEventDate.compareTo(sDateNow) > 0) {

            // The text comparison above is valid because both strings are zero-padded in the same
            // order; the exam date is sliced at the same offsets.
            int myday = Integer.valueOf(strEventDate.substring(8, 10)); //date
            int mymonth = Integer.valueOf(strEventDate.substring(5, 7)); //month
            int myyear = Integer.valueOf(strEventDate.substring(0, 4)); //year
            int myhour = Integer.valueOf(strEventDate.substring(11, 13)); //hours
            int myminute = Integer.valueOf(strEventDate.substring(14, 16)); //minutes

            //create exam time calendar object
            GregorianCalendar calm = new GregorianCalendar(myyear, mymonth - 1, myday, myhour, myminute, 0);
            //five minutes before
            GregorianCalendar calm5 = new GregorianCalendar(myyear, mymonth - 1, myday, myhour, myminute - 5, 0);
            //fifteen minutes before
            GregorianCalendar calm15 = new GregorianCalendar(myyear, mymonth - 1, myday, myhour, myminute - 15, 0);
            //thirty minutes before
            GregorianCalendar calm30 = new GregorianCalendar(myyear, mymonth - 1, myday, myhour, myminute - 30, 0);
            //one hour before
            GregorianCalendar calm1hr = new GregorianCalendar(myyear, mymonth - 1, myday, myhour - 1, myminute, 0);
            //two hours before
            GregorianCalendar calm2hr = new GregorianCalendar(myyear, mymonth - 1, myday, myhour - 2, myminute, 0);
            //one day before
            GregorianCalendar calm1 = new GregorianCalendar(myyear, mymonth - 1, myday - 1, 9, 0, 0);
            //one week before
            GregorianCalendar calm2 = new GregorianCalendar(myyear, mymonth - 1, myday - 7, 9, 0, 0);
            //two weeks before
            GregorianCalendar calm3 = new GregorianCalendar(myyear, mymonth - 1, myday - 14, 9, 0, 0);
            //one month before
            GregorianCalendar calm5x = new GregorianCalendar(myyear, mymonth - 2, myday, 9, 0, 0);
            //three months before
            GregorianCalendar calm7 = new GregorianCalendar(myyear, mymonth - 4, myday, 9, 0, 0);
            //six months before
            GregorianCalendar calm9 = new GregorianCalendar(myyear, mymonth - 7, myday, 9, 0, 0);
            //one year before
            GregorianCalendar calm10 = new GregorianCalendar(myyear - 1, mymonth - 1, myday, 9, 0, 0);

            //create exam time calendar object
            Calendar cal = Calendar.getInstance();
            // getInstance keeps the current seconds and milliseconds, so dSecs can differ from
            // calm by under a minute; it only sets the time shown.
            cal.set(Calendar.YEAR, myyear);
            cal.set(Calendar.MONTH, mymonth - 1);
            cal.set(Calendar.DATE, myday);
            cal.set(Calendar.HOUR_OF_DAY, myhour);
            cal.set(Calendar.MINUTE, myminute);

            // dSecs stays at the exam time for every alert of this exam, so each notification
            // shows the exam time rather than the time it fires.
            dSecs = cal.getTimeInMillis();

            // Seconds from now to 09:00 on the day before the exam; an exam tomorrow at 14:00,
            // seen at 10:00 today, gives a negative value and no alert. Negative minutes and days
            // in the calendars above are normalised, so an exam at 09:02 gives a five-minute alert
            // at 08:57.
            long diffDays1 = (calm1.getTime().getTime() - dd1) / SECOND;

            //premium users get every alert they chose, free users only the day before
            if (strLType.equals("premium")) {

                // The same difference, in seconds from now, for each alert point; only positive
                // values are still ahead.
                long diffDaysmain = (calm.getTime().getTime() - dd1) / SECOND;
                long diffDays5 = (calm5.getTime().getTime() - dd1) / SECOND;
                long diffDays15 = (calm15.getTime().getTime() - dd1) / SECOND;
                long diffDays30 = (calm30.getTime().getTime() - dd1) / SECOND;
                long diffDays1hr = (calm1hr.getTime().getTime() - dd1) / SECOND;
                long diffDays2hr = (calm2hr.getTime().getTime() - dd1) / SECOND;

                long diffDays2 = (calm2.getTime().getTime() - dd1) / SECOND;
                long diffDays3 = (calm3.getTime().getTime() - dd1) / SECOND;
                long diffDays5x = (calm5x.getTime().getTime() - dd1) / SECOND;
                long diffDays7 = (calm7.getTime().getTime() - dd1) / SECOND;
                long diffDays9 = (calm9.getTime().getTime() - dd1) / SECOND;
                long diffDays10 = (calm10.getTime().getTime() - dd1) / SECOND;

                // An alert needs both a future time and its token. Each call takes the current
                // iNoNotifications, which scheduleNotification then increments, so with
                // "|1dy||1wk|" and an exam ten days away, two alarms get consecutive ids.
                if (diffDaysmain > 0 && strEventAlerts.contains("|toe|")) {
                    scheduleNotification(getNotification(sNotificationNow + " " + strEventName), calm.getTime().getTime(), iNoNotifications);
                }
                if (diffDays5 > 0 && strEventAlerts.contains("|5mi|")) {
                    scheduleNotification(getNotification(sNotification5mins + " " + strEventName), calm5.getTime().getTime(), iNoNotifications);
                }
                if (diffDays15 > 0 && strEventAlerts.contains("|15mi|")) {
                    scheduleNotification(getNotification(sNotification15mins + " " + strEventName), calm15.getTime().getTime(), iNoNotifications);
                }
                if (diffDays30 > 0 && strEventAlerts.contains("|30mi|")) {
                    scheduleNotification(getNotification(sNotification30mins + " " + strEventName), calm30.getTime().getTime(), iNoNotifications);
                }
                if (diffDays1hr > 0 && strEventAlerts.contains("|1hr|")) {
                    scheduleNotification(getNotification(sNotification1hr + " " + strEventName), calm1hr.getTime().getTime(), iNoNotifications);
                }
                if (diffDays2hr > 0 && strEventAlerts.contains("|2hr|")) {
                    scheduleNotification(getNotification(sNotification2hrs + " " + strEventName), calm2hr.getTime().getTime(), iNoNotifications);
                }
                if (diffDays1 > 0 && strEventAlerts.contains("|1dy|")) {
                    scheduleNotification(getNotification(strEventName + " " + sTomorrow), calm1.getTime().getTime(), iNoNotifications);
                }
                if (diffDays2 > 0 && strEventAlerts.contains("|1wk|")) {
                    scheduleNotification(getNotification(sNotification1wk + " " + strEventName), calm2.getTime().getTime(), iNoNotifications);
                }
                if (diffDays3 > 0 && strEventAlerts.contains("|2wk|")) {
                    scheduleNotification(getNotification(sNotification2wks + " " + strEventName), calm3.getTime().getTime(), iNoNotifications);
                }
                if (diffDays5x > 0 && strEventAlerts.contains("|1mo|")) {
                    scheduleNotification(getNotification(sNotification1mth + " " + strEventName), calm5x.getTime().getTime(), iNoNotifications);
                }
                if (diffDays7 > 0 && strEventAlerts.contains("|3mo|")) {
                    scheduleNotification(getNotification(sNotification3mths + " " + strEventName), calm7.getTime().getTime(), iNoNotifications);
                }
                if (diffDays9 > 0 && strEventAlerts.contains("|6mo|")) {
                    scheduleNotification(getNotification(sNotification6mths + " " + strEventName), calm9.getTime().getTime(), iNoNotifications);
                }
                if (diffDays10 > 0 && strEventAlerts.contains("|1yr|")) {
                    scheduleNotification(getNotification(sNotification1Yr + " " + strEventName), calm10.getTime().getTime(), iNoNotifications);
                }

            } else {
                //only one day before is available for free service
                if (diffDays1 > 0) {
                    // Free accounts ignore strEventAlerts and get only this alert.
                    scheduleNotification(getNotification(strEventName + " " + sTomorrow), calm1.getTime().getTime(), iNoNotifications);
                }
            }

        }

    }

    /**
     * delay is an absolute epoch time in milliseconds for RTC_WAKEUP. The id is the request code,
     * so an alarm set again with an id already in use replaces the earlier alarm rather than
     * adding one.
     */
    private void scheduleNotification(Notification notification, long delay, int id) {
        notificationIntent = new Intent(getApplicationContext(), NotificationReceiver.class);
        // NotificationReceiver gets the id and the Parcelable Notification as extras.
        notificationIntent.putExtra(NotificationReceiver.notificationIdExtra, id);
        notificationIntent.putExtra(NotificationReceiver.notificationExtra, notification);
        pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), id, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        alarmManager.set(AlarmManager.RTC_WAKEUP, delay, pendingIntent);
        // Advances to the next free id for the next alarm.
        iNoNotifications++;
    }

    /**
     * Runs once, at the end of the private pass. It attaches one listener per public exam, or
     * hands off at once when there are none.
     */
    private void getPublic() {

        //stop listening to the private exams
        if (mNotListener1 != null) {
            // notdatabaseReference still points at the user's list here; the loop below reassigns
            // it.
            notdatabaseReference.removeEventListener(mNotListener1);
        }

        //are there any public exams, and which are they
        if (iNotPublicNo > 0) {
            //reset the number of public exams processed
            iPublicCounter = 0;

            // publicExam holds two entries per exam: the owner id at 2i and the exam key at 2i+1.
            for (int i = 0; i < iNotPublicNo; i++) {

                urId = publicExam.get(i * 2);
                String examNo = publicExam.get(1 + i * 2);

                //set firebase member variable
                notdatabaseReference = notfirebasedatabase.getReference("userexams").child(urId).child(examNo);
                //create listener for firebase ref
                mNotListener2 = new ValueEventListener() {
                    // Fires once per exam when first read and again on later changes to that exam.
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        //the public exam may no longer exist, need to check for this
                        if (dataSnapshot.child("examicon").getValue(String.class) != null) {
                            //continue, we still have this exam

                            strExamNo = dataSnapshot.getKey();
                            // When the exam is gone these fields keep the previous exam's values,
                            // which is why the existence check is repeated before scheduling.
                            strEventName = dataSnapshot.child("examtitle").getValue(String.class);
                            strEventSubName = dataSnapshot.child("examsubtitle").getValue(String.class);
                            strEventDate = dataSnapshot.child("examdate").getValue(String.class);

                            //for public exams we have to use the default alerts
                            strEventAlerts = strDefaultEvents;

                        }
                        //counts up our exam number
                        iPublicCounter++;
                        // Public exams continue numbering after the private ones, so the
                        // first-exam branch in getAllExam runs from here only when no private
                        // exam has been through it.
                        iNotExamNo = iNotPrivateNo + iPublicCounter;

                        //schedule alerts if the exam still exists and has a date
                        if (dataSnapshot.child("examicon").getValue(String.class) != null && strEventDate != null) {
                            getAllExam();
                        }

                        //dont move on until gone through array
                        if (iPublicCounter == iNotPublicNo) {
                            // The counter only grows, so later change events pass iNotPublicNo and
                            // never start OldIntents again.
                            Intent i = new Intent(LoadNotifications.this, OldIntents.class);
                            startActivity(i);
                            overridePendingTransition(R.anim.fadein, R.anim.fadeout);
                            // Saves the next unused alarm id.
                            loadshpred.putInt("newnotificationno", iNoNotifications);
                            loadshpred.apply();
                            finish();

                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        //an exam that cannot be read is counted like one that no longer exists
                        iPublicCounter++;
                        // Uses the same hand-off as onDataChange, so a failed read still lets the
                        // last callback move on.
                        if (iPublicCounter == iNotPublicNo) {
                            Intent i = new Intent(LoadNotifications.this, OldIntents.class);
                            startActivity(i);
                            overridePendingTransition(R.anim.fadein, R.anim.fadeout);
                            loadshpred.putInt("newnotificationno", iNoNotifications);
                            loadshpred.apply();
                            finish();
                        }
                    }
                };
                //add listener to firebase ref
                if (strUserId != null) {
                    // Recorded so onDestroy can detach every public listener.
                    notdatabaseReference.addValueEventListener(mNotListener2);
                    publicReferences.add(notdatabaseReference);
                    mPublicListeners.add(mNotListener2);
                }
            }

        } else {
            // No public exams: hand off at once, saving the next id just as after the last public
            // exam.
            Intent i = new Intent(LoadNotifications.this, OldIntents.class);
            startActivity(i);
            overridePendingTransition(R.anim.fadein, R.anim.fadeout);
            loadshpred.putInt("newnotificationno", iNoNotifications);
            loadshpred.apply();
            finish();

        }

    }

    /**
     * Formats the current local time as yyyy-MM-dd HH:mm:00 into sDateNow and returns it.
     */
    private String getDate() {
        //get time stuff
        Calendar cal1 = Calendar.getInstance();
        int now_year = cal1.get(Calendar.YEAR);
        int now_month = cal1.get(Calendar.MONTH) + 1; //months are zero-based
        int now_date = cal1.get(Calendar.DATE);
        // Calendar.HOUR runs 0 to 11, and AM_PM is 1 for PM.
        int hour1 = cal1.get(Calendar.HOUR);
        int minute1 = cal1.get(Calendar.MINUTE);
        int AmPmSelect = cal1.get(Calendar.AM_PM);
        sDateNow = now_year + "-";
        if (now_month > 9) {
            sDateNow += now_month + "-";
        } else {
            sDateNow += "0" + now_month + "-";
        }
        if (now_date > 9) {
            sDateNow += now_date + " ";
        } else {
            sDateNow += "0" + now_date + " ";
        }
        if (AmPmSelect == 1) {
            // PM hours are always below 12, so 12 is added: hour 1 becomes 13 and noon (hour 0)
            // becomes 12.
            hour1 = hour1 < 12 ? (12 + hour1) : hour1;
            sDateNow += hour1 + ":";
        } else {
            // Midnight becomes "00" and 9 becomes "09", keeping two digits.
            if (hour1 == 0) {
                sDateNow += "00:";
            } else {
                if (hour1 < 10) {
                    sDateNow += "0" + hour1 + ":";
                } else {
                    sDateNow += hour1 + ":";
                }
            }
        }
        if (minute1 > 9) {
            sDateNow += minute1;
        } else {
            sDateNow += "0" + minute1;
        }
        // Seconds are fixed at 00, matching the zero seconds used in the calendars.
        sDateNow += ":00";

        return sDateNow;
    }

    @Override
    public void onStop() {
        super.onStop();

        // Remove post value event listener
        if (mNotListener1 != null) {
            // Before getPublic runs, notdatabaseReference is userexams/<userid>, the path this
            // listener was added on.
            notdatabaseReference.removeEventListener(mNotListener1);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Each public exam's listener is removed from its own exam's path, so a stop while they
        // are read leaves them to answer.
        for (int i = 0; i < mPublicListeners.size(); i++) {
            publicReferences.get(i).removeEventListener(mPublicListeners.get(i));
        }
    }

    /**
     * Attaches the private exam listener while the private pass has not finished; its callback
     * drives getAllExam and then getPublic.
     */
    private void getFirebaseData() {
        //ensure private data done before public
        if (bPrivateDone == false) {
            //set firebase member variable
            notdatabaseReference = notfirebasedatabase.getReference("userexams").child(strUserId);
            //create listener for firebase ref
            mNotListener1 = new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    // The child count is also used to spot the last child and start the public
                    // pass.
                    long iNoOfExams = dataSnapshot.getChildrenCount();
                    // Reset on every delivery, because a value listener can fire again when the
                    // list changes.
                    iNotExamNo = 0;
                    iNotPrivateNo = 0;
                    iNotPublicNo = 0;
                    bPublicDone = false;
                    // No exams: go to MainActivity without scheduling anything.
                    if (iNoOfExams == 0) {
                        Intent i = new Intent(LoadNotifications.this, MainActivity.class);
                        startActivity(i);
                        finish();

                    } else {
                        // A fresh list on each delivery, so public pairs are not duplicated.
                        publicExam = new ArrayList<String>();
                        int i = 0;
                        for (DataSnapshot ds : dataSnapshot.getChildren()) {
                            i++;
                            //we need to know if this is a private or public event?
                            //private events have an examicon value, public events have a puid value
                            if (ds.child("examicon").getValue(String.class) != null || ds.child("puid").getValue(String.class) != null) {
                                if (ds.child("examicon").getValue(String.class) != null) {
                                    //private event
                                    strExamNo = ds.getKey();
                                    strEventName = ds.child("examtitle").getValue(String.class);
                                    strEventSubName = ds.child("examsubtitle").getValue(String.class);
                                    strEventDate = ds.child("examdate").getValue(String.class);
                                    strEventAlerts = ds.child("examalerts").getValue(String.class);

                                    //if alerts are missing or "default", use the default alerts as per the user preference
                                    if (strEventAlerts == null || strEventAlerts.equals("default")) {
                                        //placehold default alerts if not found and currently on default alerts
                                        notfirebasedatabase.getReference("userexams").child(strUserId).child(strExamNo).child("examalerts").setValue("default");
                                        // A free user with no stored defaults gets "|1dy|" here.
                                        strEventAlerts = strDefaultEvents;
                                    }

                                    // Dateless exams still count toward the position.
                                    iNotPrivateNo++;
                                    iNotExamNo = iNotPrivateNo;

                                    //dont load if no event date found
                                    if (strEventDate != null) {
                                        //exam seen before: restart the list and reschedule the general reminders
                                        if (strExamNoList.contains(strExamNo)) {
                                            // An exam already in the list, as on a later delivery
                                            // of the snapshot, restarts the list with it and
                                            // forces position 1, so getAllExam reloads the texts,
                                            // reschedules the general reminders and restarts exam
                                            // ids at 5, replacing the earlier alarms.
                                            strExamNoList = "|" + strExamNo + "|";
                                            iNotExamNo = 1;
                                        } else {
                                            strExamNoList += strExamNo + "|";
                                        }

                                        // Runs while the exam fields still hold this exam's
                                        // values.
                                        getAllExam();
                                    }
                                } else {
                                    // Public exams are only collected here; getPublic schedules
                                    // them after every child has been seen.
                                    iNotPublicNo++;
                                    //owner id of the public exam
                                    publicExam.add(ds.child("puid").getValue(String.class));
                                    //followed by its exam key
                                    publicExam.add(ds.getKey());
                                }
                            }

                            //last child: private exams done
                            if (i == iNoOfExams) {
                                //proceed to public
                                bPrivateDone = true;
                                // A child with neither field still counts toward i, so the public
                                // pass starts after the last child of any kind.
                                getPublic();
                            }
                        }
                    }

                }

                // A failed read leads to MainActivity, as an empty list does.
                @Override
                public void onCancelled(DatabaseError databaseError) {
                    //the exams cannot be read: move on as with no exams
                    Intent i = new Intent(LoadNotifications.this, MainActivity.class);
                    startActivity(i);
                    finish();
                }
            };
            //add listener to firebase ref
            if (strUserId != null) {
                // strUserId comes from getString with a default of "", so this check passes
                // whenever a user id is stored or not.
                notdatabaseReference.addValueEventListener(mNotListener1);
            }

        }

    }

    /**
     * Each resume before the private pass finishes attaches a fresh listener; onStop detached the
     * earlier one.
     */
    @Override
    public void onResume() {
        super.onResume();

        getFirebaseData();

    }

}
