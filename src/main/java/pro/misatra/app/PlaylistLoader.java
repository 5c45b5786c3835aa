/*
 * Fetches an M3U/M3U8 playlist over HTTP or HTTPS and turns it into a JSON array of channels, each
 * with a name, group, url and logo. load handles each hop and maps status codes and timeouts to
 * PlaylistError. It then hands a UTF-8 reader, gzip-decoded when the server says so, to parse.
 * parse reads through readBoundedLine and stops early with a limited Result when size, channel
 * count or a 180-second budget runs out. It calls Preview once the 120th channel is added, and
 * returns an HLS playlist as a single channel pointing at the final source URL.
 */
package pro.misatra.app;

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

/** Downloads and bounds untrusted M3U/M3U8 input. */
final class PlaylistLoader {
    /**
     * Character budget: parse counts each line plus one for its newline, and exceeding this ends
     * parsing with whatever channels were collected.
     */
    private static final int MAX_CHARS = 128 * 1024 * 1024;
    /**
     * The cap is checked before each line is handled, so reaching it ends parsing on the next line
     * read.
     */
    private static final int LIMIT = 160_000;
    private static final Pattern GROUP = Pattern.compile("group-title=\"([^\"]*)\"");
    private static final Pattern LOGO = Pattern.compile("tvg-logo=\"([^\"]*)\"");

    /**
     * Messages are shown to the user; being an IOException, one thrown by readBoundedLine is also
     * caught by parse's catch, which returns a partial list if any channels exist.
     */
    static final class PlaylistError extends IOException {
        private static final long serialVersionUID = 1L;
        PlaylistError(String message) { super(message); }
        PlaylistError(String message, Throwable cause) { super(message, cause); }
    }

    interface Preview { void available(JSONArray channels); }
    /**
     * limited is true when parsing stopped on a budget or a read error after at least one channel
     * was kept.
     */
    static final class Result { final JSONArray channels; final boolean limited;
        Result(JSONArray channels, boolean limited) { this.channels = channels; this.limited = limited; }
    }

    private PlaylistLoader() {}

    static Result load(String source, Preview preview) throws Exception {
        // started is passed on to parse, so the 180-second budget includes connecting and
        // redirects.
        URL url = new URL(source); long started = System.nanoTime();
        // At most six requests: the sixth response may not be another redirect, because the check
        // at redirects == 5 throws.
        for (int redirects = 0; redirects <= 5; redirects++) {
            if (!isHttp(url) || url.getUserInfo() != null) throw new PlaylistError("Yayın bağlantısı geçersiz.");
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            // Redirects are followed by hand so every hop is rechecked for scheme, host and user
            // info.
            connection.setInstanceFollowRedirects(false); connection.setConnectTimeout(10_000);
            connection.setReadTimeout(12_000); connection.setRequestProperty("Accept-Encoding", "gzip");
            connection.setRequestProperty("User-Agent", "MisatraPro/1.2");
            try {
                int status = connection.getResponseCode();
                if (status == 301 || status == 302 || status == 303 || status == 307 || status == 308) {
                    String location = connection.getHeaderField("Location");
                    if (location == null || redirects == 5) throw new PlaylistError("Sağlayıcı yönlendirmesi tamamlanamadı.");
                    // A relative Location header is resolved against the current URL.
                    URL next = new URL(url, location);
                    // Once on HTTPS, redirects must stay on HTTPS; an HTTP source may move to
                    // either scheme.
                    if ("https".equals(url.getProtocol()) && !"https".equals(next.getProtocol())) throw new PlaylistError("Sağlayıcı HTTPS bağlantısını HTTP’ye yönlendiriyor.");
                    url = next; continue;
                }
                if (status == 401 || status == 403) throw new PlaylistError("Sağlayıcı erişimi reddetti (HTTP " + status + "). Abonelik bilgilerini kontrol et.");
                if (status < 200 || status >= 300) throw new PlaylistError("Sağlayıcı HTTP " + status + " yanıtı verdi.");
                // The connection is disconnected in finally only after parse has returned, because
                // the return happens inside the try.
                try (InputStream raw = connection.getInputStream();
                     BufferedReader reader = new BufferedReader(new InputStreamReader("gzip".equalsIgnoreCase(connection.getHeaderField("Content-Encoding")) ? new GZIPInputStream(raw) : raw, StandardCharsets.UTF_8), 32 * 1024)) {
                    return parse(reader, url, started, preview);
                }
            } catch (SocketTimeoutException e) {
                throw new PlaylistError("Yayın sağlayıcısı zamanında yanıt vermedi. Tekrar dene.", e);
            } finally { connection.disconnect(); }
        }
        throw new PlaylistError("Sağlayıcı yönlendirmesi tamamlanamadı.");
    }

