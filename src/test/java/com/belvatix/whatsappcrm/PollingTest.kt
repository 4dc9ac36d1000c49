/*
 * Tests PollingServiceModule and MessagePollingService. The module starts and stops the service
 * and follows app visibility through the host lifecycle. The service polls /api/messages/recent on
 * ServidorWamy and posts one notification per new message, tagged "chat-" plus the contact id.
 * sondear drives each poll by advancing the main looper 10 s, then waits for a new recorded
 * request, because the poll finishes on its own thread. The tests cover duplicate suppression,
 * three silencing conditions and SDK 24 behaviour.
 */
package com.belvatix.whatsappcrm

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Looper
import backend.ServidorWamy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import java.time.Duration

class PollingTest : PruebaApp() {
    private val nm by lazy { app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager }

    @Test
    fun elModuloArrancaYDetieneElServicioYSigueLaVisibilidad() {
        val modulo = modulo<PollingServiceModule>("PollingService")
        assertEquals(true, Promesa().also { modulo.start("u1", "tk", it.promise) }.valor())
        // Robolectric records the started intent instead of running the service, so its class and
        // extras can be read.
        val iniciado = shadowOf(app).nextStartedService
        assertEquals(MessagePollingService::class.java.name, iniciado.component!!.className)
        assertEquals("tk", iniciado.getStringExtra("token"))
        // Resuming the host sets appVisible, and pausing clears it; a null activity is accepted.
        js.onHostResume(null)
        assertTrue(MessagePollingService.appVisible)
        js.onHostPause()
        assertFalse(MessagePollingService.appVisible)
        assertEquals(true, Promesa().also { modulo.stop(it.promise) }.valor())
        assertEquals(MessagePollingService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }

    /** Starts the service as PollingService.start does and lets it poll `vueltas` times. */
    private fun sondear(vueltas: Int = 1, entreVueltas: () -> Unit = {}) {
        val intent = Intent(app, MessagePollingService::class.java).putExtra("userId", "u1").putExtra("token", "tk")
        // Creating the service and sending startCommand with startId 1 matches how the system
        // would start it.
        val servicio = Robolectric.buildService(MessagePollingService::class.java, intent).create().startCommand(0, 1)
        repeat(vueltas) {
            // Counting beforehand means the wait below only passes on a new poll request, not an
            // earlier one.
            val antes = ServidorWamy.peticiones.count { it.ruta.startsWith("/api/messages/recent") }
            // Relies on a poll falling due within 10 s of looper time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
            esperar { ServidorWamy.peticiones.count { it.ruta.startsWith("/api/messages/recent") } > antes }
            // The poll goes on on its own thread after the reply: give it time to post its alerts.
            Thread.sleep(1000)
            shadowOf(Looper.getMainLooper()).idle()
            // Runs only between rounds: once when vueltas is 2, and never after the last round.
            if (it < vueltas - 1) entreVueltas()
        }
        // Each call builds and destroys its own service instance.
        servicio.destroy()
    }

    @Test
    fun avisaUnaVezCadaMensajeNuevoYRefrescaLosWidgets() {
        sesion()
        ServidorWamy.contacto("c1", "Ana", "5215550001")
        ServidorWamy.mensajeEntrante("c1", "¿Tienen envío hoy?")
        sondear()
        // The notification is looked up by tag "chat-c1" and id 0.
        val aviso = shadowOf(nm).getNotification("chat-c1", 0)
        assertEquals("Ana", aviso.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("¿Tienen envío hoy?", aviso.extras.getString(Notification.EXTRA_TEXT))
        // savedIntent exposes the intent held inside the PendingIntent.
        val tap = shadowOf(aviso.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, tap.component!!.className)
        assertEquals("c1", tap.getStringExtra("contactId"))
        // After alerting, the service also requests the chat list for user u1.
        esperar { ServidorWamy.peticiones.any { it.ruta.startsWith("/api/chats?userId=u1") } }
    }

    @Test
    fun noRepiteAvisosYCallaConLaAppVisibleConFcmOSinAvisos() {
        sesion()
        ServidorWamy.contacto("c1", "Ana", "5215550001")
        ServidorWamy.mensajeEntrante("c1", "hola")
        // The server sends the same message again on the second poll.
        sondear(2) { nm.cancelAll() }
        // Notifications were cleared between rounds, so none left means the repeated message was
        // not alerted again.
        assertEquals(0, shadowOf(nm).allNotifications.size)

        for (silencio in listOf<() -> Unit>(
            { MessagePollingService.appVisible = true },
            { prefs("wamy_avisos").edit().putLong("pushVistoEn", System.currentTimeMillis()).commit() },
            { prefs("wamy_almacen").edit().putString("wamy_notification_prefs", "{\"newMessages\":false}").commit() },
        )) {
            // Each case starts from a clean state, so only its own silencing condition applies.
            nm.cancelAll()
            MessagePollingService.appVisible = false
            prefs("wamy_avisos").edit().clear().commit()
            prefs("wamy_almacen").edit().clear().commit()
            silencio()
            ServidorWamy.mensajeEntrante("c1", "otro")
            sondear()
            assertEquals(0, shadowOf(nm).allNotifications.size)
        }
    }

    @Test
    fun enAndroid7SusPropiosAvisosNoSeTomanPorFcm() {
        sesion()
        ServidorWamy.contacto("c1", "Ana", "5215550001")
        ServidorWamy.contacto("c2", "Luis", "5215550002")
        ServidorWamy.mensajeEntrante("c1", "hola")
        // Forces SDK_INT to 24 by reflection; finally puts 35 back, even if polling throws.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 24)
        try {
            // The second round brings a new message from c2.
            sondear(2) { ServidorWamy.mensajeEntrante("c2", "buenas") }
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 35)
        }
        // The c2 alert is still posted after the service's own c1 alert, so that alert was not
        // mistaken for a push.
        assertEquals("Luis", shadowOf(nm).getNotification("chat-c2", 0).extras.getString(Notification.EXTRA_TITLE))
    }
}
