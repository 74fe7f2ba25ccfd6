/*
 * Makes a playlist item the default sound of a RingtoneManager type: copies the asset or remote
 * file to the shared folder of that type (on API 29 and up through the media store's own uri),
 * registers it with the media store and sets it, then answers with the local broadcast
 * RINGTONE_SET or ERROR.
 */
package com.mivorio.dev137436.app374479;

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
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

public class SetRingtoneService extends IntentService
{
    /**
     * Prefixes the extra names and the reply actions, e.g. PREFIX + "RINGTONE_SET".
     */
    private static final String PREFIX = "com.mivorio.dev137436.app374479.SetRingtoneService.";

    public SetRingtoneService()
    {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // Falls back to ringtone when the extra is missing.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String result = "RINGTONE_SET";
        try
        {
            // Any type other than alarm and notification, ringtone included, uses the ringtones
            // folder.
            String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
            // The last path part of the url, e.g. sounds/bell.mp3 gives bell.mp3; before Q an
            // existing file of that name is overwritten.
            String name = new File(item.url).getName();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // Each flag is true only for its own type.
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            Uri uri = null;
            File file = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            {
                // Shared storage is the media store's own: the sound is registered, then written through its uri
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                // MIME type guessed from the url's extension; it is null when the extension is
                // unknown.
                values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(item.url)));
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
                // The row is inserted first because on Q and up the sound is written through the
                // uri this returns.
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            }
            else
            {
                file = new File(Environment.getExternalStoragePublicDirectory(directory), name);
                file.getParentFile().mkdirs();
                // Before Q the media store row points at the file through its path in DATA.
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            }
            // Assets open relative to the given folder, or at the item url itself when the folder
            // is null or empty: folder sounds and url bell.mp3 open sounds/bell.mp3. Other items
            // are downloaded from their url.
            try (InputStream in = item.isAsset() ? getAssets().open(folder == null || folder.isEmpty() ? item.url : folder + "/" + item.url)
                    : new URL(item.url).openStream(); OutputStream out = file != null ? new FileOutputStream(file) : getContentResolver().openOutputStream(uri))
            {
                // Both streams are closed by the try block before the file is registered, so the
                // media store sees the whole file.
                byte[] buffer = new byte[8192];
                for (int read; (read = in.read(buffer)) != -1; )
                    out.write(buffer, 0, read);
            }
            if (file != null)
            {
                // On older APIs the file is registered only after it is written; if the insert
                // returns null, the plain file uri becomes the default instead.
                uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
                if (uri == null)
                    uri = Uri.fromFile(file);
            }
            // This needs permission to write system settings; without it the call throws, and the
            // RuntimeException catch turns that into ERROR.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        }
        catch (IOException | RuntimeException e)
        {
            // Any IO or runtime failure, a failed download or a null item among them, ends in
            // ERROR; a file or row already written is left in place.
            result = "ERROR";
        }
        // A local broadcast, so only receivers in this app hear the result: PREFIX + RINGTONE_SET,
        // or PREFIX + ERROR.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(PREFIX + result).addCategory(Intent.CATEGORY_DEFAULT));
    }
}
