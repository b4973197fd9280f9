/*
 * Feeds a ListView with address search results, one row per address showing its formatted address.
 * Rows are reused through a holder stored in the row's tag, so inflation and child lookup happen
 * only for new rows. Tapping a row's container reports the row position to the ItemClickListener
 * with false as the third argument, and the caller looks the address up by that position.
 */
package com.drasalia.weather.radar.widget.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drasalia.weather.forecast.channel.dailyforecast.liveradarmaps.R;
import com.drasalia.weather.radar.widget.models.location.Address;
import com.drasalia.weather.radar.widget.weather.presenters.ItemClickListener;

import java.util.ArrayList;

public class AddressSearchAdapter extends BaseAdapter {
    private Context context;
    private ArrayList<Address> addresses;
    private ItemClickListener listener;

    public AddressSearchAdapter(Context context, ArrayList<Address> addresses, ItemClickListener listener) {
        this.context = context;
        this.addresses = addresses;
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return addresses.size();
    }

    @Override
    public Object getItem(int position) {
        return addresses.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they do not stay attached to an address when the list changes.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        SearchViewHolder viewHolder;
        View rowView;
        // No recycled row, so one is inflated and its child views are cached in a holder stored as
        // the tag.
        if (convertView == null) {

            viewHolder = new SearchViewHolder();
            LayoutInflater inflater = (LayoutInflater) context.getSystemService
                    (Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.item_search_location, null);
            viewHolder.titleView = (TextView) rowView.findViewById(R.id
                    .tv_info_location_search);
            viewHolder.container = (LinearLayout) rowView.findViewById(R.id.ll_item_search);
            rowView.setTag(viewHolder);
        } else {
            rowView = convertView;
            viewHolder = (SearchViewHolder) convertView.getTag();
        }
        Address address = addresses.get(position);
        viewHolder.titleView.setText(address.getFormatted_address());
        // A new listener is set on every bind so the captured position matches the item the
        // recycled row now shows.
        viewHolder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onItemClick(v, position, false);
            }
        });
        return rowView;
    }

    public class SearchViewHolder {
        TextView titleView;
        LinearLayout container;
    }

}
