package com.lormerel.manalbadre;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the current one, in the foreground:
 * marks KEY downloaded at PATH in the map of AUDIO_CACHE_FILENAME, writes that file,
 * and answers SAVED or ERROR through a local broadcast.
 */
public class AudioCacheUpdater extends IntentService {
    /**
     * Creates the service with its worker thread's name.
     */
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioCacheSaver.showForegroundNotification(this);
        String filename = intent.getStringExtra("com.lormerel.manalbadre.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.lormerel.manalbadre.extra.KEY");
        Intent result = new Intent("com.lormerel.manalbadre.AudioCacheUpdater.broadcast.SAVED");
        result.putExtras(intent);
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                try {
                    map.readFrom(openFileInput(filename));
                } catch (FileNotFoundException e) {
                    // no file yet: the cache starts with this item
                }
            }
            map.setPath(key, intent.getStringExtra("com.lormerel.manalbadre.extra.PATH"));
            map.setRetained(key, true);
            map.setState(key, CacheItem.CacheItemStatus.DOWNLOADED);
            map.writeTo(openFileOutput(filename, MODE_PRIVATE));
        } catch (IOException e) {
            result = new Intent("com.lormerel.manalbadre.AudioCacheUpdater.broadcast.ERROR");
            result.putExtra("com.lormerel.manalbadre.extra.KEY", key);
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
        stopForeground(true);
    }
}
