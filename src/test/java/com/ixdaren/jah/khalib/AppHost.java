package com.ixdaren.jah.khalib;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The host's part under Robolectric: starts the app and runs the services it starts, one
 * instance a service class, as Android would.
 */
final class AppHost {
    final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, Service> services = new HashMap<>();
    private int startId;

    /** Launches the app through its MAIN/LAUNCHER intent. */
    Audio271328 launch() throws Exception {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<?> cls = Class.forName(intent.getComponent().getClassName());
        return (Audio271328) Robolectric.buildActivity(cls.asSubclass(android.app.Activity.class), intent).setup().get();
    }

    /** The running instance of the service class, created if there is none. */
    <T extends Service> T service(Class<T> cls) {
        return cls.cast(services.computeIfAbsent(cls, c -> Robolectric.buildService(cls).create().get()));
    }

    /** Hands an intent to its service, as startService does. */
    void start(Intent intent) throws Exception {
        Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        service(cls).onStartCommand(intent, 0, ++startId);
    }

    /** Runs the started services, their worker threads and the main looper until all are idle. */
    void run() throws Exception {
        Intent next;
        do {
            for (Service s : services.values()) {
                if (s instanceof IntentService) {
                    shadowOf((Looper) ReflectionHelpers.getField(s, "mServiceLooper")).idle();
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(app).getNextStartedService();
            if (next != null) {
                start(next);
            }
        } while (next != null);
    }

    /** Runs until the condition holds, for work on threads of the app's own. */
    void waitFor(BooleanSupplier condition) throws Exception {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            run();
            if (condition.getAsBoolean()) {
                return;
            }
        }
        fail("timed out");
    }
}
