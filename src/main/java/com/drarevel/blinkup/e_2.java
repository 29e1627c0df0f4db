package com.drarevel.blinkup;

import com.sydalor.eminstall.ServerConfig;
import com.sydalor.eminstall.ui.session.SessionStore;

/**
 * Injector for BlinkupCompleteActivity: each method assigns the matching field directly.
 */
public final class e_2 {
    public static void a(BlinkupCompleteActivity activity, SessionStore sessionStore) {
        activity.viewModelFactory = sessionStore;
    }

    public static void b(BlinkupCompleteActivity activity, ServerConfig serverConfig) {
        activity.serverConfig = serverConfig;
    }
}
