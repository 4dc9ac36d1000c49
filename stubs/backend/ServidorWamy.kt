// Stand-in for the app's backend, which cannot be had here: a small working server on 127.0.0.1 that keeps
// its users, contacts and messages in memory and computes every reply from them, with the shapes that the
// app's code reads. `iniciar()` starts it once on a free port and points the app at it (the "wamy.backend"
// setting of MessagePollingService.BASE_URL).
package backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.text.Normalizer
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicLong

object ServidorWamy {
    class Contacto(val id: String, val nombre: String, val telefono: String, val canal: String, val waba: Int)
    class Mensaje(val id: String, val contactId: String, val sender: String, val texto: String, val en: Long, var leido: Boolean)
    /** A request the server answered: method, path with query, bearer token and JSON body. */
    class Peticion(val metodo: String, val ruta: String, val token: String, val cuerpo: JSONObject)

    private const val DIA = 24 * 60 * 60 * 1000L
    private val usuarios = HashMap<String, String>()   // token → userId
    private val contactos = LinkedHashMap<String, Contacto>()
    private val mensajes = CopyOnWriteArrayList<Mensaje>()
    private val secuencia = AtomicLong(1000)
    private var imagen: ByteArray? = null
    private var servidor: HttpServer? = null
    val peticiones = CopyOnWriteArrayList<Peticion>()

