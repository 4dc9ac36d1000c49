/*
 * Drives ResponderActivity under Robolectric. It finds views by walking the decor view tree and
 * matches buttons by their visible text, so renaming a label breaks the tests. Replies go to
 * ServidorWamy's /api/messages/send, and assistant questions go to /api/ai-agents/chat. The tests
 * check session errors, the 24-hour window, and that role-5 sessions close the screen straight
 * away.
 */
package com.belvatix.whatsappcrm

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import backend.ServidorWamy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class ResponderTest : PruebaApp() {
    private fun abrir(vararg extras: Pair<String, String>): Activity {
        val intent = Intent(app, ResponderActivity::class.java)
        extras.forEach { (k, v) -> intent.putExtra(k, v) }
        // setup runs the activity through create, start and resume, so its views exist before they
        // are read.
        return Robolectric.buildActivity(ResponderActivity::class.java, intent).setup().get()
    }

    /**
     * Depth first, with each parent listed before its children.
     */
    private fun vistas(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { vistas(g.getChildAt(it)) } } ?: emptyList())
    private fun Activity.textos() = vistas(window.decorView).filterIsInstance<TextView>().map { it.text.toString() }
    private fun Activity.boton(texto: String) = vistas(window.decorView).filterIsInstance<Button>().first { it.text == texto }
    private fun Activity.escribirYTocar(texto: String, boton: String) {
        // single() requires the screen to hold exactly one EditText.
        vistas(window.decorView).filterIsInstance<EditText>().single().setText(texto)
        boton(boton).performClick()
    }

    private fun alContacto() = abrir("contactId" to "c1", "nombre" to "Ana", "telefono" to "5215550001", "mensaje" to "¿Hay envío?")

    @Test
    fun respondeAlContactoYCierra() {
        sesion()
        ServidorWamy.contacto("c1", "Ana", "5215550001")
        // The message is one hour old, inside the 24-hour window.
        ServidorWamy.mensajeEntrante("c1", "¿Hay envío?", haceMs = 3_600_000)
        val a = alContacto()
        assertTrue(a.textos().containsAll(listOf("RESPONDER · WAMY", "Ana", "¿Hay envío?")))
        // The surrounding spaces are trimmed before sending.
        a.escribirYTocar("  Sí, hoy mismo  ", "Enviar")
        // Waits for the activity to finish once the send succeeds.
        esperar { a.isFinishing }
        assertEquals("Sí, hoy mismo", ServidorWamy.mensajesDe("c1").last().texto)
        val cuerpo = ServidorWamy.peticiones.single { it.ruta == "/api/messages/send" }.cuerpo
        assertEquals("u1", cuerpo.getString("userId"))
        assertEquals("5215550001", cuerpo.getString("phoneNumber"))
        assertEquals("Enviado", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun preguntaAlAsistenteGuardaPreguntaYRespuesta() {
        sesion()
        ServidorWamy.contacto("c1", "Ana", "5215550001")
        ServidorWamy.mensajeEntrante("c1", "hola")
        val a = abrir("modo" to "ia", "nombre" to "Wamy IA")
        a.escribirYTocar("¿Cuántos chats tengo sin leer?", "Preguntar")
        // The answer counts one unread message, from Ana.
        esperar { a.textos().contains("Tienes 1 chats sin leer: Ana (1).") }
        val datos = WidgetDatos(app)
        assertEquals("¿Cuántos chats tengo sin leer?", datos.iaPregunta)
        assertEquals("Tienes 1 chats sin leer: Ana (1).", datos.iaRespuesta)
        // The assistant's taskId is stored in WidgetDatos after the first answer.
        val tarea = datos.iaTarea
        assertTrue(tarea > 0)
        a.escribirYTocar("¿y ahora?", "Preguntar")
        esperar { ServidorWamy.peticiones.count { it.ruta == "/api/ai-agents/chat" } == 2 }
        // The follow-up question sends the stored taskId back.
        assertEquals(tarea, ServidorWamy.peticiones.last().cuerpo.getLong("taskId"))
        assertEquals(MainActivity::class.java.name, a.boton("Abrir chat IA").let { it.performClick(); shadowOf(app).nextStartedActivity.component!!.className })
    }

    @Test
    fun erroresSesionVencidaVentanaCerradaYCampoVacio() {
        // This session's token is rejected, which leads to the expired-session message.
        WidgetDatos(app).guardarSesion("caducado", "u1", 1)
        var a = alContacto()
        a.escribirYTocar("   ", "Enviar")
        // A blank message shows a prompt instead of being sent.
        assertTrue(a.textos().contains("Escribe un mensaje."))
        a.escribirYTocar("hola", "Enviar")
        esperar { a.textos().contains("Tu sesión venció. Abre Wamy.") }

        sesion()
        ServidorWamy.contacto("c1", "Ana", "5215550001")
        // The message is 25 hours old, outside the 24-hour window.
        ServidorWamy.mensajeEntrante("c1", "hola", haceMs = 25 * 3_600_000L)
        a = alContacto()
        // Abrir chat stays hidden until the window error; clicking it afterwards opens the chat
        // with type "message".
        assertEquals(View.GONE, a.boton("Abrir chat").visibility)
        a.escribirYTocar("hola", "Enviar")
        esperar { a.textos().contains("La ventana de 24 h se cerró: abre el chat para enviar una plantilla.") }
        a.boton("Abrir chat").performClick()
        val chat = shadowOf(app).nextStartedActivity
        assertEquals("c1", chat.getStringExtra("contactId"))
        assertEquals("message", chat.getStringExtra("type"))

        // Agents (rol 5) have nothing to reply to.
        sesion(rol = 5)
        // A role-5 session finishes the screen as soon as it opens.
        assertTrue(alContacto().isFinishing)
    }
}
