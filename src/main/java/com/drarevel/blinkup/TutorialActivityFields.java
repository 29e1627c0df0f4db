/*
 * Static setters that write each given object straight into a non-private field of a
 * TutorialActivity, with no checks.
 */
package com.drarevel.blinkup;

import com.sydalor.eminstall.AccessControl;
import com.sydalor.eminstall.ServerConfig;
import com.sydalor.eminstall.ui.session.SessionStore;

public final class TutorialActivityFields {
    public static void setAccessControl(TutorialActivity activity, AccessControl accessControl) {
        activity.accessControl = accessControl;
    }

    public static void setLoginStore(TutorialActivity activity, SessionStore sessionStore) {
        // The SessionStore goes into the field named loginStore.
        activity.loginStore = sessionStore;
    }

    public static void setServerConfig(TutorialActivity activity, ServerConfig serverConfig) {
        activity.serverConfig = serverConfig;
    }
}
