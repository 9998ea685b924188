/*
 * Places menu items around a circle whose center comes from a dimension-resource x and half the
 * display height. Index 0 goes to the center, and every other index goes to the angle that a
 * RotationScroller reports for it. getPlacement also derives item alpha and label alpha from that
 * angle and from the scroller's visible range. getPosition falls back to the center when no
 * controller is set, but getPlacement uses the controller directly, so setController must run
 * first. getAngle, getAnchorPoint and getPointOnCircle mirror the center to the other screen edge
 * when direction is 1.
 */
package com.norvevio.smarttouch.floating.widget.layout;

import android.content.res.Resources;
import android.graphics.Point;

import com.norvevio.smarttouch.R;
import com.norvevio.smarttouch.floating.widget.RotationScroller;

public class CircularLayout extends LayoutStrategy {
    private int radius = 0;
    private int itemWidth = -1;
    private int itemHeight = -1;
    private Point center = new Point();
    private int verticalOffset = 0;
    /**
     * Extra vertical pixels that getPointAtDegrees adds near the top and bottom of the circle.
     */
    private int radiusCompensation = 0;
    private int centerX = 0;
    private RotationScroller controller;

    public CircularLayout(Resources resources) {
        super(resources);
        verticalOffset = resources.getDimensionPixelSize(R.dimen.minimized_button_verical_offset);
        centerX = resources.getDimensionPixelSize(
                R.dimen.revolving_item_center_x);
        // Items are treated as square, with both sides taken from the icon container height.
        itemWidth = itemHeight = resources.getDimensionPixelSize(R.dimen.item_icon_container_height);
        radius = resources.getDimensionPixelSize(R.dimen.
                revolving_item_radius);
        radiusCompensation = resources.getDimensionPixelSize(
                R.dimen.revolving_item_radius_y_compensation);

        // The vertical offset is not stored in center; each position method adds it separately.
        center.set(centerX, resources.getDisplayMetrics().heightPixels / 2);
    }

    public double getAngle(int x, int y, int direction) {
        Point anchor = getAnchorPoint(direction);
        // The angle is measured from straight up and grows clockwise, the inverse of
        // getPointOnCircle; screen y grows downward, hence anchor.y - y. Example: a point level
        // with the anchor and to its right gives atan2(d, 0) = pi/2.
        return Math.atan2(x - anchor.x, anchor.y - y);
    }

    @Override
    public int getRightInset(int count) {
        // This is the distance from the left edge of the item at 90 degrees (x = center.x + radius
        // - itemWidth/2) to the right screen edge; count is ignored. Example: width 1080, center.x
        // 100, radius 300, itemWidth 120 gives 1080 - 100 - 300 + 60 = 740.
        return resources.getDisplayMetrics().widthPixels - center.x - radius + itemWidth / 2;
    }

    public Point getCenterPosition() {
        Point position = new Point();

        // The result is the top-left corner of an item centered on the circle center, usable
        // directly as a view position.
        position.x = center.x - itemWidth / 2;
        position.y = center.y - itemHeight / 2 + verticalOffset;

        return position;
    }

    // point on the circle for the given angle in radians, mirrored horizontally when direction == 1
    public Point getPointOnCircle(double angle, int direction) {
        double dx = radius * Math.sin(angle);
        double dy = radius * Math.cos(angle);

        // Rounds half away from zero, because a plain int cast truncates toward zero; for example
        // -2.6 becomes -3 rather than -2.
        int xShift = (int) (dx < 0 ? dx - 0.5 : dx + 0.5);
        int yShift = (int) (dy < 0 ? dy - 0.5 : dy + 0.5);

        int centerX = center.x;
        int centerY = center.y;

        // direction == 1 mirrors the center to the other side of the screen.
        if (direction == 1) {
            centerX = resources.getDisplayMetrics().widthPixels - centerX;
        }

        int x = centerX + xShift;
        // Subtracting yShift puts angle 0 above the center, since screen y grows downward.
        int y = centerY - yShift + verticalOffset;

        return new Point(x, y);
    }

