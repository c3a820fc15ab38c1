/*
 * Relays the Pangle SDK's init outcome to the adapter through
 * PangleMediationAdapter.reportInitResult. It passes null on success and a built message on
 * failure.
 */
package com.evvetia.tv.remote.control.sonysmart;

import com.bytedance.sdk.openadsdk.api.init.PAGSdk;

import n4.b_2;

class PangleInitCallback implements PAGSdk.PAGInitCallback {
    /**
     * Held so that both callbacks report to the same adapter instance.
     */
    final PangleMediationAdapter adapter;

    PangleInitCallback(PangleMediationAdapter pangleMediationAdapter) {
        this.adapter = pangleMediationAdapter;
    }

    @Override
    public void success() {
        PangleMediationAdapter.reportInitResult(this.adapter, null);
    }

    /**
     * The message is built by string concatenation with the code and text, so it is never null
     * even when str is null, which keeps null meaning success.
     */
    @Override
    public void fail(int i, String str) {
        PangleMediationAdapter.reportInitResult(
                this.adapter,
                b_2.a(-44524139846274L) + i + b_2.a(-44610039192194L) + str
        );
    }
}
