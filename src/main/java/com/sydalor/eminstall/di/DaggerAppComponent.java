/*
 * Builds the object graph once and injects it into activities, services and the application
 * object. initialize wires four providers, each wrapped by DoubleCheck, which computes its value
 * on the first get() and returns that same instance afterwards. The context, session store, server
 * config and access control are therefore shared by every injected object for the life of this
 * component. Each public inject method forwards to a private helper, which sets one field at a
 * time through that type's injector or setter class. The Builder requires an AppModule and
 * supplies a default StoreModule.
 */
package com.sydalor.eminstall.di;

import android.content.Context;

import com.sydalor.eminstall.AccessControl;
import com.sydalor.eminstall.EIApplication;
import com.sydalor.eminstall.EIApplicationSetters;
import com.sydalor.eminstall.MainActivity;
import com.sydalor.eminstall.MainActivitySetters;
import com.sydalor.eminstall.ServerConfig;
import com.sydalor.eminstall.activity.NewLocationActivity;
import com.sydalor.eminstall.activity.NewLocationActivityInjector;
import com.sydalor.eminstall.reactnativebridge.RNChangePasswordActivity;
import com.sydalor.eminstall.reactnativebridge.RNChangePasswordActivityInjector;
import com.sydalor.eminstall.reactnativebridge.RNLoginActivity;
import com.sydalor.eminstall.reactnativebridge.RNLoginActivityInjector;
import com.sydalor.eminstall.service.FetchEnrollService;
import com.sydalor.eminstall.service.FetchEnrollServiceInjector;
import com.sydalor.eminstall.service.RefreshTokenService;
import com.sydalor.eminstall.service.RefreshTokenServiceInjector;
import com.sydalor.eminstall.service.RefresherService;
import com.sydalor.eminstall.service.RefresherServiceInjector;
import com.sydalor.eminstall.ui.StartupActivity;
import com.sydalor.eminstall.ui.StartupActivityInjector;
import com.sydalor.eminstall.ui.eula.EULAActivity;
import com.sydalor.eminstall.ui.eula.EulaActivityInjector;
import com.sydalor.eminstall.ui.session.SessionStore;
import com.drarevel.blinkup.BlinkupCompleteActivity;
import com.drarevel.blinkup.TutorialActivity;
import com.drarevel.blinkup.TutorialActivityFields;

import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * The four provider fields are assigned only in initialize, which the constructor calls, so none
 * of them is null once build() returns.
 */
public final class DaggerAppComponent implements AppComponent {
  /**
   * Cached session store provider; the later factories receive this same provider, so server
   * config and access control see one shared store.
   */
  private Provider<SessionStore> loginStoreProvider;

  /**
   * Assigned as a side effect inside the expression that builds loginStoreProvider, before any
   * other factory needs it.
   */
  private Provider<Context> contextProvider;

  private Provider<ServerConfig> serverConfigProvider;

  private Provider<AccessControl> accessControlProvider;

  /**
   * Private so instances come only from Builder.build(), which has already checked that appModule
   * is present.
   */
  private DaggerAppComponent(StoreModule storeModuleParam, AppModule appModuleParam) {

    initialize(storeModuleParam, appModuleParam);

  }

  public static Builder builder() {
    return new Builder();
  }

  private void initialize(final StoreModule storeModuleParam,
      final AppModule appModuleParam) {
    // contextProvider is assigned inside the argument list, so it is set before the next two lines
    // read it. If the order were reversed, those factories would hold a null provider and fail on
    // their first get().
    this.loginStoreProvider = DoubleCheck.provider(LoginStoreFactory.create(storeModuleParam, contextProvider = DoubleCheck.provider(ContextFactory.create(appModuleParam))));
    // AccessControl needs ServerConfig and SessionStore, ServerConfig needs SessionStore, and all
    // of them need Context. The first accessControlProvider.get() therefore builds the whole chain.
    this.serverConfigProvider = DoubleCheck.provider(ServerConfigFactory.create(storeModuleParam, contextProvider, loginStoreProvider));
    // Because loginStoreProvider and serverConfigProvider are cached, the AccessControl receives
    // the same SessionStore instance that its ServerConfig already holds.
    this.accessControlProvider = DoubleCheck.provider(StoreFactory.create(storeModuleParam, contextProvider, loginStoreProvider, serverConfigProvider));

  }


