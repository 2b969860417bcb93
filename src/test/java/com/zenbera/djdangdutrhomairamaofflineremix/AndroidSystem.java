package com.zenbera.djdangdutrhomairamaofflineremix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Plays the system's part for the app's services under Robolectric: binds AudioCacheService and
 * runs each service the app starts, as Android would. {@link #destroy} ends what it created.
 */
final class AndroidSystem {

    /** Running services that are not IntentServices, reused for later starts as Android does. */
    private final Map<Class<?>, Service> running = new HashMap<>();
    /** Every intent run so far. */
    final List<Intent> started = new ArrayList<>();
    /** Every service and player created, destroyed after the test. */
    private final List<ServiceController<?>> services = new ArrayList<>();
    private final List<ActivityController<?>> players = new ArrayList<>();

    /** Creates AudioCacheService and hands its binder to whoever binds it. */
    AudioCacheService bindAudioCache() {
        Application app = RuntimeEnvironment.getApplication();
        AudioCacheService service = create(Robolectric.buildService(AudioCacheService.class));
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
                service = create(Robolectric.buildService(type, intent));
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

    private <T extends Service> T create(ServiceController<T> controller) {
        services.add(controller);
        return controller.create().get();
    }

    /** Starts a player as its launcher entry does. */
    <T extends Activity> ActivityController<T> start(Class<T> type) {
        ActivityController<T> player = Robolectric.buildActivity(type).setup();
        players.add(player);
        return player;
    }

    /**
     * Destroys the players, then the services, so that none of them answers a later test's
     * broadcasts.
     */
    void destroy() {
        for (ActivityController<?> player : players) player.close();
        for (ServiceController<?> service : services) service.destroy();
        shadowOf(Looper.getMainLooper()).idle();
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
