/*
 * Sets the accessControl and loginStore fields of an RNLoginActivity by direct assignment; each
 * method sets one field, so the two calls are independent and may come in either order.
 */
package com.sydalor.eminstall.reactnativebridge;

import com.sydalor.eminstall.AccessControl;
import com.sydalor.eminstall.ui.session.SessionStore;

/**
 * Injects dependencies into [RNLoginActivity].
 */
public final class RNLoginActivityInjector {

    public static void injectAccessControl(RNLoginActivity target, AccessControl accessControlArg) {
        target.accessControl = accessControlArg;
    }

    /**
     * [SessionStore] injection into [RNLoginActivity]
     */
    public static void injectLoginStore(RNLoginActivity target, SessionStore loginStoreArg) {
        target.loginStore = loginStoreArg;
    }
}
