package app.theme.snow.mountain.highway.greenforest;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.IBinder;

/**
 * Keeps the widget current while it runs: the minute tick redraws the clock and battery changes
 * redraw the level. ACTION_TIME_TICK only reaches a registered receiver, hence the service.
 */
public class WidgetService extends Service {
    public static final String ACTION_REFRESH_WEATHER = "app.theme.snow.mountain.highway.greenforest.REFRESH_WEATHER";

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
                int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
                WidgetProvider.updateBatteryLevel(context, intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0) * 100 / scale);
            } else {
                update(context);
            }
        }
    };

    public static void start(Context context) {
        context.startService(new Intent(context, WidgetService.class));
    }

    // Also starts the service if it is not running yet.
    public static void update(Context context) {
        start(context);
        WidgetProvider.pushViews(context, WidgetProvider.getWidgetViews(context));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        IntentFilter filter = new IntentFilter(Intent.ACTION_TIME_TICK);
        filter.addAction(Intent.ACTION_BATTERY_CHANGED);
        registerReceiver(receiver, filter);
    }

    // WidgetScheduler's alarm starts the service with ACTION_REFRESH_WEATHER.
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_REFRESH_WEATHER.equals(intent.getAction())) {
            WidgetProvider.fetchWeatherForCurrentLocation(this);
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(receiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
