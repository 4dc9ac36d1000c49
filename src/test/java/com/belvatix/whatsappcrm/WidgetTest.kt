package com.belvatix.whatsappcrm

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.view.View
import backend.ServidorWamy
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.util.TimeZone

class WidgetTest : PruebaApp() {
    private val mgr by lazy { AppWidgetManager.getInstance(app) }

    private fun chats(vararg json: String) = WidgetDatos(app).guardarChats(WamyWidget.resumir(JSONArray(json.joinToString(",", "[", "]"))))
    private fun tocar(viewId: Int): Intent? {
        ver<View>(viewId).performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        return shadowOf(app).nextStartedActivity
    }

    @Test
    fun elModuloGuardaSesionEspacioYChatsYCierraLaSesion() {
        val modulo = modulo<WamyWidgetModule>("WamyWidget")
        widget()
        assertEquals(true, Promesa().also { modulo.guardarSesion("tk", "u1", 1.0, it.promise) }.valor())
        assertEquals("Wamy IA", texto(R.id.widget_pasajero))
        assertEquals(true, Promesa().also { modulo.guardarEspacio(7.0, "Ventas", it.promise) }.valor())
        val lista = """[{"contactId":"c1","contact":{"name":"Ana","phoneNumber":"555"},"lastMessage":"Hola","unreadCount":2}]"""
        assertEquals(true, Promesa().also { modulo.actualizar(lista, it.promise) }.valor())
        assertEquals("1/2", texto(R.id.widget_contador))
        WidgetDatos(app).indice = 1
        WamyWidget.pintarTodos(app)
        assertEquals("Ana", texto(R.id.widget_pasajero))
        assertEquals("2 sin leer · Ventas", texto(R.id.widget_sin_leer))
        assertEquals("widget", Promesa().also { modulo.actualizar("{roto", it.promise) }.also { it.valor() }.codigoError)
        assertEquals(false, Promesa().also { modulo.pedirFijar(it.promise) }.valor())
        shadowOf(mgr).setRequestPinAppWidgetSupported(true)
        assertEquals(true, Promesa().also { modulo.pedirFijar(it.promise) }.valor())
        assertEquals(true, Promesa().also { modulo.guardarApariencia("oceano", true, "gato", it.promise) }.valor())
        assertEquals(true, Promesa().also { modulo.cerrarSesion(it.promise) }.valor())
        assertEquals("Abre Wamy para conectar", texto(R.id.widget_pasajero))
    }

    @Test
    fun seActualizaDesdeElServidorPaginaYAbreChatAsistenteYResponder() {
        sesion()
        widget()
        ServidorWamy.contacto("c1", "Ana", "5215550001")
        ServidorWamy.mensajeEntrante("c1", "¿Hay envío?")
        app.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(ComponentName(app, WamyWidget::class.java))
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(1)))
        esperar { WidgetDatos(app).chats.length() == 1 && texto(R.id.widget_contador) == "1/2" }

        // Slot 0 is the assistant's card.
        assertEquals("Wamy IA", texto(R.id.widget_pasajero))
        assertEquals("ia", tocar(R.id.widget_tarjeta)!!.getStringExtra("type"))
        val preguntar = tocar(R.id.widget_responder)!!
        assertEquals(ResponderActivity::class.java.name, preguntar.component!!.className)
        assertEquals("ia", preguntar.getStringExtra("modo"))

        assertNull(tocar(R.id.widget_siguiente))
        assertEquals("2/2", texto(R.id.widget_contador))
        assertEquals("Ana", texto(R.id.widget_pasajero))
        assertEquals("¿Hay envío?", texto(R.id.widget_mensaje))
        val chat = tocar(R.id.widget_tarjeta)!!
        assertEquals(MainActivity::class.java.name, chat.component!!.className)
        assertEquals("message", chat.getStringExtra("type"))
        assertEquals("c1", chat.getStringExtra("contactId"))
        val responder = tocar(R.id.widget_responder)!!
        assertEquals(ResponderActivity::class.java.name, responder.component!!.className)
        assertEquals("5215550001", responder.getStringExtra("telefono"))

        // Next from the last slot wraps to the first; previous from the first goes to the last.
        tocar(R.id.widget_siguiente)
        assertEquals("1/2", texto(R.id.widget_contador))
        tocar(R.id.widget_anterior)
        assertEquals("2/2", texto(R.id.widget_contador))

        // An expired token signs the widget out.
        ServidorWamy.reiniciar()
        tocar(R.id.widget_refrescar)
        esperar { texto(R.id.widget_pasajero) == "Abre Wamy para conectar" }
        assertEquals("", WidgetDatos(app).token)
    }

    @Test
    fun losAgentesYLosCorreosNoTienenResponderNiAsistente() {
        sesion(rol = 5)
        widget()
        WamyWidget.pintarTodos(app)
        assertEquals("Sin conversaciones", texto(R.id.widget_pasajero))
        chats("""{"contactId":"c1","contact":{"name":"Ana"}}""")
        WamyWidget.pintarTodos(app)
        assertEquals("1/1", texto(R.id.widget_contador))
        assertEquals(View.GONE, ver<View>(R.id.widget_responder).visibility)
        sesion(rol = 1)
        chats("""{"contactId":"c1","contact":{"name":"Ana"},"channel":"email"}""")
        WidgetDatos(app).indice = -1
        WamyWidget.pintarTodos(app)
        assertEquals("2/2", texto(R.id.widget_contador))
        assertEquals(View.GONE, ver<View>(R.id.widget_responder).visibility)
    }

    @Test
    fun resumirConservaLoQueLaTarjetaUsa() {
        val entrada = JSONArray().put("no es un chat")
            .put(JSONObject("""{"contact":{"id":"c9","name":"Eva","phoneNumber":"555"},"lastMessage":"Hola","unreadCount":3}"""))
        repeat(12) { entrada.put(JSONObject().put("contactId", "c$it")) }
        val r = WamyWidget.resumir(entrada)
        assertEquals(9, r.length())
        val eva = r.getJSONObject(0)
        assertEquals("c9", eva.getString("contactId"))
        assertEquals("Eva", eva.getString("nombre"))
        assertEquals(3, eva.getInt("sinLeer"))
        assertEquals("whatsapp", eva.getString("canal"))
    }

    @Test
    fun tarjetaDeChatConCodigoHoraYAdjunto() {
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"))
        sesion(rol = 5)
        widget()
        chats("""{"contactId":"c1","contact":{"phoneNumber":"5215550001"},"lastMessageTime":"2025-06-08T14:32:10.000Z"}""")
        WamyWidget.pintarTodos(app)
        assertEquals("5215550001", texto(R.id.widget_pasajero))
        assertEquals("(adjunto)", texto(R.id.widget_mensaje))
        assertEquals("08 JUN · 14:32", texto(R.id.widget_hora))
        assertEquals("Al día · Wamy", texto(R.id.widget_sin_leer))
        assertEquals("MAR", WamyWidget.codigo("María José"))
        assertEquals("512", WamyWidget.codigo("J 5512"))
        assertEquals("AB", WamyWidget.codigo("ab"))
        assertEquals("WAM", WamyWidget.codigo(""))
        assertEquals(android.graphics.Color.rgb(43, 36, 95),
            WidgetTema.mezclar(0xFF1B1E24.toInt(), 0xFF5233EA.toInt(), 30))
    }
}
