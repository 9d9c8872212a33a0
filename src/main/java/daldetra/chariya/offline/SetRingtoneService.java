package daldetra.chariya.offline;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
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
 * the playlist's folder, or a URL) into the shared Ringtones, Notifications or Alarms directory,
 * registers the copy with the media store with the matching flag, sets it as the default of that
 * type and answers with a local broadcast, RINGTONE_SET or ERROR. Live streams are refused.
 */
public class SetRingtoneService extends IntentService {
    // === Start Intent Extras ===
    public static final String EXTRA_AUDIO_ITEM = "daldetra.chariya.offline.SetRingtoneService.AUDIO_ITEM";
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

    private static final int TIMEOUT_MS = 15000;

    public SetRingtoneService() {
        super(SetRingtoneService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        String directory = directoryOf(type);
        if (item == null || item.uri == null || directory == null) {
            sendError(item, type, "Invalid parameters");
            return;
        }
        if (item.type != null && item.type.isLiveStream()) {
            sendError(item, type, "A live stream cannot be a ringtone");
            return;
        }
        try {
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("Cannot create " + dir);
            }
            File file = new File(dir, fileNameOf(item));
            copy(item, folder, file);
            Uri uri = register(item, type, file);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            Intent done = result(BROADCAST_RINGTONE_SET, item, type);
            done.putExtra(EXTRA_RINGTONE_URI, uri.toString());
            LocalBroadcastManager.getInstance(this).sendBroadcast(done);
        } catch (IOException | RuntimeException e) {
            // RuntimeException: a SecurityException when writing settings is not allowed.
            sendError(item, type, e.toString());
        }
    }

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
        name = Uri.decode(name.substring(name.lastIndexOf('/') + 1));
        if (name.length() == 0 || name.startsWith(".")) {
            name = (item.title != null && item.title.length() > 0 ? item.title : "track") + name;
        }
        return name.replaceAll("[^A-Za-z0-9._ ()-]", "_");
    }

    /** Writes to a temporary file first, so a failed copy leaves an older file intact. */
    private void copy(AudioItem item, String folder, File target) throws IOException {
        File part = new File(target.getPath() + ".part");
        HttpURLConnection connection = null;
        InputStream in = null;
        OutputStream out = null;
        try {
            if (item.isAsset()) {
                String path = folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri;
                in = getAssets().open(path);
            } else {
                String scheme = Uri.parse(item.uri).getScheme();
                if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
                    connection = (HttpURLConnection) new URL(item.uri).openConnection();
                    connection.setConnectTimeout(TIMEOUT_MS);
                    connection.setReadTimeout(TIMEOUT_MS);
                    int code = connection.getResponseCode();
                    if (code < 200 || code >= 300) {
                        throw new IOException("HTTP " + code + " for " + item.uri);
                    }
                    in = connection.getInputStream();
                } else if (scheme == null) {
                    in = new FileInputStream(item.uri);
                } else {
                    in = getContentResolver().openInputStream(Uri.parse(item.uri));
                    if (in == null) {
                        throw new IOException("Cannot open " + item.uri);
                    }
                }
            }
            out = new FileOutputStream(part);
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            out.close();
            out = null;
            if (target.exists() && !target.delete() || !part.renameTo(target)) {
                throw new IOException("Cannot write " + target);
            }
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // Nothing to do.
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    // Nothing to do.
                }
            }
            if (connection != null) {
                connection.disconnect();
            }
            if (part.exists() && !part.delete()) {
                part.deleteOnExit();
            }
        }
    }

    /**
     * Inserts the file into the media store as a sound of the given type, replacing an older row
     * of the same path. If the store refuses, an existing row for the path is used, and failing
     * that the plain file uri.
     */
    private Uri register(AudioItem item, int type, File file) {
        String path = file.getAbsolutePath();
        ContentResolver resolver = getContentResolver();
        Uri table = MediaStore.Audio.Media.getContentUriForPath(path);
        String where = MediaStore.MediaColumns.DATA + "=?";
        String[] whereArgs = {path};

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE,
                item.title != null && item.title.length() > 0 ? item.title : file.getName());
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeTypeOf(file.getName()));
        if (item.artist != null) {
            values.put(MediaStore.Audio.AudioColumns.ARTIST, item.artist);
        }
        if (item.album != null) {
            values.put(MediaStore.Audio.AudioColumns.ALBUM, item.album);
        }
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        Uri uri = null;
        try {
            resolver.delete(table, where, whereArgs);
            uri = resolver.insert(table, values);
        } catch (RuntimeException e) {
            uri = null;
        }
        if (uri == null) {
            uri = existingRow(resolver, table, where, whereArgs);
        }
        return uri != null ? uri : Uri.fromFile(file);
    }

    private static Uri existingRow(ContentResolver resolver, Uri table, String where, String[] whereArgs) {
        Cursor cursor = null;
        try {
            cursor = resolver.query(table, new String[]{MediaStore.MediaColumns._ID}, where, whereArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                return ContentUris.withAppendedId(table, cursor.getLong(0));
            }
        } catch (RuntimeException e) {
            // No usable media store.
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    static String mimeTypeOf(String fileName) {
        int dot = fileName.lastIndexOf('.');
        String extension = dot >= 0 ? fileName.substring(dot + 1).toLowerCase(Locale.US) : "";
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        return mime != null ? mime : "audio/mpeg";
    }

    private static Intent result(String action, AudioItem item, int type) {
        Intent intent = new Intent(action);
        intent.putExtra(EXTRA_AUDIO_ITEM, item);
        intent.putExtra(EXTRA_RINGTONE_TYPE, type);
        return intent;
    }

    private void sendError(AudioItem item, int type, String message) {
        Intent intent = result(BROADCAST_ERROR, item, type);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
