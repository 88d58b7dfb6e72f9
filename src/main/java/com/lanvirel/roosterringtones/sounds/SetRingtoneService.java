/*
 * Handles each request intent on the IntentService worker thread: it reads the sound type, track
 * and asset folder extras, derives a file name and MIME type from the track's uri, copies the
 * bytes into the type's public folder and registers the copy with the MediaStore before making it
 * the default. From Android Q on, the MediaStore row is inserted first and the bytes are written
 * through it. Earlier versions write the file directly and then register it by path. openSound
 * picks the byte source from the uri's form, and copy moves the bytes and closes the output.
 */
package com.lanvirel.roosterringtones.sounds;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track into the public Ringtones, Notifications or Alarms folder, enters it in the
 * MediaStore as that kind of sound and makes it the device's default of that kind. The outcome is
 * broadcast as RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent does nothing and broadcasts nothing.
        if (intent == null) {
            return;
        }
        // Read outside the try so the error broadcast can still report the type; it defaults to
        // ringtone.
        int type = intent.getIntExtra("com.lanvirel.roosterringtones.sounds.SetRingtoneService.RINGTONE_TYPE",
                RingtoneManager.TYPE_RINGTONE);
        try {
            AudioItem track = intent.getParcelableExtra("com.lanvirel.roosterringtones.sounds.SetRingtoneService.AUDIO_ITEM");
            // Throwing here sends a missing or uri-less track down the same ERROR path as a failed
            // copy.
            if ((track == null) || !track.hasUri()) {
                throw new IOException("No sound to set");
            }
            String folder = intent.getStringExtra("com.lanvirel.roosterringtones.sounds.SetRingtoneService.AUDIO_FOLDER");
            String directory;
            // Any type other than notification or alarm is stored in the Ringtones folder.
            switch (type) {
                case RingtoneManager.TYPE_NOTIFICATION:
                    directory = Environment.DIRECTORY_NOTIFICATIONS;
                    break;
                case RingtoneManager.TYPE_ALARM:
                    directory = Environment.DIRECTORY_ALARMS;
                    break;
                default:
                    directory = Environment.DIRECTORY_RINGTONES;
                    break;
            }
            String name = track.uri.substring(track.uri.lastIndexOf('/') + 1);
            int query = name.indexOf('?');
            if (query >= 0) {
                name = name.substring(0, query);
            }
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                    MimeTypeMap.getFileExtensionFromUrl(name).toLowerCase());
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE,
                    ((track.title != null) && (track.title.length() > 0)) ? track.title : name);
            values.put(MediaStore.MediaColumns.MIME_TYPE, (mimeType != null) ? mimeType : "audio/*");
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            ContentResolver resolver = getContentResolver();
            Uri ringtoneUri;
            // Opened before either branch so the finally below closes it on every outcome. If
            // opening fails, nothing is written.
            InputStream in = openSound(track, folder);
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // Scoped storage: the MediaStore makes the file in the public folder that
                    // RELATIVE_PATH names, and the bytes go in through the new row.
                    values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                    values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                    ringtoneUri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                    if (ringtoneUri == null) {
                        throw new IOException("MediaStore refused " + name);
                    }
                    // copy closes the MediaStore output stream itself, which completes the write
                    // to the new row.
                    copy(in, resolver.openOutputStream(ringtoneUri));
                } else {
                    File dir = Environment.getExternalStoragePublicDirectory(directory);
                    // mkdirs runs only when the folder is missing, and a false result is reported
                    // as an IOException.
                    if (!dir.isDirectory() && !dir.mkdirs()) {
                        throw new IOException("Cannot create " + dir);
                    }
                    File file = new File(dir, name);
                    // FileOutputStream replaces any earlier file of the same name in that folder.
                    copy(in, new FileOutputStream(file));
                    // Before Q, the DATA column is what links the new MediaStore row to the file
                    // just written.
                    values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                    ringtoneUri = resolver.insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
                    if (ringtoneUri == null) {
                        throw new IOException("MediaStore refused " + file);
                    }
                }
            } finally {
                in.close();
            }
            // Changing the system default needs the WRITE_SETTINGS permission. Without it, a
            // SecurityException lands in the catch below as an ERROR broadcast.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, ringtoneUri);

            Intent result = new Intent("com.lanvirel.roosterringtones.sounds.SetRingtoneService.RINGTONE_SET");
            result.addCategory(Intent.CATEGORY_DEFAULT);
            // setPackage restricts delivery of the result to this app's own receivers.
            result.setPackage(getPackageName());
            result.putExtra("com.lanvirel.roosterringtones.sounds.SetRingtoneService.RINGTONE_TYPE", type);
            result.putExtra("com.lanvirel.roosterringtones.sounds.SetRingtoneService.RINGTONE_URI", ringtoneUri.toString());
            sendBroadcast(result);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            Intent error = new Intent("com.lanvirel.roosterringtones.sounds.SetRingtoneService.ERROR");
            error.addCategory(Intent.CATEGORY_DEFAULT);
            error.setPackage(getPackageName());
            error.putExtra("com.lanvirel.roosterringtones.sounds.SetRingtoneService.RINGTONE_TYPE", type);
            // String.valueOf turns a null exception message into the text "null" rather than
            // leaving the extra absent.
            error.putExtra("com.lanvirel.roosterringtones.sounds.SetRingtoneService.ERROR_MESSAGE", String.valueOf(e.getMessage()));
            sendBroadcast(error);
        }
    }

    /**
     * Closes only the output stream; the caller owns and closes the input.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            out.close();
        }
    }

    /**
     * An asset opens at folder + "/" + uri, or the uri alone when the folder is null or empty. Any
     * other track is a local file or a web address.
     */
    private InputStream openSound(AudioItem track, String folder) throws IOException {
        if (track.isAsset()) {
            // For example, folder "sounds" and uri "rooster.mp3" open the asset
            // "sounds/rooster.mp3".
            return getAssets().open(((folder != null) && (folder.length() > 0)) ? folder + "/" + track.uri : track.uri);
        }
        if (track.uri.startsWith("file://")) {
            return new FileInputStream(Uri.parse(track.uri).getPath());
        }
        if (track.uri.startsWith("/")) {
            return new FileInputStream(track.uri);
        }
        // Anything else is treated as a URL. A malformed one throws MalformedURLException, an
        // IOException that becomes an ERROR broadcast.
        return new URL(track.uri).openStream();
    }
}
