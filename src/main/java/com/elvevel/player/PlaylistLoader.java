/*
 * Downloads an M3U playlist over HTTP or HTTPS and turns it into a JSON array of channels with
 * name, group, url and logo. load follows at most five redirects by hand, refuses user-info URLs
 * and HTTPS-to-HTTP hops, and unwraps gzip when the response declares it. parse then reads one
 * bounded line at a time. It stops with a partial result marked limited when a size, time or count
 * cap is hit, or when a read fails after at least one channel. An HLS playlist is returned as a
 * single channel pointing at the playlist itself. The preview callback fires once, with a copy of
 * the first 120 channels.
 */
package com.elvevel.player;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Bounds every resource consumed while reading an untrusted playlist. The first 120 channels are
 * handed to the preview callback before the rest of the list has been read.
 */
final class PlaylistLoader {
    /**
     * At most this many channels are kept. The next valid URL after the cap ends parsing with
     * limited set.
     */
    private static final int LIMIT = 400_000;
    /**
     * This counts characters read, including one per stripped newline, not bytes.
     */
    private static final int MAX_CHARS = 192 * 1024 * 1024;
    private static final Pattern GROUP = Pattern.compile("group-title=\"([^\"]*)\"");
    private static final Pattern LOGO = Pattern.compile("tvg-logo=\"([^\"]*)\"");

    static Result load(String source, Preview preview) throws Exception {
        URL url = new URL(source);
        long started = System.nanoTime();
        // The loop allows the first request plus five redirects. A redirect received on the sixth
        // response throws.
        for (int redirect = 0; redirect <= 5; redirect++) {
            if (!isHttp(url) || url.getUserInfo() != null) throw new PlaylistError("Yayın bağlantısı geçersiz.");
            HttpURLConnection http = (HttpURLConnection) url.openConnection();
            // Redirects are handled manually so that every hop is rechecked for scheme, host and
            // user info at the top of the loop.
            http.setInstanceFollowRedirects(false);
            http.setConnectTimeout(10_000);
            http.setReadTimeout(12_000);
            http.setRequestProperty("Accept-Encoding", "gzip");
            http.setRequestProperty("User-Agent", "ElvevelPlayer/0.8");
            try {
                int status = http.getResponseCode();
                if (status == 301 || status == 302 || status == 303 || status == 307 || status == 308) {
                    String location = http.getHeaderField("Location");
                    if (location == null || redirect == 5) throw new PlaylistError("Sağlayıcı yönlendirmesi tamamlanamadı.");
                    // A relative Location is resolved against the current URL.
                    URL next = new URL(url, location);
                    // Only a downgrade from HTTPS is refused; an HTTP to HTTPS hop is allowed.
                    if ("https".equals(url.getProtocol()) && !"https".equals(next.getProtocol())) {
                        throw new PlaylistError("Sağlayıcı HTTPS bağlantısını HTTP’ye yönlendiriyor.");
                    }
                    url = next;
                    continue;
                }
                if (status == 401 || status == 403) {
                    throw new PlaylistError("Sağlayıcı erişimi reddetti (HTTP " + status + "). Abonelik bilgilerini kontrol et.");
                }
                if (status < 200 || status >= 300) throw new PlaylistError("Sağlayıcı HTTP " + status + " yanıtı verdi.");

                // gzip is unwrapped only when Content-Encoding says so, and the text is always
                // decoded as UTF-8.
                try (InputStream raw = http.getInputStream();
                     BufferedReader reader = new BufferedReader(new InputStreamReader(
                             "gzip".equalsIgnoreCase(http.getHeaderField("Content-Encoding"))
                                     ? new GZIPInputStream(raw) : raw, StandardCharsets.UTF_8), 32 * 1024)) {
                    return parse(reader, url, started, preview);
                }
            } catch (SocketTimeoutException e) {
                throw new PlaylistError("Yayın sağlayıcısı zamanında yanıt vermedi. Tekrar dene.", e);
            } finally {
                http.disconnect();
            }
        }
        throw new PlaylistError("Sağlayıcı yönlendirmesi tamamlanamadı.");
    }

