/*
 * Tracks which saved address a radar screen shows. It keeps an index into the address list from
 * ApplicationModules and the id of the address shown last. Each action reloads the list first,
 * then sets or moves the index. showSelected then reads the address at that index, stores its id
 * and passes the address to the attached RadarView. The view can be detached at any time, so the
 * code checks getView before each use.
 */
package com.drasalia.weather.radar.widget.activities.radar;

import android.content.Context;

import com.drasalia.weather.radar.widget.base.BasePresenter;
import com.drasalia.weather.radar.widget.database.ApplicationModules;
import com.drasalia.weather.radar.widget.models.location.Address;

import java.util.ArrayList;
import java.util.List;

public class AddressPresenter extends BasePresenter<RadarView> {
    private Context context;
    /**
     * Index into addresses. nextAddress and previousAddress wrap it around, and showSelected
     * clamps it to the last entry.
     */
    private int selectedIndex = 0;
    private List<Address> addresses = new ArrayList<>();
    /**
     * Id of the address shown last. restoreSelection matches against it, and showSelected
     * overwrites it.
     */
    private String addressId;

    AddressPresenter(Context context, String addressId) {
        this.addressId = addressId;
        this.context = context;
    }

    @Override
    public void detachView() {
        super.detachView();
    }

    /**
     * Shows the first entry whose id equals addressId. An entry whose id lookup throws is skipped.
     * With an empty id or no match, nothing is shown and the index stays as it was.
     */
    void restoreSelection() {
        refreshAddresses();
        if (!addressId.isEmpty() && addresses != null) {
            for (int i = 0; i < addresses.size(); i++) {
                if (addresses.get(i) != null) {
                    try {
                        String itemAddressId = ApplicationModules.getAddressId(addresses.get(i));
                        if (itemAddressId.equals(addressId)) {
                            selectedIndex = i;
                            showSelected();
                            break;
                        }
                    } catch (Exception e) {
                    }
                }
            }
        }
    }

    private void refreshAddresses() {
        this.addresses = ApplicationModules.getAddressList(context);

        // The reloaded list is kept even without a view, so later index work reads fresh data.
        if (getView() == null || addresses == null) {
            return;
        }
        // The arrows for stepping between addresses appear only when two or more addresses are
        // saved.
        if (addresses.size() > 1) {
            getView().setArrowsVisible(true);
        } else {
            getView().setArrowsVisible(false);
        }
    }

    private void showSelected() {
        try {
            //get new address
            if (addresses.isEmpty())
                return;
            // Clamp example: with 3 addresses and index 5, the index becomes 2.
            if (selectedIndex >= addresses.size())
                selectedIndex = addresses.size() - 1;
            // The index is then applied to a freshly read list. Any exception from the read or the
            // lookup is swallowed by the catch below.
            addresses = ApplicationModules.getAddressList(context);

            Address address = addresses.get(selectedIndex);
            addressId = ApplicationModules.getAddressId(address);
            if (getView() != null)
                getView().onAddressSelected(address);
        } catch (Exception e) {
        }
    }

    /**
     * Returns the formatted text of the first saved address, or an empty string when none are
     * saved.
     */
    String getFirstAddressText() {
        addresses = ApplicationModules.getAddressList(context);
        if (!addresses.isEmpty())
            return addresses.get(0).getFormatted_address();
        return "";
    }

    /**
     * Matches on formatted text. If no entry matches, the index keeps its earlier value and that
     * address is shown again.
     */
    void selectAddress(String addressText) {
        refreshAddresses();
        if (addresses == null || addressText == null || getView() == null)
            return;
        for (int i = 0; i < addresses.size(); i++) {
            if (addresses.get(i).getFormatted_address().equals(addressText)) {
                selectedIndex = i;
                break;
            }
        }
        showSelected();
    }

    void nextAddress() {
        addresses = ApplicationModules.getAddressList(context);
        if (addresses == null || addresses.isEmpty() || getView() == null)
            return;
        // Wraps forward: with 3 addresses, index 2 goes to 0.
        if (selectedIndex < addresses.size() - 1) {
            selectedIndex++;
        } else {
            selectedIndex = 0;
        }
        showSelected();
    }

    void previousAddress() {
        addresses = ApplicationModules.getAddressList(context);
        if (addresses == null || addresses.isEmpty() || getView() == null)
            return;
        // Wraps backward: with 3 addresses, index 0 goes to 2.
        if (selectedIndex > 0) {
            selectedIndex--;
        } else {
            selectedIndex = addresses.size() - 1;
        }
        showSelected();
    }
}
