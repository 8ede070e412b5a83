package com.veldevel.sara;

import android.net.Uri;

import com.veldevel.sara.CacheItem.CacheItemState;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Cache items by source URI, in access order. Past maxSize the eldest item goes and its file is
 * deleted. The map reads and writes itself as a file for the loader, saver and updater services,
 * which run on their own threads; its methods are synchronized for them.
 */
class AudioCacheMap extends LinkedHashMap<String, CacheItem> {

    /**
     * creationTag is the evicted entry's key, its source URI.
     */
    interface AudioCacheDeleteListener {
        void onItemDeleted(String creationTag, String path, boolean deleted);
    }

    /**
     * A sentinel that holds nothing: any item put in it is evicted at once.
     */
    static final AudioCacheMap nullCacheMap = new AudioCacheMap(0, null);

    /**
     * The folder of cached files, given once by AudioCacheService.onCreate.
     */
    static String directory = "";

    private final int maxSize;
    AudioCacheStatusListener statusListener;
    AudioCacheDeleteListener deleteListener;

    AudioCacheMap(int maxSize, AudioCacheDeleteListener deleteListener) {
        // Access order: every get or put of a key moves it to the end, so reads like getItem and
        // isDownloaded also refresh an item.
        super(16, 0.75f, true);
        this.maxSize = maxSize;
        this.deleteListener = deleteListener;
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
        // Called by LinkedHashMap after a put adds a key. With maxSize 0 every new entry is
        // dropped at once, which nullCacheMap depends on.
        if (size() <= maxSize)
            return false;
        String path = eldest.getValue().path;
        File file = new File(path);
        // The listener hears only of files that existed, with whether delete succeeded.
        if (file.isFile()) {
            boolean deleted = file.delete();
            if (deleteListener != null)
                deleteListener.onItemDeleted(eldest.getKey(), path, deleted);
        }
        // The entry goes even when its file could not be deleted.
        return true;
    }

    /**
     * The item for fromUri, made if it is missing.
     */
    private CacheItem itemOf(String fromUri) {
        // Not synchronized itself; it is only called from the synchronized setters.
        CacheItem item = get(fromUri);
        if (item == null) {
            item = new CacheItem();
            put(fromUri, item);
        }
        return item;
    }

    synchronized CacheItem getItem(String fromUri) {
        CacheItem item = get(fromUri);
        // Never null, and a missing item is not added. The shared null item must not be changed;
        // setters use itemOf instead.
        return item != null ? item : CacheItem.getNullCacheItem();
    }

    synchronized CacheItemState getItemState(String fromUri) {
        return getItem(fromUri).state;
    }

    synchronized String getItemPath(String fromUri) {
        return getItem(fromUri).path;
    }

    /**
     * The path a download is being written to: "" once the item is complete.
     */
    synchronized String getItemTempPath(String fromUri) {
        CacheItem item = getItem(fromUri);
        return item.complete ? "" : item.path;
    }

    synchronized boolean isDownloaded(String fromUri) {
        return getItem(fromUri).complete;
    }

    synchronized void setItemState(String fromUri, CacheItemState state) {
        CacheItem item = itemOf(fromUri);
        // The listener hears only real changes. A new item starts READY, so setting READY on a
        // missing item adds it silently.
        if (item.state != state) {
            item.state = state;
            if (statusListener != null)
                statusListener.onStatusChanged(fromUri, state);
        }
    }

    /**
     * The item takes the state with the given ordinal only while it is in oldState.
     */
    synchronized void setItem(String fromUri, int state, CacheItemState oldState) {
        // values()[state] throws ArrayIndexOutOfBoundsException for an ordinal outside
        // CacheItemState, but only when the state check passes.
        if (getItemState(fromUri) == oldState)
            setItemState(fromUri, CacheItemState.values()[state]);
    }

    synchronized void setItemPath(String fromUri, String path) {
        itemOf(fromUri).path = path;
    }

    synchronized void setItemSize(String fromUri, int size) {
        itemOf(fromUri).size = size;
    }

    synchronized void setItemComplete(String fromUri, boolean complete) {
        itemOf(fromUri).complete = complete;
    }

    /**
     * Adds the other map's items that this one lacks or holds undownloaded.
     */
    synchronized void merge(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.entrySet()) {
            // A downloaded item here is kept. Any other is replaced by the other map's item object
            // itself, which both maps then share.
            if (!isDownloaded(entry.getKey()))
                put(entry.getKey(), entry.getValue());
        }
    }

    String getDirectory() {
        return directory;
    }

    /**
     * A path in the cache folder, named after the URI's file, that no file or item uses yet. No
     * file is created, since FileDownloader skips a download whose destination exists.
     */
    synchronized String createTempFileOf(String fromUri) {
        String name = AudioCacheService.fileNameOf(Uri.parse(fromUri).getPath());
        // An empty file name falls back to "audio".
        if (name.length() == 0)
            name = "audio";
        File file = new File(directory, name);
        // Tries name, 1_name, 2_name and so on. For example, with song.mp3 taken on disk or by an
        // item, the result is 1_song.mp3.
        for (int i = 1; file.exists() || usesPath(file.getPath()); i++)
            file = new File(directory, i + "_" + name);
        return file.getPath();
    }

    private boolean usesPath(String path) {
        // Iterating values() does not count as access, so the order is kept.
        for (CacheItem item : values()) {
            if (item.path.equals(path))
                return true;
        }
        return false;
    }

    /**
     * Adds the items written to file by write, eldest first.
     */
    synchronized void read(File file) throws IOException {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
            // Same layout as write: a count, then per item URI, path, state name, complete flag
            // and size. valueOf throws IllegalArgumentException on an unknown state name.
            for (int count = in.readInt(); count > 0; count--) {
                CacheItem item = new CacheItem();
                String fromUri = in.readUTF();
                item.path = in.readUTF();
                item.state = CacheItemState.valueOf(in.readUTF());
                item.complete = in.readBoolean();
                item.size = in.readInt();
                // Past maxSize a put evicts and deletes the file of the item read earliest.
                put(fromUri, item);
            }
        }
    }

    synchronized void write(File file) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)))) {
            // Entries go out eldest first, so read rebuilds the same order. writeUTF rejects
            // strings over 65535 encoded bytes.
            out.writeInt(size());
            for (Map.Entry<String, CacheItem> entry : entrySet()) {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.path);
                out.writeUTF(item.state.name());
                out.writeBoolean(item.complete);
                out.writeInt(item.size);
            }
        }
    }
}
