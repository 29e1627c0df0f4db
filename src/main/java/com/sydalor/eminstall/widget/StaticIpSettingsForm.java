package com.sydalor.eminstall.widget;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sydalor.eminstall.R;
import com.drarevel.blinkup.IpSettings;

import java.util.EnumSet;
import java.util.HashMap;

/**
 * A form for entering in static IP parameters such as IP address, netmask, gateway, and DNS servers.
 */
public class StaticIpSettingsForm {
    private final CompoundButton staticIpCheckBox;
    private final View noStaticIpView;

    private final TextView[] staticFields;

    private final TextView ipAddressField;
    private final TextView netmaskField;
    private final TextView gatewayField;
    private final TextView dns1Field;
    private final TextView dns2Field;

    /**
     * Maps each error kind to the field that displays it; onFieldFocusLost shows an error only
     * when this lookup returns the view that lost focus.
     */
    private final HashMap<IpSettings.IpValidationError, TextView> errorViewsByField = new HashMap<>();

    private final StaticIpChangeListener listener;

    /**
     * A listener that handles changes to static IP settings.
     */
    public interface StaticIpChangeListener {
        /**
         * Called when settings change.
         * @param settings the new settings
         */
        void onSettingsChanged(IpSettings settings);
    }

    /**
     * Create a new instance of the form.
     * @param ll a linear layout
     * @param listener listener
     */
    public StaticIpSettingsForm(final LinearLayout ll, StaticIpChangeListener listener) {
        this.listener = listener;

        staticIpCheckBox = ll.findViewById(R.id.assign_static_ip);
        ipAddressField = ll.findViewById(R.id.ip_address);
        netmaskField = ll.findViewById(R.id.netmask);
        gatewayField = ll.findViewById(R.id.gateway);
        dns1Field = ll.findViewById(R.id.dns1);
        dns2Field = ll.findViewById(R.id.dns2);

        // If any of the five fields is missing, staticFields is empty, so no field gets labels,
        // listeners, enabling or error clearing.
        if (ipAddressField == null || netmaskField == null
                || gatewayField == null || dns1Field == null || dns2Field == null) {
            staticFields = new TextView[0];
        } else {
            ipAddressField.setTag(ll.findViewById(R.id.ip_address_label));
            netmaskField.setTag(ll.findViewById(R.id.netmask_label));
            gatewayField.setTag(ll.findViewById(R.id.gateway_label));
            dns1Field.setTag(ll.findViewById(R.id.dns1_label));
            dns2Field.setTag(ll.findViewById(R.id.dns2_label));

            staticFields = new TextView[]{ipAddressField, netmaskField, gatewayField, dns1Field, dns2Field};
        }

        // Entries are added even for null fields; a null value never matches a focused view.
        errorViewsByField.put(IpSettings.IpValidationError.INVALID_IP_ADDRESS, ipAddressField);
        errorViewsByField.put(IpSettings.IpValidationError.INVALID_NETMASK, netmaskField);
        errorViewsByField.put(IpSettings.IpValidationError.INVALID_GATEWAY, gatewayField);
        errorViewsByField.put(IpSettings.IpValidationError.INVALID_DNS1, dns1Field);
        errorViewsByField.put(IpSettings.IpValidationError.INVALID_DNS2, dns2Field);

        noStaticIpView = ll.findViewById(R.id.no_static_ip);

        if (staticIpCheckBox != null) {
            staticIpCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // A toggle notifies twice: once from onAssignStaticToggled and again from
                    // onFieldChanged.
                    onAssignStaticToggled();
                    onFieldChanged();
                }
            });
        }

        // Any edit re-reads the whole form and notifies the listener; messages wait until focus is
        // lost.
        TextWatcher tw = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                onFieldChanged();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };

        View.OnFocusChangeListener foc = new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    onFieldFocusLost(v);
                }
            }
        };

        for (TextView tv : staticFields) {
            tv.addTextChangedListener(tw);
            tv.setOnFocusChangeListener(foc);
        }
    }

    /**
     * Gets a {@link IpSettings} object using the current contents of the form,
     * or null if the form doesn't exist.
     * @return IP settings
     */
    public IpSettings getSettings() {
        // A layout without the assign_static_ip checkbox always yields null here.
        if (staticIpCheckBox == null) {
            return null;
        }

        // Field text is copied untrimmed into a new object on every call.
        IpSettings settings = new IpSettings();

        settings.useStaticIp = staticIpCheckBox.isChecked();
        settings.ipAddress = ipAddressField.getText().toString();
        settings.netmask = netmaskField.getText().toString();
        settings.gateway = gatewayField.getText().toString();
        settings.dns1 = dns1Field.getText().toString();
        settings.dns2 = dns2Field.getText().toString();
        return settings;
    }

    /**
     * Populate the form with the given settings.
     * @param settings new settings
     */
    public void setSettings(IpSettings settings) {
        if (settings == null) {
            staticIpCheckBox.setChecked(false);
            for (TextView tv : staticFields) {
                tv.setText(null);
            }
        } else {
            staticIpCheckBox.setChecked(settings.useStaticIp);
            ipAddressField.setText(settings.ipAddress);
            netmaskField.setText(settings.netmask);
            gatewayField.setText(settings.gateway);
            dns1Field.setText(settings.dns1);
            dns2Field.setText(settings.dns2);
            // setChecked and each setText may already notify; this call makes enabled states and
            // the listener match the populated form even when the checkbox state did not change.
            onAssignStaticToggled();
        }
    }

    /**
     * Keys that start each line of the stored tab-separated format.
     */
    public static final String IP_ADDRESS = "ipAddress";
    public static final String NETMASK = "netmask";
    public static final String GATEWAY = "gateway";
    public static final String DNS1 = "dns1";
    public static final String DNS2 = "dns2";

    /**
     * Parse an {@link IpSettings} from a String, using the following rules:
     * <ul>
     *     <li>Split the given String on newlines.</li>
     *     <li>For each line, split on the tab character and see if any
     *     {@link #IP_ADDRESS}, {@link #NETMASK}, {@link #GATEWAY}, {@link #DNS1} or {@link #DNS2}
     *     prefixes the line.</li>
     *     <li>Any text after the tab is set as the value of that setting</li>
     * </ul>
     * @param ipSettingsAsString to parse
     * @return IP settings
     */
    public static IpSettings parseSettings(String ipSettingsAsString) {
        if (TextUtils.isEmpty(ipSettingsAsString)) {
            return null;
        }

        // Parsing never sets settings.useStaticIp; keys absent from the text keep the values of a new
        // object.
        IpSettings settings = new IpSettings();
        for (String pair : ipSettingsAsString.split("\n")) {
            String[] split = pair.split("\t");

            // split drops trailing empty strings, so "dns2\t" gives one part and is skipped, as is
            // a value containing a tab. Unknown keys are ignored; a repeated key keeps its last
            // non-empty value.
            if (split.length != 2) {
                continue;
            }

            String key = split[0];
            String value = split[1];

            if (IP_ADDRESS.equals(key)) {
                if (!TextUtils.isEmpty(value)) {
                    settings.ipAddress = value;
                }
            } else if (NETMASK.equals(key)) {
                if (!TextUtils.isEmpty(value)) {
                    settings.netmask = value;
                }
            } else if (GATEWAY.equals(key)) {
                if (!TextUtils.isEmpty(value)) {
                    settings.gateway = value;
                }
            } else if (DNS1.equals(key)) {
                if (!TextUtils.isEmpty(value)) {
                    settings.dns1 = value;
                }
            } else if (DNS2.equals(key)) {
                if (!TextUtils.isEmpty(value)) {
                    settings.dns2 = value;
                }
            }
        }
        return settings;
    }

    /**
     * Formats the given {@link IpSettings} into a String, or null if the settings are missing,
     * disabled or invalid.
     *
     * @return IP settings
     */
    public static String formatSettings(IpSettings settings) {
        // Only settings with settings.useStaticIp true and no validation errors are written.
        if (settings == null || !settings.useStaticIp || !settings.getValidationErrors().isEmpty()) {
            return null;
        }

        StringBuffer buf = new StringBuffer();

        buf.append(IP_ADDRESS);
        buf.append("\t");
        // The first four values are written as they are; only dns2 may be left empty.
        buf.append(settings.ipAddress);
        buf.append("\n");

        buf.append(NETMASK);
        buf.append("\t");
        buf.append(settings.netmask);
        buf.append("\n");

        buf.append(GATEWAY);
        buf.append("\t");
        buf.append(settings.gateway);
        buf.append("\n");

        buf.append(DNS1);
        buf.append("\t");
        buf.append(settings.dns1);
        buf.append("\n");

        buf.append(DNS2);
        buf.append("\t");

        if (settings.dns2 != null && !TextUtils.isEmpty(settings.dns2)) {
            buf.append(settings.dns2);
        }

        // No newline follows the dns2 line. An empty dns2 is written as "dns2\t", which parses
        // back as unset.
        return buf.toString();
    }

    private void onAssignStaticToggled() {
        boolean assignStatic = staticIpCheckBox.isChecked();

        for (TextView tv : staticFields) {
            tv.setEnabled(assignStatic);
            // Every checkbox change clears all field errors.
            tv.setError(null);
        }

        noStaticIpView.setVisibility(assignStatic ? View.GONE : View.VISIBLE);

        listener.onSettingsChanged(getSettings());
    }

    /**
     * Unlike onAssignStaticToggled, a null result is not passed on.
     */
    private void onFieldChanged() {
        IpSettings settings = getSettings();
        if (settings != null) {
            listener.onSettingsChanged(settings);
        }
    }

    private void onFieldFocusLost(View v) {
        IpSettings settings = getSettings();

        if (settings == null) {
            return;
        }

        // The listener hears the value before validation, even one about to be flagged.
        listener.onSettingsChanged(settings);

        EnumSet<IpSettings.IpValidationError> errors = settings.getValidationErrors();

        // With static IP off, errors are cleared instead of shown.
        if (!settings.useStaticIp) {
            for (TextView tv : staticFields) {
                tv.setError(null);
            }
            return;
        }

        // Only errors belonging to the field that just lost focus are shown; others wait for their
        // own focus loss.
        for (IpSettings.IpValidationError e : errors) {
            TextView valueView = errorViewsByField.get(e);
            if (valueView != v) {
                continue;
            }

            String error;

            // An empty field reads "required", any other text "invalid address".
            if (TextUtils.isEmpty(valueView.getText())) {
                error = valueView.getContext().getString(R.string.required);
            } else {
                error = valueView.getContext().getString(R.string.invalid_address);
            }
            valueView.setError(error);
        }
    }
}
