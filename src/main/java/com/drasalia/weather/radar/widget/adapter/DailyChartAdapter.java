/*
 * Draws a daily temperature bar chart in a RecyclerView. Each item shows its minimum and maximum
 * temperature as text, plus an image whose height is scaled to the maximum temperature. The
 * framework callbacks delegate to createHolder and bindHolder. setBarHeight turns each item's
 * values into a pixel height against a fixed 165dp chart height.
 */
package com.drasalia.weather.radar.widget.adapter;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drasalia.weather.forecast.channel.dailyforecast.liveradarmaps.R;
import com.drasalia.weather.radar.widget.models.BarChartItem;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.util.List;

public class DailyChartAdapter extends RecyclerView.Adapter {
    private Context context;
    private List<BarChartItem> items;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((DailyChartViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public DailyChartAdapter(Context context, List<BarChartItem> items) {
        this.context = context;
        this.items = items;
    }

    public DailyChartViewHolder createHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_chart_daily, parent, false);
        return new DailyChartViewHolder(view);
    }

    public void bindHolder(DailyChartViewHolder holder, int position) {
        StringBuilder tempMinText = new StringBuilder();
        StringBuilder tempMaxText = new StringBuilder();
        // The leading space is removed by trim below; on Lollipop and newer a degree-like mark is
        // appended, so 27 becomes "27ᵒ".
        tempMinText.append(" ").append(items.get(position).tempMin);
        tempMaxText.append(" ").append(items.get(position).tempMax);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            tempMinText.append("ᵒ");
            tempMaxText.append("ᵒ");
        }
        holder.tempMinView.setText(tempMinText.toString().trim());
        holder.tempMaxView.setText(tempMaxText.toString().trim());
        setBarHeight(holder.chartBar, items.get(position));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Set height for Bar view
     *
     * @param view view to set height
     * @param item the BarChart item object include temp value
     */
    private void setBarHeight(View view, BarChartItem item) {
        try {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.getLayoutParams();
            // Integer division: if 165dp converts to 495 pixels and progressMax is 10, each unit
            // is 49 pixels. A progressMax of 0 throws an ArithmeticException, which the catch
            // below logs, leaving the bar's height unchanged.
            int pixelsPerUnit = UtilsLib.convertDPtoPixel(context, 165) / item.progressMax;
            // The height counts down from progressMax by how far this item's maximum sits below
            // the overall max: with max 30 and tempMax 27 the bar gets 49 * (10 - 3) = 343 pixels.
            params.height = pixelsPerUnit * (item.progressMax - (item.max - item.tempMax));
            view.setLayoutParams(params);
        } catch (Exception e) {
            // Also reached with a ClassCastException when the bar's parent does not give it
            // LinearLayout parameters.
            DebugLog.loge(e);
        }
    }

    public class DailyChartViewHolder extends RecyclerView.ViewHolder {

        public TextView tempMaxView;
        public TextView tempMinView;
        public ImageView chartBar;

        public DailyChartViewHolder(View v) {
            super(v);
            tempMaxView = (TextView) v.findViewById(R.id.tv_temp_max);
            tempMinView = (TextView) v.findViewById(R.id.tv_temp_min);
            chartBar = (ImageView) v.findViewById(R.id.iv_chart_item_daily);
        }
    }
}
