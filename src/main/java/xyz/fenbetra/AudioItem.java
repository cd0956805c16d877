package xyz.fenbetra;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;
import java.util.Objects;

/**
 * One episode of a playlist: where its audio is, the text shown for it and what kind of source it
 * is. The fields are public and may be changed by whoever holds the item.
 */
public class AudioItem implements Parcelable {

    /**
     * Kind of source of an item.
     */
    public enum Type {
        /** An episode file on the podcast's host; it can be streamed or downloaded. */
        PODCAST,
        /** A live stream; it can only be streamed. */
        LIVE,
        /** A file inside the playlist's assets folder of the app. */
        ASSET,
        /** A file already on the device. */
        LOCAL;

        /**
         * @return true for a live stream
         */
        public boolean isLive() {
            return this == LIVE;
        }

        /**
         * Read a type from its text, which is the lowercase name as the track_types array holds
         * it. Case is ignored and surrounding blanks are dropped.
         *
         * @param text type name, may be null
         * @return the matching type, or PODCAST for null, empty or unknown text
         */
        public static Type parse(String text) {
            if (text != null) {
                String name = text.trim().toUpperCase(Locale.ROOT);
                for (Type type : values()) {
                    if (type.name().equals(name))
                        return type;
                }
            }
            return PODCAST;
        }
    }

    //  The one shared empty item, see empty().
    private static final AudioItem EMPTY = new AudioItem();

    public String uri = "";
    public String title = "";
    public String author = "";
    public String album = "";
    /** Publication date text of the episode, as the feed gives it (see DateParser.parse); may be null. */
    public String date;
    public String description = "";
    /** Length in seconds; 0 when unknown. */
    public int duration;
    public Type type = Type.PODCAST;

    /**
     * Constructor of an empty podcast item.
     */
    public AudioItem() {
    }

    /**
     * Constructor that reads an item written by writeToParcel.
     *
     * @param in Parcel
     */
    protected AudioItem(Parcel in) {
        uri = in.readString();
        title = in.readString();
        author = in.readString();
        album = in.readString();
        date = in.readString();
        description = in.readString();
        duration = in.readInt();
        String typeName = in.readString();
        type = typeName != null ? Type.valueOf(typeName) : null;
    }

    /**
     * The shared empty item, whose uri is "". It stands for "no item" where null is not wanted,
     * and is the same object on every call, so it must not be changed.
     *
     * @return the empty item
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    /**
     * @return true when the uri is a file name inside the playlist's assets folder
     */
    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /**
     * @return true when the audio is on the device: an asset or a local file
     */
    public boolean isLocal() {
        return type == Type.ASSET || type == Type.LOCAL;
    }

    /**
     * @return true for a podcast episode with an http or https uri, which the cache can fetch
     */
    public boolean isDownloadable() {
        if (type != Type.PODCAST || uri == null)
            return false;
        String lower = uri.toLowerCase(Locale.ROOT);
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    /**
     * @return true for a live stream, which is played from its uri only
     */
    public boolean isStreamable() {
        return type == Type.LIVE;
    }

    /**
     * The item itself knows only whether its audio is on the device; downloaded episodes are
     * known to the cache service instead.
     *
     * @return true when the audio is on the device already
     */
    public boolean isCached() {
        return isLocal();
    }

    /**
     * Downloads are run and tracked by the cache service, never by the item.
     *
     * @return false
     */
    public boolean isDownloading() {
        return false;
    }

    /**
     * Check whether both items play the same audio.
     *
     * @param other item, may be null
     * @return true when other is not null and has the same uri
     */
    public boolean isSame(AudioItem other) {
        return other != null && Objects.equals(uri, other.uri);
    }

    /**
     * Null-safe form of isSame.
     *
     * @param a item, may be null
     * @param b item, may be null
     * @return true when both are null, or both have the same uri
     */
    public static boolean areSame(AudioItem a, AudioItem b) {
        if (a == null)
            return b == null;
        return a.isSame(b);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof AudioItem))
            return false;
        AudioItem other = (AudioItem) o;
        return duration == other.duration
                && type == other.type
                && Objects.equals(uri, other.uri)
                && Objects.equals(title, other.title)
                && Objects.equals(author, other.author)
                && Objects.equals(album, other.album)
                && Objects.equals(date, other.date)
                && Objects.equals(description, other.description);
    }

    @Override
    public int hashCode() {
        return Objects.hash(uri, title, author, album, date, description, duration, type);
    }

    @Override
    public String toString() {
        return "AudioItem{" + type + " " + uri + " \"" + title + "\"}";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(author);
        dest.writeString(album);
        dest.writeString(date);
        dest.writeString(description);
        dest.writeInt(duration);
        dest.writeString(type != null ? type.name() : null);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
