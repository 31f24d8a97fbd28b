package com.pelvivio.lgulestioffln;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs services as Android would under Robolectric: intents that a service starts are handed to
 * the service they name, and local broadcasts are recorded.
 */
abstract class ServiceTestSupport {

    Application app;
    ServiceController<AudioCacheService> controller;
    AudioCacheService service;
    final List<Intent> broadcasts = new ArrayList<Intent>();

    @Before
    public void setUpSupport() {
        app = RuntimeEnvironment.getApplication();
    }

    /** LocalBroadcastManager outlives a test's application: each test gets its own. */
    @After
    public void tearDownSupport() throws Exception {
        // The broadcast manager is a static singleton held in this private field. Clearing it
        // makes getInstance create a fresh one for the next application and drops this test's
        // receivers.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** Create the cache service and bind to it, as a client in the package does. */
    @SuppressWarnings("unchecked")
    AudioCacheService bindCacheService() {
        controller = Robolectric.buildService(AudioCacheService.class).create();
        // The binder returned by onBind is cast unchecked to the service's binder type.
        service = ((ServiceBinder<AudioCacheService>) controller.get().onBind(new Intent(app, AudioCacheService.class))).getService();
        return service;
    }

    void startCacheService(Intent intent) {
        controller.withIntent(intent).startCommand(0, 1);
        idle();
    }

    /** Record local broadcasts of the given actions. */
    void listen(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // An intent matches only if the filter holds all of the intent's categories. Adding
        // DEFAULT lets broadcasts that carry it get through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /**
     * Returns the first recorded broadcast of that action, or null if there is none.
     */
    Intent received(String action) {
        for (Intent intent : broadcasts) {
            if (action.equals(intent.getAction())) {
                return intent;
            }
        }
        return null;
    }

    /** Run every helper service started so far, and those that they start, until none is left. */
    void runStartedServices() {
        idle();
        Intent intent;
        // Handled services may start further ones, so this loops until the queue is empty.
        while ((intent = nextStartedService()) != null) {
            runStartedService(intent);
        }
    }

    Intent nextStartedService() {
        return shadowOf(app).getNextStartedService();
    }

    @SuppressWarnings("unchecked")
    void runStartedService(Intent intent) {
        try {
            // The intent must name its component, because the class to run is read from it.
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            Robolectric.buildIntentService((Class<? extends IntentService>) type, intent).create().handleIntent();
        } catch (ClassNotFoundException e) {
            // A named class that cannot be found fails the test.
            throw new AssertionError(e);
        }
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Wait for work on a background thread, such as an AsyncTask, that ends on the main thread. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        // Gives up after 5 seconds. The final assertion then fails the test.
        long end = System.currentTimeMillis() + 5000;
        while (!condition.call() && (System.currentTimeMillis() < end)) {
            Thread.sleep(10);
            // Lets main-thread callbacks of the background work run between checks.
            idle();
        }
        assertTrue(condition.call());
    }
}
