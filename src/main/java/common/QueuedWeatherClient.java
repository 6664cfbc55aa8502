/*
 * Each public query builds its URL with the library's provider and hands send a Parser lambda.
 * send queues a StringRequest on the application's Volley queue and runs that parser on the
 * answer. A parse that throws reaches the listener as onWeatherError, and a Volley failure reaches
 * it as onConnectionError.
 */
package common;

import android.location.Location;

import com.android.volley.toolbox.StringRequest;
import com.survivingwithandroid.weather.lib.StandardHttpClient;
import com.survivingwithandroid.weather.lib.WeatherClient;
import com.survivingwithandroid.weather.lib.exception.WeatherLibException;
import com.survivingwithandroid.weather.lib.request.WeatherRequest;

import app.theme.snow.mountain.highway.greenforest.WeatherApplication;

/**
 * Sends the requests that the app makes through the application's Volley queue instead of the
 * caller's thread, and parses the answers with the library's provider on the main thread.
 */
public class QueuedWeatherClient extends StandardHttpClient {
    /**
     * Turns the response body into the listener's callback; it may throw so that send can report
     * the failure.
     */
    private interface Parser {
        void parse(String data) throws WeatherLibException;
    }

    private void send(String url, WeatherClient.WeatherClientListener listener, Parser parser) {
        WeatherApplication.getRequestQueue().add(new StringRequest(url, data -> {
            try {
                // The listener's own callback runs inside this try, so an exception it throws is
                // reported as onWeatherError as well.
                parser.parse(data);
            } catch (WeatherLibException | RuntimeException e) {
                listener.onWeatherError(new WeatherLibException(e));
            }
        }, listener::onConnectionError));
    }

    /**
     * Returns at once; the listener is called later, when the queue delivers the answer.
     */
    @Override
    public void getCurrentCondition(WeatherRequest request, WeatherClient.WeatherEventListener listener) {
        send(provider.getQueryCurrentWeatherURL(request), listener,
                data -> listener.onWeatherRetrieved(provider.getCurrentCondition(data)));
    }

    @Override
    public void getForecastWeather(WeatherRequest request, WeatherClient.ForecastWeatherEventListener listener) {
        send(provider.getQueryForecastWeatherURL(request), listener,
                data -> listener.onWeatherRetrieved(provider.getForecastWeather(data)));
    }

    @Override
    public void searchCity(String pattern, WeatherClient.CityEventListener listener) {
        send(provider.getQueryCityURL(pattern), listener,
                data -> listener.onCityListRetrieved(provider.getCityResultList(data)));
    }

    // The library calls this once the location provider has a fix.
    @Override
    protected void searchCityByLocation(Location location, WeatherClient.CityEventListener listener) {
        // Parsed as in searchCity; only the URL differs, built from the Location.
        send(provider.getQueryCityURLByLocation(location), listener,
                data -> listener.onCityListRetrieved(provider.getCityResultList(data)));
    }
}
