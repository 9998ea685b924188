/*
 * Lets the user pick up to 15 actions from three tabbed fragment lists and shows the chosen ones
 * in a reorderable preview list beside the tabs. The selection is held as serialized keys in
 * selectedKeys and written through actionStore after each add, remove or drag. previewItems
 * mirrors those keys as LaunchCategory rows, and an unset placeholder row is appended when there
 * are fewer than 15. Clicks from the fragments arrive in onItemClick, which edits selectedKeys and
 * then asks ListReorderAnimator to animate the preview; the animator's callbacks are what actually
 * change previewItems. Drags over the preview pass through PreviewDragListener to handleDragOver,
 * which hit-tests the pointer and moves the placeholder. onCreate must load selectedKeys and
 * previewMode before setupViews, because the preview is built from them.
 */
package com.norvevio.smarttouch.home.actions;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.DragEvent;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.Toast;

import com.norvevio.smarttouch.R;
import com.norvevio.smarttouch.external.firebase.ads.BannerAds;
import com.norvevio.smarttouch.external.firebase.ads.InterstitialAds;
import com.norvevio.smarttouch.home.actions.animator.ListReorderAnimator;
import com.norvevio.smarttouch.home.actions.dnd.DndListView;
import com.norvevio.smarttouch.home.actions.fm.AppActionFragment;
import com.norvevio.smarttouch.home.actions.fm.BaseActionFragment;
import com.norvevio.smarttouch.home.actions.fm.ShortcutActionFragment;
import com.norvevio.smarttouch.log.Logger;
import com.norvevio.smarttouch.constants.FloatingConfig;
import com.norvevio.smarttouch.constants.ShortcutList;
import com.norvevio.smarttouch.model.action.ItemClickListener;
import com.norvevio.smarttouch.model.action.LaunchCategory;
import com.norvevio.smarttouch.model.action.LaunchItem;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.List;

/**
 * Each fragment gets this activity from newInstance, and onItemClick toggles the clicked action in
 * or out of the selection.
 */
public class ActionSettingsActivity extends AppCompatActivity implements ItemClickListener {

    /******************************************
     *                                        *
     *               Members                  *
     *                                        *
     ******************************************/
    /**
     * The context of this activity.
     */
    private Context context;

    private Toolbar toolbar;

    /**
     * Loaded with a banner at the end of onCreate and destroyed in onDestroy before
     * super.onDestroy.
     */
    private AdView adView;

    /**
     * The list used on preview layout.
     */
    private DndListView previewList;

    /**
     * The container of the preview list.
     */
    private ViewGroup previewListContainer;

    /**
     * The layout which holds the preview list container.
     */
    private LinearLayout listContainer;

    /**
     * The width dimension of the horizontal divider.
     */
    private int horizontalDividerWidth;

    /**
     * The height dimension of the divider
     */
    private int dividerHeight;

    /**
     * The height dimension of the item
     */
    private int itemHeight;

    /**
     * The width dimension of the item
     */
    private int itemWidth;

    /**
     * The adapter which bases on the preview list.
     */
    private SettingsPreviewAdapter previewAdapter;

    /**
     * The list of items which are displayed on the preview list.
     */
    private ArrayList<LaunchCategory> previewItems = new ArrayList<>();

    /**
     * The actions selected by user.
     */
    private ArrayList<String> selectedKeys = new ArrayList<>();

    /**
     * onItemClick pushes the new selection as a filter to baseFragment and appFragment only;
     * shortcutFragment is not refreshed there.
     */
    private BaseActionFragment baseFragment;
    private AppActionFragment appFragment;
    private ShortcutActionFragment shortcutFragment;

    /**
     * The action list storage.
     */
    private ShortcutList actionStore;

    /**
     * The toast msg on setting.
     */
    private Toast toast;

    private ArrayList<AppActionItem> appItems = new ArrayList<AppActionItem>();


    /**
     * This flag indicates that this activity
     * start from command.[start_from_cmd]
     */
    private boolean startedFromCommand = false;

    /**
     * The type of direction of the floating button which EDGE to.
     */
    private int previewMode = -1;

    /**
     * If the animation is ongoing.
     */
    private boolean animating = false;

    /**
     * Called on resume and pause; currently does nothing.
     */
    private void setAnimationEnabled(boolean enable) {
    }

