package daldetra.chariya.offline;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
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
     * Downloads fromUri into file, replacing it. Sends acceptHeader (if not null) as the Accept
     * header. An HTTP status other than 2xx, a Content-Type in unacceptableMimeTypes (compared
     * without parameters and case, "type/*" matches the whole type) or any I/O failure throws
     * IOException. When the callback's onProgress returns true the download stops and this
     * returns normally without creating the file.
     */
    static void download(String fromUri, File file, String acceptHeader,
                         Collection<String> unacceptableMimeTypes, DownloadCallback callback)
            throws IOException {
        final File partFile = new File(file.getPath() + PART_SUFFIX);
        final File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        URLConnection connection = new URL(fromUri).openConnection();
        boolean complete = false;
        try {
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            if (acceptHeader != null && acceptHeader.length() > 0) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            if (connection instanceof HttpURLConnection) {
                HttpURLConnection http = (HttpURLConnection) connection;
                int code = http.getResponseCode();
                if (code < 200 || code > 299) {
                    String message = http.getResponseMessage();
                    throw new IOException("HTTP " + code + (message != null ? " " + message : "")
                            + ": " + fromUri);
                }
            }
            String mimeType = baseMimeType(connection.getContentType());
            if (mimeType != null && isUnacceptable(mimeType, unacceptableMimeTypes)) {
                throw new IOException("Unacceptable content type " + mimeType + ": " + fromUri);
            }

            long totalBytes = contentLength(connection);
            int chunkSize = BUFFER_SIZE;
            if (callback != null) {
                callback.setTotalBytes(totalBytes);
                chunkSize = callback.getChunkSize();
                if (chunkSize <= 0) {
                    chunkSize = BUFFER_SIZE;
                }
            }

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
                        if (callback != null && loaded - reported >= chunkSize) {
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
            if (!stopped && callback != null && loaded != reported) {
                stopped = callback.onProgress(loaded);
            }
            if (stopped) {
                return;
            }
            if (file.exists() && !file.delete()) {
                throw new IOException("Unable to replace " + file.getPath());
            }
            if (!partFile.renameTo(file)) {
                throw new IOException("Unable to write " + file.getPath());
            }
            complete = true;
        } finally {
            if (!complete) {
                partFile.delete();
            }
            if (connection instanceof HttpURLConnection) {
                ((HttpURLConnection) connection).disconnect();
            }
        }
    }

    /** "Text/HTML; charset=utf-8" gives "text/html"; null or blank gives null. */
    private static String baseMimeType(String contentType) {
        if (contentType == null) {
            return null;
        }
        int semicolon = contentType.indexOf(';');
        String type = (semicolon >= 0 ? contentType.substring(0, semicolon) : contentType).trim();
        return type.length() > 0 ? type.toLowerCase(Locale.US) : null;
    }

    private static boolean isUnacceptable(String mimeType, Collection<String> unacceptable) {
        if (unacceptable == null) {
            return false;
        }
        for (String entry : unacceptable) {
            String type = baseMimeType(entry);
            if (type == null) {
                continue;
            }
            if (type.equals(mimeType)) {
                return true;
            }
            if (type.endsWith("/*") && mimeType.startsWith(type.substring(0, type.length() - 1))) {
                return true;
            }
        }
        return false;
    }

    // getContentLengthLong needs API 24, so the header is parsed here.
    private static long contentLength(URLConnection connection) {
        String value = connection.getHeaderField("Content-Length");
        if (value != null) {
            try {
                long length = Long.parseLong(value.trim());
                if (length > 0) {
                    return length;
                }
            } catch (NumberFormatException ignored) {
                // Treated as unknown.
            }
        }
        return 0;
    }
}
