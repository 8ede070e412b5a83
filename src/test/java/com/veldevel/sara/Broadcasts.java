package com.veldevel.sara;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Records the app's local broadcasts of the given actions; await idles the main looper, where
 * LocalBroadcastManager delivers, until one comes.
 */
final class Broadcasts extends BroadcastReceiver {
    final List<Intent> received = new CopyOnWriteArrayList<>();

    Broadcasts(String... actions) {
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : actions) {
            filter.addAction(action);
        }
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(this, filter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        received.add(intent);
    }

    Intent find(String action) {
        for (Intent intent : received) {
            if (intent.getAction().equals(action)) {
                return intent;
            }
        }
        return null;
    }

    Intent await(String action) {
        long end = System.nanoTime() + 20_000_000_000L;
        while (find(action) == null && System.nanoTime() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                break;
            }
        }
        Intent intent = find(action);
        if (intent == null) {
            fail("no " + action + " among " + received);
        }
        return intent;
    }
}
