/*
 * Places items at fixed offsets read from integer array resources, one pair of arrays per item
 * count, scaled by screen density. count and index are clamped so any input picks an existing
 * entry. A Placement carries only the position and full label alpha.
 */
package com.norvevio.smarttouch.floating.widget.layout;

import android.content.res.Resources;
import android.graphics.Point;

import com.norvevio.smarttouch.R;

public class PresetLayout extends LayoutStrategy {

    /**
     * Slot i holds the arrays for i + 1 items; slot 0 repeats the two-item arrays so that a single
     * item uses them too.
     */
    private static final int[] offsetsX = new int[]{
            R.array.item_cnt_2_offset_x,
            R.array.item_cnt_2_offset_x,
            R.array.item_cnt_3_offset_x,
            R.array.item_cnt_4_offset_x,
            R.array.item_cnt_5_offset_x,
            R.array.item_cnt_6_offset_x,
            R.array.item_cnt_7_offset_x
    };


    private static final int[] offsetsY = new int[]{
            R.array.item_cnt_2_offset_y,
            R.array.item_cnt_2_offset_y,
            R.array.item_cnt_3_offset_y,
            R.array.item_cnt_4_offset_y,
            R.array.item_cnt_5_offset_y,
            R.array.item_cnt_6_offset_y,
            R.array.item_cnt_7_offset_y
    };


    private int iconHeight = -1;
    private int verticalOffset = 0;

    public PresetLayout(Resources resources) {
        super(resources);

        iconHeight = resources.getDimensionPixelSize(R.dimen.item_icon_container_height);
        verticalOffset = resources.getDimensionPixelOffset(R.dimen.minimized_button_verical_offset);
    }

    @Override
    public int getRightInset(int count) {
        // Passes count / 2 as the index, so the inset comes from the entry halfway along the table
        // for that item count.
        Point position = getPosition(count, count / 2);

        // The inset runs from the chosen item's x to the right edge of the display.
        return resources.getDisplayMetrics().widthPixels - position.x;
    }

    @Override
    public Point getPosition(int count, int index) {
        // Example: count 5 selects slot 4 (the five-item arrays), count 0 or 1 selects slot 0, and
        // count 10 is capped at slot 6.
        count = Math.max(count - 1, 0);
        count = Math.min(count, offsetsX.length - 1);
        count = Math.min(count, offsetsY.length - 1);

        int[] offsetsArrX = resources.getIntArray(offsetsX[count]);
        int[] offsetsArrY = resources.getIntArray(offsetsY[count]);

        float densityFactor = resources.getDisplayMetrics().density;

        // The index is clamped to the shorter of the two arrays, so mismatched array lengths still
        // give a valid pair.
        index = Math.max(index, 0);
        index = Math.min(index, offsetsArrX.length - 1);
        index = Math.min(index, offsetsArrY.length - 1);
        int x, y, yOffset;

        int middlePointY = resources.getDisplayMetrics().heightPixels / 2;
        // The offsets are multiplied by density, and the +0.5 followed by the int cast rounds
        // non-negative values to the nearest pixel.
        yOffset = (int) (offsetsArrY[index] * densityFactor + 0.5);

        // The sign chooses which icon edge is anchored: a negative offset puts the bottom edge
        // that far above the middle, a positive one puts the top edge below it, and zero centers
        // the icon. Example: middle 1000, icon 100, offset -50 gives y = 850 with the bottom at
        // 950.
        if (yOffset < 0) {
            y = middlePointY - iconHeight + yOffset;
        } else if (yOffset > 0) {
            y = middlePointY + yOffset;
        } else {
            y = middlePointY - iconHeight / 2;
        }

        x = (int) (offsetsArrX[index] * densityFactor + 0.5);

        Point position = new Point();

        position.x = x;
        position.y = y + verticalOffset;

        return position;
    }

    @Override
    public Placement getPlacement(int count, int index) {
        Placement placement = new Placement();
        placement.position = getPosition(count, index);
        placement.labelAlpha = 1f;
        return placement;
    }
}
