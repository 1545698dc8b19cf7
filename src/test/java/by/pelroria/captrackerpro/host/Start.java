package by.pelroria.captrackerpro.host;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import by.pelroria.captrackerpro.ui.activity.TMActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Starts CapTrackerPro on the Robolectric phone as its launcher would, prints the texts on the
 * screen and the menu, and writes a picture of the screen to target/launcher.png. The app's
 * server is this machine, at the port -Dport gives. Run it with mvn test -Dtest=Start (README).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws IOException {
		Phone phone = new Phone();
		// The tracking server: the stub IPS server on this machine, at -Dport (10030 by default).
		phone.useServer(Integer.parseInt(System.getProperty("port", "10030")));
		TMActivity activity = phone.launch();
		phone.runFor(1500);
		View screen = activity.getWindow().getDecorView();
		System.out.println("== Screen of " + activity.getClass().getName());
		printTexts(screen);
		Menu menu = shadowOf(activity).getOptionsMenu();
		if (menu != null) {
			System.out.println("== Menu");
			for (int i = 0; i < menu.size(); i++) {
				System.out.println(menu.getItem(i).getTitle());
			}
		}
		Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(picture));
		FileOutputStream out = new FileOutputStream("target/launcher.png");
		picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("== Picture: target/launcher.png");
		phone.shutDown();
	}

	private static void printTexts(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				printTexts(group.getChildAt(i));
			}
		}
	}
}
