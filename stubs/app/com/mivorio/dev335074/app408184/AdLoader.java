package com.mivorio.dev335074.app408184;

import android.app.Activity;
import android.widget.LinearLayout;

import java.lang.ref.WeakReference;

/**
 * Stand-in for the ad service that fills a screen's ad container, which is not rebuilt here: it
 * loads no ads and leaves the container empty.
 */
public final class AdLoader {
    private static WeakReference<LinearLayout> container = new WeakReference<>(null);

    private AdLoader() {
    }

    /** Takes the container an ad would be shown in, and keeps it empty. */
    public static void loadAd(Activity activity, LinearLayout adLayout) {
        container = new WeakReference<>(adLayout);
    }

    /** Clears the container of the last load, so the next load starts afresh. */
    public static void reset() {
        LinearLayout adLayout = container.get();
        if (adLayout != null) {
            adLayout.removeAllViews();
        }
        container = new WeakReference<>(null);
    }
}
