/*
 * Loads images into ImageViews off the UI thread, scaled to one of a fixed set of target sizes
 * chosen by an integer size-type key. display() checks the memory cache and, on a miss, submits a
 * LoadTask to a pool of five threads. The task decodes the disk-cache file for the path with a
 * power-of-two sample size and posts a DisplayTask to the handler, which sets the image and fills
 * the memory cache. viewUrls holds the latest path requested for each view, and both tasks drop a
 * request once its view has been given another path.
 */
package com.norvevio.smarttouch.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.SparseArray;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

import com.norvevio.smarttouch.controller.recording.view.CircleBitmapDrawable;
import com.norvevio.smarttouch.controller.recording.view.RecordingDrawable;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImageLoader {
    private static ImageLoader instance = null;

    /**
     * Target pixel size for each size-type key. A key not added here makes sizes.get return null,
     * which cannot unbox to the int size that decodeSampledFile takes.
     */
    private SparseArray<Integer> sizes = new SparseArray<Integer>();
    private Context context;
    private BitmapMemoryCache memoryCache = new BitmapMemoryCache();
    private DiskCache diskCache;
    private ExecutorService executor = null;
    private Handler handler = null;
    /**
     * Latest path requested for each view, which isStale compares against; the weak keys let views
     * be garbage-collected while still listed.
     */
    private Map<ImageView, String> viewUrls = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
    /**
     * Paths whose disk-cache file a worker is decoding right now, so a second worker for the same
     * path waits in fetchBitmap until the first finishes.
     */
    private List<String> pendingUrls = Collections.synchronizedList(new ArrayList<String>());

    private ImageLoader(Context context) {
        this.context = context;
        this.diskCache = DiskCache.getInstance(this.context);
        sizes.append(10, DisplayUtils.dpToPx(this.context, 54.0));
        sizes.append(11, DisplayUtils.dpToPx(this.context, 34.0));
        sizes.append(12, DisplayUtils.dpToPx(this.context, 24.0));

        sizes.append(13, DisplayUtils.dpToPx(this.context, 95.0));
        sizes.append(14, DisplayUtils.dpToPx(this.context, 66.0));
        sizes.append(15, DisplayUtils.dpToPx(this.context, 80.0));

        sizes.append(20, DisplayUtils.dpToPx(this.context, 33.0));
        sizes.append(21, DisplayUtils.dpToPx(this.context, 61.0));
        sizes.append(22, DisplayUtils.dpToPx(this.context, 36.0));
        sizes.append(23, DisplayUtils.dpToPx(this.context, 105.0));
        sizes.append(24, DisplayUtils.dpToPx(this.context, 22.0));
        sizes.append(26, DisplayUtils.dpToPx(this.context, 65.0));
        sizes.append(25, DisplayUtils.dpToPx(this.context, 25.0));
        sizes.append(27, DisplayUtils.dpToPx(this.context, 54.0));

        sizes.append(30, DisplayUtils.dpToPx(this.context, 120.0));
        sizes.append(31, DisplayUtils.dpToPx(this.context, 87.0));
        sizes.append(32, DisplayUtils.dpToPx(this.context, 271.0));
        sizes.append(33, DisplayUtils.dpToPx(this.context, 204.0));

        sizes.append(40, DisplayUtils.dpToPx(this.context, 360.0));
        sizes.append(41, DisplayUtils.dpToPx(this.context, 334.0));

        // Handler() binds to the looper of the thread running this constructor, so the first
        // getInstance call must come from a thread with a looper; every DisplayTask runs on that
        // thread.
        handler = new Handler();
        executor = Executors.newFixedThreadPool(5);
    }

    public static int calculateInSampleSize(BitmapFactory.Options options,
                                            int reqSize) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        final int size = Math.min(width, height);
        int inSampleSize = 1;

        // Only the smaller side counts, and a reqSize of zero or less, or not below that side,
        // keeps full size. Example: 1000x800 with reqSize 100 gives halfSize 400; 400/1 and 400/2
        // exceed 100 but 400/4 does not, so 4 is returned and the decoded short side is 200.
        if (reqSize > 0 && reqSize < size) {
            final int halfSize = size / 2;
            // Calculate the largest inSampleSize value that is a power of 2 and
            // keeps half the smaller side larger than the requested size.
            while ((halfSize / inSampleSize) > reqSize) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    /**
     * Waits in 10 ms steps while another worker holds this path, giving up with null on interrupt
     * or once the request goes stale. It then decodes the disk-cache file at this size type's
     * target size, returning null when the cache has no non-empty file or decoding fails.
     */
    private Bitmap fetchBitmap(LoadRequest request, String url, int sizeType) {
        while (pendingUrls.contains(url)) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
                return null;
            }
            if (isStale(request)) {
                return null;
            }
        }
        // The mark is keyed by path alone, so requests for different size types of one path also
        // wait on each other.
        pendingUrls.add(url);
        Bitmap bitmap = null;
        File f = diskCache.getCacheFile(url);

        if (f != null && f.exists() && f.length() > 0) {
            bitmap = decodeSampledFile(f, sizes.get(sizeType), memoryCache);
            if (bitmap != null) {
                pendingUrls.remove(url);
                return bitmap;
            }
        }
        pendingUrls.remove(url);
        return null;
    }

    /**
     * Decodes in two passes: the first reads only the bounds, the second decodes with the computed
     * sample size in RGB_565, which stores two bytes per pixel and has no alpha. Any exception,
     * such as an unreadable file, yields null.
     */
    public static Bitmap decodeSampledFile(File f, int reqSize,
                                           BitmapMemoryCache memoryCache) {
        Bitmap bmp;
        String filePath;
        BitmapFactory.Options options;
        try {
            filePath = f.getAbsolutePath();
            // Decode image size
            options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(filePath, options);

            // Calculate inSampleSize
            BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
            decodeOptions.inSampleSize = calculateInSampleSize(options, reqSize);

            // Decode bitmap with inSampleSize set
            decodeOptions.inJustDecodeBounds = false;
            decodeOptions.inPreferredConfig = Bitmap.Config.RGB_565;
            bmp = BitmapFactory.decodeFile(filePath, decodeOptions);

            return bmp;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Synchronized so concurrent first calls build only one instance; later calls return that
     * instance and ignore their context argument.
     */
    public static synchronized ImageLoader getInstance(Context context) {
        if (instance == null) {
            instance = new ImageLoader(context);
        }

        return instance;
    }

    /**
     * Snapshot of one display() call: path and view are what isStale compares, and instant selects
     * the fade-in in DisplayTask.
     */
    private class LoadRequest {
        public String path;
        public ImageView view;
        public boolean circular;
        public boolean instant;
        public int sizeId;

        public LoadRequest(String url, ImageView img, boolean isCircular,
                           boolean isInstant, int size) {
            this.path = url;
            this.view = img;
            this.circular = isCircular;
            this.instant = isInstant;
            this.sizeId = size;
        }
    }

    /**
     * Cancels any running animation on the view before swapping the image, then fades the new
     * drawable in from transparent over 400 ms; circular wraps it in a CircleBitmapDrawable.
     */
    private void applyDrawable(ImageView img,
                               BitmapDrawable bitmapDrawable, Boolean isCircular) {

        Animation ani = img.getAnimation();
        if (ani != null) {
            ani.cancel();
        }

        if (isCircular) {
            Drawable d = new CircleBitmapDrawable(context.getResources(),
                    bitmapDrawable);
            img.setImageDrawable(d);
        } else {
            img.setImageDrawable(bitmapDrawable);
        }

        ani = new AlphaAnimation(0, 1);
        ani.setDuration(400);
        img.startAnimation(ani);
    }

    private void submitLoad(String path, ImageView view, boolean circular,
                            boolean instantApply, int sizeType) {
        LoadRequest r = new LoadRequest(path, view, circular, instantApply,
                sizeType);
        executor.submit(new LoadTask(r));

    }

    /**
     * Decodes a local file synchronously on the calling thread, bypassing both caches, and returns
     * null if the file is missing, empty or undecodable; circular wraps the result.
     */
    public Drawable loadDrawable(String path, int sizeType, boolean circular) {
        Drawable drawable = null;
        File localFile = new File(path);
        if (localFile.exists() && localFile.length() > 0) {
            Bitmap bitmap = decodeSampledFile(localFile, sizes.get(sizeType), null);
            if (bitmap != null) {
                BitmapDrawable d = new RecordingDrawable(
                        context.getResources(), bitmap);
                drawable = d;
                if (circular) {
                    drawable = new CircleBitmapDrawable(context.getResources(),
                            d);
                    return drawable;
                }
            }
        }
        return drawable;
    }

    public void display(String path, ImageView view, int defaultImg,
                        boolean circular, boolean instantApply, int sizeType) {
        Drawable bmpDrw;
        // An empty path shows the placeholder, if any, and returns before registering the view, so
        // no load starts. A defaultImg of -1 means no placeholder; any other value must name a
        // bitmap resource, since it is cast to BitmapDrawable.
        if (path == null || path.length() == 0) {
            if (defaultImg != -1) {
                BitmapDrawable drw = (BitmapDrawable) view.getResources()
                        .getDrawable(defaultImg);
                if (circular) {
                    Drawable d = new CircleBitmapDrawable(
                            context.getResources(), drw);
                    view.setImageDrawable(d);
                } else {
                    view.setImageDrawable(drw);
                }
            }
            return;
        }
        // Recording the path before the cache lookup makes any load still running for this view's
        // previous path stale.
        viewUrls.put(view, path);
        BitmapDrawable drawable = memoryCache.getBitmap(path, sizeType);
        if (drawable == null) {
            // On a miss the placeholder shows while the load runs; the load replaces it only if
            // the view still maps to this path when it finishes.
            submitLoad(path, view, circular, instantApply, sizeType);
            if (defaultImg == -1)
                return;
            BitmapDrawable defaultDrw = (BitmapDrawable) view.getResources().getDrawable(
                    defaultImg);
            bmpDrw = defaultDrw;
            if (circular) {
                view.setImageDrawable(new CircleBitmapDrawable(context.getResources(),
                        defaultDrw));
                return;
            }
        } else {
            // Cached drawables are stored unwrapped, so the circle wrapper is rebuilt on every
            // circular hit.
            if (circular) {
                bmpDrw = new CircleBitmapDrawable(context.getResources(),
                        drawable);
            } else {
                view.setImageDrawable(drawable);
                return;
            }
        }
        view.setImageDrawable(bmpDrw);
    }

    /**
     * A request is stale when its view has no recorded path or display() has since been called for
     * the view with a different path.
     */
    boolean isStale(LoadRequest r) {
        String u = viewUrls.get(r.view);
        if (u == null || !u.equals(r.path))
            return true;
        return false;
    }

    class LoadTask implements Runnable {
        LoadRequest r;

        LoadTask(LoadRequest req) {
            this.r = req;
        }

        @Override
        public void run() {
            try {
                // Checked before the disk work to skip views already re-bound, and again after it
                // because the view may be re-bound while decoding.
                if (isStale(r))
                    return;
                Bitmap bmp = fetchBitmap(r, r.path, r.sizeId);

                BitmapDrawable bmpDrw = null;
                if (bmp != null) {
                    bmpDrw = new RecordingDrawable(context.getResources(), bmp);
                }

                if (isStale(r))
                    return;
                DisplayTask dTask = new DisplayTask(bmpDrw, r);
                // The view is only touched on the handler's thread, so the result is posted rather
                // than applied here; a null drawable from a failed load is posted as well.
                handler.post(dTask);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    class DisplayTask implements Runnable {
        BitmapDrawable drawable;
        LoadRequest request;

        public DisplayTask(BitmapDrawable bmpDrw, LoadRequest r) {
            this.drawable = bmpDrw;
            this.request = r;
        }

        @Override
        public void run() {
            // Re-checked on the handler thread because display() may have run for this view
            // between posting and running.
            if (isStale(request))
                return;

            // A failed load leaves the placeholder in place and caches nothing.
            if (drawable != null) {

                if (request.instant) {
                    applyDrawable(request.view, drawable, request.circular);
                } else {
                    if (request.circular) {
                        CircleBitmapDrawable d = new CircleBitmapDrawable(
                                context.getResources(), drawable);
                        request.view.setImageDrawable(d);
                    } else {
                        request.view.setImageDrawable(drawable);
                    }
                }

                if (memoryCache != null) {
                    // The unwrapped drawable is cached under path and size type, so a later
                    // display() of the same pair takes the synchronous cache branch.
                    memoryCache.putBitmap(request.path, drawable, request.sizeId);
                }
            }

        }

    }

    /**
     * Synchronous decode like loadDrawable, but returns the decoded bitmap itself, or null when
     * the file is missing, empty or undecodable.
     */
    public Bitmap loadBitmap(String path, int sizeType, boolean circular) {
        BitmapDrawable drawable = null;
        File localFile = new File(path);
        if (localFile.exists() && localFile.length() > 0) {
            Bitmap bitmap = decodeSampledFile(localFile, sizes.get(sizeType), null);
            if (bitmap != null) {
                drawable = new RecordingDrawable(
                        context.getResources(), bitmap);
            }
        }
        return (drawable != null) ? drawable.getBitmap() : null;
    }
}
