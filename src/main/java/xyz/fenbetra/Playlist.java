package xyz.fenbetra;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of audio items with the current track, the play modes and the names that tie the
 * list to its screens. A list is made by a Builder (empty, from code), a PlaylistExpander (from the
 * episode arrays) or a PlaylistLoader (from the saved JSON file).
 */
public class Playlist {

    /**
     * Whether the list is filled by the user or by the app.
     */
    public enum ExpandMode {
        MANUAL,
        AUTOMATIC
    }

    /**
     * Order in which next() and previous() move through the items.
     */
    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    /**
     * What next() does after the last track, and after a track that ended by itself.
     */
    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    /**
     * Why the list moves on: MANUAL for the user's next button, AUTOMATIC when a track ended by
     * itself. Only AUTOMATIC repeats a single track.
     */
    public enum PlayAction {
        MANUAL,
        AUTOMATIC
    }

    /** Names the list; two lists with the same key are the same list (see matches). */
    public String key;
    /** Identifies the list in broadcasts and intents; it is the key. */
    public String id;
    public String title;
    /** Assets folder of the ASSET items; null or empty for the root of the assets. */
    public String folder;
    public String feedUrl;
    /** Class name of the screen that shows one item. */
    public String itemClassName;
    /** Class name of the screen that may adopt this list; it is the item class name. */
    public String activityName;
    /** A screen whose class name contains this text may adopt this list: the key up to its first '/'. */
    public String activityNameFragment;
    public ExpandMode expandMode = ExpandMode.MANUAL;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public List<AudioItem> items = new ArrayList<AudioItem>();
    /** State of the player for this list; it is not saved. */
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    /** Index of the current track, -1 for none. */
    public int trackIndex = -1;
    /** Position in the current track, in milliseconds. */
    public int trackPosition;

    //  Play order in shuffle mode, a permutation of the item indices; made when first needed.
    private List<Integer> shuffleOrder;

    /**
     * Constructor of an empty list.
     */
    private Playlist() {
    }

    /**
     * Constructor of the list that a loader read from its file. A loader that read nothing gives
     * an empty list.
     *
     * @param loader PlaylistLoader after read
     * @param context Context
     */
    public Playlist(PlaylistLoader loader, Context context) {
        Playlist data = loader != null ? loader.data : null;
        if (data != null) {
            key = data.key;
            id = data.id;
            title = data.title;
            folder = data.folder;
            feedUrl = data.feedUrl;
            itemClassName = data.itemClassName;
            activityName = data.activityName;
            activityNameFragment = data.activityNameFragment;
            expandMode = data.expandMode;
            shuffleMode = data.shuffleMode;
            repeatMode = data.repeatMode;
            items = new ArrayList<AudioItem>(data.items);
            trackIndex = isValidIndex(data.trackIndex) ? data.trackIndex : -1;
            trackPosition = trackIndex != -1 ? data.trackPosition : 0;
        }
    }

    /**
     * The screens of one podcast share the text before the '/' of its playlist keys, so that text
     * names the screens that may adopt the list.
     *
     * @param key playlist key, may be null
     * @return the key up to its first '/', the whole key if it has none, or null
     */
    private static String nameFragmentOf(String key) {
        if (key == null)
            return null;
        int slash = key.indexOf('/');
        return slash > 0 ? key.substring(0, slash) : key;
    }

    /**
     * One-time setup of the class before lists are compared. A Playlist shares no state between
     * instances, so there is nothing to prepare; callers may call it any number of times.
     */
    public static void initialize() {
    }

    /**
     * Check whether the list shown by the podcast screen is filled from the episode arrays, which
     * is so when the array of episode files has entries.
     *
     * @param context Context
     * @return true when the playlist manager should expand the list
     */
    public static boolean isExpandable(Context context) {
        try {
            String[] files = context.getResources().getStringArray(R.array.Podcast34408_track_files);
            return files != null && files.length > 0;
        } catch (Resources.NotFoundException e) {
            return false;
        }
    }

    /**
     * @return number of items
     */
    public int size() {
        return items != null ? items.size() : 0;
    }

    /**
     * @param index item index
     * @return the item, or null for an index outside the list
     */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /**
     * @param index item index
     * @return the item's uri, or null for an index outside the list
     */
    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /**
     * @param uri item uri
     * @return index of the first item with this uri, or -1
     */
    public int indexOf(String uri) {
        if (uri != null) {
            int count = size();
            for (int index = 0; index < count; index++) {
                AudioItem item = items.get(index);
                if (item != null && uri.equals(item.uri))
                    return index;
            }
        }
        return -1;
    }

    /**
     * @param index item index
     * @return true when the index names an item of the list
     */
    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    /**
     * @return index of the current track, -1 for none
     */
    public int getCurrentIndex() {
        return trackIndex;
    }

