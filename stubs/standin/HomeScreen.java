/*
 * Drives the app's widget as a home screen would: locate and a sticky battery broadcast set the
 * device state first, place binds and updates the widget, then waitForWeather polls
 * WidgetProvider's private static weatherState by reflection and picture reads the bitmap from the
 * widget's image view.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.survivingwithandroid.weather.lib.model.Weather;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCanvas;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import app.theme.snow.mountain.highway.greenforest.R;
import app.theme.snow.mountain.highway.greenforest.WidgetProvider;
import app.theme.snow.mountain.highway.greenforest.WidgetService;
import common.WeatherManager;

/**
 * Stand-in for the device and its home screen under Robolectric; the tests take its steps too.
 * run, the README's start, places a widget with the device at -Dlat/-Dlon and its battery at
 * -Dbattery percent, waits for the weather, prints it and writes the widget to target/widget.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HomeScreenWidgetManager.class, qualifiers = "xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeScreen {
    // Binds widget 1 to the provider, enables it, runs the service it starts, updates it.
    public static View place(Application app) {
        ComponentName provider = new ComponentName(app, WidgetProvider.class);
        AppWidgetManager widgets = AppWidgetManager.getInstance(app);
        shadowOf(widgets).bindAppWidgetId(1, provider);
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED).setComponent(provider));
        shadowOf(Looper.getMainLooper()).idle();
        Robolectric.buildService(WidgetService.class, shadowOf(app).getNextStartedService()).create();
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(provider)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {1}));
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(widgets).getViewFor(1);
    }

    public static Bitmap picture(View widget) {
        return ((BitmapDrawable) ((ImageView) widget.findViewById(R.id.widget_3)).getDrawable()).getBitmap();
    }

    public static Object field(String name) {
        try {
            Field field = WidgetProvider.class.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    // The text drawn that many texts ago (1: the last), as Robolectric's legacy graphics record it.
    public static String drawnText(int ago) {
        ShadowCanvas canvas = shadowOf((Canvas) field("widgetCanvas"));
        return canvas.getDrawnTextEvent(canvas.getTextHistoryCount() - ago).text;
    }

    /**
     * Unlike a real device, queued main-thread work runs only when the looper is idled here; this
     * polls every 100 ms up to tenths times, so 100 gives about ten seconds, and returns without
     * error if done never holds.
     */
    public static void waitFor(BooleanSupplier done, int tenths) {
        for (int i = 0; i < tenths && !done.getAsBoolean(); i++) {
            LockSupport.parkNanos(100_000_000);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    public static Object waitForWeather() {
        waitFor(() -> field("weatherState") != WidgetProvider.WeatherState.LOADDING, 100);
        return field("weatherState");
    }

    public static void locate(Application app, double lat, double lon) {
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        LocationManager locations = app.getSystemService(LocationManager.class);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(locations).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location);
    }

    @Test
    public void run() throws Exception {
        WeatherServer server = new WeatherServer();
        server.useAsProxy();
        Application app = RuntimeEnvironment.getApplication();
        locate(app, Double.parseDouble(System.getProperty("lat", "51.5")), Double.parseDouble(System.getProperty("lon", "0")));
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_LEVEL, Integer.parseInt(System.getProperty("battery", "80"))));
        View widget = place(app);
        System.out.println("Weather state: " + waitForWeather());
        if (WeatherManager.getInstance(app).getCurrentWeather() != null) {
            Weather weather = WeatherManager.getInstance(app).getCurrentWeather().weather;
            System.out.println("Weather: " + weather.location.getCity() + ", " + weather.currentCondition.getDescr()
                    + ", " + weather.temperature.getTemp() + " F");
        }
        try (FileOutputStream out = new FileOutputStream("target/widget.png")) {
            picture(widget).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        server.stop();
    }
}
