/*
 * Drives the player's MainActivity under Robolectric on a TV-sized landscape screen, against the
 * PanelServer that Local starts and a playlist served by Local.SERVER. start() serves an
 * eleven-entry M3U at /player.m3u with six live channels, two movies and three series episodes,
 * and answers only one movie file and one episode file. It then builds the activity and waits
 * until the status line reports that no playlist exists yet. Each test acts like a user through
 * click, find and the adapters, adding playlists the way a phone does through the panel's QR
 * ticket page. The tests check screens, saved settings, dialogs, started intents and the addresses
 * given to VideoView.
 */
package com.elvevel.player;

import static com.elvevel.player.Local.SERVER;
import static com.elvevel.player.Local.all;
import static com.elvevel.player.Local.call;
import static com.elvevel.player.Local.find;
import static com.elvevel.player.Local.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.LayerDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;


import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The player's jobs, each through the real MainActivity against the panel replacement. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
public class PlayerJobsTest {
    /**
     * Built fresh for each test in start().
     */
    private MainActivity activity;
    /**
     * The "elvevel_customer" store, from which the tests read token, code, key, uiLanguage and
     * backgroundTheme.
     */
    private SharedPreferences settings;

    @Before public void start() {
        String base = SERVER.url("");
        // The file order runs live entries first, then Zulu Film before Alpha Film, then S01E02
        // before S01E01, which the sorting checks below rely on.
        SERVER.on("/player.m3u", 200, "#EXTM3U\n"
                + entry("Zeta", "Zeta One", "/live/u/p/1.ts") + entry("IT Calcio", "Calcio", "/live/u/p/2.ts")
                + entry("DE Sport", "Sport DE", "/live/u/p/3.ts") + entry("TRT", "Belgesel", "/live/u/p/4.ts")
                + entry("TR Haber", "Haber TR", "/live/u/p/5.ts") + entry("Alpha", "Alpha Live", "/live/u/p/6.ts")
                + entry("Filme", "Zulu Film", "/movie/u/p/7.mp4") + entry("Filme", "Alpha Film", "/movie/u/p/8.mp4")
                + entry("Serien", "Show S01E02", "/series/u/p/9.mkv") + entry("Serien", "Show S01E01", "/series/u/p/10.mkv")
                + entry("Serien", "Show S02E01", "/series/u/p/11.mkv"));
        // Only these two media paths answer 200; every other path, such as /movie/u/p/8.mp4, gets
        // Local's default 404.
        SERVER.on("/movie/u/p/7.mp4", 200, "video");
        SERVER.on("/series/u/p/10.mkv", 200, "video");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settings = activity.getSharedPreferences("elvevel_customer", 0);
        // Registration is done once the status line starts with this text.
        waitFor("registration", () -> status().startsWith("Noch keine Wiedergabeliste"));
    }

    private static String entry(String group, String name, String path) {
        // For example: #EXTINF:-1 group-title="Zeta",Zeta One, then a line with the local
        // /live/u/p/1.ts address.
        return "#EXTINF:-1 group-title=\"" + group + "\"," + name + "\n" + SERVER.url(path) + "\n";
    }

