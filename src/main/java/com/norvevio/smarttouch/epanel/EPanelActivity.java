/*
 * Shows a panel of ten item slots, fills them from PanelItemStore on every resume, and lets the
 * user launch, rearrange or delete the items. A tap launches an app or opens a folder dialog, and
 * a tap on an empty slot opens PanelSettingsActivity. A long press starts a platform drag and
 * slides in the recycle bin. Hovering over another slot for 200 ms posts a message to dragHandler,
 * whose swapItems animates the neighbours aside and then reorders the GridLayout children.
 * Dropping on the bin deletes the item from the store, while ending the drag elsewhere writes the
 * new order back through saveItemLayout; draggedItem, draggedEdgeItem, pendingAnimations and
 * deferredItem carry the drag's state between these callbacks.
 */
package com.norvevio.smarttouch.epanel;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.KeyguardManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.util.SparseArray;
import android.view.ContextThemeWrapper;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.norvevio.smarttouch.R;
import com.norvevio.smarttouch.constants.FloatingConfig;
import com.norvevio.smarttouch.epanel.edge.AppItem;
import com.norvevio.smarttouch.epanel.edge.FolderItem;
import com.norvevio.smarttouch.epanel.edge.PanelItem;
import com.norvevio.smarttouch.epanel.edge.PanelItemStore;
import com.norvevio.smarttouch.epanel.edge.SelectedItem;
import com.norvevio.smarttouch.epanel.settings.PanelSettingsActivity;
import com.norvevio.smarttouch.epanel.view.BlurShadowRenderer;
import com.norvevio.smarttouch.epanel.view.FolderDialog;
import com.norvevio.smarttouch.epanel.view.PanelItemView;
import com.norvevio.smarttouch.epanel.view.RecycleBinDrawable;
import com.norvevio.smarttouch.external.firebase.analytics.AnalyticsTracker;
import com.norvevio.smarttouch.widget.animator.SineInOut33;
import com.norvevio.smarttouch.widget.animator.SineInOut60;
import com.norvevio.smarttouch.widget.animator.SineInOut90;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class EPanelActivity extends Activity {
    private GridLayout panelLayout;
    private SharedPreferences prefs;

    private KeyguardManager keyguardManager;

    /**
     * Slot being dragged and the item bound to it. Both are set on long press and cleared when the
     * drag ends on a slot or the item is dropped on the bin, so null here means no drag is in
     * progress for the drag listeners and for dragHandler.
     */
    private PanelItemView draggedItem;
    private SelectedItem draggedEdgeItem;

    /**
     * Read from the "apps_col_num" preference with a default of 2. A value of 1 hides slots 0 to
     * 4.
     */
    private int appsColumnCount;

    private FolderDialog folderDialog;

    private BlurShadowRenderer outlineHelper;

    private View recycleBin;
    private ImageView recycleBinFocusBg;
    private ImageView recycleBinIcon;
    private RecycleBinDrawable recycleBinDrawable;
    private TextView recycleBinText;
    private ImageView recycleBinDrag;

    /**
     * Number of vertical shift animations started by swapItems that have not ended yet.
     * dragHandler performs a new swap only while it is zero; the diagonal move between slots 4 and
     * 5 is not counted.
     */
    private AtomicInteger pendingAnimations = new AtomicInteger(0);

    /**
     * Empty slot met while shifting items across the two halves of the grid. Once the shifts
     * finish it is moved into the dragged item's old index, so the gap ends up where the item came
     * from.
     */
    private PanelItemView deferredItem;

    /**
     * Returns the view's own FrameLayout params, so changes to the result apply to the view
     * directly. Params of any other type are replaced by wrap-content params, which are installed
     * on the view first. For a null view the returned params belong to no view.
     */
    private FrameLayout.LayoutParams getFrameLayoutParams(View view) {
        if (view == null)
            return new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT);

        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();

        if (layoutParams instanceof FrameLayout.LayoutParams) {
            return (FrameLayout.LayoutParams) layoutParams;
        }

        layoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);

        view.setLayoutParams(layoutParams);

        return (FrameLayout.LayoutParams) layoutParams;
    }

    /**
     * One entry per slot index, with null for an empty slot; rebuilt by refreshItems and read by
     * bindItemListeners.
     */
    private ArrayList<SelectedItem> edgeItems = new ArrayList<SelectedItem>();

    /**
     * Notified when a shift animation starts and ends; forwardPos is the child index the view held
     * when the animation was created.
     */
    interface AnimationCallback {
        void onItemAnimationEnd(PanelItemView itemView, int forwardPos);

        void onItemAnimationStart(PanelItemView itemView, int forwardPos);
    }

    /**
     * Reacts to the bin drawable's open sequence. At the start it hides the focus background,
     * fades the label out over 233 ms and runs the recyclebin_translatey animator on the icon. At
     * the end resetRecycleBin puts those views back and hides the bin.
     */
    RecycleBinDrawable.Listener recycleBinListener = new RecycleBinDrawable.Listener() {
        @Override
        public void onOpenStart() {
            recycleBinDrawable.setStateful(false);
            hideRecycleBinFocus();

            ObjectAnimator fadeoutAnimator = ObjectAnimator.ofFloat(recycleBinText,
                    View.ALPHA, 0f);
            fadeoutAnimator.setDuration(233);
            fadeoutAnimator.start();

            Animator translateAnimator = AnimatorInflater.loadAnimator(EPanelActivity.this,
                    R.animator.recyclebin_translatey);
            translateAnimator.setTarget(recycleBinIcon);
            translateAnimator.start();
        }

        @Override
        public void onOpenEnd() {
            resetRecycleBin();
        }
    };

    /**
     * Reloads the store and rebuilds edgeItems and the slot bindings. Each of the first ten
     * children is unbound and given the listeners, then every stored item is placed at its key,
     * and bindItemListeners finally binds each slot to its entry. Needs prefs, which onCreate sets
     * before onResume calls this.
     */
    private void refreshItems() {
        edgeItems.clear();
        PanelItemStore.getInstance().loadItems(true);
        SparseArray<PanelItem> iconItems = PanelItemStore.getInstance().getItems();

        int itemCount = iconItems.size();

        appsColumnCount = prefs.getInt("apps_col_num", 2);

        for (int i = 0; i < 10; i++) {
            PanelItemView itemContainer = (PanelItemView) panelLayout.getChildAt(i);
            itemContainer.bindItem(null);

            itemContainer.setOnClickListener(itemClickListener);
            itemContainer.setOnLongClickListener(itemLongClickListener);
            itemContainer.setOnDragListener(itemDragListener);
            // Only slots 0 to 4 follow the column count; slots 5 to 9 keep whatever visibility
            // they already had.
            if (i < 5) {
                if (appsColumnCount == 1) {
                    itemContainer.setVisibility(View.GONE);
                } else {
                    itemContainer.setVisibility(View.VISIBLE);
                }
            }
            // Pads edgeItems to ten nulls so that set(pos) below has an index to overwrite; a
            // stored position outside 0 to 9 would make set throw.
            edgeItems.add(null);
        }

        // SparseArray keys are the stored slot positions, so entry i of the array is not
        // necessarily slot i: keys 2 and 7 give two entries that land at indices 2 and 7 of
        // edgeItems.
        for (int i = 0; i < itemCount; i++) {
            int pos = iconItems.keyAt(i);
            PanelItem item = iconItems.get(pos);

            // Loads each item's info with this activity as context before the item is wrapped in a
            // SelectedItem that carries its slot position.
            item.loadInfo(this);

            SelectedItem selectedItem = SelectedItem.create();
            selectedItem.setPosition(pos);
            selectedItem.setItem(item);

            edgeItems.set(pos, selectedItem);
        }

        bindItemListeners();
    }

    private void removeItemAt(int pos) {
        PanelItemStore.getInstance().removeItem(pos, true);
    }

    /**
     * Moves the child at forwardPos by the given offsets over 200 ms without changing its layout
     * index. The animated fraction runs from 0 to 1, and each frame sets translation to offset
     * times fraction, so with forwardYOffset -120 the view sits at -60 halfway. The view is looked
     * up once, at creation, and callers reset the translation and reorder the children in the end
     * callback.
     */
    private void animateItemOffset(int forwardPos, float forwardXOffset,
                                   float forwardYOffset, final AnimationCallback callback) {

        PropertyValuesHolder currentValue = PropertyValuesHolder.ofFloat("current", 0f, 1f);
        final PanelItemView item = (PanelItemView) panelLayout.getChildAt(forwardPos);

        ValueAnimator currentAnimator = ValueAnimator.ofPropertyValuesHolder(currentValue);
        currentAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float currentValue = (float) animation.getAnimatedValue("current");
                item.setTranslationY(forwardYOffset * currentValue);
                item.setTranslationX(forwardXOffset * currentValue);
            }
        });

        currentAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                callback.onItemAnimationStart(item, forwardPos);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                callback.onItemAnimationEnd(item, forwardPos);
            }
        });
        currentAnimator.setDuration(200);
        currentAnimator.setInterpolator(new SineInOut60());

        currentAnimator.start();
    }

    /**
     * Same as animateItemOffset but along Y only. swapItems uses it to shift a slot by one height
     * up or down, counting it in pendingAnimations from its callbacks.
     */
    private void animateItemOffsetY(int forwardPos, float offset, final AnimationCallback callback) {
        PropertyValuesHolder currentValue = PropertyValuesHolder.ofFloat("current", 0f, 1f);
        final PanelItemView item = (PanelItemView) panelLayout.getChildAt(forwardPos);

        ValueAnimator currentAnimator = ValueAnimator.ofPropertyValuesHolder(currentValue);
        currentAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float currentValue = (float) animation.getAnimatedValue("current");
                item.setTranslationY(offset * currentValue);
            }
        });

        currentAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                callback.onItemAnimationStart(item, forwardPos);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                callback.onItemAnimationEnd(item, forwardPos);
            }
        });
        currentAnimator.setDuration(200);
        currentAnimator.setInterpolator(new SineInOut60());

        currentAnimator.start();
    }

    /**
     * An occupied slot acts on its item. An empty slot opens PanelSettingsActivity in a new,
     * cleared task and passes the slot's current child index as appID.
     */
    View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view instanceof PanelItemView) {
                PanelItemView itemContainer = (PanelItemView) view;
                if (itemContainer.getAppsEdgeItem() != null) {
                    PanelItem item = itemContainer.getAppsEdgeItem().getItem();

                    if (item != null) {
                        handleItemAction(view, item);
                    }
                } else {
                    Intent choiceIntent = new Intent(EPanelActivity.this, PanelSettingsActivity.class);
                    choiceIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    choiceIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    choiceIntent.putExtra("appID", panelLayout.indexOfChild(view));
                    startActivity(choiceIntent);
                }
            }
        }
    };

    /**
     * Starts a drag only for an occupied slot, and not while a secure keyguard is locked or while
     * the bin is still visible. The slot's item container becomes the drag shadow and the slot
     * view is passed as local state. draggedItem and draggedEdgeItem are set here and read by both
     * drag listeners and by dragHandler.
     */
    View.OnLongClickListener itemLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
            if (keyguardManager.isKeyguardLocked() && keyguardManager.isKeyguardSecure()) {
                return false;
            }

            if (recycleBin.getVisibility() == View.VISIBLE) {
                return false;
            }

            if (view instanceof PanelItemView) {
                PanelItemView itemView = (PanelItemView) view;
                if (itemView.hasItem()) {
                    itemView.setHapticFeedbackEnabled(false);

                    View itemContainer = itemView.findViewById(R.id.apps_item_container);

                    View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(itemContainer);
                    draggedItem = itemView;
                    draggedEdgeItem = itemView.getAppsEdgeItem();

                    // Puts the bin into its enabled, unselected, unactivated state before it
                    // slides in.
                    setRecycleBinState(true, false, false);
                    view.startDrag(null, shadowBuilder, itemView, 0);

                    itemView.setDrawOutlineHelper(outlineHelper);
                    itemView.setDragMode(true);
                    showRecycleBin();
                    return true;
                }
            }
            return false;
        }
    };

    /**
     * Runs on every slot. Entering a slot schedules a swap 200 ms later, and leaving it cancels
     * the pending swap, so a quick pass over a slot does nothing. Every slot gets
     * ACTION_DRAG_ENDED, and the first one to see draggedItem and draggedEdgeItem set hides the
     * bin, saves the order and clears both fields, so the others skip that work. After a drop on
     * the bin both fields are already null, so the order is not saved here.
     */
    View.OnDragListener itemDragListener = new View.OnDragListener() {
        @Override
        public boolean onDrag(View view, DragEvent dragEvent) {
            if (view instanceof PanelItemView) {
                switch (dragEvent.getAction()) {
                    case DragEvent.ACTION_DRAG_ENTERED: {
                        // Swap with the hovered item after a short delay
                        Message msg = dragHandler.obtainMessage(1);
                        msg.obj = view;
                        dragHandler.sendMessageDelayed(msg, 200);
                        return true;
                    }

                    case DragEvent.ACTION_DRAG_LOCATION:
                        return true;

                    case DragEvent.ACTION_DRAG_EXITED: {
                        // removeMessages drops every pending what 1 message, including retries
                        // that dragHandler queued for an earlier slot.
                        if (dragHandler.hasMessages(1)) {
                            dragHandler.removeMessages(1);
                            return true;
                        }
                        break;
                    }

                    case DragEvent.ACTION_DRAG_ENDED: {
                        // Every slot restores full alpha and leaves drag mode, whichever slot the
                        // drag started from.
                        view.setAlpha(1.0f);
                        ((PanelItemView) view).setDragMode(false);

                        if (draggedItem != null && draggedEdgeItem != null) {
                            hideRecycleBin();
                            saveItemLayout();

                            draggedItem = null;
                            draggedEdgeItem = null;
                            return true;
                        }

                        break;
                    }

                    case DragEvent.ACTION_DROP:
                        view.setAlpha(1.0f);
                        break;

                    default:
                        return true;
                }
            } else {
                return true;
            }

            return true;
        }
    };

    /**
     * Handles the drag over the bin. Entering shows the focus background, moving within the bin
     * marks it selected, and leaving reverts both. A drop animates a snapshot of the item into the
     * bin, empties the slot, deletes the item from the store and activates the bin. It also clears
     * draggedItem so the slot listeners skip saving the layout. Only enter and location events
     * fall through to updateRecycleBinSide.
     */
    View.OnDragListener recycleBinDragListener = new View.OnDragListener() {
        @Override
        public boolean onDrag(View view, DragEvent dragEvent) {
            switch (dragEvent.getAction()) {
                case DragEvent.ACTION_DRAG_ENTERED: {
                    showRecycleBinFocus();
                    break;
                }

                case DragEvent.ACTION_DRAG_LOCATION: {
                    setRecycleBinState(true, true, false);
                    break;
                }

                case DragEvent.ACTION_DROP: {
                    if (draggedItem != null) {
                        PanelItemView itemView = draggedItem;
                        itemView.setDragMode(false);

                        View itemContainer = itemView.findViewById(R.id.apps_item_container);
                        // The snapshot is taken before clearItem, so it still shows the item's
                        // content.
                        animateItemIntoBin(itemContainer, dragEvent);

                        // Removes the item at the position recorded in its SelectedItem, which
                        // refreshItems set from the store's key and saveItemLayout updates.
                        int pos = draggedEdgeItem.getPosition();
                        itemView.clearItem();
                        itemView.setAlpha(1.0f);
                        removeItemAt(pos);

                        setRecycleBinState(true, true, true);

                        draggedItem = null;
                        draggedEdgeItem = null;
                        return true;
                    } else {
                        return true;
                    }
                }

                case DragEvent.ACTION_DRAG_EXITED:
                    setRecycleBinState(true, false, false);
                    hideRecycleBinFocus();
                    return true;
                // If the drag ends while an item is still held, the bin slides away. After a drop,
                // draggedItem is null and nothing is done here.
                case DragEvent.ACTION_DRAG_ENDED: {
                    if (draggedItem != null) {
                        hideRecycleBin();
                        setRecycleBinState(true, false, false);
                        return true;
                    } else {
                        return true;
                    }
                }

                default:
                    return true;
            }

            updateRecycleBinSide(dragEvent);

            return true;
        }
    };

    /**
     * Compares the drag x, which is relative to the bin, with half the bin's width. With a bin 400
     * px wide, x 150 passes scale 1 and x 250 passes -1 to setScale.
     */
    private void updateRecycleBinSide(DragEvent dragEvent) {
        if (dragEvent.getX() < recycleBin.getWidth() / 2.0f) {
            recycleBinDrawable.setScale(1.0f);
        } else {
            recycleBinDrawable.setScale(-1.0f);
        }
    }

    /**
     * Plays the drop on the separate recycleBinDrag image, so the slot itself can be cleared at
     * once. The image moves from a spot centred on the drop point to 0.42 of the parent width and
     * -0.6 of its height. It also shrinks from 0.9 to 0.4 about the parent centre and fades out
     * over 266 ms, and it is hidden when done. Dropping at (300, 500) with a 120 by 140 view
     * starts the move at (240, 430).
     */
    private void animateItemIntoBin(View view, DragEvent dragEvent) {
        // Passing false lets each child animation keep its own interpolator.
        AnimationSet animationSet = new AnimationSet(false);
        animationSet.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (recycleBinDrag != null) {
                    recycleBinDrag.setVisibility(View.GONE);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        int dragShadowLeft = (int) (dragEvent.getX()) - view.getWidth() / 2;
        int dragShadowTop = (int) (dragEvent.getY()) - view.getHeight() / 2;

        Animation translateAnimation = new TranslateAnimation(Animation.ABSOLUTE, dragShadowLeft,
                Animation.RELATIVE_TO_PARENT, 0.42f,
                Animation.ABSOLUTE, dragShadowTop,
                Animation.RELATIVE_TO_PARENT, -0.6f);
        translateAnimation.setInterpolator(new SineInOut90());
        animationSet.addAnimation(translateAnimation);

        ScaleAnimation scaleAnimation = new ScaleAnimation(0.9f, 0.4f, 0.9f, 0.4f,
                ScaleAnimation.RELATIVE_TO_PARENT, 0.5f,
                ScaleAnimation.RELATIVE_TO_PARENT, 0.5f);
        scaleAnimation.setInterpolator(new SineInOut33());
        animationSet.addAnimation(scaleAnimation);

        AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
        alphaAnimation.setInterpolator(new SineInOut33());

        animationSet.addAnimation(alphaAnimation);

        if (recycleBinDrag != null) {
            view.buildDrawingCache();

            // Copies the cache bitmap because destroyDrawingCache releases the original.
            Bitmap cache = Bitmap.createBitmap(view.getDrawingCache());

            view.destroyDrawingCache();

            recycleBinDrag.setImageBitmap(cache);

            // Set on the whole set, so all three parts share the 266 ms duration.
            animationSet.setDuration(266);

            recycleBinDrag.setVisibility(View.VISIBLE);
            recycleBinDrag.startAnimation(animationSet);
        }
    }

    /**
     * Type 0 is launched as an AppItem through a launcher intent for its component, with a toast
     * if no activity matches. Type 1 opens a FolderDialog anchored to the slot. An item picked
     * inside the folder goes back through this method with the same anchor. A folder change
     * reloads the slot's item, redraws the slot and stores the folder's label and colour at the
     * slot's recorded position. Other types are ignored.
     */
    private void handleItemAction(final View view, PanelItem panelItem) {
        switch (panelItem.getType()) {
            case 0:
                try {
                    Intent intent = new Intent(Intent.ACTION_MAIN);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                    intent.addCategory(Intent.CATEGORY_LAUNCHER);
                    intent.setComponent(((AppItem) panelItem).getComponent());
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                    Toast.makeText(EPanelActivity.this, "Activity can't be launched", Toast.LENGTH_SHORT).show();
                }
                break;

            case 1:
                // The dialog is built on a context wrapped in SettingsTheme, so it takes that
                // theme rather than this activity's.
                ContextThemeWrapper contextWrapper = new ContextThemeWrapper(this, R.style.SettingsTheme);
                folderDialog = new FolderDialog(contextWrapper, (FolderItem) panelItem);
                folderDialog.setItemListener(new FolderDialog.ItemSelectListener() {
                    @Override
                    public void onItemSelected(PanelItem item) {
                        handleItemAction(view, item);
                    }
                });

                folderDialog.setChangeListener(new FolderDialog.FolderChangeListener() {
                    @Override
                    public void onFolderChanged(ArrayList<PanelItem> items) {
                        SelectedItem appsItem = ((PanelItemView)view).getAppsEdgeItem();

                        PanelItem item = null;

                        if (appsItem != null) {
                            item = appsItem.getItem();
                        }

                        if (item != null) {
                            item.loadInfo(EPanelActivity.this);
                            ((PanelItemView)view).updateContent();
                            FolderItem folderItem = (FolderItem) item;
                            PanelItemStore.getInstance().updateFolder(appsItem.getPosition(), folderItem.getLabel(EPanelActivity.this, false),
                                    folderItem.getColor());
                        }
                    }
                });

                folderDialog.showFolder(view, false);
                break;

            default:
                break;
        }
    }

    /**
     * Moves src to dest's index. If dest is empty, the two views simply trade indices with no
     * animation. Otherwise the slots between them shift one step toward src's old index by
     * translation, and the children are reordered only when those animations end, using the srcPos
     * and destPos captured here. The offsets treat indices 0 to 4 and 5 to 9 as two columns of
     * five, so the step between index 4 and index 5 is a diagonal of one width and four heights.
     */
    private void swapItems(PanelItemView src, final PanelItemView dest) {
        final int srcPos = panelLayout.indexOfChild(src);
        final int destPos = panelLayout.indexOfChild(dest);

        if (dest.getAppsEdgeItem() == null) {
            // The removal order keeps both indices valid. With src at 1 and dest at 3 in [X, S, B,
            // D], removing D and inserting it at 1 gives [X, D, S, B], and then moving S to 3
            // gives [X, D, B, S].
            if (srcPos < destPos) {
                panelLayout.removeView(dest);
                panelLayout.addView(dest, srcPos);

                panelLayout.removeView(src);
                panelLayout.addView(src, destPos);
                return;
            } else if (destPos < srcPos) {
                panelLayout.removeView(src);
                panelLayout.addView(src, destPos);

                panelLayout.removeView(dest);
                panelLayout.addView(dest, srcPos);
                return;
            }
        }

        // Starts a fresh count and clears any gap left by an earlier swap before new animations
        // begin.
        pendingAnimations.set(0);

        // Pixel sizes of one slot, used as the step for each shift.
        float heightDelta = getResources().getDimensionPixelSize(R.dimen.apps_item_height);
        float widthDelta = getResources().getDimensionPixelSize(R.dimen.apps_item_width);

        deferredItem = null;

        // Dragging from the first half into the second. From destPos down to srcPos + 1, each
        // occupied slot moves one step back, and slot 5 moves diagonally into slot 4's place. The
        // first empty slot met becomes deferredItem and stops the loop, so the slots below it stay
        // put and the gap takes src's old index. Example: with src 2, dest 6 and slot 4 empty,
        // slots 6 and 5 animate, and [0, 1, S, 3, E, 5, D] ends as [0, 1, E, 3, 5, D, S].
        if (srcPos < 5 && destPos >= 5) {
            for (int i = destPos; i > srcPos; i--) {
                PanelItemView itemContainer;
                if (i == 5) {
                    // The item crossing between the two columns moves diagonally
                    itemContainer = (PanelItemView) panelLayout.getChildAt(i);
                    if (itemContainer.getAppsEdgeItem() != null) {
                        animateItemOffset(i, widthDelta * -1, 4 * heightDelta,
                                new AnimationCallback() {
                                    @Override
                                    public void onItemAnimationStart(PanelItemView itemView, int forwardPos) {
                                    }

                                    @Override
                                    public void onItemAnimationEnd(PanelItemView itemView, int forwardPos) {
                                        itemView.setTranslationX(0f);
                                        itemView.setTranslationY(0f);

                                        int currentDestPos = panelLayout.indexOfChild(src);
                                        // Whichever end callback runs first does the final
                                        // reorder; later ones find src already at destPos and
                                        // deferredItem null, so they leave the layout alone.
                                        if ((srcPos == 4 && destPos == 5) || currentDestPos != destPos) {
                                            panelLayout.removeView(src);
                                            panelLayout.addView(src, destPos);
                                        }

                                        if (deferredItem != null) {
                                            panelLayout.removeView(deferredItem);
                                            panelLayout.addView(deferredItem, srcPos);
                                            deferredItem = null;
                                        }
                                    }
                                });

                    } else {
                        deferredItem = itemContainer;
                        return;
                    }
                } else {
                    itemContainer = (PanelItemView) panelLayout.getChildAt(i);

                    if (itemContainer.getAppsEdgeItem() == null) {
                        deferredItem = itemContainer;
                        return;
                    }
                    // Counted in pendingAnimations. Only the callback that brings the count back
                    // to zero moves the deferred gap to srcPos and src to destPos.
                    animateItemOffsetY(i, -1 * heightDelta, new AnimationCallback() {
                        @Override
                        public void onItemAnimationStart(PanelItemView itemView, int forwardPos) {
                            pendingAnimations.incrementAndGet();
                        }

                        @Override
                        public void onItemAnimationEnd(PanelItemView itemView, int forwardPos) {
                            pendingAnimations.decrementAndGet();
                            itemView.setTranslationY(0f);
                            if (pendingAnimations.get() == 0) {
                                if (deferredItem != null) {
                                    panelLayout.removeView(deferredItem);
                                    panelLayout.addView(deferredItem, srcPos);
                                    deferredItem = null;
                                }

                                if (panelLayout.indexOfChild(src) != destPos) {
                                    panelLayout.removeView(src);
                                    panelLayout.addView(src, destPos);
                                }
                            }
                        }
                    });
                }
            }

        } else if (srcPos >= 5 && destPos < 5) {
            // Dragging from the second half into the first. From destPos up to srcPos - 1, each
            // occupied slot moves one step forward, and slot 4 moves diagonally into slot 5's
            // place. Empty slots are deferred in the same way as in the branch above.
            for (int i = destPos; i < srcPos; i++) {
                PanelItemView itemContainer;
                if (i == 4) {
                    // The item crossing between the two columns moves diagonally
                    itemContainer = (PanelItemView) panelLayout.getChildAt(i);
                    if (itemContainer.getAppsEdgeItem() != null) {
                        animateItemOffset(i, widthDelta,
                                -1 * 4 * heightDelta,
                                new AnimationCallback() {
                                    @Override
                                    public void onItemAnimationStart(PanelItemView itemView, int forwardPos) {
                                    }

                                    @Override
                                    public void onItemAnimationEnd(PanelItemView itemView, int forwardPos) {

                                        itemView.setTranslationX(0f);
                                        itemView.setTranslationY(0f);

                                        int currentDestPos = panelLayout.indexOfChild(src);

                                        if ((srcPos == 5 && destPos == 4) || currentDestPos != destPos) {
                                            panelLayout.removeView(src);
                                            panelLayout.addView(src, destPos);
                                        }

                                        if (deferredItem != null) {
                                            panelLayout.removeView(deferredItem);
                                            panelLayout.addView(deferredItem, srcPos);
                                            deferredItem = null;
                                        }
                                    }
                                });
                    } else {
                        deferredItem = itemContainer;
                        return;
                    }
                } else {
                    itemContainer = (PanelItemView) panelLayout.getChildAt(i);

                    if (itemContainer.getAppsEdgeItem() == null) {
                        deferredItem = itemContainer;
                        return;
                    }

                    animateItemOffsetY(i, heightDelta, new AnimationCallback() {
                        @Override
                        public void onItemAnimationStart(PanelItemView itemView, int forwardPos) {
                            pendingAnimations.incrementAndGet();
                        }

                        @Override
                        public void onItemAnimationEnd(PanelItemView itemView, int forwardPos) {
                            pendingAnimations.decrementAndGet();
                            itemView.setTranslationY(0f);
                            if (pendingAnimations.get() == 0) {
                                if (deferredItem != null) {
                                    panelLayout.removeView(deferredItem);
                                    panelLayout.addView(deferredItem, srcPos);
                                    deferredItem = null;
                                }

                                // Always re-inserts src; if the diagonal callback already placed
                                // it at destPos, removing and re-adding it at the same index
                                // leaves the order unchanged.
                                panelLayout.removeView(src);
                                panelLayout.addView(src, destPos);
                            }
                        }
                    });
                }
            }
        } else {
            // Both indices are in the same half. Every occupied slot between them shifts one
            // height, down when src moves up and up when it moves down. Empty slots are just not
            // animated, and when the last shift ends src moves to destPos. With src 2 and dest 0
            // in [D, A, S], D and A shift down and the result is [S, D, A].
            if (destPos < srcPos) {
                for (int i = destPos; i < srcPos; i++) {
                    PanelItemView itemView = (PanelItemView) panelLayout.getChildAt(i);
                    if (itemView.getAppsEdgeItem() != null) {
                        animateItemOffsetY(i, heightDelta, new AnimationCallback() {
                            @Override
                            public void onItemAnimationStart(PanelItemView itemView, int forwardPos) {
                                pendingAnimations.incrementAndGet();
                            }

                            @Override
                            public void onItemAnimationEnd(PanelItemView itemView, int forwardPos) {
                                pendingAnimations.decrementAndGet();
                                itemView.setTranslationY(0f);
                                if (pendingAnimations.get() == 0) {
                                    panelLayout.removeView(src);
                                    panelLayout.addView(src, destPos);

                                    deferredItem = null;
                                }
                            }
                        });
                    }
                }
            } else if (destPos > srcPos) {
                for (int i = destPos; i > srcPos; i--) {
                    PanelItemView itemView = (PanelItemView) panelLayout.getChildAt(i);
                    if (itemView.getAppsEdgeItem() != null) {
                        animateItemOffsetY(i, -1 * heightDelta, new AnimationCallback() {
                            @Override
                            public void onItemAnimationStart(PanelItemView itemView, int forwardPos) {
                                pendingAnimations.incrementAndGet();
                            }

                            @Override
                            public void onItemAnimationEnd(PanelItemView itemView, int forwardPos) {
                                pendingAnimations.decrementAndGet();
                                itemView.setTranslationY(0f);
                                if (pendingAnimations.get() == 0) {
                                    panelLayout.removeView(src);
                                    panelLayout.addView(src, destPos);
                                }
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * Bound to the thread that constructs the activity, so swaps run on the same thread as the
     * drag callbacks. A what 1 message swaps draggedItem with the hovered slot in obj once no
     * shift animation is pending. Otherwise it re-posts itself every 50 ms for as long as the drag
     * holds an item.
     */
    Handler dragHandler = new Handler() {
        @Override
        public void dispatchMessage(Message msg) {
            switch (msg.what) {
                case 1: {
                    PanelItemView view = (PanelItemView) msg.obj;
                    if (draggedItem != null && view != null && pendingAnimations.get() == 0) {
                        swapItems(draggedItem, view);
                    } else if (draggedItem != null && view != null) {
                        // Retry once running animations have finished
                        Message newMsg = dragHandler.obtainMessage(1, view);
                        dragHandler.sendMessageDelayed(newMsg, 50);
                    }
                    break;
                }

                default:
                    break;
            }
        }
    };

    /**
     * Marks the drawable stateful, sets enabled on the bin and its label, and sets selected and
     * activated on the bin alone. Callers pass (true, false, false) while a drag is active, (true,
     * true, false) while the drag moves over the bin and (true, true, true) after a drop.
     */
    private void setRecycleBinState(boolean enabled, boolean selected, boolean activated) {
        recycleBinDrawable.setStateful(true);
        recycleBin.setEnabled(enabled);
        recycleBinText.setEnabled(enabled);

        recycleBin.setSelected(selected);
        recycleBin.setActivated(activated);
    }

    /**
     * Must run after setContentView. The icon's current drawable is combined with separate bin and
     * lid drawables into a RecycleBinDrawable, which reports its open sequence to
     * recycleBinListener and replaces the icon's drawable.
     */
    private void bindRecycleBinViews() {
        recycleBin = findViewById(R.id.recyclebin);
        recycleBinFocusBg = (ImageView) findViewById(R.id.recyclebin_focus_bg);
        recycleBinIcon = (ImageView) findViewById(R.id.recyclebin_icon);

        Drawable binDrawable = ContextCompat.getDrawable(this, R.drawable.homescreen_toolbar_ic_delete_bin);
        Drawable lidDrawable = ContextCompat.getDrawable(this, R.drawable.homescreen_toolbar_ic_delete_lid);

        recycleBinDrawable = new RecycleBinDrawable(this, recycleBinIcon.getDrawable(),
                binDrawable, lidDrawable, recycleBinListener);

        recycleBinIcon.setImageDrawable(recycleBinDrawable);

        recycleBinText = (TextView) findViewById(R.id.recyclebin_text);
        recycleBinDrag = (ImageView) findViewById(R.id.recyclebin_drag);

        recycleBin.setOnDragListener(recycleBinDragListener);
    }

    /**
     * Walks every child, not only the first ten, re-attaching the three listeners and binding each
     * slot to the edgeItems entry at its child index. When bindItem returns true, the slot is
     * cleared again. Children beyond the end of edgeItems are left unbound.
     */
    private void bindItemListeners() {
        for (int i = 0; i < panelLayout.getChildCount(); i++) {
            View targetView = panelLayout.getChildAt(i);
            if (targetView instanceof PanelItemView) {
                PanelItemView itemView = (PanelItemView) targetView;
                itemView.setOnClickListener(itemClickListener);
                itemView.setOnLongClickListener(itemLongClickListener);
                itemView.setOnDragListener(itemDragListener);

                //Bind item to the view
                int edgeItemCnt = edgeItems.size();
                if (edgeItemCnt > 0 && i < edgeItemCnt && itemView.bindItem(edgeItems.get(i))) {
                    itemView.clearItem();
                }
            }
        }
    }

    /**
     * Writes the new order to the store. For each of the ten slots, the bundle maps the slot
     * index, as a string, to the position its item had before, or to -1 for an empty slot, and the
     * item's SelectedItem takes the new index. An item that was at 3 and now sits in slot 0 gives
     * "0" -> 3. edgeItems keeps its old order until refreshItems runs again.
     */
    private void saveItemLayout() {
        Bundle bundle = new Bundle();
        //Save new position for every edge item
        for (int i = 0; i < 10; i++) {
            int previousPos = -1;
            PanelItemView itemView = (PanelItemView) panelLayout.getChildAt(i);

            String strPanelPosition;

            if (itemView.getAppsEdgeItem() != null) {
                previousPos = itemView.getAppsEdgeItem().getPosition();
                itemView.getAppsEdgeItem().setPosition(i);
                strPanelPosition = Integer.toString(i);
            } else {
                strPanelPosition = Integer.toString(i);
            }

            bundle.putInt(strPanelPosition, previousPos);
        }

        PanelItemStore.getInstance().reorderItems(bundle);
    }

    /**
     * Shared by the focus show and hide animations so that each can cancel the other mid-run; it
     * is null whenever neither is running.
     */
    private ObjectAnimator recycleBinFocusAnimator = null;

    /**
     * Grows the focus background from 0.75 to full size and fades it in over 233 ms, making it
     * visible when the animation starts. A running show or hide is cancelled first. Cancelling a
     * hide runs its end callback, which hides the background and nulls the field before the new
     * animator is stored.
     */
    private void showRecycleBinFocus() {
        if (recycleBinFocusBg != null) {

            if (recycleBinFocusAnimator != null) {
                recycleBinFocusAnimator.cancel();
            }
            recycleBinFocusAnimator = ObjectAnimator.ofPropertyValuesHolder(recycleBinFocusBg,
                    PropertyValuesHolder.ofFloat(View.SCALE_X, 0.75f, 1f),
                    PropertyValuesHolder.ofFloat(View.SCALE_Y, 0.75f, 1f),
                    PropertyValuesHolder.ofFloat(View.ALPHA, 0f, 1f));
            recycleBinFocusAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);
                    recycleBinFocusBg.setVisibility(View.VISIBLE);
                }

                // The reference is cleared only when the animation ends, so a hide while it runs
                // still cancels it.
                @Override
                public void onAnimationEnd(Animator animation) {
                    recycleBinFocusAnimator = null;
                }
            });
            recycleBinFocusAnimator.setInterpolator(new SineInOut33());
            recycleBinFocusAnimator.setDuration(233);
            recycleBinFocusAnimator.start();
        }
    }

    /**
     * Reverse of showRecycleBinFocus: shrinks the background to 0.75 and fades it out, then sets
     * it GONE when the animation ends or is cancelled.
     */
    private void hideRecycleBinFocus() {
        if (recycleBinFocusBg != null) {

            if (recycleBinFocusAnimator != null) {
                recycleBinFocusAnimator.cancel();
            }
            recycleBinFocusAnimator = ObjectAnimator.ofPropertyValuesHolder(recycleBinFocusBg,
                    PropertyValuesHolder.ofFloat(View.SCALE_X, 1f, 0.75f),
                    PropertyValuesHolder.ofFloat(View.SCALE_Y, 1f, 0.75f),
                    PropertyValuesHolder.ofFloat(View.ALPHA, 1f, 0f));
            recycleBinFocusAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    recycleBinFocusBg.setVisibility(View.GONE);
                    recycleBinFocusAnimator = null;
                }
            });
            recycleBinFocusAnimator.setInterpolator(new SineInOut33());
            recycleBinFocusAnimator.setDuration(233);
            recycleBinFocusAnimator.start();
        }
    }

    /**
     * Puts the bin back at its resting position before running recyclebin_show, so a translation
     * left by an earlier animation does not offset it.
     */
    private void showRecycleBin() {
        if (recycleBin != null) {
            Animation animation = AnimationUtils.loadAnimation(this, R.anim.recyclebin_show);
            if (animation != null) {
                recycleBin.setVisibility(View.VISIBLE);
                recycleBin.setTranslationY(0.0f);
                recycleBin.invalidate();
                recycleBin.startAnimation(animation);
            }
        }
    }

    /**
     * Makes the bin visible first so the hide animation is drawn even if the bin was already gone.
     * At the end the bin is hidden, its translation is reset and the drawable's state tracking is
     * turned off.
     */
    private void hideRecycleBin() {
        if (recycleBin != null) {
            recycleBin.setVisibility(View.VISIBLE);

            Animation animation = AnimationUtils.loadAnimation(this, R.anim.recyclebin_hide);
            if (animation != null) {
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        recycleBin.setTranslationY(0.0f);
                        recycleBin.setVisibility(View.GONE);
                        recycleBinDrawable.setStateful(false);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                recycleBin.startAnimation(animation);
            }
        }
    }

    /**
     * Restores the label alpha and the icon translation changed in onOpenStart, and hides the
     * focus background and the bin at once, without animation.
     */
    private void resetRecycleBin() {
        recycleBinText.setAlpha(1f);
        recycleBinIcon.setTranslationY(0);

        recycleBinFocusBg.setVisibility(View.GONE);

        recycleBin.setTranslationY(0);
        recycleBin.setVisibility(View.GONE);

        recycleBinDrawable.setStateful(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.epanel_main);

        FrameLayout flBackground = (FrameLayout) findViewById(R.id.fl_backround);
        // A tap on the background frame finishes the activity.
        flBackground.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // Edge side 2 anchors the panel to the right and any other value to the left; the params
        // object is the one installed on the view, so setting gravity needs no extra call.
        FrameLayout.LayoutParams params = getFrameLayoutParams((FrameLayout) findViewById(R.id.epanel_layout));
        params.gravity = (FloatingConfig.getInstance().getEdgeSide() == 2
                ? Gravity.RIGHT : Gravity.LEFT);

        panelLayout = (GridLayout) findViewById(R.id.panel_layout);

        bindRecycleBinViews();

        keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        outlineHelper = new BlurShadowRenderer(this);


        // prefs is first read by refreshItems, which runs from onResume after this method returns.
        prefs = getSharedPreferences("pref", Context.MODE_PRIVATE);

        AnalyticsTracker.getInstance().logEvent("Settings_epanal");

    }

    /**
     * Reloads from the store each time the activity returns to the foreground, so the slots always
     * reflect the store's current contents.
     */
    @Override
    protected void onResume() {
        super.onResume();
        refreshItems();
    }
}
