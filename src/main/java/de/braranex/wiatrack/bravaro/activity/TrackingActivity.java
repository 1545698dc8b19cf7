package de.braranex.wiatrack.bravaro.activity;

import android.view.Menu;

import de.braranex.wiatrack.bravaro.service.BravaroBackgroundService;

/**
 * Binds tracking to BravaroBackgroundService and this package's SettingsActivity; subclasses still
 * supply the options menu.
 */
public abstract class TrackingActivity extends
    de.braranex.wiatrack.activity.TrackingActivity
{

  @Override
  protected abstract void populateOptionsMenu(Menu menu);
    
  @Override
  public Class<?> getBackgroundServiceClass()
  {
    return BravaroBackgroundService.class;
  }

  @Override
  public Class<?> getSettingsActivityClass()
  {
    return SettingsActivity.class;
  }
  
}