  /**
   * Each public inject method delegates to a private helper of the same name with a 2 suffix,
   * which returns the instance it filled.
   */
  @Override
  public void injectRefresherService(RefresherService refresherService) {
    injectRefresherService2(refresherService);
  }

  @Override
  public void injectMainActivity(MainActivity mainActivity) {
    injectMainActivity2(mainActivity);
  }

  @Override
  public void injectRefreshTokenService(RefreshTokenService refreshTokenService) {
    injectRefreshTokenService2(refreshTokenService);
  }

  @Override
  public void injectRNChangePasswordActivity(RNChangePasswordActivity rnChangePasswordActivity) {
    injectRNChangePasswordActivity2(rnChangePasswordActivity);
  }

  @Override
  public void injectEIApplication(EIApplication eiApplication) {
    injectEIApplication2(eiApplication);
  }

  @Override
  public void injectStartupActivity(StartupActivity startupActivity) {
    injectStartupActivity2(startupActivity);
  }

  @Override
  public void injectBlinkupCompleteActivity(
      BlinkupCompleteActivity blinkupCompleteActivity) {
    injectBlinkupCompleteActivity2(blinkupCompleteActivity);
  }

  @Override
  public void injectRNLoginActivity(RNLoginActivity rnLoginActivity) {
    injectRNLoginActivity2(rnLoginActivity);
  }

  @Override
  public void injectFetchEnrollService(FetchEnrollService fetchEnrollService) {
    injectFetchEnrollService2(fetchEnrollService);
  }

  @Override
  public void injectNewLocationActivity(NewLocationActivity newLocationActivity) {
    injectNewLocationActivity2(newLocationActivity);
  }

  @Override
  public void injectEULAActivity(EULAActivity eulaActivity) {
    injectEULAActivity2(eulaActivity);
  }

  @Override
  public void injectTutorialActivity(TutorialActivity tutorialActivity) {
    injectTutorialActivity2(tutorialActivity);
  }

  /**
   * Calling serverConfigProvider.get() first also creates the SessionStore it needs, so the next
   * get() returns that cached store instead of building another.
   */
  private RefresherService injectRefresherService2(RefresherService instance) {
    RefresherServiceInjector.injectServerConfig(instance, serverConfigProvider.get());
    RefresherServiceInjector.injectLoginStore(instance, loginStoreProvider.get());
    RefresherServiceInjector.injectAccessControl(instance, accessControlProvider.get());
    return instance;
  }

  private MainActivity injectMainActivity2(MainActivity instance) {
    MainActivitySetters.setServerConfig(instance, serverConfigProvider.get());
    MainActivitySetters.setLoginStore(instance, loginStoreProvider.get());
    MainActivitySetters.setAccessControl(instance, accessControlProvider.get());
    return instance;
  }

  private RefreshTokenService injectRefreshTokenService2(RefreshTokenService instance) {
    RefreshTokenServiceInjector.injectServerConfig(instance, serverConfigProvider.get());
    RefreshTokenServiceInjector.injectLoginStore(instance, loginStoreProvider.get());
    RefreshTokenServiceInjector.injectAccessControl(instance, accessControlProvider.get());
    return instance;
  }

  /**
   * Only the session store is injected here, so this path creates just the context and the store,
   * never server config or access control.
   */
  private RNChangePasswordActivity injectRNChangePasswordActivity2(
      RNChangePasswordActivity instance) {
    RNChangePasswordActivityInjector.injectLoginStore(instance, loginStoreProvider.get());
    return instance;
  }

