package com.veldevel.sara;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Plays Android's part: records the app's local broadcasts of the given actions, and hands each
 * started service's intent to the running instance of that service, made on first use.
 */
final class AppRunner extends BroadcastReceiver implements AutoCloseable {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Copy-on-write, so all() can iterate while new broadcasts are added without a
     * ConcurrentModificationException.
     */
    final List<Intent> received = new CopyOnWriteArrayList<>();
    /**
     * Keyed by class name: one controller per service class, reused by every later start.
     */
    final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    private int startId;

    AppRunner(String... actions) {
        IntentFilter filter = new IntentFilter();
        // Intents that carry the default category match only if the filter lists it too.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : actions) {
            filter.addAction(action);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(this, filter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        received.add(intent);
    }

    @SuppressWarnings("unchecked")
    void runServices() {
        // Drains every queued start, including starts made by services while this loop runs.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> service = running.get(name);
            if (service == null) {
                try {
                    // Created only on the first start of its class; later starts go to this same
                    // instance.
                    service = Robolectric.buildService((Class<Service>) Class.forName(name), intent).create();
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
                running.put(name, service);
            }
            // Start ids keep increasing across all services, so no two starts share an id.
            service.withIntent(intent).startCommand(0, ++startId);
        }
    }

    /** Destroys a service, as Android does once it has stopped itself. */
    void stop(Class<? extends Service> type) {
        // Throws NullPointerException if the service is not running.
        running.remove(type.getName()).destroy();
    }

    /** Waits for a destroyed IntentService's worker to finish its intent, then runs the main looper. */
    static void awaitWorker(IntentService service) throws InterruptedException {
        ((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).getThread().join(20_000);
        // Delivers what the worker posted to the main thread before it ended.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Ends what a test started, so that no receiver of it hears the next test. */
    @Override
    public void close() {
        // Services are destroyed while this receiver is still registered, so their last broadcasts
        // are still recorded.
        for (ServiceController<? extends Service> service : running.values()) {
            service.destroy();
        }
        LocalBroadcastManager.getInstance(app).unregisterReceiver(this);
    }

    List<Intent> all(String action) {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : received) {
            if (intent.getAction().equals(action)) {
                found.add(intent);
            }
        }
        return found;
    }

    Intent find(String action) {
        List<Intent> found = all(action);
        // Null rather than an exception when nothing has arrived yet.
        return found.isEmpty() ? null : found.get(0);
    }

    Intent await(String action) {
        // The first such broadcast, even if more have arrived.
        return await(action, 1).get(0);
    }

    /** Runs started services and the main looper until count broadcasts of the action have come. */
    List<Intent> await(String action, int count) {
        // Twenty seconds from now: 20 × 10^9 nanoseconds.
        long end = System.nanoTime() + 20_000_000_000L;
        while (all(action).size() < count && System.nanoTime() < end) {
            runServices();
            shadowOf(Looper.getMainLooper()).idle();
            try {
                // Gives worker threads time to run between rounds.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt ends the wait early; the count check below still decides.
                break;
            }
        }
        if (all(action).size() < count) {
            // Lists every intent received, to show what came instead.
            fail(count + " " + action + " not among " + received);
        }
        return all(action);
    }
}
