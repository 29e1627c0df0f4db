/*
 * Fills the accessControl, loginStore and serverConfig fields of a RefreshTokenService by direct
 * assignment, one field per static method; nothing is checked, so a null argument is stored as
 * null.
 */
package com.sydalor.eminstall.service;

import com.sydalor.eminstall.AccessControl;
import com.sydalor.eminstall.ServerConfig;
import com.sydalor.eminstall.ui.session.SessionStore;

/**
 * Injector for [RefreshTokenService]
 */
public final class RefreshTokenServiceInjector {

    /**
     * Overwrites any AccessControl already set on the target.
     */
    public static void injectAccessControl(RefreshTokenService target, AccessControl accessControlArg) {
        target.accessControl = accessControlArg;
    }

    /**
     * [SessionStore] injection into [RefreshTokenService]
     */
    public static void injectLoginStore(RefreshTokenService target, SessionStore loginStoreArg) {
        target.loginStore = loginStoreArg;
    }

    /**
     * [ServerConfig] injection into [RefreshTokenService]
     */
    public static void injectServerConfig(RefreshTokenService target, ServerConfig serverConfigArg) {
        target.serverConfig = serverConfigArg;
    }
}
