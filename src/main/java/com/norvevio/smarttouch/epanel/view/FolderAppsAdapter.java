/*
 * Adapts a list of panel items into rows that show an icon and a label, reusing inflated rows
 * through a view holder kept in each row's tag. When a click listener is supplied, each row's
 * delete control is shown, tagged with its row position and wired to that one listener, so the
 * listener can read the tag to tell which item is meant. Without a listener the control is hidden.
 */
package com.norvevio.smarttouch.epanel.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.norvevio.smarttouch.R;
import com.norvevio.smarttouch.epanel.edge.PanelItem;

import java.util.ArrayList;

public class FolderAppsAdapter extends ArrayAdapter<PanelItem> {
    private Context context;
    private Bundle bundle;
    private View.OnClickListener clickListener;

    /**
     * layoutResourceId goes only to ArrayAdapter, which keeps the list as its backing data;
     * getView inflates its own item layout in every case.
     */
    public FolderAppsAdapter(Context context, int layoutResourceId,
                             ArrayList<PanelItem> data, Bundle args, View.OnClickListener listener) {
        super(context, layoutResourceId, data);
        this.context = context;
        bundle = args;
        clickListener = listener;
    }

    /**
     * Holds the child views, looked up once per inflated row, so recycled rows skip findViewById.
     */
    static class ViewHolder {
        ImageView image;
        TextView text;
        ImageView badge;
        View deleteButton;
    }

    @Override
    public int getCount() {
        return super.getCount();
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        View row = convertView;
        ViewHolder holder = null;

        // A null convertView means there is no row to recycle. The holder is stored as the tag so
        // the else branch can recover it later.
        if (row == null) {
            LayoutInflater inflater = ((LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE));

            row = inflater.inflate(
                    R.layout.epanel_apps_in_folder_item_layout,
                    parent, false);
            holder = new ViewHolder();
            holder.image = (ImageView) row.findViewById(R.id.app_image);
            holder.text = (TextView) row.findViewById(R.id.app_txt);
            holder.badge = (ImageView) row.findViewById(R.id.app_badge);
            holder.deleteButton = row.findViewById(R.id.delete);
            row.setTag(holder);

        } else {
            holder = (ViewHolder) row.getTag();
        }
        // Visibility and the position tag are set on both branches because a recycled row may
        // still carry the delete state of another position.
        if (clickListener != null) {
            holder.deleteButton.setVisibility(View.VISIBLE);
            holder.deleteButton.setTag(position);
            holder.deleteButton.setOnClickListener(clickListener);
        } else {
            holder.deleteButton.setVisibility(View.GONE);
        }
        holder.text.setText(getItem(position).getLabel(getContext(), false));

        Drawable appIcon = getItem(position).getIcon(getContext());
        // Resource 0 clears the image when an item has no icon, so a recycled row does not keep
        // the previous item's icon.
        if (holder.image != null) {
            if (appIcon != null) {
                holder.image.setImageDrawable(appIcon);
            } else {
                holder.image.setImageResource(0);
            }
        }
        return row;
    }

}
