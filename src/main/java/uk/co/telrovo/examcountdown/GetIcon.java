/*
 * Lets the user pick an icon for the colour passed from GetColour, then stores both on the
 * application object and closes. A radio group picks a category; its button index selects the
 * label from icon_names and the resource-name code from icon_codes, and the grid draws the "low_"
 * drawables for that code. The recently-used category is filled from the user's icon keys in the
 * database under userdetails, read through a value listener that stays attached until onStop.
 * Premium users get 100 cells numbered from 1, others 50 numbered from 51. A pick or the cancel
 * button finishes the screen; back does nothing.
 */
package uk.co.telrovo.examcountdown;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;

public class GetIcon extends Activity {
    GridView grid;
    Button btnCancel;
    TextView tvLabel;
    Resources r;
    TypedArray imageCodes;
    TypedArray imageNames;
    Integer iNumVals;
    /**
     * Offset added to a 0-based grid position to form the 1-based file number: 0 for premium
     * users, 50 otherwise.
     */
    Integer iIconStart;
    /**
     * Number of grid cells in every category, recently used included.
     */
    Integer iTotalIcons;
    Integer iLabelName;
    Integer iNumIcons;
    /**
     * Stays null unless the "colour" extra is greater than 0.
     */
    Integer iColourVal;
    DisplayMetrics metrics;
    String sImage;
    int iNoIcons;
    String strIconNo;
    /**
     * The icon names joined and wrapped with "|", used only to spot a name seen before.
     */
    String strIconList;
    String strUr;
    String strUrType;
    /**
     * Icon names in the order the database returns them, lowest "used" value first.
     */
    ArrayList iconList;
    /**
     * "xxx" means the recently-used category; any other value is a category code with a trailing
     * "_" that is spliced into drawable names.
     */
    String sPicType;
    RadioGroup rgImages;
    RadioButton rbRecently;
    /**
     * Set to 1 when the user has no recent icons, which stops checkRecent from switching the
     * screen to the recent category.
     */
    int iFirstIcon;
    private DatabaseReference dbRef;
    private Query dbQry;
    int iNumRecords;
    private FirebaseDatabase frdatabase;
    /**
     * Kept so onStop can detach the same listener from the query.
     */
    ValueEventListener mListr;

