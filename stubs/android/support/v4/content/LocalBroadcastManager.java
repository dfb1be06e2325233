// Stand-in for the Android Support Library's android.support.v4.content.LocalBroadcastManager, which no
// registry serves: an in-process broadcast that hands each intent to every registered receiver whose
// IntentFilter matches it, on the main thread, after sendBroadcast has returned.
package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocalBroadcastManager {
    private static LocalBroadcastManager instance;

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<BroadcastReceiver> receivers = new ArrayList<>();
    private final List<IntentFilter> filters = new ArrayList<>();

    private LocalBroadcastManager(Context context) {
        this.context = context;
    }

    public static synchronized LocalBroadcastManager getInstance(Context context) {
        Context application = context.getApplicationContext();
        // Unlike the library, whose getInstance keeps the first instance it creates, this stub
        // replaces the instance when a different application context is passed, dropping every
        // receiver registered so far.
        if ((instance == null) || (instance.context != application)) instance = new LocalBroadcastManager(application);
        return instance;
    }

    public synchronized void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        receivers.add(receiver);
        filters.add(filter);
    }

    public synchronized void unregisterReceiver(BroadcastReceiver receiver) {
        for (int i = receivers.size() - 1; i >= 0; --i) {
            if (receivers.get(i) == receiver) {
                receivers.remove(i);
                filters.remove(i);
            }
        }
    }

    public synchronized boolean sendBroadcast(final Intent intent) {
        final List<BroadcastReceiver> matched = new ArrayList<>();
        for (int i = 0; i < receivers.size(); ++i) {
            if (filters.get(i).match(intent.getAction(), intent.resolveTypeIfNeeded(context.getContentResolver()),
                    intent.getScheme(), intent.getData(), intent.getCategories(), "LocalBroadcastManager") >= 0)
                matched.add(receivers.get(i));
        }
        if (matched.isEmpty()) return false;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (BroadcastReceiver receiver : matched) {
                    synchronized (LocalBroadcastManager.this) {
                        if (!receivers.contains(receiver)) continue;
                    }
                    receiver.onReceive(context, intent);
                }
            }
        });
        return true;
    }
}
