/*
 * Builds a static registry that maps each preference key to its value type (text or boolean) and
 * its default value, and answers lookups against it. initPreferenceList must run first: it creates
 * the map and fills it through the string adder and then the boolean adder, taking the port,
 * server and directory defaults from the application object passed in. Until then every static
 * lookup dereferences a null map and throws NullPointerException. A later call replaces the whole
 * map with a freshly built one.
 */
package de.braranex.wiatrack.preferences;

import android.location.LocationManager;

import de.braranex.wiatrack.WiatrackApplication;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Each instance is one registry entry: a key, its value type and a default held as Object, which
 * is a String for text entries and a boxed Boolean for boolean entries.
 */
public class WiatrackPreference
{
    /**
     * These two keys are used both as the map key and as the entry key below, so callers and the
     * registry spell them the same way.
     */
    public final static String PREFERENCES_IPSPARAMETERSMASK = "IPSParametersMask";
    public final static String PREFERENCES_STATUSMASK = "StatusMask";

    /**
     * The only value kinds an entry can have, which is why the long, int and float queries below
     * match nothing.
     */
    private enum Type
    {
        STRING, BOOLEAN;
    };

    private String mKey;
    private Type mType;
    /**
     * Typed as Object so that one field can carry either a String or a Boolean boxed by the
     * boolean constructor.
     */
    private Object mDefaultValue;

    /**
     * Package-visible and null until initPreferenceList runs. Each map key equals the mKey of the
     * entry stored under it, so a lookup by key returns the entry with that key.
     */
    static Map<String, WiatrackPreference> mAllPreferences = null;

    public static void initPreferenceList(WiatrackApplication wiatrackApplication)
    {
        mAllPreferences = new HashMap<String, WiatrackPreference>();

        // The text and boolean key sets do not overlap, so neither pass overwrites an entry from
        // the other.
        addAllStringPreferences(wiatrackApplication);
        addAllBooleanPreferences(wiatrackApplication);

    }

