// Part of the stand-in for the device cloud: one simulated air purifier (its state, how the state
// moves with time, and its answers to the app's commands on either link).
package standin;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;
import java.util.Random;

final class Purifier {

    static final byte COMPANY = 0x01;
    /** Heartbeat interval the device asks for, in seconds. */
    static final int INTERVAL = 10;
    static final int FILTER_HOURS = 3000;

    final String mac;
    final byte[] macBytes;
    final byte type;
    final byte[] auth;
    private final Random random;

    boolean bound;
    boolean answering = true;
    boolean onLan;
    boolean onCloud;
    /** How many searches (0x23) it has answered. */
    int searches;
    String ssid;
    String wifiPassword;
    String hardVersion = "1.0";
    String softVersion = "2.1";

    boolean power, uv, ion, childLock, sleep, auto;
    int fan = 1;
    int timerSeconds;
    long filterUsedSeconds;
    double pm, temperature, humidity;
    int seconds;

    Purifier(String mac, String typeCode, int outdoorPm) {
        this.mac = mac.toUpperCase();
        macBytes = Frame.unhex(this.mac);
        type = (byte) Integer.parseInt(typeCode, 16);
        auth = Frame.unhex(StandInCloud.md5(this.mac).substring(0, 4));
        random = new Random(this.mac.hashCode());
        pm = outdoorPm;
        temperature = 18 + random.nextInt(10);
        humidity = 35 + random.nextInt(30);
        filterUsedSeconds = random.nextInt(2000) * 3600L;
    }

    boolean accepts(Frame f) {
        return f.company == COMPANY && f.type == type && Arrays.equals(f.auth, auth);
    }

    /** A frame from this device; on the LAN it carries flag bit 1, and bit 2 once it is bound. */
    byte[] frame(boolean lan, byte[] cmd) {
        return Frame.build((lan ? 2 : 0) | (bound ? 4 : 0), macBytes, COMPANY, type, auth, cmd);
    }

    /** The fan level it runs at: 1 while sleeping, chosen from the PM2.5 reading in auto mode. */
    int level() {
        if (sleep) {
            return 1;
        }
        if (!auto) {
            return fan;
        }
        return pm <= 35 ? 1 : pm <= 75 ? 2 : pm <= 115 ? 3 : pm <= 150 ? 4 : 5;
    }

    /** One second of the device's life; true when its timer switched it off. */
    boolean step(int outdoorPm) {
        if (power) {
            pm = Math.max(2, pm - pm * (0.02 * level() + (ion ? 0.005 : 0)));
            filterUsedSeconds++;
        } else {
            pm += (outdoorPm - pm) * 0.01;
        }
        temperature = Math.max(10, Math.min(35, temperature + random.nextDouble() * 0.1 - 0.05));
        humidity = Math.max(20, Math.min(90, humidity + random.nextDouble() * 0.2 - 0.1));
        seconds++;
        if (timerSeconds > 0 && --timerSeconds == 0 && power) {
            power = false;
            return true;
        }
        return false;
    }

    int pmValue() {
        return (int) Math.min(999, Math.round(pm));
    }

    /** The MCU status block (kind '6' answers a query, '7' a setting). */
    byte[] status(char kind) {
        int life = (int) Math.max(0, FILTER_HOURS - filterUsedSeconds / 3600);
        int v = pmValue();
        int quality = v <= 35 ? 1 : v <= 75 ? 2 : v <= 115 ? 3 : v <= 150 ? 4 : v <= 250 ? 5 : 6;
        String s = String.format(Locale.ROOT,
                "pw::%d0,uv::%d0,io::%d0,lc::%d0,sl::%d0,mo::%d0,fa::%d0,th::0%02d%02d,ti::%03d,fi::%04d%d,pm::1%03d%d$\r\n",
                bit(power), bit(uv), bit(ion), bit(childLock), bit(sleep), bit(auto), level(),
                Math.round(temperature), Math.round(humidity), (timerSeconds + 59) / 60, life, life == 0 ? 1 : 0, v, quality);
        return mcu(kind, s);
    }

