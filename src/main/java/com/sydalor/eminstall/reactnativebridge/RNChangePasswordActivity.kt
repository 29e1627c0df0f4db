/*
 * Hosts the React Native component "EMCBInstallChangePassword" in a plain Activity that the back
 * key cannot close. onCreate loads the native libraries and gets its SessionStore injected. It
 * then builds a private ReactInstanceManager from the bundled JS asset with the listed packages,
 * plus a LoginPackage given this activity and the store, and shows it in a gesture-handler root
 * view. Resume, pause and destroy are passed on to that manager; the safe calls turn each of them
 * into a no-op while the manager is null.
 */
package com.sydalor.eminstall.reactnativebridge

import android.app.Activity
import android.os.Bundle
import android.view.KeyEvent
import com.sydalor.eminstall.EIApplication
import com.sydalor.eminstall.ui.session.SessionStore
import com.facebook.react.ReactInstanceManager
import com.facebook.react.ReactRootView
import com.facebook.react.common.LifecycleState
import com.facebook.react.modules.core.DefaultHardwareBackBtnHandler
import com.facebook.react.shell.MainReactPackage
import com.facebook.soloader.SoLoader
import com.oblador.vectoricons.VectorIconsPackage
import com.reactnativecommunity.asyncstorage.AsyncStoragePackage
import com.reactnativecommunity.webview.RNCWebViewPackage
import com.reactnativepagerview.PagerViewPackage
import com.swmansion.gesturehandler.react.RNGestureHandlerEnabledRootView
import com.swmansion.gesturehandler.react.RNGestureHandlerPackage
import com.swmansion.reanimated.ReanimatedPackage
import com.th3rdwave.safeareacontext.SafeAreaContextPackage

class RNChangePasswordActivity : Activity(), DefaultHardwareBackBtnHandler {

    private var rootView: ReactRootView? = null
    private var reactInstanceManager: ReactInstanceManager? = null

    internal lateinit var loginStore: SessionStore


    /**
     * React Native calls this when the JS side does not take a back press; it goes straight to the
     * platform default and so skips the no-op override below.
     */
    override fun invokeDefaultOnBackPressed() {
        super.onBackPressed()
    }

    /**
     * Back presses are swallowed here and never passed to the manager, so the back key neither
     * reaches the JS screen nor finishes the activity.
     */
    override fun onBackPressed() {
        //NOOP.
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        SoLoader.init(this, false)

        (application as EIApplication).component.injectRNChangePasswordActivity(this)


        rootView = RNGestureHandlerEnabledRootView(this)
        // loginStore is read below by LoginPackage, so the injection above must already have run,
        // or the lateinit access throws.
        reactInstanceManager = ReactInstanceManager.builder()
                .setApplication(application)
                .setCurrentActivity(this)
                .setBundleAssetName("index.android.bundle")
                .setJSMainModulePath("index")
                .addPackage(RNCWebViewPackage())
                .addPackage(PagerViewPackage())
                .addPackage(MainReactPackage())
                .addPackage(ReanimatedPackage())
                .addPackage(VectorIconsPackage())
                .addPackage(RNGestureHandlerPackage())
                .addPackage(AsyncStoragePackage())
                .addPackage(SafeAreaContextPackage())
                .addPackage(LoginPackage(this, loginStore))
                .setUseDeveloperSupport(false)
                .setInitialLifecycleState(LifecycleState.RESUMED)
                .build()

        // The name must match a component that the JS bundle registers, or nothing is mounted.
        rootView?.startReactApplication(reactInstanceManager, "EMCBInstallChangePassword")

        setContentView(rootView)

    }

    override fun onDestroy() {
        super.onDestroy()
        reactInstanceManager?.onHostDestroy(this)
        rootView?.unmountReactApplication()
        // The manager belongs to this screen alone, so it goes with it.
        reactInstanceManager?.destroy()
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_MENU && reactInstanceManager != null) {
            reactInstanceManager?.showDevOptionsDialog()
            return true
        }
        return super.onKeyUp(keyCode, event)
    }

    override fun onPause() {
        super.onPause()
        reactInstanceManager?.onHostPause(this)
    }

    override fun onResume() {
        super.onResume()
        reactInstanceManager?.onHostResume(this, this)
    }
}
