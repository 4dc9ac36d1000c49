/*
 * Application class that builds the React Native host from the generated package list plus the
 * app's own packages, and loads React Native when the process starts. Both reactHost and packages
 * are lazy, so the package list is assembled the first time the host is requested.
 */
package com.belvatix.whatsappcrm

import android.app.Application
import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeApplicationEntryPoint.loadReactNative
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.defaults.DefaultReactHost.getDefaultReactHost
import com.facebook.react.uimanager.ViewManager

class MainApplication : Application(), ReactApplication {

  override val reactHost: ReactHost by lazy {
    getDefaultReactHost(
      context = applicationContext,
      packageList = packages,
    )
  }

  /**
   * The packages the host is built with: the generated list plus the app's own.
   */
  val packages: List<ReactPackage> by lazy {
    // apply mutates the list returned by PackageList, so the app's packages are appended after the
    // generated ones.
    PackageList(this)
      .packages
      .apply {
        // Grabador de audio
        add(AudioRecorderPackage())
        // Paquete manual con los módulos nativos propios de la app
        add(object : ReactPackage {
          // Each call creates new module instances bound to the given React context.
          override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> = listOf(
            PollingServiceModule(reactContext),
            PushModule(reactContext),
            AlmacenModule(reactContext),
            AsistenteVozModule(reactContext),
            SoundlixModule(reactContext),
            TemaModule(reactContext),
            WamyWidgetModule(reactContext)
          )
          // The app package registers native modules only, with no custom views.
          override fun createViewManagers(reactContext: ReactApplicationContext) = emptyList<ViewManager<*, *>>()
        })
      }
  }

  override fun onCreate() {
    super.onCreate()
    // React Native is loaded after the base Application setup has run.
    loadReactNative(this)
  }
}
