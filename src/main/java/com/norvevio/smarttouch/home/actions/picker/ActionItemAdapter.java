/*
 * Shows a list of AppActionItem entries as icon-and-label rows and reports the tapped row's item
 * to an ItemClickListener. getView reuses rows through a holder kept in each row's tag and rebinds
 * the holder's item every time. onClick reads that holder back to find which item was tapped.
 * setItems swaps the list and asks the attached view to redraw.
 */
package com.norvevio.smarttouch.home.actions.picker;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.norvevio.smarttouch.R;
import com.norvevio.smarttouch.home.actions.AppActionItem;
import com.norvevio.smarttouch.model.action.ItemClickListener;

import java.util.List;

public class ActionItemAdapter extends BaseAdapter implements View.OnClickListener {

    /**
     * May be null; getCount then reports zero, so no rows are requested.
     */
    private List<AppActionItem> items;
    private Context context;
    private ItemClickListener listener;

    public ActionItemAdapter(Context ctx, List<AppActionItem> objects, ItemClickListener l) {
        this.context = ctx;
        this.items = objects;
        listener = l;
    }

    /**
     * Kept as the row's tag; item is replaced on every bind, so a recycled row reports the entry
     * it now shows.
     */
    public class ActionItemHolder {
        public ImageView icon;
        public TextView label;

        AppActionItem item;

        public ActionItemHolder(ImageView iv, TextView tv) {
            this.icon = iv;
            this.label = tv;
        }
    }

    public void setItems(final List<AppActionItem> objects) {
        this.items = objects;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return items != null ? items.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they change when the list is replaced.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        View itemView = view;
        ActionItemHolder holder;

        if (itemView == null) {
            LayoutInflater vi = LayoutInflater.from(context);
            itemView = vi.inflate(R.layout.action_item_layout, null);

            ImageView iv = itemView.findViewById(R.id.imageView);
            TextView tv = itemView.findViewById(R.id.textView);

            holder = new ActionItemHolder(iv, tv);
            itemView.setTag(holder);
        }

        holder = (ActionItemHolder) itemView.getTag();

        AppActionItem item = items.get(position);
        holder.item = item;
        holder.icon.setBackground(item.icon);
        holder.label.setText(item.label);

        // The whole row is the click target, and its tag is the holder that dispatchClick depends
        // on.
        itemView.setOnClickListener(this);
        return itemView;
    }

    /**
     * Does nothing when there is no listener, or when the tag is not a holder with an item.
     */
    private void dispatchClick(final View v) {
        if (listener != null) {
            Object tag = v.getTag();
            if (tag instanceof ActionItemHolder) {
                ActionItemHolder holder = (ActionItemHolder) tag;
                if (null != holder.item) {
                    listener.onItemClick(holder.item, v);
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        dispatchClick(v);
    }

}
