/*
 * Assigns a SessionStore straight into the loginStore field of an RNChangePasswordActivity, so
 * that field cannot be private to the activity.
 */
package com.sydalor.eminstall.reactnativebridge;

import com.sydalor.eminstall.ui.session.SessionStore;

/**
 * Injects dependencies into [RNChangePasswordActivity].
 */
public final class RNChangePasswordActivityInjector {

    /**
     * [SessionStore] injection into [RNChangePasswordActivity]
     */
    public static void injectLoginStore(RNChangePasswordActivity target, SessionStore loginStoreArg) {
        target.loginStore = loginStoreArg;
    }
}
