// Part of the stand-in for the device cloud and its air purifiers: the frame of their wire protocol.
package standin;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * One frame of the device protocol, as the app's CommandBuilder writes it and its
 * ReceviedDataParser reads it: A1, flag, MAC(6), length(2, big-endian), then the content:
 * packet number(2), company code, device type, auth code(2), command bytes.
 */
final class Frame {

    static final int MAX = 1024;
    /** Auth codes the stand-in shares with the app (its configure.Constants). */
    static final byte[] APP_AUTH = {(byte) 0xA5, 0x01};
    static final byte[] JOIN_AUTH = {(byte) 0xA5, 0x02};
    static final byte[] SEARCH_AUTH = {(byte) 0xD5, 0x01};
    static final byte[] ANY_MAC = {-1, -1, -1, -1, -1, -1};

    private static int packNum;

    int flag;
    byte[] mac;
    byte company;
    byte type;
    byte[] auth;
    byte[] cmd;

    String macHex() {
        return hex(mac);
    }

    /** A frame from a datagram, or null when it is not one. */
    static Frame parse(byte[] data, int length) {
        if (length < 10 || data[0] != (byte) 0xA1) {
            return null;
        }
        int size = (data[8] & 0xFF) << 8 | data[9] & 0xFF;
        if (size < 6 || 10 + size > length || 10 + size > MAX) {
            return null;
        }
        return of(Arrays.copyOfRange(data, 0, 10), Arrays.copyOfRange(data, 10, 10 + size));
    }

    /** Reads exactly one frame; a content shorter than its head gives an empty command. */
    static Frame read(InputStream in) throws IOException {
        DataInputStream din = new DataInputStream(in);
        byte[] head = new byte[10];
        din.readFully(head);
        int size = (head[8] & 0xFF) << 8 | head[9] & 0xFF;
        if (head[0] != (byte) 0xA1 || 10 + size > MAX) {
            throw new IOException("not a frame");
        }
        byte[] content = new byte[size];
        din.readFully(content);
        if (size < 6) {
            content = Arrays.copyOf(content, 6);
        }
        return of(head, content);
    }

    private static Frame of(byte[] head, byte[] content) {
        Frame f = new Frame();
        f.flag = head[1];
        f.mac = Arrays.copyOfRange(head, 2, 8);
        f.company = content[2];
        f.type = content[3];
        f.auth = Arrays.copyOfRange(content, 4, 6);
        f.cmd = Arrays.copyOfRange(content, 6, content.length);
        return f;
    }

    static byte[] build(int flag, byte[] mac, byte company, byte type, byte[] auth, byte[] cmd) {
        int number;
        synchronized (Frame.class) {
            number = packNum;
            packNum = packNum < 32767 ? packNum + 1 : 0;
        }
        int size = 6 + cmd.length;
        byte[] b = new byte[10 + size];
        b[0] = (byte) 0xA1;
        b[1] = (byte) flag;
        System.arraycopy(mac, 0, b, 2, 6);
        b[8] = (byte) (size >> 8);
        b[9] = (byte) size;
        b[10] = (byte) (number >> 8);
        b[11] = (byte) number;
        b[12] = company;
        b[13] = type;
        b[14] = auth[0];
        b[15] = auth[1];
        System.arraycopy(cmd, 0, b, 16, cmd.length);
        return b;
    }

    /** An answer of the cloud itself, in the head the request came with. */
    byte[] answer(byte[] cmd) {
        return build(0, mac, company, type, auth, cmd);
    }

    static String hex(byte[] bs) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bs) {
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }

    static byte[] unhex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }
}
