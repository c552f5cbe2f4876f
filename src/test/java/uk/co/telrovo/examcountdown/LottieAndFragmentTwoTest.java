/*
 * Tests two screens. AddExamLottie holds an animation view and then finishes itself, which brings
 * the main screen back. FragmentTwo shows the name and image resource passed in its arguments.
 */
package uk.co.telrovo.examcountdown;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Issue 14: AddExamLottie and FragmentTwo. */
@RunWith(RobolectricTestRunner.class)
public class LottieAndFragmentTwoTest {

    /**
     * JUnit makes a new instance for each test, so each test gets its own Host and fresh services.
     */
    private final Host host = new Host();

    /** Robolectric runs its clock on through the animation's frames, so the 2 s are not timed here. */
    @Test
    public void addExamLottieShowsTheAnimationThenClosesItself() {
        RuntimeEnvironment.getApplication().getSharedPreferences("ExamPreferences", 0).edit().putString("userid", "me").apply();
        Activity main = host.start(MainActivity.class);
        host.run();
        AddExamLottie lottie = host.start(AddExamLottie.class);
        assertTrue(lottie.findViewById(R.id.lottie_add) instanceof LottieAnimationView);
        // Host destroyed the finished AddExamLottie and resumed the activity below it.
        assertSame(main, host.run());
        assertTrue(lottie.isDestroyed());
    }

    @Test
    public void fragmentTwoShowsTheNameAndIconItIsGiven() {
        RuntimeEnvironment.getApplication().getSharedPreferences("ExamPreferences", 0).edit().putString("userid", "me").apply();
        Activity main = host.start(MainActivity.class);
        FragmentTwo fragment = new FragmentTwo();
        Bundle args = new Bundle();
        args.putString(FragmentTwo.ITEM_NAME, "Go premium");
        args.putInt(FragmentTwo.IMAGE_RESOURCE_ID, R.drawable.premium);
        fragment.setArguments(args);
        // commitNow attaches the fragment at once, so its views can be found on the next line.
        main.getFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commitNow();
        assertEquals("Go premium", ((TextView) main.findViewById(R.id.frag2_text)).getText().toString());
        // The drawable is checked by the resource it was built from, not by comparing images.
        assertEquals(R.drawable.premium, shadowOf(((ImageView) main.findViewById(R.id.frag2_icon)).getDrawable()).getCreatedFromResId());
    }
}
