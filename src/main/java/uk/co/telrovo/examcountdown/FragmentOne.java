/*
 * Shows the user's exams from the Firebase Realtime Database as a list, filtered to upcoming or
 * past. onResume calls getData, which listens on the user's userexams node and copies the user's
 * own exams into examArray rows. It also records each linked public exam. getPublic removes that
 * listener and listens on each linked exam under its owner's node, filling that exam's row. Once
 * every public lookup has answered, getLocalExam sorts the rows by date, filters them against
 * getDate's current time and rebuilds the adapter. The Future and Past buttons change only the
 * filter, and onStop detaches every listener.
 */
package uk.co.telrovo.examcountdown;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Fragment;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

public class FragmentOne extends Fragment {

    private RecyclerView recyclerView;
    private LinearLayoutManager linearLayoutManager;
    private ExamRecyclerViewAdapter examrecyclerViewAdapter;
    ArrayList<Exam> allExam;
    /**
     * Four strings per public exam, in the order owner id, exam key, score, notes, so exam n
     * starts at index n*4.
     */
    ArrayList<String> publicExam;

    Button btnFuture,btnPast,btnPremium;

    AdView mAdView;
    AdRequest adRequest;


    public static final String IMAGE_RESOURCE_ID = "iconResourceID";
    public static final String ITEM_NAME = "itemName";
    public static final String PREFS_NAME = "ExamPreferences";

    public static final int SECOND = 1000;

    private FirebaseDatabase firebasedatabase;
    private DatabaseReference databaseReference;
    private DatabaseReference databaseReference2;
    ValueEventListener mListener1;
    ValueEventListener mListener2;
    /**
     * Parallel lists kept in step by getPublic, so index i of each names one reference and the
     * listener attached to it.
     */
    ArrayList<DatabaseReference> publicReferences = new ArrayList<DatabaseReference>();
    ArrayList<ValueEventListener> mPublicListeners = new ArrayList<ValueEventListener>();

    Intent notificationIntent;
    PendingIntent pendingIntent;
    AlarmManager alarmManager;



    private SharedPreferences shpr;

    String strUserId,strLType;
    /**
     * One row per child of the user's node, eleven columns: key, title, subtitle, date, icon,
     * colour, score, notes, "Y"/"N" public flag, dynamic link, alerts.
     */
    String[][] examArray;
    String[] row;
    String strEventName,strEventDate,strColVal,strIconVal,strExamNo,strEventTitle;
    String strExamScore,sShowYear,strExamNotes,strPubEvent,strExamNoList,strDynamicLink,strAlert;
    String sAppName,sDateNow;
    Activity myActivity;
    /**
     * iFilterType is 1 for future exams and 2 for past ones; iExamNo counts filled rows, own exams
     * first (iPrivateNo) then public (iPublicNo).
     */
    int iExamNo,iTextVal,iColourVal,iFilterType,iPrivateNo,iPublicNo,iPublicCounter;
    /**
     * Gates getLocalExam until every public exam row has been filled.
     */
    Boolean bPublicDone;
    long dSecs;


