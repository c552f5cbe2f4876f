/*
 * Shows one contact's exams as a searchable list, split into future and past, for a contact id
 * passed in by the launching intent. When the stored "currfrag" is 2, onResume starts a chain of
 * steps. getData reads the current user's exams to learn which of the contact's exams the user
 * already follows. getConPrivate reads the contact's own exams into conexamArray and collects the
 * contact's references to other users' exams, and getConPublic listens to each referenced exam and
 * fills its row. Once every referenced exam has answered, getConLocalExam sorts the rows by date,
 * filters them by the future/past buttons and the search text, and gives the result to a new
 * ConExamRecyclerViewAdapter.
 */
package uk.co.telrovo.examcountdown;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

public class ContactExams extends Activity {
    /**
     * Name of the shared preferences file that holds "currfrag", "contactid", "listyear",
     * "usertype" and "userid".
     */
    public static final String PREFS_NAME = "ExamPreferences";
    String strConExamNo;
    String strConExamName;
    String strConExamTitle;
    String strConExamDate;
    String strConIconVal;
    String strConColVal;
    String strConColor;
    String strConExamScore;
    String strConExamNotes;
    String strConFollow;
    String strConId;
    String strConName;
    String strConExamsLType;
    String strConPubEvent;
    String strConAlert;
    String sConExamsShowYear;
    String strCurrentUserId;
    int iConExamNo;
    int iConPrivateNo;
    int iConPublicNo;
    int iUserPrivateNo;
    int iUserPublicNo;
    /**
     * 1 shows future exams and 2 shows past ones; the two buttons set it and getConLocalExam reads
     * it.
     */
    int iConFilterType;
    String strConDynamicLink;
    ValueEventListener contexamsListener1;
    ValueEventListener contexamsListener2;
    ValueEventListener contexamsListener3;
    /**
     * The reference at index x pairs with the listener at index x, so removeConPublicListeners can
     * detach each listener from the exact path it was added on.
     */
    ArrayList<DatabaseReference> conpublicReferences = new ArrayList<DatabaseReference>();
    ArrayList<ValueEventListener> conpublicListeners = new ArrayList<ValueEventListener>();
    private RecyclerView conrecyclerView;
    private LinearLayoutManager conlinearLayoutManager;
    private ConExamRecyclerViewAdapter conexamrecyclerViewAdapter;
    private FirebaseDatabase contexamsdatabase;
    private DatabaseReference contexamsReference;
    /**
     * sConDateNow holds the current minute as written by getConExamDate; strConExamNoList is a
     * "|"-joined list of the private exam keys seen, which getData starts as "|".
     */
    String sConDateNow, strConExamNoList;
    ArrayList<Exam> allConExam;
    private SharedPreferences conexamsshpr;
    private SharedPreferences.Editor conexamsshpred;
    /**
     * One row of 12 strings per exam: key, title, subtitle, date, icon, colour, score, notes,
     * public flag, dynamic link, alerts, follow flag. Private rows come first, then referenced
     * exams at index iConPrivateNo + x; rows from iConExamNo onwards stay null.
     */
    String[][] conexamArray;
    int iConPublicCounter, iConTextVal, iConColourVal;
    String[] conrow;
    String strConUserId;
    /**
     * userpublicExam holds (owner id, key) pairs for the current user's exams that point at other
     * users, and userprivateExam holds the current user's keys whose puid is the contact.
     * conpublicExam holds four entries per referenced exam of the contact: owner id, key, score
     * and notes, with "" for a missing score or note.
     */
    ArrayList<String> userpublicExam, conpublicExam, userprivateExam;
    /**
     * Gates getConLocalExam: it stays false while referenced exams are still loading, so no
     * half-filled row is sorted or shown.
     */
    Boolean bConExamsPublicDone;
    Button bConExamsClose, btnConFuture, btnConPast, btnConPremium;
    EditText etSearchList;
    AdView mConAdView;
    AdRequest adConRequest;
    ImageView ivConColour;
    TextView tvContactName, tvContactIcon;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.contact_exams);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        mConAdView = (AdView) findViewById(R.id.adConView);
        adConRequest = new AdRequest.Builder().build();
        mConAdView.loadAd(adConRequest);
        Bundle ContactExamsBundle = getIntent().getExtras();
        ivConColour = (ImageView) findViewById(R.id.ivConColour);
        bConExamsClose = (Button) findViewById(R.id.bnContactClose);
        btnConFuture = (Button) findViewById(R.id.bnContactFuture);
        btnConPast = (Button) findViewById(R.id.bnContactPast);
        btnConPremium = (Button) findViewById(R.id.bnContactPremium);
        tvContactName = (TextView) findViewById(R.id.tvConName);
        tvContactIcon = (TextView) findViewById(R.id.tvConIcon);
        etSearchList = (EditText) findViewById(R.id.etSearch);
        contexamsdatabase = DatabaseUtil.getDatabase();
        // "currfrag" is first set to 1 and is raised to 2 only when a contact id arrives, so
        // onResume loads data only for a screen opened with a contact.
        conexamsshpr = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        conexamsshpred = getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit();
        conexamsshpred.putInt("currfrag", 1);
        conexamsshpred.apply();
        conrecyclerView = (RecyclerView) findViewById(R.id.contact_exam_list);
        conlinearLayoutManager = new LinearLayoutManager(getApplicationContext());
        conrecyclerView.setLayoutManager(conlinearLayoutManager);
        iConFilterType = 1;
        bConExamsPublicDone = false;
        userpublicExam = new ArrayList<>();
        userprivateExam = new ArrayList<>();
        if (ContactExamsBundle.getString("contactid") != null) {
            strConId = ContactExamsBundle.getString("contactid");
            conexamsshpred.putString("contactid", strConId);
            conexamsshpred.putInt("currfrag", 2);
            conexamsshpred.apply();
            strConName = ContactExamsBundle.getString("contactname");
            if (strConName != null) {
                tvContactName.setText(strConName);
                // Guard needed because substring(0, 1) throws on an empty name.
                if (strConName.length() > 0) {
                    tvContactIcon.setText(strConName.substring(0, 1).toUpperCase());
                }
            }
            strConColor = ContactExamsBundle.getString("contactcolor");
            if (strConColor != null) {
                // getIdentifier returns 0 when no drawable has that name, so an unknown colour
                // name leaves the background as it is.
                int IColourVal = getResources().getIdentifier(strConColor, "drawable", this.getPackageName());
                if (IColourVal != 0) {
                    ivConColour.setBackgroundResource(IColourVal);
                }
            }
        }
        bConExamsClose.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        btnConFuture.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Selects the future filter, swaps the two segment drawables and text colours so
                // Future looks selected, then rebuilds the list with the current search text so
                // the filter applies without retyping.
                iConFilterType = 1;
                iConTextVal = getResources().getIdentifier("radioblackleft", "drawable", "uk.co.telrovo.examcountdown");
                btnConPast.setTextColor(Color.parseColor("#000000"));
                btnConFuture.setBackgroundResource(iConTextVal);
                iConColourVal = getResources().getIdentifier("radiowhiteright", "drawable", "uk.co.telrovo.examcountdown");
                btnConPast.setBackgroundResource(iConColourVal);
                btnConFuture.setTextColor(Color.parseColor("#FFFFFF"));
                String strSearchList = etSearchList.getText().toString().toLowerCase();
                getConLocalExam(strSearchList);
            }
        });
        btnConPast.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Mirror of the future button: selects the past filter, makes Past look selected
                // and rebuilds the list with the current search text.
                iConFilterType = 2;
                iConTextVal = getResources().getIdentifier("radiowhiteleft", "drawable", "uk.co.telrovo.examcountdown");
                btnConPast.setTextColor(Color.parseColor("#FFFFFF"));
                btnConFuture.setBackgroundResource(iConTextVal);
                iConColourVal = getResources().getIdentifier("radioblackright", "drawable", "uk.co.telrovo.examcountdown");
                btnConPast.setBackgroundResource(iConColourVal);
                btnConFuture.setTextColor(Color.parseColor("#000000"));
                String strSearchList = etSearchList.getText().toString().toLowerCase();
                getConLocalExam(strSearchList);
            }
        });
        btnConPremium.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intPremiumIntent = new Intent(ContactExams.this, PremiumReward.class);
                startActivity(intPremiumIntent);
            }
        });
    }

    private void getData() {
        // Refreshes sConDateNow before the chain starts.
        getConExamDate();
        conexamsshpr = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        sConExamsShowYear = conexamsshpr.getString("listyear", "N");
        strConExamsLType = conexamsshpr.getString("usertype", "");
        strCurrentUserId = conexamsshpr.getString("userid", "");
        // Any user type other than "free", including the empty default when none is stored, hides
        // the ad and the premium button.
        if (!strConExamsLType.equals("free")) {
            mConAdView.setVisibility(View.GONE);
            btnConPremium.setVisibility(View.GONE);
        }
        // Clears the list and shows an empty adapter until the chain reaches getConLocalExam.
        strConExamNoList = "|";
        allConExam = new ArrayList<>();
        conexamrecyclerViewAdapter = new ConExamRecyclerViewAdapter(ContactExams.this, allConExam);
        conrecyclerView.setAdapter(conexamrecyclerViewAdapter);
        // The reference is built before the removal so a listener left from an earlier onResume on
        // the same user path stops firing; otherwise each resume would add another one.
        contexamsReference = contexamsdatabase.getReference("userexams").child(strCurrentUserId);
        if (contexamsListener1 != null) {
            contexamsReference.removeEventListener(contexamsListener1);
        }
        // With no stored user id nothing is read and the list stays empty.
        if (strCurrentUserId.length() > 0) {
            iUserPrivateNo = 0;
            iUserPublicNo = 0;
            userpublicExam = new ArrayList<>();
            userprivateExam = new ArrayList<>();
            // This listener stays attached, so each change to the current user's exams reruns the
            // chain from getConPrivate.
            contexamsListener1 = new ValueEventListener() {
                public void onCancelled(DatabaseError databaseError) {
                }

                public void onDataChange(DataSnapshot dataSnapshot) {
                    String strPUserId;
                    long nodecount1 = dataSnapshot.getChildrenCount();
                    if (nodecount1 > 0) {
                        int nodeindex1 = 0;
                        for (DataSnapshot ds : dataSnapshot.getChildren()) {
                            nodeindex1++;
                            strPUserId = ds.child("puid").getValue(String.class);
                            if (strPUserId == null) {
                                strPUserId = "";
                            }
                            // A puid equal to the contact marks a followed private exam; any other
                            // non-empty puid gives an (owner, key) pair; no puid is ignored.
                            // Example: children a (puid C), b (puid D) and c (none), with contact
                            // C, give userprivateExam [a] and userpublicExam [D, b].
                            if (strPUserId.equals(strConId)) {
                                iUserPrivateNo++;
                                userprivateExam.add(ds.getKey());
                            } else if (!strPUserId.equals("")) {
                                iUserPublicNo++;
                                userpublicExam.add(ds.child("puid").getValue(String.class));
                                userpublicExam.add(ds.getKey());
                            }
                            // getConPrivate runs once, after the last child, so it sees complete
                            // lists; with no children it runs at once.
                            if (nodeindex1 == nodecount1) {
                                getConPrivate();
                            }
                        }
                    } else {
                        getConPrivate();
                    }
                }
            };
            contexamsReference.addValueEventListener(contexamsListener1);
        }
    }

    private void getConPrivate() {
        // contexamsReference now names the contact's path, and getConPublic relies on that to
        // remove listener2.
        contexamsReference = contexamsdatabase.getReference("userexams").child(strConId);
        // keepSynced keeps a local copy of the contact's exams up to date.
        contexamsReference.keepSynced(true);
        contexamsListener2 = new ValueEventListener() {
            public void onDataChange(DataSnapshot dataSnapshot) {
                long nodecount = dataSnapshot.getChildrenCount();
                int nodeindex = 0;
                // One row is allocated per child; children holding neither an icon nor a puid
                // leave unused rows at the end.
                conexamArray = new String[(int) nodecount][12];
                iConExamNo = 0;
                iConPrivateNo = 0;
                iConPublicNo = 0;
                bConExamsPublicDone = false;
                conpublicExam = new ArrayList<>();
                for (DataSnapshot ds : dataSnapshot.getChildren()) {
                    nodeindex++;
                    // A child with examicon is the contact's own exam; a child with only puid
                    // references another user's exam.
                    if ((ds.child("examicon").getValue(String.class) != null) || ds.child("puid").getValue(String.class) != null) {
                        if (ds.child("examicon").getValue(String.class) != null) {
                            // Private rows fill from index 0 in child order.
                            conrow = conexamArray[iConPrivateNo];
                            conrow[0] = ds.getKey();
                            conrow[1] = ds.child("examtitle").getValue(String.class);
                            conrow[2] = ds.child("examsubtitle").getValue(String.class);
                            conrow[3] = ds.child("examdate").getValue(String.class);
                            conrow[4] = ds.child("examicon").getValue(String.class);
                            conrow[5] = ds.child("examcolour").getValue(String.class);
                            conrow[6] = ds.child("examscore").getValue(String.class);
                            conrow[7] = ds.child("examnotes").getValue(String.class);
                            conrow[8] = "N";
                            conrow[9] = ds.child("examdynlink").getValue(String.class);
                            conrow[10] = ds.child("examalerts").getValue(String.class);
                            conrow[11] = "N";
                            // The follow flag becomes "Y" when the current user holds the same key
                            // with the contact as puid.
                            if (iUserPrivateNo > 0) {
                                for (int s = 0; s < iUserPrivateNo; s++) {
                                    String strUserExam = userprivateExam.get(s);
                                    if (strUserExam.equals(conrow[0])) {
                                        conrow[11] = "Y";
                                    }
                                }
                            }
                            iConPrivateNo++;
                            strConExamNo = conrow[0];
                            strConExamDate = conrow[3];
                            if (conrow[8] == null) {
                                conrow[8] = "";
                            }
                            if (conrow[10] == null) {
                                conrow[10] = "default";
                            }
                            // An exam without a date sorts first and is never shown.
                            if (conrow[3] == null) {
                                conrow[3] = "";
                            }
                            if (strConExamDate != null) {
                                if (strConExamNoList.contains(strConExamNo)) {
                                    strConExamNoList = "|" + strConExamNo + "|";
                                    allConExam = new ArrayList<>();
                                    iConExamNo = 1;
                                } else {
                                    strConExamNoList = strConExamNoList + strConExamNo + "|";
                                }
                                strConExamName = conrow[1];
                            }
                        } else {
                            // A referenced exam appends its four entries here; getConPublic fills
                            // its row later.
                            iConPublicNo++;
                            conpublicExam.add(ds.child("puid").getValue(String.class));
                            conpublicExam.add(ds.getKey());
                            if (ds.child("examscore").getValue(String.class) != null) {
                                conpublicExam.add(ds.child("examscore").getValue(String.class));
                            } else {
                                conpublicExam.add("");
                            }
                            if (ds.child("examnotes").getValue(String.class) != null) {
                                conpublicExam.add(ds.child("examnotes").getValue(String.class));
                            } else {
                                conpublicExam.add("");
                            }
                        }
                        // Counts the rows in use, private plus referenced, which bounds both the
                        // sort and the loop in getConLocalExam.
                        iConExamNo = iConPublicNo + iConPrivateNo;
                    }
                    // getConPublic is called only after the last child, so iConPrivateNo is final
                    // and referenced rows start right after the private ones. A contact with no
                    // children never runs the loop, so getConPublic is not reached and the list
                    // stays empty.
                    if (nodeindex == nodecount) {
                        getConPublic();
                    }
                }
            }

            public void onCancelled(DatabaseError databaseError) {
            }
        };
        contexamsReference.addValueEventListener(contexamsListener2);
    }

    private void getConPublic() {
        // Removing here, while contexamsReference still names the contact's path, makes listener2
        // act once per getConPrivate call; the loop below reassigns contexamsReference.
        if (contexamsListener2 != null) {
            contexamsReference.removeEventListener(contexamsListener2);
        }
        // Drops the listeners of an earlier run so they cannot bump the counter or write into rows
        // of an older array.
        removeConPublicListeners();
        if (iConPublicNo > 0) {
            String strPuserId, strPkey;
            iConPublicCounter = 0;
            for (int x = 0; x < iConPublicNo; x++) {
                // Entries x*4 and x*4+1 are owner and key; for example x = 1 reads entries 4 and
                // 5.
                strPuserId = conpublicExam.get(x * 4);
                strPkey = conpublicExam.get(x * 4 + 1);
                final int iRow = x;
                // With 3 private rows, x = 0 takes row 3.
                final String[] conpublicRow = conexamArray[iConPrivateNo + x];
                strConUserId = strPuserId;
                contexamsReference = contexamsdatabase.getReference("userexams").child(strPuserId).child(strPkey);
                contexamsListener3 = new ValueEventListener() {
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        // Each answer fills the row of the exam that was requested, wherever sorting
                        // has moved it, with that exam's score, notes and owner.
                        conrow = conpublicRow;
                        // When the exam is missing or has no icon, the row is blanked, and
                        // getConLocalExam drops it because of its empty key.
                        if (dataSnapshot.child("examicon").getValue(String.class) != null) {
                            conrow[0] = dataSnapshot.getKey();
                            conrow[1] = dataSnapshot.child("examtitle").getValue(String.class);
                            conrow[2] = dataSnapshot.child("examsubtitle").getValue(String.class);
                            conrow[3] = dataSnapshot.child("examdate").getValue(String.class);
                            conrow[4] = dataSnapshot.child("examicon").getValue(String.class);
                            conrow[5] = dataSnapshot.child("examcolour").getValue(String.class);
                            // Score and notes come from the contact's own reference, not from the
                            // owner's exam.
                            conrow[6] = conpublicExam.get(iRow * 4 + 2);
                            conrow[7] = conpublicExam.get(iRow * 4 + 3);
                            conrow[8] = "Y";
                            conrow[9] = dataSnapshot.child("examdynlink").getValue(String.class);
                            conrow[10] = "default";
                            conrow[11] = "N";
                            if (conrow[3] == null) {
                                conrow[3] = "";
                            }
                            // The follow flag becomes "Y" when the current user holds a pair with
                            // the same owner and key.
                            if (iUserPublicNo > 0) {
                                for (int s = 0; s < iUserPublicNo; s++) {
                                    String strPUserId = userpublicExam.get(s * 2);
                                    String strPKey = userpublicExam.get(s * 2 + 1);
                                    if (strPUserId.equals(conpublicExam.get(iRow * 4))) {
                                        if (strPKey.equals(conrow[0])) {
                                            conrow[11] = "Y";
                                        }
                                    }
                                }
                            }
                        } else {
                            conrow[0] = "";
                            conrow[1] = "";
                            conrow[2] = "";
                            conrow[3] = "";
                            conrow[4] = "";
                            conrow[5] = "";
                            conrow[6] = "";
                            conrow[7] = "";
                            conrow[8] = "";
                            conrow[9] = "";
                            conrow[10] = "";
                            conrow[11] = "";
                        }
                        // Counts callbacks, not distinct exams.
                        iConPublicCounter++;
                        // Once every exam has answered, and on each later change, rendering is
                        // allowed and the list is built with the current search text.
                        if (iConPublicCounter >= iConPublicNo) {
                            bConExamsPublicDone = true;
                            String strSearchList = etSearchList.getText().toString().toLowerCase();
                            getConLocalExam(strSearchList);
                        }
                    }

                    public void onCancelled(DatabaseError databaseError) {
                    }
                };
                contexamsReference.addValueEventListener(contexamsListener3);
                conpublicReferences.add(contexamsReference);
                conpublicListeners.add(contexamsListener3);
            }
        } else {
            // With no referenced exams, rendering is allowed right away.
            bConExamsPublicDone = true;
            String strSearchList = etSearchList.getText().toString().toLowerCase();
            getConLocalExam(strSearchList);
        }
    }

    private void getConLocalExam(String strSearchList) {
        // Refreshes the current time on each render, so the future/past split uses the current
        // minute.
        getConExamDate();
        String[] strConRow;
        Boolean bArchiveExam = false, bSearch = false;
        allConExam = new ArrayList<>();
        conexamsshpr.getInt("currfrag", 0);
        // Before everything has loaded, nothing happens and the adapter keeps its previous list.
        if (bConExamsPublicDone) {
            if (iConExamNo > 0) {
                // Sorts only the rows in use, because later rows are null. The order is plain
                // string order of the date column, which matches time order for dates written like
                // sConDateNow; empty dates sort first.
                Arrays.sort(conexamArray, 0, iConExamNo, new ContactExamsColumnComparator(3));
            }
            for (int i = 0; i < iConExamNo; i++) {
                bArchiveExam = false;
                // Future filter walks the sorted rows forwards, past filter walks them backwards
                if (iConFilterType == 1) {
                    strConRow = conexamArray[i];
                    strConExamDate = strConRow[3];
                    // Future means strictly after now; past means at or before now. An exam dated
                    // exactly the current minute counts as past. Walking backwards lists the
                    // latest past exam first.
                    if (strConExamDate.compareTo(sConDateNow) > 0) {
                        bArchiveExam = true;
                    }
                } else {
                    strConRow = conexamArray[iConExamNo - (i + 1)];
                    strConExamDate = strConRow[3];
                    if (sConDateNow.compareTo(strConExamDate) >= 0) {
                        bArchiveExam = true;
                    }
                }
                strConExamNo = strConRow[0];
                strConExamName = strConRow[1];
                strConExamTitle = strConRow[2];
                strConIconVal = strConRow[4];
                strConColVal = strConRow[5];
                strConExamScore = strConRow[6];
                strConExamNotes = strConRow[7];
                strConPubEvent = strConRow[8];
                strConDynamicLink = strConRow[9];
                strConAlert = strConRow[10];
                strConFollow = strConRow[11];
                if (strConFollow == null) {
                    strConFollow = "N";
                }
                // Matches the search text inside the lowercased name or subtitle; callers pass
                // lowercased text. An empty search lets every row pass.
                if (strSearchList.length() > 0) {
                    bSearch = false;
                    String strTempName = strConExamName.toLowerCase();
                    String strTempTitle = strConExamTitle.toLowerCase();
                    if (strTempName.contains(strSearchList)) {
                        bSearch = true;
                    } else if (strTempTitle.contains(strSearchList)) {
                        bSearch = true;
                    }
                }
                // Rows that getConPublic blanked (empty key) and rows with an empty date are
                // skipped.
                if (strConExamNo.length() > 0) {
                    if (strConExamDate.length() > 0) {
                        if (bArchiveExam && (strSearchList.length() <= 0 || bSearch == true)) {
                            allConExam.add(new Exam(strConExamNo, strConExamName, strConIconVal, strConExamDate, strConColVal, strConExamTitle, strConExamScore, sConExamsShowYear, strConExamNotes, strConPubEvent, strConDynamicLink, strConAlert, strConFollow));
                            strConExamNo = null;
                            strConExamName = null;
                            strConExamDate = null;
                            strConExamTitle = null;
                            strConIconVal = null;
                            strConColVal = null;
                            strConExamScore = null;
                            strConExamNotes = null;
                            strConPubEvent = null;
                            strConDynamicLink = null;
                            strConAlert = null;
                            strConFollow = null;
                        }
                    }
                }
            }
            // A new adapter is built on every call instead of updating the old one.
            conexamrecyclerViewAdapter = new ConExamRecyclerViewAdapter(ContactExams.this, allConExam);
            conrecyclerView.setAdapter(conexamrecyclerViewAdapter);
            conexamrecyclerViewAdapter.notifyDataSetChanged();
        }
    }

    public void addTextListener() {
        // Each change to the text reruns getConLocalExam with the lowercased text, keeping the
        // selected filter.
        etSearchList.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable editable) {
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                String strSearchText = s.toString().toLowerCase();
                getConLocalExam(strSearchText);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // The chain runs only when "currfrag" is 2, which onCreate sets when a contact id is
        // present.
        if (conexamsshpr.getInt("currfrag", 0) == 2) {
            getData();
            addTextListener();
        }
    }

    /**
     * Builds "year-MM-dd HH:mm:00" in local time, stores it in sConDateNow and returns it.
     * Calendar months start at 0, hence the +1, so month 3 becomes "03".
     */
    private String getConExamDate() {
        Calendar cal = Calendar.getInstance();
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH) + 1;
        int day = cal.get(Calendar.DATE);
        int hour = cal.get(Calendar.HOUR);
        int minute = cal.get(Calendar.MINUTE);
        int amPm = cal.get(Calendar.AM_PM);
        sConDateNow = year + "-";
        if (month > 9) {
            sConDateNow = sConDateNow + month + "-";
        } else {
            sConDateNow = sConDateNow + "0" + month + "-";
        }
        if (day > 9) {
            sConDateNow = sConDateNow + day + " ";
        } else {
            sConDateNow = sConDateNow + "0" + day + " ";
        }
        // Calendar.HOUR runs 0 to 11, so afternoon adds 12: 3:07 PM gives "15:07:00".
        if (amPm == Calendar.PM) {
            if (hour < 12) {
                hour = hour + 12;
            }
            sConDateNow = sConDateNow + hour + ":";
        } else {
            // Hour 0 in the morning is written as "00".
            if (hour == 0) {
                sConDateNow = sConDateNow + "00:";
            } else {
                if (hour < 10) {
                    sConDateNow = sConDateNow + "0" + hour + ":";
                } else {
                    sConDateNow = sConDateNow + hour + ":";
                }
            }
        }
        if (minute > 9) {
            sConDateNow = sConDateNow + minute;
        } else {
            sConDateNow = sConDateNow + "0" + minute;
        }
        sConDateNow = sConDateNow + ":00";
        return sConDateNow;
    }

    @Override
    public void onDestroy() {
        // Each listener is removed from the path it was added on. The list keeps following while
        // another screen covers it.
        super.onDestroy();
        // Fresh references are built because contexamsReference by now points at the last
        // referenced exam.
        if (contexamsListener1 != null) {
            contexamsdatabase.getReference("userexams").child(strCurrentUserId).removeEventListener(contexamsListener1);
        }
        if (contexamsListener2 != null) {
            contexamsdatabase.getReference("userexams").child(strConId).removeEventListener(contexamsListener2);
        }
        removeConPublicListeners();
    }

    /**
     * Detaches each public listener from its paired reference, then empties both lists so the next
     * run starts without them.
     */
    private void removeConPublicListeners() {
        for (int x = 0; x < conpublicListeners.size(); x++) {
            conpublicReferences.get(x).removeEventListener(conpublicListeners.get(x));
        }
        conpublicReferences.clear();
        conpublicListeners.clear();
    }
}
