package com.lanvirel.roosterringtones.sounds;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads one file per intent, one at a time on the IntentService worker thread, into a temporary
 * file beside TO_PATH that is renamed to TO_PATH once complete. Progress and the result go out as
 * DOWNLOADING, DOWNLOADED, CANCELLED or ERROR broadcasts to receivers in this app.
 */
public class FileDownloader extends IntentService {

    private static final String ACTION_CANCEL = "com.lanvirel.roosterringtones.sounds.FileDownloader.action.CANCEL";

    /**
     * The uri being downloaded, and whether a CANCEL for it arrived. Written on the main thread
     * and read on the worker thread, hence volatile.
     */
    private volatile String currentUri;
    private volatile boolean cancelled;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // CANCEL is acted on here because onStartCommand runs on the main thread and so is not
        // queued behind the running download. onHandleIntent ignores it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String fromUri = intent.getStringExtra("com.lanvirel.roosterringtones.sounds.extra.FROM_URI");
            if (fromUri != null && fromUri.equals(currentUri)) {
                cancelled = true;
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        final String fromUri = intent.getStringExtra("com.lanvirel.roosterringtones.sounds.extra.FROM_URI");
        final String toPath = intent.getStringExtra("com.lanvirel.roosterringtones.sounds.extra.TO_PATH");
        final String accept = intent.getStringExtra("com.lanvirel.roosterringtones.sounds.extra.ACCEPT_HEADER");
        final boolean autoplay = intent.getBooleanExtra("com.lanvirel.roosterringtones.sounds.extra.AUTOPLAY", false);
        final boolean overwrite = intent.getBooleanExtra("com.lanvirel.roosterringtones.sounds.extra.OVERWRITE", false);
        final ArrayList<String> unacceptable =
                intent.getStringArrayListExtra("com.lanvirel.roosterringtones.sounds.extra.UNACCEPTABLE_MIME_TYPES");
        if (fromUri == null || fromUri.length() == 0 || toPath == null || toPath.length() == 0) {
            broadcast("com.lanvirel.roosterringtones.sounds.FileDownloader.broadcast.ERROR", fromUri, toPath, autoplay,
                    "Nothing to download");
            return;
        }
        final File target = new File(toPath);
        if (target.exists() && !overwrite) {
            broadcast("com.lanvirel.roosterringtones.sounds.FileDownloader.broadcast.DOWNLOADED", fromUri, toPath, autoplay, null);
            return;
        }

        currentUri = fromUri;
        cancelled = false;
        final File temp = new File(toPath + ".part");
        HttpURLConnection connection = null;
        try {
            broadcast("com.lanvirel.roosterringtones.sounds.FileDownloader.broadcast.DOWNLOADING", fromUri, toPath, autoplay, null);
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            if (accept != null && accept.length() > 0) {
                connection.setRequestProperty("Accept", accept);
            }
            final int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                broadcast("com.lanvirel.roosterringtones.sounds.FileDownloader.broadcast.ERROR", fromUri, toPath, autoplay,
                        "HTTP " + code + " for " + fromUri);
                return;
            }
            String type = connection.getContentType();
            if (type != null && unacceptable != null) {
                type = type.split(";")[0].trim();
                for (String mimeType : unacceptable) {
                    if (type.equalsIgnoreCase(mimeType)) {
                        broadcast("com.lanvirel.roosterringtones.sounds.FileDownloader.broadcast.ERROR", fromUri, toPath, autoplay,
                                "Unacceptable content type " + type + " for " + fromUri);
                        return;
                    }
                }
            }
            File parent = target.getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(temp);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while (!cancelled && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
                in.close();
            }
            if (cancelled) {
                temp.delete();
                broadcast("com.lanvirel.roosterringtones.sounds.FileDownloader.broadcast.CANCELLED", fromUri, toPath, autoplay, null);
            } else if ((target.delete() || !target.exists()) && temp.renameTo(target)) {
                broadcast("com.lanvirel.roosterringtones.sounds.FileDownloader.broadcast.DOWNLOADED", fromUri, toPath, autoplay, null);
            } else {
                temp.delete();
                broadcast("com.lanvirel.roosterringtones.sounds.FileDownloader.broadcast.ERROR", fromUri, toPath, autoplay,
                        "Unable to write " + toPath);
            }
        } catch (IOException | RuntimeException e) {
            temp.delete();
            broadcast("com.lanvirel.roosterringtones.sounds.FileDownloader.broadcast.ERROR", fromUri, toPath, autoplay, e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            currentUri = null;
        }
    }

    private void broadcast(String action, String fromUri, String toPath, boolean autoplay, String error) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setPackage(getPackageName());
        intent.putExtra("com.lanvirel.roosterringtones.sounds.extra.FROM_URI", fromUri);
        intent.putExtra("com.lanvirel.roosterringtones.sounds.extra.TO_PATH", toPath);
        intent.putExtra("com.lanvirel.roosterringtones.sounds.extra.AUTOPLAY", autoplay);
        if (error != null) {
            intent.putExtra("com.lanvirel.roosterringtones.sounds.extra.ERROR_MESSAGE", error);
        }
        sendBroadcast(intent);
    }
}
