/*
 * Saves a registered cache map to disk on the IntentService worker thread, one request at a time.
 * onStartCommand first puts the service in the foreground through showWorkingNotification.
 * onHandleIntent then looks the map up in AudioCacheService, writes it with writeCacheFile and
 * reports the outcome with broadcast. The static helpers and FILE_LOCK are shared with
 * AudioCacheUpdater, so both services write cache files under the same lock and answer in the same
 * way.
 */
package daldetra.chariya.offline;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME (AudioCacheService.registerCacheMap) to that
 * file in the app's files folder, and answers with SAVED, CANCELLED (the map is no longer
 * registered) or ERROR. Every broadcast carries the request's extras, FILENAME among them.
 */
public class AudioCacheSaver extends IntentService {
    private static final String BROADCAST_SAVED = "daldetra.chariya.offline.AudioCacheSaver.broadcast.SAVED";
    private static final String BROADCAST_CANCELLED = "daldetra.chariya.offline.AudioCacheSaver.broadcast.CANCELLED";
    private static final String BROADCAST_ERROR = "daldetra.chariya.offline.AudioCacheSaver.broadcast.ERROR";
    private static final String EXTRA_FILENAME = "daldetra.chariya.offline.extra.FILENAME";
    // The channel AudioCacheService creates for its download notification.
    private static final String NOTIFICATION_CHANNEL = "audio_cache";
    private static final int NOTIFICATION_ID = 0x4143;

    /** Held while a cache file is read or written, so a read-change-write is not interleaved. */
    static final Object FILE_LOCK = new Object();

    public AudioCacheSaver() {
        super(AudioCacheSaver.class.getSimpleName());
    }

    /** Writes map to the named file in the app's files folder. */
    static void writeCacheFile(Context context, String filename, AudioCacheMap map)
            throws IOException {
        // AudioCacheUpdater already holds this lock when it calls here; Java monitors are
        // reentrant, so taking it again on the same thread does not block.
        synchronized (FILE_LOCK) {
            // FileOutputStream replaces any earlier contents, so the file holds only the map
            // written last and is never appended to.
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                    new FileOutputStream(context.getFileStreamPath(filename))));
            try {
                map.writeTo(out);
            } finally {
                // Closing the outer stream flushes the buffer down to the file; without it the end
                // of the map could stay in memory and never reach storage.
                out.close();
            }
        }
    }

    /**
     * AudioCacheService starts the saver and the updater with startForegroundService, which on
     * Android O and later requires startForeground soon after each start.
     */
    static void showWorkingNotification(Service service, int id) {
        // Before Android O a started service need not go foreground, so no channel or notification
        // is made there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        String title = service.getString(R.string.audio_manager_notification_channel);
        NotificationManager manager =
                (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        // Creating a channel whose id already exists adds no second channel, so this can run on
        // every start.
        manager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL, title,
                NotificationManager.IMPORTANCE_LOW));
        Notification notification = new NotificationCompat.Builder(service, NOTIFICATION_CHANNEL)
                .setContentTitle(title)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build();
        // Each service passes its own fixed id, so repeated starts update one notification instead
        // of stacking new ones.
        service.startForeground(id, notification);
    }

    /** Sends action with all of request's extras. */
    static void broadcast(Context context, String action, Intent request) {
        // putExtras copies every extra of the request, so a receiver can tell which file an answer
        // is for. The DEFAULT category means only filters that list it receive the broadcast, as
        // AudioService's filters do.
        Intent intent = new Intent(action).addCategory(Intent.CATEGORY_DEFAULT).putExtras(request);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs before the superclass queues the intent, so the notification is up before
        // onHandleIntent starts the work.
        showWorkingNotification(this, NOTIFICATION_ID);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        if (map == null) {
            // Nothing is registered under this name any more, so there is nothing to save.
            broadcast(this, BROADCAST_CANCELLED, intent);
            return;
        }
        try {
            writeCacheFile(this, filename, map);
            broadcast(this, BROADCAST_SAVED, intent);
        } catch (IOException ex) {
            // The exception is only printed; callers learn of the failure through the ERROR
            // broadcast.
            ex.printStackTrace();
            broadcast(this, BROADCAST_ERROR, intent);
        }
    }
}