    /**
     * Builds the adapter and both listeners only once, but makes a new ListReorderAnimator on
     * every call. The callbacks keep previewItems at 15 entries or fewer and restore a placeholder
     * when a full list loses a row.
     */
    private void setupPreviewList() {
        if (previewAdapter == null) {
            previewAdapter = new SettingsPreviewAdapter(this, R.layout.settings_preview_list_item,
                    previewItems, this);
            // The direction is set only when the adapter is created, so previewMode must already
            // hold the edge side read in onCreate.
            previewAdapter.setDirection(previewMode);
        }

        previewList.setAdapter(previewAdapter);

        //Setup animation
        if (animatorListener == null) {
            animatorListener = new ListReorderAnimator.AnimationCallbacks() {

                @Override
                public void onItemChanged(int index) {
                    // The size and last row are read before the removal, so the check below sees
                    // the list as it was.
                    int count = previewItems.size();
                    LaunchCategory lastItem = previewItems.get(count - 1);

                    previewItems.remove(index);

                    // Example: 15 real actions and no placeholder. Removing one leaves 14, and a
                    // new placeholder brings the list back to 15 so the add slot reappears.
                    if (count == 15
                            && !lastItem.isCategoryUnset()) {
                        previewItems.add(LaunchCategory.createUnsetCategory());
                    }

                    previewAdapter.notifyDataSetChanged();
                }

                @Override
                public void onItemAdded(int index, Object obj) {
                    LaunchCategory item = (LaunchCategory) obj;
                    // Passing false loads the label and icon without touching the stored selection
                    // if the package is missing.
                    refreshAppItem(item, false);
                    previewItems.add(index, item);

                    int count = previewItems.size();
                    // Example: 14 actions plus a trailing placeholder make 15. An insertion before
                    // the placeholder makes 16, so the last row (the placeholder) is dropped.
                    if (count > 15) {
                        previewItems.remove(count - 1);
                    }

                    previewAdapter.notifyDataSetChanged();
                }

                @Override
                public void onAnimationStart(boolean reverse) {
                    // Only forward animations set the flag; handleDragOver skips moving the drag
                    // position while it is set.
                    if (!reverse) {
                        animating = true;
                    }
                }

                @Override
                public void onAnimationEnd(boolean reverse) {
                    // A reverse animation does not clear the flag. When it ends, the list scrolls
                    // so the last row is visible.
                    if (!reverse) {
                        animating = false;
                        previewAdapter.notifyDataSetChanged();
                    } else {
                        previewList.smoothScrollToPosition(previewItems.size() - 1);
                    }
                }

            };
        }

        if (dndListener == null) {
            dndListener = new DndListView.DndListener() {

                @Override
                public void onDragStart() {
                }

                // After a drag reorder, the on-screen order becomes the saved order: the keys are
                // rebuilt from previewItems, then the title is updated and the list is saved.
                @Override
                public void onDragEnd() {
                    syncSelectedFromPreview();
                    updateTitle();
                    saveSelection();
                }

            };
        }

        // The adapter also serves as the drag-and-drop controller, so previewItems is the list
        // being reordered.
        previewList.setDndController(previewAdapter);
        previewList.setDndListener(dndListener);
        previewList.setDndMode(true);

        animator = new ListReorderAnimator(this, previewList);
        animator.setListener(animatorListener);
    }

    /**
     * The drag and drop listener of the preview list.
     */
    private DndListView.DndListener dndListener;

    private ListReorderAnimator animator;

    /**
     * The listener which bases on the animation of the preview
     * list.
     * It will handle the action both before and after the animation.
     */
    private ListReorderAnimator.AnimationCallbacks animatorListener;

