package uk.co.telrovo.examcountdown;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.tasks.Task;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.dynamiclinks.DynamicLink;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.ShortDynamicLink;

import java.util.Objects;

/**
 * Screen for sharing an invite to the current exam. The user name is read on each share from the
 * "ExamPreferences" file; the exam's name and any stored link come from the current exam.
 */
public class Invite extends Activity {
    Button closeButton;
    Button inviteButton;
    Button youtubeButton;
    TextView messageView;
    Resources resources;
    String dynLink;
    String userName;
    String shareText;
    String countdownText;
    String examName;
    private SharedPreferences mSharedPref;
    private SharedPreferences.Editor mSharedEditPref;
    ImageView backgroundImg;
    DatabaseReference examsRef;
    FirebaseDatabase mDatabase;

    /**
     * Runs when link creation started in shareInvite completes. A failed task does nothing, so no
     * share sheet opens. On success the link is saved with the exam, if there is one, under
     * "examdynlink", so later shares take the stored-link branch and skip creation.
     */
    private void onLinkCreated(String pUserID, String pEventID, Context context, Task<ShortDynamicLink> task) {
        if (task.isSuccessful()) {
             // requireNonNull throws here if a successful result carries no link, so the text
             // "null" is never stored or shared.
             dynLink = Objects.requireNonNull(task.getResult().getShortLink()).toString();
            mDatabase = DatabaseUtil.getDatabase();
            examsRef = mDatabase.getReference("userexams/" + pUserID + "/" + pEventID);
            if (pEventID.length() > 0) {
                examsRef.child("examdynlink").setValue(dynLink);
            }
            ((ExamCountdown) getApplication()).setExamDynLink(dynLink);
            InviteMessage inviteText = new InviteMessage(userName, dynLink, examName, context);
            String shareMessage = inviteText.getMessage();
            String subject = inviteText.getSubject();
            Intent shareIntent = new Intent();
            shareIntent.setType("text/plain");
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
            startActivity(shareIntent);
        }
    }

    /**
     * Disabling first stops a second tap from reaching finish while the screen closes.
     */
    private void onCloseClicked(View view) {
        closeButton.setEnabled(false);
        finish();
    }

    private void onInviteClicked(View view) {
        shareInvite(view.getContext());
    }

    private void onYoutubeClicked(View view) {
        youtubeButton.setEnabled(false);
        Uri uri = Uri.parse("http://www.youtube.com/watch?v=2Oa0XRYuSfk");
        startActivity(new Intent(Intent.ACTION_VIEW, uri));
        youtubeButton.setEnabled(true);
    }

    //global variable to store dynamic link

    Uri dynamicLink;

