package com.zenbera.djdangdutrhomairamaofflineremix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Plays the system's part for the app's services under Robolectric: binds AudioCacheService and
 * runs each service the app starts, as Android would.
 */
final class AndroidSystem {

    /** Running services that are not IntentServices, reused for later starts as Android does. */
    private final Map<Class<?>, Service> running = new HashMap<>();
    /** Every intent run so far. */
    final List<Intent> started = new ArrayList<>();

    /** Creates AudioCacheService and hands its binder to whoever binds it. */
    AudioCacheService bindAudioCache() {
        Application app = RuntimeEnvironment.getApplication();
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
        running.put(AudioCacheService.class, service);
        shadowOf(app).setComponentNameAndServiceForBindService(
            new ComponentName(app, AudioCacheService.class), service.onBind(null));
        return service;
    }

    /** Runs the started services, and what they start in turn, until nothing is left to run. */
    void runStartedServices() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            started.add(intent);
            Class<? extends Service> type =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            // Robolectric lists the players' bind request among the started services.
            if (type == AudioCacheService.class && intent.getAction() == null) continue;
            Service service = running.get(type);
            if (service == null) {
                service = Robolectric.buildService(type, intent).create().get();
                if (!(service instanceof IntentService)) running.put(type, service);
            }
            service.onStartCommand(intent, 0, started.size());
            if (service instanceof IntentService) {
                Looper worker = ReflectionHelpers.getField(service, "mServiceLooper");
                shadowOf(worker).idle();
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The running instance of a service that is not an IntentService. */
    <T extends Service> T service(Class<T> type) {
        return type.cast(running.get(type));
    }

    /** Whether an intent with this action was run. */
    boolean ran(String action) {
        for (Intent intent : started) {
            if (action.equals(intent.getAction())) return true;
        }
        return false;
    }
}
