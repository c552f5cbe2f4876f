/*
 * Lists the user's categories from usercats/<userId> in Firebase, ordered by title, behind a fixed
 * first row that holds the filter label. It opens AddCategory to add or edit a category, and
 * deletes one after the user confirms. onCreate reads user details and stored per-category numbers
 * from ExamPreferences and fixes the access level. Each onResume attaches a ValueEventListener
 * through loadCategories, and onStop detaches it. Every data change rebuilds categoryRows, caches
 * the pipe-separated id and name lists that AddCategory checks names against, and calls
 * populateRecycler. The category to edit reaches AddCategory through the "examcatid" and
 * "examcatname" preferences.
 */
package uk.co.telrovo.examcountdown;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;

public class CategoryList extends Activity {

    private FirebaseDatabase database;
    private DatabaseReference categoriesRef;
    private Query titleQuery;
    ValueEventListener categoryListener;
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;
    String userId;
    /**
     * Each categoryRows row is {id, name, stored number}, with row 0 as the filter entry;
     * savedCategories rows are {id, stored number} parsed from preferences.
     */
    String[][] categoryRows, savedCategories;
    String[] currentRow;
    String categoryIds, categoryNames, userType, premiumDateText, premiumDate, upgradeMessage;
    /**
     * categoryCount is the number of filled rows in categoryRows, row 0 included. allowedCount
     * comes from PremiumChecker; free users are stopped from adding at exactly 3, and from editing
     * or deleting at 3 or more.
     */
    int categoryCount, savedCategoryCount, catListType, allowedCount, filterLabelId;
    String filterLabelText;
    ArrayList categoryItems;
    ImageView headerImage;
    TextView filterLabel, subtitleView;
    Resources resources;
    PremiumChecker accessChecker;
    Button upgradeButton, closeButton;
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private CategoryAdapter categoryAdapter;
    private ItemTouchHelper itemTouchHelper;
    private RecyclerView.ItemDecoration overlayDecoration;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.exam_category_list);

        resources = getResources();

        //Load preferences
        prefs = getSharedPreferences("ExamPreferences", Context.MODE_PRIVATE);
        prefsEditor = getSharedPreferences("ExamPreferences", Context.MODE_PRIVATE).edit();
        userId = prefs.getString("userid", "");
        userType = prefs.getString("usertype", "");
        catListType = prefs.getInt("catlisttype", 1);
        premiumDateText = prefs.getString("premiumdate", "");
        premiumDate = prefs.getString("showpaywall", "");

        //Load the numbers stored for each category
        loadSavedCategories();

        //Check premium access level
        accessChecker = new PremiumChecker(premiumDateText, premiumDate, userType, 1);
        allowedCount = accessChecker.getAccessLevel();

        //Set up recyclerview
        recyclerView = (RecyclerView) findViewById(R.id.exam_category_list);
        layoutManager = new LinearLayoutManager(getApplicationContext());
        recyclerView.setLayoutManager(layoutManager);

        headerImage = (ImageView) findViewById(R.id.category_header_image);
        headerImage.setImageResource(resources.getIdentifier("col_0b", "drawable", getPackageName()));
        // MULTIPLY blends the colour into the header drawable, tinting it.
        headerImage.setColorFilter(resources.getColor(R.color.grad_bubble_0_2), PorterDuff.Mode.MULTIPLY);
        filterLabel = (TextView) findViewById(R.id.category_list_title);
        subtitleView = (TextView) findViewById(R.id.exam_category_subtitle);

        filterLabelId = resources.getIdentifier("none", "string", getPackageName());

        // Value 1, the default, shows the "filter by category" title and an "all exams" first row;
        // any other value labels that row "none".
        if (catListType == 1) {
            int idhn2 = getResources().getIdentifier("filter_by_category", "string", getPackageName());
            String filterByCategory = getResources().getString(idhn2);
            filterLabel.setText(filterByCategory);
            filterLabelId = resources.getIdentifier("all_exams", "string", getPackageName());
        } else {
            // Outside filter mode the subtitle is removed from the layout entirely.
            subtitleView.setVisibility(View.GONE);
        }

        // Looked up once here and reused as row 0's name on every data change.
        filterLabelText = resources.getString(filterLabelId);

        int idhn2 = getResources().getIdentifier("upgrade_categories", "string", getPackageName());
        upgradeMessage = getResources().getString(idhn2);

        //Upgrade button
        upgradeButton = (Button) findViewById(R.id.upgrade_category_list);
        upgradeButton.setOnClickListener(this::onUpgradeClick);
        //Close button
        closeButton = (Button) findViewById(R.id.close_alert);
        closeButton.setOnClickListener(this::onCloseClick);
    }

    //Load category list
    @Override
    protected void onResume() {
        super.onResume();
        // Runs on each return to the front, for example after AddCategory finishes, so the list
        // shows its changes.
        loadCategories();
    }

    private void onUpgradeClick(View v) {
        // For free users only an access level of exactly 3 opens the upgrade prompt here; any
        // other level goes on to the add page.
        if (!userType.equals("free")) {
            //If premium, go straight to add/edit category page
            prefsEditor.putString("examcatid", "");
            prefsEditor.putString("examcatname", "");
            prefsEditor.apply();
            Intent addEditExamCatIntent = new Intent(this, AddCategory.class);
            startActivity(addEditExamCatIntent);
        } else {
            if (allowedCount != 3) {
                //If not at the limit, go straight to add/edit category page
                prefsEditor.putString("examcatid", "");
                prefsEditor.putString("examcatname", "");
                prefsEditor.apply();
                Intent addEditExamCatIntent = new Intent(this, AddCategory.class);
                startActivity(addEditExamCatIntent);
            } else {
                //If at limit, prompt to upgrade
                prefsEditor.putInt("prempage", 1);
                prefsEditor.apply();
                new PremiumPrompt().show(this, "Optional", upgradeMessage);
            }
        }
    }

    private void onCloseClick(View v) {
        // Disabling stops a second tap from calling finish() again while the activity closes.
        closeButton.setEnabled(false);
        finish();
    }

    @Override
    public void onStop() {
        super.onStop();
        //Detach listeners
        if (categoryListener != null) {
            // categoryListener is set only inside loadCategories, which also sets titleQuery, so
            // titleQuery is non-null here.
            titleQuery.removeEventListener(categoryListener);
        }
    }

    public void loadCategories() {

        //Point to our firebase database
        database = DatabaseUtil.getDatabase();

        //Point to the /usercats path for this user
        categoriesRef = database.getReference("usercats").child(userId);
        //Create a firebase query to order by title
        titleQuery = categoriesRef.orderByChild("title");
        // keepSynced keeps this query's data up to date in Firebase's local cache even while no
        // listener is attached.
        titleQuery.keepSynced(true);
        //Attach a listener to read the data in the query
        categoryIds = "";
        categoryNames = "";

        categoryListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                //Get a value from the database for each of the fields and populate the corresponding variable
                long snapDetails = dataSnapshot.getChildrenCount();
                // One extra row for the filter entry: 3 categories give 4 rows, indices 0 to 3.
                categoryRows = new String[(int) snapDetails + 1][3];
                //First row is the default filter entry
                currentRow = categoryRows[0];
                // The id "XXX" marks the filter row. Its number comes from savedCategories[0], the
                // first saved entry, which the matching loop below never reads because it starts
                // at b = 1.
                currentRow[0] = "XXX";
                currentRow[1] = filterLabelText;
                if (savedCategories == null) {
                    currentRow[2] = "";
                } else {
                    currentRow[2] = savedCategories[0][1];
                }
                // Starts at 1, so the first category fills categoryRows[1].
                categoryCount = 1;
                if (snapDetails > 0) {
                    for (DataSnapshot categorySnapshot : dataSnapshot.getChildren()) {
                        //Create a data row in the array for this category
                        currentRow = categoryRows[categoryCount];
                        //Retrieve details of this category from the database
                        String thisCategoryId = categorySnapshot.getKey();
                        // getValue gives null when a category has no title child, and that null
                        // becomes the row's name.
                        String thisCategoryTitle = categorySnapshot.child("title").getValue(String.class);
                        currentRow[0] = thisCategoryId;
                        currentRow[1] = thisCategoryTitle;
                        //Set this as empty as default
                        currentRow[2] = "0";
                        //Use the number stored in preferences for this category, if any
                        if (savedCategoryCount > 0) {
                            // The first saved entry with the same id wins; with no match the row
                            // keeps "0".
                            for (int b = 1; b < savedCategoryCount; b++) {
                                if (savedCategories[b][0].equals(currentRow[0])) {
                                    //Found a match, so use its stored number
                                    currentRow[2] = savedCategories[b][1];
                                    break;
                                }
                            }
                        }
                        // Ids are kept as "|id1|id2|", and names the same way. In both branches
                        // categoryCount grows by one per category, since it starts at 1.
                        if (categoryIds.length() == 0) {
                            //Wrap each category id with | separators
                            categoryIds = "|" + thisCategoryId + "|";
                            categoryNames = "|" + thisCategoryTitle + "|";
                            categoryCount = 2;
                        } else {
                            // Example: ids a then b give "|a|b|". AddCategory and
                            // loadSavedCategories parse this shape by dropping the first pipe and
                            // splitting on the rest.
                            categoryIds = categoryIds + thisCategoryId + "|";
                            categoryNames = categoryNames + thisCategoryTitle + "|";
                            categoryCount = categoryCount + 1;
                        }
                    }
                }
                //AddCategory checks new names against these
                prefsEditor.putString("catlistids", categoryIds);
                prefsEditor.putString("catlistnames", categoryNames);
                // apply() updates the in-memory preferences at once and writes to disk in the
                // background, so AddCategory sees these lists when it starts.
                prefsEditor.apply();
                //We have all the ids, now populate the recyclerview
                populateRecycler();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        };
        //Add the listener
        titleQuery.addValueEventListener(categoryListener);
    }

    /**
     * Called from every onDataChange. Wraps rows 0 to categoryCount - 1 as CategoryItems for a new
     * CategoryAdapter, then installs a new CategoryItemTouchCallback and overlay decoration. Their
     * edit and delete actions look rows up by adapter position.
     */
    public void populateRecycler() {
        //Initialise arraylist for categories
        categoryItems = new ArrayList<>();
        //Add all the details for each category we got earlier
        for (int c = 0; c < categoryCount; c++) {
            //Store the data for this category
            currentRow = categoryRows[c];
            //Add item into a category in the adapter
            categoryItems.add(new CategoryItem(currentRow[0], currentRow[1], currentRow[2]));
        }
        //Add the categories to the recyclerview
        categoryAdapter = new CategoryAdapter(getApplicationContext(), categoryItems);
        recyclerView.setAdapter(categoryAdapter);

        //Set up edit and delete actions for the category rows, in place of those of the last list
        if (itemTouchHelper != null) {
            // Without detaching the previous helper and decoration, each data change would add
            // another set on top of the last.
            itemTouchHelper.attachToRecyclerView(null);
            recyclerView.removeItemDecoration(overlayDecoration);
        }
        CategoryItemTouchCallback touchCallback = new CategoryItemTouchCallback(new CategoryClickListener() {
            @Override
            public void onEditCategory(int position) {
                // Free users at an access level of 3 or more get the upgrade prompt instead of the
                // edit page.
                if (userType.equals("free") && allowedCount >= 3) {
                    prefsEditor.putInt("prempage", 1);
                    prefsEditor.apply();
                    new PremiumPrompt().show(CategoryList.this, "Optional", upgradeMessage);
                } else {
                    // position indexes categoryItems, where position 0 is the filter row with id
                    // "XXX".
                    String thisId = ((CategoryItem) categoryItems.get(position)).getId();
                    String thisName = ((CategoryItem) categoryItems.get(position)).getName();
                    //Store details of category to be edited in preferences
                    prefsEditor.putString("examcatid", thisId);
                    prefsEditor.putString("examcatname", thisName);
                    prefsEditor.apply();
                    Intent addEditExamCatIntent = new Intent(CategoryList.this, AddCategory.class);
                    startActivity(addEditExamCatIntent);
                }
            }
            @Override
            public void onDeleteCategory(int position) {
                if (userType.equals("free") && allowedCount >= 3) {
                    prefsEditor.putInt("prempage", 1);
                    prefsEditor.apply();
                    new PremiumPrompt().show(CategoryList.this, "Optional", upgradeMessage);
                } else {
                    // Only a non-empty id opens the confirm dialog; otherwise the action does
                    // nothing.
                    final String catId = ((CategoryItem) categoryItems.get(position)).getId();
                    //Check the category has an id
                    if (!catId.equals("")) {
                        //Display confirm delete message
                        LayoutInflater inflater = getLayoutInflater();
                        // Inflated with no parent, then set as the dialog's view before show().
                        View alertLayout = inflater.inflate(R.layout.alert_confirm_delete_event, null);
                        AlertDialog.Builder alert = new AlertDialog.Builder(CategoryList.this);
                        final AlertDialog dialog = alert.create();
                        dialog.setView(alertLayout);
                        alertLayout.findViewById(R.id.close_alert).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dialog.dismiss();
                            }
                        });
                        // Confirming removes usercats/<userId>/<catId>, then calls loadCategories,
                        // whose new listener rebuilds the rows and the recycler.
                        alertLayout.findViewById(R.id.confirm_delete_event).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (categoryListener != null) {
                                    categoriesRef.removeEventListener(categoryListener);
                                }
                                dialog.dismiss();
                                //User's categories
                                categoriesRef = database.getReference("usercats" + "/" + userId);
                                //Remove the category
                                categoriesRef.child(catId).removeValue();
                                //Reload list
                                loadCategories();
                            }
                        });
                        dialog.show();
                    }
                }
            }
        });
        itemTouchHelper = new ItemTouchHelper(touchCallback);
        itemTouchHelper.attachToRecyclerView(recyclerView);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int width = displayMetrics.widthPixels;
        // Overlay offsets scale with screen width, using integer division: on a 1080-pixel-wide
        // screen fromLeft is 180 and fromTop is 36.
        int fromLeft = width / 6;
        int fromTop = width / 30;
        int idsiz = 2;
        overlayDecoration = new RecyclerView.ItemDecoration() {
            @Override
            public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
                // An ItemDecoration's onDraw runs before the item views are drawn, so this overlay
                // sits beneath them.
                touchCallback.drawOverlay(canvas, "|0|", fromLeft, fromTop, idsiz);
            }
        };
        recyclerView.addItemDecoration(overlayDecoration);
    }

    //Load the numbers stored in preferences for each category
    public void loadSavedCategories() {
        // Reset first so that missing or mismatched lists leave the count at 0, and the matching
        // loop in onDataChange is skipped.
        savedCategoryCount = 0;
        String catListIds = prefs.getString("catlistids", "");
        String catListNos = prefs.getString("catlistnos", "");
        // Both lists must be non-empty, and each is expected in the same "|x|y|" form that
        // loadCategories writes for ids.
        if (catListIds.length() > 0 && catListNos.length() > 0) {
            catListIds = catListIds.substring(1);
            catListNos = catListNos.substring(1);
            int idCount = catListIds.length() - catListIds.replace("|", "").length();
            int nosCount = catListNos.length() - catListNos.replace("|", "").length();
            // Example: "|a|b|" and "|3|5|" give two entries, savedCategories =
            // {{"a","3"},{"b","5"}}; lists of different lengths are ignored.
            if (idCount == nosCount) {
                //The arrays to hold the data
                savedCategoryCount = idCount;
                savedCategories = new String[savedCategoryCount][2];
                String thisCatId, thisCatNo;
                int thisIdPos, thisNoPos;
                for (int c = 0; c < savedCategoryCount; c++) {
                    // Each pass cuts the first entry off both lists in step, so ids and numbers
                    // stay paired by index.
                    thisIdPos = catListIds.indexOf("|");
                    thisNoPos = catListNos.indexOf("|");
                    thisCatId = catListIds.substring(0, thisIdPos);
                    thisCatNo = catListNos.substring(0, thisNoPos);
                    savedCategories[c][0] = thisCatId;
                    savedCategories[c][1] = thisCatNo;
                    // The last entry needs no advance, as the loop ends after it.
                    if (c < savedCategoryCount - 1) {
                        catListIds = catListIds.substring(thisIdPos + 1);
                        catListNos = catListNos.substring(thisNoPos + 1);
                    }
                }
            }
        }
    }

}