    private static Result parse(BufferedReader reader, URL playlist, long started, Preview preview) throws Exception {
        JSONArray channels = new JSONArray();
        String name = "", group = "", logo = "", line;
        int chars = 0;
        boolean info = false;
        boolean previewed = false;
        try {
            while ((line = readBoundedLine(reader)) != null) {
                // The cap sums lengths as int, and 192 Mi stays well below the int range.
                chars += line.length() + 1;
                // 180 seconds is measured from the start of load, so connecting and redirects use
                // up the same budget.
                if (chars > MAX_CHARS || System.nanoTime() - started > 180_000_000_000L) {
                    if (channels.length() > 0) return new Result(channels, true);
                    throw new PlaylistError("Liste zamanında veya izin verilen boyutta okunamadı.");
                }
                line = line.trim();
                // A byte-order mark on the first line would otherwise hide the tags that follow.
                if (line.startsWith("\uFEFF")) line = line.substring(1).trim();
                if (line.startsWith("#EXT-X-STREAM-INF:") || line.startsWith("#EXT-X-TARGETDURATION:")) {
                    // These tags mean the URL is itself an HLS stream. It becomes one channel
                    // named HLS, and any channels already collected are dropped.
                    return new Result(new JSONArray().put(channel("HLS", "", playlist)), false);
                }
                if (line.startsWith("#EXTINF:")) {
                    Matcher m = GROUP.matcher(line);
                    group = m.find() ? m.group(1) : "";
                    m = LOGO.matcher(line);
                    logo = m.find() ? m.group(1) : "";
                    // The name follows the first comma outside quotes. For example, #EXTINF:-1
                    // group-title="News, EN",Alpha gives Alpha and not EN",Alpha.
                    int comma = -1;
                    boolean quoted = false;
                    for (int i = 0; i < line.length(); i++) {
                        char c = line.charAt(i);
                        if (c == '"') quoted = !quoted;
                        if (!quoted && c == ',') { comma = i; break; }
                    }
                    name = comma < 0 ? "" : line.substring(comma + 1).trim();
                    info = true;
                } else if (line.startsWith("http://") || line.startsWith("https://") ||
                        (info && !line.isEmpty() && !line.startsWith("#") && !line.startsWith("<"))) {
                    try {
                        // Relative entries resolve against the final URL after redirects.
                        URL stream = new URL(playlist, line);
                        if (isHttp(stream) && stream.getUserInfo() == null) {
                            if (channels.length() >= LIMIT) return new Result(channels, true);
                            // An unnamed entry becomes the fixed prefix plus its position. For
                            // example, the third channel is numbered 3.
                            if (name.isEmpty()) name = "Kanal " + (channels.length() + 1);
                            JSONObject channel = channel(name, group, stream);
                            // A logo longer than 4096 characters is stored as empty.
                            channels.put(channel.put("logo", logo.length() > 4096 ? "" : logo));
                        }
                    } catch (MalformedURLException ignored) {
                    }
                    // The preview gets a separate array, so channels added later do not change
                    // what the callback received.
                    if (!previewed && channels.length() == 120) {
                        JSONArray firstPage = new JSONArray();
                        for (int i = 0; i < channels.length(); i++) firstPage.put(channels.get(i));
                        preview.available(firstPage);
                        previewed = true;
                    }
                    // Pending attributes are cleared after every URL line, even a rejected one, so
                    // they never carry over to the next entry.
                    name = "";
                    group = "";
                    logo = "";
                    info = false;
                }
            }
        } catch (IOException e) {
            // This also catches PlaylistError from an overlong line and gzip failures. Any of
            // these become a partial result once a channel exists.
            if (channels.length() <= 0) throw e;
            return new Result(channels, true);
        }
        if (channels.length() == 0) throw new PlaylistError("Sağlayıcı oynatılabilir bir M3U listesi döndürmedi.");
        return new Result(channels, false);
    }

    /**
     * Characters are read one at a time so no line is buffered past 64 Ki. A trailing carriage
     * return stays in the line for trim to remove.
     */
    private static String readBoundedLine(BufferedReader reader) throws IOException {
        StringBuilder line = new StringBuilder(128);
        int value;
        while ((value = reader.read()) != -1 && value != '\n') {
            if (line.length() >= 64 * 1024) throw new PlaylistError("M3U satırı çok uzun.");
            line.append((char) value);
        }
        // null means end of stream with nothing pending, so a last line without a newline is still
        // returned.
        return value == -1 && line.length() == 0 ? null : line.toString();
    }

    private static boolean isHttp(URL url) {
        return ("http".equals(url.getProtocol()) || "https".equals(url.getProtocol())) && !url.getHost().isEmpty();
    }

    private static JSONObject channel(String name, String group, URL url) throws Exception {
        // The name is cut to 180 characters and the group to 120.
        return new JSONObject()
                .put("name", name.substring(0, Math.min(180, name.length())))
                .put("group", group.substring(0, Math.min(120, group.length())))
                .put("url", url.toExternalForm());
    }

    interface Preview { void available(JSONArray channels); }

    static final class Result {
        final JSONArray channels;
        final boolean limited;
        Result(JSONArray channels, boolean limited) { this.channels = channels; this.limited = limited; }
    }

    /**
     * Being an IOException lets it pass through the same throws clauses and the catch in parse as
     * network errors.
     */
    static final class PlaylistError extends IOException {
        private static final long serialVersionUID = 1L;
        PlaylistError(String message) { super(message); }
        PlaylistError(String message, Throwable cause) { super(message, cause); }
    }

    private PlaylistLoader() {}
}
