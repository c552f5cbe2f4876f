/*
 * Portrait-only form that checks the typed address and asks FirebaseAuth to send a reset message
 * to it. Send stays disabled while the request is pending, and the completion listener decides
 * whether the screen closes or the button comes back for another try.
 */
package uk.co.telrovo.examcountdown;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.auth.FirebaseAuth;

/**
 * Sends a password reset email to the address given. On success it says so and closes, and
 * SignIn closes with it; otherwise the reason is shown and the screen stays.
 */
public class ResetPasswordActivity extends Activity {

    Button btnSend, btnClose;
    EditText etEmailBox;
    TextView tvMessages;
    /**
     * Kept in a field so the completion callback names the same address that was sent, even if the
     * box changes in the meantime.
     */
    String strEmail;
    FirebaseAuth firebaseAuth;
    Resources r;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.reset_password);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        btnSend = findViewById(R.id.bnResetSend);
        btnClose = findViewById(R.id.bnResetClose);
        etEmailBox = findViewById(R.id.etResetEmail);
        tvMessages = findViewById(R.id.tvResetFeedback);
        firebaseAuth = FirebaseAuth.getInstance();
        // Cached so the listeners can look up each message by resource name.
        r = getResources();

        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A second tap does nothing while the screen closes.
                btnClose.setEnabled(false);
                finish();
            }
        });

        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimmed so that surrounding spaces neither fail the check nor get sent.
                strEmail = etEmailBox.getText().toString().trim();
                // The same check as SignIn: an email needs an "@".
                if (!strEmail.contains("@")) {
                    int interfaceID = r.getIdentifier("email_format", "string", "uk.co.telrovo.examcountdown");
                    tvMessages.setText(r.getString(interfaceID));
                    // An empty box fails here too. Nothing is sent, and Send stays enabled.
                    return;
                }
                btnSend.setEnabled(false);
                // Registering the listener with this activity ties it to the activity's lifecycle,
                // so Tasks removes it when the activity stops.
                firebaseAuth.sendPasswordResetEmail(strEmail).addOnCompleteListener(ResetPasswordActivity.this, task -> {
                    if (task.isSuccessful()) {
                        int interfaceID = r.getIdentifier("reset_sent", "string", "uk.co.telrovo.examcountdown");
                        // The toast stays on screen after finish closes the form on the next line.
                        Toast.makeText(getBaseContext(), r.getString(interfaceID) + " " + strEmail, Toast.LENGTH_LONG).show();
                        finish();
                    } else {
                        int interfaceID = r.getIdentifier("reset_failed", "string", "uk.co.telrovo.examcountdown");
                        tvMessages.setText(r.getString(interfaceID));
                        // Enabled again only on failure, so the user can correct the address and
                        // send again.
                        btnSend.setEnabled(true);
                    }
                });
            }
        });
    }
}
