/*
 * Holds the floating touch button's settings in one lazily created instance. The private
 * constructor loads every value from preferences once, and each instance setter updates the field
 * and writes it back through PrefsUtils, so the getters read memory rather than storage. The
 * location is a pair of screen ratios, and the edge side is derived from its x value on load and
 * on every setLocation. The static methods instead read and write their preference keys directly
 * with a caller-supplied Context and keep no cached copy: the touch on/off flag, the expand
 * gesture and the app promotion state.
 */
package com.norvevio.smarttouch.constants;

import android.content.Context;

import com.norvevio.smarttouch.STApplication;
import com.norvevio.smarttouch.util.PrefsUtils;
import com.norvevio.smarttouch.util.ShortcutHelper;

public class FloatingConfig {
    /**
     * Created on the first getInstance call and reused afterwards; the constructor needs
     * STApplication.getInstance() to already return a Context.
     */
    private static FloatingConfig instance;

    /**
     * x and y as ratios of the screen; a stored -1 for either one means no position has been saved
     * yet.
     */
    private float [] location = new float[2];
    private boolean iconMode;
    private int touchAlpha;
    private int touchSize;
    private int touchIcon;
    /**
     * Derived from location[0] only: 2 when x is below 0.5, otherwise 1.
     */
    private int edgeSide;
    private float dimAmount;
    private boolean animationOn, settingOn, addActionOn;

    private FloatingConfig() {
        Context context = STApplication.getInstance();
        location[0] = PrefsUtils.getFloat(context, "floating_location_x", -1);
        location[1] = PrefsUtils.getFloat(context, "floating_location_y", -1);

        // If either coordinate is missing, both are reset and saved, so the next load finds a
        // complete stored position.
        if (location[0] == -1 || location[1] == -1) {
            // The default position is the left edge at half the display height, as screen ratios.
            location[1] = 0.5f;
            location[0] = 0;
            PrefsUtils.putFloat(context, "floating_location_y", location[1]);
            PrefsUtils.putFloat(context, "floating_location_x", location[0]);
        }

        // Must run after location is resolved above, because it reads location[0].
        updateEdgeSide();
        iconMode = PrefsUtils.getBoolean(context,"KEY_FLOATING_TOUCH_ICON_MODE",false);
        touchAlpha = PrefsUtils.getInt(context,"KEY_FLOATING_TOUCH_ALPHA",50);
        touchSize = PrefsUtils.getInt(context,"KEY_FLOATING_TOUCH_SIZE",42);
        touchIcon = PrefsUtils.getInt(context,"KEY_FLOATING_TOUCH_ICON",0);
        dimAmount = PrefsUtils.getFloat(context,"KEY_FLOATING_DIM_AMOUNT",0.7f);
        animationOn = PrefsUtils.getBoolean(context,"KEY_FLOATING_ANIMATION_ON", true);
        settingOn = PrefsUtils.getBoolean(context,"KEY_FLOATING_SETTING_ON", false);
        addActionOn = PrefsUtils.getBoolean(context,"KEY_FLOATING_ADD_ACTION_ON", true);
    }

    /**
     * synchronized so that two threads calling for the first time at once still share one
     * instance.
     */
    public static synchronized FloatingConfig getInstance() {
        if (instance == null) {
            instance = new FloatingConfig();
        }
        return instance;
    }

    public static void setExpandGesture(Context context, int gestureType)
    {
        PrefsUtils.putInt(context, "KEY_FLOATING_EXPAND_GESTURE", gestureType);
    }


    /**
     * The package is always stored; the promotion is shown only for a new package that is not
     * installed.
     */
    public static void setPromotionPackage(Context context, String promoPackage)
    {
        // Example: if the stored package is "a" and "a" is passed again, the show flag becomes
        // false even though "a" is not installed. A null promoPackage throws NullPointerException
        // on equals.
        String lastPromo = getPromotionPackage(context);
        if(!promoPackage.equals(lastPromo) && !ShortcutHelper.isPackageInstalled(promoPackage, context.getPackageManager())) {
            PrefsUtils.putString(context, "KEY_APP_PROMOTION_PKGNAME", promoPackage);
            PrefsUtils.putBoolean(context, "KEY_APP_PROMOTION_SHOW", true);
        } else {
            PrefsUtils.putBoolean(context, "KEY_APP_PROMOTION_SHOW", false);
        }
        PrefsUtils.putString(context, "KEY_APP_PROMOTION_PKGNAME", promoPackage);
    }