    /** Starts the server once, points the app at it and returns its base URL. */
    @Synchronized
    fun iniciar(): String {
        val s = servidor ?: HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).also {
            it.createContext("/") { ex -> try { atender(ex) } catch (e: Exception) { responder(ex, 500, JSONObject().put("error", e.toString())) } }
            it.start()
            servidor = it
        }
        val url = "http://127.0.0.1:${s.address.port}"
        System.setProperty("wamy.backend", url)
        return url
    }

    /** Forgets every user, contact, message, image and request. */
    @Synchronized
    fun reiniciar() { usuarios.clear(); contactos.clear(); mensajes.clear(); peticiones.clear(); imagen = null }

    @Synchronized fun usuario(token: String, userId: String) { usuarios[token] = userId }

    @Synchronized
    fun contacto(id: String, nombre: String, telefono: String, canal: String = "whatsapp", waba: Int = 0) {
        contactos[id] = Contacto(id, nombre, telefono, canal, waba)
    }

    /** Stores a message from the contact, received `haceMs` ago; returns its id. */
    fun mensajeEntrante(contactId: String, texto: String, haceMs: Long = 0): String {
        val m = Mensaje("m${secuencia.incrementAndGet()}", contactId, "other", texto, System.currentTimeMillis() - haceMs, false)
        mensajes.add(m)
        return m.id
    }

    fun mensajesDe(contactId: String) = mensajes.filter { it.contactId == contactId }

    /** The image that GET /api/avatar/marca serves. */
    fun servirImagen(bytes: ByteArray) { imagen = bytes }

    /** The app's time format: ISO in UTC with milliseconds (a new formatter a call: they are not thread-safe). */
    private fun formatoIso() = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
        .apply { timeZone = TimeZone.getTimeZone("UTC") }

    private fun iso(ms: Long) = formatoIso().format(Date(ms))

    private fun leerIso(s: String) = formatoIso().parse(s)!!.time

    private fun responder(ex: HttpExchange, codigo: Int, cuerpo: ByteArray, tipo: String) {
        ex.responseHeaders.add("Content-Type", tipo)
        ex.sendResponseHeaders(codigo, cuerpo.size.toLong())
        ex.responseBody.use { it.write(cuerpo) }
    }

    private fun responder(ex: HttpExchange, codigo: Int, json: JSONObject) =
        responder(ex, codigo, json.toString().toByteArray(), "application/json")

    @Synchronized
    private fun atender(ex: HttpExchange) {
        val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ").orEmpty()
        val crudo = ex.requestBody.readBytes().toString(Charsets.UTF_8)
        val cuerpo = if (crudo.isBlank()) JSONObject() else JSONObject(crudo)
        peticiones.add(Peticion(ex.requestMethod, ex.requestURI.toString(), token, cuerpo))
        val userId = usuarios[token]
            ?: return responder(ex, 401, JSONObject().put("success", false).put("message", "Invalid or expired token"))
        val query = ex.requestURI.rawQuery.orEmpty().split("&").filter { it.contains("=") }
            .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
        when ("${ex.requestMethod} ${ex.requestURI.path}") {
            "GET /api/messages/recent" -> {
                if (query["userId"] != userId) return responder(ex, 403, JSONObject().put("success", false))
                val desde = query["since"]?.let { leerIso(it) } ?: 0L
                val lista = JSONArray()
                for (m in mensajes.filter { it.en > desde }) {
                    val c = contactos[m.contactId] ?: continue
                    lista.put(JSONObject().put("id", m.id).put("sender", m.sender).put("text", m.texto)
                        .put("contact_id", c.id).put("contact_name", c.nombre).put("contact_phone", c.telefono))
                }
                responder(ex, 200, JSONObject().put("success", true).put("serverTime", iso(System.currentTimeMillis()))
                    .put("messages", lista))
            }
            "GET /api/chats" -> {
                val waba = query["waba_account_id"]?.toIntOrNull()
                val chats = contactos.values.filter { waba == null || it.waba == waba }
                    .mapNotNull { c -> mensajesDe(c.id).maxByOrNull { it.en }?.let { c to it } }
                    .sortedByDescending { it.second.en }
                    .map { (c, ultimo) ->
                        JSONObject().put("contactId", c.id)
                            .put("contact", JSONObject().put("id", c.id).put("name", c.nombre).put("phoneNumber", c.telefono))
                            .put("lastMessage", ultimo.texto).put("lastMessageTime", iso(ultimo.en))
                            .put("unreadCount", mensajesDe(c.id).count { it.sender == "other" && !it.leido })
                            .put("channel", c.canal)
                    }
                responder(ex, 200, JSONObject().put("chats", JSONArray(chats)))
            }
            "POST /api/messages/send" -> {
                val c = contactos[cuerpo.optString("contactId")]
                    ?: return responder(ex, 404, JSONObject().put("success", false).put("error", "Contacto no encontrado."))
                val ultimaEntrante = mensajesDe(c.id).filter { it.sender == "other" }.maxOfOrNull { it.en } ?: 0L
                if (System.currentTimeMillis() - ultimaEntrante > DIA) {
                    return responder(ex, 400, JSONObject().put("success", false)
                        .put("error", "La ventana de 24 h está cerrada: envía una plantilla."))
                }
                mensajes.add(Mensaje("m${secuencia.incrementAndGet()}", c.id, "me", cuerpo.getString("message"), System.currentTimeMillis(), true))
                mensajesDe(c.id).forEach { it.leido = true }
                responder(ex, 200, JSONObject().put("success", true))
            }
            "POST /api/ai-agents/chat" -> responder(ex, 200, asistente(cuerpo))
            "GET /api/avatar/marca" -> imagen?.let { responder(ex, 200, it, "image/png") }
                ?: responder(ex, 404, JSONObject().put("error", "Sin imagen"))
            else -> responder(ex, 404, JSONObject().put("success", false).put("error", "No existe"))
        }
    }

    private fun sinAcentos(s: String) = Normalizer.normalize(s.lowercase(), Normalizer.Form.NFD).replace(Regex("\\p{Mn}"), "")

    /** The assistant: answers from the stored chats; with control allowed, asks the app to open a chat. */
    private fun asistente(cuerpo: JSONObject): JSONObject {
        val pregunta = sinAcentos(cuerpo.optString("userInputText"))
        val tarea = cuerpo.optLong("taskId", 0L).takeIf { it > 0 } ?: secuencia.incrementAndGet()
        val sinLeer = contactos.values.map { c -> c to mensajesDe(c.id).count { it.sender == "other" && !it.leido } }
            .filter { it.second > 0 }
        val nombrado = contactos.values.firstOrNull { pregunta.contains(sinAcentos(it.nombre)) }
        val r = JSONObject().put("success", true).put("taskId", tarea)
        val pideAbrir = Regex("\\b(abre|abrir|abreme|ir al|llevame)\\b").containsMatchIn(pregunta)
        when {
            nombrado != null && pideAbrir && cuerpo.has("pantalla") && cuerpo.optBoolean("controlar") -> {
                r.put("answer", "Abro el chat de ${nombrado.nombre}.")
                r.put("comando", JSONObject().put("pantalla", "Chat").put("contactId", nombrado.id)
                    .put("contactName", nombrado.nombre).put("phoneNumber", nombrado.telefono))
            }
            pregunta.contains("sin leer") || pregunta.contains("no leido") -> r.put("answer",
                if (sinLeer.isEmpty()) "No tienes chats sin leer."
                else "Tienes ${sinLeer.size} chats sin leer: " +
                    sinLeer.joinToString { "${it.first.nombre} (${it.second})" } + ".")
            else -> r.put("answer", "Tienes ${contactos.size} chats y ${sinLeer.size} sin leer.")
        }
        return r
    }
}
