/*
 * Runs the voice service end to end against the test backend. Each test starts it through the
 * module's iniciar, builds the service from the intent Android received and feeds recognizer
 * results through the Robolectric shadow. The bubble's state, the backend's recorded requests, the
 * shadow voice's last text and the events kept by ContextoJs show each step of waking, asking,
 * speaking and commanding. Further tests cover echo filtering, disabled control and voice,
 * repeated starts and microphone calibration.
 */
package com.belvatix.whatsappcrm

import android.content.Context
import android.os.Bundle
import android.os.Looper
import android.speech.SpeechRecognizer
import android.view.WindowManager
import backend.ServidorWamy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowWindowManagerImpl

class AsistenteVozServiceTest : PruebaApp() {
    private lateinit var voz: AsistenteVozModule
    private lateinit var servicio: ServiceController<AsistenteVozService>

    /**
     * A signed-in session and one contact with one incoming message give the backend something to
     * answer about; overlays are allowed so the bubble appears.
     */
    @Before
    fun encender() {
        sesion()
        ServidorWamy.contacto("c1", "Ana", "5215550001")
        ServidorWamy.mensajeEntrante("c1", "hola")
        ShadowSettings.setCanDrawOverlays(true)
        voz = modulo("AsistenteVoz")
        Promesa().also { voz.iniciar("tk", "u1", "7", it.promise) }.valor()
        // Android starts the service that iniciar asked for.
        servicio = Robolectric.buildService(AsistenteVozService::class.java, shadowOf(app).nextStartedService)
            .create().startCommand(0, 1)
    }

    @After
    fun apagar() { if (AsistenteVozService.activo) servicio.destroy() }

