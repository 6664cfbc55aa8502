package app.theme.weather.pref;

import android.content.Context;
import android.preference.EditTextPreference;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.Toast;

import com.survivingwithandroid.weather.lib.WeatherClient;
import com.survivingwithandroid.weather.lib.exception.WeatherLibException;
import com.survivingwithandroid.weather.lib.model.City;

import java.util.List;

import app.theme.snow.mountain.highway.greenforest.R;
import common.WeatherManager;

/**
 * The user enters a city name; the first city that the weather server finds is stored as
 * "id,name" and its name is shown as the summary. Nothing found stores nothing.
 */
public class WeatherLocationPreference extends EditTextPreference implements WeatherClient.CityEventListener {
    public WeatherLocationPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // The city id in a stored value, empty when none is set.
    public static String getLocation(String value) {
        return TextUtils.isEmpty(value) ? "" : value.split(",", 2)[0];
    }

    @Override
    public CharSequence getSummary() {
        String value = getText();
        return TextUtils.isEmpty(value) ? null : value.split(",", 2)[1];
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        String name = getEditText().getText().toString().trim();
        WeatherClient client = WeatherManager.getInstance(getContext()).getClient();
        if (positiveResult && !name.isEmpty() && client != null) {
            client.searchCity(name, this);
        }
    }

    @Override
    public void onCityListRetrieved(List<City> cities) {
        if (cities == null || cities.isEmpty()) {
            onConnectionError(null);
            return;
        }
        String value = cities.get(0).getId() + "," + cities.get(0).getName();
        if (callChangeListener(value)) {
            setText(value);
        }
    }

    @Override
    public void onWeatherError(WeatherLibException e) {
        onConnectionError(e);
    }

    @Override
    public void onConnectionError(Throwable t) {
        Toast.makeText(getContext(), R.string.location_not_found, Toast.LENGTH_SHORT).show();
    }
}
