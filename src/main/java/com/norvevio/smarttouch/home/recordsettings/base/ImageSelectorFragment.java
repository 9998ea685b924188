/*
 * Lets the user pick a gallery picture or take a camera photo, has an external activity crop it to
 * a set size, and records the cropped file in imagePath and hasImage. configure must run first: it
 * sets the target ImageView, the output size and aspect, and which crop file is used. Picking and
 * capturing return to onActivityResult under codes 1 and 2, and both lead to a crop started with
 * code 8. Work files live in the external cache directory, with camera_temp.jpg shared by capture,
 * copy and scaling.
 */
package com.norvevio.smarttouch.home.recordsettings.base;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.norvevio.smarttouch.constants.RecordSettings;
import com.norvevio.smarttouch.util.DiskCache;
import com.norvevio.smarttouch.util.ImageLoader;
import com.norvevio.smarttouch.util.PrefsUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.List;

public class ImageSelectorFragment extends BaseFragment {

	public static class ImageException extends Exception {
		public ImageException(String detailMessage) {
			super(detailMessage);
		}
	}

	// -- Interfaces ----------------------------
	public interface ImageSelectedListener {
	}

	// -- Ivars -----------------------
	protected ImageLoader imageLoader;
	protected boolean hasImage;
	protected String imagePath;

	private DiskCache cacheFileManager;
	private int maxSize = 600;
	private boolean circleCrop;
	/**
	 * Chooses the crop output file through getTempFileName: 11 gives crop_temp.jpg, 12 gives
	 * crop_bg_temp.jpg.
	 */
	private int tempType;
	private ImageView imageView;
	private int outputX;
	private int outputY;
	private int aspectX;
	private int aspectY;
	private int requestCode = 1;
	private ImageSelectedListener listener;

	// -- Methods -------------------------------------------------------

