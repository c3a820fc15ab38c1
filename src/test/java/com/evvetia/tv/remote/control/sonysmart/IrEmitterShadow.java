/*
 * Stands in for ConsumerIrManager wherever a test registers it with Robolectric. The constructor
 * does nothing, hasIrEmitter answers from the static hasEmitter, and transmit appends to the two
 * static lists. Both lists grow together under the patterns lock, so equal indexes describe one
 * transmission. Each pattern array is stored as passed.
 */
package com.evvetia.tv.remote.control.sonysmart;

import android.hardware.ConsumerIrManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

/** The phone's IR emitter in tests (Robolectric has none): records what is transmitted. */
@Implements(ConsumerIrManager.class)
public class IrEmitterShadow {

    public static boolean hasEmitter = true;
    public static final List<Integer> frequencies = new ArrayList<>();
    public static final List<int[]> patterns = new ArrayList<>();

    @Implementation
    protected void __constructor__(android.content.Context context) {
    }

    @Implementation
    protected boolean hasIrEmitter() {
        return hasEmitter;
    }

    @Implementation
    protected void transmit(int carrierFrequency, int[] pattern) {
        synchronized (patterns) {
            frequencies.add(carrierFrequency);
            patterns.add(pattern);
        }
    }
}
