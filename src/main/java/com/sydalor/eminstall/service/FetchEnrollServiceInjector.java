package com.sydalor.eminstall.service;

import com.sydalor.eminstall.ServerConfig;
import com.sydalor.eminstall.ui.session.SessionStore;

/**
 * Injects dependencies into [FetchEnrollService].
 */
public final class FetchEnrollServiceInjector {

    /**
     * [SessionStore] injection into [FetchEnrollService]
     */
    public static void injectLoginStore(FetchEnrollService target, SessionStore loginStoreArg) {
        // Assigns the field directly, with no check for null or for an earlier value.
        target.loginStore = loginStoreArg;
    }

    /**
     * [ServerConfig] injection into [FetchEnrollService]
     */
    public static void injectServerConfig(FetchEnrollService target, ServerConfig serverConfigArg) {
        // The serverConfigArg parameter fills the serverConfig field.
        target.serverConfig = serverConfigArg;
    }
}
