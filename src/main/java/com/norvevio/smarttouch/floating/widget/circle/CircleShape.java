/*
 * Holds one circle's center and radius, plus an optional second circle that is drawn only when
 * hasSecond is true.
 */
package com.norvevio.smarttouch.floating.widget.circle;

public class CircleShape {
    public float centerX;
    public float centerY;
    public float radius;

    public float secondCenterX;
    public float secondCenterY;
    public float secondRadius;
    public boolean hasSecond;
}