    //saved prefs
    public static final String PREFS_NAME = "ExamPreferences";
    private SharedPreferences shprefer;
    private SharedPreferences.Editor shprefered;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.get_icon);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        btnCancel = (Button) findViewById(R.id.bnCancel);
        tvLabel = (TextView) findViewById(R.id.tvIconColorTitle);
        //get display details
        metrics=getResources().getDisplayMetrics();

        ExamCountdown getckgb = (ExamCountdown) getApplication();
        sImage = getckgb.getIcon();

        //open saved prefs for this user
        shprefer = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        shprefered=getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();


        strUrType = shprefer.getString("usertype", "");
        strUr = shprefer.getString("userid", "");
        // onCreate carries on after finish(); without a user id no recent icons are read.
        if(strUr.equals("")){
            finish();
        }

        //set range of icons to use for user type
        if(strUrType.equals("")){
            strUrType="free";
        }

        // Only the exact value "premium" unlocks files 1 to 100; "free", an empty value or any
        // other text gets files 51 to 100.
        if(strUrType.equals("premium")){
            iIconStart=0;  //hardcoded
            iTotalIcons=100;
        }else{
            iIconStart=50;  //hardcoded
            iTotalIcons=50;  //hardcoded
        }

        Bundle extras = getIntent().getExtras();
        if (extras.getInt("colour")>0){
            iColourVal = extras.getInt("colour");
        }

        rgImages = (RadioGroup) findViewById(R.id.rgIcons);

        //load the recently used icons for this user
        if (strUr.length() > 0) {
            // The read is asynchronous: the names arrive later in onDataChange, and checkRecent
            // switches the grid once the last one is in.
            getData();
        }

        r = getResources();
        imageNames=getResources().obtainTypedArray(R.array.icon_names);
        imageCodes=getResources().obtainTypedArray(R.array.icon_codes);

        //hide the "recently used" button when there are no recent icons
        rbRecently = (RadioButton)findViewById(R.id.radioRecent);

        // The screen starts in the recently-used category unless the block below finds no recent
        // icons.
        sPicType="xxx";
        iFirstIcon=0;
        iNoIcons= ((ExamCountdown)getApplication()).getNumIcons();
        if(iNoIcons==0){
            // INVISIBLE still keeps a view's layout space, so the width and side margins are
            // zeroed too, leaving no gap where the button was.
            rbRecently.setWidth(0);
            ViewGroup.MarginLayoutParams    layoutParams =  (ViewGroup.MarginLayoutParams) rbRecently.getLayoutParams();
            DisplayMetrics display = getResources().getDisplayMetrics();
            layoutParams.leftMargin = 0;
            layoutParams.rightMargin = 0;
            rbRecently.setLayoutParams(layoutParams);
            rbRecently.setVisibility(View.INVISIBLE);    //invisible
            iFirstIcon=1;
            sPicType="gen_";
            View rbGen;   //general button
            // Child 1 is the general button, matching the "gen_" code set just above, so it is
            // shown as the active category.
            rbGen = rgImages.getChildAt(1);
            rbGen.setAlpha((float) 1.0);
        }

        // The label starts with the name at index 1 even in recent mode; checkRecent later
        // replaces it with index 0 once recent icons load.
        String strLabelNameTest=imageNames.getText(1).toString();
        tvLabel.setText(strLabelNameTest);

        btnCancel.setOnClickListener( new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                 ExamCountdown getckgb = (ExamCountdown) getApplication();
                 // Choose type 1 tells GetColour, when it resumes, not to finish, so the user can
                 // pick another colour.
                 getckgb.setChooseType(1);
                finish();
            }
        });

        //switches the icon category shown in the grid
        rgImages.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId)
            {
                RadioButton rb = (RadioButton) group.findViewById(checkedId);
                //dim the settings
                int cc = rgImages.getChildCount();
                View rbNow;
                // Every button is dimmed first, then only the checked one is brought back to full
                // opacity below.
                for(int i=0; i < cc;i++) {
                    rbNow = rgImages.getChildAt(i);
                    rbNow.setAlpha((float) 0.5);
                }
                // A cleared group reports checkedId -1, in which case all buttons stay dimmed and
                // the grid and label are left as they were.
                if ((null != rb)&&(checkedId>-1)) {
                    //clear the grid
                    emptyGrid();
                    makeGrid();
                    rb.setAlpha((float) 1.0);
                    int iTabButton = 0;
                    // The button's position in the group indexes both typed arrays, so the button
                    // order has to match the order of icon_names and icon_codes.
                    iTabButton = rgImages.indexOfChild(rb);
                    String strLabelName=imageNames.getText(iTabButton).toString();
                    tvLabel.setText(strLabelName);

                    // icon resources are named [p|f]_[type]_[number]
                    sPicType = imageCodes.getText(iTabButton).toString() + "_";
                    // The recent tab's code is "xxx"; the "_" is taken off so the value matches
                    // the "xxx" that the grid and click handler test for.
                    if(sPicType.equals("xxx_")){
                        sPicType = "xxx";
                    }
                }

            }
        });

        makeGrid();
    }

    @Override
    protected void onDestroy() {
        // The typed arrays obtained in onCreate are released only here.
        imageNames.recycle();
        imageCodes.recycle();
        super.onDestroy();
    }

    @Override
    protected void onResume(){

        shprefered.putInt("currfrag", 1);
        shprefered.apply();


        //populate the layouts via the adapter:
        makeGrid();
        super.onResume();
    }

    @Override
    protected void onPause(){
        emptyGrid();
        super.onPause();
    }

    // release the images held by the grid
    public void emptyGrid(){
        if(grid!=null) {
            // Only attached children are returned by getChildAt(); positions that are off screen
            // give null and are skipped.
            int cc = grid.getCount();
            ImageView imv;
            for(int i=0; i < cc;i++) {
                imv = (ImageView) grid.getChildAt(i);
                if (imv != null) {
                    imv.setImageDrawable(null);
                }
            }
            grid = null;
        }
    }

    private void getData(){
        iNumIcons=0;
        iNumRecords=0;
        iconList = new ArrayList();
        strIconList="|";
        frdatabase = DatabaseUtil.getDatabase();
        dbRef = frdatabase.getReference("userdetails");
        // Keeps this path cached on the device, so the read can be answered from the local copy.
        dbRef.keepSynced(true);
        // Children come back sorted by their "used" value, lowest first, which sets the order of
        // iconList.
        dbQry = dbRef.child(strUr).child("icons").orderByChild("used");

        mListr = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // The total is used to tell when the last child has been handled; an empty result
                // never enters the loop, so checkRecent is not called.
                long iTotRecords = dataSnapshot.getChildrenCount();
                // Only this counter restarts on each callback; iNumIcons, iconList and strIconList
                // carry over into later callbacks from the same listener.
                iNumRecords=0;
                for (DataSnapshot ocession : dataSnapshot.getChildren())
                {
                    iNumIcons++;
                    iNumRecords++;

                    strIconNo=ocession.getKey();
                    strIconNo=strIconNo.replace("-","_");
                    // A key such as "p-gen-5" becomes "p_gen_5" and then "p_" + "low" + "_gen_5",
                    // giving the drawable name "p_low_gen_5".
                    strIconNo=strIconNo.substring(0,2)+"low"+strIconNo.substring(1);

                    // The match looks for the whole name, "|"-wrapped, in the "|"-joined list. On
                    // a hit, the list restarts with just this name and the count resets to 1.
                    if(strIconList.contains("|"+strIconNo+"|")){
                        strIconList="|"+strIconNo+"|";
                        iNumIcons=1;
                        iconList = new ArrayList();
                    }else{
                        strIconList = strIconList + strIconNo +"|";
                    }

                    iconList.add(strIconNo);

                    if(iNumRecords == iTotRecords){
                        checkRecent();
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        };

        // A value listener fires once with the current data and again on every change below the
        // query until it is removed.
        dbQry.addValueEventListener(mListr);
    }

    public void checkRecent(){
        // Switches to the recent category only when recent icons exist and the recent button was
        // not hidden in onCreate.
        if((iNumIcons > 0)&&(iFirstIcon == 0)) {
            //change the text on the label
            int iTabButton = 0;
            String strLabelName = imageNames.getText(iTabButton).toString();
            tvLabel.setText(strLabelName);
            emptyGrid();
            makeGrid();
        }
    }


    private int convertDpToPx(int currentSizeDp, DisplayMetrics displayMetrics) {
        // Rounds the dp size to whole pixels for the given density, e.g. 10 dp at density 2.0
        // gives 20 pixels.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,currentSizeDp,displayMetrics));
    }

    public void makeGrid(){
        grid = (GridView) findViewById(R.id.gvGetIcon);
        // A new adapter each time makes the grid redraw every cell from the current sPicType,
        // iconList and iNumIcons.
        grid.setAdapter(new ImageAdapter(this));

        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                if(sPicType!="xxx") {
                    // E.g. a free user tapping position 0 gets file 51, stored as "f_gen_1" in the
                    // general category; a premium user tapping position 60 gets "f_gen_11", and
                    // position 9 gets "p_gen_10".
                    int iFileNo = position + iIconStart + 1;
                    int iTabFile = 0;
                    String strFolder="";
                    if (iFileNo > 50) {
                        iTabFile = iFileNo - 50;
                        strFolder = "f_" + sPicType + iTabFile;
                    } else {
                        strFolder = "p_" + sPicType + iFileNo;
                    }
                    ((ExamCountdown) getApplication()).setIcon(strFolder);
                }else{
                    if(position<iNumIcons){
                        // newest icons are shown first; strip the "low_" part of the name
                        int iOldest=iNumIcons - (position +1);
                        String FileNo=iconList.get(iOldest).toString();
                        // Drops the "low_" part: "p_low_gen_5" keeps "p_" plus everything from
                        // index 6, giving "p_gen_5", the same form as the category branch.
                        FileNo=FileNo.substring(0,2)+FileNo.substring(6);
                        ((ExamCountdown) getApplication()).setIcon(FileNo);

                    }
                }
                ((ExamCountdown) getApplication()).setColour(iColourVal);

                finish();
            }
        });

        grid.setOnScrollListener(new AbsListView.OnScrollListener(){
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount){
            }
        });
    }

    public class ImageAdapter extends BaseAdapter {
        private Context context;
        private int itemBackground;
        public ImageAdapter(Context c) {
            context = c;
            iNumVals= 800;
        }

        @Override
        public int getCount() {
            // 50 or 100, chosen by user type in onCreate; recent mode shows the same number of
            // cells.
            return iTotalIcons;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

		/* each cell is a square, a fifth of the screen width */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ImageView imageView;
            if (convertView == null) {
                int _imageWidth = metrics.widthPixels;
                int _imageHeight = metrics.heightPixels;

                imageView = new ImageView(context);
                int _width = (_imageWidth / 5);
                int _height = (_width);
                imageView.setLayoutParams(new GridView.LayoutParams(_width,_height));
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                imageView.setPadding(8, 8, 8, 8);
            } else {
                imageView = (ImageView) convertView;
            }

            // Same numbering as the click handler: for a free user position 0 gives 51, drawn from
            // "f_low_" + code + "1"; numbers up to 50 use the "p_low_" names.
            int iOrigCol =iIconStart + position +1;
            // Reverses the list so the first cell shows the last name returned, the one with the
            // highest "used" value.
            int iOldest=iNumIcons - (position +1);
            if(sPicType!="xxx") {
                int iTabFile=iOrigCol-50;
                if(iOrigCol>50){
                    imageView.setImageResource(context.getResources().getIdentifier("f_low_" +sPicType+iTabFile, "drawable", getPackageName()));
                }else {
                    imageView.setImageResource(context.getResources().getIdentifier("p_low_" + sPicType + iOrigCol, "drawable", getPackageName()));
                }
                imageView.setBackgroundColor(Color.DKGRAY);
            }else{
                if(position<100) {
                    if (position < iNumIcons) {
                        String FileName=iconList.get(iOldest).toString();
                        imageView.setImageResource(getBaseContext().getResources().getIdentifier(FileName, "drawable", getPackageName()));
                    }else{
                        if(imageView!=null) {
                            imageView.setImageDrawable(null);
                            // Cells past the loaded recent icons show the col_28 drawable, which
                            // also replaces whatever image a reused view was holding.
                            imageView.setImageResource(getBaseContext().getResources().getIdentifier("col_28", "drawable", getPackageName()));
                        }
                    }
                    imageView.setBackgroundColor(Color.DKGRAY);
                }
            }
            return imageView;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // mListr is assigned only in getData after dbQry is set, so this check also ensures dbQry
        // is not null.
        if(mListr != null){
            dbQry.removeEventListener(mListr);
        }
    }

    @Override
    public void onBackPressed() {
    //prevent the back button from being used
    }

}
