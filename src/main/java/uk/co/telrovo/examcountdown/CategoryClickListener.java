package uk.co.telrovo.examcountdown;

/**
 * What a swipe on a category row asks for, by the row's position in the list.
 */
public interface CategoryClickListener {
    void onEditCategory(int position);

    void onDeleteCategory(int position);
}
