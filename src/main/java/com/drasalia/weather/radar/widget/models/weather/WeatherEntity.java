/*
 * Holds a decoded forecast: location and timezone strings, the current conditions, and hourly and
 * daily blocks that each wrap a list of points. Only the update time and the formatted address
 * have setters, so those two are the fields the app fills in itself after the object is built.
 */
package com.drasalia.weather.radar.widget.models.weather;

import java.util.ArrayList;

/**
 * A forecast response (us units), plus the app's own update time and address label.
 */
public class WeatherEntity {
    private String latitude;
    private String longitude;
    private String timezone;
    private String offset;
    private Currently currently;
    private DataBlock<DataHour> hourly;
    private DataBlock<DataDay> daily;
    /**
     * Written only through setUpdatedTime; it stays 0 until that is called.
     */
    private long updatedTime;
    private String addressFormatted;

    public String getLatitude() {
        return latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public String getTimezone() {
        return timezone;
    }

    public String getOffset() {
        return offset;
    }

    public Currently getCurrently() {
        return currently;
    }

    public DataBlock<DataHour> getHourly() {
        return hourly;
    }

    public DataBlock<DataDay> getDaily() {
        return daily;
    }

    public long getUpdatedTime() {
        return updatedTime;
    }

    public void setUpdatedTime(long updatedTime) {
        this.updatedTime = updatedTime;
    }

    public String getAddressFormatted() {
        return addressFormatted;
    }

    public void setAddressFormatted(String addressFormatted) {
        this.addressFormatted = addressFormatted;
    }

    /**
     * Generic wrapper around one list of points; getData returns the list itself, not a copy, so
     * changes to it change this block, and it is null when no data was set.
     */
    public static class DataBlock<T> {
        private ArrayList<T> data;

        public ArrayList<T> getData() {
            return data;
        }
    }
}