    /**
     * Set up the layout of this screen.
     */
    @SuppressLint("ResourceAsColor")
    private void setupViews() {
        //Setup viewpager
        TabLayout tabLayout = findViewById(R.id.tabLayout);
        ViewPager viewPager = findViewById(R.id.masterViewPager);
        // Tabs appear in the order of addFragment calls below.
        ActionSettingsActivity.PreviewPagerAdapter adapter = new ActionSettingsActivity.PreviewPagerAdapter(getSupportFragmentManager());

        // add fragment here
        baseFragment = BaseActionFragment.newInstance(this);
        appFragment = AppActionFragment.newInstance(this);
        shortcutFragment = ShortcutActionFragment.newInstance(this);

        adapter.addFragment("Base Action", baseFragment);
        adapter.addFragment("Application", appFragment);
        adapter.addFragment("Shortcut", shortcutFragment);

        viewPager.setAdapter(adapter);
        tabLayout.setupWithViewPager(viewPager);

        previewList = findViewById(R.id.settings_preview_list);

        listContainer = findViewById(R.id.settings_list_container);

        previewListContainer = findViewById(R.id.settings_preview_list_container);

        // The list is not focusable and has a transparent selector, so rows show no focus or press
        // highlight while being dragged.
        previewList.setFocusable(false);
        previewList.setFocusableInTouchMode(false);
        // All drag events over the preview go through PreviewDragListener, which routes them to
        // handleDragOver and finishDrag.
        previewList.setOnDragListener(new PreviewDragListener());
        previewList.setSelector(new ColorDrawable(Color.TRANSPARENT));

        previewList.setBackgroundResource(R.color.settings_preview_list_background);
        setupPreviewContainer();

        // The adapter must exist before loadPreviewItems runs. That method refills the same
        // previewItems list the adapter was given, so the adapter is not replaced.
        setupPreviewList();
        loadPreviewItems();
    }

    /**
     * Re-inserts the container as the first child if it has been detached, gives it the fixed
     * preview width and full height, and applies the divider and padding to the list. The local
     * dividerHeight reads the same dimension the field gets in onCreate.
     */
    private void setupPreviewContainer() {
        if (previewListContainer.getParent() == null) {
            listContainer.addView(previewListContainer, 0);
        }

        Resources res = this.getResources();

        ViewGroup.LayoutParams p = previewListContainer.getLayoutParams();
        p.width = res.getDimensionPixelSize(R.dimen.settings_preview_list_w);
        p.height = LinearLayout.LayoutParams.MATCH_PARENT;
        int dividerHeight = res.getDimensionPixelSize(R.dimen.settings_preview_list_divider_h);
        int paddingTop = res.getDimensionPixelSize(R.dimen.settings_preview_list_padding_t);
        int paddingBottom = res.getDimensionPixelSize(R.dimen.settings_preview_list_padding_b);
        previewList.setDividerHeight(dividerHeight);
        previewList.setPadding(0, paddingTop, 0, paddingBottom);

        listContainer.setOrientation(LinearLayout.HORIZONTAL);

        // Edge side 2 lays the container out left to right, any other side right to left, so the
        // preview sits on the side facing the floating button.
        if (previewMode == 2) {
            ViewCompat
                    .setLayoutDirection(listContainer, ViewCompat.LAYOUT_DIRECTION_LTR);
        } else {
            ViewCompat
                    .setLayoutDirection(listContainer, ViewCompat.LAYOUT_DIRECTION_RTL);
        }

    }

    /**
     * Rebuilds selectedKeys in preview order. Placeholder rows and any category other than the
     * three listed are left out, so the saved order follows what the user arranged.
     */
    private void syncSelectedFromPreview() {
        if (previewItems == null) {
            return;
        }
        selectedKeys.clear();

        int count = previewItems.size();
        for (int i = 0; i < count; i++) {
            LaunchCategory item = previewItems.get(i);
            if (item.category == 3
                    || item.category == 4
                    || item.category == 5) {
                // Only these categories are stored as selected actions
                selectedKeys.add(item.serialize());
            }
        }
    }

    /**
     * Writes the whole current list. Every caller runs it right after changing selectedKeys.
     */
    private void saveSelection() {
        actionStore.setShortcuts(selectedKeys);

    }

    /**
     * Load the action items to the list of preview items.
     */
    private void loadPreviewItems() {
        previewItems.clear();

        // A copy is iterated because refreshAppItem(…, true) can remove keys from selectedKeys
        // while this loop runs.
        ArrayList<String> ls = new ArrayList<String>(this.selectedKeys);

        int count = ls.size();
        for (int i = 0; i < count; i++) {
            String key = ls.get(i);
            if (TextUtils.isEmpty(key)) {
                continue;
            }
            // Keys that do not split into exactly five fields are skipped from the preview, but
            // they stay in selectedKeys.
            String[] keys = key.split(ShortcutList.fieldSeparator);
            if (keys.length != 5) {
                continue;
            }
            LaunchCategory item = new LaunchCategory(key, true);
            // If the package is missing, the key is removed from the selection and saved. If
            // loading just returns false, the row is left out but the key is kept.
            if (refreshAppItem(item, true)) {
                previewItems.add(item);
            }
        }
        // Example: with 15 valid stored keys, no placeholder is added. With 3, a fourth
        // placeholder row becomes the add slot.
        if (previewItems.size() < 15) {
            previewItems.add(LaunchCategory.createUnsetCategory());
        }
    }

