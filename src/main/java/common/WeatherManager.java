/*
 * A single process-wide holder, made on the first getInstance call, owns the WeatherConfig, the
 * WeatherClient built on it, and the latest current weather and forecast that the callbacks store.
 * The getters return the stored objects themselves, not copies.
 */
package common;

import android.content.Context;

import com.survivingwithandroid.weather.lib.WeatherClient;
import com.survivingwithandroid.weather.lib.WeatherConfig;
import com.survivingwithandroid.weather.lib.exception.WeatherProviderInstantiationException;
import com.survivingwithandroid.weather.lib.model.CurrentWeather;
import com.survivingwithandroid.weather.lib.model.WeatherForecast;
import com.survivingwithandroid.weather.lib.provider.openweathermap.OpenweathermapProviderType;

/**
 * Holds the weather configuration, the client built on it, and the last results that the
 * callbacks stored.
 */
public class WeatherManager {
    private static WeatherManager instance;
    private final WeatherConfig config = new WeatherConfig();
    private WeatherClient client;
    private CurrentWeather currentWeather;
    private WeatherForecast forecast;

    /**
     * The builder gets this instance's config object itself, so later edits through getConfig
     * change the object the client was given.
     */
    private WeatherManager(Context context) {
        try {
            // If building throws, client stays null and getClient returns null, which
            // WeatherLocationPreference checks before searching.
            client = new WeatherClient.ClientBuilder().attach(context)
                    .provider(new OpenweathermapProviderType())
                    .httpClient(QueuedWeatherClient.class)
                    .config(config)
                    .build();
        } catch (WeatherProviderInstantiationException e) {
            // The widget treats a missing client as a failed fetch.
            e.printStackTrace();
        }
    }

    /**
     * Synchronized so that two first calls cannot build two clients.
     */
    public static synchronized WeatherManager getInstance(Context context) {
        if (instance == null) {
            // Only the first call's context is used, reduced to the application context so that no
            // activity or service is held; later calls ignore their argument.
            instance = new WeatherManager(context.getApplicationContext());
        }
        return instance;
    }

    public WeatherConfig getConfig() {
        return config;
    }

    public WeatherClient getClient() {
        return client;
    }

    public CurrentWeather getCurrentWeather() {
        return currentWeather;
    }

    public void setCurrentWeather(CurrentWeather currentWeather) {
        this.currentWeather = currentWeather;
    }

    public void setForecast(WeatherForecast forecast) {
        this.forecast = forecast;
    }
}
