/*
 * Shows who follows an exam. A header shows the exam owner's profile, and a list below shows the
 * followers. onCreate reads the exam and user IDs from preferences, then attaches a listener that
 * fills the header from userprofile/<owner>. A second listener reads up to the last 25 children of
 * pubexams/<exam> and copies their keys into followerArray (Part One). getFollowerInfo then
 * attaches one profile listener per follower, each filling in that follower's name and colour
 * (Part Two). Once the number of replies reaches the follower count, getFollowers builds the
 * displayed list. The three steps share followerArray, iFollowerNo and the counters, and onDestroy
 * detaches every listener.
 */
package uk.co.telrovo.examcountdown;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;

public class FollowersOfExam extends Activity {

    private LinearLayoutManager linearLayoutManager;
    private RecyclerView recyclerView;
    private FollowerRecyclerViewAdapter followerrecyclerViewAdapter;       // Display followers
    private SharedPreferences exflshpr;
    /**
     * Scratch fields that getFollowers uses while turning one array row into an ExamFollower.
     */
    String strFollowerNo;
    String strFollowerName;
    String strFollowerColour;
    ArrayList<ExamFollower> allFollower;
    String strExamNum;
    String strUser;
    public static final String PREFS_NAME = "ExamPreferences";
    Button bFollowersClose;
    Button bFollowersInvite;
    // Following data used and ID Strings needed for Firebase implementation
    private FirebaseDatabase followersfirebasedb;
    private DatabaseReference followersReference;
    private Query followersQuery;
    ValueEventListener mFollowerListener1;
    ValueEventListener mFollowerListener2;
    ValueEventListener mFollowerListener3;
    ArrayList<DatabaseReference> profileReferences = new ArrayList<>();
    ArrayList<ValueEventListener> mProfileListeners = new ArrayList<>();
    /**
     * Number of rows filled from the latest pubexams snapshot. Part Two also uses it as the number
     * of profile replies to wait for.
     */
    int iFollowerNo;
    String[] row;
    ArrayList<String> followerIds;
    String strOwner;
    String strFollowerNoList;
    /**
     * One row per follower: [0] user ID, [1] name, [2] colour, [3] order number counting down from
     * the total. With 3 followers, rows 0, 1 and 2 get "3", "2" and "1".
     */
    String[][] followerArray;
    /**
     * bPartOne becomes true only after every ID in a snapshot has been copied, and getFollowers
     * builds nothing before then.
     */
    Boolean bPartOne;
    Boolean bPartTwo;
    /**
     * Counts profile replies received in Part Two and is compared against iFollowerNo.
     */
    int iPartTwoCounter;
    TextView tvOwnName;
    TextView tvOwnIcon;
    ImageView ivOwnColour;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.exam_followers);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        recyclerView = (RecyclerView) findViewById(R.id.follower_list);
        linearLayoutManager = new LinearLayoutManager(getApplicationContext());
        recyclerView.setLayoutManager(linearLayoutManager);

        exflshpr = getSharedPreferences(PREFS_NAME, 0);         // Get preferences
        // Both IDs default to an empty string when nothing has been saved under that key.
        strExamNum = exflshpr.getString("examid", "");
        strUser = exflshpr.getString("userid", "");

        // Instantiate button bar
        bFollowersClose = (Button) findViewById (R.id.bnFolsClose);
        bFollowersInvite = (Button) findViewById (R.id.bnFolsInvite);
        bFollowersClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled so a second tap cannot fire while the activity is finishing.
                bFollowersClose.setEnabled(false);
                finish();
            }
        });
        bFollowersInvite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled only while the view intent is started, then enabled again so the button
                // can be reused.
                bFollowersInvite.setEnabled(false);
                Intent startLearn = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/watch?v=2Oa0XRYuSfk"));
                startActivity(startLearn);
                bFollowersInvite.setEnabled(true);
            }
        });

        // Set up firebase references and listeners
        followersfirebasedb = DatabaseUtil.getDatabase();
        strOwner = ((ExamCountdown)this.getApplication()).getExamPublic();
        // When the app's public value is "N", the current user is taken as the owner, so their own
        // profile fills the header.
        if(strOwner.equals("N"))   {strOwner = strUser;}
        tvOwnName = (TextView) findViewById(R.id.tvOwnerName);
        tvOwnIcon = (TextView) findViewById(R.id.tvOwnerIcon);
        ivOwnColour = (ImageView) findViewById(R.id.ivOwnerColour);
        // Get owners details and set displays
        followersReference = followersfirebasedb.getReference("userprofile").child(strOwner);
        // keepSynced keeps a local copy of this profile up to date, so the header can fill from
        // cache.
        followersReference.keepSynced(true);
        mFollowerListener1 = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                String strImgName = "";
                String sOwnerName = dataSnapshot.child("username").getValue(String.class);
                String sOwnColour = dataSnapshot.child("usercolour").getValue(String.class);
                strImgName = "cir_" + sOwnColour;
                // Only a profile with a username fills the header: the full name is shown, its
                // first letter upper-cased becomes the icon, and the colour drawable is applied
                // only if one was found.
                if (sOwnerName != null) {
                    tvOwnName.setText(sOwnerName);
                    if (sOwnerName.length() > 0) {
                        sOwnerName = sOwnerName.substring(0, 1).toUpperCase();
                        tvOwnIcon.setText(sOwnerName);
                    }
                    int colourResource = getResources().getIdentifier(strImgName, "drawable", getPackageName());
                    if(colourResource != 0) {
                        ivOwnColour.setBackgroundResource(colourResource);
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        };
        // The listener stays attached, so the header follows every profile change until onDestroy.
        followersReference.addValueEventListener(mFollowerListener1);

        // Get number of followers list
        followersReference = followersfirebasedb.getReference("pubexams").child(strExamNum);
        // Without an explicit ordering the query orders children by key, so this keeps the last 25
        // keys.
        followersQuery = followersReference.limitToLast(25);
        followersQuery.keepSynced(true);
        mFollowerListener2 = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Part 1 : Get array of user IDs of subscribers
                long lRecordCount = dataSnapshot.getChildrenCount();
                int iFollowerNos = (int) lRecordCount;

                // Each snapshot gets a fresh array sized to its child count, which replaces the
                // rows from any earlier snapshot.
                followerArray = new String[iFollowerNos][4];    // Merge user profile and no of public fols
                iFollowerNo = 0;
                bPartOne = false;

                followerIds = new ArrayList<String>();
                for (DataSnapshot jobSnapshot : dataSnapshot.getChildren()) {

                    int iOrderNo = iFollowerNos - iFollowerNo;

                    row = followerArray[iFollowerNo];
                    row[0] = jobSnapshot.getKey();   // Place key info in first cell (User ID)
                    row[1] = "";                            // Placeholder for user name
                    row[2] = "";                            // Placeholder for user colour
                    row[3] = String.valueOf(iOrderNo);      // Original order number
                    iFollowerNo++;
                    strFollowerNo = row[0];

                    followerIds.add(strFollowerNo);
                    // Part Two starts only after the last child is copied. With no children the
                    // loop never runs, so no adapter is set and the list stays empty.
                    if (iFollowerNo == lRecordCount) {
                        bPartOne = true;
                        getFollowerInfo();      // Trigger Part 2 event to identify details of followers
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        };
        followersQuery.addValueEventListener(mFollowerListener2);
        }
    //----------------------------------------------------------------------------------------------------//
    // Part Two (method) : Get details for each follower and add to array
    //----------------------------------------------------------------------------------------------------//
    private void getFollowerInfo() {
        // Detaches from followersReference before the loop reassigns that field to each profile
        // path.
        if(mFollowerListener2 != null) {followersReference.removeEventListener(mFollowerListener2);}

        // Perform following query if there were followers
        if(iFollowerNo > 0) {
            bPartTwo = false; // Completion flag
            iPartTwoCounter = 0;

            for (int i = 0; i < iFollowerNo; i++) {
                String strFollowerQry = followerIds.get(i);
                // A final copy of the index lets each listener write to its own row of
                // followerArray.
                final int iRow = i;
                if (strFollowerQry != null) {
                    // Each follower ID gives its own reference, userprofile/<id>, with its own
                    // listener.
                    followersReference = followersfirebasedb.getReference("userprofile").child(strFollowerQry);
                    mFollowerListener3 = new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            // Get the row of the follower asked for and add follower name and colour
                            row = followerArray[iRow];
                            row[1] = dataSnapshot.child("username").getValue(String.class);
                            row[2] = dataSnapshot.child("usercolour").getValue(String.class);
                            // The counter keeps rising on later profile changes, so once it
                            // reaches iFollowerNo every further reply rebuilds the list.
                            iPartTwoCounter++;
                            // The list is built once the number of replies reaches the number of
                            // followers, then on each later change.
                            if (iPartTwoCounter >= iFollowerNo) {
                                bPartTwo = true;
                                getFollowers();                             // Trigger assembly event
                            }
                        }
                        @Override
                        public void onCancelled(DatabaseError databaseError) {
                        }

                    };
                    followersReference.addValueEventListener(mFollowerListener3);
                    // The reference and listener are stored at the same index so onDestroy can
                    // pair them for removal.
                    profileReferences.add(followersReference);
                    mProfileListeners.add(mFollowerListener3);
                }
            }
        }
    }

    /**
     * Part Three rebuilds the follower list from followerArray on every call and sets a new
     * adapter each time. Rows whose name is still null are skipped, which covers a profile without
     * a username or one that has not replied yet.
     */
    private void getFollowers() {

        Boolean whileR = false;
        allFollower = new ArrayList<>();
        int iTopFrag = exflshpr.getInt("currfrag", 0);

        // Guards against building the list before Part One has filled every row.
        if(bPartOne) {
            for (int i = 0; i < iFollowerNo; i++) {
                whileR = false;
                String[] followerRow = followerArray[i];
                strFollowerNo = followerRow[0];
                strFollowerName = followerRow[1];
                strFollowerColour = followerRow[2];

                if(strFollowerName != null) {        // Where data exists
                    allFollower.add(new ExamFollower(strFollowerNo, strFollowerName, strFollowerColour));
                    // Cleared so values from this row cannot carry over to the next one.
                    strFollowerNo = null;
                    strFollowerName = null;
                    strFollowerColour = null;
                }    // Ends if statement
            }    // Ends for loop
            // Define an adapter
            followerrecyclerViewAdapter = new FollowerRecyclerViewAdapter(this, allFollower);
            recyclerView.setAdapter(followerrecyclerViewAdapter);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The owner listener is removed through a newly built reference to the same
        // userprofile/<owner> path it was added on.
        if(mFollowerListener1 != null) {followersfirebasedb.getReference("userprofile").child(strOwner).removeEventListener(mFollowerListener1);}
        if(mFollowerListener2 != null) {followersQuery.removeEventListener(mFollowerListener2);}
        // Removes each profile listener from the reference stored at the same index in
        // profileReferences.
        for (int i = 0; i < mProfileListeners.size(); i++) {profileReferences.get(i).removeEventListener(mProfileListeners.get(i));}
    }
}
