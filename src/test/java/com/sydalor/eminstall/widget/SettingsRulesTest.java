/*
 * Robolectric tests of three things: the validation rules of IpSettings and ProxySettings, the
 * tab-and-newline text the static IP and proxy forms store them as, and the saved-network list
 * WifiFormController reads from shared preferences. Two helpers fill the settings' public fields.
 * Fields they leave out, such as useStaticIp and useProxy, keep the class default, and the tests
 * show that this default leaves validation and formatting on.
 */
package com.sydalor.eminstall.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.drarevel.blinkup.IpSettings;
import com.drarevel.blinkup.ProxySettings;

import java.util.EnumSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the static IP, proxy and saved-network forms hold. */
@RunWith(RobolectricTestRunner.class)
public class SettingsRulesTest {
    private static IpSettings ip(String address, String netmask, String gateway, String dns1, String dns2) {
        IpSettings settings = new IpSettings();
        settings.ipAddress = address;
        settings.netmask = netmask;
        settings.gateway = gateway;
        settings.dns1 = dns1;
        settings.dns2 = dns2;
        return settings;
    }

    private static ProxySettings proxy(String server, int port, String username, String password) {
        ProxySettings settings = new ProxySettings();
        settings.server = server;
        settings.port = port;
        settings.proxyUsername = username;
        settings.proxyPassword = password;
        return settings;
    }

    @Test
    public void ipAddressesNeedFourOctetsUpTo255AndDns2IsOptional() {
        assertTrue(ip("10.0.0.2", "255.255.255.0", "10.0.0.1", "8.8.8.8", "").getValidationErrors().isEmpty());
        // Each field fails on its own: 256 is over 255, the netmask's fourth octet is empty, the
        // gateway has three octets, dns1 is null and dns2 is not numeric. An empty dns2 passes
        // above, but a null dns1 does not.
        assertEquals(EnumSet.of(IpSettings.IpValidationError.INVALID_IP_ADDRESS, IpSettings.IpValidationError.INVALID_NETMASK,
                        IpSettings.IpValidationError.INVALID_GATEWAY, IpSettings.IpValidationError.INVALID_DNS1,
                        IpSettings.IpValidationError.INVALID_DNS2),
                ip("10.0.0.256", "255.255.255.", "10.0.0", null, "a.b.c.d").getValidationErrors());
        IpSettings off = ip(null, null, null, null, null);
        // With static IP off, even all-null fields raise no error.
        off.useStaticIp = false;
        assertTrue(off.getValidationErrors().isEmpty());
    }

    @Test
    public void proxiesNeedAServerAPortAndAUsernameForAPassword() {
        assertTrue(proxy("proxy.lan", 3128, "bob", "pw").getValidationErrors().isEmpty());
        // Port 0 passes, and so does a username with no password.
        assertTrue(proxy("proxy.lan", 0, "bob", null).getValidationErrors().isEmpty());
        // An empty server, port 65536 and a password without a username together raise every
        // constant the error enum has.
        assertEquals(EnumSet.allOf(ProxySettings.ProxyValidationError.class), proxy("", 65536, null, "pw").getValidationErrors());
        // The anonymous subclass's initializer sets only the server; the default port alone is
        // rejected, and missing credentials are not.
        assertEquals(EnumSet.of(ProxySettings.ProxyValidationError.INVALID_PORT), new ProxySettings() {{ server = "p"; }}.getValidationErrors());
    }

    @Test
    public void storedSettingsTextRoundTrips() {
        IpSettings settings = ip("10.0.0.2", "255.255.255.0", "10.0.0.1", "8.8.8.8", "");
        String text = StaticIpSettingsForm.formatSettings(settings);
        // Each field is written as name, tab, value, and the fields are joined by newlines with no
        // trailing newline; the empty dns2 leaves nothing after its tab.
        assertEquals("ipAddress\t10.0.0.2\nnetmask\t255.255.255.0\ngateway\t10.0.0.1\ndns1\t8.8.8.8\ndns2\t", text);
        IpSettings parsed = StaticIpSettingsForm.parseSettings(text);
        assertEquals("10.0.0.1", parsed.gateway);
        // An empty value reads back as null, not as an empty string.
        assertNull(parsed.dns2);
        // An invalid address makes formatSettings return null instead of text.
        assertNull(StaticIpSettingsForm.formatSettings(ip("bad", "255.255.255.0", "10.0.0.1", "8.8.8.8", null)));

        ProxySettings proxy = ProxySettingsForm.parseSettings(ProxySettingsForm.formatSettings(proxy("proxy.lan", 8080, null, null)));
        assertEquals("proxy.lan", proxy.server);
        assertEquals(8080, proxy.port);
        assertNull(proxy.proxyUsername);
        // Keys may come in any order, and a port that is not a number parses to -1.
        assertEquals(-1, ProxySettingsForm.parseSettings("port\tabc\nserver\tp").port);
        ProxySettings disabled = proxy("proxy.lan", 8080, null, null);
        disabled.useProxy = false;
        // A disabled proxy formats to null.
        assertNull(ProxySettingsForm.formatSettings(disabled));
    }

    @Test
    public void savedNetworksReadTheStoredListAndNothingFromBadJson() {
        Context context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences("eimpPreferences", Context.MODE_PRIVATE).edit()
                .putString("eimp:savedNetworks", "[\"Home\",\"Cabin\"]").commit();
        assertEquals(List.of("Home", "Cabin"), WifiFormController.getSavedNetworks(context));
        context.getSharedPreferences("eimpPreferences", Context.MODE_PRIVATE).edit()
                .putString("eimp:savedNetworks", "[\"Home\",").commit();
        // A truncated JSON array gives an empty list rather than an exception.
        assertTrue(WifiFormController.getSavedNetworks(context).isEmpty());
    }
}
