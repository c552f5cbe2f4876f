package uk.co.telrovo.examcountdown;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.database.FirebaseDatabase;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ExamDetailsTest {

    private static final String EXAM = "{examtitle:'Maths',examsubtitle:'Paper 1',examdate:'2030-05-06 09:15:00',examicon:'f_gen_3',"
            + "examcolour:'5',examnotes:'',examscore:'',examdynlink:'',examalerts:'default'}";

    private final Host host = new Host();
    private final SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("ExamPreferences", 0);
    private String uid;


    /** ExamDetails for exam e1, started with the extras that a row of My exams sends, less those named. */
    private Activity details(String date, String isPublic, String... without) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExamDetails.class);
        String[][] extras = {{"examid", "e1"}, {"examname", "Paper 1"}, {"examsubject", "Maths"}, {"examdate", date}, {"examcolour", "5"},
                {"examicon", "f_gen_3"}, {"examscore", ""}, {"examnotes", ""}, {"exampublic", isPublic}, {"examdynlink", ""}, {"examalert", "default"}};
        for (String[] extra : extras) intent.putExtra(extra[0], extra[1]);
        for (String name : without) intent.removeExtra(name);
        return host.start(intent);
    }

    /** Runs open while threads other than the main one wait for the clock, as on a slow phone, until open returns. */
    static <T> T clockHeldOffMain(Supplier<T> open) {
        TimeZone zone = TimeZone.getDefault();
        CountDownLatch done = new CountDownLatch(1);
        Thread main = Thread.currentThread();
        TimeZone.setDefault(new SimpleTimeZone(zone.getOffset(System.currentTimeMillis()), "held") {
            @Override
            public Object clone() {
                try {
                    if (Thread.currentThread() != main) done.await(2, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return super.clone();
            }
        });
        try {
            return open.get();
        } finally {
            done.countDown();
            TimeZone.setDefault(zone);
        }
    }

    private Activity click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        return host.run();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static long seconds(Activity d) {
        return ((Long.parseLong(text(d, R.id.tvDiffDays)) * 24 + Long.parseLong(text(d, R.id.tvDiffHours))) * 60
                + Long.parseLong(text(d, R.id.tvDiffMinutes))) * 60 + Long.parseLong(text(d, R.id.tvDiffSeconds));
    }

    /** A row of My exams opens the details: the countdown to an exam 3 d 2 h 30 min away, ticking on the main thread, without years, and the follower count; closed, it stops. */
    @Test
    public void rowOpensTheDetailsWithTheCountdown() throws Exception {
        SimpleDateFormat minutes = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        String date = minutes.format(System.currentTimeMillis() + ((3 * 24 + 2) * 60 + 30) * 60000L);
        uid = host.user("free", "{userexams:{UID:{e1:" + EXAM.replace("2030-05-06 09:15", date) + "}},pubexams:{e1:{u2:'x',u3:'y'}}}");
        MainActivity main = host.start(MainActivity.class);
        host.run();
        Activity d = clockHeldOffMain(() -> {
            ((RecyclerView) main.findViewById(R.id.exam_list)).getChildAt(0).performClick();
            return host.run(1000);
        });
        assertTrue(d instanceof ExamDetails);

        assertEquals("Maths", text(d, R.id.tvSubjectName));
        assertEquals("03", text(d, R.id.tvDiffDays));
        assertEquals("02", text(d, R.id.tvDiffHours));
        long left = (minutes.parse(date).getTime() - System.currentTimeMillis()) / 1000;
        assertTrue(seconds(d) + " for " + left, Math.abs(seconds(d) - left) <= 5);
        assertEquals(View.GONE, d.findViewById(R.id.tvDiffYears).getVisibility());
        assertEquals("2", text(d, R.id.tvMenuNumFollower));
        long before = seconds(d);
        Thread.sleep(1100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(seconds(d) < before);

        click(d, R.id.bnCanc);
        before = seconds(d);
        Thread.sleep(1100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(before, seconds(d));
    }

    /** With eventyear "Y" an exam a year and 3 days away counts 1 year and 3 days; one 2 years and 5 minutes ago, 2 years since this year's day. */
    @Test
    public void yearsShowOnlyWhenSet() {
        Calendar exam = Calendar.getInstance();
        exam.add(Calendar.YEAR, 1);
        exam.add(Calendar.MINUTE, (3 * 24 + 2) * 60 + 30);
        uid = host.user("free", "{}");
        prefs.edit().putString("eventyear", "Y").commit();
        Activity d = details(new SimpleDateFormat("yyyy-MM-dd HH:mm").format(exam.getTime()) + ":00", "N");
        host.run(1000);
        assertEquals(View.VISIBLE, d.findViewById(R.id.tvDiffYears).getVisibility());
        assertEquals("01", text(d, R.id.tvDiffYears));
        assertEquals("03", text(d, R.id.tvDiffDays));

        exam = Calendar.getInstance();
        exam.add(Calendar.YEAR, -2);
        exam.add(Calendar.MINUTE, -5);
        d = details(new SimpleDateFormat("yyyy-MM-dd HH:mm").format(exam.getTime()) + ":00", "N");
        host.run(1000);
        assertEquals("02", text(d, R.id.tvDiffYears));
        assertEquals("00", text(d, R.id.tvDiffDays));
        assertEquals("00", text(d, R.id.tvDiffHours));
    }

    /** Delete asks first, then removes the user's exam and the user's entry among its followers. */
    @Test
    public void deleteRemovesTheExamAndTheFollowerEntry() {
        uid = host.user("free", "{userexams:{UID:{e1:" + EXAM + "}},pubexams:{e1:{UID:'x',u2:'y'}}}");
        Activity d = details("2030-05-06 09:15:00", "N");
        assertSame(d, click(d, R.id.bnMenuDelete));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.run();
        assertTrue(d.isDestroyed());
        assertNull(host.read("userexams/" + uid + "/e1").getValue(Object.class));
        assertNull(host.read("pubexams/e1/" + uid).getValue(Object.class));
        assertEquals("y", host.read("pubexams/e1/u2").getValue(String.class));
    }

    /** Without a user name Share asks for it first and shares nothing until it is given (backing out drops the share); then a short link goes out and is kept, also with no link extra. */
    @Test
    public void shareWithoutAndWithAUserName() {
        uid = host.user("free", "{userdetails:{UID:{usertype:'free'}},userexams:{UID:{e1:" + EXAM + "}}}");
        Activity d = details("2030-05-06 09:15:00", "N", "examdynlink");
        Activity name = click(d, R.id.bnMenuShare);
        assertTrue(name instanceof UserDetails);
        name.onBackPressed();
        assertSame(d, host.run());
        name = click(d, R.id.bnMenuShare);
        assertTrue(name instanceof UserDetails);
        assertTrue(host.outside.isEmpty());
        ((EditText) name.findViewById(R.id.etUserName)).setText("Zed");
        assertSame(d, click(name, R.id.bnContinue));

        assertEquals("Zed", prefs.getString("username", ""));
        assertEquals("Zed", host.read("userprofile/" + uid + "/username").getValue(String.class));
        int colour = Integer.parseInt(host.read("userprofile/" + uid + "/usercolour").getValue(String.class));
        assertTrue(colour >= 1 && colour <= 30);
        assertEquals(1, host.outside.size());
        String link = host.read("userexams/" + uid + "/e1/examdynlink").getValue(String.class);
        assertEquals("Zed is counting down to Maths with Exam Countdown. Follow the countdown here:\n" + link,
                host.outside.get(0).getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(link, link.startsWith("https://"));

        assertSame(d, click(d, R.id.bnMenuShare));
        assertEquals(2, host.outside.size());
        assertEquals(host.outside.get(0).getStringExtra(Intent.EXTRA_TEXT), host.outside.get(1).getStringExtra(Intent.EXTRA_TEXT));
    }

    /** A private exam lists its owner and followers from userprofile; a public one opens the video link, also when opened with no exam id, from the exam held. */
    @Test
    public void followersListed() {
        uid = host.user("free", "{pubexams:{e1:{u2:'x',u3:'y'}},userprofile:{UID:{username:'Me',usercolour:'7'},u2:{username:'Ann',usercolour:'3'},u3:{username:'bob',usercolour:'4'}}}");
        Activity followers = click(details("2030-05-06 09:15:00", "N"), R.id.bnMenuFollower);
        assertTrue(followers instanceof FollowersOfExam);
        assertEquals("Me", text(followers, R.id.tvOwnerName));
        RecyclerView list = followers.findViewById(R.id.follower_list);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.fName)).getText() + "/" + ((TextView) list.getChildAt(i).findViewById(R.id.fIcon)).getText());
        }
        assertEquals(List.of("Ann/A", "bob/B"), names);

        // Ann renames while the list is open, and again once it has closed.
        FirebaseDatabase.getInstance().getReference("userprofile/u2/username").setValue("Annie");
        host.run();
        assertEquals("Annie", ((TextView) list.getChildAt(0).findViewById(R.id.fName)).getText().toString());
        assertTrue(click(followers, R.id.bnFolsClose) instanceof ExamDetails);
        FirebaseDatabase.getInstance().getReference("userprofile/u2/username").setValue("Ann");
        host.run();
        assertEquals("Annie", ((TextView) list.getChildAt(0).findViewById(R.id.fName)).getText().toString());
        // An owner and a follower with an empty name show with no initial.
        FirebaseDatabase.getInstance().getReference("userprofile/" + uid + "/username").setValue("");
        FirebaseDatabase.getInstance().getReference("userprofile/u3/username").setValue("");
        followers = click(details("2030-05-06 09:15:00", "N"), R.id.bnMenuFollower);
        assertEquals("/", text(followers, R.id.tvOwnerName) + "/" + text(followers, R.id.tvOwnerIcon));
        View bob = ((RecyclerView) followers.findViewById(R.id.follower_list)).getChildAt(1);
        assertEquals("/", ((TextView) bob.findViewById(R.id.fName)).getText() + "/" + ((TextView) bob.findViewById(R.id.fIcon)).getText());

        click(details("2030-05-06 09:15:00", "Y"), R.id.bnMenuFollower);
        assertEquals(Intent.ACTION_VIEW, host.outside.get(0).getAction());
        Activity held = click(host.start(new Intent(RuntimeEnvironment.getApplication(), ExamDetails.class).putExtra("examname", "Paper 1")), R.id.bnMenuFollower);
        assertEquals(Intent.ACTION_VIEW, host.outside.get(1).getAction());
        assertEquals("2", text(held, R.id.tvMenuNumFollower));
    }

    /** Notes: more than 1000 characters are refused and nothing is saved; a shorter note is saved to examnotes; with no exam held the screen closes. */
    @Test
    public void noteSavedAndOverlongNoteRefused() {
        uid = host.user("free", "{userexams:{UID:{e1:" + EXAM + "}}}");
        Activity d = details("2030-05-06 09:15:00", "N");
        Activity notes = click(d, R.id.bnMenuNotes);
        assertTrue(notes.findViewById(R.id.etNotes).isEnabled());
        ((EditText) notes.findViewById(R.id.etNotes)).setText(new String(new char[1001]).replace('\0', 'x'));
        assertSame(notes, click(notes, R.id.bnNotesSubmit));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("", host.read("userexams/" + uid + "/e1/examnotes").getValue(String.class));

        ((EditText) notes.findViewById(R.id.etNotes)).setText("Bring a calculator");
        assertSame(d, click(notes, R.id.bnNotesSubmit));
        assertEquals("Bring a calculator", host.read("userexams/" + uid + "/e1/examnotes").getValue(String.class));
        ((ExamCountdown) RuntimeEnvironment.getApplication()).setExamId(null);
        assertTrue(host.start(ExamNotes.class).isFinishing());
    }

    /** Edit on a public exam opens ExamResult, which saves the result as examscore; with no exam held, as after the process was recreated, it closes. */
    @Test
    public void resultSaved() {
        uid = host.user("premium", "{userexams:{UID:{e1:{puid:'u2',examscore:'',examnotes:''}}}}");
        Activity d = details("2030-05-06 09:15:00", "Y");
        Activity result = click(d, R.id.bnEditExam);
        assertTrue(result instanceof ExamResult);
        ((EditText) result.findViewById(R.id.etRes)).setText("B+");
        assertSame(d, click(result, R.id.bnResultSubmit));
        assertEquals("B+", host.read("userexams/" + uid + "/e1/examscore").getValue(String.class));
        ((ExamCountdown) RuntimeEnvironment.getApplication()).setExamId(null);
        assertTrue(host.start(ExamResult.class).isFinishing());
    }

    /** A premium user without an email names themself and goes on to CreateLogin; the colour given before stays; with no user id nothing is read or written. */
    @Test
    public void userNameStoredAndPremiumGoesOnToCreateLogin() {
        uid = host.user("premium", "{userdetails:{UID:{usertype:'premium'}},userprofile:{UID:{username:'Old',usercolour:'7'}}}");
        Activity name = click(host.start(Settings.class), R.id.bnUser);
        assertEquals("Old", text(name, R.id.etUserName));
        ((EditText) name.findViewById(R.id.etUserName)).setText("Kim");
        assertTrue(click(name, R.id.bnContinue) instanceof CreateLogin);
        assertEquals("Kim", prefs.getString("username", ""));
        assertEquals("Kim", host.read("userprofile/" + uid + "/username").getValue(String.class));
        assertEquals("7", host.read("userprofile/" + uid + "/usercolour").getValue(String.class));

        // With no user id stored nothing is read, so the stored name and type stay, and a name is kept on the phone only.
        prefs.edit().remove("userid").commit();
        Activity noId = host.start(UserDetails.class);
        host.run();
        assertEquals("Kim", prefs.getString("username", ""));
        assertEquals("premium", prefs.getString("usertype", ""));
        ((EditText) noId.findViewById(R.id.etUserName)).setText("Lee");
        click(noId, R.id.bnContinue);
        assertEquals("Lee", prefs.getString("username", ""));
        assertEquals(1, host.read("userprofile").getChildrenCount());
    }
}
