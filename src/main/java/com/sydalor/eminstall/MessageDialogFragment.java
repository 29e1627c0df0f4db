package com.sydalor.eminstall;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

/**
 * Modal dialog with a single OK button that only dismisses it. The message comes from the fragment
 * arguments.
 */
public class MessageDialogFragment extends DialogFragment {
  public static class Builder {
    private final Bundle args;

    public Builder() {
      this.args = new Bundle();
    }

    public MessageDialogFragment build() {
      MessageDialogFragment fragment = new MessageDialogFragment();
      fragment.setArguments(this.args);
      return fragment;
    }

    public Builder setMessage(CharSequence msg) {
      this.args.putCharSequence("msg", msg);
      return this;
    }
  }

  /*
  Create a modal alert message dialog box; the message may be provided as text (via msg bundle) or
  as a string resource (via msgId bundle)
   */
  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    super.onCreateDialog(savedInstanceState);

    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    builder.setNeutralButton(R.string.ok, null);

    // Text stored under "msg" takes precedence. Without it, the string resource under "msgId" is
    // shown.
    CharSequence msg = getArguments().getCharSequence("msg");
    if (msg != null) {
      builder.setMessage(msg);
    } else {
      builder.setMessage(getArguments().getInt("msgId"));
    }
    return builder.create();
  }

  /**
   * If show throws IllegalStateException because the fragment manager no longer allows the
   * transaction, the dialog is silently not shown.
   */
  public void showSafely(FragmentManager fragmentManager, String tag) {
    try {
      this.show(fragmentManager, tag);
    } catch (IllegalStateException ex) {
      // This may happen we aren't allowed to start a fragment at this time (e.g. because we have
      // closed).
    }
  }
}
