/*
 * An adapter that feeds a fixed table of 43 drawable resource ids into an adapter view, drawing
 * each one in a square image view. getCount and getItem read the shared static icons array, and
 * getItemId uses the position itself. getView reuses recycled row views by keeping a ViewHolder in
 * the view's tag, so each row looks up its image view only once.
 */
package com.norvevio.smarttouch.home;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.norvevio.smarttouch.R;
import com.norvevio.smarttouch.widget.SquareImageView;

public class HomeIcons extends BaseAdapter {
    /**
     * Position indexes this array directly, so a position outside 0..42 throws
     * ArrayIndexOutOfBoundsException; being public static, any change to an element shows up the
     * next time getView runs.
     */
    public static Integer[] icons = {
            R.drawable.st_touch_icon_0,
            R.drawable.st_touch_icon_1,
            R.drawable.st_touch_icon_2,
            R.drawable.st_touch_icon_3,
            R.drawable.st_touch_icon_4,
            R.drawable.st_touch_icon_5,
            R.drawable.st_touch_icon_6,
            R.drawable.st_touch_icon_7,
            R.drawable.st_touch_icon_8,
            R.drawable.st_touch_icon_9,
            R.drawable.st_touch_icon_10,
            R.drawable.st_touch_icon_11,
            R.drawable.st_touch_icon_12,
            R.drawable.st_touch_icon_13,
            R.drawable.st_touch_icon_14,
            R.drawable.st_touch_icon_15,
            R.drawable.st_touch_icon_16,
            R.drawable.st_touch_icon_17,
            R.drawable.st_touch_icon_18,
            R.drawable.st_touch_icon_19,
            R.drawable.st_touch_icon_20,
            R.drawable.st_touch_icon_21,
            R.drawable.st_touch_icon_22,
            R.drawable.st_touch_icon_23,
            R.drawable.st_touch_icon_24,
            R.drawable.st_touch_icon_25,
            R.drawable.st_touch_icon_26,
            R.drawable.st_touch_icon_27,
            R.drawable.st_touch_icon_28,
            R.drawable.st_touch_icon_29,
            R.drawable.st_touch_icon_30,
            R.drawable.st_touch_icon_31,
            R.drawable.st_touch_icon_32,
            R.drawable.st_touch_icon_33,
            R.drawable.st_touch_icon_34,
            R.drawable.st_touch_icon_35,
            R.drawable.st_touch_icon_36,
            R.drawable.st_touch_icon_37,
            R.drawable.st_touch_icon_38,
            R.drawable.st_touch_icon_39,
            R.drawable.st_touch_icon_40,
            R.drawable.st_touch_icon_41,
            R.drawable.st_touch_icon_42,
    };

    /**
     * Used only to get a LayoutInflater in getView.
     */
    private Context context;

    public HomeIcons(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        return icons.length;
    }

    @Override
    public Object getItem(int position) {
        return icons[position];
    }

    @Override
    public long getItemId(int position) {
        // The list never changes order, so the position itself serves as a stable id.
        return position;
    }

    public class ViewHolder {
        public SquareImageView icon;

        public ViewHolder(SquareImageView icon) {
            this.icon = icon;
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Inflating with a null parent means the layout_* attributes on the item layout's root
            // are not applied against the adapter view.
            convertView = LayoutInflater.from(context).inflate(R.layout.touch_icon_item_layout, null);
            SquareImageView icon = (SquareImageView) convertView.findViewById(R.id.imageView);
            convertView.setTag(new ViewHolder(icon));
        }
        // A recycled view carries the ViewHolder set when it was first inflated, so no
        // findViewById call is needed here.
        ViewHolder viewHolder = (ViewHolder) convertView.getTag();
        // The image is set on every call because a recycled view may still show the icon of an
        // earlier position.
        viewHolder.icon.setImageResource(icons[position]);
        return convertView;
    }
}
