package by.pelroria.captrackerpro.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.MediaStore;

import by.pelroria.captrackerpro.ui.activity.TMActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSensor;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * The phone's part around the program under Robolectric: installed permissions, mounted storage,
 * a GPS receiver that is on, services started and stopped as the system does, alarms fired and
 * the main thread run. Everything else is the program's own code.
 */
public class Phone {

	public final Application app;
	private final Map<Class<?>, ServiceController<? extends Service>> services = new LinkedHashMap<Class<?>, ServiceController<? extends Service>>();
	private final List<ActivityController<?>> activities = new ArrayList<ActivityController<?>>();
	private int startId = 0;

	/** Seconds between two fixes, longer than the program's shortest update interval. */
	public static final int FIX_INTERVAL_SECONDS = 15;

	public Phone() {
		app = RuntimeEnvironment.getApplication();
		try {
			String[] permissions = app.getPackageManager().getPackageInfo(app.getPackageName(),
					PackageManager.GET_PERMISSIONS).requestedPermissions;
			shadowOf(app).grantPermissions(permissions);
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException(e);
		}
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Robolectric.setupContentProvider(PhoneMediaStore.class, MediaStore.AUTHORITY);
		SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 80)
				.putExtra(BatteryManager.EXTRA_SCALE, 100));
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setLocationEnabled(true);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
	}

	/** Starts the launcher and leaves it resumed. */
	public TMActivity launch() {
		ActivityController<TMActivity> controller = Robolectric.buildActivity(TMActivity.class).setup();
		activities.add(controller);
		run();
		return controller.get();
	}

	/** Opens the screen that an intent names, as the system does when an app starts it. */
	@SuppressWarnings("unchecked")
	public <T extends Activity> T open(Intent intent) {
		try {
			Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
			ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
			activities.add(controller);
			run();
			return controller.get();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Runs what is due on the main thread and serves the service requests, until nothing is left. */
	public void run() {
		boolean busy = true;
		while (busy) {
			shadowOf(Looper.getMainLooper()).idle();
			busy = serveServiceRequests();
		}
	}

	/** Runs the phone until the condition holds or the time is up. */
	public boolean runUntil(Callable<Boolean> condition, long timeoutMillis) {
		long end = System.currentTimeMillis() + timeoutMillis;
		while (true) {
			run();
			try {
				if (condition.call()) {
					return true;
				}
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
			if (System.currentTimeMillis() > end) {
				return false;
			}
			SystemClock.sleep(0);
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				return false;
			}
		}
	}

	public void runFor(long millis) {
		runUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return false;
			}
		}, millis);
	}

	private boolean serveServiceRequests() {
		boolean served = false;
		Intent intent;
		// A stop comes before a start made after it, as when the service is restarted.
		while ((intent = shadowOf(app).getNextStoppedService()) != null) {
			ServiceController<? extends Service> controller = services.remove(resolve(intent));
			if (controller != null) {
				controller.destroy();
			}
			served = true;
		}
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			Class<? extends Service> cls = resolve(intent);
			ServiceController<? extends Service> controller = services.get(cls);
			if (controller == null) {
				controller = Robolectric.buildService(cls, intent).create();
				services.put(cls, controller);
			}
			controller.withIntent(intent).startCommand(0, ++startId);
			served = true;
		}
		return served;
	}

	@SuppressWarnings("unchecked")
	private Class<? extends Service> resolve(Intent intent) {
		ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
		if (info == null) {
			throw new IllegalStateException("No service for " + intent);
		}
		try {
			return (Class<? extends Service>) Class.forName(info.serviceInfo.name);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	public boolean isServiceRunning() {
		return !services.isEmpty();
	}

	/** Points the program at a server on this machine, before its service starts. */
	public void useServer(int port) {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("Server", "127.0.0.1")
				.putString("Port", "" + port).commit();
	}

	/** A fix from the GPS receiver, taken at the given time, some seconds after the one before. */
	public void gpsFix(double latitude, double longitude, float accuracy, long time) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(FIX_INTERVAL_SECONDS));
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setAccuracy(accuracy);
		location.setTime(time);
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).simulateLocation(location);
		run();
	}

	/** The phone lies still (1 g) or is shaken (about 1.5 g). */
	public void accelerometer(boolean shaken) {
		SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		float z = shaken ? 12f : SensorManager.GRAVITY_EARTH;
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).setValues(new float[] { 0f, 0f, z }).build());
		run();
	}

	/** An SMS arriving from the network, as the radio hands it to the apps. */
	public void receiveSms(String from, String text) {
		ByteArrayOutputStream pdu = new ByteArrayOutputStream();
		pdu.write(0x00); // no service centre address
		pdu.write(0x04); // SMS-DELIVER
		String digits = from.replace("+", "");
		pdu.write(digits.length());
		pdu.write(from.startsWith("+") ? 0x91 : 0x81);
		String padded = digits.length() % 2 == 0 ? digits : digits + "F";
		for (int i = 0; i < padded.length(); i += 2) {
			pdu.write(Integer.parseInt("" + padded.charAt(i + 1) + padded.charAt(i), 16));
		}
		pdu.write(0x00); // protocol identifier
		pdu.write(0x08); // UCS-2 text
		byte[] timestamp = { 0x62, 0x21, (byte) 0x81, 0x21, 0x00, 0x00, 0x00 };
		pdu.write(timestamp, 0, timestamp.length);
		byte[] body = text.getBytes(Charset.forName("UTF-16BE"));
		pdu.write(body.length);
		pdu.write(body, 0, body.length);
		Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED");
		sms.putExtra("pdus", new Object[] { pdu.toByteArray() });
		sms.putExtra("format", "3gpp");
		app.sendBroadcast(sms);
		run();
	}

	public List<ShadowAlarmManager.ScheduledAlarm> alarms() {
		return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
	}

	/** Fires an alarm as its time had come. */
	public void fire(ShadowAlarmManager.ScheduledAlarm alarm) {
		shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).fireAlarm(alarm);
		run();
	}

	/** Switches the program off: services stopped, then screens closed. */
	public void shutDown() {
		run();
		for (ServiceController<? extends Service> controller : services.values()) {
			controller.destroy();
		}
		services.clear();
		run();
		for (ActivityController<?> controller : activities) {
			controller.pause().stop().destroy();
		}
		activities.clear();
		run();
	}
}
