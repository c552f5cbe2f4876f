/*
 * Robolectric tests that seed the database through Host and then check which alarms the start-up
 * screens schedule, keyed by PendingIntent request code, which is also the notification id. The
 * static helpers build relative dates (in), exam JSON fragments (exam) and expected 09:00 trigger
 * times (at9); alarms() reads back what the shadow AlarmManager holds. The free-user test follows
 * Splashscreen through OldIntents to MainActivity, then fires one alarm and checks the
 * notification it posts. The premium test drives LoadNotifications directly, including its
 * listeners, to cover missing dates and denied reads.
 */
package uk.co.telrovo.examcountdown;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class ExamAlertsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Mode 0 is Context.MODE_PRIVATE; the tests seed and read the app's settings through this same
     * file.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("ExamPreferences", 0);
    private final AlarmManager alarmManager = app.getSystemService(AlarmManager.class);

    /**
     * Days are added before hours, so an hour offset can roll the date; in(30, 2) is 30 days and 2
     * hours from now, and in(-30, 0) is 30 days ago.
     */
    private static Calendar in(int days, int hours) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, days);
        c.add(Calendar.HOUR_OF_DAY, hours);
        return c;
    }

    /**
     * Yields one JSON member "key":{...} with the date at minute precision; key and title are
     * pasted in unescaped, so they must hold no quotes, and alerts goes in verbatim, such as
     * "|1hr||1wk|" or "default".
     */
    private static String exam(String key, String title, Calendar date, String alerts) {
        return "\"" + key + "\":{\"examtitle\":\"" + title + "\",\"examsubtitle\":\"\",\"examicon\":\"f_gen_1\",\"examcolour\":\"1\",\"examdate\":\""
                + new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.UK).format(date.getTime()) + "\",\"examalerts\":\"" + alerts + "\"}";
    }

    /** 09:00 on the day that is the given months and days from the date, as the app's calendars roll. */
    private static long at9(Calendar c, int months, int days) {
        // GregorianCalendar is lenient, so out-of-range fields roll over; for a date of 1 March
        // with days -1 the result is the last day of February at 09:00:00.000, and the hour and
        // minute of c are dropped.
        return new GregorianCalendar(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + months, c.get(Calendar.DAY_OF_MONTH) + days, 9, 0, 0).getTimeInMillis();
    }

    /** The scheduled alarms: request code (notification id) to time. */
    private Map<Integer, Long> alarms() {
        // A later alarm with the same request code overwrites an earlier entry, so the map size
        // counts distinct codes.
        Map<Integer, Long> alarms = new HashMap<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms()) {
            alarms.put(shadowOf(alarm.operation).getRequestCode(), alarm.getTriggerAtMs());
        }
        return alarms;
    }

    /** A returning free user: the general reminders and the day-before alert of each future exam, own or followed; OldIntents cancels the alarms above the new count and opens the main screen; a followed exam moved later adds none; the alarm posts its notification on the receiver's channel. */
    @Test
    public void freeUserGetsTheDayBeforeAlertOfEachFutureExam() throws Exception {
        Host host = new Host();
        String uid = host.signIn();
        Calendar own = in(30, 2);
        Calendar followed = in(10, 2);
        host.data("{\"privacypolicy\":{\"1\":{\"policyno\":\"1\"}},\"userdetails\":{\"" + uid + "\":{\"policyno\":\"1\"}},\"userexams\":{\""
                + uid + "\":{" + exam("a", "Maths", own, "|1hr|") + "," + exam("b", "History", in(-30, 0), "default")
                + ",\"c\":{\"puid\":\"other\"},\"d\":{\"puid\":\"other\"}},\"other\":{" + exam("c", "Biology", followed, "default")
                + "," + exam("d", "Physics", in(40, 2), "default") + "}}}");
        // An oldnotificationno of 9 means ids 1 to 8 are counted as held, so the run must cancel
        // the leftover one beyond the new alarms.
        prefs.edit().putString("userid", uid).putString("version", "2.06").putInt("updateDB", 1).putInt("oldnotificationno", 9).apply();
        for (int id = 1; id <= 8; id++) {   // the last start's alarms: ids below 9
            alarmManager.set(AlarmManager.RTC_WAKEUP, id, PendingIntent.getBroadcast(app, id, new Intent(app, NotificationReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT));
        }

        // Exam a asks for "|1hr|", b is 30 days past, and c and d exist only under user "other",
        // linked by puid.
        host.start(Splashscreen.class);
        Activity top = host.run();
        // OldIntents paces its cancelling on a thread, in real time
        for (int i = 0; i < 200 && !(top instanceof MainActivity); i++) {
            Thread.sleep(20);
            top = host.run(100);
        }
        assertTrue(top instanceof MainActivity);
        Map<Integer, Long> alarms = alarms();
        Calendar now = Calendar.getInstance();
        // Ids 1 to 4 are the general reminders and 5 to 7 are the day-before alerts of a, c and d;
        // b is past, and a's one-hour choice gives a free user no alarm.
        assertEquals(alarms.keySet().toString(), 7, alarms.size());
        assertEquals(at9(now, 0, 7), (long) alarms.get(1));
        assertEquals(at9(now, 1, 0), (long) alarms.get(2));
        assertEquals(at9(now, 3, 0), (long) alarms.get(3));
        assertEquals(at9(now, 6, 0), (long) alarms.get(4));
        assertEquals(at9(own, 0, -1), (long) alarms.get(5));
        assertEquals(at9(followed, 0, -1), (long) alarms.get(6));
        assertEquals(at9(in(40, 2), 0, -1), (long) alarms.get(7));
        assertEquals(8, prefs.getInt("newnotificationno", 0));
        // Both counters end at 8, the next free id after the seven alarms, so seeded alarm 8 had
        // to be cancelled for the size to be 7.
        assertEquals(8, prefs.getInt("oldnotificationno", 0));
        // Moves followed exam c from 10 to 20 days ahead; the map compares equal afterwards, so no
        // alarm is added or moved.
        FirebaseDatabase.getInstance().getReference("userexams/other/c/examdate").setValue(new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.UK).format(in(20, 2).getTime()));
        host.run();
        assertEquals(alarms, alarms());

        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms()) {
            // Sending the PendingIntent broadcasts to NotificationReceiver; idling the main looper
            // below delivers it.
            if (shadowOf(alarm.operation).getRequestCode() == 5) alarm.operation.send();
        }
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        Notification posted = shadowOf(manager).getNotification(5);
        assertEquals("Maths is tomorrow", posted.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("10001", posted.getChannelId());
        assertNotNull(manager.getNotificationChannel("10001"));
    }

    /** A premium user: each exam's chosen alerts, or the premium default alerts; none for a past exam or an alert time gone by;
     *  none for an exam with no date, first or followed, and a last child neither own nor followed still moves on, as does a denied read. */
    @Test
    public void premiumUserGetsTheChosenOrDefaultAlerts() {
        // The user type is "premium", so a's chosen alerts and the premium defaults apply instead
        // of the day-before alert alone.
        prefs.edit().putString("userid", "u1").putString("usertype", "premium").putString("email", "u1@example.com").apply();
        Host host = new Host();
        Calendar chosen = in(30, 2);
        Calendar byDefault = in(45, 2);
        host.data("{\"userexams\":{\"u1\":{" + exam("a", "Maths", chosen, "|1hr||1wk|") + "," + exam("b", "Physics", byDefault, "default")
                + "," + exam("c", "History", in(-3, 0), "|1dy|") + "}}}");
        host.start(LoadNotifications.class);
        assertTrue(host.run() instanceof MainActivity);

        Map<Integer, Long> alarms = alarms();
        // Ids 1 to 4 are the general reminders, 5 and 6 are a's one hour and one week before, and
        // 7 and 8 are b's defaults of one day and one month before; past exam c adds none, leaving
        // 9 as the next id.
        assertEquals(8, alarms.size());
        // Same minute one hour earlier; at 00:xx the hour becomes -1 and leniency rolls it to
        // 23:xx the day before.
        assertEquals(new GregorianCalendar(chosen.get(Calendar.YEAR), chosen.get(Calendar.MONTH), chosen.get(Calendar.DAY_OF_MONTH),
                chosen.get(Calendar.HOUR_OF_DAY) - 1, chosen.get(Calendar.MINUTE), 0).getTimeInMillis(), (long) alarms.get(5));
        assertEquals(at9(chosen, 0, -7), (long) alarms.get(6));
        assertEquals(at9(byDefault, 0, -1), (long) alarms.get(7));
        assertEquals(at9(byDefault, -1, 0), (long) alarms.get(8));
        assertEquals(9, prefs.getInt("newnotificationno", 0));

        host.top().finish();
        host.run();
        // Child '0' and z have no date, and the followed c has none under "other", so only a's two
        // alerts are added after the general four.
        host.data("{userexams:{u1:{'0':{examicon:'f_gen_1'}," + exam("a", "Maths", chosen, "|1hr||1wk|")
                + ",c:{puid:'other'},z:{examalerts:'default'}},other:{c:{examicon:'f_gen_1'}}}}");
        Robolectric.buildActivity(LoadNotifications.class).setup();
        assertEquals(OldIntents.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals(7, prefs.getInt("newnotificationno", 0));   // the general reminders 1-4, then the two alerts of "a"

        DataSnapshot exams = host.read("userexams/u1");
        // The listener fields are called directly so that the snapshot and the errors reach them
        // without a live read.
        LoadNotifications load = Robolectric.buildActivity(LoadNotifications.class).create().start().resume().get();
        load.mNotListener1.onDataChange(exams);
        // A denied read of a followed exam still leads on to OldIntents.
        load.mPublicListeners.get(0).onCancelled(new DatabaseError());   // the followed exam's read is denied
        assertEquals(OldIntents.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        load = Robolectric.buildActivity(LoadNotifications.class).create().start().resume().get();
        load.mNotListener1.onCancelled(new DatabaseError());   // the exams' read is denied
        // When the exams read itself is denied, LoadNotifications goes straight to MainActivity
        // and skips OldIntents.
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
