/*
 * Extends the base tracking application. On init it autostarts the tracking service when that is
 * configured and the current time is allowed, records the installed version code, arms the daily
 * start and stop alarms and, if enabled, fetches update info. Every service start passes a license
 * check whose result is cached in static fields, with a trial-period check used when there is no
 * license. It attaches protocol event listeners (the background service, a remote command
 * processor, the messages activity and one message list fragment) and remembers the fragment so
 * that each new protocol receives it. Preference changes re-arm the alarms and fetch update info
 * again.
 */
package de.braranex.wiatrack.pro;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import de.braranex.wiatrack.command.WiatrackCommand;
import de.braranex.wiatrack.pro.activity.MainMenuActivity;
import de.braranex.wiatrack.pro.activity.MessagesActivity;
import de.braranex.wiatrack.pro.activity.settings.RemoteControlSettingsActivity;
import de.braranex.wiatrack.pro.activity.settings.SettingsActivity;
import de.braranex.wiatrack.pro.command.RemoteCommandProcessor;
import de.braranex.wiatrack.pro.lib.R;
import de.braranex.wiatrack.pro.receiver.BootUpReceiver;
import de.braranex.wiatrack.pro.service.WiatrackProLocationListener;
import de.braranex.wiatrack.pro.ui.activity.TMActivity;
import de.braranex.wiatrack.pro.ui.fragment.MessageListFragmentBase;
import de.braranex.wiatrack.pro.util.SerialUtil;
import de.braranex.wiatrack.pro.util.UpdatesChecker;
import de.braranex.wiatrack.pro.bravaro.BravaroHelper;
import de.braranex.wiatrack.service.Protocol;
import de.braranex.wiatrack.service.WiatrackLocationListener;
import de.braranex.wiatrack.bravaro.db.DBHelper;
import de.braranex.wiatrack.bravaro.util.AutostartTimeValidator;

public class WiatrackApplication extends de.braranex.wiatrack.bravaro.WiatrackApplication
{

    /**
     * Created on the first getDbHelper call with the application context and reused afterwards.
     */
    private DBHelper dbHelper = null;
    private BravaroHelper mBravaroHelper;
    private MessagesActivity messagesActivity = null;
    /**
     * Only one fragment is remembered, and setProtocol attaches it to every protocol set while it
     * is stored.
     */
    private MessageListFragmentBase messageListFragment = null;
    /**
     * Static and shared by all instances. It stays 0 if the package lookup in init fails, and then
     * any fetched update with a positive version code counts as newer.
     */
    private static int versionCode ;

    /**
     * Long.MIN_VALUE means the value has not been read yet. getFirstStartTimestamp replaces it
     * with the stored value on first use.
     */
    protected static long firstStartTimestamp = Long.MIN_VALUE;
    /**
     * Caches the license result: once licenseChecked is true, hasValidLicense is returned without
     * asking SerialUtil again while the process lives.
     */
    protected static boolean licenseChecked = false;
    protected static boolean hasValidLicense = false;
    /**
     * Null until setShortUpdateInfo is called, and while it is null isUpdateAvailable returns
     * false.
     */
    private static UpdatesChecker.UpdateInfo shortUpdateInfo = null;

    public void init()
    {
        // The base initialization runs before any preference is read here.
        super.init();

        boolean startOnApplicationStartUp = preferences.getBoolean("StartOnAppStartUp", false);
        boolean isAutostartValid = AutostartTimeValidator.isValid(preferences, System.currentTimeMillis());
        // Autostart needs the StartOnAppStartUp flag (false by default) and AutostartTimeValidator
        // accepting the current time. startService still applies the license gate after that.
        if ( startOnApplicationStartUp && isAutostartValid )
        {
            startService();
        }

        // If NameNotFoundException is thrown, the stack trace is printed and versionCode keeps its
        // previous value, so initialization carries on.
        try
        {
            setVersionCode(getPackageManager().getPackageInfo(getPackageName(), 0).versionCode);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }

        // initialize alarms
        Context context = getApplicationContext();
        // Each call passes the enable-flag key and the time key for one alarm.
        // onSharedPreferenceChanged repeats the same call when either key changes.
        BootUpReceiver.setAlarmIfEnabled(context, preferences, "EnableDailyStart", "DailyStart");
        BootUpReceiver.setAlarmIfEnabled(context, preferences, "EnableDailyStop" , "DailyStop" );

        // Runs last, and does nothing unless the update check setting allows it.
        fetchUpdatesInfo();
    }

