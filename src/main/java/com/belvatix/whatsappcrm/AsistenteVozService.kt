/*
 * Runs a foreground voice assistant. iniciar saves the session and starts the service.
 * onStartCommand goes foreground, rereads the settings, shows the floating avatar when overlays
 * are allowed and starts a listening loop that restarts after every result or error. oir waits for
 * a wake-phrase variant, and preguntar posts the question with the screen context to the chat
 * endpoint on a worker thread. responder, back on the main looper, hands any command to the
 * JavaScript side and speaks the answer until finHabla resets the state. The companion's volatile
 * fields are shared with the React module and with that worker thread, and an ACCION_CALIBRAR
 * intent measures the microphone instead.
 */
package com.belvatix.whatsappcrm

import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.graphics.PixelFormat
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.media.audiofx.AcousticEchoCanceler
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.provider.Settings
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import android.util.Log
import android.view.Gravity
import android.view.MotionEvent
import android.view.WindowManager
import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import kotlin.math.sqrt

/**
 * Asistente de IA por voz, en primer plano: escucha con el reconocedor de Android, despierta con la
 * frase de activación, pregunta al asistente con lo que el usuario ve en pantalla, contesta con la
 * voz y deja al JS el comando que el asistente pida. Lo acompaña una burbuja con el avatar.
 */
class AsistenteVozService : Service() {

    /**
     * State kept in the companion outlives any one service instance, so the React module can read
     * and write it without holding the running service.
     */
    companion object {
        /**
         * Name of the private preferences holding token, userId, wabaId, the on/off choice, the
         * user toggles (moverse, avatar, controlar, conversar, cancelarEco) and the calibration
         * results.
         */
        private const val PREFS = "wamy_asistente"
        const val ACCION_CALIBRAR = "com.belvatix.whatsappcrm.ASISTENTE_CALIBRAR"

        /** El comando que el asistente dejó para el JS; AsistenteVozModule lo entrega una vez. */
        @Volatile var comandoPendiente: JSONObject? = null

        // Lo que el usuario ve, contado por el JS (AsistenteVozModule.contexto).
        @Volatile var pantallaActual = ""
        @Volatile var contactoActual = ""
        /**
         * Expected to hold JSON array text; preguntar sends an empty array when it does not parse.
         */
        @Volatile var controlesActuales = "[]"

        /** true mientras el asistente escucha. */
        @Volatile var activo = false
            /**
             * Only the service changes it: it turns true when onStartCommand starts the loop and
             * false in onDestroy, and while it is false escuchar does not restart the recognizer.
             */
            private set

        /**
         * Set in onCreate and cleared in onDestroy; while it is null, recargarFrase does nothing.
         */
        @Volatile private var instancia: AsistenteVozService? = null

        private fun prefs(ctx: Context) = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

        /** Guarda la sesión y la decisión de tenerlo encendido, y lo arranca en primer plano. */
        fun iniciar(ctx: Context, token: String, userId: String, wabaId: String) {
            // apply writes to disk later but updates the in-memory values at once, so the service
            // reads the new token when it asks.
            prefs(ctx).edit().putString("token", token).putString("userId", userId)
                .putString("wabaId", wabaId).putBoolean("activo", true).apply()
            val intent = Intent(ctx, AsistenteVozService::class.java)
            // From Android O a background start needs startForegroundService, which obliges
            // onStartCommand to call startForeground shortly after.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ctx.startForegroundService(intent)
            } else {
                ctx.startService(intent)
            }
        }

        /** Olvida la decisión de tenerlo encendido y lo detiene. */
        fun detener(ctx: Context) {
            // The flag is cleared before stopping, so quiereActivo reports false from now on;
            // onDestroy then releases the recognizer, the voice and the bubble.
            prefs(ctx).edit().putBoolean("activo", false).apply()
            ctx.stopService(Intent(ctx, AsistenteVozService::class.java))
        }

        /** Si el usuario lo dejó encendido. */
        fun quiereActivo(ctx: Context) = prefs(ctx).getBoolean("activo", false)

