/*
 * Stores and reads one int location position under the "POSITION" key through PreferenceHelper;
 * both calls need a Context to reach the preferences.
 */
package com.drasalia.weather.radar.widget.models;

import android.content.Context;

import com.drasalia.weather.radar.widget.database.PreferenceHelper;

public class LocationPrefereceHelper {

    public void setLocationPosition(int position, Context context){
        PreferenceHelper.saveIntSPR("POSITION", position, context);
    }

    public int getLocationPosition(Context context){
        return PreferenceHelper.getIntSPR("POSITION", context);
    }
}
