package xyz.fenbetra;

import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.util.HashMap;

/**
 * Loads the track info of an audio file at a uri (on the web, or a file on the device) from the
 * file's own metadata.
 */
public class TrackInfoLoader extends InfoLoader<String> {

    public TrackInfoLoader(Callback callback) {
        super(callback);
    }

    /**
     * @param uri An http(s) or file uri, or a file path
     * @return The file's title, artist, album, year and length as the note, and its bitrate; or
     *         ListenerStats.empty() when the file has none or cannot be read
     */
    @Override
    protected ListenerStats load(String uri) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            String scheme = Uri.parse(uri).getScheme();
            if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
                retriever.setDataSource(uri, new HashMap<String, String>());
            } else if ("file".equalsIgnoreCase(scheme)) {
                retriever.setDataSource(Uri.parse(uri).getPath());
            } else {
                retriever.setDataSource(uri);
            }
        } catch (RuntimeException e) {
            release(retriever);
            return ListenerStats.empty();
        }
        return readMetadata(retriever);
    }
}
