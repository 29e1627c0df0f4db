/*
 * Application entry point that starts analytics and crash reporting, publishes itself as a static
 * singleton and injects its shared services from a lazily built Dagger component. Those services
 * are public fields filled by injection. Logout chains them: access control clears session data,
 * app state is wiped, and then the user is sent back to login. It also builds URL probers from the
 * verify domain read in onCreate.
 */
package com.sydalor.eminstall;

import android.app.Application;
import android.util.Log;

import com.sydalor.eminstall.di.AppComponent;
import com.sydalor.eminstall.di.AppModule;
import com.sydalor.eminstall.di.DaggerAppComponent;
import com.sydalor.eminstall.model.AppState;
import com.sydalor.eminstall.ui.session.SessionStore;
import com.sydalor.eminstall.navigation.Navigator;
import com.microsoft.appcenter.AppCenter;
import com.microsoft.appcenter.analytics.Analytics;
import com.microsoft.appcenter.crashes.Crashes;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public class EIApplication extends Application {

	public static final Companion Companion = new Companion(null);

	/**
	 * Built at most once, on the first getComponent call; Kotlin's default lazy is synchronized,
	 * so concurrent first calls share one component.
	 */
	private final Lazy<AppComponent> component = LazyKt.lazy(new ComponentInitializer());

	public static EIApplication instance;

	public static EIApplication getInstance() {
		return instance;
	}

	public AccessControl accessControl;

	public SessionStore loginStore;

	public ServerConfig serverConfig;

	public final void logout() {
		Log.w("EMCBInstall", "Forcefully logging a user out");
		accessControl.logout();
		AppState.INSTANCE.clearData();

		// Navigation runs last so the login screen never sees stale session or app state.
		Navigator.forceLogin(getString(R.string.please_login_again));
	}

	public AppComponent getComponent() {
		return this.component.getValue();
	}

	public final UrlProber createUrlProber() {
		int[] ports = new int[]{31314, 993, 443};
		String[] urls = new String[]{
				"http://upgrades.imp.example:80/upgrades/0c2a69000000.j004.eme",
				"http://upgrades.imp.example:993/upgrades/0c2a69000000.j004.eme",
				"http://upgrades.imp.example:31314/upgrades/0c2a69000000.j004.eme"};
		// verifyUrl is only assigned in onCreate, so a prober built before then gets null.
		return new UrlProber(verifyUrl, ports, urls);
	}

	private String verifyUrl;

	public final ServerConfig getServerConfig() {
		ServerConfig config = this.serverConfig;
		if (config == null) {
			// Throws if injection has not yet filled the field, rather than returning null.
			Intrinsics.throwUninitializedPropertyAccessException("serverConfig");
		}
		return config;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		AppCenter.start(this, this.getString(R.string.app_center_key), Analytics.class, Crashes.class);

		// Set before injection so getInstance returns this object from here on.
		EIApplication.instance = this;
		this.getComponent().injectEIApplication(this);
		String verifyDomain = this.getString(R.string.verify_domain);
		Intrinsics.checkNotNullExpressionValue(verifyDomain, "getString(R.string.verify_domain)");
		this.verifyUrl = verifyDomain;
	}

	public static final class Companion {
		public final EIApplication getInstance() {
			EIApplication application = EIApplication.getInstance();
			if (application == null) {
				Intrinsics.throwUninitializedPropertyAccessException("instance");
			}

			return application;
		}

		private Companion() {
		}

		public Companion(DefaultConstructorMarker marker) {
			this();
		}
	}

	// Builds the Dagger component on first use
	final class ComponentInitializer extends Lambda<AppComponent> implements Function0<AppComponent> {

		@Override
		public final AppComponent invoke() {
			return DaggerAppComponent.builder().appModule(new AppModule(EIApplication.this)).build();
		}

		ComponentInitializer() {
			super(0);
		}
	}
}