    public BravaroHelper getBravaroHelper()
    {
        // Takes the shared instance lazily, unless setBravaroHelper has supplied one first.
        if ( mBravaroHelper == null )
        {
            mBravaroHelper = BravaroHelper.getInstance();
        }
        return mBravaroHelper;
    }

    public void setBravaroHelper(BravaroHelper bravaroHelper)
    {
        mBravaroHelper = bravaroHelper;
    }

    public static boolean isTrialPeriodExpired(Context ctx)
    {
        // Passes the current time so SerialUtil can compare it with the trial period.
        return SerialUtil.isTrialPeriodExpired(ctx, System.currentTimeMillis());
    }

    public void fetchUpdatesInfo()
    {
        if (SettingsActivity.isCheckForUpdates(getApplicationContext()))
        {
            // A new checker is created on each call.
            UpdatesChecker updatesChecker = new UpdatesChecker(this);
            updatesChecker.fetchUpdateInfo();
        }
    }

    @Override
    public DBHelper getDbHelper()
    {
        if ( dbHelper == null )
        {
            dbHelper = new DBHelper(getApplicationContext());
        }
        return dbHelper;
    }

    public void setProtocol(Protocol protocol)
    {
        // The base setup runs before any listener is added. Each call adds a new
        // RemoteCommandProcessor, while the background service and the stored fragment are added
        // only if they are present at that moment.
        super.setProtocol(protocol);
        if ( getBackgroundService() != null )
            protocol.addProtocolEventListener(getBackgroundService());

        protocol.addProtocolEventListener(new RemoteCommandProcessor(this));

        if ( messageListFragment != null )
        {
            protocol.addProtocolEventListener(messageListFragment);
        }
    }

    /**
     * Attaches the activity only to the protocol that is current at this call. setProtocol does
     * not add it again, so a protocol set later does not notify it.
     */
    public void setMessagesActivity(MessagesActivity messagesActivity)
    {
        this.messagesActivity = messagesActivity;
        Protocol protocol = getProtocol();
        if ( protocol != null )
            protocol.addProtocolEventListener(messagesActivity);
    }

    @Override
    public MessagesActivity getMessagesActivity()
    {
        return messagesActivity;
    }

    @Override
    public Class<?> getTrackingActivityClass()
    {
        return TMActivity.class;
    }

    @Override
    public Class<?> getMainMenuActivityClass()
    {
        return MainMenuActivity.class;
    }

    @Override
    public Class<?> getSettingsActivityClass()
    {
        return SettingsActivity.class;
    }

    /**
     * Messages use the same activity class as tracking.
     */
    @Override
    public Class<?> getMessagesActivityClass()
    {
        return TMActivity.class;
    }

    /**
     * Fully qualified class name of the tracking service, given as a string.
     */
    public String getServiceFullName()
    {
        return "de.braranex.wiatrack.pro.service.WiatrackProTrackingService";
    }

    /**
     * One second, in milliseconds.
     */
    public long getMillisToSleep()
    {
        return 1000;
    }

    public static long getFirstStartTimestamp(Context context)
    {
        // The first call reads the value through SerialUtil and caches it in the static field.
        // Later calls return the cached value whatever context is passed.
        if ( firstStartTimestamp == Long.MIN_VALUE )
            firstStartTimestamp = SerialUtil.readFirstStartTime(context);
        return firstStartTimestamp;
    }

    public boolean hasValidLicense(Context context)
    {
        // The flag is set before the lookup, so the check runs once and every later call returns
        // that first result.
        if ( ! licenseChecked )
        {
            licenseChecked = true;
            hasValidLicense = SerialUtil.hasValidLicense(context);
        }

        return hasValidLicense;
    }

