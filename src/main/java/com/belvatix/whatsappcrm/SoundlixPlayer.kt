package com.belvatix.whatsappcrm

import android.media.AudioAttributes
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import android.util.Log

// Reproductor único de música (Soundlix): UNA sola pista a la vez, transporte
// completo (reproducir/pausar/reanudar/detener/buscar) y bajar volumen (ducking).
object SoundlixPlayer {
    /**
     * All MediaPlayer work is posted to this main-thread handler. The public commands return
     * whether the post was queued, not whether it succeeded.
     */
    private val ui = Handler(Looper.getMainLooper())
    private var mp: MediaPlayer? = null
    private var listo = false
    private var bajo = false

    // Lo que está puesto.
    @Volatile var hayPista = false ; private set
    var url = "" ; private set
    var titulo = "" ; private set
    var artista = "" ; private set
    var caratula = "" ; private set

    // cargando | sonando | pausado | detenido | error
    @Volatile var estado = "pausado" ; private set

    // Se llama con cada cambio de estado (incluido "fin").
    @Volatile var alCambiar: ((String) -> Unit)? = null

    private fun avisar(e: String) {
        // "fin" reaches the callback, but the stored state becomes "pausado", so a finished track
        // reads as paused.
        estado = if (e == "fin") "pausado" else e
        try { alCambiar?.invoke(e) } catch (_: Exception) {}
    }

    fun sonando(): Boolean = estado == "sonando" || estado == "cargando"

    /**
     * mp is cleared first so late callbacks from this player fail their `mp === it` checks. Each
     * step is guarded so one failure doesn't skip release().
     */
    private fun soltar() {
        val m = mp ?: return
        mp = null
        listo = false
        try { m.setOnPreparedListener(null) ; m.setOnCompletionListener(null) ; m.setOnErrorListener(null) } catch (_: Exception) {}
        try { m.reset() } catch (_: Exception) {}
        try { m.release() } catch (_: Exception) {}
    }

    /**
     * 0.06 keeps roughly 6% of full volume while ducked.
     */
    private fun volumen() {
        // Ducking: se baja casi al mínimo, no se silencia.
        try { val v = if (bajo) 0.06f else 1f ; mp?.setVolume(v, v) } catch (_: Exception) {}
    }

    fun reproducir(url: String, titulo: String, artista: String, caratula: String): Boolean {
        return ui.post {
            soltar() // solo UNA pista a la vez: la nueva reemplaza a la anterior
            this.url = url; this.titulo = titulo; this.artista = artista; this.caratula = caratula
            hayPista = true
            try {
                val m = MediaPlayer()
                mp = m // held at once, so soltar() releases it if the setup below throws
                m.setAudioAttributes(AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build()
                )
                m.setDataSource(url)
                // The identity checks ignore callbacks from a player that has already been
                // replaced or released.
                // A pause while loading leaves the prepared track paused.
                m.setOnPreparedListener { if (mp === it) { listo = true; volumen(); if (estado == "cargando") { it.start(); avisar("sonando") } } }
                m.setOnCompletionListener { if (mp === it) avisar("fin") }
                // Returning true marks the error as handled, so no completion callback follows.
                m.setOnErrorListener { mm, w, x -> Log.w("Soundlix", "Error del reproductor: $w / $x") ; if (mp === mm) { soltar(); avisar("error") } ; true }
                avisar("cargando")
                m.prepareAsync() // prepara en segundo plano
            } catch (e: Exception) {
                Log.w("Soundlix", "No se pudo reproducir: ${e.message}")
                soltar(); avisar("error")
            }
        }
    }

    fun pausar(): Boolean {
        return ui.post { try { if (listo && mp?.isPlaying == true) { mp?.pause() ; avisar("pausado") } else if (estado == "cargando") avisar("pausado") } catch (_: Exception) {} }
    }

    fun reanudar(): Boolean {
        return ui.post {
            try {
                // The retry calls reproducir(), which posts again, so the reload runs after this
                // task finishes.
                if (listo) { volumen(); mp?.start(); avisar("sonando") }
                else if (mp != null) avisar("cargando") // aún cargando: sonará al estar lista
                else if (hayPista && estado == "error") reproducir(url, titulo, artista, caratula) // tocar tras un error: reintenta
            } catch (_: Exception) {}
        }
    }

    fun detener(): Boolean {
        // The listener receives "detenido", but estado is then reset to "pausado", and later reads
        // see that.
        return ui.post { soltar(); hayPista = false; url = ""; titulo = ""; artista = ""; caratula = ""; avisar("detenido"); estado = "pausado" }
    }

    // Buscar dentro de la canción (segundos).
    fun buscar(segundos: Double): Boolean {
        // Seconds become milliseconds, for example 12.5 to 12500. toInt() truncates fractions.
        return ui.post { try { if (listo) mp?.seekTo((segundos * 1000).toInt()) } catch (_: Exception) {} }
    }

    // Bajar (true) o subir (false) el volumen.
    fun bajar(si: Boolean): Boolean {
        // Repeating the same request does nothing.
        return ui.post { if (bajo == si) return@post ; bajo = si ; volumen() }
    }

    // Posición y duración actual en segundos.
    fun posicion(): Pair<Double, Double> = try {
        // Returns (0, 0) until prepared. An unknown duration (negative) is clamped to 0.
        if (listo) (mp?.currentPosition ?: 0) / 1000.0 to (maxOf(0, mp?.duration ?: 0)) / 1000.0 else 0.0 to 0.0
    } catch (_: Exception) { 0.0 to 0.0 }
}
