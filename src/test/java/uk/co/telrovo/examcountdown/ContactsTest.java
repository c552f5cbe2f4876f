/*
 * Robolectric tests of the following screens: Contacts, the list of followed users; ContactExams,
 * one contact's exams; and ConExamDetails, one exam with Follow, Share and Notes. setUp writes the
 * current user "me" to preferences and seeds profiles, contacts, exams and followers. Each test
 * reaches the screens from MainActivity's drawer through contacts, contactExams and details. The
 * checks cover live updates written with FirebaseDatabase while a screen is open, and no updates
 * after it closed. Follow, unfollow and share are checked by reading the database back and by
 * reading host.outside, which holds the intents sent out of the app.
 */
package uk.co.telrovo.examcountdown;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.database.FirebaseDatabase;
import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Contacts → ContactExams → ConExamDetails (issue 10), started from the drawer's following row. */
@RunWith(RobolectricTestRunner.class)
public class ContactsTest {

    /**
     * Made in setUp after the preferences are written, so every screen starts as user "me".
     */
    Host host;

    /**
     * Now moved by the given days, with seconds written as "00": date(3) at 10:42:37 gives the day
     * three ahead at 10:42:00, so the countdown is just under three days.
     */
    static String date(int days) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, days);
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:00").format(c.getTime());
    }

    /**
     * Builds an exam node as JSON with a fixed icon and colour; only exams built this way have an
     * examdate.
     */
    static String exam(String title, String subtitle, int days, String notes) {
        return "{\"examtitle\":\"" + title + "\",\"examsubtitle\":\"" + subtitle + "\",\"examdate\":\"" + date(days)
                + "\",\"examicon\":\"f_gen_1\",\"examcolour\":\"5\",\"examnotes\":\"" + notes + "\"}";
    }

    /**
     * I (me) follow Ann (bob only once); Ann has her own exams e1 and e0 (past), follows Cal's public
     * exam e2, and has a child z9 that is neither; I follow e2 too.
     */
    @Before
    public void setUp() {
        RuntimeEnvironment.getApplication().getSharedPreferences("ExamPreferences", 0).edit().putString("userid", "me")
                .putString("diaguser", "d").putString("usertype", "free").putString("username", "Mia").putInt("followuser", 1).commit();
        host = new Host();
        // pubexams/e1 holds another follower, "zed", which an unfollow by "me" must leave in
        // place.
        host.data("{\"userprofile\":{\"me\":{\"username\":\"Mia\",\"usercolour\":\"3\"},\"ann\":{\"username\":\"Ann\",\"usercolour\":\"5\"},"
                + "\"bob\":{\"username\":\"Bob\"}},"
                + "\"contacts\":{\"me\":{\"ann\":{\"following\":\"Y\"},\"bob\":{\"following\":\"N\"}}},"
                + "\"userexams\":{\"ann\":{\"e0\":" + exam("Paper 0", "Physics", -3, "") + ",\"e1\":" + exam("Paper 1", "Maths", 3, "Bring a pen")
                + ",\"e2\":{\"puid\":\"cal\",\"examnotes\":\"Ann's notes\"},\"z9\":{\"examdynlink\":\"x\"}},"
                + "\"cal\":{\"e2\":" + exam("Essay", "History", 5, "") + "},"
                + "\"me\":{\"e2\":{\"examfollow\":\"true\",\"puid\":\"cal\"}}},"
                + "\"pubexams\":{\"e1\":{\"zed\":true}}}");
    }

    static List<RecyclerView.ViewHolder> rows(Activity activity, int list) {
        RecyclerView view = activity.findViewById(list);
        // Measuring and laying out at 1000 by 4000 makes the list bind every row, because
        // findViewHolderForAdapterPosition gives null for a position that is not laid out.
        view.measure(0, 0);
        view.layout(0, 0, 1000, 4000);
        List<RecyclerView.ViewHolder> rows = new ArrayList<>();
        for (int i = 0; i < view.getAdapter().getItemCount(); i++) rows.add(view.findViewHolderForAdapterPosition(i));
        return rows;
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    Activity contacts() {
        MainActivity main = host.start(MainActivity.class);
        host.run();
        ((ListView) main.findViewById(R.id.left_drawer)).performItemClick(null, 2, 0);
        return host.run();
    }

    Activity contactExams() {
        // Row 0 is the only followed contact, so its click opens that contact's exams.
        rows(contacts(), R.id.contact_list).get(0).itemView.performClick();
        return host.run();
    }

    /** ConExamDetails of Ann's exam e1, the first future row, opened while other threads wait for the clock. */
    ConExamDetails details() {
        Activity exams = contactExams();
        // The click runs inside ExamDetailsTest.clockHeldOffMain, and details returns the screen
        // the lambda gives back.
        return ExamDetailsTest.clockHeldOffMain(() -> {
            // Row 0 is e1, the nearest future exam.
            rows(exams, R.id.contact_exam_list).get(0).itemView.performClick();
            return (ConExamDetails) host.run();
        });
    }

    @Test
    public void contactsListsTheFollowedContactsUnderTheUsersOwnName() {
        Activity contacts = contacts();
        assertTrue(contacts instanceof Contacts);
        // The header shows the user's own name, Mia.
        assertEquals("Mia", text(contacts, R.id.tvContactName));
        List<RecyclerView.ViewHolder> rows = rows(contacts, R.id.contact_list);
        // One row: bob is in the contacts node with following "N", so he is left out.
        assertEquals(1, rows.size());
        assertEquals("Ann", ((ContactRecyclerViewHolders) rows.get(0)).tvcontactName.getText().toString());

        // Al, followed on another phone, comes before Ann; Ann renames on hers while the list is open, and again after it closed.
        FirebaseDatabase.getInstance().getReference("userprofile/al/username").setValue("Al");
        FirebaseDatabase.getInstance().getReference("contacts/me/al/following").setValue("Y");
        host.run();
        FirebaseDatabase.getInstance().getReference("userprofile/ann/username").setValue("Annie");
        host.run();
        // Rows are sorted by name, so a contact named Al sorts first, and the rename to Annie
        // shows while the list is open.
        assertEquals("Al", ((ContactRecyclerViewHolders) rows(contacts, R.id.contact_list).get(0)).tvcontactName.getText().toString());
        assertEquals("Annie", ((ContactRecyclerViewHolders) rows(contacts, R.id.contact_list).get(1)).tvcontactName.getText().toString());
        // Cy, followed too, has an empty name: the row shows with no initial and opens Cy's exams.
        FirebaseDatabase.getInstance().getReference("userprofile/cy/username").setValue("");
        FirebaseDatabase.getInstance().getReference("contacts/me/cy/following").setValue("Y");
        host.run();
        ContactRecyclerViewHolders cy = (ContactRecyclerViewHolders) rows(contacts, R.id.contact_list).get(2);
        // With an empty name the row still shows its id, and the initial text is empty.
        assertEquals("cy/", cy.tvcontactId.getText() + "/" + cy.tvcontactIcon.getText());
        cy.itemView.performClick();
        assertTrue(host.run() instanceof ContactExams);
        // Finishing the exams screen returns to Contacts, which must still listen for renames.
        host.top().finish();
        host.run();
        // Back from Cy's exams, the list still follows a rename.
        FirebaseDatabase.getInstance().getReference("userprofile/al/username").setValue("Alan");
        host.run();
        assertEquals("Alan", ((ContactRecyclerViewHolders) rows(contacts, R.id.contact_list).get(0)).tvcontactName.getText().toString());
        contacts.findViewById(R.id.bnFollowingClose).performClick();
        assertTrue(host.run() instanceof MainActivity);
        FirebaseDatabase.getInstance().getReference("userprofile/ann/username").setValue("Ann");
        host.run();
        // After Close the list no longer follows renames, so the closed screen still shows
        // "Annie".
        assertEquals("Annie", ((ContactRecyclerViewHolders) rows(contacts, R.id.contact_list).get(1)).tvcontactName.getText().toString());
    }

    /** Own and followed public exams by date (none without a date), the tick on the one I follow, a followed exam's changes in its own row while open, after a follow from its details and none after it closed, the search and the past list. */
    @Test
    public void aContactsExamsShowTheFollowTick() {
        FirebaseDatabase.getInstance().getReference("userexams/ann/e3/puid").setValue("bob");
        // e3 is a public exam owned by bob, seven days ahead, which the contact follows.
        FirebaseDatabase.getInstance().getReference("userexams/bob/e3").setValue(new Gson().fromJson(exam("Lab", "Physics", 7, ""), Map.class));
        // Ann's own e4 and Bob's e5, which she follows, have no date and are not listed.
        FirebaseDatabase.getInstance().getReference("userexams/ann/e4").setValue(new Gson().fromJson("{examtitle:'Art',examsubtitle:'',examicon:'f_gen_1'}", Map.class));
        FirebaseDatabase.getInstance().getReference("userexams/ann/e5/puid").setValue("bob");
        FirebaseDatabase.getInstance().getReference("userexams/bob/e5").setValue(new Gson().fromJson("{examtitle:'Music',examsubtitle:'',examicon:'f_gen_1'}", Map.class));
        Activity exams = contactExams();
        // Two retitles while the list is open must both reach e3's row, ending as "Lab III".
        FirebaseDatabase.getInstance().getReference("userexams/bob/e3/examtitle").setValue("Lab II");
        host.run();
        FirebaseDatabase.getInstance().getReference("userexams/bob/e3/examtitle").setValue("Lab III");
        host.run();
        assertTrue(exams instanceof ContactExams);
        assertEquals("Ann", text(exams, R.id.tvConName));
        assertEquals(View.VISIBLE, exams.findViewById(R.id.bnContactPremium).getVisibility());
        List<RecyclerView.ViewHolder> rows = rows(exams, R.id.contact_exam_list);
        // Three rows ordered by date, e1 then e2 then e3; e0 is past, z9 has neither an exam nor a
        // follow, and e4 and e5 have no date.
        assertEquals(3, rows.size());
        assertEquals("Lab III", ((ConExamRecyclerViewHolders) rows.get(2)).examSubject.getText().toString());
        ConExamRecyclerViewHolders own = (ConExamRecyclerViewHolders) rows.get(0);
        ConExamRecyclerViewHolders followed = (ConExamRecyclerViewHolders) rows.get(1);
        assertEquals("e1", own.examId.getText().toString());
        // The user follows none of the contact's own exams, so e1 has no indicator.
        assertEquals("", own.examFollowIndicator.getText().toString());
        assertEquals("e2", followed.examId.getText().toString());
        assertEquals("Essay", followed.examSubject.getText().toString());
        // The followed row takes its title from the owner's node but its notes from the contact's
        // own node.
        assertEquals("Ann's notes", followed.examNotes.getText().toString());
        // The tick appears because userexams/me holds e2, the exam the user follows.
        assertEquals("\u2713", followed.examFollowIndicator.getText().toString());

        ((EditText) exams.findViewById(R.id.etSearch)).setText("Hist");
        rows = rows(exams, R.id.contact_exam_list);
        assertEquals(1, rows.size());
        assertEquals("e2", ((ConExamRecyclerViewHolders) rows.get(0)).examId.getText().toString());

        ((EditText) exams.findViewById(R.id.etSearch)).setText("");
        // With the search cleared, the past tab lists only e0, three days ago.
        exams.findViewById(R.id.bnContactPast).performClick();
        rows = rows(exams, R.id.contact_exam_list);
        assertEquals(1, rows.size());
        assertEquals("e0", ((ConExamRecyclerViewHolders) rows.get(0)).examId.getText().toString());

        // Following Bob's Lab from Ann's list files Bob as its owner; back on the list, the tick and Bob's retitle show.
        exams.findViewById(R.id.bnContactFuture).performClick();
        // Back on the future tab, row 2 is bob's e3.
        rows(exams, R.id.contact_exam_list).get(2).itemView.performClick();
        Activity lab = host.run();
        lab.findViewById(R.id.bnFollow).performClick();
        lab.onBackPressed();
        // Back from the details, the same exams screen is on top again.
        assertSame(exams, host.run());
        // Following from the contact's list files bob, the owner, as puid, not the contact whose
        // list it was.
        assertEquals("bob", host.read("userexams/me/e3/puid").getValue(String.class));
        FirebaseDatabase.getInstance().getReference("userexams/bob/e3/examtitle").setValue("Lab IV");
        host.run();
        ConExamRecyclerViewHolders labRow = (ConExamRecyclerViewHolders) rows(exams, R.id.contact_exam_list).get(2);
        // The retitle and the new tick both show in the same row.
        assertEquals("Lab IV \u2713", labRow.examSubject.getText() + " " + labRow.examFollowIndicator.getText());
        exams.findViewById(R.id.bnContactClose).performClick();
        host.run();
        FirebaseDatabase.getInstance().getReference("userexams/cal/e2/examtitle").setValue("Essay II");
        FirebaseDatabase.getInstance().getReference("userexams/me/e2").removeValue();
        host.run();
        rows = rows(exams, R.id.contact_exam_list);
        assertEquals(3, rows.size());
        // After Close, the retitle of cal's e2 and the removal of the user's own e2 do not reach
        // the closed list, which keeps "Essay" and its tick.
        assertEquals("Essay", ((ConExamRecyclerViewHolders) rows.get(1)).examSubject.getText().toString());
        assertEquals("\u2713", ((ConExamRecyclerViewHolders) rows.get(1)).examFollowIndicator.getText().toString());
    }

    /** Follow, then unfollow, after which the closed screen counts no more; opened with no follow or link extra, a past exam counts from this year's day, offers Follow and shares a made link. */
    @Test
    public void followThenUnfollowAContactsExam() throws Exception {
        ConExamDetails details = details();
        assertEquals("Paper 1", text(details, R.id.tvSubjectName));
        // e1 is three days ahead at whole-minute precision, so the countdown shows 2 days 23
        // hours, padded to two digits.
        assertEquals("02", text(details, R.id.tvDiffDays));
        assertEquals("23", text(details, R.id.tvDiffHours));
        // One follower, the seeded "zed".
        assertEquals("1", text(details, R.id.tvMenuConNumFollower));
        Button follow = details.findViewById(R.id.bnFollow);
        assertEquals("Follow", follow.getText().toString());

        follow.performClick();
        host.run();
        // Follow writes the owner and the follow flag under the user's own e1, and adds the user
        // under pubexams/e1.
        assertEquals("ann", host.read("userexams/me/e1/puid").getValue(String.class));
        assertEquals("true", host.read("userexams/me/e1/examfollow").getValue(String.class));
        assertEquals(Boolean.TRUE, host.read("pubexams/e1/me").getValue(Boolean.class));
        assertEquals("Unfollow", follow.getText().toString());

        // Unfollow asks first; the positive button removes the user's copy and closes back to
        // ContactExams.
        follow.performClick();
        host.run();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(host.run() instanceof ContactExams);
        assertNull(host.read("userexams/me/e1").getValue(Object.class));
        assertNull(host.read("pubexams/e1/me").getValue(Object.class));
        // Only the user's own entry is removed from pubexams, and the other follower stays.
        assertEquals(Boolean.TRUE, host.read("pubexams/e1/zed").getValue(Boolean.class));
        String seconds = text(details, R.id.tvDiffSeconds);
        Thread.sleep(1100);
        host.run(200);
        // Over 1.1 seconds of real time and 200 ms of work, the closed screen's seconds field does
        // not change, so its countdown stopped.
        assertEquals(seconds, text(details, R.id.tvDiffSeconds));

        // This preference is set before the second screen starts, which then shows a count in
        // years.
        RuntimeEnvironment.getApplication().getSharedPreferences("ExamPreferences", 0).edit().putString("eventyear", "Y").commit();
        Calendar past = Calendar.getInstance();
        past.add(Calendar.YEAR, -2);
        // Two years and five minutes in the past gives years "02" and days "00" on the new screen.
        past.add(Calendar.MINUTE, -5);
        // Started directly with no follow or link extra, so Follow is offered and Share has to
        // make the link.
        ConExamDetails again = host.start(new Intent(RuntimeEnvironment.getApplication(), ConExamDetails.class).putExtra("examid", "e1")
                .putExtra("examname", "Paper 1").putExtra("examsubject", "Maths").putExtra("examcolour", "5").putExtra("examicon", "f_gen_1")
                .putExtra("examdate", new SimpleDateFormat("yyyy-MM-dd HH:mm:00").format(past.getTime())));
        assertEquals("02", text(again, R.id.tvDiffYears));
        assertEquals("00", text(again, R.id.tvDiffDays));
        assertEquals("Follow", ((Button) again.findViewById(R.id.bnFollow)).getText().toString());
        again.findViewById(R.id.bnMenuConShare).performClick();
        host.run();
        String link = host.read("userexams/ann/e1/examdynlink").getValue(String.class);
        assertTrue(link, String.valueOf(link).startsWith("https://") && host.outside.get(0).getStringExtra(Intent.EXTRA_TEXT).endsWith("\n" + link));
    }

    /** With no name Share asks for it and sends nothing until it is given (backing out drops the share); the link and its stored copy name Ann, the owner, so another user's app finds the exam. */
    @Test
    public void aSharedLinkNamesTheOwner() {
        ConExamDetails details = details();
        // The name is removed from both preferences and profile, so Share has no name to use.
        RuntimeEnvironment.getApplication().getSharedPreferences("ExamPreferences", 0).edit().remove("username").commit();
        FirebaseDatabase.getInstance().getReference("userprofile/me/username").removeValue();
        details.findViewById(R.id.bnMenuConShare).performClick();
        Activity name = host.run();
        assertTrue(name instanceof UserDetails);
        name.onBackPressed();
        // Backing out of UserDetails returns to the same details screen.
        assertSame(details, host.run());
        details.findViewById(R.id.bnMenuConShare).performClick();
        name = host.run();
        // The second Share opens UserDetails again, and no intent has been sent yet.
        assertTrue(host.outside.isEmpty());
        ((EditText) name.findViewById(R.id.etUserName)).setText("Mia");
        name.findViewById(R.id.bnContinue).performClick();
        host.run();
        // Exactly one intent is sent after the name is given, so the share dropped by backing out
        // is not sent as well.
        assertEquals(1, host.outside.size());
        Intent share = host.outside.get(0);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("Mia is counting down to Paper 1 "));
        String link = host.read("userexams/ann/e1/examdynlink").getValue(String.class);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("\n" + link));
        // Sharing does not follow the exam, so the user's own e1 stays absent.
        assertNull(host.read("userexams/me/e1").getValue(Object.class));

        // Changing userid makes the next app start act as a different user opening the link.
        RuntimeEnvironment.getApplication().getSharedPreferences("ExamPreferences", 0).edit().putString("userid", "zed").commit();
        Intent open = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).setData(details.dynamicLinkUri);
        host.start(open);
        // MainActivity started with the link as its data hands over to DynamicLink, which stores a
        // message starting with the exam title.
        assertTrue(host.run() instanceof DynamicLink);
        String message = RuntimeEnvironment.getApplication().getSharedPreferences("ExamPreferences", 0).getString("linkmessage", "");
        assertTrue(message, message.startsWith("Paper 1 "));
    }

    /** The notes are Ann's, read-only, even though my own node has none for the exam. */
    @Test
    public void notesOfAContactsExamAreShownReadOnly() {
        details().findViewById(R.id.bnMenuConNotes).performClick();
        Activity notes = host.run();
        assertTrue(notes instanceof ExamNotes);
        EditText field = notes.findViewById(R.id.etNotes);
        // The notes come from the contact's e1, "Bring a pen", and the field is disabled, so they
        // cannot be edited.
        assertEquals("Bring a pen", field.getText().toString());
        assertFalse(field.isEnabled());
    }
}
