package xyz.fenbetra;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Loads a live stream's listener statistics from its server's short status page, "/7.html" on
 * the stream's host and port. The page's text is one line of seven comma separated fields:
 * current listeners, stream status, peak listeners, most listeners allowed, unique listeners,
 * bitrate, and the song now playing (which becomes the note).
 */
public class HtmlInfoLoader extends InfoLoader<String> {

    private static final int TIMEOUT_MS = 10000;
    /** The page is one short line; more than this is not a status page. */
    private static final int MAX_PAGE_BYTES = 16384;

    public HtmlInfoLoader(Callback callback) {
        super(callback);
    }

    /**
     * @param streamUri The live stream's uri
     * @return The statistics, or ListenerStats.empty() when the page cannot be had or read
     */
    @Override
    protected ListenerStats load(String streamUri) {
        try {
            String page = fetch(new URL(new URL(streamUri), "/7.html"));
            return (page != null) ? parse(page) : ListenerStats.empty();
        } catch (IOException e) {
            return ListenerStats.empty();
        }
    }

    /**
     * The page's body, or null when the server does not answer it with 200 OK.
     */
    private String fetch(URL pageUrl) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) pageUrl.openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // Such servers send the audio stream itself to a client that is not a browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream in = connection.getInputStream();
            try {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int count;
                while (!isCancelled() && (count = in.read(buffer)) != -1) {
                    body.write(buffer, 0, count);
                    if (body.size() > MAX_PAGE_BYTES) {
                        return null;
                    }
                }
                return body.toString("UTF-8");
            } finally {
                in.close();
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Reads the seven fields out of the page's text; the song title may itself hold commas.
     */
    static ListenerStats parse(String page) {
        String text = Html.fromHtml(page).toString().trim();
        String[] fields = text.split(",", 7);
        if (fields.length < 6) {
            return ListenerStats.empty();
        }
        try {
            ListenerStats stats = new ListenerStats((fields.length == 7) ? fields[6].trim() : "");
            stats.currentListeners = Integer.parseInt(fields[0].trim());
            stats.status = Integer.parseInt(fields[1].trim());
            stats.peakListeners = Integer.parseInt(fields[2].trim());
            stats.maxListeners = Integer.parseInt(fields[3].trim());
            stats.uniqueListeners = Integer.parseInt(fields[4].trim());
            stats.bitrate = Integer.parseInt(fields[5].trim());
            return stats;
        } catch (NumberFormatException e) {
            return ListenerStats.empty();
        }
    }
}
