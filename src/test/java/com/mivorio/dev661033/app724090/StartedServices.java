/*
 * Drives the services the app starts during a Robolectric test, which the framework otherwise only
 * records. All state is static and shared between calls. running holds one instance per service
 * class, bindIntents holds the intents registered for binding so they are not taken for starts,
 * and startId counts onStartCommand calls. A test calls clear() first, then may register, pause or
 * host services, and finally calls settle(). settle() repeats delivery, worker idling, main-looper
 * idling and destruction of self-stopped services until no start is left.
 */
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
import java.util.List;
import java.util.Map;

/**
 * The host's part that Robolectric leaves out: the services that the app starts are created, once
 * each, and handed their intents; a service that stops itself is destroyed once its work is done.
 */
final class StartedServices {
    /**
     * Services are keyed by their exact class in registration order, and awaitWorkers and settle
     * walk them in that order. Registering a second instance of a class replaces the first.
     */
    private static final Map<Class<?>, Service> running = new LinkedHashMap<>();
    private static final List<Intent> bindIntents = new ArrayList<>();
    /**
     * clear() never resets this counter, so start ids keep rising across tests; the first delivery
     * gets 1.
     */
    private static int startId;

    /** Makes a service that the test created the one that started intents reach. */
    static <T extends Service> T register(T service) {
        running.put(service.getClass(), service);
        return service;
    }

    /**
     * Ends the services of the last test; the app's LocalBroadcastManager and its registry of open
     * caches go with them. An AsyncTask's background work runs at once, so that settle() sees its end.
     */
    static void clear() {
        running.clear();
        bindIntents.clear();
        // The field names must match the private fields of those classes, or ReflectionHelpers
        // throws.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    static <T extends Service> T get(Class<T> type) {
        // A class that is not running casts null and gives null.
        return type.cast(running.get(type));
    }

    /** Lets the screens bind the player and the cache service, as they do, to running instances. */
    static void hostBoundServices() {
        bindable(AudioService.class, new Intent("com.mivorio.dev661033.app724090.audio.action.START", null,
                RuntimeEnvironment.getApplication(), AudioService.class));
        bindable(AudioCacheService.class, new Intent(RuntimeEnvironment.getApplication(), AudioCacheService.class));
    }

    private static void bindable(Class<? extends Service> type, Intent intent) {
        bindIntents.add(intent);
        // An instance that is already registered is reused, so binds and starts reach the same
        // object.
        Service service = running.containsKey(type) ? running.get(type) : register(Robolectric.buildService(type).create().get());
        // From here on, Robolectric answers a bindService call for an intent equal to this one
        // with this component and the service's binder.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                intent, intent.getComponent(), service.onBind(intent));
    }

    /** Creates the IntentService and holds its worker, so that what it is handed waits. */
    static Looper pause(Class<? extends IntentService> type) {
        // The worker looper is read reflectively from the freshly registered service. While it is
        // paused, the intents handed over only queue until awaitWorkers idles it.
        Looper worker = ReflectionHelpers.getField(register(Robolectric.buildService(type).create().get()), "mServiceLooper");
        shadowOf(worker).pause();
        return worker;
    }

    /**
     * Hands the intents started so far to their services, without waiting for any work; binds are
     * no starts. Creating a service runs the main looper, so what that starts waits for the next
     * round.
     */
    static void deliver() {
        List<Intent> started = new ArrayList<>();
        // The whole queue is drained before any start is delivered, and intents that match a bind
        // are dropped.
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            if (!isBind(intent)) {
                started.add(intent);
            }
        }
        for (Intent intent : started) {
            Service service = running.get(classOf(intent));
            if (service == null) {
                // A class with no instance yet is created and registered on its first start.
                service = register(Robolectric.buildService(classOf(intent)).create().get());
            }
            // Flags are 0 and the start id comes from the shared counter; the service's return
            // value is ignored.
            service.onStartCommand(intent, 0, ++startId);
        }
    }

    /** Waits until every IntentService's worker is idle. */
    static void awaitWorkers() {
        for (Service service : running.values()) {
            // Only IntentServices have a worker looper to idle.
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
            // This lets the main thread handle what the workers posted back.
            shadowOf(Looper.getMainLooper()).idle();
            // The loop walks a copy, because removing entries from running while iterating it
            // directly would throw ConcurrentModificationException.
            for (Service service : new ArrayList<>(running.values())) {
                if (shadowOf(service).isStoppedBySelf()) {
                    // The service is removed before onDestroy, so a later start of its class
                    // creates a new instance.
                    running.remove(service.getClass());
                    service.onDestroy();
                }
            }
            // A second idle runs whatever onDestroy posted.
            shadowOf(Looper.getMainLooper()).idle();
        } while (hasStarts());
    }

    private static boolean hasStarts() {
        Intent next;
        // Bind intents at the head of the queue are discarded, so only a real start keeps settle()
        // looping.
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService()) != null && isBind(next)) {
            shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        }
        return next != null;
    }

    private static boolean isBind(Intent intent) {
        for (Intent bind : bindIntents) {
            // filterEquals ignores extras, so a start with the same action, data, categories and
            // component as a registered bind is treated as a bind too.
            if (bind.filterEquals(intent)) {
                return true;
            }
        }
        return false;
    }

    private static Class<? extends Service> classOf(Intent intent) {
        try {
            // Only explicit intents carry a component to resolve.
            return Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        } catch (ClassNotFoundException e) {
            // A class name that cannot be loaded fails the test instead of being skipped.
            throw new AssertionError(e);
        }
    }

    private StartedServices() {
    }
}
