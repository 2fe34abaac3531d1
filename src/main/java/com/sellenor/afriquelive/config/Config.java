/*
 * Holds the app-wide static settings and the channel tables the rest of the app reads. A static
 * block fills a flag-resource map and three ordered channel groups (main, added, discover). Each
 * channel() call also records the code in the shared picture, glyph and face maps. Those shared
 * maps are keyed by channel code across all groups, so a code reused in two groups keeps one
 * entry, the later one. CHANNELS_ALT starts empty and is filled only through putAltChannelName.
 */
package com.sellenor.afriquelive.config;

import com.sellenor.afriquelive.premium.R;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Channel maps (kept in insertion order) and app-wide settings.
 */
public class Config {

    // The back end; tests point it at their own server.
    public static String BASE_URL = "http://127.0.0.1:8765/";

    public static String APP_DIR;

    // Pseudo country code of the locally kept (history) feeds.
    public static final String LOCAL_CODE = "local";

    public static final Map<String, Integer> FLAGS_RESOURCES = new HashMap<String, Integer>();

    /**
     * LinkedHashMap, so iterating returns channels in the order the static block adds them, e.g.
     * AL1 before AL7.
     */
    public static final Map<String, Integer> CHANNELS = new LinkedHashMap<String, Integer>();
    public static final Map<String, Integer> CHANNELS_ADD = new LinkedHashMap<String, Integer>();
    public static final Map<String, Integer> CHANNELS_DISCOVER = new LinkedHashMap<String, Integer>();
    public static final Map<String, String> CHANNELS_ALT = new LinkedHashMap<String, String>();
    public static final Map<String, Integer> CHANNELS_RES = new LinkedHashMap<String, Integer>();
    public static final Map<String, String> CHANNELS_GLYPH = new LinkedHashMap<String, String>();
    public static final Map<String, Integer> CHANNELS_FACE = new LinkedHashMap<String, Integer>();

    static {
        FLAGS_RESOURCES.put("a00", R.mipmap.a00);
        FLAGS_RESOURCES.put("sn", R.mipmap.sn);
        FLAGS_RESOURCES.put("ci", R.mipmap.ci);
        FLAGS_RESOURCES.put("cm", R.mipmap.cm);
        FLAGS_RESOURCES.put("ml", R.mipmap.ml);

        channel(CHANNELS, "AL1", R.string.title_cat_country_radios, "\u266B");
        channel(CHANNELS, "AL7", R.string.tvs, "\u25A3");

        channel(CHANNELS_ADD, "AL5", R.string.title_cat_discover, "\u2605");

        channel(CHANNELS_DISCOVER, "AL8", R.string.title_cat_most_listened, "\u2191");
        channel(CHANNELS_DISCOVER, "AL9", R.string.title_cat_latest, "\u2726");
        channel(CHANNELS_DISCOVER, "AL10", R.string.title_cat_random, "\u21C4");
    }

    /**
     * Registers one channel: its title string resource goes into the group map given, and the
     * default picture, glyph and face go into the shared maps. Face is always 0 here.
     */
    private static void channel(Map<String, Integer> map, String code, int title, String glyph) {
        map.put(code, title);
        // No tile photo (-1): the glyph is shown instead.
        CHANNELS_RES.put(code, -1);
        CHANNELS_GLYPH.put(code, glyph);
        CHANNELS_FACE.put(code, 0);
    }

    public static void putAltChannelName(String code, String name) {
        CHANNELS_ALT.put(code, name);
    }
}
