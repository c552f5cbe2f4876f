/*
 * Feeds a RecyclerView from a list of CategoryItem. Each new holder inflates the category row
 * once, and binding copies the item's name and number into that holder's two text views. The
 * adapter keeps a reference to the list it is given, so a caller that changes the list must notify
 * the adapter before the rows redraw.
 */
package uk.co.telrovo.examcountdown;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

/**
 * Binds CategoryItem rows to exam_category_list_item: the name and its number.
 */
public class CategoryAdapter extends RecyclerView.Adapter<CategoryAdapter.CategoryHolder> {
    private List<CategoryItem> categories;
    private Context context;

    public CategoryAdapter(Context context, List<CategoryItem> categories) {
        this.context = context;
        this.categories = categories;
    }

    @Override
    public CategoryHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing the parent with attachToRoot false gives the row the RecyclerView's layout
        // parameters but leaves attaching it to the RecyclerView.
        View layoutView = LayoutInflater.from(context).inflate(R.layout.exam_category_list_item, parent, false);
        return new CategoryHolder(layoutView);
    }

    @Override
    public void onBindViewHolder(CategoryHolder holder, int position) {
        holder.categoryName.setText(categories.get(position).getName());
        // getNumber returns a String, so setText shows it as text; an int here would be read as a
        // resource id.
        holder.categoryNumber.setText(categories.get(position).getNumber());
    }

    @Override
    public int getItemCount() {
        // The count follows the list's current size, so an empty list shows no rows.
        return categories.size();
    }

    /**
     * Finds the two text views once, when the row is created, so rebinding a recycled row does not
     * search its views again.
     */
    static class CategoryHolder extends RecyclerView.ViewHolder {
        TextView categoryName, categoryNumber;

        CategoryHolder(View itemView) {
            super(itemView);
            categoryName = (TextView) itemView.findViewById(R.id.category_name);
            categoryNumber = (TextView) itemView.findViewById(R.id.category_number);
        }
    }
}
