/*
 * Static setters that hand an EULAActivity its access control, session store and server
 * configuration; each call assigns one field of the given target directly.
 */
package com.sydalor.eminstall.ui.eula;

import com.sydalor.eminstall.AccessControl;
import com.sydalor.eminstall.ServerConfig;
import com.sydalor.eminstall.ui.session.SessionStore;

public final class EulaActivityInjector {

    public static void injectAccessControl(EULAActivity target, AccessControl accessControl) {
        target.accessControl = accessControl;
    }

    public static void injectSessionStore(EULAActivity target, SessionStore loginStore) {
        target.loginStore = loginStore;
    }

    public static void injectServerConfig(EULAActivity target, ServerConfig serverConfig) {
        target.serverConfig = serverConfig;
    }

}
