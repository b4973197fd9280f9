/*
 * Pairs two int resource ids, one for a color background and one for a video background, set
 * together by the constructor and changeable one at a time through the setters.
 */
package com.drasalia.weather.radar.widget.models;

public class LiveBackgroundRes {
    /**
     * Plain int ids; nothing here checks that they refer to existing resources.
     */
    private int colorBackgroundRes;
    private int videoBackgroundRes;

    public LiveBackgroundRes(int colorBackgroundRes, int videoBackgroundRes){
        this.colorBackgroundRes = colorBackgroundRes;
        this.videoBackgroundRes = videoBackgroundRes;
    }

    public int getColorBackgroundRes() {
        return colorBackgroundRes;
    }

    public void setColorBackgroundRes(int colorBackgroundRes) {
        this.colorBackgroundRes = colorBackgroundRes;
    }

    public int getVideoBackgroundRes() {
        return videoBackgroundRes;
    }

    public void setVideoBackgroundRes(int videoBackgroundRes) {
        this.videoBackgroundRes = videoBackgroundRes;
    }
}