    public static void setTouchOn(Context context, boolean isOn)
    {
        PrefsUtils.putBoolean(context, "KEY_FLOATING_TOUCH_ON", isOn);
    }

    public static boolean isTouchOn(Context context) {
        // Defaults to on when the key has never been written.
        return PrefsUtils.getBoolean(context, "KEY_FLOATING_TOUCH_ON", true);
    }

    public static int getExpandGesture(Context context) {
        return PrefsUtils.getInt(context, "KEY_FLOATING_EXPAND_GESTURE", 1);
    }


    public static void hidePromotion(Context context) {
        PrefsUtils.putBoolean(context, "KEY_APP_PROMOTION_SHOW", false);
    }

    public static boolean isPromotionShown(Context context) {
        return PrefsUtils.getBoolean(context, "KEY_APP_PROMOTION_SHOW", false);
    }

    public static String getPromotionPackage(Context context) {
        return PrefsUtils.getString(context, "KEY_APP_PROMOTION_PKGNAME", null);
    }

    private void updateEdgeSide() {
        // Example: x = 0.3 gives 2, and x = 0.5 gives 1, since the boundary falls on the second
        // branch.
        edgeSide = (location[0] < 0.5f) ? 2 : 1;
    }

    public void setDimAmount(float dimAmount){
        this.dimAmount = dimAmount;
        PrefsUtils.putFloat(STApplication.getInstance(), "KEY_FLOATING_DIM_AMOUNT",dimAmount);
    }

    /**
     * Values are stored as given, with no clamping to 0..1. The edge side is recomputed after the
     * new x is in place.
     */
    public void setLocation(float x, float y) {
        location[0] = x;
        location[1] = y;
        PrefsUtils.putFloat(STApplication.getInstance(), "floating_location_x", x);
        PrefsUtils.putFloat(STApplication.getInstance(), "floating_location_y", y);
        updateEdgeSide();
    }

    public void setTouchAlpha(int touchAlpha){
        this.touchAlpha = touchAlpha;
        PrefsUtils.putInt(STApplication.getInstance(),"KEY_FLOATING_TOUCH_ALPHA",touchAlpha);
    }

    public void setAnimationOn(boolean animationOn){
        this.animationOn = animationOn;
        PrefsUtils.putBoolean(STApplication.getInstance(),"KEY_FLOATING_ANIMATION_ON", animationOn);
    }

    public void setTouchSize(int touchSize) {
        this.touchSize = touchSize;
        PrefsUtils.putInt(STApplication.getInstance(),"KEY_FLOATING_TOUCH_SIZE",touchSize);
    }

    public void setSettingOn(boolean settingOn){
        this.settingOn = settingOn;
        PrefsUtils.putBoolean(STApplication.getInstance(),"KEY_FLOATING_SETTING_ON",settingOn);
    }

    public boolean isAnimationOn(){
        return this.animationOn;
    }

    public float getDimAmount(){
        return dimAmount;
    }

    public void setTouchIcon(int touchIcon) {
        this.touchIcon = touchIcon;
        PrefsUtils.putInt(STApplication.getInstance(),"KEY_FLOATING_TOUCH_ICON",touchIcon);
    }

    public void setAddActionOn(boolean addActionOn){
        this.addActionOn = addActionOn;
        PrefsUtils.putBoolean(STApplication.getInstance(),"KEY_FLOATING_ADD_ACTION_ON",addActionOn);
    }

    public void setIconMode(boolean iconMode){
        this.iconMode = iconMode;
        PrefsUtils.putBoolean(STApplication.getInstance(),"KEY_FLOATING_TOUCH_ICON_MODE",iconMode);
    }

    public boolean isSettingOn(){
        return settingOn;
    }

    public boolean isAddActionOn(){
        return addActionOn;
    }

    public boolean isIconMode(){
        return this.iconMode;
    }

    public int getTouchAlpha(){
        return touchAlpha;
    }

    public int getTouchSize(){
        return touchSize;
    }

    public int getTouchIcon(){
        return touchIcon;
    }

    /**
     * Returns the internal array itself, so a caller writing into it changes the cached location
     * without persisting it.
     */
    public float[] getLocation() {
        return location;
    }

    public int getEdgeSide() {
        return edgeSide;
    }
}
