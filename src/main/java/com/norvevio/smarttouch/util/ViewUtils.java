/*
 * Stateless static helpers for touch geometry around a point, rendering a view into a drawable,
 * and reading a string array from resources.
 */
package com.norvevio.smarttouch.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;

import com.norvevio.smarttouch.R;

public class ViewUtils {

    public static int distance(int x1, int y1, int x2, int y2) {
        // Euclidean distance truncated toward zero: (0,0) to (3,5) is about 5.83 and returns 5.
        return (int) Math.sqrt(Math.pow((x1 - x2), 2) + Math.pow((y1 - y2), 2));
    }

    public static BitmapDrawable captureView(View view) {
        int width = view.getWidth();
        int height = view.getHeight();
        // The view must already have a non-zero width and height, because createBitmap rejects
        // zero sizes, so a view not yet laid out fails here.
        Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        view.draw(c);
        return new BitmapDrawable(view.getResources(), b);
    }

    /**
     * Boundaries are split so a point on an axis through q falls in exactly one quadrant and q
     * itself in none: right of q at equal y is quadrant 1, same x with smaller y is 2, left at
     * equal y is 3, same x with greater y is 4. Other quadrant numbers return false.
     */
    public static boolean isInQuadrant(int quadrant, Point p, Point q) {
        switch (quadrant) {
            case 1:
                return p.x > q.x && p.y <= q.y;
            case 2:
                return p.x <= q.x && p.y < q.y;
            case 3:
                return p.x < q.x && p.y >= q.y;
            case 4:
                return p.x >= q.x && p.y > q.y;
        }
        return false;
    }
    
    public static String[] getShortcutList(Context context) {
    	 return context.getResources().getStringArray(R.array.default_shortcut_list);
    }
}
