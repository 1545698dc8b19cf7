package by.pelroria.captrackerpro.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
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

import java.io.FileOutputStream;
import java.util.List;
import java.util.Random;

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
		assertTrue(phone.runUntil(() -> {
			List<Message> all = app.getDbHelper().getAll(false);
			return all.size() == 1 && all.get(0).isSent();
		}, 10000));
		assertTrue(server.printed().contains("#I#"));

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
	public void aLargePhotoGoesInSeveralChunks() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(phone.app).edit().putString("ImageWidth", "1600")
				.putString("ImageHeight", "1200").commit();
		Bitmap photo = Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888);
		Random noise = new Random(7);
		for (int y = 0; y < 1200; y += 2) {
			for (int x = 0; x < 1600; x += 2) {
				photo.setPixel(x, y, noise.nextInt() | 0xFF000000);
			}
		}
		shadowOf(activity).clickMenuItem(R.id.take_photo);
		cameraTakes(photo);
		assertTrue(phone.runUntil(server.printed("#I#") , 15000));
		assertTrue(phone.runUntil(() -> server.printed().matches("(?s).*#I#\\d+;1;\\d+;.*"), 30000));
		String printed = server.printed();
		assertTrue(printed, printed.contains("#I#51200;0;"));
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
