/*
 * Static setters that place an AccessControl, a SessionStore and a ServerConfig into the matching
 * fields of a NewLocationActivity, so these dependencies come from outside the activity; each call
 * overwrites whatever the field held.
 */
package com.sydalor.eminstall.activity;

import com.sydalor.eminstall.AccessControl;
import com.sydalor.eminstall.ServerConfig;
import com.sydalor.eminstall.ui.session.SessionStore;

public final class NewLocationActivityInjector {
    public static void injectAccessControl(NewLocationActivity activity, AccessControl accessControl) {
        activity.accessControl = accessControl;
    }

    public static void injectLoginStore(NewLocationActivity activity, SessionStore loginStore) {
        activity.loginStore = loginStore;
    }

    public static void injectServerConfig(NewLocationActivity activity, ServerConfig serverConfig) {
        activity.serverConfig = serverConfig;
    }
}
