package uk.co.telrovo.examcountdown;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (README): starts the app as Android does, from its launcher activity
 * Splashscreen, under Robolectric, and prints each screen with its visible texts until nothing
 * more happens. Not a test (no *Test name).
 */
public class AppLauncher {
    public static void main(String[] args) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        Result result = new JUnitCore().run(Request.aClass(Launch.class));
        for (Failure failure : result.getFailures()) {
            System.out.println("FAILED: " + failure.getTrace());
        }
        // Robolectric leaves a looper thread running, which would keep the JVM alive.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Launch {
        @Test
        public void launch() {
            Host host = new Host(System.out);
            host.start(Splashscreen.class);
            host.run(10000);
            System.out.println("== waiting for the user on " + (host.top() == null ? "no screen" : host.top().getClass().getSimpleName()));
        }
    }
}
