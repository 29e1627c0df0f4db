/*
 * Holds API endpoint settings read from string resources and hands out a single Network client,
 * built lazily from the base URL, subscription key and session store.
 */
package com.sydalor.eminstall;

import android.content.Context;

import com.sydalor.eminstall.ui.session.SessionStore;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public class ServerConfig {
  private final String baseUrl;
  private final String subscriptionKey;
  private final Lazy<Network> apiClient;
  private final String staticUrl;
  private final SessionStore loginStore;

  public ServerConfig(Context context, SessionStore loginStore) {
    Intrinsics.checkNotNullParameter(context, "context");
    Intrinsics.checkNotNullParameter(loginStore, "loginStore");
    this.loginStore = loginStore;
    String protocol = context.getString(R.string.emcb_api_protocol);
    // The three resources are joined with no separator added, so any slashes must already be in
    // them.
    baseUrl = protocol + context.getString(R.string.emcb_api_url) + context.getString(R.string.emcb_api_path);

    String key = context.getString(R.string.emcb_apim_sub);
    Intrinsics.checkNotNullExpressionValue(key, "context.getString(R.string.emcb_apim_sub)");
    subscriptionKey = key;

    staticUrl = "https://static.api.imp.example/";
    // The client is built on the first getApi or getApiClient call, after all fields above are
    // set, and is reused afterwards.
    apiClient = LazyKt.lazy(new NetworkInitializer(this));
  }

  /**
   * Returns the same lazily built client as getApiClient.
   */
  public Network getApi() {
    return getApiClient();
  }

  public String getBaseUrl() {
    return baseUrl;
  }

  public String getSubscriptionKey() {
    return subscriptionKey;
  }

  public final SessionStore getLoginStore() {
    return loginStore;
  }

  public final Network getApiClient() {
    return this.apiClient.getValue();
  }

  // Creates the API client on first use
  private static final class NetworkInitializer extends Lambda<Network> implements Function0<Network> {
    private final ServerConfig config;

    NetworkInitializer(ServerConfig config) {
      super(0);
      this.config = config;
    }

    @Override
    public final Network invoke() {
      // Reads through the getters, so the client gets the values fixed in the constructor.
      return new Network(config.getBaseUrl(), config.getSubscriptionKey(), config.getLoginStore());
    }
  }

}