    /**
     * Registers every text-typed entry, numeric settings included, so readers must parse them
     * (MeasureEverySeconds defaults to 5 and MaxSpeed to 300, both as strings). put replaces any
     * earlier entry with the same key, but each key appears here only once.
     */
    private static void addAllStringPreferences(WiatrackApplication wiatrackApplication)
    {
        mAllPreferences.put("AllowedNumbers",         new WiatrackPreference(Type.STRING, "AllowedNumbers",         ""));
        mAllPreferences.put("CheckForUpdates",        new WiatrackPreference(Type.STRING, "CheckForUpdates",        "2"));
        mAllPreferences.put("AutostartValidFrom",     new WiatrackPreference(Type.STRING, "AutostartValidFrom",     "08:00"));
        mAllPreferences.put("AutostartValidTo",       new WiatrackPreference(Type.STRING, "AutostartValidTo",       "18:00"));
        mAllPreferences.put("DailyStart",             new WiatrackPreference(Type.STRING, "DailyStart",             "08:00"));
        mAllPreferences.put("DailyStop",              new WiatrackPreference(Type.STRING, "DailyStop",              "18:00"));
        mAllPreferences.put("DefaultSatellites",      new WiatrackPreference(Type.STRING, "DefaultSatellites",      "4"));
        mAllPreferences.put("DefaultSpeed",           new WiatrackPreference(Type.STRING, "DefaultSpeed",           "50"));
        mAllPreferences.put("Id",                     new WiatrackPreference(Type.STRING, "Id",                     ""));
        // The default is a map query template with %LAT% and %LON% placeholders.
        mAllPreferences.put("LocationResponse",       new WiatrackPreference(Type.STRING, "LocationResponse",       "http://maps.google.com/maps?q=%LAT%+%LON%&z=17"));
        mAllPreferences.put("MaxSpeed",               new WiatrackPreference(Type.STRING, "MaxSpeed",               "300"));
        mAllPreferences.put("MeasureEveryDegrees",    new WiatrackPreference(Type.STRING, "MeasureEveryDegrees",    "12"));
        mAllPreferences.put("MeasureEveryMeters",     new WiatrackPreference(Type.STRING, "MeasureEveryMeters",     "20"));
        mAllPreferences.put("MeasureEverySeconds",    new WiatrackPreference(Type.STRING, "MeasureEverySeconds",    "5"));
        mAllPreferences.put("MinMetersLocationUpdate",new WiatrackPreference(Type.STRING, "MinMetersLocationUpdate","1"));
        mAllPreferences.put("MinSecondsLocationUpdate",new WiatrackPreference(Type.STRING, "MinSecondsLocationUpdate","1"));
        mAllPreferences.put("ConnectedNavigation",    new WiatrackPreference(Type.STRING, "ConnectedNavigation",    "100"));
        mAllPreferences.put("Password",               new WiatrackPreference(Type.STRING, "Password",               ""));
        // Concatenating with a string turns whatever getDefaultPort returns into text, so the port
        // is stored like the other numeric settings.
        mAllPreferences.put("Port",                   new WiatrackPreference(Type.STRING, "Port",                   "" + wiatrackApplication.getDefaultPort()));
        mAllPreferences.put("Protocol",               new WiatrackPreference(Type.STRING, "Protocol",               "1"));
        mAllPreferences.put("SendEvery",              new WiatrackPreference(Type.STRING, "SendEvery",              "60"));
        mAllPreferences.put("SerialNumber",           new WiatrackPreference(Type.STRING, "SerialNumber",           ""));
        // The server and the two directory defaults are read from the application once, when the
        // registry is built, and are not re-read afterwards.
        mAllPreferences.put("Server",                 new WiatrackPreference(Type.STRING, "Server",                 wiatrackApplication.getDefaultServer()));
        mAllPreferences.put("ServiceFilesDir",        new WiatrackPreference(Type.STRING, "ServiceFilesDir",        wiatrackApplication.getDefaultServiceFilesDir()));
        mAllPreferences.put("TrackFilesDir",          new WiatrackPreference(Type.STRING, "TrackFilesDir",          wiatrackApplication.getDefaultTrackFilesDir()));
        mAllPreferences.put("UnitPassword",           new WiatrackPreference(Type.STRING, "UnitPassword",           ""));
        // Defaults to the GPS provider name constant from the Android LocationManager.
        mAllPreferences.put("LocationProvider",       new WiatrackPreference(Type.STRING, "LocationProvider",       LocationManager.GPS_PROVIDER));
        mAllPreferences.put(PREFERENCES_IPSPARAMETERSMASK, new WiatrackPreference(Type.STRING, PREFERENCES_IPSPARAMETERSMASK, ""));
        mAllPreferences.put(PREFERENCES_STATUSMASK,   new WiatrackPreference(Type.STRING, PREFERENCES_STATUSMASK,   ""));
        mAllPreferences.put("HodometerParameterName", new WiatrackPreference(Type.STRING, "HodometerParameterName", "DIST"));
        mAllPreferences.put("HodometerValue",         new WiatrackPreference(Type.STRING, "HodometerValue",         "0"));
        mAllPreferences.put("MaxAccuracy",            new WiatrackPreference(Type.STRING, "MaxAccuracy",            "35"));
        mAllPreferences.put("MinSatellites",          new WiatrackPreference(Type.STRING, "MinSatellites",          "4"));
        mAllPreferences.put("MinSpeed",               new WiatrackPreference(Type.STRING, "MinSpeed",               "3"));
    }

    /**
     * Registers every boolean entry, with the literals autoboxed to Boolean. Only
     * DeleteLogOnAppStart, SendOldLocations, UseDBForLocations and FilterLocations default to
     * true.
     */
    private static void addAllBooleanPreferences(WiatrackApplication wiatrackApplication)
    {
        mAllPreferences.put("Autostart",              new WiatrackPreference(Type.BOOLEAN, "Autostart",              false));
        mAllPreferences.put("ValidateAutostart",      new WiatrackPreference(Type.BOOLEAN, "ValidateAutostart",      false));
        mAllPreferences.put("DeleteLogOnAppStart",    new WiatrackPreference(Type.BOOLEAN, "DeleteLogOnAppStart",    true));
        mAllPreferences.put("EnableDailyStart",       new WiatrackPreference(Type.BOOLEAN, "EnableDailyStart",       false));
        mAllPreferences.put("EnableDailyStop",        new WiatrackPreference(Type.BOOLEAN, "EnableDailyStop",        false));
        mAllPreferences.put("RemoteControl",          new WiatrackPreference(Type.BOOLEAN, "RemoteControl",          false));
        mAllPreferences.put("ReplaceTime",            new WiatrackPreference(Type.BOOLEAN, "ReplaceTime",            false));
        mAllPreferences.put("SaveTracksToFiles",      new WiatrackPreference(Type.BOOLEAN, "SaveTracksToFiles",      false));
        mAllPreferences.put("SendOldLocations",       new WiatrackPreference(Type.BOOLEAN, "SendOldLocations",       true));
        mAllPreferences.put("StartOnDockConnected",   new WiatrackPreference(Type.BOOLEAN, "StartOnDockConnected",   false));
        mAllPreferences.put("StartOnPowerConnected",  new WiatrackPreference(Type.BOOLEAN, "StartOnPowerConnected",  false));
        mAllPreferences.put("StartOnAppStartUp",      new WiatrackPreference(Type.BOOLEAN, "StartOnAppStartUp",      false));
        mAllPreferences.put("StopOnDockDisconnected", new WiatrackPreference(Type.BOOLEAN, "StopOnDockDisconnected", false));
        mAllPreferences.put("StopOnPowerDisconnected",new WiatrackPreference(Type.BOOLEAN, "StopOnPowerDisconnected",false));
        mAllPreferences.put("Timeoffset",             new WiatrackPreference(Type.BOOLEAN, "Timeoffset",             false));
        mAllPreferences.put("UseDBForLocations",      new WiatrackPreference(Type.BOOLEAN, "UseDBForLocations",      true));
        mAllPreferences.put("WriteLog",               new WiatrackPreference(Type.BOOLEAN, "WriteLog",               false));
        mAllPreferences.put("FilterLocations",        new WiatrackPreference(Type.BOOLEAN, "FilterLocations",        true));
        mAllPreferences.put("UseHodometerParameter",  new WiatrackPreference(Type.BOOLEAN, "UseHodometerParameter",  false));
    }

