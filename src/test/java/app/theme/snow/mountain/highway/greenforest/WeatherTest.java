/*
 * Drives the widget, the settings screen and the refresh alarm against WeatherServer, one scenario
 * per test: a saved location draws its icon and temperature, an unknown city shows the no-data
 * text, a fetch is skipped while another is loading, the alarm retries after a failure, the
 * settings screen stores the found city and the unit, and a Chinese locale changes the date texts.
 * Each test relies on forgetWeather resetting the static state first.
 */
package app.theme.snow.mountain.highway.greenforest;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.preference.ListPreference;
import android.provider.Settings;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import app.theme.snow.mountain.highway.greenforest.WidgetProvider.WeatherState;
import app.theme.weather.pref.WeatherLocationPreference;
import common.ClockFormatter;
import common.SettingsReader;
import common.WidgetScheduler;
import common.WeatherManager;
import standin.HomeScreen;
import standin.HomeScreenWidgetManager;
import standin.WeatherServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = HomeScreenWidgetManager.class)
public class WeatherTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver settings = app.getContentResolver();

    @BeforeClass
    public static void startServer() throws Exception {
        new WeatherServer().useAsProxy();
    }

    // The app's state is static: each test starts without weather, and without the widget whose
    // canvas Robolectric let go.
    @Before
    public void forgetWeather() {
        // onDisabled is the removal path that, in WidgetTest, clears the refresh alarm.
        new WidgetProvider().onDisabled(app);
        WidgetProvider.setWeatherState(WeatherState.UNKOWN);
        // Without this, weather stored by an earlier test would be drawn instead of the no-data
        // text.
        WeatherManager.getInstance(app).setCurrentWeather(null);
    }

    // A forecast still under way would reach the next test.
    @After
    public void dropRequests() {
        // The predicate accepts every request, so nothing queued outlives the test.
        WeatherApplication.getRequestQueue().cancelAll(request -> true);
    }

    @Test
    public void savedLocationShowsItsIconAndTemperatureInTheChosenUnit() {
        // The stored value is "id,name"; the widget fetches by the part before the comma.
        Settings.System.putString(settings, SettingsReader.KEY_LOCATION, "2643743,London");
        View widget = HomeScreen.place(app);
        assertEquals(WeatherState.SUCESSED, HomeScreen.waitForWeather());
        // No unit is stored, so getTempUnit falls back to F.
        assertEquals("54°F", HomeScreen.drawnText(1));
        // WeatherIconMapper gives the rain icon only for a condition id in the 5xx group.
        assertTrue(shadowOf((Canvas) HomeScreen.field("widgetCanvas")).getDescription().contains("weather_rain"));
        // No app answers ACTION_SHOW_ALARMS here, so getClockIntent returns null and the clock
        // area gets no listener.
        assertFalse(widget.findViewById(R.id.widget_clock_3).hasOnClickListeners());
    }

    @Test
    public void unknownCityShowsNoData() {
        Settings.System.putString(settings, SettingsReader.KEY_LOCATION, "1,Atlantis");
        HomeScreen.place(app);
        // The error callback sets FAILED, and with no weather cached the widget draws the no-data
        // text.
        assertEquals(WeatherState.FAILED, HomeScreen.waitForWeather());
        assertEquals("No data", HomeScreen.drawnText(1));
    }

    @Test
    public void onlyOneFetchRunsAtATime() {
        Settings.System.putString(settings, SettingsReader.KEY_LOCATION, "2643743,London");
        // A fetch started while the state is LOADDING must be skipped, so nothing gets stored.
        WidgetProvider.setWeatherState(WeatherState.LOADDING);
        WidgetProvider.fetchWeatherForCurrentLocation(app);
        // The condition never holds, so this waits out its whole bound, long enough for a request
        // to have answered had one been sent.
        HomeScreen.waitFor(() -> false, 10);
        assertNull(WeatherManager.getInstance(app).getCurrentWeather());
    }

    @Test
    public void periodicAlarmFetchesAgainAfterAFailure() {
        Settings.System.putString(settings, SettingsReader.KEY_LOCATION, "2643743,London");
        // Unlike LOADDING, FAILED must not block a new fetch.
        WidgetProvider.setWeatherState(WeatherState.FAILED);
        WidgetScheduler.schedule(app);
        AlarmManager alarms = app.getSystemService(AlarmManager.class);
        // The alarm's saved intent carries ACTION_REFRESH_WEATHER, so onStartCommand calls
        // fetchWeatherForCurrentLocation.
        Robolectric.buildService(WidgetService.class, shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation)
                .getSavedIntent()).create().startCommand(0, 1);
        assertEquals(WeatherState.SUCESSED, HomeScreen.waitForWeather());
    }

    // Types a city name into the preference's dialog and presses OK.
    private static void enter(WeatherLocationPreference location, String name) {
        location.getEditText().setText(name);
        // BUTTON_POSITIVE records a positive result, and onDismiss then calls
        // onDialogClosed(true), which starts the city search.
        location.onClick(null, DialogInterface.BUTTON_POSITIVE);
        location.onDismiss(null);
    }

    @Test
    public void settingsScreenStoresTheFoundCityAndTheUnit() {
        MainActivity screen = Robolectric.setupActivity(MainActivity.class);
        WeatherLocationPreference location = (WeatherLocationPreference) screen.findPreference(SettingsReader.KEY_LOCATION);
        enter(location, "Atlantis");
        HomeScreen.waitFor(() -> ShadowToast.getTextOfLatestToast() != null, 100);
        assertEquals("City not found", ShadowToast.getTextOfLatestToast());
        // An empty city list goes to onConnectionError, which only shows the toast, so no value is
        // set.
        assertNull(location.getText());
        enter(location, "Paris");
        HomeScreen.waitFor(() -> location.getText() != null, 100);
        // setText saves to the default preferences, and MainActivity's listener copies the value
        // to the system setting under the same key.
        assertEquals("2988507,Paris", SettingsReader.getLocationSetting(settings));
        // The summary is the part after the comma.
        assertEquals("Paris", location.getSummary());
        assertEquals(WeatherState.SUCESSED, HomeScreen.waitForWeather());
        ((ListPreference) screen.findPreference(app.getString(R.string.pref_key_temp_unit))).setValue("C");
        // Converted by formatTemperature; for example, 64°F gives (64 - 32) * 5 / 9 = 17.8, which
        // rounds to 18.
        assertEquals("18°C", HomeScreen.drawnText(1));
        // An empty value gives an empty id without being split.
        assertEquals("", WeatherLocationPreference.getLocation(""));
    }

    @Test
    @Config(qualifiers = "zh-rCN")
    public void chineseLocaleDrawsTheChineseWeekday() {
        HomeScreen.place(app);
        // The month is formatted with the default locale, here Chinese, while the hour and minute
        // keep Locale.US.
        assertTrue(ClockFormatter.getInstance().getMonth().endsWith("月"));
        assertTrue(HomeScreen.drawnText(2).startsWith("星期"));
    }
}
