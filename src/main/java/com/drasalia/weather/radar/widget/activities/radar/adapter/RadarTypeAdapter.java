/*
 * Lists radar types in a RecyclerView, each row showing an icon and a title, and highlights the
 * row whose type matches selectedType. The generic create and bind callbacks hand off to the typed
 * RadarTypeViewHolder methods. A row tap only reports the type to the listener. The owner calls
 * updateSelectedType to move the highlight.
 */
package com.drasalia.weather.radar.widget.activities.radar.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.drasalia.weather.forecast.channel.dailyforecast.liveradarmaps.R;
import com.drasalia.weather.radar.widget.activities.radar.menu.OnRadarTypeClickListener;
import com.drasalia.weather.radar.widget.models.radar.RadarType;

import java.util.List;

public class RadarTypeAdapter extends RecyclerView.Adapter {
    private List<RadarType> radarTypes;
    private OnRadarTypeClickListener listener;
    private Context context;
    private String selectedType;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only ever builds RadarTypeViewHolder
        // instances.
        onBindRadarTypeViewHolder((RadarTypeViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return onCreateRadarTypeViewHolder(parent, viewType);
    }

    public RadarTypeAdapter(Context context, List<RadarType> radarTypes, OnRadarTypeClickListener listener, String type) {
        this.context = context;
        this.radarTypes = radarTypes;
        this.listener = listener;
        this.selectedType = type;
    }

    public void updateSelectedType(String type) {
        this.selectedType = type;
        // The whole set is rebound because both the old and the new highlighted rows must be
        // redrawn.
        notifyDataSetChanged();
    }

    public RadarTypeViewHolder onCreateRadarTypeViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_menu_drop, parent, false);
        return new RadarTypeViewHolder(view);
    }

    /**
     * Both branches set the icon, background and text color, because a recycled holder still
     * carries the look of the row it showed before.
     */
    public void onBindRadarTypeViewHolder(RadarTypeViewHolder holder, int position) {
        final RadarType type = radarTypes.get(position);
        holder.titleView.setText(type.title);
        // The match ignores case, so "Rain" and "rain" highlight the same row. A null selectedType
        // highlights no row.
        if (type.type.equalsIgnoreCase(selectedType)) {
            holder.iconView.setImageResource(type.iconActive);
            holder.itemContainer.setBackgroundResource(R.drawable.bg_item_drop_radar_active);
            holder.titleView.setTextColor(context.getResources().getColor(R.color.black));
        } else {
            holder.iconView.setImageResource(type.icon);
            holder.itemContainer.setBackgroundResource(R.drawable.bg_item_drop_radar);
            holder.titleView.setTextColor(context.getResources().getColor(R.color.white));
        }
        // The click passes the RadarType captured for this position. The adapter does not change
        // the highlight on a tap; that waits for updateSelectedType.
        holder.itemContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onRadarTypeClick(type);
            }
        });
    }

    @Override
    public int getItemCount() {
        return radarTypes.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Every row uses one layout, so each position reports view type 0.
        return 0;
    }

    /**
     * Looks up the three child views of item_menu_drop once per holder, so binding does not search
     * the view tree again.
     */
    public class RadarTypeViewHolder extends RecyclerView.ViewHolder {
        ImageView iconView;
        TextView titleView;
        ViewGroup itemContainer;

        public RadarTypeViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.tv_type_map_radar);
            iconView = (ImageView) itemView.findViewById(R.id.iv_type_map_radar);
            itemContainer = (ViewGroup) itemView.findViewById(R.id.view_type_radar_item);
        }
    }
}
