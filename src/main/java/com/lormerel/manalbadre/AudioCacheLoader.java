package com.lormerel.manalbadre;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app's private file FILENAME into a new cache map, registers it under that name,
 * and answers LOADED, FILE_NOT_FOUND or ERROR through a local broadcast.
 */
public class AudioCacheLoader extends IntentService {
    /**
     * Creates the service with its worker thread's name.
     */
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.lormerel.manalbadre.extra.FILENAME");
        Intent result = new Intent("com.lormerel.manalbadre.AudioCacheLoader.broadcast.LOADED");
        try {
            AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
            map.readFrom(openFileInput(filename));
            AudioCacheService.registerCacheMap(filename, map);
        } catch (FileNotFoundException e) {
            result.setAction("com.lormerel.manalbadre.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
        } catch (IOException e) {
            result.setAction("com.lormerel.manalbadre.AudioCacheLoader.broadcast.ERROR");
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.lormerel.manalbadre.extra.FILENAME", filename);
        result.putExtra("com.lormerel.manalbadre.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.lormerel.manalbadre.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
