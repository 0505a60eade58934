/*
 * Makes a track the device's ringtone, notification or alarm sound, one intent at a time on the
 * IntentService's worker thread. onHandleIntent reads the item, asset folder and sound type
 * extras. copy writes the track's bytes, taken from the app's assets or over HTTP, into the public
 * external directory for that type. onHandleIntent then inserts a MediaStore row for the file and
 * sets the returned uri as the type's default. Success and every caught failure end in exactly one
 * local broadcast.
 */
package com.mivorio.dev661033.app724090;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

/**
 * Copies a track to external storage, adds it to the MediaStore and makes it the default sound of
 * the given RingtoneManager type; answers RINGTONE_SET, or ERROR with a message.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.mivorio.dev661033.app724090.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // Without the extra the track becomes the ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Intent answer;
        try {
            // Asset, network and file failures surface here as IOException and skip the MediaStore
            // steps below.
            File file = copy(item, folder, type);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // Exactly one of the three flags is true for the three known types; any other type
            // sets all three false, and copy still puts that file in the ringtones folder.
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            // getContentUriForPath chooses the internal or the external audio table by where the
            // file's path lies.
            Uri sound = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
            // The item goes back in the answer so a receiver can tell which track was set.
            answer = new Intent(PREFIX + "RINGTONE_SET").putExtra(PREFIX + "AUDIO_ITEM", item);
        } catch (IOException | RuntimeException e) {
            // The message uses the app-wide ERROR_MESSAGE key rather than PREFIX, and it is null
            // when the exception carries none; a missing AUDIO_ITEM also lands here, as a
            // NullPointerException.
            answer = new Intent(PREFIX + "ERROR").putExtra("com.mivorio.dev661033.app724090.extra.ERROR_MESSAGE", e.getMessage());
        }
        // A LocalBroadcastManager receiver only matches if its filter lists every category of the
        // intent, so receivers must include CATEGORY_DEFAULT.
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer.addCategory(Intent.CATEGORY_DEFAULT));
    }

    /** The track's copy in the public folder of its sound type. */
    private File copy(AudioItem item, String folder, int type) throws IOException {
        // ALARM and NOTIFICATION have their own folders; every other type falls through to the
        // ringtones folder.
        String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
        // The name is the url's last path segment, so a url ending in tones/bell.mp3 gives
        // bell.mp3, and a later track with the same name overwrites this copy.
        File target = new File(Environment.getExternalStoragePublicDirectory(directory), Uri.parse(item.url).getLastPathSegment());
        // The folder must exist before FileOutputStream can create the file in it.
        target.getParentFile().mkdirs();
        HttpURLConnection connection = null;
        InputStream in;
        // For an asset, a non-empty folder is joined in front of the url, so folder tones and url
        // bell.mp3 open tones/bell.mp3.
        if (item.isAsset()) {
            in = getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url);
        } else {
            // The connection is kept so the finally block can disconnect it once copying ends.
            connection = HttpFetcher.openConnection(item.url, "audio/*", null, 30000, 60000);
            in = connection.getInputStream();
        }
        // Both streams are closed even when a read, a write or opening the output fails.
        try (InputStream source = in; OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = source.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
        } finally {
            // connection stays null on the asset branch, which has nothing to disconnect.
            if (connection != null) {
                connection.disconnect();
            }
        }
        return target;
    }
}
