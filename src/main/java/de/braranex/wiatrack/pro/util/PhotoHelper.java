/*
 * Starts the camera to save a photo into a temporary file. Once the caller passes back the result
 * code, it decodes that file at a scaled size and hands the bitmap to a SavePhotoTask. The two
 * steps share only the path from SavePhotoTask.getTempPhotoFileName.
 */
package de.braranex.wiatrack.pro.util;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.Toast;

import de.braranex.wiatrack.pro.activity.SavePhotoTask;
import de.braranex.wiatrack.pro.ui.fragment.MessageListFragment;
import de.braranex.wiatrack.bravaro.WiatrackApplication;

import java.io.File;

public class PhotoHelper {

	/**
	 * Request code that the activity must match in onActivityResult before it calls onPhotoTaken.
	 */
	public final static int TAKE_PICTURE = 1;

	MessageListFragment mLastMessageListFragment = null;

	public static void takePhoto(Activity activity, MessageListFragment messageListFragment, WiatrackApplication app) {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		File photo = new File(SavePhotoTask.getTempPhotoFileName(app));
		File dir = new File(photo.getParent());
		// The camera writes to the EXTRA_OUTPUT location, so its folder must exist first.
		if (!dir.exists()) {
			dir.mkdirs();
		}
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photo));
		activity.startActivityForResult(intent, PhotoHelper.TAKE_PICTURE);
	}

	public static void onPhotoTaken(int resultCode, Activity activity, MessageListFragment messageListFragment, WiatrackApplication app) {
		if (resultCode == Activity.RESULT_OK) {
			// we have a valid camera picture
			try {
				Bitmap takenPhotoBitmap = SavePhotoTask.decodeSampledBitmapFromFile(SavePhotoTask.getTempPhotoFileName(app),
						SavePhotoTask.getImageWidth(app), SavePhotoTask.getImageHeight(app));

				new SavePhotoTask(activity, messageListFragment).execute(takenPhotoBitmap);
			} catch (Exception e) {
				Toast.makeText(activity, "Failed to load", Toast.LENGTH_SHORT).show();
				app.writeToLog(e.toString());
			}
		}

	}

}
