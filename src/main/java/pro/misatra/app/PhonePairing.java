/*
 * Adds a QR pairing panel beside an existing form so a phone on the same local network can send an
 * IPTV URL to this device. attach keeps the first child of the content, moves the rest into a
 * scrollable column and starts a Session on a background thread. The Session binds a server socket
 * to a LAN IPv4 address, shows a QR code for a random URL plus a six-digit PIN, and answers
 * minimal HTTP requests: GET returns a form and POST checks the PIN and URL. An accepted URL is
 * written into the field and the save button is clicked on the UI thread. Each start closes the
 * previous session, and detaching the panel closes the live one.
 */
package pro.misatra.app;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public final class PhonePairing {
    /**
     * FIELD and SAVE are the view ids attach searches for; LIFETIME is how long one session keeps
     * accepting requests, in milliseconds (300,000 ms is five minutes).
     */
    private static final int FIELD = 0x00aa0081, SAVE = 0x00aa0082, LIFETIME = 300_000;

    /**
     * Gives the button the id attach looks for; attach returns without changing anything if no
     * view with this id is found.
     */
    public static void markSave(Button save) { save.setId(SAVE); }

    /**
     * Both views are found anywhere under content via findViewById, and attach does nothing unless
     * both exist.
     */
    public static void attach(Activity activity, LinearLayout content) {
        EditText field = content.findViewById(FIELD);
        Button save = content.findViewById(SAVE);
        if (field == null || save == null) return;
        LinearLayout layout = new LinearLayout(activity);
        LinearLayout column = new LinearLayout(activity); column.setOrientation(LinearLayout.VERTICAL);
        // Everything below the first child moves into a scrollable column left of the QR panel.
        while (content.getChildCount() > 1) { View child = content.getChildAt(1); content.removeViewAt(1); column.addView(child); }
        ScrollView scroll = new ScrollView(activity); scroll.addView(column);
        // Width 0 with weight 1 lets the form column take the width left over after the fixed 208
        // dp side panel; -1 is MATCH_PARENT.
        layout.addView(scroll, new LinearLayout.LayoutParams(0, -1, 1));
        LinearLayout side = new LinearLayout(activity); side.setOrientation(LinearLayout.VERTICAL); side.setGravity(Gravity.CENTER_HORIZONTAL); side.setPadding(dp(activity, 12), 0, 0, 0);
        layout.addView(side, new LinearLayout.LayoutParams(dp(activity, 208), -1));
        // Height 0 with weight 1 lets the new row fill the space that a vertically stacked content
        // leaves after its kept first child.
        content.addView(layout, new LinearLayout.LayoutParams(-1, 0, 1));

        side.addView(text(activity, "Telefonla IPTV ekle", 16));
        ImageView qr = new ImageView(activity); qr.setContentDescription("IPTV eşleştirme QR kodu");
        side.addView(qr, new LinearLayout.LayoutParams(dp(activity, 134), dp(activity, 134)));
        TextView status = text(activity, "QR hazırlanıyor…", 12); side.addView(status);
        Button refresh = new Button(activity); refresh.setText("QR yenile"); refresh.setAllCaps(false); side.addView(refresh);
        // One-element array so the start lambda and the detach listener can both replace or close
        // the live session.
        Session[] current = new Session[1];
        // Closing the old session first closes its server socket, so a refresh does not leave two
        // servers listening. The new session runs on its own thread because run blocks on network
        // I/O.
        Runnable start = () -> {
            if (current[0] != null) current[0].close();
            qr.setImageDrawable(null); status.setText("QR hazırlanıyor…");
            Session next = current[0] = new Session(activity, side, qr, status, field, save);
            new Thread(next::run, "Misatra QR pairing").start();
        };
        refresh.setOnClickListener(v -> start.run());
        side.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override public void onViewAttachedToWindow(View view) {}
            @Override public void onViewDetachedFromWindow(View view) { if (current[0] != null) current[0].close(); }
        });
        start.run();
    }

    /**
     * Converts dp to pixels using the screen density, e.g. 208 dp at density 2.0 gives 416 px.
     */
    private static int dp(Activity activity, int value) { return Math.round(value * activity.getResources().getDisplayMetrics().density); }
    private static TextView text(Activity activity, String value, int size) { TextView view = new TextView(activity); view.setText(value); view.setTextColor(Color.WHITE); view.setTextSize(size); view.setGravity(Gravity.CENTER); return view; }

    /**
     * Tries two passes. The first asks ConnectivityManager for Wi-Fi or Ethernet networks and
     * returns their first IPv4 address that is neither loopback nor link-local. The second scans
     * interfaces by name prefix for site-local IPv4 addresses. An IOException here makes run show
     * the no-local-network message.
     */
    private static InetAddress lanAddress(Activity activity) throws IOException {
        ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Activity.CONNECTIVITY_SERVICE);
        if (manager != null) for (Network network : manager.getAllNetworks()) {
            NetworkCapabilities capabilities = manager.getNetworkCapabilities(network);
            // && binds tighter than ||, so a network is skipped when capabilities are null or when
            // it has neither Wi-Fi nor Ethernet transport.
            if (capabilities == null || !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                    && !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) continue;
            LinkProperties properties = manager.getLinkProperties(network);
            if (properties == null) continue;
            for (LinkAddress address : properties.getLinkAddresses()) {
                InetAddress value = address.getAddress();
                if (value instanceof Inet4Address && !value.isLoopbackAddress() && !value.isLinkLocalAddress()) return value;
            }
        }

        // Wi-Fi style interfaces win right away; an Ethernet address is only kept as a fallback.
        InetAddress fallback = null;
        for (NetworkInterface network : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            String name = network.getName();
            if (!network.isUp() || network.isLoopback() || !(name.startsWith("wlan") || name.startsWith("wifi")
                    || name.startsWith("eth") || name.startsWith("ap") || name.startsWith("swlan")
                    || name.startsWith("softap"))) continue;
            for (InetAddress address : Collections.list(network.getInetAddresses())) {
                if (!(address instanceof Inet4Address && address.isSiteLocalAddress())) continue;
                if (!name.startsWith("eth")) return address;
                fallback = address;
            }
        }
        if (fallback != null) return fallback;
        throw new IOException("No LAN address");
    }

    /**
     * Encodes the text into a 256x256 module matrix and copies it pixel by pixel, black where a
     * module is set and white elsewhere. Encoding errors propagate to run's general catch.
     */
    private static Bitmap qr(String value) throws Exception {
        BitMatrix matrix = new QRCodeWriter().encode(value, BarcodeFormat.QR_CODE, 256, 256);
        Bitmap bitmap = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
        int[] pixels = new int[256 * 256];
        for (int y = 0; y < 256; y++) for (int x = 0; x < 256; x++) pixels[y * 256 + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
        bitmap.setPixels(pixels, 0, 256, 0, 0, 256, 256); return bitmap;
    }

    /**
     * One pairing attempt with its own random path and PIN. closed and server are volatile because
     * close runs on the UI thread while run reads them on the worker thread.
     */
    private static final class Session {
        private final Activity activity; private final View panel; private final ImageView image; private final TextView detail;
        /**
         * "/" followed by the UUID's 32 hex digits without hyphens; handle answers 404 to any
         * other request target.
         */
        private final EditText field; private final Button save; private final String path = "/" + UUID.randomUUID().toString().replace("-", "");
        /**
         * A uniform value from 0 to 999999, zero-padded to six digits, e.g. 4217 becomes "004217".
         */
        private final String pin = String.format(Locale.ROOT, "%06d", new SecureRandom().nextInt(1_000_000));
        private volatile boolean closed; private volatile ServerSocket server;

        Session(Activity activity, View panel, ImageView image, TextView detail, EditText field, Button save) { this.activity = activity; this.panel = panel; this.image = image; this.detail = detail; this.field = field; this.save = save; }
        /**
         * Sets the flag before closing the socket. Closing makes a blocked accept throw, and the
         * loop then exits on its closed check. If close runs before server is assigned, the check
         * right after the assignment in run stops it.
         */
        void close() { closed = true; ServerSocket current = server; if (current != null) try { current.close(); } catch (IOException ignored) {} }

        void run() {
            try (ServerSocket socket = new ServerSocket()) {
                // The one-second accept timeout makes the loop wake regularly to recheck closed
                // and the deadline. server is published only after bind so close can reach a live
                // socket.
                InetAddress address = lanAddress(activity); socket.bind(new InetSocketAddress(address, 0)); socket.setSoTimeout(1_000); server = socket;
                if (closed) return;
                Bitmap bitmap = qr("http://" + address.getHostAddress() + ":" + socket.getLocalPort() + path);
                update(() -> { image.setImageBitmap(bitmap); detail.setText("Aynı Wi-Fi ağına bağlan ve kodu okut.\nPIN " + pin); });
                // elapsedRealtime is monotonic, so changing the wall clock does not shorten or
                // extend the session.
                long deadline = SystemClock.elapsedRealtime() + LIFETIME;
                while (!closed && SystemClock.elapsedRealtime() < deadline) {
                    // Accept timeouts and broken requests just keep the server waiting.
                    try (Socket client = socket.accept()) {
                        client.setSoTimeout(3_000); String value = handle(client);
                        // Returning ends run, and try-with-resources closes the server socket so
                        // no further phone can submit.
                        if (value != null) { update(() -> { field.setText(value); image.setImageDrawable(null); detail.setText("IPTV bağlantısı alındı."); save.performClick(); }); return; }
                    } catch (IOException ignored) {}
                }
                // Reached when the deadline passes or the session is closed; in the closed case
                // update drops this message.
                update(() -> { image.setImageDrawable(null); detail.setText("Kodun süresi doldu. QR yenile’ye bas."); });
            } catch (IOException unavailable) {
                update(() -> detail.setText("Yerel ağ bulunamadı. 5G tek başına yeterli değil. Telefonu ve TV’yi aynı Wi-Fi ağına bağla, ardından QR yenile’ye bas."));
            } catch (Exception failed) {
                update(() -> detail.setText("QR hazırlanamadı. QR yenile’ye bas."));
            } finally { server = null; }
        }

        /**
         * The checks run on the UI thread at execution time, so posts from a session closed in the
         * meantime, a finishing activity or a detached panel are dropped.
         */
        private void update(Runnable action) { activity.runOnUiThread(() -> { if (!closed && !activity.isFinishing() && panel.isAttachedToWindow()) action.run(); }); }

        /**
         * Reads the request line and up to 40 headers until a blank line, keeping only
         * Content-Length. It sends exactly one response and returns the submitted URL only on
         * success, otherwise null.
         */
        private String handle(Socket client) throws IOException {
            BufferedInputStream input = new BufferedInputStream(client.getInputStream());
            String[] request = readLine(input).split(" "); int contentLength = 0, headers = 0;
            // "content-length:" is 15 characters long, so substring(15) leaves just the number,
            // compared case-insensitively.
            for (String line; !(line = readLine(input)).isEmpty();) { if (++headers > 40) throw new IOException("Too many headers"); if (line.toLowerCase(Locale.ROOT).startsWith("content-length:")) {
                try {
                    contentLength = Integer.parseInt(line.substring(15).trim());
                } catch (NumberFormatException invalid) {
                    throw new IOException(invalid);
                }
            } }
            // The target must equal the path exactly, so a query string or any other path gets
            // 404, as does a request line without exactly three space-separated parts.
            if (request.length != 3 || !path.equals(request[1])) { respond(client, 404, "Bu QR kodu geçersiz."); return null; }
            if ("GET".equals(request[0])) { respond(client, 200, "<h1>Misatra Pro</h1><form method=post><label>TV’deki PIN<input name=pin inputmode=numeric maxlength=6 required></label><label>IPTV bağlantısı<input name=url type=url placeholder='https://…' required></label><button>TV’ye gönder</button></form>"); return null; }
            // Only a POST with a body of 1 to 16,000 bytes gets past this check.
            if (!"POST".equals(request[0]) || contentLength < 1 || contentLength > 16_000) { respond(client, 400, "Geçersiz istek."); return null; }
            // Reads through the same buffered stream so bytes already buffered with the headers
            // are not lost. A short body ends in EOF or the three-second read timeout, and run
            // swallows that IOException.
            byte[] body = new byte[contentLength]; new DataInputStream(input).readFully(body);
            Map<String, String> form = new HashMap<>();
            try {
                // Pairs without '=' are ignored and a repeated key keeps its last value.
                // URLDecoder turns '+' into a space and throws IllegalArgumentException on a
                // malformed escape, which is caught below.
                for (String part : new String(body, StandardCharsets.UTF_8).split("&")) { String[] item = part.split("=", 2); if (item.length == 2) form.put(item[0], URLDecoder.decode(item[1], "UTF-8")); }
                String value = form.getOrDefault("url", "").trim();
                // A missing url becomes the empty string, which parses to a URI without a host and
                // is rejected. Bad syntax throws IllegalArgumentException.
                URI uri = URI.create(value);
                // Accepts only an exact PIN match, a URL of at most 8192 characters with a host,
                // no user-info part and an http or https scheme.
                if (pin.equals(form.get("pin")) && value.length() <= 8192 && uri.getHost() != null && uri.getUserInfo() == null
                        && ("https".equalsIgnoreCase(uri.getScheme()) || "http".equalsIgnoreCase(uri.getScheme()))) { respond(client, 200, "<h1>Bağlantı TV’ye gönderildi.</h1>"); return value; }
            } catch (IllegalArgumentException ignored) {}
            // Every rejected POST, including a parse error, lands here with a link back to the
            // form path.
            respond(client, 400, "PIN veya IPTV adresi geçersiz. <a href='" + path + "'>Tekrar dene</a>"); return null;
        }

        /**
         * Reads byte by byte up to LF, dropping CR, and fails after 4096 bytes. End of stream
         * before LF throws EOFException, so a final line without a newline counts as an error.
         */
        private static String readLine(InputStream input) throws IOException {
            ByteArrayOutputStream line = new ByteArrayOutputStream(); int value;
            while ((value = input.read()) != -1 && value != '\n') { if (line.size() >= 4096) throw new IOException("Line too long"); if (value != '\r') line.write(value); }
            if (value == -1) throw new EOFException(); return line.toString("US-ASCII");
        }

        /**
         * Content-Length is the UTF-8 byte length of the page, not its character count, because
         * the Turkish text uses multibyte characters. Connection: close matches the one request
         * handled per accepted socket.
         */
        private static void respond(Socket client, int status, String body) throws IOException {
            byte[] html = ("<!doctype html><html lang=tr><meta charset=utf-8><meta name=viewport content='width=device-width,initial-scale=1'><title>Misatra Pro</title><style>body{font:18px system-ui;background:#151321;color:#fff;max-width:420px;margin:35px auto;padding:16px}label,input,button{display:block;margin:12px 0}input{box-sizing:border-box;width:100%;padding:12px;font:inherit}button{padding:12px;font:inherit;background:#35e6d1;border:0;border-radius:8px}a{color:#35e6d1}</style>" + body + "</html>").getBytes(StandardCharsets.UTF_8);
            OutputStream output = client.getOutputStream();
            output.write(("HTTP/1.1 " + status + (status == 200 ? " OK" : " Error") + "\r\nContent-Type: text/html; charset=utf-8\r\nCache-Control: no-store\r\nReferrer-Policy: no-referrer\r\nX-Frame-Options: DENY\r\nConnection: close\r\nContent-Length: " + html.length + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            output.write(html); output.flush();
        }
    }
}
