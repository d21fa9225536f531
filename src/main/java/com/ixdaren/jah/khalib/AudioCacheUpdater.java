package com.ixdaren.jah.khalib;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download in another cache file: KEY is cached at PATH in AUDIO_CACHE_FILENAME (its
 * registered map, else the file, else a new map), and the file is written. It is started as a
 * foreground service.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String EXTRA = "com.ixdaren.jah.khalib.extra.";
    private static final int NOTIFICATION_ID = 3;

    private volatile boolean destroyed;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .build());
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || !"com.ixdaren.jah.khalib.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        String path = intent.getStringExtra(EXTRA + "PATH");

        String result = "ERROR";
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                map = new AudioCacheMap(null);
                try {
                    map.readFile(this, filename);
                } catch (FileNotFoundException e) {
                    // The file is new.
                }
            }
            map.setFilePath(key, path);
            map.setCacheFlag(key, true);
            map.writeFile(this, filename);
            result = destroyed ? "CANCELLED" : "SAVED";
        } catch (IOException e) {
            e.printStackTrace();
        }

        Intent i = new Intent("com.ixdaren.jah.khalib.AudioCacheUpdater.broadcast." + result);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }
}