    /**
     * Returns the default as a String or a Boolean, depending on the entry type, or null for a key
     * that is not registered. isPreferenceString and isPreferenceBoolean tell callers which cast
     * applies.
     */
    public static Object getDefaultValue(String preference)
    {
        WiatrackPreference pref = mAllPreferences.get(preference);
        return  (pref != null) ? pref.getDefaultValue() : null;
    }

    public static boolean isPreferenceString(String preference)
    {
        // Null and empty keys return false before the map is consulted. An unknown key also yields
        // false because get returns null.
        if (preference == null || preference.length() == 0) return false;
        WiatrackPreference pref = mAllPreferences.get(preference);
        return  pref != null && pref.getType() == Type.STRING;

    }

    /**
     * Returns false for every key, because no entry has a long type.
     */
    public static boolean isPreferenceLong(String preference)
    {
        return false;
    }

    /**
     * Returns false for every key, because no entry has an int type.
     */
    public static boolean isPreferenceInt(String preference)
    {
        return false;
    }

    /**
     * Returns false for every key, because no entry has a float type.
     */
    public static boolean isPreferenceFloat(String preference)
    {
        return false;
    }

    public static boolean isPreferenceBoolean(String key)
    {
        // Makes the same checks as isPreferenceString but matches BOOLEAN instead. No key matches
        // both, since each entry has exactly one type.
        if (key == null || key.length() == 0) return false;
        WiatrackPreference pref = mAllPreferences.get(key);
        return  pref != null && pref.getType() == Type.BOOLEAN;
    }

    /**
     * Copies the registry keys into a new array: 53 keys with the current adders, 34 text and 19
     * boolean. HashMap defines no iteration order, so callers should not rely on the order of the
     * array.
     */
    public static String[] getAllPreferenceKeys()
    {
        Set<String> keySet = mAllPreferences.keySet();
        return keySet != null ? keySet.toArray(new String[] {}) : null;
    }

    /**
     * The type is taken as given and is not checked against the value, so the adders pair STRING
     * with this overload.
     */
    public WiatrackPreference(Type type, String key, String defaultValue)
    {
        mType = type;
        mKey = key;
        mDefaultValue = defaultValue;
    }

    /**
     * The primitive default is boxed into the Object field.
     */
    public WiatrackPreference(Type type, String key, boolean defaultValue)
    {
        mType = type;
        mKey = key;
        mDefaultValue = defaultValue;
    }

    public String getKey()
    {
        return mKey;
    }

    /**
     * The setters change an entry in place, and a changed entry held in the map is seen by later
     * static lookups. Changing mKey does not move the entry to a new map key, so lookups still go
     * by the old key.
     */
    public void setKey(String key)
    {
        this.mKey = key;
    }

    public Object getDefaultValue()
    {
        return mDefaultValue;
    }

    public void setDefaultValue(Object defaultValue)
    {
        this.mDefaultValue = defaultValue;
    }

    public Type getType()
    {
        return mType;
    }

    public void setType(Type type)
    {
        this.mType = type;
    }

}
