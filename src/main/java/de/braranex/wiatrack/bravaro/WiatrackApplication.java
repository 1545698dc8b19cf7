/*
 * Extends the base application with values it works out lazily and caches: whether the package
 * named in COPILOT_PACKAGE_NAME is installed (checked once and logged at init), one shared
 * DBHelper, and the messages screen currently open. Each protocol passed to setProtocol gets the
 * background service and the stored messages screen added as event listeners, so both keep
 * receiving events after the protocol is replaced. Image and thumbnail directory paths are built
 * under external storage and the service files directory.
 */
package de.braranex.wiatrack.bravaro;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.util.Log;

import de.braranex.wiatrack.service.Protocol;
import de.braranex.wiatrack.bravaro.activity.MessagesActivity;
import de.braranex.wiatrack.bravaro.db.DBHelper;

import java.util.List;

public abstract class WiatrackApplication extends
    de.braranex.wiatrack.WiatrackApplication
{
  public static final String IMAGES_DIR = "images";
  public static final String THUMBNAILS_DIR = "thumbnails";
  public static final String COPILOT_PACKAGE_NAME = "com.alk.copilot";
  
  /**
   * Created on the first getDbHelper call from the application context, then returned to every
   * later caller.
   */
  private DBHelper dbHelper = null;
  private MessagesActivity messagesActivity = null;
  /**
   * Once true, the package scan is not run again in this process, so installing or removing the
   * package later is not noticed.
   */
  private boolean copilotInstallationChecked = false;
  private boolean copilotInstalled = false;
  
  @Override
  public void init()
  {
    super.init();
    if(isCoPilotInstalled())
      Log.d(TAG, "CoPilot is installed");
    else
      Log.d(TAG, "CoPilot is NOT installed");
  }

  public boolean isCoPilotInstalled()
  {
    if(!copilotInstallationChecked)
      checkCoPilotInstallation();

    return copilotInstalled;
  }
  
  private void checkCoPilotInstallation()
  {
    // Set before scanning, so the scan runs at most once whether it ends through the early return
    // or the loop finishing.
    copilotInstallationChecked = true;
    List<ApplicationInfo> packages = getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);
    for (ApplicationInfo packageInfo : packages) {
        // The installed name is lower-cased before comparing with the all-lowercase constant, so
        // differences in case still match.
        if(COPILOT_PACKAGE_NAME.equals(packageInfo.packageName.toLowerCase()))
        {
          copilotInstalled = true;
          return;          
        }
    }
    copilotInstalled = false;
  }

  public DBHelper getDbHelper()
  {
    if (dbHelper == null)
    {
      dbHelper = new DBHelper(getApplicationContext());
    }
    return dbHelper;
  }

  @Override
  public void setProtocol(Protocol protocol)
  {
    super.setProtocol(protocol);
    // The service is registered only when it exists; a service created later is not added to this
    // protocol here.
    if (getBackgroundService() != null)
    {
      protocol.addProtocolEventListener(getBackgroundService());
    }
    // an open messages screen keeps getting the events of the new protocol
    if (messagesActivity != null)
    {
      protocol.addProtocolEventListener(messagesActivity);
    }
  }

  public void setMessagesActivity(MessagesActivity messagesActivity)
  {
    this.messagesActivity = messagesActivity;
    Protocol protocol = getProtocol();
    // With no protocol yet, the activity is stored but not registered; setProtocol registers it
    // later. Null clears the stored screen.
    if (protocol != null && messagesActivity != null)
      protocol.addProtocolEventListener(messagesActivity);
  }

  public MessagesActivity getMessagesActivity()
  {
    return messagesActivity;
  }

  public Class<?> getMessagesActivityClass()
  {
    return MessagesActivity.class;
  }

  public String getImagesDirName()
  {
    // For example, with external storage at /sdcard and a service files directory of track, this
    // yields /sdcard/track/images.
    return Environment.getExternalStorageDirectory().getAbsolutePath() + "/"
        + getServiceFilesDirectory() + "/" + IMAGES_DIR;
  }

  public String getThumbnailsDirName()
  {
    // With the example above this is /sdcard/track/images/thumbnails.
    return getImagesDirName() + "/" + THUMBNAILS_DIR;
  }

}
