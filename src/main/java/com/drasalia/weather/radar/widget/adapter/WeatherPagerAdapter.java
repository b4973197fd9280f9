/*
 * Shows one weather fragment per saved address in a view pager that can loop. With more than one
 * address, two extra wrap-around pages are added: page 0 repeats the last address and the final
 * page repeats the first. With 3 addresses, pages 0 to 4 map to addresses 2, 0, 1, 2, 0. Fragments
 * are cached by page in a sparse array and created on demand in getItem. The other methods use
 * that cache to push new addresses, ad layouts, rating state, and load or radar actions to
 * existing pages.
 */
package com.drasalia.weather.radar.widget.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.SparseArray;

import com.drasalia.weather.radar.widget.fragments.WeatherHomeFragment;
import com.drasalia.weather.radar.widget.models.location.Address;
import com.utility.DebugLog;

import java.util.ArrayList;

public class WeatherPagerAdapter extends FragmentStatePagerAdapter {
    private ArrayList<Address> addresses = new ArrayList<>();
    /**
     * Keys are page numbers from 0 to getCount() - 1, filled with null until getItem creates a
     * fragment.
     */
    SparseArray<Fragment> fragments = new SparseArray<Fragment>();
    private boolean loopEnabled = true;

    public WeatherPagerAdapter(FragmentManager fm, ArrayList<Address> addresses) {
        super(fm);
        this.addresses = addresses;
        // A null list is replaced by an empty one, giving zero pages.
        if(this.addresses == null)
            this.addresses = new ArrayList<>();
        initFragments();
    }

    private void initFragments() {
        fragments.clear();
        int count = addresses.size();
        if (addresses.size() > 1)
            count += 2;
        for (int i = 0; i < count; i++) {
            fragments.put(i, null);
        }
    }

    @Override
    public Fragment getItem(int i) {
        int position = toAddressIndex(i);
        if (fragments.get(i) == null) {
            // The second argument is false only for page 1, which holds the first address when
            // there are several.
            fragments.put(i, WeatherHomeFragment.newInstance(addresses.get(position), i != 1));
        }
        // If the cached fragment is still added, a new instance takes its place in the cache and
        // is returned.
        if (!fragments.get(i).isAdded()) {
            return fragments.get(i);
        } else {
            fragments.put(i, WeatherHomeFragment.newInstance(addresses.get(position), i != 1));
            return fragments.get(i);
        }
    }

    /**
     * Maps a page to an address index: page 0 goes to the last address, page count + 1 to the
     * first, and every other page to one less than itself. With a single address, page 0 maps to
     * count - 1, which is 0.
     */
    public int toAddressIndex(int position) {
        int datasetPosition = position;
        int count = addresses.size();

        if (position == 0)
            datasetPosition = count - 1;
        else if (position == count + 1)
            datasetPosition = 0;
        else
            datasetPosition = position - 1;

        return datasetPosition;
    }

    @Override
    public int getCount() {
        // One address gives one page; 3 addresses give 5.
        int count = addresses.size();
        if (addresses.size() > 1)
            count += 2;
        return count;
    }

    public void refreshFragment(int i) {
        int count = addresses.size();
        // The wrap-around pages at 0 and count + 1 never get their ad layout updated. A single
        // address has no wrap-around pages, so its page 0 does.
        boolean enableNative = (count > 1 && (i == 0 || i == count + 1)) ? false : true;

        if (fragments.get(i) != null && enableNative) {
            ((WeatherHomeFragment) fragments.get(i)).updateAdLayout();
        }
    }


    public void updateFragments(boolean enable) {
        if (fragments != null) {
            // Works because the keys run contiguously from 0, so the loop index is also the page
            // number.
            for (int i = 0; i < fragments.size(); i++) {
                WeatherHomeFragment fragment = ((WeatherHomeFragment) fragments.get(i));
                if (fragment != null)
                    fragment.setRated(enable);
            }
        }
    }

    //reload the data of the page at the given position
    public void reloadFragment(int i) {
        int pos = i;
        boolean enableNative = true;
        int count = addresses.size();
        // Same mapping as toAddressIndex, except that the wrap-around copies are then skipped.
        if (pos == 0) {
            pos = count - 1;
            // Page 0 is a wrap-around copy only when there is more than one address.
            enableNative = count == 1;
        } else if (i == count + 1) {
            pos = 0;
            enableNative = false;
        } else
            pos = i - 1;

        if (fragments.get(i) != null && enableNative) {
            WeatherHomeFragment fragment = ((WeatherHomeFragment) fragments.get(i));
            // The second argument is true only when the page shows the first address.
            fragment.updateAddress(addresses.get(pos), pos == 0);
            fragment.updateAdLayout();
        }

    }

    public void bindFragment(int i) {
        DebugLog.loge("position: " + i);

        // Unlike reloadFragment, this also updates the wrap-around copies.
        int datasetPosition = toAddressIndex(i);

        if (fragments.get(i) != null) {
            ((WeatherHomeFragment) fragments.get(i)).updateAddress(addresses.get(datasetPosition), datasetPosition == 0);
        }

    }

    public void startFragment(int position) {
        // Takes an address index and adds one to get its page, skipping the leading wrap-around
        // copy. A single address has no such copy, so its page is 0.
        int currentPosition = addresses.size() > 1 ? position + 1 : position;
        try {
            if (currentPosition < fragments.size()) {
                if (fragments.get(currentPosition) != null) ((WeatherHomeFragment) fragments.get(currentPosition)).resetScrollAndLoad();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Takes a page number directly, whereas startFragment takes an address index.
     */
    public void stopFragment(int position) {
        try {
            if (fragments.get(position) != null) ((WeatherHomeFragment) fragments.get(position)).updateRadarState();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public int getRealCount() {
        // Counts addresses only, without the wrap-around pages that getCount adds.
        return addresses == null ? 0 : addresses.size();
    }
}