    public Point getPointAtDegrees(float degrees) {
        // Converts degrees to radians (pi / 180).
        double angle = 0.017453292f * degrees;
        double dx = radius * Math.sin(angle);
        double dy = radius * Math.cos(angle);

        // stretch the vertical distance near the top and bottom of the circle
        if (degrees >= 0 && degrees < 40) {
            // The stretch is full at 0 degrees and falls linearly to none at 40; with compensation
            // 20, an angle of 20 degrees adds 10 pixels.
            dy += radiusCompensation - 1f * degrees / 40f * radiusCompensation;
        } else if (degrees > 320 && degrees <= 360) {
            // On the 320–360 and 180–220 sides, the full compensation applies with no ramp, so the
            // stretch switches on abruptly at 320 and stops at 220.
            dy += radiusCompensation;
        } else if (degrees > 140 && degrees <= 180) {
            dy -= radiusCompensation - 1f * (180 - degrees) / 40f * radiusCompensation;
        } else if (degrees >= 180 && degrees < 220) {
            dy -= radiusCompensation;
        }

        int xShift = (int) (dx < 0 ? dx - 0.5 : dx + 0.5);
        int yShift = (int) (dy < 0 ? dy - 0.5 : dy + 0.5);

        int x, y;
        // Unlike getPointOnCircle, this returns the item's top-left corner and never mirrors.
        x = center.x + xShift - itemWidth / 2;
        y = center.y - yShift - itemHeight / 2 + verticalOffset;

        return new Point(x, y);
    }

    @Override
    public Point getPosition(int placed, final int index) {
        if (null == controller)
            return getCenterPosition();
        if (index != 0) {
            // placed is passed to the scroller as the item count.
            float angle = controller.angleFor(placed, index);
            return getPointAtDegrees(angle);
        } else {
            return getCenterPosition();
        }
    }

    public void setController(RotationScroller controller) {
        this.controller = controller;
    }

    public Point getAnchorPoint(int direction) {

        Point position = new Point();

        position.x = center.x;
        position.y = center.y + verticalOffset;

        if (direction == 1) {
            position.x = resources.getDisplayMetrics().widthPixels - position.x;
        }
        return position;
    }

    @Override
    public Placement getPlacement(int placed, final int index) {

        Placement placement = new Placement();
        float degrees = 0;

        if (index != 0) {
            degrees = controller.angleFor(placed, index);
            placement.position = getPointAtDegrees(degrees);
        } else {
            placement.position = getCenterPosition();
        }

        // Adding 1 to the last visible index, together with the fv - 1 test below, keeps one extra
        // item on each side of the visible range in the visible branch; any item further out gets
        // alpha 0.
        int fv = controller.getFirstVisible();
        int lv = controller.getLastVisible() + 1;

        if (index >= fv - 1 && index <= lv) {

            if (index != 0) {
                if (degrees >= 0 && degrees < 15) {
                    // Labels fade out over the last 15 degrees at each end of the half circle;
                    // alpha never goes below 0.4 while the item is in range.
                    placement.labelAlpha = 1f * degrees / 15f;
                    // Example: at 7.5 degrees, labelAlpha is 0.5 and alpha is 0.4 + 0.3 = 0.7.
                    placement.alpha = 0.4f + 0.6f * placement.labelAlpha;
                } else if (degrees >= 15 && degrees <= 165) {
                    placement.labelAlpha = 1f;
                    placement.alpha = 1f;
                } else if (degrees > 165 && degrees <= 180) {
                    placement.labelAlpha = 1f * (180 - degrees) / 15f;
                    placement.alpha = 0.4f + 0.6f * placement.labelAlpha;

                } else {
                    // Angles outside 0 to 180 hide the label but keep alpha 0.4.
                    placement.labelAlpha = 0f;
                    placement.alpha = 0.4f;
                }
            } else {
                // The center item is fully opaque whenever index 0 falls inside the range.
                placement.labelAlpha = 1f;
                placement.alpha = 1f;
            }
        } else {
            placement.labelAlpha = 0f;
            placement.alpha = 0f;
        }

        return placement;
    }

}
