package com.belvatix.whatsappcrm

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.media.ToneGenerator
import android.net.Uri
import android.os.Build
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap
import com.facebook.react.bridge.WritableNativeMap
import java.io.File
import java.util.HashMap

/**
 * Puente nativo para grabar y reproducir AUDIOS DE VOZ, y para el audio de llamadas.
 *
 * Graba en AAC dentro de un contenedor MPEG-4 (.mp4) a 44.1 kHz y 128 kbps.
 *
 * Expuesto a JS vía `NativeModules.AudioRecorder`.
 */
@Suppress("DEPRECATION")
class AudioRecorderModule(private val reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    private var recorder: MediaRecorder? = null
    private var filePath: String? = null
    private var startTime: Long = 0

    override fun getName(): String = "AudioRecorder"

    @ReactMethod
    fun startRecording(promise: Promise) {
        try {
            // A millisecond timestamp gives each recording its own file in the app cache.
            val fileName = "audio_${System.currentTimeMillis()}.mp4"
            val destFile = File(reactContext.cacheDir, fileName)
            filePath = destFile.absolutePath

            recorder?.release() // una grabación a la vez: suelta la anterior
            // MediaRecorder(Context) existe desde API 31 (Android 12); por debajo se usa
            // el constructor sin contexto.
            recorder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                MediaRecorder(reactContext)
            } else {
                @Suppress("DEPRECATION")
                MediaRecorder()
            }

            // MediaRecorder enforces this order: source before output format, encoder and settings
            // after the format, and prepare() before start(). Reordering throws
            // IllegalStateException.
            recorder?.apply {
                setAudioSource(MediaRecorder.AudioSource.MIC)
                setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                setAudioSamplingRate(44100)
                setAudioEncodingBitRate(128000)
                setOutputFile(filePath)
                prepare()
                start()
            }

            // Taken after start(), so the duration leaves out setup time.
            startTime = System.currentTimeMillis()
            promise.resolve(filePath)
        } catch (e: Exception) {
            recorder?.release()
            recorder = null
            promise.reject("RECORD_ERROR", e.message)
        }
    }

    @ReactMethod
    fun stopRecording(promise: Promise) {
        try {
            recorder?.apply {
                stop()
                release()
            }
            recorder = null

            // Elapsed seconds since recording began, as a fraction. For example, 2500 ms gives
            // 2.5.
            val duration = (System.currentTimeMillis() - startTime) / 1000.0

            val result = WritableNativeMap().apply {
                putString("path", filePath ?: "")
                putDouble("duration", duration)
            }
            promise.resolve(result)
        } catch (e: Exception) {
            // Si stop() falla, aún liberamos.
            recorder?.release()
            recorder = null
            promise.reject("STOP_ERROR", e.message)
        }
    }

    @ReactMethod
    fun cancelRecording(promise: Promise) {
        try {
            recorder?.apply {
                stop()
                release()
            }
            recorder = null
            // The partial file is deleted only when stop() succeeds. The catch path keeps it.
            filePath?.let { File(it).delete() }
            filePath = null
            promise.resolve(true)
        } catch (e: Exception) {
            // Si stop() falla, aún liberamos.
            recorder?.release()
            recorder = null
            // Cancelling never rejects, even when stop() fails.
            promise.resolve(true)
        }
    }

    // ============================================================================
    // REPRODUCCIÓN de notas de voz (MediaPlayer nativo)
    // ----------------------------------------------------------------------------
    // Admite cabeceras HTTP opcionales. Un clip a la vez: reproducir otro suelta el
    // anterior.
    // ============================================================================

    private var player: MediaPlayer? = null
    private var playerUrl: String? = null
    private var pendiente: Promise? = null  // el play() cuyo clip aún se prepara

    private fun audio(): AudioManager =
        reactContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    // Dirige la salida de la comunicación. En Android 12+ se usa setCommunicationDevice
    // (altavoz/auricular); por debajo, setSpeakerphoneOn.
    private fun dirigir(altavoz: Boolean) {
        val am = audio()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val tipo = if (altavoz) AudioDeviceInfo.TYPE_BUILTIN_SPEAKER
                       else AudioDeviceInfo.TYPE_BUILTIN_EARPIECE
            // If the requested device is not listed, the override is cleared and the system picks
            // the output.
            val destino = am.availableCommunicationDevices.firstOrNull { it.type == tipo }
            if (destino != null) {
                am.setCommunicationDevice(destino)
            } else {
                am.clearCommunicationDevice()
            }
        } else {
            @Suppress("DEPRECATION")
            am.setSpeakerphoneOn(altavoz)
        }
    }

    /** Configura el audio para una llamada: modo de comunicación + salida inicial. */
    @ReactMethod
    fun startCallAudio(altavoz: Boolean, promise: Promise) {
        try {
            // The mode is set first, then the output is routed.
            audio().mode = AudioManager.MODE_IN_COMMUNICATION
            dirigir(altavoz)
            promise.resolve(true)
        } catch (e: Exception) {
            promise.reject("AUDIO_ERROR", e.message)
        }
    }

    @ReactMethod
    fun setSpeaker(altavoz: Boolean, promise: Promise) {
        try {
            dirigir(altavoz)
            promise.resolve(altavoz)
        } catch (e: Exception) {
            promise.reject("AUDIO_ERROR", e.message)
        }
    }

    // ---- Tono de marcado ("tuuut" del que marca), en NATIVO -----------------------------
    // ToneGenerator genera y reproduce el tono él solo (no necesita un archivo de audio).
    private var tono: ToneGenerator? = null

    @ReactMethod
    fun startRingback(promise: Promise) {
        try {
            // While a tone exists, repeated calls do nothing, so the tone is never stacked.
            if (tono == null) {
                // Volume is on ToneGenerator's 0–100 scale. The voice-call stream follows call
                // volume and routing.
                tono = ToneGenerator(AudioManager.STREAM_VOICE_CALL, 70)
                tono?.startTone(ToneGenerator.TONE_SUP_RINGTONE)
            }
            promise.resolve(true)
        } catch (e: Exception) {
            // Releases a half-built generator so a later call can retry.
            soltarTono()
            promise.reject("AUDIO_ERROR", e.message)
        }
    }

    @ReactMethod
    fun stopRingback(promise: Promise) {
        soltarTono()
        promise.resolve(true)
    }

    private fun soltarTono() {
        // Each step is guarded on its own, so release always runs and repeated calls are harmless.
        try { tono?.stopTone() } catch (_: Exception) {}
        try { tono?.release() } catch (_: Exception) {}
        tono = null
    }

    /** Tras colgar: devuelve el audio al modo normal y suelta el enrutado de comunicación. */
    @ReactMethod
    fun stopCallAudio(promise: Promise) {
        // The tone is stopped before the mode goes back to normal.
        soltarTono()
        try {
            val am = audio()
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                am.clearCommunicationDevice()
            } else {
                @Suppress("DEPRECATION")
                am.isSpeakerphoneOn = false
            }
            am.mode = AudioManager.MODE_NORMAL
        } catch (_: Exception) {}
        promise.resolve(true)
    }

    @ReactMethod
    fun play(url: String, headers: ReadableMap?, promise: Promise) {
        try {
            // Mismo clip ya cargado: reanudar sin recrear.
            if (playerUrl == url && player != null) {
                player?.start()
                promise.resolve(estado())
                return
            }
            soltarPlayer()

            val cabeceras = HashMap<String, String>()
            // Null header values are dropped and the rest are stringified. JS numbers arrive as
            // Double, so 5 is sent as "5.0".
            headers?.toHashMap()?.forEach { (k, v) -> v?.let { cabeceras[k] = it.toString() } }

            val nuevo = MediaPlayer().also { player = it }.apply {
                setAudioAttributes(
                    AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .build()
                )
                setDataSource(reactContext, Uri.parse(url), cabeceras)
                setOnPreparedListener { mp ->
                    pendiente = null
                    mp.start()
                    promise.resolve(estado())
                }
                setOnCompletionListener { mp ->
                    // Terminó: suelta el player.
                    if (player == mp) soltarPlayer()
                }
                setOnErrorListener { _, what, extra ->
                    pendiente = null
                    soltarPlayer()
                    promise.reject("PLAY_ERROR", "No se pudo reproducir ($what/$extra)")
                    // Returning true marks the error as handled, so MediaPlayer does not also call
                    // the completion listener.
                    true
                }
            }
            // Stored from creation, so a failed setup, stopPlayback or a later play can release a
            // player that is still preparing, and settle its promise.
            playerUrl = url
            nuevo.prepareAsync()
            pendiente = promise
        } catch (e: Exception) {
            soltarPlayer()
            promise.reject("PLAY_ERROR", e.message)
        }
    }

    @ReactMethod
    fun pause(promise: Promise) {
        try {
            player?.pause()
        } catch (_: Exception) {}
        promise.resolve(estado())
    }

    @ReactMethod
    fun seekTo(ms: Double, promise: Promise) {
        try {
            // Fractional milliseconds are truncated. For example, 1500.9 becomes 1500.
            player?.seekTo(ms.toInt())
        } catch (_: Exception) {}
        promise.resolve(estado())
    }

    @ReactMethod
    fun stopPlayback(promise: Promise) {
        soltarPlayer()
        promise.resolve(true)
    }

    /** Estado fresco (para el progreso mientras suena). */
    @ReactMethod
    fun playbackStatus(promise: Promise) {
        promise.resolve(estado())
    }

    private fun estado(): WritableMap = WritableNativeMap().apply {
        val p = player
        putString("url", playerUrl ?: "")
        try {
            putBoolean("playing", p?.isPlaying ?: false)
            // Values are in milliseconds. MediaPlayer reports -1 duration when it is unknown.
            putDouble("position", (p?.currentPosition ?: 0).toDouble())
            putDouble("duration", (p?.duration ?: 0).toDouble())
        } catch (_: Exception) {
            // Si el player está en un estado no válido, devolvemos ceros.
            putBoolean("playing", false)
            putDouble("position", 0.0)
            putDouble("duration", 0.0)
        }
    }

    private fun soltarPlayer() {
        // stop() throws in some states, such as preparing. The catch lets release() still run.
        try { player?.stop() } catch (_: Exception) {}
        try { player?.release() } catch (_: Exception) {}
        player = null
        playerUrl = null
        // A clip dropped while preparing resolves with the stopped state.
        pendiente?.let { pendiente = null; it.resolve(estado()) }
    }

    override fun invalidate() {
        soltarPlayer()
        soltarTono()
        super.invalidate()
    }
}
