/*
 * Holds one cache file's entries in an access-ordered LinkedHashMap, guarded by the object's own
 * lock. Every setter funnels into update, which creates missing entries and evicts the oldest ones
 * beyond maxItems. After releasing the lock, update deletes the evicted files and reports the
 * change to statusListener. merge and writeTo work on copies taken by snapshot. readFrom rebuilds
 * a map in writeTo's order, so recency survives a save and load.
 */
package daldetra.chariya.offline;

import android.net.Uri;
import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The cache entries of one cache file, by key (the track's uri). Each entry is a CacheItem: its
 * state, its cached file, the downloaded flag and the saved position.
 *
 * The map is used from the main thread and from background tasks, so every access is
 * synchronized and getItem returns a copy. Setters create the entry when it is missing and tell
 * statusListener about every real change (outside the lock); the service uses that to know there
 * is something to save. At most maxItems entries are kept: the least recently used one is dropped
 * and its cached file deleted, with the outcome reported to deleteListener.
 */
public class AudioCacheMap {
    /** A shared empty map, which AudioCacheService tells apart from its own. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Called once for each deletion started for an evicted entry; an entry whose file was already
     * gone produces no call.
     */
    public interface CacheDeleteListener {
        /** sourcePath is the entry's key, destinationPath the cached file that was deleted. */
        void onDeleteResult(String sourcePath, String destinationPath, boolean success);
    }

    /**
     * Read once per change in update; while it is null, changes go unreported. Being volatile, a
     * listener set on another thread is seen without taking the lock.
     */
    volatile AudioCacheStatusListener statusListener;
    /**
     * Read when a deletion completes, not when it starts, so whichever listener is in place at
     * that moment gets the result.
     */
    volatile CacheDeleteListener deleteListener;

    /**
     * Largest number of entries kept. With 0, as in EMPTY, any entry that update adds is evicted
     * again at once.
     */
    private final int maxItems;
    // Access order, so the first entry is the least recently used one.
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    /**
     * deleteListener may be null, and statusListener starts null.
     */
    public AudioCacheMap(int maxItems, CacheDeleteListener deleteListener) {
        this.maxItems = maxItems;
        this.deleteListener = deleteListener;
    }

    /**
     * The folder that cached files are downloaded to, which may not exist yet: the app's own
     * folder on external storage, "Android/data/PACKAGE/files/audio_cache". It is found without a
     * Context because the service builds its maps before onCreate.
     */
    public String getDirectory() {
        // Built only from getExternalStorageDirectory and this class's package name, so it needs
        // no Context and is the same for every map.
        return new File(Environment.getExternalStorageDirectory(), "Android/data/"
                + AudioCacheMap.class.getPackage().getName() + "/files/audio_cache").getPath();
    }

    /**
     * containsKey is not an access in an access-ordered LinkedHashMap, so unlike the getters below
     * it leaves the eviction order unchanged.
     */
    public synchronized boolean containsKey(String key) {
        return items.containsKey(key);
    }

    /** A copy of the entry, or CacheItem.empty() when the key has none. */
    public synchronized CacheItem getItem(String key) {
        // items.get counts as an access, so reading an entry also moves it to the most recently
        // used end.
        CacheItem item = items.get(key);
        // The copy lets callers read its fields outside the lock without seeing later changes.
        return item != null ? new CacheItem(item) : CacheItem.empty();
    }

    /** The entry's state, NONE when the key has none. */
    public synchronized CacheItem.CacheState getStatus(String key) {
        CacheItem item = items.get(key);
        // An unknown key gets no entry here; only the setters and merge add entries.
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    /** True when the entry is flagged as downloaded. */
    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.cached;
    }

    /** The full path of the key's cached file, "" when it has none. */
    public synchronized String getFilePath(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.fileName : "";
    }

    /** The working file a download of key writes before it completes, "" without a file. */
    public String getTempPath(String key) {
        String path = getFilePath(key);
        // Only a non-empty path gets the suffix, so a key without a file never yields a bare
        // suffix.
        return path.length() > 0 ? path + Downloader.PART_SUFFIX : "";
    }

    /**
     * A path in the cache directory for key's file: the key's hash, so two uris ending alike do
     * not collide, and the uri's last path segment in safe characters, e.g.
     * "http://host/a/Song%201.mp3?x=1" gives ".../1f3a9c2e_Song_1.mp3".
     */
    public String createFilePath(String key) {
        String segment = Uri.parse(key).getLastPathSegment();
        String name = safeName(segment != null ? segment : "");
        // A long name keeps its end, and so its extension.
        name = name.substring(Math.max(0, name.length() - 64));
        // Integer.toHexString prints a negative hash in two's complement, so the prefix never has
        // a minus sign. Equal keys always give the same path.
        return new File(getDirectory(), Integer.toHexString(key.hashCode()) + "_" + name).getPath();
    }

    public void setStatus(String key, CacheItem.CacheState status) {
        // Each setter passes null for the fields it leaves alone, and update treats null as
        // unchanged.
        update(key, status, null, null, null);
    }

    /** Sets the saved playback position (milliseconds). */
    public void setProgress(String key, int progress) {
        // A position equal to the stored one is not a change and notifies nobody.
        update(key, null, progress, null, null);
    }

    public void setProgressAndStatus(String key, int progress, CacheItem.CacheState status) {
        // Both fields change under one lock, so the listener is told once, with the new state.
        update(key, status, progress, null, null);
    }

    /** Sets the downloaded flag (CacheItem.cached). */
    public void setDownloaded(String key, boolean downloaded) {
        update(key, null, null, downloaded, null);
    }

    /** Sets the full path of the cached file. */
    public void setFilePath(String key, String path) {
        // merge and evictOverflow treat an empty fileName as having no file.
        update(key, null, null, null, path);
    }

    /**
     * Copies other's entries into this map. For a key both maps have, other's newer knowledge
     * wins field by field: its file and flag when it has a file, its state unless NONE and its
     * position unless 0; what other lacks is kept from this map. Listeners are not told.
     */
    public void merge(AudioCacheMap other) {
        // other's lock is taken and released inside snapshot before this lock is taken. The two
        // locks are never held together, so merging two maps into each other cannot deadlock.
        List<Map.Entry<String, CacheItem>> entries = other.snapshot();
        List<String[]> evicted;
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries) {
                CacheItem theirs = entry.getValue();
                CacheItem mine = items.get(entry.getKey());
                if (mine == null) {
                    // theirs is already a copy, so the two maps never share a CacheItem; the put
                    // also makes it the most recent entry.
                    items.put(entry.getKey(), theirs);
                    continue;
                }
                // The path and the downloaded flag move together, so a path is never paired with a
                // flag that belongs to a different file.
                if (theirs.fileName.length() > 0) {
                    mine.fileName = theirs.fileName;
                    mine.cached = theirs.cached;
                }
                if (theirs.state != CacheItem.CacheState.NONE) {
                    mine.state = theirs.state;
                }
                // A position of 0 counts as unknown, so a merge never resets a stored position to
                // 0.
                if (theirs.progress != 0) {
                    mine.progress = theirs.progress;
                }
            }
            // Eviction runs once, after every entry is in. Merged and touched entries are the most
            // recent, so the entries of this map that other lacks go first. Example: with maxItems
            // 2, this map holding a and b and other holding c, a is dropped.
            evicted = evictOverflow();
        }
        // Files are deleted only after the lock is released.
        deleteFiles(evicted);
    }

    /**
     * Writes the entries, least recently used first: count, then per entry key, file,
     * state name, flag and position. A running download is saved as QUEUED, since the download
     * itself does not survive the process and the screens queue QUEUED items again.
     */
    void writeTo(DataOutputStream out) throws IOException {
        // The entries are copied under the lock and written without it, so a slow stream does not
        // block other users of the map.
        List<Map.Entry<String, CacheItem>> entries = snapshot();
        out.writeInt(entries.size());
        for (Map.Entry<String, CacheItem> entry : entries) {
            CacheItem item = entry.getValue();
            CacheItem.CacheState state = item.state == CacheItem.CacheState.DOWNLOADING
                    ? CacheItem.CacheState.QUEUED : item.state;
            // writeUTF fails with UTFDataFormatException when a key or path encodes to more than
            // 65535 bytes.
            out.writeUTF(entry.getKey());
            out.writeUTF(item.fileName);
            // States are stored by name, so reading depends on the CacheState constant names, not
            // their order.
            out.writeUTF(state.name());
            out.writeBoolean(item.cached);
            out.writeInt(item.progress);
        }
    }

    /** Reads what writeTo wrote into a new map without listeners. */
    static AudioCacheMap readFrom(DataInputStream in, int maxItems) throws IOException {
        // A count larger than the data makes the reads below end in EOFException.
        int count = in.readInt();
        AudioCacheMap map = new AudioCacheMap(maxItems, null);
        for (int i = 0; i < count; i++) {
            String key = in.readUTF();
            CacheItem item = new CacheItem();
            item.fileName = in.readUTF();
            // valueOf throws IllegalArgumentException for a name that is not a CacheState
            // constant.
            item.state = CacheItem.CacheState.valueOf(in.readUTF());
            item.cached = in.readBoolean();
            item.progress = in.readInt();
            // Entries go in in file order, which restores the saved recency. No eviction runs
            // here, so a file with more entries than maxItems is trimmed only on the next new key
            // or merge.
            map.items.put(key, item);
        }
        return map;
    }

    private synchronized List<Map.Entry<String, CacheItem>> snapshot() {
        // Each CacheItem is copied so the result can be used after the lock is released. Iterating
        // entrySet does not change the access order.
        List<Map.Entry<String, CacheItem>> copy = new ArrayList<>(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            copy.add(new AbstractMap.SimpleEntry<>(entry.getKey(),
                    new CacheItem(entry.getValue())));
        }
        return copy;
    }

    private void update(String key, CacheItem.CacheState state, Integer progress, Boolean cached,
                        String fileName) {
        CacheItem.CacheState newState;
        // Starts as an empty list so deleteFiles has something to walk when the key already
        // existed.
        List<String[]> evicted = new ArrayList<>();
        synchronized (this) {
            boolean changed = false;
            CacheItem item = items.get(key);
            // A missing entry is created even when every argument is null, and creation alone
            // counts as a change.
            if (item == null) {
                item = new CacheItem();
                items.put(key, item);
                // Right after the put, the new entry is the most recent, so it is dropped only
                // when maxItems is 0.
                evicted = evictOverflow();
                changed = true;
            }
            if (state != null && item.state != state) {
                item.state = state;
                changed = true;
            }
            // The Integer is unboxed, so values are compared, not references.
            if (progress != null && item.progress != progress) {
                item.progress = progress;
                changed = true;
            }
            // The Boolean is unboxed the same way.
            if (cached != null && item.cached != cached) {
                item.cached = cached;
                changed = true;
            }
            if (fileName != null && !item.fileName.equals(fileName)) {
                item.fileName = fileName;
                changed = true;
            }
            // No change means no entry was created, so evicted is empty and no file needs
            // deleting.
            if (!changed) {
                return;
            }
            // Read inside the lock, so the listener gets the state this call left, even if another
            // thread changes it right after.
            newState = item.state;
        }
        // Deletion and notification run outside the lock, so code they reach can call back into
        // the map freely.
        deleteFiles(evicted);
        // The volatile field is read once, so the null check and the call always see the same
        // listener.
        AudioCacheStatusListener listener = statusListener;
        if (listener != null) {
            // The listener also gets the state when only the position, flag or path changed.
            listener.onStatusChanged(key, newState);
        }
    }

    // Called with the lock held; returns {key, file path} of dropped entries that had a file.
    private List<String[]> evictOverflow() {
        List<String[]> evicted = new ArrayList<>();
        // The iterator starts at the least recently used entry. Example: with maxItems 2 holding a
        // then b, adding c gives three entries and a is removed.
        Iterator<Map.Entry<String, CacheItem>> it = items.entrySet().iterator();
        while (items.size() > maxItems) {
            Map.Entry<String, CacheItem> eldest = it.next();
            it.remove();
            // Entries without a file are dropped with nothing to delete.
            if (eldest.getValue().fileName.length() > 0) {
                evicted.add(new String[]{eldest.getKey(), eldest.getValue().fileName});
            }
        }
        return evicted;
    }

    private void deleteFiles(List<String[]> evicted) {
        for (String[] entry : evicted) {
            final String key = entry[0];
            final String path = entry[1];
            // A path that no longer exists is skipped, and deleteListener hears nothing for that
            // entry.
            if (!new File(path).exists()) {
                continue;
            }
            // Each deletion gets its own task, and its callback keeps the key and path for the
            // report.
            new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                @Override
                public void onComplete(boolean success) {
                    CacheDeleteListener listener = deleteListener;
                    if (listener != null) {
                        listener.onDeleteResult(key, path, success);
                    }
                }
            }).execute(path);
        }
    }

    /**
     * Keeps ASCII letters, digits, '.', '-' and '_' and replaces every other char with '_', one
     * for one, so the length never changes. For example, "Song 1(a).mp3" gives "Song_1_a_.mp3".
     */
    private static String safeName(String text) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            boolean safe = (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')
                    || (c >= '0' && c <= '9') || c == '.' || c == '-' || c == '_';
            sb.append(safe ? c : '_');
        }
        return sb.toString();
    }
}
