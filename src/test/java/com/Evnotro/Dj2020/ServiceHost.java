/*
 * Runs the app's real services inside Robolectric. get creates each service class once and keeps
 * it. serveBind registers that instance's onBind binder with the shadow application, so
 * bindService calls with that action and component receive it. deliver feeds queued started
 * intents to onStartCommand until none remain, idling the main looper and any IntentService worker
 * looper so queued work has run when it returns. The constructor drops LocalBroadcastManager's
 * singleton, so a ServiceHost must exist before receivers are registered; earlier registrations
 * stay on the dropped instance.
 */
package com.Evnotro.Dj2020;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;

/**
 * Does the device's part for the tests and the start runner: creates the app's real services, hands
 * their binders to bindService callers, and delivers each started intent to the real service. No
 * class of the app is replaced.
 */
final class ServiceHost {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keyed by class name, one instance per class; nothing here destroys or removes a service, so
     * a later get returns the same object.
     */
    private final Map<String, Service> services = new HashMap<>();
    /**
     * Shared by all deliveries, so the first start gets id 1 and each later one the next number.
     */
    private int startId;

    ServiceHost() {
        // Robolectric keeps this singleton, with its receivers, from one test to the next.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    /** The running instance of a service, created on first use. */
    <S extends Service> S get(Class<S> serviceClass) {
        Service service = services.get(serviceClass.getName());
        if (service == null) {
            // create() has run onCreate before the instance is stored, so callers never see an
            // uncreated service.
            service = Robolectric.buildService(serviceClass).create().get();
            services.put(serviceClass.getName(), service);
        }
        return serviceClass.cast(service);
    }

    /** Answers binds of this intent (action and component) with the real service's binder. */
    void serveBind(Class<? extends Service> serviceClass, String action) {
        // The bind only matches an intent with both this action and this component.
        Intent intent = new Intent(action, null, app, serviceClass);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, serviceClass), get(serviceClass).onBind(intent));
    }

    /** Delivers every started intent, and those they start in turn, then idles the main looper. */
    void deliver() throws Exception {
        ShadowApplication shadowApp = shadowOf(app);
        // Runs work already posted to the main thread first, which may itself start services.
        shadowOf(Looper.getMainLooper()).idle();
        // Services started during a delivery join the queue, so this loop also drains them, in
        // start order.
        for (Intent intent = shadowApp.getNextStartedService(); intent != null; intent = shadowApp.getNextStartedService()) {
            @SuppressWarnings("unchecked")
            Class<? extends Service> serviceClass = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            Service service = get(serviceClass);
            service.onStartCommand(intent, 0, ++startId);
            if (service instanceof IntentService) {
                // onStartCommand only queues the intent on this worker looper, so idling it runs
                // onHandleIntent now.
                Looper worker = ReflectionHelpers.getField(service, "mServiceLooper");
                shadowOf(worker).idle();
            }
            // Runs what the worker posted back to the main thread, such as broadcasts, before the
            // next intent.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