  /**
   * Fetches the store first, then access control, which builds server config as part of its chain;
   * the later serverConfigProvider.get() only reads the cache.
   */
  private EIApplication injectEIApplication2(EIApplication instance) {
    EIApplicationSetters.setLoginStore(instance, loginStoreProvider.get());
    EIApplicationSetters.setAccessControl(instance, accessControlProvider.get());
    EIApplicationSetters.setServerConfig(instance, serverConfigProvider.get());
    return instance;
  }

  /**
   * On first use this single accessControlProvider.get() can build the whole chain of context,
   * session store and server config.
   */
  private StartupActivity injectStartupActivity2(StartupActivity instance) {
    StartupActivityInjector.injectAccessControl(instance, accessControlProvider.get());
    return instance;
  }

  /**
   * Dependencies go through the blinkup package's injector class, written fully qualified here, to
   * an activity from that package.
   */
  private BlinkupCompleteActivity injectBlinkupCompleteActivity2(
      BlinkupCompleteActivity instance) {
    com.drarevel.blinkup.BlinkupCompleteActivityInjector.injectServerConfig(instance, serverConfigProvider.get());
    com.drarevel.blinkup.BlinkupCompleteActivityInjector.injectLoginStore(instance, loginStoreProvider.get());
    return instance;
  }

  private RNLoginActivity injectRNLoginActivity2(RNLoginActivity instance) {
    RNLoginActivityInjector.injectLoginStore(instance, loginStoreProvider.get());
    RNLoginActivityInjector.injectAccessControl(instance, accessControlProvider.get());
    return instance;
  }

  private FetchEnrollService injectFetchEnrollService2(FetchEnrollService instance) {
    FetchEnrollServiceInjector.injectLoginStore(instance, loginStoreProvider.get());
    FetchEnrollServiceInjector.injectServerConfig(instance, serverConfigProvider.get());
    return instance;
  }

  private NewLocationActivity injectNewLocationActivity2(NewLocationActivity instance) {
    NewLocationActivityInjector.injectLoginStore(instance, loginStoreProvider.get());
    NewLocationActivityInjector.injectServerConfig(instance, serverConfigProvider.get());
    NewLocationActivityInjector.injectAccessControl(instance, accessControlProvider.get());
    return instance;
  }

  /**
   * EulaActivityInjector calls this field the session store, and it receives the same
   * loginStoreProvider instance that every other target gets.
   */
  private EULAActivity injectEULAActivity2(EULAActivity instance) {
    EulaActivityInjector.injectServerConfig(instance, serverConfigProvider.get());
    EulaActivityInjector.injectSessionStore(instance, loginStoreProvider.get());
    EulaActivityInjector.injectAccessControl(instance, accessControlProvider.get());
    return instance;
  }

  private TutorialActivity injectTutorialActivity2(TutorialActivity instance) {
    TutorialActivityFields.setLoginStore(instance, loginStoreProvider.get());
    TutorialActivityFields.setServerConfig(instance, serverConfigProvider.get());
    TutorialActivityFields.setAccessControl(instance, accessControlProvider.get());
    return instance;
  }

  public static final class Builder {
    /**
     * This builder has no setter for it, so build() creates a fresh StoreModule for it.
     */
    private StoreModule storeModule;

    private AppModule appModule;

    private Builder() {
    }

    public Builder appModule(AppModule appModule) {
      // Rejects null at once, before build() runs.
      this.appModule = Preconditions.checkNotNull(appModule);
      return this;
    }

    public AppComponent build() {
      // StoreModule takes no constructor arguments, so a default instance can stand in when none
      // was set.
      if (storeModule == null) {
        this.storeModule = new StoreModule();
      }
      // Fails if appModule(...) was never called, since the Context and everything built from it
      // depend on that module.
      Preconditions.checkBuilderRequirement(appModule, AppModule.class);
      return new DaggerAppComponent(storeModule, appModule);
    }
  }
}
