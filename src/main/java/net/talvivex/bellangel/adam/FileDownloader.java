/*
 * Serves one download at a time on the IntentService worker thread. It opens a URLConnection and
 * checks any HTTP status and the content type before touching the target file. It then streams the
 * body into TO_PATH in 8 KiB chunks, sending DOWNLOADING, PROGRESS and DOWNLOADED broadcasts, or
 * ERROR with a message. Every broadcast is finished by broadcast(), which copies in the request's
 * extras.
 */
package net.talvivex.bellangel.adam;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

/**
 * Downloads FROM_URI (http, https or file) to TO_PATH. Every broadcast carries all the extras of
 * the request, so the cache filename and the autoplay extras go back to AudioCacheService.
 */
public class FileDownloader extends IntentService {

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String fromUri = intent.getStringExtra("net.talvivex.bellangel.adam.extra.FROM_URI");
        String toPath = intent.getStringExtra("net.talvivex.bellangel.adam.extra.TO_PATH");
        String accept = intent.getStringExtra("net.talvivex.bellangel.adam.extra.ACCEPT_HEADER");
        // Entries must be bare lowercase MIME types, because the value they are compared with has
        // its parameters stripped and is lowercased.
        ArrayList<String> unacceptable = intent.getStringArrayListExtra("net.talvivex.bellangel.adam.extra.UNACCEPTABLE_MIME_TYPES");
        File file = new File(toPath);

        try {
            URLConnection connection = new URL(fromUri).openConnection();
            // The header must be set before getResponseCode or getInputStream, since those
            // connect, and a connected URLConnection refuses new request properties.
            if (accept != null) connection.setRequestProperty("Accept", accept);
            if (connection instanceof HttpURLConnection) {
                int code = ((HttpURLConnection) connection).getResponseCode();
                // Any code outside 200 to 299 ends here, before the file is opened, so an earlier
                // file at TO_PATH is left untouched; file URLs skip this check.
                if (code < 200 || code > 299) {
                    broadcastError(intent, "HTTP " + code + " for " + fromUri);
                    return;
                }
            }
            String contentType = connection.getContentType();
            // Example: a content type of Audio/MPEG; charset=x becomes audio/mpeg. With no content
            // type the value is an empty string, which matches only an empty list entry.
            String mimeType = contentType != null ? contentType.split(";")[0].trim().toLowerCase() : "";
            if (unacceptable != null && unacceptable.contains(mimeType)) {
                broadcastError(intent, "Unacceptable content type " + mimeType + " for " + fromUri);
                return;
            }

            broadcast(new Intent("net.talvivex.bellangel.adam.FileDownloader.broadcast.DOWNLOADING"), intent);
            // getContentLengthLong returns -1 when the length is unknown. Example: 5,000,000 bytes
            // give a step of 50,000, so about 100 progress broadcasts; 50 bytes give 0, raised to
            // 1, so every read reports.
            long total = connection.getContentLengthLong();
            // Progress goes out about once per percent, or every 64 KiB when the length is unknown.
            long step = total > 0 ? Math.max(total / 100, 1) : 65536;
            long done = 0;
            long reported = 0;
            // FileOutputStream creates or empties the file. If the parent folder is missing it
            // throws FileNotFoundException, which the IOException catch reports as ERROR.
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) > 0) {
                    out.write(buffer, 0, count);
                    done += count;
                    if (done - reported >= step) {
                        // reported moves to the actual count rather than by one step, so the next
                        // broadcast waits for a full step after the last one sent.
                        reported = done;
                        Intent progress = new Intent("net.talvivex.bellangel.adam.FileDownloader.broadcast.PROGRESS");
                        progress.putExtra("net.talvivex.bellangel.adam.extra.PROGRESS_BYTES", done);
                        progress.putExtra("net.talvivex.bellangel.adam.extra.TOTAL_BYTES", total);
                        broadcast(progress, intent);
                    }
                }
            }
            // Sent after try-with-resources has closed both streams, so the file is complete when
            // receivers hear of it.
            broadcast(new Intent("net.talvivex.bellangel.adam.FileDownloader.broadcast.DOWNLOADED"), intent);
        } catch (IOException e) {
            // A partly written file is not left in the cache.
            file.delete();
            // MalformedURLException is an IOException too, so a bad FROM_URI also deletes any file
            // at TO_PATH and reports ERROR.
            broadcastError(intent, String.valueOf(e));
        }
    }

    private void broadcastError(Intent request, String message) {
        Intent error = new Intent("net.talvivex.bellangel.adam.FileDownloader.broadcast.ERROR");
        error.putExtra("net.talvivex.bellangel.adam.extra.ERROR_MESSAGE", message);
        broadcast(error, request);
    }

    private void broadcast(Intent broadcast, Intent request) {
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The request's extras are added after the broadcast's own, so a key present in both takes
        // the request's value.
        broadcast.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
