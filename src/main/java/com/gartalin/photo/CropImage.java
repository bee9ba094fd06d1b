/*
 * Shows the intent's image in a GLCropView, applying the aspect and spotlight extras. On confirm
 * it copies the crop and border rects under the render lock. A worker thread then decodes the full
 * image, maps the crop onto it, and performs the requested output. The result is set and the
 * activity finished on the UI thread. mSaving lets only the first confirm start a save.
 */
package com.gartalin.photo;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;

import com.gartalin.data.DataManager;
import com.gartalin.data.MediaItem;
import com.gartalin.data.Path;
import com.gartalin.opengl.GLMainView;
import com.gartalin.photo.photoeditor.SaveCopyTask;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Crops the image of the intent's data (a gallery item or any image URI) on a GLCropView.
 * Extras: aspectX / aspectY (a fixed ratio), spotlightX / spotlightY, outputX / outputY (the
 * size of the result), and what to do with the crop: set-as-wallpaper, output (a URI to write a
 * JPEG to), return-data (the bitmap as extra "data" of the result). With none of these three the
 * crop is saved as a new photo beside the source.
 */
public class CropImage extends Activity {

	private GLMainView mGlMainView;
	private GLCropView mCropView;
	private Uri mUri;
	private MediaItem mItem;
	/**
	 * Set once per save and never cleared, since the save always ends by finishing the activity.
	 */
	private boolean mSaving;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// GLCropView hides the progress indicator once the image is on screen.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.main);
		mGlMainView = (GLMainView) findViewById(R.id.glmainview);

		mUri = getIntent().getData();
		// Without a data URI there is nothing to crop.
		if (mUri == null) {
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		// A photo of the gallery is shown turned by its rotation; any other URI as it is.
		DataManager dataManager = new DataManager(this);
		Path path = dataManager.findPathByUri(mUri);
		if (path != null) {
			mItem = (MediaItem) dataManager.getMediaObject(path);
		}
		// The last argument is true exactly when the URI did not resolve to a gallery item.
		mCropView = new GLCropView(mGlMainView, mUri, mItem, mItem == null);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			int aspectX = extras.getInt("aspectX");
			int aspectY = extras.getInt("aspectY");
			// A missing extra reads as 0, so a fixed ratio needs both to be positive. For example,
			// 16 and 9 give about 1.78.
			if (aspectX > 0 && aspectY > 0) {
				mCropView.setAspectRatio((float) aspectX / aspectY);
			}
			// Missing spotlight extras are passed as 0.
			mCropView.setSpotlightRatio(extras.getFloat("spotlightX"),
					extras.getFloat("spotlightY"));
		}
		mGlMainView.glRootView().addView(mCropView);
		mCropView.createSubViews();
		setProgressBarIndeterminateVisibility(true);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.crop_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_crop_sure:
			onCropSure();
			return true;
		case R.id.action_crop_cancel:
			setResult(RESULT_CANCELED);
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private void onCropSure() {
		if (mSaving) {
			return;
		}
		mSaving = true;
		final RectF crop;
		final RectF border;
		// Both rects are changed by touches and by the GL thread's layout.
		mGlMainView.lockRenderThread();
		try {
			crop = new RectF(mCropView.getCropRect());
			border = new RectF(mCropView.getBorderRect());
		} finally {
			mGlMainView.unlockRenderThread();
		}
		setProgressBarIndeterminateVisibility(true);
		new Thread("CropImage") {
			@Override
			public void run() {
				// Decoding and writing run off the UI thread. setResult and finish are posted back
				// to it.
				final Intent result = save(crop(crop, border));
				mGlMainView.postUIThreadRunnable(new Runnable() {
					@Override
					public void run() {
						setResult(result != null ? RESULT_OK : RESULT_CANCELED, result);
						finish();
					}
				}, 0);
			}
		}.start();
	}

