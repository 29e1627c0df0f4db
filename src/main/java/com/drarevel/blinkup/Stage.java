package com.drarevel.blinkup;

import java.io.ByteArrayOutputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;

/*
    The frames of one BlinkUp, computed from what it carries. The encoding is this project's own:

    - Payload: UTF-8 text of "key=value" lines. A clear is the single line "mode=clear". A network
      BlinkUp has mode (wifi or wps), token, plan, ssid (wifi only), password (the Wi-Fi password
      or the WPS PIN), legacy=1 when set, then ip, netmask, gateway, dns1, dns2 for a static IP
      and proxy, proxyPort, proxyUser, proxyPassword for a proxy, each only when given.
    - Symbols: a preamble of 2,0,2,0,2,0,2,0; then the payload length as two bytes (high byte
      first), the payload bytes and one check byte (the sum of the payload bytes, modulo 256).
      Each byte is sent most significant bit first, a 1 as white (2) and a 0 as grey (1), and is
      followed by one black (0) symbol.
    - Each symbol is shown for `hold` frames, about 33 ms on any display: 2 frames at 60 fps,
      3 once onRateMatched reports about 90 fps, 4 once onRateExceeded reports about 120 fps.
 */
public class Stage implements Serializable {
    private static final int[] PREAMBLE = {2, 0, 2, 0, 2, 0, 2, 0};

    private final int[] symbols;
    private int hold = 2;

    public Stage(byte[] payload) {
        symbols = encode(payload);
    }

    public static Stage forClear() {
        return new Stage("mode=clear\n".getBytes(StandardCharsets.UTF_8));
    }

    public static Stage forNetwork(String token, String planId, String mode, String ssid, String password,
                                   ProxySettings proxy, IpSettings staticIp, boolean legacy) {
        StringBuilder text = new StringBuilder();
        line(text, "mode", mode);
        line(text, "token", token);
        line(text, "plan", planId);
        line(text, "ssid", ssid);
        line(text, "password", password);
        if (legacy) {
            line(text, "legacy", "1");
        }
        if (staticIp != null) {
            line(text, "ip", staticIp.ipAddress);
            line(text, "netmask", staticIp.netmask);
            line(text, "gateway", staticIp.gateway);
            line(text, "dns1", staticIp.dns1);
            line(text, "dns2", staticIp.dns2);
        }
        if (proxy != null) {
            line(text, "proxy", proxy.server);
            line(text, "proxyPort", String.valueOf(proxy.port));
            line(text, "proxyUser", proxy.proxyUsername);
            line(text, "proxyPassword", proxy.proxyPassword);
        }
        return new Stage(text.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void line(StringBuilder text, String key, String value) {
        if (value != null && !value.isEmpty()) {
            text.append(key).append('=').append(value).append('\n');
        }
    }

    private static int[] encode(byte[] payload) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bytes.write(payload.length >> 8);
        bytes.write(payload.length);
        int sum = 0;
        for (byte b : payload) {
            bytes.write(b);
            sum += b & 0xff;
        }
        bytes.write(sum);

        byte[] data = bytes.toByteArray();
        int[] out = new int[PREAMBLE.length + data.length * 9];
        System.arraycopy(PREAMBLE, 0, out, 0, PREAMBLE.length);
        int i = PREAMBLE.length;
        for (byte b : data) {
            for (int bit = 7; bit >= 0; bit--) {
                out[i++] = ((b >> bit) & 1) == 1 ? 2 : 1;
            }
            out[i++] = 0;
        }
        return out;
    }

    public int getFrameCount() {
        return symbols.length * hold;
    }

    /**
     * 0 black, 1 grey, 2 white.
     */
    public int getShade(int frame) {
        return symbols[frame / hold];
    }

    public void onRateMatched() {
        hold = 3;
    }

    public void onRateExceeded() {
        hold = 4;
    }
}
