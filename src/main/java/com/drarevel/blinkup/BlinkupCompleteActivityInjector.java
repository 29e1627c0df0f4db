/*
 * Fills the session store and server config of a BlinkupCompleteActivity, one field per static
 * method. Nothing checks for null or for a field already set, so a later call replaces the earlier
 * value.
 */
package com.drarevel.blinkup;

import com.sydalor.eminstall.ServerConfig;
import com.sydalor.eminstall.ui.session.SessionStore;

/**
 * Injector for BlinkupCompleteActivity: each method assigns the matching field directly.
 */
public final class BlinkupCompleteActivityInjector {
    public static void injectLoginStore(BlinkupCompleteActivity activity, SessionStore sessionStore) {
        activity.loginStore = sessionStore;
    }

    public static void injectServerConfig(BlinkupCompleteActivity activity, ServerConfig serverConfig) {
        activity.serverConfig = serverConfig;
    }
}
