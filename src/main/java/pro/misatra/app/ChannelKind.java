package pro.misatra.app;

import java.net.URI;
import java.util.Locale;
import java.util.regex.Pattern;

/** Classifies a stream as live, movies or series from its URL path, category and title. */
final class ChannelKind {
    static final String LIVE = "live";
    static final String MOVIES = "movies";
    static final String SERIES = "series";
    private static final Pattern EPISODE = Pattern.compile("(?i)\\bS\\d{1,3}[ ._-]*E\\d{1,3}\\b|\\b\\d{1,2}x\\d{1,3}\\b");

    private ChannelKind() {}

    static String of(String streamUrl, String rawCategory, String title) {
        String path = "";
        try { path = URI.create(streamUrl).getPath(); } catch (IllegalArgumentException ignored) { /* use text fallback */ }
        // getPath is null for opaque URIs, which leaves only the text checks.
        String[] parts = path == null ? new String[0] : path.split("/");
        // The type is the fourth segment from the end, e.g. "/series/a/b/1.mkv" splits into 5
        // parts with "series" at index 1.
        if (parts.length >= 5) {
            String type = parts[parts.length - 4].toLowerCase(Locale.ROOT);
            if ("live".equals(type)) return LIVE;
            if ("movie".equals(type)) return MOVIES;
            if ("series".equals(type) || "serieshls".equals(type)) return SERIES;
        }

        // Series words are checked before movie words, so a category containing both counts as
        // series.
        // The Turkish capital İ becomes a plain i first: root lower-casing would add a combining
        // dot that splits words such as "DİZİ".
        String category = rawCategory.replace('İ', 'i').toLowerCase(Locale.ROOT);
        if (has(category, "series", "serien", "serie", "dizi", "diziler", "episoden", "séries", "serial", "seriale")
                || EPISODE.matcher(title).find()) return SERIES;
        if (has(category, "film", "filme", "films", "movies", "movie", "sinema", "filmler", "vod", "cinema")) return MOVIES;
        String lowerPath = path == null ? "" : path.toLowerCase(Locale.ROOT);
        // The extension check runs only when neither the path type nor the category decided.
        if (lowerPath.endsWith(".mp4") || lowerPath.endsWith(".mkv") || lowerPath.endsWith(".avi")) return MOVIES;
        return LIVE;
    }

    private static boolean has(String category, String... words) {
        // Compares whole words only, so "tv-series" counts as series but "miniseries" does not.
        for (String part : category.split("[^\\p{L}\\p{N}]+"))
            for (String word : words) if (part.equals(word)) return true;
        return false;
    }
}
