/*
 * Saves a captured screen bitmap as a PNG in the screenshots folder on a worker thread, then posts
 * a notification that opens or shares it. The constructor runs on the calling thread: it fixes the
 * file name and path, draws a dimmed preview and a centre-cropped thumbnail from the bitmap,
 * prepares the notification builders and cancels any notification already shown under the same id.
 * saveImage, run from doInBackground, writes the file and its media-store row and records the
 * outcome and uri in the shared holder. showResult, run from onPostExecute on the main thread,
 * reads that holder to show either a toast or the finished notification, then runs the holder's
 * callback.
 */
package com.norvevio.smarttouch.controller.screenshot;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Process;
import android.provider.MediaStore;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import com.norvevio.smarttouch.AppDirs;
import com.norvevio.smarttouch.R;
import com.norvevio.smarttouch.log.Logger;
import com.norvevio.smarttouch.util.FileUtils;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Width and height are copied from the bitmap up front because saveImage recycles it before
 * showResult runs.
 */
class ScreenshotSaveTask extends AsyncTask<ScreenshotHolder, Void, ScreenshotHolder>  {

	/**
	 * Capture time, reused in saveImage as DATE_TAKEN in milliseconds and, divided by 1000, as
	 * DATE_ADDED and DATE_MODIFIED in seconds.
	 */
	private final long startTimeMillis;
	private final String fileName;
	private final File directory;
	/**
	 * Before API 29 the PNG is written to this path and it is stored as the row's DATA column; on
	 * every level it is handed to the media scanner.
	 */
	private final String filePath;

	private final int notificationId;
	private final NotificationManager notificationManager;
	private final NotificationCompat.Builder builder;
	private final NotificationCompat.BigPictureStyle bigPictureStyle;
	/**
	 * Builds the reduced notification shown in place of the full one when that is hidden, such as
	 * on a secure lock screen.
	 */
	private final NotificationCompat.Builder publicVersionBuilder;
	private final int width;
	private final int height;
	/**
	 * Used by showResult for the intents and by saveImage for the media scan; other calls use
	 * holder.context, which ScreenshotSupport sets to the same Context.
	 */
	Context context;
	
	ScreenshotSaveTask(Context context, ScreenshotHolder holder, NotificationManager nm, int notificationId) {
		
		this.context = context;
		
		this.startTimeMillis = System.currentTimeMillis();
		this.fileName = FileUtils.buildImagePath(holder.label);
		this.directory = new File(FileUtils.getScreenshotsPath());
		File file = new File(directory, fileName);
		this.filePath = file.getAbsolutePath();
		this.width = holder.bitmap.getWidth();
		this.height = holder.bitmap.getHeight();

		// ScreenshotSupport fills previewWidth with the screen width, previewHeight with
		// 256 dp and iconSize with the notification large-icon height.
		final int previewWidth = holder.previewWidth;
		final int previewHeight = holder.previewHeight;
		final int iconSize = holder.iconSize;

		Canvas canvas = new Canvas();
		Paint paint = new Paint();
		ColorMatrix matrix = new ColorMatrix();
		// One paint serves both drawings below: saturation 0.25 keeps a quarter of the colour and
		// alpha 128 draws the image at about half opacity.
		matrix.setSaturation(0.25f);
		paint.setAlpha(128);
		paint.setColorFilter(new ColorMatrixColorFilter(matrix));
		Matrix transform = new Matrix();
		Bitmap picture = Bitmap.createBitmap(previewWidth,  previewHeight, holder.bitmap.getConfig());
		// Centres the full-size bitmap with integer division; a 1080x2340 capture in a 1080x768
		// preview is shifted by (0, -786), so only the middle band shows.
		transform.setTranslate((previewWidth - width) / 2, (previewHeight - height) / 2);
		canvas.setBitmap(picture);
		canvas.drawBitmap(holder.bitmap, transform, paint);
		// Semi-transparent black overlay
		int color = 0x4C000000;
		canvas.drawColor(color);
		// Detaching the bitmap lets the same canvas be reused for the thumbnail.
		canvas.setBitmap(null);

		// Scaling by the shorter side makes the image cover the square and the offset crops the
		// longer side; iconSize 192 on 1080x2340 gives scale about 0.178, a 192x416 image shifted
		// up by 112.
		float scale = ((float)iconSize) / Math.min(width, height);			
		Bitmap thumbnail = Bitmap.createBitmap(iconSize, iconSize, holder.bitmap.getConfig());
		transform.setScale(scale, scale);
		transform.postTranslate((iconSize - (scale * width)) / 2, (iconSize - (scale * height)) / 2);
		canvas.setBitmap(thumbnail);
		canvas.drawBitmap(holder.bitmap, transform, paint);
		canvas.drawColor(color);
		canvas.setBitmap(null);

		this.notificationId = notificationId;
		this.notificationManager = nm;
		final long when = System.currentTimeMillis();
		
		
		// From API 26 a notification needs a channel; this is the recording notification's one.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Creating a channel whose id already exists does not add a second one, so this can
			// run on every capture.
			nm.createNotificationChannel(new NotificationChannel("ST_CHANEL_ID_01", "ST_CHANEL_NAME", NotificationManager.IMPORTANCE_MIN));
		}
		builder = new NotificationCompat.Builder(context, "ST_CHANEL_ID_01").setSmallIcon(R.drawable.notification_icon_st).setWhen(when);
		bigPictureStyle = new NotificationCompat.BigPictureStyle().bigPicture(picture);
		builder.setStyle(bigPictureStyle);

