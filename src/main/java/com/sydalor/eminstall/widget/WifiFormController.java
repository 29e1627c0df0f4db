/*
 * Drives a Wi-Fi credentials panel with three alternative cards: a manual network name and
 * password, a WPS PIN, and a previously saved network, normally showing one at a time. The
 * constructor finds the views, prefills the last used or current SSID, and jumps straight to the
 * saved card when an encrypted password is stored for that SSID. Changing cards runs a flip
 * animation; when it ends, the shown network name goes to the supplied text watcher and the new
 * state goes to the WifiStateListener. Saved networks live in private shared preferences as a JSON
 * array of SSIDs plus one encrypted password entry per SSID, written by persistCurrentNetwork and
 * loaded or deleted through onDialogResult. WifiFormState carries the visible card's values and
 * round-trips through a Bundle.
 */
package com.sydalor.eminstall.widget;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sydalor.eminstall.R;
import com.sydalor.eminstall.activity.LinkableMessageDialogFragment;
import com.sydalor.eminstall.activity.NetworkListDialogFragment;
import com.sydalor.eminstall.activity.ResultListener;
import com.sydalor.eminstall.model.AppCenterEvent;
import com.sydalor.eminstall.ViewUtils;
import com.drarevel.blinkup.PasswordCipher;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Implements ResultListener so the saved-networks list dialog can hand its choice back through
 * onDialogResult.
 */
public class WifiFormController implements ResultListener {
    private final SharedPreferences prefs;
    /**
     * One cipher instance serves both encryptPassword and decryptPassword, so passwords written by
     * saveNetwork are read back by loadSavedNetwork through the same object.
     */
    private final PasswordCipher cipher = new PasswordCipher(null, null);
    private final WifiStateListener stateListener;
    /**
     * Besides being attached to ssidView, this watcher is called directly after each flip, so it
     * also sees the saved card's SSID, not only typed text.
     */
    private final TextWatcher ssidWatcher;
    private View wifiForm = null;
    private TextView ssidView = null;
    private EditText passwordView = null;
    private CompoundButton rememberPassword = null;
    private View wpsForm = null;
    private EditText wpsPasswordView = null;
    private View savedWifiForm = null;
    private TextView savedSsidView = null;
    private TextView wpsToggle = null;
    private NetworkListDialogFragment savedNetworksDialog = null;

