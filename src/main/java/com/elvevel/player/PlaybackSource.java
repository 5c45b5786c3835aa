package com.elvevel.player;

import java.net.URI;
import java.util.Locale;

/** Converts the common live MPEG-TS provider endpoint into its HLS sibling. */
final class PlaybackSource {
    /**
     * @return an HLS URL, or null when this is not a live /live/user/pass/id or /user/pass/id stream
     */
    static String hlsFallback(String value, String kind) {
        if (!ChannelKind.LIVE.equals(kind)) return null;
        try {
            URI uri = URI.create(value);
            String rawPath = uri.getRawPath();
            if (uri.getHost() == null || rawPath == null || rawPath.isEmpty() || rawPath.endsWith("/")) return null;
            String[] parts = rawPath.split("/");
            String candidate = parts[parts.length - 1];
            String replacement;
            if (parts.length >= 5 && "live".equalsIgnoreCase(parts[parts.length - 4])) {
                // Both "7.ts" and a bare "7" become "7.m3u8".
                if (!candidate.toLowerCase(Locale.ROOT).endsWith(".ts") && !candidate.matches("\\d+")) return null;
                replacement = candidate.replaceFirst("(?i)\\.ts$", "") + ".m3u8";
            } else if (parts.length == 4 && candidate.matches("(?i)\\d+(?:\\.ts)?")) {
                // Example: "/u/p/7.ts" becomes "live/u/p/7.m3u8"; the whole path after the leading
                // slash is replaced, not just the id.
                replacement = "live/" + rawPath.substring(1).replaceFirst("(?i)\\.ts$", "") + ".m3u8";
                candidate = rawPath.substring(1);
            } else {
                return null;
            }
            // Index just past the path within the original string
            int pathEnd = value.indexOf('/', value.indexOf("://") + 3) + rawPath.length();
            return value.substring(0, pathEnd - candidate.length()) + replacement
                    + value.substring(pathEnd);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    private PlaybackSource() {}
}
