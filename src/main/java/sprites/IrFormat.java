package sprites;

import android.content.Context;
import android.os.Build;

public class IrFormat {

    /**
     * True where the phone's IR emitter takes the pattern as carrier cycle counts: Android 4.4
     * before 4.4.3. Everywhere else ConsumerIrManager takes microseconds.
     */
    public static boolean usesCycleCounts(Context context) {
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.KITKAT) {
            return false;
        }
        String release = Build.VERSION.RELEASE;
        return release.equals("4.4") || release.startsWith("4.4.1") || release.startsWith("4.4.2");
    }
}