    /**
     * This will reset the application item information
     * further more, it will remove the action if found this item
     * is not available.
     *
     * @param item         The item to be refresh.
     * @param doNotifyFail If the action should be removed from the selection
     *                     when this application can not be found.
     * @return If the item information has been loaded.
     */
    private boolean refreshAppItem(LaunchItem item, boolean doNotifyFail) {
        // Returns true only when loadLabelAndIcon reports success. The selection is edited only
        // when NameNotFoundException is thrown and doNotifyFail is set; in that case the key equal
        // to item.serialize() is removed, the title is updated and the list is saved.
        boolean isOk = false;
        boolean isFailed = false;
        try {
            if (item.loadLabelAndIcon(this.context)) {
                isOk = true;
            }
        } catch (PackageManager.NameNotFoundException e) {
            isFailed = true;
        }
        if (isFailed && doNotifyFail) {
            selectedKeys.remove(item.serialize());
            updateTitle();
            saveSelection();
        }
        return isOk;
    }

    private void showMaxItemsToast() {
        // The limit of 15 is formatted into the message.
        String tip = context.getString(R.string.settings_maximum_number, 15);
        // The previous toast is cancelled first, so repeated taps at the limit show one current
        // message instead of a queue.
        if (toast != null) {
            toast.cancel();
        }
        toast = Toast.makeText(context, tip, Toast.LENGTH_SHORT);
        toast.show();
    }

    /**
     * Update the title of this activity<br>
     * Title format: title(count)
     */
    private void updateTitle() {
        //Update title
        int selectedCount = selectedKeys.size();
        String title = getString(R.string.str_select_action);
        // Example: 3 selected gives the base title followed by "(3)". With none selected, the
        // count is left off.
        if (selectedCount > 0) {
            title += "(" + selectedCount + ")";
        }
        // Set as the activity title, which the action bar shows, so the label does not replace it
        // once onCreate has run.
        setTitle(title);
    }

    /**
     * Holds the preview index the dragged item currently targets. INVALID_POSITION means no drag
     * target is active; updateDragPosition sets it and resetDragPosition clears it.
     */
    private int dragPosition = AdapterView.INVALID_POSITION;

    /**
     * Returns the first unset row, or INVALID_POSITION if none exists.
     */
    private int findPlaceholderIndex() {
        int count = previewItems.size();

        for (int c = 0; c < count; c++) {
            LaunchCategory item = previewItems.get(c);
            if (item.isCategoryUnset()) {
                return c;
            }
        }

        return AdapterView.INVALID_POSITION;
    }

