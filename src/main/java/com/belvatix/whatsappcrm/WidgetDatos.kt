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

    val token get() = p.getString("token", "") ?: ""
    val userId get() = p.getString("userId", "") ?: ""
    val rol get() = p.getInt("rol", 0)
    val waba get() = p.getInt("waba", 0)
    val espacio get() = p.getString("espacio", "") ?: ""
    // La carita que el usuario escogió para su asistente (por defecto "robot").
    val avatar get() = asistente.getString("avatar", AvatarView.POR_DEFECTO) ?: AvatarView.POR_DEFECTO

    val chats: JSONArray get() = try {
        // Corrupt stored chats yield an empty list instead of throwing.
        JSONArray(p.getString("chats", "[]"))
    } catch (e: Exception) {
        JSONArray()
    }

    var indice
        get() = p.getInt("indice", 0)
        set(v) = p.edit().putInt("indice", v).apply()

    fun guardarSesion(token: String, userId: String, rol: Int) {
        // apply() is visible in memory at once, but the disk write happens asynchronously.
        p.edit().putString("token", token).putString("userId", userId).putInt("rol", rol).apply()
    }

    fun guardarEspacio(waba: Int, nombre: String) {
        p.edit().putInt("waba", waba).putString("espacio", nombre).apply()
    }

    // La IA responde si hay sesión Y rol != 5.
    val conIA get() = token.isNotEmpty() && rol != 5

    // Última pregunta y respuesta de la IA.
    val iaRespuesta get() = p.getString("iaRespuesta", "") ?: ""
    val iaPregunta get() = p.getString("iaPregunta", "") ?: ""
    // Marca de la última tarea de IA (0 si no hay).
    val iaTarea get() = p.getLong("iaTarea", 0L)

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
