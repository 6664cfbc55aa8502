/*
 * Checks the drawn widget by its pixels. find averages the positions of pixels of one exact
 * colour, and angle turns the centre cap and a hand into a clock angle, so the hand test reads the
 * time from the picture. Other tests cover the startup singletons, the click targets, redraws on
 * minute ticks and battery changes, and the alarm that placing the widget sets and disabling
 * removes.
 */
package app.theme.snow.mountain.highway.greenforest;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.AlarmClock;
import android.provider.Settings;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.TimeZone;

import common.ClockFormatter;
import common.WeatherManager;
import standin.HomeScreen;
import standin.HomeScreenWidgetManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = HomeScreenWidgetManager.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetTest {
    /**
     * The exact colours the widget paints; find compares pixels by equality, so blended edge
     * pixels are not counted.
     */
    private static final int BACKGROUND = 0xFF37474F, HOUR = 0xFFFFB300, MINUTE = 0xFF4FC3F7, CENTER = 0xFFE53935;
    private final Application app = RuntimeEnvironment.getApplication();
    private final AlarmManager alarms = app.getSystemService(AlarmManager.class);

    // The mean x, mean y and count of the pixels of one colour.
    private static double[] find(Bitmap bitmap, int color) {
        // Holds the sum of x, the sum of y and the pixel count.
        double[] found = new double[3];
        for (int x = 0; x < bitmap.getWidth(); x++) {
            for (int y = 0; y < bitmap.getHeight(); y++) {
                if (bitmap.getPixel(x, y) == color) {
                    found[0] += x;
                    found[1] += y;
                    found[2]++;
                }
            }
        }
        // With no matching pixel the count is 0, and both means come out NaN.
        return new double[] {found[0] / found[2], found[1] / found[2], found[2]};
    }

    // A hand's angle, clockwise from 12 o'clock about the centre cap.
    private static double angle(Bitmap bitmap, int hand) {
        double[] center = find(bitmap, CENTER), tip = find(bitmap, hand);
        // Screen y grows downward, so center.y minus tip.y points up. atan2(dx, up) gives 0 at 12
        // o'clock and 90 at 3 o'clock, and adding 360 before the modulo maps a negative result,
        // such as -90 at 9 o'clock, to 270.
        return (Math.toDegrees(Math.atan2(tip[0] - center[0], center[1] - tip[1])) + 360) % 360;
    }

    @Test
    public void appStartSetsUpItsSingletons() {
        // WeatherApplication's startup fills these statics before the test body runs.
        assertSame(app, WeatherApplication.getInstance());
        assertNotNull(WeatherApplication.getRequestQueue());
        assertNotNull(WeatherApplication.packageManager);
        assertNotNull(WeatherManager.getInstance(app).getClient());
    }

    @Test
    public void placedWidgetDrawsOpensAppsStaysCurrentAndIsRemoved() throws Exception {
        ResolveInfo clock = new ResolveInfo();
        clock.activityInfo = new ActivityInfo();
        clock.activityInfo.packageName = "clock";
        // With a clock app registered, getClockIntent returns a PendingIntent, so the clock area
        // gets a click target.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(AlarmClock.ACTION_SHOW_ALARMS), clock);
        View widget = HomeScreen.place(app);
        // Placing the widget schedules the hourly refresh.
        assertNotNull(shadowOf(alarms).getNextScheduledAlarm());
        Bitmap picture = HomeScreen.picture(widget);
        for (int color : new int[] {BACKGROUND, HOUR, MINUTE, CENTER}) {
            assertTrue(find(picture, color)[2] > 0);
        }

        widget.findViewById(R.id.widget_weather_3).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        widget.findViewById(R.id.widget_clock_3).performClick();
        assertEquals(AlarmClock.ACTION_SHOW_ALARMS, shadowOf(app).getNextStartedActivity().getAction());

        picture.eraseColor(0);
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        // Runs the main looper so that the broadcast reaches WidgetService's receiver, which
        // redraws through update.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(find(HomeScreen.picture(widget), BACKGROUND)[2] > 0);
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 30)
                .putExtra(BatteryManager.EXTRA_SCALE, 50));
        shadowOf(Looper.getMainLooper()).idle();
        // A level of 30 on a scale of 50 gives 30 * 100 / 50 = 60 percent.
        assertEquals(60, WidgetProvider.batteryLevel);
        assertTrue(find(HomeScreen.picture(widget), 0xFFFFFFFF)[2] > 0);

        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED)
                .setComponent(new ComponentName(app, WidgetProvider.class)));
        shadowOf(Looper.getMainLooper()).idle();
        // Disabling the provider cancels the refresh alarm.
        assertNull(shadowOf(alarms).getNextScheduledAlarm());
    }

    // The app's clock reads Robolectric's here, set to 15:30 UTC.
    @Test
    @Config(instrumentedPackages = "common")
    public void handsPointAtTheTimeInBothClockModes() {
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        // 15 hours and 30 minutes is 930 minutes, times 60000 ms.
        SystemClock.setCurrentTimeMillis((15 * 60 + 30) * 60000L);
        for (String mode : new String[] {"24", "12"}) {
            // The hour text differs between the two modes, but the hands must point the same way.
            Settings.System.putString(app.getContentResolver(), Settings.System.TIME_12_24, mode);
            Bitmap picture = HomeScreen.picture(HomeScreen.place(app));
            assertEquals(mode.equals("24") ? "15" : "03", ClockFormatter.getInstance().getHour());
            // 15:30 is 15.5 hours, and 15.5 * 30 = 465, which is 105 degrees past 12: the same as
            // 3.5 * 30 for "03". The minute hand at 30 minutes is at 30 * 6 = 180. Both hands are
            // checked to within 8 degrees.
            assertEquals(105, angle(picture, HOUR), 8);
            assertEquals(180, angle(picture, MINUTE), 8);
        }
    }
}
