package com.mopub.mobileads.util;

/** The phone's infrared emitter. */
public interface IServices {

    /**
     * Transmits pattern (on/off durations) at the carrier frequency in Hz.
     *
     * @throws UnsupportedOperationException where the phone has no IR emitter
     */
    void transmit(int frequency, int[] pattern);

    void start();

    void stop();

    boolean isStarted();
}
