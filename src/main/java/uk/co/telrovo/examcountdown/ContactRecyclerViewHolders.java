/*
 * Holds the views of one contact row and opens that contact's exam screen when the row is tapped.
 * The constructor finds the row's id, name, colour, icon and hidden colour views. onClick reads
 * back the texts the adapter last bound into them and passes them on in an Intent.
 */
package uk.co.telrovo.examcountdown;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class ContactRecyclerViewHolders extends RecyclerView.ViewHolder implements View.OnClickListener {

    private static final String TAG = "ContactRecyclerViewHolders";
    private List<ExamContact> contactObject;
    public TextView tvcontactId;
    public TextView tvcontactName;
    ImageView ivcontactColour;
    public TextView tvcontactIcon;
    public TextView tvcontactHiddenColor;


    // This part of the code helps find the contents of the items in a contact list item.
	// Contains the id, name, colour and icon (letter based on the name).
    public ContactRecyclerViewHolders(View itemView, List<ExamContact> contactObject) {
        super(itemView);
        // The holder itself is the listener, so a tap anywhere on the row reaches onClick.
        itemView.setOnClickListener(this);
        this.contactObject = contactObject;
        tvcontactId = (TextView) itemView.findViewById(R.id.cId);
        tvcontactName = (TextView) itemView.findViewById(R.id.cName);
        ivcontactColour = (ImageView) itemView.findViewById(R.id.cColour);
        tvcontactIcon = (TextView) itemView.findViewById(R.id.cIcon);
        tvcontactHiddenColor = (TextView) itemView.findViewById(R.id.cHColor);
    }

    @Override
    public void onClick(View view) {
        Context context = view.getContext();
        Intent cIntent = new Intent(context, ContactExams.class);
        // Values come from the bound views rather than the list, so they are the ones shown; the
        // colour text already carries the "cir_" prefix added during binding.
        String sCId = tvcontactId.getText().toString();
        String sCName = tvcontactName.getText().toString();
        String sCColour = tvcontactHiddenColor.getText().toString();
        cIntent.putExtra("contactid", sCId);
        cIntent.putExtra("contactname", sCName);
        cIntent.putExtra("contactcolor", sCColour);
        context.startActivity(cIntent);
    }

}
