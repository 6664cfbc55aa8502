package common;

import android.content.Context;

import com.survivingwithandroid.weather.lib.WeatherClient;
import com.survivingwithandroid.weather.lib.exception.WeatherLibException;
import com.survivingwithandroid.weather.lib.model.CurrentWeather;

import app.theme.snow.mountain.highway.greenforest.WidgetProvider;

/**
 * Stores the current weather and redraws the widget. An error sets FAILED, which shows the
 * no-data text while no weather is cached; the other callbacks share this handling.
 */
public class CurrentConditionCallback implements WeatherClient.WeatherEventListener {
    protected final Context context;

    public CurrentConditionCallback(Context context) {
        this.context = context;
    }

    @Override
    public void onWeatherRetrieved(CurrentWeather weather) {
        WeatherManager.getInstance(context).setCurrentWeather(weather);
        WidgetProvider.setWeatherState(WidgetProvider.WeatherState.SUCESSED);
        WidgetProvider.refreshWidget(context);
    }

    @Override
    public void onWeatherError(WeatherLibException e) {
        onConnectionError(e);
    }

    @Override
    public void onConnectionError(Throwable t) {
        WidgetProvider.setWeatherState(WidgetProvider.WeatherState.FAILED);
        WidgetProvider.refreshWidget(context);
    }
}