    private static int bit(boolean b) {
        return b ? 1 : 0;
    }

    private static byte[] mcu(char kind, String text) {
        byte[] t = text.getBytes(StandardCharsets.US_ASCII);
        byte[] b = new byte[3 + t.length];
        b[0] = 0x02;
        b[1] = (byte) 0xAA;
        b[2] = (byte) kind;
        System.arraycopy(t, 0, b, 3, t.length);
        return b;
    }

    /** Applies a six-byte MCU setting such as "pw::10", "fa::30" or "ti::05". */
    void apply(String code) {
        String tag = code.substring(0, 4);
        char v = code.charAt(4);
        boolean on = v == '1';
        if (tag.equals("pw::")) {
            power = on;
        } else if (tag.equals("uv::")) {
            uv = on;
        } else if (tag.equals("io::")) {
            ion = on;
        } else if (tag.equals("lc::")) {
            childLock = on;
        } else if (tag.equals("sl::")) {
            sleep = on;
        } else if (tag.equals("mo::")) {
            auto = on;
        } else if (tag.equals("fa::") && v >= '1' && v <= '5') {
            fan = v - '0';
            auto = false;
        } else if (tag.equals("ti::") && Character.isDigit(v) && Character.isDigit(code.charAt(5))) {
            int hours = Integer.parseInt(code.substring(4));
            if (hours <= 12) {
                timerSeconds = hours * 3600;
            }
        }
    }

    /**
     * The command bytes the device answers a command with, or null when it gives none. A firmware
     * update (0x63) with the cloud's current download address installs that version.
     */
    byte[] answer(int flag, byte[] cmd, String firmwareUrl, String firmwareVersion) {
        switch (cmd[0]) {
            case 0x23:
                searches++;
                return concat(new byte[]{0x23}, InetAddress.getLoopbackAddress().getAddress(), macBytes);
            case 0x61:
                return new byte[]{0x61, (byte) (INTERVAL >> 8), (byte) INTERVAL};
            case 0x62: {
                byte[] h = hardVersion.getBytes(StandardCharsets.UTF_8);
                byte[] s = softVersion.getBytes(StandardCharsets.UTF_8);
                return concat(new byte[]{0x62, (byte) h.length}, h, new byte[]{(byte) s.length}, s);
            }
            case 0x63:
                if (cmd.length > 1 && cmd.length == 2 + (cmd[1] & 0xFF)
                        && new String(cmd, 2, cmd.length - 2, StandardCharsets.UTF_8).equals(firmwareUrl)) {
                    softVersion = firmwareVersion;
                }
                return null;
            case 0x24:
                if (cmd.length >= 7 && Arrays.equals(Arrays.copyOfRange(cmd, 1, 7), macBytes)) {
                    bound = (flag & 4) != 0;
                    return concat(new byte[]{0x24}, macBytes);
                }
                return null;
            case 0x01:
                if (cmd.length < 3 || cmd[1] != (byte) 0xAA) {
                    return null;
                }
                if (cmd[2] == '2') {
                    return status('6');
                }
                if (cmd[2] == '1') {
                    String t = String.format("%02X", type & 0xFF);
                    return mcu('8', "vid::" + String.format("%02X", COMPANY) + ",pid::" + t + ",pkeyid::" + t + "$\r\n");
                }
                if (cmd[2] == '3') {
                    if (cmd.length == 10 && cmd[9] == 0x2C) {
                        apply(new String(cmd, 3, 6, StandardCharsets.US_ASCII));
                    }
                    return status('7');
                }
                return null;
            default:
                return null;
        }
    }

    static byte[] concat(byte[]... parts) {
        int n = 0;
        for (byte[] p : parts) {
            n += p.length;
        }
        byte[] b = new byte[n];
        n = 0;
        for (byte[] p : parts) {
            System.arraycopy(p, 0, b, n, p.length);
            n += p.length;
        }
        return b;
    }
}
