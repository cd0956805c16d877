package xyz.fenbetra;

/**
 * What the track info dialog shows about a track besides its title: a live stream server's
 * listener counts, bitrate and status, and a note (such as the song now playing, or a file's own
 * title and length).
 */
public class ListenerStats {

    private static final ListenerStats EMPTY = new ListenerStats("");

    /** 1 when the stream's source is on the air, 0 otherwise. */
    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    /** In kbit/s. */
    public int bitrate;

    private final String note;

    /**
     * @param note Text shown under the title; null is taken as none
     */
    public ListenerStats(String note) {
        this.note = (note != null) ? note : "";
    }

    /**
     * The note, or "" when there is none.
     */
    public String getNote() {
        return note;
    }

    /**
     * The one shared instance that stands for "nothing known"; the dialog then shows the title
     * alone. Never change its fields.
     */
    public static ListenerStats empty() {
        return EMPTY;
    }
}
