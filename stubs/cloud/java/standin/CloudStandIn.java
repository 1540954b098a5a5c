package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Stand-in for the heating cloud service: the API that the app reaches at Globals.server +
 * "/api.php" and the auto-register service at .../registration/add_device_auto_register.php.
 * One HTTP server on 127.0.0.1 at a free port serves both (any path ending in those names).
 * It holds accounts, their phones and units, loaded from a data file (stubs/cloud/start-data.xml
 * shows the format) or built by a test; every message posted with a key, and each register_user
 * and lost_password, is recorded in order.
 * A unit's data is kept flat, keyed as the app keys it ("Section-Sub-Name", Segment, geofence and
 * device numbered from 1), and served nested two levels below the root.
 * Plus_Version and Landlord_Version are served "No" unless a test calls markPlus / markLandlord.
 */
public class CloudStandIn {

    /** Function names by the number that set_function and set_geofence send. */
    private static final String[] FUNCTIONS = {"---", "Off", "Program 1", "Program 2", "Both", "On", "Boost"};
    private static final Pattern FENCE = Pattern.compile("Geofences-geofence(\\d+)-(.+)");

    /** One posted message: the unit it names (device_id), the message and every posted field. */
    public static class Message {
        public final String unit;
        public final String message;
        public final Map<String, String> params;

        Message(Map<String, String> params) {
            this.unit = params.get("device_id");
            this.message = params.get("message");
            this.params = params;
        }

        public String toString() {
            return unit + " " + message + " " + params;
        }
    }

    private static class Account {
        String password;
        List<Map<String, String>> phones = new ArrayList<Map<String, String>>();
    }

    private static class Unit {
        String owner, name, zone, type;
        Map<String, String> data;
        boolean plus, landlord;
        UnitStandIn ap;
    }

    private final HttpServer server;
    private final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
    private final Map<String, String> keys = new HashMap<String, String>();
    private final Map<Long, Unit> units = new LinkedHashMap<Long, Unit>();
    private final List<Message> messages = new ArrayList<Message>();
    /** The push token (device_token) that each phone (device_id) sent at its last log-in. */
    private final Map<String, String> tokens = new HashMap<String, String>();
    private int phoneId = 0;
    private boolean answering = true;
    private boolean indenting = false;
    private String dropping = null;

    private CloudStandIn() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static CloudStandIn start() throws IOException {
        return new CloudStandIn();
    }

    /** "http://127.0.0.1:PORT"; the API answers at any path ending in /api.php. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        clear();
    }

    /** Forgets every account, key, unit and message (each test starts from its own data). */
    public synchronized void clear() {
        for (Unit u : units.values()) {
            if (u.ap != null) {
                u.ap.stop();
            }
        }
        accounts.clear();
        keys.clear();
        units.clear();
        messages.clear();
        answering = true;
        indenting = false;
        dropping = null;
        tokens.clear();
    }

    public void load(File file) throws Exception {
        load(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    /**
     * Adds what the data holds: cloud > account (user, password, optional key) > phone
     * (phone_name, phone_active, phone_unique_id) and unit (device_id, name, zone_name, type; its
     * elements are the unit's data as the app receives it). A unit outside any account belongs to
     * none yet (the auto-register service gives it one).
     */
    public synchronized void load(String xml) throws Exception {
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new InputSource(new StringReader(xml))).getDocumentElement();
        for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (!(n instanceof Element)) {
                continue;
            }
            Element e = (Element) n;
            if (e.getTagName().equals("unit")) {
                loadUnit(null, e);
            }
            if (e.getTagName().equals("account")) {
                String user = e.getAttribute("user");
                addAccount(user, e.getAttribute("password"));
                if (e.hasAttribute("key")) {
                    keys.put(e.getAttribute("key"), user);
                }
                for (Node c = e.getFirstChild(); c != null; c = c.getNextSibling()) {
                    if (c instanceof Element && ((Element) c).getTagName().equals("phone")) {
                        Element p = (Element) c;
                        addPhone(user, p.getAttribute("phone_name"), p.getAttribute("phone_unique_id"), p.getAttribute("phone_active"));
                    }
                    if (c instanceof Element && ((Element) c).getTagName().equals("unit")) {
                        loadUnit(user, (Element) c);
                    }
                }
            }
        }
    }

