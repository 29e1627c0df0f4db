/*
 * Fragment showing a busy message whose text lives in a SpinnerViewModel scoped to the host
 * activity, so code in that activity can change the text through the shared LiveData. onCreateView
 * inflates the layout and keeps the message TextView. onActivityCreated runs after it, fetches the
 * view model, shows the current text and observes later changes for the view's lifetime.
 */
package com.sydalor.eminstall;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProviders;

import java.util.HashMap;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class SpinnerFragment extends Fragment {
  public static final Companion Companion = new Companion(null);
  private TextView textView;
  private SpinnerViewModel viewModel;
  private HashMap viewCache;

  /**
   * Static accessor used by the observer; throws if the view has not been created yet.
   */
  public static final TextView getTextView(SpinnerFragment fragment) {
    TextView textView = fragment.textView;
    if (textView == null) {
      Intrinsics.throwUninitializedPropertyAccessException("textView");
    }
    return textView;
  }

  /**
   * True while the spinner is added and not on its way out.
   */
  public boolean isShowing() {
    // isRemoving turns true as soon as removal starts, so a spinner being dismissed already counts
    // as not showing.
    return isAdded() && !isRemoving();
  }

  public boolean isHiding() {
    return !isShowing();
  }

  public void clearViewCache() {
    if (viewCache != null) {
      viewCache.clear();
    }
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    FragmentActivity activity = this.getActivity();
    Intrinsics.checkNotNull(activity);

    // Scoping to the activity returns the same view model to every fragment of that activity and
    // keeps it across configuration changes.
    ViewModel model = ViewModelProviders.of(activity).get(SpinnerViewModel.class);
    Intrinsics.checkNotNullExpressionValue(model, "ViewModelProviders.of(ac…nerViewModel::class.java)");
    this.viewModel = (SpinnerViewModel)model;

    TextView messageView = this.textView;
    if (messageView == null) {
      Intrinsics.throwUninitializedPropertyAccessException("textView");
    }

    SpinnerViewModel spinnerViewModel = this.viewModel;
    if (spinnerViewModel == null) {
      Intrinsics.throwUninitializedPropertyAccessException("viewModel");
    }

    // Shows the current text at once; a null value leaves the TextView empty.
    messageView.setText(spinnerViewModel.getMessage().getValue());
    spinnerViewModel = this.viewModel;
    if (spinnerViewModel == null) {
      Intrinsics.throwUninitializedPropertyAccessException("viewModel");
    }

    MutableLiveData<String> message = spinnerViewModel.getMessage();
    // Observing with the view lifecycle owner detaches the observer when the view is destroyed, so
    // a recreated view does not pile up observers.
    LifecycleOwner owner = this.getViewLifecycleOwner();
    Observer<String> observer = new Observer<String>() {
      @Override
      public final void onChanged(String s) {
        SpinnerFragment.getTextView(SpinnerFragment.this).setText(s);
      }

    };

    message.observe(owner, observer);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    Intrinsics.checkNotNullParameter(inflater, "inflater");
    View inflatedView = inflater.inflate(R.layout.spinner_fragment, container, false);

    View msgView = inflatedView.findViewById(R.id.msg);
    Intrinsics.checkNotNullExpressionValue(msgView, "inflatedView.findViewById(R.id.msg)");
    this.textView = (TextView)msgView;
    return inflatedView;
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    this.clearViewCache();
  }

  public static final class Companion {
    private Companion() {
    }

    public Companion(DefaultConstructorMarker marker) {
      this();
    }

  }
}
