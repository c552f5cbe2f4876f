/*
 * Follows how a free user gains premium time: from the drawer to PremiumReward, through four
 * rewarded ads, to a premiumdate about a day ahead saved in ExamPreferences. It also covers the No
 * thanks path and a premium account leaving the screen at once. The last test calls PremiumChecker
 * directly with dates from inMinutes to pin its states and how new time is added.
 */
package uk.co.telrovo.examcountdown;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PremiumTest {

    /**
     * Uses the same pattern as premiumdate, so strings made here can be parsed back and compared.
     */
    private final SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.UK);

    private SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("ExamPreferences", 0);
    }

    private String inMinutes(int iMinutes) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.MINUTE, iMinutes);
        return df.format(c.getTime());
    }

    /** A free user taps Go premium in the drawer and watches the ads until premium time is granted. */
    @Test
    public void freeUserEarnsPremiumTimeByWatchingAds() throws Exception {
        prefs().edit().putString("usertype", "free").putString("userid", "u1").putString("diaguser", "d").apply();
        Host host = new Host();
        MainActivity main = host.start(MainActivity.class);
        host.run();
        ListView drawer = main.findViewById(R.id.left_drawer);
        drawer.performItemClick(null, 6, 0);   // app name, user, sign in, line, my exams, line, Go premium

        PremiumReward premium = (PremiumReward) host.run();
        Button watch = premium.findViewById(R.id.btnWatchAds);
        assertEquals("Watch ad 1 of 4", watch.getText().toString());
        for (String next : new String[] {"Watch ad 2 of 4", "Watch ad 3 of 4", "Watch ad 4 of 4"}) {
            watch.performClick();
            host.run();
            assertEquals(next, watch.getText().toString());
        }
        // After three ads no premium time is stored yet.
        assertEquals("", prefs().getString("premiumdate", ""));

        watch.performClick();
        host.run();
        String until = prefs().getString("premiumdate", "");
        // Integer division truncates, so 23 h 59 min counts as 23. The 23 to 24 window allows for
        // the time the test itself takes.
        long hours = (df.parse(until).getTime() - System.currentTimeMillis()) / 3600000L;
        assertTrue(until, hours >= 23 && hours <= 24);
        // The paywall date equals the premium end, and premadno counts one grant.
        assertEquals(until, prefs().getString("showpaywall", ""));
        assertEquals(1, prefs().getInt("premadno", 0));
        String label = ((TextView) premium.findViewById(R.id.txtPremiumTime)).getText().toString();
        assertTrue(label, label.startsWith("Premium access until "));
        // After a grant the counter starts again at ad 1 of 4.
        assertEquals("Watch ad 1 of 4", watch.getText().toString());
    }

    /** No thanks records the declined offer and closes; a premium account never sees the screen. */
    @Test
    public void noThanksClosesAndPremiumAccountsLeaveAtOnce() {
        prefs().edit().putString("usertype", "free").apply();
        Host host = new Host();
        PremiumReward premium = host.start(PremiumReward.class);
        premium.findViewById(R.id.btnNoThanks).performClick();
        // Once the screen closes, no activity is left in front.
        assertEquals(null, host.run());
        // prempage records the declined offer as 2.
        assertEquals(2, prefs().getInt("prempage", 0));
        assertTrue(prefs().getString("showpaywall", "").length() > 0);

        prefs().edit().putString("usertype", "premium").apply();
        host.start(PremiumReward.class);
        assertEquals(null, host.run());
    }

    /** Premium time counts only while it runs; new time adds to time still running. */
    @Test
    public void premiumTimeRunsOutAndAddsUp() throws Exception {
        // With a fourth argument of 1, time ending in a minute gives state 2 and time a minute
        // past gives 3. No date at all gives access level 3.
        assertEquals(2, new PremiumChecker(inMinutes(1), "", "free", 1).getPremiumState());
        assertEquals(3, new PremiumChecker(inMinutes(-1), "", "free", 1).getPremiumState());
        assertEquals(3, new PremiumChecker("", "", "free", 1).getAccessLevel());
        // A premium account reports 1 even when the stored time has run out.
        assertEquals(1, new PremiumChecker(inMinutes(-1), "", "premium", 1).getPremiumState());
        assertEquals("", new PremiumChecker(inMinutes(-1), "", "free", 1).getPremiumLabel());

        String running = inMinutes(60);
        // With a fourth argument of 2 and time still running, 24 hours are added to the current
        // end. Now+60 min becomes now+60 min+1440 min, a gap of exactly 1440 minutes.
        String extended = new PremiumChecker(running, "", "free", 2).getPremiumDate();
        assertEquals(24 * 60, (df.parse(extended).getTime() - df.parse(running).getTime()) / 60000L);
        // With the time already over, the new end must lie no more than 24 hours from now.
        String renewed = new PremiumChecker(inMinutes(-60), "", "free", 2).getPremiumDate();
        assertTrue(df.parse(renewed).getTime() - System.currentTimeMillis() <= 24 * 3600000L);
    }
}
