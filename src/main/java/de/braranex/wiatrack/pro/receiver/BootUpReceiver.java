/*
 * Restores the daily start and stop alarms after the device boots, once the base boot handling has
 * run. Each alarm time is read from a stored preference string and moved to tomorrow if it has
 * already passed today. It is then scheduled as a daily repeating wakeup alarm whose PendingIntent
 * targets OnStartAlarmReceiver or OnStopAlarmReceiver. setAlarmIfEnabled cancels the matching
 * alarm first and re-arms it only when its enable flag is set and the autostart check passes, so
 * it can also be called after settings change.
 */
package de.braranex.wiatrack.pro.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import de.braranex.wiatrack.bravaro.service.BravaroBackgroundService;
import de.braranex.wiatrack.bravaro.util.AutostartTimeValidator;
import de.braranex.wiatrack.bravaro.util.TimePreference;

import java.util.Calendar;

public class BootUpReceiver extends de.braranex.wiatrack.bravaro.receiver.BootUpReceiver{
	
	@Override
	protected Class<?> getBackgroundServiceClass(){
		// Supplies the service class that the base boot receiver works with.
		return BravaroBackgroundService.class;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		super.onReceive(context, intent);
		
		// set daily start/stop alarms if exist
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Each alarm is handled on its own: the enable flag key and the time key are passed as a
		// pair.
		setAlarmIfEnabled(context, prefs, "EnableDailyStart", "DailyStart");
		setAlarmIfEnabled(context, prefs, "EnableDailyStop", "DailyStop");
	}

	public static void setAlarm(Context ctxt, String preferenceName) {
		AlarmManager mgr = (AlarmManager) ctxt
				.getSystemService(Context.ALARM_SERVICE);
		Calendar cal = Calendar.getInstance();
		String time = PreferenceManager.getDefaultSharedPreferences(ctxt)
				.getString(preferenceName, "");
		// An empty or missing time preference schedules nothing.
		if (!"".equals(time)) {
			cal.set(Calendar.HOUR_OF_DAY, TimePreference.getHour(time));
			cal.set(Calendar.MINUTE, TimePreference.getMinute(time));
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.MILLISECOND, 0);
			// Example: at 18:30 a stored time of 07:00 gives today 07:00:00.000, which is already
			// past, so the first alarm falls on tomorrow at 07:00.
			if (cal.getTimeInMillis() < System.currentTimeMillis()) {
				cal.add(Calendar.DAY_OF_YEAR, 1);
			}
			PendingIntent intent = null;
			if ("DailyStart".equals(preferenceName)) {
				intent = getPendingIntent_Start(ctxt);
			} else if ("DailyStop".equals(preferenceName)) {
				intent = getPendingIntent_Stop(ctxt);
			}
			// RTC_WAKEUP fires by wall-clock time even while the device sleeps, then repeats every
			// day from that first trigger.
			mgr.setRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(),
					AlarmManager.INTERVAL_DAY, intent);
		}
	}

    public static void cancelStopAlarm(Context ctxt){
        AlarmManager mgr = (AlarmManager) ctxt
                .getSystemService(Context.ALARM_SERVICE);
        mgr.cancel(getPendingIntent_Stop(ctxt));
    }

    public static void cancelStartAlarm(Context ctxt){
        AlarmManager mgr = (AlarmManager) ctxt
                .getSystemService(Context.ALARM_SERVICE);
        mgr.cancel(getPendingIntent_Start(ctxt));
    }

    /**
     * Request code 0 with no flags yields a PendingIntent equal to one already registered for the
     * same receiver class, which is what lets cancel() find and remove it.
     */
    private static PendingIntent getPendingIntent_Start(Context ctxt) {
        Intent i = new Intent(ctxt, OnStartAlarmReceiver.class);
        return (PendingIntent.getBroadcast(ctxt, 0, i, 0));
    }
	
	/**
	 * Same scheme as the start intent; the two differ only by target class, so they do not replace
	 * each other.
	 */
	private static PendingIntent getPendingIntent_Stop(Context ctxt) {
		Intent i = new Intent(ctxt, OnStopAlarmReceiver.class);
		return (PendingIntent.getBroadcast(ctxt, 0, i, 0));
	}

	public static void setAlarmIfEnabled(Context context, SharedPreferences prefs, String enablerPrefName, String timerPrefName) {
        // cancel current alarm
        if("DailyStart".equals(timerPrefName)){
            cancelStartAlarm(context);
        }
        else if("DailyStop".equals(timerPrefName)){
            cancelStopAlarm(context);
        }

        // set new alarm
        boolean enabled = prefs.getBoolean(enablerPrefName, false);
        // The autostart check is run on the whole preference set at the current time and gates
        // start and stop alarms alike.
        boolean autostartValid = AutostartTimeValidator.isValid(prefs, System.currentTimeMillis());
		if (enabled && autostartValid) {
            setAlarm(context, timerPrefName);
        }
	}

}
