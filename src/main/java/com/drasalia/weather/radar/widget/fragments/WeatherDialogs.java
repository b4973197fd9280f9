/*
 * Builds and shows three full-width, untitled weather dialogs: current conditions with the day's
 * range, extra current details with the first daily entry's sunrise, sunset and moon phase, and
 * one daily or hourly forecast entry. Each show method inflates its layout the first time, keeps
 * the child views in fields, and on later calls refills those same views. It then detaches the
 * root from any earlier parent and gives it to a new Dialog. Temperatures are treated as
 * Fahrenheit and converted on request, while wind, pressure and precipitation follow stored unit
 * preferences. isFahrenheit and is12HourClock choose the scale and clock pattern.
 */
package com.drasalia.weather.radar.widget.fragments;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drasalia.weather.forecast.channel.dailyforecast.liveradarmaps.R;
import com.drasalia.weather.radar.widget.database.PreferenceHelper;
import com.drasalia.weather.radar.widget.helpers.TimeFormatter;
import com.drasalia.weather.radar.widget.helpers.WeatherUtils;
import com.drasalia.weather.radar.widget.models.Precipitation;
import com.drasalia.weather.radar.widget.models.Pressure;
import com.drasalia.weather.radar.widget.models.WindSpeed;
import com.drasalia.weather.radar.widget.models.weather.Currently;
import com.drasalia.weather.radar.widget.models.weather.DataDay;
import com.drasalia.weather.radar.widget.models.weather.DataHour;
import com.drasalia.weather.radar.widget.models.weather.WeatherEntity;
import com.utility.DebugLog;
import com.utility.SharedPreference;

import java.text.DecimalFormat;

/**
 * One instance holds three cached view trees, one per dialog, so a view tree is inflated only once
 * for the object's lifetime. Each tree is inflated with the Context of the first call that needed
 * it, and later calls with another Context reuse that tree.
 */
public class WeatherDialogs {
    /**
     * Views of the current-conditions dialog, bound once when currentlyView is first inflated.
     */
    private ImageView ivCloseCurrently;
    private TextView tvDate, tvHour, tvTemperature, tvTypeTemperature, tvMaxTemperature;
    private TextView tvMinTemperature, tvWind, tvRainProbability, tvSummary;
    private ImageView ivSummary;
    /**
     * Root of the current-conditions layout; null until the first showCurrentlyDialog call, which
     * also fills the fields above.
     */
    private View currentlyView;
    /**
     * Bound from the layout but not read again in this class.
     */
    private View rlDialogContainer;
    /**
     * Root of the detail layout; while it is null, the detail fields that follow it are unbound,
     * and showWeatherDetailDialog fills them on first use.
     */
    private View weatherDetailView;
    private TextView tvHumidity;
    private TextView tvChanceOfRain;
    private TextView tvPrecipitation;
    private TextView tvApparentTemperature;
    private TextView tvSunrise;
    private TextView tvDewPoint;
    private TextView tvCloudCover;
    private TextView tvUvIndex;
    private TextView tvPressure;
    private TextView tvSunset;
    private TextView tvMoonPhases;
    private ImageView ivWeatherHome;
    private ImageView ivMoonPhases;
    private ImageView ivCloseDetail;
    /**
     * Package-private views of the single-entry dialog, bound together with itemView on the first
     * showDayHourDialog call.
     */
    TextView tvDateItem, tvTimeItem, tvSummaryItem, tvHumidityItem, tvChanceOfRainItem, tvPrecipitationItem,
            tvWindSpeed, tvWindChill, tvDewPointItem, tvCloudCoverItem, tvPressureItem, tvTemperatureItem, tvTypeTemperatureItem,
            tvUvIndexItem, tvMoonPhasesItem;
    ImageView ivWeather;
    TextView tvMinTemperatureItem;
    TextView tvMaxTemperatureItem;
    TextView tvWindDirection;
    TextView tvDay;
    TextView tvOzone;
    LinearLayout llTemperature, llMinMaxTemperature;
    /**
     * Root of the single-entry layout, reused by every showDayHourDialog call after the first.
     */
    private View itemView;
    View ivCloseItem;

    public WeatherDialogs() {

    }

