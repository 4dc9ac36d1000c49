/*
 * Tests SoundlixModule music playback. Each command is followed by idling the main looper, and the
 * sequence of "SoundlixEstado" events sent to js is compared with the expected states. The create
 * listener keeps the most recent MediaPlayer, so its volume and state can be inspected. preparar
 * registers a 180-second track with no preparation delay.
 */
package com.belvatix.whatsappcrm

import android.media.MediaPlayer
import android.os.Looper
import com.facebook.react.bridge.ReadableMap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.time.Duration

class SoundlixTest : PruebaApp() {
    private val url = "https://musica.example/tema.mp3"
    private lateinit var soundlix: SoundlixModule
    /**
     * Holds the most recently created player; each new player replaces it.
     */
    private var reproductor: MediaPlayer? = null

    @Before
    fun preparar() {
        soundlix = modulo("Soundlix")
        ShadowMediaPlayer.setCreateListener { mp, _ -> reproductor = mp }
        // Registered by URL alone, with no headers.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), ShadowMediaPlayer.MediaInfo(180_000, 0))
    }

    /**
     * Keeps only the payloads of "SoundlixEstado" events, in order.
     */
    private fun estados() = js.eventos.filter { it.first == "SoundlixEstado" }.map { it.second }
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun actual() = Promesa().also { soundlix.actual(it.promise) }.mapa()

    @Test
    fun reproducePausaReanudaBuscaYDetieneLaMusica() {
        soundlix.reproducir(url, "Tema", "Artista", "https://musica.example/caratula.jpg", Promesa().promise)
        idle()
        soundlix.pausar(Promesa().promise); idle()
        soundlix.reanudar(Promesa().promise); idle()
        // buscar takes seconds: 12.5 reads back as posicion 12.5, while duracion 180.0 comes from
        // 180 000 ms.
        soundlix.buscar(12.5, Promesa().promise); idle()
        // Seeking adds no state event.
        assertEquals(listOf("cargando", "sonando", "pausado", "sonando"), estados())
        val a: ReadableMap = actual()
        assertTrue(a.getBoolean("hayPista"))
        assertEquals("Tema", a.getString("titulo"))
        assertEquals("sonando", a.getString("estado"))
        assertEquals(12.5, a.getDouble("posicion"), 0.01)
        assertEquals(180.0, a.getDouble("duracion"), 0.0)

        // The assistant ducks the music while it listens or speaks.
        SoundlixPlayer.bajar(true); idle()
        // bajar(true) sets the volume to 0.06, and bajar(false) brings it back to 1.
        assertEquals(0.06f, shadowOf(reproductor).leftVolume, 0.001f)
        SoundlixPlayer.bajar(false); idle()
        assertEquals(1f, shadowOf(reproductor).leftVolume, 0.001f)

        soundlix.detener(Promesa().promise); idle()
        assertEquals("detenido", estados().last())
        assertFalse(actual().getBoolean("hayPista"))
        // Once stopped there is no track, and estado reads "pausado" even though the last event
        // was "detenido".
        assertEquals("pausado", actual().getString("estado"))
    }

    @Test
    fun trasUnErrorReanudarVuelveAIntentar() {
        val rota = "https://musica.example/rota.mp3"
        // Every attempt to open this URL throws.
        ShadowMediaPlayer.addException(DataSource.toDataSource(rota), java.io.IOException("404"))
        soundlix.reproducir(rota, "Rota", "", "", Promesa().promise); idle()
        assertEquals("error", actual().getString("estado"))
        // The retry loads the track again, which fails again here.
        soundlix.reanudar(Promesa().promise); idle()
        // Each failed load emits "error", and the track is kept for the next retry.
        assertEquals(listOf("error", "error"), estados())
        assertTrue(actual().getBoolean("hayPista"))
        // The player that could not open the track is released, not left behind.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(reproductor).state)
    }

    @Test
    fun pausarMientrasCargaNoLaEmpiezaYReanudarSi() {
        val lenta = "https://musica.example/lenta.mp3"
        // A 2000 ms preparation delay keeps the track loading when pausar arrives.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(lenta), ShadowMediaPlayer.MediaInfo(180_000, 2000))
        soundlix.reproducir(lenta, "Lenta", "", "", Promesa().promise); idle()
        soundlix.pausar(Promesa().promise); idle()
        // Advancing 3 s lets preparation finish, yet the paused track must not start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertFalse(reproductor!!.isPlaying)
        assertEquals("pausado", actual().getString("estado"))
        soundlix.reanudar(Promesa().promise); idle()
        assertTrue(reproductor!!.isPlaying)
        // "sonando" only appears after reanudar.
        assertEquals(listOf("cargando", "pausado", "sonando"), estados())
    }
}
