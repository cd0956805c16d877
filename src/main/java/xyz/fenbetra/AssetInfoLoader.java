package xyz.fenbetra;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Loads the track info of an audio file among the app's assets from the file's own metadata.
 */
public class AssetInfoLoader extends InfoLoader<AssetFileDescriptor> {

    public AssetInfoLoader(Callback callback) {
        super(callback);
    }

    /**
     * @param asset The open asset; it is closed here
     * @return The file's title, artist, album, year and length as the note, and its bitrate; or
     *         ListenerStats.empty() when the file has none or cannot be read
     */
    @Override
    protected ListenerStats load(AssetFileDescriptor asset) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
        } catch (RuntimeException e) {
            release(retriever);
            return ListenerStats.empty();
        } finally {
            try {
                asset.close();
            } catch (IOException e) {
                // the descriptor is given up either way
            }
        }
        return readMetadata(retriever);
    }
}
