/*
 * Exercises the home-screen widget through Robolectric's AppWidgetManager shadow. myExams loads
 * three exams and runs MainActivity before any widget is configured, and configure starts the
 * configure activity for one widget id. The tests then read the list it offers, the chosen exam id
 * saved under appwidgetid plus the widget id, and the texts, colour and icon drawn into the
 * widget. broadcast sends update and delete intents straight to ExamCountdownWidget. The cases
 * cover a premium user picking an exam, a free user being refused, the Next exam row with no
 * exams, and widgets being redrawn or forgotten.
 */
package uk.co.telrovo.examcountdown;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** Issue 14: the home-screen widget (ExamCountdownWidget and its configure activity). */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

    private final Host host = new Host();
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("ExamPreferences", 0);
    /**
     * This shadow creates widgets and returns the views last drawn for each id.
     */
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));

    /** An exam record as AddExam writes it, its date this many minutes from now. */
    private static String exam(String title, String colour, int minutes) {
        // Dates are stored with seconds, in the yyyy-MM-dd HH:mm:ss form.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.MINUTE, minutes);
        return "{'examtitle':'" + title + "','examsubtitle':'','examicon':'f_gen_1','examcolour':'" + colour + "','examdate':'"
                + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.UK).format(c.getTime()) + "','examnotes':'','examscore':'','examdynlink':''}";
    }

    /** My exams loads the user's exams: Maths in 3 days 5 hours and a half, Physics in 10 days, History a day ago. */
    private void myExams(String userType) {
        // Each future date carries 30 extra minutes, so the texts stay at 3 days 5 hours and at 10
        // days while the test runs. History is in the past and must not be offered.
        host.data("{'userexams':{'me':{'e1':" + exam("Maths", "3", (3 * 24 + 5) * 60 + 30) + ",'e2':" + exam("Physics", "7", 10 * 24 * 60 + 30)
                + ",'e3':" + exam("History", "1", -24 * 60) + "}}}");
        prefs.edit().putString("userid", "me").putString("diaguser", "me").putString("usertype", userType).apply();
        host.start(MainActivity.class);
        host.run();
    }

    private ExamCountdownWidgetConfigureActivity configure(int widgetId) {
        // Starts the configure activity the way the launcher does, with the widget id as an extra.
        return host.start(new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .setClass(app, ExamCountdownWidgetConfigureActivity.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId));
    }

    private String rows(Activity configure) {
        ListView list = configure.findViewById(R.id.widget_list);
        StringBuilder text = new StringBuilder();
        // Joins every adapter item with a trailing bar, so a single item X reads "X|".
        for (int i = 0; i < list.getAdapter().getCount(); i++) text.append(list.getAdapter().getItem(i)).append("|");
        return text.toString();
    }

    private String text(int widgetId, int view) {
        return ((TextView) widgets.getViewFor(widgetId).findViewById(view)).getText().toString();
    }

    private void broadcast(String action, String extra, int... widgetIds) {
        Intent intent = new Intent(action).setClass(app, ExamCountdownWidget.class);
        // Update takes an array of ids under EXTRA_APPWIDGET_IDS, while delete here takes one id
        // under EXTRA_APPWIDGET_ID, so only the first id is sent.
        if (extra.equals(AppWidgetManager.EXTRA_APPWIDGET_IDS)) intent.putExtra(extra, widgetIds);
        else intent.putExtra(extra, widgetIds[0]);
        app.sendBroadcast(intent);
        // Runs the queued broadcast on the main looper before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void pickingAnExamDrawsItsCountdown() {
        myExams("premium");
        int widget = widgets.createWidget(ExamCountdownWidget.class, R.layout.exam_widget);
        ExamCountdownWidgetConfigureActivity configure = configure(widget);
        // The list offers Next exam first, then future exams by date, and past History is left
        // out.
        assertEquals("Next exam|Maths|Physics|", rows(configure));
        // Row 1 is Maths.
        shadowOf((ListView) configure.findViewById(R.id.widget_list)).performItemClick(1);
        assertTrue(configure.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(configure).getResultCode());
        // The choice is saved under the widget's own id.
        assertEquals("e1", prefs.getString("appwidgetid" + widget, ""));
        assertEquals("Maths", text(widget, R.id.exam_name));
        // Maths, 3 days 5 hours 30 minutes away, splits into whole days and whole leftover hours.
        assertEquals("3 days", text(widget, R.id.widget_days));
        assertEquals("5 hours", text(widget, R.id.countdown_label));
        View countdown = widgets.getViewFor(widget).findViewById(R.id.countdown_view);
        // Colour 3 maps to R.color.c3, and icon f_gen_1 maps to its f_low_ drawable.
        assertEquals(app.getResources().getColor(R.color.c3), ((ColorDrawable) countdown.getBackground()).getColor());
        ImageView icon = widgets.getViewFor(widget).findViewById(R.id.exam_icon);
        assertEquals(R.drawable.f_low_gen_1, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void aFreeUserWithoutPremiumTimePlacesNoWidget() {
        myExams("free");
        int widget = widgets.createWidget(ExamCountdownWidget.class, R.layout.exam_widget);
        ExamCountdownWidgetConfigureActivity configure = configure(widget);
        // A free user with no premium time sees only the premium_required row.
        assertEquals(app.getString(R.string.premium_required) + "|", rows(configure));
        shadowOf((ListView) configure.findViewById(R.id.widget_list)).performItemClick(0);
        assertTrue(configure.isFinishing());
        // Tapping that row cancels the placement and saves nothing.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(configure).getResultCode());
        assertEquals("", prefs.getString("appwidgetid" + widget, ""));
    }

    @Test
    public void withNoExamsTheNextExamRowStillPlacesTheWidget() {
        // No data is loaded and MainActivity never runs, so no exams are known.
        prefs.edit().putString("usertype", "premium").apply();
        int widget = widgets.createWidget(ExamCountdownWidget.class, R.layout.exam_widget);
        ExamCountdownWidgetConfigureActivity configure = configure(widget);
        assertEquals("Next exam|", rows(configure));
        shadowOf((ListView) configure.findViewById(R.id.widget_list)).performItemClick(0);
        assertEquals(Activity.RESULT_OK, shadowOf(configure).getResultCode());
        // With no exam to count down to, the widget shows the default appwidget_text.
        assertEquals(app.getString(R.string.appwidget_text), text(widget, R.id.exam_name));
    }

    @Test
    public void anUpdateRedrawsEachWidgetAndADeletedOneLosesItsSetting() {
        myExams("premium");
        int[] ids = widgets.createWidgets(ExamCountdownWidget.class, R.layout.exam_widget, 2);
        // The settings are written directly, as a finished configure would leave them.
        prefs.edit().putString("appwidgetid" + ids[0], "e1").putString("appwidgetid" + ids[1], "e2").apply();
        broadcast(AppWidgetManager.ACTION_APPWIDGET_UPDATE, AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        assertEquals("Maths", text(ids[0], R.id.exam_name));
        assertEquals("Physics", text(ids[1], R.id.exam_name));
        assertEquals("10 days", text(ids[1], R.id.widget_days));
        // Deleting one widget removes its setting and leaves the other widget's setting in place.
        broadcast(AppWidgetManager.ACTION_APPWIDGET_DELETED, AppWidgetManager.EXTRA_APPWIDGET_ID, ids[0]);
        assertEquals("", prefs.getString("appwidgetid" + ids[0], ""));
        assertEquals("e2", prefs.getString("appwidgetid" + ids[1], ""));
    }
}
