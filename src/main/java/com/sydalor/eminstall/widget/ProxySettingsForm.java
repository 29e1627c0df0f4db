package com.sydalor.eminstall.widget;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sydalor.eminstall.R;
import com.drarevel.blinkup.ProxySettings;

import java.util.EnumSet;

/**
 * A form for entering in proxy parameters such as server name, port, username and password.
 */
public class ProxySettingsForm {
    private final CompoundButton useProxyCheckBox;
    private final View noProxyView;

    /**
     * Order is server, port, username, password. The constructor's listener loop dereferences
     * every entry, so the layout must supply all four fields.
     */
    private final TextView[] proxyFields;

    private final TextView serverField;
    private final TextView portField;
    private final TextView proxyUsernameField;
    private final TextView proxyPasswordField;

    private final ProxyChangeListener listener;

    public static final String SERVER_IP = "server";
    public static final String PORT = "port";
    public static final String PROXY_USERNAME = "username";
    public static final String PROXY_PASSWORD = "password";

    /**
     * A listener that handles changes to proxy settings.
     */
    public interface ProxyChangeListener {
        /**
         * Called when settings change.
         * @param settings new settings
         */
        void onSettingsChanged(ProxySettings settings);
    }

    /**
     * Create a new instance of the form.
     * @param ll linear layout
     * @param listener listener
     */
    public ProxySettingsForm(final LinearLayout ll,
                             ProxyChangeListener listener) {
        this.listener = listener;

        // Any edit re-reads the whole form and notifies the listener.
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

        // Validation messages appear only when a field loses focus, never while typing.
        View.OnFocusChangeListener foc = new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    onFieldFocusLost(v);
                }
            }
        };

        serverField = ll.findViewById(R.id.server);
        if (serverField != null) {
            // Each field's tag holds its label view.
            serverField.setTag(ll.findViewById(R.id.server_label));
        }

        portField = ll.findViewById(R.id.port);
        if (portField != null) {
            portField.setTag(ll.findViewById(R.id.port_label));
        }

        proxyUsernameField = ll.findViewById(R.id.proxy_username);
        if (proxyUsernameField != null) {
            proxyUsernameField.setTag(ll.findViewById(R.id.proxy_username_label));
        }

        proxyPasswordField = ll.findViewById(R.id.proxy_password);
        if (proxyPasswordField != null) {
            proxyPasswordField.setTag(ll.findViewById(R.id.proxy_password_label));
        }

        proxyFields = new TextView[]{serverField, portField, proxyUsernameField, proxyPasswordField};
        noProxyView = ll.findViewById(R.id.no_proxy);

        useProxyCheckBox = ll.findViewById(R.id.use_proxy);
        if (useProxyCheckBox != null) {
            useProxyCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    onUseProxyToggled();
                }
            });
        }

        for (TextView tv : proxyFields) {
            tv.addTextChangedListener(tw);
            tv.setOnFocusChangeListener(foc);
        }
    }

    /**
     * Gets a {@link ProxySettings} object using the current contents of the form,
     * or null if the form doesn't exist.
     * @return proxy settings
     */
    public ProxySettings getSettings() {
        // A layout without the use_proxy checkbox always yields null here.
        if (useProxyCheckBox == null) {
            return null;
        }

        // Each call builds a new object from the untrimmed field text.
        ProxySettings settings = new ProxySettings();

        settings.useProxy = useProxyCheckBox.isChecked();
        settings.server = serverField.getText().toString();

        try {
            settings.port = Integer.parseInt(portField.getText().toString());
        } catch (NumberFormatException e) {
            // a non-numeric port leaves the port unchanged
        }
        settings.proxyUsername = proxyUsernameField.getText().toString();
        settings.proxyPassword = proxyPasswordField.getText().toString();
        return settings;
    }

    /**
     * Populate the form with the given settings.
     * @param settings new settings
     */
    public void setSettings(ProxySettings settings) {
        if (settings == null) {
            useProxyCheckBox.setChecked(false);
            for (TextView tv : proxyFields) {
                tv.setText(null);
            }
        } else {
            useProxyCheckBox.setChecked(settings.useProxy);
            serverField.setText(settings.server);
            // A negative port shows as an empty field.
            portField.setText(settings.port >= 0 ? String.valueOf(settings.port) : "");
            proxyUsernameField.setText(settings.proxyUsername);
            proxyPasswordField.setText(settings.proxyPassword);
            // setChecked and each setText may already notify; this call makes enabled states and
            // the listener match the fully populated form even when the checkbox state did not
            // change.
            onUseProxyToggled();
        }
    }

    /**
     * Parse a {@link ProxySettings} from a String, using the following rules:
     * <ul>
     * <li>Split the given String on newlines.</li>
     * <li>For each line, split on the tab character and see if any
     * {@link #SERVER_IP}, {@link #PORT}, {@link #PROXY_USERNAME} or {@link #PROXY_PASSWORD}
     * prefixes the line.</li>
     * <li>Any text after the tab is set as the value of that setting</li>
     * </ul>
     *
     * @param proxySettingsAsString to parse
     * @return proxy settings
     */
    public static ProxySettings parseSettings(String proxySettingsAsString) {
        if (TextUtils.isEmpty(proxySettingsAsString)) {
            return null;
        }

        // Parsing never sets settings.useProxy, and keys absent from the text keep the values of a new
        // object.
        ProxySettings settings = new ProxySettings();
        for (String pair : proxySettingsAsString.split("\n")) {
            String[] split = pair.split("\t");

            // split drops trailing empty strings, so "username\t" gives one part and is skipped,
            // as is a value containing a tab. Unknown keys are ignored; a repeated key keeps its
            // last non-empty value.
            if (split.length != 2) {
                continue;
            }

            String key = split[0];
            String value = split[1];

            if (SERVER_IP.equals(key)) {
                if (!TextUtils.isEmpty(value)) {
                    settings.server = value;
                }
            } else if (PORT.equals(key)) {
                if (!TextUtils.isEmpty(value)) {
                    try {
                        settings.port = Integer.parseInt(value);
                    } catch (NumberFormatException e) {
                        // a non-numeric port leaves the port unchanged
                    }
                }
            } else if (PROXY_USERNAME.equals(key)) {
                if (!TextUtils.isEmpty(value)) {
                    settings.proxyUsername = value;
                }
            } else if (PROXY_PASSWORD.equals(key)) {
                if (!TextUtils.isEmpty(value)) {
                    settings.proxyPassword = value;
                }
            }
        }
        return settings;
    }

    /**
     * Formats the given {@link ProxySettings} into a String, or null if the settings are missing,
     * disabled or invalid.
     *
     * @param proxySettings to format
     * @return proxy settings
     */
    public static String formatSettings(ProxySettings proxySettings) {
        // Only settings with settings.useProxy true and no validation errors are written.
        if (proxySettings == null || !proxySettings.useProxy || !proxySettings.getValidationErrors().isEmpty()) {
            return null;
        }

        StringBuffer buf = new StringBuffer();

        buf.append(SERVER_IP);
        buf.append("\t");
        buf.append(proxySettings.server);
        buf.append("\n");

        buf.append(PORT);
        buf.append("\t");
        buf.append(proxySettings.port);
        buf.append("\n");

        buf.append(PROXY_USERNAME);
        buf.append("\t");
        // A blank username or password is written as an empty value, which parseSettings skips,
        // leaving it at its default.
        if (proxySettings.proxyUsername != null && !TextUtils.isEmpty(proxySettings.proxyUsername)) {
            buf.append(proxySettings.proxyUsername);
        }
        buf.append("\n");

        buf.append(PROXY_PASSWORD);
        buf.append("\t");
        if (proxySettings.proxyPassword != null && !TextUtils.isEmpty(proxySettings.proxyPassword)) {
            buf.append(proxySettings.proxyPassword);
        }

        // No newline follows the password line. Server "proxy", port 8080 and no credentials give
        // "server\tproxy\nport\t8080\nusername\t\npassword\t".
        return buf.toString();
    }

    private void onUseProxyToggled() {
        boolean useProxy = useProxyCheckBox.isChecked();

        // Every checkbox change clears all field errors.
        for (TextView tv : proxyFields) {
            tv.setEnabled(useProxy);
            tv.setError(null);
        }

        // The password field is enabled only while the proxy is on and the username holds
        // non-blank text, overriding the loop above.
        proxyPasswordField.setEnabled(useProxy && !TextUtils.isEmpty(proxyUsernameField.getText().toString().trim()));

        noProxyView.setVisibility(useProxy ? View.GONE : View.VISIBLE);

        listener.onSettingsChanged(getSettings());
    }

    private void onFieldChanged() {
        ProxySettings settings = getSettings();
        if (settings != null) {
            listener.onSettingsChanged(settings);
        }

        proxyPasswordField.setEnabled(!TextUtils.isEmpty(proxyUsernameField.getText().toString().trim()));
    }

    private void onFieldFocusLost(View v) {
        // Listener and password state are refreshed before validating.
        onFieldChanged();

        Context context = v.getContext();

        ProxySettings settings = getSettings();

        // With the proxy off, errors are cleared instead of shown.
        if (settings == null || !settings.useProxy) {
            for (TextView tv : proxyFields) {
                tv.setError(null);
            }
            return;
        }

        EnumSet<ProxySettings.ProxyValidationError> errors = settings.getValidationErrors();
        if (!errors.isEmpty()) {
            for (ProxySettings.ProxyValidationError error : errors) {
                // Only errors for the field that just lost focus are shown; others wait for their
                // own focus loss. An empty port reads "required" rather than "invalid port".
                if (v == portField && error == ProxySettings.ProxyValidationError.INVALID_PORT) {
                    portField.setError(context.getString(
                            TextUtils.isEmpty(portField.getText()) ? R.string.required : R.string.invalid_port)
                    );
                }
                if (v == serverField && error == ProxySettings.ProxyValidationError.MISSING_SERVER) {
                    serverField.setError(context.getString(R.string.required));
                }
                if (v == proxyUsernameField && error == ProxySettings.ProxyValidationError.MISSING_USERNAME) {
                    proxyUsernameField.setError(context.getString(R.string.required));
                }
            }
        }
    }
}
