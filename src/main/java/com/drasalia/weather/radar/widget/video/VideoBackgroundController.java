/*
 * Drives a VideoView. init installs the looping, muting and silent error handlers, so it should
 * run before the first changeVideo; changeVideo, restoreVideo and resume start playback. videoRes
 * remembers the last requested resource, so that resume and restoreVideo know whether there is
 * anything to play.
 */
package com.drasalia.weather.radar.widget.video;

import android.net.Uri;
import android.widget.VideoView;

/**
 * Plays a raw-resource video, looped and muted, as the home background.
 */
public class VideoBackgroundController {
    private final VideoView videoView;
    private final String packageName;
    /**
     * 0 means no video; resume checks it so that it never starts a view with no source.
     */
    private int videoRes = 0;

    public VideoBackgroundController(VideoView videoView, String packageName) {
        this.videoView = videoView;
        this.packageName = packageName;
    }

    public void init() {
        videoView.setOnPreparedListener(mediaPlayer -> {
            mediaPlayer.setLooping(true);
            mediaPlayer.setVolume(0f, 0f);
        });
        // A video that cannot play leaves the colour background; no error dialog.
        videoView.setOnErrorListener((mediaPlayer, what, extra) -> true);
    }

    /**
     * Resource 0 means no video.
     */
    public void changeVideo(int rawRes) {
        videoRes = rawRes;
        // videoRes is still updated, so a later resume does nothing; the view keeps whatever it
        // was showing.
        if (rawRes == 0) {
            return;
        }
        // Builds the android.resource URI from the package name and the numeric resource id.
        videoView.setVideoURI(Uri.parse("android.resource://" + packageName + "/" + rawRes));
        videoView.start();
    }

    /**
     * Starts the video again if another one, or none, is playing.
     */
    public void restoreVideo(int rawRes) {
        // For example, the same resource while paused is set and started again, the same resource
        // while playing is left alone, and a different one is always switched to.
        if (rawRes != videoRes || !videoView.isPlaying()) {
            changeVideo(rawRes);
        }
    }

    public void resume() {
        if (videoRes != 0) {
            videoView.start();
        }
    }

    public void pause() {
        videoView.pause();
    }
}
