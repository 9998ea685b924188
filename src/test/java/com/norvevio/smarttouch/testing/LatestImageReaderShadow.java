package com.norvevio.smarttouch.testing;

import android.media.Image;
import android.media.ImageReader;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNativeImageReader;
import org.robolectric.util.ReflectionHelpers;

/**
 * Robolectric's native ImageReader never reports "no image" from acquireLatestImage, so its loop
 * for the newest frame does not end: here it hands over the next queued frame, as a device does
 * when one frame is waiting.
 */
@Implements(value = ImageReader.class, minSdk = 28, isInAndroidSdk = false, callNativeMethodsByDefault = true)
public class LatestImageReaderShadow extends ShadowNativeImageReader {
    @Implementation
    protected Image acquireLatestImage() {
        // The shadow reaches its ImageReader only through this field, which is read by name.
        ImageReader reader = ReflectionHelpers.getField(this, "realImageReader");
        // The real method hands over the newest frame and drops the older ones. This hands over
        // the oldest queued frame, so the two agree only while one frame waits.
        return reader.acquireNextImage();
    }
}
