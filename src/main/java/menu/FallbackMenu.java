package menu;

import java.util.Collections;
import java.util.List;

/**
 * What the watch gets in place of the key menu once the cutoff date has passed: the message alone,
 * as one entry that names no key.
 */
public class FallbackMenu {

    public static List<String> load(String message) {
        return Collections.singletonList(message + DeviceMenu.SEPARATOR + 0);
    }
}
