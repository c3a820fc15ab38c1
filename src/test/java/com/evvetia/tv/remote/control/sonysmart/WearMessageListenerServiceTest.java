/*
 * Checks that the manifest routes the wearable MESSAGE_RECEIVED action to
 * WearMessageListenerService. It then feeds the service an /open and a /key message while a paired
 * TV is saved, and asserts that no activity was started.
 */
package com.evvetia.tv.remote.control.sonysmart;

import static com.evvetia.tv.remote.control.sonysmart.TvSupport.context;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.google.android.gms.wearable.MessageEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WearMessageListenerServiceTest {

    /**
     * A hand-built MessageEvent: the request id and the source node are fixed, and getData returns
     * the UTF-8 bytes of data on each call.
     */
    static MessageEvent message(String path, String data) {
        return new MessageEvent() {
            @Override
            public int getRequestId() {
                return 1;
            }

            @Override
            public String getPath() {
                return path;
            }

            @Override
            public byte[] getData() {
                return data.getBytes(StandardCharsets.UTF_8);
            }

            @Override
            public String getSourceNodeId() {
                return "watch";
            }
        };
    }

    @Test
    public void theServiceReceivesWatchMessagesAndIgnoresAPathItDoesNotKnow() {
        Intent intent = new Intent("com.google.android.gms.wearable.MESSAGE_RECEIVED", Uri.parse("wear://watch/open"))
                .setPackage(context().getPackageName());
        List<ResolveInfo> services = context().getPackageManager().queryIntentServices(intent, 0);
        // Only the first resolved service is checked; if nothing resolves, get(0) throws and the
        // test fails.
        assertEquals(WearMessageListenerService.class.getName(), services.get(0).serviceInfo.name);

        // Saves a paired TV first, so the service has an active device when the messages arrive.
        TvSupport.saveTv(TvSupport.TV_IP, true);
        WearMessageListenerService service = Robolectric.buildService(WearMessageListenerService.class).create().get();
        service.onMessageReceived(message("/open", ""));
        service.onMessageReceived(message("/key", "-13549940"));
        // getNextStartedActivity gives null when no activity was started since the last call.
        assertNull(shadowOf((Application) context()).getNextStartedActivity());
    }
}
