package standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static standin.StandInCloud.GENERIC;
import static standin.StandInCloud.SMS_WRONG;
import static standin.StandInCloud.WRONG_PASSWORD;
import static standin.StandInCloud.fail;
import static standin.StandInCloud.map;
import static standin.StandInCloud.ok;
import static standin.StandInCloud.str;

/** The stand-in cloud's endpoints that need a logged-in user (a valid token). */
final class Endpoints {

    static final String[] DEVICE_FIELDS = {"macAddress", "deviceName", "deviceType", "companyCode", "authCode",
            "province", "city", "district", "brand", "model", "longitude", "latitude", "softVersion", "hardVersion"};
    static final List<String> FAULT_TYPES = Arrays.asList("Does not start", "Loud noise", "Bad smell",
            "Filter alarm", "Cannot connect to Wi-Fi", "Other");

    private Endpoints() {
    }

    static Object route(StandInCloud c, StandInCloud.User u, String path, Map<String, String> p, Map<String, byte[]> parts) {
        String mac = str(p, "macAddress");
        if (path.equals("/api/user/setPassword")) {
            if (!u.password.equals(str(p, "oldPwd"))) {
                return fail(WRONG_PASSWORD, "wrong password");
            }
            u.password = str(p, "newPwd");
            return ok(map("token", str(p, "token")));
        }
        if (path.equals("/api/user/logout")) {
            c.tokens.remove(str(p, "token"));
            return ok(null);
        }
        if (path.equals("/api/user/getInfo")) {
            return ok(map("username", u.username, "imageName", u.imageName, "address", u.address, "sex", u.sex,
                    "birthday", u.birthday, "provincecity", u.provincecity, "phone", u.phone));
        }
        if (path.equals("/api/user/saveInfo")) {
            if (p.containsKey("sex")) {
                u.sex = Integer.parseInt(str(p, "sex"));
            }
            if (p.containsKey("address")) {
                u.address = str(p, "address");
            }
            if (p.containsKey("provincecity")) {
                u.provincecity = str(p, "provincecity");
            }
            if (p.containsKey("birthday")) {
                u.birthday = str(p, "birthday");
            }
            if (!str(p, "file").isEmpty()) {
                u.imageName = str(p, "file");
            }
            return ok(null);
        }
        if (path.equals("/api/user/bindPhone") || path.equals("/api/user/rebindPhone")
                || path.equals("/api/user/unbindPhone") || path.equals("/api/user/checkOldPhone")) {
            return phone(c, u, path, p);
        }
        if (path.equals("/api/uploadimg")) {
            c.files.putAll(parts);
            return parts.isEmpty() ? fail(GENERIC, "no file") : ok(null);
        }
        if (path.equals("/api/device/list")) {
            List<Object> list = new ArrayList<Object>();
            for (Map<String, String> d : c.devices.values()) {
                String owner = d.get("owner");
                Map<String, Object> row = new LinkedHashMap<String, Object>();
                for (String f : DEVICE_FIELDS) {
                    row.put(f, d.containsKey(f) ? d.get(f) : "");
                }
                if (u.username.equals(owner)) {
                    row.put("isShare", 0);
                    row.put("sourceUser", "");
                    row.put("hasShare", hasShare(c, d.get("macAddress")) ? 1 : 0);
                    list.add(row);
                } else if (share(c, d.get("macAddress"), u.username, true) != null) {
                    row.put("isShare", 1);
                    row.put("sourceUser", owner);
                    row.put("hasShare", 0);
                    list.add(row);
                }
            }
            return ok(list);
        }
        if (path.equals("/api/device/edit")) {
            Map<String, String> d = c.devices.get(mac.toUpperCase());
            if (mac.isEmpty() || d != null && d.containsKey("owner") && !u.username.equals(d.get("owner"))) {
                return fail(GENERIC, "the device is bound to another account");
            }
            if (d == null) {
                d = new LinkedHashMap<String, String>();
                c.devices.put(mac.toUpperCase(), d);
            }
            for (String f : DEVICE_FIELDS) {
                if (p.containsKey(f)) {
                    d.put(f, str(p, f));
                }
            }
            d.put("macAddress", mac.toUpperCase());
            d.put("owner", u.username);
            return ok(null);
        }
        if (path.equals("/api/device/delete")) {
            Map<String, String> d = c.devices.get(mac.toUpperCase());
            if (d == null) {
                return fail(GENERIC, "no such device");
            }
            if (u.username.equals(d.get("owner"))) {
                d.remove("owner");
                for (Iterator<StandInCloud.Share> it = c.shares.values().iterator(); it.hasNext(); ) {
                    StandInCloud.Share s = it.next();
                    if (s.mac.equals(mac.toUpperCase())) {
                        it.remove();
                        message(c, s.target, u.username + " stopped sharing " + d.get("deviceName"), 0, 0, 0, u.username, s.mac);
                    }
                }
                return ok(null);
            }
            StandInCloud.Share s = share(c, mac, u.username, true);
            if (s == null) {
                return fail(GENERIC, "not your device");
            }
            c.shares.values().remove(s);
            return ok(null);
        }
        if (path.startsWith("/api/share/") || path.startsWith("/api/message/")) {
            return Sharing.route(c, u, path, p);
        }
        if (path.startsWith("/api/service/")) {
            return Service.route(c, u, path, p);
        }
        if (path.equals("/api/score/info")) {
            int rank = 1;
            int below = 0;
            for (StandInCloud.User other : c.users.values()) {
                if (other.totalScore > u.totalScore) {
                    rank++;
                } else if (other.totalScore < u.totalScore) {
                    below++;
                }
            }
            return ok(map("rank", rank, "percent", below * 100 / c.users.size(), "totalScore", u.totalScore,
                    "signDayCount", u.signDayCount, "sign", StandInCloud.today().equals(u.lastSignDay)));
        }
        if (path.equals("/api/score/sign")) {
            String today = StandInCloud.today();
            if (today.equals(u.lastSignDay)) {
                return fail(GENERIC, "signed in today already");
            }
            Calendar yesterday = Calendar.getInstance();
            yesterday.add(Calendar.DAY_OF_MONTH, -1);
            String y = new java.text.SimpleDateFormat("yyyy-MM-dd").format(yesterday.getTime());
            u.signDayCount = y.equals(u.lastSignDay) ? u.signDayCount + 1 : 1;
            u.lastSignDay = today;
            int points = Math.min(u.signDayCount, 7) * 5;
            u.totalScore += points;
            return ok(map("score", points, "signDayCount", u.signDayCount));
        }
        if (path.equals("/api/score/share")) {
            if (StandInCloud.today().equals(u.lastShareDay)) {
                return fail(GENERIC, "share points were given today already");
            }
            u.lastShareDay = StandInCloud.today();
            u.totalScore += 10;
            return ok(map("score", 10));
        }
        if (path.equals("/api/pm/lastPmOutside")) {
            Map<String, String> d = c.devices.get(mac.toUpperCase());
            return ok(c.outdoorPm(d == null ? "" : d.get("city")));
        }
        if (path.equals("/api/pm/pmInsideStatistic")) {
            return ok(c.pmStatistic(mac.toUpperCase(), Integer.parseInt(str(p, "statisticType"))));
        }
        return null;
    }

