/*
 * Exercises the AudioRecorder bridge module under Robolectric: recording into the app cache,
 * replacing and cancelling a recording, playing remote voice notes with request headers, and
 * routing call audio. Each call hands the module a Promesa's promise, and the test reads the
 * settled result back through valor() or mapa() before the next assertion. ShadowMediaPlayer is
 * primed with media info or an exception for the exact data source, meaning the URI plus its
 * headers, that the module will open. If the module's URL or headers differ from what the test
 * registers, playback fails.
 */
package com.belvatix.whatsappcrm

import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaRecorder
import org.robolectric.shadows.util.DataSource
import org.robolectric.util.ReflectionHelpers
import java.io.File

class AudioRecorderTest : PruebaApp() {
    /**
     * Resolved lazily, on first use inside a test.
     */
    private val grabador by lazy { modulo<AudioRecorderModule>("AudioRecorder") }

    @Test
    fun grabaEnLaCacheYDevuelveRutaYDuracion() {
        // The recording path comes back as the promise's value; it must sit directly in cacheDir
        // and end in .mp4.
        val ruta = Promesa().also { grabador.startRecording(it.promise) }.valor() as String
        assertEquals(app.cacheDir, File(ruta).parentFile)
        assertTrue(ruta.endsWith(".mp4"))
        // stopRecording resolves a map holding the same path and a duration; any value from zero
        // up is accepted.
        val fin = Promesa().also { grabador.stopRecording(it.promise) }.mapa()
        assertEquals(ruta, fin.getString("path"))
        assertTrue(fin.getDouble("duration") >= 0.0)
    }

    @Test
    fun grabarOtraVezSueltaLaGrabadoraAnterior() {
        Promesa().also { grabador.startRecording(it.promise) }.valor()
        // Reads the module's private field recorder by reflection, so renaming that field breaks
        // this test.
        val primera = ReflectionHelpers.getField<MediaRecorder>(grabador, "recorder")
        Promesa().also { grabador.startRecording(it.promise) }.valor()
        // Starting a second recording without stopping the first must release the first
        // MediaRecorder.
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(primera).state)
    }

    @Test
    fun cancelarBorraLaGrabacion() {
        val ruta = Promesa().also { grabador.startRecording(it.promise) }.valor() as String
        // Writing content guarantees the file exists, so the later check shows cancelRecording
        // deleted it.
        File(ruta).writeText("audio")
        assertEquals(true, Promesa().also { grabador.cancelRecording(it.promise) }.valor())
        assertFalse(File(ruta).exists())
    }

    @Test
    fun reproduceNotasDeVozConCabeceras() {
        val url = "https://cdn.example/nota.m4a"
        val cabeceras = mapOf("Authorization" to "Bearer tk")
        // Registered for the URL and the Authorization header together: 8000 ms long, with no
        // preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(url), cabeceras),
            ShadowMediaPlayer.MediaInfo(8000, 0))
        val sonando = Promesa().also {
            // Headers reach the module as a ReadableMap, built here with JavaOnlyMap.
            grabador.play(url, com.facebook.react.bridge.JavaOnlyMap.of("Authorization", "Bearer tk"), it.promise)
        }.mapa()
        assertEquals(url, sonando.getString("url"))
        assertTrue(sonando.getBoolean("playing"))
        // Duration is reported in milliseconds, matching the registered 8000.
        assertEquals(8000.0, sonando.getDouble("duration"), 0.0)
        assertFalse(Promesa().also { grabador.pause(it.promise) }.mapa().getBoolean("playing"))
        // Seeking to 1500.9 later reads back as position 1500.0, so the fraction of a millisecond
        // is dropped.
        Promesa().also { grabador.seekTo(1500.9, it.promise) }.valor()
        // Idling the main looper lets the seek take effect before the status is read.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals(1500.0, Promesa().also { grabador.playbackStatus(it.promise) }.mapa().getDouble("position"), 0.0)
        assertEquals(true, Promesa().also { grabador.stopPlayback(it.promise) }.valor())
        // After stopPlayback, the status map reports an empty url.
        assertEquals("", Promesa().also { grabador.playbackStatus(it.promise) }.mapa().getString("url"))
    }

    @Test
    fun unaNotaQueNoSePuedeAbrirSeRechaza() {
        ShadowMediaPlayer.addException(DataSource.toDataSource(app, Uri.parse("https://cdn.example/rota"), HashMap()),
            java.io.IOException("404"))
        var reproductor: MediaPlayer? = null
        // Keeps the player the module creates, so its state can be checked after the failure.
        ShadowMediaPlayer.setCreateListener { mp, _ -> reproductor = mp }
        val p = Promesa().also { grabador.play("https://cdn.example/rota", null, it.promise) }
        p.valor()
        assertEquals("PLAY_ERROR", p.codigoError)
        // The player that could not open the note must end released, in State.END.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(reproductor).state)
    }

    @Test
    fun otraNotaODetenerResuelveLaQueAunCargaba() {
        val lenta = "https://cdn.example/lenta.m4a"
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(lenta), HashMap()),
            ShadowMediaPlayer.MediaInfo(8000, 5000))
        val cargando = Promesa().also { grabador.play(lenta, null, it.promise) }
        grabador.stopPlayback(Promesa().promise)
        // The pending play promise resolves with playing false once playback is stopped, rather
        // than staying unsettled.
        assertFalse(cargando.mapa().getBoolean("playing"))
    }

    @Test
    fun audioDeLlamadaConAltavozYTonoDeMarcado() {
        val am = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val altavoz = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER).build()
        val auricular = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE).build()
        // Both devices are offered, so the module can switch between speaker and earpiece.
        shadowOf(am).setAvailableCommunicationDevices(listOf(altavoz, auricular))

        assertEquals(true, Promesa().also { grabador.startCallAudio(true, it.promise) }.valor())
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, am.mode)
        assertEquals(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, am.communicationDevice!!.type)
        // setSpeaker resolves with the speaker state it was given, and the communication device
        // follows it.
        assertEquals(false, Promesa().also { grabador.setSpeaker(false, it.promise) }.valor())
        assertEquals(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE, am.communicationDevice!!.type)
        assertEquals(true, Promesa().also { grabador.startRingback(it.promise) }.valor())
        assertEquals(true, Promesa().also { grabador.stopRingback(it.promise) }.valor())
        assertEquals(true, Promesa().also { grabador.stopCallAudio(it.promise) }.valor())
        // stopCallAudio puts the audio mode back to MODE_NORMAL.
        assertEquals(AudioManager.MODE_NORMAL, am.mode)
    }
}
