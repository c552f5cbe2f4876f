/*
 * Opens shared links the way Android would, by resolving an ACTION_VIEW intent to the app's own
 * handling activity. It then checks what each kind of link writes to the test database and shows:
 * an exam link adds a followed exam, a user link creates a follow in both directions, a missing
 * exam or user is reported, and the user's own link only leaves a message. getLinkData is tested
 * directly for reading query values. The Invite tests set the current exam on the ExamCountdown
 * application object, press Invite, and inspect the ACTION_SEND intents that Host collects in
 * outside.
 */
package uk.co.telrovo.examcountdown;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Issue 12: a shared link opening the app (MainActivity.checkDynamicLink, DynamicLink) and Invite. */
@RunWith(RobolectricTestRunner.class)
public class SharedLinkTest {

    /**
     * Owner sam has one exam, e1, far in the future, and the profile name Sam. The JSON is written
     * with single quotes because that is how host.data is given it.
     */
    private static final String EXAM = "{'userexams':{'sam':{'e1':{'examtitle':'Maths','examsubtitle':'','examicon':'f_gen_1',"
            + "'examcolour':'3','examdate':'2999-01-01 09:00:00','examnotes':'','examscore':'','examdynlink':''}}},"
            + "'userprofile':{'sam':{'username':'Sam'}}}";

    /**
     * JUnit makes a new instance for each test, so every test gets its own Host and neither data
     * nor collected intents carry over.
     */
    private final Host host = new Host();
    private final SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("ExamPreferences", 0);

    /** Opens the link as Android does: in the activity whose intent filter takes it. */
    private Activity open(String link) {
        // Every link is opened by user me, so any link from sam belongs to someone else.
        prefs.edit().putString("userid", "me").putString("diaguser", "me").apply();
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Resolving through the package manager checks that an intent filter in the manifest
        // claims the link. A link nothing claims leaves info null, and the test fails on the next
        // line.
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(view, 0);
        // Starts the resolved activity by explicit class while keeping the VIEW action and data
        // for it to read.
        host.start(view.setClassName(info.activityInfo.packageName, info.activityInfo.name));
        return host.run();
    }

    private String message(Activity activity) {
        return ((TextView) activity.findViewById(R.id.tvAddLink)).getText().toString();
    }

    @Test
    public void anExamLinkAddsTheExamAndContinueCloses() {
        host.data(EXAM);
        prefs.edit().putString("username", "Jo").apply();
        Activity link = open("https://timer.example/dl/?puid=sam&peid=e1");
        // The message is the exam title followed by the countdown_add string.
        assertEquals("Maths " + link.getString(R.string.countdown_add), message(link));
        // The exam is copied under me with puid pointing to sam, and me is listed under
        // pubexams/e1.
        assertEquals("sam", host.read("userexams/me/e1/puid").getValue(String.class));
        assertEquals(Boolean.TRUE, host.read("pubexams/e1/me").getValue(Boolean.class));
        link.findViewById(R.id.bnLinkContinue).performClick();
        Activity top = host.run();
        // With a username stored, Continue goes on to MainActivity.
        assertTrue(String.valueOf(top), top instanceof MainActivity);
    }

    @Test
    public void aUserLinkFollowsAndANewUserGivesAName() {
        host.data(EXAM);
        Activity link = open("https://timer.example/dl/?puid=sam");
        // A link with only puid follows sam: the message ends with the profile name Sam, and both
        // contacts entries are written.
        assertEquals(link.getString(R.string.now_following) + " Sam", message(link));
        assertEquals("Y", host.read("contacts/me/sam/following").getValue(String.class));
        assertEquals("Y", host.read("contacts/sam/me/follower").getValue(String.class));
        assertEquals(1, prefs.getInt("followuser", 0));
        // No username is stored in this test, and Continue opens UserDetails.
        link.findViewById(R.id.bnLinkContinue).performClick();
        assertTrue(host.run() instanceof UserDetails);
    }

    @Test
    public void aDeletedExamOrUserSaysSo() {
        // No data is loaded, so the exam gone cannot be found.
        Activity link = open("https://timer.example/dl/?puid=sam&peid=gone");
        assertEquals(link.getString(R.string.deleted_exam), message(link));
        // Intents sent outside by the first link are dropped before the second link is opened.
        host.outside.clear();
        assertEquals(link.getString(R.string.deleted_user), message(open("https://timer.example/dl/?puid=nobody")));
    }

