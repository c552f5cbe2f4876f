/*
 * Robolectric tests that drive the account screens through MainActivity's drawer and a Host
 * helper. They check what each screen leaves in the ExamPreferences file, in FirebaseAuth and in
 * the database that Host reads. Each test begins with one existing email account, and a fresh
 * anonymous user is signed in, its uid stored as userid with a free user type. Host.run follows
 * every click or start so queued work settles, and its result is used as the screen now on top.
 * Expected feedback is read from the app's string resources.
 */
package uk.co.telrovo.examcountdown;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** SignIn, CreateLogin, ResetPasswordActivity, ResetEmailActivity and Settings (issue 11). */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /**
     * Starts and tracks screens and reads the database; setUp builds a new one for each test.
     */
    Host host;
    FirebaseAuth auth;
    /** The uid of the existing account ann@example.com (password "secret"). */
    String annUid;

    /** Ann's account exists; the app's own user is a new anonymous one. */
    @Before
    public void setUp() {
        host = new Host();
        auth = FirebaseAuth.getInstance();
        // Creating the account signs it in, so its uid can be read before the anonymous sign-in
        // replaces it as the current user.
        auth.createUserWithEmailAndPassword("ann@example.com", "secret");
        annUid = auth.getCurrentUser().getUid();
        auth.signInAnonymously();
        // Idling the main looper lets both sign-ins complete before the current uid is stored.
        shadowOf(Looper.getMainLooper()).idle();
        // commit writes at once, so the values are in place before any screen reads them.
        prefs().edit().putString("userid", auth.getCurrentUser().getUid()).putString("diaguser", "d").putString("usertype", "free").commit();
    }

    static SharedPreferences prefs() {
        // Mode 0 is private; this is the same file the sign-in and settings screens are checked
        // against below.
        return RuntimeEnvironment.getApplication().getSharedPreferences("ExamPreferences", 0);
    }

    static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** Taps a row of MainActivity's drawer; gives the screen it opens. */
    Activity drawer(int row) {
        // Reuses MainActivity when it is already on top, so a test can open the drawer again after
        // closing a screen; otherwise it starts MainActivity.
        Activity main = host.top() instanceof MainActivity ? host.top() : host.start(MainActivity.class);
        // Lets MainActivity settle before its drawer list is clicked.
        host.run();
        ((ListView) main.findViewById(R.id.left_drawer)).performItemClick(null, row, 0);
        // performItemClick passes a null view, so the drawer's listener acts on the position
        // alone.
        return host.run();
    }

    /** Fills the email and password boxes and taps the button. */
    Activity submit(Activity screen, String email, String password, int button) {
        ((EditText) screen.findViewById(R.id.etUserName)).setText(email);
        ((EditText) screen.findViewById(R.id.etPassword)).setText(password);
        // Both boxes are filled before each click, so every case replaces the text of the one
        // before.
        screen.findViewById(button).performClick();
        return host.run();
    }

    static String feedback(Activity screen) {
        return ((TextView) screen.findViewById(R.id.tvFeedback)).getText().toString();
    }

    static void press(int button) {
        // Clicks a button of the most recently shown AlertDialog, chosen by its DialogInterface
        // constant.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
    }

    @Test
    public void signInChecksTheFieldsThenStoresTheAccount() {
        // Seeds the existing account's default alert and user name, which a successful sign-in
        // copies into preferences.
        host.data("{\"userdetails\":{\"" + annUid + "\":{\"defaultalerts\":\"60\"}},\"userprofile\":{\"" + annUid + "\":{\"username\":\"Ann\"}}}");
        Activity signIn = drawer(2);
        assertTrue(signIn instanceof SignIn);
        // A password of one space counts as none, and that is reported before the email format is
        // checked.
        submit(signIn, "ann@example.com", " ", R.id.bnSignIn);
        assertEquals(string(R.string.no_password), feedback(signIn));
        submit(signIn, "ann.example.com", "secret", R.id.bnSignIn);
        assertEquals(string(R.string.email_format), feedback(signIn));
        // A well-formed but wrong password is refused by FirebaseAuth and shown as auth_failed.
        submit(signIn, "ann@example.com", "wrong", R.id.bnSignIn);
        assertEquals(string(R.string.auth_failed), feedback(signIn));

        // Correct details return to MainActivity and replace the anonymous uid in preferences with
        // the existing account's uid; the user type becomes premium.
        assertTrue(submit(signIn, "ann@example.com", "secret", R.id.bnSignIn) instanceof MainActivity);
        assertEquals(annUid, prefs().getString("userid", ""));
        assertEquals("premium", prefs().getString("usertype", ""));
        assertEquals("ann@example.com", prefs().getString("email", ""));
        assertEquals("60", prefs().getString("defaultalerttext", ""));
        assertEquals("Ann", prefs().getString("username", ""));
    }

    @Test
    public void forgottenPasswordIsSentToAKnownEmailOnly() {
        // The forgotten-password button on SignIn opens the reset screen.
        drawer(2).findViewById(R.id.bnForgotten).performClick();
        Activity reset = host.run();
        assertTrue(reset instanceof ResetPasswordActivity);
        ((EditText) reset.findViewById(R.id.etResetEmail)).setText("bob@example.com");
        reset.findViewById(R.id.bnResetSend).performClick();
        // An address with no account fails, so the reset screen stays open with the failure text.
        assertTrue(host.run() instanceof ResetPasswordActivity);
        assertEquals(string(R.string.reset_failed), ((TextView) reset.findViewById(R.id.tvResetFeedback)).getText().toString());

        ((EditText) reset.findViewById(R.id.etResetEmail)).setText("ann@example.com");
        reset.findViewById(R.id.bnResetSend).performClick();
        // A known address closes the reset screen and SignIn with it, leaving MainActivity on top.
        assertTrue(host.run() instanceof MainActivity);
        assertEquals(string(R.string.reset_sent) + " ann@example.com", ShadowToast.getTextOfLatestToast());
    }

    /** A premium user without an email gets CreateLogin at the start. */
    @Test
    public void createLoginLinksTheEmailToTheAnonymousAccount() {
        // A premium type with no email stored makes MainActivity open CreateLogin at once.
        prefs().edit().putString("usertype", "premium").commit();
        String uid = auth.getCurrentUser().getUid();
        host.start(MainActivity.class);
        Activity create = host.run();
        assertTrue(create instanceof CreateLogin);
        // With both fields empty, the missing password is reported before the email format.
        submit(create, "", "", R.id.bnCreateAccount);
        assertEquals(string(R.string.no_password), feedback(create));
        submit(create, "", "secret", R.id.bnCreateAccount);
        assertEquals(string(R.string.email_format), feedback(create));

        // Linking keeps the anonymous account's uid, and signedup is recorded both in preferences
        // and under userdetails.
        assertTrue(submit(create, "mia@example.com", "secret", R.id.bnCreateAccount) instanceof MainActivity);
        assertEquals("mia@example.com", auth.getCurrentUser().getEmail());
        assertEquals(uid, auth.getCurrentUser().getUid());
        assertEquals("premium", prefs().getString("usertype", ""));
        assertEquals("mia@example.com", prefs().getString("email", ""));
        assertEquals("yes", prefs().getString("signedup", ""));
        assertEquals("yes", host.read("userdetails/" + uid + "/signedup").getValue(String.class));
    }

    /** The existing-account button opens SignIn; a taken email is refused, and Create then takes a free one. */
    @Test
    public void createLoginWithATakenEmailFailsAndExistingAccountOpensSignIn() {
        prefs().edit().putString("usertype", "premium").commit();
        host.start(MainActivity.class);
        Activity create = host.run();
        // Opening SignIn from here also finishes CreateLogin.
        create.findViewById(R.id.bnExisting).performClick();
        assertTrue(host.run() instanceof SignIn);
        assertTrue(create.isFinishing());

        String uid = auth.getCurrentUser().getUid();
        // Closes SignIn so MainActivity is on top again before the drawer is used.
        host.top().finish();
        host.run();
        // Still premium with no email, drawer row 2 now gives CreateLogin.
        create = drawer(2);
        // A taken email leaves CreateLogin open with its button enabled, and signedup is not set.
        assertTrue(submit(create, "ann@example.com", "other", R.id.bnCreateAccount) instanceof CreateLogin);
        // This toast text is a literal, not a string resource.
        assertEquals("Authentication failed.", ShadowToast.getTextOfLatestToast());
        assertEquals("", prefs().getString("signedup", ""));
        assertTrue(create.findViewById(R.id.bnCreateAccount).isEnabled());
        // A free address then succeeds and keeps the same uid.
        assertTrue(submit(create, "zoe@example.com", "secret", R.id.bnCreateAccount) instanceof MainActivity);
        assertEquals("zoe@example.com", auth.getCurrentUser().getEmail());
        assertEquals(uid, auth.getCurrentUser().getUid());
        assertEquals("yes", prefs().getString("signedup", ""));
    }

    @Test
    public void skippingCreateLoginAsksFirst() {
        prefs().edit().putString("usertype", "premium").commit();
        host.start(MainActivity.class);
        Activity create = host.run();
        create.findViewById(R.id.bnSkip).performClick();
        host.run();
        // The negative button returns to CreateLogin without recording a choice.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(host.run() instanceof CreateLogin);
        assertEquals("", prefs().getString("signedup", ""));

        create.findViewById(R.id.bnSkip).performClick();
        host.run();
        // The positive button confirms the skip: MainActivity returns and signedup is stored as
        // "no".
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(host.run() instanceof MainActivity);
        assertEquals("no", prefs().getString("signedup", ""));
    }

    /** Reached through the manifest only. */
    @Test
    public void resetEmailChecksTheFormatAndPasswordThenChangesTheEmail() {
        // Signs the existing account in, because ResetEmailActivity changes the current user's
        // email and checks the password given.
        auth.signInWithEmailAndPassword("ann@example.com", "secret");
        prefs().edit().putString("userid", annUid).putString("email", "ann@example.com").commit();
        Activity reset = host.start(ResetEmailActivity.class);
        EditText email = reset.findViewById(R.id.etReset);
        EditText password = reset.findViewById(R.id.etResetPassword);
        // This address is refused as badly formatted, and the reason appears in an alert.
        email.setText("new@example");
        password.setText("secret");
        reset.findViewById(R.id.btnSaveReset).performClick();
        host.run();
        assertEquals(string(R.string.email_format), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Hyphens, capitals and several dots are accepted, so this time only the wrong password
        // fails.
        email.setText("new@mail-2.Example.co.uk");
        password.setText("wrong");
        reset.findViewById(R.id.btnSaveReset).performClick();
        host.run();
        assertEquals(string(R.string.password_error), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        password.setText("secret");
        reset.findViewById(R.id.btnSaveReset).performClick();
        host.run();
        // Success shows a dialog naming the new address, and the address changes in both
        // preferences and FirebaseAuth.
        AlertDialog changed = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(string(R.string.email_changed) + " new@mail-2.Example.co.uk", ((TextView) changed.findViewById(R.id.txtNewEmailDetails)).getText().toString());
        assertEquals("new@mail-2.Example.co.uk", prefs().getString("email", ""));
        assertEquals("new@mail-2.Example.co.uk", auth.getCurrentUser().getEmail());
        changed.findViewById(R.id.btnConfirmReset).performClick();
        assertFalse(changed.isShowing());
    }

    @Test
    public void settingsStoresTheYearSwitchesImportsOldExamsAndOpensUserDetails() {
        // Puts one exam in the local ExamDataSource store for Import to copy into the database.
        ExamDataSource old = new ExamDataSource(RuntimeEnvironment.getApplication());
        old.open();
        String date = ContactsTest.date(30);
        old.insertExam("Paper 1", "Maths", date, 3, 2);
        old.close();
        String uid = prefs().getString("userid", "");
        Activity settings = drawer(12);
        assertTrue(settings instanceof Settings);
        settings.findViewById(R.id.swListYears).performClick();
        settings.findViewById(R.id.swViewYears).performClick();
        // The three taps leave listyear at "N" and eventyear at "Y" before Finish is pressed, so
        // each tap is stored at once.
        settings.findViewById(R.id.swListYears).performClick();
        assertEquals("N", prefs().getString("listyear", ""));
        assertEquals("Y", prefs().getString("eventyear", ""));
        settings.findViewById(R.id.bnFinish).performClick();
        host.run();
        // Reopened, Settings shows both switches as they were stored.
        settings = drawer(12);
        assertFalse(((Switch) settings.findViewById(R.id.swListYears)).isChecked());
        assertTrue(((Switch) settings.findViewById(R.id.swViewYears)).isChecked());

        settings.findViewById(R.id.bnImport).performClick();
        host.run();
        // Import reports through an alert titled import_complete, writes one exam under the user's
        // userexams node and marks its icon as used under userdetails.
        assertEquals(string(R.string.import_complete), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        DataSnapshot exams = host.read("userexams/" + uid);
        assertEquals(1, exams.getChildrenCount());
        DataSnapshot exam = exams.getChildren().iterator().next();
        assertEquals("f_mat_1", exam.child("examicon").getValue(String.class));
        assertEquals("5", exam.child("examcolour").getValue(String.class));
        assertEquals(date, exam.child("examdate").getValue(String.class));
        assertTrue(host.read("userdetails/" + uid + "/icons/f_mat_1/used").getValue(String.class).length() > 0);

        settings.findViewById(R.id.bnUser).performClick();
        assertTrue(host.run() instanceof UserDetails);

        // With no user id stored, Import writes nothing.
        prefs().edit().remove("userid").commit();
        drawer(12).findViewById(R.id.bnImport).performClick();
        host.run();
        // userexams still has one child, the uid written by the first import.
        assertEquals(1, host.read("userexams").getChildrenCount());
    }

    @Test
    public void defaultAlertsArePremiumOnly() {
        // For a free user the Alert button shows the premium prompt, and its positive button opens
        // PremiumReward.
        drawer(12).findViewById(R.id.bnAlert).performClick();
        host.run();
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(host.run() instanceof PremiumReward);
        // Closes PremiumReward and lets the screens settle so MainActivity is on top again.
        host.top().finish();
        host.run();

        prefs().edit().putString("usertype", "premium").commit();
        drawer(11).findViewById(R.id.bnAlert).performClick();
        // Once the user is premium, the same button opens Alerts and stores defaultalert as 1.
        assertTrue(host.run() instanceof Alerts);
        assertEquals(1, prefs().getInt("defaultalert", 0));
    }
}
