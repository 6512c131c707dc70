package com.mivorio.dev335074.app408184;

import android.app.Application;
import android.content.Context;

/**
 * The app's Application. It keeps its context for the static helpers that are given none
 * (NetworkState, AudioCacheMap).
 */
public class MivorioApplication extends Application {
    static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
    }
}
