/*
 * Schedules and cancels one repeating alarm whose PendingIntent starts WidgetService with the
 * weather-refresh action.
 */
package common;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import app.theme.snow.mountain.highway.greenforest.WidgetService;

/**
 * An hourly alarm that has WidgetService fetch the weather again.
 */
public class WidgetScheduler {
    public static void schedule(Context context) {
        // RTC does not wake a sleeping device; the first run comes an hour from now, and inexact
        // repeats let the system batch it.
        getAlarmManager(context).setInexactRepeating(AlarmManager.RTC, System.currentTimeMillis() + AlarmManager.INTERVAL_HOUR,
                AlarmManager.INTERVAL_HOUR, getRefreshIntent(context));
    }

    public static void cancel(Context context) {
        getAlarmManager(context).cancel(getRefreshIntent(context));
    }

    private static AlarmManager getAlarmManager(Context context) {
        return (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }

    private static PendingIntent getRefreshIntent(Context context) {
        // Built the same way on each call, so cancel finds the scheduled PendingIntent and a
        // second schedule replaces it.
        Intent intent = new Intent(context, WidgetService.class).setAction(WidgetService.ACTION_REFRESH_WEATHER);
        return PendingIntent.getService(context, 0, intent, 0);
    }
}
