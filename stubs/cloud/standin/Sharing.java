package standin;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import static standin.StandInCloud.GENERIC;
import static standin.StandInCloud.fail;
import static standin.StandInCloud.map;
import static standin.StandInCloud.ok;
import static standin.StandInCloud.str;

/** The stand-in cloud's share and message endpoints. */
final class Sharing {

    private Sharing() {
    }

    static Object route(StandInCloud c, StandInCloud.User u, String path, Map<String, String> p) {
        String mac = str(p, "macAddress").toUpperCase();
        if (path.equals("/api/message/list")) {
            return ok(new ArrayList<Object>(u.messages));
        }
        if (path.equals("/api/message/deleteOneShareMsg")) {
            return find(u, str(p, "id")) != null && u.messages.remove(find(u, str(p, "id")))
                    ? ok(null) : fail(GENERIC, "no such message");
        }
        if (path.equals("/api/message/deleteAllShareMsg")) {
            for (Iterator<Map<String, Object>> it = u.messages.iterator(); it.hasNext(); ) {
                if (Integer.valueOf(1).equals(it.next().get("type"))) {
                    it.remove();
                }
            }
            return ok(null);
        }
        if (path.equals("/api/share/shareList")) {
            Map<String, String> d = c.devices.get(mac);
            if (d == null) {
                return fail(GENERIC, "no such device");
            }
            List<Object> people = new ArrayList<Object>();
            if (u.username.equals(d.get("owner"))) {
                for (StandInCloud.Share s : c.shares.values()) {
                    if (s.active && s.mac.equals(mac)) {
                        people.add(map("username", s.target, "time", StandInCloud.displayTime(s.time)));
                    }
                }
                return ok(map("isShare", 0, "userInfo", people));
            }
            StandInCloud.Share mine = Endpoints.share(c, mac, u.username, true);
            if (mine == null) {
                return fail(GENERIC, "not your device");
            }
            people.add(map("username", mine.owner, "time", StandInCloud.displayTime(mine.time)));
            return ok(map("isShare", 1, "userInfo", people));
        }
        if (path.equals("/api/share/requestShare")) {
            String target = str(p, "targetUsername");
            if (!c.users.containsKey(target) || target.equals(u.username)) {
                return fail(GENERIC, "no such account");
            }
            Endpoints.message(c, target, u.username + " asks you to share a device", 1, 1, 0, u.username, "");
            return ok(null);
        }
        if (path.equals("/api/share/shareDevice")) {
            String target = str(p, "targetUsername");
            Map<String, String> d = c.devices.get(mac);
            if (d == null || !u.username.equals(d.get("owner"))) {
                return fail(GENERIC, "not your device");
            }
            if (!c.users.containsKey(target) || target.equals(u.username)) {
                return fail(GENERIC, "no such account");
            }
            if (Endpoints.share(c, mac, target, true) != null) {
                return fail(GENERIC, "already shared with this account");
            }
            StandInCloud.Share s = new StandInCloud.Share();
            s.mac = mac;
            s.owner = u.username;
            s.target = target;
            s.time = System.currentTimeMillis();
            String messageId = str(p, "messageId");
            if (!messageId.isEmpty()) {
                Map<String, Object> request = find(u, messageId);
                if (request == null || !pending(request, 1)) {
                    return fail(GENERIC, "no such message");
                }
                info(request).put("result", 1);
                s.active = true;
                Endpoints.message(c, target, u.username + " shared " + d.get("deviceName") + " with you", 2, 0, 1,
                        u.username, mac);
            } else {
                Endpoints.message(c, target, u.username + " wants to share " + d.get("deviceName") + " with you", 2,
                        1, 0, u.username, mac);
            }
            c.shares.put(mac + "/" + target, s);
            return ok(null);
        }
        Map<String, Object> message = find(u, str(p, "messageId"));
        if (path.equals("/api/share/acceptShare") || path.equals("/api/share/refuseAccept")) {
            if (message == null || !pending(message, 2)) {
                return fail(GENERIC, "no such message");
            }
            String from = (String) info(message).get("username");
            String shared = (String) info(message).get("macAddress");
            StandInCloud.Share s = Endpoints.share(c, shared, u.username, false);
            if (s == null) {
                return fail(GENERIC, "the share was withdrawn");
            }
            boolean accept = path.equals("/api/share/acceptShare");
            info(message).put("result", accept ? 1 : 2);
            if (accept) {
                s.active = true;
                s.time = System.currentTimeMillis();
            } else {
                c.shares.values().remove(s);
            }
            Endpoints.message(c, from, u.username + (accept ? " accepted" : " refused") + " your share", 2, 0,
                    accept ? 1 : 2, u.username, shared);
            return ok(null);
        }
        if (path.equals("/api/share/refuseShare")) {
            if (message == null || !pending(message, 1)) {
                return fail(GENERIC, "no such message");
            }
            info(message).put("result", 2);
            Endpoints.message(c, str(p, "username"), u.username + " refused to share a device", 1, 0, 2,
                    u.username, "");
            return ok(null);
        }
        if (path.equals("/api/share/cancelShare")) {
            Map<String, String> d = c.devices.get(mac);
            StandInCloud.Share s = Endpoints.share(c, mac, str(p, "targetUsername"), true);
            if (d == null || !u.username.equals(d.get("owner")) || s == null) {
                return fail(GENERIC, "no such share");
            }
            c.shares.values().remove(s);
            Endpoints.message(c, s.target, u.username + " stopped sharing " + d.get("deviceName"), 2, 0, 2,
                    u.username, mac);
            return ok(null);
        }
        return null;
    }

    static Map<String, Object> find(StandInCloud.User u, String id) {
        for (Map<String, Object> m : u.messages) {
            if (m.get("id").equals(id)) {
                return m;
            }
        }
        return null;
    }

    /** A share message of this direction (1 request, 2 offer) that is still unanswered. */
    static boolean pending(Map<String, Object> message, int direction) {
        return info(message) != null && Integer.valueOf(direction).equals(info(message).get("direction"))
                && Integer.valueOf(0).equals(info(message).get("result"));
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> info(Map<String, Object> message) {
        return (Map<String, Object>) message.get("info");
    }
}
