/*
 * Drives MainActivity's exam list under Robolectric against data loaded through Host. It checks
 * which exams appear under Future and Past, how each row reads, what a tapped row hands to
 * ExamDetails, and how the banner and premium button depend on the stored user type. Each test
 * writes userid and usertype into ExamPreferences, starts the activity and calls host.run() so
 * that queued work finishes before the asserts. Dates are built relative to now, so the countdown
 * texts are the same whenever the tests run.
 */
package uk.co.telrovo.examcountdown;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.database.FirebaseDatabase;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MyExamsTest {

    /**
     * This is the preferences file the app reads, so every test writes its user here before it
     * starts an activity.
     */
    private final SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("ExamPreferences", 0);

    /**
     * Formats a moment the given number of days from now, plus two hours, in the form the exam
     * records use. For date(30) the exam is 30 days and 2 hours away, so the whole-day countdown
     * stays at 30 while the test runs.
     */
    private static String date(int days) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, days);
        c.add(Calendar.HOUR_OF_DAY, 2);
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.UK).format(c.getTime());
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Each row: its single title or subtitle and title, then its time and unit. */
    private static List<String> rows(RecyclerView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // The five text views are simply joined, so an empty one drops out. A History row with
            // no subtitle reads "History/ ✓ completed", with nothing after the slash.
            rows.add(text(row, R.id.eSubOnly) + text(row, R.id.eName) + "/" + text(row, R.id.eSub) + " " + text(row, R.id.eTime) + " " + text(row, R.id.eTimeType));
        }
        return rows;
    }

    /** Own and followed exams: Future by date with the countdown, Past latest first with the score or a tick (a followed exam's score and notes are the follower's; a child that is no exam, and an own or followed exam without a date, are skipped); a followed exam's changes show in its own row while the list is open, and none after it stopped; a row opens ExamDetails with its values; with no exams left the widget has none. */
    @Test
    public void myExamsShowsFutureAndPastExams() throws Exception {
        // Both dates are kept so the exact strings can be compared with the row date and with the
        // date passed to ExamDetails.
        String maths = date(30);
        String biology = date(-20);
        prefs.edit().putString("userid", "u1").putString("usertype", "free").apply();
        // u1 owns a and b and follows c, d and ee from user other. Records e and ee have no date,
        // and examdynlink is a plain value, so only a, b, c and d may show. Follower record c
        // carries its own score B and notes, which must win over other's score A.
        Host host = new Host().data("{\"userexams\":{\"u1\":{"
                + "\"a\":{\"examtitle\":\"Maths\",\"examsubtitle\":\"Paper 1\",\"examdate\":\"" + maths + "\",\"examicon\":\"f_sci_2\",\"examcolour\":\"4\"},"
                + "\"b\":{\"examtitle\":\"History\",\"examsubtitle\":\"\",\"examdate\":\"" + date(-10) + "\",\"examicon\":\"f_gen_1\",\"examcolour\":\"1\"},"
                + "\"c\":{\"puid\":\"other\",\"examscore\":\"B\",\"examnotes\":\"Revise cells\"},\"d\":{\"puid\":\"other\"},\"e\":{\"examtitle\":\"Art\",\"examicon\":\"f_gen_1\"},\"ee\":{\"puid\":\"other\"},\"examdynlink\":\"https://links.example/u1\"},"
                + "\"other\":{\"d\":{\"examtitle\":\"Physics\",\"examsubtitle\":\"Unit 2\",\"examdate\":\"" + date(40) + "\",\"examicon\":\"f_sci_1\",\"examcolour\":\"3\"},"
                + "\"ee\":{\"examtitle\":\"Music\",\"examicon\":\"f_gen_1\"},\"c\":{\"examtitle\":\"Biology\",\"examsubtitle\":\"\",\"examdate\":\"" + biology + "\",\"examicon\":\"f_sci_1\",\"examcolour\":\"3\",\"examscore\":\"A\"}}}}");
        MainActivity main = host.start(MainActivity.class);
        host.run();
        RecyclerView list = main.findViewById(R.id.exam_list);
        // Two edits reach a followed exam while the list is open, and its row must end up showing
        // the last title, Physics III.
        FirebaseDatabase.getInstance().getReference("userexams/other/d/examtitle").setValue("Physics II");
        host.run();
        FirebaseDatabase.getInstance().getReference("userexams/other/d/examtitle").setValue("Physics III");
        host.run();
        // Future is ordered by date: Maths at 30 days comes before Physics at 40.
        assertEquals(Arrays.asList("Paper 1/Maths 30 days until", "Unit 2/Physics III 40 days until"), rows(list));
        // The row date is the stored exam date reformatted with the d MMM yyyy HH:mm pattern in
        // the default locale.
        assertEquals(new SimpleDateFormat("d MMM yyyy HH:mm").format(new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(maths)),
                text(list.getChildAt(0), R.id.eDate));
        // Icon name f_sci_2 is drawn with its f_low_ drawable.
        assertEquals(R.drawable.f_low_sci_2, shadowOf(((ImageView) list.getChildAt(0).findViewById(R.id.ivIcon)).getDrawable()).getCreatedFromResId());
        assertEquals(View.VISIBLE, main.findViewById(R.id.adView2).getVisibility());
        // Opening the premium screen puts MainActivity in the background, so the Physics IV edit
        // that follows must not reach the row.
        main.findViewById(R.id.bnPremium).performClick();
        host.run();
        FirebaseDatabase.getInstance().getReference("userexams/other/d/examtitle").setValue("Physics IV");
        host.run();
        assertEquals(Arrays.asList("Paper 1/Maths 30 days until", "Unit 2/Physics III 40 days until"), rows(list));
        // Closes the premium screen, and the list view is fetched again from the returning
        // activity.
        host.top().finish();
        host.run();
        list = main.findViewById(R.id.exam_list);

        // Past is latest first, with History ten days ago before Biology twenty days ago. History
        // has no score and shows a tick, while Biology shows the follower's B.
        main.findViewById(R.id.bnPast).performClick();
        host.run();
        assertEquals(Arrays.asList("History/ \u2713 completed", "Biology/ B completed"), rows(list));
        // Taps the Biology row, which is second under Past.
        list.getChildAt(1).performClick();
        Activity details = host.run();
        assertTrue(details instanceof ExamDetails);
        Intent intent = details.getIntent();
        assertEquals("c", intent.getStringExtra("examid"));
        assertEquals("Biology", intent.getStringExtra("examsubject"));
        assertEquals(biology, intent.getStringExtra("examdate"));
        // A followed exam is passed as public, with the follower's score and notes rather than the
        // owner's.
        assertEquals("Y", intent.getStringExtra("exampublic"));
        assertEquals("B", intent.getStringExtra("examscore"));
        assertEquals("Revise cells", intent.getStringExtra("examnotes"));

        // With every exam gone the widget's exams are emptied too.
        FirebaseDatabase.getInstance().getReference("userexams/u1").removeValue();
        // Closing ExamDetails returns to MainActivity, whose exams are now all gone. Tapping
        // Future must then leave dataEvents as an empty JSON array.
        host.top().finish();
        host.run();
        main.findViewById(R.id.bnFuture).performClick();
        assertEquals("[]", prefs.getString("dataEvents", ""));
    }

    /** The banner and the premium button show for a free user only; the button opens PremiumReward. */
    @Test
    public void premiumButtonShowsForFreeUsersOnly() {
        // A free user with no premium time reaches PremiumReward from the button.
        prefs.edit().putString("userid", "u1").putString("usertype", "free").apply();
        Host host = new Host();
        host.start(MainActivity.class).findViewById(R.id.bnPremium).performClick();
        assertTrue(host.run() instanceof PremiumReward);

        // A new Host and activity are used so that the premium type is already stored before the
        // screen is built.
        prefs.edit().putString("usertype", "premium").apply();
        host = new Host();
        MainActivity main = host.start(MainActivity.class);
        host.run();
        assertEquals(View.GONE, main.findViewById(R.id.adView2).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.bnPremium).getVisibility());
    }
}
