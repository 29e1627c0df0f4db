/*
 * Static assignments of MainActivity's service fields, one per field; each overwrites the current
 * value without checking for null.
 */
package com.sydalor.eminstall;

import com.sydalor.eminstall.ui.session.SessionStore;

public final class MainActivitySetters {
  public static void setLoginStore(MainActivity activity, SessionStore value) {
    activity.loginStore = value;
  }

  public static void setAccessControl(MainActivity activity, AccessControl value) {
    activity.accessControl = value;
  }

  public static void setServerConfig(MainActivity activity, ServerConfig value) {
    activity.serverConfig = value;
  }
}
