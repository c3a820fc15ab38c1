/*
 * Wraps the system's consumer IR manager with an on/off switch: transmit sends the pattern only
 * while started, and each new instance starts in that state.
 */
package com.mopub.mobileads.util;

import android.content.Context;
import android.hardware.ConsumerIrManager;

/** The IR emitter through Android's ConsumerIrManager. While stopped it transmits nothing. */
public class Services implements IServices {

    private final ConsumerIrManager irManager;
    /**
     * Each instance keeps its own flag.
     */
    private boolean started = true;

    public Services(Context context) {
        irManager = (ConsumerIrManager) context.getSystemService(Context.CONSUMER_IR_SERVICE);
    }

    @Override
    public void transmit(int frequency, int[] pattern) {
        // The emitter check comes first, so a phone without an emitter throws even while stopped.
        if (irManager == null || !irManager.hasIrEmitter()) {
            throw new UnsupportedOperationException("This phone has no IR emitter");
        }
        if (started) {
            irManager.transmit(frequency, pattern);
        }
    }

    @Override
    public void start() {
        started = true;
    }

    @Override
    public void stop() {
        started = false;
    }

    @Override
    public boolean isStarted() {
        return started;
    }
}