	/**
	 * The part of the full image under crop, where border is the whole image on screen, scaled
	 * to outputX x outputY when both are given. Null when the image cannot be read.
	 */
	private Bitmap crop(RectF crop, RectF border) {
		Bitmap image;
		try {
			InputStream in = getContentResolver().openInputStream(mUri);
			if (in == null) {
				return null;
			}
			try {
				image = BitmapFactory.decodeStream(in);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			return null;
		}
		// The border width and height are divisors below, so a zero-size border ends here.
		if (image == null || border.width() <= 0 || border.height() <= 0) {
			return null;
		}
		// The decoded pixels are turned by the item's rotation so they match the turned image the
		// border rect was measured on.
		if (mItem != null && mItem.getRotation() % 360 != 0) {
			Matrix matrix = new Matrix();
			matrix.postRotate(mItem.getRotation());
			image = Bitmap.createBitmap(image, 0, 0, image.getWidth(), image.getHeight(),
					matrix, true);
		}
		// Maps screen pixels to image pixels. Example: a 2000x1500 image in a 400x300 border at
		// (100, 50) has scale 5, so a crop from (150, 100) to (350, 250) becomes x 250, y 250, w
		// 1000, h 750.
		float scaleX = image.getWidth() / border.width();
		float scaleY = image.getHeight() / border.height();
		int x = Math.max(0, Math.round((crop.left - border.left) * scaleX));
		int y = Math.max(0, Math.round((crop.top - border.top) * scaleY));
		// Taking the minimum keeps the region inside the bitmap when the crop reaches past the
		// border.
		int w = Math.min(image.getWidth() - x, Math.round(crop.width() * scaleX));
		int h = Math.min(image.getHeight() - y, Math.round(crop.height() * scaleY));
		if (w <= 0 || h <= 0) {
			return null;
		}
		Bitmap bitmap = Bitmap.createBitmap(image, x, y, w, h);
		Bundle extras = getIntent().getExtras();
		// Both must be positive. The crop is then stretched to exactly that size, whatever its own
		// ratio.
		if (extras != null && extras.getInt("outputX") > 0 && extras.getInt("outputY") > 0) {
			bitmap = Bitmap.createScaledBitmap(bitmap, extras.getInt("outputX"),
					extras.getInt("outputY"), true);
		}
		return bitmap;
	}

	/**
	 * Does with bitmap what the extras ask. Returns the result intent, or null on failure.
	 */
	private Intent save(Bitmap bitmap) {
		if (bitmap == null) {
			return null;
		}
		Intent result = new Intent();
		Bundle extras = getIntent().getExtras();
		// Because && binds tighter than ||, a copy is saved when there are no extras or when none
		// of the three outputs is asked for.
		if (extras == null || !extras.getBoolean("set-as-wallpaper") && !extras.getBoolean("return-data")
				&& extras.getParcelable(MediaStore.EXTRA_OUTPUT) == null) {
			return saveCopy(bitmap);
		}
		try {
			// The outputs are independent, so one crop can set the wallpaper, be written to a URI
			// and be returned all at once.
			if (extras.getBoolean("set-as-wallpaper")) {
				WallpaperManager.getInstance(this).setBitmap(bitmap);
			}
			Uri output = extras.getParcelable(MediaStore.EXTRA_OUTPUT);
			if (output != null) {
				OutputStream out = getContentResolver().openOutputStream(output);
				if (out == null) {
					return null;
				}
				try {
					// JPEG at quality 90.
					bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
				} finally {
					out.close();
				}
				result.setData(output);
			}
		} catch (IOException e) {
			// Any failure, including the wallpaper, gives null and so RESULT_CANCELED.
			return null;
		}
		if (extras.getBoolean("return-data")) {
			result.putExtra("data", bitmap);
		}
		return result;
	}

	/**
	 * Nobody asked for the crop, so it is kept as a new JPEG beside the source photo (name_crop.jpg,
	 * or name_crop2, 3, ... when taken) and that folder is rescanned. Returns the result intent with
	 * the new file's Uri, or null when the source is no file or the write fails.
	 */
	private Intent saveCopy(Bitmap bitmap) {
		// The file comes from the gallery item, or else from a file: URI. Any other URI has no
		// folder to save into.
		String path = mItem != null ? mItem.getFilePath()
				: "file".equals(mUri.getScheme()) ? mUri.getPath() : null;
		if (path == null) {
			return null;
		}
		File source = new File(path);
		File file = SaveCopyTask.writeCopy(bitmap, source.getParentFile(), source.getName(), "_crop");
		// Null means writeCopy produced no file.
		if (file == null) {
			return null;
		}
		Intent refresh = new Intent("com.gartalin.dbrefresh");
		// The broadcast's data is a file URI of the source's folder.
		refresh.setData(Uri.parse("file://" + source.getParent()));
		sendBroadcast(refresh);
		return new Intent().setData(Uri.fromFile(file));
	}
}
