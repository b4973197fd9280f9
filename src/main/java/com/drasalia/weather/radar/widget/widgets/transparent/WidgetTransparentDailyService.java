/*
 * Serves widget collection views by returning a new DailyForecastViewsFactory, built from this
 * service and the request intent, for each request.
 */
package com.drasalia.weather.radar.widget.widgets.transparent;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class WidgetTransparentDailyService extends RemoteViewsService {
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new DailyForecastViewsFactory(this, intent);
    }
}
