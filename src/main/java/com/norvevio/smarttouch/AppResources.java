package com.norvevio.smarttouch;

/**
 * The attribute sets of the app's own views, as declared in res/values/attrs.xml.
 */
public class AppResources {
    /**
     * The numbers in the comments below are each attribute's index within its array, used when
     * reading a TypedArray.
     */
    public static class StyleableIds {
        /** 0: background colour, 1: icon. */
        public static final int[] CommonRoundIcon = R.styleable.CommonRoundIcon;
        /** 0: label text colour. */
        public static final int[] PaneltemSettingButton = R.styleable.PaneltemSettingButton;
    }
}
