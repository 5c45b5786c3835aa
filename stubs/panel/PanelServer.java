/*
 * Stand-in for the player's web panel (PANEL, "https://panel.example"), a server that can't be
 * had here: a small working replacement written from MainActivity's calls. It registers devices,
 * keeps them, their playlists and their one-time QR tickets in memory, and serves the page that
 * a ticket's QR leads to. JDK only. Run: java stubs/panel/PanelServer.java PORT
 */
package panel;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class PanelServer {
    private static final int TICKET_SECONDS = 300;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Device> devices = new HashMap<>();
    private final Map<String, Ticket> tickets = new HashMap<>();
    private final HttpServer server;

    private static final class Device {
        final List<String[]> playlists = new ArrayList<>();
        String selected = "", mac = "", pin = "";
    }

    private record Ticket(Device device, long expires) {}

    public PanelServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        PanelServer panel = new PanelServer(args.length > 0 ? Integer.parseInt(args[0]) : 8480);
        System.out.println("Panel replacement on " + panel.address());
    }

    public String address() { return "http://127.0.0.1:" + server.getAddress().getPort(); }

    public void stop() { server.stop(0); }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod(), path = exchange.getRequestURI().getPath();
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            Device device = authorization == null || !authorization.startsWith("Bearer ") ? null
                    : devices.get(authorization.substring(7));
            if ("/api/player/register".equals(path) && "POST".equals(method)) {
                String token = hex(32);
                devices.put(token, new Device());
                json(exchange, 200, "{\"token\":" + quote(token) + ",\"code\":" + quote(hex(3).toUpperCase(Locale.ROOT))
                        + ",\"key\":" + quote(hex(4)) + "}");
            } else if ("/api/player/playlist".equals(path) && "GET".equals(method)) {
                if (device == null) { json(exchange, 404, "{\"error\":\"unknown device\"}"); return; }
                String list = query(exchange.getRequestURI(), "list");
                for (String[] playlist : device.playlists) if (playlist[0].equals(list)) device.selected = list;
                json(exchange, 200, playlist(device));
            } else if ("/api/player/qr".equals(path) && "POST".equals(method)) {
                if (device == null) { json(exchange, 404, "{\"error\":\"unknown device\"}"); return; }
                String ticket = hex(32);
                tickets.put(ticket, new Ticket(device, System.currentTimeMillis() + TICKET_SECONDS * 1000L));
                json(exchange, 200, "{\"ticket\":" + quote(ticket) + ",\"ttl\":" + TICKET_SECONDS + "}");
            } else if (path.startsWith("/playlist/qr/")) {
                page(exchange, method, path.substring("/playlist/qr/".length()));
            } else {
                html(exchange, 404, "Not found.");
            }
        } finally {
            exchange.close();
        }
    }

    private String playlist(Device device) {
        StringBuilder body = new StringBuilder("{\"status\":").append(quote(device.playlists.isEmpty() ? "waiting" : "ready"));
        if (!device.playlists.isEmpty()) {
            body.append(",\"playlists\":[");
            String url = "";
            for (String[] playlist : device.playlists) {
                if (body.charAt(body.length() - 1) == '}') body.append(',');
                body.append("{\"id\":").append(quote(playlist[0])).append(",\"name\":").append(quote(playlist[1])).append('}');
                if (playlist[0].equals(device.selected)) url = playlist[2];
            }
            body.append("],\"selected\":").append(quote(device.selected)).append(",\"playlist_url\":").append(quote(url))
                    .append(",\"mac\":").append(quote(device.mac)).append(",\"pin\":").append(quote(device.pin));
        }
        return body.append('}').toString();
    }

    /** The page a one-time QR leads to: a form whose POST adds a playlist to the ticket's device. */
    private void page(HttpExchange exchange, String method, String id) throws IOException {
        Ticket ticket = tickets.get(id);
        if (ticket == null || ticket.expires() < System.currentTimeMillis()) {
            tickets.remove(id);
            html(exchange, 404, "This QR code has expired. Refresh the QR on the TV.");
        } else if ("GET".equals(method)) {
            html(exchange, 200, "<form method=post><label>Name <input name=name required></label>"
                    + "<label>M3U address <input name=url type=url required></label><button>Add playlist</button></form>");
        } else if ("POST".equals(method)) {
            Map<String, String> form = new HashMap<>();
            String body = new String(exchange.getRequestBody().readNBytes(16_000), StandardCharsets.UTF_8);
            for (String pair : body.split("&")) {
                String[] item = pair.split("=", 2);
                if (item.length == 2) form.put(item[0], URLDecoder.decode(item[1], StandardCharsets.UTF_8));
            }
            String name = form.getOrDefault("name", "").trim(), url = form.getOrDefault("url", "").trim();
            if (name.isEmpty() || !url.matches("(?i)https?://\\S+")) { html(exchange, 400, "Name and an http(s) M3U address are needed."); return; }
            tickets.remove(id);
            Device device = ticket.device();
            if (device.playlists.isEmpty()) {
                device.mac = String.format(Locale.ROOT, "00:1A:79:%02X:%02X:%02X", random.nextInt(256), random.nextInt(256), random.nextInt(256));
                device.pin = String.format(Locale.ROOT, "%06d", random.nextInt(1_000_000));
            }
            device.selected = hex(4);
            device.playlists.add(new String[]{device.selected, name, url});
            html(exchange, 200, "Playlist added. Press Refresh on the TV.");
        } else {
            html(exchange, 405, "Method not allowed.");
        }
    }

    private static String query(URI uri, String name) {
        String query = uri.getRawQuery();
        if (query != null) for (String pair : query.split("&")) {
            String[] item = pair.split("=", 2);
            if (item.length == 2 && item[0].equals(name)) return URLDecoder.decode(item[1], StandardCharsets.UTF_8);
        }
        return null;
    }

    private String hex(int bytes) {
        byte[] value = new byte[bytes];
        random.nextBytes(value);
        StringBuilder text = new StringBuilder();
        for (byte b : value) text.append(String.format(Locale.ROOT, "%02x", b));
        return text.toString();
    }

    private static String quote(String value) {
        StringBuilder text = new StringBuilder("\"");
        for (char c : value.toCharArray()) {
            if (c == '"' || c == '\\') text.append('\\').append(c);
            else if (c < 0x20) text.append(String.format(Locale.ROOT, "\\u%04x", (int) c));
            else text.append(c);
        }
        return text.append('"').toString();
    }

    private static void json(HttpExchange exchange, int status, String body) throws IOException {
        send(exchange, status, "application/json", body);
    }

    private static void html(HttpExchange exchange, int status, String body) throws IOException {
        send(exchange, status, "text/html; charset=utf-8", "<!doctype html><meta charset=utf-8><title>Panel</title>" + body);
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
    }
}
