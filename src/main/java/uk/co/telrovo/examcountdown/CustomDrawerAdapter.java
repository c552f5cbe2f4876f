/*
 * Draws each navigation drawer row from a DrawerItem, keeping the row's views in a holder stored
 * as the row's tag. getView first returns a recycled row to the layout's look. It then measures
 * the name text and scales the icon, name box and divider sizes from that height. Two code
 * characters at the front of the item name can shift the row's styling slot, and fixed slot
 * numbers then choose hidden icons, smaller grey text, a header with a side icon, an amber row or
 * grey divider bars.
 */
package uk.co.telrovo.examcountdown;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

public class CustomDrawerAdapter extends ArrayAdapter<DrawerItem>{

    /**
     * Must be an Activity, because getView casts it to get the layout inflater; any other Context
     * throws ClassCastException on the first new row.
     */
    Context context;
    List<DrawerItem> drawerItemList;
    int layoutResID;

    public CustomDrawerAdapter(Context context, int layoutResourceID,
                               List<DrawerItem> listItems) {
        super(context, layoutResourceID, listItems);
        this.context = context;
        this.drawerItemList = listItems;
        this.layoutResID = layoutResourceID;

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        DrawerItemHolder drawerHolder;
        View view = convertView;

        // First use of a row: inflate it, find its views once, and record the layout's own text
        // size and layout params so that a later recycle can restore them.
        if (view == null) {
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            drawerHolder = new DrawerItemHolder();

            view = inflater.inflate(layoutResID, parent, false);
            drawerHolder.ItemName = (TextView) view
                    .findViewById(R.id.drawer_itemName);
            drawerHolder.icon = (ImageView) view.findViewById(R.id.drawer_icon);
            drawerHolder.fTextSize = drawerHolder.ItemName.getTextSize();
            drawerHolder.nameLayout = drawerHolder.ItemName.getLayoutParams();
            drawerHolder.iconLayout = drawerHolder.icon.getLayoutParams();

            view.setTag(drawerHolder);

        } else {
            drawerHolder = (DrawerItemHolder) view.getTag();
            // A recycled row goes back to the layout's look before this position styles it.
            drawerHolder.ItemName.setTextSize(TypedValue.COMPLEX_UNIT_PX, drawerHolder.fTextSize);
            drawerHolder.ItemName.setTypeface(null, Typeface.NORMAL);
            drawerHolder.ItemName.setTextColor(view.getResources().getColor(R.color.drawer_text));
            drawerHolder.ItemName.setBackground(null);
            drawerHolder.ItemName.setLayoutParams(drawerHolder.nameLayout);
            drawerHolder.ItemName.setText("");
            drawerHolder.icon.setLayoutParams(drawerHolder.iconLayout);
            drawerHolder.icon.setVisibility(View.VISIBLE);

        }

        // measure(0,0) passes unspecified specs, which gives the text's natural height at the
        // layout's size (recycled rows were just reset). Every size below scales from that height.
        drawerHolder.ItemName.measure(0,0);
        int iTextHeight = drawerHolder.ItemName.getMeasuredHeight();

        // Example with a 40 px text height: a 30 px square icon, a 320 by 30 name box, a 20 px
        // divider row, and padding of 30/4 = 7 px after integer division.
        int iImageHeight = iTextHeight * 3 / 4;
        int iNameWidth = iTextHeight * 8;
        int iRowSize = iTextHeight /2;
        int iPaddingSize = iImageHeight/4;
        float fNameSize = drawerHolder.ItemName.getTextSize();
        // The cast binds to fNameSize before the multiply, so a 42.5 px size becomes 42 and then
        // 42*3/4 = 31 px.
        int iNameSize = (int) fNameSize * 3 /4 ;

        RelativeLayout.LayoutParams headerParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, iRowSize);
        RelativeLayout.LayoutParams nameParams = new RelativeLayout.LayoutParams(
                iNameWidth,iImageHeight);
        RelativeLayout.LayoutParams nameParamsSP = new RelativeLayout.LayoutParams(
                iNameWidth,iImageHeight);
        RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams(
                iImageHeight,iImageHeight);

