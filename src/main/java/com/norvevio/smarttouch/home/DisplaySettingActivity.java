/*
 * Lets the user tune how the floating touch button looks and behaves, and builds a round custom
 * icon from a photo. onCreate reads each value from the shared FloatingConfig singleton into the
 * seek bars and switches. The listener methods write user changes back to it and then start
 * FloatingIntentService. A custom icon goes through captureImage or pickImageFromGallery, then
 * onActivityResult, the crop screen and applyCustomIcon, all reading and writing the single file
 * from STApplication.getCustomIconFile(). Interstitial ads are requested on back press and after
 * each switch change.
 */
package com.norvevio.smarttouch.home;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import com.norvevio.smarttouch.R;
import com.norvevio.smarttouch.STApplication;
import com.norvevio.smarttouch.constants.FloatingConfig;
import com.norvevio.smarttouch.external.firebase.ads.BannerAds;
import com.norvevio.smarttouch.external.firebase.ads.InterstitialAds;
import com.norvevio.smarttouch.external.firebase.analytics.AnalyticsTracker;
import com.norvevio.smarttouch.floating.FloatingIntentService;
import com.norvevio.smarttouch.permisson.request.PermissionRequester;
import com.norvevio.smarttouch.widget.SquareImageView;
import com.soundcloud.android.crop.CropImageActivity;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * One instance listens to all three seek bars and all four switches, so each callback branches on
 * the view id; onClick branches on the two icon rows and the mode switch container.
 */
