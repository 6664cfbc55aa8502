package common;

import app.theme.snow.mountain.highway.greenforest.R;

/**
 * Maps an OpenWeatherMap condition to the widget's icon by its id's group: 2xx thunderstorm,
 * 3xx drizzle, 5xx rain, 6xx snow, 7xx mist and fog, 800 clear, 80x clouds.
 */
public class WeatherIconMapper {
    public static int getIconResource(String condition, int weatherId) {
        switch (weatherId / 100) {
            case 2: return R.drawable.weather_thunderstorm;
            case 3: return R.drawable.weather_drizzle;
            case 5: return R.drawable.weather_rain;
            case 6: return R.drawable.weather_snow;
            case 7: return R.drawable.weather_mist;
            case 8: return weatherId == 800 ? R.drawable.weather_clear : R.drawable.weather_clouds;
            default: return R.drawable.weather_unknown;
        }
    }
}
