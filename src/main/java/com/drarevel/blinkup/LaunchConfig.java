package com.drarevel.blinkup;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

/*
    Starts the flashing screen with what a BlinkUp carries, and keeps the screen that follows it:
    clearIntent after a clearing BlinkUp, defaultIntent after any other.
 */
public class LaunchConfig {
    /**
     * The request code the flashing screen is started with; its result goes back to the caller's
     * onActivityResult, which hands it to handleActivityResult.
     */
    public static final int BLINKUP_REQUEST_CODE = 2000;

    protected final String baseUrl;
    /**
     * "clear" after startClearDevice, "blinkup" after a Wi-Fi or WPS BlinkUp, null before any.
     */
    String action;
    public Intent clearIntent;
    public Intent defaultIntent;

    protected LaunchConfig(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    /**
     * The network the phone is on, for support reports.
     */
    public static String getConfigString(Context context) {
        return "ssid=" + getCurrentWifiSSID(context);
    }

    /**
     * The SSID of the Wi-Fi network the phone is connected to, without quotes, or null when it is
     * on none or may not know it.
     */
    public static String getCurrentWifiSSID(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifiManager == null ? null : wifiManager.getConnectionInfo();
        String ssid = info == null ? null : info.getSSID();
        if (ssid == null || ssid.isEmpty() || ssid.equals(WifiManager.UNKNOWN_SSID)) {
            return null;
        }
        return ssid.replaceAll("^\"|\"$", "");
    }

    /**
     * Flashes a clear: the device forgets its network settings.
     */
    public void startClearDevice(Activity activity) {
        launch(activity, "clear", Stage.forClear());
    }

    public void startBlinkup(Activity activity, String enrollToken, String planId, String ssid, String password,
                             ProxySettings proxySettings, IpSettings staticIpSettings, boolean legacy) {
        launch(activity, "blinkup", Stage.forNetwork(enrollToken, planId, "wifi", ssid, password,
                proxySettings, staticIpSettings, legacy));
    }

    public void startWpsBlinkup(Activity activity, String enrollToken, String planId, String wpsPin,
                                ProxySettings proxySettings, IpSettings staticIpSettings, boolean legacy) {
        launch(activity, "blinkup", Stage.forNetwork(enrollToken, planId, "wps", null, wpsPin,
                proxySettings, staticIpSettings, legacy));
    }

    /**
     * Forgets the action and the screens to open, which carry the last commissioning data and
     * network settings.
     */
    public void clearCache(Context context) {
        action = null;
        clearIntent = null;
        defaultIntent = null;
    }

    private void launch(Activity activity, String action, Stage stage) {
        this.action = action;
        Intent intent = new Intent(activity, BlinkupActivity.class);
        intent.putExtra(BlinkupActivity.EXTRA_STAGE, stage);
        activity.startActivityForResult(intent, BLINKUP_REQUEST_CODE);
    }
}
