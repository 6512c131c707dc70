package com.mivorio.dev335074.app408184;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowService;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * The part of the Android system the app needs under Robolectric: it creates the app's services,
 * hands their binders to bindService, delivers started-service intents (and PendingIntents sent to
 * services) to them, ends those that stopped themselves, and stands in for the device's media
 * decoder, on which every track plays for the given time, with shared storage mounted.
 */
final class AppHost {
    final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final Set<Intent.FilterComparison> bindIntents = new HashSet<>();
    private final Map<String, Integer> lastStartIds = new HashMap<>();
    private int startId;

    AppHost(int trackMillis) {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(trackMillis, 0));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The intents the app binds with: the screens' START and PLAY, the cache's plain one.
        bindIntents.add(new Intent.FilterComparison(new Intent(AudioService.ACTION_START, null, app, AudioService.class)));
        bindIntents.add(new Intent.FilterComparison(new Intent(AudioService.ACTION_PLAY, null, app, AudioService.class)));
        bindIntents.add(new Intent.FilterComparison(new Intent(app, AudioCacheService.class)));
        controller(AudioService.class);
        controller(AudioCacheService.class);
    }

    /** The running instance of the service class, created (and its binder handed to bindService) when there is none. */
    private ServiceController<? extends Service> controller(Class<? extends Service> type) {
        ServiceController<? extends Service> controller = services.get(type.getName());
        if (controller == null) {
            controller = Robolectric.buildService(type).create();
            services.put(type.getName(), controller);
            for (Intent.FilterComparison bind : bindIntents) {
                Intent intent = bind.getIntent();
                if (intent.getComponent().getClassName().equals(type.getName())) {
                    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), controller.get().onBind(intent));
                }
            }
        }
        return controller;
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        return (T) controller(type).get();
    }

    /** Delivers the intents started so far, and runs the main looper. */
    void run() {
        ShadowApplication shadowApp = shadowOf(app);
        for (Intent intent; (intent = shadowApp.getNextStartedService()) != null; ) {
            // Robolectric records each bind as a start too; only PLAY is both bound with and started.
            if (bindIntents.contains(new Intent.FilterComparison(intent)) && !AudioService.ACTION_PLAY.equals(intent.getAction())) {
                continue;
            }
            try {
                Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                controller(type).withIntent(intent).startCommand(0, ++startId);
                lastStartIds.put(type.getName(), startId);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        destroyStoppedServices();
    }

    /**
     * Destroys and forgets each service that stopped itself (with no start id, or with its latest
     * one) and has no client bound, so the next start creates a new instance, as the system does.
     * Which service a connection is bound to isn't known here, so one that bindService gets a binder
     * for counts as bound while any connection is.
     */
    private void destroyStoppedServices() {
        boolean anyBound = !shadowOf(app).getBoundServiceConnections().isEmpty();
        for (Iterator<Map.Entry<String, ServiceController<? extends Service>>> it = services.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, ServiceController<? extends Service>> entry = it.next();
            ShadowService service = shadowOf(entry.getValue().get());
            int stopId = Math.max(service.getStopSelfId(), service.getStopSelfResultId());
            boolean stopped = service.isStoppedBySelf() && (stopId == 0 || stopId == lastStartIds.getOrDefault(entry.getKey(), 0));
            boolean bound = anyBound && bindIntents.stream().anyMatch(bind -> bind.getIntent().getComponent().getClassName().equals(entry.getKey()));
            if (stopped && !bound) {
                entry.getValue().destroy();
                it.remove();
            }
        }
    }

    /** Runs the app until the condition holds, failing after ten seconds. */
    void runUntil(BooleanSupplier condition) {
        TestSupport.await(() -> {
            run();
            return condition.getAsBoolean();
        });
    }

    void stop() {
        for (ServiceController<? extends Service> controller : services.values()) {
            controller.destroy();
        }
    }
}
