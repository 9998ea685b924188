/*
 * Base for item layouts. Subclasses map an item count and index to a screen position, a Placement
 * carrying alphas, and a right inset, all using the shared Resources.
 */
package com.norvevio.smarttouch.floating.widget.layout;

import android.content.res.Resources;
import android.graphics.Point;

public abstract class LayoutStrategy {

    public static class Placement {
        public Point position = null;
        public float labelAlpha = 1f;
        public float alpha = 1f;
    }

    protected Resources resources = null;

    public LayoutStrategy(Resources resources) {
        this.resources = resources;
    }

    public abstract int getRightInset(int count);

    public abstract Point getPosition(int count, int index);

    public abstract Placement getPlacement(int count, int index);

}
