package uk.co.telrovo.examcountdown;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @After
    public void tearDown() {
        System.clearProperty("firebase.database");
    }

    /** A new user: the splash, after its delay Login, then the terms with the shipped policy text. */
    @Test
    public void newUserReachesTheTermsWithThePolicyText() throws Exception {
        File data = File.createTempFile("database", ".json");
        data.deleteOnExit();
        try (InputStream shipped = getClass().getResourceAsStream("/database.json")) {
            Files.copy(shipped, data.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        System.setProperty("firebase.database", data.getPath());
        Host host = new Host();

        host.start(Splashscreen.class);
        assertTrue(host.run(2500) instanceof Splashscreen);

        Activity terms = host.run();
        assertTrue(terms instanceof TermsAndConditions);
        String text = ((TextView) terms.findViewById(R.id.tvReviewText)).getText().toString();
        assertTrue(text, text.startsWith("We keep your exams"));
        assertEquals(host.read("privacypolicy/1/policyno").getValue(String.class),
                terms.getSharedPreferences("ExamPreferences", 0).getString("tandcversion", ""));
    }
}
