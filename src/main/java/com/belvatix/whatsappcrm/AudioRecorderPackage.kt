/*
 * Gives React Native one native module, AudioRecorderModule, and one view manager for the
 * assistant's avatar; each call builds fresh instances with the context it receives.
 */
package com.belvatix.whatsappcrm

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

/**
 * Paquete del grabador de audio y del avatar del asistente ("AvatarAsistente").
 */
class AudioRecorderPackage : ReactPackage {
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
        listOf(AudioRecorderModule(reactContext))

    override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> =
        listOf(AvatarViewManager())
}