    public static boolean isUpdateAvailable()
    {
        // True only when update info exists and its version code is strictly greater. For example,
        // a fetched 12 against an installed 11 gives true, and 11 against 11 gives false.
        return null != getShortUpdateInfo() && getShortUpdateInfo().versionCode > getVersionCode();
    }

    public static int getVersionCode()
    {
        return versionCode;
    }

    public static void setVersionCode(int versionCode)
    {
        WiatrackApplication.versionCode = versionCode;
    }

    public static UpdatesChecker.UpdateInfo getShortUpdateInfo()
    {
        return shortUpdateInfo;
    }

    public static void setShortUpdateInfo(UpdatesChecker.UpdateInfo shortUpdateInfo)
    {
        WiatrackApplication.shortUpdateInfo = shortUpdateInfo;
    }

    public void showRemoteConfigNotAllowedNotification()
    {
        // Passes the platform alert icon, the remote config strings and the remote control
        // settings activity class to showConfigNotification.
        showConfigNotification(android.R.drawable.ic_dialog_alert, R.string.remotecfgnotallowed_title, R.string.remotecfgnotallowed_text, RemoteControlSettingsActivity.class);
    }

    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
    {
        // The base handling runs first. A change to CheckForUpdates fetches again, and if the
        // check was just turned off, fetchUpdatesInfo does nothing.
        super.onSharedPreferenceChanged(sharedPreferences,key);

        if ( "CheckForUpdates".equals(key) )
        {
            fetchUpdatesInfo();
        }

        // The start keys and stop keys do not overlap, so at most one alarm is re-armed per
        // change. The call uses the changed preferences with the same keys as in init.
        if ( "EnableDailyStart".equals(key) || "DailyStart".equals(key) )
        {
            BootUpReceiver.setAlarmIfEnabled(getApplicationContext(), sharedPreferences, "EnableDailyStart", "DailyStart");
        }
        else
        if ( "EnableDailyStop".equals(key) || "DailyStop".equals(key) )
        {
            BootUpReceiver.setAlarmIfEnabled(getApplicationContext(), sharedPreferences, "EnableDailyStop" , "DailyStop" );
        }
    }

    public void startService()
    {
        boolean hasValidLicense = hasValidLicense(getApplicationContext());
        // The trial check runs only when there is no valid license. With no license and an
        // unexpired trial the service starts; with no license and an expired trial the method
        // returns without starting it.
        boolean isTrialExpired = hasValidLicense ? false : isTrialPeriodExpired(getApplicationContext());

        if ( hasValidLicense || ! isTrialExpired )
        {
            super.startService();
        }
    }

    public String getRemoteCommandPrefix()
    {
        return WiatrackCommand.WIATRACKCMD;
    }

    public WiatrackLocationListener createLocationListener()
    {
        // Supplies the pro location listener bound to this application.
        return new WiatrackProLocationListener(this);
    }

    public void addMessageListFragment(MessageListFragmentBase messageListFragment)
    {
        // Replaces any stored fragment. The previous fragment is not removed from the current
        // protocol here; that is left to removeMessageListFragment.
        this.messageListFragment = messageListFragment;

        Protocol protocol = getProtocol();
        if ( protocol != null )
        {
            protocol.addProtocolEventListener(this.messageListFragment);
        }
    }

    /**
     * Removes the given fragment from the protocol, and forgets it when it is the stored one, so
     * that setProtocol does not attach it to later protocols.
     */
    public void removeMessageListFragment(MessageListFragmentBase messageListFragment)
    {
        // With no current protocol there is nothing to unregister, but the stored reference is
        // still cleared when it matches.
        Protocol protocol = getProtocol();
        if ( protocol != null )
        {
            protocol.removeProtocolEventListener(messageListFragment);
        }
        if ( this.messageListFragment == messageListFragment )
        {
            this.messageListFragment = null;
        }
    }

    /**
     * Returns drawable resource ids for the power-on and power-off menu icons.
     */
    public int getPowerOnIcon()
    {
        return R.drawable.ic_menu_power_on;
    }

    public int getPowerOffIcon()
    {
        return R.drawable.ic_menu_power_off;
    }

}
