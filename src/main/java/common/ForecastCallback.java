package common;

import android.content.Context;

import com.survivingwithandroid.weather.lib.WeatherClient;
import com.survivingwithandroid.weather.lib.model.WeatherForecast;

/**
 * Stores the forecast that comes with the current condition. The widget draws no forecast, so the
 * state is left to the current condition; errors are handled as there.
 */
public class ForecastCallback extends CurrentConditionCallback implements WeatherClient.ForecastWeatherEventListener {
    public ForecastCallback(Context context) {
        super(context);
    }

    @Override
    public void onWeatherRetrieved(WeatherForecast forecast) {
        WeatherManager.getInstance(context).setForecast(forecast);
    }
}
