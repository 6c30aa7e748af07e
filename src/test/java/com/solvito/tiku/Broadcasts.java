package com.solvito.tiku;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Sends the clients' commands as the app does, hears the answers, waits for outcomes with a bound. */
public class Broadcasts extends BroadcastReceiver {

    public final List<Intent> heard = new ArrayList<>();

    public Broadcasts(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        RuntimeEnvironment.getApplication().registerReceiver(this, filter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        heard.add(intent);
    }

    /** The last answer with this action, or null. */
    public Intent last(String action) {
        Intent found = null;
        for (Intent intent : heard) {
            found = action.equals(intent.getAction()) ? intent : found;
        }
        return found;
    }

    public static void send(Intent intent) {
        RuntimeEnvironment.getApplication().sendBroadcast(intent, "com.solvito.custom.permission");
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until done holds, for ten seconds at most. */
    public static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        shadowOf(Looper.getMainLooper()).idle();
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
