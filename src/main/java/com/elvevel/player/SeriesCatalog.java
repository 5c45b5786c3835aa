/*
 * Groups catalogue channels into series by finding a season/episode marker in each name. The text
 * before the marker, with trailing separators stripped, becomes the series title. Channels that
 * share both group and case-insensitive title share one Series. Episodes are filed under their
 * season number, the TreeMap keeps seasons ascending, and episodes are sorted by number once every
 * channel has been read.
 */
package com.elvevel.player;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

final class SeriesCatalog {
    /**
     * Matches three marker forms: S01E02, 1x02, and a season word with a number followed by an
     * episode word with a number. Each form has its own pair of capture groups.
     */
    private static final Pattern EPISODE = Pattern.compile(
            "(?i)\\b(?:S(\\d{1,3})[ ._-]*E(\\d{1,3})|(\\d{1,3})x(\\d{1,3})"
                    + "|(?:sezon|staffel|season)\\s*(\\d{1,3})[ ._-]*(?:bölüm|folge|episode)\\s*(\\d{1,3}))\\b");

    /**
     * Kept in input order. Channels without a usable marker map to null, and only the first
     * channel of each series maps to its Series.
     */
    final Map<JSONObject, Series> cards = new LinkedHashMap<>();

    static SeriesCatalog group(List<JSONObject> channels) {
        final SeriesCatalog result = new SeriesCatalog();
        final Map<String, Series> series = new LinkedHashMap<>();

        for (JSONObject channel : channels) {
            String name = channel.optString("name");
            Matcher m = EPISODE.matcher(name);
            if (!m.find()) { result.cards.put(channel, null); continue; }

            String title = name.substring(0, m.start()).replaceFirst("[\\s|:._-]+$", "").trim();
            if (title.isEmpty()) { result.cards.put(channel, null); continue; }

            // The NUL separator keeps group and title from running together into one ambiguous
            // key.
            String key = channel.optString("group") + "\0" + title.toLowerCase(Locale.ROOT);
            Series item = series.get(key);
            if (item == null) {
                item = new Series(title);
                series.put(key, item);
                result.cards.put(channel, item);
            }

            // Picks the pair of groups that matched: "Show 2x05" fills groups 3 and 4, giving
            // season 2, episode 5.
            int offset = m.group(1) != null ? 1 : m.group(3) != null ? 3 : 5;
            int season = Integer.parseInt(m.group(offset));
            int episode = Integer.parseInt(m.group(offset + 1));
            List<Episode> list = item.seasons.get(season);
            if (list == null) {
                list = new ArrayList<>();
                item.seasons.put(season, list);
            }
            list.add(new Episode(episode, channel));
        }

        for (Series item : series.values())
            for (List<Episode> episodes : item.seasons.values()) {
                Collections.sort(episodes, (a, b) -> Integer.compare(a.number, b.number));
            }
        return result;
    }

    static final class Series {
        final String title;
        final Map<Integer, List<Episode>> seasons = new TreeMap<>();

        Series(String title) { this.title = title; }
    }

    static final class Episode {
        final int number;
        final JSONObject entry;

        Episode(int number, JSONObject entry) {
            this.number = number;
            this.entry = entry;
        }
    }
}
