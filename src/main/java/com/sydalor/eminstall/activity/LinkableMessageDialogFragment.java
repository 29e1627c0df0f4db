/*
 * Shows a plain message dialog whose text can hold clickable links. newInstance stores the message
 * under the msg argument and onCreateDialog reads it back. Once the dialog is shown, its message
 * view gets LinkMovementMethod, so link spans in the text respond to taps.
 */
package com.sydalor.eminstall.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

public class LinkableMessageDialogFragment extends DialogFragment {
    public static LinkableMessageDialogFragment newInstance(CharSequence msg) {
        LinkableMessageDialogFragment fragment = new LinkableMessageDialogFragment();
        Bundle args = new Bundle();
        args.putCharSequence("msg", msg);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);
        CharSequence msg = this.getArguments().getCharSequence("msg");
        final AlertDialog dialog = (new AlertDialog.Builder(this.getActivity())).setMessage(msg).create();
        // The AlertDialog's message TextView is only reachable once the dialog is shown, so the
        // movement method is set in the show listener rather than right after create.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                TextView messageView = dialog.findViewById(android.R.id.message);
                if (messageView != null) {
                    messageView.setMovementMethod(LinkMovementMethod.getInstance());
                }

            }
        });
        return dialog;
    }

    /**
     * Ignores IllegalStateException from show, so callers need not check the fragment manager's
     * state first.
     */
    public void showSafely(FragmentManager manager, String tag) {
        try {
            this.show(manager, tag);
        } catch (IllegalStateException e) {
            // The dialog cannot be shown in the current state; ignore
        }

    }
}
