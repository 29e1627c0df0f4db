/*
 * Static assignments of EIApplication's public service fields, one per field, with no null checks;
 * each overwrites whatever value was there.
 */
package com.sydalor.eminstall;

import com.sydalor.eminstall.ui.session.SessionStore;

public final class EIApplicationSetters {
  public static void setLoginStore(EIApplication application, SessionStore value) {
    application.loginStore = value;
  }

  public static void setAccessControl(EIApplication application, AccessControl value) {
    application.accessControl = value;
  }

  public static void setServerConfig(EIApplication application, ServerConfig value) {
    application.serverConfig = value;
  }
}