    @Test
    public void ownLinkOnlyStoresTheMessage() {
        // A link whose puid is the user's own id stays in MainActivity, stores the user_post text
        // under linkmessage and adds no exam.
        Activity main = open("https://timer.example/dl/?puid=me&peid=e1");
        assertTrue(main instanceof MainActivity);
        assertEquals(main.getString(R.string.user_post), prefs.getString("linkmessage", ""));
        assertNull(host.read("userexams/me/e1").getValue(Object.class));
    }

    @Test
    public void getLinkDataReadsEachKey() {
        MainActivity main = new MainActivity();
        assertEquals("abc", main.getLinkData("puid=abc&peid=xyz", "puid"));
        assertEquals("xyz", main.getLinkData("puid=abc&peid=xyz", "peid"));
        // Key order makes no difference to the value read.
        assertEquals("xyz", main.getLinkData("peid=xyz&puid=abc", "peid"));
        assertEquals("abc", main.getLinkData("peid=xyz&puid=abc", "puid"));
        // A key that is absent gives an empty string.
        assertEquals("", main.getLinkData("puid=abc", "peid"));
    }

    /**
     * Makes sam the signed-in owner of e1, sets the current exam and the given stored link on the
     * application object, and presses Invite. The caller then calls host.run().
     */
    private Invite invite(String storedLink) {
        host.data(EXAM);
        prefs.edit().putString("userid", "sam").apply();
        ExamCountdown app = (ExamCountdown) RuntimeEnvironment.getApplication();
        app.setExamId("e1");
        app.setSubName("Maths");
        app.setExamDynLink(storedLink);
        Invite invite = host.start(Invite.class);
        invite.findViewById(R.id.btnInvite).performClick();
        return invite;
    }

    private Intent shared() {
        // The share is the last intent sent outside, and it must be an ACTION_SEND with the fixed
        // subject.
        Intent send = host.outside.get(host.outside.size() - 1);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Join my exam countdown", send.getStringExtra(Intent.EXTRA_SUBJECT));
        return send;
    }

    @Test
    public void inviteMakesAndStoresALinkOnce() {
        prefs.edit().putString("username", "Jo").apply();
        invite("");
        host.run();
        // With no stored link a new one is generated and saved under the exam's examdynlink.
        String link = host.read("userexams/sam/e1/examdynlink").getValue(String.class);
        assertTrue(link, link.startsWith("https://links.example/"));
        // The share text is the user name, the exam title and fixed wording, then a newline and
        // the link.
        assertEquals("Jo is counting down to Maths with Exam Countdown. Follow the countdown here:\n" + link,
                shared().getStringExtra(Intent.EXTRA_TEXT));
        // The application object now holds the same link.
        assertEquals(link, ((ExamCountdown) RuntimeEnvironment.getApplication()).getExamDynLink());

        // With no current exam the link names the user alone and is filed with no exam.
        ((ExamCountdown) RuntimeEnvironment.getApplication()).setExamId(null);
        ((ExamCountdown) RuntimeEnvironment.getApplication()).setExamDynLink("");
        host.start(Invite.class).findViewById(R.id.btnInvite).performClick();
        host.run();
        // A second share has been sent.
        assertEquals(2, host.outside.size());
        assertTrue(shared().getStringExtra(Intent.EXTRA_TEXT).startsWith("Jo "));
        // sam still has only e1, so no exam record was created for the link without an exam.
        assertEquals(1, host.read("userexams/sam").getChildrenCount());
    }

    /** With no name Invite asks for it and sends nothing; once it is given, Invite shares the stored link under it. */
    @Test
    public void inviteSharesTheStoredLinkAndAsksForAName() {
        Invite invite = invite("https://links.example/abc");
        // No username is set in this test, so pressing Invite opens UserDetails instead of
        // sharing.
        Activity name = host.run();
        assertTrue(name instanceof UserDetails);
        assertTrue(host.outside.isEmpty());
        ((TextView) name.findViewById(R.id.etUserName)).setText("Zed");
        name.findViewById(R.id.bnContinue).performClick();
        // Continue returns to the same Invite instance without sharing on its own, and iShareName
        // stays 0.
        assertSame(invite, host.run());
        assertTrue(host.outside.isEmpty());
        assertEquals(0, prefs.getInt("iShareName", 0));
        // The second press shares the stored link under the name Zed.
        invite.findViewById(R.id.btnInvite).performClick();
        host.run();
        assertEquals(1, host.outside.size());
        assertEquals("Zed is counting down to Maths with Exam Countdown. Follow the countdown here:\nhttps://links.example/abc",
                shared().getStringExtra(Intent.EXTRA_TEXT));
        // The stored link came only from the application object, so the database still holds the
        // empty string from EXAM.
        assertEquals("", host.read("userexams/sam/e1/examdynlink").getValue(String.class));
    }
}
