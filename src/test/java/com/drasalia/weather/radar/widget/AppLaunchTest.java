package com.drasalia.weather.radar.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.drasalia.weather.radar.widget.activities.SettingActivity;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A new user starts the app: first-run settings, Done, and the first page shows the weather where the IP says. */
@RunWith(RobolectricTestRunner.class)
public class AppLaunchTest {

    @Test
    public void firstLaunchShowsSettingsThenTheWeatherOfTheIpLocation() throws Exception {
        AppDriver.startGateway();
        Activity settings = AppDriver.launch();
        assertEquals(SettingActivity.class, settings.getClass());

        AppDriver.click(settings, "tvDone");
        Activity main = AppDriver.next(settings);
        assertEquals(MainActivity.class, main.getClass());
        AppDriver.run(5000);

        List<String> texts = AppDriver.texts(main);
        assertTrue(texts.toString(), texts.contains("New York,United States"));
        assertTrue(texts.toString(), texts.contains("F"));
        assertTrue(texts.toString(), texts.contains("Hourly weather"));
        assertTrue(texts.toString(), texts.contains("Daily weather"));
        assertTrue(texts.toString(), texts.stream().anyMatch(t -> t.matches("-?\\d+")));
    }
}
