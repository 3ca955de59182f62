/*
 * onHandleIntent reads the extras, save chooses the target folder, opens the source and writes the
 * copy through insert and copy, and the media-store uri it returns becomes the default for the
 * chosen type. IntentService runs each request on its worker thread, one after another. Any
 * IOException from opening, inserting or copying sends ERROR instead of RINGTONE_SET.
 */
package com.Evnotro.Dj2020;

import android.app.IntentService;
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
import java.net.URL;

/**
 * Sets a track as the default ringtone, notification or alarm sound (RINGTONE_TYPE, a
 * RingtoneManager type): copies it (an asset of AUDIO_FOLDER, a file or a remote file) into the
 * public folder for that type, registers the copy with the media store and makes it the default.
 * Answers with the local broadcast RINGTONE_SET, or ERROR with its reason in ERROR_MESSAGE.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Every extra and action name is this prefix plus a suffix, so senders and receivers must
     * build the same strings.
     */
    private static final String PREFIX = "com.Evnotro.Dj2020.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        final AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        final String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A request without RINGTONE_TYPE sets the ringtone.
        final int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // Built as the success answer first and replaced only when an IOException is caught.
        Intent result = new Intent(PREFIX + "RINGTONE_SET");
        try {
            RingtoneManager.setActualDefaultRingtoneUri(this, type, save(item, folder, type));
        } catch (IOException e) {
            result = new Intent(PREFIX + "ERROR");
            result.putExtra("com.Evnotro.Dj2020.extra.ERROR_MESSAGE", e.toString());
        }
        // IntentFilter matching requires every category on the intent to be in the filter, so
        // receivers must list CATEGORY_DEFAULT.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /** Copies the track into the public folder of its type, entered in the media store as a sound of that type. */
    private Uri save(AudioItem item, String folder, int type) throws IOException {
        // Notification and alarm get their own folders; any other type value, ringtone included,
        // goes to the ringtones folder.
        final String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        // The file name is the part after the last '/': "tracks/intro.mp3" gives "intro.mp3"; with
        // no '/', lastIndexOf gives -1, so the whole uri is kept.
        final String name = item.uri.substring(item.uri.lastIndexOf('/') + 1);
        // Assets are looked up under folder when it is set ("audio" and "a.mp3" open
        // "audio/a.mp3"); a uri containing "://" is opened as a URL; anything else is a local file
        // path.
        final InputStream in = item.isAsset() ? getAssets().open(folder != null ? folder + "/" + item.uri : item.uri)
                : item.uri.contains("://") ? new URL(item.uri).openStream() : new FileInputStream(item.uri);
        // The input is opened before the try, so the finally always closes it on both branches;
        // copy closes only the output.
        try {
            final ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE,
                    MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name)));
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.Media.IS_MUSIC, false);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Scoped storage: the media store makes the file in the folder.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                // The row is inserted before writing, so the media store creates the file that
                // openOutputStream then fills.
                final Uri uri = insert(values);
                copy(in, getContentResolver().openOutputStream(uri));
                return uri;
            }
            // Older versions write straight into the public folder and only then insert a row
            // whose DATA points at the finished file.
            final File dir = Environment.getExternalStoragePublicDirectory(directory);
            dir.mkdirs();
            final File file = new File(dir, name);
            copy(in, new FileOutputStream(file));
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            return insert(values);
        } finally {
            in.close();
        }
    }

    private Uri insert(ContentValues values) throws IOException {
        final Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        // A refused insert becomes an IOException, so it ends in the same ERROR broadcast.
        if (uri == null)
            throw new IOException("The media store did not take " + values.getAsString(MediaStore.MediaColumns.TITLE));
        return uri;
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            // Reads in 8192-byte chunks until read returns -1; the output is closed even when a
            // read or write fails.
            final byte[] buffer = new byte[8192];
            for (int count; (count = in.read(buffer)) != -1; )
                out.write(buffer, 0, count);
        } finally {
            out.close();
        }
    }
}
