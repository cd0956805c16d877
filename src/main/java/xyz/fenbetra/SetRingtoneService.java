package xyz.fenbetra;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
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
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Makes a playlist item the phone's ringtone, notification sound or alarm sound. It copies the
 * item's audio into the public folder of that kind of sound (Ringtones, Notifications or Alarms)
 * as an entry of the media store, sets it as the default sound of its kind, and then broadcasts
 * (locally) RINGTONE_SET, or ERROR with a message in ERROR_MESSAGE.
 */
public class SetRingtoneService extends IntentService {

    /** The AudioItem to use. */
    public static final String AUDIO_ITEM = "xyz.fenbetra.SetRingtoneService.AUDIO_ITEM";
    /** The playlist's assets folder, for an asset item. */
    public static final String AUDIO_FOLDER = "xyz.fenbetra.SetRingtoneService.AUDIO_FOLDER";
    /** RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM. */
    public static final String RINGTONE_TYPE = "xyz.fenbetra.SetRingtoneService.RINGTONE_TYPE";

    public static final String RINGTONE_SET = "xyz.fenbetra.SetRingtoneService.RINGTONE_SET";
    public static final String ERROR = "xyz.fenbetra.SetRingtoneService.ERROR";
    public static final String ERROR_MESSAGE = "xyz.fenbetra.SetRingtoneService.ERROR_MESSAGE";

    private static final int TIMEOUT_MS = 15000;

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        String folder = intent.getStringExtra(AUDIO_FOLDER);
        int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        Intent result;
        try {
            if ((item == null) || (item.uri == null) || (item.uri.length() == 0)) {
                throw new IOException("No audio item given");
            }
            Uri sound = saveSound(item, folder, type);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
            result = new Intent(RINGTONE_SET);
            result.putExtra(RINGTONE_TYPE, type);
        } catch (IOException | RuntimeException e) {
            // RuntimeException covers a refused settings write (SecurityException) and an unknown
            // sound type.
            result = new Intent(ERROR);
            result.putExtra(ERROR_MESSAGE, (e.getMessage() != null) ? e.getMessage() : e.toString());
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Copies the item's audio into the public folder of the sound type, under the file name of its
     * uri, and adds it to the media store as a sound of that type. An earlier copy of the same
     * name is written over, and its media store entry updated.
     *
     * @return The media store uri of the sound
     */
    private Uri saveSound(AudioItem item, String folder, int type) throws IOException {
        String directory = soundDirectory(type);
        String name = fileName(item.uri);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, ((item.title != null) && (item.title.length() > 0)) ? item.title : name);
        String mimeType = MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name).toLowerCase());
        if (mimeType != null) {
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        }
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        ContentResolver resolver = getContentResolver();
        InputStream in = openAudio(item, folder);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // From Android 10 on, an app writes shared files through the media store: the
                // entry is made first, hidden (pending) until its bytes are written.
                String relativePath = directory + "/";
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath);
                values.put(MediaStore.MediaColumns.IS_PENDING, 1);
                Uri sound = store(resolver, values,
                        MediaStore.MediaColumns.RELATIVE_PATH + "=? AND " + MediaStore.MediaColumns.DISPLAY_NAME + "=?",
                        new String[] {relativePath, name});
                try {
                    OutputStream out = resolver.openOutputStream(sound, "wt");
                    if (out == null) {
                        throw new IOException("Cannot write " + sound);
                    }
                    copy(in, out);
                } catch (IOException e) {
                    // the half written entry is of no use
                    resolver.delete(sound, null, null);
                    throw e;
                }
                ContentValues done = new ContentValues();
                done.put(MediaStore.MediaColumns.IS_PENDING, 0);
                resolver.update(sound, done, null, null);
                return sound;
            }
            File directoryFile = Environment.getExternalStoragePublicDirectory(directory);
            if (!directoryFile.isDirectory() && !directoryFile.mkdirs()) {
                throw new IOException("Cannot create " + directoryFile);
            }
            File file = new File(directoryFile, name);
            try {
                copy(in, new FileOutputStream(file));
            } catch (IOException e) {
                file.delete();
                throw e;
            }
            String path = file.getAbsolutePath();
            values.put(MediaStore.MediaColumns.DATA, path);
            return store(resolver, values, MediaStore.MediaColumns.DATA + "=?", new String[] {path});
        } finally {
            in.close();
        }
    }

    /**
     * Updates the audio entry that the selection finds with the values, or inserts a new entry
     * when there is none.
     *
     * @return The entry's uri
     */
    private static Uri store(ContentResolver resolver, ContentValues values, String selection,
            String[] selectionArgs) throws IOException {
        Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        Uri sound = null;
        Cursor cursor = resolver.query(table, new String[] {MediaStore.MediaColumns._ID},
                selection, selectionArgs, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    sound = ContentUris.withAppendedId(table, cursor.getLong(0));
                }
            } finally {
                cursor.close();
            }
        }
        if (sound != null) {
            resolver.update(sound, values, null, null);
        } else {
            sound = resolver.insert(table, values);
        }
        if (sound == null) {
            throw new IOException("The media store did not take " + values.get(MediaStore.MediaColumns.TITLE));
        }
        return sound;
    }

    /**
     * Copies all of in to out, and closes out.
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
     * An asset is opened by its folder-prefixed path, a web uri over HTTP, a content uri through
     * the content resolver, and anything else as a file.
     */
    private InputStream openAudio(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            String path = ((folder != null) && (folder.length() > 0)) ? folder + "/" + item.uri : item.uri;
            return getAssets().open(path);
        }
        Uri uri = Uri.parse(item.uri);
        String scheme = uri.getScheme();
        if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
            HttpURLConnection connection = (HttpURLConnection) new URL(item.uri).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                connection.disconnect();
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + item.uri);
            }
            return connection.getInputStream();
        }
        if (ContentResolver.SCHEME_CONTENT.equalsIgnoreCase(scheme)) {
            InputStream in = getContentResolver().openInputStream(uri);
            if (in == null) {
                throw new IOException("Cannot open " + item.uri);
            }
            return in;
        }
        return new FileInputStream(ContentResolver.SCHEME_FILE.equalsIgnoreCase(scheme) ? uri.getPath() : item.uri);
    }

    private static String soundDirectory(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return Environment.DIRECTORY_RINGTONES;
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                throw new IllegalArgumentException("Invalid sound type: " + type);
        }
    }

    /**
     * The last part of the uri's path with characters a file name should not hold replaced, or
     * "sound" when nothing is left.
     */
    private static String fileName(String uri) {
        String name = Uri.parse(uri).getLastPathSegment();
        if (name == null) {
            name = "";
        }
        name = name.replaceAll("[^A-Za-z0-9._-]", "_");
        return (name.replace(".", "").length() > 0) ? name : "sound";
    }
}
