package xyz.fenbetra;

import android.os.Environment;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The audio cache's entries, keyed by episode uri. Each entry (a CacheItem) names the file the
 * episode is downloaded to, whether that file is kept, the entry's status and the listening
 * progress. The files live in one directory on the shared storage. The service changes entries on
 * the main thread while savers and the list's refresh task read them on others, so the entries sit
 * in a concurrent map.
 */
public class AudioCacheMap {

    /** Told the outcome when a cached file is deleted. */
    public interface DeleteListener {
        void onDeleteResult(String fromUri, String toPath, boolean success);
    }

    /** A shared map with no entries; nothing is ever stored in it. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /** Written first in a cache file, so a file of another format is refused. */
    private static final int FORMAT_VERSION = 1;

    /** The longest file name makeFileName returns. */
    private static final int MAX_NAME_LENGTH = 128;

    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public DeleteListener deleteListener;
    public CacheController.StatusListener statusListener;

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * The directory the episodes are downloaded to: the shared Podcasts directory, or "" when the
     * shared storage is not known.
     */
    public String getDirectory() {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PODCASTS);
        return dir != null ? dir.getPath() : "";
    }

    /**
     * The path of the file for a key. A known uri gives its entry's file; any other key is turned
     * into a file name by makeFileName, which leaves a file name it made unchanged, so a key may
     * also be an entry's file name. Returns "" when the directory is not known.
     */
    public String getFilePath(String key) {
        String directory = getDirectory();
        if (key == null || key.length() == 0 || directory.length() == 0)
            return "";
        CacheItem item = items.get(key);
        String name = (item != null && item.fileName.length() > 0) ? item.fileName : makeFileName(key);
        return new File(directory, name).getPath();
    }

    /** The entry for the uri, or the shared empty entry when there is none. */
    public CacheItem getItem(String fromUri) {
        CacheItem item = fromUri != null ? items.get(fromUri) : null;
        return item != null ? item : CacheItem.empty();
    }

    public boolean hasItem(String fromUri) {
        return fromUri != null && items.containsKey(fromUri);
    }

    /** Listening progress in milliseconds, or -1 when none is known. */
    public int getProgress(String fromUri) {
        return getItem(fromUri).progress;
    }

    public CacheItem.Status getStatus(String fromUri) {
        return getItem(fromUri).status;
    }

    /** True when the uri's file is downloaded and kept. */
    public boolean isDownloaded(String fromUri) {
        return getItem(fromUri).keep;
    }

    /**
     * A file name for the uri that stays the same for the same uri: host and path without the
     * scheme, every character other than letters, digits, '.', '-' and '_' made '_', and the
     * extension kept. A query, or a name that would be too long, adds a hash of the whole uri so
     * different uris keep different names.
     */
    public String makeFileName(String fromUri) {
        String rest = fromUri != null ? fromUri : "";
        int n = rest.indexOf("://");
        if (n >= 0)
            rest = rest.substring(n + 3);
        boolean hasQuery = false;
        n = rest.indexOf('?');
        int hash = rest.indexOf('#');
        if (n < 0 || (hash >= 0 && hash < n))
            n = hash;
        if (n >= 0) {
            hasQuery = true;
            rest = rest.substring(0, n);
        }
        String extension = "";
        int dot = rest.lastIndexOf('.');
        if (dot > rest.lastIndexOf('/') && rest.length() - dot <= 6) {
            extension = safeName(rest.substring(dot));
            rest = rest.substring(0, dot);
        }
        String name = safeName(rest);
        if (hasQuery || name.length() == 0 || name.length() + extension.length() > MAX_NAME_LENGTH) {
            String tag = "_" + Integer.toHexString(fromUri != null ? fromUri.hashCode() : 0);
            int keep = MAX_NAME_LENGTH - extension.length() - tag.length();
            if (name.length() > keep)
                name = name.substring(0, keep);
            name = name + tag;
        }
        return name + extension;
    }

    private static String safeName(String text) {
        StringBuilder name = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); ++i) {
            char c = text.charAt(i);
            boolean safe = (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                    || c == '.' || c == '-' || c == '_';
            name.append(safe ? c : '_');
        }
        return name.toString();
    }

    /** Copies in the entries of the other map that this one lacks; entries both have stay as they are. */
    public void merge(AudioCacheMap other) {
        if (other == null || other == this || this == EMPTY)
            return;
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet())
            items.putIfAbsent(entry.getKey(), copy(entry.getValue()));
    }

    /** Marks the uri's file kept or not; a kept entry without a file name gets the one made from the uri. */
    public void setDownloaded(String fromUri, boolean downloaded) {
        CacheItem item = entry(fromUri);
        if (item == null)
            return;
        item.keep = downloaded;
        if (downloaded && item.fileName.length() == 0)
            item.fileName = makeFileName(fromUri);
    }

    public void setFileName(String fromUri, String fileName) {
        CacheItem item = entry(fromUri);
        if (item != null)
            item.fileName = fileName != null ? fileName : "";
    }

    public void setProgress(String fromUri, int progress) {
        CacheItem item = entry(fromUri);
        if (item != null)
            item.progress = progress;
    }

    /** Sets the status, telling the status listener only when it really changes. */
    public void setStatus(String fromUri, CacheItem.Status status) {
        CacheItem item = entry(fromUri);
        if (item == null || status == null || item.status == status)
            return;
        item.status = status;
        CacheController.StatusListener listener = statusListener;
        if (listener != null)
            listener.onStatusChanged(fromUri, status);
    }

    public void setProgressAndStatus(String fromUri, int progress, CacheItem.Status status) {
        setProgress(fromUri, progress);
        setStatus(fromUri, status);
    }

    /** The entry for the uri, made when missing; null for an empty uri or the shared empty map. */
    private CacheItem entry(String fromUri) {
        if (fromUri == null || fromUri.length() == 0 || this == EMPTY)
            return null;
        CacheItem item = items.get(fromUri);
        if (item == null) {
            CacheItem fresh = new CacheItem();
            item = items.putIfAbsent(fromUri, fresh);
            if (item == null)
                item = fresh;
        }
        return item;
    }

    private static CacheItem copy(CacheItem from) {
        CacheItem item = new CacheItem();
        item.fileName = from.fileName;
        item.keep = from.keep;
        item.status = from.status;
        item.progress = from.progress;
        return item;
    }

    /**
     * Writes the entries: the format version, the count, then uri, file name, kept flag, status
     * name and progress of each.
     */
    public void write(DataOutput out) throws IOException {
        // A snapshot, so the count written matches the entries that follow.
        Map<String, CacheItem> snapshot = new LinkedHashMap<>(items);
        out.writeInt(FORMAT_VERSION);
        out.writeInt(snapshot.size());
        for (Map.Entry<String, CacheItem> entry : snapshot.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.fileName);
            out.writeBoolean(item.keep);
            out.writeUTF(item.status.name());
            out.writeInt(item.progress);
        }
    }

    /**
     * Reads entries written by write, adding them to this map without telling the listener. A
     * download still running when the file was written did not survive its process, so it is read
     * back as queued.
     */
    public void read(DataInput in) throws IOException {
        int version = in.readInt();
        if (version != FORMAT_VERSION)
            throw new IOException("Unknown audio cache format " + version);
        int count = in.readInt();
        for (int i = 0; i < count; ++i) {
            String uri = in.readUTF();
            CacheItem item = new CacheItem();
            item.fileName = in.readUTF();
            item.keep = in.readBoolean();
            String status = in.readUTF();
            item.progress = in.readInt();
            try {
                item.status = CacheItem.Status.valueOf(status);
            } catch (IllegalArgumentException exc) {
                item.status = CacheItem.Status.NONE;
            }
            if (item.status == CacheItem.Status.DOWNLOADING)
                item.status = CacheItem.Status.QUEUED;
            if (uri.length() > 0 && this != EMPTY)
                items.put(uri, item);
        }
    }
}