		publicVersionBuilder = new NotificationCompat.Builder(context, "ST_CHANEL_ID_01").setSmallIcon(R.drawable.notification_icon_st).setCategory(Notification.CATEGORY_PROGRESS).setWhen(when);
		// The public version now has only icon, category and time; showResult adds its text and
		// builds it again.
		builder.setPublicVersion(publicVersionBuilder.build());
		Notification n = builder.build();
		n.flags |= Notification.FLAG_NO_CLEAR;
		// Removes a notification still shown under this id from an earlier capture; nothing is
		// posted under it until showResult.
		this.notificationManager.cancel(this.notificationId);

		builder.setLargeIcon(thumbnail);
		// With bigLargeIcon cleared, the expanded notification shows only the preview picture, not
		// the thumbnail as well.
		bigPictureStyle.bigLargeIcon((Bitmap)null);
	}

	protected ScreenshotHolder saveImage(ScreenshotHolder... params) {
		// Exactly one holder is handled; any other count returns null without saving.
		if (params.length != 1)
			return null;
		// AsyncTask workers run at background priority; raising it lets the save finish sooner.
		Process.setThreadPriority(Process.THREAD_PRIORITY_FOREGROUND);
		final Context context = params[0].context;
		Bitmap bitmap = params[0].bitmap;
		FileOutputStream out = null;

		try {
			directory.mkdirs();
			long dateSeconds = startTimeMillis / 1000;
			/*
			 *  First we create file. If fail to it, notification set
			 */
			File file = new File(filePath);
			ContentResolver resolver = context.getContentResolver();
			Uri uri = null;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				// From API 29 an app may not give a media row its file path: the row comes first,
				// in the same folder, and the picture is written through it.
				ContentValues row = new ContentValues();
				row.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
				row.put(MediaStore.MediaColumns.MIME_TYPE, "image/png");
				row.put(MediaStore.MediaColumns.RELATIVE_PATH, AppDirs.SCREENSHOTS_DIR);
				uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
				// If the resolver's stream is not a FileOutputStream, the ClassCastException lands
				// in the catch below and the save is marked failed.
				out = (FileOutputStream) resolver.openOutputStream(uri);
			} else {
				out = new FileOutputStream(filePath);
			}

			// A null bitmap or a failed compress both take the failure branch; PNG is lossless, so
			// quality 100 does not change the output.
			if(bitmap == null || ! bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) {
				Logger.error("SaveImageInBackgroundTask : Fail to create capture image file (" + filePath + ")");
				// result is the flag read by showResult: 1 is failure, 0 is success.
				params[0].result = 1;
				/* No screen capture in sdcard
				 * Delete File
				 */
				if( file.exists() ) { file.delete();    }
			} else {
				out.flush();
				// sync forces the bytes to storage before the media row announces the file and its
				// size.
				out.getFD().sync();
				ContentValues values = new ContentValues();

				// DATA is set only before API 29, when no row exists yet; from 29 the row inserted
				// above already locates the file.
				if (uri == null) values.put(MediaStore.Video.Media.DATA, filePath);
				values.put(MediaStore.Video.Media.TITLE, fileName);
				values.put(MediaStore.Video.Media.DISPLAY_NAME, fileName);
				values.put(MediaStore.Video.Media.DATE_TAKEN, startTimeMillis);
				values.put(MediaStore.Video.Media.DATE_ADDED, dateSeconds);
				values.put(MediaStore.Video.Media.DATE_MODIFIED, dateSeconds);
				values.put(MediaStore.Video.VideoColumns.MIME_TYPE, "image/png");
				values.put(MediaStore.Video.Media.WIDTH, width);
				values.put(MediaStore.Video.Media.HEIGHT, height);
				values.put(MediaStore.Video.Media.SIZE,  out.getChannel().size());
				// Before 29 the row is inserted now with all values; from 29 the existing row is
				// updated with them.
				if (uri == null) {
					uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
				} else {
					resolver.update(uri, values, null, null);
				}

				// A null uri from insert counts as failure even though the file was written.
				if (uri == null){
					Logger.error("uri is null");
					params[0].result = 1;
				} else {
					params[0].uri = uri;
					// The holder drops its reference; the local one is recycled below, so
					// afterwards the holder carries only the uri.
					params[0].bitmap = null;
					params[0].result = 0;
					try {
						MediaScannerConnection.scanFile(this.context, new String[] {filePath}, null, null);
					} catch(Exception e){
						e.printStackTrace();
					}
				}
			}
		}  catch (Exception e) {
			Logger.error("IOException-UnsupportedOperationException may be thrown if external storage is not");
			// Any exception, such as a failed insert, stream or cast, ends here with the capture
			// cleared and the result marked failed.
			params[0].clearCapture();
			params[0].result = 1;
		} finally {
			if (out != null) try {
				out.close();
			} catch (Exception e) { Logger.error("IOException"); }
		}
		// Recycle the bitmap data
		try{
			// Recycling happens whatever the outcome, so any reference to this bitmap left
			// elsewhere is unusable once the task has run.
			if (bitmap != null && ! bitmap.isRecycled()){
				bitmap.recycle();
			}
		} catch (Exception e){
			e.printStackTrace();
		}
		return params[0];
	}

	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	protected void showResult(ScreenshotHolder holder) {
		Resources resources = holder.context.getResources();
		// On failure a toast appears and the callback ends the capture; the holder is not
		// released.
		if (holder.result == 1) {
			/*
			 * Capture Failure.
			 */
			Toast.makeText( holder.context,  resources.getString(R.string.ST_POP_UNABLE_TO_CAPTURE_THE_SCREEN_DELETE_SOME_FILES_AND_TRY_AGAIN ),
					Toast.LENGTH_LONG ).show();
			holder.callback.run();
			return;
		}
		// The sanitized label is formatted into the body text as the album the user is told to
		// check.
		String addedDir = FileUtils.sanitizeFileName(holder.label);
		
		Intent launcherIntent = new Intent(context, GalleryFolderCallWrapperActivity.class);
		launcherIntent.putExtra("imageUri", holder.uri.toString());

		final long when = System.currentTimeMillis();
		
		// Both PendingIntents use request code 0 and the same intent; FLAG_CANCEL_CURRENT drops
		// one left from an earlier capture so the new imageUri extra is used, and the public
		// version's request then gets that same PendingIntent back.
		builder.setContentTitle(resources.getString(R.string.ST_SCREEN_CAPTURED))
		.setContentText(String.format(resources.getString(R.string.ST_BODY_CHECK_PS_ALBUM_IN_GALLERY), addedDir))
		.setContentIntent(PendingIntent.getActivity(holder.context, 0, launcherIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE))
		.setWhen(when)
		.setAutoCancel(true);
		publicVersionBuilder
		.setContentTitle(resources.getString(R.string.ST_SCREEN_CAPTURED))
		.setContentText(String.format(resources.getString(R.string.ST_BODY_CHECK_PS_ALBUM_IN_GALLERY), addedDir))
		.setContentIntent(PendingIntent.getActivity(holder.context, 0, launcherIntent, PendingIntent.FLAG_IMMUTABLE))
		.setWhen(when)
		.setAutoCancel(true);
		builder.setPublicVersion(publicVersionBuilder.build());
		// On the success path saveImage has set uri, so the share action is added to each
		// notification posted here.
		if (holder.uri != null) {
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.putExtra(Intent.EXTRA_STREAM, holder.uri);
			shareIntent.setType("image/png");
			// FLAG_UPDATE_CURRENT puts this capture's uri into a matching share PendingIntent left
			// from an earlier capture.
			PendingIntent chooserIntent = PendingIntent.getActivity(
					context,
					0,
					Intent.createChooser(shareIntent, resources.getString(R.string.action_share)),
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
			builder.addAction(android.R.drawable.ic_menu_share,	resources.getString(R.string.action_share),	chooserIntent);
		}
		Notification n = builder.build();
		// Clearing FLAG_NO_CLEAR lets the user swipe the notification away; auto-cancel also
		// removes it when tapped.
		n.flags &= ~Notification.FLAG_NO_CLEAR;		
		notificationManager.notify(notificationId, n);
		// The callback runs after the notification is posted and before the capture and context
		// are released; the holder is not used after this point.
		holder.callback.run();
		holder.clearCapture();
		holder.releaseContext();
	}

	@Override
	protected ScreenshotHolder doInBackground(ScreenshotHolder... params) {
		// Runs on the worker thread; onPostExecute receives its return value on the main thread.
		return saveImage(params);
	}
	@Override
	protected void onPostExecute(ScreenshotHolder param) { showResult(param); }
}
