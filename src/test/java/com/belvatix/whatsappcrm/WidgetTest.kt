/*
 * Tests the home-screen widget. WamyWidgetModule stores the session, workspace, chats and
 * appearance. WamyWidget paints views from WidgetDatos, which the test reads back through texto
 * and ver. Slot 0 is the assistant card and chats follow it, so the counter counts that slot too:
 * one chat at slot 0 shows "1/2". Other tests cover the server refresh, sign-out on a rejected
 * token, the rules that hide reply and the assistant, resumir's trimming, the layout fitting its
 * declared size, and card formatting.
 */
package com.belvatix.whatsappcrm

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import backend.ServidorWamy
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.util.TimeZone

class WidgetTest : PruebaApp() {
    private val mgr by lazy { AppWidgetManager.getInstance(app) }

    /**
     * Joins JSON object strings into one array, summarises it with resumir and stores it, without
     * going through the module.
     */
    private fun chats(vararg json: String) = WidgetDatos(app).guardarChats(WamyWidget.resumir(JSONArray(json.joinToString(",", "[", "]"))))
    /**
     * Clicks the view and idles so its pending intent fires, then returns the next started
     * activity, or null if none started.
     */
    private fun tocar(viewId: Int): Intent? {
        ver<View>(viewId).performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        return shadowOf(app).nextStartedActivity
    }

    @Test
    fun elModuloGuardaSesionEspacioYChatsYCierraLaSesion() {
        val modulo = modulo<WamyWidgetModule>("WamyWidget")
        widget()
        // The role arrives as a Double, as numbers from JS do.
        assertEquals(true, Promesa().also { modulo.guardarSesion("tk", "u1", 1.0, it.promise) }.valor())
        assertEquals("Wamy IA", texto(R.id.widget_pasajero))
        assertEquals(true, Promesa().also { modulo.guardarEspacio(7.0, "Ventas", it.promise) }.valor())
        val lista = """[{"contactId":"c1","contact":{"name":"Ana","phoneNumber":"555"},"lastMessage":"Hola","unreadCount":2}]"""
        assertEquals(true, Promesa().also { modulo.actualizar(lista, it.promise) }.valor())
        // One chat plus the assistant makes two slots, with slot 0 shown.
        assertEquals("1/2", texto(R.id.widget_contador))
        WidgetDatos(app).indice = 1
        WamyWidget.pintarTodos(app)
        assertEquals("Ana", texto(R.id.widget_pasajero))
        // The line combines the unread count with the workspace name given to guardarEspacio.
        assertEquals("2 sin leer · Ventas", texto(R.id.widget_sin_leer))
        // Malformed JSON rejects with error code "widget".
        assertEquals("widget", Promesa().also { modulo.actualizar("{roto", it.promise) }.also { it.valor() }.codigoError)
        // Pinning is refused until the manager reports support for it.
        assertEquals(false, Promesa().also { modulo.pedirFijar(it.promise) }.valor())
        shadowOf(mgr).setRequestPinAppWidgetSupported(true)
        assertEquals(true, Promesa().also { modulo.pedirFijar(it.promise) }.valor())
        assertEquals(true, Promesa().also { modulo.guardarApariencia("oceano", true, "gato", it.promise) }.valor())
        WidgetDatos(app).indice = 0
        WamyWidget.pintarTodos(app)
        assertEquals("ASISTENTE", texto(R.id.widget_de))
        assertEquals(true, Promesa().also { modulo.cerrarSesion(it.promise) }.valor())
        assertEquals("Abre Wamy para conectar", texto(R.id.widget_pasajero))
        // The signed-out card shows "DE" and "HORA" as its labels.
        assertEquals("DE HORA", texto(R.id.widget_de) + " " + texto(R.id.widget_hora_etiqueta))
    }

