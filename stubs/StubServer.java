/*
 * A stand-in for the app's web server, which can't be had here: JDK only, all state in memory,
 * seeded with one driver and three campaigns. Every call is a POST with form fields (images are a
 * GET) and answers JSON in the shapes the app reads.
 * Run: java stubs/StubServer.java [port]   (default 8080)
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;

public class StubServer {
    public static final String EMAIL = "driver@example.com";
    public static final String PASSWORD = "secret123";
    public static final String[] PROFILE_FIELDS = {"name", "age", "contact", "address", "ic", "car_brand",
            "car_model", "car_year", "car_colour", "bank", "bank_acc_name", "bank_acc_no"};

    /** A campaign: title, slots left, open or closed, and the colour of its picture. */
    static class Campaign {
        final int id;
        final String title;
        int slot;
        final boolean open;
        final int colour;

        Campaign(int id, String title, int slot, boolean open, int colour) {
            this.id = id;
            this.title = title;
            this.slot = slot;
            this.open = open;
            this.colour = colour;
        }
    }

    private final HttpServer server;
    static final String UID = "1";
    String password = PASSWORD;
    String token = null;
    public final Map<String, String> profile = new LinkedHashMap<>();
    final Map<Integer, Campaign> campaigns = new LinkedHashMap<>();
    /** The coordinates posted for each route, keyed by route id. */
    public final Map<Integer, List<Map<String, String>>> routes = new HashMap<>();

    public StubServer(int port) throws IOException {
        String[] values = {"Ali Hassan", "34", "012-3456789", "12 Jalan Mawar, Shah Alam", "900101-10-1234",
                "Proton", "Saga", "2018", "Silver", "City Bank", "Ali Hassan", "1122334455"};
        for (int i = 0; i < PROFILE_FIELDS.length; i++) {
            profile.put(PROFILE_FIELDS[i], values[i]);
        }
        campaigns.put(1, new Campaign(1, "Fresh Juice", 5, true, 0x2E7D32));
        campaigns.put(2, new Campaign(2, "Coffee House", 0, true, 0xEF6C00));
        campaigns.put(3, new Campaign(3, "Summer Sale", 3, false, 0x1565C0));

        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        if (path.startsWith("/images/")) {
            sendImage(ex, path);
            return;
        }
        Map<String, String> params = parse(ex.getRequestURI().getRawQuery());
        params.putAll(parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        boolean known = token != null && token.equals(params.get("token"));
        String out;
        switch (path) {
            case "/login":
                if (EMAIL.equals(params.get("email")) && password.equals(params.get("password"))) {
                    token = UUID.randomUUID().toString();
                    out = "{\"error\":false,\"user\":{\"uid\":" + quote(UID) + ",\"name\":" + quote(profile.get("name"))
                            + ",\"token\":" + quote(token) + "}}";
                } else {
                    out = error("error_msg", "Incorrect email or password.");
                }
                break;
            case "/campaign/list":
                out = known ? campaignList() : error("error_msg", "Invalid token.");
                break;
            case "/route/start":
                out = known ? startRoute(params.get("campaign_id")) : error("error_msg", "Invalid token.");
                break;
            case "/coordinate":
                out = storeCoordinate(params);
                break;
            case "/password/change":
                if (!known) {
                    out = error("error_msg", "Invalid token.");
                } else if (!password.equals(params.get("oldpassword"))) {
                    out = error("error_msg", "Current password is incorrect.");
                } else {
                    password = params.get("newpassword");
                    out = "{\"error\":false,\"msg\":\"Password changed.\"}";
                }
                break;
            case "/profile/get":
                out = known ? "{\"error\":false,\"token\":" + quote(token) + ",\"user\":" + object(profile) + "}"
                        : error("msg", "Invalid token.");
                break;
            case "/profile/set":
                if (known) {
                    for (String field : PROFILE_FIELDS) {
                        profile.put(field, params.getOrDefault(field, ""));
                    }
                    out = "{\"error\":false,\"msg\":\"Profile updated.\"}";
                } else {
                    out = error("msg", "Invalid token.");
                }
                break;
            default:
                send(ex, 404, "application/json", error("error_msg", "Not found.").getBytes(StandardCharsets.UTF_8));
                return;
        }
        send(ex, 200, "application/json", out.getBytes(StandardCharsets.UTF_8));
    }

    private String campaignList() {
        StringBuilder data = new StringBuilder();
        for (Campaign c : campaigns.values()) {
            data.append(data.length() == 0 ? "" : ",")
                    .append("{\"id\":").append(c.id)
                    .append(",\"campaign\":").append(quote(c.title))
                    .append(",\"slot\":").append(c.slot)
                    .append(",\"image_path\":").append(quote("images/" + c.id + ".png"))
                    .append(",\"status\":").append(quote(c.open ? "1" : "0")).append("}");
        }
        return "{\"error\":false,\"data\":[" + data + "]}";
    }

    private String startRoute(String campaignId) {
        Campaign c = campaignId == null || !campaignId.matches("\\d+") ? null : campaigns.get(Integer.valueOf(campaignId));
        if (c == null) {
            return error("error_msg", "No such campaign.");
        } else if (!c.open) {
            return error("error_msg", "This campaign is closed.");
        } else if (c.slot <= 0) {
            return error("error_msg", "No slot left in this campaign.");
        }
        c.slot--;
        int routeId = routes.size() + 1;
        routes.put(routeId, new ArrayList<>());
        return "{\"error\":false,\"route_id\":" + routeId + "}";
    }

    private String storeCoordinate(Map<String, String> params) {
        String routeId = params.getOrDefault("route_id", "");
        List<Map<String, String>> points = routeId.matches("\\d+") ? routes.get(Integer.valueOf(routeId)) : null;
        if (points == null) {
            return "{\"error\":1}";
        }
        Map<String, String> point = new HashMap<>();
        point.put("latitude", params.get("latitude"));
        point.put("longitude", params.get("longitude"));
        point.put("locality", params.getOrDefault("locality", ""));
        point.put("sub_locality", params.getOrDefault("sub_locality", ""));
        points.add(point);
        return "{\"error\":0}";
    }

    private void sendImage(HttpExchange ex, String path) throws IOException {
        String id = path.substring("/images/".length()).replace(".png", "");
        Campaign c = id.matches("\\d+") ? campaigns.get(Integer.valueOf(id)) : null;
        if (c == null) {
            send(ex, 404, "text/plain", new byte[0]);
            return;
        }
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 64; x++) {
            for (int y = 0; y < 64; y++) {
                image.setRGB(x, y, c.colour);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        send(ex, 200, "image/png", png.toByteArray());
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    private static Map<String, String> parse(String form) {
        Map<String, String> map = new HashMap<>();
        if (form != null && !form.isEmpty()) {
            for (String pair : form.split("&")) {
                int eq = pair.indexOf('=');
                map.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
            }
        }
        return map;
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    private static String error(String key, String msg) {
        return "{\"error\":true," + quote(key) + ":" + quote(msg) + "}";
    }

    private static String object(Map<String, String> map) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : map.entrySet()) {
            sb.append(sb.length() == 0 ? "{" : ",").append(quote(e.getKey())).append(":").append(quote(e.getValue()));
        }
        return sb.append("}").toString();
    }

    private static String quote(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (char ch : s.toCharArray()) {
            if (ch == '"' || ch == '\\') {
                sb.append('\\').append(ch);
            } else if (ch < 0x20) {
                sb.append(String.format("\\u%04x", (int) ch));
            } else {
                sb.append(ch);
            }
        }
        return sb.append('"').toString();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        new StubServer(port);
        System.out.println("Stand-in server on http://localhost:" + port + "/, driver " + EMAIL + " / " + PASSWORD);
    }
}