    private void loadUnit(String user, Element e) {
        Map<String, String> data = new LinkedHashMap<String, String>();
        flatten(e, "", data);
        addUnit(user, Long.parseLong(e.getAttribute("device_id")), e.getAttribute("name"), e.getAttribute("zone_name"), e.getAttribute("type"), data);
    }

    /** Adds an account and returns a new key for it (the key a logged-in phone keeps). */
    public synchronized String addAccount(String user, String password) {
        Account a = new Account();
        a.password = password;
        accounts.put(user, a);
        return addKey(user);
    }

    private String addKey(String user) {
        String key = UUID.randomUUID().toString().replace("-", "");
        keys.put(key, user);
        return key;
    }

    /** Adds a phone to the account's phones, with the next phone_id; active is "1" or "0". */
    public synchronized void addPhone(String user, String name, String uniqueId, String active) {
        Map<String, String> p = new LinkedHashMap<String, String>();
        p.put("phone_id", String.valueOf(++phoneId));
        p.put("phone_name", name);
        p.put("phone_active", active);
        p.put("phone_unique_id", uniqueId);
        accounts.get(user).phones.add(p);
    }

    /** Adds a unit to user's account (null: to none yet); data is keyed as the app keys it. */
    public synchronized void addUnit(String user, long id, String name, String zone, String type, Map<String, String> data) {
        Unit u = new Unit();
        u.owner = user;
        u.name = name;
        u.zone = zone;
        u.type = type;
        u.data = new LinkedHashMap<String, String>(data);
        units.put(id, u);
    }

    /** The unit's stored data itself: a test may read it or change it. */
    public synchronized Map<String, String> data(long id) {
        return units.get(id).data;
    }

    public synchronized void markPlus(long id) {
        units.get(id).plus = true;
    }

    public synchronized void markLandlord(long id) {
        units.get(id).landlord = true;
    }

    /** Off: every request is dropped without a reply, as when the service cannot be reached. */
    public synchronized void answer(boolean on) {
        answering = on;
    }

    /** On: replies are indented, as a service's may be, so that text lies between the elements. */
    public synchronized void indent(boolean on) {
        indenting = on;
    }

    /** Requests for that action (null: none) are dropped without a reply, as when one request fails. */
    public synchronized void drop(String action) {
        dropping = action;
    }

    /** Every message posted so far (register_user, lost_password, or with a known key), in order. */
    public synchronized List<Message> messages() {
        return new ArrayList<Message>(messages);
    }

    /** The push token that the phone with this device_id sent at its last log-in. */
    public synchronized String token(String phoneId) {
        return tokens.get(phoneId);
    }