    /**
     * Make another item the current track. An index outside the list leaves no current track.
     * The position starts over when the track changes.
     *
     * @param index item index
     */
    public void setCurrentIndex(int index) {
        int newIndex = isValidIndex(index) ? index : -1;
        if (newIndex != trackIndex)
            trackPosition = 0;
        trackIndex = newIndex;
    }

    /**
     * @return the current track, or null when there is none
     */
    public AudioItem getCurrentItem() {
        return getItem(trackIndex);
    }

    /**
     * @param index item index
     * @return true when the item at index is the current track
     */
    public boolean isAt(int index) {
        return index == trackIndex && isValidIndex(index);
    }

    /**
     * Check whether another list object stands for the same list.
     *
     * @param other list, may be null
     * @return true when other has the same key
     */
    public boolean matches(Playlist other) {
        return other != null && key != null && key.equals(other.key);
    }

    /**
     * Move to the next track. After a track that ended by itself, ONE_TRACK stays on it. After the
     * last track, ALL_TRACKS starts over and OFF stops.
     *
     * @param action why the list moves on
     * @return true when there is a track to play, false when the list has ended (the current
     *         track is then left as it was)
     */
    public boolean next(PlayAction action) {
        int count = size();
        if (count == 0)
            return false;
        if (action == PlayAction.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(trackIndex)) {
            trackPosition = 0;
            return true;
        }
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            List<Integer> order = getShuffleOrder();
            int place = order.indexOf(trackIndex);
            if (place + 1 < count) {
                setCurrentIndex(order.get(place + 1));
                return true;
            }
            if (repeatMode != RepeatMode.ALL_TRACKS)
                return false;
            // Each round through the list gets a new order, which does not start with the track
            // just played.
            List<Integer> round = new ArrayList<Integer>(order);
            Collections.shuffle(round, new Random());
            if (count > 1 && round.get(0) == trackIndex)
                round.add(round.remove(0));
            shuffleOrder = round;
            setCurrentIndex(round.get(0));
            trackPosition = 0;
            return true;
        }
        if (trackIndex + 1 < count) {
            setCurrentIndex(trackIndex + 1);
            return true;
        }
        if (repeatMode != RepeatMode.ALL_TRACKS)
            return false;
        setCurrentIndex(0);
        trackPosition = 0;
        return true;
    }

    /**
     * Move to the previous track. Before the first track, ALL_TRACKS goes on to the last one and
     * the other modes stop.
     *
     * @return true when there is a track to play, false when there is no previous track (the
     *         current track is then left as it was)
     */
    public boolean previous() {
        int count = size();
        if (count == 0)
            return false;
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            List<Integer> order = getShuffleOrder();
            int place = order.indexOf(trackIndex);
            if (place > 0) {
                setCurrentIndex(order.get(place - 1));
                return true;
            }
            if (repeatMode != RepeatMode.ALL_TRACKS)
                return false;
            setCurrentIndex(order.get(count - 1));
            trackPosition = 0;
            return true;
        }
        if (trackIndex > 0 && trackIndex <= count) {
            setCurrentIndex(trackIndex - 1);
            return true;
        }
        if (repeatMode != RepeatMode.ALL_TRACKS)
            return false;
        setCurrentIndex(count - 1);
        trackPosition = 0;
        return true;
    }

    /**
     * The shuffle order, made again when the items changed in number. It starts with the current
     * track, so next() goes on to tracks not yet played.
     *
     * @return permutation of the item indices
     */
    private List<Integer> getShuffleOrder() {
        int count = size();
        if (shuffleOrder == null || shuffleOrder.size() != count) {
            List<Integer> order = new ArrayList<Integer>(count);
            for (int index = 0; index < count; index++) {
                if (index != trackIndex)
                    order.add(index);
            }
            Collections.shuffle(order, new Random());
            if (isValidIndex(trackIndex))
                order.add(0, trackIndex);
            shuffleOrder = order;
        }
        return shuffleOrder;
    }

    /**
     * Makes an empty list from code.
     */
    public static class Builder {
        public String key;
        public ExpandMode expandMode = ExpandMode.MANUAL;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String itemClassName;

        //  The screen that builds the list. An empty list needs nothing of the app, so it is only
        //  kept.
        private Context context;

        /**
         * Constructor.
         *
         * @param context the building screen
         */
        public Builder(Context context) {
            this.context = context;
        }

        /**
         * Keep another context for the build.
         *
         * @param context Context
         * @return this builder
         */
        public Builder withContext(Context context) {
            this.context = context;
            return this;
        }

        /**
         * @return a new empty list with this builder's key, modes and item class, and no current
         *         track; its id is the key
         */
        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.key = key;
            playlist.id = key;
            playlist.itemClassName = itemClassName;
            playlist.activityName = itemClassName;
            playlist.activityNameFragment = nameFragmentOf(key);
            if (expandMode != null)
                playlist.expandMode = expandMode;
            if (shuffleMode != null)
                playlist.shuffleMode = shuffleMode;
            if (repeatMode != null)
                playlist.repeatMode = repeatMode;
            return playlist;
        }
    }

    /**
     * Reads a list from, and writes it to, the app's private JSON file. The playerState is not
     * saved, since no player runs for a list just read.
     */
    public static class PlaylistLoader {

        /**
         * Progress of a read or write.
         */
        public enum LoaderState {
            PENDING,
            RUNNING,
            FINISHED,
            FAILED,
            CANCELLED
        }

        /** Set from other threads to cancel, so it is volatile. */
        public volatile LoaderState state = LoaderState.PENDING;
        /** Time the file read was last written, in milliseconds since the epoch. */
        public long lastWriteMillis;

        //  The list read, or the list to write.
        private Playlist data;

        /**
         * Constructor of a loader that reads.
         */
        public PlaylistLoader() {
        }

        /**
         * Constructor of a loader that writes the given list.
         *
         * @param playlist list to write
         */
        public PlaylistLoader(Playlist playlist) {
            data = playlist;
        }

        /**
         * @return true once the loader was cancelled
         */
        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        /**
         * Read a list from a private file of the app. Content that is not a saved list ends in
         * state FAILED without an exception; a good read ends in FINISHED. A cancel during the
         * read is kept.
         *
         * @param context Context
         * @param filename name of the private file
         * @throws java.io.FileNotFoundException when there is no such file
         * @throws IOException when the file can't be read
         */
        public void read(Context context, String filename) throws IOException {
            setStateUnlessCancelled(LoaderState.RUNNING);
            if (isCancelled())
                return;
            String text;
            try {
                FileInputStream in = context.openFileInput(filename);
                try {
                    lastWriteMillis = context.getFileStreamPath(filename).lastModified();
                    text = readText(in);
                } finally {
                    in.close();
                }
            } catch (IOException e) {
                setStateUnlessCancelled(LoaderState.FAILED);
                throw e;
            }
            if (isCancelled())
                return;
            try {
                data = fromJson(new JSONObject(text));
                setStateUnlessCancelled(LoaderState.FINISHED);
            } catch (JSONException | IllegalArgumentException e) {
                data = null;
                setStateUnlessCancelled(LoaderState.FAILED);
            }
        }

        /**
         * Write the list given to the constructor as JSON text in UTF-8.
         *
         * @param out stream of the file
         * @throws IOException when writing fails, or there is no list to write
         */
        public void write(DataOutputStream out) throws IOException {
            if (data == null)
                throw new IOException("no playlist to write");
            try {
                out.write(toJson(data).toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }

        /**
         * A cancel set from another thread wins over the state the read reached.
         */
        private void setStateUnlessCancelled(LoaderState newState) {
            if (state != LoaderState.CANCELLED)
                state = newState;
        }

        private static String readText(InputStream in) throws IOException {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1)
                bytes.write(buffer, 0, count);
            return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
        }

        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONObject json = new JSONObject();
            // A null value leaves the name out of the object.
            json.put("key", playlist.key);
            json.put("id", playlist.id);
            json.put("title", playlist.title);
            json.put("folder", playlist.folder);
            json.put("feedUrl", playlist.feedUrl);
            json.put("itemClassName", playlist.itemClassName);
            json.put("activityName", playlist.activityName);
            json.put("activityNameFragment", playlist.activityNameFragment);
            json.put("expandMode", playlist.expandMode != null ? playlist.expandMode.name() : null);
            json.put("shuffleMode", playlist.shuffleMode != null ? playlist.shuffleMode.name() : null);
            json.put("repeatMode", playlist.repeatMode != null ? playlist.repeatMode.name() : null);
            json.put("trackIndex", playlist.trackIndex);
            json.put("trackPosition", playlist.trackPosition);
            JSONArray array = new JSONArray();
            int count = playlist.size();
            for (int index = 0; index < count; index++) {
                AudioItem item = playlist.items.get(index);
                if (item == null)
                    continue;
                JSONObject itemJson = new JSONObject();
                itemJson.put("uri", item.uri);
                itemJson.put("title", item.title);
                itemJson.put("author", item.author);
                itemJson.put("album", item.album);
                itemJson.put("date", item.date);
                itemJson.put("description", item.description);
                itemJson.put("duration", item.duration);
                itemJson.put("type", item.type != null ? item.type.name() : null);
                array.put(itemJson);
            }
            json.put("items", array);
            return json;
        }

        /**
         * @throws JSONException when the key or the items are missing or of the wrong kind
         * @throws IllegalArgumentException when a mode or type is not one of its names
         */
        private static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist playlist = new Playlist();
            playlist.key = json.getString("key");
            playlist.id = optString(json, "id");
            playlist.title = optString(json, "title");
            playlist.folder = optString(json, "folder");
            playlist.feedUrl = optString(json, "feedUrl");
            playlist.itemClassName = optString(json, "itemClassName");
            playlist.activityName = optString(json, "activityName");
            playlist.activityNameFragment = optString(json, "activityNameFragment");
            if (!json.isNull("expandMode"))
                playlist.expandMode = ExpandMode.valueOf(json.getString("expandMode"));
            if (!json.isNull("shuffleMode"))
                playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            if (!json.isNull("repeatMode"))
                playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            playlist.trackIndex = json.optInt("trackIndex", -1);
            playlist.trackPosition = json.optInt("trackPosition", 0);
            JSONArray array = json.getJSONArray("items");
            for (int index = 0; index < array.length(); index++) {
                JSONObject itemJson = array.getJSONObject(index);
                AudioItem item = new AudioItem();
                item.uri = itemJson.getString("uri");
                item.title = optString(itemJson, "title");
                item.author = optString(itemJson, "author");
                item.album = optString(itemJson, "album");
                item.date = optString(itemJson, "date");
                item.description = optString(itemJson, "description");
                item.duration = itemJson.optInt("duration", 0);
                if (!itemJson.isNull("type"))
                    item.type = AudioItem.Type.valueOf(itemJson.getString("type"));
                playlist.items.add(item);
            }
            return playlist;
        }

        /**
         * @return the string under name, or null when there is none
         */
        private static String optString(JSONObject json, String name) throws JSONException {
            return json.isNull(name) ? null : json.getString(name);
        }
    }

    /**
     * Makes a list from a base list's items and the episode arrays.
     */
    public static class PlaylistExpander {

        /**
         * Progress of an expansion.
         */
        public enum ExpanderState {
            PENDING,
            RUNNING,
            FINISHED,
            CANCELLED
        }

        /** Copied into the new list by build. */
        public int trackIndex = -1;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public int trackPosition;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        /** Set from other threads to cancel, so it is volatile. */
        public volatile ExpanderState state = ExpanderState.PENDING;

        private final String id;
        private final List<AudioItem> items;

        /**
         * Constructor.
         *
         * @param id id, and so key, of the new list
         * @param items the base list's items, which come first in the new list; the base list
         *              itself is not changed
         */
        public PlaylistExpander(String id, List<AudioItem> items) {
            this.id = id;
            this.items = items != null ? new ArrayList<AudioItem>(items) : new ArrayList<AudioItem>();
        }

        /**
         * Stop the expansion; build then gives null.
         */
        public synchronized void cancel() {
            state = ExpanderState.CANCELLED;
        }

        /**
         * @return true once the expansion was cancelled
         */
        public boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }

        /**
         * Append one podcast item per entry of files. The other arrays give the item's title,
         * description and type at the same index; an array that is shorter or null gives "" (type
         * PODCAST). A blank file entry, or a uri the list already has, adds nothing.
         *
         * @param files uris of the episodes
         * @param titles titles
         * @param descriptions descriptions
         * @param types type names as AudioItem.Type.parse reads them
         * @return this expander
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            synchronized (this) {
                if (isCancelled())
                    return this;
                state = ExpanderState.RUNNING;
            }
            int count = files != null ? files.length : 0;
            for (int index = 0; index < count && !isCancelled(); index++) {
                String uri = files[index] != null ? files[index].trim() : "";
                if (uri.length() == 0 || containsUri(uri))
                    continue;
                AudioItem item = new AudioItem();
                item.uri = uri;
                item.title = entry(titles, index);
                item.description = entry(descriptions, index);
                item.type = AudioItem.Type.parse(entry(types, index));
                items.add(item);
            }
            return this;
        }

        /**
         * @return the new list, or null when the expansion was cancelled
         */
        public Playlist build() {
            synchronized (this) {
                if (isCancelled())
                    return null;
                state = ExpanderState.FINISHED;
            }
            Playlist playlist = new Playlist();
            playlist.key = id;
            playlist.id = id;
            playlist.activityNameFragment = nameFragmentOf(id);
            playlist.items = new ArrayList<AudioItem>(items);
            if (repeatMode != null)
                playlist.repeatMode = repeatMode;
            if (shuffleMode != null)
                playlist.shuffleMode = shuffleMode;
            if (playlist.isValidIndex(trackIndex)) {
                playlist.trackIndex = trackIndex;
                playlist.trackPosition = trackPosition;
            }
            return playlist;
        }

        private boolean containsUri(String uri) {
            for (AudioItem item : items) {
                if (item != null && uri.equals(item.uri))
                    return true;
            }
            return false;
        }

        private static String entry(String[] array, int index) {
            return array != null && index < array.length && array[index] != null ? array[index] : "";
        }
    }
}
