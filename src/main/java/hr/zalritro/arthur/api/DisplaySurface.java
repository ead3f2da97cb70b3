/*
 * Defines integer flags that describe a display surface and converts them to and from
 * comma-separated names. Bits 0 to 7 are independent capability flags that combine with OR. Bits
 * 16 to 23 hold one enumerated value, either a car value or a cluster number. flagMap links each
 * name to its value; dbg turns a flag word into names, and parseScreenFlags turns names back into
 * a flag word.
 */
package hr.zalritro.arthur.api;

import java.util.Hashtable;
import java.util.Map;

/**
 * Surface capability flags used for API communication
 */
public final class DisplaySurface {

    public static final int kind_software_e = 0;
    public static final int kind_opengl_e = 1;
    public static final int kind_zlib_e = 2;
    public static final int kind_zlib_rle_diff_e = 3;

    public static final int format_rgb565 = 0;
    public static final int format_bgra8888 = 256;

    // car and cluster bits
    public static final int screen_mask_car = 0xFF0000;
    public static final int screen_cluster_start = 31;

    static final int screen_car_shift = 16;
    /**
     * clusterNumber takes everything above bit 15 and subtracts 31, so 0x200000 gives 32 - 31 = 1.
     * It does not mask bits above 23. A car value such as 0x10000 gives 1 - 31 = -30, so a result
     * below 1 means no cluster.
     */
    public static int clusterNumber(int flags) { return (flags >> screen_car_shift) - screen_cluster_start; }
    /**
     * clusterMask reverses this: cluster 7 gives 38 << 16 = 0x260000, which still fits inside
     * screen_mask_car.
     */
    public static int clusterMask(int clusterNumber) { return (clusterNumber + screen_cluster_start)  << screen_car_shift; }

    // display surface flags
    public static final int screen_has_touches = 1;
    public static final int screen_has_keys = 2;
    public static final int screen_has_imap = 4;
    public static final int screen_mask_display_only = screen_has_imap;
    // the main screen has touches, keys, imap, dock and native keyboard
    public static final int screen_mask_main = (screen_has_touches | screen_has_keys | screen_has_imap
            | DisplaySurface.screen_has_dock | DisplaySurface.screen_has_native_kbd);
    public static final int screen_has_dock = 8;
    public static final int screen_has_native_kbd = 16;
    /**
     * screen_mask_main is 1|2|4|8|16 = 31, and removing the native keyboard bit leaves 15.
     */
    public static final int screen_mask_main_with_soft_keyboard = screen_mask_main & ~(screen_has_native_kbd);
    public static final int screen_has_keyboard_navigation = 32;

    public static final int screen_debugging = 64;
    public static final int screen_debugging_counter = 128;

    /**
     * Car values are consecutive multiples of 0x10000 inside the car field, so they must be
     * compared whole rather than tested bit by bit.
     */
    public static final int screen_is_bosch = 0x10000;
    public static final int screen_is_weblink = 0x20000;
    public static final int screen_is_mirrorlink = 0x30000;
    public static final int screen_is_harman = 0x40000;
    public static final int screen_is_pioneer = 0x50000;
    public static final int screen_is_sconnect = 0x60000;
    public static final int screen_is_harman_osprey = 0x70000;
    public static final int screen_is_giulia_simple = 0x80000;
    public static final int screen_is_bosch2w = 0x90000;
    public static final int screen_is_carplay = 0xA0000;
    public static final int screen_is_car_portrait = 0xB0000;
    public static final int screen_is_carplay_dashboard = 0xC0000;
    public static final int screen_is_mclaren_p22 = 0xD0000;
    public static final int screen_is_mclaren_p23 = 0xE0000;

    private static final Hashtable<String, Integer> flagMap;

    static {
        flagMap = new Hashtable<>();
        flagMap.put("main", screen_mask_main);
        flagMap.put("main_with_soft_keyboard", screen_mask_main_with_soft_keyboard);
        flagMap.put("imap", screen_has_imap);
        flagMap.put("keyboard_navigation", screen_has_keyboard_navigation);
        flagMap.put("keys", screen_has_keys);
        flagMap.put("touches", screen_has_touches);
        flagMap.put("debugging", screen_debugging);
        flagMap.put("debugging_counter", screen_debugging_counter);
        flagMap.put("dock", screen_has_dock);
        flagMap.put("bosch", screen_is_bosch);
        flagMap.put("bosch2w", screen_is_bosch2w);
        flagMap.put("car_portrait", screen_is_car_portrait);
        flagMap.put("carplay", screen_is_carplay);
        flagMap.put("carplay_dashboard", screen_is_carplay_dashboard);
        flagMap.put("giulia_simple", screen_is_giulia_simple);
        flagMap.put("harman", screen_is_harman);
        flagMap.put("harman_osprey", screen_is_harman_osprey);
        flagMap.put("mclaren_p22", screen_is_mclaren_p22);
        flagMap.put("mclaren_p23", screen_is_mclaren_p23);
        flagMap.put("mirrorlink", screen_is_mirrorlink);
        flagMap.put("native_kbd", screen_has_native_kbd);
        flagMap.put("pioneer", screen_is_pioneer);
        flagMap.put("sconnect", screen_is_sconnect);
        flagMap.put("weblink", screen_is_weblink);
        flagMap.put("cluster_1", clusterMask(1));
        flagMap.put("cluster_2", clusterMask(2));
        flagMap.put("cluster_3", clusterMask(3));
        flagMap.put("cluster_4", clusterMask(4));
        flagMap.put("cluster_5", clusterMask(5));
        flagMap.put("cluster_6", clusterMask(6));
        flagMap.put("cluster_7", clusterMask(7));
    }

    /**
     * The car field is matched by equality, so only one car or cluster entry can appear. Every
     * other entry matches on any shared low bit, so composite names appear whenever any one of
     * their bits is set. For example, 0xA0001 lists the name for 0xA0000 plus touches, main and
     * main_with_soft_keyboard. Hashtable order is unspecified, each name is followed by a comma,
     * and no match gives an empty string.
     */
    public static String dbg(int flags)
    {
        int car_flags = flags & screen_mask_car;

        StringBuilder ret = new StringBuilder();
        for (Map.Entry<String, Integer> de : flagMap.entrySet()) {
            if (car_flags == de.getValue()) {
                ret.append(de.getKey()).append(",");
                continue;
            }
            if ((flags & de.getValue() & ~screen_mask_car) != 0)
                ret.append(de.getKey()).append(",");
        }

        return ret.toString();
    }

    public static int parseScreenFlags(String flags)
    {
        // Names must match exactly, with no spaces or case changes. Unknown names add nothing, and
        // so does the single empty part of an empty string, so no match gives 0.
        String []parts = flags.split(",");
        int car_flags = 0;

        for (String part : parts) {
            Integer value = flagMap.get(part);
            if (value != null)
                car_flags |= value;
        }

        return car_flags;
    }

    private DisplaySurface() {}
}
