/*
 * Entry screen that sends a signed-in user straight to the main screen and otherwise hosts the
 * React Native component "EMCBInstall". onCreate injects the SessionStore and AccessControl and
 * checks login. Only after that does it load the native libraries and build a private
 * ReactInstanceManager like the change-password screen's, with a LoginPackage bound to this
 * activity and the store. An optional "msg" extra from the launching intent is shown in a modal
 * notice dialog over the React view. Every lifecycle and key override guards its manager access
 * with a null check or safe call, because the signed-in path leaves the manager and root view
 * null.
 */
package com.sydalor.eminstall.reactnativebridge

import android.app.AlertDialog
import android.os.Bundle
import android.view.KeyEvent
import androidx.fragment.app.FragmentActivity
import com.sydalor.eminstall.AccessControl
import com.sydalor.eminstall.EIApplication
import com.sydalor.eminstall.navigation.presentMain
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

class RNLoginActivity : FragmentActivity(), DefaultHardwareBackBtnHandler {

    private var rootView: ReactRootView? = null
    private var reactInstanceManager: ReactInstanceManager? = null

    internal lateinit var loginStore: SessionStore
    internal lateinit var accessControl: AccessControl


    override fun invokeDefaultOnBackPressed() {
        super.onBackPressed()
    }

    /**
     * Unlike the change-password screen, back goes to the manager so the JS side can handle it; if
     * JS does not, React Native calls invokeDefaultOnBackPressed. With no manager, as after the
     * signed-in redirect, the platform default runs.
     */
    override fun onBackPressed() {
        if (reactInstanceManager != null) {
            reactInstanceManager?.onBackPressed()
        } else {
            super.onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        (application as EIApplication).component.injectRNLoginActivity(this)

        // A signed-in user is sent on at once. Returning here leaves rootView and
        // reactInstanceManager null, and the later overrides get through only because of their
        // null checks.
        if (accessControl.isLoggedIn()) {
            presentMain(this)
            return
        }

        SoLoader.init(this, false)

        // Null when the extra is absent, and then no dialog is shown.
        val message = intent.getStringExtra("msg")

        rootView = RNGestureHandlerEnabledRootView(this)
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

        rootView?.startReactApplication(reactInstanceManager, "EMCBInstall")

        setContentView(rootView)

        // The dialog is shown after setContentView so it sits over the React content; because it
        // cannot be cancelled, only the OK button closes it.
        message?.let {
            val builder = AlertDialog.Builder(this)
            builder.setMessage(it)
                    .setCancelable(false)
                    .setPositiveButton("OK") { di, _ -> di.dismiss() }
            val alert = builder.create()
            alert.setTitle("Notice")
            alert.show()
        }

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
