package daldetra.chariya.offline;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The tracks of one playlist screen, its current track and its play modes.
 * <p>
 * A playlist is named "AudioNNNNNN/playlist_k"; the name is also its {@link #id}, and the part
 * before the slash is its {@link #folder}, the asset sub-folder holding its asset tracks (asset
 * "tone.ogg" of "Audio115293/playlist_0" is read from assets/Audio115293/tone.ogg).
 * <p>
 * The tracks come from four string arrays of the screen, index by index: files (asset file name,
 * raw id or URL), titles, descriptions and types (see {@link AudioItem.TrackType#parse}). A
 * missing title falls back to the file name, a missing description to "".
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** Who moves to the next track: the user, or the player at the end of a track. */
    public enum PlaylistAdvance { MANUAL, AUTOMATIC }

    /** How the playlist came about: the screens build theirs from their data. */
    public enum PlaylistLoadMode { AUTOMATIC }

    /** Extension given to raw ids that have none, unless the playlist names an encoding. */
    private static final String DEFAULT_ENCODING = "ogg";

    private static final String[] METADATA_KEYS = {"version", "mediaHost", "encoding", "metadata",
            "collectionMetadata", "title", "description", "imageName", "author", "category",
            "language", "date", "name", "baseUrl", "artworkFilename", "artworkUrl", "homeUrl"};

    private static final Random random = new Random();
    private static final AtomicInteger mergeGeneration = new AtomicInteger();

    public String id;
    public String folder = "";
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /** The player's state for the current track, shown by the list rows. */
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

    // Metadata, copied along by the playlist managers and kept in the saved file.
    public String version;
    public String mediaHost;
    public String encoding;
    public String metadata;
    public String collectionMetadata;
    public String title;
    public String description;
    public String imageName;
    public String author;
    public String category;
    public String language;
    public String date;
    public String name;
    public String baseUrl;
    public String artworkFilename;
    public String artworkUrl;
    public String homeUrl;

    final List<AudioItem> items = new ArrayList<AudioItem>();
    private int currentIndex = -1;
    private String signature;
    private int signatureGeneration = -1;

    Playlist() {
    }

    /**
     * Tells whether a screen's playlist is expanded in the background rather than built on the
     * spot. The rule: the files array holds raw ids, that is at least one asset track (type
     * "asset" or blank) whose file entry has no extension, e.g. "tone_a" rather than "tone_a.ogg".
     * Expanding turns each raw id into "id.encoding" ("ogg" unless the playlist names another
     * encoding); the playlist manager does that, saves the result as JSON that counts as fresh
     * for a day, and does it again when Refresh is chosen. A list whose every entry names its
     * file or URL, or whose arrays are empty, is not expandable.
     */
    public static boolean isExpandable(Context context, int typesArrayResId, int filesArrayResId) {
        String[] types = context.getResources().getStringArray(typesArrayResId);
        String[] files = context.getResources().getStringArray(filesArrayResId);
        for (int i = 0; i < files.length; i++) {
            if (isRawId(files[i], AudioItem.TrackType.parse(elementAt(types, i), files[i]))) {
                return true;
            }
        }
        return false;
    }

    private static boolean isRawId(String file, AudioItem.TrackType type) {
        String last = file.substring(file.lastIndexOf('/') + 1);
        return type == AudioItem.TrackType.ASSET && file.trim().length() > 0
                && last.indexOf('.') < 0;
    }

    /** Turns the four arrays into items. Stops early when {@code expander} is cancelled. */
    static void addItems(List<AudioItem> out, String[] files, String[] titles,
            String[] descriptions, String[] types, String encoding, PlaylistExpander expander) {
        String extension = encoding != null && encoding.length() > 0 ? encoding : DEFAULT_ENCODING;
        for (int i = 0; i < files.length; i++) {
            if (expander != null && expander.isCancelled()) {
                return;
            }
            String file = files[i].trim();
            if (file.length() == 0) {
                continue;
            }
            AudioItem.TrackType type = AudioItem.TrackType.parse(elementAt(types, i), file);
            if (isRawId(file, type)) {
                file = file + "." + extension;
            }
            String title = elementAt(titles, i);
            if (title == null || title.length() == 0) {
                title = file.substring(file.lastIndexOf('/') + 1);
            }
            out.add(new AudioItem(file, title, elementAt(descriptions, i), null, null, null, type));
        }
    }

    private static String elementAt(String[] array, int i) {
        return i < array.length ? array[i] : null;
    }

    /** "Audio115293/playlist_0" lives in asset folder "Audio115293"; a name without "/" in the root. */
    static String folderOf(String name) {
        int slash = name.lastIndexOf('/');
        return slash > 0 ? name.substring(0, slash) : "";
    }

    /**
     * Called before the service's playlist and a new one are compared and merged: the content
     * signatures that {@link #isSameContent} and {@link #hasSameOrder} cache are computed afresh.
     */
    public static void beginMerge() {
        mergeGeneration.incrementAndGet();
    }

    public synchronized int size() {
        return items.size();
    }

    public synchronized boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** The item at index, or null when the index is not valid. */
    public synchronized AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /** The key under which AudioCacheService keeps the track at index (its uri), or null. */
    public synchronized String getItemKey(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public synchronized int getCurrentIndex() {
        return currentIndex;
    }

    /** An index that is not valid clears the current track (-1). */
    public synchronized void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public synchronized boolean isCurrentIndex(int index) {
        return index == currentIndex && isValidIndex(index);
    }

    public synchronized AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** Index of the first item that {@link AudioItem#isSameAs} the given one, or -1. */
    public synchronized int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    /** Index of the first item with this uri, or -1. */
    public synchronized int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves to the next track and tells whether there is one to play. AUTOMATIC (the end of a
     * track) stays on the track with ONE_TRACK; past the last track ALL_TRACKS wraps to the first,
     * while OFF stays on the last track and returns false. With no current track the first one
     * becomes current.
     */
    public synchronized boolean next(PlaylistAdvance advance) {
        if (items.isEmpty()) {
            return false;
        }
        if (currentIndex < 0) {
            currentIndex = 0;
        } else if (advance == PlaylistAdvance.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK) {
            return true;
        } else if (currentIndex < items.size() - 1) {
            currentIndex++;
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = 0;
        } else {
            return false;
        }
        return true;
    }

    /**
     * Moves to the previous track; before the first one ALL_TRACKS wraps to the last, otherwise the
     * first track stays current and false is returned.
     */
    public synchronized boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        if (currentIndex > 0) {
            currentIndex--;
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = items.size() - 1;
        } else {
            currentIndex = 0;
            return false;
        }
        return true;
    }

    /**
     * Puts the tracks in a new random order once. The current track stays current and moves to
     * the front, so the rest of the list plays after it.
     */
    public synchronized void shuffle() {
        AudioItem current = getCurrentItem();
        Collections.shuffle(items, random);
        if (current != null) {
            items.remove(current);
            items.add(0, current);
            currentIndex = 0;
        }
        signature = null;
    }

    /** The same logical list (same id), whatever its order or state; false for null. */
    public boolean isSameAs(Playlist other) {
        return other != null && (other == this || (id != null && id.equals(other.id)));
    }

    /** The same list with the same tracks in the same order. */
    public boolean isSameContent(Object other) {
        return other instanceof Playlist && isSameAs((Playlist) other)
                && contentSignature().equals(((Playlist) other).contentSignature());
    }

    /** The same tracks in the same order (true for the very same instance). */
    public boolean hasSameOrder(Playlist other) {
        return other != null && (other == this || contentSignature().equals(other.contentSignature()));
    }

    private synchronized String contentSignature() {
        int generation = mergeGeneration.get();
        if (signature == null || signatureGeneration != generation) {
            StringBuilder b = new StringBuilder();
            for (AudioItem item : items) {
                b.append(item.type).append('\u0000').append(item.uri).append('\u0000')
                        .append(item.title).append('\u0001');
            }
            signature = b.toString();
            signatureGeneration = generation;
        }
        return signature;
    }

    String[] metadataValues() {
        return new String[]{version, mediaHost, encoding, metadata, collectionMetadata, title,
                description, imageName, author, category, language, date, name, baseUrl,
                artworkFilename, artworkUrl, homeUrl};
    }

    void setMetadataValues(String[] v) {
        version = v[0]; mediaHost = v[1]; encoding = v[2]; metadata = v[3];
        collectionMetadata = v[4]; title = v[5]; description = v[6]; imageName = v[7];
        author = v[8]; category = v[9]; language = v[10]; date = v[11]; name = v[12];
        baseUrl = v[13]; artworkFilename = v[14]; artworkUrl = v[15]; homeUrl = v[16];
    }

    synchronized JSONObject toJson(long timestamp) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("timestamp", timestamp);
        json.put("id", id);
        json.put("folder", folder);
        json.put("shuffleMode", shuffleMode.name());
        json.put("repeatMode", repeatMode.name());
        json.put("currentIndex", currentIndex);
        String[] values = metadataValues();
        for (int i = 0; i < METADATA_KEYS.length; i++) {
            json.put(METADATA_KEYS[i], values[i]);
        }
        JSONArray array = new JSONArray();
        for (AudioItem item : items) {
            JSONObject o = new JSONObject();
            o.put("uri", item.uri);
            o.put("title", item.title);
            o.put("description", item.description);
            o.put("album", item.album);
            o.put("artist", item.artist);
            o.put("year", item.year);
            o.put("type", item.type.toTypeString());
            array.put(o);
        }
        json.put("items", array);
        return json;
    }

    static Playlist fromJson(JSONObject json) throws JSONException {
        Playlist p = new Playlist();
        p.id = optString(json, "id");
        p.folder = json.optString("folder", "");
        p.shuffleMode = enumValue(ShuffleMode.class, json.optString("shuffleMode"), p.shuffleMode);
        p.repeatMode = enumValue(RepeatMode.class, json.optString("repeatMode"), p.repeatMode);
        String[] values = new String[METADATA_KEYS.length];
        for (int i = 0; i < METADATA_KEYS.length; i++) {
            values[i] = optString(json, METADATA_KEYS[i]);
        }
        p.setMetadataValues(values);
        JSONArray array = json.getJSONArray("items");
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.getJSONObject(i);
            String uri = o.getString("uri");
            p.items.add(new AudioItem(uri, optString(o, "title"), optString(o, "description"),
                    optString(o, "album"), optString(o, "artist"), optString(o, "year"),
                    AudioItem.TrackType.parse(optString(o, "type"), uri)));
        }
        p.setCurrentIndex(json.optInt("currentIndex", -1));
        return p;
    }

    private static String optString(JSONObject json, String key) {
        return json.isNull(key) ? null : json.optString(key, null);
    }

    private static <E extends Enum<E>> E enumValue(Class<E> type, String name, E fallback) {
        try {
            return Enum.valueOf(type, name);
        } catch (IllegalArgumentException e) {
            return fallback;
        }
    }

    /**
     * Puts a playlist together on the screen's thread: set {@link #name} and the modes, add the
     * tracks from the screen's four arrays, then {@link #build()}. It extends Playlist for the
     * fields it hands on: name, modes, metadata and tracks.
     */
    public static class Builder extends Playlist {
        /** Written by the screens; the playlist does not keep it. */
        public String originatingActivity;
        /** Written by the screens; every playlist is AUTOMATIC. */
        public PlaylistLoadMode loadMode = PlaylistLoadMode.AUTOMATIC;

        /** The screens pass their context; the builder needs none. */
        public Builder(Context context) {
        }

        /** Adds the tracks of four string-array resources: files, titles, descriptions, types. */
        public Builder addTracks(Context context, int filesArrayResId, int titlesArrayResId,
                int descriptionsArrayResId, int typesArrayResId) {
            Resources resources = context.getResources();
            addItems(items, resources.getStringArray(filesArrayResId),
                    resources.getStringArray(titlesArrayResId),
                    resources.getStringArray(descriptionsArrayResId),
                    resources.getStringArray(typesArrayResId), encoding, null);
            return this;
        }

        /**
         * The playlist: {@link #name} ("AudioNNNNNN/playlist_k") becomes its id, name and asset
         * folder. A SHUFFLE mode shuffles the tracks once.
         */
        public Playlist build() {
            Playlist p = new Playlist();
            p.id = name;
            p.folder = folderOf(name);
            p.shuffleMode = shuffleMode;
            p.repeatMode = repeatMode;
            p.setMetadataValues(metadataValues());
            p.items.addAll(items);
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                p.shuffle();
            }
            return p;
        }
    }

    /**
     * Expands a playlist from the four arrays on the playlist manager's worker thread; another
     * thread may {@link #cancel()} it meanwhile. The source playlist's id names the result.
     */
    public static class PlaylistExpander extends Builder {
        private static final int PENDING = 0, RUNNING = 1, DONE = 2;

        private volatile int state = PENDING;
        private volatile boolean cancelled;

        public PlaylistExpander(String id, String title) {
            super(null);
            this.name = id;
            this.title = title;
        }

        /** Adds the tracks of the arrays (files, titles, descriptions, types). */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
                String[] types) {
            state = RUNNING;
            try {
                addItems(items, files, titles, descriptions, types, encoding, this);
            } finally {
                state = DONE;
            }
            return this;
        }

        /** The expanded playlist, or null once cancelled. */
        @Override
        public Playlist build() {
            return cancelled ? null : super.build();
        }

        public boolean isRunning() {
            return state == RUNNING;
        }

        /** Created but not yet expanding. */
        public boolean isPending() {
            return state == PENDING && !cancelled;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }
    }

    /**
     * Reads a playlist from, or saves one to, a JSON file in the app's files directory. The
     * file's timestamp (when it was saved) lets the managers tell FRESH from STALE.
     */
    public static class PlaylistLoader {
        public enum LoaderCancelMode { NONE, CANCEL }

        /** Set to CANCEL from another thread to stop a load at its next check. */
        public volatile LoaderCancelMode cancelMode = LoaderCancelMode.NONE;
        /** Milliseconds since the epoch at which the loaded file was saved (0 if unknown). */
        public volatile long timestamp;

        private final Playlist playlist;
        private volatile JSONObject json;
        private volatile boolean loading;
        private volatile boolean saving;
        private volatile boolean failed;

        public PlaylistLoader() {
            this(null);
        }

        /** A loader that saves this playlist. */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file and its timestamp; {@link #readPlaylist} then gives the playlist.
         *
         * @throws java.io.FileNotFoundException when there is no such file
         * @throws IOException when it cannot be read or holds no playlist (then isFailed())
         */
        public void load(Context context, String filename) throws IOException {
            loading = true;
            failed = false;
            json = null;
            try {
                InputStream in = context.openFileInput(filename);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                try {
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        if (isCancelled()) {
                            return;
                        }
                        out.write(buffer, 0, n);
                    }
                } finally {
                    in.close();
                }
                if (isCancelled()) {
                    return;
                }
                JSONObject object = new JSONObject(out.toString("UTF-8"));
                fromJson(object); // a file whose tracks cannot be read fails here, not later
                timestamp = object.optLong("timestamp", 0L);
                json = object;
            } catch (JSONException e) {
                failed = true;
                throw new IOException("Not a playlist file: " + filename, e);
            } catch (IOException e) {
                failed = true;
                throw e;
            } finally {
                loading = false;
            }
        }

        /** The playlist read by {@link #load}, or null when nothing was read. */
        public Playlist readPlaylist(Context context) {
            JSONObject object = json;
            if (object == null || isCancelled()) {
                return null;
            }
            try {
                return fromJson(object);
            } catch (JSONException e) {
                failed = true;
                return null;
            }
        }

        /** Writes the playlist with the current time as its timestamp. */
        public void save(Context context, String filename) throws IOException {
            saving = true;
            try {
                long now = System.currentTimeMillis();
                byte[] data = playlist.toJson(now).toString().getBytes("UTF-8");
                FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(data);
                } finally {
                    out.close();
                }
                timestamp = now;
            } catch (JSONException e) {
                throw new IOException("Cannot write playlist " + filename, e);
            } finally {
                saving = false;
            }
        }

        public boolean isFailed() {
            return failed;
        }

        public boolean isCancelled() {
            return cancelMode == LoaderCancelMode.CANCEL;
        }

        public boolean isLoading() {
            return loading;
        }

        public boolean isSaving() {
            return saving;
        }
    }
}
