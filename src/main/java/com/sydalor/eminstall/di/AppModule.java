/*
 * Holds the Application and hands it out as the Context that the session store, server config and
 * access control are built from.
 */
package com.sydalor.eminstall.di;

import android.app.Application;
import android.content.Context;

public final class AppModule {

    private final Application application;

    public AppModule(Application application) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(application, "application");
        this.application = application;
    }

    public final Context getContext() {
        return application;
    }
}
