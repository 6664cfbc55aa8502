package common;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.provider.AlarmClock;

import app.theme.snow.mountain.highway.greenforest.WeatherApplication;

/**
 * Finds the device's clock app for the widget's clock area.
 */
public class ClockPendingIntents {
    /**
     * Returns null when no installed app shows the alarms.
     */
    public static PendingIntent getClockIntent(Context context) {
        Intent intent = new Intent(AlarmClock.ACTION_SHOW_ALARMS);
        if (WeatherApplication.packageManager.resolveActivity(intent, 0) == null) {
            return null;
        }
        return PendingIntent.getActivity(context, 0, intent, 0);
    }
}
