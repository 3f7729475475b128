package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static standin.StandInCloud.GENERIC;
import static standin.StandInCloud.fail;
import static standin.StandInCloud.map;
import static standin.StandInCloud.ok;
import static standin.StandInCloud.str;

/**
 * The stand-in cloud's after-sale service orders. States: 1 submitted, 2 accepted, 3 repairing, 4 repaired,
 * 5 confirmed by the user, 6 rated, 7 revoked. The service side moves an order on with {@link #advance}.
 */
final class Service {

    private Service() {
    }

    static Object route(StandInCloud c, StandInCloud.User u, String path, Map<String, String> p) {
        if (path.equals("/api/service/list")) {
            List<Object> list = new ArrayList<Object>();
            for (StandInCloud.Order o : c.orders.values()) {
                if (o.owner.equals(u.username)) {
                    list.add(0, map("serviceId", o.id, "state", o.state, "name", o.name, "macAddress", o.mac,
                            "address", o.address, "createTime", o.createTime, "faultTypes", o.faultTypes,
                            "remark", o.remark, "imageName", o.images, "repairmanName", o.repairmanName,
                            "repairmanPhone", o.repairmanPhone, "deviceType", o.deviceType,
                            "deviceName", o.deviceName, "phone", o.phone));
                }
            }
            return ok(map("faultRepairList", list, "faultTypeList", Endpoints.FAULT_TYPES));
        }
        if (path.equals("/api/service/submit")) {
            String mac = str(p, "macAddress").toUpperCase();
            Map<String, String> d = c.devices.get(mac);
            if (mac.isEmpty() || str(p, "faultTypes").isEmpty() || str(p, "name").isEmpty()
                    || str(p, "phone").isEmpty() || str(p, "address").isEmpty()) {
                return fail(GENERIC, "please fill in every field");
            }
            StandInCloud.Order o = new StandInCloud.Order();
            o.id = c.newId();
            o.owner = u.username;
            o.mac = mac;
            o.name = str(p, "name");
            o.phone = str(p, "phone");
            o.address = str(p, "address");
            o.remark = str(p, "remark");
            o.faultTypes = Endpoints.split(str(p, "faultTypes"));
            o.images = Endpoints.split(str(p, "images"));
            o.deviceName = d == null ? "" : d.get("deviceName");
            o.deviceType = d == null ? "" : d.get("deviceType");
            o.createTime = StandInCloud.displayTime(System.currentTimeMillis());
            step(o, 1);
            c.orders.put(o.id, o);
            return ok(null);
        }
        StandInCloud.Order o = c.orders.get(str(p, "serviceId"));
        if (o == null || !o.owner.equals(u.username)) {
            return fail(GENERIC, "no such order");
        }
        if (path.equals("/api/service/cancel")) {
            if (o.state != 1) {
                return fail(GENERIC, "the order is being worked on and cannot be revoked");
            }
            step(o, 7);
            return ok(null);
        }
        if (path.equals("/api/service/complete")) {
            if (o.state != 3 && o.state != 4) {
                return fail(GENERIC, "the repair is not done");
            }
            step(o, 5);
            return ok(null);
        }
        if (path.equals("/api/service/evaluate")) {
            if (o.state != 5) {
                return fail(GENERIC, "the order cannot be rated now");
            }
            o.score = Integer.parseInt(str(p, "score"));
            o.content = str(p, "content");
            o.evaluateTime = StandInCloud.displayTime(System.currentTimeMillis());
            step(o, 6);
            return ok(null);
        }
        if (path.equals("/api/service/progress")) {
            List<Object> steps = new ArrayList<Object>();
            for (long[] s : o.progress) {
                steps.add(map("time", s[0], "state", (int) s[1], "checked", 1));
            }
            return ok(steps);
        }
        if (path.equals("/api/service/getEvaluateResult")) {
            if (o.score < 0) {
                return fail(GENERIC, "not rated yet");
            }
            return ok(map("score", o.score, "content", o.content, "evaluateTime", o.evaluateTime));
        }
        return null;
    }

    static void step(StandInCloud.Order o, int state) {
        o.state = state;
        o.progress.add(new long[]{System.currentTimeMillis(), state});
    }

    /** The service works the order: submitted, accepted (a repairman is named), repairing, repaired. */
    static boolean advance(StandInCloud.Order o) {
        if (o.state < 1 || o.state > 3) {
            return false;
        }
        if (o.state == 1) {
            o.repairmanName = "Repairman " + o.id.substring(o.id.length() - 2);
            o.repairmanPhone = "1380000" + o.id.substring(o.id.length() - 4);
        }
        step(o, o.state + 1);
        return true;
    }
}