    /**
     * If wifi_form is missing, ssidView stays null and getCurrentState returns null. If a later
     * view is missing, the constructor returns before any listener is attached or any state is
     * reported.
     */
    public WifiFormController(LinearLayout root, WifiStateListener stateListener, TextWatcher ssidWatcher) {
        prefs = root.getContext().getSharedPreferences("eimpPreferences", Context.MODE_PRIVATE);
        this.stateListener = stateListener;
        this.ssidWatcher = ssidWatcher;

        wifiForm = root.findViewById(R.id.wifi_form);
        if (wifiForm == null) return;
        ssidView = wifiForm.findViewById(R.id.ssid);
        passwordView = wifiForm.findViewById(R.id.password);
        rememberPassword = wifiForm.findViewById(R.id.remember_password);
        wpsForm = root.findViewById(R.id.wps_form);
        wpsToggle = root.findViewById(R.id.wps_toggle);
        savedWifiForm = root.findViewById(R.id.saved_wifi);
        // A stored lastSSID wins; the device's current Wi-Fi SSID is only the default used when no
        // lastSSID has been saved.
        String autoSSID = prefs.getString("eimp:lastSSID", com.drarevel.blinkup.CloudLaunchConfig.getCurrentWifiSSID(root.getContext()));
        View changeNetwork = root.findViewById(R.id.change_network);

        if (ssidView == null || passwordView == null || rememberPassword == null ||
                wpsForm == null || wpsToggle == null || savedWifiForm == null || changeNetwork == null) {
            return;
        }

        // These input fields carry their label views as tags, unlike savedSsidView, whose tag
        // holds the decrypted password.
        ssidView.setTag(wifiForm.findViewById(R.id.ssid_label));
        passwordView.setTag(wifiForm.findViewById(R.id.password_label));

        wpsPasswordView = wpsForm.findViewById(R.id.wpspassword);

        savedSsidView = savedWifiForm.findViewById(R.id.saved_ssid);
        if (wpsPasswordView == null || savedSsidView == null) return;

        // The prefilled name goes into the manual field first. loadSavedNetwork then switches to
        // the saved card without animation, but only when a stored entry exists under "eimp:w:"
        // plus that SSID.
        if (!TextUtils.isEmpty(autoSSID)) {
            ssidView.setText(autoSSID);
            loadSavedNetwork(autoSSID);
        }

        // A release on the SSID field's drawable opens either a "no saved networks" message or the
        // network list dialog. The dialog is kept so onDialogResult can dismiss it. Returning true
        // consumes every touch on the drawable.
        ViewUtils.setDrawableClickListener(ssidView, new View.OnTouchListener() {
            public boolean onTouch(View view, MotionEvent e) {
                if (e.getAction() == MotionEvent.ACTION_UP) {
                    // The view's context must be a FragmentActivity, or this cast throws.
                    androidx.fragment.app.FragmentActivity activity = (androidx.fragment.app.FragmentActivity) ssidView.getContext();
                    if (getSavedNetworks().isEmpty()) {
                        LinkableMessageDialogFragment dialog =
                                LinkableMessageDialogFragment.newInstance(activity.getString(R.string.no_saved_networks));
                        dialog.showSafely(activity.getSupportFragmentManager(), "savedNetworks");
                    } else {
                        savedNetworksDialog = new NetworkListDialogFragment();
                        savedNetworksDialog.showSafely(activity.getSupportFragmentManager(), "savedNetworks");
                    }
                }
                return true;
            }
        });
        setupPasswordField();

        // Both fields are cleared before the flip, so the manual card appears empty and the
        // watcher receives empty text when the flip ends.
        changeNetwork.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ssidView.setText(null);
                passwordView.setText(null);
                switchForm(R.id.wifi_form);
            }
        });

        wpsToggle.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // On the first click toWPS is true and the WPS card is shown. On the next click it
                // returns to the saved card if savedSsidView has text such as "Home", otherwise to
                // the manual card.
                boolean toWPS = wpsForm.getVisibility() != View.VISIBLE;
                boolean hasSaved = !TextUtils.isEmpty(savedSsidView.getText());
                switchForm(toWPS ? R.id.wps_form : hasSaved ? R.id.saved_wifi : R.id.wifi_form);
                wpsToggle.setText(toWPS ? R.string.connect_using_network_name : R.string.connect_using_wps);
                stateListener.onStateChanged(getCurrentState());
            }
        });

        ssidView.addTextChangedListener(ssidWatcher);
        // Each edit re-tints the visibility icon, so it looks disabled exactly while the field is
        // empty.
        passwordView.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updatePasswordIcon();
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void afterTextChanged(Editable s) {
            }
        });

        // Reports the initial state once setup has finished, which is null when the manual card is
        // showing with an empty SSID.
        stateListener.onStateChanged(getCurrentState());

    }

    /**
     * Static entry point for callers that have only a Context; it reads the same preferences file
     * as the instance.
     */
    public static ArrayList<String> getSavedNetworks(Context c) {
        return parseSavedNetworks(c.getSharedPreferences("eimpPreferences", Context.MODE_PRIVATE));
    }

    /**
     * A missing or empty key yields an empty list. Text that is not a JSON array is logged, and
     * only the entries read before the failure are returned, which for unparseable text is none.
     */
    private static ArrayList<String> parseSavedNetworks(SharedPreferences prefs) {
        ArrayList<String> output = new ArrayList<>();
        String rawData = prefs.getString("eimp:savedNetworks", "");
        if (rawData == null || rawData.isEmpty()) return output;

        try {
            JSONArray ssids = new JSONArray(rawData);
            for (int i = 0; i < ssids.length(); i++)
                output.add(ssids.getString(i));
        } catch (JSONException e) {
            Log.w("EMCBInstall", "Error parsing saved networks JSON string", e);
        }

        return output;
    }

    /**
     * Password input types can switch the field to a monospace typeface, so the default typeface
     * is set here and again after each visibility toggle.
     */
    private void setupPasswordField() {
        passwordView.setTypeface(Typeface.DEFAULT);
        updatePasswordIcon();

        ViewUtils.setDrawableClickListener(passwordView, new View.OnTouchListener() {
            public boolean onTouch(View view, MotionEvent e) {
                if (e.getAction() == MotionEvent.ACTION_UP)
                    togglePasswordVisibility();
                return true;
            }
        });
    }

    /**
     * Switches cards instantly, with no animation. The manual card becomes INVISIBLE rather than
     * GONE so it keeps its layout space. An unknown id hides all three cards, and getCurrentState
     * then returns null.
     */
    private void showForm(int form) {
        wifiForm.setVisibility(form == R.id.wifi_form ? View.VISIBLE : View.INVISIBLE);
        wpsForm.setVisibility(form == R.id.wps_form ? View.VISIBLE : View.GONE);
        savedWifiForm.setVisibility(form == R.id.saved_wifi ? View.VISIBLE : View.GONE);
        wpsToggle.setText(form == R.id.wps_form ? R.string.connect_using_network_name : R.string.connect_using_wps);
        stateListener.onStateChanged(getCurrentState());
    }

    /**
     * Does nothing when no entry is stored. A stored empty string still counts: decryptPassword
     * turns it into null, so the saved card's password tag becomes null.
     */
    private void loadSavedNetwork(String ssid) {
        String encryptedPassword = prefs.getString("eimp:w:" + ssid, null);

        if (encryptedPassword != null) {
            String password = decryptPassword(encryptedPassword);
            savedSsidView.setText(ssid);
            savedSsidView.setTag(password);
            showForm(R.id.saved_wifi);
        }
    }

    /**
     * An empty field is ignored. The selection is saved first so that changing the input type does
     * not move the cursor.
     */
    private void togglePasswordVisibility() {
        if (TextUtils.isEmpty(passwordView.getText())) return;
        int selectionStart = passwordView.getSelectionStart();
        int selectionEnd = passwordView.getSelectionEnd();

        // Masking the variation bits tells the modes apart: TYPE_TEXT_VARIATION_PASSWORD (0x80) &
        // 0x90 gives 0x80, which is not 0x90, so the field switches to visible;
        // TYPE_TEXT_VARIATION_VISIBLE_PASSWORD (0x90) switches back to hidden.
        passwordView.setInputType((passwordView.getInputType() & InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD) == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD ?
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD :
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);

        passwordView.setSelection(selectionStart, selectionEnd);
        passwordView.setTypeface(Typeface.DEFAULT);
    }

    private void updatePasswordIcon() {
        // Index 2 is the end drawable, so the field must define one. Setting it again afterwards
        // applies the tinted drawable.
        Drawable icon = passwordView.getCompoundDrawables()[2];
        androidx.core.graphics.drawable.DrawableCompat.setTint(icon,
                TextUtils.isEmpty(passwordView.getText()) ? androidx.core.content.ContextCompat.getColor(passwordView.getContext(), R.color.disabled_visibility) : Color.BLACK);
        passwordView.setCompoundDrawablesWithIntrinsicBounds(null, null, icon, null);
    }

    /**
     * Only stages changes in the caller's editor; nothing is stored until apply. An empty SSID is
     * skipped. A new SSID is appended once, e.g. ["Home"] plus "Office" gives ["Home","Office"],
     * while the password entry is overwritten on every call.
     */
    private void saveNetwork(List<String> savedNetworks, SharedPreferences.Editor editor, String ssid, String password) {
        if (ssid.length() == 0) return;
        if (!savedNetworks.contains(ssid)) {
            savedNetworks.add(ssid);
            editor.putString("eimp:savedNetworks", new JSONArray(savedNetworks).toString());
        }

        editor.putString("eimp:w:" + ssid, encryptPassword(password));
    }

    /**
     * Later checks override earlier ones, so if several cards are visible the saved card wins over
     * WPS, and WPS wins over manual. With no card visible it falls back to showForm. If the target
     * is already showing or the id is unknown, it does nothing.
     */
    private void switchForm(int form) {
        View visibleView = wifiForm.getVisibility() == View.VISIBLE ? wifiForm : null;
        final View toView;
        if (wpsForm.getVisibility() == View.VISIBLE) visibleView = wpsForm;
        if (savedWifiForm.getVisibility() == View.VISIBLE) visibleView = savedWifiForm;
        final View fromView = visibleView;

        if (fromView == null) {
            showForm(form);
            return;
        }

        if (fromView.getId() == form) return;
        switch (form) {
            case R.id.wifi_form:
                toView = wifiForm;
                break;

            case R.id.wps_form:
                toView = wpsForm;
                break;

            case R.id.saved_wifi:
                toView = savedWifiForm;
                break;

            default:
                toView = null;
                break;
        }

        if (toView == null) return;

        // flipIn starts from flipOut's start callback, so both halves run together while both
        // cards are visible.
        final AnimatorSet flipIn = (AnimatorSet) AnimatorInflater.loadAnimator(toView.getContext(), R.animator.card_flip_in);
        flipIn.setTarget(toView);
        AnimatorSet flipOut = (AnimatorSet) AnimatorInflater.loadAnimator(fromView.getContext(), R.animator.card_flip_out);
        flipOut.setTarget(fromView);
        flipOut.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                fromView.setVisibility(View.VISIBLE);
                toView.setVisibility(View.VISIBLE);
                flipIn.start();
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                fromView.setVisibility(fromView == wifiForm ? View.INVISIBLE : View.GONE); // wifiForm keeps its layout space
                fromView.setRotationY(0.0F); // Reset the flip attributes
                fromView.setAlpha(1.0F);
                toView.setRotationY(0.0F);
                toView.setAlpha(1.0F);

                // Notify the SSID watcher of the network name now shown
                if (toView == wifiForm)
                    ssidWatcher.onTextChanged(ssidView.getText(), 0, 0, 0);
                if (toView == savedWifiForm)
                    ssidWatcher.onTextChanged(savedSsidView.getText(), 0, 0, 0);

                stateListener.onStateChanged(getCurrentState()); // Report the state once the flip has finished
            }

            public void onAnimationCancel(Animator animator) {
            }

            public void onAnimationRepeat(Animator animator) {
            }
        });
        flipOut.start();
    }

    /**
     * Null or empty text yields null, and so does any decryption failure, which is logged. The
     * saved card can therefore hold a null password.
     */
    private String decryptPassword(String cipherText) {
        try {
            if (cipherText != null && cipherText.length() != 0)
                return cipher.decrypt(cipherText);
            else
                return null;
        } catch (Exception e) {
            Log.e("EMCBInstall", Log.getStackTraceString(e));
            return null;
        }
    }

    /**
     * An empty password is stored as an empty string without encryption. A failure is logged and
     * yields null.
     */
    private String encryptPassword(String plainText) {
        try {
            if (plainText == null) {
                return null;
            } else if (plainText.length() == 0) {
                return "";
            } else {
                return PasswordCipher.toStoredText(cipher.encrypt(plainText));
            }
        } catch (Exception e) {
            Log.e("EMCBInstall", Log.getStackTraceString(e));
            return null;
        }
    }

    private ArrayList<String> getSavedNetworks() {
        return parseSavedNetworks(prefs);
    }

    /**
     * An SSID that is not in the list is a no-op, and no event is logged. Otherwise the list entry
     * and the password key are both removed in the caller's editor.
     */
    private void removeSavedNetwork(List<String> savedNetworks, SharedPreferences.Editor editor, String ssid) {
        if (!savedNetworks.contains(ssid)) return;

        AppCenterEvent.log("remove_saved_ssid");
        savedNetworks.remove(ssid);
        editor.putString("eimp:savedNetworks", new JSONArray(savedNetworks).toString());
        editor.remove("eimp:w:" + ssid);
    }

    /**
     * On the saved card, only lastSSID is recorded. On the manual card, the network is saved only
     * when "remember password" is checked and the SSID is non-empty. On the WPS card, nothing is
     * written, though the event is still logged and apply still runs.
     */
    public void persistCurrentNetwork() {
        final String currentSSID = ssidView.getText().toString();
        final String currentWifiPass = passwordView.getText().toString();

        ArrayList<String> savedNetworks = getSavedNetworks();
        SharedPreferences.Editor editor = prefs.edit();
        WifiFormController.WifiFormState formState = getCurrentState();
        AppCenterEvent.log("save_ssid");

        if (savedWifiForm.getVisibility() == View.VISIBLE && formState != null) {
            editor.putString("eimp:lastSSID", formState.ssid);
        } else if (wifiForm.getVisibility() == View.VISIBLE && formState != null && rememberPassword.isChecked()) {
            saveNetwork(savedNetworks, editor, currentSSID, currentWifiPass);
            editor.putString("eimp:lastSSID", formState.ssid);
        }
        editor.apply();
    }

    @Override
    public void onDialogResult(int code, int result, Intent data) {
        if (code == 1001) {
            if (savedNetworksDialog != null) savedNetworksDialog.dismiss();
            String selected = data.getStringExtra("network");

            switch (result) {
                case Activity.RESULT_OK:
                    if (!TextUtils.isEmpty(selected)) loadSavedNetwork(selected);
                    break;
                case 1:
                    ArrayList<String> savedNetworks = getSavedNetworks();
                    SharedPreferences.Editor editor = prefs.edit();
                    removeSavedNetwork(savedNetworks, editor, selected);
                    editor.apply();
                    break;
            }
        }
    }

    /**
     * Cards are checked in the order manual, WPS, saved, and the first visible one wins; during a
     * flip both cards are visible. A manual card with an empty SSID yields null. A saved-card
     * state keeps the default rememberPassword of true.
     */
    public WifiFormController.WifiFormState getCurrentState() {
        if (ssidView == null) return null;

        if (wifiForm.getVisibility() == View.VISIBLE) {
            if (TextUtils.isEmpty(ssidView.getText())) return null;
            final WifiFormController.WifiFormState state = new WifiFormController.WifiFormState();
            state.mode = R.id.wifi_form;
            state.ssid = ssidView.getText().toString();
            state.password = passwordView.getText().toString();
            state.rememberPassword = rememberPassword.isChecked();
            return state;
        } else if (wpsForm.getVisibility() == View.VISIBLE) {
            final WifiFormController.WifiFormState state = new WifiFormController.WifiFormState();
            state.mode = R.id.wps_form;
            state.wpsPin = wpsPasswordView != null ? wpsPasswordView.getText().toString() : "";
            return state;
        } else if (savedWifiForm.getVisibility() == View.VISIBLE) {
            final WifiFormController.WifiFormState state = new WifiFormController.WifiFormState();
            state.mode = R.id.saved_wifi;
            state.ssid = savedSsidView.getText().toString();
            state.password = (String) savedSsidView.getTag();
            return state;
        }
        return null;
    }

    /**
     * Fills only the fields that belong to the state's mode, always sets the checkbox, then shows
     * that card without animation. The constructor must have found every view.
     */
    public void applyState(WifiFormController.WifiFormState state) {
        if (state == null) return;
        if (state.mode == R.id.wifi_form) {
            ssidView.setText(state.ssid);
            passwordView.setText(state.password);
        } else if (state.mode == R.id.wps_form) {
            wpsPasswordView.setText(state.wpsPin);
        } else if (state.mode == R.id.saved_wifi) {
            savedSsidView.setText(state.ssid);
            savedSsidView.setTag(state.password);
        }
        rememberPassword.setChecked(state.rememberPassword);
        showForm(state.mode);
    }

    public interface WifiStateListener {
        void onStateChanged(WifiFormController.WifiFormState state);
    }

    /**
     * The defaults describe the manual card with "remember password" checked.
     */
    public static class WifiFormState {
        public int mode = R.id.wifi_form;
        public String ssid;
        public String password;
        public boolean rememberPassword = true;
        public String wpsPin;

        /**
         * Any non-Bundle argument is ignored. Missing keys take Bundle defaults rather than the
         * field defaults: mode becomes 0, which matches no card, and rememberPassword becomes
         * false.
         */
        public void restoreState(Parcelable state) {
            if (state instanceof Bundle) {
                final Bundle bundle = (Bundle) state;
                mode = bundle.getInt("mode");
                ssid = bundle.getString("ssid");
                password = bundle.getString("password");
                wpsPin = bundle.getString("wpsPin");
                rememberPassword = bundle.getBoolean("rememberPassword");
            }
        }

        /**
         * The keys must match the ones read by restoreState.
         */
        public Parcelable toBundle() {
            final Bundle bundle = new Bundle();
            bundle.putInt("mode", mode);
            bundle.putString("ssid", ssid);
            bundle.putString("password", password);
            bundle.putString("wpsPin", wpsPin);
            bundle.putBoolean("rememberPassword", rememberPassword);
            return bundle;
        }

        @Override
        public String toString() {
            switch (mode) {
                case R.id.wifi_form:
                    return "mode: wifi";
                case R.id.wps_form:
                    return "mode: wps";
                case R.id.saved_wifi:
                    return "mode: saved";
                default:
                    return "";
            }
        }
    }
}