    /**
     * Fills the cached current-conditions views from currently and the day's min and max from
     * dataDay, then shows them in a new Dialog. Any exception thrown before the Dialog is built,
     * such as a null summary or null dataDay, is printed and no dialog appears.
     */
    public void showCurrentlyDialog(final Context context, Currently currently,
                                    int timeOffset, DataDay dataDay) {

        // Inflation and findViewById run only once; each later call skips this block and just
        // rewrites text and images on the same views.
        if (currentlyView == null) {
            // Inflated with a null parent, so the root has no parent until a Dialog takes it as
            // content.
            currentlyView = LayoutInflater.from(context).inflate(R.layout.dialog_detail_currently, null);

            tvDate = currentlyView.findViewById(R.id.tvDate);
            tvHour = currentlyView.findViewById(R.id.tvHour);
            tvTemperature = currentlyView.findViewById(R.id.tvTemperature);
            tvTypeTemperature = currentlyView.findViewById(R.id.tvTypeTemperature);
            tvMaxTemperature = currentlyView.findViewById(R.id.tvMaxTemperature);
            tvMinTemperature = currentlyView.findViewById(R.id.tvMinTemperature);
            tvRainProbability = currentlyView.findViewById(R.id.tv_rain_probability);
            tvWind = currentlyView.findViewById(R.id.tvWind);
            tvSummary = currentlyView.findViewById(R.id.tvSummary);
            ivSummary = currentlyView.findViewById(R.id.iv_summary);
            ivCloseCurrently = currentlyView.findViewById(R.id.iv_close_dialog);
            rlDialogContainer = currentlyView.findViewById(R.id.rl_dialog_container);
        }

        try {

            // A view can be in only one parent at a time. The previous Dialog's content frame may
            // still hold this root, so it is removed there before setContentView adds it again,
            // which would otherwise throw IllegalStateException.
            if (currentlyView.getParent() != null)
                ((ViewGroup) currentlyView.getParent()).removeAllViews();

            // The icon comes from the icon code, but any summary containing "Humid"
            // (case-sensitive) overrides it with the humidity drawable.
            int iconId = WeatherUtils.getWeatherIcon(currently.getIcon());
            if (currently.getSummary().contains("Humid")) {
                iconId = R.drawable.humidity;
            }
            ivSummary.setImageResource(iconId);
            // The date and time come from the current time shifted by timeOffset, not from a
            // timestamp in currently.
            tvDate.setText(TimeFormatter.getDateOfTimeZone(context, timeOffset));
            // The preference returns false unless it reads "true", so 24-hour "HH:mm" (for example
            // 14:05) is the default; 12-hour mode shows "hh:mm a", as in 02:05 PM.
            if (!is12HourClock(context)) {
                tvHour.setText(TimeFormatter.getTimeOfTimeZone(timeOffset, "HH:mm"));
            } else
                tvHour.setText(TimeFormatter.getTimeOfTimeZone(timeOffset, "hh:mm a"));
            tvSummary.setText(WeatherUtils.translateSummary(currently.getSummary(), context));
            // Fahrenheit mode rounds the stored values directly. The Celsius branch converts each
            // one first.
            if (isFahrenheit(context)) {
                tvTemperature.setText("" + Math.round(currently.getTemperature()));
                tvMinTemperature.setText("" + Math.round(dataDay.getTemperatureMin()));
                tvMaxTemperature.setText("" + Math.round(dataDay.getTemperatureMax()));
                tvTypeTemperature.setText("F");
            } else {

                // Only the current Celsius temperature is zero-padded, and only when it rounds to
                // 1 through 9: 4.6 becomes "05". A value of 0, a negative value or 10 and above
                // shows unpadded, and min and max are never padded.
                if (Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())) < 10 & Math.round(
                                WeatherUtils.fahrenheitToCelsius(currently.getTemperature())) > 0)
                    tvTemperature.setText("0" +
                                          Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())) + "");
                else
                    tvTemperature.setText(Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())) +
                                          "");
                // The day's range comes from the dataDay argument, not from currently.
                tvMinTemperature.setText(Math.round(WeatherUtils.fahrenheitToCelsius(dataDay.getTemperatureMin())) + "");
                tvMaxTemperature.setText(Math.round(WeatherUtils.fahrenheitToCelsius(dataDay.getTemperatureMax())) + "");
                tvTypeTemperature.setText("C");
            }

            //Rain
            StringBuilder dataWeather = new StringBuilder();
            // Builds text like "(type) 50%": the translated precipitation type in parentheses,
            // then the probability as a percentage.
            dataWeather.append("(");
            dataWeather.append(WeatherUtils.getPrecipTypeText(context, currently.getPrecipType()));
            dataWeather.append(")");
            try {
                dataWeather.append(" ");
                // The probability is a string fraction. Null counts as "0", and the cast truncates
                // after scaling, so "0.5" gives 50 and "0.999" gives 99.
                dataWeather.append(
                        (int) (Float.parseFloat(currently.getPrecipProbability() == null ? "0" :
                                                        currently.getPrecipProbability()) *
                               100.0f));
            } catch (NumberFormatException e) {
                // An unparseable probability string falls back to 0 percent instead of failing the
                // whole dialog.
                dataWeather.append(" ");
                dataWeather.append(0);
            }
            dataWeather.append("%");
            tvRainProbability.setText(dataWeather.toString().trim());

            StringBuilder windSpeed = new StringBuilder();
            // The preference defaults to km/h when unset. Each branch reads it again and compares
            // it with the WindSpeed constant's string form.
            if (SharedPreference.getString(context, "WIND_SPEED_UNIT",
                                           WindSpeed.Kmh.toString())
                                .equals(WindSpeed.Kmh.toString())) {
                windSpeed.append(String.valueOf(Math.round(WeatherUtils.toKmh(currently.getWindSpeed()))));
                windSpeed.append(" ");
                windSpeed.append(context.getString(R.string.distance_km));
            } else if (SharedPreference.getString(context, "WIND_SPEED_UNIT",
                                                  WindSpeed.Kmh.toString())
                                       .equals(WindSpeed.Ms.toString())) {
                windSpeed.append(String.valueOf(Math.round(WeatherUtils.toMs(currently.getWindSpeed()))));
                windSpeed.append(" ");
                windSpeed.append(context.getString(R.string.distance_ms));
            } else if (SharedPreference.getString(context, "WIND_SPEED_UNIT",
                                                  WindSpeed.Kmh.toString())
                                       .equals(WindSpeed.Knot.toString())) {
                windSpeed.append(String.valueOf(Math.round(WeatherUtils.toKnot(currently.getWindSpeed()))));
                windSpeed.append(" ");
                windSpeed.append(context.getString(R.string.distance_knot));
            } else if (SharedPreference.getString(context, "WIND_SPEED_UNIT",
                                                  WindSpeed.Kmh.toString())
                                       .equals(WindSpeed.Fts.toString())) {
                windSpeed.append(String.valueOf(Math.round(WeatherUtils.toFts(currently.getWindSpeed()))));
                windSpeed.append(" ");
                windSpeed.append(context.getString(R.string.distance_fts));
            } else {
                // Any stored unit not matched above shows the raw wind speed, rounded and labelled
                // with the distance_mi string, without conversion.
                windSpeed.append(String.valueOf(Math.round(currently.getWindSpeed())));
                windSpeed.append(" ");
                windSpeed.append(context.getString(R.string.distance_mi));
            }
            // tvWind receives the direction text derived from the wind bearing.
            tvWind.setText(WeatherUtils.getWindDirection(currently.getWindBearing(), context));
            tvRainProbability.setText(windSpeed.toString());


            // A new Dialog is made on every call; only the content view and its child views are
            // reused.
            final Dialog dialog = new Dialog(context);
            // A window feature must be requested before content is added, so this call has to stay
            // ahead of setContentView.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

            dialog.setContentView(currentlyView);
            // The size is set after show(), and the current window attributes are copied first, so
            // only width, height and gravity change: full width, height wrapping the content,
            // centred.
            dialog.show();
            final WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            lp.copyFrom(dialog.getWindow().getAttributes());
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            lp.gravity = Gravity.CENTER;
            dialog.getWindow().setAttributes(lp);

            // setOnClickListener replaces the listener from any earlier call, so the cached close
            // icon always dismisses the Dialog made by this call.
            ivCloseCurrently.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        dialog.dismiss();
                    } catch (Exception e) {
                        DebugLog.loge(e);
                    }
                }
            });

        } catch (Exception e) {
            // Errors here are only printed; the other two dialogs log through DebugLog instead.
            e.printStackTrace();
        }

    }

    /**
     * Shows humidity, cloud cover, dew point, apparent temperature, precipitation intensity,
     * pressure, UV index, chance of rain, sunrise, sunset and moon phase. The sun and moon values
     * come from the first daily entry of weather, and the rest come from currently. Times use the
     * timeZoneCurrently offset. Any exception before the Dialog is built is logged and nothing is
     * shown.
     */
    public void showWeatherDetailDialog(final Context context, WeatherEntity weather,
                                        Currently currently, int timeZoneCurrently) {

        // Same one-time inflate and bind as the current-conditions dialog, applied to the detail
        // layout.
        if (weatherDetailView == null) {
            weatherDetailView = LayoutInflater.from(context).inflate(R.layout.dialog_weather_detail, null);

            tvHumidity = weatherDetailView.findViewById(R.id.tvHumidity);
            tvChanceOfRain = weatherDetailView.findViewById(R.id.tv_chance_of_rain);
            tvPrecipitation = weatherDetailView.findViewById(R.id.tvPrecipitation);
            tvApparentTemperature = weatherDetailView.findViewById(R.id.tvWillHome);
            tvSunrise = weatherDetailView.findViewById(R.id.tvSunrise);
            tvDewPoint = weatherDetailView.findViewById(R.id.tvDewPoint);
            tvCloudCover = weatherDetailView.findViewById(R.id.tvCloudCover);
            tvUvIndex = weatherDetailView.findViewById(R.id.tv_uv_index);
            tvPressure = weatherDetailView.findViewById(R.id.tvPressure);
            tvSunset = weatherDetailView.findViewById(R.id.tvSunset);
            tvMoonPhases = weatherDetailView.findViewById(R.id.tv_moon_phases);
            ivWeatherHome = weatherDetailView.findViewById(R.id.ivWeatherHome);
            ivMoonPhases = weatherDetailView.findViewById(R.id.iv_moon_phases);
            ivCloseDetail = weatherDetailView.findViewById(R.id.iv_close_dialog);
        }
        try {

            // Detaches the cached root from the previous Dialog so it can be set as content again.
            if (weatherDetailView.getParent() != null)
                ((ViewGroup) weatherDetailView.getParent()).removeAllViews();


            // The icon is picked the same way as in showCurrentlyDialog, with "Humid" in the
            // summary forcing the humidity drawable.
            int iconId = WeatherUtils.getWeatherIcon(currently.getIcon());
            if (currently.getSummary().contains("Humid")) {
                iconId = R.drawable.humidity;
            }

            // Cloud cover is a fraction scaled to a rounded percent: 0.456 shows as "46%". This
            // dialog puts no space before the sign, unlike the single-entry dialog.
            tvCloudCover.setText(String.valueOf(Math.round(currently.getCloudCover() * 100.0)) + "%");
            ivWeatherHome.setImageResource(iconId);
            tvHumidity.setText(String.valueOf(Math.round(currently.getHumidity() * 100.0)) + "%");
            // Dew point and apparent temperature are rounded; in Celsius mode they are first
            // converted from Fahrenheit.
            if (isFahrenheit(context)) {
                tvDewPoint.setText(String.valueOf(Math.round(currently.getDewPoint())));
                tvApparentTemperature.setText(String.valueOf(Math.round(currently.getApparentTemperature())));
            } else {
                tvDewPoint.setText(String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(currently.getDewPoint()))));
                tvApparentTemperature.setText(String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(currently.getApparentTemperature()))));
            }

            // This pattern keeps at least one integer digit, up to six decimals and no trailing
            // zeros, so 2.0 shows as "2" and 0.0123 as "0.0123".
            DecimalFormat form = new DecimalFormat("#0.######");
            // The mm preference is the default: intensity goes through WeatherUtils.toMillimeters.
            // Any other stored value shows the raw intensity with the inch label.
            if (SharedPreference.getString(context, "PRECIPITATION_UNIT", Precipitation.mm.toString()).equals(Precipitation.mm.toString())) {
                tvPrecipitation.setText(String.valueOf(form.format(WeatherUtils.toMillimeters(currently.getPrecipIntensity())) + " " +
                        context.getString(R.string.unit_mm)));
            } else {
                tvPrecipitation.setText(String.valueOf(form.format(currently.getPrecipIntensity()) + " " +
                        context.getString(R.string.unit_in)));
            }

            // Pressure defaults to mbar. mmHg and inHg are converted first; hPa and mbar both show
            // the raw value with only the label changed. Each result is rounded to a whole number,
            // so a converted 29.92 would show as 30.
            if (SharedPreference.getString(context, "PRESSURE_UNIT", Pressure.mbar.toString()).equals(Pressure.mmHg.toString())) {
                tvPressure.setText(String.valueOf(Math.round(WeatherUtils.toMmHg(currently.getPressure())) +
                        " " + context.getString(R.string.unit_mmHg)));
            } else if (SharedPreference.getString(context, "PRESSURE_UNIT", Pressure.mbar.toString()).equals(Pressure.inHg.toString())) {
                tvPressure.setText(String.valueOf(Math.round(WeatherUtils.toInHg(currently.getPressure())) +
                        " " + context.getString(R.string.unit_inHg)));
            } else if (SharedPreference.getString(context, "PRESSURE_UNIT", Pressure.mbar.toString()).equals(Pressure.hPa.toString())) {
                tvPressure.setText(String.valueOf(Math.round(currently.getPressure())) + " " + context.getString(R.string.unit_hPa));
            } else {
                tvPressure.setText(String.valueOf(Math.round(currently.getPressure())) + " " + context.getString(R.string.unit_mbar));
            }

            // The number shown is truncated, but the level text is found from the full value: 6.8
            // shows as "6 (" plus the level for 6.8 and ")".
            int uvIndexCurrently = (int) currently.getUvIndex();
            String messageUvIndexCurrently = WeatherUtils.getUvIndexLevel(context,
                                                            currently.getUvIndex());
            tvUvIndex.setText(uvIndexCurrently + " (" + messageUvIndexCurrently + ")");

            //Rain
            StringBuilder dataWeather = new StringBuilder();
            dataWeather.append("(");
            dataWeather.append(WeatherUtils.getPrecipTypeText(context, currently.getPrecipType()));
            dataWeather.append(")");
            // The chance of rain is built exactly as in showCurrentlyDialog. Null counts as 0, a
            // parse failure shows 0, and the value is truncated after scaling by 100.
            try {
                dataWeather.append(" ");
                dataWeather.append(
                        (int) (Float.parseFloat(currently.getPrecipProbability() == null ? "0" :
                                                        currently.getPrecipProbability()) *
                               100.0f));
            } catch (NumberFormatException e) {
                dataWeather.append(" ");
                dataWeather.append(0);
            }
            dataWeather.append("%");
            tvChanceOfRain.setText(dataWeather.toString().trim());


            // Sunrise and sunset are stored in seconds and multiplied by 1000L to get milliseconds
            // as a long. get(0) requires at least one daily entry; an empty list throws, and the
            // outer catch logs it before any dialog appears.
            if (!is12HourClock(context)) {
                tvSunrise.setText(TimeFormatter.formatTime(context,
                                                  weather.getDaily().getData().get(0).getSunriseTime() * 1000L,
                                                  timeZoneCurrently, "HH:mm"));
                tvSunset.setText(TimeFormatter.formatTime(context,
                                                 weather.getDaily().getData().get(0).getSunsetTime() * 1000L,
                                                 timeZoneCurrently, "HH:mm"));

            } else {
                tvSunrise.setText(TimeFormatter.formatTime(context,
                                                  weather.getDaily().getData().get(0).getSunriseTime() * 1000L,
                                                  timeZoneCurrently, "hh:mm a"));
                tvSunset.setText(TimeFormatter.formatTime(context,
                                                 weather.getDaily().getData().get(0).getSunsetTime() * 1000L,
                                                 timeZoneCurrently, "hh:mm a"));
            }
            // The moon phase is a numeric string parsed to double. A null or non-numeric value
            // throws here, and the catch below stops the dialog from showing.
            tvMoonPhases.setText(WeatherUtils.getMoonPhaseText(
                    Double.parseDouble(weather.getDaily().getData().get(0).getMoonPhase()), context));
            ivMoonPhases.setImageResource(WeatherUtils.getMoonPhaseIcon(
                    Double.parseDouble(weather.getDaily().getData().get(0).getMoonPhase())));


            // The Dialog setup matches showCurrentlyDialog: no title, content before show(), then
            // full width and centred.
            final Dialog dialog = new Dialog(context);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

            dialog.setContentView(weatherDetailView);
            dialog.show();
            final WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            lp.copyFrom(dialog.getWindow().getAttributes());
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            lp.gravity = Gravity.CENTER;
            dialog.getWindow().setAttributes(lp);

            // The cached close icon gets a new listener bound to this Dialog, replacing the one
            // from any earlier call.
            ivCloseDetail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        dialog.dismiss();
                    } catch (Exception e) {
                        DebugLog.loge(e);
                    }
                }
            });

        } catch (Exception e) {
            DebugLog.loge(e);
        }

    }

    /**
     * Shows one forecast entry. When data is non-null its daily values are used and dataHour is
     * ignored; otherwise dataHour is used. If both are null, only the icon is changed. Unlike the
     * other two methods there is no try/catch here, so a parse or null error reaches the caller.
     * timeZone is used only for the daily date, and moonPhases only for the hourly moon phase.
     */
    public void showDayHourDialog(final Context context, DataDay data, DataHour dataHour,
                                  int timeZoneCurrently, String timeZone, String moonPhases) {
        // The single-entry layout is inflated and bound once; later calls refill the same views.
        if (itemView == null) {

            itemView = LayoutInflater.from(context).inflate(R.layout.dialog_weather_detail_item, null);

            tvDateItem = itemView.findViewById(R.id.tvDateHourly);
            tvTimeItem = itemView.findViewById(R.id.tvTimeHour);
            tvSummaryItem = itemView.findViewById(R.id.tv_summary_item);
            tvHumidityItem = itemView.findViewById(R.id.tvHumidity);
            tvChanceOfRainItem = itemView.findViewById(R.id.tv_chance_of_rain);
            tvPrecipitationItem = itemView.findViewById(R.id.tvPrecipitation);
            tvWindSpeed = itemView.findViewById(R.id.tvWidSpeed);
            tvWindChill = itemView.findViewById(R.id.tvWillChill);
            tvDewPointItem = itemView.findViewById(R.id.tvDewPoint);
            tvCloudCoverItem = itemView.findViewById(R.id.tvCloudCover);
            tvPressureItem = itemView.findViewById(R.id.tvPressure);
            ivWeather = itemView.findViewById(R.id.ivWeather);
            tvTemperatureItem = itemView.findViewById(R.id.tvTemperature);
            tvMinTemperatureItem = itemView.findViewById(R.id.tvMinTemperature);
            tvMaxTemperatureItem = itemView.findViewById(R.id.tvMaxTemperature);
            tvWindDirection = itemView.findViewById(R.id.tvWindDrect);
            tvDay = itemView.findViewById(R.id.tvDay);
            tvTypeTemperatureItem = itemView.findViewById(R.id.tvTypeTemperature);
            llTemperature = itemView.findViewById(R.id.llTemperature);
            llMinMaxTemperature = itemView.findViewById(R.id.llMinMaxTemperature);
            tvOzone = itemView.findViewById(R.id.tv_ozone);
            tvUvIndexItem = itemView.findViewById(R.id.tv_uv_index);
            tvMoonPhasesItem = itemView.findViewById(R.id.tv_moon_phases);
            ivCloseItem = itemView.findViewById(R.id.iv_close_dialog);
        }

        // Up to five decimals here, against six in the detail dialog, so 0.1234567 shows as
        // "0.12346".
        DecimalFormat form = new DecimalFormat("#0.#####");
        int idIcon;

        // Daily data takes precedence over hourly data

        if (data != null) {
            // Because the views are reused, each branch sets every visibility it relies on. The
            // daily branch shows the day label and min/max row and hides the single-temperature
            // row.
            tvDay.setVisibility(View.VISIBLE);
            llTemperature.setVisibility(View.GONE);
            llMinMaxTemperature.setVisibility(View.VISIBLE);
            // In daily mode the apparent-temperature view shows the day's maximum apparent
            // temperature. Min and max are rounded the same way as the other temperatures.
            if (isFahrenheit(context)) {
                tvWindChill.setText(String.valueOf(Math.round(data.getApparentTemperatureMax())));
                tvDewPointItem.setText(String.valueOf(Math.round(data.getDewPoint())));
                tvMaxTemperatureItem.setText(String.valueOf(Math.round(data.getTemperatureMax())));
                tvMinTemperatureItem.setText(String.valueOf(Math.round(data.getTemperatureMin())));
            } else {
                tvWindChill.setText(String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(data.getApparentTemperatureMax()))));
                tvDewPointItem.setText(String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(data.getDewPoint()))));
                tvMaxTemperatureItem.setText(String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(data.getTemperatureMax()))));
                tvMinTemperatureItem.setText(String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(data.getTemperatureMin()))));
            }

            // Precipitation, pressure and wind below follow the same preference rules and
            // fallbacks as the other dialogs, applied to the daily entry.
            if (SharedPreference.getString(context, "PRECIPITATION_UNIT", Precipitation.mm.toString()).equals(Precipitation.mm.toString())) {
                tvPrecipitationItem.setText(String.valueOf(form.format(WeatherUtils.toMillimeters(data.getPrecipIntensity())) + " " + context.getString(R.string.unit_mm)));
            } else {
                tvPrecipitationItem.setText(form.format(data.getPrecipIntensity()) + " " + context.getString(R.string.unit_in));
            }

            if (SharedPreference.getString(context, "PRESSURE_UNIT", Pressure.mbar.toString()).equals(Pressure.mmHg.toString())) {
                tvPressureItem.setText(String.valueOf(Math.round(WeatherUtils.toMmHg(data.getPressure())) + " " + context.getString(R.string.unit_mmHg)));
            } else if (SharedPreference.getString(context, "PRESSURE_UNIT", Pressure.mbar.toString()).equals(Pressure.inHg.toString())) {
                tvPressureItem.setText(String.valueOf(Math.round(WeatherUtils.toInHg(data.getPressure())) + " " + context.getString(R.string.unit_inHg)));
            } else if (SharedPreference.getString(context, "PRESSURE_UNIT", Pressure.mbar.toString()).equals(Pressure.hPa.toString())) {
                tvPressureItem.setText(String.valueOf(Math.round(data.getPressure())) + " " + context.getString(R.string.unit_hPa));
            } else {
                tvPressureItem.setText(String.valueOf(Math.round(data.getPressure())) + " " + context.getString(R.string.unit_mbar));
            }

            if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Kmh.toString())) {
                tvWindSpeed.setText(Math.round(WeatherUtils.toKmh(data.getWindSpeed())) + " " + context.getString(R.string.distance_km));
            } else if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Ms.toString())) {
                tvWindSpeed.setText(Math.round(WeatherUtils.toMs(data.getWindSpeed())) + " " + context.getString(R.string.distance_ms));
            } else if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Knot.toString())) {
                tvWindSpeed.setText(Math.round(WeatherUtils.toKnot(data.getWindSpeed())) + " " + context.getString(R.string.distance_knot));
            } else if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Fts.toString())) {
                tvWindSpeed.setText(Math.round(WeatherUtils.toFts(data.getWindSpeed())) + " " + context.getString(R.string.distance_fts));
            } else {
                // Unmatched wind units show the raw rounded value with the distance_mi label.
                tvWindSpeed.setText(Math.round(data.getWindSpeed()) + " " + context.getString(R.string.distance_mi));
            }


            // The UV number is truncated while the level text uses the full value, as in the
            // detail dialog.
            int uvIndex = (int) data.getUvIndex();
            String messageUvIndex =
                    WeatherUtils.getUvIndexLevel(context, data.getUvIndex());
            tvUvIndexItem.setText(uvIndex + " (" + messageUvIndex + ")");
            // This dialog writes percentages with a space, as in "46 %".
            tvCloudCoverItem.setText(Math.round(data.getCloudCover() * 100.0) + " %");
            // The date text comes from the caller's time zone. The time line uses the pattern
            // from WeatherUtils instead of the 12-hour preference read elsewhere.
            String valuesTime = WeatherUtils.formatDate(data.getTime(), timeZone, context);
            // The summary is translated through WeatherUtils before display.
            tvSummaryItem.setText(WeatherUtils.translateSummary(data.getSummary(), context));
            // The day label is made visible above but always cleared to empty text here.
            tvDay.setText("");
            tvDateItem.setText(valuesTime);
            // Daily time is seconds converted to milliseconds with 1000L, formatted in the
            // timeZoneCurrently offset.
            tvTimeItem.setText(TimeFormatter.formatTime(context, data.getTime() * 1000L,
                                               timeZoneCurrently, WeatherUtils.getTimePattern(context)));
            // Humidity is a fraction shown as a rounded percent, so 0.72 shows as "72 %".
            tvHumidityItem.setText(String.valueOf(Math.round(data.getHumidity() * 100.0)) + " %");
            // The single-temperature view is hidden in daily mode. The hourly branch shows it again.
            tvTemperatureItem.setVisibility(View.GONE);
            // The wind direction text is derived from the entry's bearing.
            tvWindDirection.setText(WeatherUtils.getWindDirection(data.getWindBearing(), context));
            // The daily moon phase comes from the entry itself; a null or non-numeric string
            // throws out of this method.
            tvMoonPhasesItem.setText(
                    WeatherUtils.getMoonPhaseText(Double.parseDouble(data.getMoonPhase()), context));
            StringBuilder dataWeather = new StringBuilder();
            dataWeather.append("(");
            dataWeather.append(WeatherUtils.getPrecipTypeText(context, data.getPrecipType()));
            dataWeather.append(")");
            try {
                dataWeather.append(" ");
                // Null probability counts as "0", and the cast truncates after scaling: "0.35"
                // gives 35.
                dataWeather.append((int) (
                        Float.parseFloat(data.getPrecipProbability() == null ? "0" :
                                                 data.getPrecipProbability()) * 100.0f));
            } catch (NumberFormatException e) {
                // On a parse failure, " 0" follows the space already appended, so the percentage
                // still shows as zero.
                dataWeather.append(" 0");
            }
            dataWeather.append("%");
            tvChanceOfRainItem.setText(dataWeather.toString().trim());

            // Ozone is concatenated as-is, with no rounding, before the unit string.
            tvOzone.setText(data.getOzone() + " " + context.getString(R.string.unit_dobson));

            // A summary containing "Humid" replaces the icon picked from the code; a null summary
            // throws here.
            idIcon = WeatherUtils.getWeatherIcon(data.getIcon());
            if (data.getSummary().contains("Humid")) {
                idIcon = R.drawable.humidity;
            }
        } else if (dataHour != null) {
            // The hourly branch reverses the daily visibilities, including the single-temperature
            // view that daily mode hides.
            tvDay.setVisibility(View.GONE);
            llTemperature.setVisibility(View.VISIBLE);
            tvTemperatureItem.setVisibility(View.VISIBLE);
            llMinMaxTemperature.setVisibility(View.GONE);

            // Hourly mode shows one temperature with an F or C suffix instead of a min/max pair.
            if (isFahrenheit(context)) {
                tvDewPointItem.setText(String.valueOf(Math.round(dataHour.getDewPoint())));
                tvWindChill.setText(String.valueOf(Math.round(dataHour.getApparentTemperature())));
                tvTemperatureItem.setText(String.valueOf(Math.round(dataHour.getTemperature())));
                tvTypeTemperatureItem.setText("F");
            } else {
                tvDewPointItem.setText(String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(dataHour.getDewPoint()))));
                tvWindChill.setText(String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(dataHour.getApparentTemperature()))));
                tvTemperatureItem.setText(String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(dataHour.getTemperature()))));
                tvTypeTemperatureItem.setText("C");
            }

            // Pressure uses the same mmHg, inHg, hPa and default mbar branches as the daily case.
            if (SharedPreference.getString(context, "PRESSURE_UNIT", Pressure.mbar.toString()).equals(Pressure.mmHg.toString())) {
                tvPressureItem.setText(String.valueOf(Math.round(WeatherUtils.toMmHg(dataHour.getPressure())) + " " + context.getString(R.string.unit_mmHg)));
            } else if (SharedPreference.getString(context, "PRESSURE_UNIT", Pressure.mbar.toString()).equals(Pressure.inHg.toString())) {
                tvPressureItem.setText(String.valueOf(Math.round(WeatherUtils.toInHg(dataHour.getPressure())) + " " + context.getString(R.string.unit_inHg)));
            } else if (SharedPreference.getString(context, "PRESSURE_UNIT", Pressure.mbar.toString()).equals(Pressure.hPa.toString())) {
                tvPressureItem.setText(String.valueOf(Math.round(dataHour.getPressure())) + " " + context.getString(R.string.unit_hPa));
            } else {
                tvPressureItem.setText(String.valueOf(Math.round(dataHour.getPressure())) + " " + context.getString(R.string.unit_mbar));
            }

            // Precipitation follows the same mm-or-inch rule, with the five-decimal format.
            if (SharedPreference.getString(context, "PRECIPITATION_UNIT", Precipitation.mm.toString()).equals(Precipitation.mm.toString())) {
                tvPrecipitationItem.setText(String.valueOf(form.format(WeatherUtils.toMillimeters(dataHour.getPrecipIntensity())) + " " + context.getString(R.string.unit_mm)));
            } else {
                tvPrecipitationItem.setText(form.format(dataHour.getPrecipIntensity()) + " " + context.getString(R.string.unit_in));
            }

            // Wind speed uses the same unit branches, with the raw value shown under the fallback
            // label.
            if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Kmh.toString())) {
                tvWindSpeed.setText(Math.round(WeatherUtils.toKmh(dataHour.getWindSpeed())) + " " + context.getString(R.string.distance_km));
            } else if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Ms.toString())) {
                tvWindSpeed.setText(Math.round(WeatherUtils.toMs(dataHour.getWindSpeed())) + " " + context.getString(R.string.distance_ms));
            } else if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Knot.toString())) {
                tvWindSpeed.setText(Math.round(WeatherUtils.toKnot(dataHour.getWindSpeed())) + " " + context.getString(R.string.distance_knot));
            } else if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Fts.toString())) {
                tvWindSpeed.setText(Math.round(WeatherUtils.toFts(dataHour.getWindSpeed())) + " " + context.getString(R.string.distance_fts));
            } else {
                tvWindSpeed.setText(Math.round(dataHour.getWindSpeed()) + " " + context.getString(R.string.distance_mi));
            }

            // The truncated UV number is paired with a level computed from the full value.
            int uvIndexHour = (int) dataHour.getUvIndex();
            String messageUvIndexHour =
                    WeatherUtils.getUvIndexLevel(context, dataHour.getUvIndex());
            tvUvIndexItem.setText(uvIndexHour + " (" + messageUvIndexHour + ")");

            // Hourly time follows the 12-hour preference, unlike the daily branch, which asks
            // WeatherUtils for its pattern.
            if (!is12HourClock(context)) {
                tvTimeItem.setText(TimeFormatter.formatTime(context,
                                                   dataHour.getTime() * 1000L,
                                                   timeZoneCurrently, "HH:mm"));
            } else {
                tvTimeItem.setText(TimeFormatter.formatTime(context,
                                                   dataHour.getTime() * 1000L,
                                                   timeZoneCurrently, "hh:mm a"));
            }

            // The hourly summary is translated the same way as the daily one.
            tvSummaryItem.setText(WeatherUtils.translateSummary(dataHour.getSummary(), context));
            // The hourly date is formatted from the entry's own timestamp. The daily branch
            // instead uses the time zone passed in.
            tvDateItem.setText(TimeFormatter.formatDate(context, dataHour.getTime() * 1000L,
                                               timeZoneCurrently));
            tvCloudCoverItem.setText(String.valueOf(Math.round(dataHour.getCloudCover() * 100.0)) + " %");
            tvHumidityItem.setText(String.valueOf(Math.round(dataHour.getHumidity() * 100.0)) + " %");
            tvWindDirection.setText(WeatherUtils.getWindDirection(dataHour.getWindBearing(), context));
            // An hourly entry takes its moon phase from the moonPhases argument; a null or
            // non-numeric value throws out of this method.
            tvMoonPhasesItem.setText(WeatherUtils.getMoonPhaseText(Double.parseDouble(moonPhases), context));

            //Chance Of Rain
            StringBuilder dataWeatherHour = new StringBuilder();
            dataWeatherHour.append("(");
            dataWeatherHour.append(WeatherUtils.getPrecipTypeText(context, dataHour.getPrecipType()));
            dataWeatherHour.append(")");
            try {
                dataWeatherHour.append(" ");
                // The hourly chance of rain follows the same rules: null counts as 0, the value is
                // truncated after scaling by 100, and a parse failure shows 0.
                dataWeatherHour.append((int) (
                        Float.parseFloat(dataHour.getPrecipProbability() == null ?
                                                 "0" : dataHour.getPrecipProbability()) * 100.0f));
            } catch (NumberFormatException e) {
                dataWeatherHour.append(" 0");
            }
            dataWeatherHour.append("%");
            tvChanceOfRainItem.setText(dataWeatherHour.toString().trim());

            // Hourly ozone is also shown unrounded with the Dobson unit label.
            tvOzone.setText(dataHour.getOzone() + " " + context.getString(R.string.unit_dobson));

            // The hourly icon uses the same "Humid" override as every other icon lookup in this
            // class.
            idIcon = WeatherUtils.getWeatherIcon(dataHour.getIcon());
            if (dataHour.getSummary().contains("Humid")) {
                idIcon = R.drawable.humidity;
            }
        } else {
            // With neither entry, no text or visibility is touched, so the views keep whatever the
            // previous call or the layout left there.
            idIcon = R.drawable.ic_cloudy_max;
        }

        // The icon is set once, after whichever branch ran chose idIcon.
        ivWeather.setImageResource(idIcon);

        // Detaching happens after filling but must still come before setContentView below.
        if (itemView.getParent() != null)
            ((ViewGroup) itemView.getParent()).removeAllViews();

        // The Dialog is built and sized the same way as in the other two methods.
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialog.setContentView(itemView);
        dialog.show();
        final WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        // Copying the shown window's attributes keeps its other settings while width, height and
        // gravity are overridden.
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        lp.gravity = Gravity.CENTER;
        dialog.getWindow().setAttributes(lp);

        // The lambda replaces any earlier listener, so the cached close view dismisses only the
        // newest Dialog.
        ivCloseItem.setOnClickListener(view -> dismissDialog(dialog, view));
    }

    /**
     * Any exception from dismiss() is logged rather than thrown out of the click handler.
     */
    private static void dismissDialog(Dialog dialog, View v) {
        try {
            dialog.dismiss();
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    /**
     * Boolean.parseBoolean gives true only for "true" in any letter case; an unset, null or other
     * value gives false, so Celsius is the default.
     */
    public boolean isFahrenheit(Context context) {
        return Boolean.parseBoolean(
                PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE",
                                              context));           // Fahrenheit == true else Celsius
    }

    /**
     * Uses the same parsing rule as isFahrenheit, so the 24-hour clock is the default unless the
     * stored string reads "true".
     */
    public boolean is12HourClock(Context context) {
        return Boolean.parseBoolean(
                PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", context));
    }
}
