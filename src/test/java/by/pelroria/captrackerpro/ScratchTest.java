package by.pelroria.captrackerpro;

import android.support.v4.app.FragmentTabHost;
import android.widget.TabWidget;
import by.pelroria.captrackerpro.ui.activity.TMActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScratchTest {
	@Test
	public void scratch() {
		System.out.println("TARGET " + RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion + " app " + RuntimeEnvironment.getApplication());
		org.robolectric.android.controller.ActivityController<TMActivity> c = Robolectric.buildActivity(TMActivity.class).create(); TMActivity activity = c.get(); System.out.println("AFTER CREATE " + ((TabWidget) activity.findViewById(android.R.id.tabs)).getChildCount()); c.start().postCreate(null).resume().visible();
		FragmentTabHost th = (FragmentTabHost) activity.findViewById(android.R.id.tabhost);
		System.out.println("TH " + th + " widget " + th.getTabWidget() + " count " + th.getTabWidget().getTabCount() + " cur " + th.getCurrentTabTag());
		TabWidget tabs = (TabWidget) activity.findViewById(android.R.id.tabs);
		System.out.println("TW " + tabs + " " + tabs.getChildCount());
	}
}
