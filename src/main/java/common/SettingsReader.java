package common;

import android.content.ContentResolver;
import android.content.Context;
import android.location.LocationManager;
import android.provider.Settings;

import com.survivingwithandroid.weather.lib.WeatherClient;

/**
 * Reads what the settings screen stores in the system settings.
 */
public class SettingsReader {
    public static final String KEY_LOCATION = "pref_key_location";
    public static final String KEY_TEMP_UNIT = "pref_key_temp_unit";

    public static String getLocationSetting(ContentResolver resolver) {
        String location = Settings.System.getString(resolver, KEY_LOCATION);
        return location == null ? "" : location;
    }

    public static String getTempUnit(ContentResolver resolver) {
        String unit = Settings.System.getString(resolver, KEY_TEMP_UNIT);
        return unit == null ? "F" : unit;
    }

    /**
     * The weather is fetched in Fahrenheit; celsius converts and rounds it.
     */
    public static String formatTemperature(int fahrenheit, boolean celsius) {
        return String.valueOf(celsius ? Math.round((fahrenheit - 32) * 5 / 9f) : fahrenheit);
    }

    // null when no provider is enabled.
    public static String getLocationProvider(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return manager.getBestProvider(WeatherClient.createDefaultCriteria(), true);
    }
}
