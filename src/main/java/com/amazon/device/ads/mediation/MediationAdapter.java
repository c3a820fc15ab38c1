package com.amazon.device.ads.mediation;

import android.app.Activity;
import android.content.Context;
import android.view.View;

/** One ad network's adapter, made by the MediationAdapterFactory registered for its provider. */
public interface MediationAdapter {
    void load(Context context, AdLoadRequest request, AdapterCallback callback);

    View view();

    boolean show(Activity activity, MediationShowListener listener);

    void pause();

    void resume();

    void destroy();
}
