/*
 * Stores the saved-address list as one JSON value under a single preference key through
 * PreferenceHelper. Every method reads the whole list, changes it and writes it back. Each call
 * therefore works on the latest stored state, not on a cached copy.
 */
package com.drasalia.weather.radar.widget.database;

import android.content.Context;

import com.google.gson.reflect.TypeToken;
import com.drasalia.weather.radar.widget.models.location.Address;

import java.util.ArrayList;

/**
 * The user's saved addresses, in the order they were added. The current location is not
 * among them (it is KEY_OBJECT_ADDRESS).
 */
public class Preference {

    private static final String KEY_ADDRESS_LIST = "KEY_ADDRESS_LIST";

    public static ArrayList<Address> getAddressList(Context context) {
        ArrayList<Address> addresses = (ArrayList<Address>) PreferenceHelper.getObjectSPR(KEY_ADDRESS_LIST,
                new TypeToken<ArrayList<Address>>() {
                }.getType(), context);
        // Never returns null; a missing key gives a new empty list.
        return addresses == null ? new ArrayList<>() : addresses;
    }

    /**
     * An address already saved under the same name (any letter case) is not added again.
     */
    public static void addAddress(Context context, Address address) {
        ArrayList<Address> addresses = getAddressList(context);
        for (Address saved : addresses) {
            if (saved.getFormatted_address().equalsIgnoreCase(address.getFormatted_address())) {
                return;
            }
        }
        // Appended at the end, which keeps the order in which addresses were added.
        addresses.add(address);
        PreferenceHelper.saveObjectSPR(addresses, KEY_ADDRESS_LIST, context);
    }

    public static void removeAddressInDB(Context context, String formattedAddress) {
        ArrayList<Address> addresses = getAddressList(context);
        for (int i = 0; i < addresses.size(); i++) {
            // The match is exact and case-sensitive, and only the first match is removed. When
            // nothing matches, the unchanged list is still written back.
            if (addresses.get(i).getFormatted_address().equals(formattedAddress)) {
                addresses.remove(i);
                break;
            }
        }
        PreferenceHelper.saveObjectSPR(addresses, KEY_ADDRESS_LIST, context);
    }

    public static void removeDataBase(Context context, int index) {
        ArrayList<Address> addresses = getAddressList(context);
        // An index out of range throws before anything is written, so storage stays as it was.
        addresses.remove(index);
        PreferenceHelper.saveObjectSPR(addresses, KEY_ADDRESS_LIST, context);
    }
}
