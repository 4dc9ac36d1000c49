/*
 * Exposes to JavaScript, as module Almacen, a string store in the private SharedPreferences file
 * wamy_almacen: leer reads a key, guardar writes one and borrar removes one. Each call settles its
 * Promise without rejecting; errors resolve null or false.
 */
package com.belvatix.whatsappcrm

import android.content.Context
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

/**
 * Almacén de pares clave → texto persistido en SharedPreferences.
 */
class AlmacenModule(private val ctx: ReactApplicationContext) : ReactContextBaseJavaModule(ctx) {

    override fun getName(): String = "Almacen"

    private fun prefs() = ctx.getSharedPreferences("wamy_almacen", Context.MODE_PRIVATE)

    @ReactMethod
    fun leer(clave: String, promise: Promise) {
        try {
            // A missing key also resolves null, so JS cannot tell it apart from a read error.
            promise.resolve(prefs().getString(clave, null))
        } catch (e: Throwable) {
            promise.resolve(null)
        }
    }

    @ReactMethod
    fun guardar(clave: String, valor: String, promise: Promise) {
        try {
            // apply() commits to disk asynchronously, so true means the change is in memory, not
            // yet persisted.
            prefs().edit().putString(clave, valor).apply()
            promise.resolve(true)
        } catch (e: Throwable) {
            promise.resolve(false)
        }
    }

    @ReactMethod
    fun borrar(clave: String, promise: Promise) {
        try {
            prefs().edit().remove(clave).apply()
            promise.resolve(true)
        } catch (e: Throwable) {
            promise.resolve(false)
        }
    }
}
