package uk.co.telrovo.examcountdown;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.gson.Gson;

import java.io.PrintStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Plays Android's part for the app under Robolectric, for the start command and the tests: it
 * starts each activity that the app starts, moves activities through their lifecycle as they
 * cover one another and finish, and runs the main looper with its clock. A new Host also starts
 * the stand-in services afresh.
 */
public class Host {

    private static final long STEP_MS = 100;

    /** The app's activities, the top one last. */
    private final LinkedList<ActivityController<? extends Activity>> stack = new LinkedList<>();
    /** Intents the app sent to other apps (browser, store, share). */
    public final List<Intent> outside = new ArrayList<>();
    private final PrintStream out;
    private Dialog lastDialog;
    /** Intents the app sent and the host has yet to act on, oldest first. */
    private final LinkedList<Intent> sent = new LinkedList<>();

    public Host() {
        this(null);
    }

    public Host(PrintStream out) {
        this.out = out;
        for (Class<?> service : new Class<?>[] {FirebaseDatabase.class, FirebaseAuth.class}) {
            try {
                Field instance = service.getDeclaredField("instance");
                instance.setAccessible(true);
                instance.set(null, null);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Signs a new anonymous user in, as an earlier start did; gives the user's id. */
    public String signIn() {
        FirebaseAuth.getInstance().signInAnonymously();
        shadowOf(Looper.getMainLooper()).idle();
        return FirebaseAuth.getInstance().getCurrentUser().getUid();
    }

    /** A signed-in user of the given type, with the database as the JSON gives it, UID standing for the user's id; gives the id. */
    public String user(String type, String json) {
        String uid = signIn();
        data(json.replace("UID", uid));
        RuntimeEnvironment.getApplication().getSharedPreferences("ExamPreferences", 0).edit()
                .putString("userid", uid).putString("diaguser", uid).putString("usertype", type).commit();
        return uid;
    }

    /** Replaces the whole database with the given JSON. */
    public Host data(String json) {
        FirebaseDatabase.getInstance().getReference("/").setValue(new Gson().fromJson(json, Map.class));
        return this;
    }

    /** The database's data at a path, as the app would read it. */
    public DataSnapshot read(String path) {
        DataSnapshot[] result = new DataSnapshot[1];
        FirebaseDatabase.getInstance().getReference(path).addListenerForSingleValueEvent(new ValueEventListener() {
            public void onDataChange(DataSnapshot snapshot) {
                result[0] = snapshot;
            }

            public void onCancelled(DatabaseError error) {
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        return result[0];
    }

    public <T extends Activity> T start(Class<T> activity) {
        return start(new Intent(RuntimeEnvironment.getApplication(), activity));
    }

    /** Starts an activity on top of the others, as Android does for the intent. */
    @SuppressWarnings("unchecked")
    public <T extends Activity> T start(Intent intent) {
        try {
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            ActivityController<? extends Activity> below = stack.isEmpty() ? null : stack.getLast();
            if (below != null) below.pause();
            ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
            stack.add(controller);
            if (below != null) below.stop();
            print(controller.get());
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The activity on top, or null when none is left. */
    public Activity top() {
        return stack.isEmpty() ? null : stack.getLast().get();
    }

    /** Runs until nothing more happens for the given time on the app's clock; gives the top activity. */
    public Activity run(long quietMs) {
        long quiet = 0;
        while (quiet < quietMs) {
            shadowOf(Looper.getMainLooper()).idle();
            if (step()) {
                quiet = 0;
            } else {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MS));
                quiet += STEP_MS;
            }
        }
        return top();
    }

    public Activity run() {
        return run(5000);
    }

    /** Does the host's next piece of work; false when there was none. */
    private boolean step() {
        // As on Android, activities start in the order sent, and on top of one that finishes
        // (Robolectric hands the newest intent first).
        int at = sent.size();
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            sent.add(at, intent);
        }
        Intent next = sent.poll();
        if (next != null) {
            if (next.getComponent() != null && next.getComponent().getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) {
                start(next);
            } else {
                outside.add(next);
                if (out != null) out.println("-> to another app: " + next);
            }
            return true;
        }
        Iterator<ActivityController<? extends Activity>> it = stack.iterator();
        while (it.hasNext()) {
            ActivityController<? extends Activity> controller = it.next();
            if (controller.get().isFinishing()) {
                boolean wasTop = controller == stack.getLast();
                if (wasTop) controller.pause().stop();
                controller.destroy();
                it.remove();
                if (wasTop && !stack.isEmpty()) {
                    stack.getLast().restart().resume();
                    print(stack.getLast().get());
                }
                return true;
            }
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog != lastDialog && dialog.isShowing()) {
            lastDialog = dialog;
            if (out != null) {
                out.println("   dialog:");
                texts(dialog.getWindow().getDecorView(), "     ");
            }
            return true;
        }
        return false;
    }

    private void print(Activity activity) {
        if (out == null) return;
        out.println("== " + activity.getClass().getSimpleName());
        texts(activity.getWindow().getDecorView(), "   ");
    }

    private void texts(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.println(indent + "\"" + ((TextView) view).getText() + "\"");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
