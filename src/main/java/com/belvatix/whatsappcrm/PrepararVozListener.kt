package com.belvatix.whatsappcrm

import android.os.SystemClock
import android.speech.tts.UtteranceProgressListener

/**
 * Listener del TTS: marca cuándo empieza a sonar y avisa al service al terminar
 * o fallar.
 */
internal class PrepararVozListener(
    private val service: AsistenteVozService
) : UtteranceProgressListener() {
    override fun onStart(utteranceId: String?) {
        // elapsedRealtime is monotonic and unaffected by wall-clock changes.
        service.sonandoDesde = SystemClock.elapsedRealtime()
    }
    override fun onDone(utteranceId: String?) { service.finHabla(utteranceId) }
    @Deprecated("Deprecated in Java")
    override fun onError(utteranceId: String?) { service.finHabla(utteranceId) }
}
