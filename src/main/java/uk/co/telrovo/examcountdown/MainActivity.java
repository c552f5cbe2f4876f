/*
 * Runs the app's main screen: a navigation drawer whose rows depend on the stored account type and
 * follow state, a content frame that shows the exam list fragment, and handling of incoming
 * Firebase dynamic links. Most state lives in the "ExamPreferences" shared preferences and is
 * re-read in onCreate, onResume and on each drawer selection, so changes made by other activities
 * show up. PopulateDrawer builds the rows and must run before SelectItem, which maps a tapped row
 * to a fixed layout index and then starts an activity, fires an external intent or swaps in a
 * fragment. On resume, checkDynamicLink reads any pending link, looks the shared exam or user up
 * in the database once, stores a message in preferences and opens DynamicLink.
 */
package uk.co.telrovo.examcountdown;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;

import java.util.ArrayList;
import java.util.List;

/**
 * Extends the platform Activity, so it uses the platform getActionBar and getFragmentManager
 * rather than support-library versions.
 */
public class MainActivity extends Activity {

    /**
     * The drawer layout, its list and the toggle wired to the action bar home button; all three
     * are set up in onCreate through PopulateDrawer.
     */
    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;
    private ActionBarDrawerToggle mDrawerToggle;

    private CharSequence mDrawerTitle;
    private String mTitle;
    private TextView mTextTitle;

    /**
     * Rows currently shown in the drawer, rebuilt by each PopulateDrawer call; SelectItem reads
     * row name and icon from it by raw list position.
     */
    List<DrawerItem> dataList;
    CustomDrawerAdapter adapter;

    Resources resources;
    String sLogType;

    /**
     * Name of the shared preferences file that every read and write in this activity uses.
     */
    public static final String PREFS_NAME = "ExamPreferences";
    String sEmailAddr, sSignUp, sCurrUser, sShareName, sShareText;
    /**
     * True only when diaguser, userid and usertype are all non-empty in preferences.
     */
    Boolean bLogin;
    private SharedPreferences uses;
    private SharedPreferences.Editor speditor;
    /**
     * iFollowing mirrors the "followuser" preference, where 1 adds a "following" row to the
     * drawer; the other ints hold resource ids looked up in PopulateDrawer.
     */
    int iCurrFrag, iFollowing, iAppName, iMyExams, iSettings;

    /**
     * Database handle, reference and listener for the single lookup a dynamic link triggers;
     * onStop detaches the listener.
     */
    FirebaseDatabase databaseMA;
    DatabaseReference dbReferenceMA;
    ValueEventListener mainListener;

