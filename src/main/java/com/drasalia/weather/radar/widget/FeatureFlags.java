package com.drasalia.weather.radar.widget;

/**
 * Feature flags to control feature usage.
 */

public final class FeatureFlags {

    /**
     * Only the text "true", in any letter case, parses to true; anything else gives false.
     */
    public static final boolean ENABLE_LOGGING = Boolean.parseBoolean("false");

    /**
     * Enable test mode for testing purpose
     */
    public static final boolean ENABLE_TEST_MODE = Boolean.parseBoolean("true");

    /**
     * Enable Analytics logging
     */
    public static final boolean ENABLE_ANALYTICS = Boolean.parseBoolean("false");

}
