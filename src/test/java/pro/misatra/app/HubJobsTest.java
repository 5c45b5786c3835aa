/*
 * Runs each hub job the way a user reaches it on a television-sized landscape screen. The open
 * helper builds the player's dashboard, clicks a labelled tool, checks which activity the click
 * starts and builds that activity from the same intent. It keeps the result in the activity field,
 * and root, list and video read from that field. The local test server stands in for catalogue and
 * playlist hosts. The catalogue download is reset before each test, so the free-TV list starts
 * from its bundled entries unless a test serves a catalogue itself.
 */
package pro.misatra.app;

import static com.elvevel.player.Local.SERVER;
import static com.elvevel.player.Local.all;
import static com.elvevel.player.Local.call;
import static com.elvevel.player.Local.find;
import static com.elvevel.player.Local.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.elvevel.player.Local;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URLEncoder;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The hub's jobs, each opened from the player's dashboard as a user opens it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
public class HubJobsTest {
    /**
     * The activity most recently built by open; root reads its content view.
     */
    private Activity activity;

    @Before public void reset() {
        // A 404 for the catalogue leaves the hub on its bundled channel list.
        SERVER.on("/catalog.m3u", 404, "");
        // Waits for any running catalogue download to end, then allows the next open to start one
        // at once.
        HubRulesTest.allowDownload();
    }

    /** Clicks the dashboard's tool and starts what it opens. */
    private <T extends Activity> T open(String tool, Class<T> type) {
        com.elvevel.player.MainActivity dashboard = Robolectric.buildActivity(com.elvevel.player.MainActivity.class).setup().get();
        // Clicks the dashboard view that find locates for the tool's label.
        find(dashboard.getWindow().getDecorView(), tool).performClick();
        Intent intent = shadowOf(dashboard).getNextStartedActivity();
        // Checks that the click started the expected screen before building it, so a wrong route
        // fails here and not later.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // Builds the screen from the dashboard's own intent, so extras such as the route reach it
        // exactly as in the app.
        T opened = Robolectric.buildActivity(type, intent).setup().get();
        activity = opened;
        return opened;
    }

