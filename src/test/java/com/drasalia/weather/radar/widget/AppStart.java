/*
 * Each screen is reported as one line with the activity's simple name and screenshot file,
 * followed by one indented line per visible text.
 */
package com.drasalia.weather.radar.widget;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start command (see README): starts the launcher activity as Android would, with the
 * gateway stand-in, then taps the views named in -Dclick (ids, comma separated), following each
 * screen they open. Each screen is drawn to target/screens/ and its texts are printed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        AppDriver.startGateway();
        Activity activity = AppDriver.launch();
        show(activity);
        // Without -Dclick the property is empty and splits into one empty id, which the next check
        // skips, just as it skips the blanks left by doubled commas.
        for (String id : System.getProperty("click", "").split(",")) {
            if (id.isEmpty()) {
                continue;
            }
            AppDriver.click(activity, id);
            Activity next = AppDriver.next(activity);
            // A tap that opens nothing leaves the driver on the same screen for the next id.
            activity = next != null ? next : activity;
            AppDriver.run(5000);
            show(activity);
        }
    }

    private static void show(Activity activity) throws Exception {
        System.out.println("== " + activity.getClass().getSimpleName() + " -> " + AppDriver.screenshot(activity));
        for (String text : AppDriver.texts(activity)) {
            System.out.println("  " + text);
        }
    }
}
