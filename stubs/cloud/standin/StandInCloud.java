package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the app's cloud, which cannot be had here: one JDK-only program with its state in
 * memory. It serves the app's HTTP API on loopback (users, tokens, SMS codes, devices and owners,
 * shares, messages, service orders, scores, uploaded files, PM readings, the app version). Every
 * answer is computed from that state and the request. It prints each SMS code and mail it "sends".
 * With {@link #startDevices} it also runs the device protocol: TLS entry and work servers and simulated
 * purifiers on UDP (DeviceCloud, Purifier). Tests start it in-process; {@link #main} starts it alone.
 */
public class StandInCloud {

    static final int NOT_LOGGED_IN = 1;
    static final int GENERIC = 100001;
    static final int WRONG_PASSWORD = 100002;
    static final int NO_SUCH_USER = 100003;
    static final int LOCKED = 100004;
    static final int SMS_WRONG = 100005;
    static final int USER_EXISTS = 100006;
    static final int BAD_EMAIL = 100007;

    /** The version the stand-in offers; the app compares its digits with its own version code. */
    public String appVersion = "1.0.1";
    /** Whether that release is a forced update (ifForceUpdate 1: the app downloads it without asking). */
    public boolean forceUpdate;
    public byte[] apk = "stand-in apk".getBytes(StandardCharsets.UTF_8);

    final Map<String, User> users = new LinkedHashMap<String, User>();
    final Map<String, String> tokens = new HashMap<String, String>();
    final Map<String, String> smsCodes = new HashMap<String, String>();
    final Map<String, String> mails = new HashMap<String, String>();
    final Set<String> locked = new HashSet<String>();
    final Map<String, byte[]> files = new HashMap<String, byte[]>();
    final Map<String, Map<String, String>> devices = new LinkedHashMap<String, Map<String, String>>();
    final Map<String, Share> shares = new LinkedHashMap<String, Share>();
    final Map<String, Order> orders = new LinkedHashMap<String, Order>();
    final Map<String, List<long[]>> pmReadings = new HashMap<String, List<long[]>>();
    final Map<String, Integer> outdoorPm = new HashMap<String, Integer>();
    private final SecureRandom random = new SecureRandom();
    private int nextId = 1;
    private HttpServer server;

    static class User {
        String username, password, phone = "", address = "", provincecity = "", birthday = "", imageName = "";
        int sex, totalScore, signDayCount;
        String lastSignDay, lastShareDay;
        final List<Map<String, Object>> messages = new ArrayList<Map<String, Object>>();
    }

    static class Share {
        String mac, owner, target;
        boolean active;
        long time;
    }

    static class Order {
        String id, owner, mac, name, phone, address, remark, deviceName, deviceType;
        List<String> faultTypes, images;
        String createTime;
        int state = 1;
        String repairmanName = "", repairmanPhone = "";
        final List<long[]> progress = new ArrayList<long[]>();
        int score = -1;
        String content, evaluateTime;
    }

    final DeviceCloud deviceCloud = new DeviceCloud(this);

    /** Args: [http port] [--account name --password plain]: the account gets a bound type-9 purifier. */
    public static void main(String[] args) throws Exception {
        int port = 8080;
        String account = null;
        String password = "";
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--account")) {
                account = args[++i];
            } else if (args[i].equals("--password")) {
                password = args[++i];
            } else {
                port = Integer.parseInt(args[i]);
            }
        }
        StandInCloud cloud = start(port);
        System.out.println("stand-in cloud on " + cloud.baseUrl());
        cloud.startDevices(43391, Integer.getInteger("iotree.udp.port", 43390), Integer.getInteger("iotree.easylink.port", 43393));
        if (account != null) {
            String mac = "C89346" + md5(account).substring(0, 6).toUpperCase();
            cloud.addUser(account, password);
            cloud.addDevice(account, mac, "E1", "Purifier", "");
            System.out.println("stand-in purifier " + mac + " (type E1) bound to " + account);
        }
    }

    public static StandInCloud start(int port) throws IOException {
        StandInCloud cloud = new StandInCloud();
        cloud.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        cloud.server.createContext("/", cloud.new Api());
        cloud.server.start();
        return cloud;
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        deviceCloud.stop();
    }

    // ----- the device protocol (DeviceCloud, Purifier) -----

    /** The TLS entry server, a work server on a free port, the purifiers' UDP port and the EasyLink port, on loopback. */
    public void startDevices(int entryPort, int udpPort, int easylinkPort) throws IOException {
        deviceCloud.start(entryPort, udpPort, easylinkPort);
    }

    /** A simulated purifier bound to owner; typeCode as the app's DeviceTypeUtil ("E1" layout 9, "C2" layout 5). */
    public synchronized void addDevice(String owner, String mac, String typeCode, String name, String city) {
        deviceCloud.addDevice(owner, mac, typeCode, name, city);
    }

    /** A purifier that stops answering goes offline on the LAN and on the cloud. */
    public synchronized void setAnswering(String mac, boolean answering) {
        deviceCloud.setAnswering(mac, answering);
    }

    /** The purifier's filter has run this many hours (0: a new one); it reports the life left. */
    public synchronized void useFilter(String mac, int hours) {
        deviceCloud.useFilter(mac, hours);
    }

    /** A LAN-only purifier is not joined to the cloud. */
    public synchronized void setLanOnly(String mac, boolean lanOnly) {
        deviceCloud.setLanOnly(mac, lanOnly);
    }

    /** How many searches (0x23) a purifier has answered. */
    public synchronized int searches(String mac) {
        return deviceCloud.searches(mac);
    }

    /** An unbound purifier that joins the LAN and the cloud once EasyLink sends it this Wi-Fi. */
    public synchronized void waitForProvisioning(String mac, String typeCode, String ssid, String wifiPassword) {
        deviceCloud.waitForProvisioning(mac, typeCode, ssid, wifiPassword);
    }

    // ----- hooks for a run or a test: what a person would read in an SMS or a mail -----

    public synchronized String smsCode(String phone) {
        return smsCodes.get(phone);
    }

    public synchronized String mailedPassword(String username) {
        return mails.get(username);
    }

    /** The service locks an account (as after too many wrong tries): its log-ins are refused. */
    public synchronized void lockUser(String username) {
        locked.add(username);
    }

    public synchronized void revokeTokens(String username) {
        tokens.values().removeAll(Collections.singleton(username));
    }

    /** The bytes of an uploaded file (a fault report's picture, an avatar), or null. */
    public synchronized byte[] uploadedFile(String name) {
        return files.get(name);
    }

    /** The service side works an order one step on; false when there is no step left. */
    public synchronized boolean advanceOrder(String serviceId) {
        Order o = orders.get(serviceId);
        return o != null && Service.advance(o);
    }

    /** The service side drops an order (e.g. one opened by mistake); false when there is none. */
    public synchronized boolean removeOrder(String serviceId) {
        return orders.remove(serviceId) != null;
    }

    /** Adds a message of the given type (2 advert, 3 system notice) to a user's list. */
    public synchronized String addMessage(String username, int type, String content) {
        Map<String, Object> m = map("id", newId(), "content", content, "type", type, "time", System.currentTimeMillis());
        users.get(username).messages.add(0, m);
        return (String) m.get("id");
    }

    /** Records an indoor PM2.5 reading of a device (the simulated devices report theirs). */
    public synchronized void recordPm(String mac, int pm25, long time) {
        List<long[]> list = pmReadings.get(mac.toUpperCase());
        if (list == null) {
            list = new ArrayList<long[]>();
            pmReadings.put(mac.toUpperCase(), list);
        }
        list.add(new long[]{time, pm25});
    }

    /** The outdoor reading kept per city; a city seen for the first time gets one derived from its name. */
    int outdoorPm(String city) {
        String key = city == null ? "" : city;
        if (!outdoorPm.containsKey(key)) {
            outdoorPm.put(key, 20 + Math.abs(key.hashCode() % 130));
        }
        return outdoorPm.get(key);
    }

    /** Averages of the recorded readings per hour (type 1, 24), day (type 2, 30) or month (type 3, 12); -1 = none. */
    List<Object> pmStatistic(String mac, int type) {
        int field = type == 1 ? Calendar.HOUR_OF_DAY : type == 2 ? Calendar.DAY_OF_MONTH : Calendar.MONTH;
        int count = type == 1 ? 24 : type == 2 ? 30 : 12;
        Calendar start = Calendar.getInstance();
        start.set(Calendar.MILLISECOND, 0);
        start.set(Calendar.SECOND, 0);
        start.set(Calendar.MINUTE, 0);
        if (type > 1) {
            start.set(Calendar.HOUR_OF_DAY, 0);
        }
        if (type > 2) {
            start.set(Calendar.DAY_OF_MONTH, 1);
        }
        start.add(field, 1 - count);
        List<Object> points = new ArrayList<Object>();
        List<long[]> readings = pmReadings.containsKey(mac) ? pmReadings.get(mac) : new ArrayList<long[]>();
        for (int i = 0; i < count; i++) {
            long from = start.getTimeInMillis();
            start.add(field, 1);
            long sum = 0;
            int n = 0;
            for (long[] r : readings) {
                if (r[0] >= from && r[0] < start.getTimeInMillis()) {
                    sum += r[1];
                    n++;
                }
            }
            points.add(map("datetime", from, "pm25", n == 0 ? -1f : (float) sum / n));
        }
        return points;
    }

    public static String md5(String text) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : d) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Creates an account as sign-up does. */
    public synchronized void addUser(String username, String password) {
        User u = new User();
        u.username = username;
        u.password = md5(password);
        users.put(username, u);
    }

    String newId() {
        return String.valueOf(System.currentTimeMillis() % 100000000L * 100 + (nextId++ % 100));
    }

    static String today() {
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
    }

    static String displayTime(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(millis));
    }

    // ----- HTTP -----

    class Api implements HttpHandler {
        @Override
        public void handle(HttpExchange ex) throws IOException {
            try {
                String path = ex.getRequestURI().getPath();
                Map<String, String> p = new HashMap<String, String>();
                Map<String, byte[]> parts = new HashMap<String, byte[]>();
                parseQuery(ex.getRequestURI().getRawQuery(), p);
                byte[] body = readAll(ex.getRequestBody());
                String type = ex.getRequestHeaders().getFirst("Content-Type");
                if (type != null && type.startsWith("multipart/form-data")) {
                    parseMultipart(body, type.substring(type.indexOf("boundary=") + 9), p, parts);
                } else {
                    parseQuery(new String(body, StandardCharsets.UTF_8), p);
                }
                if (path.startsWith("/UploadedFile/")) {
                    byte[] f;
                    synchronized (StandInCloud.this) {
                        f = files.get(path.substring("/UploadedFile/".length()));
                    }
                    send(ex, f == null ? 404 : 200, f == null ? new byte[0] : f, "application/octet-stream");
                    return;
                }
                if (path.equals("/api/downloadAndroidAPP4Phone2")) {
                    send(ex, 200, apk, "application/vnd.android.package-archive");
                    return;
                }
                Object reply;
                synchronized (StandInCloud.this) {
                    reply = route(path, p, parts);
                }
                if (reply == null) {
                    send(ex, 404, new byte[0], "text/plain");
                } else {
                    send(ex, 200, Json.write(reply).getBytes(StandardCharsets.UTF_8), "application/json;charset=UTF-8");
                }
            } catch (RuntimeException e) {
                e.printStackTrace();
                send(ex, 500, new byte[0], "text/plain");
            }
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    static void send(HttpExchange ex, int code, byte[] body, String type) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }

    static void parseQuery(String q, Map<String, String> into) {
        if (q == null || q.isEmpty()) {
            return;
        }
        for (String pair : q.split("&")) {
            int i = pair.indexOf('=');
            try {
                if (i > 0) {
                    into.put(URLDecoder.decode(pair.substring(0, i), "UTF-8"), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
                }
            } catch (IOException e) {
                throw new IllegalArgumentException(e);
            }
        }
    }

    static void parseMultipart(byte[] body, String boundary, Map<String, String> fields, Map<String, byte[]> files) {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String delimiter = "--" + boundary.replace("\"", "");
        for (String part : text.split(java.util.regex.Pattern.quote(delimiter))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            if (headerEnd < 0) {
                continue;
            }
            String headers = part.substring(0, headerEnd);
            String content = part.substring(headerEnd + 4);
            if (content.endsWith("\r\n")) {
                content = content.substring(0, content.length() - 2);
            }
            String name = attribute(headers, "name");
            String fileName = attribute(headers, "filename");
            if (fileName != null) {
                files.put(fileName, content.getBytes(StandardCharsets.ISO_8859_1));
            } else if (name != null) {
                fields.put(name, new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        }
    }

    static String attribute(String headers, String key) {
        int i = headers.indexOf("; " + key + "=\"");
        if (i < 0) {
            return null;
        }
        int start = i + key.length() + 4;
        return headers.substring(start, headers.indexOf('"', start));
    }

    static Map<String, Object> ok(Object data) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        m.put("success", true);
        m.put("errorCode", 0);
        m.put("errorMsg", "");
        m.put("data", data == null ? new LinkedHashMap<String, Object>() : data);
        return m;
    }

    static Map<String, Object> fail(int code, String msg) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        m.put("success", false);
        m.put("errorCode", code);
        m.put("errorMsg", msg);
        return m;
    }

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    static String str(Map<String, String> p, String key) {
        String v = p.get(key);
        return v == null ? "" : v.trim();
    }

    String issueToken(User u) {
        byte[] b = new byte[16];
        random.nextBytes(b);
        String token = md5(Arrays.toString(b));
        tokens.put(token, u.username);
        return token;
    }

    Object loginReply(User u) {
        return ok(map("token", issueToken(u), "phone", u.phone));
    }

    Object route(String path, Map<String, String> p, Map<String, byte[]> parts) {
        // Calls without a token.
        if (path.equals("/api/user/register2")) {
            String name = str(p, "username");
            if (!name.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
                return fail(BAD_EMAIL, "illegal e-mail");
            }
            if (users.containsKey(name)) {
                return fail(USER_EXISTS, "user exists");
            }
            User u = new User();
            u.username = name;
            u.password = str(p, "password");
            users.put(name, u);
            return ok(null);
        }
        if (path.equals("/api/user/login")) {
            User u = users.get(str(p, "username"));
            if (u == null) {
                return fail(NO_SUCH_USER, "no such user");
            }
            if (!u.password.equals(str(p, "password"))) {
                return fail(WRONG_PASSWORD, "wrong password");
            }
            if (locked.contains(u.username)) {
                return fail(LOCKED, "account locked");
            }
            return loginReply(u);
        }
        if (path.equals("/api/user/loginByThird")) {
            String uid = str(p, "uid");
            String type = str(p, "type");
            if (uid.isEmpty() || !(type.equals("qq") || type.equals("wx"))) {
                return fail(GENERIC, "unknown platform or user id");
            }
            if (locked.contains(type + uid)) {
                return fail(LOCKED, "account locked");
            }
            User u = users.get(type + uid);
            if (u == null) {
                u = new User();
                u.username = type + uid;
                u.password = str(p, "password");
                users.put(u.username, u);
            }
            return loginReply(u);
        }
        if (path.equals("/api/user/findPassword2")) {
            User u = users.get(str(p, "username"));
            if (u == null) {
                return fail(NO_SUCH_USER, "no such user");
            }
            String password = String.valueOf(10000000 + random.nextInt(90000000));
            u.password = md5(password);
            mails.put(u.username, password);
            System.out.println("stand-in cloud: mail to " + u.username + ": your new password is " + password);
            return ok(null);
        }
        if (path.equals("/api/sendVerifyCodeMessage")) {
            String phone = str(p, "phone");
            if (!phone.matches("1\\d{10}")) {
                return fail(GENERIC, "invalid phone number");
            }
            String code = String.valueOf(100000 + random.nextInt(900000));
            smsCodes.put(phone, code);
            System.out.println("stand-in cloud: SMS to " + phone + ": verification code " + code);
            return ok(null);
        }
        if (path.equals("/api/getAPPVersion")) {
            int force = forceUpdate ? 1 : 0;
            Map<String, Object> m = ok(map("lastAppVersion", appVersion, "ifForceUpdate", force));
            m.put("lastAppVersion", appVersion);
            m.put("ifForceUpdate", force);
            return m;
        }
        if (!path.startsWith("/api/")) {
            return null;
        }
        String name = tokens.get(str(p, "token"));
        User u = name == null ? null : users.get(name);
        if (u == null) {
            return fail(NOT_LOGGED_IN, "please log in");
        }
        return Endpoints.route(this, u, path, p, parts);
    }
}
