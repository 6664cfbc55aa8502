/*
 * Covers the fallback to the device's position. With every location provider turned off, the
 * placed widget must report NOPROVIDER and draw "No location". After a fix is set, an explicit
 * fetch for the current location must end in SUCESSED, with current weather for the city found
 * near that fix.
 */
package app.theme.snow.mountain.highway.greenforest;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.location.LocationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.theme.snow.mountain.highway.greenforest.WidgetProvider.WeatherState;
import common.WeatherManager;
import standin.HomeScreen;
import standin.HomeScreenWidgetManager;
import standin.WeatherServer;

/**
 * Alone in its class, since the weather client keeps the location service of the first test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HomeScreenWidgetManager.class)
public class PositionTest {
    @Test
    public void withoutSavedLocationThePositionGivesTheNearestCity() throws Exception {
        new WeatherServer().useAsProxy();
        Application app = RuntimeEnvironment.getApplication();
        LocationManager locations = app.getSystemService(LocationManager.class);
        // With enabledOnly set, getBestProvider then finds nothing, which getLocationProvider
        // reports as null.
        for (String provider : locations.getAllProviders()) {
            shadowOf(locations).setProviderEnabled(provider, false);
        }
        HomeScreen.place(app);
        assertEquals(WeatherState.NOPROVIDER, HomeScreen.field("weatherState"));
        assertEquals("No location", HomeScreen.drawnText(1));

        HomeScreen.locate(app, 48.9, 2.4);
        // The fetch starts here, once the fix is in place.
        WidgetProvider.fetchWeatherForCurrentLocation(app);
        assertEquals(WeatherState.SUCESSED, HomeScreen.waitForWeather());
        // The stored current weather names the city matched to these coordinates.
        assertEquals("Paris", WeatherManager.getInstance(app).getCurrentWeather().weather.location.getCity());
    }
}
