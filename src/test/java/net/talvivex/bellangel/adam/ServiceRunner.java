/*
 * Runs services one step at a time under Robolectric, so a test can treat each intent as done when
 * the call returns. start builds and creates a service and passes the intent to send, which
 * delivers it and idles the loopers the work runs on. await keeps idling, starts any service the
 * code asked for and checks the collected broadcasts until one matches. The broadcasts list is
 * filled by the receiver and emptied only by callers, and close must run at the end to destroy
 * services and unregister.
 */
package net.talvivex.bellangel.adam;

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
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Plays Android's part for the tests and the start: builds each service that the code starts, hands
 * it its intent, and hears the app's local broadcasts of the given actions.
 */
class ServiceRunner {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Copy-on-write, so a loop over it sees a fixed snapshot even if a broadcast is added or
     * removed during the loop.
     */
    final List<Intent> broadcasts = new CopyOnWriteArrayList<>();
    private final List<ServiceController<?>> controllers = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    /**
     * Shared by every service this runner drives, so each start command gets its own id, counting
     * from 1.
     */
    private int startId;

    ServiceRunner(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) filter.addAction(action);
        // Lets broadcasts that carry the default category match too; ones with no category match
        // either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    /** Builds the service as Android does and hands it the intent. */
    <T extends Service> ServiceController<T> start(Class<T> cls, Intent intent) {
        // create runs onCreate once; further intents go through send on the same controller, which
        // keeps the instance.
        ServiceController<T> controller = Robolectric.buildService(cls, intent).create();
        controllers.add(controller);
        send(controller, intent);
        return controller;
    }

    /** Hands the intent to a built service; an IntentService has done its work on return. */
    <T extends Service> T send(ServiceController<T> controller, Intent intent) {
        controller.withIntent(intent).startCommand(0, ++startId);
        if (controller.get() instanceof IntentService) {
            // An IntentService handles intents on its own looper, read here from its private
            // field; idling it runs the handling before send returns.
            Looper looper = ReflectionHelpers.getField(controller.get(), "mServiceLooper");
            shadowOf(looper).idle();
        }
        // Broadcasts sent through LocalBroadcastManager are delivered on the main looper, so this
        // idle is what puts them in the list.
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    /**
     * Runs the services that the code starts, and waits, up to 10 seconds, until a broadcast of
     * one of the actions arrives. Returns the first such one, or null.
     */
    @SuppressWarnings("unchecked")
    Intent await(String... actions) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent broadcast : broadcasts) {
                if (Arrays.asList(actions).contains(broadcast.getAction())) return broadcast;
            }
            // Robolectric only records services started through the context; starting the next one
            // here lets a chain of services run while waiting.
            Intent started = shadowOf(app).getNextStartedService();
            if (started != null) {
                start((Class<? extends Service>) Class.forName(started.getComponent().getClassName()), started);
            } else {
                // Nothing queued, so wait 10 ms for work on other threads before checking again.
                Thread.sleep(10);
            }
        }
        return null;
    }

    /** Destroys the services it built, last first, and stops listening. */
    void close() {
        // Reverse order, so a service started by another is destroyed before the one that started
        // it.
        for (int i = controllers.size() - 1; i >= 0; i--) controllers.get(i).destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }
}
