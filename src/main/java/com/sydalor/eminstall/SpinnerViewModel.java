/*
 * Holds the spinner message LiveData, created on the first getMessage call and the same instance
 * thereafter; the raw Lazy needs an unchecked cast.
 */
package com.sydalor.eminstall;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import kotlin.Lazy;
import kotlin.LazyKt;

public final class SpinnerViewModel extends ViewModel {
  private final Lazy lazyMessage;

  public final MutableLiveData<String> getMessage() {
    return (MutableLiveData<String>) this.lazyMessage.getValue();
  }

  public SpinnerViewModel() {
    this.lazyMessage = LazyKt.lazy(MessageLiveDataInitializer.INSTANCE);
  }
}
