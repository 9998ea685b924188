/*
 * Builds and caches the views of the menu items from a list of LaunchCategory entries, one view
 * per position in a 17-slot array. getView picks a layout by category, gives plain items a round
 * scaled icon, and binds switch items (category 4) to the current state of the matching system
 * feature. Each button carries its item as its tag. Clicks pass that item to the
 * ItemClickListener, while touches only dim and restore the button's container. setItems, moveItem
 * and removeItem change the list and shift or clear the cached views so each slot keeps matching
 * its item.
 */
package com.norvevio.smarttouch.floating.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Outline;
import android.media.AudioManager;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.view.ViewParent;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.norvevio.smarttouch.R;
import com.norvevio.smarttouch.controller.connectivity.ConnectivityUtils;
import com.norvevio.smarttouch.controller.hotspot.WifiHotspotController;
import com.norvevio.smarttouch.controller.rotation.RotationSettings;
import com.norvevio.smarttouch.controller.ringer.RingerController;
import com.norvevio.smarttouch.controller.torch.DistressSignalManager;
import com.norvevio.smarttouch.controller.torch.TorchController;
import com.norvevio.smarttouch.constants.ShortcutAction;
import com.norvevio.smarttouch.model.action.ItemClickListener;
import com.norvevio.smarttouch.model.action.LaunchCategory;
import com.norvevio.smarttouch.widget.CircleBitmapDrawable;

import java.util.ArrayList;

/**
 * 仿照ListAdapter的一个适配器，作用是把LaunchCategory转换成View
 * @see LaunchCategory
 */
public class ShortcutAdapter implements View.OnClickListener, View.OnTouchListener {
    /**
     * setItems rejects longer lists, so the list never holds more than 17 items and every position
     * has a slot in itemViews.
     */
    private ArrayList<LaunchCategory> items = new ArrayList<>();
    private View[]itemViews = new View[17];
    private ItemClickListener listener = null;

    /**
     * A null list leaves the adapter empty; with a null listener, clicks do nothing.
     */
    public ShortcutAdapter(ArrayList<LaunchCategory>items, ItemClickListener listener) {
        if (items != null)
            setItems(items);
        this.listener = listener;
    }

    /**
     * Only category 4 items are handled. Their data is parsed as an integer action id, so
     * non-numeric data throws NumberFormatException. The ripple background is set before the state
     * is looked up.
     */
    private void bindActionView(Context context, LaunchCategory item, ToggleButton tbBtn, TextView tvText) {
        if(tbBtn == null || tvText == null || item == null) {
            return;
        }
        final int itemCategory = item.category;
        // 只处理开关类item
        if (itemCategory != 4){
            return;
        }
        ShortcutAction action = ShortcutAction.fromId(Integer.parseInt(item.data));
        int bg = action.getRippleResId();
        tbBtn.setBackgroundResource(bg);
        Resources res = context.getResources();
        boolean checked = false;
        switch (action) {
            case ACTION_FLASHLIGHT_ST: {
                checked = TorchController.getInstance(context).isOn();
                break;
            }
            // Rotation sets both the checked state and the auto-rotate or portrait text, then
            // returns.
            case ACTION_ROTATE_ST: {
                checked = RotationSettings.isAutoRotationEnabled(context);
                tbBtn.setChecked(checked);
                String body = res.getString(checked? R.string.ST_BODY_AUTOROTATE : R.string.ST_BODY_PORTRAIT);
                tvText.setText(body);
                return;
            }
            case ACTION_AIRPLANE_ST: {
                checked = ConnectivityUtils.isAirplaneModeOn(context);
                break;
            }
            case ACTION_BLUETOOTH_ST: {
                checked = ConnectivityUtils.isBluetoothEnabled(context);
                break;
            }
            case ACTION_WIFI_ST: {
                checked = ConnectivityUtils.isWifiEnabled(context);
                break;
            }
            case ACTION_SOUND_MODE_ST: {
                // Sound mode shows the ringer mode by replacing the background and leaves the
                // checked state alone; an unknown mode keeps the ripple background.
                RingerController manager = RingerController.getInstance(context);
                int ringerMode = manager.getRingerMode();
                int soundTool;
                if (ringerMode == AudioManager.RINGER_MODE_SILENT) {
                    soundTool = R.drawable.st_tools_soundmode_silent;
                }
                else if (ringerMode == AudioManager.RINGER_MODE_VIBRATE) {
                    soundTool = R.drawable.st_tools_soundmode_vibrate;
                }
                else if (ringerMode == AudioManager.RINGER_MODE_NORMAL) {
                    soundTool = R.drawable.st_tools_soundmode_normal;
                } else {
                    return;
                }
                tbBtn.setBackgroundResource(soundTool);
                return;
            }
            case ACTION_HOTSPOT_ST: {
                WifiHotspotController manager = WifiHotspotController.getInstance(context);
                checked = manager.isHotspotEnabled();
                break;
            }
            case ACTION_SOS_SIGNAL: {
                checked = DistressSignalManager.getInstance(context).isRunning();
                break;
            }
            // Actions not listed leave the toggle untouched.
            default:
                return;
        }
        tbBtn.setChecked(checked);
    }

