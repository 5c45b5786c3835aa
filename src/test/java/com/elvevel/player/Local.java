package com.elvevel.player;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import panel.PanelServer;

/**
 * The tests' servers on 127.0.0.1, with the app's settings pointed at them before any app class
 * reads them, and helpers that find views and wait for the app's background work.
 */
public final class Local {
    public static final PanelServer PANEL;
    /** Any path answers what {@link #on} gave it; the hub's catalogue is its /catalog.m3u. */
    public static final Local SERVER = new Local();
    private final HttpServer server;
    private final Map<String, Object[]> answers = new ConcurrentHashMap<>();
    /** The User-Agent of the last request for each path. */
    public final Map<String, String> agents = new ConcurrentHashMap<>();

    static {
        try {
            PANEL = new PanelServer(0);
        } catch (IOException error) {
            throw new UncheckedIOException(error);
        }
        System.setProperty("panel", PANEL.address());
        System.setProperty("catalog", SERVER.url("/catalog.m3u"));
    }

    private Local() {
        try {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        } catch (IOException error) {
            throw new UncheckedIOException(error);
        }
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            agents.put(path, String.valueOf(exchange.getRequestHeaders().getFirst("User-Agent")));
            Object[] answer = answers.getOrDefault(path, new Object[]{404, new byte[0], new String[0]});
            String[] headers = (String[]) answer[2];
            for (int i = 0; i < headers.length; i += 2) exchange.getResponseHeaders().add(headers[i], headers[i + 1]);
            byte[] body = (byte[]) answer[1];
            exchange.sendResponseHeaders((Integer) answer[0], body.length == 0 ? -1 : body.length);
            if (body.length > 0) exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    public String url(String path) { return "http://127.0.0.1:" + server.getAddress().getPort() + path; }

    /** path answers status with body and header name/value pairs; returns its address. */
    public String on(String path, int status, byte[] body, String... headers) {
        answers.put(path, new Object[]{status, body, headers});
        return url(path);
    }

    public String on(String path, int status, String body, String... headers) {
        return on(path, status, body.getBytes(StandardCharsets.UTF_8), headers);
    }

    /** A plain HTTP call from outside the app, as a browser or phone makes it. */
    public static HttpResponse<String> call(String method, String url, String form, String token) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url))
                .method(method, form == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(form))
                .header("Content-Type", "application/x-www-form-urlencoded");
        if (token != null) request.header("Authorization", "Bearer " + token);
        return HttpClient.newBuilder().proxy(HttpClient.Builder.NO_PROXY).build()
                .send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    /** Runs the main looper until the condition holds, letting background threads land. */
    public static void waitFor(String what, BooleanSupplier condition) {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException error) {
                Thread.currentThread().interrupt();
            }
        }
        fail("Timed out waiting for " + what);
    }

    /** The text of the QR code that image shows. */
    public static String decode(ImageView image) throws Exception {
        Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText();
    }

    /** Every view of the type under root, in layout order. */
    public static <T extends View> List<T> all(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) found.add(type.cast(root));
        if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
            found.addAll(all(((ViewGroup) root).getChildAt(i), type));
        return found;
    }

    /** The first view under root whose text or description starts with prefix, or null. */
    public static View find(View root, String prefix) {
        CharSequence text = root instanceof TextView ? ((TextView) root).getText() : null;
        CharSequence description = root.getContentDescription();
        if (text != null && text.toString().startsWith(prefix) || description != null && description.toString().startsWith(prefix)) return root;
        if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
            View found = find(((ViewGroup) root).getChildAt(i), prefix);
            if (found != null) return found;
        }
        return null;
    }
}
