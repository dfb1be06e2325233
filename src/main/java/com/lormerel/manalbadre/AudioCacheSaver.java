package com.lormerel.manalbadre;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME to the app's private file of that name, in the foreground,
 * and answers SAVED, ERROR or CANCELLED (no map registered) through a local broadcast.
 */
public class AudioCacheSaver extends IntentService {
    /**
     * Creates the service with its worker thread's name.
     */
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Puts a cache file service in the foreground, with a notification on the channel that AudioCacheService creates.
     * @param service The service.
     */
    static void showForegroundNotification(Service service) {
        service.startForeground(R.id.audio_cache_file_notification, new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        showForegroundNotification(this);
        String filename = intent.getStringExtra("com.lormerel.manalbadre.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        Intent result = new Intent("com.lormerel.manalbadre.AudioCacheSaver.broadcast.CANCELLED");
        if (map != null) {
            try {
                map.writeTo(openFileOutput(filename, MODE_PRIVATE));
                result.setAction("com.lormerel.manalbadre.AudioCacheSaver.broadcast.SAVED");
            } catch (IOException e) {
                result.setAction("com.lormerel.manalbadre.AudioCacheSaver.broadcast.ERROR");
            }
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.lormerel.manalbadre.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
        stopForeground(true);
    }
}
