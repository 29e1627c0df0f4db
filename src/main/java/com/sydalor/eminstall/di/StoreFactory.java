/*
 * Builds the AccessControl by passing the values of three providers, for Context, SessionStore and
 * ServerConfig, to StoreModule. Resolving serverConfigProvider may itself resolve the session
 * store, so DaggerAppComponent hands this factory cached providers and both paths reach the same
 * store instance.
 */
package com.sydalor.eminstall.di;

import android.content.Context;

import com.sydalor.eminstall.AccessControl;
import com.sydalor.eminstall.ServerConfig;
import com.sydalor.eminstall.ui.session.SessionStore;

import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class StoreFactory implements Provider<AccessControl> {
  private final StoreModule module;

  private final Provider<Context> contextProvider;

  private final Provider<SessionStore> loginStoreProvider;

  private final Provider<ServerConfig> serverConfigProvider;

  public StoreFactory(StoreModule module, Provider<Context> contextProvider,
      Provider<SessionStore> loginStoreProvider, Provider<ServerConfig> serverConfigProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
    this.loginStoreProvider = loginStoreProvider;
    this.serverConfigProvider = serverConfigProvider;
  }

  @Override
  public AccessControl get() {
    // Java evaluates arguments left to right, so context, then session store, then server config
    // are fetched. A null from the module then throws with the message below.
    return provideAccessControl(module, contextProvider.get(), loginStoreProvider.get(), serverConfigProvider.get());
  }

  public static StoreFactory create(StoreModule module, Provider<Context> contextProvider,
      Provider<SessionStore> loginStoreProvider, Provider<ServerConfig> serverConfigProvider) {
    return new StoreFactory(module, contextProvider, loginStoreProvider, serverConfigProvider);
  }

  public static AccessControl provideAccessControl(StoreModule instance, Context context,
      SessionStore loginStore, ServerConfig serverConfig) {
    return Preconditions.checkNotNull(instance.provideAccessControl(context, loginStore, serverConfig), "Cannot return null from a non-@Nullable @Provides method");
  }
}