    /**
     * Log tag used only when reading a dynamic link fails.
     */
    private static final String TAG = "DynamicLink";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_main);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Clears the action bar background and swaps in a custom title layout, whose
        // action_bar_title view PopulateDrawer centres.
        getActionBar().setBackgroundDrawable(new ColorDrawable(0));
        getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getActionBar().setCustomView(R.layout.customtitlebar);

        databaseMA = DatabaseUtil.getDatabase();

        uses = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Editor on the same preferences file; every write here uses apply, which commits in the
        // background.
        speditor = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        sLogType = uses.getString("usertype", "");
        String sDiagUser = uses.getString("diaguser", "");
        sCurrUser = uses.getString("userid", "");
        sSignUp = uses.getString("signedup", "");
        sEmailAddr = uses.getString("email", "");
        iFollowing = uses.getInt("followuser", 0);
        // A missing "signedup" value is treated as "no".
        if (sSignUp.equals("")) sSignUp = "no";
        // On first run the account type defaults to "free" and is saved, so the drawer builds the
        // free layout.
        if (sLogType.equals("")) {
            sLogType = "free";
            speditor.putString("usertype", sLogType);
            speditor.apply();
        }
        if (sDiagUser.equals("") || sCurrUser.equals("") || sLogType.equals("")) bLogin = false;
        else bLogin = true;

        // Must come before the click listener is set, because PopulateDrawer is what finds
        // mDrawerList and mDrawerLayout.
        PopulateDrawer();
        mDrawerList.setOnItemClickListener(new DrawerItemClickListener());
        getActionBar().setDisplayHomeAsUpEnabled(true);
        // Opening or closing the drawer invalidates the options menu so it is rebuilt for the new
        // state.
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.string.drawer_open, R.string.drawer_close) {
            public void onDrawerClosed(View view) {
                invalidateOptionsMenu();
            }

            public void onDrawerOpened(View drawerView) {
                invalidateOptionsMenu();
            }
        };
        mDrawerLayout.addDrawerListener(mDrawerToggle);
        // Runs only on a fresh start; after recreation the fragment manager restores the previous
        // fragment itself.
        if (savedInstanceState == null) {
            // A premium user with no email lands on the login row: with iFollowing 0, position 2
            // maps to layout 3, and with iFollowing 1, position 3 stays 3; case 3 then opens
            // CreateLogin because the email is empty.
            if (sLogType.equals("premium") && sEmailAddr.length() == 0) SelectItem(2 + iFollowing);
            else SelectItem(5);
        }
        // This local int hides the preferences field, so the next lines must go through this.uses.
        int uses = this.uses.getInt("uses", 0);
        int rated = this.uses.getInt("rated", 0);
        // Shows the rating screen at 5, 10 or 15 uses while "rated" is 0; storing uses+1 moves the
        // count off the threshold so the next start with that value does not prompt again.
        if ((uses == 5 || uses == 10 || uses == 15) && rated == 0) {
            speditor.putInt("uses", uses+1);
            speditor.apply();
            Intent intent = new Intent(this, Rate.class);
            startActivity(intent);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    public void PopulateDrawer() {

        // Re-reads follow state, account type and email, since other activities may have changed
        // them since the last build.
        iFollowing = uses.getInt("followuser", 0);
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerList = (ListView) findViewById(R.id.left_drawer);
        mTextTitle = (TextView) findViewById(R.id.action_bar_title);
        mTextTitle.setGravity(Gravity.CENTER);
        resources = this.getResources();
        dataList = new ArrayList<>();
        uses = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        sLogType = uses.getString("usertype", "");
        String sEmailAddr = uses.getString("email", "");

        // Each label is found by resource name within the app's package and read with getString
        // when its row is added.
        iAppName = resources.getIdentifier("app_name", "string","uk.co.telrovo.examcountdown");
        int iSignUp = resources.getIdentifier("premium_sign_in", "string", "uk.co.telrovo.examcountdown");
        int iCreate = resources.getIdentifier("sign_create", "string", "uk.co.telrovo.examcountdown");
        int iFreeUser = resources.getIdentifier("free_user", "string","uk.co.telrovo.examcountdown");
        int iSwitch = resources.getIdentifier("switch_user", "string","uk.co.telrovo.examcountdown");
        iMyExams = resources.getIdentifier("my_exams", "string","uk.co.telrovo.examcountdown");
        int iPremium = resources.getIdentifier("go_premium", "string", "uk.co.telrovo.examcountdown");
        int iRateUs = resources.getIdentifier("rate_us", "string","uk.co.telrovo.examcountdown");
        int iLikeUs = resources.getIdentifier("like_us", "string","uk.co.telrovo.examcountdown");
        int iFollowUs = resources.getIdentifier("follow_us", "string","uk.co.telrovo.examcountdown");
        int iTellFriend = resources.getIdentifier("tell_friend", "string","uk.co.telrovo.examcountdown");
        int iMoreApps = resources.getIdentifier("more_apps", "string","uk.co.telrovo.examcountdown");
        iSettings = resources.getIdentifier("settings", "string", "uk.co.telrovo.examcountdown");
        int iHelpUs = resources.getIdentifier("help_support", "string","uk.co.telrovo.examcountdown");
        int iDiagnostic = resources.getIdentifier("diagnostic", "string","uk.co.telrovo.examcountdown");
        int iFollowingText = resources.getIdentifier("following", "string","uk.co.telrovo.examcountdown");
        resources.getIdentifier("followers", "string","uk.co.telrovo.examcountdown");

        // Single-letter following flag placed in every row label after the account letter.
        String sFollowing = "N";
        if (iFollowing == 1) sFollowing = "Y";

        // Row order here must match the case numbers in SelectItem; a free user who follows gets 0
        // name, 1 free user, 2 following, 3 sign in, 4 line, 5 my exams, 6 line, 7 go premium, 8
        // to 14 rate through help, 15 line, 16 company and version, 17 diagnostic.
        if (sLogType.equals("free")) {
            dataList.add(new DrawerItem("f"+sFollowing+"_"+resources.getString(iAppName), R.drawable.exams));
            dataList.add(new DrawerItem("f"+sFollowing+"_"+resources.getString(iFreeUser), R.drawable.exams));
            if (iFollowing == 1) dataList.add(new DrawerItem("f"+sFollowing+"_"+resources.getString(iFollowingText), R.drawable.exams));
            dataList.add(new DrawerItem("f"+sFollowing+"_"+resources.getString(iSignUp), R.drawable.login));
            dataList.add(new DrawerItem("f"+sFollowing+"_line", R.drawable.exams));
            dataList.add(new DrawerItem("f"+sFollowing+"_"+resources.getString(iMyExams), R.drawable.exams));
            dataList.add(new DrawerItem("f"+sFollowing+"_line", R.drawable.exams));
            dataList.add(new DrawerItem("f"+sFollowing+"_"+resources.getString(iPremium), R.drawable.premium));
            dataList.add(new DrawerItem("f"+sFollowing+"_"+resources.getString(iRateUs), R.drawable.rate));
            dataList.add(new DrawerItem("f"+sFollowing+"_"+resources.getString(iLikeUs), R.drawable.like));
            dataList.add(new DrawerItem("f"+sFollowing+"_"+resources.getString(iFollowUs), R.drawable.follow));
            dataList.add(new DrawerItem("f"+sFollowing+"_"+resources.getString(iTellFriend), R.drawable.tellfriend));
            dataList.add(new DrawerItem("f"+sFollowing+"_"+resources.getString(iMoreApps), R.drawable.moreapps));
            dataList.add(new DrawerItem("f"+sFollowing+"_"+resources.getString(iSettings), R.drawable.settings));
            dataList.add(new DrawerItem("f"+sFollowing+"_"+resources.getString(iHelpUs), R.drawable.help));
            dataList.add(new DrawerItem("f"+sFollowing+"_line", R.drawable.exams));
            dataList.add(new DrawerItem("f"+sFollowing+"_EXAMPLE SOFTWARE LTD|V2.06", R.drawable.exams));
            dataList.add(new DrawerItem("f"+sFollowing+"_"+resources.getString(iDiagnostic), R.drawable.exams));
        } else {
            dataList.add(new DrawerItem("p"+sFollowing+"_"+resources.getString(iAppName), R.drawable.exams));
            dataList.add(new DrawerItem("p"+sFollowing+"_"+sEmailAddr, R.drawable.exams));
            if (iFollowing == 1) dataList.add(new DrawerItem("f"+sFollowing+"_"+resources.getString(iFollowingText), R.drawable.exams));
            if (sEmailAddr.length() == 0) dataList.add(new DrawerItem("p"+sFollowing+"_"+resources.getString(iCreate), R.drawable.login));
            else dataList.add(new DrawerItem("p"+sFollowing+"_"+resources.getString(iSwitch), R.drawable.login));
            dataList.add(new DrawerItem("p"+sFollowing+"_line", R.drawable.exams));
            dataList.add(new DrawerItem("p"+sFollowing+"_"+resources.getString(iMyExams), R.drawable.exams));
            dataList.add(new DrawerItem("p"+sFollowing+"_line", R.drawable.exams));
            dataList.add(new DrawerItem("p"+sFollowing+"_"+resources.getString(iRateUs), R.drawable.rate));
            dataList.add(new DrawerItem("p"+sFollowing+"_"+resources.getString(iLikeUs), R.drawable.like));
            dataList.add(new DrawerItem("p"+sFollowing+"_"+resources.getString(iFollowUs), R.drawable.follow));
            dataList.add(new DrawerItem("p"+sFollowing+"_"+resources.getString(iTellFriend), R.drawable.tellfriend));
            dataList.add(new DrawerItem("p"+sFollowing+"_"+resources.getString(iMoreApps), R.drawable.moreapps));
            dataList.add(new DrawerItem("p"+sFollowing+"_"+resources.getString(iSettings), R.drawable.settings));
            dataList.add(new DrawerItem("p"+sFollowing+"_"+resources.getString(iHelpUs), R.drawable.help));
            dataList.add(new DrawerItem("p"+sFollowing+"_line", R.drawable.exams));
            dataList.add(new DrawerItem("p"+sFollowing+"_EXAMPLE SOFTWARE LTD|V2.06", R.drawable.exams));
            dataList.add(new DrawerItem("p"+sFollowing+"_"+resources.getString(iDiagnostic), R.drawable.exams));
        }

        // A new adapter over the fresh list replaces the previous one on each call.
        adapter = new CustomDrawerAdapter(this, R.layout.drawer_list_item, dataList);
        mDrawerList.setAdapter(adapter);
    }

    /**
     * Handles a drawer selection by list position; rows are translated to the full
     * free-and-following layout first, so one switch serves every drawer variant.
     */
    public void SelectItem(int possition) {

        Fragment fragment = null;
        Bundle args = new Bundle();
        boolean bFound = false;
        // items that neither open anything nor close the drawer
        boolean bIgnore = false;
        int iNewPos = possition;

        sLogType = uses.getString("usertype", "");
        sSignUp = uses.getString("signedup", "");
        iFollowing = uses.getInt("followuser", 0);
        // map the list position onto the full drawer layout (following row, premium row)
        if (iFollowing == 0) if (possition>1) iNewPos = possition+1;
        // Example: a premium user not following taps position 6 (rate us); 6>1 gives 7, then 7>6
        // gives 8, the rate-us case. A free user not following who taps 4 gets 5, my exams.
        if (sLogType.equals("premium")) if (iNewPos>6) iNewPos = iNewPos+1;

        switch (iNewPos) {

            case 0:         // app name
            case 1:         // user
            case 4:         // dividing line
            case 6:         // dividing line
            case 15:        // dividing line
            case 16:        // company and version
                bIgnore = true;
                break;
            case 2:         // contacts
                Intent cIntent = new Intent(this, Contacts.class);
                startActivity(cIntent);
                bFound = true;
                break;
            case 3:         // sign in
                Intent sIntent = new Intent(this, SignIn.class);
                sLogType = uses.getString("usertype", "");
                sEmailAddr = uses.getString("email", "");
                // A premium account with no email goes to account creation instead of sign-in.
                if (sLogType.equals("premium") && sEmailAddr.length() == 0) sIntent = new Intent(this, CreateLogin.class);
                startActivity(sIntent);
                bFound = true;
                break;
            // The only case that builds a fragment; it records "currfrag" as 1 and takes its label
            // and icon from the tapped row, so it indexes dataList by the raw position, not the
            // mapped one.
            case 5:         // My exams
                fragment = new FragmentOne();
                args.putString("itemName", dataList.get(possition).getItemName());
                args.putInt("iconResourceID", dataList.get(possition).getImgResID());
                speditor.putInt("currfrag", 1);
                speditor.apply();
                break;
            case 7:         // Go premium
                Intent pIntent = new Intent(this, PremiumReward.class);
                startActivity(pIntent);
                bFound = true;
                break;
            case 8:         // Rate us
                // Marking "rated" as 1 stops the startup rating prompt in onCreate.
                speditor.putInt("rated", 1);
                speditor.apply();
                Intent rIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=uk.co.telrovo.examcountdown"));
                startActivity(rIntent);
                bFound = true;
                break;
            case 9:         // Like us
                Intent uIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.facebook.com/exampleapp"));
                startActivity(uIntent);
                bFound = true;
                break;
            case 10:         // Follow us
                Intent fIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.twitter.com/exampleapp"));
                startActivity(fIntent);
                bFound = true;
                break;
            case 11:        // Tell a friend
                // Shares a localized message plus a link as plain text through ACTION_SEND.
                int iTellText = resources.getIdentifier("tell_text", "string", "uk.co.telrovo.examcountdown");
                String tellText = resources.getString(iTellText);
                Intent tIntent = new Intent();
                tIntent.setAction(Intent.ACTION_SEND);
                tIntent.putExtra(Intent.EXTRA_TEXT, tellText+"\nhttps://share.example/ec");
                tIntent.setType("text/plain");
                startActivity(tIntent);
                bFound = true;
                break;
            case 12:         // More apps
                Intent mIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/developer?id=EXAMPLE+SOFTWARE+LTD"));
                startActivity(mIntent);
                bFound = true;
                break;
            case 13:         // Settings
                Intent stIntent = new Intent(this, Settings.class);
                startActivity(stIntent);
                bFound = true;
                break;
            case 14:         // help & support
                Intent hIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://support.example/hc/en-us/requests/new?mobile_site=true"));
                startActivity(hIntent);
                bFound = true;
                break;
            case 17:        // Diagnostic
                // Sends the app name, OS, version, diagnostic user id and account type as
                // CRLF-separated plain text, then records "currfrag" as 2.
                this.uses = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
                String sDiagUser = this.uses.getString("diaguser", "");
                String Os = this.uses.getString("os", "");
                String sVers = this.uses.getString("version", "");
                sLogType = this.uses.getString("usertype", "");
                String sEmail = resources.getString(iAppName) + "\r\n" + Os + "\r\n" + sVers + "\r\n" + sDiagUser + "\r\n" + sLogType +"\r\n";
                Intent eIntent = new Intent();
                eIntent.setAction(Intent.ACTION_SEND);
                eIntent.putExtra(Intent.EXTRA_TEXT, sEmail);
                eIntent.setType("text/plain");
                startActivity(eIntent);
                speditor.putInt("currfrag", 2);
                speditor.apply();
                bFound = true;
                break;
        }
        // The fragment is swapped in only when a fragment case ran; activity launches set bFound
        // and skip this.
        if (bFound == false && bIgnore == false) {
            fragment.setArguments(args);
            FragmentManager frgManager = getFragmentManager();
            frgManager.beginTransaction().replace(R.id.content_frame, fragment)
                    .commit();
        }
        // Ignored rows such as dividers and the header leave the drawer open; every other
        // selection closes it.
        if (bIgnore == false) mDrawerLayout.closeDrawer(mDrawerList);
    }

    /**
     * Rebuilds the drawer on every resume so account or follow changes made elsewhere appear, then
     * selects position 4 and checks for a dynamic link.
     */
    public void onResume() {
        super.onResume();
        PopulateDrawer();
        // Position 4 maps to layout 5 (my exams) when not following; when following it is layout
        // 4, a divider, and nothing changes.
        SelectItem(4);
        checkDynamicLink();  // firebase dynamic link
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Syncs the drawer indicator with the drawer's restored open or closed state once the
        // activity is set up.
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Passes configuration changes to the toggle so its indicator stays in step.
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    private class DrawerItemClickListener implements ListView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView parent, View view, int position, long id) {
            // Forwards the tapped list position to SelectItem, which does the layout mapping.
            SelectItem(position);
        }
    }

    /**
     * Overridden with an empty body, so the back key never leaves this screen.
     */
    public void onBackPressed() {
        //nothing
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Lets the toggle consume the home button first so it opens or closes the drawer.
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        // The add-exam menu item is matched by its title text; the application-level exam fields
        // are reset to defaults (id "0", empty text, default alerts) so AddExam starts a new exam.
        if (item.getTitle().toString().equals("AddEvent")) {
            speditor.putInt("currfrag", 0);
            speditor.apply();
            ((ExamCountdown) this.getApplication()).setExamId("0");
            ((ExamCountdown) this.getApplication()).setIcon("f_gen_1");
            ((ExamCountdown) this.getApplication()).setColour(1);
            ((ExamCountdown) this.getApplication()).setDate("");
            ((ExamCountdown) this.getApplication()).setName("");
            ((ExamCountdown) this.getApplication()).setSubName("");
            ((ExamCountdown) this.getApplication()).setExamScore("");
            ((ExamCountdown) this.getApplication()).setNote("");
            ((ExamCountdown) this.getApplication()).setExamDynLink("");
            ((ExamCountdown) this.getApplication()).setExamScore("");
            ((ExamCountdown) this.getApplication()).setAlerts("default");
            Intent eIntent = new Intent(this, AddExam.class);
            startActivity(eIntent);
            return true;
        }
        // Any other menu item is left unhandled.
        return false;
    }

    //method fired when user clicks on link to share an exam or user
    //looks up the exam or user in the db to build the link message
    public void checkDynamicLink() {

        // Clears the "dynlink" flag in preferences at the start of every check.
        speditor.putInt("dynlink", 0);
        speditor.apply();
        // Reads any pending dynamic link from the current intent asynchronously; the listeners are
        // tied to this activity, so they are dropped when it stops.
        FirebaseDynamicLinks.getInstance()
                .getDynamicLink(getIntent())
                .addOnSuccessListener(this, new OnSuccessListener<PendingDynamicLinkData>() {
                    @Override
                    public void onSuccess(PendingDynamicLinkData pendingDynamicLinkData) {

                        // A null result means the intent carried no dynamic link, so nothing
                        // happens.
                        if (pendingDynamicLinkData != null) {

                            Uri deepLink = pendingDynamicLinkData.getLink();
                            // Taken once, so the resume after DynamicLink closes finds no link.
                            getIntent().setData(null);
                            // Only a link with a query string is handled; puid and peid are pulled
                            // from it, and either may come back empty.
                            if (deepLink.getQuery() != null) {
                                String sValue = deepLink.getQuery();
                                String sUserId = getLinkData(sValue, "puid");
                                String sExamId = getLinkData(sValue,"peid");
                                int iPost = getResources().getIdentifier("user_post", "string", "uk.co.telrovo.examcountdown");
                                String sPost = getResources().getString(iPost);
                                // A link to the current user's own content only stores the
                                // user_post message; no lookup runs and DynamicLink is not opened.
                                if (sCurrUser.equals(sUserId)) {
                                    speditor.putString("linkmessage", sPost);
                                    speditor.apply();
                                } else {
                                    if (sUserId.length() > 0 && sExamId.length() > 0) {
                                        // both are present
                                        speditor.putString("linkuserid", sUserId);
                                        speditor.putString("linkexamid", sExamId);
                                        speditor.apply();

                                        int iAdd = getResources().getIdentifier("countdown_add", "string", "uk.co.telrovo.examcountdown");
                                        sShareText = getResources().getString(iAdd);
                                        // Reads the exam once from the path userexams/<user
                                        // id>/<exam id>.
                                        dbReferenceMA = databaseMA.getReference("userexams/"+sUserId+"/"+sExamId);
                                        mainListener = new ValueEventListener() {
                                            @Override
                                            public void onDataChange(DataSnapshot dataSnapshot) {

                                                // Counts the exam's children; each pass reads the
                                                // same examtitle from the parent snapshot, so the
                                                // loop only decides whether the exam exists.
                                                int i = 0;
                                                for (DataSnapshot myDataSnapshot : dataSnapshot.getChildren()) {
                                                    sShareName = dataSnapshot.child("examtitle").getValue(String.class);
                                                    i++;
                                                }
                                                // For an existing exam titled "Maths", the message
                                                // is "Maths" followed by a space and the
                                                // countdown_add text; with no children the
                                                // deleted_exam text is used.
                                                if (i > 0) sShareName = sShareName + " " + sShareText;
                                                else {
                                                    int iDeleted = getResources().getIdentifier("deleted_exam", "string", "uk.co.telrovo.examcountdown");
                                                    sShareName = getResources().getString(iDeleted);
                                                }
                                                speditor.putString("linkmessage", sShareName);
                                                speditor.apply();
                                                Intent intent = new Intent(MainActivity.this, DynamicLink.class);
                                                startActivity(intent);
                                            }

                                            // On a cancelled read no message is stored and
                                            // DynamicLink is not opened.
                                            @Override
                                            public void onCancelled(DatabaseError databaseError) {
                                            }
                                        };
                                        // A single-value listener fires once and is then removed
                                        // by the database client.
                                        dbReferenceMA.addListenerForSingleValueEvent(mainListener);
                                    } else {
                                        // With only a user id, the link follows that user; a link
                                        // with only an exam id does nothing.
                                        if (sUserId.length() > 0) {
                                            // only user is present
                                            speditor.putString("linkuserid", sUserId);
                                            speditor.putString("linkexamid", "");
                                            speditor.apply();

                                            int iUser = getResources().getIdentifier("now_following", "string", "uk.co.telrovo.examcountdown");
                                            sShareText = getResources().getString(iUser);
                                            // Reads the user's profile once from userprofile/<user
                                            // id>.
                                            dbReferenceMA = databaseMA.getReference("userprofile/" + sUserId);
                                            mainListener = new ValueEventListener() {
                                                @Override
                                                public void onDataChange(DataSnapshot dataSnapshot) {
                                                    int i = 0;
                                                    for (DataSnapshot myDataSnapshot : dataSnapshot.getChildren()) {
                                                        sShareName = dataSnapshot.child("username").getValue(String.class);
                                                        i++;
                                                    }
                                                    // For an existing profile the message is the
                                                    // now_following text, a space, then the username;
                                                    // with no children the deleted_user text is used.
                                                    if (i > 0) sShareText = sShareText + " " + sShareName;
                                                    else {
                                                        int iDeleted = getResources().getIdentifier("deleted_user", "string", "uk.co.telrovo.examcountdown");
                                                        sShareText = getResources().getString(iDeleted);
                                                    }
                                                    speditor.putString("linkmessage", sShareText);
                                                    speditor.apply();
                                                    Intent intent = new Intent(MainActivity.this, DynamicLink.class);
                                                    startActivity(intent);
                                                }

                                                // On a cancelled read no message is stored and
                                                // DynamicLink is not opened.
                                                @Override
                                                public void onCancelled(DatabaseError databaseError) {
                                                }
                                            };
                                            dbReferenceMA.addListenerForSingleValueEvent(mainListener);
                                        }
                                    }
                                }
                            }
                        }
                    }
                })
                .addOnFailureListener(this, new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        // Failures are only logged; the screen carries on without a link message.
                        Log.w(TAG, "getDynamicLink:onFailure", e);
                    }
                });
    }

    /**
     * Returns the value of key sSource in a query string sVal, or "" when the key is absent.
     */
    public String getLinkData(String sVal, String sSource) {
        String sResult = "";
        int iPos = -1;
        int iAmp = -1;
        int iLen = sVal.length();
        int iSrc = sSource.length();

        // The value ends at the first "&" after the key, or with no "&" after it at the end of the
        // string. For example, in "puid=abc&peid=xyz", puid is at 0 and its "&" is at 8, giving
        // "abc". peid is at 9 with no "&" after it, so it runs from 14 to the end, giving "xyz".
        if (sVal.toLowerCase().contains("&")) iAmp = sVal.indexOf("&", sVal.indexOf(sSource));
        if (sVal.toLowerCase().contains(sSource)) iPos = sVal.indexOf(sSource);
        // iPos is the position of the key and iAmp is the position of the first "&" after it
        if (iPos > -1) {
            if (iAmp > iPos) {
                // The value starts one character past the key to skip its "=", so for "peid=xyz"
                // at 0 it starts at 0+4+1=5.
                sResult = sVal.substring(iPos+iSrc+1,iAmp);
            } else {
                sResult = sVal.substring(iPos+iSrc+1,iLen);
            }
        }
        // Stays "" when the key is not found, which the caller reads as "not present".
        return sResult;
    }

    @Override
    public void onStop() {
        super.onStop();
        // dbReferenceMA is always assigned before mainListener, so a non-null listener means the
        // reference is set; stopping detaches it.
        if (mainListener != null) {
            dbReferenceMA.removeEventListener(mainListener);
        }
    }
}
