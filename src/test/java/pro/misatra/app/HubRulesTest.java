/*
 * Covers the rules under the hub's screens: converting an M3U catalogue into the channel JSON,
 * keeping the last good catalogue when a download fails, sizing the free-TV list by the interface
 * language, reading Turkish capitals in kinds, and the scanner's exits without permission or
 * camera. The catalogue tests reset ChannelCatalog's static nextRefresh through allowDownload, and
 * wait for its download thread first, so each open may download at once. allowDownload is shared
 * with HubJobsTest for the same purpose.
 */
package pro.misatra.app;

import static com.elvevel.player.Local.SERVER;
import static com.elvevel.player.Local.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.widget.ListView;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The rules under the hub's jobs: the catalogue, its language filter and the scanner's refusals. */
@RunWith(RobolectricTestRunner.class)
public class HubRulesTest {
    @Before public void catalogue() {
        // A 404 catalogue keeps each test on the bundled list unless it serves one itself.
        SERVER.on("/catalog.m3u", 404, "");
    }

    /**
     * Returns the IOException message of a refused conversion, and fails the test when the
     * playlist is accepted.
     */
    private static String refused(String playlist) throws Exception {
        try {
            ChannelCatalog.convert(playlist);
        } catch (IOException error) {
            return error.getMessage();
        }
        throw new AssertionError("accepted " + playlist);
    }

    @Test public void convertKeepsNamedHttpEntriesWithTheirLanguage() throws Exception {
        // Unlike the player's loader, the conversion rejects a byte-order mark before the header.
        assertEquals("Invalid playlist header", refused("\uFEFF#EXTM3U\n#EXTINF:-1,A\nhttp://h/a\n"));
        JSONArray channels = new JSONArray(new String(ChannelCatalog.convert("#EXTM3U\n"
                + "#EXTINF:-1 group-title=\"Deutsch\",Eins\nhttp://h/1\n"
                + "#EXTINF:-1 group-title=\"Deutsch TV\",Zwei\nhttps://h/2\n"
                + "#EXTINF:-1,Ftp\nftp://h/3\n#EXTINF:-1,User\nhttp://u@h/4\n#EXTINF:-1,Bad\nhttp://bad host/5\n"
                + "#EXTINF:-1 group-title=\"A,B\",\nhttp://h/6\n"), StandardCharsets.UTF_8));
        // Only two of the six entries survive: the ftp address, the address with user info, the
        // host with a space and the entry without a name are all dropped. An exact Deutsch group
        // gives de, and any other group, even Deutsch TV, gives tr.
        assertEquals("[{\"name\":\"Eins\",\"lang\":\"de\",\"stream\":\"http:\\/\\/h\\/1\"},"
                + "{\"name\":\"Zwei\",\"lang\":\"tr\",\"stream\":\"https:\\/\\/h\\/2\"}]", channels.toString());
        // When every entry is dropped, the conversion fails instead of writing an empty catalogue.
        assertEquals("Catalog is empty", refused("#EXTM3U\n#EXTINF:-1,Ftp\nftp://h/3\n"));
    }

    private static String catalog(Context context) throws Exception {
        try (InputStream input = ChannelCatalog.open(context)) {
            // Reads the whole catalogue stream and returns the first entry's name.
            return new JSONArray(new String(input.readAllBytes(), StandardCharsets.UTF_8)).getJSONObject(0).getString("name");
        }
    }

    /** Lets the catalogue's next open download again at once, once no download is running. */
    static void allowDownload() {
        // Waits by thread name until no catalogue download is still running, so the reset below
        // cannot race it.
        waitFor("the download", () -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("Misatra catalog")));
        // Zero lets the next open start a download at once.
        ReflectionHelpers.setStaticField(ChannelCatalog.class, "nextRefresh", 0L);
    }

    /** Opens the catalogue with the download allowed again, and lets that download end. */
    private static String reopen(Context context) throws Exception {
        // The open below then serves the current cache and starts a download.
        allowDownload();
        String name = catalog(context);
        // Waiting again makes the download's outcome visible to the next open.
        allowDownload();
        return name;
    }

    @Test public void aFailedDownloadLeavesTheCacheInPlace() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        SERVER.on("/catalog.m3u", 200, "#EXTM3U\n#EXTINF:-1,Cached\nhttp://h/1\n");
        // The first open still serves the bundled list, while its download caches the Cached
        // entry.
        assertEquals("Haber TV", reopen(context));
        SERVER.on("/catalog.m3u", 200, "not a playlist");
        // A body that is not a playlist leaves the cached catalogue in place.
        assertEquals("Cached", reopen(context));
        SERVER.on("/catalog.m3u", 500, "");
        // So does a server error, on the following plain open as well.
        assertEquals("Cached", reopen(context));
        assertEquals("Cached", catalog(context));
    }

    @Test public void freeTvFollowsTheLanguageSetting() {
        // Each case pairs an interface language with the number of free-TV channels expected for
        // it.
        String[][] cases = {{"en", "6"}, {"tr", "3"}};
        for (String[] language : cases) {
            // The hub reads the interface language from this preference, written synchronously
            // before the screen is built.
            RuntimeEnvironment.getApplication().getSharedPreferences("elvevel_customer", 0).edit().putString("uiLanguage", language[0]).commit();
            // The tv destination extra opens the channel list directly, skipping the dashboard.
            HubActivity hub = Robolectric.buildActivity(HubActivity.class, new Intent().putExtra("destination", "tv")).setup().get();
            ListView list = com.elvevel.player.Local.all(hub.getWindow().getDecorView(), ListView.class).get(0);
            assertEquals(language[0], Integer.parseInt(language[1]), list.getAdapter().getCount());
        }
    }

    @Test public void kindsReadTurkishCapitalLabels() {
        assertEquals("series", ChannelKind.of("http://h/1", "YERLİ DİZİLER", "x"));
        assertEquals("movies", ChannelKind.of("http://h/1", "SİNEMA", "x"));
    }

    @Test public void scannerCancelsWithoutPermissionOrCamera() {
        QrPlaylistActivity denied = Robolectric.buildActivity(QrPlaylistActivity.class).setup().get();
        // Simulates the system denying the camera: -1 is the platform's denied result for the
        // scanner's request code 842.
        denied.onRequestPermissionsResult(842, new String[]{Manifest.permission.CAMERA}, new int[]{-1});
        assertTrue(denied.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(denied).getResultCode());
        assertEquals("Kamera izni verilmedi.", ShadowToast.getTextOfLatestToast());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // With permission granted but no camera registered, the scanner cannot open one and closes
        // with its own toast.
        ShadowCamera.clearCameraInfo();
        QrPlaylistActivity none = Robolectric.buildActivity(QrPlaylistActivity.class).setup().get();
        assertTrue(none.isFinishing());
        assertEquals("Kamera açılamadı.", ShadowToast.getTextOfLatestToast());
    }
}
