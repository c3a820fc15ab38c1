package menu;

import java.util.ArrayList;
import java.util.List;

import n4.StringDecoder;
import sprites.IrccTable;

/**
 * The key menu sent to the watch: one entry per remote key, its label and its key colour joined
 * by the separator that the Wear service splits them on.
 */
public class DeviceMenu {

    /** The separator WearMessageListenerService.buildJsonArray splits each entry on. */
    static final String SEPARATOR = StringDecoder.decode(-116496717145485L);

    private static final Object[][] KEYS = {
            {"Power", IrccTable.POWER},
            {"Volume +", IrccTable.VOLUME_UP},
            {"Volume -", IrccTable.VOLUME_DOWN},
            {"Mute", IrccTable.MUTE},
            {"Channel +", IrccTable.CHANNEL_UP},
            {"Channel -", IrccTable.CHANNEL_DOWN},
            {"Up", IrccTable.UP},
            {"Down", IrccTable.DOWN},
            {"Left", IrccTable.LEFT},
            {"Right", IrccTable.RIGHT},
            {"OK", IrccTable.CENTER},
            {"Home", IrccTable.HOME},
            {"Back", IrccTable.BACK},
    };

    /** The menu for one saved TV; every Sony TV has the same keys. */
    public static List<String> forDevice(String device) {
        List<String> entries = new ArrayList<>();
        for (Object[] key : KEYS) {
            entries.add(key[0] + SEPARATOR + key[1]);
        }
        return entries;
    }
}
