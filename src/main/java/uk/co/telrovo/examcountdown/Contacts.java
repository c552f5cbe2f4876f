/*
 * Shows the signed-in user's name, initial and colour at the top and, below them, the users they
 * follow, kept current by database listeners. A listener on the user's last 25 contacts fills
 * contactArray with one row per child, then calls getFollowerInfo, which adds one profile listener
 * per row. Those answers fill in names and colours, and once all have answered getContacts builds
 * ExamContact objects and installs a new adapter. The callbacks share contactArray, contactIds,
 * iContactNo and the counters, and each new contacts snapshot restarts both passes. The "currfrag"
 * preference is 0 while the screen is open and 1 after the close button.
 */
package uk.co.telrovo.examcountdown;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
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

public class Contacts extends Activity {
    // Contains the list of contacts for the main screen (followers).
    RecyclerView recyclerView;
    /**
     * Same preferences file name that CreateLogin uses; here it supplies "userid" and holds
     * "currfrag".
     */
    public static final String PREFS_NAME = "ExamPreferences";
    Boolean bPartOne;
    Boolean bPartTwo;
    int iContactNo;
    int iPartTwoCounter;
    ArrayList<String> contactIds;
    String strContactNo, strContactName, strContactColour, strContactNoList;
    /**
     * One row per contacts child: [0] followed id or empty, [1] name, [2] colour, [3] position
     * counted down from the row count. Entries 1 and 2 are filled later by the profile callbacks.
     */
    String[][] contactArray;
    String[] row;
    Button bContactsClose;
    private SharedPreferences contactshpr;
    private SharedPreferences.Editor contactshpred;
    ArrayList<ExamContact> allContact;
    private LinearLayoutManager linearLayoutManager;
    TextView tvMainName;
    TextView tvMainIcon;
    ImageView ivMainColour;
    private ContactRecyclerViewAdapter contactrecyclerViewAdapter;
    private FirebaseDatabase contactsfirebasedb;
    private DatabaseReference contactsReference;
    private Query contactsQuery;
    String strUser;
    ValueEventListener mContactListener1;
    ValueEventListener mContactListener2;
    ValueEventListener mContactListener3;
    /**
     * Kept in step with mProfileListeners: entry i of each is a reference and the listener added
     * to it, so removeProfileListeners can pair them.
     */
    ArrayList<DatabaseReference> profileReferences = new ArrayList<DatabaseReference>();
    ArrayList<ValueEventListener> mProfileListeners = new ArrayList<ValueEventListener>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.contacts);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        recyclerView = (RecyclerView) findViewById(R.id.contact_list);
        linearLayoutManager = new LinearLayoutManager(getApplicationContext());
        recyclerView.setLayoutManager(linearLayoutManager);
        contactshpr = getSharedPreferences(PREFS_NAME, 0);
        contactshpred = getSharedPreferences(PREFS_NAME, 0).edit();
        contactshpred.putInt("currfrag", 0);
        contactshpred.apply();
        // With no stored user id the empty default skips every listener below, so the header and
        // the list stay empty.
        strUser = contactshpr.getString("userid", "");
        bContactsClose = (Button) findViewById(R.id.bnFollowingClose);
        bContactsClose.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Disabled at once so further taps do nothing while the screen finishes.
                bContactsClose.setEnabled(false);
                contactshpred.putInt("currfrag", 1);
                contactshpred.apply();
                finish();
            }
        });
        contactsfirebasedb = DatabaseUtil.getDatabase();
        tvMainName = (TextView) findViewById(R.id.tvContactName);
        tvMainIcon = (TextView) findViewById(R.id.tvContactIcon);
        ivMainColour = (ImageView) findViewById(R.id.ivContactColour);
        //Populating the Recycler View.
        if (strUser.length() > 0) {
            contactsReference = contactsfirebasedb.getReference("userprofile").child(strUser);
            // keepSynced asks the database client to keep this path's local copy current.
            contactsReference.keepSynced(true);
            mContactListener1 = new ValueEventListener(){
                public void onDataChange(DataSnapshot dataSnapshot) {
                String sName = dataSnapshot.child("username").getValue(String.class);
                String sColour = dataSnapshot.child("usercolour").getValue(String.class);
                // The colour value names a drawable with this prefix; getIdentifier returns 0 when
                // no such drawable exists, and the background is then left unchanged.
                sColour = "cir_" + sColour;
                    if(sName!=null) {
                        tvMainName.setText(sName);
                        // An empty name leaves the icon text as it was.
                        if(sName.length()>0) {
                            tvMainIcon.setText(sName.substring(0,1).toUpperCase());
                        }
                    }
                    int colourResource = getResources().getIdentifier(sColour, "drawable", Contacts.this.getPackageName());
                    if (colourResource != 0) {
                        ivMainColour.setBackgroundResource(colourResource);
                    }
                }   public void onCancelled(DatabaseError databaseError) {
            }
        };
        contactsReference.addValueEventListener(mContactListener1);
            // contactsReference is reused and now points at the user's contacts; limitToLast(25)
            // keeps at most the last 25 children.
            contactsReference = contactsfirebasedb.getReference("contacts").child(strUser);
            contactsQuery = contactsReference.limitToLast(25);
            contactsQuery.keepSynced(true);
            mContactListener2 =new ValueEventListener(){
                public void onDataChange(DataSnapshot dataSnapshot) {
                    int iRows, iCount;
                    String sFollowingContact;
                    long ccount = dataSnapshot.getChildrenCount();
                    iRows = (int) ccount;
                    // Rebuilt on each snapshot, so rows from an earlier snapshot are dropped and
                    // indexes start again from 0.
                    contactArray = new String[iRows][4];
                    iContactNo = 0;
                    bPartOne = false;
                    contactIds = new ArrayList<String>();
                    for (DataSnapshot childDataSnapshot : dataSnapshot.getChildren()) {
                        // Counts down from the row count: with 3 children the rows get 3, 2 and 1.
                        iCount = iRows - iContactNo;
                        row = contactArray[iContactNo];
                        // Only a child whose "following" is "Y" keeps its key; any other child
                        // still takes a row of empty strings, so row indexes follow child order
                        // and iContactNo counts every child.
                        if (childDataSnapshot.child("following").getValue(String.class) != null) {
                            sFollowingContact = childDataSnapshot.child("following").getValue(String.class);
                            if (sFollowingContact.equals("Y")) {
                                row[0] = childDataSnapshot.getKey();
                                row[1] = "";
                                row[2] = "";
                                row[3] = String.valueOf(iCount);
                            } else {
                                row[0] = "";
                                row[1] = "";
                                row[2] = "";
                                row[3] = "";
                            }
                        } else {
                            row[0] = "";
                            row[1] = "";
                            row[2] = "";
                            row[3] = "";
                        }
                        iContactNo++;
                        strContactNo = row[0];
                        contactIds.add(strContactNo);
                        // The second pass starts after the last child. An empty snapshot never
                        // enters the loop, so no pass runs and the list already shown stays.
                        if (iContactNo == ccount) {
                            bPartOne = true;
                            getFollowerInfo();
                        }
                    }
                }
                public void onCancelled(DatabaseError databaseError) {
                }
            };
            contactsQuery.addValueEventListener(mContactListener2);
        }
    }

    /**
     * Adds one profile listener per stored id, including empty ones, so the number of callbacks
     * matches iContactNo. Those of an earlier list are removed first.
     */
    private void getFollowerInfo() {
        removeProfileListeners();
        if (iContactNo > 0) {
            bPartTwo = false;
            iPartTwoCounter = 0;
            for (int iCount = 0; iCount < iContactNo; iCount++) {
                String sFollowing = contactIds.get(iCount);
                // Copied into a final local so each callback fills the row it was made for, not
                // the loop's last index.
                final int iRow = iCount;
                if (sFollowing != null) {
                    // contactsReference is reassigned on every iteration; removal uses the pairs
                    // saved in profileReferences, not this field.
                    contactsReference = contactsfirebasedb.getReference("userprofile").child(sFollowing);
                    contactsReference.keepSynced(true);
                    mContactListener3 = new ValueEventListener(){
                    public void onDataChange(DataSnapshot dataSnapshot) {
                            // Each answer fills the row of the id that was requested.
                            row = contactArray[iRow];
                            // A profile without "username" leaves row[1] null, which keeps that
                            // row out of the list in getContacts.
                            row[1] = dataSnapshot.child("username").getValue(String.class);
                            row[2] = dataSnapshot.child("usercolour").getValue(String.class);
                            iPartTwoCounter++;
                            // The list is rebuilt once every requested profile has answered, then on
                            // each later change. Each counted callback adds one.
                            if (iPartTwoCounter >= iContactNo) {
                                bPartTwo = true;
                                getContacts();
                            }
                        }
                    public void onCancelled(DatabaseError databaseError) {
                        }
                    };
                    contactsReference.addValueEventListener(mContactListener3);
                    profileReferences.add(contactsReference);
                    mProfileListeners.add(mContactListener3);
                }
            }
        }
    }

    /**
     * Turns contactArray into the shown list in row order, keeping rows whose id and name are both
     * non-null. It installs a fresh adapter on each call, so every profile change redraws the
     * whole list. For rows ("a", "Ann", "red") and ("b", null, null), only Ann is shown.
     */
    private void getContacts() {
        Boolean bSelected;
        bSelected = false;
        allContact = new ArrayList<ExamContact>();
        int iCurrFrag = contactshpr.getInt("currfrag", 0);
        // bPartOne is set only once the contacts pass has stored its last row.
        if (bPartOne == true) {
            for (int iCount = 0; iCount < iContactNo; iCount++) {
                bSelected = false;
                String[] contactRow = contactArray[iCount];
                strContactNo = contactRow[0];
                strContactName = contactRow[1];
                strContactColour = contactRow[2];
                if ((strContactNo != null) && (strContactName != null)) {
                    // The colour may be null; it is passed as it is, and the adapter adds the
                    // "cir_" prefix when binding.
                    allContact.add(new ExamContact(strContactNo, strContactName, strContactColour));
                    strContactNo = null;
                    strContactName = null;
                    strContactColour = null;
                }
            }
            // Contacts.this becomes the adapter's context, which it uses to look up the colour
            // drawables.
            contactrecyclerViewAdapter = new ContactRecyclerViewAdapter(Contacts.this, allContact);
            recyclerView.setAdapter(contactrecyclerViewAdapter);
        }
    }

    public void onDestroy() {
        super.onDestroy();
        // Each listener is removed only if it was created, from the path it was added to. The list
        // keeps following while another screen covers it.
        if (mContactListener1 != null) {
            contactsfirebasedb.getReference("userprofile").child(strUser).removeEventListener(mContactListener1);
        }
        if (mContactListener2 != null) {
            contactsQuery.removeEventListener(mContactListener2);
        }
        removeProfileListeners();
    }

    /**
     * Detaches each profile listener from the reference it was added to by matching index, then
     * empties both lists so the next pass starts with none. With empty lists it does nothing.
     */
    private void removeProfileListeners() {
        for (int iCount = 0; iCount < mProfileListeners.size(); iCount++) {
            profileReferences.get(iCount).removeEventListener(mProfileListeners.get(iCount));
        }
        profileReferences.clear();
        mProfileListeners.clear();
    }
}
