/*
 * Lists the SimpleDateFormat patterns offered for the DATE_FORMAT preference, which
 * TimeFormatter.formatDate applies, plus the drawer's navigation targets.
 */
package com.drasalia.weather.radar.widget.helpers;

/**
 * Date patterns the user can choose from (stored as DATE_FORMAT), and the targets of the radar
 * drawer's navigation rows.
 */
public class DateFormats {

    public static String[] patterns = {"dd/MM/yyyy", "MM/dd/yyyy", "yyyy/MM/dd", "dd-MM-yyyy", "MM-dd-yyyy",
            "yyyy-MM-dd", "dd.MM.yyyy", "MMM d, yyyy", "d MMM yyyy"};

    public enum NavigationAction {
        HOME,
        MANAGER_LOCATION,
        WEATHER_FORECAST
    }
}
