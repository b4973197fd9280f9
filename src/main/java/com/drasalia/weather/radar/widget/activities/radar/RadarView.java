/*
 * View contract for the radar screen: overlay-type and navigation-menu callbacks plus showing a
 * selected address and toggling the address arrows.
 */
package com.drasalia.weather.radar.widget.activities.radar;

import com.drasalia.weather.radar.widget.base.MvpView;
import com.drasalia.weather.radar.widget.fragments.NavigationMenuRadar;
import com.drasalia.weather.radar.widget.models.location.Address;

public interface RadarView extends RadarTypeListener, MvpView, NavigationMenuRadar.OnNavigationTargetListener {
    void onAddressSelected(Address address);

    void setArrowsVisible(boolean visible);
}
