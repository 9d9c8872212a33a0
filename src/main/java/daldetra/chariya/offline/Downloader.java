package daldetra.chariya.offline;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Fetches a URL into a file. The data goes to a ".part" file beside the target, which is renamed
 * to the target only when the whole body has arrived, so a failed or stopped download leaves no
 * partial file behind.
 */
final class Downloader {
    /** Suffix of the working file a download writes before it is complete. */
    static final String PART_SUFFIX = ".part";

    private static final int CONNECT_TIMEOUT_MS = 15000;
    private static final int READ_TIMEOUT_MS = 30000;
    private static final int BUFFER_SIZE = 8192;

    interface DownloadCallback {
        /** Bytes to read between two onProgress calls; asked once, after setTotalBytes. */
        int getChunkSize();

        /** Returns true to stop the download. */
        boolean onProgress(long bytesLoaded);

        /** The body length from Content-Length, or 0 when the server does not say. */
        void setTotalBytes(long totalBytes);
    }

    private Downloader() {
    }

    /**
     * Downloads the http(s) URL fromUri into file, replacing it. Sends acceptHeader as the Accept
     * header. An HTTP status other than 2xx, a Content-Type in unacceptableMimeTypes (compared
     * without parameters and case) or any I/O failure throws IOException. When the callback's
     * onProgress returns true the download stops and this returns normally without creating the
     * file.
     */
    static void download(String fromUri, File file, String acceptHeader,
                         Collection<String> unacceptableMimeTypes, DownloadCallback callback)
            throws IOException {
        final File partFile = new File(file.getPath() + PART_SUFFIX);
        file.getAbsoluteFile().getParentFile().mkdirs();
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        boolean complete = false;
        try {
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            connection.setRequestProperty("Accept", acceptHeader);
            int code = connection.getResponseCode();
            if (code < 200 || code > 299) {
                throw new IOException("HTTP " + code + ": " + fromUri);
            }
            String contentType = connection.getContentType();
            // "Text/HTML; charset=utf-8" is compared as "text/html".
            String mimeType = contentType != null
                    ? contentType.split(";")[0].trim().toLowerCase(Locale.US) : null;
            if (unacceptableMimeTypes.contains(mimeType)) {
                throw new IOException("Unacceptable content type " + mimeType + ": " + fromUri);
            }

            callback.setTotalBytes(Math.max(connection.getContentLength(), 0));
            int chunkSize = callback.getChunkSize();

            boolean stopped = false;
            long loaded = 0;
            long reported = 0;
            InputStream in = connection.getInputStream();
            try {
                OutputStream out = new FileOutputStream(partFile);
                try {
                    byte[] buffer = new byte[BUFFER_SIZE];
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                        loaded += count;
                        if (loaded - reported >= chunkSize) {
                            reported = loaded;
                            if (callback.onProgress(loaded)) {
                                stopped = true;
                                break;
                            }
                        }
                    }
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
            // The final count is reported too, which also gives a last chance to stop.
            if (!stopped && loaded != reported) {
                stopped = callback.onProgress(loaded);
            }
            if (stopped) {
                return;
            }
            if (!partFile.renameTo(file)) {
                throw new IOException("Unable to write " + file.getPath());
            }
            complete = true;
        } finally {
            if (!complete) {
                partFile.delete();
            }
            connection.disconnect();
        }
    }
}
