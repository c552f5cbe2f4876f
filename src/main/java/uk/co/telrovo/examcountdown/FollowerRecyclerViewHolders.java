/*
 * Holds the views of one follower row so the adapter can set them on each bind without looking
 * them up again. The views are found once by ID in the inflated item view. The holder also
 * registers itself as the row's click listener and keeps the adapter's follower list.
 */
package uk.co.telrovo.examcountdown;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class FollowerRecyclerViewHolders extends RecyclerView.ViewHolder implements View.OnClickListener{

    private static final String TAG = "FollowerRecyclerViewHolders";
    public TextView tvfollowerId;
    public TextView tvfollowerName;
    ImageView ivFollowerColour;
    public TextView tvFollowerIcon;
    private List<ExamFollower> followerObject;

    public FollowerRecyclerViewHolders(View itemView, List<ExamFollower> fols) {
        super(itemView);
        this.followerObject = fols;
        itemView.setOnClickListener(this);
        tvfollowerId = (TextView) itemView.findViewById(R.id.fId);
        tvfollowerName = (TextView) itemView.findViewById(R.id.fName);
        ivFollowerColour = (ImageView) itemView.findViewById(R.id.fColour);
        tvFollowerIcon = (TextView) itemView.findViewById(R.id.fIcon);
    }

    @Override
    public void onClick(View view) {
    }
}
