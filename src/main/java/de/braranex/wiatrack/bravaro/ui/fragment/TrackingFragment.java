package de.braranex.wiatrack.bravaro.ui.fragment;

import de.braranex.wiatrack.bravaro.activity.SettingsActivity;
import de.braranex.wiatrack.bravaro.service.BravaroBackgroundService;

/**
 * Supplies the Bravaro service and settings activity to the shared tracking screen.
 */
public class TrackingFragment extends de.braranex.wiatrack.ui.fragment.TrackingFragment {
	@Override
	public Class<?> getBackgroundServiceClass() {
		return BravaroBackgroundService.class;
	}

	@Override
	public Class<?> getSettingsActivityClass() {
		return SettingsActivity.class;
	}
}
