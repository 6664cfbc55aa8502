package common;

import android.app.Application;

/**
 * Creates the process-wide singletons that the widget uses: the weather manager and its client.
 */
public class AppInitializer {
    public void init(Application application) {
        WeatherManager.getInstance(application);
    }
}
