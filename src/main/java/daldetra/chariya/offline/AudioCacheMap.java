package daldetra.chariya.offline;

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
    /** A map that stays empty: writes to it are ignored. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public interface CacheDeleteListener {
        /** sourcePath is the entry's key, destinationPath the cached file that was deleted. */
        void onDeleteResult(String sourcePath, String destinationPath, boolean success);
    }

    // "ACM1": the cache file format, see writeTo.
    private static final int FILE_MAGIC = 0x41434D31;

    volatile AudioCacheStatusListener statusListener;
    volatile CacheDeleteListener deleteListener;

    private final int maxItems;
    // Access order, so the first entry is the least recently used one.
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap(int maxItems, CacheDeleteListener deleteListener) {
        this.maxItems = maxItems;
        this.deleteListener = deleteListener;
    }

    /**
     * The app's own folder on external storage, "Android/data/PACKAGE/files/audio_cache". It is
     * found without a Context because the service builds its maps before onCreate.
     */
    static String getDefaultDirectory() {
        String className = AudioCacheMap.class.getName();
        String packageName = className.substring(0, className.lastIndexOf('.'));
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/" + packageName + "/files/audio_cache").getPath();
    }

    /** The folder that cached files are downloaded to; it may not exist yet. */
    public String getDirectory() {
        return getDefaultDirectory();
    }

    public synchronized boolean containsKey(String key) {
        return key != null && items.containsKey(key);
    }

    /** A copy of the entry, or CacheItem.empty() when the key has none. */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null ? new CacheItem(item) : CacheItem.empty();
    }

    /** The entry's state, NONE when the key has none. */
    public synchronized CacheItem.CacheState getStatus(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    /** True when the entry is flagged as downloaded. */
    public synchronized boolean isCached(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null && item.cached;
    }

    /**
     * The full path of the key's cached file, "" when it has none. Also accepts a
     * CacheItem.fileName instead of a key (the screens pass that), and then returns its full
     * path; any other unknown key gives "".
     */
    public String getFilePath(String key) {
        if (key == null || key.length() == 0) {
            return "";
        }
        String name;
        synchronized (this) {
            CacheItem item = items.get(key);
            name = item != null ? item.fileName : null;
        }
        if (name == null) {
            // Not a key: a file name in the cache directory or an absolute path.
            if (key.startsWith("/") || (key.indexOf('/') < 0 && key.indexOf(':') < 0)) {
                name = key;
            } else {
                return "";
            }
        }
        return resolve(name);
    }

    /** The working file a download of key writes before it completes, "" without a file. */
    public String getTempPath(String key) {
        String path = getFilePath(key);
        return path.length() > 0 ? path + Downloader.PART_SUFFIX : "";
    }

    /**
     * A path in the cache directory for key's file: the last segment of the uri, limited to
     * safe characters, with the key's hash added so two uris ending alike do not collide, e.g.
     * "http://host/a/Song%201.mp3?x=1" gives ".../Song_201_1f3a9c2e.mp3".
     */
    public String createFilePath(String key) {
        String segment = key != null ? key : "";
        int end = segment.length();
        int query = segment.indexOf('?');
        if (query >= 0) {
            end = query;
        }
        int fragment = segment.indexOf('#');
        if (fragment >= 0 && fragment < end) {
            end = fragment;
        }
        segment = segment.substring(0, end);
        segment = segment.substring(segment.lastIndexOf('/') + 1);
        String base = segment;
        String extension = "";
        int dot = segment.lastIndexOf('.');
        if (dot > 0 && segment.length() - dot <= 6) {
            base = segment.substring(0, dot);
            extension = segment.substring(dot);
        }
        base = safeName(base, 48);
        if (base.length() == 0) {
            base = "track";
        }
        String name = base + "_" + Integer.toHexString(key != null ? key.hashCode() : 0)
                + safeName(extension, 6);
        return new File(getDirectory(), name).getPath();
    }

    public void setStatus(String key, CacheItem.CacheState status) {
        update(key, status, null, null, null);
    }

    /** Sets the saved playback position (milliseconds). */
    public void setProgress(String key, int progress) {
        update(key, null, progress, null, null);
    }

    public void setProgressAndStatus(String key, int progress, CacheItem.CacheState status) {
        update(key, status, progress, null, null);
    }

    /** Sets the downloaded flag (CacheItem.cached). */
    public void setDownloaded(String key, boolean downloaded) {
        update(key, null, null, downloaded, null);
    }

    /** Sets the cached file; a path in the cache directory is kept as its bare name. */
    public void setFilePath(String key, String path) {
        String name = "";
        if (path != null && path.length() > 0) {
            File file = new File(path);
            name = new File(getDirectory()).equals(file.getParentFile()) ? file.getName() : path;
        }
        update(key, null, null, null, name);
    }

    /**
     * Copies other's entries into this map. For a key both maps have, other's newer knowledge
     * wins field by field: its file and flag when it has a file, its state unless NONE and its
     * position unless 0; what other lacks is kept from this map. Listeners are not told.
     */
    public void merge(AudioCacheMap other) {
        if (other == null || other == this || this == EMPTY) {
            return;
        }
        List<Map.Entry<String, CacheItem>> entries = other.snapshot();
        List<String[]> evicted;
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries) {
                CacheItem theirs = entry.getValue();
                CacheItem mine = items.get(entry.getKey());
                if (mine == null) {
                    items.put(entry.getKey(), theirs);
                    continue;
                }
                if (theirs.fileName.length() > 0) {
                    mine.fileName = theirs.fileName;
                    mine.cached = theirs.cached;
                }
                if (theirs.state != CacheItem.CacheState.NONE) {
                    mine.state = theirs.state;
                }
                if (theirs.progress != 0) {
                    mine.progress = theirs.progress;
                }
            }
            evicted = evictOverflow();
        }
        deleteFiles(evicted);
    }

    /**
     * Writes the entries, least recently used first: magic, count, then per entry key, file,
     * state name, flag and position. A running download is saved as QUEUED, since the download
     * itself does not survive the process and the screens queue QUEUED items again.
     */
    void writeTo(DataOutputStream out) throws IOException {
        List<Map.Entry<String, CacheItem>> entries = snapshot();
        out.writeInt(FILE_MAGIC);
        out.writeInt(entries.size());
        for (Map.Entry<String, CacheItem> entry : entries) {
            CacheItem item = entry.getValue();
            CacheItem.CacheState state = item.state == CacheItem.CacheState.DOWNLOADING
                    ? CacheItem.CacheState.QUEUED : item.state;
            out.writeUTF(entry.getKey());
            out.writeUTF(item.fileName);
            out.writeUTF(state.name());
            out.writeBoolean(item.cached);
            out.writeInt(item.progress);
        }
    }

    /** Reads what writeTo wrote into a new map without listeners. */
    static AudioCacheMap readFrom(DataInputStream in, int maxItems) throws IOException {
        if (in.readInt() != FILE_MAGIC) {
            throw new IOException("Not an audio cache file");
        }
        int count = in.readInt();
        if (count < 0) {
            throw new IOException("Corrupt audio cache file");
        }
        AudioCacheMap map = new AudioCacheMap(maxItems, null);
        for (int i = 0; i < count; i++) {
            String key = in.readUTF();
            CacheItem item = new CacheItem();
            item.fileName = in.readUTF();
            String state = in.readUTF();
            item.cached = in.readBoolean();
            item.progress = in.readInt();
            try {
                item.state = CacheItem.CacheState.valueOf(state);
            } catch (IllegalArgumentException ex) {
                item.state = CacheItem.CacheState.NONE;
            }
            map.items.put(key, item);
        }
        return map;
    }

    private synchronized List<Map.Entry<String, CacheItem>> snapshot() {
        List<Map.Entry<String, CacheItem>> copy = new ArrayList<>(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            copy.add(new AbstractMap.SimpleEntry<>(entry.getKey(),
                    new CacheItem(entry.getValue())));
        }
        return copy;
    }

    private void update(String key, CacheItem.CacheState state, Integer progress, Boolean cached,
                        String fileName) {
        if (key == null || key.length() == 0 || this == EMPTY) {
            return;
        }
        CacheItem.CacheState newState;
        List<String[]> evicted = null;
        synchronized (this) {
            boolean changed = false;
            CacheItem item = items.get(key);
            if (item == null) {
                item = new CacheItem();
                items.put(key, item);
                evicted = evictOverflow();
                changed = true;
            }
            if (state != null && item.state != state) {
                item.state = state;
                changed = true;
            }
            if (progress != null && item.progress != progress) {
                item.progress = progress;
                changed = true;
            }
            if (cached != null && item.cached != cached) {
                item.cached = cached;
                changed = true;
            }
            if (fileName != null && !item.fileName.equals(fileName)) {
                item.fileName = fileName;
                changed = true;
            }
            if (!changed) {
                return;
            }
            newState = item.state;
        }
        deleteFiles(evicted);
        AudioCacheStatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, newState);
        }
    }

    // Called with the lock held; returns {key, file path} of dropped entries that had a file.
    private List<String[]> evictOverflow() {
        List<String[]> evicted = null;
        Iterator<Map.Entry<String, CacheItem>> it = items.entrySet().iterator();
        while (maxItems > 0 && items.size() > maxItems && it.hasNext()) {
            Map.Entry<String, CacheItem> eldest = it.next();
            it.remove();
            if (eldest.getValue().fileName.length() > 0) {
                if (evicted == null) {
                    evicted = new ArrayList<>();
                }
                evicted.add(new String[]{eldest.getKey(), resolve(eldest.getValue().fileName)});
            }
        }
        return evicted;
    }

    private void deleteFiles(List<String[]> evicted) {
        if (evicted == null) {
            return;
        }
        for (String[] entry : evicted) {
            final String key = entry[0];
            final String path = entry[1];
            if (!new File(path).exists()) {
                continue;
            }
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

    private String resolve(String name) {
        if (name.length() == 0 || new File(name).isAbsolute()) {
            return name;
        }
        return new File(getDirectory(), name).getPath();
    }

    private static String safeName(String text, int maxLength) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < text.length() && sb.length() < maxLength; i++) {
            char c = text.charAt(i);
            boolean safe = (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')
                    || (c >= '0' && c <= '9') || c == '.' || c == '-' || c == '_';
            sb.append(safe ? c : '_');
        }
        return sb.toString();
    }
}
