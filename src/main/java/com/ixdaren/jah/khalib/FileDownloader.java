package com.ixdaren.jah.khalib;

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
import java.util.List;
import java.util.Locale;

/**
 * Downloads FROM_URI to TO_PATH on its worker thread. Every broadcast carries the extras of the
 * intent that started the download.
 */
public class FileDownloader extends IntentService {
    private static final String BROADCAST = "com.ixdaren.jah.khalib.FileDownloader.broadcast.";
    private static final String EXTRA = "com.ixdaren.jah.khalib.extra.";

    private volatile boolean destroyed;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        File file = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
        if (!intent.getBooleanExtra(EXTRA + "OVERWRITE", false) && file.exists()) {
            sendError(intent, "File already exists: " + file);
            return;
        }
        send(reply(intent, "DOWNLOADING"));

        HttpURLConnection connection = null;
        boolean cancelled = false;
        try {
            connection = (HttpURLConnection) new URL(intent.getStringExtra(EXTRA + "FROM_URI")).openConnection();
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                sendError(intent, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }
            String type = connection.getContentType();
            List<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (type != null && unacceptable != null
                    && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
                sendError(intent, "Unacceptable content type: " + type);
                return;
            }

            long total = connection.getContentLengthLong();
            file.getParentFile().mkdirs();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                long done = 0;
                long reported = 0;
                for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                    if (destroyed) {
                        cancelled = true;
                        break;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    // One progress report each 64 KiB, and one at the end.
                    if (done - reported >= 65536) {
                        sendProgress(intent, total, done);
                        reported = done;
                    }
                }
                if (!cancelled) {
                    sendProgress(intent, total, done);
                }
            }
        } catch (IOException e) {
            file.delete();
            sendError(intent, e.toString());
            return;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        if (cancelled) {
            file.delete();
            send(reply(intent, "CANCELLED"));
        } else {
            send(reply(intent, "DOWNLOADED"));
        }
    }

    private static Intent reply(Intent request, String name) {
        Intent i = new Intent(BROADCAST + name);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtras(request);
        return i;
    }

    private void sendProgress(Intent request, long total, long done) {
        Intent i = reply(request, "PROGRESS");
        i.putExtra(EXTRA + "TOTAL_BYTES", total);
        i.putExtra(EXTRA + "PROGRESS_BYTES", done);
        send(i);
    }

    private void sendError(Intent request, String message) {
        Intent i = reply(request, "ERROR");
        i.putExtra(EXTRA + "ERROR_MESSAGE", message);
        send(i);
    }

    private void send(Intent i) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }
}
