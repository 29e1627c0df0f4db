package com.drarevel.blinkup;

import com.sydalor.eminstall.AccessControl;
import com.sydalor.eminstall.ServerConfig;
import com.sydalor.eminstall.ui.session.SessionStore;

public final class TutorialActivityFields {
    /**
     * Each setter assigns the reference directly into the activity's field, with no null check or
     * copy.
     */
    public static void setActivityStatus(TutorialActivity activity, AccessControl accessControl) {
        activity.state = accessControl;
    }

    public static void setActivityMode(TutorialActivity activity, SessionStore sessionStore) {
        activity.ui = sessionStore;
    }

    public static void setActivityController(TutorialActivity activity, ServerConfig serverConfig) {
        activity.app = serverConfig;
    }
}
