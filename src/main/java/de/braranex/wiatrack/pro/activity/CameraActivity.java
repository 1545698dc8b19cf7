package de.braranex.wiatrack.pro.activity;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import de.braranex.wiatrack.pro.activity.settings.CameraSettingsActivity;
import de.braranex.wiatrack.pro.lib.R;

import java.io.IOException;

/**
 * Takes a photo for the server's image request, with the camera, focus and repetition chosen in
 * the camera settings; each photo goes the way of a photo taken by the user.
 */
public class CameraActivity extends Activity implements SurfaceHolder.Callback, Camera.PictureCallback {

	private Camera camera;
	private boolean autofocus;
	private boolean automatic;
	private long periodMillis;
	private final Handler handler = new Handler();

	private final Runnable takePicture = new Runnable() {
		@Override
		public void run() {
			if (camera == null) {
				return;
			}
			if (autofocus) {
				camera.autoFocus(new Camera.AutoFocusCallback() {
					@Override
					public void onAutoFocus(boolean success, Camera focused) {
						focused.takePicture(null, null, CameraActivity.this);
					}
				});
			} else {
				camera.takePicture(null, null, CameraActivity.this);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.surfaceview);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		autofocus = prefs.getBoolean(CameraSettingsActivity.PREFERENCES_CAMERA_AUTOFOCUS, false);
		automatic = prefs.getBoolean(CameraSettingsActivity.PREFERENCES_CAMERA_TAKE_PICTURES_AUTOMATICALLY, false);
		try {
			periodMillis = 1000L * Integer.parseInt(prefs.getString(CameraSettingsActivity.PREFERENCES_CAMERA_PERIOD,
					CameraSettingsActivity.DEFAULT_CAMERA_PERIOD));
		} catch (NumberFormatException e) {
			periodMillis = 1000L * Integer.parseInt(CameraSettingsActivity.DEFAULT_CAMERA_PERIOD);
		}
		int facing = "1".equals(prefs.getString(CameraSettingsActivity.PREFERENCES_CAMERA_FACING, "0"))
				? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
		camera = openCamera(facing);
		((SurfaceView) findViewById(R.id.preview)).getHolder().addCallback(this);
	}

	private static Camera openCamera(int facing) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
			Camera.getCameraInfo(i, info);
			if (info.facing == facing) {
				return Camera.open(i);
			}
		}
		return Camera.open();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		if (camera == null) {
			return;
		}
		try {
			camera.setPreviewDisplay(holder);
			camera.startPreview();
			handler.post(takePicture);
		} catch (IOException e) {
			finish();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}

	@Override
	public void onPictureTaken(byte[] data, Camera taken) {
		new SavePhotoTask(this, null).execute(BitmapFactory.decodeByteArray(data, 0, data.length));
		if (automatic) {
			taken.startPreview();
			handler.postDelayed(takePicture, periodMillis);
		} else {
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		handler.removeCallbacks(takePicture);
		if (camera != null) {
			camera.release();
			camera = null;
		}
		super.onDestroy();
	}
}
