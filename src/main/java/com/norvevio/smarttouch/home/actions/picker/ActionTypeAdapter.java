/*
 * Lists every ShortcutAction the device supports as a picker row and reports the tapped one as an
 * AppActionItem. The constructor builds the type list from the enum, drops two actions below
 * Lollipop, and reads the stored shortcut keys once. Each bind wraps the row's type in a new
 * AppActionItem held by the row's holder. That item's serialized form decides whether the row is
 * dimmed, and it is the item passed to the ItemClickListener when the row is tapped.
 */
package com.norvevio.smarttouch.home.actions.picker;

import android.content.Context;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.norvevio.smarttouch.R;
import com.norvevio.smarttouch.home.actions.AppActionItem;
import com.norvevio.smarttouch.constants.ShortcutAction;
import com.norvevio.smarttouch.constants.ShortcutList;
import com.norvevio.smarttouch.model.action.ItemClickListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ActionTypeAdapter extends BaseAdapter implements View.OnClickListener {

    private List<ShortcutAction> types;
    private Context context;
    private ItemClickListener listener;
    private ArrayList<String> enabledKeys;

    public class ActionTypeHolder {
        public ImageView icon;
        public TextView label;

        public AppActionItem item;

        public ActionTypeHolder(ImageView iv, TextView tv) {
            this.icon = iv;
            this.label = tv;
        }
    }
    public ActionTypeAdapter(Context ctx, ItemClickListener l) {
        this.context = ctx;
        this.listener = l;

        // Copied into an ArrayList because the list from Arrays.asList has a fixed size and would
        // throw on remove.
        this.types = new ArrayList<>(Arrays.asList(ShortcutAction.values()));

        // Below API 21 the recording and power key actions are left out, so the types after them
        // move to lower positions.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            types.remove(ShortcutAction.ACTION_RECORDING_KEY);
            types.remove(ShortcutAction.ACTION_POWER_KEY);
        }

        ShortcutList store = new ShortcutList(ctx);
        // Read only here; later changes to the store show up only through setEnabledKeys.
        this.enabledKeys = store.getShortcuts();
    }

    /**
     * Does not notify the adapter, so rows change alpha only when they are next bound.
     */
    public void setEnabledKeys(ArrayList<String> keys) {
        enabledKeys = keys;
    }

    @Override
    public int getCount() {
        return types.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the ShortcutAction itself, not the AppActionItem that the row hands to the
        // listener.
        return types.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        View itemView = view;
        ActionTypeHolder holder;

        if (itemView == null) {
            LayoutInflater vi = LayoutInflater.from(context);
            itemView = vi.inflate(R.layout.action_item_layout, null);

            ImageView iv = itemView.findViewById(R.id.imageView);
            TextView tv = itemView.findViewById(R.id.textView);

            holder = new ActionTypeHolder(iv, tv);
            itemView.setTag(holder);
        }

        holder = (ActionTypeHolder) itemView.getTag();

        ShortcutAction type = types.get(position);
        holder.icon.setBackgroundResource(type.getIconResId());
        holder.label.setText(type.getLabelResId());

        // A new item is built on every bind from the type's id as a string, its label text and its
        // icon, so the holder always matches the type now at this position.
        holder.item = new AppActionItem(1, "", "", "", String.valueOf(type.getId()), context.getResources().getString(type.getLabelResId()),
                                             ContextCompat.getDrawable(context, type.getIconResId()));

        // A type whose built item serializes to a stored key is dimmed to 0.3; the others show at
        // 1.0.
        float alpha = (isActionEnabled(holder.item)) ? 0.3f : 1.0f;
        holder.icon.setAlpha(alpha);
        holder.label.setAlpha(alpha);

        itemView.setOnClickListener(this);
        return itemView;
    }

    private boolean isActionEnabled(AppActionItem item) {

        return enabledKeys != null ? enabledKeys.contains(item.serialize()) : false;
    }

    /**
     * Dimmed rows still dispatch their item when tapped.
     */
    private void dispatchClick(final View v) {
        if (listener != null) {
            Object tag = v.getTag();
            if (tag instanceof ActionTypeHolder) {
                ActionTypeHolder holder = (ActionTypeHolder) tag;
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
