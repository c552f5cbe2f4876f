/*
 * Binds a list of ExamFollower objects to RecyclerView rows, with each row showing the follower's
 * ID, name, a one-letter icon and a coloured circle background. onCreateViewHolder inflates the
 * row layout and gives each new holder the same follower list. onBindViewHolder then fills that
 * holder's views from the follower at the requested position.
 */
package uk.co.telrovo.examcountdown;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

public class FollowerRecyclerViewAdapter extends RecyclerView.Adapter<FollowerRecyclerViewHolders>
{
    /**
     * Scratch value that is overwritten on every bind. It holds the drawable ID found for the row
     * bound last, and is 0 when no drawable matched.
     */
    int colourResource;
    private List<ExamFollower> followers;              // Pass followers data
    private Context context;

    // Create constructor for follower data
    public FollowerRecyclerViewAdapter(Context con, List<ExamFollower> fols) {
        this.followers = fols;
        this.context = con;
    }

    @Override
    public FollowerRecyclerViewHolders onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflate xml
        View followerView = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.exam_follower_list_item, parent, false);
        return new FollowerRecyclerViewHolders(followerView, followers);
    }

    @Override
    public void onBindViewHolder(FollowerRecyclerViewHolders holder, int position) {
        holder.tvfollowerId.setText(followers.get(position).getId());
        String strName = followers.get(position).getName();
        holder.tvfollowerName.setText(strName);
        // The icon is the name's first letter in upper case; a null or empty name gives an empty icon.
        String strIcon = (strName != null && strName.length() > 0) ? strName.substring(0, 1).toUpperCase() : "";
        // Turns the stored colour into a drawable name, so a colour of "blue" looks up the
        // drawable "cir_blue".
        String colourImageRef = "cir_" + followers.get(position).getColour();

        // Translate colour file name into integer
        colourResource = context.getResources().getIdentifier(colourImageRef, "drawable",   context.getPackageName());
        holder.tvFollowerIcon.setText(strIcon);
        // getIdentifier returns 0 when no drawable has that name, so the background is set only
        // when a match exists.
        if(colourResource != 0) {
            holder.ivFollowerColour.setBackgroundResource(colourResource);
        }
    }

    @Override
    public int getItemCount() {
        // The row count comes straight from the list passed to the constructor, so that list must
        // not be null.
        return this.followers.size();
    }
}
