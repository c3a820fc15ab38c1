/*
 * Runs MediationSdk against a local MediationBackend, started before each test on port 18090 from
 * the lines of stubs/mediation-data.txt and stopped after it. Adapters are fakes built by
 * adapter() and registered by provider key; they fill or report no fill at once. Each load's
 * result comes back through one listener as a string in outcome. The tests cover waterfall
 * fall-through, the rate limit, local caps, server errors, missing adapters, event reporting and
 * the forwarding of pause, resume and destroy.
 */
package com.amazon.device.ads.mediation;

import static com.evvetia.tv.remote.control.sonysmart.TvSupport.context;
import static com.evvetia.tv.remote.control.sonysmart.TvSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.Network;
import android.os.Looper;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import standin.MediationBackend;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MediationSdkTest.NetworkShadow.class)
public class MediationSdkTest {

    /** Robolectric's Network cannot resolve names (it calls into Android's libcore): the JVM does. */
    @Implements(Network.class)
    public static class NetworkShadow {
        /**
         * Robolectric calls this in place of Network.getAllByName, so names resolve through the
         * JVM's own resolver.
         */
        @Implementation
        protected InetAddress[] getAllByName(String host) throws UnknownHostException {
            return InetAddress.getAllByName(host);
        }
    }

    private MediationBackend backend;

    /** What a load reported: "loaded:<provider>", "no_fill:<reason>" or "error". */
    private volatile String outcome;

    /**
     * Each callback only stores a string, so tests compare outcomes with assertEquals; outcome is
     * volatile because the callback may run on a thread other than the test's.
     */
    private final MediationLoadListener listener = new MediationLoadListener() {
        @Override
        public void onLoaded(MediationAd ad) {
            outcome = "loaded:" + ad.getProviderKey();
        }

        @Override
        public void onError(Throwable throwable) {
            outcome = "error";
        }

        @Override
        public void onNoFill(String message) {
            outcome = "no_fill:" + message;
        }
    };

    /** What the adapters were asked, in order. */
    private static final List<String> adapterCalls = Collections.synchronizedList(new ArrayList<>());

    /** An adapter that fills, or reports no fill; its show throws. */
    private static MediationAdapterFactory adapter(boolean fills) {
        // A new adapter per factory call; adapterCalls is static and shared by every adapter and
        // test, and only the last test clears it before checking it.
        return () -> new MediationAdapter() {
            @Override
            public void load(Context context, AdLoadRequest request, AdapterCallback callback) {
                if (fills) {
                    callback.onLoaded();
                } else {
                    callback.onNoFill("nothing to show");
                }
            }

            @Override
            public View view() {
                return null;
            }

            @Override
            public boolean show(Activity activity, MediationShowListener showListener) {
                // Thrown so the last test can check that a failed adapter show becomes false plus
                // onShowFailed.
                throw new IllegalStateException("no screen to show on");
            }

            @Override
            public void pause() {
                adapterCalls.add("pause");
            }

            @Override
            public void resume() {
                adapterCalls.add("resume");
            }

            @Override
            public void destroy() {
                adapterCalls.add("destroy");
            }
        };
    }

