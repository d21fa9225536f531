package com.ixdaren.jah.khalib;

import android.content.Context;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The audio cache entries, keyed by source URI. Its file is written and read by AudioCacheSaver,
 * AudioCacheLoader and AudioCacheUpdater, on their own threads.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onDeleteResult(String from, String to, boolean success);
    }

    static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(null);

    CacheStatusListener statusListener;
    DeleteListener deleteListener;

    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    private CacheItem find(String key) {
        return key != null ? items.get(key) : null;
    }

    private CacheItem entry(String key) {
        return items.computeIfAbsent(key, k -> new CacheItem());
    }

    boolean hasEntry(String key) {
        return find(key) != null;
    }

    boolean isInCache(String key) {
        CacheItem item = find(key);
        return item != null && item.cached;
    }

    CacheItem getItem(String key) {
        CacheItem item = find(key);
        return item != null ? item : CacheItem.empty();
    }

    String getFilePath(String key) {
        return getItem(key).filePath;
    }

    void setFilePath(String key, String path) {
        entry(key).filePath = path;
    }

    void setCacheFlag(String key, boolean cached) {
        entry(key).cached = cached;
    }

    void setProgress(String key, int progress) {
        entry(key).progress = progress;
    }

    void setStatus(String key, CacheItem.CacheStatus status) {
        entry(key).status = status;
        if (statusListener != null) {
            statusListener.onStatusChanged(key, status);
        }
    }

    /**
     * The cache folder: "audio" in java.io.tmpdir, which Android points at the app's cache folder.
     */
    String getDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio").getPath();
    }

    /**
     * A path in the cache folder named after the URI's last segment, that no file holds yet.
     */
    String generateFilePath(String uri) {
        String name = Uri.parse(uri).getLastPathSegment();
        if (name == null || name.isEmpty()) {
            name = "audio";
        }
        File file = new File(getDirectory(), name);
        for (int n = 1; file.exists(); n++) {
            file = new File(getDirectory(), n + "_" + name);
        }
        return file.getPath();
    }

    /**
     * Takes the other map's entries. Where both hold a key cached at different files, this map's
     * entry stays and the other file is deleted.
     */
    void mergeFrom(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> e : other.items.entrySet()) {
            CacheItem mine = items.get(e.getKey());
            CacheItem theirs = e.getValue();
            if (mine == null || (!mine.cached && theirs.cached)) {
                items.put(e.getKey(), theirs);
            } else if (mine.cached && theirs.cached && !mine.filePath.equals(theirs.filePath)) {
                boolean deleted = new File(theirs.filePath).delete();
                if (deleteListener != null) {
                    deleteListener.onDeleteResult(e.getKey(), theirs.filePath, deleted);
                }
            }
        }
    }

    /**
     * Writes the entries (key, path, cached flag) to the app-private file.
     */
    void writeFile(Context context, String filename) throws IOException {
        Map<String, CacheItem> snapshot = new HashMap<>(items);
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
            out.writeInt(snapshot.size());
            for (Map.Entry<String, CacheItem> e : snapshot.entrySet()) {
                out.writeUTF(e.getKey());
                out.writeUTF(e.getValue().filePath);
                out.writeBoolean(e.getValue().cached);
            }
        }
    }

    /**
     * Reads the entries of the app-private file into this map.
     *
     * @throws java.io.FileNotFoundException if there is no such file.
     */
    void readFile(Context context, String filename) throws IOException {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(
                context.openFileInput(filename)))) {
            for (int n = in.readInt(); n > 0; n--) {
                String key = in.readUTF();
                CacheItem item = new CacheItem();
                item.filePath = in.readUTF();
                item.cached = in.readBoolean();
                items.put(key, item);
            }
        }
    }
}
