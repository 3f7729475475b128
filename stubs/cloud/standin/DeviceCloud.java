// Part of the stand-in for the device cloud: its TLS entry and work servers, the simulated
// purifiers' UDP port on loopback, and the EasyLink port where waiting purifiers learn their Wi-Fi.
package standin;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

final class DeviceCloud {

    /** Heartbeat interval the work server asks the app for, in seconds. */
    static final int INTERVAL = 10;
    static final String FIRMWARE_VERSION = "2.2";
    /** Seconds a purifier takes to join the Wi-Fi and the cloud once it has its SSID and password (the app searches after 3). */
    static final int JOIN_SECONDS = 5;

    private final StandInCloud cloud;
    private final Map<String, Purifier> purifiers = new LinkedHashMap<String, Purifier>();
    private final List<Link> links = new ArrayList<Link>();
    private final Set<Purifier> joining = new HashSet<Purifier>();
    private final List<java.io.Closeable> open = new ArrayList<java.io.Closeable>();
    private ScheduledExecutorService clock;
    private DatagramSocket udp;

    DeviceCloud(StandInCloud cloud) {
        this.cloud = cloud;
    }

    void start(int entryPort, int udpPort, int easylinkPort) throws IOException {
        SSLContext tls;
        try {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            InputStream in = new FileInputStream(System.getProperty("iotree.cloud.keystore", "stubs/cloud/iot-server.p12"));
            try {
                ks.load(in, "changeit".toCharArray());
            } finally {
                in.close();
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
            kmf.init(ks, "changeit".toCharArray());
            tls = SSLContext.getInstance("TLS");
            tls.init(kmf.getKeyManagers(), null, null);
        } catch (Exception e) {
            throw new IOException("cannot load the cloud's key store", e);
        }
        InetAddress lo = InetAddress.getLoopbackAddress();
        final ServerSocket work = tls.getServerSocketFactory().createServerSocket(0, 50, lo);
        final ServerSocket entry = tls.getServerSocketFactory().createServerSocket(entryPort, 50, lo);
        udp = new DatagramSocket(new InetSocketAddress(lo, udpPort));
        final DatagramSocket easylink = new DatagramSocket(new InetSocketAddress(lo, easylinkPort));
        open.addAll(Arrays.asList(work, entry, udp, easylink));
        clock = Executors.newSingleThreadScheduledExecutor();
        clock.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                tick();
            }
        }, 1, 1, TimeUnit.SECONDS);
        thread("entry", new Runnable() {
            @Override
            public void run() {
                while (true) {
                    final Socket s;
                    try {
                        s = entry.accept();
                    } catch (IOException e) {
                        return;
                    }
                    thread("lookup", new Runnable() {
                        @Override
                        public void run() {
                            lookup(s, work.getLocalPort());
                        }
                    });
                }
            }
        });
        thread("work", new Runnable() {
            @Override
            public void run() {
                while (true) {
                    try {
                        thread("link", new Link(work.accept()));
                    } catch (IOException e) {
                        return;
                    }
                }
            }
        });
        thread("udp", new Runnable() {
            @Override
            public void run() {
                byte[] buf = new byte[Frame.MAX];
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                while (receive(udp, p)) {
                    lan(Frame.parse(buf, p.getLength()), p.getSocketAddress(), p.getAddress());
                }
            }
        });
        thread("easylink", new Runnable() {
            @Override
            public void run() {
                byte[] buf = new byte[512];
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                while (receive(easylink, p)) {
                    easyLink(new String(buf, 0, p.getLength(), StandardCharsets.UTF_8).split("\n", -1));
                }
            }
        });
        System.out.println("stand-in device cloud: entry TLS 127.0.0.1:" + entry.getLocalPort() + ", work TLS 127.0.0.1:"
                + work.getLocalPort() + ", device UDP 127.0.0.1:" + udp.getLocalPort() + ", EasyLink UDP 127.0.0.1:"
                + easylink.getLocalPort());
    }

    void stop() {
        if (clock != null) {
            clock.shutdownNow();
        }
        List<java.io.Closeable> all = new ArrayList<java.io.Closeable>(open);
        synchronized (cloud) {
            for (Link l : links) {
                all.add(l.socket);
            }
        }
        for (java.io.Closeable c : all) {
            try {
                c.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }

    private static void thread(String name, Runnable r) {
        Thread t = new Thread(r, "stand-in " + name);
        t.setDaemon(true);
        t.start();
    }

    private static boolean receive(DatagramSocket socket, DatagramPacket p) {
        try {
            p.setLength(p.getData().length);
            socket.receive(p);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    // ----- hooks (called under the cloud's lock) -----

    /** A running purifier bound to owner: in the state the HTTP API serves, on the LAN and on the cloud. */
    void addDevice(String owner, String mac, String typeCode, String name, String city) {
        Purifier p = new Purifier(mac, typeCode, cloud.outdoorPm(city));
        p.bound = true;
        p.onLan = true;
        p.power = true;
        purifiers.put(p.mac, p);
        Map<String, String> d = record(p);
        d.put("owner", owner);
        d.put("deviceName", name == null ? "" : name);
        d.put("city", city == null ? "" : city);
        setOnCloud(p, true);
    }

    void waitForProvisioning(String mac, String typeCode, String ssid, String wifiPassword) {
        Purifier p = new Purifier(mac, typeCode, cloud.outdoorPm(""));
        p.ssid = ssid;
        p.wifiPassword = wifiPassword;
        purifiers.put(p.mac, p);
    }

    void setAnswering(String mac, boolean answering) {
        Purifier p = purifiers.get(mac.toUpperCase());
        boolean was = online(p);
        p.answering = answering;
        if (was != online(p)) {
            pushOnline(p);
        }
    }

    void useFilter(String mac, int hours) {
        purifiers.get(mac.toUpperCase()).filterUsedSeconds = hours * 3600L;
    }

    int searches(String mac) {
        return purifiers.get(mac.toUpperCase()).searches;
    }

    void setLanOnly(String mac, boolean lanOnly) {
        setOnCloud(purifiers.get(mac.toUpperCase()), !lanOnly);
    }

    private void setOnCloud(Purifier p, boolean on) {
        boolean was = online(p);
        p.onCloud = on;
        if (was != online(p)) {
            pushOnline(p);
        }
    }

    private Map<String, String> record(Purifier p) {
        Map<String, String> d = cloud.devices.get(p.mac);
        if (d == null) {
            d = new LinkedHashMap<String, String>();
            cloud.devices.put(p.mac, d);
        }
        d.put("macAddress", p.mac);
        d.put("deviceType", String.format("%02X", p.type & 0xFF));
        d.put("companyCode", String.format("%02X", Purifier.COMPANY));
        d.put("authCode", Frame.hex(p.auth));
        d.put("hardVersion", p.hardVersion);
        d.put("softVersion", p.softVersion);
        return d;
    }

    private static boolean online(Purifier p) {
        return p.onCloud && p.answering;
    }

    String firmwareUrl(Purifier p) {
        return cloud.baseUrl() + "/firmware/" + String.format("%02X", p.type & 0xFF) + "-" + FIRMWARE_VERSION + ".bin";
    }

    // ----- time -----

    private void tick() {
        synchronized (cloud) {
            for (Purifier p : purifiers.values()) {
                Map<String, String> d = cloud.devices.get(p.mac);
                if (p.step(cloud.outdoorPm(d == null ? "" : d.get("city"))) && online(p)) {
                    pushData(p, p.status('6'), null);
                }
                if (p.seconds % 60 == 1) {
                    cloud.recordPm(p.mac, p.pmValue(), System.currentTimeMillis());
                }
            }
        }
    }

    // ----- entry server -----

    private void lookup(Socket s, int workPort) {
        try {
            s.setSoTimeout(6000);
            Frame f = Frame.read(s.getInputStream());
            if (f.cmd.length > 0 && f.cmd[0] == (byte) 0x81 && Arrays.equals(f.auth, Frame.APP_AUTH)) {
                byte[] ip = InetAddress.getLoopbackAddress().getAddress();
                OutputStream out = s.getOutputStream();
                out.write(f.answer(Purifier.concat(new byte[]{(byte) 0x81}, ip, new byte[]{(byte) (workPort >> 8), (byte) workPort})));
                out.flush();
            }
        } catch (IOException e) {
            // the app gave up
        } finally {
            try {
                s.close();
            } catch (IOException e) {
                // closed
            }
        }
    }

    // ----- work server -----

    /** One app's connection to the work server. */
    final class Link implements Runnable {
        final Socket socket;
        final Set<String> onlineSubscriptions = new HashSet<String>();
        final Set<String> dataSubscriptions = new HashSet<String>();
        final Set<String> ssids = new HashSet<String>();
        private final ExecutorService writer = Executors.newSingleThreadExecutor();

        Link(Socket socket) {
            this.socket = socket;
        }

        void send(final byte[] frame) {
            writer.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        socket.getOutputStream().write(frame);
                        socket.getOutputStream().flush();
                    } catch (IOException e) {
                        close();
                    }
                }
            });
        }

        void close() {
            try {
                socket.close();
            } catch (IOException e) {
                // closed
            }
        }

        @Override
        public void run() {
            try {
                InputStream in = socket.getInputStream();
                Frame f = Frame.read(in);
                boolean joined = joins(f);
                send(f.answer(new byte[]{(byte) 0x82, (byte) (joined ? 0 : 1)}));
                if (!joined) {
                    return;
                }
                synchronized (cloud) {
                    links.add(this);
                }
                while (true) {
                    f = Frame.read(in);
                    if (f.cmd.length > 0) {
                        synchronized (cloud) {
                            work(this, f);
                        }
                    }
                }
            } catch (IOException e) {
                // the app closed the link
            } finally {
                synchronized (cloud) {
                    links.remove(this);
                }
                writer.execute(new Runnable() {
                    @Override
                    public void run() {
                        close();
                    }
                });
                writer.shutdown();
            }
        }

        /** 82 lenA joinAuth lenU username lenP password(MD5 hex), checked against the accounts. */
        private boolean joins(Frame f) {
            byte[] c = f.cmd;
            if (c.length < 2 || c[0] != (byte) 0x82 || !Arrays.equals(f.auth, Frame.APP_AUTH)) {
                return false;
            }
            int i = 1;
            String[] fields = new String[3];
            for (int k = 0; k < 3; k++) {
                int n = i < c.length ? c[i] & 0xFF : -1;
                if (n < 0 || i + 1 + n > c.length) {
                    return false;
                }
                fields[k] = new String(c, i + 1, n, StandardCharsets.UTF_8);
                if (k == 0 && !Arrays.equals(Arrays.copyOfRange(c, i + 1, i + 1 + n), Frame.JOIN_AUTH)) {
                    return false;
                }
                i += 1 + n;
            }
            synchronized (cloud) {
                StandInCloud.User u = cloud.users.get(fields[1]);
                return u != null && u.password.equals(fields[2]);
            }
        }
    }

    private void work(Link link, Frame f) {
        byte c = f.cmd[0];
        if (c == 0x61) {
            link.send(f.answer(new byte[]{0x61, (byte) (INTERVAL >> 8), (byte) INTERVAL}));
            return;
        }
        if (c == (byte) 0x86 && f.cmd.length >= 3 && f.cmd[2] == 0x64) {
            String ssid = new String(f.cmd, 3, f.cmd.length - 3, StandardCharsets.UTF_8);
            if (f.cmd[1] == 1) {
                link.ssids.add(ssid);
            } else {
                link.ssids.remove(ssid);
            }
            return;
        }
        Purifier p = purifiers.get(f.macHex());
        if (p == null || !p.accepts(f)) {
            if (c == (byte) 0x83) {
                link.send(f.answer(new byte[]{(byte) 0x83, 0}));
            }
            return;
        }
        if (c == (byte) 0x86 && f.cmd.length >= 3) {
            Set<String> set = f.cmd[2] == (byte) 0x84 ? link.onlineSubscriptions : f.cmd[2] == 0x02 ? link.dataSubscriptions : null;
            if (set != null && f.cmd[1] == 1) {
                set.add(p.mac);
            } else if (set != null) {
                set.remove(p.mac);
            }
        } else if (c == (byte) 0x83) {
            link.send(p.frame(false, new byte[]{(byte) 0x83, (byte) (online(p) ? 1 : 0)}));
        } else if (c == (byte) 0x85) {
            byte[] v = FIRMWARE_VERSION.getBytes(StandardCharsets.UTF_8);
            byte[] url = firmwareUrl(p).getBytes(StandardCharsets.UTF_8);
            link.send(p.frame(false, Purifier.concat(new byte[]{(byte) 0x85, (byte) v.length}, v, new byte[]{(byte) url.length}, url)));
        } else if (online(p)) {
            byte[] r = p.answer(f.flag, f.cmd, firmwareUrl(p), FIRMWARE_VERSION);
            if (r != null) {
                link.send(p.frame(false, r));
                if (r[0] == 0x02 && r[2] == '7') {
                    pushData(p, r, link);
                }
            }
            recordVersion(p);
        }
    }

    private void recordVersion(Purifier p) {
        Map<String, String> d = cloud.devices.get(p.mac);
        if (d != null) {
            d.put("softVersion", p.softVersion);
        }
    }

    /** The device's status goes to every app subscribed to its data, but the one that asked. */
    private void pushData(Purifier p, byte[] status, Link except) {
        for (Link l : links) {
            if (l != except && l.dataSubscriptions.contains(p.mac)) {
                l.send(p.frame(false, status));
            }
        }
    }

    private void pushOnline(Purifier p) {
        for (Link l : links) {
            if (l.onlineSubscriptions.contains(p.mac)) {
                l.send(p.frame(false, new byte[]{(byte) 0x84, 0, (byte) (online(p) ? 1 : 0)}));
            }
        }
    }

    // ----- LAN -----

    private void lan(Frame f, SocketAddress from, InetAddress fromAddress) {
        if (f == null || f.cmd.length == 0 || !fromAddress.isLoopbackAddress()) {
            return;
        }
        synchronized (cloud) {
            if (Arrays.equals(f.mac, Frame.ANY_MAC)) {
                if (f.cmd[0] == 0x23 && Arrays.equals(f.auth, Frame.SEARCH_AUTH)) {
                    for (Purifier p : purifiers.values()) {
                        if (p.onLan && p.answering && !p.bound) {
                            reply(p, p.answer(f.flag, f.cmd, null, null), from);
                        }
                    }
                }
                return;
            }
            Purifier p = purifiers.get(f.macHex());
            if (p != null && p.onLan && p.answering && p.accepts(f)) {
                byte[] r = p.answer(f.flag, f.cmd, firmwareUrl(p), FIRMWARE_VERSION);
                reply(p, r, from);
                if (r != null && r[0] == 0x02 && r[2] == '7' && online(p)) {
                    pushData(p, r, null);
                }
                recordVersion(p);
            }
        }
    }

    private void reply(Purifier p, byte[] cmd, SocketAddress to) {
        if (cmd == null) {
            return;
        }
        byte[] b = p.frame(true, cmd);
        try {
            udp.send(new DatagramPacket(b, b.length, to));
        } catch (IOException e) {
            // the app's socket is gone
        }
    }

    /** "EASYLINK", ssid, password: a waiting purifier with that Wi-Fi joins the LAN and the cloud JOIN_SECONDS later. */
    private void easyLink(String[] lines) {
        if (lines.length != 3 || !lines[0].equals("EASYLINK")) {
            return;
        }
        synchronized (cloud) {
            for (final Purifier p : purifiers.values()) {
                if (!p.onLan && lines[1].equals(p.ssid) && lines[2].equals(p.wifiPassword) && joining.add(p)) {
                    clock.schedule(new Runnable() {
                        @Override
                        public void run() {
                            join(p);
                        }
                    }, JOIN_SECONDS, TimeUnit.SECONDS);
                }
            }
        }
    }

    private void join(Purifier p) {
        synchronized (cloud) {
            joining.remove(p);
            p.onLan = true;
            record(p);
            setOnCloud(p, true);
            for (Link l : links) {
                if (l.ssids.contains(p.ssid) && !p.bound) {
                    l.send(p.frame(false, new byte[]{0x64}));
                }
            }
        }
    }
}
