/*
 * Fills the accessControl, loginStore and serverConfig fields of a RefresherService, one static
 * method per field, each a plain assignment that replaces any earlier value, null included.
 */
package com.sydalor.eminstall.service;

import com.sydalor.eminstall.AccessControl;
import com.sydalor.eminstall.ServerConfig;
import com.sydalor.eminstall.ui.session.SessionStore;

/**
 * Injector for [RefresherService]
 */
public final class RefresherServiceInjector {

    /**
     * accessControlArg is stored as accessControl.
     */
    public static void injectAccessControl(RefresherService target, AccessControl accessControlArg) {
        target.accessControl = accessControlArg;
    }

    public static void injectLoginStore(RefresherService target, SessionStore loginStoreArg) {
        target.loginStore = loginStoreArg;
    }

    /**
     * A null ServerConfig is stored as is.
     */
    public static void injectServerConfig(RefresherService target, ServerConfig serverConfigArg) {
        target.serverConfig = serverConfigArg;
    }
}
