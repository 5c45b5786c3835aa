/*
 * Derives an HLS playlist URL from a live stream URL by rewriting the last path segment, keeping
 * the scheme, host, query and fragment as they are.
 */
package pro.misatra.app;

import java.net.URI;
import java.util.Locale;

final class PlaybackSource {
    private PlaybackSource() {}

    // Rewrites a live MPEG-TS stream URL to its .m3u8 counterpart, or returns null if the path doesn't fit.
    static String hlsFallback(String source, String type) {
        if (!"live".equals(type)) return null;
        try {
            URI uri = URI.create(source);
            String path = uri.getRawPath();
            if (uri.getHost() == null || path == null || path.isEmpty() || path.endsWith("/")) return null;
            String[] parts = path.split("/");
            String file = parts[parts.length - 1], stem, name;
            // The raw path splits with an empty first element, so "/live/a/b/123.ts" gives five
            // parts with "live" fourth from the end and becomes "/live/a/b/123.m3u8". A bare
            // numeric file such as "123" is also accepted.
            if (parts.length >= 5 && "live".equalsIgnoreCase(parts[parts.length - 4])) {
                if (!file.toLowerCase(Locale.ROOT).endsWith(".ts") && !file.matches("\\d+")) return null;
                stem = file.replaceFirst("(?i)\\.ts$", "");
                name = stem + ".m3u8";
            } else if (parts.length == 4 && file.matches("(?i)\\d+(?:\\.ts)?")) {
                stem = path.substring(1).replaceFirst("(?i)\\.ts$", "");
                name = "live/" + stem + ".m3u8";
                file = path.substring(1);
            } else return null;
            // Finds where the raw path ends in the original string, so only the file part is
            // swapped and any query or fragment after it is kept.
            int pathStart = source.indexOf('/', source.indexOf("://") + 3);
            int end = pathStart + path.length();
            return source.substring(0, end - file.length()) + name + source.substring(end);
        } catch (IllegalArgumentException invalid) {
            return null;
        }
    }
}
