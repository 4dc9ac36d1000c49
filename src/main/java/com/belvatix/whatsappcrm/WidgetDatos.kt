package com.belvatix.whatsappcrm

import android.content.Context
import org.json.JSONArray

// Lo que el widget necesita saber, guardado en SharedPreferences.
class WidgetDatos(ctx: Context) {
    /**
     * A new instance is built per call, so every read goes straight to SharedPreferences.
     */
    private val p = ctx.getSharedPreferences("wamy_widget", Context.MODE_PRIVATE)
    // La carita del asistente se lee de las preferencias del asistente.
    private val asistente = ctx.getSharedPreferences("wamy_asistente", Context.MODE_PRIVATE)

    fun getToken() = p.getString("token", "") ?: ""
    fun getUserId() = p.getString("userId", "") ?: ""
    fun getRol() = p.getInt("rol", 0)
    fun getWaba() = p.getInt("waba", 0)
    fun getEspacio() = p.getString("espacio", "") ?: ""
    // La carita que el usuario escogió para su asistente (por defecto "robot").
    fun getAvatar() = asistente.getString("avatar", "robot") ?: "robot"

    fun getChats(): JSONArray = try {
        // Corrupt stored chats yield an empty list instead of throwing.
        JSONArray(p.getString("chats", "[]"))
    } catch (e: Exception) {
        JSONArray()
    }

    fun getIndice() = p.getInt("indice", 0)
    fun setIndice(v: Int) = p.edit().putInt("indice", v).apply()

    fun guardarSesion(token: String, userId: String, rol: Int) {
        // apply() is visible in memory at once, but the disk write happens asynchronously.
        p.edit().putString("token", token).putString("userId", userId).putInt("rol", rol).apply()
    }

    fun guardarEspacio(waba: Int, nombre: String) {
        p.edit().putInt("waba", waba).putString("espacio", nombre).apply()
    }

    // La IA responde si hay sesión Y rol != 5.
    fun getConIA() = getToken().isNotEmpty() && getRol() != 5

    // Última pregunta y respuesta de la IA.
    fun getIaRespuesta() = p.getString("iaRespuesta", "") ?: ""
    fun getIaPregunta() = p.getString("iaPregunta", "") ?: ""
    // Marca de la última tarea de IA (0 si no hay).
    fun getIaTarea() = p.getLong("iaTarea", 0L)

    fun guardarIA(pregunta: String, respuesta: String, tarea: Long) {
        // La tarea solo se guarda si es positiva.
        val e = p.edit().putString("iaPregunta", pregunta).putString("iaRespuesta", respuesta)
        // A zero or negative tarea keeps the previous mark unchanged.
        if (tarea > 0) e.putLong("iaTarea", tarea)
        e.apply()
    }

    fun guardarChats(chats: JSONArray) {
        // The index resets to 0 so a position from an older, longer list isn't reused.
        p.edit().putString("chats", chats.toString()).putInt("indice", 0).apply()
    }

    fun cerrarSesion() {
        // Also wipes the chats, space, index and IA data. The avatar lives in "wamy_asistente" and
        // survives.
        p.edit().clear().apply()
    }
}
