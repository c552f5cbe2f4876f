/*
 * Shows a label and an icon taken from the fragment's arguments, which must hold ITEM_NAME as a
 * string and IMAGE_RESOURCE_ID as a drawable resource id.
 */
package uk.co.telrovo.examcountdown;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

public class FragmentTwo extends Fragment {

    public static final String IMAGE_RESOURCE_ID = "iconResourceID";
    public static final String ITEM_NAME = "itemName";

    ImageView ivIcon;
    TextView tvItemName;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View layout = inflater.inflate(R.layout.fragment_premium, container, false);

        ivIcon = (ImageView)layout.findViewById(R.id.frag2_icon);
        tvItemName = (TextView)layout.findViewById(R.id.frag2_text);
        // Arguments are read without any check, so the fragment must be created with both entries
        // set.
        Bundle args = getArguments();
        tvItemName.setText(args.getString(ITEM_NAME));
        ivIcon.setImageDrawable(layout.getResources().getDrawable(args.getInt(IMAGE_RESOURCE_ID)));

        return layout;
    }
}
