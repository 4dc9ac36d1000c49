/*
 * Lets JS feed the home-screen widget. Each call writes one group of values through a fresh
 * WidgetDatos, and the session, chat and logout calls then repaint every widget through
 * WamyWidget.pintarTodos so it shows the new data. A space change is stored without a repaint, and
 * pedirFijar asks the launcher to pin a new widget.
 */
package com.belvatix.whatsappcrm

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.os.Build
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import org.json.JSONArray

// Puente a JS para el widget: sesión, espacio y chats se guardan por separado.
class WamyWidgetModule(private val ctx: ReactApplicationContext) :

    ReactContextBaseJavaModule(ctx) {

    override fun getName() = "WamyWidget"

    @ReactMethod
    fun guardarSesion(token: String, userId: String, rol: Double, promise: Promise) {
        // JS numbers arrive as Double, so rol is truncated to Int before it is stored.
        WidgetDatos(ctx).guardarSesion(token, userId, rol.toInt())
        WamyWidget.pintarTodos(ctx)
        promise.resolve(true)
    }

    @ReactMethod
    fun guardarEspacio(waba: Double, nombre: String, promise: Promise) {
        WidgetDatos(ctx).guardarEspacio(waba.toInt(), nombre)
        promise.resolve(true)
    }

    @ReactMethod
    fun actualizar(chatsJson: String, promise: Promise) {
        try {
            // Malformed JSON rejects with the code "widget" before anything is saved. Saving the
            // chats also resets the widget's index to 0.
            WidgetDatos(ctx).guardarChats(WamyWidget.resumir(JSONArray(chatsJson)))
            WamyWidget.pintarTodos(ctx)
            promise.resolve(true)
        } catch (e: Exception) {
            promise.reject("widget", e.message)
        }
    }

    @ReactMethod
    fun pedirFijar(promise: Promise) {
        val mgr = AppWidgetManager.getInstance(ctx)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && mgr.isRequestPinAppWidgetSupported) {
            val lanzado = mgr.requestPinAppWidget(
                ComponentName(ctx, WamyWidget::class.java), null, null
            )
            // True only means the pin request reached the launcher, not that the user placed the
            // widget.
            promise.resolve(lanzado)
        } else {
            // El lanzador no permite fijar por código.
            promise.resolve(false)
        }
    }

    // No guarda nada: solo confirma.
    @ReactMethod
    fun guardarApariencia(tema: String, oscuro: Boolean, avatar: String, promise: Promise) {
        promise.resolve(true)
    }

    @ReactMethod
    fun cerrarSesion(promise: Promise) {
        // Clears every stored widget value: session, space, chats and index alike.
        WidgetDatos(ctx).cerrarSesion()
        WamyWidget.pintarTodos(ctx)
        promise.resolve(true)
    }
}