    /**
     * Delivers one recognition result to the newest recognizer, which reaches the service's
     * onResults listener.
     */
    private fun oir(texto: String) = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
        .triggerOnResults(Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(texto)) })

    /**
     * The bubbles are the AvatarView instances among the views added to the window manager.
     */
    private fun burbujas() =
        Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(Context.WINDOW_SERVICE) as WindowManager).views.filterIsInstance<AvatarView>()

    private fun burbuja(): AvatarView = burbujas().single()

    private fun preguntas() = ServidorWamy.peticiones.filter { it.ruta == "/api/ai-agents/chat" }

    @Test
    fun despiertaPreguntaConElContextoHablaYDejaElComando() {
        assertTrue(Promesa().also { voz.activo(it.promise) }.valor() as Boolean)
        assertEquals(true, Promesa().also { voz.debeEstarActivo(it.promise) }.valor())
        assertEquals(AvatarView.ESPERANDO, burbuja().estado)
        voz.contexto("Chats", "", """[{"id":"buscar"}]""")

        // Wake phrase and question in one utterance: the avatar is PENSANDO at once, before the
        // worker thread posts anything.
        oir("Hola Wamy, ¿cuántos chats tengo sin leer?")
        assertEquals(AvatarView.PENSANDO, burbuja().estado)
        // The request comes from a worker thread, so this polls the backend for up to about ten
        // seconds.
        repeat(1000) { if (preguntas().isEmpty()) Thread.sleep(10) }
        val pregunta = preguntas().single()
        assertEquals("tk", pregunta.token)
        // Only the part after the wake phrase is sent, normalized without the question marks or
        // the capital letter.
        assertEquals("cuántos chats tengo sin leer", pregunta.cuerpo.getString("userInputText"))
        assertEquals("Chats", pregunta.cuerpo.getString("pantalla"))
        assertEquals("buscar", pregunta.cuerpo.getJSONArray("controles").getJSONObject(0).getString("id"))
        // The wabaId "7" given to iniciar arrives as the number 7.
        assertEquals(7, pregunta.cuerpo.getInt("workspaceId"))
        assertTrue(pregunta.cuerpo.getBoolean("controlar"))
        // The answer arrives: the avatar speaks until the voice is done.
        val hasta = System.currentTimeMillis() + 10_000
        // Tasks run one at a time, and the loop stops as soon as the avatar leaves PENSANDO, so
        // HABLANDO is seen before later queued tasks run.
        while (burbuja().estado == AvatarView.PENSANDO && System.currentTimeMillis() < hasta) {
            if (shadowOf(Looper.getMainLooper()).isIdle) Thread.sleep(10) else shadowOf(Looper.getMainLooper()).runOneTask()
        }
        assertEquals(AvatarView.HABLANDO, burbuja().estado)
        // The spoken text is the backend's answer, built from the one unread message set up
        // before.
        assertEquals("Tienes 1 chats sin leer: Ana (1).", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).lastSpokenText)
        // Running the rest of the queue lets the speech end, and the avatar is expected back at
        // ESPERANDO.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(AvatarView.ESPERANDO, burbuja().estado)

        // Woken by the phrase alone, the next utterance is the question; the reply asks the app to act.
        oir("hola wamy")
        assertEquals(AvatarView.ESCUCHANDO, burbuja().estado)
        oir("abre el chat de Ana")
        esperar { preguntas().size == 2 && burbuja().estado == AvatarView.ESPERANDO }
        // The stored command carries the screen, contact id and contact name to open, and an
        // "AsistenteVozAbrir" event is expected on the JavaScript side.
        val comando = Promesa().also { voz.comandoPendiente(it.promise) }.mapa()
        assertEquals("Chat", comando.getString("pantalla"))
        assertEquals("c1", comando.getString("contactId"))
        assertEquals("Ana", comando.getString("contactName"))
        assertTrue(js.eventos.any { it.first == "AsistenteVozAbrir" })

        // A new avatar reaches the running bubble once the main looper idles.
        Promesa().also { voz.guardarAvatar("gato", it.promise) }.valor()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("gato", burbuja().avatar)

        // detener asks Android to stop the service, and destroy plays the system's part; after
        // that both activo and debeEstarActivo are false.
        assertEquals(true, Promesa().also { voz.detener(it.promise) }.valor())
        assertEquals(AsistenteVozService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        servicio.destroy()
        assertFalse(AsistenteVozService.activo)
        assertEquals(false, Promesa().also { voz.debeEstarActivo(it.promise) }.valor())
    }

    @Test
    fun ignoraSuEcoYSinControlOSinVozNoActua() {
        // A nonzero sonandoDesde marks the service's own voice as playing, so the heard text is
        // dropped; finHabla then clears the mark.
        servicio.get().sonandoDesde = 1L
        oir("hola wamy cuántos chats tengo sin leer")
        servicio.get().finHabla("eco")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0, preguntas().size)

        // With control and conversation off, the question still reaches the backend with controlar
        // false, but no command is kept and nothing is spoken.
        Promesa().also { voz.guardarControlar(false, it.promise) }.valor()
        Promesa().also { voz.guardarConversar(false, it.promise) }.valor()
        oir("hola wamy abre el chat de Ana")
        esperar { preguntas().size == 1 && burbuja().estado == AvatarView.ESPERANDO }
        assertFalse(preguntas().single().cuerpo.getBoolean("controlar"))
        assertEquals(null, Promesa().also { voz.comandoPendiente(it.promise) }.valor())
        assertEquals(null, ShadowTextToSpeech.getLastTextToSpeechInstance()?.let { shadowOf(it).lastSpokenText })
    }

    @Test
    fun iniciarDeNuevoMuestraLaBurbujaCuandoHayPermiso() {
        // A fresh service is started three times. Without overlay permission no bubble appears,
        // and with it one does. The third start keeps the count at one because recargar only
        // updates an existing bubble.
        servicio.destroy()
        ShadowSettings.setCanDrawOverlays(false)
        val iniciar = {
            Promesa().also { voz.iniciar("tk", "u1", "7", it.promise) }.valor()
            servicio.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
        }
        servicio = Robolectric.buildService(AsistenteVozService::class.java).create()
        iniciar()
        assertEquals(0, burbujas().size)
        ShadowSettings.setCanDrawOverlays(true)
        iniciar()
        assertEquals(1, burbujas().size)
        iniciar()
        assertEquals(1, burbujas().size)
    }

    @Test
    fun calibraElMicrofonoOAnotaElFallo() {
        // Two fake microphones. One returns constant samples of 3277, whose level is 3277 / 32767
        // ≈ 0.1. The other fails every read with -3, which records a failure time.
        for ((fuente, clave) in listOf<Pair<ShadowAudioRecord.AudioRecordSource, String>>(
            object : ShadowAudioRecord.AudioRecordSource {
                override fun readInShortArray(b: ShortArray, off: Int, n: Int, bloquea: Boolean): Int { b.fill(3277, off, off + n); return n }
            } to "vozCalibradaEn",
            object : ShadowAudioRecord.AudioRecordSource {
                override fun readInShortArray(b: ShortArray, off: Int, n: Int, bloquea: Boolean) = -3
            } to "vozFalloEn")) {
            ShadowAudioRecord.setSource(fuente)
            assertEquals(true, Promesa().also { voz.calibrarVoz(it.promise) }.valor())
            val calibrar = shadowOf(app).nextStartedService
            assertEquals(AsistenteVozService.ACCION_CALIBRAR, calibrar.action)
            // The calibration intent goes to the running service, which measures on its own
            // thread, hence the wait for the timestamp.
            servicio.withIntent(calibrar).startCommand(0, 2)
            esperar { prefs("wamy_asistente").getLong(clave, 0L) > 0L }
        }
        val estado = Promesa().also { voz.estadoVoz(it.promise) }.mapa()
        assertEquals(0.1, estado.getDouble("nivel"), 0.001)
        assertTrue(estado.getDouble("calibradaEn") > 0 && estado.getDouble("falloEn") > 0)
    }
}
