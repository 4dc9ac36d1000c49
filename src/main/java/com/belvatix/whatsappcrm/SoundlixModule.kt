/*
 * Exposes the shared SoundlixPlayer object to React Native as the module "Soundlix". The transport
 * calls pass straight to the player, which queues its work on the main looper, so their promises
 * resolve true once that work is queued rather than when playback changes. Real state reaches JS
 * through the "SoundlixEstado" event and through actual().
 */
package com.belvatix.whatsappcrm

import android.os.Handler
import android.os.Looper
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.modules.core.DeviceEventManagerModule

// Puente a JS: cada cambio de estado de SoundlixPlayer (cargando, sonando, fin,
// error...) se emite como evento "SoundlixEstado".
class SoundlixModule(private val ctx: ReactApplicationContext) :

    ReactContextBaseJavaModule(ctx) {

    private val ui = Handler(Looper.getMainLooper())

    init {
        // The player keeps a single callback, so each new module instance replaces the previous
        // one. "fin" is emitted as is, even though the player stores it as "pausado".
        SoundlixPlayer.alCambiar = { estado ->
            try {
                // The event is skipped when no React instance is active.
                if (ctx.hasActiveReactInstance()) {
                    ctx.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
                        .emit("SoundlixEstado", estado)
                }
            } catch (_: Exception) {}
        }
    }

    override fun getName() = "Soundlix"

    @ReactMethod
    fun reproducir(url: String, titulo: String, artista: String, caratula: String, promise: Promise) {
        SoundlixPlayer.reproducir(url, titulo, artista, caratula)
        promise.resolve(true)
    }

    @ReactMethod
    fun pausar(promise: Promise) { SoundlixPlayer.pausar(); promise.resolve(true) }

    @ReactMethod
    fun reanudar(promise: Promise) { SoundlixPlayer.reanudar(); promise.resolve(true) }

    @ReactMethod
    fun detener(promise: Promise) { SoundlixPlayer.detener(); promise.resolve(true) }

    @ReactMethod
    fun buscar(segundos: Double, promise: Promise) {
        // The player converts the seconds to milliseconds (2.5 becomes 2500) and ignores the seek
        // while the track is still loading.
        SoundlixPlayer.buscar(segundos)
        promise.resolve(true)
    }

    @ReactMethod
    fun actual(promise: Promise) {
        // The snapshot is read on the main looper, the same thread that runs every queued player
        // change, so the fields are not read partway through a change.
        ui.post {
            val map = Arguments.createMap()
            // Both values are 0.0 until the track is prepared. After that, milliseconds are
            // divided by 1000, so 90500 ms gives 90.5.
            val (posicion, duracion) = SoundlixPlayer.posicion()
            map.putBoolean("hayPista", SoundlixPlayer.hayPista)
            map.putString("url", SoundlixPlayer.url)
            map.putString("titulo", SoundlixPlayer.titulo)
            map.putString("artista", SoundlixPlayer.artista)
            map.putString("caratula", SoundlixPlayer.caratula)
            map.putString("estado", SoundlixPlayer.estado)
            map.putDouble("posicion", posicion)
            map.putDouble("duracion", duracion)
            promise.resolve(map)
        }
    }

    // Requeridos por NativeEventEmitter en JS; no hacen nada.
    @ReactMethod fun addListener(nombre: String) {}
    @ReactMethod fun removeListeners(cuantos: Int) {}
}
