/*
 * Runs one download per intent on the service's worker thread: announces DOWNLOADING, opens an
 * HTTP connection with an optional Accept header, rejects non-2xx responses and listed MIME types,
 * streams the body to TO_PATH with a PROGRESS broadcast after each read, then sends DOWNLOADED.
 * Any IOException deletes the partial file and broadcasts ERROR with the exception's message.
 */
package com.lormerel.manalbadre;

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
import java.util.ArrayList;

/**
 * Downloads FROM_URI to TO_PATH in the background and tells {@link AudioCacheService} how it goes
 * through local broadcasts, each carrying the extras that the download was started with.
 */
public class FileDownloader extends IntentService {
    /**
     * Creates the service with its worker thread's name.
     */
    public FileDownloader() {
        super("FileDownloader");
    }

    private void broadcast(Intent started, Intent status) {
        status.addCategory(Intent.CATEGORY_DEFAULT);
        // The starting intent's extras are copied over the status intent's own, so a receiver can
        // tell which download a status belongs to; a key present in both ends with the starting
        // intent's value.
        status.putExtras(started);
        LocalBroadcastManager.getInstance(this).sendBroadcast(status);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        File file = new File(intent.getStringExtra("com.lormerel.manalbadre.extra.TO_PATH"));
        broadcast(intent, new Intent("com.lormerel.manalbadre.FileDownloader.broadcast.DOWNLOADING"));
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(intent.getStringExtra("com.lormerel.manalbadre.extra.FROM_URI")).openConnection();
            String accept = intent.getStringExtra("com.lormerel.manalbadre.extra.ACCEPT_HEADER");
            if (accept != null) connection.setRequestProperty("Accept", accept);
            int code = connection.getResponseCode();
            // A status outside 200–299, such as 404, is turned into an IOException so it takes the
            // ERROR path with a message like "HTTP 404 Not Found".
            if ((code < 200) || (code >= 300)) throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.lormerel.manalbadre.extra.UNACCEPTABLE_MIME_TYPES");
            // Only the media type is compared: "Audio/MPEG; charset=x" becomes "audio/mpeg", so
            // entries in the list must be lowercase to match.
            if ((type != null) && (unacceptable != null) && unacceptable.contains(type.split(";")[0].trim().toLowerCase()))
                throw new IOException("Unacceptable content type " + type);
            // This is -1 when the server sends no length, so TOTAL_BYTES can be -1 while
            // PROGRESS_BYTES grows.
            long total = connection.getContentLengthLong();
            long read = 0;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[16384];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                    read += n;
                    Intent progress = new Intent("com.lormerel.manalbadre.FileDownloader.broadcast.PROGRESS");
                    progress.putExtra("com.lormerel.manalbadre.extra.PROGRESS_BYTES", read);
                    progress.putExtra("com.lormerel.manalbadre.extra.TOTAL_BYTES", total);
                    broadcast(intent, progress);
                }
            } finally {
                in.close();
                out.close();
            }
            broadcast(intent, new Intent("com.lormerel.manalbadre.FileDownloader.broadcast.DOWNLOADED"));
        } catch (IOException e) {
            // Any partial file is removed, so a failed download leaves no file at TO_PATH.
            file.delete();
            Intent error = new Intent("com.lormerel.manalbadre.FileDownloader.broadcast.ERROR");
            // String.valueOf turns a null message into the text "null" rather than leaving the
            // extra out.
            error.putExtra("com.lormerel.manalbadre.extra.ERROR_MESSAGE", String.valueOf(e.getMessage()));
            broadcast(intent, error);
        } finally {
            // This runs on success and on failure alike, so the connection is always released.
            if (connection != null) connection.disconnect();
        }
    }
}
