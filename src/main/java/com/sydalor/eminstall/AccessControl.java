/*
 * Decides login state from the session store and, on logout, wipes the stored session, the
 * enrollment queues and the cached cloud launch config; the context is passed only to that last
 * cache clear.
 */
package com.sydalor.eminstall;

import android.content.Context;
import android.util.Log;

import com.sydalor.eminstall.model.AppCenterEvent;
import com.sydalor.eminstall.service.FetchEnrollService;
import com.sydalor.eminstall.ui.session.SessionStore;

import kotlin.jvm.internal.Intrinsics;

/*
  Tracks whether the user is logged in and clears the user data on logout
 */
public class AccessControl {

	private final Context context;
	private final SessionStore loginStore;
	private final ServerConfig serverConfig;

	public AccessControl(Context context, SessionStore loginStore, ServerConfig serverConfig) {
		Intrinsics.checkNotNullParameter(context, "context");
		Intrinsics.checkNotNullParameter(loginStore, "loginStore");
		Intrinsics.checkNotNullParameter(serverConfig, "serverConfig");
		this.context = context;
		this.loginStore = loginStore;
		this.serverConfig = serverConfig;
	}

	/**
	 * Clears the session store first, then the enrollment queues, then the cached launch config;
	 * the analytics event is logged before anything is cleared.
	 */
	public void logout() {
		Log.i("EMCBInstall", "Clearing User Data");
		AppCenterEvent.Companion.log("logged_out");
		loginStore.clear();

		FetchEnrollService.Companion.clearAllQueues();

		com.drarevel.blinkup.CloudLaunchConfig.getInstance().clearCache(context);
	}

	// return true if logged in and access granted
	public boolean isLoggedIn() {
		// A missing token means logged out, without asking the store whether it is authenticated.
		if (loginStore.getAccessToken() == null) {
			return false;
		}
		return loginStore.isAuthenticated();
	}
}
