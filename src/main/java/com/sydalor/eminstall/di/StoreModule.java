/*
 * Constructs the three shared objects: a preferences-backed SessionStore from a Context, a
 * ServerConfig from that Context and store, and an AccessControl from all three. Each method
 * checks its arguments for null and returns a new object on every call, so any sharing comes from
 * the callers' caching providers.
 */
package com.sydalor.eminstall.di;

import android.content.Context;

import com.sydalor.eminstall.AccessControl;
import com.sydalor.eminstall.ServerConfig;
import com.sydalor.eminstall.ui.session.PreferencesSessionStore;
import com.sydalor.eminstall.ui.session.SessionStore;

public final class StoreModule {

    public final SessionStore provideLoginStore(Context context) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(context, "context");
        // The returned store is the PreferencesSessionStore implementation; callers see only the
        // SessionStore type.
        return new PreferencesSessionStore(context);
    }

    public final ServerConfig provideServerConfig(
            Context context,
            SessionStore loginStore
    ) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(context, "context");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(loginStore, "loginStore");
        return new ServerConfig(context, loginStore);
    }

    public final AccessControl provideAccessControl(
            Context context,
            SessionStore loginStore,
            ServerConfig serverConfig
    ) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(context, "context");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(loginStore, "loginStore");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(serverConfig, "serverConfig");
        return new AccessControl(context, loginStore, serverConfig);
    }

}
