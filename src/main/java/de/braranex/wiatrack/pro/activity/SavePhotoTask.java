package de.braranex.wiatrack.pro.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;

import de.braranex.wiatrack.bravaro.WiatrackApplication;
import de.braranex.wiatrack.bravaro.protocol.MessageSender;
import de.braranex.wiatrack.model.Message;
import de.braranex.wiatrack.pro.ui.fragment.MessageListFragment;
import de.braranex.wiatrack.util.PreferencesUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Stores a taken photo, scaled to the ImageWidth/ImageHeight settings, and its thumbnail in the
 * images and thumbnails folders, then queues an image message for the server.
 */
public class SavePhotoTask extends AsyncTask<Bitmap, Void, Message> {

	public static final String TEMP_PHOTO_FILE_NAME = "photo.jpg";

	private final Activity activity;
	private final MessageListFragment messageListFragment;
	private final WiatrackApplication app;

	public SavePhotoTask(Activity activity, MessageListFragment messageListFragment) {
		this.activity = activity;
		this.messageListFragment = messageListFragment;
		this.app = (WiatrackApplication) activity.getApplication();
	}

	/** Where the camera writes the photo before it is stored. */
	public static String getTempPhotoFileName(WiatrackApplication app) {
		return app.getImagesDirName() + "/" + TEMP_PHOTO_FILE_NAME;
	}

	public static int getImageWidth(WiatrackApplication app) {
		return getIntPreference(app, PreferencesUtil.IMAGE_WIDTH_KEY, PreferencesUtil.DEFAULT_IMAGE_WIDTH);
	}

	public static int getImageHeight(WiatrackApplication app) {
		return getIntPreference(app, PreferencesUtil.IMAGE_HEIGHT_KEY, PreferencesUtil.DEFAULT_IMAGE_HEIGHT);
	}

	private static int getIntPreference(WiatrackApplication app, String key, int defaultValue) {
		try {
			return Integer.parseInt(app.getPreferences().getString(key, "" + defaultValue));
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	/** Decodes the file at a power-of-two sample size that still covers the requested size. */
	public static Bitmap decodeSampledBitmapFromFile(String fileName, int reqWidth, int reqHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(fileName, options);
		int sampleSize = 1;
		while (options.outWidth / (sampleSize * 2) >= reqWidth && options.outHeight / (sampleSize * 2) >= reqHeight) {
			sampleSize *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sampleSize;
		return BitmapFactory.decodeFile(fileName, options);
	}

	/** Scales the bitmap to fit into width x height, keeping its proportions. */
	static Bitmap scaleToFit(Bitmap bitmap, int width, int height) {
		float scale = Math.min(1f, Math.min((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight()));
		return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
				Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
	}

	@Override
	protected Message doInBackground(Bitmap... bitmaps) {
		if (bitmaps.length == 0 || bitmaps[0] == null) {
			return null;
		}
		try {
			Bitmap image = scaleToFit(bitmaps[0], getImageWidth(app), getImageHeight(app));
			Bitmap thumbnail = scaleToFit(image, MessagesActivity.THUMBNAIL_WIDTH, MessagesActivity.THUMBNAIL_HEIGHT);
			long now = System.currentTimeMillis();
			String name = "Picture_" + new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date(now)) + ".jpg";
			File imageFile = save(image, app.getImagesDirName(), name);
			File thumbnailFile = save(thumbnail, app.getThumbnailsDirName(), name);
			return new Message(Uri.fromFile(imageFile), Uri.fromFile(thumbnailFile), now, true, false, false,
					Message.SENDING_STATUS_NEW);
		} catch (IOException e) {
			app.writeToLog("Can't save photo: " + e);
			return null;
		}
	}

	private static File save(Bitmap bitmap, String dirName, String name) throws IOException {
		File dir = new File(dirName);
		dir.mkdirs();
		File file = new File(dir, name);
		FileOutputStream out = new FileOutputStream(file);
		try {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		} finally {
			out.close();
		}
		return file;
	}

	@Override
	protected void onPostExecute(Message msg) {
		if (msg != null && MessageSender.releaseMessageForSending(activity, msg) && messageListFragment != null) {
			messageListFragment.refreshMessages();
		}
	}
}
