package uk.co.telrovo.examcountdown;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * Adapter for the contacts list. Each row shows the contact's id, name, a coloured circle drawable
 * and an initial drawn from the name.
 */
public class ContactRecyclerViewAdapter extends RecyclerView.Adapter<ContactRecyclerViewHolders> {

// This part of code adds a list of contacts to the recyclerview.
   private List<ExamContact> contacts;
    private Context context;
    int colourResource;

    public ContactRecyclerViewAdapter(Context context, List<ExamContact> contacts) {
        this.contacts = contacts;
        this.context = context;
    }

	// Create new views
    @Override
    public ContactRecyclerViewHolders onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.contacts_list_item, parent, false);
        // The holder gets the same list the adapter shows.
        ContactRecyclerViewHolders rcv = new ContactRecyclerViewHolders(view, this.contacts);
        return rcv;
    }

	// Assign values
    @Override
    public void onBindViewHolder(ContactRecyclerViewHolders holder, int position) {
	
	// Set the values
        holder.tvcontactId.setText(contacts.get(position).getContactId());
		String sCName = contacts.get(position).getContactName();
        holder.tvcontactName.setText(sCName);
        String sCIcon;
	//Set the icon if one exists
        if (sCName != null && sCName.length() > 0) {
            // The icon is the first character of the name, in upper case. A null or empty name
            // gives an empty icon.
            sCIcon = sCName.substring(0, 1).toUpperCase();
        } else {
            sCIcon = "";
        }
	//For the colour of the background
        String sCColour = "cir_" + contacts.get(position).getContactColour();
        // The drawable name ("cir_" plus the stored colour) is kept in a hidden field so the click
        // handler can pass it on.
        holder.tvcontactHiddenColor.setText(sCColour);
        colourResource = context.getResources().getIdentifier(sCColour, "drawable", context.getPackageName());
        holder.tvcontactIcon.setText(sCIcon);
        // getIdentifier returns 0 when no drawable has that name, so the background is left
        // unchanged.
        if (colourResource != 0) {
            holder.ivcontactColour.setBackgroundResource(colourResource);
        }
    }

	// Return the size
    @Override
    public int getItemCount() {
        return this.contacts.size();
    }
}