    static Object phone(StandInCloud c, StandInCloud.User u, String path, Map<String, String> p) {
        String phone = str(p, "phone");
        boolean needsCode = !path.equals("/api/user/checkOldPhone");
        if (needsCode && (phone.isEmpty() || !str(p, "sms").equals(c.smsCodes.get(phone)))) {
            return fail(SMS_WRONG, "wrong verification code");
        }
        if (path.equals("/api/user/unbindPhone") || path.equals("/api/user/checkOldPhone")) {
            if (!phone.equals(u.phone)) {
                return fail(GENERIC, "this is not the linked phone");
            }
        } else {
            for (StandInCloud.User other : c.users.values()) {
                if (other != u && phone.equals(other.phone)) {
                    return fail(GENERIC, "the phone is linked to another account");
                }
            }
        }
        boolean thirdParty = !u.username.contains("@");
        if (!path.equals("/api/user/unbindPhone") && !(thirdParty && path.equals("/api/user/bindPhone"))
                && !u.password.equals(str(p, "password"))) {
            return fail(WRONG_PASSWORD, "wrong password");
        }
        if (path.equals("/api/user/bindPhone") && thirdParty) {
            u.password = str(p, "password");
        }
        if (needsCode) {
            c.smsCodes.remove(phone);
            u.phone = path.equals("/api/user/unbindPhone") ? "" : phone;
        }
        return ok(null);
    }

    static boolean hasShare(StandInCloud c, String mac) {
        for (StandInCloud.Share s : c.shares.values()) {
            if (s.active && s.mac.equals(mac)) {
                return true;
            }
        }
        return false;
    }

    static StandInCloud.Share share(StandInCloud c, String mac, String target, boolean active) {
        StandInCloud.Share s = c.shares.get(mac.toUpperCase() + "/" + target);
        return s != null && s.active == active ? s : null;
    }

    /** Adds a type-1 (share) message to a user's list and returns it. */
    static Map<String, Object> message(StandInCloud c, String to, String content, int direction, int needHandle,
                                       int result, String other, String mac) {
        StandInCloud.User user = c.users.get(to);
        Map<String, Object> m = map("id", c.newId(), "content", content, "type", 1, "time", System.currentTimeMillis(),
                "info", map("direction", direction, "result", result, "username", other, "macAddress", mac,
                        "needHandle", needHandle));
        if (user != null) {
            user.messages.add(0, m);
        }
        return m;
    }

    static List<String> split(String s) {
        List<String> list = new ArrayList<String>();
        for (String part : s.split(",")) {
            if (!part.trim().isEmpty()) {
                list.add(part.trim());
            }
        }
        return list;
    }
}