    @Override
    public View onCreateView(LayoutInflater layoutinflater, ViewGroup viewgroup, Bundle bundle) {
        View layout = layoutinflater.inflate(R.layout.fragment_events, viewgroup, false);
        mAdView = (AdView)layout.findViewById(R.id.adView2);
        adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        recyclerView = (RecyclerView)layout.findViewById(R.id.exam_list);
        linearLayoutManager = new LinearLayoutManager(layout.getContext());
        recyclerView.setLayoutManager(linearLayoutManager);
        // State is reset here so that nothing is drawn before getData and getPublic have run
        // again.
        iFilterType = 1;
        iPrivateNo = 0;
        iPublicNo = 0;
        bPublicDone = false;
        firebasedatabase = DatabaseUtil.getDatabase();
        ((ExamCountdown) getActivity().getApplication()).setNumIcons(0);
        btnFuture = (Button)layout.findViewById(R.id.bnFuture);
        btnPast = (Button)layout.findViewById(R.id.bnPast);
        btnPremium = (Button)layout.findViewById(R.id.bnPremium);

        int txtAdd1 = getResources().getIdentifier("goodbye_ads", "string", "uk.co.telrovo.examcountdown");
        int txtAdd2 = getResources().getIdentifier("go_premium", "string", "uk.co.telrovo.examcountdown");
        String str1 = getResources().getString(txtAdd1);
        String str2 = getResources().getString(txtAdd2);
        int iAdd1 = str1.length();
        int iAdd2 = str2.length();
        // Colours the two strings separately and leaves the joining space unstyled; with lengths 3
        // and 2 the text is 6 characters, white over 0–3 and amber over 4–6.
        SpannableString ss1=  new SpannableString(str1+" "+str2);
        ss1.setSpan(new ForegroundColorSpan(Color.WHITE), 0, iAdd1, 0); // set color
        ss1.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.amber)), iAdd1+1,iAdd1+iAdd2+1, 0);
        btnPremium.setText(ss1, TextView.BufferType.SPANNABLE);
        // Clearing the transformation shows the labels exactly as written instead of the button's
        // default styling.
        btnFuture.setTransformationMethod(null);
        btnPast.setTransformationMethod(null);
        // Selecting Future swaps the two segment backgrounds and text colours, then rebuilds the
        // list from the rows already loaded, without a new database read.
        btnFuture.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                iFilterType = 1;
                iTextVal = getResources().getIdentifier("radioblackleft", "drawable", "uk.co.telrovo.examcountdown");
                btnPast.setTextColor(Color.parseColor("#000000"));
                btnFuture.setBackgroundResource(iTextVal);
                iColourVal = getResources().getIdentifier("radiowhiteright", "drawable", "uk.co.telrovo.examcountdown");
                btnPast.setBackgroundResource(iColourVal);
                btnFuture.setTextColor(Color.parseColor("#FFFFFF"));
                getLocalExam();
            }
        });
        // Mirror of Future: the left segment turns white and the right black, and the filter
        // becomes 2.
        btnPast.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                iFilterType = 2;
                iTextVal = getResources().getIdentifier("radiowhiteleft", "drawable", "uk.co.telrovo.examcountdown");
                btnPast.setTextColor(Color.parseColor("#FFFFFF"));
                btnFuture.setBackgroundResource(iTextVal);
                iColourVal = getResources().getIdentifier("radioblackright", "drawable", "uk.co.telrovo.examcountdown");
                btnPast.setBackgroundResource(iColourVal);
                btnFuture.setTextColor(Color.parseColor("#000000"));
                getLocalExam();
            }
        });
        btnPremium.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), PremiumReward.class);
                startActivity(intent);
            }
        });
        return layout;
    }

    /**
     * Starts a load only when the stored current-fragment value is 1; otherwise it just refreshes
     * preferences, the clock and ad visibility.
     */
    private void getData(){

        //get shared preferences
        shpr = getActivity().getSharedPreferences(PREFS_NAME,0);
        sShowYear = shpr.getString("listyear","N");

        myActivity = getActivity();
        // A fragment detached from its activity cannot read preferences or resources, so the load
        // is abandoned.
        if (myActivity == null) {return;}
        getDate();

        shpr = getActivity().getSharedPreferences(PREFS_NAME, 0);
        sShowYear = shpr.getString("listyear", "N");
        strUserId = shpr.getString("userid", "");
        strLType = shpr.getString("usertype", "");

        // Any user type other than "free", including an empty one, hides the banner ad and the
        // premium button.
        if (!strLType.equals("free")) {
            mAdView.setVisibility(View.GONE);
            btnPremium.setVisibility(View.GONE);
        }
        if (shpr.getInt("currfrag", 0) == 1) {

            // Pipe-delimited list of exam keys seen, used to notice the same exam arriving again.
            strExamNoList = "|";
            allExam = new ArrayList<Exam>();
            // An empty adapter is attached at once, so the old list is cleared while the data
            // loads.
            examrecyclerViewAdapter = new ExamRecyclerViewAdapter(getActivity(), allExam);
            recyclerView.setAdapter(examrecyclerViewAdapter);

            firebasedatabase = DatabaseUtil.getDatabase();
            databaseReference = firebasedatabase.getReference("userexams").child(strUserId);
            // Keeps a local copy of this user's node in sync so reads can be answered from the
            // cache.
            databaseReference.keepSynced(true);
            notificationIntent = new Intent(getActivity(), NotificationReceiver.class);
            pendingIntent = PendingIntent.getBroadcast(getActivity(), 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            alarmManager = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);

            mListener1 = new ValueEventListener() {

                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {

                    long numChildren = dataSnapshot.getChildrenCount();
                    // Sized by child count, so children that are neither own nor public exams
                    // leave spare rows that are blanked below.
                    examArray = new String[(int) numChildren][11];

                    iExamNo = 0;
                    iPrivateNo = 0;
                    iPublicNo = 0;
                    bPublicDone = false;
                    publicExam = new ArrayList<String>();
                    int iCount = 0;

                    for (DataSnapshot partySnapshot : dataSnapshot.getChildren()) {
                        iCount = iCount + 1;

                        // A child counts as an own exam if it has examicon, else as a public link
                        // if it has puid; a child with neither is skipped but still counted in
                        // iCount.
                        if (partySnapshot.child("examicon").getValue(String.class) != null || partySnapshot.child("puid").getValue(String.class) != null) {
                            if (partySnapshot.child("examicon").getValue(String.class) != null) {

                                // Own exams take the lowest rows in arrival order, and public rows
                                // are placed after them by getPublic.
                                row = examArray[iPrivateNo];
                                row[0] = partySnapshot.getKey();
                                row[1] = partySnapshot.child("examtitle").getValue(String.class);
                                row[2] = partySnapshot.child("examsubtitle").getValue(String.class);
                                row[3] = partySnapshot.child("examdate").getValue(String.class);
                                row[4] = partySnapshot.child("examicon").getValue(String.class);
                                row[5] = partySnapshot.child("examcolour").getValue(String.class);
                                row[6] = partySnapshot.child("examscore").getValue(String.class);
                                row[7] = partySnapshot.child("examnotes").getValue(String.class);
                                row[8] = "N";
                                row[9] = partySnapshot.child("examdynlink").getValue(String.class);
                                row[10] = partySnapshot.child("examalerts").getValue(String.class);

                                iPrivateNo++;

                                strExamNo = row[0];
                                strEventDate = row[3];
                                if (row[8] == null) {
                                    row[8] = "";
                                }
                                if (row[10] == null) {
                                    row[10] = "default";
                                }
                                // An exam without a date sorts first and is never shown.
                                if (row[3] == null) {
                                    row[3] = "";
                                }

                                if (strEventDate != null) {

                                    // A key already in the list restarts the tracking with just
                                    // that key and resets the count to 1.
                                    if (strExamNoList.contains(strExamNo)) {

                                        strExamNoList = "|" + strExamNo + "|";
                                        allExam = new ArrayList<Exam>();
                                        iExamNo = 1;
                                    } else {
                                        strExamNoList = strExamNoList + strExamNo + "|";
                                    }

                                    strEventName = row[1];
                                }
                            } else {
                                // A public link is only recorded here; its title, date and icon
                                // come from the owner's record in getPublic.
                                iPublicNo++;
                                publicExam.add(partySnapshot.child("puid").getValue(String.class));
                                publicExam.add(partySnapshot.getKey());

                                if (partySnapshot.child("examscore").getValue(String.class)!=null) {
                                    publicExam.add(partySnapshot.child("examscore").getValue(String.class));
                                }
                                else{
                                    publicExam.add("");
                                }
                                if (partySnapshot.child("examnotes").getValue(String.class)!=null) {
                                    publicExam.add(partySnapshot.child("examnotes").getValue(String.class));
                                }
                                else{
                                    publicExam.add("");
                                }
                            }
                            // Updated after every kept child, so by the last child it equals own
                            // plus public exams.
                            iExamNo = iPublicNo + iPrivateNo;

                            myActivity = getActivity();
                            if (myActivity != null) {
                                ((ExamCountdown) getActivity().getApplication()).setNumIcons(1);
                            }
                        }
                        if (iCount == numChildren) {
                            // Spare rows get an empty key, so getLocalExam skips them, and "X" as
                            // their date, which as a string is greater than any date starting with
                            // a digit.
                            for (int i = iExamNo; i < numChildren; i++) {
                                row = examArray[i];
                                row[0] = "";
                                row[3] = "X";
                            }
                            getPublic();
                        }
                    }
                    // With no children the loop never runs, so the empty list is built here.
                    if (numChildren == 0) {
                        getPublic();
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                }
            };
            databaseReference.addValueEventListener(mListener1);
        }
    }

    /**
     * Rebuilds the adapter from examArray for the current filter; relies on getData having set
     * shpr, since both buttons call it directly.
     */
    private void getLocalExam(){


        getDate();
        Boolean bAdd;
        bAdd = false;

        allExam = new ArrayList<Exam>();
        ArrayList<ExamEvent> listEvents = new ArrayList<ExamEvent>();
        int iVal = shpr.getInt("currfrag",0);

        // Nothing is drawn until getPublic reports all rows filled and the list fragment is the
        // current one.
        if (bPublicDone && iVal==1) {

            if (iExamNo > 0) {
                // Sorts every row of examArray, spare ones too, by the date column,
                // ColumnComparator's index 3.
                Arrays.sort(examArray, new ColumnComparator(3));
            }
            for (int i=0;i<iExamNo;i++) {
                bAdd = false;
                String[] row;
                // Future walks rows from the start and keeps dates strictly after now; dates and
                // sDateNow share the "yyyy-MM-dd HH:mm:ss" form, so string order is time order.
                if (iFilterType == 1) {
                    row = examArray[i];
                    strEventDate = row[3];
                    if (strEventDate.compareTo(sDateNow) > 0) {
                        bAdd = true;
                    }
                }
                else {
                    // Past walks the first iExamNo rows from the last back to the first, so the
                    // latest past exam comes first, and keeps dates at or before now.
                    row = examArray[iExamNo-(i+1)];
                    strEventDate = row[3];
                    if (sDateNow.compareTo(strEventDate) >= 0) {
                        bAdd = true;
                    }
                }
                strExamNo = row[0];
                strEventName = row[1];
                strEventTitle = row[2];
                strIconVal = row[4];
                strColVal=row[5];
                strExamScore=row[6];
                strExamNotes=row[7];
                strPubEvent=row[8];
                strDynamicLink=row[9];
                strAlert=row[10];

                // Blank keys (spare or unresolved public rows) and blank dates are skipped.
                if (strExamNo.length() > 0) {
                    if (strEventDate.length() > 0) {

                        if (bAdd) {
                            allExam.add(new Exam(strExamNo, strEventName, strIconVal, strEventDate, strColVal, strEventTitle, strExamScore, sShowYear,strExamNotes,strPubEvent,strDynamicLink,strAlert,""));
                            listEvents.add(new ExamEvent(strExamNo, strEventName, strEventDate, strColVal, strIconVal));
                            // Cleared so that no value from this row carries into the next one.
                            strExamNo = null;
                            strEventName = null;
                            strEventDate = null;
                            strEventTitle = null;
                            strIconVal = null;
                            strColVal = null;
                            strExamScore = null;
                            strExamNotes = null;
                            strPubEvent = null;
                            strDynamicLink = null;
                            strAlert = null;
                        }
                    }
                }
            }
            // A new adapter is built on each call, so the list always matches the current filter.
            examrecyclerViewAdapter = new ExamRecyclerViewAdapter(getActivity(), allExam);
            recyclerView.setAdapter(examrecyclerViewAdapter);
            // The home-screen widget counts down to the future exams, soonest first.
            if (iFilterType == 1) shpr.edit().putString("dataEvents", new Gson().toJson(listEvents)).apply();
        }

    }

    /**
     * Builds "yyyy-MM-dd HH:mm:00" for the current local time, zero-padded so it compares as a
     * string with stored exam dates; it is stored in sDateNow and also returned.
     */
    private String getDate() {
        Calendar c = Calendar.getInstance();


        int iYear = c.get(Calendar.YEAR);
        int iMon = c.get(Calendar.MONTH) + 1;
        int iDay = c.get(Calendar.DAY_OF_MONTH);
        int iHour = c.get(Calendar.HOUR);
        int iMin = c.get(Calendar.MINUTE);
        int iAMPM = c.get(Calendar.AM_PM);


        sDateNow = iYear + "-";

        if (iMon > 9) {
            sDateNow = sDateNow + iMon + "-";
        } else {
            sDateNow = sDateNow + "0" + iMon + "-";
        }
        if (iDay > 9) {
            sDateNow = sDateNow + iDay + " ";
        } else {
            sDateNow = sDateNow + "0" + iDay + " ";
        }

        // Calendar.HOUR runs 0–11, so afternoon adds 12: 3:07 PM gives iHour 3, AM_PM 1, and
        // "15:07".
        if (iAMPM == 1) {
            if (iHour < 12) {
                iHour = iHour + 12;
            }
            sDateNow = sDateNow + iHour + ":";
        } else {
            // Morning hours are padded to two digits, so hour 0 gives "00" and hour 7 gives "07".
            if (iHour == 0) {
                sDateNow = sDateNow + "00:";
            } else if (iHour < 10) {
                sDateNow = sDateNow + "0" + iHour + ":";
            } else {
                sDateNow = sDateNow + iHour + ":";
            }
        }

        if (iMin > 9) {
            sDateNow = sDateNow + iMin;
        } else {
            sDateNow = sDateNow + "0" + iMin;
        }

        // Seconds are always written as 00.
        sDateNow = sDateNow + ":00";

        return sDateNow;

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume reloads from the database, because onStop detached every listener.
        getData();
    }


    /**
     * Called once the user's node has been read; the list is drawn only after every public exam
     * has answered.
     */
    private void getPublic(){

        // The user's node is read only once per resume, since a second answer would reset rows
        // that public callbacks are still filling.
        if(mListener1!=null){
            databaseReference.removeEventListener(mListener1);
        }
        // Listeners from an earlier pass are removed so that none writes into the newly built
        // rows.
        removePublicListeners();

        if(iPublicNo>0) {
            iPublicCounter = 0;
            for(int iRec=0;iRec<iPublicNo;iRec++) {
                String strPubUserId = publicExam.get(iRec * 4);
                String strPubExamNo = publicExam.get((iRec * 4) + 1);
                final int iRow = iRec;
                // The row is captured now, so a callback still fills it after sorting has
                // reordered examArray.
                final String[] publicRow = examArray[iPrivateNo+iRec];

                databaseReference2 = firebasedatabase.getReference("userexams").child(strPubUserId).child(strPubExamNo);
                mListener2 = new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot partySnapshot2) {

                        // Each answer fills the row of the exam that was requested, wherever sorting
                        // has moved it, with that exam's score and notes.
                        row = publicRow;

                        if (partySnapshot2.child("examicon").getValue(String.class)!=null) {
                            row[0] = partySnapshot2.getKey();
                            row[1] = partySnapshot2.child("examtitle").getValue(String.class);
                            row[2] = partySnapshot2.child("examsubtitle").getValue(String.class);
                            row[3] = partySnapshot2.child("examdate").getValue(String.class);
                            row[4] = partySnapshot2.child("examicon").getValue(String.class);
                            row[5] = partySnapshot2.child("examcolour").getValue(String.class);
                            // Score and notes come from the user's own link record, not from the
                            // owner's exam.
                            row[6] = publicExam.get((iRow * 4) + 2);
                            row[7] = publicExam.get((iRow * 4) + 3);
                            row[8] = "Y";
                            row[9] = partySnapshot2.child("examdynlink").getValue(String.class);
                            row[10] = "default";
                            if (row[3] == null) {
                                row[3] = "";
                            }
                        }
                        else{
                            // A linked exam with no icon, or one that no longer exists, is blanked
                            // so getLocalExam skips it.
                            row[0]="";
                            row[1]="";
                            row[2]="";
                            row[3]="";
                            row[4]="";
                            row[5]="";
                            row[6]="";
                            row[7]="";
                            row[8]="";
                            row[9]="";
                            row[10]="";
                        }

                        iPublicCounter++;
                        // The list is built once every public exam has answered, then on each later
                        // change.
                        if(iPublicCounter>=iPublicNo) {
                            bPublicDone = true;
                            getLocalExam();
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                    }
                };
                // Registered along with its reference so that removePublicListeners can detach it.
                databaseReference2.addValueEventListener(mListener2);
                publicReferences.add(databaseReference2);
                mPublicListeners.add(mListener2);
            }
        }
        else{
            // With no public links there is nothing to wait for, so the list is drawn at once.
            bPublicDone = true;
            getLocalExam();
        }
    }

    public void onDestroyView() {
        super.onDestroyView();
        // Releases the adapter so that it no longer keeps this view's list.
        recyclerView.setAdapter(null);
    }

    @Override
    public void onStop() {
        super.onStop();


        // Detaching here means no callback reaches the fragment while it is stopped; onResume
        // attaches new listeners.
        if(mListener1!=null){
            databaseReference.removeEventListener(mListener1);
        }
        removePublicListeners();

    }

    /**
     * Relies on both lists having equal length and matching order; both are emptied afterwards so
     * later passes start fresh.
     */
    private void removePublicListeners() {
        for (int iCount = 0; iCount < mPublicListeners.size(); iCount++) {
            publicReferences.get(iCount).removeEventListener(mPublicListeners.get(iCount));
        }
        publicReferences.clear();
        mPublicListeners.clear();
    }

}
