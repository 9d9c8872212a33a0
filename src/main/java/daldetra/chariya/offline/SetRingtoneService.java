/*
 * Handles one request at a time on the IntentService worker thread. onHandleIntent reads the
 * track, the playlist folder and the sound type from the start intent, and directoryOf maps the
 * type to a shared directory. open supplies the source bytes, which insert stores on API 29 and
 * later and insertFile stores before that. The new media store uri becomes the system default for
 * the type. Every outcome goes back as a LocalBroadcastManager broadcast built by result, so a
 * caller learns the result only through a local receiver.
 */
package daldetra.chariya.offline;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Makes a track the default ringtone, notification sound or alarm sound: copies it (an asset of
 * the playlist's folder, or a URL) into the shared Ringtones, Notifications or Alarms storage as a
 * media store entry with the matching flag, sets it as the default of that
 * type and answers with a local broadcast, RINGTONE_SET or ERROR. Live streams are refused.
 */
public class SetRingtoneService extends IntentService {
    // === Start Intent Extras ===
    public static final String EXTRA_AUDIO_ITEM = "daldetra.chariya.offline.SetRingtoneService.AUDIO_ITEM";
    /**
     * Asset folder placed in front of an asset track's uri. It is not used for other tracks, and
     * null or empty means the assets root.
     */
    public static final String EXTRA_AUDIO_FOLDER = "daldetra.chariya.offline.SetRingtoneService.AUDIO_FOLDER";
    /** RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM; also sent back. */
    public static final String EXTRA_RINGTONE_TYPE = "daldetra.chariya.offline.SetRingtoneService.RINGTONE_TYPE";
    // === Broadcast Actions (both carry AUDIO_ITEM and RINGTONE_TYPE) ===
    public static final String BROADCAST_RINGTONE_SET = "daldetra.chariya.offline.SetRingtoneService.RINGTONE_SET";
    public static final String BROADCAST_ERROR = "daldetra.chariya.offline.SetRingtoneService.ERROR";
    // === Broadcast Extras ===
    /** With RINGTONE_SET: the uri now set as default, as a string. */
    public static final String EXTRA_RINGTONE_URI = "daldetra.chariya.offline.SetRingtoneService.RINGTONE_URI";
    /** With ERROR: what went wrong, in plain words for the log. */
    public static final String EXTRA_ERROR_MESSAGE = "daldetra.chariya.offline.SetRingtoneService.ERROR_MESSAGE";

    /**
     * Applied separately to connecting and to each read of an HTTP(S) source, so a long but steady
     * download is not cut off by it.
     */
    private static final int TIMEOUT_MS = 15000;

    /**
     * IntentService names its worker thread after this string.
     */
    public SetRingtoneService() {
        super(SetRingtoneService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Without a request there is nothing to answer, so no broadcast is sent.
        if (intent == null) {
            return;
        }
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing type falls back to ringtone. An unknown value makes directoryOf return null,
        // which the check below refuses.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        String directory = directoryOf(type);
        // Each refusal still sends ERROR, so a caller waiting on one of the two broadcasts always
        // gets one. The item may be null here and is then sent as a null extra.
        if (item == null || item.uri == null || directory == null) {
            sendError(item, type, "Invalid parameters");
            return;
        }
        if (item.type != null && item.type.isLiveStream()) {
            sendError(item, type, "A live stream cannot be a ringtone");
            return;
        }
        // This one name is the stored file's name, the fallback title and the source of the MIME
        // type.
        String name = fileNameOf(item);
        // try-with-resources closes the source stream whether storing succeeds or throws.
        try (InputStream in = open(item, folder)) {
            ContentValues values = new ContentValues();
            // An empty title counts as missing, so the file name is shown instead.
            values.put(MediaStore.MediaColumns.TITLE,
                    item.title != null && item.title.length() > 0 ? item.title : name);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeTypeOf(name));
            if (item.artist != null) {
                values.put(MediaStore.Audio.AudioColumns.ARTIST, item.artist);
            }
            if (item.album != null) {
                values.put(MediaStore.Audio.AudioColumns.ALBUM, item.album);
            }
            // Exactly one of the three type flags is true, the one matching the requested type.
            // IS_MUSIC is cleared so the sound is not listed among music.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            // On API 29 and later the media store creates the file from a relative path. Older
            // versions write the file directly and register it by its absolute path.
            Uri uri = Build.VERSION.SDK_INT >= 29
                    ? insert(values, directory, name, in) : insertFile(values, directory, name, in);
            // Runs only after the bytes are fully stored, so the default never names an entry that
            // is still being written.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            Intent done = result(BROADCAST_RINGTONE_SET, item, type);
            // The stored entry's content uri, sent as a string.
            done.putExtra(EXTRA_RINGTONE_URI, uri.toString());
            LocalBroadcastManager.getInstance(this).sendBroadcast(done);
        } catch (IOException | RuntimeException e) {
            // RuntimeException: a SecurityException when writing settings is not allowed.
            sendError(item, type, e.toString());
        }
    }

    /**
     * Maps a RingtoneManager type to the matching Environment public directory name. Any other
     * value, including a combination such as TYPE_ALL, gives null.
     */
    static String directoryOf(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return Environment.DIRECTORY_RINGTONES;
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return null;
        }
    }

    /** The last path segment of the uri, without query, made safe as a file name. */
    static String fileNameOf(AudioItem item) {
        String name = item.uri;
        int end = name.length();
        for (char c : new char[]{'?', '#'}) {
            int i = name.indexOf(c);
            if (i >= 0 && i < end) {
                end = i;
            }
        }
        name = name.substring(0, end);
        // Keeps the text after the last '/', or the whole string when there is none, then decodes
        // percent escapes: 'b%20c.mp3' becomes 'b c.mp3'.
        name = Uri.decode(name.substring(name.lastIndexOf('/') + 1));
        // An empty last segment (a uri ending in '/') or one starting with a dot gets the title,
        // or 'track', put in front. For example, '.mp3' with the title 'Song' gives 'Song.mp3'.
        if (name.length() == 0 || name.startsWith(".")) {
            name = (item.title != null && item.title.length() > 0 ? item.title : "track") + name;
        }
        // Each character other than an ASCII letter, a digit, dot, underscore, space, parenthesis
        // or hyphen becomes '_'. So 'a/b:c.mp3' gives 'a_b_c.mp3', and a title in a non-Latin
        // script turns into underscores.
        return name.replaceAll("[^A-Za-z0-9._ ()-]", "_");
    }

    /**
     * Returns an open stream that the caller must close. An asset is read from the app's assets,
     * http and https go through HttpURLConnection, a string without a scheme is read as a file
     * path, and any other scheme goes to the ContentResolver.
     */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // With folder 'tones' and uri 'a.ogg' this opens the asset 'tones/a.ogg'.
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        }
        String scheme = Uri.parse(item.uri).getScheme();
        if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
            HttpURLConnection connection = (HttpURLConnection) new URL(item.uri).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // getResponseCode sends the request and waits for the headers, so the connect and read
            // timeouts both apply here.
            int code = connection.getResponseCode();
            // Any answer outside 2xx is refused before its body is read. The connection is
            // released here because no stream will be handed out to close it.
            if (code < 200 || code >= 300) {
                connection.disconnect();
                throw new IOException("HTTP " + code + " for " + item.uri);
            }
            // The connection stays open on success, and closing the returned stream ends it.
            return connection.getInputStream();
        }
        // No scheme means a bare path such as '/sdcard/a.mp3'.
        if (scheme == null) {
            return new FileInputStream(item.uri);
        }
        InputStream in = getContentResolver().openInputStream(Uri.parse(item.uri));
        // openInputStream may return null. That becomes an IOException, so the caller sends ERROR.
        if (in == null) {
            throw new IOException("Cannot open " + item.uri);
        }
        return in;
    }

    /** Android 10+: the media store makes the file in the shared directory; the bytes go through it. */
    private Uri insert(ContentValues values, String directory, String name, InputStream in) throws IOException {
        // These two columns tell the media store where to create the file, for example 'Ringtones'
        // and 'b c.mp3'. The caller's values are changed in place.
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
        ContentResolver resolver = getContentResolver();
        // Creates the row and its empty file before any byte is written.
        Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        if (uri == null) {
            throw new IOException("The media store refused " + name);
        }
        try (OutputStream out = resolver.openOutputStream(uri)) {
            copy(in, out);
        } catch (IOException | RuntimeException e) {
            // A failed copy deletes the row just made, so no empty or partial entry remains. The
            // same exception is then rethrown and ends in ERROR.
            resolver.delete(uri, null, null);
            throw e;
        }
        return uri;
    }

    /**
     * Before Android 10: writes the file into the shared directory (through a temporary file, so a
     * failed copy leaves an older file intact) and registers it by path, replacing an older row.
     */
    private Uri insertFile(ContentValues values, String directory, String name, InputStream in) throws IOException {
        // The public directory for this type on shared external storage, for example Ringtones.
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        // Fails only when the directory neither exists nor can be created.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Cannot create " + dir);
        }
        File file = new File(dir, name);
        // The bytes go to '<name>.part' first, and only a complete copy takes the target's place.
        File part = new File(file.getPath() + ".part");
        try {
            try (OutputStream out = new FileOutputStream(part)) {
                copy(in, out);
            }
            // && binds tighter than ||. So this throws when an existing target cannot be deleted,
            // or when the rename fails.
            if (file.exists() && !file.delete() || !part.renameTo(file)) {
                throw new IOException("Cannot write " + file);
            }
        } finally {
            // Removes the part file after a failed copy or rename. After a successful rename it no
            // longer exists, and delete just returns false.
            part.delete();
        }
        String path = file.getAbsolutePath();
        values.put(MediaStore.MediaColumns.DATA, path);
        // Size is read from the file on disk after the rename.
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        ContentResolver resolver = getContentResolver();
        // Chooses the media store audio table that matches the file's path.
        Uri table = MediaStore.Audio.Media.getContentUriForPath(path);
        // Deleting any row with the same path first keeps repeated requests from leaving several
        // rows for one file.
        resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
        Uri uri = resolver.insert(table, values);
        if (uri == null) {
            throw new IOException("The media store refused " + path);
        }
        return uri;
    }

    /**
     * Copies in 8 KiB blocks until end of stream. Neither stream is closed here, because the
     * callers own them.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
    }

    /**
     * Uses the text after the last dot, lower-cased with a fixed locale, so 'A.MP3' looks up
     * 'mp3'. A name without a dot, or with an unknown extension, gives audio/mpeg.
     */
    static String mimeTypeOf(String fileName) {
        int dot = fileName.lastIndexOf('.');
        String extension = dot >= 0 ? fileName.substring(dot + 1).toLowerCase(Locale.US) : "";
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        return mime != null ? mime : "audio/mpeg";
    }

    /**
     * Both broadcasts carry the request's item and type, so a receiver can match each answer to
     * its request.
     */
    private static Intent result(String action, AudioItem item, int type) {
        Intent intent = new Intent(action);
        intent.putExtra(EXTRA_AUDIO_ITEM, item);
        intent.putExtra(EXTRA_RINGTONE_TYPE, type);
        return intent;
    }

    /**
     * Sent for refused requests and for any IOException or RuntimeException raised while storing
     * or setting the default.
     */
    private void sendError(AudioItem item, int type, String message) {
        Intent intent = result(BROADCAST_ERROR, item, type);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
