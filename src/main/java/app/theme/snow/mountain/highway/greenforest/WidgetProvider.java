/*
 * Renders the home-screen widget as one bitmap: an analog clock, the weekday, a weather icon with
 * temperature or a status message, and a battery ring. All of these are drawn onto a single static
 * Bitmap/Canvas pair that is reused across updates and freed in onDisabled. The usual path runs
 * through buildWidgetViews, which compares the location setting with lastLocation.
 * createWidgetViews then sets the clock formats, may start a weather fetch, redraws the bitmap and
 * wraps it in RemoteViews with click intents, and updateWidget pushes the result. Fetch progress
 * lives in the static weatherState, which the fetch methods write and drawWidget reads to choose
 * the status text.
 */
package app.theme.snow.mountain.highway.greenforest;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.widget.RemoteViews;

import app.theme.weather.pref.WeatherLocationPreference;

import com.survivingwithandroid.weather.lib.WeatherClient;
import com.survivingwithandroid.weather.lib.WeatherConfig;
import com.survivingwithandroid.weather.lib.exception.LocationProviderNotFoundException;
import com.survivingwithandroid.weather.lib.model.CurrentWeather;
import com.survivingwithandroid.weather.lib.request.WeatherRequest;

import java.lang.reflect.Field;
import java.util.Locale;

import common.ClockFormatter;
import common.DisplayScaler;
import common.FontLoader;
import common.ClockPendingIntents;
import common.WeatherManager;
import common.WeatherIconMapper;
import common.SettingsReader;
import common.WidgetScheduler;
import common.LocationCallback;
import common.CurrentConditionCallback;
import common.ForecastCallback;

public class WidgetProvider extends AppWidgetProvider {
    /**
     * Allocated lazily in createWidgetBitmap at widget size plus padding on each side, erased and
     * reused on every redraw, and recycled and nulled in releaseBitmaps so the next draw allocates
     * a new one.
     */
    private static Bitmap widgetBitmap;
    /**
     * Wraps widgetBitmap; drawWidget and drawBatteryArc draw through it, so createWidgetBitmap
     * must have set it before either one runs.
     */
    private static Canvas widgetCanvas;
    /**
     * Percentage set by the update methods and read by drawBatteryArc; a value of zero or less
     * hides both the battery text and the ring.
     */
    public static int batteryLevel;
    private static PendingIntent clockIntent;
    /**
     * Records that the clock intent lookup has been done, so a null result is kept and the lookup
     * is not repeated on later redraws.
     */
    private static boolean clockIntentReady = false;
    private static final float baseWidth = DisplayScaler.dpToPx(1080f);
    private static final float baseHeight = DisplayScaler.dpToPx(524f);
    private static final float rawHeight = DisplayScaler.dpToPx(524f);
    /**
     * Screens wider than 1080 px get a 20% larger width basis, while heightPx uses a 1920 px
     * threshold, so between those widths aspectRatio is 1/1.2 (about 0.83) and otherwise it is 1.
     */
    private static final float widthPx = (DisplayScaler.getScreenWidth() > 1080 ? baseHeight * 120f / 100f
            : baseHeight);
    private static final float heightPx = (DisplayScaler.getScreenWidth() > 1920 ? rawHeight * 120f / 100f
            : rawHeight);
    private static final float aspectRatio = heightPx / widthPx;
    private static final float widthRatio = widthPx / baseWidth;
    /**
     * Width follows screen width times widthRatio but is capped at widthPx; e.g. on a 1000 px
     * screen widthPx equals baseHeight, so the width is min(1000 × baseHeight / baseWidth,
     * baseHeight).
     */
    private static final int widgetWidth = Math.min((int) (DisplayScaler.getScreenWidth() * widthRatio),
            (int) widthPx);
    /**
     * Height is derived from the width through aspectRatio, so the drawing area keeps its
     * proportions.
     */
    private static final int widgetHeight = (int) (widgetWidth * aspectRatio);
    private static final int padding = DisplayScaler.dpToPx(10f);
    private static String lastLocation = "";
    private static boolean use12HourClock = false;
    private static String[] weekDayNames = {"Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat"};