    /**
     * The top view that the activity placed in its content frame.
     */
    private View root() { return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0); }

    private String status() {
        ViewGroup layout = (ViewGroup) root();
        // The status is the text of the root layout's last child.
        return ((TextView) layout.getChildAt(layout.getChildCount() - 1)).getText().toString();
    }

    private void click(String label) {
        View view = find(root(), label);
        assertNotNull(label, view);
        view.performClick();
        // Idling runs the main-thread work that the click posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Adds a playlist through the page that a one-time QR ticket leads to, as a phone does. */
    private void addPlaylist(String name, String url) throws Exception {
        // The device token from registration asks the panel for a ticket, the ticket page must
        // answer 200, and the form post with the URL-encoded address adds the playlist.
        String qr = call("POST", Local.PANEL.address() + "/api/player/qr", null, settings.getString("token", "")).body();
        String page = Local.PANEL.address() + "/playlist/qr/" + new JSONObject(qr).getString("ticket");
        assertEquals(200, call("GET", page, null, null).statusCode());
        assertEquals(200, call("POST", page, "name=" + name + "&url=" + java.net.URLEncoder.encode(url, "UTF-8"), null).statusCode());
    }

    private void loadPlaylist() throws Exception {
        addPlaylist("Home", SERVER.url("/player.m3u"));
        click("↻");
        // "11 Einträge" matches the eleven entries served at /player.m3u.
        waitFor("the playlist", () -> status().equals("11 Einträge"));
    }

    /**
     * index counts views of that type in layout order, for example 0 and 1 for the two ListViews
     * on the live screen.
     */
    private <T extends View> T only(Class<T> type, int index) { return all(root(), type).get(index); }

    private List<String> rows(ListView list) {
        waitFor("rows", () -> list.getAdapter() != null);
        List<String> rows = new ArrayList<>();
        // Only works for adapters whose row views are TextViews.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            rows.add(((TextView) list.getAdapter().getView(i, null, list)).getText().toString());
        return rows;
    }

    private AlertDialog dialog(String title) {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(title, shadowOf(dialog).getTitle().toString());
        return dialog;
    }

    private void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String uri(VideoView video) {
        // Reads the address last set on the VideoView from its private mUri field.
        return String.valueOf(ReflectionHelpers.<Object>getField(video, "mUri"));
    }

    @Test public void startShowsDashboardAndRegistersTheDevice() {
        ViewGroup top = (ViewGroup) ((ViewGroup) root()).getChildAt(0);
        // The top bar's second child shows the time as two digits, a colon and two digits.
        assertTrue(((TextView) top.getChildAt(1)).getText().toString().matches("\\d\\d:\\d\\d"));
        for (String card : new String[]{"LIVE FERNSEHEN", "FILME", "SERIEN"})
            assertNotNull(card, ((ImageView) ((ViewGroup) find(root(), card)).getChildAt(0)).getDrawable());
        for (String tool : new String[]{"WIEDERGABELISTEN", "EINSTELLUNGEN", "Gratis-TV", "Okey", "Autorennen", "Solitär", "Match 3", "Lokale IPTV"})
            assertNotNull(tool, find(root(), tool));
        // The token is 64 lowercase hex characters.
        assertTrue(settings.getString("token", "").matches("[0-9a-f]{64}"));
        assertTrue(!settings.getString("code", "").isEmpty() && !settings.getString("key", "").isEmpty());
    }

    @Test public void refreshLoadsThePanelPlaylistAndShowsLoaderErrors() throws Exception {
        loadPlaylist();
        addPlaylist("Broken", SERVER.url("/missing.m3u"));
        click("↻");
        // The "Broken" playlist points at an unanswered path, so the loader's HTTP 404 message
        // reaches the status line.
        waitFor("the loader's error", () -> status().equals("Sağlayıcı HTTP 404 yanıtı verdi."));
    }

    @Test public void playlistsScreenListsSelectsAndShowsIdentity() throws Exception {
        click("WIEDERGABELISTEN");
        assertEquals("Cihaz kodu  " + settings.getString("code", ""), ((TextView) find(root(), "Cihaz kodu")).getText().toString());
        assertNotNull(find(root(), "Geräteschlüssel  " + settings.getString("key", "")));
        addPlaylist("First", SERVER.url("/player.m3u"));
        addPlaylist("Second", SERVER.url("/player.m3u"));
        click("↻ Aktualisieren");
        // After the refresh the newest playlist, "Second", is the one marked with a check.
        waitFor("tiles", () -> find(root(), "✓  Second") != null);
        click("First");
        waitFor("the new selection", () -> find(root(), "✓  First") != null && find(root(), "Second") != null);
        // The MAC address is 00:1A:79 followed by three upper-case hex pairs.
        assertTrue(((TextView) find(root(), "MAC-Adresse")).getText().toString().matches("MAC-Adresse  00:1A:79(:[0-9A-F]{2}){3}"));
        assertTrue(((TextView) find(root(), "Geräteschlüssel")).getText().toString().matches("Geräteschlüssel  \\d{6}"));
        click("+  Wiedergabeliste hinzufügen");
        // The add button opens a browser on a playlist QR page.
        assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().startsWith("https://panel.example/playlist/qr/"));
        click("Webseite öffnen");
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test public void pairingQrIsOneTimeUntilItExpires() throws Exception {
        click("WIEDERGABELISTEN");
        waitFor("the one-time QR", () -> find(root(), "Einmaliger QR-Code") != null);
        // At first the QR code holds a one-time address with a 64-hex ticket; after 300 seconds of
        // looper time it holds the fixed playlist page.
        assertTrue(Local.decode((ImageView) find(root(), "Einmaliger QR-Code")).matches("https://panel\\.example/playlist/qr/[0-9a-f]{64}"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(300));
        assertEquals("https://panel.example/playlist", Local.decode((ImageView) find(root(), "QR-Code zur Anmeldeseite")));
    }

    @Test public void liveTvGroupsSearchPreviewFavouriteAndFullScreen() throws Exception {
        loadPlaylist();
        click("LIVE FERNSEHEN");
        ListView groups = only(ListView.class, 0), list = only(ListView.class, 1);
        // Three fixed rows plus one per live group: 3 + 6 = 9.
        waitFor("groups", () -> groups.getAdapter() != null && groups.getAdapter().getCount() == 9);
        assertEquals(Arrays.asList("Alle  ·  6", "Zuletzt gesehen  ·  0", "Favoriten  ·  0", "TR Haber  ·  1", "DE Sport  ·  1",
                "IT Calcio  ·  1", "Alpha  ·  1", "TRT  ·  1", "Zeta  ·  1"), rows(groups));
        EditText search = only(EditText.class, 0);
        // "calc" matches only "Calcio", case aside, so one row is left.
        search.setText("calc");
        waitFor("search", () -> list.getAdapter().getCount() == 1);
        search.setText("");
        waitFor("all channels", () -> list.getAdapter().getCount() == 6);
        // Row 0 is Zeta One, so the preview gets /live/u/p/1.ts.
        list.performItemClick(null, 0, 0);
        VideoView preview = only(VideoView.class, 0);
        assertEquals(SERVER.url("/live/u/p/1.ts"), uri(preview));
        click("☆ Favorit");
        // Starring a channel moves Favoriten to 1, and the preview has already counted it in
        // Zuletzt gesehen.
        waitFor("favourite", () -> rows(groups).get(2).equals("Favoriten  ·  1") && rows(groups).get(1).equals("Zuletzt gesehen  ·  1"));
        click("Vollbild");
        VideoView video = only(VideoView.class, 0);
        // The first error switches the same path from .ts to .m3u8.
        shadowOf(video).getOnErrorListener().onError(null, 1, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(SERVER.url("/live/u/p/1.m3u8"), uri(video));
        // The second error opens the error dialog instead of retrying.
        shadowOf(video).getOnErrorListener().onError(null, 1, 0);
        AlertDialog error = dialog("Wiedergabe nicht verfügbar");
        // The neutral button offers an outside player through a chooser; the positive button goes
        // back to the channel picker.
        press(error, AlertDialog.BUTTON_NEUTRAL);
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());
        press(error, AlertDialog.BUTTON_POSITIVE);
        assertNotNull(find(root(), "Sender auswählen"));
    }

    @Test public void moviesGridSortsFavoursAndPlaysOnDemand() throws Exception {
        loadPlaylist();
        click("FILME");
        GridView grid = only(GridView.class, 0);
        waitFor("posters", () -> grid.getAdapter() != null && grid.getAdapter().getCount() == 2);
        // Unsorted, the grid keeps file order, so Zulu Film comes first.
        assertEquals("Zulu Film", ((JSONObject) grid.getAdapter().getItem(0)).optString("name"));
        click("Listenreihenfolge");
        waitFor("A–Z", () -> "Alpha Film".equals(((JSONObject) grid.getAdapter().getItem(0)).optString("name")));
        grid.getOnItemLongClickListener().onItemLongClick(grid, null, 0, 0);
        assertEquals("Favorit gespeichert", ShadowToast.getTextOfLatestToast());
        // After the A–Z sort, item 0 is Alpha Film at 8.mp4, which answers 404 and brings up the
        // error dialog.
        grid.performItemClick(null, 0, 0);
        waitFor("the error dialog", () -> ShadowAlertDialog.getLatestDialog() != null);
        press(dialog("Wiedergabe nicht verfügbar"), AlertDialog.BUTTON_POSITIVE);
        GridView again = only(GridView.class, 0);
        waitFor("posters", () -> again.getAdapter() != null && again.getAdapter().getCount() == 2);
        // Item 1 is Zulu Film at 7.mp4, which answers 200, so the loading note hides at the first
        // frame.
        again.performItemClick(null, 1, 1);
        View loading = find(root(), "Video wird geladen");
        waitFor("the first frame", () -> loading.getVisibility() == View.GONE);
        // The server logged this User-Agent for the movie request.
        assertEquals("ElvevelPlayer/0.8", SERVER.agents.get("/movie/u/p/7.mp4"));
        click("Externer Player");
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test public void seriesShowSeasonsEpisodesAndPlay() throws Exception {
        loadPlaylist();
        click("SERIEN");
        GridView grid = only(GridView.class, 0);
        // The three episodes of "Show" share one card.
        waitFor("one card per show", () -> grid.getAdapter() != null && grid.getAdapter().getCount() == 1);
        grid.performItemClick(null, 0, 0);
        AlertDialog seasons = dialog("Show");
        // S01 and S02 give two seasons.
        assertEquals(2, seasons.getListView().getAdapter().getCount());
        assertEquals("Staffel 1", seasons.getListView().getAdapter().getItem(0));
        shadowOf(seasons).clickOnItem(0);
        AlertDialog episodes = dialog("Show · Staffel 1");
        // Episodes are ordered by number, so S01E01 comes first although the file lists S01E02
        // first.
        assertEquals("Folge 1 · Show S01E01", episodes.getListView().getAdapter().getItem(0));
        assertEquals("Folge 2 · Show S01E02", episodes.getListView().getAdapter().getItem(1));
        shadowOf(episodes).clickOnItem(0);
        View loading = find(root(), "Video wird geladen");
        waitFor("the first frame", () -> loading.getVisibility() == View.GONE);
    }

    @Test public void settingsChangeLanguageAndTheme() {
        click("EINSTELLUNGEN");
        shadowOf(dialog("Einstellungen")).clickOnItem(0);
        shadowOf(dialog("Sprache")).clickOnItem(0);
        // Item 0 of the language list stores "tr", and the dashboard labels change language to
        // match.
        assertEquals("tr", settings.getString("uiLanguage", ""));
        assertNotNull(find(root(), "CANLI TV"));
        click("AYARLAR");
        shadowOf(dialog("Ayarlar")).clickOnItem(1);
        // Item 5 saves theme 5, and the root background becomes a LayerDrawable.
        shadowOf(dialog("Arka plan seç")).clickOnItem(5);
        assertEquals(5, settings.getInt("backgroundTheme", 0));
        assertTrue(root().getBackground() instanceof LayerDrawable);
    }

    @Test public void backReturnsToDashboardThenLeavesAndExitCloses() {
        click("LIVE FERNSEHEN");
        // The live screen replaces the dashboard, so its settings tile is gone.
        assertNull(find(root(), "EINSTELLUNGEN"));
        activity.onBackPressed();
        assertNotNull(find(root(), "EINSTELLUNGEN"));
        activity.onBackPressed();
        // A second back press on the dashboard finishes the activity.
        assertTrue(activity.isFinishing());
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // On a fresh activity, the × button also finishes it.
        click("×");
        assertTrue(activity.isFinishing());
    }
}
