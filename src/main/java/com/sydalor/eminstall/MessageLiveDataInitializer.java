/*
 * Shared initializer that SpinnerViewModel hands to Kotlin lazy; each invoke returns a new empty
 * MutableLiveData, so each view model gets its own instance once.
 */
package com.sydalor.eminstall;

import androidx.lifecycle.MutableLiveData;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class MessageLiveDataInitializer extends Lambda<MutableLiveData<String>> implements Function0<MutableLiveData<String>> {

  @Override
  public final MutableLiveData<String> invoke() {
    return new MutableLiveData<>();
  }

  public static final MessageLiveDataInitializer INSTANCE;

  MessageLiveDataInitializer() {
    super(0);
  }

  static {
    INSTANCE = new MessageLiveDataInitializer();
  }
}