    /**
     * pending records that an #EXTINF line was seen, so the next plain line is taken as its stream
     * URL.
     */
    private static Result parse(BufferedReader reader, URL source, long started, Preview preview) throws Exception {
        JSONArray channels = new JSONArray(); String name = "", group = "", logo = ""; boolean pending = false;
        String line; int chars = 0; boolean previewed = false;
        try {
            while (null != (line = readBoundedLine(reader))) {
                chars += line.length() + 1;
                // 180_000_000_000 ns is 180 seconds since load began.
                if (chars > MAX_CHARS || channels.length() >= LIMIT || System.nanoTime() - started > 180_000_000_000L) {
                    if (channels.length() == 0) throw new PlaylistError("Liste zamanında veya izin verilen boyutta okunamadı.");
                    return new Result(channels, true);
                }
                // InputStreamReader keeps a leading byte-order mark, so it is stripped here so
                // that tag checks still match on the first line.
                line = line.trim(); if (line.startsWith("\uFEFF")) line = line.substring(1).trim();
                // These HLS tags mean the source is itself a stream rather than a channel list.
                if (line.startsWith("#EXT-X-STREAM-INF:") || line.startsWith("#EXT-X-TARGETDURATION:"))
                    return new Result(new JSONArray().put(channel("HLS", "", source)), false);
                if (line.startsWith("#EXTINF:")) {
                    Matcher m = GROUP.matcher(line); group = m.find() ? m.group(1) : "";
                    m = LOGO.matcher(line); logo = m.find() ? m.group(1) : "";
                    boolean quoted = false; name = "";
                    // The name is the text after the first comma outside double quotes, so for
                    // #EXTINF:-1 group-title="A,B",News the name is News, not B",News.
                    for (int i = 0; i < line.length(); i++) { char c = line.charAt(i); if (c == '"') quoted = !quoted; else if (!quoted && c == ',') { name = line.substring(i + 1).trim(); break; } }
                    pending = true; continue;
                }
                // Absolute http(s) lines count even without a preceding #EXTINF; other lines count
                // only when pending and not a tag or markup.
                if (line.startsWith("http://") || line.startsWith("https://") || pending && !line.isEmpty() && !line.startsWith("#") && !line.startsWith("<")) {
                    try { URL stream = new URL(source, line);
                        if (isHttp(stream) && stream.getUserInfo() == null) {
                            if (name.isEmpty()) name = "Kanal " + (channels.length() + 1);
                            channels.put(channel(name, group, stream).put("logo", logo.length() > 4096 ? "" : logo));
                        }
                    } catch (MalformedURLException ignored) {}
                    // Metadata is reset even when the URL was rejected, so it cannot attach to the
                    // next entry.
                    name = ""; group = ""; logo = ""; pending = false;
                    // The preview receives a separate array holding the first 120 channels, on the
                    // parsing thread, while parsing continues.
                    if (!previewed && channels.length() == 120) {
                        JSONArray first = new JSONArray();
                        for (int i = 0; i < channels.length(); i++) first.put(channels.get(i));
                        previewed = true; preview.available(first);
                    }
                }
            }
        } catch (IOException e) { if (channels.length() > 0) return new Result(channels, true); throw e; }
        // An empty result after a full read means the response held no usable entries.
        if (channels.length() == 0) throw new PlaylistError("Sağlayıcı oynatılabilir bir M3U listesi döndürmedi.");
        return new Result(channels, false);
    }

    /**
     * Reads one character at a time up to '\n' and throws once a line passes 64 Ki characters. A
     * trailing '\r' is kept for parse's trim to remove. Null is returned only at end of input with
     * nothing buffered, so a last line without a newline is still returned.
     */
    private static String readBoundedLine(BufferedReader reader) throws IOException {
        StringBuilder line = new StringBuilder(128); int c;
        while ((c = reader.read()) != -1 && c != '\n') {
            if (line.length() >= 64 * 1024) throw new PlaylistError("M3U satırı çok uzun.");
            line.append((char) c);
        }
        return c == -1 && line.length() == 0 ? null : line.toString();
    }
    /**
     * A URL with an empty host is rejected even if its scheme is http or https.
     */
    private static boolean isHttp(URL url) { return ("http".equals(url.getProtocol()) || "https".equals(url.getProtocol())) && !url.getHost().isEmpty(); }
    /**
     * Names are cut to 180 characters and groups to 120.
     */
    private static JSONObject channel(String name, String group, URL url) throws Exception {
        return new JSONObject().put("name", name.substring(0, Math.min(180, name.length()))).put("group", group.substring(0, Math.min(120, group.length()))).put("url", url.toExternalForm());
    }
}
