/*
 * Drop-down panel that lists radar types in a two-column grid and records the user's choice. On
 * construction it inflates its layout, loads the types and the stored selection, then builds the
 * adapter. A tap with the network available saves the new type to preferences, moves the highlight
 * and notifies the RadarTypeListener.
 */
package com.drasalia.weather.radar.widget.activities.radar.menu;

import android.content.Context;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;

import com.drasalia.weather.forecast.channel.dailyforecast.liveradarmaps.R;
import com.drasalia.weather.radar.widget.activities.radar.adapter.RadarTypeAdapter;
import com.drasalia.weather.radar.widget.base.BaseViewGroup;
import com.drasalia.weather.radar.widget.database.PreferenceHelper;
import com.drasalia.weather.radar.widget.layers.RadarTypeSelector;
import com.drasalia.weather.radar.widget.models.radar.RadarType;
import com.utility.UtilsLib;

import java.util.ArrayList;
import java.util.List;

public class RadarDropMenuView extends BaseViewGroup implements OnRadarTypeClickListener {
    private RadarTypeAdapter adapter;
    private RecyclerView recyclerView;
    /**
     * This list is shared with the adapter, so it must be filled before setupViews builds the
     * adapter.
     */
    private List<RadarType> radarTypes = new ArrayList<>();

    private View rootView;
    private com.drasalia.weather.radar.widget.activities.radar.RadarTypeListener listener;
    private String selectedType = "";
    private Context context;

    public RadarDropMenuView(Context context, com.drasalia.weather.radar.widget.activities.radar.RadarTypeListener listener) {
        super(context);
        this.listener = listener;
        this.context = context;

        initView();
    }

    /**
     * loadRadarTypes must run before setupViews, because the adapter is built from radarTypes and
     * selectedType.
     */
    public void initView() {
        rootView = LayoutInflater.from(context).inflate(R.layout.subview_drop_menu, null);
        addView(rootView);

        loadRadarTypes();
        setupViews();
    }

    private void loadRadarTypes() {
        // load item radar maps
        radarTypes.clear();
        radarTypes.addAll(RadarTypeSelector.getRadarTypes(context));
        // load type and init first selected if needed
        selectedType = PreferenceHelper.getRadarType(context);
        // When no type is stored yet, the first listed type becomes the default and is saved. This
        // step needs the list to hold at least one type.
        if (selectedType.isEmpty()) {
            selectedType = radarTypes.get(0).type;
            PreferenceHelper.setRadarType(context, selectedType);
        }
    }

    @Override
    protected void setupViews() {
        // setup drop menu
        adapter = new RadarTypeAdapter(context, radarTypes, this, selectedType);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.rv_drop_menu);

        recyclerView.setLayoutManager(new GridLayoutManager(context, 2));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onRadarTypeClick(RadarType type) {
        // With no connection, a tap only shows a toast. The selection, the stored preference and
        // the listener are left untouched.
        if (!UtilsLib.isNetworkConnect(context)) {
            UtilsLib.showToast(context, context.getString(R.string.network_not_found));
            return;
        }

        selectedType = type.type;
        PreferenceHelper.setRadarType(context, selectedType);
        adapter.updateSelectedType(selectedType);
        listener.onRadarTypeSelected(type);
    }
}
