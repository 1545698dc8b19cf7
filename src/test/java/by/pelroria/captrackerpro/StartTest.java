package by.pelroria.captrackerpro;

import static org.junit.Assert.assertEquals;

import android.widget.TabWidget;

import by.pelroria.captrackerpro.ui.activity.TMActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void launcherShowsBothTabs() {
		TMActivity activity = Robolectric.buildActivity(TMActivity.class).setup().get();
		TabWidget tabs = (TabWidget) activity.findViewById(android.R.id.tabs);
		assertEquals(2, tabs.getTabCount());
	}
}
