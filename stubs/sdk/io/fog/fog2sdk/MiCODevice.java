// Stand-in for the fog SDK's io.fog.fog2sdk.MiCODevice (EasyLink Wi-Fi provisioning). Instead of
// radio frames it hands the SSID and password to the stand-in cloud's simulated devices: the UTF-8
// datagram "EASYLINK\n<ssid>\n<password>" to 127.0.0.1, port iotree.easylink.port (43393), once a
// second until stopped or timed out. One sending runs per process, whichever instance started it.
package io.fog.fog2sdk;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.Charset;

import io.fogcloud.easylink.helper.EasyLinkCallBack;

public class MiCODevice {

    private static final long SEND_INTERVAL = 1000;
    private static Thread sender;

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public MiCODevice(Context context) {
        this.context = context.getApplicationContext();
    }

    public String getSSID() {
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        String ssid = wifi.getConnectionInfo() != null ? wifi.getConnectionInfo().getSSID() : null;
        if (ssid == null || "<unknown ssid>".equals(ssid)) {
            return "";
        }
        if (ssid.length() >= 2 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            ssid = ssid.substring(1, ssid.length() - 1);
        }
        return ssid;
    }

    /**
     * isSendIP, sleeptime, extraData and rc4key are ignored here: a packet goes out once every
     * SEND_INTERVAL with only the SSID and password, whereas the SDK paces its sending by
     * sleeptime and sends extraData, encrypted with rc4key, to the device.
     */
    public void startEasyLink(String ssid, String password, boolean isSendIP, final int runSecond,
                              int sleeptime, String extraData, String rc4key, final EasyLinkCallBack callback) {
        final byte[] payload = ("EASYLINK\n" + ssid + "\n" + password).getBytes(Charset.forName("UTF-8"));
        final int port = Integer.getInteger("iotree.easylink.port", 43393);
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                DatagramSocket socket = null;
                long end = System.currentTimeMillis() + runSecond;
                boolean started = false;
                try {
                    socket = new DatagramSocket();
                    DatagramPacket packet = new DatagramPacket(payload, payload.length,
                            InetAddress.getByName("127.0.0.1"), port);
                    while (!Thread.currentThread().isInterrupted() && System.currentTimeMillis() < end) {
                        socket.send(packet);
                        if (!started) {
                            started = true;
                            report(callback, true, 0, "easylink sending");
                        }
                        Thread.sleep(SEND_INTERVAL);
                    }
                } catch (InterruptedException e) {
                    // stopped
                } catch (Exception e) {
                    report(callback, false, -1, String.valueOf(e.getMessage()));
                } finally {
                    if (socket != null) {
                        socket.close();
                    }
                }
            }
        }, "EasyLink");
        synchronized (MiCODevice.class) {
            if (sender != null) {
                sender.interrupt();
            }
            sender = thread;
        }
        thread.start();
    }

    public void stopEasyLink(EasyLinkCallBack callback) {
        synchronized (MiCODevice.class) {
            if (sender != null) {
                sender.interrupt();
                sender = null;
            }
        }
        report(callback, true, 0, "easylink stopped");
    }

    private void report(final EasyLinkCallBack callback, final boolean success, final int code, final String message) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (success) {
                    callback.onSuccess(code, message);
                } else {
                    callback.onFailure(code, message);
                }
            }
        });
    }
}
