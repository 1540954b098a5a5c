package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for a unit's own web server, which the unit serves on its access point
 * ("http://192.168.1.1", AddDeviceFragmentAuto reads it from the setting inspire.unit).
 * GET answers the set-up page naming the unit; POST with ssid and ssid_password records the
 * router's Wi-Fi details, after which CloudStandIn registers the unit by its MAC.
 * Made by CloudStandIn.startUnit; it listens on 127.0.0.1 at a free port.
 */
public class UnitStandIn {

    private final HttpServer server;
    final String mac;
    private String ssid;
    private String ssidPassword;

    UnitStandIn(String mac) throws IOException {
        this.mac = mac;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The address the setting inspire.unit takes, for example "http://127.0.0.1:40123". */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The unit's network name: "Inspire-" and the last four hex digits of its MAC. */
    public String name() {
        String hex = mac.replace(":", "").toUpperCase();
        return "Inspire-" + hex.substring(hex.length() - 4);
    }

    /** The router name posted to the unit, or null before any post. */
    public synchronized String ssid() {
        return ssid;
    }

    public synchronized String ssidPassword() {
        return ssidPassword;
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        if (ex.getRequestMethod().equals("POST")) {
            Map<String, String> p = CloudStandIn.form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), new LinkedHashMap<String, String>());
            ssid = p.get("ssid");
            ssidPassword = p.get("ssid_password");
        }
        // AddDeviceFragmentAuto.TestPage knows the set-up page by the text "Inspire-XXXX", so the
        // page carries it as its title; the heading names this unit.
        String page = "<html><head><title>Inspire-XXXX</title></head><body><h1>" + name() + "</h1>"
                + (ssid == null ? "" : "<p>Network: " + ssid + "</p>")
                + "<form method=\"post\" action=\"/\"><input name=\"ssid\"><input name=\"ssid_password\" type=\"password\">"
                + "<input type=\"submit\" name=\"__SL_P_USC\" value=\"Add\"></form></body></html>";
        byte[] b = page.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
        ex.sendResponseHeaders(200, b.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(b);
        }
    }
}
