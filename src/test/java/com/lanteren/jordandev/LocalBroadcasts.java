/*
 * Gives the tests a local-broadcast recorder and a way to run services that the code under test
 * starts. Received intents pile up in a list that await drains one matching intent at a time. Both
 * await and runStarted poll through waitUntil, which idles the main looper on every pass so that
 * queued broadcasts and posted work are delivered while background threads finish. Register by
 * constructing, and call unregister once the test ends.
 */
package com.lanteren.jordandev;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Records the local broadcasts of the actions given, and runs services from the intents the
 * code started, as Android would.
 */
class LocalBroadcasts extends BroadcastReceiver {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled only by onReceive, which the manager calls from the main looper that waitUntil and
     * hasNone idle on the test thread.
     */
    private final List<Intent> received = new ArrayList<>();

    LocalBroadcasts(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // Lets intents that carry the default category match as well; intents with no categories
        // match on their actions alone.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(this, filter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        received.add(intent);
    }

    void unregister() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(this);
    }

    /**
     * Takes the first broadcast of the action not taken yet, waiting for it while background
     * threads work.
     */
    Intent await(String action) {
        // A one-element array because the lambda cannot assign a local; it stays null only if
        // waitUntil throws.
        Intent[] found = new Intent[1];
        waitUntil(() -> {
            for (Intent intent : received) {
                if (action.equals(intent.getAction())) {
                    // Removing during the for-each is followed at once by return, so the iterator
                    // is never advanced again. Taking the intent means a second await of the same
                    // action waits for a later broadcast.
                    received.remove(intent);
                    found[0] = intent;
                    return true;
                }
            }
            return false;
        }, action);
        return found[0];
    }

    /**
     * Does not wait: it only delivers what is already queued, so a broadcast still on a background
     * thread is not seen.
     */
    boolean hasNone(String action) {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent : received) {
            if (action.equals(intent.getAction())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Polls every 10 ms for up to 10000 ms and throws an AssertionError naming what was awaited,
     * so a missing broadcast fails the test instead of hanging it. An interrupt also fails the
     * test.
     */
    static void waitUntil(BooleanSupplier condition, String what) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    /**
     * Runs the next service of this class that the code starts, from the intent it started it
     * with, waiting for it; the started services of other classes before it are passed over.
     */
    <T extends Service> T runStarted(Class<T> serviceClass) {
        Intent[] found = new Intent[1];
        waitUntil(() -> {
            // getNextStartedService removes each intent it returns, so unmatched services are
            // dropped for good. When the queue empties, found[0] is null and the poll tries again.
            while ((found[0] = shadowOf(app).getNextStartedService()) != null) {
                if (serviceClass.getName().equals(found[0].getComponent().getClassName())) {
                    return true;
                }
            }
            return false;
        }, serviceClass.getSimpleName());
        // Creates the service and delivers the found intent with flags 0 and start id 1, returning
        // the instance.
        return Robolectric.buildService(serviceClass, found[0]).create().startCommand(0, 1).get();
    }
}