    public int getCount() {
        return items != null ? items.size() : 0;
    }

    /**
     * A null context or a position past the end gives null. A cached view is returned before any
     * binding, so a switch keeps the state it had when first built until setItems clears the
     * cache.
     */
    public View getView(Context context, int position) {
        final int N = getCount();
        if(context == null) {
            return null;
        }
        if (position >= N)
            return null;
        // A negative position throws from the list before the cache is checked.
        LaunchCategory item = getItem(position);
        if (position < itemViews.length && itemViews[position]!=null)
            return itemViews[position];
        final int itemCategory;
        // A null item is laid out as a plain shortcut, and any category outside 1 to 4 keeps that
        // same default layout.
        if (item != null)
            itemCategory = item.category;
        else
            itemCategory = 3;
        int layoutId = R.layout.item_shortcut_layout;
        if (itemCategory == 2) // 主按钮
            layoutId = R.layout.item_main_layout;
        else if (itemCategory == 1) // 添加按钮
            layoutId = R.layout.item_add_app_layout;
        else if (itemCategory == 3)
            layoutId = R.layout.item_shortcut_layout;
        else if (itemCategory == 4) // 开关类item
            layoutId = R.layout.item_action_layout;
        // The view is inflated without a parent and returned detached, so the caller must add it.
        View rootView = LayoutInflater.from(context).inflate(layoutId, null);
        TextView tvText = (TextView)rootView.findViewById(R.id.item_text);
        if (tvText != null && item != null) {
            if (item.label != null)
            	tvText.setText(item.label);
        }
        
        
        if(itemCategory!=4){
        	// 快捷方式Icon显示设置
            ImageButton btn = (ImageButton)rootView.findViewById(R.id.item_btn);
            if (btn != null) {
                if (item != null && item.icon != null) {
                	// 按资源中配置的比例缩放Icon
                	Resources res = context.getResources();
                	// The integer resource is a percentage; for example 80 scales the icon to 0.8.
                	float scale = res.getInteger(R.integer.shortcut_icon_scale) / 100f;
                    CircleBitmapDrawable drawable = new CircleBitmapDrawable(item.icon);
                    drawable.setScale(scale);
                	btn.setImageDrawable(drawable);
                	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        // The oval outline gives the round icon a matching shadow shape.
                        btn.setOutlineProvider(new ViewOutlineProvider() {
                            @Override
                            public void getOutline(View view, Outline outline) {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                    outline.setOval(0, 0, view.getWidth(), view.getHeight());
                                }
                            }
                        });
                    }
                }
                // Both listeners are this adapter, and the tag lets onClick recover the item;
                // these are set even when there is no icon.
                btn.setOnTouchListener(this);
                btn.setOnClickListener(this);
                btn.setTag(item);
                if (itemCategory == 2) {
                    btn.setBackgroundResource(R.drawable.item_icon_background_with_stroke_expand);
                }
            }
        }else{
        	// 开关按钮设置
            ToggleButton tbBtn = (ToggleButton)rootView.findViewById(R.id.item_btn);
            tbBtn.setOnTouchListener(this);
            tbBtn.setOnClickListener(this);
            tbBtn.setTag(item);
            // The toggle gets the same listeners and tag before its state is bound.
            bindActionView(context, item, tbBtn, tvText);
        }
        // position is below 17 here because the list never exceeds 17 items.
        itemViews[position] = rootView;
        return rootView;
    }

    /**
     * There is no bounds check, so an out-of-range position throws from the list.
     */
    public LaunchCategory getItem(int position) {
        if (items!=null) {
            return items.get(position);
        }
        return null;
    }

    /**
     * Shifts every item between from and to one step toward from, then puts the moved item at to,
     * moving cached views the same way. For example, [a, b, c, d] with from 1 and to 3 becomes [a,
     * c, d, b]; from 3 to 1 gives [a, d, b, c]. Neither index is checked.
     */
    public void moveItem(int from, int to) {
        int step = Math.abs(to - from);
        int oriationMoving = -1; // 1 = Right, -1 = Left
        if (to < from)
            oriationMoving = 1;
        LaunchCategory srcItem = items.get(from);
        View srcView = itemViews[from];
        for (int i = 0; i < step; ++ i) {
            if (oriationMoving == 1) {
                items.set(from-i, items.get(from-(i+1)));
                itemViews[from-i] = itemViews[from-(i+1)];
            } else {
                items.set(from+i, items.get(from+(i+1)));
                itemViews[from+i] = itemViews[from+(i+1)];
            }
        }
        items.set(to, srcItem);
        itemViews[to] = srcView;
    }

    /**
     * 设置item列表，并清空已缓存的View
     * @param list 新的item列表，超过17项时忽略
     */
    public void setItems(ArrayList<LaunchCategory> list) {
        // A null list, or one with more than 17 entries, is ignored and the current items stay.
        if (list == null)
            return;
        if (list.size() > 17)
            return;
        // Items are copied into the adapter's own list, and every cached view is dropped so
        // getView rebuilds them.
        items.clear();
        items.addAll(list);
        for (int i = 0, len = itemViews.length; i < len; ++ i)
            itemViews[i] = null;
    }

    /**
     * 取得当前各item的序列化字符串
     * @return 字符串列表
     */
    public ArrayList<String> getItemNames() {
        ArrayList<String> s = new ArrayList<String>();
        final int N = getCount();
        for (int i = 0; i < N; ++ i) {
            LaunchCategory item = getItem(i);
            if (item == null)
                continue;
            // Only categories 3, 4 and 5 are serialized; the main (2) and add (1) buttons and null
            // entries are left out.
            if (item.category == 3
                || item.category == 4
                || item.category == 5)
                s.add(item.serialize());
        }
        return s;
    }

    /**
     * 删除对应position的item
     * @param position 要删除的位置
     */
    public void removeItem(int position) {
        // N is the count before removal. For example, with 4 items, removing position 1 moves
        // views 2 and 3 down one slot and empties slot 3. An out-of-range position does nothing.
        final int N = getCount();
        if (position < 0 || position >= N)
            return;
        items.remove(position);
        int i = position;
        for (; i < N; ++ i) {
            if (i == N-1) {
                itemViews[i] = null;
                return;
            }
            itemViews[i] = itemViews[i+1];
        }
    }

    @Override
	public void onClick(View v) {
        // click event happen
        Object tag = v.getTag();
        // Only views tagged by getView with a LaunchCategory are forwarded.
        if (!(tag instanceof LaunchCategory))
            return;
        if (listener == null)
            return;
        listener.onItemClick((LaunchCategory)tag, v);
    }

	@Override
	public boolean onTouch(View v, MotionEvent event) {
        // Down dims the parent to 0.4 alpha and up or cancel restores it, but only when the parent
        // is the button container. Returning false leaves the event to the view, so its click
        // handling still runs.
        int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN) {
            ViewParent vp = v.getParent();
            if (!(vp instanceof View))
                return false;
            View vpv = (View)vp;
            if (vpv.getId() != R.id.item_btn_container)
                return false;
            vpv.setAlpha(0.4f);
        } else if (action == MotionEvent.ACTION_CANCEL
                || action == MotionEvent.ACTION_UP) {
            ViewParent vp = v.getParent();
            if (!(vp instanceof View))
                return false;
            View vpv = (View)vp;
            if (vpv.getId() != R.id.item_btn_container)
                return false;
            vpv.setAlpha(1f);
        }
        return false;
	}
}
