/*
 * Robolectric tests of the add and edit exam flow: AddExam, the date, time, colour, icon and alert
 * screens it opens, and what ends up under userexams/<uid> in the database and in the
 * "ExamPreferences" preferences. Each test first seeds a user with host.user, whose returned uid
 * builds the paths the assertions read. Screens are started through host.start, driven by clicks,
 * and host.run lets the pending work finish and gives back the screen then on top. The screens
 * take their starting state from fields on the ExamCountdown application object, so helpers such
 * as newExam and colours set those fields before starting a screen.
 */
package uk.co.telrovo.examcountdown;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.google.firebase.database.DataSnapshot;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * JUnit makes a new instance for each test method, so each test gets its own Host and its own uid.
 */
@RunWith(RobolectricTestRunner.class)
public class AddExamTest {

    private final Host host = new Host();
    /**
     * Same preferences file the app writes, so tests can seed and read values such as "adint",
     * "alertstring" and "usertype".
     */
    private final SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("ExamPreferences", 0);
    /**
     * The application object is cast to ExamCountdown because its setters and getters carry the
     * exam being built from one screen to the next.
     */
    private final ExamCountdown app = (ExamCountdown) RuntimeEnvironment.getApplication();
    private String uid;


    /** AddExam for a new exam, started with the fields MainActivity's AddEvent item sets. */
    private Activity newExam() {
        // The five setters match what MainActivity's AddEvent item sets, so AddExam starts exactly
        // as it does from the menu, with an empty date until one is picked.
        app.setExamId("0");
        app.setIcon("f_gen_1");
        app.setColour(1);
        app.setDate("");
        app.setAlerts("default");
        return host.start(AddExam.class);
    }

    /** GetColour as AddExam's icon button starts it. */
    private Activity colours() {
        app.setChooseType(1);
        return host.start(GetColour.class);
    }

