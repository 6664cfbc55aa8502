/*
 * Application subclass whose onCreate stores itself in a static singleton, runs AppInitializer and
 * AppConfigurator, and builds one shared Volley RequestQueue; the static getters return null until
 * onCreate has run.
 */
package app.theme.snow.mountain.highway.greenforest;

import android.app.Application;
import android.content.pm.PackageManager;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

import common.AppInitializer;
import common.AppConfigurator;

public class WeatherApplication extends Application {
	public static WeatherApplication instance = null;
	public static PackageManager packageManager = null;
	private static RequestQueue requestQueue;
	private AppInitializer appInitializer = null;

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		this.appInitializer = new AppInitializer();
		this.appInitializer.init(this);
		// The queue is created after AppInitializer.init, so any caller of getRequestQueue that
		// runs before this point receives null.
		requestQueue = Volley.newRequestQueue(instance);
		AppConfigurator.configure(this);
		packageManager = instance.getPackageManager();
	}

	public static WeatherApplication getInstance() {
		return instance;
	}
	public static RequestQueue getRequestQueue() {
		return requestQueue;
	}
}
