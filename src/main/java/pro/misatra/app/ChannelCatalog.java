/*
 * Supplies the channel catalogue as JSON converted from an M3U playlist. open starts a background
 * download at most once per interval and immediately returns the last cached copy, or the bundled
 * asset when no cache can be read. The interval is five minutes, or 30 seconds after a failed
 * download. download converts the fetched playlist and replaces the cache atomically. The class
 * lock guards nextRefresh, the cache write and the cache read.
 */
package pro.misatra.app;

import android.content.Context;
import android.os.SystemClock;
import android.util.AtomicFile;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Serves the cached remote playlist, refreshed in the background, or else the bundled copy. */
public final class ChannelCatalog {
    private static final String SOURCE =
            System.getProperty("catalog", "https://playlist-host.example/catalog.m3u");
    private static final int LIMIT = 512 * 1024;
    private static final long REFRESH_INTERVAL = 5 * 60 * 1000;
    private static long nextRefresh;
    /**
     * Group 1 is the title after the first comma outside quotes, so commas inside attribute values
     * are skipped: '#EXTINF:-1 tvg-name="A, B",News' yields News.
     */
    private static final Pattern ENTRY = Pattern.compile("^#EXTINF:(?:[^\",]|\"[^\"]*\")*,(.*)$");

    private ChannelCatalog() {}

    public static InputStream open(Context context) throws IOException {
        AtomicFile cache = new AtomicFile(new File(context.getFilesDir(), "channel-catalog.json"));
        // Does not wait for the download, so the copy returned here may be the previous one.
        refresh(cache);
        try {
            // Reads under the same lock as the download's write: AtomicFile deletes a write in
            // progress when it is read meanwhile.
            synchronized (ChannelCatalog.class) { return new ByteArrayInputStream(cache.readFully()); }
        } catch (IOException ignored) {
            // Reached when readFully fails, for instance before the first download has written the
            // cache.
            try (InputStream asset = context.getAssets().open("misatra.m3u")) {
                return new ByteArrayInputStream(convert(read(asset)));
            } catch (JSONException error) {
                throw new IOException("Invalid bundled catalog", error);
            }
        }
    }

    private static synchronized void refresh(AtomicFile cache) {
        long now = SystemClock.elapsedRealtime();
        // nextRefresh starts at 0, so the first call starts a download. The deadline is advanced
        // before the thread starts, so later calls within the interval return here.
        if (now < nextRefresh) return;
        nextRefresh = now + REFRESH_INTERVAL;
        new Thread(() -> {
            try {
                download(cache);
            } catch (IOException | JSONException | RuntimeException ignored) {
                // The bundled catalog is always a valid local fallback.
                // Retry soon after a transient download failure.
                synchronized (ChannelCatalog.class) {
                    // A failure shortens the wait from five minutes to 30 seconds.
                    nextRefresh = SystemClock.elapsedRealtime() + 30_000;
                }
            }
        }, "Misatra catalog").start();
    }

    private static void download(AtomicFile cache) throws IOException, JSONException {
        HttpURLConnection connection =
                (HttpURLConnection) new URL(SOURCE).openConnection();
        try {
            connection.setConnectTimeout(7_000);
            connection.setReadTimeout(7_000);
            // With redirects off, a 3xx answer is not HTTP_OK and counts as a failure.
            connection.setInstanceFollowRedirects(false);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new IOException("Catalog unavailable");
            byte[] json;
            try (InputStream input = connection.getInputStream()) {
                // Converted before the lock is taken, so a bad playlist throws and leaves the
                // existing cache untouched.
                json = convert(read(input));
            }
            synchronized (ChannelCatalog.class) {
                FileOutputStream output = cache.startWrite();
                try {
                    output.write(json);
                    cache.finishWrite(output);
                } catch (IOException error) {
                    // Discards the partial file so the previous cache stays readable.
                    cache.failWrite(output);
                    throw error;
                }
            }
        } finally {
            connection.disconnect();
        }
    }

    private static String read(InputStream input) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        for (int read; (read = input.read(chunk)) != -1; ) {
            // Checked before writing, so the buffer never exceeds LIMIT: at 520000 bytes, another
            // full 8192-byte chunk gives 528192 and throws.
            if (buffer.size() + read > LIMIT) throw new IOException("Catalog too large");
            buffer.write(chunk, 0, read);
        }
        return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
    }

    static byte[] convert(String playlist) throws IOException, JSONException {
        if (!playlist.startsWith("#EXTM3U")) throw new IOException("Invalid playlist header");
        JSONArray channels = new JSONArray();
        String name = null, lang = "tr";
        for (String line : playlist.split("\\r?\\n")) {
            line = line.trim();
            Matcher entry = ENTRY.matcher(line);
            if (entry.matches()) {
                name = entry.group(1).trim();
                lang = line.contains("group-title=\"Deutsch\"") ? "de" : "tr";
            } else if (!line.isEmpty() && !line.startsWith("#") && name != null) {
                try {
                    URI stream = URI.create(line);
                    String scheme = stream.getScheme();
                    // An entry is kept only with a non-empty name, a host, no user info and an
                    // http or https scheme.
                    if (!name.isEmpty() && stream.getHost() != null && stream.getUserInfo() == null
                            && ("https".equalsIgnoreCase(scheme) || "http".equalsIgnoreCase(scheme)))
                        channels.put(new JSONObject().put("name", name).put("lang", lang).put("stream", line));
                } catch (IllegalArgumentException invalidStream) {
                    // Skip one malformed entry without discarding the whole catalog.
                }
                // Cleared for valid and rejected URLs alike, so each #EXTINF names at most one
                // stream.
                name = null;
            }
        }
        // An empty result is an error, so download keeps the old cache and the asset fallback
        // fails with IOException.
        if (channels.length() == 0) throw new IOException("Catalog is empty");
        return channels.toString().getBytes(StandardCharsets.UTF_8);
    }

}
