/*
 * Runs a settings screen where launchable apps, listed in a sorted grid, are placed into ten panel
 * slots held by the shared PanelItemStore singleton. Slots 0-4 form a first column that is hidden
 * in one-column mode, and slots 5-9 form the second. An app reaches a slot by a tap, which uses
 * the first free slot, or by being dragged onto a slot, where dropping onto an occupied slot
 * builds or extends a folder. Long-pressing a filled slot drags it to reorder: hover messages on a
 * Handler drive animated shifts in swapItems, and the result is written back to the store. While
 * resumed, the listener registered in onResume answers store changes with reloadEdgeItems, which
 * rebinds all slot views and hides placed apps from the available list; onPause saves and
 * unregisters.
 */
package com.norvevio.smarttouch.epanel.settings;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.util.SparseArray;
import android.view.ContextThemeWrapper;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.norvevio.smarttouch.R;
import com.norvevio.smarttouch.epanel.util.FolderThemeHelper;
import com.norvevio.smarttouch.epanel.edge.AppItem;
import com.norvevio.smarttouch.epanel.edge.FolderItem;
import com.norvevio.smarttouch.epanel.edge.PanelItem;
import com.norvevio.smarttouch.epanel.edge.PanelItemStore;
import com.norvevio.smarttouch.epanel.edge.SelectedItem;
import com.norvevio.smarttouch.epanel.view.BlurShadowRenderer;
import com.norvevio.smarttouch.epanel.view.FolderDialog;
import com.norvevio.smarttouch.epanel.view.PanelItemSettingView;
import com.norvevio.smarttouch.external.firebase.ads.BannerAds;
import com.norvevio.smarttouch.widget.animator.SineInOut60;
import com.google.android.gms.ads.AdView;

import java.lang.ref.WeakReference;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

public class PanelSettingsActivity extends Activity {

    /**
     * Static, so launcher queries from any instance of this activity run one at a time in
     * loadLaunchableApps, each clearing and refilling the store's known items.
     */
    private static final Object sLock = new Object();
    private GridView gridView;
    private GridLayout selectedLayout;

    /**
     * Value 1 shows only slots 5-9 with a four-column app grid, and value 2 shows all ten slots
     * with three columns. toggleColumnMode switches between them, and onPause stores the value
     * under apps_col_num.
     */
    private int columnMode;

    private PackageManager packageManager;
    private AppsAdapter appsAdapter;

    /**
     * Shared renderer for drag outlines, used both for list cells in AppsAdapter.onLongClick and
     * for slot views being dragged to reorder.
     */
    private BlurShadowRenderer outlineHelper;

    /**
     * An ActivityHandler that routes delayed hover messages to onHandleMessage.
     */
    private Handler handler;
    private ProgressBar progressBar;
    private AdView adView;

    /**
     * The folder dialog currently or last shown; showGroupPopup and onPause dismiss it if it is
     * still showing.
     */
    private FolderDialog popup;


    /**
     * Slot view being dragged to reorder, set on long press and cleared at drag end. It is null
     * while a drag comes from the available list, which is how the drag listener tells the two
     * kinds of drag apart.
     */
    private PanelItemSettingView draggedView;
    /**
     * Empty slot met while shifting items in swapItems. Once the shift animations end it is moved
     * to the dragged item's old index, so the shift stops at that gap.
     */
    private PanelItemSettingView pendingView;
    /**
     * Counts running row-shift animations. Hover messages are retried while it is above zero, and
     * the last animation to finish performs the final move.
     */
    private AtomicInteger pendingAnimations = new AtomicInteger(0);

    /**
     * One entry per slot, indexed 0-9, with null for an empty slot; initViews and reloadEdgeItems
     * rebuild it and bind it to the slot views.
     */
    ArrayList<SelectedItem> edgeItems;


    /**
     * Writes each filled slot's item to the store at its child index plus 5, without notifying. It
     * is called only from rearrangeIfNeeded when slots 5-9 are empty, so only slots 0-4 contribute
     * and land in 5-9. For example, an item in slot 2 is stored at 7, which keeps it visible once
     * the first column is hidden.
     */
    private void savePositions() {
        PanelItemStore store = PanelItemStore.getInstance();
        store.clearPositions();
        for (int i = 0; i < selectedLayout.getChildCount(); i++) {
            View v = selectedLayout.getChildAt(i);
            if (v instanceof PanelItemSettingView) {
                PanelItemSettingView itemView = (PanelItemSettingView) v;
                if (itemView.getAppsEdgeItem() != null) {
                    itemView.getAppsEdgeItem().setPosition(i + 5);
                    store.putItem(i + 5, itemView.getAppsEdgeItem().getItem(), false);
                }
            }
        }
    }