	public void configure(ImageView imageView, int width, int height, int aspectRatioX, int aspectRatioY, int circleCrop, boolean hasImage, ImageSelectedListener callback) {
		this.imageView = imageView;
		this.listener = callback;
		// Any positive circleCrop turns circle cropping on, which also changes how saveProfileIcon
		// loads; zero or negative picks the background crop file.
		if(circleCrop > 0) {
			this.circleCrop = true;
			this.tempType = 11;
		}
		else {
			this.circleCrop = false;
			this.tempType = 12;
		}
		this.hasImage = hasImage;
		this.outputX = width;
		this.outputY = height;
		this.aspectX = aspectRatioX;
		this.aspectY = aspectRatioY;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Retaining the instance keeps the configured fields when the activity is re-created;
		// imagePath is reset to empty on every view creation.
		setRetainInstance(true);

		this.imageLoader = ImageLoader.getInstance(getActivity());
		this.cacheFileManager = DiskCache.getInstance(getActivity());
		this.imagePath = "";

		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Uri fileUri;
		File file;

		// Only the requestCode parameter picks the branch; any other code goes straight to super.
		switch (requestCode) {
			case 1:
				if(data != null) {
					fileUri = data.getData();
					try {
						// The single crop package is tried first; when it is absent
						// startCropActivity throws, and the catch retries with any crop activity
						// through startCrop.
						startCropActivity(fileUri, this.outputX, this.outputY, this.aspectX, this.aspectY);
					}
					catch (Exception e) {
						e.printStackTrace();
						startCrop(fileUri, this.outputX, this.outputY, this.aspectX, this.aspectY);
					}
				}
				break;
			case 2:
				// The camera wrote to camera_temp.jpg, and processPickedFile rewrites it upright.
				// If decoding fails, the unrotated capture stays and is still cropped.
				file = getTempFile(false, 10);
				processPickedFile(file);
				file = getTempFile(false, 10);
				if(file != null && file.exists()) {
					fileUri = Uri.fromFile(file);
					try {
						startCropActivity(fileUri, this.outputX, this.outputY, this.aspectX, this.aspectY);
					}
					catch (Exception e) {
						e.printStackTrace();
						startCrop(fileUri, this.outputX, this.outputY, this.aspectX, this.aspectY);
					}
				}
				break;
			case 8:
				// The crop was told to write this file, which was deleted before it started. So
				// the file's existence, not resultCode, decides hasImage: a crop that writes
				// nothing leaves hasImage false.
				file = getTempFile(false, tempType);

				this.imagePath = file.getAbsolutePath();
				if(PrefsUtils.fileExists(imagePath)) {
					this.hasImage = true;
				}
				else {
					this.hasImage = false;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	private void startCrop(Uri fileUri, int targetWidth, int targetHeight, int aspectRatioX, int aspectRatioY) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(shareUri(fileUri), "image/*");
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

		List<ResolveInfo> cropToolLists = getActivity().getPackageManager().queryIntentActivities(intent, 0);
		// With no crop activity at all, the picture is only downscaled and shown, and imagePath
		// ends up at camera_temp.jpg instead of a crop file.
		if(cropToolLists.size() == 0) {
			// No crop activity available: load the image directly
			loadImageFromUri(fileUri);
			return;
		}

		intent.putExtra("outputX", targetWidth);
		intent.putExtra("outputY", targetHeight);
		intent.putExtra("aspectX", aspectRatioX);
		intent.putExtra("aspectY", aspectRatioY);
		intent.putExtra("scale", true);
		// Deleting the output first stops a leftover crop from passing for a new one in
		// onActivityResult.
		intent.putExtra("output", Uri.fromFile(getTempFile(true, tempType)));
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		requestCode = 8;
		startActivityForResult(intent, requestCode);
	}
	private void loadImageFromUri(Uri fileUri) {
		File file = null;
		Bitmap bitmap;

		if("file".equals(fileUri.getScheme())) {
			file = new File(URI.create(fileUri.toString()));
		}
		else {
			// A gallery pick is a content uri: the picture is copied into the camera file first.
			file = getTempFile(true, 10);
			try(InputStream in = getActivity().getContentResolver().openInputStream(fileUri); OutputStream out = new FileOutputStream(file)) {
				byte[] buffer = new byte[8192];
				// read returns -1 at end of stream, which ends the loop; a failed open or copy is
				// only logged, and the decode that follows may find no picture.
				for(int n; (n = in.read(buffer)) > 0; )
					out.write(buffer, 0, n);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		bitmap = decodeSampledBitmap(file);
		// A file with no picture in it leaves the chosen image as it was.
		if(bitmap == null)
			return;
		bitmap = scaleToMaxSize(bitmap);

		// saveAsPng writes camera_temp.jpg, which then stands for the crop result.
		saveAsPng(bitmap);

		file = getTempFile(false, 10);
		bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
		this.imageView.setImageBitmap(bitmap);
		this.imagePath = file.getAbsolutePath();
		this.hasImage = true;
	}
	private Bitmap decodeSampledBitmap(File file) {
		int sampleSize = 1;
		int w;
		BitmapFactory.Options options = new BitmapFactory.Options();

		// Read only the bounds first to pick a sample size
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getAbsolutePath(), options);

		// Example: a 2000×1500 picture gives w = 2000 and sampleSize 2000 / 600 = 3 by integer
		// division; any picture up to 600 keeps sampleSize 1.
		w = Math.max(options.outWidth, options.outHeight);
		if(w > maxSize)
			sampleSize = w / maxSize;

		options.inJustDecodeBounds = false;
		options.inSampleSize = sampleSize;
		options.inPurgeable = true;
		options.inDither = false;

		return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
	}
	private Bitmap scaleToMaxSize(Bitmap bitmap) {
		int bitmapWidth = bitmap.getWidth();
		int bitmapHeight = bitmap.getHeight();
		// The longer side is capped at maxSize, and a square image takes the height branch.
		// Example: 1200×900 becomes 600×450, while 500×400 is returned unchanged.
		if(bitmapWidth > bitmapHeight) {
			if(bitmapWidth > maxSize) {
				bitmap = scaleToWidth(bitmap, maxSize);
			}
		}
		else {
			if(bitmapHeight > maxSize) {
				bitmap = scaleToHeight(bitmap, maxSize);
			}
		}
		return bitmap;
	}
	private Bitmap scaleToWidth(Bitmap bitmap, int width) {
		if(bitmap == null)
			return null;
		int x = bitmap.getWidth();
		int y = bitmap.getHeight();
		float ratio = (1f * width) / x;
		int toNewHeight = (int) (1f * y * ratio);
		int toNewWidth = (int) (1f * x * ratio);
		return Bitmap.createScaledBitmap(bitmap, toNewWidth, toNewHeight, true);
	}
	private Bitmap scaleToHeight(Bitmap bitmap, int height) {
		if(bitmap == null)
			return null;
		int x = bitmap.getWidth();
		int y = bitmap.getHeight();
		// One float ratio scales both sides and the casts truncate: 1001×1000 to height 600 gives
		// ratio 0.6, so 600.6 becomes width 600 and the height stays 600.
		float ratio = (1f * height) / y;
		int toNewHeight = (int) (1f * y * ratio);
		int toNewWidth = (int) (1f * x * ratio);
		return Bitmap.createScaledBitmap(bitmap, toNewWidth, toNewHeight, true);
	}
	private void saveAsPng(Bitmap bitmap) {
		FileOutputStream fos;
		File file;

		// Deletes and recreates camera_temp.jpg; the bytes are PNG despite the .jpg name, and the
		// quality value has no effect for PNG.
		file = getTempFile(true, 10);

		try {
			// -- Save to file
			fos = new FileOutputStream(file, false);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
			fos.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	private File getTempFile(boolean deleteIfExists, int type) {
		File parent;
		File file = null;

		parent = PrefsUtils.getExternalCacheDirectory(getActivity().getApplicationContext());
		// The path depends only on type, so callers share one fixed file per type and each write
		// replaces the last.
		file = new File(parent.getAbsolutePath(), getTempFileName(type));

		if(deleteIfExists && file != null && file.exists()) {
			try {
				file.delete();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return file;
	}
	private String getTempFileName(int type) {
		String tempFileName = "crop_temp.jpg";
		switch (type) {
			case 12:
				tempFileName = "crop_bg_temp.jpg";
				break;
			case 10:
				tempFileName = "camera_temp.jpg";
				break;
			default:
				break;
		}
		return tempFileName;
	}
	private void startCropActivity(Uri fileUri, int targetWidth, int targetHeight, int aspectRatioX, int aspectRatioY) throws Exception {
		// Restricted to one gallery package; unlike startCrop, it sends the sizes as long extras
		// and adds set-as-contactphoto.
		String cropToolName = "com.sec.android.gallery3d";
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setPackage(cropToolName);
		intent.setDataAndType(shareUri(fileUri), "image/*");
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

		List<ResolveInfo> cropToolLists = getActivity().getPackageManager().queryIntentActivities(intent, 0);
		if(cropToolLists.size() == 0)
			throw new Exception("cropToolLists is empty!");

		intent.putExtra("outputX", (long) targetWidth);
		intent.putExtra("outputY", (long) targetHeight);
		intent.putExtra("aspectX", aspectRatioX);
		intent.putExtra("aspectY", aspectRatioY);
		intent.putExtra("scale", true);
		intent.putExtra("set-as-contactphoto", true);
		intent.putExtra("output", Uri.fromFile(getTempFile(true, this.tempType)));
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		requestCode = 8;
		startActivityForResult(intent, requestCode);
	}

	/**
	 * From API 24 a file uri may not leave the app: another app gets the file through the file
	 * provider. Other uris are given as they are.
	 */
	private Uri shareUri(Uri fileUri) {
		if(!"file".equals(fileUri.getScheme()))
			return fileUri;
		// The authority is the package name plus .fileprovider and must match a FileProvider the
		// app declares, or getUriForFile throws.
		return FileProvider.getUriForFile(getActivity(), getActivity().getPackageName() + ".fileprovider", new File(fileUri.getPath()));
	}

	protected void saveProfileIcon(String path) {
		Bitmap bitmap = null;
		File file = null;
		FileOutputStream out = null;

		// The circle flag and size id follow the configure choice; the result is written as
		// full-quality JPEG to icon_profile.jpg in the disk cache.
		if(this.circleCrop) {
			// 23 and 33 are ImageLoader size ids, 105 dp and 204 dp.
			bitmap = imageLoader.loadBitmap(path, 23, true);
		}
		else {
			bitmap = imageLoader.loadBitmap(path, 33, false);
		}

		if(bitmap != null) {
			file = cacheFileManager.getCacheFile("icon_profile.jpg");

			try {
				out = new FileOutputStream(file);
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);

				// The settings change only when the file opened and a bitmap was loaded, and they
				// are written before finally closes the stream.
				RecordSettings.setProfileImage(getActivity().getApplicationContext(), file.getAbsolutePath());
				RecordSettings.setProfileImageEnabled(getActivity().getApplicationContext(), true);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			finally {
				if(out != null) {
					try {
						out.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	// -- Methods (PUBLIC) -------------------------------------------------------

	public void pickImageFromGallery() {
		Intent intent;

		requestCode = 1;

		intent = new Intent(Intent.ACTION_PICK);
		intent.setType("vnd.android.cursor.dir/image");
		startActivityForResult(intent, requestCode);
	}
	public void captureImageFromCamera() {
		Intent intent;

		requestCode = 2;

		intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// camera_temp.jpg is deleted first, then handed to the camera as a shared uri to write
		// into; case 2 reads it back from that path.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, shareUri(Uri.fromFile(getTempFile(true, 10))));
		intent.putExtra("return-data", true);
		startActivityForResult(intent, requestCode);
	}


	private void processPickedFile(File file) {
		// Order matters: the bitmap and the EXIF tag are read from the capture before saveAsPng
		// deletes and rewrites that same file. The PNG rewrite carries no orientation tag, so the
		// saved pixels alone are upright.
		Bitmap bitmap = decodeSampledBitmap(file);
		try {
			ExifInterface ei = new ExifInterface(file.getAbsolutePath());
			int orientation = ei.getAttributeInt(
					ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL
			);
			bitmap = rotateBitmap(bitmap, getExifRotation(orientation));

			saveAsPng(bitmap);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ImageException e) {
			e.printStackTrace();
		}
		finally {
			if(bitmap != null)
				bitmap.recycle();
		}
	}
	private int getExifRotation(int exifOrientation) {
		// Only the three pure rotations map to degrees; normal, flipped, transposed and unknown
		// orientations give 0.
		if(exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) {
			return 90;
		}
		else if(exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) {
			return 180;
		}
		else if(exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) {
			return 270;
		}
		else {
			return 0;
		}
	}
	private Bitmap rotateBitmap(Bitmap bitmap, int rotation) throws ImageException{
		if(bitmap == null) {
			throw new ImageException("bitmap is null");
		}
		if(rotation == 0) {
			return bitmap;
		}
		Bitmap rotatedBitmap = null;
		Matrix matrix = new Matrix();
		// Rotation is about the centre, and createBitmap sizes the result to the rotated bounds,
		// so 90 or 270 swaps width and height.
		matrix.setRotate(rotation, (float)bitmap.getWidth() / 2, (float)bitmap.getHeight() / 2);
		try {
			rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
			if(bitmap != rotatedBitmap) {
				bitmap.recycle();
				bitmap = rotatedBitmap;
			}
		}
		catch (OutOfMemoryError e) {

		}
		// After an OutOfMemoryError, bitmap still holds the unrotated input, and that is returned.
		if(bitmap == null) {
			throw new ImageException("bitmap is null");
		}
		else {
			return bitmap;
		}
	}
}
