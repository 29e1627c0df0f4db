package com.drarevel.blinkup;

import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.EnumSet;

/*
    Proxy settings, validated on demand and saved to and restored from a Bundle.
 */
public class ProxySettings {
    public int port;
    public boolean useProxy = true;
    public String server;
    public String proxyPassword;
    public String proxyUsername;

    /**
     * -1 fails the port check until a real port is set.
     */
    public ProxySettings() {
        this.port = -1;
    }

    /**
     * When useProxy is false, nothing is checked and the set is empty. A username without a
     * password is allowed, but a password without a username is not.
     */
    public EnumSet<ProxyValidationError> getValidationErrors() {
        EnumSet<ProxyValidationError> errors = EnumSet.noneOf(ProxyValidationError.class);
        if (!this.useProxy) {
            return errors;
        }

        if (this.port < 0 || this.port > 65535) {
            errors.add(ProxyValidationError.INVALID_PORT);
        }

        if (TextUtils.isEmpty(this.server)) {
            errors.add(ProxyValidationError.MISSING_SERVER);
        }

        if (TextUtils.isEmpty(this.proxyUsername) && !TextUtils.isEmpty(this.proxyPassword)) {
            errors.add(ProxyValidationError.MISSING_USERNAME);
        }

        return errors;
    }

    public void restoreFromParcel(Parcelable state) {
        // State that is not a Bundle leaves every field unchanged. Missing keys give useProxy
        // false, port 0 and null strings.
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle)state;
            this.useProxy = bundle.getBoolean("useStaticIp", false);
            this.port = bundle.getInt("port");
            this.server = bundle.getString("server");
            this.proxyUsername = bundle.getString("proxyUsername");
            this.proxyPassword = bundle.getString("proxyPwd");
        }

    }

    public Parcelable saveToParcel() {
        // Keys must match those read in restoreFromParcel.
        android.os.Bundle bundle = new android.os.Bundle();
        bundle.putBoolean("useStaticIp", this.useProxy);
        bundle.putInt("port", this.port);
        bundle.putString("server", this.server);
        bundle.putString("proxyUsername", this.proxyUsername);
        bundle.putString("proxyPwd", this.proxyPassword);
        return bundle;
    }

    public enum ProxyValidationError {
        INVALID_PORT,
        MISSING_SERVER,
        MISSING_USERNAME
    }
}
