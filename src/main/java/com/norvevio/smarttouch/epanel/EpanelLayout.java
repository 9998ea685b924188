/*
 * Hosts the edge panel: a grid of ten item slots backed by PanelItemStore, plus a recycle bin that
 * appears while an item is dragged. The constructors inflate the layout, load stored items into
 * edgeSlots and bind each slot view to shared click, long-click and drag listeners. A long click
 * starts a platform drag, and resting on another slot for 200 ms posts a message whose handler
 * calls swapItems, which animates the neighbours and then reorders the grid's children. A drop on
 * the bin deletes the item from the store; a drag that ends elsewhere writes the new child order
 * back through saveLayout. dragItem and dragSlot are the drag state that every listener reads.
 */
package com.norvevio.smarttouch.epanel;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.ContextThemeWrapper;
import android.view.DragEvent;
import android.view.LayoutInflater;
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

import com.norvevio.smarttouch.R;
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
import com.norvevio.smarttouch.widget.animator.SineInOut33;
import com.norvevio.smarttouch.widget.animator.SineInOut60;
import com.norvevio.smarttouch.widget.animator.SineInOut90;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class EpanelLayout extends FrameLayout {
    private final Context context;

    /**
     * Grid whose first ten children are PanelItemView slots. A child's index is its slot position,
     * and swapItems changes that order by removing and re-adding views.
     */
    private GridLayout panelLayout;
    private BlurShadowRenderer outlineHelper;

    private View recycleBin;
    private ImageView recycleBinFocusBg;
    private TextView recycleBinText;
    private ImageView recycleBinIcon;
    private ImageView recycleBinDragImage;
    private RecycleBinDrawable recycleBinDrawable;

    /**
     * An empty slot view met while shifting occupied slots during a swap. When the animations
     * finish it is moved to the dragged item's starting index, so the gap travels back to where
     * the drag began.
     */
    private PanelItemView pendingSwapItem;
    /**
     * Set by the long-click listener and cleared after a drop on the bin or when the drag ends.
     * While they are non-null, the handler keeps retrying swaps and the ENDED handlers hide the
     * bin and save the layout.
     */
    private PanelItemView dragItem;
    private SelectedItem dragSlot;

    private SharedPreferences preferences;

    /**
     * Read from the "apps_col_num" preference, default 2. A value of 1 hides the first five slots.
     */
    private int appsColumnCount;

    /**
     * Counts the running one-row shift animations in swapItems. The handler swaps only when it
     * reads zero, and each animation's end callback applies the grid reorder only once it falls
     * back to zero.
     */
    private AtomicInteger pendingAnimations = new AtomicInteger(0);

    private KeyguardManager keyguardManager;
    private FolderDialog folderPopup;
    /**
     * Holds ten entries indexed by slot position after initPanel; an entry stays null where the
     * store has no item for that position.
     */
    private ArrayList<SelectedItem> edgeSlots = new ArrayList<>();

    /**
     * Field initializers, including the listeners and the handler, run right after super(), so
     * they exist before getWidgets and initPanel hand them to views. getWidgets must run before
     * initPanel, which reads panelLayout, and preferences must be set before initPanel reads the
     * column count.
     */
    public EpanelLayout(Context context) {
        super(context);
        this.context = context;

        // Inflated without a root and then added with explicit params, wrap-content width and
        // match-parent height, so the layout's own root params are not used.
        View view = LayoutInflater.from(context).inflate(R.layout.epanel_main, null);
        addView(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        getWidgets();

        keyguardManager = (KeyguardManager) this.context.getSystemService(
                Context.KEYGUARD_SERVICE);
        outlineHelper = new BlurShadowRenderer(this.context);
        preferences = this.context.getSharedPreferences("pref", Context.MODE_PRIVATE);
        initPanel();
    }

    /**
     * Builds the view the same way as the single-argument constructor, with the same order of
     * steps and for the same reasons.
     */
    public EpanelLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;

        View view = LayoutInflater.from(context).inflate(R.layout.epanel_main, null);
        addView(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        getWidgets();

        keyguardManager = (KeyguardManager) this.context.getSystemService(
                Context.KEYGUARD_SERVICE);
        outlineHelper = new BlurShadowRenderer(this.context);
        preferences = this.context.getSharedPreferences("pref", Context.MODE_PRIVATE);

        initPanel();
    }

    /**
     * Rebuilds edgeSlots from the store. It first resets the ten slot views to empty and attaches
     * the listeners, then fills the entries whose positions the store returns, and finally rebinds
     * every view through refreshItemListeners.
     */
    private void initPanel() {
        edgeSlots.clear();
        PanelItemStore.getInstance().loadItems(true);
        SparseArray<PanelItem> customizedItems = PanelItemStore.getInstance().getItems();
        int customizedItemsSize = customizedItems.size();
        appsColumnCount = preferences.getInt("apps_col_num", 2);
        // Assumes panelLayout has at least ten children and that each is a PanelItemView;
        // otherwise the cast or the listener calls fail.
        for (int num = 0; num < 10; num++) {
            PanelItemView itemView = (PanelItemView) this.panelLayout.getChildAt(num);
            itemView.bindItem(null);
            itemView.setOnClickListener(itemClickListener);
            itemView.setOnLongClickListener(itemLongClickListener);
            itemView.setOnDragListener(itemDragListener);
            // Only slots 0 to 4 depend on the column count, so with one column only slots 5 to 9
            // stay visible.
            if (num < 5) {
                if (appsColumnCount == 1) {
                    itemView.setVisibility(View.GONE);
                } else {
                    itemView.setVisibility(View.VISIBLE);
                }
            }
            // Pads the list to ten nulls so that set(pos, ...) below can fill any position from 0
            // to 9.
            this.edgeSlots.add(null);
        }
        // The store's keys are used as indexes into edgeSlots. A key outside 0 to 9 would make set
        // throw IndexOutOfBoundsException.
        for (int num = 0; num < customizedItemsSize; num++) {
            int pos = customizedItems.keyAt(num);
            PanelItem item = customizedItems.get(pos);
            item.loadInfo(this.context);
            SelectedItem edgeItem = SelectedItem.create();
            edgeItem.setPosition(pos);
            edgeItem.setItem(item);
            this.edgeSlots.set(pos, edgeItem);
        }
        // Binds each slot view to its edgeSlots entry; the positions left null stay empty.
        refreshItemListeners();
    }

    /**
     * A filled slot opens its item. An empty slot opens PanelSettingsActivity with "appID" set to
     * that slot's child index, for example 3 for the fourth child.
     */
    OnClickListener itemClickListener = new OnClickListener() {
        public void onClick(View view) {
            if (view instanceof PanelItemView) {
                PanelItemView itemView = (PanelItemView) view;
                if (itemView.getAppsEdgeItem() != null) {
                    PanelItem item = itemView.getAppsEdgeItem().getItem();
                    if (item != null) {
                        openEdgeItem(view, item);
                    }
                } else {
                    Intent intent = new Intent(context,
                            PanelSettingsActivity.class);
                    // CLEAR_TASK only takes effect together with NEW_TASK, which is added next.
                    intent.addFlags(
                            Intent.FLAG_ACTIVITY_CLEAR_TASK);

                    // FLAG_ACTIVITY_NEW_TASK is required when starting an activity from a
                    // non-Activity context.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // The child index, not a stored position, is sent. The two match because
                    // saveLayout renumbers positions to child indexes after each drag.
                    intent.putExtra("appID", panelLayout.indexOfChild(view));
                    context.startActivity(intent);
                }

            }
        }
    };

    /**
     * Starts a drag of a filled slot and returns true so the click is consumed. Returning false
     * lets the normal click handling continue.
     */
    OnLongClickListener itemLongClickListener = new OnLongClickListener() {
        public boolean onLongClick(View view) {
            // Drags are refused on a secure locked keyguard, and while the bin is still visible
            // from a previous drag.
            if ((keyguardManager.isKeyguardLocked() &&
                    keyguardManager.isKeyguardSecure()) || (recycleBin.getVisibility() == View.VISIBLE)) {
                return false;
            }
            if (view instanceof PanelItemView) {
                PanelItemView itemView = (PanelItemView) view;
                if (itemView.hasItem()) {
                    itemView.setHapticFeedbackEnabled(false);
                    // The shadow is built from the item's container view only, not from the whole
                    // slot.
                    DragShadowBuilder dragShadowBuilder = new DragShadowBuilder(itemView.findViewById(R.id.apps_item_container));
                    dragItem = itemView;
                    dragSlot = itemView.getAppsEdgeItem();
                    setRecycleBinState(true, false, false);
                    // The slot view itself is passed as the local state. The listeners here use
                    // the dragItem field instead.
                    view.startDrag(null, dragShadowBuilder, itemView, 0);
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
     * Per-slot drag listener. It returns true on every path, so each slot keeps receiving the
     * events of the whole drag.
     */
    OnDragListener itemDragListener = new OnDragListener() {
        public boolean onDrag(View v, DragEvent e) {
            boolean result = true;
            if (!(v instanceof PanelItemView)) {
                result = true;
            } else {
                switch (e.getAction()) {
                    // Returning true on STARTED is what registers this view for the rest of the
                    // drag's events.
                    case DragEvent.ACTION_DRAG_STARTED:
                        break;
                    // The swap request is delayed by 200 ms, so a drag that only passes over a
                    // slot does not reorder anything.
                    case DragEvent.ACTION_DRAG_ENTERED:
                        handler.sendMessageDelayed(handler.obtainMessage(1, v), 200L);
                        result = true;
                        break;
                    case DragEvent.ACTION_DRAG_LOCATION:
                        result = true;
                        break;
                    case DragEvent.ACTION_DROP:
                        v.setAlpha(1.0f);
                        break;
                    // removeMessages(1) drops every pending swap message, not just the one posted
                    // for this view.
                    case DragEvent.ACTION_DRAG_EXITED:
                        if (handler.hasMessages(1)) {
                            handler.removeMessages(1);
                            result = true;
                        }
                        break;
                    // Every listening slot receives ENDED. The first one that sees dragItem set
                    // hides the bin and saves the order, then clears the fields so the others skip
                    // this step. After a drop on the bin the fields are already null, so nothing
                    // is saved here.
                    case DragEvent.ACTION_DRAG_ENDED:
                        v.setAlpha(1.0f);
                        ((PanelItemView) v).setDragMode(false);
                        if ((dragItem != null) && (dragSlot != null)) {
                            hideRecycleBin();
                            saveLayout();
                            dragItem = null;
                            dragSlot = null;
                            result = true;
                        }
                        break;
                    default:
                        result = true;
                }
            }
            return result;
        }
    };

    /**
     * Drag listener on the bin. Its selected and activated states drive the bin drawable, and a
     * drop there deletes the dragged item.
     */
    View.OnDragListener recycleBinDragListener = new View.OnDragListener() {
        public boolean onDrag(View view, DragEvent dragEvent) {
            switch (dragEvent.getAction()) {
                // ENTERED and LOCATION break out of the switch to reach
                // setAngleDirectionForAnimation. Every other case returns early.
                case DragEvent.ACTION_DRAG_ENTERED:
                    showRecycleBinFocus();
                    break;
                case DragEvent.ACTION_DRAG_LOCATION:
                    setRecycleBinState(true, true, false);
                    break;
                case DragEvent.ACTION_DRAG_EXITED:
                    setRecycleBinState(true, false, false);
                    hideRecycleBinFocus();
                    return true;
                // The snapshot animation runs before clearItem, so the flying image still shows
                // the item's icon. dragSlot's position is read before both fields are nulled.
                case DragEvent.ACTION_DROP:
                    if (dragItem != null) {
                        PanelItemView item = dragItem;
                        item.setDragMode(false);
                        View itemContainer = item.findViewById(R.id.apps_item_container);
                        playDropAnimation(itemContainer, dragEvent);
                        int position = dragSlot.getPosition();
                        item.clearItem();
                        item.setAlpha(1.0f);
                        // Removes the item from the store by its saved position. The emptied slot
                        // view stays in place in the grid.
                        removeItemAt(position);
                        setRecycleBinState(true, true, true);
                        dragItem = null;
                        dragSlot = null;
                    }
                    return true;
                // Only a drag that ended somewhere other than the bin still has dragItem set here,
                // so only that case hides the bin and resets its state.
                case DragEvent.ACTION_DRAG_ENDED:
                    if (dragItem != null) {
                        hideRecycleBin();
                        setRecycleBinState(true, false, false);
                    }
                    return true;
                default:
                    return true;
            }
            // Keeps the drawable's mirroring in step with the side of the bin under the finger.
            setAngleDirectionForAnimation(dragEvent);
            return true;
        }
    };

    /**
     * The running focus show or hide animation, or null when neither is running. It is shared so
     * that a new show or hide can cancel the one in progress.
     */
    private ObjectAnimator focusAnimator = null;

    // Retries a pending swap until running item animations have finished
    Handler handler = new Handler() {
        // Overrides dispatchMessage, so the handling here replaces the normal handleMessage route.
        // Only what == 1 is used; obj is the slot that was entered.
        @Override
        public void dispatchMessage(Message message) {
            if (message.what != 1) {
                return;
            }
            PanelItemView target = (PanelItemView) message.obj;
            // A swap starts only when no counted shift is running; it would otherwise reorder
            // children while views are mid-translation.
            if (dragItem != null && target != null && pendingAnimations.get() == 0) {
                swapItems(dragItem, target);
                return;
            }
            // Retries every 50 ms until the animations finish. The retries stop once dragItem is
            // null, because the drag is over.
            if (dragItem != null && target != null) {
                Message retry = handler.obtainMessage(1, target);
                handler.sendMessageDelayed(retry, 50L);
            }
        }
    };

    /**
     * Runs the bin's opening sequence. On start it hides the focus ring, fades the label over 233
     * ms and moves the icon with the recyclebin_translatey animator; on end it puts every view
     * back through resetRecycleBin.
     */
    RecycleBinDrawable.Listener recycleBinListener = new RecycleBinDrawable.Listener() {
        public void onOpenStart() {
            // The drawable is made stateless before the opening animation, so state changes during
            // it are not applied.
            recycleBinDrawable.setStateful(false);
            hideRecycleBinFocus();
            Animator fadeAnim = ObjectAnimator.ofFloat(recycleBinText, View.ALPHA, 0.0f);
            fadeAnim.setDuration(233);
            fadeAnim.start();
            Animator translateAnim = AnimatorInflater.loadAnimator(context,
                    R.animator.recyclebin_translatey);
            translateAnim.setTarget(recycleBinIcon);
            translateAnim.start();
        }

        public void onOpenEnd() {
            resetRecycleBin();
        }
    };

    /**
     * Each call makes the bin drawable stateful again. enabled goes to both the bin and its label;
     * selected means "hovered" and activated means "dropped" in the listener above.
     */
    private void setRecycleBinState(boolean enabled, boolean selected, boolean activated) {
        recycleBinDrawable.setStateful(true);
        recycleBin.setEnabled(enabled);
        recycleBinText.setEnabled(enabled);
        recycleBin.setSelected(selected);
        recycleBin.setActivated(activated);
    }

    /**
     * Runs from the constructor through getWidgets. The field initializers have already run by
     * then, so recycleBinListener and recycleBinDragListener are not null here.
     */
    private void initRecycleBin() {
        this.recycleBin = findViewById(R.id.recyclebin);
        this.recycleBinFocusBg = (ImageView) findViewById(R.id.recyclebin_focus_bg);
        this.recycleBinIcon = (ImageView) findViewById(R.id.recyclebin_icon);

        Drawable binDrawable = ContextCompat.getDrawable(this.context,
                R.drawable.homescreen_toolbar_ic_delete_bin);
        Drawable recycleBinLidDrawable = ContextCompat.getDrawable(this.context,
                R.drawable.homescreen_toolbar_ic_delete_lid);

        // The icon's inflated drawable is wrapped together with the separate bin and lid
        // drawables, and then replaced on the view by the wrapper.
        this.recycleBinDrawable = new RecycleBinDrawable(this.context,
                this.recycleBinIcon.getDrawable(), binDrawable, recycleBinLidDrawable,
                this.recycleBinListener);

        this.recycleBinIcon.setImageDrawable(this.recycleBinDrawable);
        this.recycleBinText = (TextView) findViewById(R.id.recyclebin_text);
        this.recycleBinDragImage = (ImageView) findViewById(R.id.recyclebin_drag);
        this.recycleBin.setOnDragListener(this.recycleBinDragListener);
    }

    /**
     * The second argument is passed as true, as at the other store calls in this class.
     */
    private void removeItemAt(int position) {
        PanelItemStore.getInstance().removeItem(position, true);
    }

    /**
     * Animates a fraction from 0 to 1 over 200 ms and sets translation to move times that
     * fraction. With moveX = -120 and moveY = 480, for example, the view at index is at (-60, 240)
     * halfway through. The callback receives the view captured when the call was made, together
     * with its index.
     */
    private void animateItemOffset(final int index, final float moveX, final float moveY, final EPanelActivity.AnimationCallback callback) {
        PropertyValuesHolder holder = PropertyValuesHolder.ofFloat("current", 0, 1);
        final PanelItemView item = (PanelItemView) panelLayout.getChildAt(index);
        ValueAnimator va = ValueAnimator.ofPropertyValuesHolder(holder);
        va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                float offset = (Float) valueAnimator.getAnimatedValue("current");
                item.setTranslationY(moveY * offset);
                item.setTranslationX(moveX * offset);
            }
        });

        va.addListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationStart(Animator animator) {
                callback.onItemAnimationStart(item, index);
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                callback.onItemAnimationEnd(item, index);
            }

        });
        va.setDuration(200);
        va.setInterpolator(new SineInOut60());
        va.start();
    }

    /**
     * Works like animateItemOffset but moves the view on the Y axis only, for shifts of one row
     * inside a column.
     */
    private void animateItemOffsetY(final int index, final float moveOffset, final EPanelActivity.AnimationCallback callback) {
        PropertyValuesHolder holder = PropertyValuesHolder.ofFloat("current", 0, 1);
        final PanelItemView item = (PanelItemView) panelLayout.getChildAt(index);
        ValueAnimator va = ValueAnimator.ofPropertyValuesHolder(holder);
        va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                float offset = (Float) valueAnimator.getAnimatedValue("current");
                item.setTranslationY(moveOffset * offset);
            }
        });

        va.addListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationStart(Animator animator) {
                callback.onItemAnimationStart(item, index);
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                callback.onItemAnimationEnd(item, index);
            }

        });
        va.setDuration(200);
        va.setInterpolator(new SineInOut60());
        va.start();
    }

    /**
     * Flies a bitmap copy of the dropped item from the drop point toward the bin, shrinking and
     * fading over 266 ms. It needs recycleBinDragImage and skips the animation when that is null.
     */
    private void playDropAnimation(View view, DragEvent dragEvent) {
        // false makes each child keep its own interpolator instead of sharing the set's.
        final AnimationSet set = new AnimationSet(false);
        set.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {

            }

            public void onAnimationRepeat(Animation animation) {

            }

            public void onAnimationEnd(Animation animation) {
                if (recycleBinDragImage != null) {
                    recycleBinDragImage.setVisibility(View.GONE);
                }
            }
        });
        // Centres the image on the finger. A drop at (120, 60) in the bin's coordinates with a
        // 100×80 view starts the image at (70, 20).
        int x = (int) dragEvent.getX() - view.getWidth() / 2;
        int y = (int) dragEvent.getY() - view.getHeight() / 2;
        // The start point is in absolute pixels, and the end point is 42% of the parent's width
        // and -60% of its height.
        Animation translateAnim = new TranslateAnimation(
                Animation.ABSOLUTE, x, Animation.RELATIVE_TO_PARENT, 0.42f,
                Animation.ABSOLUTE, y, Animation.RELATIVE_TO_PARENT, -0.6f);
        translateAnim.setInterpolator(new SineInOut90());
        set.addAnimation(translateAnim);
        // Scales from 0.9 down to 0.4, around the centre of the parent.
        Animation scaleAnim = new ScaleAnimation(0.9f, 0.4f, 0.9f, 0.4f,
                Animation.RELATIVE_TO_PARENT, 0.5f, Animation.RELATIVE_TO_PARENT, 0.5f);
        scaleAnim.setInterpolator(new SineInOut33());
        set.addAnimation(scaleAnim);
        Animation fadeAnim = new AlphaAnimation(1.0f, 0.0f);
        fadeAnim.setInterpolator(new SineInOut33());
        set.addAnimation(fadeAnim);
        // The setDuration call on the set applies the 266 ms to all three child animations.
        if (recycleBinDragImage != null) {
            view.buildDrawingCache();
            Bitmap b = Bitmap.createBitmap(view.getDrawingCache());
            view.destroyDrawingCache();
            recycleBinDragImage.setImageBitmap(b);
            set.setDuration(266);
            recycleBinDragImage.setVisibility(View.VISIBLE);
            recycleBinDragImage.startAnimation(set);
        }
    }

    /**
     * Reattaches the listeners to every PanelItemView child and binds child i to edgeSlots[i].
     * Children at or beyond the list's size keep whatever they were bound to.
     */
    private void refreshItemListeners() {
        for (int i = 0; i < panelLayout.getChildCount(); i++) {
            View child = panelLayout.getChildAt(i);
            if (child instanceof PanelItemView) {
                PanelItemView itemView = (PanelItemView) child;
                itemView.setOnClickListener(itemClickListener);
                itemView.setOnLongClickListener(itemLongClickListener);
                itemView.setOnDragListener(itemDragListener);
                int size = this.edgeSlots.size();
                // An empty edgeSlots, for example before initPanel has filled it, leaves every
                // binding unchanged.
                if (size > 0 && i < size) {
                    // clearItem runs only when bindItem returns true.
                    if (itemView.bindItem(this.edgeSlots.get(i)))
                        itemView.clearItem();
                }
            }
        }
    }

    /**
     * Maps each child index to the position its item had before the drag and renumbers the item to
     * that index. If the item stored at 3 now sits at child 6, the bundle holds "6" → 3 and its
     * slot becomes 6; an empty child at 3 gives "3" → -1.
     */
    private void saveLayout() {
        Bundle b = new Bundle();
        int k = 0;
        for (; k < 10; k++) {
            PanelItemView itemView = ((PanelItemView) this.panelLayout.getChildAt(k));
            String slot = Integer.toString(k);
            int previousPos = itemView.getAppsEdgeItem() != null ?
                    itemView.getAppsEdgeItem().getPosition()
                    : -1;
            if (itemView.getAppsEdgeItem() != null) {
                itemView.getAppsEdgeItem().setPosition(k);
                slot = Integer.toString(k);
            }
            b.putInt(slot, previousPos);
        }
        // The store applies the whole mapping in one call, after every slot view has been
        // renumbered.
        PanelItemStore.getInstance().reorderItems(b);
    }

    /**
     * Type 0 launches an app and type 1 opens a folder dialog anchored on the slot view. Any other
     * type does nothing.
     */
    private void openEdgeItem(final View view, PanelItem item) {
        switch (item.getType()) {
            case 0:
                // Built as a launcher-style MAIN intent. RESET_TASK_IF_NEEDED brings an existing
                // task of the app forward rather than stacking a new copy.
                Intent intent = new Intent(Intent.ACTION_MAIN);
                // FLAG_ACTIVITY_NEW_TASK is needed from a non-Activity context.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                intent.setComponent(((AppItem) item).getComponent());
                this.context.startActivity(intent);
                return;
            case 1:
                // The dialog gets SettingsTheme through a themed wrapper context instead of this
                // view's own context.
                Context themeContext = new ContextThemeWrapper(this.context, R.style.SettingsTheme);
                this.folderPopup = new FolderDialog(themeContext, (FolderItem) item);
                this.folderPopup.setItemListener(new FolderDialog.ItemSelectListener() {
                    // An entry chosen inside the folder is opened recursively with the same slot
                    // view as the anchor.
                    public void onItemSelected(PanelItem item) {
                        openEdgeItem(view, item);
                    }
                });
                this.folderPopup.setChangeListener(new FolderDialog.FolderChangeListener() {
                    // Reloads the folder shown in this slot and stores its new label and colour
                    // under the slot's position. It does nothing if the slot has become empty.
                    public void onFolderChanged(ArrayList<PanelItem> items) {
                        SelectedItem edgeItem = ((PanelItemView) view).getAppsEdgeItem();
                        PanelItem panelItem = null;
                        if (edgeItem != null) {
                            panelItem = edgeItem.getItem();
                        }
                        if (panelItem != null) {
                            panelItem.loadInfo(context);
                            ((PanelItemView) view).updateContent();
                            FolderItem folderItem = (FolderItem) panelItem;
                            PanelItemStore.getInstance().updateFolder(edgeItem.getPosition(),
                                    folderItem.getLabel(context, false), folderItem.getColor());
                        }
                    }
                });
                this.folderPopup.showFolder(view, false);
                return;
            default:
                return;
        }
    }

    /**
     * Moves fromItem to toItem's grid index. For an empty target the two views trade places
     * directly. Otherwise the occupied slots in between slide one place toward the source, and the
     * children are reordered only when the animations end.
     */
    private void swapItems(final PanelItemView fromItem, final PanelItemView toItem) {
        final int fromIndex = panelLayout.indexOfChild(fromItem);
        final int toIndex = panelLayout.indexOfChild(toItem);
        // The empty-target branch needs no animation, and equal indexes skip it.
        if (toItem.getAppsEdgeItem() == null && fromIndex != toIndex) {
            // The view with the lower index is moved first so that the other index stays valid.
            // For from 2 and to 5, T is re-added at 2, which pushes F to 3; F is then removed and
            // re-added at 5.
            if (fromIndex < toIndex) {
                this.panelLayout.removeView(toItem);
                this.panelLayout.addView(toItem, fromIndex);
                this.panelLayout.removeView(fromItem);
                this.panelLayout.addView(fromItem, toIndex);
            } else if (toIndex < fromIndex) {
                this.panelLayout.removeView(fromItem);
                this.panelLayout.addView(fromItem, toIndex);
                this.panelLayout.removeView(toItem);
                this.panelLayout.addView(toItem, fromIndex);
            }
        } else {
            // When fromIndex equals toIndex, none of the branches below match, so only the counter
            // and pendingSwapItem are reset.
            this.pendingAnimations.set(0);
            float itemHeight = getResources()
                    .getDimensionPixelSize(R.dimen.apps_item_height);
            float itemWidth = getResources()
                    .getDimensionPixelSize(R.dimen.apps_item_width);
            // The height of one column, four item heights; the cross-column moves below use it
            // together with one item width.
            float columnHeight = 4.0f * itemHeight;
            this.pendingSwapItem = null;
            PanelItemView item;
            // Drag from the first column (0 to 4) into the second (5 to 9). The loop walks from
            // the target back toward the source, moving occupied slots back one index.
            if (fromIndex < 5 && toIndex >= 5) {
                for (int i = toIndex; i > fromIndex; i--) {
                    if (i == 5) {
                        item = (PanelItemView) this.panelLayout.getChildAt(i);
                        if (item.getAppsEdgeItem() != null) {
                            // Index 5 moves left one width and down four heights to index 4's
                            // spot. Unlike the one-row moves, this animation is not counted in
                            // pendingAnimations, and its end callback reorders the children
                            // itself.
                            animateItemOffset(i, itemWidth * -1.0f, columnHeight, new EPanelActivity.AnimationCallback() {
                                @Override
                                public void onItemAnimationStart(PanelItemView view, int index) {
                                }

                                public void onItemAnimationEnd(PanelItemView slotView, int slotIndex) {
                                    slotView.setTranslationX(0.0f);
                                    slotView.setTranslationY(0.0f);
                                    int originIndex = panelLayout.indexOfChild(fromItem);
                                    // The indexOfChild check keeps this callback and the counted
                                    // callbacks from moving fromItem twice.
                                    if (((fromIndex == 4) && (toIndex == 5)) || (originIndex != toIndex)) {
                                        panelLayout.removeView(fromItem);
                                        panelLayout.addView(fromItem, toIndex);
                                    }
                                    if (pendingSwapItem != null) {
                                        panelLayout.removeView(pendingSwapItem);
                                        panelLayout.addView(pendingSwapItem, fromIndex);
                                        pendingSwapItem = null;
                                    }
                                }
                            });
                            continue;
                        }
                    } else {
                        item = (PanelItemView) this.panelLayout.getChildAt(i);
                        if (item.getAppsEdgeItem() != null) {
                            // Every other slot moves up one row. Its start and end are counted, so
                            // the reorder happens once, after the last of them ends.
                            animateItemOffsetY(i, -1.0f * itemHeight, new EPanelActivity.AnimationCallback() {
                                @Override
                                public void onItemAnimationStart(PanelItemView view, int index) {
                                    pendingAnimations.incrementAndGet();
                                }

                                public void onItemAnimationEnd(PanelItemView slotView, int slotIndex) {
                                    pendingAnimations.decrementAndGet();
                                    slotView.setTranslationY(0.0f);
                                    // Reinserting the gap at fromIndex first and then fromItem at
                                    // toIndex shifts the views in between by one index, the same
                                    // shift the animations showed.
                                    if (pendingAnimations.get() == 0) {
                                        if (pendingSwapItem != null) {
                                            panelLayout.removeView(pendingSwapItem);
                                            panelLayout.addView(pendingSwapItem, fromIndex);
                                            pendingSwapItem = null;
                                        }
                                        int originIndex = panelLayout.indexOfChild(fromItem);
                                        if (originIndex != toIndex) {
                                            panelLayout.removeView(fromItem);
                                            panelLayout.addView(fromItem, toIndex);
                                        }
                                    }
                                }
                            });
                            continue;
                        }
                    }
                    // The first empty slot met stops the shifting. For from 1 and to 7 with 6
                    // empty, only 7 slides up; later the gap moves to 1 and F to 7, while slots 2
                    // to 5 keep their places.
                    this.pendingSwapItem = item;
                    return;
                }
                return;
            }else if ((fromIndex >= 5) && (toIndex < 5)) {
                for (int i = toIndex; i < fromIndex; i++) {
                    if (i == 4) {
                        item = (PanelItemView) this.panelLayout.getChildAt(i);
                        if (item.getAppsEdgeItem() != null) {
                            // Moves right one width and up four heights, the reverse of the offset
                            // used for index 5 above.
                            animateItemOffset(i, itemWidth, -1.0f * columnHeight, new EPanelActivity.AnimationCallback() {
                                @Override
                                public void onItemAnimationStart(PanelItemView view, int index) {

                                }

                                public void onItemAnimationEnd(PanelItemView slotView, int slotIndex) {
                                    slotView.setTranslationX(0.0f);
                                    slotView.setTranslationY(0.0f);
                                    int originIndex = panelLayout.indexOfChild(fromItem);
                                    if (((fromIndex == 5) && (toIndex == 4)) || (originIndex != toIndex)) {
                                        panelLayout.removeView(fromItem);
                                        panelLayout.addView(fromItem, toIndex);
                                    }
                                    if (pendingSwapItem != null) {
                                        panelLayout.removeView(pendingSwapItem);
                                        panelLayout.addView(pendingSwapItem, fromIndex);
                                        pendingSwapItem = null;
                                    }
                                }
                            });
                            continue;
                        }
                    } else {
                        item = (PanelItemView) this.panelLayout.getChildAt(i);
                        if (item.getAppsEdgeItem() != null) {
                            // Moves down one row and counts toward pendingAnimations.
                            animateItemOffsetY(i, itemHeight, new EPanelActivity.AnimationCallback() {
                                @Override
                                public void onItemAnimationStart(PanelItemView view, int index) {
                                    pendingAnimations.incrementAndGet();
                                }

                                @Override
                                public void onItemAnimationEnd(PanelItemView view, int index) {
                                    pendingAnimations.decrementAndGet();
                                    view.setTranslationY(0.0f);
                                    if (pendingAnimations.get() == 0) {
                                        if (pendingSwapItem != null) {
                                            panelLayout.removeView(pendingSwapItem);
                                            panelLayout.addView(pendingSwapItem, fromIndex);
                                            pendingSwapItem = null;
                                        }
                                        // Unlike the forward case, fromItem is re-added without
                                        // first checking where it is.
                                        panelLayout.removeView(fromItem);
                                        panelLayout.addView(fromItem, toIndex);
                                    }
                                }
                            });
                            continue;
                        }
                    }
                    // As in the forward case, an empty slot ends the loop and is kept to be placed
                    // at fromIndex.
                    this.pendingSwapItem = item;
                    return;
                }
                return;
            } else if (toIndex < fromIndex) {
                for (int i = toIndex; i < fromIndex; i++) {
                    item = (PanelItemView) this.panelLayout.getChildAt(i);
                    if (item.getAppsEdgeItem() != null) {
                        animateItemOffsetY(i, itemHeight, new EPanelActivity.AnimationCallback() {
                            @Override
                            public void onItemAnimationStart(PanelItemView view, int index) {
                                pendingAnimations.incrementAndGet();
                            }

                            @Override
                            public void onItemAnimationEnd(PanelItemView view, int index) {
                                pendingAnimations.decrementAndGet();
                                view.setTranslationY(0.0f);
                                // The last animation to end moves fromItem to toIndex. The toItem
                                // at toIndex is occupied and included in the loop, so at least one
                                // animation runs.
                                if (pendingAnimations.get() == 0) {
                                    panelLayout.removeView(fromItem);
                                    panelLayout.addView(fromItem, toIndex);
                                    pendingSwapItem = null;
                                }
                            }
                        });
                    }
                }
                return;
            } else if (toIndex > fromIndex) {
                for (int i = toIndex; i > fromIndex; i--) {
                    item = (PanelItemView) this.panelLayout.getChildAt(i);
                    if (item.getAppsEdgeItem() != null) {
                        animateItemOffsetY(i, -1.0f * itemHeight, new EPanelActivity.AnimationCallback() {
                            @Override
                            public void onItemAnimationStart(PanelItemView view, int index) {
                                pendingAnimations.incrementAndGet();
                            }

                            @Override
                            public void onItemAnimationEnd(PanelItemView view, int index) {
                                pendingAnimations.decrementAndGet();
                                view.setTranslationY(0.0f);
                                if (pendingAnimations.get() == 0) {
                                    panelLayout.removeView(fromItem);
                                    panelLayout.addView(fromItem, toIndex);
                                }
                            }
                        });
                    }
                }
                return;
            }
        }
    }

    /**
     * Scales the focus ring from 0.75 to 1 while fading it in over 233 ms. It is made visible when
     * the animation starts.
     */
    private void showRecycleBinFocus() {
        if (this.recycleBinFocusBg != null) {
            // Cancelling a running animator calls its end listener, which can null the field or
            // hide the ring. It runs before the new animator is stored so that it cannot clear the
            // new one.
            if (this.focusAnimator != null) {
                this.focusAnimator.cancel();
            }
            this.focusAnimator = ObjectAnimator.ofPropertyValuesHolder(this.recycleBinFocusBg,
                    PropertyValuesHolder.ofFloat(View.SCALE_X,
                            0.75f, 1.0f),
                    PropertyValuesHolder.ofFloat(View.SCALE_Y,
                            0.75f, 1.0f),
                    PropertyValuesHolder.ofFloat(View.ALPHA,
                            0.0f, 1.0f));
            this.focusAnimator.addListener(new AnimatorListenerAdapter() {
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);
                    recycleBinFocusBg.setVisibility(View.VISIBLE);
                }

                // The field is cleared only when the animation ends, so a hide while it runs
                // still cancels it.
                public void onAnimationEnd(Animator animation) {
                    focusAnimator = null;
                }
            });
            this.focusAnimator.setInterpolator(new SineInOut33());
            this.focusAnimator.setDuration(233);
            this.focusAnimator.start();
        }
    }

    /**
     * Reverses the show animation, from scale 1 to 0.75 and fully visible to transparent. The ring
     * is set to GONE and the field cleared only at the end.
     */
    private void hideRecycleBinFocus() {
        if (this.recycleBinFocusBg != null) {
            if (this.focusAnimator != null) {
                this.focusAnimator.cancel();
            }
            this.focusAnimator = ObjectAnimator.ofPropertyValuesHolder(this.recycleBinFocusBg,
                    PropertyValuesHolder.ofFloat(View.SCALE_X,
                            1.0f, 0.75f),
                    PropertyValuesHolder.ofFloat(View.SCALE_Y,
                            1.0f, 0.75f),
                    PropertyValuesHolder.ofFloat(View.ALPHA,
                            1.0f, 0.0f));
            this.focusAnimator.addListener(new AnimatorListenerAdapter() {
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    recycleBinFocusBg.setVisibility(View.GONE);
                    focusAnimator = null;
                }
            });
            this.focusAnimator.setInterpolator(new SineInOut33());
            this.focusAnimator.setDuration(233);
            this.focusAnimator.start();
        }
    }

    /**
     * The bin is made visible at translation 0 before its slide-in animation, so the animation
     * starts from the resting place.
     */
    private void showRecycleBin() {
        if (this.recycleBin != null) {
            Animation recycleBinAnimation = AnimationUtils.loadAnimation(
                    this.context, R.anim.recyclebin_show);
            if (recycleBinAnimation != null) {
                this.recycleBin.setVisibility(View.VISIBLE);
                this.recycleBin.setTranslationY(0.0f);
                this.recycleBin.invalidate();
                this.recycleBin.startAnimation(recycleBinAnimation);
            }
        }
    }

    /**
     * Returns the current params when they are FrameLayout params; otherwise it installs and
     * returns new wrap-content params.
     */
    private FrameLayout.LayoutParams getFrameLayoutParam() {
        ViewGroup.LayoutParams params = getLayoutParams();
        if (params instanceof FrameLayout.LayoutParams) {
            return (FrameLayout.LayoutParams) params;
        }
        FrameLayout.LayoutParams frameLayoutParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        setLayoutParams(frameLayoutParams);
        return frameLayoutParams;
    }

    /**
     * Looks up the views inside the inflated layout, so it must run after addView in the
     * constructors.
     */
    private void getWidgets() {
        this.panelLayout = (GridLayout) findViewById(R.id.panel_layout);
        initRecycleBin();
    }

    /**
     * Keeps the bin visible while recyclebin_hide plays, then hides it and resets its translation
     * and drawable state at the end. If no animation loads, the bin stays visible.
     */
    private void hideRecycleBin() {
        if (this.recycleBin != null) {
            this.recycleBin.setVisibility(View.VISIBLE);
            Animation recycleBinAnimation = AnimationUtils.loadAnimation(
                    this.context, R.anim.recyclebin_hide);
            if (recycleBinAnimation != null) {
                recycleBinAnimation.setAnimationListener(new Animation.AnimationListener() {
                    public void onAnimationStart(Animation arg0) {

                    }

                    public void onAnimationRepeat(Animation arg0) {

                    }

                    public void onAnimationEnd(Animation arg0) {
                        recycleBin.setTranslationY(0.0f);
                        recycleBin.setVisibility(View.GONE);
                        recycleBinDrawable.setStateful(false);
                    }
                });
                this.recycleBin.startAnimation(recycleBinAnimation);
            }
        }
    }

    /**
     * Undoes the changes that onOpenStart made to the bin and hides it at once, without a hide
     * animation.
     */
    private void resetRecycleBin() {
        this.recycleBinText.setAlpha(1.0f);
        this.recycleBinIcon.setTranslationY(0.0f);
        this.recycleBinFocusBg.setVisibility(View.GONE);
        this.recycleBin.setTranslationY(0.0f);
        this.recycleBin.setVisibility(View.GONE);
        this.recycleBinDrawable.setStateful(false);
    }

    /**
     * Mirrors the drawable by the side of the bin under the finger. In a 200 px wide bin, x = 80
     * gives scale 1 and x = 150 gives -1.
     */
    private void setAngleDirectionForAnimation(DragEvent dragEvent) {
        if (dragEvent.getX() < this.recycleBin.getWidth() / 2.0f) {
            this.recycleBinDrawable.setScale(1.0f);
        } else {
            this.recycleBinDrawable.setScale(-1.0f);
        }
    }

}
