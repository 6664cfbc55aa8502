package common;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Formats the current time with the patterns set before init. Hour and minute come with ASCII
 * digits, since the widget parses them to turn the hands.
 */
public class ClockFormatter {
    private static final ClockFormatter instance = new ClockFormatter();
    private String hourPattern = "HH";
    private String minutePattern = "mm";
    private String monthPattern = "MM";
    private String dayPattern = "dd";
    private String weekPattern = "EEE";
    private Locale weekLocale = Locale.getDefault();
    private Calendar calendar = Calendar.getInstance();

    public static ClockFormatter getInstance() {
        return instance;
    }

    public void setTimeFormat(String hour, String minute) {
        hourPattern = hour;
        minutePattern = minute;
    }

    public void setDateFormat(String month, String day, String year) {
        monthPattern = month;
        dayPattern = day;
    }

    public void setWeekFormat(String week, Locale locale) {
        weekPattern = week;
        weekLocale = locale;
    }

    // Takes up the current time zone, which may have changed since the last draw.
    public void init(Context context) {
        calendar = Calendar.getInstance();
    }

    public void updateTime() {
        calendar.setTimeInMillis(System.currentTimeMillis());
    }

    private String format(String pattern, Locale locale) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, locale);
        format.setTimeZone(calendar.getTimeZone());
        return format.format(calendar.getTime());
    }

    public String getHour() {
        return format(hourPattern, Locale.US);
    }

    public String getMinute() {
        return format(minutePattern, Locale.US);
    }

    public String getSecond() {
        return format("ss", Locale.US);
    }

    public String getDay() {
        return format(dayPattern, Locale.getDefault());
    }

    public String getMonth() {
        return format(monthPattern, Locale.getDefault());
    }

    public String getWeek() {
        return format(weekPattern, weekLocale);
    }
}