    public enum WeatherState {UNKOWN, LOADDING, SUCESSED, FAILED, NOPROVIDER}

    /**
     * Divisors for the design coordinates (360, 171, 235, 361) used to place text; each coordinate
     * is scaled by the background size divided by this unit.
     */
    private static final int widthUnit = DisplayScaler.pxToDp(baseHeight);
    private static final int heightUnit = DisplayScaler.pxToDp(rawHeight);

    private static String celsiusUnit = "C";
    private static String fahrenheitUnit = "F";
    /**
     * Shared fetch status: the fetch methods and setWeatherState write it, and drawWidget reads it
     * to pick the message shown when no current weather is stored.
     */
    private static WeatherState weatherState = WeatherState.UNKOWN;

    public static WeatherState setWeatherState(WeatherState state) {
        weatherState = state;
        return weatherState;
    }

    /**
     * Pushes views that were built elsewhere, without redrawing anything.
     */
    public static void pushViews(Context context, RemoteViews views) {
        updateWidget(context, views);
    }

    /**
     * Fetches for the given location directly, bypassing the LOADDING guard and the provider
     * checks in fetchWeatherForCurrentLocation.
     */
    public static void refreshWeather(Context context, String location) {
        fetchWeather(context, location);
    }

    public static RemoteViews getWidgetViews(Context context) {
        return buildWidgetViews(context);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Each system update request is handed to WidgetService instead of being drawn here.
        WidgetService.update(context);
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
    }

    @Override
    public void onEnabled(Context context) {
        // Runs when the first instance is added: it starts the service and the periodic schedule,
        // and onDisabled undoes both.
        WidgetService.start(context);
        WidgetScheduler.schedule(context);
    }

    @Override
    public void onDisabled(Context context) {
        // Runs when the last instance is removed: the shared bitmap is freed so it is not held
        // while no widget shows it.
        releaseBitmaps();
        WidgetScheduler.cancel(context);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
    }

    /**
     * Unlike updateBatteryLevel, the caller decides whether the location counts as changed; this
     * skips the lastLocation comparison and can force a weather fetch.
     */
    public static void updateBatteryLevelAndViews(Context context, boolean locationChanged, int battery) {
        batteryLevel = battery;
        updateWidget(context, createWidgetViews(context, locationChanged));
    }

    public static void updateBatteryLevel(Context context, int battery) {
        batteryLevel = battery;
        updateWidget(context, buildWidgetViews(context));
    }

    public static void refreshWidget(Context context) {
        updateWidget(context, buildWidgetViews(context));
    }

    private static void releaseBitmaps() {
        // The recycled check prevents a second recycle, and nulling both fields makes
        // createWidgetBitmap allocate a fresh pair next time.
        if (widgetBitmap != null && !widgetBitmap.isRecycled()) {
            widgetBitmap.recycle();
            widgetBitmap = null;
        }
        if (widgetCanvas != null) {
            widgetCanvas = null;
        }
    }

