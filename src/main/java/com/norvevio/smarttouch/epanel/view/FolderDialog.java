/*
 * Shows a folder's items in a grid, with an editable title and a color picker panel, and writes
 * the title and color back to the folder when it closes. The constructor only sizes the window;
 * showFolder must run next, since it inflates the layout and sets the view fields that every other
 * method reads, including dismiss. Color taps go through colorClickListener into applyColor and
 * then updateOptionVisibility, which swaps the title row and the picker panel with animations.
 * Items removed from the grid pile up in movedItems, and dismiss passes them to the change
 * listener only if the title, the color or the item list changed.
 */
package com.norvevio.smarttouch.epanel.view;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.norvevio.smarttouch.R;
import com.norvevio.smarttouch.epanel.edge.FolderItem;
import com.norvevio.smarttouch.epanel.edge.PanelItem;
import com.norvevio.smarttouch.epanel.util.FolderThemeHelper;

import java.util.ArrayList;

public class FolderDialog extends Dialog implements View.OnClickListener, TextView.OnEditorActionListener {
    private static final String TAG = "FolderDialog";
    private static Toast toast;
    /**
     * Swatch views in tag order 0 to 4. showFolder clears and refills this list, and applyColor,
     * showView and hideView iterate it.
     */
    private final ArrayList<ImageView> colorViews = new ArrayList<>();
    /**
     * Last view passed to hideView. The end listener reads this field when the animation ends
     * rather than the view it was made for, so when several hides start together they all see the
     * last one.
     */
    View animatingView;
    /**
     * Reads the swatch's index tag, applies that color, then toggles the picker panel closed.
     */
    View.OnClickListener colorClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            int index = FolderDialog.this.getColorIndex(v);
            FolderDialog.this.applyColor(index);
            FolderDialog.this.updateOptionVisibility();
        }
    };
    private Context context;
    private FolderItem folder;
    private InputMethodManager inputMethodManager;
    /**
     * Set by removeItemFromFolder and OR-ed with title and color differences in dismiss;
     * showFolder resets it to false.
     */
    private boolean changed;
    private FolderChangeListener changeListener;
    private ItemSelectListener itemListener;
    /**
     * Stays null until the first removal in a showing, so the change listener may receive null.
     */
    private ArrayList<PanelItem> movedItems;
    private FolderEditText nameEdit;
    private FrameLayout optionBtnLayout;
    private ImageView optionButton;
    private GridView gridView;
    private LinearLayout optionView;
    private ImageView topLineView;
    private ImageView bottomLineView;
    private ImageView defaultColorView;
    private ImageView blueColorView;
    private ImageView greenColorView;
    private ImageView orangeColorView;
    private ImageView yellowColorView;
    /**
     * Resolved title color for colorIndex, used to tint the title, the underline and the option
     * icons.
     */
    private int color;
    /**
     * Swatch index currently chosen; dismiss stores it back into the folder.
     */
    private int colorIndex;

    /**
     * Only the starting color index is read and the window sized here; no views exist until
     * showFolder inflates them.
     */
    public FolderDialog(Context context, FolderItem folder) {
        super(context, R.style.FolderPopupDialog);
        this.context = context;
        this.folder = folder;
        this.colorIndex = folder.getColor();
        initWindow();
    }

    /**
     * Maps an adapter position to its child view. A GridView has children only for visible cells,
     * and child 0 is the first visible position, so with first visible 8, position 10 is child 2.
     * A position outside the visible range, such as -1 from pointToPosition when no cell is hit,
     * gives null.
     */
    private View getChildViewAt(int index) {
        int visibleIndexStart = gridView.getFirstVisiblePosition();
        int visibleIndexEnd = gridView.getLastVisiblePosition();

        if (index >= visibleIndexStart && index <= visibleIndexEnd) {
            int childIndex = index - visibleIndexStart;

            if (childIndex < gridView.getChildCount()) {
                return gridView.getChildAt(childIndex);
            }
        }
        return null;
    }

    /**
     * Width comes from a dimension resource and height wraps the content; the keyboard manager is
     * kept for hiding the soft input later.
     */
    private void initWindow() {
        Resources res = getContext().getResources();
        inputMethodManager = (InputMethodManager) context.
                getSystemService(Context.INPUT_METHOD_SERVICE);
        if (res != null) {
            int width = (int) res.getDimension((R.dimen.folder_dialog_width));
            getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * The tag holds the index that getColorIndex reads back and applyColor compares against.
     */
    private void addColorView(int index, ImageView view) {
        colorViews.add(view);
        view.setTag(index);
        view.setOnClickListener(colorClickListener);
    }

    /**
     * The picker panel uses its resource animation plus one appear animation per swatch; any other
     * view fades in over 200 ms.
     */
    private void showView(View view) {
        view.setVisibility(View.VISIBLE);
        Animation animation = null;

        if (view.equals(optionView)) {
            animation = AnimationUtils.loadAnimation(context, R.anim.color_picker_appear);
            for (ImageView icon : colorViews) {
                showItemAnimation(icon);
            }
        } else {
            animation = new AlphaAnimation(0.0F, 1.0F);
            animation.setDuration(200);
        }

        view.startAnimation(animation);
    }

    /**
     * One filter that caps the title at maxLength characters and shows the limit toast whenever it
     * refuses or trims input.
     */
    private InputFilter[] createLengthFilters(final Context context, final int maxLength) {
        return new InputFilter[]{
                new InputFilter() {
                    @Override
                    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                        // An empty replacement starting at 0 passes unchanged, even at the limit.
                        if (start == 0 && end == 0) {
                            return null;
                        }
                        // Room left once the replaced range is gone. Example: limit 30, text of
                        // 28, plain insert (dstart equals dend), so keep = 30 - 28 = 2.
                        int keep = maxLength - (dest.length() - (dend - dstart));
                        if (keep <= 0) {
                            showMaxCharsToast(context, maxLength);
                            return "";
                        } else if (keep == 1 && (end - start) == 1) {
                            showMaxCharsToast(context, maxLength);
                            return source.subSequence(start, start + keep);
                        } else if (keep == 1 && (end - start) == 2) {
                            showMaxCharsToast(context, maxLength);
                            return "";
                        } else if (keep >= (end - start)) {
                            return null; // keep original
                        } else if (keep < (end - start)) {
                            try {
                                showMaxCharsToast(context, maxLength);
                                return source.subSequence(start, start + keep);
                            } catch (IndexOutOfBoundsException e) {
                                return "";
                            }
                        } else {
                            return null; // keep original
                        }
                    }
                }
        };
    }

    private void setColorSwatchBackgrounds() {
        defaultColorView.setBackgroundResource(R.drawable.folder_colorpicker_white);
        blueColorView.setBackgroundResource(R.drawable.folder_colorpicker_blue);
        greenColorView.setBackgroundResource(R.drawable.folder_colorpicker_green);
        orangeColorView.setBackgroundResource(R.drawable.folder_colorpicker_orange);
        yellowColorView.setBackgroundResource(R.drawable.folder_colorpicker_yellow);
    }

    /**
     * The index is the grid position from the remove control's tag. The key is resolved to its
     * item before it is removed, so the item can go into movedItems. The grid is then rebuilt from
     * the keys that are left.
     */
    private void removeItemFromFolder(int index) {
        changed = true;
        ArrayList<String> keys = folder.getAppKeys();
        ArrayList<String> keysToRemove = new ArrayList<>();
        keysToRemove.add(keys.get(index));
        ArrayList<PanelItem> itemsToRemove = FolderItem.resolveItems(context, keysToRemove);

        // Removes the key from the list getAppKeys returned, the same list that is then resolved
        // to refill the grid.
        keys.remove(index);

        if (movedItems == null) {
            movedItems = new ArrayList<>();
        }

        movedItems.addAll(itemsToRemove);
        ArrayList<PanelItem> items = FolderItem.resolveItems(context, keys);
        FolderAppsAdapter adapter = (FolderAppsAdapter) gridView.getAdapter();

        adapter.clear();
        adapter.addAll(items);

        // Once one item is left the dialog closes; changed is already true, so dismiss hands
        // movedItems to the change listener.
        if (items.size() == 1) {
            dismiss();
        }

        ((FolderAppsAdapter) gridView.getAdapter()).notifyDataSetChanged();
    }

    /**
     * A single static toast is reused, so repeated limit hits update its text instead of stacking
     * new toasts. It is made with the application context, so it keeps no dialog's context alive.
     */
    private void showMaxCharsToast(Context context, int maxLength) {
        if (toast == null) {
            toast = Toast.makeText(context.getApplicationContext(), context.getString(R.string.max_characters_available, maxLength), Toast.LENGTH_SHORT);
        } else {
            toast.setText(context.getString(R.string.max_characters_available, maxLength));
        }
        toast.show();
    }

    /**
     * Hides the picker panel with its dismiss animations, or fades any other view out over 200 ms.
     */
    private void hideView(View view) {
        this.animatingView = view;
        Animation animation = null;

        if (this.animatingView.equals(optionView)) {
            animation = AnimationUtils.loadAnimation(context, R.anim.color_picker_dismiss);
            for (ImageView icon : colorViews) {
                hideItemAnimation(icon);
            }
        } else {
            animation = new AlphaAnimation(1.0F, 0.0F);
            animation.setDuration(200);
        }

        // At the end the picker panel becomes GONE and leaves the layout, while the title, its
        // underline and the top line become INVISIBLE and keep their space.
        animation.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationEnd(Animation arg0) {
                if (FolderDialog.this.animatingView.equals(FolderDialog.this.optionView)) {
                    FolderDialog.this.animatingView.setVisibility(View.GONE);
                } else {
                    FolderDialog.this.nameEdit.setVisibility(View.INVISIBLE);
                    FolderDialog.this.bottomLineView.setVisibility(View.INVISIBLE);
                    FolderDialog.this.topLineView.setVisibility(View.INVISIBLE);
                }
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationStart(Animation animation) {
            }
        });
        this.animatingView.startAnimation(animation);
    }

    /**
     * Toggles between the title row and the picker panel. The title is disabled while the picker
     * is showing, so it can't be edited then.
     */
    private void updateOptionVisibility() {
        if (optionView.getVisibility() == View.VISIBLE) {
            nameEdit.setEnabled(true);
            showView(nameEdit);
            showView(bottomLineView);
            showView(topLineView);
            hideView(optionView);
        } else {
            nameEdit.setEnabled(false);
            hideView(nameEdit);
            hideView(bottomLineView);
            hideView(topLineView);
            showView(optionView);
        }
    }

    /**
     * Marks only the swatch whose tag equals index with the selection drawable and clears the
     * marker from the others. Then it tints the title text, the underline, the option button and
     * the top line with the color FolderThemeHelper gives for that index.
     */
    private void applyColor(int index) {
        for (ImageView colorView : colorViews) {
            if (colorView == null) {
                continue;
            }

            Integer colorTag = (Integer) colorView.getTag();
            Drawable drawable;

            if (colorTag == index) {
                drawable = ContextCompat.
                        getDrawable(context, R.drawable.home_bg_select);
            } else {
                drawable = null;
            }

            colorView.setImageDrawable(drawable);
        }

        colorIndex = index;
        this.color = FolderThemeHelper.getFolderTitleColor(context, index);

        nameEdit.setTextColor(this.color);
        // Same RGB as the title color at alpha 128, so the hint shows at about half opacity.
        int hintColor = Color.argb(128,
                Color.red(this.color),
                Color.green(this.color),
                Color.blue(this.color));
        nameEdit.setHintTextColor(hintColor);
        bottomLineView.setBackgroundColor(this.color);

        // Drawables are looked up by name at run time, then tinted into new bitmaps.
        int resId = context.getResources().getIdentifier("homescreen_folder_color", "drawable", context.getPackageName());
        Bitmap optionIcon = FolderThemeHelper.createTintedBitmap(context.getResources(), resId, this.color);

        optionButton.setImageBitmap(optionIcon);

        resId = context.getResources().getIdentifier("topline", "drawable", context.getPackageName());
        Bitmap toplineIcon = FolderThemeHelper.createTintedBitmap(context.getResources(), resId, this.color);
        BitmapDrawable toplineIconDrawable = new BitmapDrawable(context.getResources(), toplineIcon);

        topLineView.setBackground(toplineIconDrawable);
    }

    private void showItemAnimation(View view) {
        view.startAnimation(AnimationUtils.loadAnimation(context, R.anim.color_picker_item_appear));
    }

    /**
     * Hides the keyboard, moves focus off the title and refits the title size.
     */
    private void finishNameEdit() {
        inputMethodManager.hideSoftInputFromWindow(nameEdit.getWindowToken(), 0);
        resetFocusAndTitle();
    }

    private void hideItemAnimation(View view) {
        view.startAnimation(AnimationUtils.loadAnimation(context, R.anim.color_picker_item_dismiss));
    }

    private int getColorIndex(View view) {
        return ((Integer) view.getTag()).intValue();
    }

    /**
     * Focus moves to the grid only when the title holds it; the size check runs either way.
     */
    private void resetFocusAndTitle() {
        if (nameEdit.hasFocus()) {
            gridView.requestFocus();
        }
        updateTitleSize(true);
    }

    public void setChangeListener(FolderChangeListener listener) {
        changeListener = listener;
    }

    public void setItemListener(ItemSelectListener listener) {
        itemListener = listener;
    }

    /**
     * Sets the title to the normal size and, when shrinkToFit is set and the text is wider than the
     * layout width minus both paddings, drops to the small size.
     */
    public void updateTitleSize(boolean shrinkToFit) {
        Resources res = context.getResources();
        float density = res.getDisplayMetrics().density;
        // getDimension returns pixels, and setTextSize is given DIP, so the value is divided by
        // density. For example, 48 px at density 3.0 gives 16 dp.
        float textSize = res.getDimension(R.dimen.open_folder_title_size) / density;

        this.nameEdit.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);

        Paint nameEditPaint = this.nameEdit.getPaint();
        float maxWidth = res.getDimension(R.dimen.open_folder_title_layout_width) -
                res.getDimension(R.dimen.folder_name_padding_left) -
                res.getDimension(R.dimen.folder_name_padding_right);
        String nameText = this.nameEdit.getText().toString();
        // The width is measured after the normal size is set, so the test uses the width at normal
        // size.
        float widthPixels = nameEditPaint.measureText(nameText);

        if (shrinkToFit && widthPixels > maxWidth) {
            textSize = res.getDimension(R.dimen.open_folder_title_size_small) / density;
            this.nameEdit.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
        }
    }

    /**
     * Each call inflates a fresh layout, rebinds every view field and resets changed and
     * movedItems, then shows the dialog. It always returns true.
     */
    public boolean showFolder(View anchorView, boolean removable) {
        this.changed = false;
        this.movedItems = null;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View folderViews = inflater.inflate(R.layout.user_folder, null);

        topLineView = (ImageView) folderViews.findViewById(R.id.top_line_color);
        this.nameEdit = ((FolderEditText) folderViews.findViewById(R.id.folder_name));
        this.nameEdit.setFocusableInTouchMode(true);
        this.nameEdit.setOnEditorActionListener(this);
        this.nameEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);
        // Caps the title at 30 characters through the filter above.
        this.nameEdit.setFilters(createLengthFilters(context, 30));
        // Refits the title size after every edit, so a long name drops to the small size as it is
        // typed.
        this.nameEdit.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                FolderDialog.this.updateTitleSize(true);
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
        optionBtnLayout = (FrameLayout) folderViews.findViewById(R.id.folder_option_btn_layout);
        optionButton = (ImageView) folderViews.findViewById(R.id.folder_option_btn);
        optionButton.setOnClickListener(this);
        optionButton.setVisibility(View.VISIBLE);
        // Dims the button to half alpha on press and restores it on any action other than move.
        // Returning false lets the click still reach onClick.
        optionButton.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        v.setAlpha(0.5F);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        return false;
                    default:
                        v.setAlpha(1.0F);
                        break;
                }
                return false;
            }
        });
        optionView = ((LinearLayout) folderViews.findViewById(R.id.folder_option_view));
        optionView.setOnClickListener(null);
        // Swatches from an earlier showing would otherwise stay in the list and keep being updated
        // by applyColor.
        colorViews.clear();
        defaultColorView = (ImageView) folderViews.findViewById(R.id.folder_color_default);
        blueColorView = (ImageView) folderViews.findViewById(R.id.folder_color_blue);
        greenColorView = (ImageView) folderViews.findViewById(R.id.folder_color_green);
        orangeColorView = (ImageView) folderViews.findViewById(R.id.folder_color_orange);
        yellowColorView = (ImageView) folderViews.findViewById(R.id.folder_color_yellow);
        // These indices match the color index stored in the folder and passed to
        // FolderThemeHelper.
        addColorView(0, defaultColorView);
        addColorView(1, blueColorView);
        addColorView(2, greenColorView);
        addColorView(3, orangeColorView);
        addColorView(4, yellowColorView);
        bottomLineView = (ImageView) folderViews.findViewById(R.id.text_bottom_line_color);
        gridView = (GridView) folderViews.findViewById(R.id.folder_grid_layout);
        // Hides the keyboard, focuses the grid and runs the press fade only while some view in the
        // dialog has focus. pressedView carries the touched cell from down to up or cancel.
        // Returning false leaves item clicks to the grid.
        gridView.setOnTouchListener(new View.OnTouchListener() {
            View pressedView = null;

            public boolean onTouch(View v, MotionEvent event) {
                View edit = FolderDialog.this.getCurrentFocus();
                if (edit != null) {
                    InputMethodManager inputManager = (InputMethodManager) FolderDialog.this.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

                    inputManager.hideSoftInputFromWindow(edit.getWindowToken(), 0);
                    FolderDialog.this.gridView.requestFocus();

                    int x = (int) event.getX();
                    int y = (int) event.getY();
                    int position = FolderDialog.this.gridView.pointToPosition(x, y);
                    View view = FolderDialog.this.getChildViewAt(position);

                    switch (event.getAction()) {
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            Animation animation = AnimationUtils.loadAnimation(FolderDialog.this.getContext(), R.anim.folder_item_alpha_up);
                            animation.setFillAfter(true);
                            if (pressedView != null) {
                                pressedView.startAnimation(animation);
                                pressedView = null;
                            }
                            break;
                        case MotionEvent.ACTION_DOWN:
                            if (view != null) {
                                animation = AnimationUtils.loadAnimation(FolderDialog.this.getContext(), R.anim.folder_item_alpha_down);
                                animation.setFillAfter(true);
                                pressedView = view;
                                pressedView.startAnimation(animation);
                            }
                            break;
                        default:
                            break;
                    }
                }

                return false;
            }
        });

        ArrayList<PanelItem> folderItems = new ArrayList<>();
        Bundle extras = null;

        if (folder != null) {
            extras = folder.getExtras();
            applyColor(folder.getColor());

            String title = folder.getLabel(context, false);

            // A null or empty label leaves the title empty and shows the prompt hint instead.
            if ((title != null) && (!title.equals(""))) {
                nameEdit.setText(title);
            } else {
                this.nameEdit.setHint(R.string.create_folder_dialog_msg);
            }

            ArrayList<String> appKeys = folder.getAppKeys();

            folderItems.addAll(FolderItem.resolveItems(context, appKeys));
        } else {
            applyColor(0);
        }

        FolderAppsAdapter appsAdapter;
        if (removable) {
            // tapping an item's remove control takes it out of the folder
            appsAdapter = new FolderAppsAdapter(context, R.layout.user_folder, folderItems, extras,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The remove control's tag carries its grid position, which
                            // removeItemFromFolder uses as an index into the folder's keys.
                            int pos = (int) v.getTag();
                            FolderDialog.this.removeItemFromFolder(pos);
                        }
                    });
        } else {
            appsAdapter = new FolderAppsAdapter(context, R.layout.user_folder, folderItems, extras, null);
        }

        // With 7 or more items the grid gets a fixed height from folder_gridView_size instead of
        // its layout height.
        if (folderItems.size() >= 7) {
            ViewGroup.LayoutParams params = gridView.getLayoutParams();
            int height = context.
                    getResources().
                    getDimensionPixelSize(R.dimen.folder_gridView_size);

            params.height = height;
            gridView.setLayoutParams(params);
        }

        // A tap on an item reports it and closes the dialog only if an item listener is set;
        // otherwise the tap does nothing.
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long id) {
                if (FolderDialog.this.itemListener != null) {
                    FolderAppsAdapter adapter = (FolderAppsAdapter) FolderDialog.this.gridView.getAdapter();
                    PanelItem item = adapter.getItem(position);

                    FolderDialog.this.itemListener.onItemSelected(item);
                    FolderDialog.this.dismiss();
                }
            }
        });

        gridView.setAdapter(appsAdapter);
        nameEdit.setGridView(gridView);
        gridView.requestFocus();

        setColorSwatchBackgrounds();
        setContentView(folderViews);

        // With no anchor the dialog is centered, the dim behind it is cleared and the window type
        // is set to TYPE_KEYGUARD_DIALOG.
        if (anchorView == null) {
            WindowManager.LayoutParams window = getWindow().getAttributes();
            window.gravity = Gravity.CENTER;
            window.token = null;
            window.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
            window.type = WindowManager.LayoutParams.TYPE_KEYGUARD_DIALOG;
        }

        show();

        return true;
    }

    /**
     * Closes from every path: item tap, last removal, HOME key or the system. The title is
     * compared with the folder's label before setTitle overwrites it, and both checks OR into
     * changed, so a removal earlier in the same showing is not lost.
     */
    public void dismiss() {
        inputMethodManager.hideSoftInputFromWindow(nameEdit.getWindowToken(), 0);
        this.changed |= !nameEdit.getText().toString().equals(folder.getLabel(context, false));

        folder.setTitle(nameEdit.getText().toString());
        this.changed |= folder.getColor() != this.colorIndex;
        folder.setColor(this.colorIndex);

        if (this.changed && this.changeListener != null) {
            this.changeListener.onFolderChanged(movedItems);
        }

        super.dismiss();
    }

    /**
     * HOME key down closes the dialog, and the event is still passed on to the default handling.
     */
    public boolean dispatchKeyEvent(KeyEvent event) {
        int action = event.getAction();
        int code = event.getKeyCode();

        if (code == KeyEvent.KEYCODE_HOME && action == KeyEvent.ACTION_DOWN) {
            dismiss();
        }

        return super.dispatchKeyEvent(event);
    }

    /**
     * Handles the option button ids, plus swatch ids when they reach here, in which case it
     * applies the tagged color before toggling the panel.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.folder_color_default:
            case R.id.folder_color_green:
            case R.id.folder_color_orange:
            case R.id.folder_color_yellow:
                int colorType = getColorIndex(v);
                applyColor(colorType);
                updateOptionVisibility();
                break;
            case R.id.folder_option_btn:
            case R.id.folder_option_btn_layout:
                updateOptionVisibility();
        }
    }

    /**
     * Done on the keyboard finishes the edit and consumes the action; other actions get the
     * default handling.
     */
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            finishNameEdit();
            return true;
        }
        return false;
    }

    /**
     * Adds FLAG_SHOW_WHEN_LOCKED and sets SOFT_INPUT_ADJUST_NOTHING on the window attributes, so
     * the keyboard does not resize or pan the dialog.
     */
    protected void onStart() {
        super.onStart();

        WindowManager.LayoutParams window = getWindow().getAttributes();

        window.flags = (window.flags | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        window.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING;
    }

    public interface FolderChangeListener {
        /**
         * Receives the items removed during this showing, or null if only the title or color
         * changed.
         */
        public void onFolderChanged(ArrayList<PanelItem> items);
    }

    public interface ItemSelectListener {
        /**
         * Receives the tapped item; the dialog closes right after.
         */
        public void onItemSelected(PanelItem item);
    }
}
