/*
 * Declares no methods, so implementing it only tags a type.
 */
package com.drasalia.weather.radar.widget.weather.presenters;

public interface Marker {
}
