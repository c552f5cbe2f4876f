/*
 * Shows a grid of 30 colour swatches and passes the chosen one on to GetIcon. A tap sets the
 * application's choose type to 2 and starts GetIcon with the 1-based cell number as the "colour"
 * extra. When control comes back here, onResume finishes this screen if the choose type is still
 * 2, so picking an icon closes both screens; GetIcon's cancel sets it to 1, which keeps this one
 * open. The grid is rebuilt in every onResume and its images are dropped in every onPause.
 */
package uk.co.telrovo.examcountdown;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;

public class GetColour extends Activity {

    GridView colourgrid;
    Button btnColCancel;
    Resources r;
    String strUsrId;
    DisplayMetrics colourmetrics;
    int iNumVals;

    //saved prefs
    public static final String PREFS_NAME = "ExamPreferences";
    /**
     * Both the reader and the editor open the same "ExamPreferences" file; the editor is only used
     * to write "currfrag".
     */
    private SharedPreferences shdpref;
    private SharedPreferences.Editor shdprefed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.get_colour);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        shdpref = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        shdprefed=getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();

       strUsrId = shdpref.getString("userid", "");

        //get display details
        colourmetrics = getResources().getDisplayMetrics();

        btnColCancel = (Button) findViewById(R.id.bnColCancel);
        btnColCancel.setOnClickListener( new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
    @Override
    protected void onResume(){
        // Choose type 2 is set by a swatch tap and left in place when GetIcon finishes after a
        // pick, so it means the whole colour-and-icon choice is done.
        ExamCountdown chstate = (ExamCountdown)getApplication();
        if(chstate.getChooseType() == 2){
            // an icon has already been chosen, so close this screen as well
            finish();
        }

        // Records 1 under "currfrag" each time this screen comes to the front; apply() writes it
        // in the background.
        shdprefed.putInt("currfrag", 1);
        shdprefed.apply();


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
        if(colourgrid!=null) {
            // getCount() is always 30, but getChildAt() only returns views currently attached to
            // the grid and gives null for the rest, hence the null check below.
            int cc = colourgrid.getCount();
            ImageView imv;

            for(int i=0; i < cc;i++) {
                imv = (ImageView) colourgrid.getChildAt(i);
                if (imv != null) {
                    imv.setImageDrawable(null);
                }
            }

            // Clearing the field lets makeGrid look the view up again and attach a fresh adapter,
            // which rebuilds every cell.
            colourgrid = null;
        }
    }

    public void makeGrid(){
        // Reference to the grid view:
        colourgrid = (GridView) findViewById(R.id.gvGetColour);
        colourgrid.setAdapter(new ImageAdapter(this));

        colourgrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                ExamCountdown getckgb = (ExamCountdown) getApplication();
                getckgb.setChooseType(2);
                Intent i = new Intent(GetColour.this,GetIcon.class);
                // Positions are 0-based, so the extra runs from 1 to 30, the same numbers used in
                // the col_N drawable names.
                i.putExtra("colour",(position+1));
                startActivity(i);


            }
        });
        colourgrid.setOnScrollListener(new AbsListView.OnScrollListener(){
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount){
            }
        });
    }


    @Override
    public void onBackPressed() {
        //prevent the back button from being used
    }

    public class ImageAdapter extends BaseAdapter {
        private Context context;
        private int itemBackground;
        public ImageAdapter(Context c) {
            context = c;
            iNumVals= 30;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }


		/* each cell is a square, a fifth of the screen width */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ImageView imageView;
            if (convertView == null) {
                // The cell side is a fifth of the screen width, e.g. a 1080-pixel-wide screen
                // gives 216 by 216 pixel cells, five to a row before padding.
                int _imageWidth = colourmetrics.widthPixels;
                int _imageHeight = colourmetrics.heightPixels;

                imageView = new ImageView(context);
                int _width = _imageWidth / 5;
                int _height =  _width;
                imageView.setLayoutParams(new GridView.LayoutParams(_width,_height));
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                imageView.setPadding(8, 8, 8, 8);
            } else {
                imageView = (ImageView) convertView;
            }
            int iorder = position + 1;
            // The drawable is found by name at run time, so position 4 shows col_5; getIdentifier
            // returns 0 when no drawable has that name.
            imageView.setImageResource(context.getResources().getIdentifier("col_" + iorder, "drawable", getPackageName()));
            imageView.setBackgroundColor(Color.WHITE);

            return imageView;
        }

        @Override
        public int getCount() {
            // Fixed at 30 cells, so getView asks for col_1 to col_30.
            return 30;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }


    }
}