    /**
     * A changed location forces a new weather fetch in updateFormats.
     */
    private static RemoteViews createWidgetViews(Context context, boolean locationChanged) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_main_3);
        // Formats are set, and any fetch is started, before drawing, so the clock is drawn with
        // the current 12/24-hour and date patterns.
        updateFormats(context, locationChanged);
        Bitmap bitmap = createWidgetBitmap(context);
        views.setImageViewBitmap(R.id.widget_3, bitmap);
        if (!clockIntentReady) {
            clockIntent = ClockPendingIntents.getClockIntent(context);
            clockIntentReady = true;
        }
        if (clockIntent != null) {
            views.setOnClickPendingIntent(R.id.widget_clock_3, clockIntent);
        }
        // Tapping the weather area opens MainActivity.
        views.setOnClickPendingIntent(R.id.widget_weather_3, createLaunchIntent(context));
        return views;
    }

    private static RemoteViews buildWidgetViews(Context context) {
        String location = WeatherLocationPreference.getLocation(SettingsReader.getLocationSetting(context.getContentResolver()));
        // The location counts as unchanged when both the setting and lastLocation are empty, or
        // when they match; e.g. lastLocation "" with setting "Oslo" is a change and stores "Oslo",
        // but a later "Oslo" is not.
        if ((TextUtils.isEmpty(location) && TextUtils.isEmpty(lastLocation)) || lastLocation.equals(location)) {
            return createWidgetViews(context, false);
        } else {
            lastLocation = location;
            return createWidgetViews(context, true);
        }
    }

    private static void updateFormats(Context context, boolean locationChanged) {
        // Follows the device 24-hour setting: HH gives 00–23 and hh gives 01–12.
        if (DateFormat.is24HourFormat(context)) {
            ClockFormatter.getInstance().setTimeFormat("HH", "mm");
            use12HourClock = false;
        } else {
            ClockFormatter.getInstance().setTimeFormat("hh", "mm");
            use12HourClock = true;
        }

        // For country CN the date uses 月/日 suffixes and the week pattern is the full English day
        // name, which drawWidget later looks up as a string resource name; other countries use the
        // short name in the default locale.
        if (Locale.getDefault().getCountry().equals("CN")) {
            ClockFormatter.getInstance().setDateFormat("MM月", "dd日", "yyyy");
            ClockFormatter.getInstance().setWeekFormat("EEEE", Locale.ENGLISH);
        } else {
            ClockFormatter.getInstance().setDateFormat("MM", "dd", "yyyy");
            ClockFormatter.getInstance().setWeekFormat("EEE", Locale.getDefault());
        }
        ClockFormatter.getInstance().init(context);

        // A fetch starts here only when no weather is stored and no attempt has been made (state
        // UNKOWN), or when the location changed; after FAILED or NOPROVIDER no new fetch starts
        // here until the location changes.
        if ((WeatherManager.getInstance(context).getCurrentWeather() == null && weatherState == WeatherState.UNKOWN) || locationChanged) {
            fetchWeatherForCurrentLocation(context);
        }
    }

    private static Bitmap createWidgetBitmap(Context context) {
        if (widgetBitmap == null) {
            widgetBitmap = Bitmap.createBitmap(widgetWidth + (2 * padding), widgetHeight + (2 * padding), Bitmap.Config.ARGB_8888);
        }
        if (widgetCanvas == null) {
            widgetCanvas = new Canvas(widgetBitmap);
        }
        // The previous frame is cleared because the bitmap is reused and each layer is drawn over
        // whatever is already there.
        widgetBitmap.eraseColor(Color.TRANSPARENT);
        drawWidget(context);
        return widgetBitmap;
    }

    private static void drawWidget(Context context) {
        String country = Locale.getDefault().getCountry();
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // These resources are decoded again on every redraw, and drawBatteryArc decodes the
        // background again so it can compute the same origin.
        Bitmap originalBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.widget_bg_3);
        Bitmap drawLogo = BitmapFactory.decodeResource(
                context.getResources(), R.drawable.widget3_font);
        Bitmap drawHour = BitmapFactory.decodeResource(
                context.getResources(), R.drawable.widget3_hour);
        Bitmap drawMinute = BitmapFactory.decodeResource(
                context.getResources(), R.drawable.widget3_min);
        Bitmap drawCenter = BitmapFactory.decodeResource(
                context.getResources(), R.drawable.widget3_center);
        Bitmap drawAndroid = BitmapFactory.decodeResource(
                context.getResources(), R.drawable.widget3_font1);
        Matrix matrix = new Matrix();
        matrix.postScale(1f, 1f);
        Bitmap originalBackground = Bitmap.createBitmap(originalBitmap, 0, 0, originalBitmap.getWidth(),
                originalBitmap.getHeight(), matrix, true);
        int originalBgWidth = originalBackground.getWidth();
        int originalBgHeight = originalBackground.getHeight();
        // Centers the background inside the padded bitmap; leftLocation and topLocation are the
        // origin for every later position.
        int leftLocation = padding + (widgetWidth - originalBgWidth) / 2;
        int topLocation = padding + (widgetHeight - originalBgHeight) / 2;
        // The clock pivot sits at 32% of the background width, less 1 dp, and at 69% of its
        // height.
        int centerX = (int) (originalBackground.getWidth() * 32 / 100f) + leftLocation - DisplayScaler.dpToPx(1f);
        int centerY = (int) (originalBackground.getHeight() * 69 / 100f) + topLocation;
        // Each hand is placed with its bottom centre on the pivot, so at angle 0 it points
        // straight up and rotation swings it around its base.
        int hourX = centerX - drawHour.getWidth() / 2;
        int hourY = centerY - drawHour.getHeight() - DisplayScaler.dpToPx(0f);
        int minuteX = centerX - drawMinute.getWidth() / 2;
        int minuteY = centerY - drawMinute.getHeight() - DisplayScaler.dpToPx(0f);

        widgetCanvas.drawBitmap(originalBackground, leftLocation, topLocation, paint);
        widgetCanvas.drawBitmap(drawLogo, leftLocation + (originalBgWidth - drawLogo.getWidth()) / 2,
                topLocation + (originalBgHeight - drawLogo.getHeight()) / 2, paint);

        // Drawn at 43%/6% of the background, next to the top-left corner of the battery ring's
        // bounds.
        widgetCanvas.drawBitmap(drawAndroid, leftLocation + (int) (originalBackground.getWidth() * 43 / 100f) + DisplayScaler.dpToPx(1f),
                topLocation + (int) (originalBackground.getHeight() * 6 / 100f) + DisplayScaler.dpToPx(1f), paint);

        // 时钟
        ClockFormatter.getInstance().updateTime();
        String hour = ClockFormatter.getInstance().getHour();
        String min = ClockFormatter.getInstance().getMinute();
        ClockFormatter.getInstance().getSecond();
        ClockFormatter.getInstance().getDay();
        ClockFormatter.getInstance().getMonth();
        String week = ClockFormatter.getInstance().getWeek();
        Rect targetRect = new Rect();

        if (!TextUtils.isEmpty(hour) && !TextUtils.isEmpty(min)) {
            // Integer degrees clockwise from 12 o'clock, 6 per minute; e.g. 45 minutes gives 270.
            int minuteAngle = (Integer.parseInt(min) * 360) / 60;
            int hourAngle;
            // Hours above 12 are folded onto the 12-hour dial, and the hour hand moves 30° per
            // hour plus half a degree per minute; e.g. 15:30 gives (3 × 360) / 12 + (30 × 30) / 60
            // = 90 + 15 = 105°.
            if (Integer.parseInt(hour) > 12) {
                hourAngle = ((Integer.parseInt(hour) - 12) * 360) / 12 + ((Integer.parseInt(min) * 30) / 60);
            } else {
                hourAngle = ((Integer.parseInt(hour) * 360) / 12) + (Integer.parseInt(min) * 30) / 60;
            }

            drawRotatedBitmap(widgetCanvas, drawHour,
                    hourX, hourY, centerX, centerY, paint, hourAngle);
            drawRotatedBitmap(widgetCanvas, drawMinute,
                    minuteX, minuteY, centerX, centerY, paint, minuteAngle);
        }

        // The centre cap is drawn after the hands so it covers their pivot ends.
        widgetCanvas.drawBitmap(drawCenter,
                centerX - drawCenter.getWidth() / 2, centerY - drawCenter.getHeight() / 2,
                paint);
        if (!TextUtils.isEmpty(week)) {
            // The week value is a string resource key; resolve it to its localized text
            try {
                // The string is found by name through reflection; if the field is missing or
                // unreadable, the exception is printed and week keeps its raw formatted value,
                // which is drawn as is.
                Field field = R.string.class.getField(week);
                int stringID = (Integer) field.get(null);
                week = context.getResources().getString(stringID);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
            }

            paint.setTypeface(FontLoader.getTypeface(context, context.getResources().getString(R.string.week_font_type_3)));
            // For country CN the paint is replaced with a fresh one, which drops the custom
            // typeface so the default font is used; size, colour and alignment are then set on
            // whichever paint is current.
            if (country.equals("CN")) {
                paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            }
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTextSize(context.getResources().getDimension(R.dimen.week_font_size_3));
            paint.setColor(context.getResources().getColor(R.color.week_font_color_3));
            paint.getTextBounds(week, 0, week.length(), targetRect);

            // Design coordinate 360 is scaled by background width over widthUnit; multiplying
            // before dividing stops the integer result from truncating toward zero.
            int xPos = leftLocation + (360 * originalBgWidth / widthUnit) + DisplayScaler.dpToPx(1f);
            // Adding the measured text height moves the baseline down, so the top of the glyphs
            // lands near the design line.
            int yPos = topLocation + (235 * originalBgHeight / heightUnit) + targetRect.height() - DisplayScaler.dpToPx(2f);
            widgetCanvas.drawText(week, xPos, yPos, paint);
        }

        CurrentWeather currentWeather = WeatherManager.getInstance(context).getCurrentWeather();

        if (currentWeather != null) {
            // The icon is chosen from the condition text and the weather id, then scaled to 60%
            // with filtering and drawn at 54%/5% of the background.
            int resourceID = WeatherIconMapper.getIconResource(currentWeather.weather.currentCondition.getCondition(),
                    currentWeather.weather.currentCondition.getWeatherId());
            Bitmap drawableBitmap = BitmapFactory.decodeResource(context.getResources(), resourceID);
            int bitmapWidth = drawableBitmap.getWidth();
            int bitmapHeight = drawableBitmap.getHeight();

            matrix = new Matrix();
            matrix.postScale(0.6f, 0.6f);

            Bitmap resizedBitmap = Bitmap.createBitmap(drawableBitmap, 0, 0, bitmapWidth, bitmapHeight,
                    matrix, true);
            int weatherX = leftLocation + (int) (originalBgWidth * 54 / 100f) - DisplayScaler.dpToPx(1f);
            int weatherY = topLocation + (int) (originalBgHeight * 5 / 100f);
            widgetCanvas.drawBitmap(resizedBitmap,
                    weatherX, weatherY, paint);

            // Only an exact "C" selects Celsius formatting; the label appends a degree sign and
            // the unit, e.g. a formatted 72 with "F" becomes "72°F".
            String tempUnit = SettingsReader.getTempUnit(context.getContentResolver());
            SettingsReader.getLocationSetting(context.getContentResolver());
            // The temperature is truncated toward zero to a whole number before formatting.
            int tempValue = (int) currentWeather.weather.temperature.getTemp();
            String temperatureText = SettingsReader.formatTemperature(tempValue, tempUnit.equals(celsiusUnit))
                    + "°" + tempUnit;
            if (!TextUtils.isEmpty(temperatureText)) {
                paint.setTypeface(FontLoader.getTypeface(context, context.getResources().getString(R.string.temp_font_type_3)));

                if (country.equals("CN")) {
                    paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                }

                paint.setTextAlign(Paint.Align.CENTER);
                paint.setTextSize(context.getResources().getDimension(R.dimen.temp_font_size_3));
                paint.setColor(context.getResources().getColor(R.color.temp_font_color_3));
                paint.getTextBounds(temperatureText, 0, temperatureText.length(), targetRect);
                int xPosition = leftLocation + (360 * originalBgWidth / widthUnit) + DisplayScaler.dpToPx(1f);
                int yPosition = topLocation + (171 * originalBgHeight / heightUnit) + targetRect.height() + DisplayScaler.dpToPx(2f);
                widgetCanvas.drawText(temperatureText, xPosition, yPosition, paint);
            }
        } else {
            String statusText = "";

            paint.setTypeface(FontLoader.getTypeface(context, context.getResources().getString(R.string.loading_font_type_3)));
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTextSize(context.getResources().getDimension(R.dimen.loading_font_size_3));
            paint.setColor(context.getResources().getColor(R.color.loading_font_color_3));

            // FAILED and UNKOWN both show the no-data text, LOADDING shows the loading text and
            // NOPROVIDER shows the no-location text; SUCESSED with no stored weather leaves the
            // text empty.
            if (weatherState == WeatherState.FAILED || weatherState == WeatherState.UNKOWN) {
                statusText = context.getResources().getString(R.string.weather_no_data_1);
            } else if (weatherState == WeatherState.LOADDING) {
                statusText = context.getResources().getString(R.string.text_loading);
            } else if (weatherState == WeatherState.NOPROVIDER) {
                statusText = context.getResources().getString(R.string.weather_no_location);
            }

            paint.getTextBounds(statusText, 0, statusText.length(), targetRect);
            // The status text takes the same spot as the temperature, and the two branches never
            // draw both.
            int xPosition = leftLocation + (360 * originalBgWidth / widthUnit) + DisplayScaler.dpToPx(1f);
            int yPosition = topLocation + (171 * originalBgHeight / heightUnit) + targetRect.height() + DisplayScaler.dpToPx(2f);
            widgetCanvas.drawText(statusText, xPosition, yPosition, paint);
        }

        // 电量
        drawBatteryArc(context);
    }

    /**
     * Draws the battery percentage and ring onto the shared widgetCanvas, so createWidgetBitmap
     * must already have run; the background origin is recomputed the same way drawWidget computes
     * it.
     */
    public static void drawBatteryArc(Context context) {
        String country = Locale.getDefault().getCountry();
        Bitmap originalBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.widget_bg_3);
        Matrix matrix = new Matrix();
        matrix.postScale(1f, 1f);
        Bitmap originalBackground = Bitmap.createBitmap(originalBitmap, 0, 0, originalBitmap.getWidth(),
                originalBitmap.getHeight(), matrix, true);
        int originalBgWidth = originalBackground.getWidth();
        int originalBgHeight = originalBackground.getHeight();
        int leftLocation = padding + (widgetWidth - originalBgWidth) / 2;
        int topLocation = padding + (widgetHeight - originalBgHeight) / 2;
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Rect targetRect = new Rect();

        // 底部电量
        if (batteryLevel > 0) {
            String level = batteryLevel + "%";
            paint.setTypeface(FontLoader.getTypeface(context, context.getResources().getString(R.string.battery_font_type_3)));
            if (country.equals("CN")) {
                paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            }
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTextSize(context.getResources().getDimension(R.dimen.battery_font_size_3));
            paint.setColor(context.getResources().getColor(R.color.battery_font_color_3));
            paint.getTextBounds(level, 0, level.length(), targetRect);
            int xPosition = leftLocation + (360 * originalBgWidth / widthUnit) - DisplayScaler.dpToPx(1f);
            int yPosition = topLocation + (361 * originalBgHeight / heightUnit) + targetRect.height() - DisplayScaler.dpToPx(4f);
            widgetCanvas.drawText(level, xPosition, yPosition, paint);

            // 电量
            Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            ringPaint.setStrokeWidth(DisplayScaler.dpToPx(2f));
            ringPaint.setColor(context.getResources().getColor(R.color.white));
            ringPaint.setStyle(Paint.Style.STROKE);
            // The ring bounds run from 43%/6% of the background, plus 2 dp, to 94%/56%.
            RectF rectF = new RectF(leftLocation + (int) (originalBackground.getWidth() * 43 / 100f) + DisplayScaler.dpToPx(2f),
                    topLocation + (int) (originalBackground.getHeight() * 6 / 100f) + DisplayScaler.dpToPx(2f),
                    leftLocation + (int) (originalBackground.getWidth() * 94 / 100f),
                    topLocation + (int) (originalBackground.getHeight() * 56 / 100f));
            // The arc starts at 270°, which is the top in Canvas angles, and sweeps clockwise in
            // proportion to the level; e.g. 75% gives (int)(75 × 360 / 100f) = 270°, three
            // quarters of a circle.
            widgetCanvas.drawArc(rectF, 270, (int) (batteryLevel * 360 / 100f), false, ringPaint);
        }
    }

    public static void fetchWeatherForCurrentLocation(Context context) {
        // Prevents a second fetch from starting while one is LOADDING. The state is set before
        // buildWidgetViews because that call reaches updateFormats, which can call back into this
        // method, and this check then returns at once.
        if (weatherState != WeatherState.LOADDING) {
            weatherState = WeatherState.LOADDING;
            // The returned views are not pushed here; this call refreshes lastLocation and redraws
            // the shared bitmap.
            buildWidgetViews(context);
            String location = WeatherLocationPreference.getLocation(SettingsReader.getLocationSetting(context.getContentResolver()));

            // With no saved location, the code falls back to device positioning, which needs a
            // provider name from settings.
            if (TextUtils.isEmpty(location)) {
                String locationProvider = SettingsReader.getLocationProvider(context);
                if (locationProvider == null) {
                    weatherState = WeatherState.NOPROVIDER;
                    buildWidgetViews(context);
                    // refreshWidget rebuilds and pushes the views, so the no-location text appears
                    // on screen.
                    refreshWidget(context);
                } else {
                    WeatherClient weatherClient = WeatherManager.getInstance(context).getClient();
                    if (weatherClient != null) {
                        try {
                            // The lookup reports through LocationCallback; a missing provider or a
                            // SecurityException from denied location access sets FAILED and
                            // redraws at once.
                            weatherClient.searchCityByLocation(WeatherClient.createDefaultCriteria(), new LocationCallback(context));
                        } catch (LocationProviderNotFoundException e) {
                            weatherState = WeatherState.FAILED;
                            updateWidget(context, buildWidgetViews(context));
                        } catch (SecurityException sec) {
                            weatherState = WeatherState.FAILED;
                            updateWidget(context, buildWidgetViews(context));
                        }
                    } else {
                        // Without a weather client nothing can be requested, so the state becomes
                        // FAILED.
                        weatherState = WeatherState.FAILED;
                        updateWidget(context, buildWidgetViews(context));
                    }
                }
            } else {
                // A saved location skips positioning and requests weather for that location
                // directly.
                fetchWeather(context, location);
            }
        }
    }

    private static void fetchWeather(Context context, String location) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        WeatherClient weatherClient = WeatherManager.getInstance(context).getClient();
        if (weatherClient == null) {
            weatherState = WeatherState.FAILED;
            updateWidget(context, buildWidgetViews(context));
            return;
        }
        // The shared config is changed in place and passed back to the client, requesting up to 3
        // results, 3 forecast days and unit system I.
        WeatherConfig config = WeatherManager.getInstance(context).getConfig();
        config.ApiKey = "YOUR_API_KEY";
        settings.getString(context.getString(R.string.pref_key_temp_unit), fahrenheitUnit);
        config.maxResult = 3;
        config.numDays = 3;
        config.unitSystem = WeatherConfig.UNIT_SYSTEM.I;
        weatherClient.updateWeatherConfig(config);
        // One request for the location feeds both the current-condition call and the forecast
        // call, each with its own callback.
        WeatherRequest weatherRequest = new WeatherRequest(location);
        weatherClient.getCurrentCondition(weatherRequest, new CurrentConditionCallback(context));
        weatherClient.getForecastWeather(weatherRequest, new ForecastCallback(context));
    }

    private static void updateWidget(Context context, RemoteViews views) {
        // Targets the provider component, so every placed instance of this widget gets the same
        // views.
        ComponentName widgetComponent = new ComponentName(context, WidgetProvider.class);
        AppWidgetManager.getInstance(context).updateAppWidget(widgetComponent, views);
    }

    private static PendingIntent createLaunchIntent(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        // Uses request code 0 and no flags; each tap opens MainActivity.
        return PendingIntent.getActivity(context, 0, intent, 0);
    }

    /**
     * Rotates the canvas by angle degrees about the pivot, draws the bitmap at its unrotated
     * position, then restores the saved state so later drawing is not rotated; an angle of 0 skips
     * the rotation.
     */
    static void drawRotatedBitmap(Canvas canvas, Bitmap bitmap,
                                  float bitmapLeft, float bitmapTop, float pivotX, float pivotY,
                                  Paint paint, float angle) {
        canvas.save();

        if (angle != 0) {
            canvas.rotate(angle, pivotX, pivotY);
        }

        canvas.drawBitmap(bitmap, bitmapLeft, bitmapTop, paint);

        if (angle != 0) {
            canvas.rotate(-angle, pivotX, pivotY);
        }
        canvas.restore();
    }
}
