package com.sydalor.eminstall.activity;

import com.sydalor.eminstall.AccessControl;
import com.sydalor.eminstall.ServerConfig;
import com.sydalor.eminstall.ui.session.SessionStore;

/**
 * Each method only assigns the matching field of the activity, with no null check.
 */
public final class NewLocationActivityInjector {
    public static void injectAppComponent(NewLocationActivity activity, AccessControl appComponent) {
        activity.appComponent = appComponent;
    }

    public static void injectPresenter(NewLocationActivity activity, SessionStore presenter) {
        activity.presenter = presenter;
    }

    public static void injectServerConfig(NewLocationActivity activity, ServerConfig serverConfig) {
        activity.serverConfig = serverConfig;
    }
}
