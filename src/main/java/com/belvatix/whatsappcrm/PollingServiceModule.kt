/*
 * Bridges React Native to MessagePollingService by copying the host activity's lifecycle into the
 * service's shared appVisible flag and by exposing start and stop, which settle a promise. The
 * init block registers the listener and sets the flag from the current lifecycle state, so a
 * module created while the app is already resumed still counts as visible.
 */
package com.belvatix.whatsappcrm

import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.common.LifecycleState

class PollingServiceModule(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext), LifecycleEventListener {

    init {
        // Registrar para saber cuándo la app está a la vista (el servicio usa
        // appVisible para no avisar mientras el chat ya está en pantalla).
        reactContext.addLifecycleEventListener(this)
        MessagePollingService.appVisible = reactContext.lifecycleState == LifecycleState.RESUMED
    }

    override fun getName(): String = "PollingService"

    override fun onHostResume() { MessagePollingService.appVisible = true }
    override fun onHostPause() { MessagePollingService.appVisible = false }
    /**
     * A destroyed host counts as hidden, so the service may notify again.
     */
    override fun onHostDestroy() { MessagePollingService.appVisible = false }

    @ReactMethod
    fun start(userId: String, token: String, promise: Promise) {
        try {
            // Also stores userId and token in the service's companion fields, which onStartCommand
            // falls back on when the intent is null.
            MessagePollingService.start(reactApplicationContext, userId, token)
            promise.resolve(true)
        } catch (e: Exception) {
            promise.reject("SERVICE_ERROR", e.message)
        }
    }

    @ReactMethod
    fun stop(promise: Promise) {
        try {
            // Only stops the service; the stored userId and token stay set.
            MessagePollingService.stop(reactApplicationContext)
            promise.resolve(true)
        } catch (e: Exception) {
            promise.reject("SERVICE_ERROR", e.message)
        }
    }
}