    /**
     * The view the activity set as its content: the single child of the content frame.
     */
    private View root() { return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0); }

    private ListView list() {
        ListView list = all(root(), ListView.class).get(0);
        // The adapter can be attached after a load, so rows are read only once it exists.
        waitFor("the list", () -> list.getAdapter() != null);
        return list;
    }

    private String row(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        // Rows are either plain TextViews or groups whose second child holds the text; the first
        // child is the logo, as the IPTV test shows.
        return ((TextView) (row instanceof TextView ? row : ((ViewGroup) row).getChildAt(1))).getText().toString();
    }

    private VideoView video() { return all(root(), VideoView.class).get(0); }

    /**
     * VideoView keeps its address and headers in private fields, read here by reflection.
     */
    private static String uri(VideoView video) { return String.valueOf(ReflectionHelpers.<Object>getField(video, "mUri")); }

    private static String agent(VideoView video) {
        return ReflectionHelpers.<Map<String, String>>getField(video, "mHeaders").get("User-Agent");
    }

    @Test public void freeTvListsPlaysAndSwitchesChannels() throws Exception {
        open("Gratis-TV", HubActivity.class);
        ListView list = list();
        // Three entries come from the bundled list, because the catalogue answered 404.
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Nachrichten TV", row(list, 0));
        list.performItemClick(null, 0, 0);
        assertEquals("https://free-tv.example/de/nachrichten.m3u8", uri(video()));
        // Streams are requested with the app's own User-Agent header.
        assertEquals("MisatraPro/1.2", agent(video()));
        // The › control steps to the next channel without going back to the list.
        find(root(), "›").performClick();
        assertEquals("https://free-tv.example/de/doku.m3u8", uri(video()));
        // The D-pad press and the click that follows it move on two channels from the second of
        // three, which wraps round to the first.
        find(root(), "›").dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        find(root(), "›").performClick();
        assertEquals("https://free-tv.example/de/nachrichten.m3u8", uri(video()));
        // The first Back returns from the player to the list; the second one closes the hub.
        activity.onBackPressed();
        assertEquals(3, list().getAdapter().getCount());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());

        // This time the catalogue is served, and it resolves to one entry in the Deutsch group.
        SERVER.on("/catalog.m3u", 200, "#EXTM3U\n#EXTINF:-1 group-title=\"Deutsch\",Served\n" + SERVER.url("/served.m3u8") + "\n");
        HubRulesTest.allowDownload();
        open("Gratis-TV", HubActivity.class);
        // The first open only starts the download; the file it writes marks that the download has
        // finished.
        waitFor("the downloaded catalogue", () -> new File(activity.getFilesDir(), "channel-catalog.json").exists());
        // A fresh open reads the downloaded file in place of the bundled list.
        open("Gratis-TV", HubActivity.class);
        assertEquals("Served", row(list(), 0));
    }

    @Test public void gameRoutesOpenTheirScreens() {
        // Each pair holds the dashboard label and the title its game screen shows.
        String[][] games = {{"Okey", "Okey"}, {"Autorennen", "Araba Yarışı"}, {"Solitär", "Solitaire"}, {"Match 3", "Şeker Eşleştir"}};
        for (String[] game : games) {
            open(game[0], HubActivity.class);
            // Each game screen is a single TextView set as the content, so root is that TextView.
            assertEquals(game[1], ((TextView) root()).getText().toString());
        }
    }

    private static byte[] png() {
        // An 8×8 solid-red PNG, served as a channel logo.
        Bitmap logo = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        logo.eraseColor(0xffe5484d);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        logo.compress(Bitmap.CompressFormat.PNG, 100, bytes);
        return bytes.toByteArray();
    }

    private void save(String address) {
        // Types into the first text field and presses the save button.
        EditText field = all(root(), EditText.class).get(0);
        field.setText(address);
        find(root(), "Kaydet ve yükle").performClick();
    }

    @Test public void localIptvSavesListsAndPlays() throws Exception {
        SERVER.on("/logo.png", 200, png());
        // One live .ts entry with a logo and group, then one movie entry; on returns the
        // playlist's full address.
        String playlist = SERVER.on("/hub.m3u", 200, "#EXTM3U\n#EXTINF:-1 tvg-logo=\"" + SERVER.url("/logo.png")
                + "\" group-title=\"Haber\",Haber 1\n" + SERVER.url("/live/u/p/5.ts") + "\n#EXTINF:-1,Film\n" + SERVER.url("/movie/u/p/6.mp4") + "\n");
        open("Lokale IPTV", MainActivity.class);
        // An empty address is refused at once with a toast, before any request is made.
        save("");
        assertEquals("Geçerli bir http(s) M3U bağlantısı gir.", ShadowToast.getTextOfLatestToast());
        save(SERVER.url("/gone.m3u"));
        // The loader runs off the main thread, so the test waits for its 404 message to reach the
        // toast.
        waitFor("the loader's error", () -> "Sağlayıcı HTTP 404 yanıtı verdi.".equals(ShadowToast.getTextOfLatestToast()));
        save(playlist);
        waitFor("the entries", () -> all(root(), ListView.class).size() == 1);
        ListView list = list();
        assertEquals("Haber 1", row(list, 0));
        // The test server records the User-Agent of each request, so the playlist fetch is checked
        // as well as playback.
        assertEquals("MisatraPro/1.2", SERVER.agents.get("/hub.m3u"));
        ImageView logo = (ImageView) ((ViewGroup) list.getAdapter().getView(0, null, list)).getChildAt(0);
        // Logos load asynchronously into the row's first child.
        waitFor("the logo", () -> logo.getDrawable() != null);
        list.performItemClick(null, 0, 0);
        VideoView video = video();
        assertEquals(SERVER.url("/live/u/p/5.ts"), uri(video));
        assertEquals("MisatraPro/1.2", agent(video));
        shadowOf(video).getOnErrorListener().onError(null, 1, 0);
        // Idles the main looper, because the switch to the fallback address is posted rather than
        // made inside the error callback.
        shadowOf(Looper.getMainLooper()).idle();
        // The first error swaps the .ts address for the live HLS fallback.
        assertEquals(SERVER.url("/live/u/p/5.m3u8"), uri(video));
        shadowOf(video).getOnErrorListener().onError(null, 1, 0);
        // A second error, now on the fallback, ends with a toast instead of another retry.
        assertEquals("Yayın açılamadı.", ShadowToast.getTextOfLatestToast());
        activity.onBackPressed();
        activity.onBackPressed();
        // Two Back presses return from the player through the list to the form, which still shows
        // the saved address.
        assertEquals(playlist, all(root(), EditText.class).get(0).getText().toString());

        open("Lokale IPTV", MainActivity.class);
        // A new open reloads the saved playlist without another press of the save button.
        waitFor("the saved playlist", () -> all(root(), ListView.class).size() == 1);
    }

    /** An NV21 preview frame, 640 × 480, showing a QR code of text. */
    static byte[] frame(String text) throws Exception {
        // A 400×400 QR matrix, pasted into the frame below.
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 400, 400);
        // NV21 holds a full 640×480 luminance plane followed by interleaved chroma at a quarter of
        // the pixels, so 640·480·3/2 = 460,800 bytes.
        byte[] frame = new byte[640 * 480 * 3 / 2];
        // 128 is neutral chroma, so the frame stays grey wherever no luminance is written.
        java.util.Arrays.fill(frame, (byte) 128);
        for (int y = 0; y < 480; y++) for (int x = 0; x < 640; x++) {
            // Offsets 120 and 40 centre the code: (640−400)/2 and (480−400)/2.
            int qx = x - 120, qy = y - 40;
            boolean dark = qx >= 0 && qy >= 0 && qx < 400 && qy < 400 && code.get(qx, qy);
            // Luminance 16 for dark modules and 235 for light, the limits of video-range luma.
            frame[y * 640 + x] = (byte) (dark ? 16 : 235);
        }
        return frame;
    }

    @Test public void qrButtonScansAnAddressIntoTheField() throws Exception {
        MainActivity form = open("Lokale IPTV", MainActivity.class);
        find(root(), "QR ile IPTV ekle").performClick();
        // The QR button starts the scanner for a result, and the intent it used is kept to deliver
        // that result back.
        org.robolectric.shadows.ShadowActivity.IntentForResult started = shadowOf(form).getNextStartedActivityForResult();
        // A camera entry and the camera permission must exist before the scanner is built, or it
        // finishes at once.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        shadowOf(form.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        QrPlaylistActivity scanner = Robolectric.buildActivity(QrPlaylistActivity.class, started.intent).setup().get();
        // Feeds the frame straight to the preview callback of the scanner's camera, which is taken
        // from its private camera field.
        shadowOf(ReflectionHelpers.<Camera>getField(scanner, "camera")).invokePreviewCallback(frame("https://tv.example/list.m3u"));
        assertTrue(scanner.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
        // The scan result is handed back to the form by hand, as the system would deliver it.
        shadowOf(form).receiveResult(started.intent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        assertEquals("https://tv.example/list.m3u", all(root(), EditText.class).get(0).getText().toString());
    }

    /** Waits for the phone-pairing panel; outside a LAN (run the tests in ../shared/lan) there is none. */
    private String pairingPage() throws Exception {
        // Either the pairing panel or the no-network notice appears once the address lookup ends.
        waitFor("the pairing panel", () -> find(root(), "Aynı Wi-Fi") != null || find(root(), "Yerel ağ bulunamadı") != null);
        // Skips, rather than fails, the test when no local network address exists.
        assumeFalse("No LAN address: run inside ../shared/lan", find(root(), "Yerel ağ bulunamadı") != null);
        // The page address is read back by decoding the panel's QR image.
        return Local.decode((ImageView) find(root(), "IPTV eşleştirme QR kodu"));
    }

    private String pin() {
        String detail = ((TextView) find(root(), "Aynı Wi-Fi")).getText().toString();
        // The PIN is the last six characters of the panel's detail line.
        return detail.substring(detail.length() - 6);
    }

    @Test public void phonePairingFillsTheFieldAndSaves() throws Exception {
        String playlist = SERVER.on("/phone.m3u", 200, "#EXTM3U\n#EXTINF:-1,Telefon\n" + SERVER.url("/live/u/p/9.ts") + "\n");
        open("Lokale IPTV", MainActivity.class);
        String page = pairingPage();
        // The page is an http address with a port and a 32-hex-digit path.
        assertTrue(page, page.matches("http://192\\.168\\.213\\.1:\\d+/[0-9a-f]{32}"));
        assertEquals(200, call("GET", page, null, null).statusCode());
        // Picks a PIN certain to differ from the real one.
        String wrong = pin().equals("000000") ? "000001" : "000000";
        assertEquals(400, call("POST", page, "pin=" + wrong + "&url=" + URLEncoder.encode(playlist, "UTF-8"), null).statusCode());
        // Idles the main looper so any update posted by the refused request would already show in
        // the field.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", all(root(), EditText.class).get(0).getText().toString());
        // The right PIN is accepted, and the sent playlist is saved and loaded as if typed.
        assertEquals(200, call("POST", page, "pin=" + pin() + "&url=" + URLEncoder.encode(playlist, "UTF-8"), null).statusCode());
        waitFor("the sent playlist", () -> all(root(), ListView.class).size() == 1);
        assertEquals("Telefon", row(list(), 0));
    }

    @Test public void pairingPageRefusesBadRequests() throws Exception {
        open("Lokale IPTV", MainActivity.class);
        String page = pairingPage(), form = "pin=" + pin() + "&url=";
        // Only the exact path matches: a trailing slash gives 404.
        assertEquals(404, call("GET", page + "/", null, null).statusCode());
        // So does a query string.
        assertEquals(404, call("GET", page + "?a=1", null, null).statusCode());
        // Only POST is accepted, even with a valid form.
        assertEquals(400, call("PUT", page, form + "http%3A%2F%2Fh%2F1", null).statusCode());
        // A form without a PIN or address is refused.
        assertEquals(400, call("POST", page, "", null).statusCode());
        // An address of about 16,000 characters is refused as too long.
        assertEquals(400, call("POST", page, form + "http%3A%2F%2Fh%2F" + "a".repeat(16_000), null).statusCode());
        // Only http(s) addresses are accepted.
        assertEquals(400, call("POST", page, form + "ftp%3A%2F%2Fh%2F1", null).statusCode());
    }
}
