/*
 * Checks how a Stage encodes its payload as a sequence of frame shades. payloadOf is the decoder
 * the other tests also apply to frames that BlinkupHost plays, so its layout rules are shared: a
 * preamble, nine symbols per byte, a length prefix and a check byte. The tests cover the clear
 * stage, network stages with and without optional settings, and the longer hold per symbol once
 * the display's rate is known.
 */
package com.drarevel.blinkup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class StageTest {
    private static List<Integer> shades(Stage stage) {
        List<Integer> shades = new ArrayList<>();
        for (int frame = 0; frame < stage.getFrameCount(); frame++) {
            shades.add(stage.getShade(frame));
        }
        return shades;
    }

    /** Reads the frames back as the file's comment describes them; the check byte must match. */
    static String payloadOf(List<Integer> frames) {
        // Each symbol is held for two frames, so frames are read in pairs that must match.
        List<Integer> symbols = new ArrayList<>();
        for (int i = 0; i < frames.size(); i += 2) {
            assertEquals(frames.get(i), frames.get(i + 1));
            symbols.add(frames.get(i));
        }
        // The first eight symbols alternate white and black as a preamble.
        assertEquals(List.of(2, 0, 2, 0, 2, 0, 2, 0), symbols.subList(0, 8));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // After the preamble each byte takes nine symbols: eight bits, most significant first,
        // then a black separator. White (2) reads as 1 and anything else as 0, so 0,2,2,0,2,2,0,2
        // gives 0b01101101, which is 109.
        for (int i = 8; i < symbols.size(); i += 9) {
            int value = 0;
            for (int bit = 0; bit < 8; bit++) {
                value = value << 1 | (symbols.get(i + bit) == 2 ? 1 : 0);
            }
            assertEquals(0, (int) symbols.get(i + 8));
            bytes.write(value);
        }
        byte[] data = bytes.toByteArray();
        // The bytes are a big-endian two-byte length, the UTF-8 text, then one check byte, so 11
        // bytes of text make 14 in all.
        int length = (data[0] & 0xff) << 8 | (data[1] & 0xff);
        assertEquals(length + 3, data.length);
        int sum = 0;
        for (int i = 2; i < 2 + length; i++) {
            sum += data[i] & 0xff;
        }
        // The check byte is the text bytes' sum modulo 256; byte values 200 and 100 sum to 300 and
        // check as 44.
        assertEquals(sum & 0xff, data[data.length - 1] & 0xff);
        return new String(data, 2, length, StandardCharsets.UTF_8);
    }

    @Test
    public void aClearCarriesOnlyItsMode() {
        Stage clear = Stage.forClear();
        // "mode=clear\n" is 11 bytes, so 2 + 11 + 1 = 14 bytes of 9 symbols each, plus the
        // 8-symbol preamble, make 134 symbols, or 268 frames at two per symbol.
        assertEquals((8 + (2 + 11 + 1) * 9) * 2, clear.getFrameCount());
        assertEquals("mode=clear\n", payloadOf(shades(clear)));
    }

    @Test
    public void networkStagesCarryTheirSettingsAndDifferByNetworkAndToken() {
        IpSettings ip = new IpSettings();
        ip.ipAddress = "192.168.1.20";
        ip.netmask = "255.255.255.0";
        ip.gateway = "192.168.1.1";
        ip.dns1 = "192.168.1.1";
        ProxySettings proxy = new ProxySettings();
        proxy.server = "proxy.lan";
        proxy.port = 3128;
        String payload = payloadOf(shades(Stage.forNetwork("tok", "plan-1", "wifi", "Home", "secret", proxy, ip, true)));
        assertEquals("mode=wifi\ntoken=tok\nplan=plan-1\nssid=Home\npassword=secret\nlegacy=1\n"
                + "ip=192.168.1.20\nnetmask=255.255.255.0\ngateway=192.168.1.1\ndns1=192.168.1.1\n"
                + "proxy=proxy.lan\nproxyPort=3128\n", payload);
        // A null SSID, proxy and IP leave their lines out, and false leaves out legacy=1.
        assertEquals("mode=wps\ntoken=tok\nplan=plan-1\npassword=12345670\n",
                payloadOf(shades(Stage.forNetwork("tok", "plan-1", "wps", null, "12345670", null, null, false))));

        // Changing only the SSID or only the token must change the frames.
        List<Integer> home = shades(Stage.forNetwork("tok", "plan-1", "wifi", "Home", "secret", null, null, false));
        assertNotEquals(home, shades(Stage.forNetwork("tok", "plan-1", "wifi", "Office", "secret", null, null, false)));
        assertNotEquals(home, shades(Stage.forNetwork("other", "plan-1", "wifi", "Home", "secret", null, null, false)));
    }

    @Test
    public void fasterDisplaysHoldEachSymbolLonger() {
        Stage matched = Stage.forClear();
        int symbols = matched.getFrameCount() / 2;
        // After a matched rate each symbol takes three frames: frames 0 to 2 show the first
        // preamble symbol and frame 3 shows the second.
        matched.onRateMatched();
        assertEquals(symbols * 3, matched.getFrameCount());
        assertEquals(2, matched.getShade(2));
        assertEquals(0, matched.getShade(3));

        Stage exceeded = Stage.forClear();
        // An exceeded rate holds each symbol for four frames, so the first change comes at frame
        // 4.
        exceeded.onRateExceeded();
        assertEquals(symbols * 4, exceeded.getFrameCount());
        assertEquals(2, exceeded.getShade(3));
        assertEquals(0, exceeded.getShade(4));
    }
}
