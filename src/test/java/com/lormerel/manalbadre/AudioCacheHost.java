package com.lormerel.manalbadre;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host of AudioCacheService, doing Android's part under Robolectric: it starts and binds the service,
 * prints every AudioCache broadcast, runs the commands of the system property "commands"
 * (download URL; delete URL; save NAME; load NAME; use NAME; item URL), and after each one delivers
 * the service starts that the code made and runs the main looper until the work has settled.
 * Surefire's default includes leave it out; the README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheHost {
    private final Context context = RuntimeEnvironment.getApplication();
    private final Map<String, Service> running = new HashMap<>();
    private int startId;

    /**
     * Delivers each service start to the one running instance of its class, created on its first start,
     * and runs the main looper until no start waits and nothing is posted for a while.
     */
    void settle() throws Exception {
        ShadowLooper mainLooper = shadowOf(Looper.getMainLooper());
        // The loop ends after one second with no start and no posted work, or after 60 seconds in
        // all, so endless reposting cannot hang the run.
        long now = System.currentTimeMillis(), quietSince = now, end = now + 60000;
        while ((now - quietSince < 1000) && (now < end)) {
            Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            // Read before idle(), so work pending at this turn counts as activity even though
            // idle() then runs it.
            boolean busy = !mainLooper.isIdle();
            if (start != null) {
                String name = start.getComponent().getClassName();
                Service service = running.get(name);
                // Robolectric only records startService calls, so each service class is built once
                // here and kept, holding its state between starts.
                if (service == null) {
                    service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), start).create().get();
                    running.put(name, service);
                }
                // Start ids count up across all services, so every start gets a new one.
                service.onStartCommand(start, 0, ++startId);
            }
            mainLooper.idle();
            // Sleep only when nothing happened, giving background threads time to post their
            // results.
            if ((start != null) || busy) quietSince = System.currentTimeMillis();
            else Thread.sleep(10);
            now = System.currentTimeMillis();
        }
    }

    /** Starts a service with one string extra, as the app's callers do, and settles. */
    void send(String action, String extra, String value) throws Exception {
        context.startService(new Intent(action, null, context, AudioCacheService.class).putExtra(extra, value));
        settle();
    }

    /** Starts AudioCacheService with the START action and binds it. */
    @SuppressWarnings("unchecked")
    AudioCacheService start() throws Exception {
        context.startService(new Intent("com.lormerel.manalbadre.AudioCache.action.START", null, context, AudioCacheService.class));
        settle();
        Service service = running.get(AudioCacheService.class.getName());
        // Any binder other than a ServiceBinder throws ClassCastException here.
        return ((ServiceBinder<AudioCacheService>) service.onBind(new Intent(context, AudioCacheService.class))).getService();
    }

    /** Registers a receiver for every AudioCache broadcast. */
    void listen(BroadcastReceiver receiver) {
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED",
                "STATUS_CHANGE", "SAVED", "LOADED", "CANCELLED", "ERROR"})
            filter.addAction("com.lormerel.manalbadre.AudioCache.broadcast." + name);
        // Without it, broadcasts that carry the default category would not match this filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
    }

    @Test
    public void run() throws Exception {
        AudioCacheService service = start();
        listen(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                StringBuilder line = new StringBuilder(intent.getAction());
                Bundle extras = intent.getExtras();
                // Sorted keys give each printed line a stable order.
                for (String key : new TreeSet<>(extras.keySet()))
                    line.append(' ').append(key.replace("com.lormerel.manalbadre.extra.", "")).append('=').append(extras.get(key));
                System.out.println(line);
            }
        });
        // With no "commands" property, the single empty command prints as unknown.
        for (String command : System.getProperty("commands", "").split(";")) {
            // Limit 2 keeps spaces inside the argument; a command with no argument gets an empty
            // string.
            String[] words = command.trim().split("\\s+", 2);
            String argument = (words.length > 1) ? words[1] : "";
            System.out.println("> " + command.trim());
            if (words[0].equals("download"))
                send("com.lormerel.manalbadre.AudioCache.action.DOWNLOAD", "com.lormerel.manalbadre.extra.FROM_URI", argument);
            else if (words[0].equals("delete"))
                send("com.lormerel.manalbadre.AudioCache.action.DELETE", "com.lormerel.manalbadre.extra.FROM_URI", argument);
            else if (words[0].equals("save"))
                send("com.lormerel.manalbadre.AudioCache.action.SAVE_CACHE", "com.lormerel.manalbadre.extra.FILENAME", argument);
            else if (words[0].equals("load"))
                send("com.lormerel.manalbadre.AudioCache.action.LOAD_CACHE", "com.lormerel.manalbadre.extra.FILENAME", argument);
            else if (words[0].equals("use")) {
                service.switchCacheMap(argument, false);
                settle();
            }
            else if (words[0].equals("item"))
                System.out.println("status=" + service.getItem(argument).status + " cached=" + service.isItemCached(argument)
                        + " path=" + service.getItemPath(argument) + " fileName=" + service.getItemFileName(argument));
            else System.out.println("unknown command: " + words[0]);
        }
    }
}
