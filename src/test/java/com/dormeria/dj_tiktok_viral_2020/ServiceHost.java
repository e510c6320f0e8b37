package com.dormeria.dj_tiktok_viral_2020;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

/**
 * Does the Android host's part, which Robolectric leaves to the test: runs the services that the
 * app starts, one IntentService instance an intent, and hands in the binders that it binds.
 */
final class ServiceHost {

    private final Map<String, Service> running = new HashMap<>();

    /** Robolectric keeps LocalBroadcastManager's instance from test to test: each host starts anew. */
    ServiceHost() {
        try {
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Creates a long-lived service; later start intents for it go to this instance. */
    <T extends Service> T create(Class<T> serviceClass) {
        T service = Robolectric.buildService(serviceClass).create().get();
        ComponentName name = new ComponentName(app(), serviceClass);
        running.put(serviceClass.getName(), service);
        shadowApp().setComponentNameAndServiceForBindService(name, service.onBind(new Intent(app(), serviceClass)));
        return service;
    }

    /** The running instance of a long-lived service, or null. */
    <T extends Service> T get(Class<T> serviceClass) {
        return serviceClass.cast(running.get(serviceClass.getName()));
    }

    /** Runs every service started so far, and those that they start, until none is left. */
    void runStartedServices() {
        idle();
        Intent intent;
        while ((intent = shadowApp().getNextStartedService()) != null) {
            run(intent);
            idle();
        }
    }

    void run(Intent intent) {
        String name = intent.getComponent().getClassName();
        try {
            Service service = running.get(name);
            if (service != null) {
                // Robolectric lists a bind's intent among the started ones; the app starts these
                // services with an action only.
                if (intent.getAction() != null) {
                    service.onStartCommand(intent, 0, 1);
                }
                return;
            }
            Class<? extends Service> serviceClass = Class.forName(name).asSubclass(Service.class);
            service = Robolectric.buildService(serviceClass, intent).create().get();
            if (service instanceof IntentService) {
                Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, intent);
                service.onDestroy();
            } else {
                running.put(name, service);
                service.onStartCommand(intent, 0, 1);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private static ShadowApplication shadowApp() {
        return shadowOf(app());
    }
}
