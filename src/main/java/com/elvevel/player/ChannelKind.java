package com.elvevel.player;

import java.net.URI;
import java.util.Locale;
import java.util.regex.Pattern;

/** Classifies a playlist item by URL shape, group title and episode markers in its title. */
final class ChannelKind {
    static final String LIVE = "live";
    static final String MOVIES = "movies";
    static final String SERIES = "series";

    private static final Pattern EPISODE = Pattern.compile(
            "(?i)\\bS\\d{1,3}[ ._-]*E\\d{1,3}\\b|\\b\\d{1,2}x\\d{1,3}\\b"
    );

    static String of(String url, String group, String title) {
        String path;
        try {
            path = URI.create(url).getPath();
        } catch (IllegalArgumentException ignored) {
            path = "";
        }
        // Example: "/live/u/p/42" splits into "", "live", "u", "p", "42", so five parts put the
        // type segment four from the end.
        String[] parts = path == null ? new String[0] : path.split("/");
        if (parts.length >= 5) {
            String type = parts[parts.length - 4].toLowerCase(Locale.ROOT);
            if ("live".equals(type)) return LIVE;
            if ("movie".equals(type)) return MOVIES;
            if ("series".equals(type) || "serieshls".equals(type)) return SERIES;
        }

        // group and title must be non-null.
        // The Turkish capital İ becomes a plain i first: root lower-casing would add a combining
        // dot that splits words such as "DİZİ".
        String lowerGroup = group.replace('İ', 'i').toLowerCase(Locale.ROOT);
        // Series words and episode markers are checked before movie words, so an "S01E02" title in
        // a "vod" group becomes SERIES.
        if (has(lowerGroup,
                "series", "serien", "serie", "dizi", "diziler", "episoden",
                "séries", "serial", "seriale")
                || EPISODE.matcher(title).find()) return SERIES;
        if (has(lowerGroup, "film", "filme", "films", "movies", "movie",
                "sinema", "filmler", "vod", "cinema")) return MOVIES;
        String lowerPath = path == null ? "" : path.toLowerCase(Locale.ROOT);
        if (lowerPath.endsWith(".mp4") || lowerPath.endsWith(".mkv") || lowerPath.endsWith(".avi")) return MOVIES;
        return LIVE;
    }

    private static boolean has(String text, String... words) {
        // Matches whole tokens only: "Movies & Films" yields "movies" and "films", while
        // "filmstar" matches nothing.
        for (String token : text.split("[^\\p{L}\\p{N}]+")) {
            for (String word : words) if (token.equals(word)) return true;
        }
        return false;
    }

    private ChannelKind() {}
}
