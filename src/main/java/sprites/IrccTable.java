/*
 * Defines one int constant per remote key and maps each to the key's IRCC code text.
 * WidgetCommandService and DeviceMenu look codes up by these constants, and getEntries builds a
 * new map on each call.
 */
package sprites;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Each remote key's colour in the key-map bitmap (R.drawable.sony_remote_bg), mapped to the key's
 * Sony IRCC code, sent to a TV over the network.
 */
public class IrccTable {

    /**
     * The values must stay distinct, since two equal values would make one put in getEntries
     * overwrite the other key's code.
     */
    public static final int POWER = -13549940;
    public static final int VOLUME_UP = -5884529;
    public static final int VOLUME_DOWN = -7461718;
    public static final int CHANNEL_UP = -12345273;
    public static final int CHANNEL_DOWN = -14776091;
    public static final int MUTE = -141259;
    public static final int UP = -291840;
    public static final int DOWN = -16732991;
    public static final int LEFT = -9614271;
    public static final int RIGHT = -2614432;
    public static final int CENTER = -1754827;
    public static final int HOME = -8604862;
    public static final int BACK = -11243910;

    public Map<Integer, String> getEntries() {
        // Insertion order is kept, so iteration runs from POWER to BACK; each of the thirteen
        // constants is put once.
        Map<Integer, String> entries = new LinkedHashMap<>();
        entries.put(POWER, "AAAAAQAAAAEAAAAVAw==");
        entries.put(VOLUME_UP, "AAAAAQAAAAEAAAASAw==");
        entries.put(VOLUME_DOWN, "AAAAAQAAAAEAAAATAw==");
        entries.put(CHANNEL_UP, "AAAAAQAAAAEAAAAQAw==");
        entries.put(CHANNEL_DOWN, "AAAAAQAAAAEAAAARAw==");
        entries.put(MUTE, "AAAAAQAAAAEAAAAUAw==");
        entries.put(UP, "AAAAAQAAAAEAAAB0Aw==");
        entries.put(DOWN, "AAAAAQAAAAEAAAB1Aw==");
        entries.put(LEFT, "AAAAAQAAAAEAAAA0Aw==");
        entries.put(RIGHT, "AAAAAQAAAAEAAAAzAw==");
        entries.put(CENTER, "AAAAAQAAAAEAAABlAw==");
        entries.put(HOME, "AAAAAQAAAAEAAABgAw==");
        entries.put(BACK, "AAAAAgAAAJcAAAAjAw==");
        return entries;
    }
}
