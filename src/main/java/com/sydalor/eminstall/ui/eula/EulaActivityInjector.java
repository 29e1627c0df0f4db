package com.sydalor.eminstall.ui.eula;

import com.sydalor.eminstall.AccessControl;
import com.sydalor.eminstall.ServerConfig;
import com.sydalor.eminstall.ui.session.SessionStore;

/**
 * Writes dependencies straight into EULAActivity fields; each call must run before the activity
 * reads that field.
 */
public final class EulaActivityInjector {

    public static void injectAppComponent(EULAActivity target, AccessControl component) {
        target.accessControl = component;
    }

    public static void injectSessionStore(EULAActivity target, SessionStore component) {
        target.loginStore = component;
    }

    public static void injectNavigator(EULAActivity target, ServerConfig serverConfig) {
        target.serverConfig = serverConfig;
    }

}
