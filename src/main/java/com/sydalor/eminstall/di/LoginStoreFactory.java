/*
 * Creates the SessionStore by asking StoreModule to build one from the Context its provider
 * supplies, and fails on a null result.
 */
package com.sydalor.eminstall.di;

import android.content.Context;

import com.sydalor.eminstall.ui.session.SessionStore;

import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class LoginStoreFactory implements Provider<SessionStore> {
  private final StoreModule module;

  private final Provider<Context> contextProvider;

  public LoginStoreFactory(StoreModule module, Provider<Context> contextProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
  }

  /**
   * Fetches the Context again on every call, and StoreModule builds a new store each time; the
   * only caching is the DoubleCheck wrapper in DaggerAppComponent.
   */
  @Override
  public SessionStore get() {
    return provideLoginStore(module, contextProvider.get());
  }

  public static LoginStoreFactory create(StoreModule module, Provider<Context> contextProvider) {
    return new LoginStoreFactory(module, contextProvider);
  }

  public static SessionStore provideLoginStore(StoreModule instance, Context context) {
    return Preconditions.checkNotNull(instance.provideLoginStore(context), "Cannot return null from a non-@Nullable @Provides method");
  }
}