public class DisplaySettingActivity extends AppCompatActivity implements SeekBar.OnSeekBarChangeListener,
        CompoundButton.OnCheckedChangeListener, View.OnClickListener {

    // const-offset
    private static final int OFFSET_TOUCH_SIZE = 20;
    /**
     * Seek bars start at zero, so stored values are shifted: touch size is 20 + progress *
     * RATIO_SIZE and alpha is 30 + progress. RATIO_DIM turns the float dim amount into integer
     * progress in tenths.
     */
    private static final int OFFSET_TOUCH_ALPHA = 30;
    private static final int RATIO_SIZE = 2;
    private static final int RATIO_DIM = 10;

    // request codes
    private static final int REQ_CAPTURE = 10;
    /**
     * onActivityResult tells the camera, gallery and crop results apart by these three values.
     */
    private static final int REQ_GET_CONTENT = 30;
    private static final int REQ_CROP = 20;

    /**
     * Filled in onCreate and written back to FloatingConfig only in onStopTrackingTouch.
     */
    private SeekBar touchSizeSeekBar, touchAlphaSeekBar, bgDimSeekBar;
    /**
     * Only one of these rows is visible at a time, chosen by the icon-mode switch: iconLayout for
     * the built-in grid, customIconLayout for the photo icon.
     */
    private LinearLayout iconLayout, customIconLayout;
    private SwitchCompat icModeSwitch, settingBtnSwitch, addActionSwitch, animationSwitch;
    private SquareImageView iconImageView, customIconImageView;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_display_settings);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                onBackPressed();
            }
        });


        touchSizeSeekBar = (SeekBar) findViewById(R.id.sb_touch_size);
        touchAlphaSeekBar = (SeekBar) findViewById(R.id.sb_touch_alpha);
        bgDimSeekBar = (SeekBar) findViewById(R.id.sb_bg_dim);
        iconLayout = (LinearLayout) findViewById(R.id.ll_icon);
        customIconLayout = (LinearLayout) findViewById(R.id.ll_custom_icon);
        iconImageView = (SquareImageView) findViewById(R.id.icon_imv);
        customIconImageView = (SquareImageView) findViewById(R.id.custom_icon_imv);
        icModeSwitch = (SwitchCompat) findViewById(R.id.switch_ic_mode);
        settingBtnSwitch = (SwitchCompat) findViewById(R.id.switch_show_setting_btn);
        addActionSwitch = (SwitchCompat) findViewById(R.id.switch_show_add_action);
        animationSwitch = (SwitchCompat) findViewById(R.id.switch_animation_enable);
        adView = (AdView) findViewById(R.id.adView);

        // icon
        iconImageView.setImageResource(HomeIcons.icons[FloatingConfig.getInstance().getTouchIcon()]);
        // When a saved icon file decodes, setCustomIcon also notifies the floating service during
        // startup.
        loadCustomIcon();

        // touch size
        int touchSize = FloatingConfig.getInstance().getTouchSize() - OFFSET_TOUCH_SIZE;
        // Reverses the size formula from onStopTrackingTouch: a stored 60 gives (60 - 20) / 2 =
        // 20. An odd size such as 61 also gives 20, so it is saved back as 60 the next time the
        // user releases this bar.
        touchSizeSeekBar.setProgress(touchSize / RATIO_SIZE);
        touchSizeSeekBar.setOnSeekBarChangeListener(this);

        // touch alpha
        int touchAlpha = FloatingConfig.getInstance().getTouchAlpha() - OFFSET_TOUCH_ALPHA;
        // Alpha maps one to one after the offset, e.g. a stored 80 shows as progress 50.
        touchAlphaSeekBar.setProgress(touchAlpha);
        touchAlphaSeekBar.setOnSeekBarChangeListener(this);

        // mode
        boolean iconMode = FloatingConfig.getInstance().isIconMode();
        // The switches are checked before their listeners are attached further down, so restoring
        // saved state does not run onCheckedChanged, which would write the values back, notify the
        // service and request an interstitial.
        icModeSwitch.setChecked(iconMode);

        // show setting button
        settingBtnSwitch.setChecked(FloatingConfig.getInstance().isSettingOn());

        // show add action button
        addActionSwitch.setChecked(FloatingConfig.getInstance().isAddActionOn());

        // animation
        animationSwitch.setChecked(FloatingConfig.getInstance().isAnimationOn());

        // display custom icon layout
        if (iconMode) {
            customIconLayout.setVisibility(View.VISIBLE);
            iconLayout.setVisibility(View.GONE);
        } else {
            customIconLayout.setVisibility(View.GONE);
            iconLayout.setVisibility(View.VISIBLE);
        }

        // banner ad
        BannerAds.loadBanner(adView);

        // listener
        icModeSwitch.setOnCheckedChangeListener(DisplaySettingActivity.this);
        settingBtnSwitch.setOnCheckedChangeListener(DisplaySettingActivity.this);
        addActionSwitch.setOnCheckedChangeListener(DisplaySettingActivity.this);
        animationSwitch.setOnCheckedChangeListener(DisplaySettingActivity.this);

        // dim
        bgDimSeekBar.setProgress((int) (FloatingConfig.getInstance().getDimAmount() * RATIO_DIM));
        // The float is truncated to tenths: a stored 0.35 shows as progress 3 and is saved back as
        // 0.3 once the user releases this bar.
        bgDimSeekBar.setOnSeekBarChangeListener(DisplaySettingActivity.this);

        // Asks for external storage write access at each launch; a grant goes to
        // STApplication.onStoragePermissionGranted and a denial only shows a toast.
        requestStoragePermission();

        // Analytics
        AnalyticsTracker.getInstance().logEvent("Settings_Floating_Display");
    }


    /**
     * For REQ_CAPTURE and REQ_GET_CONTENT a cancelled or empty result stops here, so nothing is
     * cropped.
     */
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQ_CAPTURE) {
            if (resultCode != Activity.RESULT_OK) return;
            // The camera wrote full size into the icon file; processImageFile rewrites it
            // downsampled and upright, so the crop screen reads the corrected image from the same
            // path.
            processImageFile(STApplication.getInstance().getCustomIconFile());
            Uri tempPhotoUri = Uri.fromFile(STApplication.getInstance().getCustomIconFile());
            // Crop input and output are the same custom icon file, so the crop overwrites the
            // camera photo in place.
            cropImage(tempPhotoUri);
        } else if (requestCode == REQ_GET_CONTENT) {
            if (resultCode != Activity.RESULT_OK) return;
            if (data == null) return;
            if (data.getData() == null) return;
            // A gallery image is cropped straight from its content URI; the result lands in the
            // custom icon file through cropImage's output extra.
            Uri tempPhotoUri = data.getData();
            cropImage(tempPhotoUri);
        } else if (requestCode == REQ_CROP && resultCode == Activity.RESULT_OK) {
            // Only a successful crop reaches applyCustomIcon; a cancelled crop leaves the icon
            // view as it was.
            applyCustomIcon();
        }
    }

    /**
     * The screen is not closed right away: finish runs only in onAdClosed of the listener handed
     * to InterstitialAds, so closing depends on that class calling it back.
     */
    @Override public void onBackPressed() {
        InterstitialAds.getInstance().show(new AdListener() {
                                             @Override public void onAdClosed() {
                                                 super.onAdClosed();
                                                 DisplaySettingActivity.this.finish();
                                             }
                                         }
        );
    }

    /**
     * Each switch saves its value to FloatingConfig at once. Icon mode, settings button and
     * add-action changes also notify the floating service; the animation flag is only stored.
     * Every call, whatever the id, ends by asking InterstitialAds to show an ad with no listener.
     */
    @Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()) {
            case R.id.switch_ic_mode:
                // Swapping the two rows follows the same visibility rule onCreate applies at
                // launch.
                FloatingConfig.getInstance().setIconMode(isChecked);

                // update
                if (isChecked) {
                    customIconLayout.setVisibility(View.VISIBLE);
                    iconLayout.setVisibility(View.GONE);
                    notifyFloatingService();
                } else {
                    customIconLayout.setVisibility(View.GONE);
                    iconLayout.setVisibility(View.VISIBLE);
                    notifyFloatingService();
                }
                break;
            case R.id.switch_show_setting_btn:
                FloatingConfig.getInstance().setSettingOn(isChecked);
                notifyFloatingService();
                break;
            case R.id.switch_show_add_action:
                FloatingConfig.getInstance().setAddActionOn(isChecked);
                notifyFloatingService();
                break;
            case R.id.switch_animation_enable:
                FloatingConfig.getInstance().setAnimationOn(isChecked);
                break;
        }

        // ad
        InterstitialAds.getInstance().show(null);
    }

    @Override public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_icon:
                showIconGrid();
                break;
            case R.id.ll_custom_icon:
                showIconSourceDialog();
                break;
            case R.id.ic_mode_switch_container:
                // Setting the switch in code still fires its listener, so this goes through
                // onCheckedChanged like a direct tap.
                icModeSwitch.setChecked(!icModeSwitch.isChecked());
                break;
        }
    }

    /**
     * Nothing is saved while dragging; values are committed only when the touch ends.
     */
    @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

    }

    @Override public void onStartTrackingTouch(SeekBar seekBar) {

    }

    /**
     * Saves the released bar through the inverse of the onCreate mapping; the service notify runs
     * for any bar id.
     */
    @Override public void onStopTrackingTouch(SeekBar seekBar) {
        switch (seekBar.getId()) {
            case R.id.sb_touch_size:
                // e.g. progress 20 gives 20 + 20 * 2 = 60.
                int touchSize = OFFSET_TOUCH_SIZE + seekBar.getProgress() * RATIO_SIZE;
                FloatingConfig.getInstance().setTouchSize(touchSize);
                break;
            case R.id.sb_touch_alpha:
                int touchAlpha = OFFSET_TOUCH_ALPHA + seekBar.getProgress();
                FloatingConfig.getInstance().setTouchAlpha(touchAlpha);
                break;
            case R.id.sb_bg_dim:
                // e.g. progress 3 gives 3 / 10f = 0.3.
                FloatingConfig.getInstance().setDimAmount(seekBar.getProgress() / (float) RATIO_DIM);
                break;
        }
        notifyFloatingService();
    }

    /**
     * 当宽或高超过最大值时按较长的一边缩放
     *
     * @param source 原图
     * @return 原图缩放后的Bitmap
     */
    private Bitmap scaleToMaxSize(Bitmap source) {
        // Only the longer side is checked against 600 and the other side scales by the same
        // factor. A 1200x800 bitmap goes through scaleToWidth to 600x400; a square one takes the
        // height branch; one with both sides at or under 600 is returned as the same object.
        Bitmap bitmap = source;
        int maxLength = 600;
        int bitmapWidth = bitmap.getWidth();
        int bitmapHeight = bitmap.getHeight();
        if (bitmapWidth > bitmapHeight) {
            if (bitmapWidth > maxLength) {
                bitmap = scaleToWidth(bitmap, maxLength);
            }
        } else {
            if (bitmapHeight > maxLength) {
                bitmap = scaleToHeight(bitmap, maxLength);
            }
        }
        return bitmap;
    }

    /**
     * 按degree来旋转原图，当为0的时候按原样输出
     *
     * @param source 原图
     * @param degree 旋转角度
     * @return 原图旋转后的Bitmap
     */
    private Bitmap rotateBitmap(Bitmap source, int degree) {
        Bitmap bitmap = source;
        if (degree != 0 && bitmap != null) {
            Matrix m = new Matrix();
            // Rotation pivots on the centre; createBitmap sizes the new bitmap to the rotated
            // bounds, so a 90 or 270 degree turn swaps width and height.
            m.setRotate(degree, (float) bitmap.getWidth() / 2,
                    (float) bitmap.getHeight() / 2);
            // Filtering smooths the rotated pixels. With degree 0 or a null source, the source
            // itself is returned.
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                    bitmap.getHeight(), m, true);
        }
        return bitmap;
    }

    /**
     * 剪切图片
     *
     * @param uri Uri
     */
    private void cropImage(Uri uri) {
        // Opens CropImageActivity with a 1:1 aspect and at most 600 px per side, writing into the
        // custom icon file; the result comes back as REQ_CROP.
        Intent intent = new Intent(this, CropImageActivity.class);
        intent.setData(uri);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(STApplication.getInstance().getCustomIconFile()));
        intent.putExtra("aspect_x", 1);
        intent.putExtra("aspect_y", 1);
        intent.putExtra("max_x", 600);
        intent.putExtra("max_y", 600);
        startActivityForResult(intent, REQ_CROP);
    }

    /**
     * 处理图片文件：压缩，旋转，保存
     *
     * @param file 图片文件
     */
    private void processImageFile(File file) {
        // Downsampled first so the longer side is near 600 px, which keeps the rotated copy small.
        Bitmap bitmap = decodeSampledBitmap(file);
        ExifInterface exifInterface;
        try {
            // Orientation comes from the file's EXIF data because decoding does not apply it. An
            // IOException here skips rotation and saving, leaving the file as the camera wrote it.
            exifInterface = new ExifInterface(file.getAbsolutePath());
            int orientation = exifInterface
                    .getAttributeInt(ExifInterface.TAG_ORIENTATION,
                            ExifInterface.ORIENTATION_NORMAL);
            // A missing tag defaults to ORIENTATION_NORMAL, which maps to 0 degrees and skips
            // rotation.
            int degree = exifToDegrees(orientation);

            bitmap = rotateBitmap(bitmap, degree);
            // A photo that cannot be decoded is left as the camera wrote it.
            if (bitmap != null) {
                saveBitmapToFile(bitmap);
            }
            // Recycled once written, since the file now holds the result.
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    /**
     * Exif Orientation 类型转换成角度
     *
     * @param exifOrientation Orientation 类型
     * @return 角度值
     */
    private int exifToDegrees(int exifOrientation) {
        // Only the three plain rotation tags are mapped; mirrored orientations and other values
        // fall through.
        if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) {
            return 90;
        } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) {
            return 180;
        } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) {
            return 270;
        }
        // ORIENTATION_UNDEFINED is 0, so any unmapped value means no rotation in rotateBitmap.
        return ExifInterface.ORIENTATION_UNDEFINED;
    }

    /**
     * 按高度缩放图片，使高度等于maxLength
     *
     * @param bitmap 原图
     * @return 缩放后的图片
     */
    private Bitmap scaleToHeight(Bitmap bitmap, int maxLength) {
        if (bitmap == null) {
            return null;
        }
        int bitmapWidth = bitmap.getWidth();
        int bitmapHeight = bitmap.getHeight();
        // e.g. 800x1600 with maxLength 600 gives scale 0.375 and 300x600; the int casts truncate
        // fractions.
        float scale = maxLength * 1.0f / bitmapHeight;
        int newWidth = (int) (bitmapWidth * scale);
        int newHeight = (int) (bitmapHeight * scale);
        return Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
    }

    /**
     * 按采样率解码图片文件，使较长的一边接近600px
     *
     * @param file 图片文件
     * @return 解码后的 Bitmap
     */
    private Bitmap decodeSampledBitmap(File file) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the dimensions and returns no bitmap, so sampleSize is chosen
        // before any pixels are allocated.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        int maxLength = 600; // 最大尺寸为600px
        int max = Math.max(options.outWidth, options.outHeight);
        int sampleSize = 1;
        if (max > maxLength) {
            // Integer division: a 4000 px long side gives 6, while 1000 px gives 1 and decodes at
            // full size; in applyCustomIcon, scaleToMaxSize then brings anything still over 600
            // down.
            sampleSize = max / maxLength;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        options.inPurgeable = true;
        options.inDither = false;
        // Returns null when the file is missing or cannot be decoded; callers check for that.
        return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
    }

    /**
     * 保存图片到文件File
     *
     * @param bitmap bitmap
     */
    private void saveBitmapToFile(Bitmap bitmap) {
        // Writes to the shared custom icon file and replaces its contents, so the last processing
        // step wins.
        File file = STApplication.getInstance().getCustomIconFile();
        try {
            FileOutputStream fos = new FileOutputStream(file, false);
            // Stored as JPEG at quality 100. A failed open or write is only logged, and the caller
            // carries on with whatever the file then holds.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 按宽度缩放图片，使宽度等于maxLength
     *
     * @param bitmap 原图
     * @param maxLength 目标宽度
     */
    private Bitmap scaleToWidth(Bitmap bitmap, int maxLength) {
        if (bitmap == null) {
            return null;
        }
        int bitmapWidth = bitmap.getWidth();
        int bitmapHeight = bitmap.getHeight();
        // e.g. 1200x800 with maxLength 600 gives scale 0.5 and 600x400.
        float scale = maxLength * 1.0f / bitmapWidth;
        int newWidth = (int) (bitmapWidth * scale);
        int newHeight = (int) (bitmapHeight * scale);
        return Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
    }

    private Drawable toDrawable(Bitmap bitmap) {
        return new BitmapDrawable(getResources(), bitmap);
    }

    /**
     * Held between a request and its result; set back to null once the result is handled or
     * permission is found already granted, so a later call builds a fresh requester.
     */
    private PermissionRequester permissionRequester;

    private void requestStoragePermission() {
        // The first call builds the requester and requests; a later call with permission already
        // granted dismisses it and returns without asking again.
        if (permissionRequester == null) {
            permissionRequester = new PermissionRequester(
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    new PermissionRequester.Callback() {
                        @Override public void onGranted() {
                            STApplication.getInstance().onStoragePermissionGranted();
                        }

                        @Override public void onDenied() {
                            // denied
                            Toast.makeText(DisplaySettingActivity.this, R.string.msg_custom_ic_permission_request,
                                    Toast.LENGTH_SHORT).show();
                        }
                    });
        } else if (permissionRequester.hasPermissions(this)) {
            permissionRequester.dismiss();
            permissionRequester = null;
            return;
        }
        permissionRequester.request(this);
    }

    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                                     int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Forwards the system result to the pending requester and then drops it so it is not
        // reused.
        if (permissionRequester != null) {
            permissionRequester.onPermissionResult(this, requestCode, permissions, grantResults);
            permissionRequester = null;
        }
    }

    /**
     * 展示图标选择
     */
    private void showIconGrid() {
        // Shows the built-in icons in a grid backed by HomeIcons; a tap stores the position,
        // updates the preview, notifies the service and closes the dialog.
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.dialog_icon_grid);
        // set gridView
        GridView gridView = (GridView) dialog.findViewById(R.id.gridView);
        gridView.setAdapter(new HomeIcons(this));
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // set icon
                FloatingConfig.getInstance().setTouchIcon(position);
                // The position is used as an index into HomeIcons.icons here and in onCreate, so
                // the adapter's items must follow that array's order.
                iconImageView.setImageResource(HomeIcons.icons[position]);

                // service update
                notifyFloatingService();

                // dismiss
                dialog.dismiss();
            }

        });

        // show dialog
        dialog.show();
    }

    /**
     * 展示图标来源选择
     */
    private void showIconSourceDialog() {
        CharSequence[] items = {getResources().getString(R.string.common_tracker_image),
                getResources().getString(R.string.common_tracker_take_picture),
                getResources().getString(R.string.common_delete)};
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.str_choose_custom_icon);
        builder.setItems(items, new DialogInterface.OnClickListener() {

            @Override public void onClick(DialogInterface dialog, int which) {
                // The which values follow the items array: 0 gallery, 1 camera, 2 delete, so
                // reordering the strings means reordering these cases.
                switch (which) {
                    case 0:
                        pickImageFromGallery();
                        break;
                    case 1:
                        captureImage();
                        break;
                    case 2:
                        resetCustomIcon();
                        break;

                }
            }
        });
        builder.create().show();
    }

    /**
     * 从相册选取
     */
    private void pickImageFromGallery() {
        // ACTION_GET_CONTENT with an image type and CATEGORY_OPENABLE asks for a result URI that
        // can be opened as a stream; EXTRA_LOCAL_ONLY limits the picker to data already on the
        // device.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);
        intent.addCategory(Intent.CATEGORY_OPENABLE);

        String IMAGE_UNSPECIFIED = "image/*";

        intent.setType(IMAGE_UNSPECIFIED); // 查看类型
        intent.putExtra("set-as-contactphoto", true);

        // 仅选择本地图片
        intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
        startActivityForResult(intent, REQ_GET_CONTENT);

    }

    /**
     * 拍照
     */
    private void captureImage() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE, null);
        // The camera writes straight into the custom icon file, handed over through the app's
        // FileProvider. onActivityResult then reads that same path for REQ_CAPTURE.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", STApplication.getInstance().getCustomIconFile()));
        // Lets the camera app write through the FileProvider URI into the app's file.
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        startActivityForResult(intent, REQ_CAPTURE);
    }

    /**
     * 加载自定义图标
     */
    private void loadCustomIcon() {
        // Decoded at full size with no sampling; a missing or unreadable file gives null and the
        // default icon is shown.
        Bitmap bitmap = BitmapFactory.decodeFile(STApplication.getInstance().getCustomIconFile().getAbsolutePath());

        // default
        if (bitmap == null) {
            customIconImageView.setImageResource(R.drawable.st_touch_icon_0);
            customIconImageView.invalidate();
            return;
        }

        // Applies the round mask, and setCustomIcon also notifies the service.
        setCustomIcon(bitmap, true);
    }

    /**
     * 应用自定义图标
     */
    private void applyCustomIcon() {
        // Re-reads the cropped file with sampling, shrinks it to at most 600 px and overwrites the
        // file, then decodes the saved file again so the view shows exactly what is stored.
        Bitmap bitmap = decodeSampledBitmap(STApplication.getInstance().getCustomIconFile());
        if (bitmap == null) {
            // default
            customIconImageView.setImageResource(R.drawable.st_touch_icon_0);
            customIconImageView.invalidate();
        } else {
            bitmap = scaleToMaxSize(bitmap);
            // save
            saveBitmapToFile(bitmap);
            setCustomIcon(BitmapFactory.decodeFile(STApplication.getInstance().getCustomIconFile().getAbsolutePath()), true);
        }
    }

    /**
     * 通知FloatingService
     */
    private void notifyFloatingService() {
        // Settings changes that affect the floating view end here; the intent carries only a type
        // extra of 1005 and no setting values.
        Intent intent = new Intent(this, FloatingIntentService.class);
        intent.putExtra("type", 1005);
        startService(intent);
    }

    // ---------------------------------------- custom -----------------------------------------------

    public Bitmap createRoundIcon(Bitmap originBitmap, Context applicationContext, int resId) {
        // A null context or bitmap, or a resource id of zero or less, throws
        // IllegalArgumentException.
        if (applicationContext == null || originBitmap == null || resId <= 0) {
            throw new IllegalArgumentException("Context is " + applicationContext + " and Bitmap object is "
                    + originBitmap);
        }
        Canvas canvas = new Canvas();
        // Both sides are 127 dp, so the result is always square and the user image is stretched to
        // fit; at density 2.0 this is 254x254 px.
        int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 127, applicationContext
                .getResources().getDisplayMetrics());
        int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 127, applicationContext
                .getResources().getDisplayMetrics());
        Bitmap layoutBitmap = Bitmap.createBitmap(size, height, Bitmap.Config.ARGB_8888);
        canvas.setBitmap(layoutBitmap);

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setFilterBitmap(false);


        Bitmap userBitmap = Bitmap.createScaledBitmap(originBitmap, size, height, true);
        canvas.drawBitmap(userBitmap, 0, 0, null);
        // DST_IN keeps the user pixels already drawn only where the mask is opaque, scaled by its
        // alpha, so the mask's shape cuts out the icon.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));

        // 用资源图片作为遮罩裁剪用户图片
        Bitmap maskBitmap = BitmapFactory.decodeResource(applicationContext.getResources(), resId);
        Bitmap scaledMask = Bitmap.createScaledBitmap(maskBitmap, size, height, true);
        canvas.drawBitmap(scaledMask, 0, 0, paint);
        paint.setXfermode(null);
        // The three intermediate bitmaps are recycled after drawing; only layoutBitmap, holding
        // the composed result, is returned.
        maskBitmap.recycle();
        scaledMask.recycle();
        userBitmap.recycle();
        return layoutBitmap;
    }


    public void setCustomIcon(Bitmap bitmap, boolean hasRound) {
        // A null bitmap counts as no custom icon: the file is deleted and the default is shown.
        if (bitmap == null) {
            resetCustomIcon();
            return;
        }
        if (hasRound) {
            bitmap = createRoundIcon(bitmap, getApplicationContext(), R.drawable.dashboard_appbar_user);
        }
        // RippleDrawable needs Lollipop; on older versions the icon is shown without pressed
        // feedback.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            int[][] states = new int[][]{
                    new int[]{android.R.attr.state_pressed},
            };
            int[] colors = new int[]{
                    ContextCompat.getColor(this, R.color.baseui_list_ripple_color)
            };
            ColorStateList colorStateList = new ColorStateList(states, colors);
            // A single pressed state with the list ripple colour gives touch feedback over the
            // icon; no mask drawable is passed.
            RippleDrawable rippleDrawable = new RippleDrawable(colorStateList, toDrawable(bitmap), null);
            customIconImageView.setImageDrawable(rippleDrawable);
        } else {
            customIconImageView.setImageDrawable(toDrawable(bitmap));
        }
        // Clears any tint so the photo shows in its own colours.
        customIconImageView.setColorFilter(null);
        customIconImageView.invalidate();

        // notify
        notifyFloatingService();
    }

    /**
     * Also reached from setCustomIcon with a null bitmap and from the delete item in the source
     * dialog; it removes the file, shows the default and notifies the service.
     */
    public void resetCustomIcon() {
        // delete photo file
        STApplication.getInstance().deleteCustomIconFile();
        // default
        customIconImageView.setImageResource(R.drawable.st_touch_icon_0);
        customIconImageView.invalidate();

        // notify
        notifyFloatingService();
    }

    // ----------------------------------------- ad --------------------------------------------------
    AdView adView;

    @Override protected void onDestroy() {
        // A requester still pending at teardown is dismissed before the activity goes away.
        if (permissionRequester != null) {
            permissionRequester.dismiss();
        }

        // Destroys the banner AdView before super.onDestroy to release it.
        adView.destroy();

        super.onDestroy();
    }
}