    @Test
    fun seActualizaDesdeElServidorPaginaYAbreChatAsistenteYResponder() {
        sesion()
        widget()
        ServidorWamy.contacto("c1", "Ana", "5215550001")
        ServidorWamy.mensajeEntrante("c1", "¿Hay envío?")
        // Sends the update broadcast the system would send for widget id 1, which makes the
        // provider fetch chats.
        app.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(ComponentName(app, WamyWidget::class.java))
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(1)))
        // Waits for both the stored chat and the painted counter, since the fetch completes off
        // the main thread.
        esperar { WidgetDatos(app).chats.length() == 1 && texto(R.id.widget_contador) == "1/2" }

        // Slot 0 is the assistant's card.
        assertEquals("Wamy IA", texto(R.id.widget_pasajero))
        assertEquals("ia", tocar(R.id.widget_tarjeta)!!.getStringExtra("type"))
        val preguntar = tocar(R.id.widget_responder)!!
        assertEquals(ResponderActivity::class.java.name, preguntar.component!!.className)
        assertEquals("ia", preguntar.getStringExtra("modo"))

        // Moving to the next slot starts no activity.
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
        // The refresh request is rejected, which clears the stored token and signs the widget out.
        tocar(R.id.widget_refrescar)
        esperar { texto(R.id.widget_pasajero) == "Abre Wamy para conectar" }
        assertEquals("", WidgetDatos(app).token)
    }

    @Test
    fun losAgentesYLosCorreosNoTienenResponderNiAsistente() {
        sesion()
        widget()
        WamyWidget.pintarTodos(app)
        sesion(rol = 5)
        WamyWidget.pintarTodos(app)
        // Role 5 with no chats shows no assistant slot.
        assertEquals("Sin conversaciones", texto(R.id.widget_pasajero))
        assertEquals("DE HORA", texto(R.id.widget_de) + " " + texto(R.id.widget_hora_etiqueta))
        chats("""{"contactId":"c1","contact":{"name":"Ana"}}""")
        WamyWidget.pintarTodos(app)
        // "1/1" confirms that role 5 gets no assistant slot.
        assertEquals("1/1", texto(R.id.widget_contador))
        assertEquals(View.GONE, ver<View>(R.id.widget_responder).visibility)
        sesion(rol = 1)
        chats("""{"contactId":"c1","contact":{"name":"Ana"},"channel":"email"}""")
        // With rol 1 there are two slots, and an indice of -1 shows as the last one, "2/2".
        WidgetDatos(app).indice = -1
        WamyWidget.pintarTodos(app)
        assertEquals("2/2", texto(R.id.widget_contador))
        // An email chat hides the reply button even for rol 1.
        assertEquals(View.GONE, ver<View>(R.id.widget_responder).visibility)
    }

    @Test
    fun resumirConservaLoQueLaTarjetaUsa() {
        // The string entry is skipped, and contact.id stands in for a missing contactId.
        val entrada = JSONArray().put("no es un chat")
            .put(JSONObject("""{"contact":{"id":"c9","name":"Eva","phoneNumber":"555"},"lastMessage":"Hola","unreadCount":3}"""))
        repeat(12) { entrada.put(JSONObject().put("contactId", "c$it")) }
        val r = WamyWidget.resumir(entrada)
        // Of the 13 chat objects, only 9 are kept.
        assertEquals(9, r.length())
        val eva = r.getJSONObject(0)
        assertEquals("c9", eva.getString("contactId"))
        assertEquals("Eva", eva.getString("nombre"))
        assertEquals(3, eva.getInt("sinLeer"))
        // canal defaults to "whatsapp" when no channel is given.
        assertEquals("whatsapp", eva.getString("canal"))
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun laTarjetaCabeEnElTamanoQueDeclara() {
        sesion()
        widget()
        // A long name, a message repeated five times and a two-digit unread count push the layout
        // to its limits.
        chats("""{"contactId":"c1","contact":{"name":"Ana María de los Ángeles Fernández"},"lastMessage":"${"¿Tienen envío a domicilio? ".repeat(5)}","unreadCount":12}""")
        WidgetDatos(app).indice = 1
        WamyWidget.pintarTodos(app)
        // Advances the parser to the appwidget-provider element, whose attributes hold the
        // declared size.
        val info = app.resources.getXml(R.xml.wamy_widget_info).apply { while (name != "appwidget-provider") next() }
        // Converts the declared dip size to pixels with the screen density, as an exact measure
        // spec.
        fun lado(atributo: String) = View.MeasureSpec.makeMeasureSpec((info.getAttributeValue("http://schemas.android.com/apk/res/android", atributo)
            .removeSuffix("dip").toFloat() * app.resources.displayMetrics.density).toInt(), View.MeasureSpec.EXACTLY)
        val tarjeta = vista() as ViewGroup
        tarjeta.measure(lado("minWidth"), lado("minHeight"))
        tarjeta.layout(0, 0, tarjeta.measuredWidth, tarjeta.measuredHeight)
        val dentro = Rect(tarjeta.paddingLeft, tarjeta.paddingTop, tarjeta.width - tarjeta.paddingRight, tarjeta.height - tarjeta.paddingBottom)
        val vistas = (0 until tarjeta.childCount).map { tarjeta.getChildAt(it) }.filter { it.visibility == View.VISIBLE && it.width > 0 }
        val marcos = vistas.map { Rect(it.left, it.top, it.right, it.bottom) }
        marcos.forEachIndexed { i, marco ->
            val nombre = app.resources.getResourceEntryName(vistas[i].id)
            // Each visible child must lie inside the padding, and must not be squashed below its
            // measured height.
            assertTrue("$nombre cut off", dentro.contains(marco) && marco.height() >= vistas[i].measuredHeight)
            // No child may overlap any child laid out before it.
            for (j in 0 until i) assertFalse("$nombre over ${app.resources.getResourceEntryName(vistas[j].id)}", Rect.intersects(marco, marcos[j]))
        }
    }

    @Test
    fun tarjetaDeChatConCodigoHoraYAdjunto() {
        // UTC makes the stored 14:32Z time format as 14:32.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"))
        sesion(rol = 5)
        widget()
        chats("""{"contactId":"c1","contact":{"phoneNumber":"5215550001"},"lastMessageTime":"2025-06-08T14:32:10.000Z"}""")
        WamyWidget.pintarTodos(app)
        assertEquals("5215550001", texto(R.id.widget_pasajero))
        // With no name the phone number is shown, and with no lastMessage the text is "(adjunto)".
        assertEquals("(adjunto)", texto(R.id.widget_mensaje))
        assertEquals("08 JUN · 14:32", texto(R.id.widget_hora))
        // This label is shown when there are no unread messages.
        assertEquals("Al día · Wamy", texto(R.id.widget_sin_leer))
        assertEquals("MAR", WamyWidget.codigo("María José"))
        assertEquals("512", WamyWidget.codigo("J 5512"))
        assertEquals("AB", WamyWidget.codigo("ab"))
        assertEquals("WAM", WamyWidget.codigo(""))
        // mezclar moves 30% of the way from the first colour toward the second, dropping
        // fractions: red 27 + 0.3 × (82 − 27) = 43.5 gives 43, green 30 + 6.3 gives 36, and blue
        // 36 + 59.4 gives 95.
        assertEquals(android.graphics.Color.rgb(43, 36, 95),
            WidgetTema.mezclar(0xFF1B1E24.toInt(), 0xFF5233EA.toInt(), 30))
    }
}