    public void shareInvite(Context context) {
        String eventID = Objects.toString(((ExamCountdown) getApplication()).getExamId(), "");
        String userID = mSharedPref.getString("userid","");
        userName = mSharedPref.getString("username","");

        // An empty name sets "iShareName" to 1 and opens UserDetails, and nothing is shared; any
        // non-empty name resets the flag to 0.
        if (userName.length()==0) {
            //take user to name page
            mSharedEditPref.putInt("iShareName", 1);
            mSharedEditPref.apply();
            Intent userDetailsIntent = new Intent(this, UserDetails.class);
            startActivity(userDetailsIntent);
            return;
        } else {
            mSharedEditPref.putInt("iShareName", 0);
            mSharedEditPref.apply();
        }

        // Both ids go into the query string unencoded.
        String link = "https://timer.example/dl/?puid=" + userID + "&peid=" + eventID;
        int withEventCountdownID = resources.getIdentifier("with_eventcountdown","string",getPackageName());
        String withAppText = resources.getString(withEventCountdownID);

        int countdownToID = resources.getIdentifier("countdown_to2","string",getPackageName());
        String countdownToText = resources.getString(countdownToID);

        int withAppTextID = resources.getIdentifier("with_eventcountdown2","string",getPackageName());
        String withApp = resources.getString(withAppTextID);

        String shareMessage;

        shareMessage = userName + " " +  countdownToText + " " + examName +
                " " + withApp;

        // Only the field is updated; the text actually sent is built by InviteMessage.
        shareText = shareMessage;

        // no stored link yet: build one and share it once it has been shortened
        if (dynLink.equals("") || dynLink.equals(" ")) {

             dynamicLink = FirebaseDynamicLinks.getInstance().createDynamicLink()
                    .setLink(Uri.parse(link))
                    .setDynamicLinkDomain("links.example").setAndroidParameters(new DynamicLink.AndroidParameters.Builder().setMinimumVersion(58).build())
                    .setIosParameters(new DynamicLink.IosParameters.Builder("YOUR_IOS_BUNDLE_ID").setAppStoreId("YOUR_APP_STORE_ID").build())
                    .setSocialMetaTagParameters(new DynamicLink.SocialMetaTagParameters.Builder().setTitle(examName)
                            .setDescription(countdownText + " " + examName + " " + withAppText)
                            .setImageUrl(Uri.parse("https://timer.example/images/app-icon.png")).build()).buildDynamicLink().getUri();

            // The listener is bound to this activity, so it is dropped if the activity stops
            // before the task completes.
            FirebaseDynamicLinks.getInstance().createDynamicLink().setLongLink(dynamicLink).buildShortDynamicLink().addOnCompleteListener(this, task -> onLinkCreated(userID, eventID, context, task));

        } else {

            // A link already exists, so it is reused and nothing is rebuilt; this sends the same
            // intent as onLinkCreated.
            InviteMessage inviteText = new InviteMessage(userName, dynLink, examName, context);
            String shareMessage2 = inviteText.getMessage();
            String subject = inviteText.getSubject();

            Intent shareIntent2 = new Intent();
            shareIntent2.setType("text/plain");
            shareIntent2.setAction(Intent.ACTION_SEND);
            shareIntent2.putExtra(Intent.EXTRA_SUBJECT, subject);
            shareIntent2.putExtra(Intent.EXTRA_TEXT, shareMessage2);
            startActivity(shareIntent2);
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.invite);

        resources = getResources();

        mSharedPref = getSharedPreferences("ExamPreferences", Context.MODE_PRIVATE);
        mSharedEditPref = getSharedPreferences("ExamPreferences", Context.MODE_PRIVATE).edit();

        examName = Objects.toString(((ExamCountdown) getApplication()).getSubName(), "");
        // Empty (also with no current exam), which shareInvite treats as "no link yet", until a
        // link is made for the exam; a single space is treated the same way.
        dynLink = Objects.toString(((ExamCountdown) getApplication()).getExamDynLink(), "");

        closeButton = (Button) findViewById(R.id.btnClose);
        closeButton.setOnClickListener(this::onCloseClicked);
        inviteButton = (Button) findViewById(R.id.btnInvite);
        inviteButton.setOnClickListener(this::onInviteClicked);
        backgroundImg = findViewById(R.id.bgInviteImage);
        int altColourID = resources.getIdentifier("red","color", this.getPackageName());

        int alphabackgroundImageID = resources.getIdentifier("col_0b","drawable", this.getPackageName());
        backgroundImg.setImageResource(alphabackgroundImageID);
        // MULTIPLY tints the drawable with the "red" colour resource.
        backgroundImg.setColorFilter(resources.getColor(altColourID), PorterDuff.Mode.MULTIPLY);

        int countdownTextID = resources.getIdentifier("countdown_to","string",getPackageName());
        countdownText = resources.getString(countdownTextID);

        int friendsFamilyID = resources.getIdentifier("with_friends_family","string",getPackageName());
        String friendsFamily = resources.getString(friendsFamilyID);

        // On-screen text combines countdown_to and with_friends_family, which differ from the
        // strings used in the shared message.
        String baseInvite = countdownText + " " + examName + " " + friendsFamily;
        shareText = baseInvite;

        messageView = (TextView) findViewById(R.id.txtInviteMessage);
        messageView.setText(shareText);

        youtubeButton = (Button) findViewById(R.id.btnYouTube);
        youtubeButton.setOnClickListener(this::onYoutubeClicked);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Back from UserDetails this screen shares only when tapped again, so the request is
        // cleared and no exam details screen takes it up as its own.
        mSharedEditPref.putInt("iShareName", 0);
        mSharedEditPref.apply();
    }

}
