/*
 * Dialog for editing display units: temperature scale, 12/24-hour clock, date format, wind speed,
 * pressure and precipitation. loadPreferences copies stored values into working fields and
 * widgets. The toggles and picker dialogs change only those fields and labels, and nothing is
 * written until Done calls savePreferences. That method stores every value, reloads unit settings,
 * notifies the WeatherRegistry observers and then closes through a back press. Boolean settings
 * are stored as "true"/"false" strings through PreferenceHelper, while the other settings are
 * stored through SharedPreference as enum names or date patterns. Because onResume reloads
 * preferences, pending unsaved choices are replaced by stored values whenever the dialog resumes.
 */
package com.drasalia.weather.radar.widget.fragments;

import android.content.Context;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.afollestad.materialdialogs.MaterialDialog;
import com.drasalia.weather.forecast.channel.dailyforecast.liveradarmaps.R;
import com.drasalia.weather.radar.widget.database.PreferenceHelper;
import com.drasalia.weather.radar.widget.helpers.DateFormats;
import com.drasalia.weather.radar.widget.helpers.NotificationScheduler;
import com.drasalia.weather.radar.widget.helpers.WeatherUtils;
import com.drasalia.weather.radar.widget.models.Precipitation;
import com.drasalia.weather.radar.widget.models.Pressure;
import com.drasalia.weather.radar.widget.models.WindSpeed;
import com.drasalia.weather.radar.widget.weather.WeatherRegistry;
import com.utility.SharedPreference;
import com.utility.UtilsLib;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class UnitSettingsFragment extends DialogFragment implements
        View.OnClickListener
{
    public static UnitSettingsFragment newInstance()
    {
        Bundle args = new Bundle();
        UnitSettingsFragment fragment = new UnitSettingsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private View rootView;
    /**
     * Taken from the activity in onCreate and used by the loaders and unit-name lookups; it must
     * be set before onCreateView runs loadPreferences.
     */
    private Context context;
    private ToggleButton temperatureToggle;
    private ToggleButton timeFormatToggle;
    private TextView dateFormatView;
    private TextView pressureFormatView;
    private TextView precipitationFormatView;
    private TextView distanceFormatView;

    /**
     * These pending values are shown in the dialog and written only by savePreferences.
     */
    boolean fahrenheit = false;
    boolean twelveHourFormat = false;
    /**
     * Both "" and "SYSTEM_DATE_FORMAT" mean the system format; any other value is a pattern from
     * DateFormats.patterns.
     */
    String dateFormat = "";
    String windSpeedUnit = "";
    String pressureUnit = "";
    String precipitationUnit = "";

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        context = getActivity();
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.dialog_unit_settings, container, false);
        initViews();
        loadPreferences();

        // Requested on the dialog so its window shows no title bar above the inflated layout.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

        return rootView;
    }

    private void initViews()
    {
        temperatureToggle = (ToggleButton) rootView.findViewById(R.id.tg_temperature);
        timeFormatToggle = (ToggleButton) rootView.findViewById(R.id.tg_time_format);

        dateFormatView = (TextView) rootView.findViewById(R.id.tv_date_format);
        pressureFormatView = (TextView) rootView.findViewById(R.id.tv_pressure_format);
        precipitationFormatView = (TextView) rootView.findViewById(R.id.tv_precipitation_format);
        distanceFormatView = (TextView) rootView.findViewById(R.id.tv_distance_format);
        TextView precipitationLabel = (TextView) rootView.findViewById(R.id.tv_precipitation);

        View distanceLayout = rootView.findViewById(R.id.rl_distance_format);
        View pressureLayout = rootView.findViewById(R.id.rl_pressure_format);
        View precipitationLayout = rootView.findViewById(R.id.rl_precipitation_format);
        View dateFormatLayout = rootView.findViewById(R.id.rl_date_format);
        View btnDone = rootView.findViewById(R.id.btn_done);

        dateFormatLayout.setOnClickListener(this);
        distanceLayout.setOnClickListener(this);
        pressureLayout.setOnClickListener(this);
        precipitationLayout.setOnClickListener(this);
        btnDone.setOnClickListener(this);

        // The listeners only update the pending fields. setChecked in loadPreferences can also
        // fire them, but it passes the value just loaded, so the fields stay consistent.
        temperatureToggle.setOnCheckedChangeListener((buttonView, isChecked) -> onTemperatureToggled(buttonView, isChecked));
        timeFormatToggle.setOnCheckedChangeListener((buttonView, isChecked) -> onTimeFormatToggled(buttonView, isChecked));
        // The shared precipitation string is reused as a label with every colon removed.
        precipitationLabel.setText(context.getString(R.string.details_weather_precipitation).replaceAll(":", ""));
    }

    private void onTemperatureToggled(CompoundButton compoundButton, boolean isChecked)
    {
        fahrenheit = isChecked;
    }

    private void onTimeFormatToggled(CompoundButton compoundButton, boolean isChecked)
    {
        twelveHourFormat = isChecked;
    }

    private void loadPreferences()
    {
        // Boolean.parseBoolean yields false for a missing key or any text other than "true" (case
        // ignored), so the defaults are the 24-hour clock and Celsius.
        twelveHourFormat = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", context));
        fahrenheit = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", context));
        dateFormat = SharedPreference.getString(context, "DATE_FORMAT", "");
        // Each stored unit must be an exact enum constant name, because the valueOf calls below
        // resolve it; the defaults are Kmh, mbar and mm.
        windSpeedUnit = SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString());
        pressureUnit = SharedPreference.getString(context, "PRESSURE_UNIT", Pressure.mbar.toString());
        precipitationUnit = SharedPreference.getString(context, "PRECIPITATION_UNIT", Precipitation.mm.toString());

        timeFormatToggle.setChecked(twelveHourFormat);
        temperatureToggle.setChecked(fahrenheit);
        // Shows the system label when no pattern is stored, otherwise today's date rendered with
        // the stored pattern as a preview.
        dateFormatView.setText((dateFormat.isEmpty() || dateFormat.equalsIgnoreCase("SYSTEM_DATE_FORMAT")) ? context.getString(R.string.lbl_system) : UtilsLib.getDateTime(System.currentTimeMillis(), dateFormat));
        distanceFormatView.setText(WeatherUtils.getWindSpeedUnitName(context, WindSpeed.valueOf(windSpeedUnit)));
        pressureFormatView.setText(WeatherUtils.getPressureUnitName(context, Pressure.valueOf(pressureUnit)));
        precipitationFormatView.setText(WeatherUtils.getPrecipitationUnitName(context, Precipitation.valueOf(precipitationUnit)));
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Copies the current window attributes and then overrides size and gravity, so the dialog
        // spans the screen width and is centered every time it resumes.
        android.view.WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.copyFrom(getDialog().getWindow().getAttributes());

        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.gravity = Gravity.CENTER;
        getDialog().getWindow().setAttributes(params);

        loadPreferences();
    }

    /**
     * The check runs before anything is written, so it compares the pending choices against the
     * settings that are still in effect.
     */
    private void savePreferences()
    {
        // A changed temperature or time unit needs the notification refreshed
        if (!String.valueOf(fahrenheit).equals(String.valueOf(WeatherUtils.isFahrenheit(context))) ||
            !String.valueOf(twelveHourFormat).equals(String.valueOf(WeatherUtils.is12HourFormat(context))))
        {
            if (WeatherUtils.isNotificationEnabled(context))
            {
                NotificationScheduler.refreshNotification(getActivity());
            }
        }

        // Each write is followed by a reload or observer notification, so listeners registered in
        // WeatherRegistry see the new stored value when they are notified.
        PreferenceHelper.saveStringSPR("KEY_FAHRENHEIT_TEMPERATURE", String.valueOf(fahrenheit), getActivity());

        WeatherUtils.reloadUnitSettings(getContext());
        WeatherRegistry.currentWeatherObserver.notifyChanged();

        // Unit settings are reloaded a second time after the clock format is saved, so the reload
        // includes both boolean changes.
        PreferenceHelper.saveStringSPR("KEY_FORMAT_TIME_12H", String.valueOf(twelveHourFormat), getActivity());
        WeatherUtils.reloadUnitSettings(getContext());
        WeatherRegistry.alertObserver.notifyTimeFormatChanged();

        SharedPreference.setString(getActivity(), "DATE_FORMAT", dateFormat);
        WeatherRegistry.alertObserver.notifyChanged();

        SharedPreference.setString(getActivity(), "WIND_SPEED_UNIT", windSpeedUnit);
        WeatherRegistry.forecastObserver.notifyChanged();

        SharedPreference.setString(getActivity(), "PRESSURE_UNIT", pressureUnit);
        WeatherRegistry.hourlyObserver.notifyChanged();

        SharedPreference.setString(getActivity(), "PRECIPITATION_UNIT", precipitationUnit);
        WeatherRegistry.dailyObserver.notifyChanged();

        // Closes the dialog through the activity's back handling once every value has been stored.
        getActivity().onBackPressed();
    }

    /**
     * Returns today's date formatted with the device date setting. When that setting is empty, it
     * uses the locale's medium date format. The result serves only as the label of the first
     * picker entry.
     */
    private String getSystemDateFormat()
    {
        String currentDateFormat = Settings.System.getString(getContext().getContentResolver(), Settings.System.DATE_FORMAT);

        java.text.DateFormat dateFormat;

        if (TextUtils.isEmpty(currentDateFormat))
            dateFormat = DateFormat.getMediumDateFormat(getContext().getApplicationContext());
        else
            dateFormat = new SimpleDateFormat(currentDateFormat);

        return dateFormat.format(System.currentTimeMillis()).trim();
    }

    private void showDateFormatDialog()
    {
        List<String> list = new ArrayList<>();
        // Index 0 is always the system entry; the pattern entries follow as "date (pattern)"
        // previews.
        list.add(getSystemDateFormat() + " (" + getContext().getString(R.string.lbl_system) + ")");
        // Stays 0 (the system entry) when dateFormat is "", "SYSTEM_DATE_FORMAT" or any pattern
        // not in the list. Example: a stored patterns[2] preselects index 3.
        int position = 0;
        for (int i = 0; i < DateFormats.patterns.length; i++)
        {
            list.add(UtilsLib.getDateTime(System.currentTimeMillis(), DateFormats.patterns[i]) + " (" + DateFormats.patterns[i] + ")");
        }

        // Entry 0 is the system format, so the patterns start at 1
        for (int i = 0; i < DateFormats.patterns.length; i++)
        {
            if (dateFormat.equals(DateFormats.patterns[i]))
            {
                position = i + 1;
            }
        }


        new MaterialDialog.Builder(getActivity())
                .title(R.string.lbl_choose_date_format)
                .items(list)
                .itemsCallbackSingleChoice(position, (dialog, view, which, text) -> onDateFormatSelected(dialog, view, which, text))
                .negativeText(R.string.button_cancel)
                .build().show();
    }

    /**
     * Maps the picked row back by subtracting one. Example: row 3 stores patterns[2], and row 0
     * stores the "SYSTEM_DATE_FORMAT" marker. Returning true accepts the choice.
     */
    private boolean onDateFormatSelected(MaterialDialog dialog, View itemView, int position, CharSequence text)
    {
        if (position == 0)
        {
            dateFormat = "SYSTEM_DATE_FORMAT";
            dateFormatView.setText(getContext().getString(R.string.lbl_system));
        }
        else
        {
            dateFormat = DateFormats.patterns[position - 1];
            dateFormatView.setText(UtilsLib.getDateTime(System.currentTimeMillis(), dateFormat));
        }
        return true;
    }

    private List<String> windSpeedUnitList;

    /**
     * The unit name list is built once per dialog instance and then reused.
     */
    private void showWindSpeedDialog()
    {
        if (windSpeedUnitList == null)
        {
            windSpeedUnitList = WindSpeed.getList(context);
        }

        // Preselection uses the index in WindSpeed.values(), so the list from WindSpeed.getList
        // must be in the same order as the constants. An unmatched stored value leaves row 0
        // selected.
        int position = 0;
        for (int i = 0; i < WindSpeed.values().length; i++)
        {
            if (windSpeedUnit.equals(WindSpeed.values()[i].toString()))
            {
                position = i;
            }
        }
        new MaterialDialog.Builder(getActivity())
                .title(R.string.lbl_choose_wind_speed_unit).items(windSpeedUnitList)
                .itemsCallbackSingleChoice(position, (dialog, itemView, which, text) -> onWindSpeedSelected(dialog, itemView, which, text))
                .negativeText(R.string.button_cancel)
                .build().show();
    }

    /**
     * Rows are mapped by fixed index: 0 Mph, 1 Kmh, 2 Ms, 3 Knot, 4 Fts. This mapping must stay in
     * step with the list order and the preselection loop. Any other index leaves the unit
     * unchanged.
     */
    private boolean onWindSpeedSelected(MaterialDialog dialog, View itemView, int position, CharSequence text)
    {
        if (position == 0)
        {
            windSpeedUnit = WindSpeed.Mph.toString();
            distanceFormatView.setText(WeatherUtils.getWindSpeedUnitName(context, WindSpeed.Mph));
        }
        else if (position == 1)
        {
            windSpeedUnit = WindSpeed.Kmh.toString();
            distanceFormatView.setText(WeatherUtils.getWindSpeedUnitName(context, WindSpeed.Kmh));
        }
        else if (position == 2)
        {
            windSpeedUnit = WindSpeed.Ms.toString();
            distanceFormatView.setText(WeatherUtils.getWindSpeedUnitName(context, WindSpeed.Ms));
        }
        else if (position == 3)
        {
            windSpeedUnit = WindSpeed.Knot.toString();
            distanceFormatView.setText(WeatherUtils.getWindSpeedUnitName(context, WindSpeed.Knot));
        }
        else if (position == 4)
        {
            windSpeedUnit = WindSpeed.Fts.toString();
            distanceFormatView.setText(WeatherUtils.getWindSpeedUnitName(context, WindSpeed.Fts));
        }
        return true;
    }

    private List<String> pressureUnitList;

    /**
     * As with wind speed, the cached list and the index search both assume getList returns the
     * units in Pressure.values() order.
     */
    private void showPressureDialog()
    {
        if (pressureUnitList == null)
        {
            pressureUnitList = Pressure.getList(context);
        }
        int position = 0;
        for (int i = 0; i < Pressure.values().length; i++)
        {
            if (pressureUnit.equals(Pressure.values()[i].toString()))
            {
                position = i;
            }
        }
        new MaterialDialog.Builder(getActivity())
                .title(R.string.lbl_choose_pressure_unit)
                .items(pressureUnitList)
                .itemsCallbackSingleChoice(position, (dialog, itemView, which, text) -> onPressureSelected(dialog, itemView, which, text))
                .negativeText(R.string.button_cancel)
                .build().show();
    }

    /**
     * Fixed row mapping: 0 mmHg, 1 inHg, 2 hPa, 3 mbar. It must match the order of Pressure's
     * list, and an unmatched index changes nothing.
     */
    private boolean onPressureSelected(MaterialDialog dialog, View itemView, int position, CharSequence text)
    {
        if (position == 0)
        {
            pressureUnit = Pressure.mmHg.toString();
            pressureFormatView.setText(WeatherUtils.getPressureUnitName(context, Pressure.mmHg));
        }
        else if (position == 1)
        {
            pressureUnit = Pressure.inHg.toString();
            pressureFormatView.setText(WeatherUtils.getPressureUnitName(context, Pressure.inHg));
        }
        else if (position == 2)
        {
            pressureUnit = Pressure.hPa.toString();
            pressureFormatView.setText(WeatherUtils.getPressureUnitName(context, Pressure.hPa));
        }
        else if (position == 3)
        {
            pressureUnit = Pressure.mbar.toString();
            pressureFormatView.setText(WeatherUtils.getPressureUnitName(context, Pressure.mbar));
        }
        return true;
    }

    private List<String> precipitationUnitList;

    /**
     * The list is built once. Preselection looks up the stored unit's index among
     * Precipitation.values(), falling back to row 0.
     */
    private void showPrecipitationDialog()
    {
        if (precipitationUnitList == null)
        {
            precipitationUnitList = Precipitation.getList(context);
        }
        int position = 0;
        for (int i = 0; i < Precipitation.values().length; i++)
        {
            if (precipitationUnit.equals(Precipitation.values()[i].toString()))
            {
                position = i;
            }
        }
        new MaterialDialog.Builder(getActivity())
                .title(R.string.lbl_choose_precipitation_unit)
                .items(precipitationUnitList)
                .itemsCallbackSingleChoice(position, (dialog, itemView, which, text) -> onPrecipitationSelected(dialog, itemView, which, text))
                .negativeText(R.string.button_cancel)
                .build().show();
    }

    /**
     * Only rows 0 (mm) and 1 (in) are mapped; any other index leaves the pending unit unchanged.
     */
    private boolean onPrecipitationSelected(MaterialDialog dialog, View itemView, int position, CharSequence text)
    {
        if (position == 0)
        {
            precipitationUnit = Precipitation.mm.toString();
            precipitationFormatView.setText(WeatherUtils.getPrecipitationUnitName(context, Precipitation.mm));
        }
        else if (position == 1)
        {
            precipitationUnit = Precipitation.in.toString();
            precipitationFormatView.setText(WeatherUtils.getPrecipitationUnitName(context, Precipitation.in));
        }
        return true;
    }

    @Override
    public void onClick(View v)
    {
        // Each layout row opens its picker and Done saves; clicks from any other view are ignored.
        switch (v.getId())
        {
            case R.id.rl_date_format:
                showDateFormatDialog();
                break;
            case R.id.rl_distance_format:
                showWindSpeedDialog();
                break;
            case R.id.rl_pressure_format:
                showPressureDialog();
                break;
            case R.id.rl_precipitation_format:
                showPrecipitationDialog();
                break;
            case R.id.btn_done:
                savePreferences();
                break;
        }
    }
}
