/*
 * Lists the saved networks from WifiFormController in a titled dialog and reports a released row
 * to the hosting activity if it is a ResultListener, always with request code 1001 and the network
 * name in the Intent's network extra. Each row gets a tinted delete icon at its end, and its touch
 * listener compares the release point with the icon: result 1 means a release over the icon and
 * RESULT_OK a release elsewhere. The adapter is given no click listener and nothing here dismisses
 * the dialog, so the host decides what follows a result.
 */
package com.sydalor.eminstall.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.sydalor.eminstall.R;
import com.sydalor.eminstall.widget.WifiFormController;

import java.util.ArrayList;

public class NetworkListDialogFragment extends DialogFragment {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);
        // The list is raw, and each element is cast to String when a row is released, so it has to
        // hold network names.
        final ArrayList networks = WifiFormController.getSavedNetworks(this.getActivity());
        final Drawable deleteIcon = ContextCompat.getDrawable(this.getActivity(), R.drawable.ic_delete);
        // Tinting happens only if the drawable loaded; a null icon later means rows get neither
        // the icon nor a touch listener and stay inert.
        if (deleteIcon != null) {
            DrawableCompat.setTint(deleteIcon, ContextCompat.getColor(this.getActivity(), R.color.ic_delete));
        }

        ArrayAdapter adapter = new ArrayAdapter(this.getActivity(), android.R.layout.select_dialog_item, android.R.id.text1, networks) {
            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                // Row views are recycled, so padding, the icon and a new touch listener are set on
                // every bind, and each listener captures this bind's position and text view.
                View itemView = super.getView(position, convertView, parent);
                final TextView textView = itemView.findViewById(android.R.id.text1);
                if (textView != null && deleteIcon != null) {
                    int padding = NetworkListDialogFragment.this.getResources().getDimensionPixelSize(R.dimen.saved_network_list_item_padding);
                    textView.setPadding(padding, 0, padding, 0);
                    textView.setCompoundDrawablesWithIntrinsicBounds(null, null, deleteIcon, null);
                    textView.setOnTouchListener(new View.OnTouchListener() {
                        private void sendResult(String network, int result) {
                            FragmentActivity activity = NetworkListDialogFragment.this.getActivity();
                            // instanceof is false for null, so a fragment with no activity
                            // attached sends nothing.
                            if (activity instanceof ResultListener) {
                                Intent intent = new Intent();
                                intent.putExtra("network", network);
                                ((ResultListener)activity).onDialogResult(1001, result, intent);
                            }

                        }

                        @Override
                        public boolean onTouch(View view, MotionEvent event) {
                            // Every event but ACTION_UP is consumed, so only the release acts.
                            if (event.getAction() != MotionEvent.ACTION_UP) {
                                return true;
                            } else {
                                // position is the one captured when this row view was last bound,
                                // indexing the same list the adapter shows.
                                String network = (String)networks.get(position);
                                // A touch on the trailing delete icon reports 1, elsewhere RESULT_OK
                                Drawable endDrawable = textView.getCompoundDrawables()[2];
                                if (endDrawable != null) {
                                    // The icon zone starts at the row's width minus the icon
                                    // width, e.g. 1080 - 96 = 984, in the row's own coordinates.
                                    int iconLeft = view.getWidth() - endDrawable.getBounds().width();
                                    if (event.getX() >= iconLeft) {
                                        this.sendResult(network, 1);
                                        return true;
                                    }
                                }

                                this.sendResult(network, Activity.RESULT_OK);
                                return true;
                            }
                        }
                    });
                }

                return itemView;
            }
        };
        return (new AlertDialog.Builder(this.getActivity())).setTitle(R.string.choose_network).setAdapter(adapter, null).create();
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
