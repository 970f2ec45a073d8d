/*
 * Test helper that registers itself with a fresh LocalBroadcastManager for the given actions and
 * keeps every Intent it receives. LocalBroadcastManager delivers through a Handler on the main
 * looper. For that reason actions() and last() idle Robolectric's main looper before reading.
 * idleUntil covers work that finishes on another thread by alternating short sleeps with idling.
 */
package com.ixrerio.hassouneh;

import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Records the LocalBroadcastManager broadcasts a test listens for.
 */
final class Broadcasts extends BroadcastReceiver {
    /**
     * Holds intents in arrival order. Only onReceive appends to it, on the main looper.
     */
    private final List<Intent> received = new ArrayList<>();

    /**
     * Starts each test with a new LocalBroadcastManager: the support library keeps one for the
     * process, with the receivers of earlier tests' services still registered.
     */
    Broadcasts(String... actions) {
        try {
            // Clearing the static singleton makes the getInstance call below build a new manager.
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            // A reflection failure becomes a test failure instead of a checked exception every
            // test would have to declare.
            throw new AssertionError(e);
        }
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // An intent carrying CATEGORY_DEFAULT would not match a filter lacking that category, so
        // it is added.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(this, filter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        received.add(intent);
    }

    static void idle() {
        // Runs every task queued on the main looper so far, which delivers pending broadcasts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Idles the main looper until the condition holds, for work that ends on another thread.
     */
    static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // Gives up after 500 rounds of 10 ms, about five seconds, and returns without failing, so
        // the caller must assert the condition itself.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
    }

    /**
     * The actions received so far, in order.
     */
    List<String> actions() {
        // Idling first delivers broadcasts already sent but still queued.
        idle();
        List<String> actions = new ArrayList<>();
        for (Intent intent : received) {
            actions.add(intent.getAction());
        }
        return actions;
    }

    /**
     * The last broadcast of that action.
     */
    Intent last(String action) {
        idle();
        // Scans from the end so the newest matching broadcast is returned.
        for (int i = received.size() - 1; i >= 0; i--) {
            if (received.get(i).getAction().equals(action)) {
                return received.get(i);
            }
        }
        // The message lists every action received, to show what arrived instead.
        throw new AssertionError("no broadcast " + action + " in " + actions());
    }
}
