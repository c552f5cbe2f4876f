package uk.co.telrovo.examcountdown;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;

/**
 * Turns a swipe on a category row into an action: to the right edits it, to the left deletes it.
 * The rows named in drawOverlay's list ("|0|" is the first row) are not swiped.
 */
public class CategoryItemTouchCallback extends ItemTouchHelper.Callback {

    private CategoryClickListener listener;
    private String sFixedRows = "";
    private RecyclerView.ViewHolder swipedRow;
    private float fSwipeX;

    public CategoryItemTouchCallback(CategoryClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        if (sFixedRows.contains("|" + viewHolder.getAdapterPosition() + "|")) return 0;
        return makeMovementFlags(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        return false;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        int iPosition = viewHolder.getAdapterPosition();
        // The row slides back into the list whatever the action does.
        ((RecyclerView) viewHolder.itemView.getParent()).getAdapter().notifyItemChanged(iPosition);
        if (direction == ItemTouchHelper.RIGHT) {
            listener.onEditCategory(iPosition);
        } else {
            listener.onDeleteCategory(iPosition);
        }
    }

    @Override
    public void onChildDraw(Canvas canvas, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        swipedRow = viewHolder;
        fSwipeX = dX;
        super.onChildDraw(canvas, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        swipedRow = null;
        super.clearView(recyclerView, viewHolder);
    }

    /**
     * Keeps the rows that are not swiped (as "|0|1|"), and writes the action under the row being
     * swiped, on the side it uncovers: iLeft in from that edge, in text iTop high, with its
     * baseline iSize text heights below the row's top.
     */
    public void drawOverlay(Canvas canvas, String sRows, int iLeft, int iTop, int iSize) {
        sFixedRows = sRows;
        if (swipedRow == null || fSwipeX == 0) return;
        View row = swipedRow.itemView;
        Resources r = row.getResources();
        boolean bEdit = fSwipeX > 0;
        int iLabel = r.getIdentifier(bEdit ? "edit" : "delete", "string", "uk.co.telrovo.examcountdown");
        int iColour = r.getIdentifier(bEdit ? "appcolor" : "red", "color", "uk.co.telrovo.examcountdown");
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(r.getColor(iColour));
        paint.setTextSize(iTop);
        paint.setTextAlign(bEdit ? Paint.Align.LEFT : Paint.Align.RIGHT);
        canvas.drawText(r.getString(iLabel), bEdit ? row.getLeft() + iLeft : row.getRight() - iLeft, row.getTop() + iTop * iSize, paint);
    }
}