        /** Un asistente en marcha relee la frase, el avatar y `moverse`, y repinta su burbuja. */
        fun recargarFrase(ctx: Context) {
            val s = instancia ?: return
            // recargar touches the bubble view, so it runs on the main looper rather than on the
            // caller's thread.
            s.principal.post { s.recargar() }
        }
    }

    /**
     * Main-looper handler that carries the worker thread's answer to responder, the retry after
     * recognizer errors and finHabla; onDestroy empties its queue.
     */
    private val principal = Handler(Looper.getMainLooper())
    private var reconocedor: SpeechRecognizer? = null
    private var voz: TextToSpeech? = null
    private var burbuja: AvatarView? = null
    /**
     * Matched by oir; it stays empty until recargar runs, so nothing can wake the assistant before
     * then.
     */
    private var variantes: List<String> = emptyList()
    private var moverse = true
    // Despierto: ya oyó la frase y espera la pregunta.
    private var despierto = false

    /** Cuándo empezó a sonar la respuesta hablada (0 = en silencio); PrepararVozListener lo marca. */
    @Volatile var sonandoDesde = 0L

    override fun onCreate() {
        super.onCreate()
        instancia = this
        // The channel "asistente_voz" must exist before onStartCommand builds its notification on
        // it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            nm.createNotificationChannel(
                NotificationChannel("asistente_voz", "Asistente de voz", NotificationManager.IMPORTANCE_LOW))
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A failing startForeground is only logged, so the service keeps running and still
        // listens.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val aviso = Notification.Builder(this, "asistente_voz")
                    .setContentTitle("Wamy")
                    .setContentText("Asistente escuchando…")
                    .setSmallIcon(android.R.drawable.ic_btn_speak_now)
                    .build()
                // From Android 14 a foreground service that records audio must declare the
                // microphone type; 1002 is the id of the notification shown while the service
                // runs.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    startForeground(1002, aviso, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE)
                } else {
                    startForeground(1002, aviso)
                }
            }
        } catch (e: Exception) {
            Log.e("AsistenteVoz", "Cannot start foreground: ${e.message}")
        }
        // Calibration returns before recargar and the listening loop, so a calibration start on a
        // stopped service neither shows the bubble nor begins listening.
        if (intent?.action == ACCION_CALIBRAR) {
            calibrarVoz()
            return START_STICKY
        }
        // Arrancado de nuevo, un asistente en marcha solo relee sus ajustes (y muestra la burbuja si ya puede).
        recargar()
        // TextToSpeech and the loop are created once while the service runs; a repeated start only
        // rereads the settings.
        if (!activo) {
            activo = true
            // Spanish is set only when the engine reports SUCCESS; speech progress goes to
            // PrepararVozListener, which is given this service.
            voz = TextToSpeech(this) { estado ->
                if (estado == TextToSpeech.SUCCESS) voz?.language = Locale("es")
            }.apply { setOnUtteranceProgressListener(PrepararVozListener(this@AsistenteVozService)) }
            escuchar()
        }
        return START_STICKY
    }

    /** Relee la frase de activación, el avatar y si la burbuja se mueve. */
    private fun recargar() {
        val frase = FraseActivacion.guardada(this)
        // The saved phrase's normalized form is added to the resolved variants and duplicates are
        // dropped, so the phrase itself matches even when resolver yields nothing for it.
        variantes = (FraseActivacion.resolver(this, frase).variantes + FraseActivacion.normalizar(frase)).distinct()
        // Read here so the drag handler picks up a change without the bubble being recreated.
        moverse = prefs(this).getBoolean("moverse", true)
        val avatar = prefs(this).getString("avatar", AvatarView.POR_DEFECTO) ?: AvatarView.POR_DEFECTO
        // An existing bubble only gets the new avatar. With none yet, mostrarBurbuja is tried, so
        // a later start can add the bubble once overlay permission is granted.
        burbuja?.let { it.avatar = avatar } ?: mostrarBurbuja(avatar)
    }

    /**
     * Does nothing while there is no bubble, for example without overlay permission.
     */
    private fun estado(e: Int) { burbuja?.estado = e }

    @SuppressLint("ClickableViewAccessibility")
    private fun mostrarBurbuja(avatar: String) {
        // Without overlay permission no view is added and burbuja stays null, which lets recargar
        // try again later.
        if (!Settings.canDrawOverlays(this)) return
        val wm = getSystemService(Context.WINDOW_SERVICE) as WindowManager
        // 72 dp in pixels: at density 2.0 the side is 144 px, and the bubble starts at x 0, y 432.
        val lado = (72 * resources.displayMetrics.density).toInt()
        val lp = WindowManager.LayoutParams(lado, lado,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT).apply {
            gravity = Gravity.TOP or Gravity.START
            x = 0; y = lado * 3
        }
        val v = AvatarView(this)
        v.avatar = avatar
        var desdeX = 0f; var desdeY = 0f; var origenX = 0; var origenY = 0
        // With moverse off the listener returns false and does not handle the touch. A drag moves
        // the bubble by the finger's raw offset from ACTION_DOWN: down at (100, 500) with the
        // bubble at (0, 432), then a move to (130, 520), puts it at (30, 452).
        v.setOnTouchListener { _, ev ->
            if (!moverse) return@setOnTouchListener false
            when (ev.action) {
                MotionEvent.ACTION_DOWN -> { desdeX = ev.rawX; desdeY = ev.rawY; origenX = lp.x; origenY = lp.y }
                MotionEvent.ACTION_MOVE -> {
                    lp.x = origenX + (ev.rawX - desdeX).toInt(); lp.y = origenY + (ev.rawY - desdeY).toInt()
                    wm.updateViewLayout(v, lp)
                }
            }
            true
        }
        wm.addView(v, lp)
        burbuja = v
    }

    private fun escuchar() {
        if (!activo) return
        // One recognizer is created and kept; each later round reuses it and only calls
        // startListening again.
        val r = reconocedor ?: SpeechRecognizer.createSpeechRecognizer(this).also {
            it.setRecognitionListener(oyente)
            reconocedor = it
        }
        r.startListening(Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE, "es"))
    }

    private val oyente = object : RecognitionListener {
        override fun onResults(resultados: Bundle?) {
            val textos = resultados?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION).orEmpty()
            // Lo que oye mientras suena su propia voz es su eco: se ignora.
            if (sonandoDesde == 0L) oir(textos)
            // Called after every result, heard or ignored, which keeps the loop going.
            escuchar()
        }
        // The 500 ms retry goes through the main handler, so onDestroy cancels a pending retry,
        // and activo being false stops any retry that still runs.
        override fun onError(error: Int) { principal.postDelayed({ escuchar() }, 500) }
        override fun onReadyForSpeech(params: Bundle?) {}
        override fun onBeginningOfSpeech() {}
        override fun onRmsChanged(rmsdB: Float) {}
        override fun onBufferReceived(buffer: ByteArray?) {}
        override fun onEndOfSpeech() {}
        override fun onPartialResults(partialResults: Bundle?) {}
        override fun onEvent(eventType: Int, params: Bundle?) {}
    }

    /** Busca la frase de activación; lo que le sigue (o la siguiente frase) es la pregunta. */
    private fun oir(textos: List<String>) {
        for (texto in textos) {
            // The surrounding spaces make contains match whole words only. With the variant "hola
            // asistente", the text " hola asistentes " does not match, while " hola asistente que
            // hora es " does and leaves "que hora es" as the question.
            val dicho = " " + FraseActivacion.normalizar(texto) + " "
            // Once awake, the first alternative of the next result is taken whole as the question,
            // with or without the wake phrase.
            if (despierto) { preguntar(dicho.trim()); return }
            val frase = variantes.firstOrNull { dicho.contains(" $it ") } ?: continue
            val pregunta = dicho.substringAfter(" $frase ").trim()
            despierto = true
            // Undone by bajar(false) in finHabla and in onDestroy.
            SoundlixPlayer.bajar(true)
            estado(AvatarView.ESCUCHANDO)
            // With the phrase alone the question is empty, so despierto stays true and the next
            // result becomes the question.
            if (pregunta.isNotEmpty()) preguntar(pregunta)
            return
        }
    }

    private fun preguntar(texto: String) {
        // An empty text returns before despierto is cleared, leaving the assistant awake.
        if (texto.isEmpty()) return
        despierto = false
        estado(AvatarView.PENSANDO)
        val p = prefs(this)
        // The request runs on its own thread, and it reads pantallaActual, contactoActual and
        // controlesActuales there, hence their @Volatile.
        Thread {
            var respuesta: JSONObject? = null
            var c: HttpURLConnection? = null
            try {
                c = URL("${MessagePollingService.BASE_URL}/api/ai-agents/chat").openConnection() as HttpURLConnection
                c.requestMethod = "POST"; c.doOutput = true
                c.connectTimeout = 10000; c.readTimeout = 90000
                c.setRequestProperty("Content-Type", "application/json")
                // A missing token is sent as an empty bearer value.
                c.setRequestProperty("Authorization", "Bearer ${p.getString("token", "")}")
                val body = JSONObject()
                    .put("messages", JSONArray().put(JSONObject().put("role", "user").put("content", texto)))
                    .put("userInputText", texto)
                    .put("locale", "es")
                    .put("pantalla", pantallaActual)
                    .put("contactId", contactoActual)
                    .put("controles", try { JSONArray(controlesActuales) } catch (_: Exception) { JSONArray() })
                    .put("controlar", p.getBoolean("controlar", true))
                // workspaceId is added only for a positive integer: wabaId "7" gives 7, while "",
                // "abc" or "0" leave the field out.
                val waba = p.getString("wabaId", "")?.toIntOrNull() ?: 0
                if (waba > 0) body.put("workspaceId", waba)
                c.outputStream.use { it.write(body.toString().toByteArray()) }
                // Any status outside 200–299 leaves respuesta null without reading the body.
                if (c.responseCode in 200..299) respuesta = JSONObject(c.inputStream.bufferedReader().readText())
                c.disconnect()
            } catch (e: Exception) {
                // Failures are only logged and still reach responder with null.
                c?.disconnect()
                Log.e("AsistenteVoz", "Error asking: ${e.message}")
            }
            // Posted in every case, so after a failure the avatar still leaves PENSANDO and
            // finHabla clears the echo guard.
            principal.post { responder(respuesta) }
        }.start()
    }

    private fun responder(r: JSONObject?) {
        val p = prefs(this)
        val comando = r?.optJSONObject("comando")
        // A command is stored only while controlar (default true) is on; a newer one replaces any
        // not yet collected.
        if (comando != null && p.getBoolean("controlar", true)) {
            comandoPendiente = comando
            AsistenteVozModule.avisarComando()
        }
        // Markdown marks are stripped before speaking: "**Tienes** `2` _chats_" becomes "Tienes 2
        // chats".
        val texto = r?.optString("answer").orEmpty().replace(Regex("[*_`#]"), "").trim()
        val voz = voz
        // With nothing to say, no engine or conversar turned off, finHabla runs at once and the
        // avatar returns to ESPERANDO.
        if (texto.isEmpty() || voz == null || !p.getBoolean("conversar", true)) { finHabla(null); return }
        estado(AvatarView.HABLANDO)
        // QUEUE_FLUSH replaces anything still being spoken, and the time-based id keeps utterance
        // ids distinct; a result other than SUCCESS ends the turn at once.
        if (voz.speak(texto, TextToSpeech.QUEUE_FLUSH, null, "wamy-${System.currentTimeMillis()}") != TextToSpeech.SUCCESS) {
            finHabla(null)
        }
    }

    /** La respuesta terminó de sonar (o falló): vuelve la música y el avatar espera. */
    fun finHabla(utteranceId: String?) {
        // Posted so that callers on other threads change state on the main looper; setting
        // sonandoDesde back to 0 lets onResults hear again.
        principal.post {
            sonandoDesde = 0L
            SoundlixPlayer.bajar(false)
            estado(AvatarView.ESPERANDO)
        }
    }

    /** Mide el nivel del micrófono un momento y lo guarda para estadoVoz(). */
    @SuppressLint("MissingPermission")
    private fun calibrarVoz() {
        Thread {
            val p = prefs(this)
            val tasa = 16000
            // At 16 kHz, tasa / 5 is 3200 samples (0.2 s), used when the platform minimum is
            // smaller. The recorder gets buf * 2 bytes because each 16-bit sample takes two.
            val buf = maxOf(AudioRecord.getMinBufferSize(tasa, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), tasa / 5)
            var grabadora: AudioRecord? = null
            try {
                val g = AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION, tasa,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, buf * 2)
                grabadora = g
                // A recorder that failed to initialize counts as a failure and lands in
                // vozFalloEn.
                if (g.state != AudioRecord.STATE_INITIALIZED) throw IllegalStateException("microphone")
                // The echo canceler is attached only when cancelarEco (default true) is on and the
                // device offers one.
                if (p.getBoolean("cancelarEco", true) && AcousticEchoCanceler.isAvailable()) {
                    AcousticEchoCanceler.create(g.audioSessionId)?.enabled = true
                }
                g.startRecording()
                val muestras = ShortArray(buf)
                var suma = 0.0
                var n = 0L
                // Una ventana de un segundo.
                while (n < tasa) {
                    val leidas = g.read(muestras, 0, muestras.size)
                    // A zero or negative read is an error code, and it aborts the calibration
                    // instead of looping forever.
                    if (leidas <= 0) throw IllegalStateException("read $leidas")
                    for (i in 0 until leidas) suma += muestras[i].toDouble() * muestras[i]
                    n += leidas
                }
                // The root mean square divided by Short.MAX_VALUE gives a level from 0 to about 1:
                // constant samples of 3277 give 3277 / 32767 ≈ 0.1.
                val nivel = (sqrt(suma / n) / Short.MAX_VALUE).toFloat()
                p.edit().putFloat("vozNivel", nivel).putLong("vozCalibradaEn", System.currentTimeMillis()).apply()
            } catch (e: Exception) {
                // A failure records only its time, and the earlier vozNivel and vozCalibradaEn
                // stay as they were.
                p.edit().putLong("vozFalloEn", System.currentTimeMillis()).apply()
            } finally {
                // stop is wrapped because it throws on a recorder that never started recording;
                // release runs either way.
                try { grabadora?.stop() } catch (_: Exception) {}
                grabadora?.release()
            }
        }.start()
    }

    override fun onDestroy() {
        // activo goes false first, so an escuchar still reached from a callback returns at once.
        activo = false
        instancia = null
        principal.removeCallbacksAndMessages(null)
        reconocedor?.destroy()
        voz?.shutdown()
        // Only a bubble that was actually added is removed from the window manager.
        burbuja?.let { (getSystemService(Context.WINDOW_SERVICE) as WindowManager).removeView(it) }
        SoundlixPlayer.bajar(false)
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null
}