    @Before
    public void startBackend() throws Exception {
        // Each test gets a fresh backend, so attempts and events recorded by one test are not seen
        // by the next.
        backend = new MediationBackend(18090, Files.readAllLines(Paths.get("stubs/mediation-data.txt")));
        backend.start();
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    private MediationSdk sdk(MediationMode mode) {
        return new MediationSdk(new MediationSdkConfig.Builder()
                .baseUrl(backend.getBaseUrl())
                .mode(mode)
                .advertisingIdProvider(() -> "test-advertising-id")
                .build());
    }

    private String load(MediationSdk sdk, String placement) throws InterruptedException {
        // Cleared first so an earlier load's result is not taken for this one; waitFor is given
        // the condition that a callback has set it.
        outcome = null;
        sdk.loadAd(context(), placement, listener);
        waitFor(() -> outcome != null);
        return outcome;
    }

    @Test
    public void realtimeWaterfallFallsThroughANoFillToTheNextEntry() throws Exception {
        MediationSdk sdk = sdk(MediationMode.REALTIME);
        // "fillnet" is registered in lower case yet expected back as FILLNET, so keys must match
        // regardless of case.
        sdk.register("NOFILLNET", adapter(false));
        sdk.register("fillnet", adapter(true));

        assertEquals("loaded:FILLNET", load(sdk, "interstitial_main"));
        // The test waits for the FILL event before counting attempts: two, one per entry tried,
        // the no-fill entry's first.
        waitFor(() -> backend.getEvents().stream().anyMatch(e -> e.contains("\"type\":\"FILL\"") && e.contains("e-fill")));
        assertEquals(2, backend.getAttempts().size());
        assertTrue(backend.getAttempts().get(0).contains("e-nofill"));
    }

    @Test
    public void aSecondLoadWithinTheRateLimitIsNotMade() throws Exception {
        MediationSdk sdk = sdk(MediationMode.REALTIME);
        sdk.register("FILLNET", adapter(true));
        load(sdk, "interstitial_main");
        // The first load's result is ignored; the second, made at once, must report a no-fill
        // whose message starts with rate_limited.
        assertTrue(load(sdk, "interstitial_main").startsWith("no_fill:rate_limited"));
    }

    @Test
    public void cachedEntryWithCapOneServesOnceUntilTheCapsAreReset() throws Exception {
        MediationSdk sdk = sdk(MediationMode.CACHED);
        sdk.register("FILLNET", adapter(true));
        assertEquals("loaded:FILLNET", load(sdk, "capped_banner"));
        // Without advancing the main looper's clock, the second load would meet the rate limit and
        // report rate_limited, not cap_reached.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // past the rate limit
        assertEquals("no_fill:cap_reached", load(sdk, "capped_banner"));

        // Resetting the local caps lets the same entry serve again once the rate limit has passed.
        sdk.resetLocalCaps(context());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("loaded:FILLNET", load(sdk, "capped_banner"));
    }

    @Test
    public void aServerErrorReachesOnError() throws Exception {
        // No adapter is registered, and both modes must end in onError, not in a no-fill, for this
        // placement.
        assertEquals("error", load(sdk(MediationMode.REALTIME), "broken_placement"));
        assertEquals("error", load(sdk(MediationMode.CACHED), "broken_placement"));
    }

    @Test
    public void aProviderWithoutAnAdapterIsSkippedWithItsReason() throws Exception {
        MediationSdk sdk = sdk(MediationMode.REALTIME);
        sdk.register("FILLNET", adapter(false));
        // Each skipped entry adds "KEY:reason", joined by " | " in waterfall order: UNKNOWNNET has
        // no registered adapter, and FILLNET's fake gives its own no-fill message.
        assertEquals("no_fill:UNKNOWNNET:missing_adapter | FILLNET:nothing to show", load(sdk, "mixed_banner"));
    }

    @Test
    public void aLoadedAdReportsEventsAndFollowsPauseResumeAndDestroy() throws Exception {
        MediationSdk sdk = sdk(MediationMode.REALTIME);
        MediationAd[] loaded = new MediationAd[1];
        sdk.register("FILLNET", adapter(true));
        sdk.register("NOFILLNET", adapter(false));
        // This listener ignores errors and no-fills, so only a fill satisfies the wait below.
        sdk.loadAd(context(), "interstitial_main", new MediationLoadListener() {
            @Override
            public void onLoaded(MediationAd ad) {
                loaded[0] = ad;
            }

            @Override
            public void onError(Throwable throwable) {
            }

            @Override
            public void onNoFill(String message) {
            }
        });
        waitFor(() -> loaded[0] != null);
        // Cleared after the load so that only the lifecycle calls below are counted.
        adapterCalls.clear();
        sdk.reportImpression(context(), loaded[0]);
        sdk.reportClick(context(), loaded[0]);
        waitFor(() -> backend.getEvents().stream().anyMatch(e -> e.contains("\"type\":\"CLICK\"")));
        waitFor(() -> backend.getEvents().stream().anyMatch(e -> e.contains("\"type\":\"IMPRESSION\"") && e.contains("e-fill")));

        List<String> showFailures = new ArrayList<>();
        // The fake's show throws; the ad must return false and pass the exception's message to
        // onShowFailed instead of throwing.
        assertFalse(loaded[0].show(Robolectric.buildActivity(Activity.class).get(), new MediationShowListener() {
            @Override
            public void onShowFailed(String message) {
                showFailures.add(message);
            }
        }));
        assertEquals(Collections.singletonList("no screen to show on"), showFailures);

        sdk.pause();
        sdk.resume();
        sdk.destroy();
        // Exactly one of each, in call order, so each SDK call must reach one adapter once.
        assertEquals(java.util.Arrays.asList("pause", "resume", "destroy"), adapterCalls);
    }
}
