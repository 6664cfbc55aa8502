package common;

import android.content.Context;

import com.survivingwithandroid.weather.lib.WeatherClient;
import com.survivingwithandroid.weather.lib.model.City;

import java.util.List;

import app.theme.snow.mountain.highway.greenforest.WidgetProvider;

/**
 * Takes the cities found near the device and fetches the weather for the nearest one. No city
 * or an error sets FAILED.
 */
public class LocationCallback extends CurrentConditionCallback implements WeatherClient.CityEventListener {
    public LocationCallback(Context context) {
        super(context);
    }

    @Override
    public void onCityListRetrieved(List<City> cities) {
        if (cities == null || cities.isEmpty()) {
            onConnectionError(null);
        } else {
            WidgetProvider.refreshWeather(context, cities.get(0).getId());
        }
    }
}
