/*
 * Holds four required addresses, one optional address and a static-IP switch. getValidationErrors
 * checks each field with isValidIpv4 and collects failures as IpValidationError values.
 */
package com.drarevel.blinkup;

import android.os.Bundle;
import android.os.Parcelable;

import java.util.EnumSet;

/*
    Static IP settings, validated as dotted IPv4 addresses and saved to and restored from a Bundle.
 */
public class IpSettings {
    public String gateway;
    public String ipAddress;
    public String dns1;
    public String dns2;
    public String netmask;
    /**
     * Defaults to true, but restoring from a Bundle that lacks this key sets it to false.
     */
    public boolean useStaticIp = true;

    /**
     * Needs exactly four dot-separated parts, each a decimal int from 0 to 255. The -1 limit keeps
     * empty trailing parts, so "1.2.3." yields four parts and fails on the empty one. parseInt
     * accepts leading zeros and a plus sign, so "010.+1.0.0" passes.
     */
    private static boolean isValidIpv4(String dottedQuad) {
        if (dottedQuad == null) {
            return false;
        }

        String[] addressParts = dottedQuad.split("\\.", -1);
        if (addressParts.length != 4) {
            return false;
        }

        for (int i = 0; i < addressParts.length; ++i) {
            String part = addressParts[i];

            try {
                int octet = Integer.parseInt(part);
                if (octet < 0 || octet > 255) {
                    return false;
                }
            } catch (NumberFormatException e) {
                return false;
            }
        }

        return true;
    }

    public EnumSet<IpSettings.IpValidationError> getValidationErrors() {
        EnumSet<IpSettings.IpValidationError> errors = EnumSet.noneOf(IpSettings.IpValidationError.class);
        // With a dynamic address nothing is checked and the set stays empty.
        if (!this.useStaticIp) {
            return errors;
        }

        if (!isValidIpv4(this.ipAddress)) {
            errors.add(IpSettings.IpValidationError.INVALID_IP_ADDRESS);
        }

        if (!isValidIpv4(this.netmask)) {
            errors.add(IpSettings.IpValidationError.INVALID_NETMASK);
        }

        if (!isValidIpv4(this.gateway)) {
            errors.add(IpSettings.IpValidationError.INVALID_GATEWAY);
        }

        if (!isValidIpv4(this.dns1)) {
            errors.add(IpSettings.IpValidationError.INVALID_DNS1);
        }

        // Null or empty passes; any other text must be a valid address.
        if (this.dns2 != null && this.dns2.length() != 0 && !isValidIpv4(this.dns2)) {
            errors.add(IpSettings.IpValidationError.INVALID_DNS2);
        }

        return errors;
    }

    public void restoreFromParcel(Parcelable state) {
        // State that is not a Bundle leaves every field unchanged; missing string keys give null.
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle)state;
            this.useStaticIp = bundle.getBoolean("useStaticIp", false);
            this.ipAddress = bundle.getString("ipAddress");
            this.netmask = bundle.getString("netmask");
            // Must match the key that saveToParcel writes, or the gateway is lost on restore.
            this.gateway = bundle.getString("geteway");
            this.dns1 = bundle.getString("dns1");
            this.dns2 = bundle.getString("dns2");
        }

    }

    public Parcelable saveToParcel() {
        android.os.Bundle bundle = new android.os.Bundle();
        bundle.putBoolean("useStaticIp", this.useStaticIp);
        bundle.putString("ipAddress", this.ipAddress);
        bundle.putString("netmask", this.netmask);
        bundle.putString("geteway", this.gateway);
        bundle.putString("dns1", this.dns1);
        bundle.putString("dns2", this.dns2);
        return bundle;
    }

    public enum IpValidationError {
        INVALID_IP_ADDRESS,
        INVALID_NETMASK,
        INVALID_GATEWAY,
        INVALID_DNS1,
        INVALID_DNS2
    }
}
