/*
 * Replaces the base activity's tab setup with two tabs, tracking then messages, each backed by a
 * fragment class and a localized label. The application returns this class for both its tracking
 * and messages screens.
 */
package by.pelroria.captrackerpro.ui.activity;

import by.pelroria.captrackerpro.R;

import de.braranex.wiatrack.pro.ui.fragment.MessageListFragment;
import de.braranex.wiatrack.pro.ui.fragment.TrackingFragment;

public class TMActivity extends
		de.braranex.wiatrack.pro.ui.activity.TMActivity {

	@Override
	protected void addTabs() {
		mTabHost.addTab(
				mTabHost.newTabSpec("tracking").setIndicator(
						getResources().getString(R.string.trackingscreen)),
				TrackingFragment.class, null);
		mTabHost.addTab(
				mTabHost.newTabSpec("messages").setIndicator(
						getResources().getString(R.string.messages)),
				MessageListFragment.class, null);

	}
}
