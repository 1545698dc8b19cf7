package by.pelroria.captrackerpro.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.FragmentTabHost;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import by.pelroria.captrackerpro.R;
import by.pelroria.captrackerpro.host.ServerTest;
import by.pelroria.captrackerpro.ui.activity.TMActivity;

import de.braranex.wiatrack.bravaro.WiatrackApplication;
import de.braranex.wiatrack.bravaro.activity.ImageActivity;
import de.braranex.wiatrack.model.Message;
import de.braranex.wiatrack.pro.activity.CameraActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoJobTest extends ServerTest {

	private TMActivity activity;

	@Before
	public void setUp() throws Exception {
		activity = phone.launch();
		((FragmentTabHost) activity.findViewById(android.R.id.tabhost)).setCurrentTabByTag("messages");
		phone.run();
		assertTrue(phone.runUntil(server.printed("#L#"), 10000));
		phone.runFor(1500);
	}

	/** The phone's camera app: it writes a photo where it is asked to and reports success. */
	private void cameraTakes(Bitmap photo) throws Exception {
		Intent capture = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		FileOutputStream out = new FileOutputStream(output.getPath());
		photo.compress(Bitmap.CompressFormat.JPEG, 95, out);
		out.close();
		shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);
		phone.run();
	}

	@Test
	public void photoGoesToTheServerAndOpensFromItsThumbnail() throws Exception {
		Bitmap photo = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
		photo.eraseColor(Color.rgb(30, 120, 200));
		shadowOf(activity).clickMenuItem(R.id.take_photo);
		cameraTakes(photo);

		assertTrue(phone.runUntil(server.printed(" image bytes>"), 15000));
		final WiatrackApplication app = (WiatrackApplication) phone.app;
		assertTrue(phone.runUntil(allSent(1), 10000));
		assertTrue(server.printed().contains("#I#"));
		Bitmap thumbnailFile = BitmapFactory.decodeFile(app.getDbHelper().getAll(false).get(0).getThumbnail().getPath());
		assertEquals(128, thumbnailFile.getWidth());
		assertEquals(96, thumbnailFile.getHeight());

		ListView list = (ListView) activity.findViewById(R.id.list);
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		View thumbnail = list.getChildAt(0).findViewById(R.id.message_image);
		assertEquals(View.VISIBLE, thumbnail.getVisibility());
		thumbnail.performClick();
		Intent open = shadowOf(phone.app).getNextStartedActivity();
		assertEquals(ImageActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(app.getDbHelper().getAll(false).get(0).getImage().toString(), open.getStringExtra("imageUri"));
		ImageActivity image = phone.open(open);
		Bitmap shown = ((BitmapDrawable) ((ImageView) image.findViewById(R.id.FullImageView)).getDrawable()).getBitmap();
		assertEquals(400, shown.getWidth());
		assertEquals(300, shown.getHeight());
	}

	@Test
	public void photosOfOneChunkAndOfMoreGoWholeAndAreMarkedSent() throws Exception {
		int pixels = noiseWithin(51200);
		Bitmap oneChunk = tunedTo(noisy(pixels), 51200);
		Bitmap moreThanOne = noisy(pixels + 1);
		int rest = wireBytes(moreThanOne).length - 51200;

		shadowOf(activity).clickMenuItem(R.id.take_photo);
		cameraTakes(oneChunk);
		assertTrue(phone.runUntil(allSent(1), 15000));
		assertTrue(server.printed().matches("(?s).*#I#51200;0;0;[^\\n]*\\n<51200 image bytes>.*"));

		shadowOf(activity).clickMenuItem(R.id.take_photo);
		cameraTakes(moreThanOne);
		assertTrue(phone.runUntil(allSent(2), 15000));
		String printed = server.printed();
		assertTrue(printed, printed.matches("(?s).*#I#51200;0;1;.*#I#" + rest + ";1;1;[^\\n]*\\n<" + rest + " image bytes>.*"));
	}

	@Test
	public void aPhotoThatCanNotBeReadHoldsUpNoFix() throws Exception {
		// the photo is stored, and its file spoilt before it goes out
		final List<Runnable> saving = new ArrayList<Runnable>();
		ShadowPausedAsyncTask.overrideExecutor(saving::add);
		shadowOf(activity).clickMenuItem(R.id.take_photo);
		cameraTakes(noisy(0));
		for (Runnable task : saving) {
			task.run();
		}
		WiatrackApplication app = (WiatrackApplication) phone.app;
		FileOutputStream spoilt = new FileOutputStream(new File(app.getImagesDirName()).listFiles(f -> f.getName().startsWith("Picture_"))[0]);
		spoilt.write("no photo".getBytes());
		spoilt.close();
		phone.run();
		assertEquals(1, app.getDbHelper().getAll(false).size());

		phone.gpsFix(52.52, 13.405, 5f, System.currentTimeMillis());
		assertTrue(phone.runUntil(server.printed(";5231.2"), 15000));
		assertFalse(app.getDbHelper().getAll(false).get(0).isSent());
	}

	/** A condition that holds once the given number of messages are stored, all of them sent. */
	private Callable<Boolean> allSent(int count) {
		return () -> {
			List<Message> all = ((WiatrackApplication) phone.app).getDbHelper().getAll(false);
			return all.size() == count && all.stream().allMatch(Message::isSent);
		};
	}

	/** The most noise pixels with which the noisy photo still goes out in at most the given bytes. */
	private static int noiseWithin(int bytes) {
		int low = 0;
		int high = 400 * 300;
		while (high - low > 1) {
			int middle = (low + high) / 2;
			if (wireBytes(noisy(middle)).length > bytes) {
				high = middle;
			} else {
				low = middle;
			}
		}
		return low;
	}

	/** The photo with random pixels changed, one at a time, until it goes out as exactly the given bytes. */
	private static Bitmap tunedTo(Bitmap photo, int bytes) {
		Random noise = new Random(11);
		int off = bytes - wireBytes(photo).length;
		while (off != 0) {
			Bitmap tried = photo.copy(Bitmap.Config.ARGB_8888, true);
			tried.setPixel(noise.nextInt(400), noise.nextInt(300), noise.nextInt() | 0xFF000000);
			int triedOff = bytes - wireBytes(tried).length;
			if (Math.abs(triedOff) <= Math.abs(off)) {
				photo = tried;
				off = triedOff;
			}
		}
		return photo;
	}

	/** A plain 400 x 300 photo with its first pixels, row by row, set to noise that is the same on every call. */
	private static Bitmap noisy(int pixels) {
		Random noise = new Random(3);
		Bitmap photo = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
		photo.eraseColor(Color.rgb(30, 120, 200));
		for (int i = 0; i < pixels; i++) {
			photo.setPixel(i % 400, i / 400, noise.nextInt() | 0xFF000000);
		}
		return photo;
	}

	/** The image as it goes on the wire: the camera's JPEG, stored by the app, sent at full quality. */
	private static byte[] wireBytes(Bitmap photo) {
		byte[] taken = jpeg(photo, 95);
		byte[] stored = jpeg(BitmapFactory.decodeByteArray(taken, 0, taken.length), 90);
		return jpeg(BitmapFactory.decodeByteArray(stored, 0, stored.length), 100);
	}

	private static byte[] jpeg(Bitmap bitmap, int quality) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
		return out.toByteArray();
	}

	@Test
	public void imageRequestsOpenTheCameraOnlyWhenAllowed() {
		server.server.send("#QI#");
		phone.runFor(3000);
		assertNull(shadowOf(phone.app).getNextStartedActivity());

		PreferenceManager.getDefaultSharedPreferences(phone.app).edit().putBoolean("CameraTakePhotosOnDemand", true).commit();
		server.server.send("#QI#");
		assertTrue(phone.runUntil(() -> shadowOf(phone.app).peekNextStartedActivity() != null, 10000));
		Intent camera = shadowOf(phone.app).getNextStartedActivity();
		assertEquals(CameraActivity.class.getName(), camera.getComponent().getClassName());
		assertNotNull(phone.open(camera).findViewById(R.id.preview));
	}
}
