/*
 * Fakes the device side of an app run under Robolectric so that the app's services and scheduled
 * work actually execute. Callers drive everything through step or run. Each step sets up the
 * sticky battery broadcast and WorkManager on first need and advances the main looper's clock. It
 * then turns the shadow application's queues of started and stopped service intents into real
 * service lifecycles, kept in a static map keyed by class name. run interleaves short steps with
 * real sleeps so the app's own threads progress alongside the simulated clock, and stopAll ends
 * the remaining lifecycles after a run.
 */
package launcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;

import androidx.work.Configuration;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import java.time.Duration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Does Android's part for the app under Robolectric: keeps a sticky battery state, initialises
 * WorkManager as the manifest's
 * startup provider would, runs the services the app starts (a second start redelivers
 * onStartCommand), destroys those stopped, and turns the main looper while the app's real threads
 * (network, sockets) work in real time.
 */
public final class Host {
    /**
     * Holds one controller per service class name, so a second start of the same class reuses the
     * running instance. An entry leaves on a stop intent, on stopSelf, or in stopAll.
     */
    private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Start ids handed to onStartCommand, shared by all services and only ever incremented, so
     * every delivery gets a new id even across stopAll.
     */
    private static int startId;
    /**
     * The application that last got the battery broadcast. A new application, compared by
     * identity, gets the broadcast again.
     */
    private static Application booted;

    private Host() {
    }

    /** Runs the main looper and the services for about the given real time. */
    public static void run(long millis) {
        // The do-while runs at least once, so run(0) still makes one step. Each round advances the
        // simulated clock 20 ms and sleeps 20 ms of real time, so run(1000) makes about 50 steps,
        // or fewer when the steps themselves take time.
        long end = System.currentTimeMillis() + millis;
        do {
            step(20);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt ends the run early, with no further steps.
                return;
            }
        } while (System.currentTimeMillis() < end);
    }

    /** Advances the main looper's clock by the given time and runs what is due. */
    public static void step(long millis) {
        Application app = RuntimeEnvironment.getApplication();
        if (booted != app) {
            // The system's sticky battery state, which a device always has
            booted = app;
            app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 80)
                    .putExtra(BatteryManager.EXTRA_SCALE, 100)
                    .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING));
        }
        if (WorkManagerImpl.getInstance() == null) {
            // What androidx.startup's InitializationProvider in the manifest does when the app starts
            WorkManager.initialize(app, new Configuration.Builder().build());
        }
        // Due looper work runs first so that service starts and stops it posts are picked up below
        // in the same step.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            start(intent);
        }
        while ((intent = shadowOf(app).getNextStoppedService()) != null) {
            // Stop intents are matched by class name. A stop for a service that was never started
            // here finds no controller and is ignored.
            ServiceController<? extends Service> c = services.remove(intent.getComponent().getClassName());
            if (c != null) {
                c.destroy();
            }
        }
        // The explicit iterator lets self-stopped services be removed while walking the map
        // without a ConcurrentModificationException.
        for (Iterator<ServiceController<? extends Service>> it = services.values().iterator(); it.hasNext(); ) {
            ServiceController<? extends Service> c = it.next();
            if (shadowOf(c.get()).isStoppedBySelf()) {
                it.remove();
                c.destroy();
            }
        }
    }

    /** The running instance of a service class, or null. */
    @SuppressWarnings("unchecked")
    public static <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> c = services.get(type.getName());
        return c == null ? null : (T) c.get();
    }

    /** Destroys every running service (the end of a test or a run). */
    public static void stopAll() {
        for (ServiceController<? extends Service> c : services.values()) {
            c.destroy();
        }
        services.clear();
    }

    @SuppressWarnings("unchecked")
    private static void start(Intent intent) {
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> c = services.get(name);
        if (c == null) {
            try {
                // The controller is created only once per class, seeded with the intent of that
                // first start.
                c = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            services.put(name, c);
        }
        // Every start, first or repeated, delivers onStartCommand with flags 0 and the next shared
        // start id.
        c.withIntent(intent).startCommand(0, ++startId);
    }
}
