/*
 * Declares the entry points that fill dependency fields on the application object, several
 * activities and several services from one shared object graph. A caller passes an object that
 * already exists to the method for its type. DaggerAppComponent decides which of the session
 * store, server config and access control each target receives.
 */
package com.sydalor.eminstall.di;

import com.sydalor.eminstall.EIApplication;
import com.sydalor.eminstall.MainActivity;
import com.sydalor.eminstall.activity.NewLocationActivity;
import com.sydalor.eminstall.reactnativebridge.RNChangePasswordActivity;
import com.sydalor.eminstall.reactnativebridge.RNLoginActivity;
import com.sydalor.eminstall.service.FetchEnrollService;
import com.sydalor.eminstall.service.RefreshTokenService;
import com.sydalor.eminstall.service.RefresherService;
import com.sydalor.eminstall.ui.StartupActivity;
import com.sydalor.eminstall.ui.eula.EULAActivity;
import com.drarevel.blinkup.BlinkupCompleteActivity;
import com.drarevel.blinkup.TutorialActivity;

/**
 * Instances come from DaggerAppComponent.builder().appModule(...).build(). Each method writes only
 * the fields of its own parameter type, so call the one that matches the target.
 */
public interface AppComponent {
    void injectRefresherService(RefresherService refresherService);

    void injectMainActivity(MainActivity mainActivity);

    void injectRefreshTokenService(RefreshTokenService refreshTokenService);

    void injectRNChangePasswordActivity(RNChangePasswordActivity rnChangePasswordActivity);

    void injectEIApplication(EIApplication eiApplication);

    void injectStartupActivity(StartupActivity startupActivity);

    void injectBlinkupCompleteActivity(BlinkupCompleteActivity blinkupCompleteActivity);

    void injectRNLoginActivity(RNLoginActivity rnLoginActivity);

    void injectFetchEnrollService(FetchEnrollService fetchEnrollService);

    void injectNewLocationActivity(NewLocationActivity newLocationActivity);

    void injectEULAActivity(EULAActivity eulaActivity);

    void injectTutorialActivity(TutorialActivity tutorialActivity);
}
