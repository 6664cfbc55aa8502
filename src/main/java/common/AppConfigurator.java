package common;

import android.app.Application;

import java.util.Locale;

/**
 * Applies the app's configuration once the singletons exist: the weather comes in the device's
 * language. The client holds the same config object.
 */
public class AppConfigurator {
    public static void configure(Application application) {
        WeatherManager.getInstance(application).getConfig().lang = Locale.getDefault().getLanguage();
    }
}
