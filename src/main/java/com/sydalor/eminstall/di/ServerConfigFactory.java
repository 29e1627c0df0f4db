/*
 * Builds a ServerConfig from the Context and SessionStore that two providers supply. It hands
 * construction to StoreModule and rejects a null result.
 */
package com.sydalor.eminstall.di;

import android.content.Context;

import com.sydalor.eminstall.ServerConfig;
import com.sydalor.eminstall.ui.session.SessionStore;

import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class ServerConfigFactory implements Provider<ServerConfig> {
  private final StoreModule module;

  private final Provider<Context> contextProvider;

  /**
   * In DaggerAppComponent this is the cached session store provider, so the config shares its
   * store with every other injected object.
   */
  private final Provider<SessionStore> loginStoreProvider;

  public ServerConfigFactory(StoreModule module, Provider<Context> contextProvider,
      Provider<SessionStore> loginStoreProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
    this.loginStoreProvider = loginStoreProvider;
  }

  @Override
  public ServerConfig get() {
    // Resolves the context before the session store. Each get() produces a new ServerConfig,
    // because StoreModule constructs one per call.
    return provideServerConfig(module, contextProvider.get(), loginStoreProvider.get());
  }

  public static ServerConfigFactory create(StoreModule module, Provider<Context> contextProvider,
      Provider<SessionStore> loginStoreProvider) {
    return new ServerConfigFactory(module, contextProvider, loginStoreProvider);
  }

  public static ServerConfig provideServerConfig(StoreModule instance, Context context,
      SessionStore loginStore) {
    return Preconditions.checkNotNull(instance.provideServerConfig(context, loginStore), "Cannot return null from a non-@Nullable @Provides method");
  }
}
