/*
 * Lists AppActionItem entries like the plain item picker, but dims the entries whose serialized
 * key is already in the saved shortcut list. The keys come from ShortcutList when setItems is
 * called, or from setEnabledKeys. Each bind compares the row's item against them to pick an alpha
 * of 0.3 or 1.0. Taps pass through the holder stored in the row's tag to the ItemClickListener.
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
import com.norvevio.smarttouch.constants.ShortcutList;
import com.norvevio.smarttouch.model.action.ItemClickListener;

import java.util.ArrayList;
import java.util.List;

public class ActionListAdapter extends BaseAdapter implements View.OnClickListener {

    private List<AppActionItem> items;
    private Context context;
    private ItemClickListener listener;
    /**
     * Serialized keys of stored shortcuts; null until one of the setters runs, and while it is
     * null no row is dimmed.
     */
    private ArrayList<String> enabledKeys;

    /**
     * Created once in the constructor and read again on every setItems call.
     */
    ShortcutList store;

    public class ActionListHolder {
        public ImageView icon;
        public TextView label;

        AppActionItem item;

        public ActionListHolder(ImageView iv, TextView tv) {
            this.icon = iv;
            this.label = tv;
        }

    }

    public ActionListAdapter(Context ctx, List<AppActionItem> objects, ItemClickListener l) {
        this.context = ctx;
        this.items = objects;
        listener = l;
        store = new ShortcutList(ctx);
    }

    /**
     * Does not call notifyDataSetChanged, so rows already on screen keep their alpha until they
     * are bound again.
     */
    public void setEnabledKeys(ArrayList<String> keys) {
        enabledKeys = keys;
    }

    public void setItems(final List<AppActionItem> objects) {
        this.items = objects;
        // Reloaded here so the dimming matches the store at the moment the new list is shown.
        this.enabledKeys = store.getShortcuts();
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
        return position;
    }


    @Override
    public View getView(int position, View view, ViewGroup parent) {
        View itemView = view;
        ActionListHolder holder;

        if (itemView == null) {
            LayoutInflater vi = LayoutInflater.from(context);
            itemView = vi.inflate(R.layout.action_item_layout, null);

            ImageView iv = itemView.findViewById(R.id.imageView);
            TextView tv = itemView.findViewById(R.id.textView);

            holder = new ActionListHolder(iv, tv);
            itemView.setTag(holder);
        }

        holder = (ActionListHolder) itemView.getTag();

        AppActionItem item = items.get(position);
        holder.item = item;
        holder.icon.setBackground(item.icon);
        holder.label.setText(item.label);

        // An item found in enabledKeys is drawn at 0.3 alpha and any other at full opacity. Alpha
        // is set on every bind because a recycled row still carries its last value.
        float alpha = (isActionEnabled(holder.item)) ? 0.3f : 1.0f;
        holder.icon.setAlpha(alpha);
        holder.label.setAlpha(alpha);

        itemView.setOnClickListener(this);
        return itemView;
    }

    private boolean isActionEnabled(AppActionItem item) {

        // Matches by exact string equality of serialize() against each stored key.
        return enabledKeys != null ? enabledKeys.contains(item.serialize()) : false;
    }

    /**
     * Dimmed rows still report their item when tapped.
     */
    private void dispatchClick(final View v) {
        if (listener != null) {
            Object tag = v.getTag();
            if (tag instanceof ActionListHolder) {
                ActionListHolder holder = (ActionListHolder) tag;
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
