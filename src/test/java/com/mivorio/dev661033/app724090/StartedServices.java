package com.mivorio.dev661033.app724090;

import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The host's part that Robolectric leaves out: the services that the app starts are created, once
 * each, and handed their intents; a service that stops itself is destroyed once its work is done.
 */
final class StartedServices {
    private static final Map<Class<?>, Service> running = new LinkedHashMap<>();
    private static int startId;

    /** Makes a service that the test created the one that started intents reach. */
    static <T extends Service> T register(T service) {
        running.put(service.getClass(), service);
        return service;
    }

    /**
     * Ends the services of the last test; the app's LocalBroadcastManager goes with them. An
     * AsyncTask's background work runs at once, so that settle() sees its end.
     */
    static void clear() {
        running.clear();
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** Creates the IntentService and holds its worker, so that what it is handed waits. */
    static Looper pause(Class<? extends IntentService> type) {
        Looper worker = ReflectionHelpers.getField(register(Robolectric.buildService(type).create().get()), "mServiceLooper");
        shadowOf(worker).pause();
        return worker;
    }

    /** Hands every started intent to its service, without waiting for any work. */
    static void deliver() {
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            Service service = running.get(classOf(intent));
            if (service == null) {
                service = register(Robolectric.buildService(classOf(intent)).create().get());
            }
            service.onStartCommand(intent, 0, ++startId);
        }
    }

    /** Waits until every IntentService's worker is idle. */
    static void awaitWorkers() {
        for (Service service : running.values()) {
            if (service instanceof IntentService) {
                Looper looper = ReflectionHelpers.getField(service, "mServiceLooper");
                shadowOf(looper).idle();
            }
        }
    }

    /** Delivers, works and answers until nothing more is started. */
    static void settle() {
        do {
            deliver();
            awaitWorkers();
            shadowOf(Looper.getMainLooper()).idle();
            for (Service service : new ArrayList<>(running.values())) {
                if (shadowOf(service).isStoppedBySelf()) {
                    running.remove(service.getClass());
                    service.onDestroy();
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
        } while (shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
    }

    private static Class<? extends Service> classOf(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private StartedServices() {
    }
}