    private boolean hasPlaceholder() {
        int count = previewItems.size();

        for (int c = 0; c < count; c++) {
            LaunchCategory item = previewItems.get(c);
            if (item.isCategoryUnset()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Called from onDrag on ACTION_DRAG_ENTERED, and on ACTION_DRAG_EXITED from the preview. If a
     * drag target was set, the placeholder is animated and then re-appended if it is gone, so the
     * list keeps an add slot.
     */
    private void finishDrag() {
        if (dragPosition == AdapterView.INVALID_POSITION) {
            previewAdapter.notifyDataSetChanged();
            return;
        }

        int placeholderIndex = findPlaceholderIndex();

        if (placeholderIndex != AdapterView.INVALID_POSITION) {
            animator.moveItem(placeholderIndex, 1, false);
        }

        if (!hasPlaceholder()) {
            previewItems.add(LaunchCategory.createUnsetCategory());
        }
        resetDragPosition();

        previewAdapter.notifyDataSetChanged();
    }

    /**
     * Reset the drag position. This method should only be called
     * when drag gesture has been completed.
     */
    private void resetDragPosition() {
        dragPosition = AdapterView.INVALID_POSITION;
    }

    /**
     * Hit-tests the pointer along the chosen axis. At the bottom or top edge of a vertical list it
     * scrolls by one row (divider plus item height; e.g. 4px + 56px = 60px over 350ms). Otherwise
     * it moves the drag target to the row under the pointer.
     */
    private void handleDragOver(View dragView, DragEvent event, AdapterView<ListAdapter> listView, boolean vertical) {
        boolean isEdgeHit = false;
        int edgeState;
        DropPosition dp;

        if (vertical) {
            dp = computeVerticalDrop(event, listView);
        } else {
            dp = computeHorizontalDrop(event, listView);
        }
        int pos = dp.getDropIndex();
        isEdgeHit = dp.isEdgeHit();
        edgeState = dp.getEdgeState();
        /*
         * 判断是否拖到边缘，超过了半个视图
         */
        if (edgeState == DropPosition.EDGE_STATE_BOTTOM) {
            // For a horizontal list, edge states change nothing here.
            if (vertical) {
                DndListView dndListView = (DndListView) listView;
                dndListView.smoothScrollBy(dividerHeight + itemHeight, 350);
                updateDragPosition(dragView, pos, isEdgeHit);
            }
        } else if (edgeState == DropPosition.EDGE_STATE_TOP) {
            if (vertical) {
                DndListView dndListView = (DndListView) listView;
                dndListView.smoothScrollBy(-(dividerHeight + itemHeight), 350);
                updateDragPosition(dragView, pos, isEdgeHit);
            }
        } else if (edgeState == DropPosition.EDGE_STATE_NONE) {
            // Moves only to a real index that differs from the current one, and only when no
            // forward animation is running and the pointer is not in a scroll zone.
            if (pos != -1 && dragPosition != pos && !animating && !isEdgeHit) {
                updateDragPosition(dragView, pos, isEdgeHit);
                if (vertical) {
                    DndListView dndListView = (DndListView) listView;
                    dndListView.smoothScrollToPosition(pos);
                }
            }
        }

        // The preview is refreshed on every drag-location event, including those that changed
        // nothing, such as an unset edge state of -1.
        previewAdapter.notifyDataSetChanged();
    }

    /**
     * Three zones, tried in order. First the bottom half-row, but only while the current target is
     * one of the last two visible rows. Then the top half-row. Otherwise each visible child is
     * tested with half a divider of slack on each side. Example: a child spanning 100–160 with an
     * 8px divider is hit for y between 96 and 164.
     */
    private DropPosition computeVerticalDrop(DragEvent event, AdapterView<ListAdapter> listView) {
        DropPosition dp = new DropPosition();
        float y;
        int pos = AdapterView.INVALID_POSITION;
        View item;
        View lastItem;
        int itemCount = listView.getChildCount();
        int listLen = previewItems.size();
        y = event.getY();
        context.getResources().getDimensionPixelSize(R.dimen.settings_preview_list_divider_h);

        int firstVisible = listView.getFirstVisiblePosition();
        int lastVisible = listView.getLastVisiblePosition();

        lastItem = listView.getChildAt(itemCount - 1);

        if (y > listView.getY() + listView.getHeight() - itemHeight / 2 &&
                (dragPosition == lastVisible - 1 || dragPosition == lastVisible)) {
            // A bottom hit scrolls only if rows remain below the last visible one; otherwise it is
            // treated as a normal hit on that row.
            if (lastVisible < (listLen - 1)) {
                //Scroll down
                dp.setEdgeHit(true);//prevent the dragged view to be moved
                dp.setEdgeState(DropPosition.EDGE_STATE_BOTTOM);
            } else {
                dp.setEdgeState(DropPosition.EDGE_STATE_NONE);
            }
            pos = lastVisible;
        } else if (y < listView.getY() + itemHeight / 2) {
            //Scroll up
            if (firstVisible > 0) {
                dp.setEdgeHit(true);//prevent the dragged view to be moved
                dp.setEdgeState(DropPosition.EDGE_STATE_TOP);
            } else {
                dp.setEdgeState(DropPosition.EDGE_STATE_NONE);
            }
            pos = firstVisible;
        } else {
            for (int idx = 0; idx < itemCount; idx++) {
                item = listView.getChildAt(idx);
                if (y > item.getTop() - dividerHeight / 2 && y < item.getBottom() + dividerHeight / 2) {//hit the content of item
                    dp.setEdgeState(DropPosition.EDGE_STATE_NONE);
                    pos = idx + firstVisible;
                    break;
                }
            }
        }

        // Below the last child with no hit, the target becomes the last visible row. Otherwise pos
        // stays INVALID_POSITION and the edge state stays -1.
        if (pos == AdapterView.INVALID_POSITION && y > lastItem.getY()) {
            //Last item
            dp.setEdgeState(DropPosition.EDGE_STATE_NONE);
            pos = itemCount - 1 + firstVisible;
        }
        dp.setDropIndex(pos);
        dp.setFirstVisible(firstVisible);
        dp.setLastVisible(lastVisible);

        return dp;
    }

    /**
     * Mirrors computeVerticalDrop on the x axis, using itemWidth and horizontalDividerWidth.
     * onDrag always passes vertical, so it is reached only if that flag changes.
     */
    private DropPosition computeHorizontalDrop(DragEvent event, AdapterView<ListAdapter> listView) {
        DropPosition dp = new DropPosition();
        float x;
        int pos = AdapterView.INVALID_POSITION;
        View item;
        View lastItem;
        int itemCount = listView.getChildCount();
        int listLen = previewItems.size();

        x = event.getX();

        int firstVisible = listView.getFirstVisiblePosition();
        int lastVisible = listView.getLastVisiblePosition();

        lastItem = listView.getChildAt(itemCount - 1);

        if (x > listView.getRight() - itemWidth / 2 &&
                (dragPosition == lastVisible - 1 || dragPosition == lastVisible)) {
            if (lastVisible < (listLen - 1)) {
                //Scroll down
                dp.setEdgeHit(true);//prevent the dragged view to be moved
                dp.setEdgeState(DropPosition.EDGE_STATE_BOTTOM);
            } else {
                dp.setEdgeState(DropPosition.EDGE_STATE_NONE);
            }
            pos = lastVisible;
        } else if (x < listView.getLeft() + itemWidth / 2) {
            //Scroll up
            if (firstVisible > 0) {
                dp.setEdgeHit(true);//prevent the dragged view to be moved
                dp.setEdgeState(DropPosition.EDGE_STATE_TOP);
            } else {
                dp.setEdgeState(DropPosition.EDGE_STATE_NONE);
            }
            pos = firstVisible;
        } else {
            for (int idx = 0; idx < itemCount; idx++) {
                item = listView.getChildAt(idx);
                if (x < item.getRight() + horizontalDividerWidth / 2 &&
                        x > item.getLeft() - horizontalDividerWidth / 2) {
                    dp.setEdgeState(DropPosition.EDGE_STATE_NONE);
                    pos = idx + firstVisible;
                    break;
                }
            }
        }

        if (pos == AdapterView.INVALID_POSITION && x > lastItem.getX()) {
            //Last item
            dp.setEdgeState(DropPosition.EDGE_STATE_NONE);
            pos = itemCount - 1 + firstVisible;
        }

        dp.setDropIndex(pos);
        dp.setFirstVisible(firstVisible);
        dp.setLastVisible(lastVisible);

        return dp;
    }

    /**
     * When a drag target is already set, the placeholder is moved wherever it is. On the first
     * move it is moved only if it is the last row. The edge-hit flag is passed to the animator
     * before the new target is recorded.
     */
    private void updateDragPosition(View dragView, int pos, boolean isEdgeHit) {
        int itemCount = previewItems.size();

        if (dragPosition != AdapterView.INVALID_POSITION) {
            int placeholderIndex = findPlaceholderIndex();

            if (placeholderIndex != AdapterView.INVALID_POSITION) {
                animator.moveItem(placeholderIndex, 1,
                        isEdgeHit);
            }
        } else {
            int placeholderIndex = itemCount - 1;
            if (hasPlaceholder()) {
                // hasPlaceholder has already confirmed the list is not empty, so itemCount - 1 is
                // a valid index here.
                if (isPlaceholderAt(placeholderIndex)) {
                    animator.moveItem(placeholderIndex, 1,
                            isEdgeHit);
                }
            }

        }
        dragPosition = pos;

    }

    /**
     * The index must be within previewItems, because get throws otherwise.
     */
    private boolean isPlaceholderAt(int index) {
        LaunchCategory item = previewItems.get(index);
        if (item.isCategoryUnset()) {
            return true;
        }

        return false;
    }

    /**
     * Add action preview item to the layout.<br>
     * It will be displayed before the "ADD" item.
     *
     * @param item The item to add.
     * @return If the item has been added successfully.
     */
    private boolean addPreviewItem(LaunchCategory item) {
        // Keeps the last row with category 0, not the first. If none is found, the call is logged
        // and false is returned.
        int placeholderIndex = -1;
        int listLen = previewItems.size();
        for (int i = 0; i < listLen; i++) {
            if (previewItems.get(i).category == 0) {
                placeholderIndex = i;
            }
        }

        if (placeholderIndex < 0) {
            Logger.error("Can not add item to " + placeholderIndex);
            return false;
        }
        Logger.debug("addPreviewItem : " + placeholderIndex);

        animator.addItem(placeholderIndex, item, true);
        return true;
    }

    /**
     * Remove the action item from the preview list.
     *
     * @param item The LaunchItem which will be removed.
     * @return If the item has been removed successfully.
     */
    private boolean removePreviewItem(LaunchItem item) {
        // Matching uses the elements' equals. An absent item gives -1, so removePreviewAt returns
        // false.
        int index = this.previewItems.indexOf(item);
        return removePreviewAt(index);
    }

    /**
     * Remove the item in preview list.
     *
     * @param index The position item to be removed.
     * @return If the item has been removed.
     */
    private boolean removePreviewAt(int index) {
        if (index < 0) {
            return false;
        }
        // Example: a normal removal passes 1. When the list holds 15 rows it passes 2, or 3 if the
        // removed row is index 14, the last one.
        int moveCount = 1;
        if (previewItems.size() == 15) {
            if (index == 14) {
                moveCount += 2;
            } else {
                moveCount++;
            }
        }
        animator.removeItem(index, moveCount);
        return true;
    }


    /**
     * Drag listener of the preview list.
     */
    private class PreviewDragListener implements View.OnDragListener {
        @Override
        public boolean onDrag(View view, DragEvent dragEvent) {
            // Drags whose local state is not a View are rejected with false.
            Object localStateObj = dragEvent.getLocalState();
            View localState = localStateObj instanceof View ? (View) localStateObj : null;
            if (localState == null) {
                return false;
            }
            final int action = dragEvent.getAction();
            switch (action) {
                case DragEvent.ACTION_DRAG_STARTED:
                // Both are accepted without any work.
                case DragEvent.ACTION_DRAG_ENDED:
                    return true;
                case DragEvent.ACTION_DRAG_LOCATION:
                    if (view == previewList) {
                        handleDragOver(localState, dragEvent, previewList, true);
                    }
                    return true;
                case DragEvent.ACTION_DROP:
                    // A drop only clears the target. It does not call finishDrag; the reorder is
                    // persisted by the DndListener's onDragEnd.
                    if (view == previewList && dragPosition != AdapterView.INVALID_POSITION) {
                        resetDragPosition();
                    }
                    return true;
                case DragEvent.ACTION_DRAG_ENTERED:
                    // ACTION_DRAG_ENTERED breaks to finishDrag, and so does ACTION_DRAG_EXITED
                    // from the preview list itself. Exits from other views are accepted without
                    // finishing.
                    break;
                case DragEvent.ACTION_DRAG_EXITED:
                    if (view == previewList) {
                        break;
                    }
                    return true;
                default:
                    return true;
            }
            finishDrag();
            return true;
        }
    }

    /*****************************************
     *                                       *
     *          system callback              *
     *                                       *
     *****************************************/
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Dimensions, the stored selection and previewMode are all set before setupViews, which
        // builds and fills the preview from them.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_action_editor);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if(getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        //Initialize the members.
        context = this;
        // context must be assigned before setupViews, because refreshAppItem and the toast use it.
        Resources res = context.getResources();
        horizontalDividerWidth = res.getDimensionPixelSize(R.dimen.settings_preview_horizontal_list_divider_w);

        dividerHeight = res.getDimensionPixelSize(R.dimen.settings_preview_list_divider_h);

        itemWidth = res.getDimensionPixelSize(R.dimen.settings_preview_item_w);

        // A row's height is its icon container plus its text line; handleDragOver uses it for the
        // scroll step and the edge zones.
        itemHeight = res.getDimensionPixelSize(R.dimen.settings_preview_item_icon_container_h) +
                res.getDimensionPixelSize(R.dimen.settings_preview_item_text_h);

        actionStore = new ShortcutList(this.context);
        // Replaces the initially empty list with the stored keys before the title and the preview
        // are built from it.
        this.selectedKeys = actionStore.getShortcuts();

        updateTitle();

        previewMode = FloatingConfig.getInstance().getEdgeSide();

        Intent intent = getIntent();
        if (intent != null) {
            String from = intent.getStringExtra("from");
            // This is the only place the flag is set; onDestroy clears it.
            if ("start_from_cmd".equals(from)) {
                startedFromCommand = true;
            }
        }

        setupViews();

        adView = findViewById(R.id.adView);
        BannerAds.loadBanner(adView);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating anything, so the toolbar has no menu items.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The toolbar's up button also goes through the ad-gated back path.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return false;
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is not called. The activity finishes only from onAdClosed, after the
        // interstitial is dismissed.
        InterstitialAds.getInstance().show(new com.google.android.gms.ads.AdListener() {
            @Override
            public void onAdClosed() {
                super.onAdClosed();
                finish();
            }
        })
        ;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int code = event.getKeyCode();
        switch (code) {
            // D-pad up and down are still dispatched, but they are reported as unhandled.
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
                super.dispatchKeyEvent(event);
                return false;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onItemClick(LaunchItem item, View view) {//called when action selected
        // Toggles by serialized key. A known key is removed and its row animated out. A new key is
        // added only below the limit of 15; at the limit a toast is shown and the method returns
        // before anything is saved.
        String targetKey = item.serialize();
        boolean removed = selectedKeys.contains(targetKey);
        Logger.debug("Item selected.[" + item.packageName
                + (removed ? "] removed." : "] added."));
        if (removed) {
            selectedKeys.remove(targetKey);
            removePreviewItem(item);
        } else {
            //Select the item
            //if the item can not be added, show maximum tip.
            if (selectedKeys.size() < 15) {
                selectedKeys.add(targetKey);
                addPreviewItem(new LaunchCategory(targetKey, true));
            } else {
                showMaxItemsToast();
                return;
            }
        }

        // The two lists are given the new selection as a filter and then redrawn.
        if (appFragment != null) {
            if (appFragment.getAdapter() != null) {
                appFragment.setFilter(selectedKeys);
                appFragment.getAdapter().notifyDataSetChanged();
            }
        }
        if (baseFragment != null) {
            if (baseFragment.getAdapter() != null) {
                baseFragment.setFilter(selectedKeys);
                baseFragment.getAdapter().notifyDataSetChanged();
            }
        }

        updateTitle();
        saveSelection();
    }

    private boolean hasPendingChange = false;

    @Override
    protected void onPause() {
        super.onPause();
        setAnimationEnabled(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        setAnimationEnabled(true);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (hasFocus) {
            // Rereads storage whenever the window regains focus and rebuilds the preview only if
            // the stored list differs. selectedKeys is updated in place rather than reassigned.
            ArrayList<String> ls = this.actionStore.getShortcuts();
            if (!ls.equals(this.selectedKeys)) {
                this.selectedKeys.clear();
                this.selectedKeys.addAll(ls);
                this.loadPreviewItems();
                this.previewAdapter.notifyDataSetChanged();
            }
        }
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    protected void onDestroy() {
        if (startedFromCommand) {
            startedFromCommand = false;
        }

        // Destroyed before super.onDestroy.
        adView.destroy();

        super.onDestroy();
    }

    /**
     * Holds one hit-test result. An edgeState of -1 matches none of the constants, so
     * handleDragOver only refreshes the list. firstVisible and lastVisible are recorded with it.
     */
    private static class DropPosition {
        public static final int EDGE_STATE_NONE = 4;
        public static final int EDGE_STATE_TOP = 1;
        public static final int EDGE_STATE_BOTTOM = 0;

        private int dropIndex = AdapterView.INVALID_POSITION;
        private int firstVisible = AdapterView.INVALID_POSITION;
        private int lastVisible = AdapterView.INVALID_POSITION;
        private boolean edgeHit = false;
        private int edgeState = -1;

        private int getDropIndex() {
            return dropIndex;
        }

        private void setDropIndex(int dropIndex) {
            this.dropIndex = dropIndex;
        }

        private void setEdgeHit(boolean edgeHit) {
            this.edgeHit = edgeHit;
        }

        private void setFirstVisible(int firstVisible) {
            this.firstVisible = firstVisible;
        }

        private boolean isEdgeHit() {
            return edgeHit;
        }

        private int getEdgeState() {
            return edgeState;
        }

        private void setLastVisible(int lastVisible) {
            this.lastVisible = lastVisible;
        }

        private void setEdgeState(int edgeState) {
            this.edgeState = edgeState;
        }
    }

    /**
     * Keeps titles and fragments in parallel lists indexed by position.
     * TabLayout.setupWithViewPager takes its tab labels from getPageTitle.
     */
    public class PreviewPagerAdapter extends FragmentPagerAdapter {
        List<Fragment> fragments = new ArrayList<>();
        List<String> titles = new ArrayList<>();

        public PreviewPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        public void addFragment(String title, Fragment fragment) {
            titles.add(title);
            fragments.add(fragment);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }
    }

}
