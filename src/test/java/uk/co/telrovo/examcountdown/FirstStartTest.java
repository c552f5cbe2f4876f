/*
 * Robolectric tests of the first-start path: the splash screen, Login, the terms screen and the
 * intro pages. Each test seeds preferences and database data through a fresh Host, then lets Host
 * run the activities the app starts. Each test then checks which screen ends on top and what was
 * written to the user record and the "ExamPreferences" file. The private helper returningUser
 * builds the state left by an earlier start, and Login then acts on that state.
 */
package uk.co.telrovo.examcountdown;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class FirstStartTest {

    /**
     * A bare JSON member with no enclosing braces, so callers wrap it into a larger object. Its
     * policy number "1" is the current policy in every test that uses it.
     */
    private static final String POLICY = "\"privacypolicy\":{\"1\":{\"policyno\":\"1\",\"policymessage_en\":\"Our terms\"}}";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The same preferences file the app reads and writes, so seeded values reach the app and the
     * app's writes can be asserted.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("ExamPreferences", 0);

    /** The user an earlier start signed in, with the terms of policy policyNo accepted. */
    private String returningUser(Host host, String policyNo) {
        String uid = host.signIn();
        host.data("{" + POLICY + ",\"userdetails\":{\"" + uid + "\":{\"policyno\":\"" + policyNo + "\"}}}");
        // Login adds one to uses, so tests that start from this state expect 8.
        prefs.edit().putString("userid", uid).putInt("updateDB", 1).putInt("uses", 7).apply();
        return uid;
    }

    /** A new user: anonymous sign-in, the user record and preferences, the terms; Agree records them, opens IntroZero, then Login again, which goes on into the app and keeps the diagnostic id. */
    @Test
    public void newUserSignsInAndAgreesToTheTerms() throws Exception {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "phone1");
        File data = File.createTempFile("database", ".json");
        data.deleteOnExit();
        // The database.json resource is copied to a temporary file, removed when the JVM exits, so
        // the run works on a copy.
        try (InputStream shipped = getClass().getResourceAsStream("/database.json")) {
            Files.copy(shipped, data.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        System.setProperty("firebase.database", data.getPath());
        // The Host is built before the database is opened because its constructor resets the
        // FirebaseDatabase and FirebaseAuth singletons; built afterwards, it would drop the
        // database just loaded.
        Host host = new Host();
        DatabaseUtil.getDatabase();   // the database stand-in starts from the data that stubs/ ships
        // The property is cleared once the database exists, so later Hosts in this JVM do not pick
        // up the temporary file.
        System.clearProperty("firebase.database");
        host.start(Splashscreen.class);
        // Nothing moves the splash screen on within 2.5 s of quiet on the looper clock, so it is
        // still on top here.
        assertTrue(host.run(2500) instanceof Splashscreen);
        Activity terms = host.run();
        assertTrue(terms instanceof TermsAndConditions);
        String policy = host.read("privacypolicy/1/policymessage_en").getValue(String.class);
        assertTrue(policy.startsWith("We keep your exams"));
        assertEquals(policy, ((TextView) terms.findViewById(R.id.tvReviewText)).getText().toString());

        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        DataSnapshot user = host.read("userdetails/" + uid);
        assertEquals("free", user.child("usertype").getValue(String.class));
        assertEquals("2.06", user.child("version").getValue(String.class));
        assertEquals("phone1", user.child("did").getValue(String.class));
        assertTrue(user.child("os").getValue(String.class).startsWith("android : "));
        // Only the length of the timestamp is checked, since its value depends on the clock.
        assertEquals(19, user.child("lastaccess").getValue(String.class).length());
        assertEquals(uid, prefs.getString("userid", ""));
        assertEquals("free", prefs.getString("usertype", ""));
        assertEquals("1", prefs.getString("tandcversion", ""));
        assertEquals(policy, prefs.getString("tandctext", ""));
        assertEquals(0, prefs.getInt("tandcvalid", -1));
        // tandcgototype 3 marks the route through the terms for a new user; after Login it becomes
        // 1.
        assertEquals(3, prefs.getInt("tandcgototype", 0));
        assertEquals(1, prefs.getInt("uses", 0));
        String diag = prefs.getString("diaguser", "");
        // diaguser wraps the id with four characters on each side. For a 28-character id the
        // stored value is 36 long.
        assertEquals(uid, diag.substring(4, diag.length() - 4));
        assertEquals(uid.length() + 8, diag.length());

        terms.findViewById(R.id.bnAgree).performClick();
        assertEquals("1", host.read("userdetails/" + uid + "/policyno").getValue(String.class));
        assertEquals(19, host.read("userdetails/" + uid + "/policydate").getValue(String.class).length());
        // Robolectric hands back the newest intent first, so Login is read before IntroZero. That
        // order means Agree started IntroZero first and Login after it.
        Intent login = shadowOf(app).getNextStartedActivity();
        Intent intro = shadowOf(app).getNextStartedActivity();
        assertEquals(IntroZero.class.getName(), intro.getComponent().getClassName());
        assertEquals(Login.class.getName(), login.getComponent().getClassName());
        // These intents were taken off the queue by hand, so Host.run will not start them again.
        // They are started here in the order the app sent them.
        host.start(intro);
        host.start(login);
        assertTrue(host.run() instanceof MainActivity);
        assertEquals(1, prefs.getInt("tandcgototype", 0));
        assertEquals(2, prefs.getInt("uses", 0));
        // The second Login leaves the diagnostic id as the first start made it.
        assertEquals(diag, prefs.getString("diaguser", ""));
    }

    /** Same version and terms accepted: the terms screen forwards at once, and with no exams LoadNotifications opens the main screen. */
    @Test
    public void returningUserGoesStraightIntoTheApp() {
        Host host = new Host();
        returningUser(host, "1");
        prefs.edit().putString("version", "2.06").apply();
        host.start(Splashscreen.class);
        assertTrue(host.run() instanceof MainActivity);
        assertEquals(1, prefs.getInt("tandcvalid", 0));
        assertEquals(1, prefs.getInt("tandcgototype", 0));
        assertEquals(8, prefs.getInt("uses", 0));
        assertFalse(prefs.contains("newnotificationno"));
    }

    /** Login tells the stored version apart: an older 2.x opens IntroFive, any other the intro from its start with uses counted afresh; terms of an older policy are asked again. */
    @Test
    public void loginTellsVersionsAndPoliciesApart() {
        // Each row holds the stored version, the accepted policy, the expected top screen,
        // tandcgototype and uses. For "1.9", uses restarts at 1; the others go from 7 to 8. Policy
        // "0" is older than the current "1", so the terms are asked again.
        String[][] cases = {{"2.05", "1", "IntroFive", "2", "8"}, {"1.9", "1", "IntroZero", "3", "1"},
                {"2.06", "0", "TermsAndConditions", "1", "8"}};
        for (String[] c : cases) {
            // Preferences are cleared between cases because all three share one test.
            prefs.edit().clear().putString("version", c[0]).apply();
            // A new Host per case resets the sign-in and database, so each case has its own user.
            Host host = new Host();
            returningUser(host, c[1]);
            host.start(Login.class);
            assertEquals(c[2], host.run().getClass().getSimpleName());
            assertEquals(Integer.parseInt(c[3]), prefs.getInt("tandcgototype", 0));
            assertEquals(Integer.parseInt(c[4]), prefs.getInt("uses", 0));
            assertEquals(c[1].equals("1") ? 1 : 0, prefs.getInt("tandcvalid", -1));
        }
    }

    /** The intro pages in turn, each Continue after its slide-out, IntroFive on into the app; Skip on any page opens IntroFive. */
    @Test
    public void introPagesLeadIntoTheApp() {
        // tandcvalid 1 with tandcgototype 3 makes the terms screen forward straight to IntroZero.
        prefs.edit().putString("userid", "u1").putInt("tandcvalid", 1).putInt("tandcgototype", 3).apply();
        Host host = new Host();
        host.start(TermsAndConditions.class);
        Class<?>[] pages = {IntroZero.class, IntroOne.class, IntroTwo.class, IntroThree.class, IntroFive.class};
        // Continue button ids pair with pages by index.
        int[] continues = {R.id.bnContinue0, R.id.bnContinue1, R.id.bnContinue2, R.id.bnContinue3, R.id.bnContinue5};
        Activity page = host.run();
        for (int i = 0; i < pages.length; i++) {
            assertEquals(pages[i], page.getClass());
            page.findViewById(continues[i]).performClick();
            // run waits out each page's slide-out before the next page is on top.
            page = host.run();
        }
        assertTrue(page instanceof MainActivity);

        // Only the first four pages have a Skip button; IntroFive has none.
        int[] skips = {R.id.bnSkip0, R.id.bnSkip1, R.id.bnSkip2, R.id.bnSkip3};
        for (int i = 0; i < skips.length; i++) {
            host.start(new Intent(app, pages[i])).findViewById(skips[i]).performClick();
            assertTrue(host.run() instanceof IntroFive);
        }
    }

    /** Offline with no one signed in: the login error dialog, and no sign-in. */
    @Test
    public void offlineFirstStartShowsTheLoginError() {
        // With no active network the app finds no connection at start.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        Host host = new Host();
        host.start(Splashscreen.class);
        assertTrue(host.run() instanceof Login);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.login_error_text), shadowOf(dialog).getMessage().toString());
        // The error dialog is shown before any anonymous sign-in happens.
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
    }

    /** Login copies the exams of the old local store once, icon and colour numbers mapped through its lists, and stops listening when it closes. */
    @Test
    public void oldLocalExamsAreCopiedOnce() {
        ExamDataSource source = new ExamDataSource(app);
        source.open();
        source.insertExam("Paper 1", "Maths", "2020-06-01 09:00", 3, 1);
        // One exam is stored with icon number 3 and colour number 1, which Login should map to
        // "f_suc_13" and "5".
        source.close();
        // The database has only the policy and no user record, so Login signs a new user in.
        Host host = new Host().data("{" + POLICY + "}");
        host.start(Login.class);
        host.run();
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        DataSnapshot exams = host.read("userexams/" + uid);
        assertEquals(1, exams.getChildrenCount());
        DataSnapshot exam = exams.getChildren().iterator().next();
        assertEquals("Maths", exam.child("examtitle").getValue(String.class));
        assertEquals("Paper 1", exam.child("examsubtitle").getValue(String.class));
        assertEquals("2020-06-01 09:00", exam.child("examdate").getValue(String.class));
        assertEquals("f_suc_13", exam.child("examicon").getValue(String.class));
        assertEquals("5", exam.child("examcolour").getValue(String.class));
        assertEquals("default", exam.child("examalerts").getValue(String.class));
        assertNotNull(host.read("userdetails/" + uid + "/icons/f_suc_13/used").getValue(String.class));

        // A second Login finds the exams already copied and adds nothing, so the count stays at 1.
        host.start(Login.class);
        host.run();
        assertEquals(1, host.read("userexams/" + uid).getChildrenCount());

        // Once Login has closed, changes to the policy and the user record leave the preferences alone.
        prefs.edit().putInt("currfrag", 5).commit();
        host.data("{\"privacypolicy\":{\"1\":{\"policyno\":\"2\"}}}");
        host.run();
        assertEquals(5, prefs.getInt("currfrag", 0));
    }
}
