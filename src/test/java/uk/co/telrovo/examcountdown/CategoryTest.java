/*
 * Robolectric tests of CategoryList and AddCategory over the usercats/me node. list seeds two
 * categories and the userid and usertype preferences, then starts CategoryList. The helpers read
 * the visible rows as one string, drag a row with touch events, and save a typed name in
 * AddCategory. A right swipe opens the rename, a left swipe deletes after a confirm dialog, the
 * fixed "All exams" row ignores swipes, and a free user gets an upgrade offer.
 */
package uk.co.telrovo.examcountdown;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Issue 13: the category list (CategoryList) and adding, renaming and deleting a category (AddCategory). */
@RunWith(RobolectricTestRunner.class)
public class CategoryTest {

    private final Host host = new Host();
    private final SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("ExamPreferences", 0);

    private CategoryList list(String userType) {
        // c1 is Physics and c2 is Biology, so sorting by title puts c2 at row 1 and c1 at row 2,
        // below the fixed first row.
        host.data("{'usercats':{'me':{'c1':{'title':'Physics'},'c2':{'title':'Biology'}}}}");
        // CategoryList reads the user id and type from these preferences when it starts.
        prefs.edit().putString("userid", "me").putString("usertype", userType).apply();
        host.start(CategoryList.class);
        // Running the queued work delivers the category read, so the rows exist when the test
        // looks.
        return (CategoryList) host.run();
    }

    private String rows(Activity activity) {
        RecyclerView rows = activity.findViewById(R.id.exam_category_list);
        StringBuilder text = new StringBuilder();
        // Only rows laid out as children are read, each name followed by "|", giving for example
        // "All exams|Biology|Physics|".
        for (int i = 0; i < rows.getChildCount(); i++) {
            text.append(((TextView) rows.getChildAt(i).findViewById(R.id.category_name)).getText()).append("|");
        }
        return text.toString();
    }

    /** Drags a row across the drawn list, as a finger does. */
    private void swipe(Activity activity, int row, boolean right) {
        RecyclerView rows = activity.findViewById(R.id.exam_category_list);
        // Drawing once runs the list's item decorations, through which a swipe helper draws and
        // tracks rows, before the touches arrive.
        rows.draw(new Canvas());
        View item = rows.getChildAt(row);
        // Touches go through the vertical middle of the chosen row.
        float y = item.getTop() + item.getHeight() / 2f;
        float from = rows.getWidth() / 2f;
        // The drag starts at the centre and ends at the right edge or at x 0.
        float to = right ? rows.getWidth() : 0;
        long t = SystemClock.uptimeMillis();
        rows.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, y, 0));
        for (int i = 1; i <= 10; i++) {
            // Ten moves 10 ms apart, each a tenth of the way; on a 1000-wide list a right swipe
            // moves through x 550, 600 and so on up to 1000.
            rows.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, from + (to - from) * i / 10, y, 0));
        }
        // Releasing at the target, 110 ms after the press, completes the gesture.
        rows.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, to, y, 0));
    }

    /** Types the name in AddCategory and saves it; gives the screen on top afterwards. */
    private Activity save(String name) {
        // The cast requires AddCategory to be the screen on top when save is called.
        AddCategory add = (AddCategory) host.top();
        ((EditText) add.findViewById(R.id.edit_category_name)).setText(name);
        add.findViewById(R.id.save_exam).performClick();
        return host.run();
    }

    private String alert() {
        // The message of the latest alert dialog is how refusals and offers are checked.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void listsTheDefaultRowThenTheCategoriesByTitle() {
        CategoryList list = list("premium");
        assertEquals("All exams|Biology|Physics|", rows(list));
        swipe(list, 0, true);
        // A swipe on the fixed first row opens no editor, so CategoryList stays on top.
        assertTrue(host.run() instanceof CategoryList);
    }

    @Test
    public void addsACategory() {
        CategoryList list = list("premium");
        list.findViewById(R.id.upgrade_category_list).performClick();
        assertTrue(host.run() instanceof AddCategory);
        assertTrue(save("Chemistry") instanceof CategoryList);
        assertEquals("All exams|Biology|Chemistry|Physics|", rows(list));
        // The new category is written as a third child of the user's node.
        assertEquals(3, host.read("usercats/me").getChildrenCount());
    }

    @Test
    public void renamesASwipedRightCategory() {
        CategoryList list = list("premium");
        // Row 1 is Biology (c2); a right swipe opens AddCategory in edit mode, filled with that
        // name.
        swipe(list, 1, true);
        AddCategory edit = (AddCategory) host.run();
        assertEquals(edit.getString(R.string.edit_category), ((TextView) edit.findViewById(R.id.add_cat_title)).getText().toString());
        assertEquals("Biology", ((EditText) edit.findViewById(R.id.edit_category_name)).getText().toString());
        // The trailing space is trimmed, so the stored title is "Botany".
        assertTrue(save("Botany ") instanceof CategoryList);
        assertEquals("Botany", host.read("usercats/me/c2/title").getValue(String.class));
        assertEquals("All exams|Botany|Physics|", rows(list));
        // Two decorations after returning show that the swipe helper and overlay were not attached
        // a second time.
        assertEquals(2, ((RecyclerView) list.findViewById(R.id.exam_category_list)).getItemDecorationCount());   // one swipe helper, one overlay
    }

    @Test
    public void refusesAnEmptyOrDuplicateNameAndDiscardsWithoutSaving() {
        CategoryList list = list("premium");
        list.findViewById(R.id.upgrade_category_list).performClick();
        host.run();
        // A name of only spaces is refused and the screen stays open with the enter_category
        // message.
        assertTrue(save("  ") instanceof AddCategory);
        assertEquals(list.getString(R.string.enter_category), alert());
        // A name equal to an existing title is refused with the duplicate message.
        assertTrue(save("Physics") instanceof AddCategory);
        assertEquals(list.getString(R.string.duplicate), alert());
        host.top().findViewById(R.id.discard_changes).performClick();
        // Discard asks first, and only the positive button leaves without saving.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(host.run() instanceof CategoryList);
        // The refused and discarded names leave the node with its two seeded children.
        assertEquals(2, host.read("usercats/me").getChildrenCount());
    }

    @Test
    public void deletesASwipedLeftCategoryOnceConfirmed() {
        CategoryList list = list("premium");
        // Row 2 is Physics (c1), swiped left.
        swipe(list, 2, false);
        host.run();
        // The swipe alone deletes nothing; the title is still stored until the dialog is
        // confirmed.
        assertEquals("Physics", host.read("usercats/me/c1/title").getValue(String.class));
        // The confirm button sits in the dialog's own layout, so it is found by id and clicked.
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_delete_event).performClick();
        host.run();
        assertNull(host.read("usercats/me/c1").getValue(Object.class));
        assertEquals("All exams|Biology|", rows(list));
    }

    @Test
    public void aFreeUserWithoutPremiumTimeIsOfferedPremium() {
        CategoryList list = list("free");
        list.findViewById(R.id.upgrade_category_list).performClick();
        // A free user's add button shows the upgrade message instead of opening AddCategory.
        assertEquals(list.getString(R.string.upgrade_categories), alert());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(host.run() instanceof PremiumReward);
    }
}
