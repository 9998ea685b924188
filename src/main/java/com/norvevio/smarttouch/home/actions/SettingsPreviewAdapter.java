/*
 * Feeds a list of LaunchCategory slots into row views and lets the list reorder them by drag and
 * drop. getView inflates a row on first use and pads it by the direction set through setDirection.
 * It then either fills the row from the category or blanks it, depending on the slot type;
 * isEnabled uses the same three types. The DragListener callbacks refuse drags and drops on slot
 * type 0, and move an entry by removing and reinserting it, which ArrayAdapter reports to the
 * list. Taps on a row's delete badge are passed to the ItemClickListener given at construction.
 */
package com.norvevio.smarttouch.home.actions;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.norvevio.smarttouch.R;
import com.norvevio.smarttouch.home.actions.dnd.DragListener;
import com.norvevio.smarttouch.model.action.ItemClickListener;
import com.norvevio.smarttouch.model.action.LaunchCategory;
import com.norvevio.smarttouch.model.action.LaunchItem;
import com.norvevio.smarttouch.widget.CircleBitmapDrawable;

import java.util.List;

/**
 * List adapter for the settings preview, whose slots can be reordered by drag and drop.
 */
public class SettingsPreviewAdapter extends ArrayAdapter<LaunchCategory>
        implements android.view.View.OnClickListener, DragListener {

    private String logTag = "SettingsPreviewListAdapter"; //$NON-NLS-1$
    
    /**
     * Used to inflate rows and to read the icon scale and padding resources.
     */
    private Context context = null;
    /**
     * Receives delete-badge taps; when it is null, taps are ignored.
     */
    private ItemClickListener listener = null;
    /**
     * Read only when a row is first inflated, and stays -1 until setDirection is called.
     */
    private int direction = -1;

    public SettingsPreviewAdapter(Context context, int resource,
            List<LaunchCategory> objects, ItemClickListener listener) {
        super(context, resource, objects);

        this.context = context;
        this.listener = listener;
    }

    /**
     * Shows a slot as empty. The background stays, icon and label become INVISIBLE so they keep
     * their layout space, and the badge becomes GONE. Each view is looked up and skipped if the
     * layout lacks it.
     */
    private void clearSlot(View v) {
        View emptySlotBgView = v.findViewById(R.id.empty_slot_bg_view); 
        ImageView iconIv = (ImageView) v.findViewById(R.id.app_icon_iv);
        ImageView closeIv = (ImageView) v.findViewById(R.id.delete_badge_iv);
        TextView labelTv = (TextView) v.findViewById(R.id.app_name_tv);
        if (emptySlotBgView != null) emptySlotBgView.setVisibility(View.VISIBLE);
        if (iconIv != null) iconIv.setVisibility(View.INVISIBLE);
        if (closeIv != null) closeIv.setVisibility(View.GONE);
        if (labelTv != null) labelTv.setVisibility(View.INVISIBLE);
    }

    /**
     * The icon is set only when the category has one; otherwise a recycled row's earlier icon is
     * cleared.
     */
    private void bindSlot(View v, LaunchCategory category) {
        View emptySlotBgView = v.findViewById(R.id.empty_slot_bg_view); 
        ImageView iconIv = (ImageView) v.findViewById(R.id.app_icon_iv);
        ImageView closeIv = (ImageView) v.findViewById(R.id.delete_badge_iv);
        TextView labelTv = (TextView) v.findViewById(R.id.app_name_tv);
        if (emptySlotBgView != null) emptySlotBgView.setVisibility(View.VISIBLE);
        if (iconIv != null && category.icon != null) {
            iconIv.setVisibility(View.VISIBLE);
            CircleBitmapDrawable drawable = new CircleBitmapDrawable(category.icon);
            int scalePercentage = context.getResources().getInteger(R.integer.shortcut_icon_scale);
            // The resource is a percentage, so a value of 80 gives a scale of 0.8.
            drawable.setScale(scalePercentage / 100f);
            iconIv.setImageDrawable(drawable);
        } else if (iconIv != null) {
            iconIv.setImageDrawable(null);
        }
        if (closeIv != null) {
            closeIv.setVisibility(View.VISIBLE);
            // The category is stored as the badge's tag so onClick can read back which slot was
            // tapped.
            closeIv.setOnClickListener(this);
            closeIv.setTag(category);
        }
        if (labelTv != null) {
            labelTv.setVisibility(View.VISIBLE);
            labelTv.setText(category.label);
        }
    }

    /**
     * Affects only rows inflated after the call; rows already created keep their padding when they
     * are recycled.
     */
    public void setDirection(int direction) {
        this.direction = direction;
    }

    @Override
    public boolean canDrop(int from, int to) {
        LaunchCategory category = getItem(to);
        return (category.category != 0);
    }

    @Override
    public void onDrop(int from, int to) {
        // The remove shifts later entries down, so to is read against the shortened list: moving
        // from 0 to 2 in [A, B, C] gives [B, A, C] after the remove and [B, C, A] after the
        // insert.
        LaunchCategory src = getItem(from);
        remove(src);
        insert(src, to);
    }

    @Override
    public boolean onDragStart(int position) {
        // Slots of type 0 cannot be picked up.
        LaunchCategory category = getItem(position);
        return (category.category != 0);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;

        if (v == null) {
            LayoutInflater vi = LayoutInflater.from(context);
            // Inflated without a parent, so the layout parameters of the layout's root are not
            // applied.
            v = vi.inflate(R.layout.settings_preview_list_item, null);
            int padding = context.getResources().getDimensionPixelSize(R.dimen.settings_preview_list_padding_s);
            // direction 1 puts the padding on the end side, any other on the start side
            if (direction == 1) {
                ViewCompat.setPaddingRelative(v, 0, 0, padding, 0);
            } else {
                ViewCompat.setPaddingRelative(v, padding, 0, 0, 0);
            }
        }

        LaunchCategory category = getItem(position);
        // slot types 3 to 5 hold an item, every other slot shows as empty
        switch (category.category) {
        case 3:
        case 4:
        case 5:
            bindSlot(v, category);
            break;
        case 0:
            // no break
        default:
            clearSlot(v);
            break;
        }

        return v;
    }

    @Override
    public boolean isEnabled(int position) {
        // The bound check comes first so getItem is never called past the end; only filled slot
        // types can be selected.
        return (position < getCount())
                && ((getItem(position).category == 3)
                        || (getItem(position).category == 4)
                        || (getItem(position).category == 5));
    }

    @Override
    public void onClick(View v) {
        // Only LaunchItem tags are forwarded, together with the tapped badge as the view.
        Object tag = v.getTag();
        if (tag instanceof LaunchItem) {
            LaunchItem launchItem = (LaunchItem) tag;
            if (null != listener) {
                listener.onItemClick(launchItem, v);
            }
        }
    }
}