    /**
     * Slides the slot view now at index pos by (movePosX, movePosY) over 200 ms, scaling both
     * offsets by a fraction animated from 0 to 1. The view keeps that translation at the end, so
     * callers reset it in onItemAnimationEnd and fix the real position by moving views in the
     * layout. This method is used for the item that crosses between columns.
     */
    private void animateTranslateXY(final int pos, final float movePosX,
                                    final float movePosY, final AnimationCallback animCallback) {
        PropertyValuesHolder pvhT = PropertyValuesHolder.ofFloat("current", 0.0f, 1.0f);
        final PanelItemSettingView reArrangeItem = (PanelItemSettingView) selectedLayout.getChildAt(pos);
        final ValueAnimator animator = ValueAnimator.ofPropertyValuesHolder(pvhT);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float v = (Float) animation.getAnimatedValue("current");
                reArrangeItem.setTranslationY(movePosY * v);
                reArrangeItem.setTranslationX(movePosX * v);
            }
        });

        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                // Callbacks receive pos, the index the view had when the animation was set up;
                // callers derive its new index from it.
                animCallback.onItemAnimationStart(reArrangeItem, pos);

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                animCallback.onItemAnimationEnd(reArrangeItem, pos);
            }

        });

        animator.setDuration(200L);
        animator.setInterpolator(new SineInOut60());
        animator.start();
    }


    /**
     * Vertical-only counterpart of animateTranslateXY, used for items moving one row within a
     * column. It has the same 200 ms timing and interpolator.
     */
    private void animateTranslateY(final int pos, final float movePosY, final AnimationCallback animCallback) {
        PropertyValuesHolder pvhT = PropertyValuesHolder.ofFloat("current", 0.0f, 1.0f);
        final PanelItemSettingView reArrangeItem = (PanelItemSettingView) selectedLayout.getChildAt(pos);
        final ValueAnimator animator = ValueAnimator.ofPropertyValuesHolder(pvhT);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float v = (Float) animation.getAnimatedValue("current");
                reArrangeItem.setTranslationY(movePosY * v);
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                animCallback.onItemAnimationStart(reArrangeItem, pos);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                animCallback.onItemAnimationEnd(reArrangeItem, pos);
            }
        });

        animator.setDuration(200L);
        animator.setInterpolator(new SineInOut60());
        animator.start();
    }


    /**
     * Opens the folder dialog for the folder in slot position. The dialog is anchored at the
     * tapped or dropped view, and only one dialog is kept open at a time.
     */
    private void showGroupPopup(final int position, final FolderItem item, final View view) {

        if (popup != null && popup.isShowing()) {
            popup.dismiss();
        }

        // The dialog is built on this activity wrapped with SettingsTheme, so it takes that style.
        ContextThemeWrapper ctx = new ContextThemeWrapper(PanelSettingsActivity.this, R.style.SettingsTheme);
        popup = new FolderDialog(ctx, item);
        popup.setChangeListener(new FolderDialog.FolderChangeListener() {
            @Override
            public void onFolderChanged(ArrayList<PanelItem> items) {
                // Apps the dialog reports as taken out of the folder go back into the available
                // list.
                if (items != null) {
                    for (PanelItem e : items) {
                        appsAdapter.setItemSelected(e, false);
                    }
                }

                // The folder's remaining key count decides what the slot becomes. With no keys
                // left the slot is emptied. With one key left the folder is replaced by that app.
                // Otherwise the folder stays and its info is reloaded.
                if (item.getAppKeys().size() <= 0) {
                    // ungrouping is done
                    PanelItemStore.getInstance().removeItem(position, false);
                } else if (item.getAppKeys().size() == 1) {
                    //finding the only item left
                    ArrayList<PanelItem> remaining = FolderItem.resolveItems(PanelSettingsActivity.this, item.getAppKeys());

                    PanelItemStore.getInstance().removeItem(position, false);
                    PanelItemStore.getInstance().putItem(position, remaining.get(0), true);

                } else {
                    // load info for popup items
                    item.loadInfo(PanelSettingsActivity.this);
                    // The slot views are rebuilt directly here because this branch puts nothing
                    // into and removes nothing from the store.
                    reloadEdgeItems();
                }
            }
        });
        // Passing true asks the dialog to open as a folder view anchored at the slot.
        popup.showFolder(view, true);
    }

    private void clearFolderAnimation(View view) {
        if (view instanceof PanelItemSettingView) {
            PanelItemSettingView itemView = (PanelItemSettingView) view;
            itemView.clearFolderAnimation();
        }
    }

    /**
     * Handles a drop from the available list onto a slot. The slot index comes from the view tag.
     * The app key comes from clip item 1, because AppsAdapter.onLongClick builds item 0 as the
     * package name, item 1 as the key and item 2 as the list position. An empty slot takes the
     * app. An app in the slot (type other than 1) is merged with the dragged app into a new
     * folder, whose dialog opens at once. A folder (type 1) just gains the app.
     */
    private void handleDrop(View v, DragEvent event) {
        PanelItemStore store = PanelItemStore.getInstance();

        int pos = (Integer) v.getTag();

        ClipData data = event.getClipData();
        String appKey = data.getItemAt(1).getText().toString();
        PanelItem existingItem = store.getItem(pos);
        PanelItem draggedItem = store.findItem(appKey);
        if (existingItem == null) {
            store.putItem(pos, draggedItem);

        } else if (existingItem.getType() != 1) {
            FolderItem folder = new FolderItem();
            folder.addApp(this, existingItem);
            folder.addApp(this, draggedItem);

            store.removeItem(pos, false);
            store.putItem(pos, folder);
            showGroupPopup(pos, folder, v);
        } else {
            FolderItem folder = (FolderItem) existingItem;
            folder.addApp(this, draggedItem);
            // The folder object is changed in place rather than put again, so the store is
            // notified explicitly.
            store.notifyChanged();
        }
    }

    /**
     * Used only for drags from the available list. While the drag moves over a slot holding an
     * item, animateFolderClose runs with that item's type; on leaving the slot, animateFolderOpen
     * runs. Empty slots and views that are not slot views are skipped.
     */
    private void updateDragState(View dragView, Boolean closing) {
        if (dragView instanceof PanelItemSettingView) {
            PanelItemSettingView itemView = (PanelItemSettingView) dragView;
            int pos = (Integer) dragView.getTag();
            PanelItem item = PanelItemStore.getInstance().getItem(pos);

            if (item == null) {
                return;
            }

            if (closing) {
                itemView.animateFolderClose(item.getType());
            } else {
                itemView.animateFolderOpen(item.getType());
            }
        }
    }

    /**
     * Deletes a folder slot. Every app that the folder's keys resolve to goes back into the
     * available list before the slot is removed and the list is re-sorted. The caller has already
     * checked that the item is type 1, so the cast holds.
     */
    private void removeGroupedItems(PanelItem item, int pos) {
        PanelItemStore store = PanelItemStore.getInstance();


        FolderItem folder = (FolderItem) item;
        ArrayList<PanelItem> items = FolderItem.resolveItems(this, folder.getAppKeys());
        for (PanelItem e : items) {
            appsAdapter.setItemSelected(e, false);
        }
        store.removeItem(pos, false);
        appsAdapter.sortItems();

    }

    /**
     * Moves draggedView to hoveredView's index. An empty target is swapped at once. Otherwise the
     * items between the two indices shift one step toward the old index with animation, and when
     * the shifts end the dragged view is reinserted at the target and the layout is persisted.
     */
    private void swapItems(final PanelItemSettingView draggedView, final PanelItemSettingView hoveredView) {

        // Child indices in selectedLayout are the slot numbers, so these are the source and target
        // slots.
        final int sourcePos = selectedLayout.indexOfChild(draggedView);
        final int targetPos = selectedLayout.indexOfChild(hoveredView);

        // With an empty target the two views trade places without animation. Take dragged at 2 and
        // empty at 6: removing 6 and inserting it at 2 pushes the dragged view to 3 and items 3-5
        // to 4-6. Removing the dragged view and inserting it at 6 then brings 3-5 back, so only
        // the two views have swapped.
        if (hoveredView.getAppsEdgeItem() == null) {
            if (sourcePos < targetPos) {
                selectedLayout.removeView(hoveredView);
                selectedLayout.addView(hoveredView, sourcePos);
                selectedLayout.removeView(draggedView);
                selectedLayout.addView(draggedView, targetPos);
                View deleteV = draggedView.findViewById(R.id.delete);
                // Only the dragged view's delete tag is renumbered here; reloadEdgeItems renumbers
                // all tags from the child order whenever it runs.
                if (deleteV != null) { deleteV.setTag(targetPos);}
                persistLayout();
                return;
            } else if (targetPos < sourcePos) {
                selectedLayout.removeView(draggedView);
                selectedLayout.addView(draggedView, targetPos);
                selectedLayout.removeView(hoveredView);
                selectedLayout.addView(hoveredView, sourcePos);
                View deleteV = draggedView.findViewById(R.id.delete);
                if (deleteV != null) {deleteV.setTag(targetPos);}
                persistLayout();
                return;
            }
        }

        // Reset before any animation starts so the count covers only this shift.
        pendingAnimations.set(0);

        // One row step in pixels: item height plus top margin.
        float rowOffsetY = (getResources().getDimensionPixelSize(R.dimen.settings_app_item_height) +
                getResources().getDimensionPixelSize(R.dimen.settings_apps_item_margin_top));

        float columnOffsetX = getResources().getDimensionPixelSize(R.dimen.settings_app_item_width);

        // Four row steps make the vertical distance between the bottom slot of one column and the
        // top slot of the other. It is paired with a one-column horizontal step when an item
        // crosses columns.
        float crossOffsetY = rowOffsetY * 4;

        // Cleared so that a gap from an earlier shift is not reused.
        pendingView = null;

        //switching between two columns
        if (sourcePos < 5 && targetPos >= 5) {

            // Dragging from the first column into the second: walking down from the target, each
            // item moves up one index, and index 5 crosses to the bottom of the first column. The
            // walk stops at the first empty slot, which is kept in pendingView and later moved to
            // the source index, so items below that gap stay put. Example with source 1, target 7
            // and slot 6 empty: item 7 moves to 6, the empty view goes to 1, the dragged view goes
            // to 7, and items 2-5 keep their indices.
            for (int i = targetPos; i > sourcePos; i--) {
                // Slot 5 is the top of the second column; it moves left one column and down four
                // rows to become slot 4.
                if (i == 5) {
                    PanelItemSettingView itemView = (PanelItemSettingView) selectedLayout.getChildAt(i);

                    if (itemView.getAppsEdgeItem() == null) {
                        //source and target in different columns
                        pendingView = itemView;
                        return;
                    }

                    // This cross-column animation never touches pendingAnimations, so its end
                    // handler completes the move itself instead of waiting for the count.
                    animateTranslateXY(i, columnOffsetX * -1.0f, crossOffsetY, new AnimationCallback() {
                        @Override
                        public void onItemAnimationStart(PanelItemSettingView itemView, int i) {

                        }

                        @Override
                        public void onItemAnimationEnd(PanelItemSettingView itemView, int i) {
                            View deleteV = itemView.findViewById(R.id.delete);
                            if (deleteV != null) {
                                // The shifted item now sits one index lower, so its delete button
                                // is renumbered to match.
                                deleteV.setTag(i - 1);
                            }

                            // The visual offset is dropped because removing the dragged view from
                            // below and reinserting it at the target lowers this view's layout
                            // index by one.
                            itemView.setTranslationX(0.0f);
                            itemView.setTranslationY(0.0f);

                            int currentPos = selectedLayout.indexOfChild(draggedView);

                            // When source is 4 and target is 5, only this one animation runs, so
                            // the dragged view is always reinserted. Otherwise it is moved only if
                            // another end handler has not already placed it.
                            if ((sourcePos == 4 && targetPos == 5) || (currentPos != targetPos)) {
                                View drgDeleteV = draggedView.findViewById(R.id.delete);
                                if (drgDeleteV != null) {
                                    drgDeleteV.setTag(targetPos);
                                }

                                selectedLayout.removeView(draggedView);
                                selectedLayout.addView(draggedView, targetPos);
                            }


                            // The gap view takes the dragged item's old index, which ends the
                            // shift at the gap.
                            if (pendingView != null) {
                                View pndDeleteV = pendingView.findViewById(R.id.delete);
                                if (pndDeleteV != null) {pndDeleteV.setTag(sourcePos);}

                                selectedLayout.removeView(pendingView);
                                selectedLayout.addView(pendingView, sourcePos);
                                pendingView = null;
                            }

                            persistLayout();
                        }
                    });

                } else {
                    PanelItemSettingView itemView = (PanelItemSettingView) selectedLayout.getChildAt(i);

                    if (itemView.getAppsEdgeItem() == null) {
                        //source and target in different columns
                        pendingView = itemView;
                        return;
                    }

                    // Rows inside the column move up one step. The handler that brings the count
                    // back to zero places the gap view and then the dragged view.
                    animateTranslateY(i, rowOffsetY * -1.0f, new AnimationCallback() {
                        @Override
                        public void onItemAnimationStart(PanelItemSettingView itemView, int i) {
                            // Counted only once the animation has really started, so a hover
                            // message arriving meanwhile is retried.
                            pendingAnimations.incrementAndGet();

                        }

                        @Override
                        public void onItemAnimationEnd(PanelItemSettingView itemView, int i) {
                            pendingAnimations.decrementAndGet();
                            View deleteV = itemView.findViewById(R.id.delete);
                            if (deleteV != null) {
                                deleteV.setTag(i - 1);
                            }

                            itemView.setTranslationY(0.0f);
                            if (pendingAnimations.get() == 0) {

                                if (pendingView != null) {
                                    View pndDeleteV = pendingView.findViewById(R.id.delete);
                                    if (pndDeleteV != null) {pndDeleteV.setTag(sourcePos);}

                                    selectedLayout.removeView(pendingView);
                                    selectedLayout.addView(pendingView, sourcePos);
                                    pendingView = null;
                                }

                                // Skipped if the cross-column handler has already put the dragged
                                // view at the target.
                                int currentPosition = selectedLayout.indexOfChild(draggedView);
                                if (currentPosition != targetPos) {

                                    View drgDeleteV = draggedView.findViewById(R.id.delete);
                                    if (drgDeleteV != null) {drgDeleteV.setTag(targetPos);}

                                    selectedLayout.removeView(draggedView);
                                    selectedLayout.addView(draggedView, targetPos);
                                }
                                persistLayout();
                            }
                        }
                    });

                }
            }
            return;
        } else if (sourcePos >= 5 && targetPos < 5) {

            //switching between two columns
            for (int i = targetPos; i < sourcePos; i++) {

                // Reverse case, from the second column to the first: walking up from the target,
                // each item moves down one index, and slot 4 moves right and up four rows to the
                // top of the second column. As above, the first empty slot ends the walk and goes
                // to the source index. Example with source 7, target 2 and slot 4 empty: items 2
                // and 3 move to 3 and 4, items 5 and 6 keep their indices, the empty view goes to
                // 7, and the dragged view goes to 2.
                if (i == 4) {
                    PanelItemSettingView itemView = (PanelItemSettingView) selectedLayout.getChildAt(i);

                    if (itemView.getAppsEdgeItem() == null) {
                        //source and target in different columns
                        pendingView = itemView;
                        return;
                    }

                    animateTranslateXY(i, columnOffsetX, crossOffsetY * -1.0f, new AnimationCallback() {
                        @Override
                        public void onItemAnimationStart(PanelItemSettingView itemView, int i) {

                        }

                        @Override
                        public void onItemAnimationEnd(PanelItemSettingView itemView, int i) {
                            View deleteV = itemView.findViewById(R.id.delete);
                            if (deleteV != null) {
                                deleteV.setTag(i + 1);
                            }

                            itemView.setTranslationX(0.0f);
                            itemView.setTranslationY(0.0f);

                            int currentPos = selectedLayout.indexOfChild(draggedView);

                            // Mirrors the first-to-second branch: with source 5 and target 4 the
                            // dragged view is always reinserted; otherwise it is moved only if it
                            // is not yet at the target.
                            if ((sourcePos == 5 && targetPos == 4) || (currentPos != targetPos)) {
                                View drgDeleteV = draggedView.findViewById(R.id.delete);
                                if (drgDeleteV != null) {drgDeleteV.setTag(targetPos);}

                                selectedLayout.removeView(draggedView);
                                selectedLayout.addView(draggedView, targetPos);
                            }

                            if (pendingView != null) {
                                View pndDeleteV = pendingView.findViewById(R.id.delete);
                                if (pndDeleteV != null) {pndDeleteV.setTag(sourcePos);}

                                selectedLayout.removeView(pendingView);
                                selectedLayout.addView(pendingView, sourcePos);
                                pendingView = null;
                            }

                            persistLayout();
                        }
                    });
                } else {
                    PanelItemSettingView itemView = (PanelItemSettingView) selectedLayout.getChildAt(i);
                    if (itemView.getAppsEdgeItem() == null) {
                        pendingView = itemView;
                        return;
                    }

                    // Row shifts go down one step. Unlike the first-to-second branch, the last one
                    // to finish always reinserts the dragged view at the target.
                    animateTranslateY(i, rowOffsetY, new AnimationCallback() {
                        @Override
                        public void onItemAnimationStart(PanelItemSettingView itemView, int i) {
                            pendingAnimations.incrementAndGet();
                        }

                        @Override
                        public void onItemAnimationEnd(PanelItemSettingView itemView, int i) {
                            // The counter drops before the zero check below, so the last animation
                            // to end finds zero.
                            pendingAnimations.decrementAndGet();
                            itemView.setTranslationY(0.0f);
                            View deleteV = itemView.findViewById(R.id.delete);
                            if (deleteV != null) {
                                deleteV.setTag(i + 1);
                            }

                            if (pendingAnimations.get() == 0) {
                                if (pendingView != null) {
                                    View pndDeleteV = pendingView.findViewById(R.id.delete);
                                    if (pndDeleteV != null) {pndDeleteV.setTag(sourcePos);}

                                    selectedLayout.removeView(pendingView);
                                    selectedLayout.addView(pendingView, sourcePos);
                                    pendingView = null;
                                }

                                View drgDeleteV = draggedView.findViewById(R.id.delete);
                                if (drgDeleteV != null) {
                                    drgDeleteV.setTag(targetPos);
                                }

                                selectedLayout.removeView(draggedView);
                                selectedLayout.addView(draggedView, targetPos);
                                persistLayout();
                            }
                        }
                    });

                }
            }
            return;
        }


        // Both indices are in one column. The items from the target up to just before the source
        // move down one row to index i+1; empty slots in that range are renumbered but not
        // animated. The last animation to end puts the dragged view at the target. Example with
        // source 3 and target 1: items 1 and 2 slide down to 2 and 3, and the dragged view lands
        // at 1.
        if (targetPos < sourcePos) {

            for (int i = targetPos; i < sourcePos; i++) {

                PanelItemSettingView itemView = (PanelItemSettingView) selectedLayout.getChildAt(i);
                View deleteV = itemView.findViewById(R.id.delete);
                // Here the delete tag is renumbered up front, before the animation, rather than in
                // the end handler.
                deleteV.setTag(i + 1);

                if (itemView.getAppsEdgeItem() != null) {
                    animateTranslateY(i, rowOffsetY, new AnimationCallback() {
                        @Override
                        public void onItemAnimationStart(PanelItemSettingView itemView, int i) {
                            pendingAnimations.incrementAndGet();
                        }

                        @Override
                        public void onItemAnimationEnd(PanelItemSettingView itemView, int i) {
                            pendingAnimations.decrementAndGet();

                            itemView.setTranslationY(0.0f);

                            if (pendingAnimations.get() == 0) {
                                View drgDeleteV = draggedView.findViewById(R.id.delete);
                                if (drgDeleteV != null) {
                                    drgDeleteV.setTag(targetPos);
                                }

                                selectedLayout.removeView(draggedView);
                                selectedLayout.addView(draggedView, targetPos);
                                persistLayout();
                            }
                        }
                    });
                }
            }
        } else if (targetPos > sourcePos) {

            // Mirror case: the items after the source up to the target move up one row to index
            // i-1. Example with source 6 and target 8: items 7 and 8 slide up to 6 and 7, and the
            // dragged view lands at 8.
            for (int i = targetPos; i > sourcePos; i--) {
                PanelItemSettingView itemView = (PanelItemSettingView) selectedLayout.getChildAt(i);
                View deleteV = itemView.findViewById(R.id.delete);
                deleteV.setTag((i - 1));
                if (itemView.getAppsEdgeItem() != null) {
                    animateTranslateY(i, rowOffsetY * -1.0f, new AnimationCallback() {
                        @Override
                        public void onItemAnimationStart(PanelItemSettingView itemView, int i) {
                            pendingAnimations.incrementAndGet();
                        }

                        @Override
                        public void onItemAnimationEnd(PanelItemSettingView itemView, int i) {
                            pendingAnimations.decrementAndGet();
                            itemView.setTranslationY(0.0f);

                            if (pendingAnimations.get() == 0) {
                                View drgDeleteV = draggedView.findViewById(R.id.delete);
                                if (drgDeleteV != null) {drgDeleteV.setTag(targetPos);}

                                selectedLayout.removeView(draggedView);
                                selectedLayout.addView(draggedView, targetPos);
                                persistLayout();

                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Run from onPause. In two-column mode it switches to one-column mode whenever either column
     * is empty. If only the second column is empty, savePositions first stores the first column's
     * items at slots 5-9 so that they stay in the visible column.
     */
    private void rearrangeIfNeeded() {
        if (columnMode != 2) {
            return;
        }

        if (firstColumnEmpty() && !secondColumnEmpty()) {

            toggleColumnMode();
        } else if (secondColumnEmpty() && !firstColumnEmpty()) {

            savePositions();
            toggleColumnMode();
        } else if (firstColumnEmpty() && secondColumnEmpty()) {

            toggleColumnMode();
        }
    }

    /**
     * Checks slots 0-4. Every child at these indices must be a PanelItemSettingView for the cast
     * to hold.
     */
    private boolean firstColumnEmpty() {
        for (int i = 0; i < 5; i++) {
            PanelItemSettingView itemView = (PanelItemSettingView) selectedLayout.getChildAt(i);

            if (itemView.getAppsEdgeItem() != null) {
                return false;
            }
        }
        return true;
    }

    private boolean secondColumnEmpty() {
        for (int i = 5; i < 10; i++) {
            PanelItemSettingView itemView = (PanelItemSettingView) selectedLayout.getChildAt(i);

            if (itemView.getAppsEdgeItem() != null) {
                return false;
            }
        }
        return true;
    }

    /**
     * Builds the adapter, starts app loading in the background, and binds every slot view to an
     * empty entry with its index and listeners.
     */
    private void initViews() {
        gridView = (GridView) findViewById(R.id.apps_edge_gridview);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        // The label from_available becomes the clip label of drags started from this list, and the
        // slot drop handler checks for it.
        appsAdapter = new AppsAdapter(getBaseContext(),
                R.layout.epanel_settings_apps_available_item, "from_available");
        packageManager = getBaseContext().getPackageManager();

        // Querying the package manager runs on its own thread; the progress bar stays until
        // loadLaunchableApps posts the list back.
        new Thread(new Runnable() {
            public void run() {
                loadLaunchableApps();
            }
        }).start();

        selectedLayout = (GridLayout) findViewById(R.id.selected_layout);


        // Always starts in two-column mode, with slots 0-4 shown.
        columnMode = 2;
        updateColumns();

        // clear all known list first
        edgeItems.clear();
        // Ten null entries make edgeItems.get(i) valid for every slot before any store data
        // arrives.
        for (int i = 0; i < 10; i++) {
            edgeItems.add(null);
        }

        // attach item listeners
        for (int i = 0; i < selectedLayout.getChildCount(); i++) {
            View v = selectedLayout.getChildAt(i);
            if (v instanceof PanelItemSettingView) {
                PanelItemSettingView itemView = (PanelItemSettingView) v;
                itemView.setOnClickListener(clickListener);
                // The view tag and the delete-button tag both hold the slot index, which the
                // click, drag and drop handlers read back.
                itemView.setTag(i);

                FrameLayout deleteLay = (FrameLayout) itemView.findViewById(R.id.delete);
                deleteLay.setOnClickListener(clickListener);
                deleteLay.setTag(i);

                itemView.setOnLongClickListener(longClickListener);
                itemView.setOnDragListener(dragListener);
                itemView.setAppsEdgeItem(edgeItems.get(i));
            }
        }
    }

    /**
     * Rebuilds the slot list from the store, rebinds every slot view to it, and then hides placed
     * apps from the available list. Store keys are used as list indices, so they must lie in 0-9;
     * a key outside that range makes set throw.
     */
    private void reloadEdgeItems() {
        edgeItems.clear();
        for (int i = 0; i < 10; i++) {
            edgeItems.add(null);
        }

        SparseArray<PanelItem> items = PanelItemStore.getInstance().getItems();
        for (int i = 0; i < items.size(); i++) {
            int key = items.keyAt(i);
            PanelItem item = items.get(key);

            SelectedItem edgeItem = SelectedItem.create();
            edgeItem.setItem(item);
            // Each stored item is wrapped in a fresh SelectedItem at its key's index; slots with
            // no key stay null.
            edgeItems.set(key, edgeItem);
        }

        // attach item listeners
        for (int i = 0; i < selectedLayout.getChildCount(); i++) {
            View v = selectedLayout.getChildAt(i);
            if (v instanceof PanelItemSettingView) {
                PanelItemSettingView itemView = (PanelItemSettingView) v;
                itemView.setOnClickListener(clickListener);
                itemView.setTag(i);

                FrameLayout deleteLay = (FrameLayout) itemView.findViewById(R.id.delete);
                deleteLay.setOnClickListener(clickListener);
                deleteLay.setTag(i);

                itemView.setOnLongClickListener(longClickListener);
                itemView.setOnDragListener(dragListener);
                itemView.setAppsEdgeItem(edgeItems.get(i));
            }
        }
        // Placed apps leave the available list before the grid redraws.
        syncAdapterFromSlots();
        appsAdapter.notifyDataSetChanged();
    }

    /**
     * Applies columnMode: mode 1 gives four grid columns and hides slots 0-4, and mode 2 gives
     * three columns and shows them.
     */
    private void updateColumns() {
        if (gridView != null) {
            // The first visible item is read before the column count changes and is reselected
            // afterwards, so the list stays at the same item.
            int firstVisible = gridView.getFirstVisiblePosition();
            if (columnMode == 1) {
                gridView.setNumColumns(4);
                for (int i = 0; i < 5; i++) {
                    // GONE rather than INVISIBLE, so the hidden column takes no room in the
                    // layout.
                    selectedLayout.getChildAt(i).setVisibility(View.GONE);
                }
            } else if (columnMode == 2) {
                gridView.setNumColumns(3);
                for (int i = 0; i < 5; i++) {
                    selectedLayout.getChildAt(i).setVisibility(View.VISIBLE);
                }
            }
            gridView.setSelection(firstVisible);
        }
    }

    /**
     * Runs on the worker thread from initViews. It asks the package manager for every activity
     * with MAIN and LAUNCHER, wraps each component as an AppItem, loads its info, and replaces the
     * store's known items with them.
     */
    private void loadLaunchableApps() {
        synchronized (sLock) {
            final Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
            mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);


            final List<ResolveInfo> apps = packageManager.queryIntentActivities(mainIntent, 0);

            PanelItemStore store = PanelItemStore.getInstance();
            store.clearKnownItems();
            if (apps != null) {
                for (ResolveInfo app : apps) {
                    final ActivityInfo activityInfo = app.activityInfo;
                    final String className = activityInfo.name;
                    final String packageName = activityInfo.packageName;

                    final ComponentName componentName = new ComponentName(packageName, className);
                    PanelItem item = AppItem.fromComponent(componentName);
                    // Info is loaded here on the worker thread, before the list reaches the UI.
                    item.loadInfo(this);

                    store.addKnownItem(item);
                }
            }

            // Only a non-empty result is handed to the UI thread, which alone changes the adapter
            // (the store's change listener syncs it there too); items already placed in slots are
            // removed from the list before it is shown.
            if (!store.getKnownItems().isEmpty()) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        appsAdapter.clear();
                        appsAdapter.addAll(store.getKnownItems());
                        appsAdapter.sortItems();
                        syncAdapterFromSlots();
                        appsAdapter.notifyDataSetChanged();

                        progressBar.setVisibility(View.GONE);
                        gridView.setAdapter(appsAdapter);

                    }
                });
            }
        }
    }

    /**
     * Removes every app placed in a slot from the available list, expanding a folder (type 1) into
     * the apps its keys resolve to; null entries are skipped. setItemSelected with true finds
     * nothing for an app already removed, so repeated calls add no duplicates.
     */
    private void syncAdapterFromSlots() {
        SparseArray<PanelItem> items = PanelItemStore.getInstance().getItems();
        for (int i = 0; i < items.size(); i++) {
            int key = items.keyAt(i);
            PanelItem item = items.get(key);
            if (item == null) {
                continue;
            }
            if (item.getType() != 1) {
                appsAdapter.setItemSelected(item, true);
            } else {
                FolderItem folder = (FolderItem) item;
                for (PanelItem e : FolderItem.resolveItems(this, folder.getAppKeys())) {
                    appsAdapter.setItemSelected(e, true);
                }
            }
        }
        appsAdapter.sortItems();
    }

    /**
     * Called once a reorder has finished moving views.
     */
    private void persistLayout() {
        saveSlotAssignments();
    }

    /**
     * Rewrites the store from the current child order. Positions are cleared, each filled slot is
     * put at its child index and its SelectedItem gets that position, and the store is notified
     * once at the end. Unlike savePositions, no offset is added.
     */
    private void saveSlotAssignments() {
        PanelItemStore store = PanelItemStore.getInstance();
        store.clearPositions();
        for (int i = 0; i < selectedLayout.getChildCount(); i++) {
            View v = selectedLayout.getChildAt(i);
            if (v instanceof PanelItemSettingView) {
                PanelItemSettingView itemView = (PanelItemSettingView) v;
                if (itemView.getAppsEdgeItem() != null) {
                    itemView.getAppsEdgeItem().setPosition(i);
                    store.putItem(i, itemView.getAppsEdgeItem().getItem(), false);
                }
            }
        }
        store.notifyChanged();
    }

    /**
     * Each switch re-lays out the grid, so slots 0-4 show exactly in two-group mode.
     */
    private void toggleColumnMode() {
        // Any value other than 1 or 2 is left unchanged.
        if (columnMode == 1) {
            columnMode = 2;
            updateColumns();
        } else if (columnMode == 2) {
            columnMode = 1;
            updateColumns();
        }
    }



    /**
     * Returns the first free slot, searching the second column (5 onward) first and the first
     * column (0-4) only when it is shown in two-column mode; it returns -1 when none is free.
     * Example: in two-column mode with 5-9 full and slot 2 empty it returns 2, while in one-column
     * mode the same layout gives -1.
     */
    private int findEmptySlot() {

        for (int i = 5; i < selectedLayout.getChildCount(); i++) {
            PanelItemSettingView itemView = (PanelItemSettingView) selectedLayout.getChildAt(i);
            if (itemView.getAppsEdgeItem() == null) {
                return i;
            }
        }
        if (columnMode == 2) {
            for (int i = 0; i < 5; i++) {
                PanelItemSettingView itemView = (PanelItemSettingView) selectedLayout.getChildAt(i);

                if (itemView.getAppsEdgeItem() == null) {
                    return i;
                }
            }
        }
        return -1;
    }


    /**
     * The limit shown matches the visible slots: ten in two-column mode, five in one-column mode.
     */
    private void showMaxTaskToast() {
        String msg;
        if(columnMode == 2) {
            msg = getResources().getString(R.string.maximum_task_popup, 10);
        } else {
            msg = getResources().getString(R.string.maximum_task_popup,5);
        }

        Toast.makeText(getBaseContext(), msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Message what 1 carries the slot view being hovered during a reorder. It swaps only when no
     * shift animation is running; otherwise it re-posts itself every 50 ms until the animations
     * end or the drag stops. Message what 3 clears the drag state of the given view.
     */
    public void onHandleMessage(Message msg) {
        switch (msg.what) {


            case 1: {
                PanelItemSettingView targetView = (PanelItemSettingView) msg.obj;

                if (draggedView != null && pendingAnimations.get() == 0) {
                    swapItems(draggedView, targetView);
                } else if (draggedView != null) {
                    Message hvMsg = handler.obtainMessage(1, targetView);
                    // Once draggedView is null at drag end, a queued retry does nothing and is not
                    // re-posted.
                    handler.sendMessageDelayed(hvMsg, 50L);
                }
                break;
            }

            case 3: {
                View v = (View) msg.obj;

                if (v instanceof PanelItemSettingView) {
                    ((PanelItemSettingView) v).setDragStatus(false);
                }
                break;
            }
        }
    }

    /**
     * edgeItems and outlineHelper are created before initViews, because initViews clears edgeItems
     * and the long-press listener it attaches uses the renderer.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.epanel_settings_apps);

        handler = new ActivityHandler(this);

        edgeItems = new ArrayList<>();

        outlineHelper = new BlurShadowRenderer(this);

        initViews();

        PanelItemStore.getInstance().resetSuspend();

        adView = (AdView) findViewById(R.id.adView);
        BannerAds.loadBanner(adView);

    }

    @Override
    protected void onDestroy() {
        // Releases the banner loaded in onCreate.
        adView.destroy();
        super.onDestroy();
    }

    /**
     * The popup is closed and the columns are rearranged before columnMode is written and the
     * store is saved, so both reflect the rearranged layout. The store listener is then removed,
     * and endSuspend pairs with beginSuspend in onResume.
     */
    @Override
    protected void onPause() {
        if (popup != null && popup.isShowing()) {
            popup.dismiss();
        }

        rearrangeIfNeeded();
        //settings
        SharedPreferences pref = getSharedPreferences("pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt("apps_col_num", columnMode);
        editor.apply();

        PanelItemStore.getInstance().saveItems();
        PanelItemStore.getInstance().setListener(null);
        PanelItemStore.getInstance().endSuspend();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // While resumed, every store change notification rebuilds the slots through
        // reloadEdgeItems.
        PanelItemStore.getInstance().setListener(new PanelItemStore.ChangeListener() {
            @Override
            public void onChanged() {
                reloadEdgeItems();
            }
        });

        PanelItemStore.getInstance().beginSuspend();
        // Items are loaded after the listener is set, so the listener is already registered when
        // the load completes.
        PanelItemStore.getInstance().loadItems(true);
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
    }


    /**
     * Shared by slot views and their delete buttons, which are told apart by id; both read the
     * slot index from the view tag. Delete returns the app, or every app in a folder, to the
     * available list and empties the slot. A tap on a folder slot opens its dialog, and a tap on a
     * plain app does nothing.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            if (view.getId() == R.id.delete) {
                int pos = (Integer) view.getTag();
                PanelItemStore store = PanelItemStore.getInstance();
                PanelItem item = store.getItem(pos);
                if (item != null) {
                    if (item.getType() != 1) {
                        appsAdapter.setItemSelected(item, false);
                        store.removeItem(pos, false);
                        appsAdapter.sortItems();
                    } else {

                        removeGroupedItems(item, pos);
                    }
                }
            } else {
                PanelItemStore store = PanelItemStore.getInstance();
                int pos = (Integer) view.getTag();
                PanelItem item = store.getItem(pos);
                if (item != null) {
                    if (item.getType() == 1) {
                        showGroupPopup(pos, (FolderItem) item, view);
                    }
                }
            }

        }

    };

    /**
     * Starts a reorder drag from a filled slot. A long press on an empty slot is consumed without
     * starting a drag.
     */
    View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
            if (view instanceof PanelItemSettingView) {
                PanelItemSettingView itemView = (PanelItemSettingView) view;

                int pos = (int) itemView.getTag();
                draggedView = itemView;

                SelectedItem selectedItem = draggedView.getAppsEdgeItem();
                if (selectedItem == null) {
                    // No drag starts from an empty slot, so no reorder is left pending.
                    draggedView = null;
                    return true;
                }

                // The clip label marks the drag as coming from a slot rather than from_available,
                // so dropping it does not run handleDrop. The clip items hold the package name,
                // the item key and the slot index, the same layout as list drags.
                ClipData data = ClipData.newPlainText((pos < 5) ? "from_right_column" : "from_left_column",
                        getApplicationContext().getPackageName());
                data.addItem(new ClipData.Item(String.valueOf(selectedItem.getItem().getKey())));
                data.addItem(new ClipData.Item(String.valueOf(pos)));

                // startDragAndDrop exists from API 24; older versions use startDrag.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    view.startDragAndDrop(data, new View.DragShadowBuilder(view), null, 0);
                } else {
                    view.startDrag(data, new View.DragShadowBuilder(view), null, 0);
                }

                draggedView.setDrawOutlineHelper(outlineHelper);
                draggedView.setDragStatus(true);

                return true;
            }

            return false;
        }
    };



    /**
     * Set on every slot view. A reorder drag (draggedView set) swaps through delayed hover
     * messages, while a drag from the available list animates folder state over slots and drops
     * through handleDrop. It returns true for every event so the slot keeps receiving the drag.
     */
    View.OnDragListener dragListener = new View.OnDragListener() {
        @Override
        public boolean onDrag(View view, DragEvent event) {
            switch (event.getAction()) {
                case DragEvent.ACTION_DRAG_ENTERED: {
                    if (draggedView != null) {
                        Message hvMsg = handler.obtainMessage(1);
                        hvMsg.obj = view;
                        // The 200 ms delay means that just passing over a slot does not reorder;
                        // DRAG_EXITED cancels the message before it fires.
                        handler.sendMessageDelayed(hvMsg, 200L);
                    }
                    break;
                }
                case DragEvent.ACTION_DRAG_EXITED: {
                    if (draggedView == null) {
                        updateDragState(view, false);
                    } else if (handler.hasMessages(1)) {
                        // Removes every pending what-1 message, including queued retries.
                        handler.removeMessages(1);
                    }

                    break;
                }


                case DragEvent.ACTION_DROP: {
                    ClipData clipData = event.getClipData();
                    // Only list drags carry the from_available label; slot drags have already
                    // reordered through hover swaps.
                    String dragState = (String) clipData.getDescription().getLabel();
                    if (("from_available".equals(dragState))) {
                        handleDrop(view, event);
                    }

                    if (draggedView != null) {
                        draggedView.setAlpha(1.0f);
                        draggedView.setDragStatus(false);
                    }

                    break;
                }
                // Clears the reorder state. For list drags, it clears any folder animation left on
                // each slot.
                case DragEvent.ACTION_DRAG_ENDED: {
                    if (draggedView == null) {
                        clearFolderAnimation(view);
                    } else {
                        draggedView.setAlpha(1.0f);
                        draggedView.setDragStatus(false);
                        draggedView = null;
                    }



                    break;
                }
                case DragEvent.ACTION_DRAG_LOCATION: {
                    if (draggedView == null) {
                        updateDragState(view, true);
                    }

                    break;
                }
            }

            return true;
        }
    };


    /**
     * Views of one list cell, stored in the cell's default tag; dragOutline is shown in place of
     * the image and label while that cell is being dragged.
     */
    static class ItemViewHolder {

        ImageView dragOutline;

        ImageView image;

        TextView label;
    }

    /**
     * Lists apps not yet placed in a slot. Placed apps are moved into selectedItems instead of
     * being discarded, so they can be put back when removed from a slot.
     */
    class AppsAdapter extends ArrayAdapter<PanelItem> implements View.OnClickListener, View.OnDragListener, View.OnLongClickListener {

        private final ArrayList<PanelItem> selectedItems = new ArrayList<PanelItem>();
        private Context context;
        private String label;

        public AppsAdapter(Context context, int id, String label) {
            super(context, id);
            this.context = context;
            this.label = label;
        }

        public void sortItems() {
            sort(comparator);
        }

        /**
         * Matches by component. With true, the first list entry with the same component moves from
         * the list into selectedItems. With false, a match in selectedItems sends the passed item
         * back to the list. It returns false for a null item or component, or when nothing
         * matches.
         */
        public boolean setItemSelected(PanelItem item, boolean selected) {
            if (item == null || item.getComponent() == null) {
                return false;
            }

            if (selected) {
                int size = getCount();
                for (int i = 0; i < size; i++) {
                    PanelItem e = getItem(i);
                    if (item.getComponent().equals(e.getComponent())) {
                        selectedItems.add(e);
                        remove(e);
                        return true;
                    }
                }
            } else {
                for (PanelItem e : selectedItems) {
                    if (item.getComponent().equals(e.getComponent())) {
                        // Returns right after changing selectedItems, so the loop never continues
                        // over the changed list.
                        selectedItems.remove(item);
                        add(item);
                        return true;
                    }
                }
            }
            return false;
        }

        @Override
        public int getCount() {
            return super.getCount();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ItemViewHolder holder;
            if (convertView == null) {
                holder = new ItemViewHolder();

                LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = vi.inflate(R.layout.epanel_settings_apps_available_item, parent, false);

                holder.dragOutline = (ImageView) convertView.findViewById(R.id.drag_outline);
                holder.image = (ImageView) convertView.findViewById(R.id.image);
                holder.label = (TextView) convertView.findViewById(R.id.label);

                convertView.setTag(holder);
            } else {
                holder = (ItemViewHolder) convertView.getTag();
            }

            // A recycled cell may still show the drag outline from onLongClick, so the visibility
            // of each view is reset first.
            holder.image.setVisibility(View.VISIBLE);
            holder.label.setVisibility(View.VISIBLE);
            holder.dragOutline.setVisibility(View.INVISIBLE);

            PanelItem item = null;

            // A position past the end leaves item null, and the cell is returned without data.
            try {
                if (position < this.getCount()) {
                    item = getItem(position);
                }
            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
            }

            if (item == null) {
                return convertView;
            }

            holder.label.setText(item.getLabel(context, true));
            Drawable icon = item.getIcon(context);
            if (holder.image != null) {
                if (icon != null) {
                    holder.image.setImageDrawable(icon);
                } else {
                    holder.image.setImageResource(0);
                }
            }
            PanelItemStore store = PanelItemStore.getInstance();
            // Dims a cell to 30% when the store already holds its app.
            convertView.setAlpha(store.containsItem(getItem(position)) ? 0.3f : 1.0f);


            // The position goes under tag_pos because the default tag holds the view holder.
            convertView.setTag(R.id.tag_pos, position);
            convertView.setOnLongClickListener(this);
            convertView.setOnClickListener(this);
            convertView.setOnDragListener(this);

            return convertView;
        }

        /**
         * Places the tapped app in the first free slot. In one-column mode with no free slot,
         * switching to two columns makes slots 0-4 available before searching again; in two-column
         * mode a full panel shows the limit toast. The app is looked up by key in the store before
         * it is put into the slot.
         */
        @Override
        public void onClick(View v) {
            try {
                PanelItemStore store = PanelItemStore.getInstance();
                int at = (int) v.getTag(R.id.tag_pos);

                int slot = findEmptySlot();
                if (columnMode == 1 && slot < 0) {

                    toggleColumnMode();

                    slot = findEmptySlot();
                }

                if (slot >= 0) {
                    PanelItem item = getItem(at);
                    String appKey = (item != null) ? item.getKey() : null;
                    if (appKey != null) {
                        PanelItem existingItem = store.findItem(appKey);
                        if (existingItem != null) {
                            store.putItem(slot, existingItem);
                        }
                    }
                } else {

                    showMaxTaskToast();
                }
            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
            }
        }

        /**
         * Starts a drag of the pressed app, labelled with this adapter's label, and swaps the
         * cell's content for an outline of its icon.
         */
        @Override
        public boolean onLongClick(View v) {
            int pos = (int) v.getTag(R.id.tag_pos);
            try {
                // Clip item 0 is the package name, item 1 the app key and item 2 the list
                // position; handleDrop reads item 1.
                ClipData data = ClipData.newPlainText(label, context.getPackageName());
                ClipData.Item dItem = new ClipData.Item(getItem(pos).getKey());
                ClipData.Item dPos = new ClipData.Item(String.valueOf(pos));
                data.addItem(dItem);
                data.addItem(dPos);
                v.startDrag(data, new View.DragShadowBuilder(v), null, 0);

                ItemViewHolder holder = (ItemViewHolder) v.getTag();

                v.setHapticFeedbackEnabled(false);

                if (holder != null) {
                    // Builds the outline: FolderThemeHelper renders the icon view into a bitmap,
                    // the renderer draws a shadow in the outline color onto it, and the result
                    // replaces the icon and label in the cell until onDrag sees DRAG_ENDED.
                    Canvas canvas = new Canvas();
                    Bitmap bitmap = FolderThemeHelper.createDragBitmap(getContext(), holder.image);
                    canvas.setBitmap(bitmap);

                    outlineHelper.drawShadow(bitmap, canvas, ContextCompat.getColor(getContext(), R.color.selected_item_list_outline_color));
                    canvas.setBitmap(null);
                    BitmapDrawable drawable = new BitmapDrawable(getContext().getResources(), bitmap);
                    holder.dragOutline.setBackground(drawable);

                    holder.image.setVisibility(View.INVISIBLE);
                    holder.label.setVisibility(View.INVISIBLE);
                    holder.dragOutline.setVisibility(View.VISIBLE);
                }
            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
            }
            return true;
        }

        /**
         * Restores a cell's icon and label when any drag ends.
         */
        @Override
        public boolean onDrag(View v, DragEvent event) {
            if (event.getAction() == DragEvent.ACTION_DRAG_ENDED) {
                ItemViewHolder holder = (ItemViewHolder) v.getTag();
                if (holder != null) {
                    holder.image.setVisibility(View.VISIBLE);
                    holder.label.setVisibility(View.VISIBLE);
                    holder.dragOutline.setVisibility(View.INVISIBLE);
                    holder.dragOutline.invalidate();
                }
            }
            return false;
        }

        /**
         * Orders items by label using a collator for the default locale, so sorting follows that
         * locale's alphabet rules rather than raw character codes.
         */
        private Comparator<PanelItem> comparator = new Comparator<PanelItem>() {
            private final Collator collator = Collator.getInstance(Locale.getDefault());

            @Override
            public int compare(PanelItem e1, PanelItem e2) {
                return collator.compare(e1.getLabel(getApplicationContext(), false),
                        e2.getLabel(getApplicationContext(), false));
            }
        };
    }

    /**
     * Holds the activity only weakly, so delayed hover messages cannot keep a destroyed activity
     * alive. Once the activity has been collected, messages are dropped. dispatchMessage is
     * overridden, so every message goes to onHandleMessage.
     */
    static class ActivityHandler extends Handler {
        private final WeakReference<PanelSettingsActivity> activityRef;

        ActivityHandler(PanelSettingsActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void dispatchMessage(Message msg) {
            PanelSettingsActivity activity = activityRef.get();
            if (activity != null) {
                activity.onHandleMessage(msg);
            }
        }
    }

    /**
     * Start and end hooks for slot shift animations; i is the index the view held when its
     * animation was set up.
     */
    interface AnimationCallback {
        void onItemAnimationStart(PanelItemSettingView itemView, int i);

        void onItemAnimationEnd(PanelItemSettingView itemView, int i);
    }
}
