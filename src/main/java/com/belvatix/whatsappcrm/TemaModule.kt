package com.belvatix.whatsappcrm

import android.content.Context
import com.facebook.react.ReactApplication
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.UiThreadUtil

class TemaModule(private val ctx: ReactApplicationContext) : ReactContextBaseJavaModule(ctx) {

    override fun getName() = "Tema"

    /**
     * Read again on every access rather than cached.
     */
    private val prefs get() = ctx.getSharedPreferences("wamy_tema", Context.MODE_PRIVATE)

    // Versión de la app, síncrona.
    @ReactMethod(isBlockingSynchronousMethod = true)
    fun version(): String = try {
        // Returns empty if the lookup fails or versionName is null.
        ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName ?: ""
    } catch (e: Exception) { "" }

    // El tema guardado (vacío = todavía no eligió).
    @ReactMethod(isBlockingSynchronousMethod = true)
    fun guardado(): String = prefs.getString("tema", "") ?: ""

    // Devuelve la pantalla a la que volver tras la recarga, una sola vez, y la limpia.
    @ReactMethod(isBlockingSynchronousMethod = true)
    fun volverA(): String {
        val v = prefs.getString("volver", "") ?: ""
        // commit() writes synchronously, so a second call returns empty.
        if (v.isNotEmpty()) prefs.edit().remove("volver").commit()
        return v
    }

    // La apariencia guardada (vacío si no hay). Síncrona.
    @ReactMethod(isBlockingSynchronousMethod = true)
    fun modo(): String = prefs.getString("modo", "") ?: ""

    @ReactMethod
    fun guardarModo(modo: String, volver: String, promise: Promise) {
        val p = prefs
        val prev = p.getString("modo", "") ?: ""
        val e = p.edit().putString("modo", modo)
        // "volver" is set only when the mode really changes, because only then does a reload
        // follow to consume it.
        if (prev != modo && volver.isNotEmpty()) e.putString("volver", volver)
        // Synchronous commit so the values are stored before the reload reads them.
        e.commit()
        WamyWidget.pintarTodos(ctx)
        // Resuelve antes de recargar.
        promise.resolve(prev != modo)
        // The reload runs on the UI thread. Its failures are ignored, and the new mode is already
        // saved either way.
        if (prev != modo) {
            UiThreadUtil.runOnUiThread {
                try { (ctx.applicationContext as ReactApplication).reactHost?.reload("modo") } catch (_: Exception) {}
            }
        }
    }

    // Guarda el tema; si recargar=true y cambió, marca volver a "Settings" y recarga.
    @ReactMethod
    fun guardar(tema: String, recargar: Boolean, promise: Promise) {
        val p = prefs
        val previo = p.getString("tema", "") ?: ""
        val e = prefs.edit().putString("tema", tema)
        // Without recargar, the theme is saved but no return screen is set and nothing reloads.
        if (recargar && previo != tema) e.putString("volver", "Settings")
        e.commit()
        WamyWidget.pintarTodos(ctx)
        promise.resolve(previo != tema) // avisa si de verdad cambió
        // Recarga React con el tema nuevo.
        if (recargar && previo != tema) {
            UiThreadUtil.runOnUiThread {
                try {
                    val host = (ctx.applicationContext as ReactApplication).reactHost
                    // When reactHost is null, nothing reloads, although the theme is already
                    // stored.
                    host?.reload("tema")
                } catch (_: Exception) {}
            }
        }
    }
}
