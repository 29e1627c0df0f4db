/*
 * Writes the given AccessControl straight into StartupActivity's package-visible accessControl
 * field.
 */
package com.sydalor.eminstall.ui;

import com.sydalor.eminstall.AccessControl;

public final class StartupActivityInjector {
    static public void injectAccessControl(StartupActivity instance, AccessControl accessControl) {
        instance.accessControl = accessControl;
    }
}