    /** Starts the web server of unit id's access point, whose BSSID is mac. */
    public synchronized UnitStandIn startUnit(long id, String mac) throws IOException {
        Unit u = units.get(id);
        u.ap = new UnitStandIn(mac);
        return u.ap;
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        if (!answering) {
            ex.close();
            return;
        }
        Map<String, String> p = form(ex.getRequestURI().getRawQuery(), new LinkedHashMap<String, String>());
        form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), p);
        if (p.containsKey("action") && p.get("action").equals(dropping)) {
            ex.close();
            return;
        }
        String path = ex.getRequestURI().getPath();
        String reply;
        try {
            if (path.endsWith("/registration/add_device_auto_register.php")) {
                reply = register(p.get("mac"), p.get("keypair"));
            } else if (path.endsWith("/api.php")) {
                reply = "<response>" + api(p) + "</response>";
            } else {
                ex.sendResponseHeaders(404, -1);
                return;
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            ex.sendResponseHeaders(500, -1);
            return;
        }
        if (indenting) {
            reply = reply.replaceAll("><(?!/)", ">\n  <");
        }
        byte[] b = reply.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
        ex.sendResponseHeaders(200, b.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(b);
        }
    }

    private String register(String mac, String key) {
        for (Map.Entry<Long, Unit> e : units.entrySet()) {
            Unit u = e.getValue();
            if (u.ap != null && u.ap.ssid() != null && u.ap.mac.replace(":", "").equalsIgnoreCase(mac)) {
                if (u.owner != null) {
                    return "unit already registered|" + e.getKey();
                }
                if (keys.containsKey(key)) {
                    u.owner = keys.get(key);
                    return "unit registered|" + e.getKey();
                }
                return "unknown key";
            }
        }
        return "unit not alive";
    }

    private String api(Map<String, String> p) {
        String action = String.valueOf(p.get("action"));
        String message = String.valueOf(p.get("message"));
        if (action.equals("connect")) {
            Account a = accounts.get(p.get("username"));
            if (a == null || !a.password.equals(p.get("password"))) {
                return result("2", "Invalid username or password");
            }
            String key = addKey(p.get("username"));
            tokens.put(p.get("device_id"), p.get("device_token"));
            if (phone(a, "phone_unique_id", p.get("device_id")) == null) {
                addPhone(p.get("username"), p.get("device_name"), p.get("device_id"), "1");
            }
            return "<result>" + el("key", key) + "</result>";
        }
        if (message.equals("register_user") || message.equals("lost_password")) {
            messages.add(new Message(p));
        }
        if (message.equals("register_user")) {
            if (accounts.containsKey(p.get("value"))) {
                return result("2", "Email address already registered");
            }
            addAccount(p.get("value"), p.get("value2"));
            return result("0", "Success");
        }
        if (message.equals("lost_password")) {
            return accounts.containsKey(p.get("value")) ? result("0", "Success") : result("2", "Email address not found");
        }
        String user = keys.get(p.get("key"));
        if (user == null) {
            return result("26", "Invalid key");
        }
        Account a = accounts.get(user);
        Unit u = null;
        try {
            u = units.get(Long.valueOf(p.get("device_id")));
        } catch (NumberFormatException e) {
        }
        if (u != null && !user.equals(u.owner)) {
            u = null;
        }
        if (action.equals("get_devices")) {
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<Long, Unit> e : units.entrySet()) {
                Unit d = e.getValue();
                if (user.equals(d.owner)) {
                    int sensors = 0;
                    for (String k : d.data.keySet()) {
                        sensors += k.matches("Smart_Sensors-Sensor_\\d+-Name") ? 1 : 0;
                    }
                    sb.append("<device>").append(el("device_id", String.valueOf(e.getKey()))).append(el("name", d.name))
                            .append(el("zone_name", d.zone)).append(el("type", d.type)).append(el("sensor_count", String.valueOf(sensors))).append("</device>");
                }
            }
            return sb.length() == 0 ? result("27", "No units found") : "<devices>" + sb + "</devices>";
        }
        if (action.equals("get_phones")) {
            StringBuilder sb = new StringBuilder("<result>" + el("code", "0") + "</result><phones>");
            for (Map<String, String> ph : a.phones) {
                sb.append("<device>");
                for (Map.Entry<String, String> e : ph.entrySet()) {
                    sb.append(el(e.getKey(), e.getValue()));
                }
                sb.append("</device>");
            }
            return sb + "</phones>";
        }
        if (action.equals("send_message")) {
            messages.add(new Message(p));
            return send(a, u, message, p);
        }
        if (u == null) {
            return result("27", "No units found");
        }
        if (action.equals("get_device_information")) {
            Map<String, String> d = new LinkedHashMap<String, String>(u.data);
            d.put("Plus_Version", u.plus ? "Yes" : "No");
            d.put("Landlord_Version", u.landlord ? "Yes" : "No");
            Tree t = new Tree();
            for (Map.Entry<String, String> e : d.entrySet()) {
                Tree n = t;
                for (String part : e.getKey().split("-")) {
                    n = n.kids.computeIfAbsent(part, k -> new Tree());
                }
                n.value = e.getValue();
            }
            StringBuilder sb = new StringBuilder("<data>");
            t.write(sb);
            return sb + "</data>";
        }
        if (action.equals("get_summary")) {
            String s = u.data.getOrDefault("Current_Function", "") + (u.data.containsKey("Current_Temperature") ? ", " + u.data.get("Current_Temperature") + "\u00b0C" : "");
            return result("7", s);
        }
        if (action.equals("get_geo_information")) {
            StringBuilder sb = new StringBuilder("<geofences>");
            for (Map<String, String> f : fences(new LinkedHashMap<String, String>(u.data)).values()) {
                if ("Yes".equals(f.get("active"))) {
                    sb.append("<geofence>").append(el("id", f.get("id"))).append(el("name", f.get("name"))).append(el("distance", f.get("distance")));
                    if (u.data.containsKey("Geofences-home_location")) {
                        sb.append(el("home_location", u.data.get("Geofences-home_location")));
                    }
                    sb.append("</geofence>");
                }
            }
            return sb + "</geofences>";
        }
        return result("1", "Unknown action");
    }

    /** Answers a keyed message, changing the stored data where a later reply shows the change. */
    private String send(Account a, Unit u, String message, Map<String, String> p) {
        String id = p.get("value_id");
        String value = p.get("value");
        if (message.equals("set_unit_code")) {
            return result("34", "Invalid unit code");
        }
        if (message.equals("set_password")) {
            if (!a.password.equals(value)) {
                return result("25", "Old password is incorrect");
            }
            a.password = p.get("value2");
        }
        Map<String, String> ph = phone(a, "phone_id", id);
        if (ph != null && message.equals("rename_phone")) {
            ph.put("phone_name", value);
        }
        if (ph != null && message.equals("active_phone")) {
            ph.put("phone_active", value);
        }
        if (ph != null && message.equals("delete_phone")) {
            a.phones.remove(ph);
        }
        if (u == null) {
            return result("0", "Success");
        }
        if (message.equals("set_function")) {
            u.data.put("Current_Function", function(value));
        }
        if (message.equals("set_unitname")) {
            u.name = value;
        }
        if (message.equals("set_zonename")) {
            u.zone = value;
        }
        if (message.equals("set_home_location")) {
            u.data.put("Geofences-home_location", value + "," + p.get("value2"));
        }
        if (message.equals("copy_geofences")) {
            Unit to = units.get(Long.valueOf(id));
            if (to != null && u.owner.equals(to.owner)) {
                fences(to.data);
                put(to.data, fences(new LinkedHashMap<String, String>(u.data)));
            }
        }
        if (message.equals("set_geofence") || message.equals("delete_geofence") || message.equals("set_single_geo_active")) {
            TreeMap<Integer, Map<String, String>> fs = fences(u.data);
            Map<String, String> f = null;
            for (Map<String, String> g : fs.values()) {
                f = id.equals(g.get("id")) ? g : f;
            }
            if (f == null && message.equals("set_geofence")) {
                f = new LinkedHashMap<String, String>();
                f.put("id", id);
                f.put("active", "Yes");
                fs.put(fs.isEmpty() ? 1 : fs.lastKey() + 1, f);
            }
            if (f != null && message.equals("set_geofence")) {
                f.put("name", p.get("value3"));
                f.put("start_time", time(p.get("value_time")));
                f.put("stop_time", time(p.get("value_time2")));
                f.put("distance", p.get("value4"));
                f.put("enter_fence_action", function(value));
                f.put("enter_fence_temperature", p.get("value_temp"));
                f.put("exit_fence_action", function(p.get("value2")));
                f.put("exit_fence_temperature", p.get("value_temp2"));
            }
            if (f != null && message.equals("set_single_geo_active")) {
                f.put("active", value.equals("2") ? "Yes" : "No");
            }
            if (f != null && message.equals("delete_geofence")) {
                fs.values().remove(f);
            }
            put(u.data, fs);
        }
        return result("0", "Success");
    }

    private static Map<String, String> phone(Account a, String field, String value) {
        for (Map<String, String> ph : a.phones) {
            if (ph.get(field).equals(value)) {
                return ph;
            }
        }
        return null;
    }

    /** Takes the Geofences-geofenceN-field keys out of data, as fence N's field map. */
    private static TreeMap<Integer, Map<String, String>> fences(Map<String, String> data) {
        TreeMap<Integer, Map<String, String>> fs = new TreeMap<Integer, Map<String, String>>();
        for (Iterator<Map.Entry<String, String>> i = data.entrySet().iterator(); i.hasNext(); ) {
            Map.Entry<String, String> e = i.next();
            Matcher m = FENCE.matcher(e.getKey());
            if (m.matches()) {
                fs.computeIfAbsent(Integer.valueOf(m.group(1)), k -> new LinkedHashMap<String, String>()).put(m.group(2), e.getValue());
                i.remove();
            }
        }
        return fs;
    }

    /** Puts fences back into data, numbered from 1 in order. */
    private static void put(Map<String, String> data, TreeMap<Integer, Map<String, String>> fs) {
        int n = 0;
        for (Map<String, String> f : fs.values()) {
            n++;
            for (Map.Entry<String, String> e : f.entrySet()) {
                data.put("Geofences-geofence" + n + "-" + e.getKey(), e.getValue());
            }
        }
    }

    private static String function(String n) {
        try {
            return FUNCTIONS[Integer.parseInt(n)];
        } catch (RuntimeException e) {
            return n;
        }
    }

    /** "0730" as the app stores it, "07:30". */
    private static String time(String t) {
        return t.length() == 4 ? t.substring(0, 2) + ":" + t.substring(2) : t;
    }

    /** Keys of the unit data below element e, as the app's parsers form them. */
    private static void flatten(Element e, String path, Map<String, String> out) {
        Map<String, Integer> count = new HashMap<String, Integer>();
        String text = "";
        for (Node c = e.getFirstChild(); c != null; c = c.getNextSibling()) {
            if (c instanceof Element) {
                String name = c.getNodeName();
                if (name.equals("Segment") || name.equals("geofence") || name.equals("device")) {
                    name = name + count.merge(name, 1, Integer::sum);
                }
                flatten((Element) c, path.isEmpty() ? name : path + "-" + name, out);
            } else if (c.getNodeType() == Node.TEXT_NODE) {
                text = text + c.getNodeValue().trim();
            }
        }
        if (!path.isEmpty() && !text.isEmpty()) {
            out.put(path, text);
        }
    }

    /** The nested form of flat data: one node per key part, numbered parts written unnumbered. */
    private static class Tree {
        String value;
        Map<String, Tree> kids = new LinkedHashMap<String, Tree>();

        void write(StringBuilder sb) {
            for (Map.Entry<String, Tree> k : kids.entrySet()) {
                String name = k.getKey().replaceAll("^(Segment|geofence|device)\\d+$", "$1");
                sb.append('<').append(name).append('>').append(esc(k.getValue().value));
                k.getValue().write(sb);
                sb.append("</").append(name).append('>');
            }
        }
    }

    private static String result(String code, String message) {
        return "<result>" + el("code", code) + el("message", message) + "</result>";
    }

    private static String el(String name, String value) {
        return "<" + name + ">" + esc(value) + "</" + name + ">";
    }

    private static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * Adds the fields of a form body or query to into; the app posts some values unencoded. A
     * repeated array field (name[]) keeps every value in order, comma-joined.
     */
    static Map<String, String> form(String s, Map<String, String> into) {
        if (s != null && !s.isEmpty()) {
            for (String pair : s.split("&")) {
                int i = pair.indexOf('=');
                String name = decode(i < 0 ? pair : pair.substring(0, i));
                String value = decode(i < 0 ? "" : pair.substring(i + 1));
                into.put(name, name.endsWith("[]") && into.containsKey(name) ? into.get(name) + "," + value : value);
            }
        }
        return into;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }
}
