/*
 * Exercises the player's rule classes through their public entry points: PlaylistLoader against
 * the shared local test server, and ChannelKind, PlaybackSource.hlsFallback and
 * SeriesCatalog.group on hand-built input. Each loader test registers a response with SERVER.on
 * before loading that path. The load helper routes every preview the loader emits into the
 * previews list so tests can count them. Failures are compared by the exact message of
 * PlaylistLoader.PlaylistError, taken through the error helper.
 */
package com.elvevel.player;

import static com.elvevel.player.Local.SERVER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules under the player's jobs: the playlist loader, the kinds, the HLS fallback, series. */
@RunWith(RobolectricTestRunner.class)
public class PlayerRulesTest {
    /**
     * Filled only by the loader's preview callback. JUnit makes a new instance for each test, so
     * the list starts empty every time.
     */
    private final List<JSONArray> previews = new ArrayList<>();

    private PlaylistLoader.Result load(String path) throws Exception {
        // Appends each preview array the loader hands to the callback, in the order they arrive.
        return PlaylistLoader.load(SERVER.url(path), previews::add);
    }

    /**
     * Returns the PlaylistError message, and fails the test when the load succeeds, so callers can
     * compare messages directly.
     */
    private String error(String path) throws Exception {
        try {
            load(path);
        } catch (PlaylistLoader.PlaylistError error) {
            return error.getMessage();
        }
        throw new AssertionError("no error for " + path);
    }

    @Test public void loaderFollowsRedirectsByHandAndReportsStatuses() throws Exception {
        // Chains /hop1 to /hop6 by 302s, and /hop6 reaches the list by a 301: that is six
        // redirects from /hop1 and five from /hop2.
        for (int i = 1; i < 6; i++) SERVER.on("/hop" + i, 302, "", "Location", "/hop" + (i + 1));
        SERVER.on("/hop6", 301, "", "Location", "/sub/list.m3u");
        SERVER.on("/sub/list.m3u", 200, "#EXTM3U\n#EXTINF:-1,Relative\na/1.ts\n");
        // Five redirects are followed. The relative entry a/1.ts resolves against the last
        // address, /sub/list.m3u, giving /sub/a/1.ts.
        assertEquals(SERVER.url("/sub/a/1.ts"), load("/hop2").channels.getJSONObject(0).getString("url"));
        // Six redirects from /hop1 are one more than the loader followed from /hop2, and the load
        // stops with this message.
        assertEquals("Sağlayıcı yönlendirmesi tamamlanamadı.", error("/hop1"));
        // Both 401 and 403 give the same access-refused text, with the status filled in.
        for (int status : new int[]{401, 403}) {
            SERVER.on("/denied", status, "");
            assertEquals("Sağlayıcı erişimi reddetti (HTTP " + status + "). Abonelik bilgilerini kontrol et.", error("/denied"));
        }
        SERVER.on("/broken", 500, "");
        assertEquals("Sağlayıcı HTTP 500 yanıtı verdi.", error("/broken"));
        // A list with a header but no entries counts as not playable, not as an empty result.
        SERVER.on("/empty", 200, "#EXTM3U\n# nothing\n");
        assertEquals("Sağlayıcı oynatılabilir bir M3U listesi döndürmedi.", error("/empty"));
    }