    /**
     * The click runs synchronously, and host.run then drains the work it queued, so the returned
     * activity is whichever screen the click opened or went back to.
     */
    private Activity click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        return host.run();
    }

    /**
     * Passes the position as both position and id with no view, which is enough for the grid's
     * item listener to act on the chosen cell.
     */
    private Activity pick(Activity activity, int grid, int position) {
        ((GridView) activity.findViewById(grid)).performItemClick(null, position, position);
        return host.run();
    }

    /** MainActivity's AddEvent item, then a subject, a date, a time, a colour and an icon picked through their screens. */
    @Test
    public void addsAnExamPickedThroughTheScreens() {
        uid = host.user("free", "{}");
        MainActivity main = host.start(MainActivity.class);
        // Lets MainActivity finish its start-up work before the menu is built.
        host.run();
        // A RoboMenu filled by onCreateOptionsMenu holds the inflated items, so findItem can
        // return the real add-event item for onOptionsItemSelected.
        RoboMenu menu = new RoboMenu(main);
        main.onCreateOptionsMenu(menu);
        main.onOptionsItemSelected(menu.findItem(R.id.action_add_event));
        Activity add = host.run();
        assertTrue(add instanceof AddExam);
        // The result field is hidden for a new exam; the edit test below expects it VISIBLE.
        assertEquals(View.GONE, add.findViewById(R.id.etResult).getVisibility());
        ((EditText) add.findViewById(R.id.etSubject)).setText("Maths");
        ((EditText) add.findViewById(R.id.etName)).setText("Paper 2");

        Calendar day = Calendar.getInstance();
        // Ten days ahead keeps the exam in the future whatever day the test runs.
        day.add(Calendar.DATE, 10);
        Activity date = click(add, R.id.bnDate);
        ((DatePicker) date.findViewById(R.id.dtDate)).updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        // Submit on the date screen returns to AddExam, so add is reassigned to the screen that
        // comes back.
        add = click(date, R.id.bnSubmit);
        Activity time = click(add, R.id.bnTime);
        ((TimePicker) time.findViewById(R.id.tpTime)).setHour(14);
        ((TimePicker) time.findViewById(R.id.tpTime)).setMinute(30);
        click(time, R.id.bnSubmit);
        // After the time is submitted, the application date holds the picked day and time
        // together, in the form "yyyy-MM-dd 14:30".
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(day.getTime()) + " 14:30", app.getDate());
        // A SelectTime started with an empty datevalue and closed without Submit must leave the
        // stored date alone; the button text checked further down still reads 14:30.
        time = host.start(new Intent(app, SelectTime.class).putExtra("datevalue", ""));   // no time passed
        ((TimePicker) time.findViewById(R.id.tpTime)).setHour(9);
        time.finish();
        host.run();

        Activity colour = click(add, R.id.bnIcon);
        // Colour position 4 leads to colour "5" in the saved exam, so the stored colour is the
        // position plus one.
        Activity icon = pick(colour, R.id.gvGetColour, 4);
        // A free user gets 50 icons.
        assertEquals(50, ((GridView) icon.findViewById(R.id.gvGetIcon)).getAdapter().getCount());
        // Icon position 2 is saved as "f_gen_3", and picking it returns straight to AddExam.
        assertTrue(pick(icon, R.id.gvGetIcon, 2) instanceof AddExam);
        assertEquals("14:30", ((Button) add.findViewById(R.id.bnTime)).getText().toString());

        assertTrue(click(add, R.id.bnSubmit) instanceof MainActivity);
        DataSnapshot exams = host.read("userexams/" + uid);
        // Exactly one child means the save created a single new key.
        assertEquals(1, exams.getChildrenCount());
        DataSnapshot exam = exams.getChildren().iterator().next();
        assertEquals("Maths", exam.child("examtitle").getValue(String.class));
        assertEquals("Paper 2", exam.child("examsubtitle").getValue(String.class));
        // The saved date gains ":00" seconds after the hour and minute picked on the screens.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(day.getTime()) + " 14:30:00", exam.child("examdate").getValue(String.class));
        assertEquals("5", exam.child("examcolour").getValue(String.class));
        assertEquals("f_gen_3", exam.child("examicon").getValue(String.class));
        assertEquals("default", exam.child("examalerts").getValue(String.class));
        // Saving also marks the chosen icon as used under the user's details, which the
        // recent-icon list in the last test reads.
        assertNotNull(host.read("userdetails/" + uid + "/icons/f_gen_3/used").getValue(String.class));
        // The save counts once towards the interstitial counter, taking it from 0 to 1.
        assertEquals(1, prefs.getInt("adint", 0));
    }

    /** No subject: the toast and nothing written. Cancel writes nothing, closes and counts towards the 5th-time interstitial. */
    @Test
    public void emptySubjectIsRefusedAndCancelWritesNothing() {
        uid = host.user("free", "{}");
        Activity add = newExam();
        add.findViewById(R.id.bnSubmit).performClick();
        assertEquals("Please enter a subject.", ShadowToast.getTextOfLatestToast());
        // The refused save must leave Submit enabled, so the user can fix the subject and try
        // again.
        assertTrue(add.findViewById(R.id.bnSubmit).isEnabled());
        // No screen change: the same AddExam is still on top.
        assertSame(add, host.run());

        // From 4, this cancel is the fifth count, after which the counter must read 0.
        prefs.edit().putInt("adint", 4).commit();
        ((EditText) add.findViewById(R.id.etSubject)).setText("Maths");
        add.findViewById(R.id.bnCancel).performClick();
        host.run();
        // AddExam was the only screen, so closing it leaves none.
        assertNull(host.top());
        assertNull(host.read("userexams").getValue(Object.class));
        assertEquals(0, prefs.getInt("adint", -1));
    }

    /** ExamDetails' Edit opens AddExam on the exam, and Save writes it back under its own key. */
    @Test
    public void anEditKeepsTheKey() {
        uid = host.user("premium", "{userexams:{UID:{e1:{examtitle:'Maths',examsubtitle:'',examdate:'2030-05-06 09:15:00',examicon:'p_gen_4',"
                + "examcolour:'7',examnotes:'pens',examscore:'',examdynlink:'',examalerts:'none'}}}}");
        // The details screen is started with extras that mirror the stored exam, as the exam list
        // would pass them.
        Intent intent = new Intent(app, ExamDetails.class);
        String[][] extras = {{"examid", "e1"}, {"examname", ""}, {"examsubject", "Maths"}, {"examdate", "2030-05-06 09:15:00"},
                {"examcolour", "7"}, {"examicon", "p_gen_4"}, {"examscore", ""}, {"examnotes", "pens"}, {"exampublic", "N"}, {"examdynlink", ""}, {"examalert", "none"}};
        for (String[] extra : extras) intent.putExtra(extra[0], extra[1]);
        Activity details = host.start(intent);

        Activity add = click(details, R.id.bnEditExam);
        assertEquals("Edit exam", ((TextView) add.findViewById(R.id.tvAddEditExam)).getText().toString());
        assertEquals(View.VISIBLE, add.findViewById(R.id.etResult).getVisibility());
        ((EditText) add.findViewById(R.id.etSubject)).setText("Further maths");
        ((EditText) add.findViewById(R.id.etResult)).setText("A");
        // Save returns to the same ExamDetails instance instead of starting a new one.
        assertSame(details, click(add, R.id.bnSubmit));

        DataSnapshot exams = host.read("userexams/" + uid);
        // Still one child, so the edit wrote back under e1 instead of adding a key.
        assertEquals(1, exams.getChildrenCount());
        assertEquals("Further maths", exams.child("e1/examtitle").getValue(String.class));
        // Fields the edit did not touch, such as the date with its seconds, the notes and the
        // alerts, must come back unchanged.
        assertEquals("2030-05-06 09:15:00", exams.child("e1/examdate").getValue(String.class));
        assertEquals("A", exams.child("e1/examscore").getValue(String.class));
        assertEquals("pens", exams.child("e1/examnotes").getValue(String.class));
        assertEquals("none", exams.child("e1/examalerts").getValue(String.class));
        // The details screen shows the new subject once it is back on top.
        assertEquals("Further maths", ((TextView) details.findViewById(R.id.tvSubjectName)).getText().toString());
    }

    /** A premium user ticks and unticks alerts, which the exam keeps; from Settings the same screen edits the default set. */
    @Test
    public void premiumAlertsAreSavedWithTheExamAndAsDefaults() {
        uid = host.user("premium", "{}");
        Activity add = newExam();
        Activity alerts = click(add, R.id.bnAlert);
        // These taps tick and untick alerts so that the selection ends equal to the default set,
        // which is why the button reads "Default".
        for (int id : new int[] {R.id.bnAlert3, R.id.bnAlert8, R.id.bnAlert1, R.id.bnAlert4, R.id.bnAlert1a}) {
            alerts.findViewById(id).performClick();
        }
        // Closing with bnAlertsCancel keeps the selection, as the "Custom" label after the second
        // round shows.
        click(alerts, R.id.bnAlertsCancel);
        assertEquals("Default", ((Button) add.findViewById(R.id.bnAlert)).getText().toString());
        alerts = click(add, R.id.bnAlert);
        for (int id : new int[] {R.id.bnAlert3, R.id.bnAlert8, R.id.bnAlert14, R.id.bnAlert5}) {
            alerts.findViewById(id).performClick();
        }
        click(alerts, R.id.bnAlertsCancel);
        assertEquals("Custom", ((Button) add.findViewById(R.id.bnAlert)).getText().toString());
        ((EditText) add.findViewById(R.id.etSubject)).setText("Maths");
        click(add, R.id.bnSubmit);
        DataSnapshot exam = host.read("userexams/" + uid).getChildren().iterator().next();
        // Each chosen alert is wrapped in vertical bars and the pieces are joined into one string.
        assertEquals("|1mo||6mo||5mi||30mi|", exam.child("examalerts").getValue(String.class));

        // Defaults are seeded directly in the database, so the Settings path starts from "|1hr|".
        host.data("{userdetails:{" + uid + ":{defaultalerts:'|1hr|'}}}");
        Activity settings = host.start(Settings.class);
        alerts = click(settings, R.id.bnAlert);
        // Two taps on the default set turn "|1hr|" into "|1yr|", which closing the screen writes
        // to defaultalerts.
        alerts.findViewById(R.id.bnAlert6).performClick();
        alerts.findViewById(R.id.bnAlert14).performClick();
        click(alerts, R.id.bnAlertsCancel);
        assertEquals("|1yr|", host.read("userdetails/" + uid + "/defaultalerts").getValue(String.class));
        // Built directly through Robolectric, not host, so no database reply has been delivered;
        // the tick on tvTick14 must already come from the selection saved above.
        Alerts slow = Robolectric.buildActivity(Alerts.class).create().start().resume().get();   // before the reply comes
        assertEquals(R.drawable.tick, shadowOf(slow.tvTick14.getBackground()).getCreatedFromResId());
    }

    /** A free user's tap changes nothing and offers premium, whose button opens PremiumReward. */
    @Test
    public void freeUserAlertTapOffersPremium() {
        uid = host.user("free", "{}");
        // A free user's tap must leave this stored alert string as it is.
        prefs.edit().putString("alertstring", "default").commit();
        Activity alerts = host.start(Alerts.class);
        alerts.findViewById(R.id.bnAlert3).performClick();
        host.run();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The dialog's positive button opens PremiumReward and closes the Alerts screen.
        assertTrue(host.run() instanceof PremiumReward);
        assertTrue(alerts.isFinishing() || alerts.isDestroyed());
        assertEquals("default", prefs.getString("alertstring", ""));
    }

    /** Free users pick from the 50 free icons; premium users from 100 (premium set first); the recent tab lists the newest first, p_gen_12 kept beside p_gen_1. */
    @Test
    public void getIconRangeForEachUserType() {
        // Four used icons, ordered newest first by their used values: f_mat_2, p_sci_9, p_gen_1,
        // p_gen_12.
        uid = host.user("free", "{userdetails:{UID:{icons:{p_sci_9:{used:'2026-01-02 10:00:00'},f_mat_2:{used:'2026-03-02 10:00:00'},p_gen_1:{used:'2025-03-02 10:00:00'},p_gen_12:{used:'2025-01-02 10:00:00'}}}}}");
        Activity colour = colours();
        Activity icon = pick(colour, R.id.gvGetColour, 0);
        // The colour and icon screens were started without AddExam beneath them, so closing both
        // leaves no screen.
        assertNull(pick(icon, R.id.gvGetIcon, 0));
        assertEquals("f_gen_1", app.getIcon());
        // Colour position 0 gives colour 1 and icon position 0 gives f_gen_1, the first free icon.
        assertEquals(1, app.getColour());

        // Only the preference changes to premium; the 100-icon grid below shows that the screens
        // read the user type from it.
        prefs.edit().putString("usertype", "premium").commit();
        colour = colours();
        icon = pick(colour, R.id.gvGetColour, 29);
        GridView grid = icon.findViewById(R.id.gvGetIcon);
        assertEquals(100, grid.getAdapter().getCount());
        pick(icon, R.id.gvGetIcon, 0);
        assertEquals("p_gen_1", app.getIcon());
        // Position 29 gives colour 30, so the colour is again the position plus one.
        assertEquals(30, app.getColour());

        // After setNumIcons(1), position 0 gives f_mat_2, the icon with the newest used value, so
        // the grid lists the user's used icons newest first.
        app.setNumIcons(1);
        colour = colours();
        icon = pick(colour, R.id.gvGetColour, 1);
        pick(icon, R.id.gvGetIcon, 0);
        assertEquals("f_mat_2", app.getIcon());
        // Position 3 is the oldest of the four, p_gen_12, which must stay its own entry beside
        // p_gen_1.
        pick(pick(colours(), R.id.gvGetColour, 1), R.id.gvGetIcon, 3);
        assertEquals("p_gen_12", app.getIcon());
    }
}
