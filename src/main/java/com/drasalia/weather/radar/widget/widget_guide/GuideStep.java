/*
 * Holds one guide page's text and image resource id, and packs them into a Parcel so a step can
 * travel in a fragment's argument Bundle.
 */
package com.drasalia.weather.radar.widget.widget_guide;

import android.os.Parcel;
import android.os.Parcelable;

public class GuideStep implements Parcelable {

    public String description;
    public int iconResId;

    public GuideStep(String description, int iconResId) {
        this.description = description;
        this.iconResId = iconResId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order must match the Parcel constructor: string first, then int.
        dest.writeString(this.description);
        dest.writeInt(this.iconResId);
    }

    protected GuideStep(Parcel in) {
        this.description = in.readString();
        this.iconResId = in.readInt();
    }

    /**
     * Parcelable requires this static field to rebuild steps when the Bundle is read back.
     */
    public static final Parcelable.Creator<GuideStep> CREATOR = new Parcelable.Creator<GuideStep>() {
        @Override
        public GuideStep createFromParcel(Parcel source) {
            return new GuideStep(source);
        }

        @Override
        public GuideStep[] newArray(int size) {
            return new GuideStep[size];
        }
    };
}
