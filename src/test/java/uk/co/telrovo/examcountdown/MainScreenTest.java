/*
 * Robolectric tests of the main screen. The drawer's rows and taps are covered for free, premium
 * and email-less premium users, along with the add-exam menu item and the rating prompt. The main
 * helper seeds the preferences the drawer reads, starts MainActivity under a Host and runs it
 * until quiet. Taps that open app screens are checked with tap, which finishes the opened screen
 * again. Taps that leave the app are read from Host.outside in the order they were sent.
 */
package uk.co.telrovo.examcountdown;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;


import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    private static final String STORE = "https://play.google.com/store/apps/details?id=uk.co.telrovo.examcountdown";
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("ExamPreferences", 0);

    /**
     * The drawer's header, user rows and diagnostic text are built from these preferences.
     */
    private MainActivity main(Host host, String type, String email, int following) {
        prefs.edit().putString("usertype", type).putString("email", email).putInt("followuser", following).putString("userid", "u1")
                .putString("diaguser", "d1").putString("os", "android : 15").putString("version", "2.06").apply();
        MainActivity main = host.start(MainActivity.class);
        host.run();
        return main;
    }

    /** Moves the drawer's slide on, as drawn frames would. */
    private static void settle(DrawerLayout drawer) {
        // Forty steps of 20 ms move the clock 800 ms, enough for the drawer's slide to finish.
        for (int i = 0; i < 40; i++) {
            drawer.computeScroll();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    private static View row(ListView list, int position) {
        // A null convertView makes the adapter inflate a fresh row.
        return list.getAdapter().getView(position, null, list);
    }

    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.add(((TextView) row(list, i).findViewById(R.id.drawer_itemName)).getText().toString());
        }
        return rows;
    }

    /** Taps a row and gives the screen it opens, which then closes again. */
    private static Activity tap(Host host, ListView list, int position) {
        list.performItemClick(null, position, 0);
        Activity opened = host.run();
        // Finishing the opened screen lets Host resume MainActivity, so the next tap starts from
        // the main screen.
        opened.finish();
        host.run();
        return opened;
    }

    /** A free user's drawer: its rows, the toggle, and a tap of each kind (screens, the store page, a share); header, divider and version rows keep it open. */
    @Test
    public void freeUsersDrawer() {
        Host host = new Host();
        MainActivity main = main(host, "free", "", 0);
        ListView list = main.findViewById(R.id.left_drawer);
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        assertEquals(Arrays.asList("Exam Countdown", "Free user", "Sign in", "", "My exams", "", "Go premium", "Rate us", "Like us",
                "Follow us", "Tell a friend", "More apps", "Settings", "Help & support", "", "EXAMPLE SOFTWARE LTD|V2.06", "Diagnostic"), rows(list));
        // Row 6 is Go premium, drawn in amber with its icon shown.
        assertEquals(app.getColor(R.color.amber), ((TextView) row(list, 6).findViewById(R.id.drawer_itemName)).getCurrentTextColor());
        assertEquals(View.VISIBLE, row(list, 6).findViewById(R.id.drawer_icon).getVisibility());
        // Row 15 is the company-and-version row, which has no icon.
        assertEquals(View.GONE, row(list, 15).findViewById(R.id.drawer_icon).getVisibility());
        View divider = row(list, 3).findViewById(R.id.drawer_itemName);
        assertEquals(0xFF888888, ((ColorDrawable) divider.getBackground()).getColor());
        // A row recycled from Sign in, a divider and Go premium looks as a new My exams row does.
        View recycled = row(list, 2);
        // One view is rebound as a divider, as Go premium and then as My exams. It must then match
        // a freshly inflated My exams row, so the adapter has to undo each earlier styling.
        for (int position : new int[] {3, 6, 4}) list.getAdapter().getView(position, recycled, list);
        TextView fresh = row(list, 4).findViewById(R.id.drawer_itemName), name = recycled.findViewById(R.id.drawer_itemName);
        assertEquals(View.VISIBLE, recycled.findViewById(R.id.drawer_icon).getVisibility());
        assertEquals(fresh.getCurrentTextColor(), name.getCurrentTextColor());
        assertFalse(name.getTypeface() != null && name.getTypeface().isBold());
        assertEquals(fresh.getTextSize(), name.getTextSize(), 0);
        assertEquals(fresh.getBackground(), name.getBackground());
        assertEquals(fresh.getLayoutParams().height, name.getLayoutParams().height);
        assertEquals(fresh.getLayoutParams().width, name.getLayoutParams().width);

        // Three presses of home open, close and reopen the drawer, leaving it open for the taps
        // below.
        RoboMenuItem home = new RoboMenuItem(android.R.id.home);
        main.onOptionsItemSelected(home);
        settle(drawer);
        assertTrue(drawer.isDrawerOpen(list));
        main.onOptionsItemSelected(home);
        settle(drawer);
        assertFalse(drawer.isDrawerOpen(list));
        main.onOptionsItemSelected(home);
        settle(drawer);
        // These positions are the header, the user row, the three dividers and the version row;
        // none of them opens a screen or closes the drawer.
        for (int position : new int[] {0, 1, 3, 5, 14, 15}) {
            list.performItemClick(null, position, 0);
            settle(drawer);
            assertTrue(drawer.isDrawerOpen(list));
        }
        assertEquals(main, host.run());

        assertTrue(tap(host, list, 2) instanceof SignIn);
        settle(drawer);
        assertFalse(drawer.isDrawerOpen(list));
        assertTrue(tap(host, list, 6) instanceof PremiumReward);
        assertTrue(tap(host, list, 12) instanceof Settings);
        // Rows 7, 10 and 16 are Rate us, Tell a friend and Diagnostic. They reach other apps, and
        // their intents land in outside at indexes 0, 1 and 2.
        list.performItemClick(null, 7, 0);
        list.performItemClick(null, 10, 0);
        list.performItemClick(null, 16, 0);
        host.run();
        assertEquals(1, prefs.getInt("rated", 0));
        assertEquals(Intent.ACTION_VIEW, host.outside.get(0).getAction());
        assertEquals(STORE, host.outside.get(0).getDataString());
        assertEquals(app.getString(R.string.tell_text) + "\nhttps://share.example/ec", host.outside.get(1).getStringExtra(Intent.EXTRA_TEXT));
        // The diagnostic text joins the app name with the os, version, diaguser and usertype
        // seeded by main, each followed by CRLF.
        assertEquals("Exam Countdown\r\nandroid : 15\r\n2.06\r\nd1\r\nfree\r\n", host.outside.get(2).getStringExtra(Intent.EXTRA_TEXT));
    }

    /** Premium drawers have no Go premium row: the email, the following row (Contacts), Switch user (SignIn), or without an email Create account (CreateLogin). */
    @Test
    public void premiumUsersDrawers() {
        Host host = new Host();
        ListView list = main(host, "premium", "ann@example.com", 1).findViewById(R.id.left_drawer);
        // The list still has 17 rows: Go premium is gone and Following is added.
        assertEquals(Arrays.asList("Exam Countdown", "ann@example.com", "Following", "Switch user", "", "My exams", "", "Rate us", "Like us",
                "Follow us", "Tell a friend", "More apps", "Settings", "Help & support", "", "EXAMPLE SOFTWARE LTD|V2.06", "Diagnostic"), rows(list));
        // The following row keeps its size when it is bound again.
        View following = row(list, 2);
        float size = ((TextView) following.findViewById(R.id.drawer_itemName)).getTextSize();
        list.getAdapter().getView(2, following, list);
        assertEquals(size, ((TextView) following.findViewById(R.id.drawer_itemName)).getTextSize(), 0);
        assertTrue(tap(host, list, 2) instanceof Contacts);
        assertTrue(tap(host, list, 3) instanceof SignIn);
        // Rows 8 and 16 here are Like us and Diagnostic.
        list.performItemClick(null, 8, 0);
        list.performItemClick(null, 16, 0);
        host.run();
        assertEquals("http://www.facebook.com/exampleapp", host.outside.get(0).getDataString());
        assertTrue(host.outside.get(1).getStringExtra(Intent.EXTRA_TEXT).endsWith("\r\npremium\r\n"));

        // A fresh Host and cleared preferences let the email-less premium case start clean.
        host = new Host();
        prefs.edit().clear().apply();
        list = main(host, "premium", "", 0).findViewById(R.id.left_drawer);
        assertEquals("Create account", rows(list).get(2));
        assertTrue(tap(host, list, 2) instanceof CreateLogin);
    }

    /** AddEvent blanks the Application's exam fields for a new exam and opens AddExam. */
    @Test
    public void addEventOpensANewExam() {
        Host host = new Host();
        MainActivity main = main(host, "free", "", 0);
        // The Application object carries the exam being edited. It is set to non-default values
        // first, so the reset by AddEvent can be seen.
        ExamCountdown exam = (ExamCountdown) app;
        exam.setExamId("e9");
        exam.setName("Maths");
        exam.setIcon("f_sci_2");
        exam.setColour(7);
        exam.setAlerts("|1dy|");
        RoboMenu menu = new RoboMenu(main);
        main.onCreateOptionsMenu(menu);
        assertTrue(main.onOptionsItemSelected(menu.findItem(R.id.action_add_event)));
        assertEquals("0", exam.getExamId());
        assertEquals("", exam.getName());
        assertEquals("f_gen_1", exam.getIcon());
        assertEquals(1, exam.getColour());
        assertEquals("default", exam.getAlerts());
        assertEquals(0, prefs.getInt("currfrag", -1));
        // The add item starts AddExam, which run brings on top.
        assertTrue(host.run() instanceof AddExam);
    }

    /** On the 5th use, counted by Login, Rate opens over the main screen; Rate us stores rated and opens the store page. */
    @Test
    public void fifthUseAsksForARating() {
        Host host = new Host();
        String uid = host.signIn();
        host.data("{\"privacypolicy\":{\"1\":{\"policyno\":\"1\"}},\"userdetails\":{\"" + uid + "\":{\"policyno\":\"1\"}}}");
        // Login counts this start as the fifth use, which brings up Rate over the main screen.
        prefs.edit().putString("userid", uid).putString("version", "2.06").putInt("updateDB", 1).putInt("uses", 4).apply();
        host.start(Splashscreen.class);
        Activity rate = host.run();
        assertTrue(rate instanceof Rate);
        assertEquals(6, prefs.getInt("uses", 0));

        rate.findViewById(R.id.bnRate).performClick();
        assertTrue(host.run() instanceof MainActivity);
        assertEquals(1, prefs.getInt("rated", 0));
        assertEquals(STORE, host.outside.get(0).getDataString());
    }

    /** Rate opens on the 10th and 15th use too, not on others nor once rated; No thanks closes it. */
    @Test
    public void ratePromptComesOnItsUsesOnly() {
        // Each row holds uses, rated and whether Rate should open. Starting MainActivity directly
        // skips Login, so uses stays as seeded.
        int[][] cases = {{10, 0, 1}, {15, 0, 1}, {6, 0, 0}, {15, 1, 0}};
        for (int[] c : cases) {
            prefs.edit().putString("userid", "u1").putInt("uses", c[0]).putInt("rated", c[1]).apply();
            // A new Host per case also gives an empty outside list, so No thanks can be shown to
            // send nothing.
            Host host = new Host();
            host.start(MainActivity.class);
            Activity top = host.run();
            assertEquals(c[2] == 1, top instanceof Rate);
            if (top instanceof Rate) {
                top.findViewById(R.id.bnNoThanks).performClick();
                assertTrue(host.run() instanceof MainActivity);
                assertEquals(0, prefs.getInt("rated", 0));
                assertTrue(host.outside.isEmpty());
            }
        }
    }
}