    @Test public void loaderReadsGzipHlsAndQuotedCommas() throws Exception {
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(zipped)) {
            // A leading byte-order mark must not hide the header. Commas inside quoted attributes
            // must not end the attribute part, so the name is everything after the first unquoted
            // comma: "News, late".
            out.write(("\uFEFF#EXTM3U\n#EXTINF:-1 group-title=\"A, B\" tvg-logo=\"http://l/x.png\",News, late\nhttp://h/1\n")
                    .getBytes(StandardCharsets.UTF_8));
        }
        // The body is served gzip-encoded with the matching header, so the loader has to unpack it
        // before parsing.
        SERVER.on("/zipped", 200, zipped.toByteArray(), "Content-Encoding", "gzip");
        JSONObject news = load("/zipped").channels.getJSONObject(0);
        assertEquals(Arrays.asList("News, late", "A, B", "http://l/x.png"),
                Arrays.asList(news.getString("name"), news.getString("group"), news.getString("logo")));
        // A stream-variant tag marks a master playlist. The whole list then becomes one entry
        // named HLS that plays the list's own address, and the earlier Before entry is dropped.
        SERVER.on("/master.m3u8", 200, "#EXTM3U\n#EXTINF:-1,Before\nhttp://h/1\n#EXT-X-STREAM-INF:BANDWIDTH=1\nlow.m3u8\n");
        JSONArray hls = load("/master.m3u8").channels;
        assertEquals(1, hls.length());
        assertEquals("HLS", hls.getJSONObject(0).getString("name"));
        assertEquals(SERVER.url("/master.m3u8"), hls.getJSONObject(0).getString("url"));
    }

    @Test public void loaderPreviewsOnceAndEndsOverLongLinesInAPartialResult() throws Exception {
        StringBuilder list = new StringBuilder("#EXTM3U\n");
        // 130 entries, ten more than the preview size asserted below.
        for (int i = 0; i < 130; i++) list.append("#EXTINF:-1,C").append(i).append("\nhttp://h/").append(i).append('\n');
        SERVER.on("/long.m3u", 200, list.toString());
        assertEquals(130, load("/long.m3u").channels.length());
        // Only one preview is taken, after the first 120 entries, while the full result still
        // holds all 130.
        assertEquals(1, previews.size());
        assertEquals(120, previews.get(0).length());
        // A 70,000-character line, which the loader treats as too long to be one M3U line.
        char[] line = new char[70_000];
        Arrays.fill(line, 'x');
        SERVER.on("/overlong.m3u", 200, "#EXTM3U\n#EXTINF:-1,One\nhttp://h/1\n" + new String(line) + "\nhttp://h/2\n");
        PlaylistLoader.Result partial = load("/overlong.m3u");
        // An over-long line after an entry ends the read with what was parsed so far, flagged as
        // limited. That leaves one channel, and the entry after the long line never appears.
        assertTrue(partial.limited);
        assertEquals(1, partial.channels.length());
        // With no entry before it, the same line gives an error instead of an empty partial
        // result.
        SERVER.on("/overlong-first.m3u", 200, new String(line));
        assertEquals("M3U satırı çok uzun.", error("/overlong-first.m3u"));
    }

    @Test public void kindsFollowPathThenSeriesThenMovieWordsThenEndings() {
        // A live path segment decides first, even over a movie word in the group.
        assertEquals("live", ChannelKind.of("http://h/live/u/p/1", "Filme", "x"));
        assertEquals("movies", ChannelKind.of("http://h/movie/u/p/1", "", "x"));
        assertEquals("series", ChannelKind.of("http://h/serieshls/u/p/1", "", "x"));
        // A series word in the group wins over a movie word in the same group.
        assertEquals("series", ChannelKind.of("http://h/1", "Filme | Serien", "x"));
        // Episode markers in the name, such as S01E02 or 1x02, also make a series.
        assertEquals("series", ChannelKind.of("http://h/1", "Filme", "Show S01E02"));
        assertEquals("series", ChannelKind.of("http://h/1", "", "Show 1x02"));
        assertEquals("series", ChannelKind.of("http://h/1", "tv-series", "x"));
        // Words must stand whole: miniseries and filmstar contain series and film, yet match
        // neither, so the result is the live default.
        assertEquals("live", ChannelKind.of("http://h/1", "miniseries filmstar", "x"));
        // With no other sign, a file ending such as .mkv marks a movie.
        assertEquals("movies", ChannelKind.of("http://h/a/b.mkv", "", "x"));
        // Turkish capitals with the dotted İ have to match as well.
        assertEquals("series", ChannelKind.of("http://h/1", "YERLİ DİZİLER", "x"));
        assertEquals("movies", ChannelKind.of("http://h/1", "TÜRK FİLMLER", "x"));
    }

    @Test public void hlsFallbackRewritesLiveStreamPaths() {
        // The .ts ending becomes .m3u8, and the query string is kept.
        assertEquals("http://h/live/u/p/7.m3u8?token=a", PlaybackSource.hlsFallback("http://h/live/u/p/7.ts?token=a", "live"));
        // A path without the live segment gets it inserted, and the bare numeric id gains .m3u8.
        assertEquals("http://h/live/u/p/7.m3u8", PlaybackSource.hlsFallback("http://h/u/p/7", "live"));
        // Only the live kind has a fallback.
        assertNull(PlaybackSource.hlsFallback("http://h/live/u/p/7.ts", "movies"));
        // A movie path gives no fallback, even when the kind passed is live.
        assertNull(PlaybackSource.hlsFallback("http://h/movie/u/p/7.mp4", "live"));
        // The last segment must be a numeric stream id. A name there gives no fallback.
        assertNull(PlaybackSource.hlsFallback("http://h/live/u/p/name", "live"));
    }

    private static JSONObject entry(String group, String name) throws Exception {
        return new JSONObject().put("group", group).put("name", name);
    }

    @Test public void seriesGroupOneCardPerShowWithSortedSeasonsAndEpisodes() throws Exception {
        JSONObject first = entry("g1", "Show - S02E05"), other = entry("g2", "Show S01E01"),
                bare = entry("g1", "S01E01"), film = entry("g1", "Film");
        SeriesCatalog catalog = SeriesCatalog.group(Arrays.asList(first, entry("g1", "show 1x03"),
                entry("g1", "Show Staffel 2 Folge 4"), other, entry("g1", "Show S02E01"), bare, film));
        // Cards keep input order and are keyed by the first entry of each title within a group.
        // first stands for Show in g1, so "show 1x03", the Staffel entry and "Show S02E01" join
        // it. other starts its own card in g2.
        assertEquals(Arrays.asList(first, other, bare, film), new ArrayList<>(catalog.cards.keySet()));
        // An entry whose name is only an episode marker has no title, so it maps to no series.
        assertNull(catalog.cards.get(bare));
        SeriesCatalog.Series show = catalog.cards.get(first);
        // The title drops the " - " separator and the episode marker.
        assertEquals("Show", show.title);
        // Seasons come out sorted: 1 from "show 1x03", and 2 from the S02 and Staffel 2 entries.
        assertEquals(Arrays.asList(1, 2), new ArrayList<>(show.seasons.keySet()));
        List<Integer> episodes = new ArrayList<>();
        for (SeriesCatalog.Episode episode : show.seasons.get(2)) episodes.add(episode.number);
        // Season 2 receives episodes 5, 4 and 1 in input order, and holds them sorted as 1, 4, 5.
        assertEquals(Arrays.asList(1, 4, 5), episodes);
        if (catalog.cards.get(other) == show) fail("a show in another group is a card of its own");
    }
}