        DrawerItem dItem = this.drawerItemList.get(position);

        //Look up the image resource (fails early if the id is not a valid resource)
        view.getResources().getString(dItem.getImgResID());
        // The name holds two one-character codes, then one skipped character, then the label from
        // index 3. Names shorter than three characters throw StringIndexOutOfBoundsException.
        String sFirstLetter = dItem.getItemName().substring(0,1);
        String sSecondLetter = dItem.getItemName().substring(1,2);
        String sDrawerOption = dItem.getItemName().substring(3,dItem.getItemName().length());
        // This shifts only the styling slot, because the item was already fetched with the real
        // index. A second code of N moves rows past index 1 up one slot, and a first code of p
        // then moves rows past 6 up another, so position 6 with both codes ends at slot 8.
        if(sSecondLetter.equals("N") && position > 1) {
            position = position + 1;
        }
        if(sFirstLetter.equals("p") && position > 6) {
            position = position + 1;
        }

        if(position == 3) {
            drawerHolder.ItemName.setTypeface(null, Typeface.BOLD);
        }
        if (position == 0 || position == 1 || position == 2 || position == 16 || position == 17 ) {
            drawerHolder.icon.setVisibility(View.GONE);
        }else{
            Drawable image = view.getResources().getDrawable(dItem.getImgResID());

            drawerHolder.icon.setImageDrawable(image);
        }
        // Slots 1, 2, 16 and 17 get smaller text with a left margin, and all of them except 2 also
        // turn grey.
        if(position == 1 || position == 2 || position == 16 || position == 17) {
            // A recycled row is back at the layout's colour and size, so the shrink runs once per
            // bind, from the layout's size.
            if(drawerHolder.ItemName.getCurrentTextColor() == -723724) {
                drawerHolder.ItemName.setTextSize(TypedValue.COMPLEX_UNIT_PX, iNameSize);
                drawerHolder.ItemName.setLayoutParams(nameParamsSP);
                // The margin is set after setLayoutParams, but the view keeps this same params
                // object and reads it at its next layout.
                nameParamsSP.setMargins(iPaddingSize, 0, 0, 0);
            }
            if(position!= 2)
                drawerHolder.ItemName.setTextColor(Color.GRAY);

        }else{
            // Slot 3 is the header: a square icon with a left margin, and smaller text to its
            // right with double padding on the left and bottom.
            if(position == 3) {
                drawerHolder.icon.setLayoutParams(imageParams);
                imageParams.setMargins(iPaddingSize,0,0,0);

                drawerHolder.ItemName.setTextSize(TypedValue.COMPLEX_UNIT_PX, iNameSize);
                drawerHolder.ItemName.setLayoutParams(nameParams);
                nameParams.addRule(RelativeLayout.RIGHT_OF, drawerHolder.icon.getId());
                nameParams.setMargins(iPaddingSize*2, 0, 0, iPaddingSize*2);
            } else {
                if(position == 7) {
                    drawerHolder.ItemName.setTextColor(view.getResources().getColor(R.color.amber));
                } else {
                    //divider rows - using grey colour
                    if (position == 4 || position == 6 || position == 15) {
                        drawerHolder.icon.setVisibility(View.GONE);
                        // headerParams spans the full width at half the text height, so the grey
                        // background draws as a thin bar.
                        drawerHolder.ItemName.setLayoutParams(headerParams);
                        drawerHolder.ItemName.setBackgroundColor(Color.GRAY);
                    }
                }
            }
        }
        // A label of "line" leaves the row without text.
        if(!sDrawerOption.equals("line")) {
            drawerHolder.ItemName.setText(sDrawerOption);
        }

        return view;
    }

    private static class DrawerItemHolder {
        TextView ItemName;
        ImageView icon;
        // The layout's own text size and layout params, put back when the row is recycled.
        float fTextSize;
        ViewGroup.LayoutParams nameLayout, iconLayout;
    }
}
