/*
 * Lists saved locations in a RecyclerView and supports two modes. In normal mode each row shows a
 * delete button, and tapping a row reports its position to the ItemClickListener. In selection
 * mode the delete button is hidden, and tapping toggles the row's formatted address in a selection
 * list, with selected rows highlighted. Deletion goes through a confirmation dialog. In normal
 * mode one row is removed from both this list and stored data by index; in selection mode each
 * selected address is removed from stored data by its text. Either way, OnAddressesChangedListener
 * is told afterwards.
 */
package com.drasalia.weather.radar.widget.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drasalia.weather.forecast.channel.dailyforecast.liveradarmaps.R;
import com.drasalia.weather.radar.widget.database.Preference;
import com.drasalia.weather.radar.widget.models.location.Address;
import com.drasalia.weather.radar.widget.weather.presenters.ItemClickListener;

import java.util.ArrayList;
import java.util.List;

public class LocationAdapter extends RecyclerView.Adapter {
    private Context context;
    private boolean selectionMode = false;
    private ArrayList<Address> addresses = new ArrayList<>();
    private ItemClickListener listener;
    /**
     * Holds formatted address strings, not positions, so rows sharing the same text are selected
     * and deselected together.
     */
    private List<String> selectedAddresses = new ArrayList<>();
    private OnAddressesChangedListener callback;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((LocationViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    /**
     * The list reference is kept as given, so deleteAt removes entries from the caller's list too.
     */
    public LocationAdapter(Context context, ArrayList<Address> addresses, boolean selectionMode, ItemClickListener listener, OnAddressesChangedListener callback) {
        this.context = context;
        this.addresses = addresses;
        this.selectionMode = selectionMode;
        this.listener = listener;
        this.callback = callback;

    }

    public interface OnAddressesChangedListener {
        void onDataChanged();
    }

    public List<String> getSelectedAddresses() {
        return selectedAddresses;
    }

    /**
     * The given list replaces the current one and becomes the list later cleared by
     * setSelectionMode and deleteSelected.
     */
    public void setSelectedAddresses(List<String> selectedAddresses) {
        this.selectedAddresses = selectedAddresses;
    }

    public void setSelectionMode(boolean selectionMode) {
        this.selectionMode = selectionMode;
        // Switching mode either way drops any earlier selection, then every row is rebound to show
        // or hide the delete button.
        this.selectedAddresses.clear();
        notifyDataSetChanged();
    }

    public boolean hasNoSelection() {
        return selectedAddresses.isEmpty();
    }

    // inflate the custom Layout
    public LocationViewHolder createHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_location, parent,
                false);
        return new LocationViewHolder(view);
    }

    //bindHolder data to view
    public void bindHolder(LocationViewHolder holder, final int position) {
        // Reset first because holders are recycled; a row highlighted earlier would otherwise keep
        // its colour.
        holder.container.setBackgroundColor(Color.parseColor("#00000000"));
        if (selectionMode) {
            holder.deleteButton.setVisibility(View.GONE);
            if (selectedAddresses.contains(addresses.get(position).getFormatted_address()))
                holder.container.setBackgroundColor(Color.parseColor("#81BEF7"));
        } else
            holder.deleteButton.setVisibility(View.VISIBLE);
        holder.addressView.setText(addresses.get(position).getFormatted_address());
        holder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The delete button is hidden in selection mode, so this path normally runs in
                // normal mode and deletes just this row.
                confirmDelete(position);
            }
        });

        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (selectionMode) {
                    toggleSelection(addresses.get(position).getFormatted_address());
                } else
                    listener.onItemClick(view, position, false);

            }
        });
    }

    /**
     * Toggles by text, then rebinds every row so the highlight follows the selection.
     */
    private void toggleSelection(String address) {
        if (selectedAddresses.contains(address))
            selectedAddresses.remove(address);
        else
            selectedAddresses.add(address);
        notifyDataSetChanged();
    }

    public void confirmDelete(final int position) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
        alertDialog.setTitle(R.string.dialog_delete_address);
        alertDialog.setMessage(R.string.dialog_msg_delete_address);
        alertDialog.setPositiveButton(R.string.dialog_button_delete, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The mode is read when the button is pressed, not when the dialog was opened.
                if (selectionMode)
                    deleteSelected();
                else
                    deleteAt(position);
            }
        });

        alertDialog.setNegativeButton(R.string.dialog_button_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        alertDialog.show();

    }

    /**
     * Only stored data is changed here; the adapter's own address list is left as it is.
     */
    private void deleteSelected() {
        for (int i = 0; i < selectedAddresses.size(); i++) {
            Preference.removeAddressInDB(context, selectedAddresses.get(i));
        }
        selectedAddresses.clear();
        callback.onDataChanged();
    }

    private void deleteAt(int index) {
        // Removes the same index from the list and from stored data, relying on both holding the
        // addresses in the same order.
        addresses.remove(index);
        Preference.removeDataBase(context, index);
        notifyItemRemoved(index);
        // Rows after the removed one are rebound because their click listeners captured their old
        // positions; without this, tapping them would act on the wrong index.
        notifyItemRangeChanged(index, addresses.size());
        callback.onDataChanged();
    }

    @Override
    public int getItemCount() {
        return addresses.size();
    }

    //ViewHolder class
    public static class LocationViewHolder extends RecyclerView.ViewHolder {

        private TextView addressView;
        private ImageView deleteButton;
        private LinearLayout container;

        public LocationViewHolder(View v) {
            super(v);
            addressView = (TextView) v.findViewById(R.id.tvInfoLocation);
            deleteButton = (ImageView) v.findViewById(R.id.ivDelete);
            container = (LinearLayout) v.findViewById(R.id.ll_my_location);
        }
    }
}
