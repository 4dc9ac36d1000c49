package com.belvatix.whatsappcrm

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.Settings
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.modules.core.DeviceEventManagerModule
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL

/**
 * Puente para el asistente de IA por voz (AsistenteVozService): iniciarlo/detenerlo,
 * avisarle que controle la app o no, exponer la preferencia de "hablar" y el permiso
 * de aparecer sobre otras apps.
 */
class AsistenteVozModule(private val ctx: ReactApplicationContext)
    : ReactContextBaseJavaModule(ctx) {

    override fun getName(): String = "AsistenteVoz"

    /** Guarda el contexto para que avisarComando() pueda emitir al JS sin una referencia
     *  a este módulo. */
    init { contexto = ctx }

    companion object {
        /** El contexto de React del último módulo creado, para `emit` al JS. */
        @Volatile private var contexto: ReactApplicationContext? = null

        /** Avisa al JS que hay un comando pendiente. No hace nada si no hay una instancia
         *  de React activa. */
        fun avisarComando() {
            try {
                // Each new module overwrites contexto, so events reach the most recently created
                // instance. Once its JS runtime is gone the event is dropped rather than emitted.
                val ctx = contexto?.takeIf { it.hasActiveReactInstance() } ?: return
                ctx.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
                    ?.emit("AsistenteVozAbrir", null)
            } catch (_: Exception) {}
        }
    }

    /** Entrega UNA vez el comando que AsistenteVozService dejó pendiente y lo limpia.
     *  Devuelve null si no hay nada pendiente. */
    @ReactMethod
    fun comandoPendiente(promise: Promise) {
        val datos = AsistenteVozService.comandoPendiente
        // Cleared before the map is built, so a second call returns null even if building the map
        // fails.
        AsistenteVozService.comandoPendiente = null  // se entrega una sola vez
        if (datos == null) { promise.resolve(null); return }
        val mapa = Arguments.createMap()
        // Only these keys are copied. Any other field in the pending JSON never reaches JS.
        for (k in listOf(
            "pantalla", "dato", "contactId", "contactName", "phoneNumber", "avatar",
            "wabaId", "wabaNombre",
            "accion", "accionDato", "texto"
        )) {
            // Absent keys are left out of the map rather than sent as empty strings. optString
            // turns non-string values into text.
            if (datos.has(k)) mapa.putString(k, datos.optString(k))
        }
        promise.resolve(mapa)
    }

    /** Si el asistente debe CONTROLAR el teléfono además de responder con la voz.
     *  Por defecto sí. */
    @ReactMethod
    fun controlar(promise: Promise) {
        // True when the key was never written.
        val prefs = ctx.getSharedPreferences("wamy_asistente", Context.MODE_PRIVATE)
        promise.resolve(prefs.getBoolean("controlar", true))
    }

    /** El JS le describe al asistente qué está viendo el usuario: la pantalla, el contacto
     *  abierto y los controles que hay en pantalla (como JSON; "[]" si viene vacío). */
    @ReactMethod
    fun contexto(pantalla: String, contactId: String, controles: String) {
        AsistenteVozService.pantallaActual = pantalla
        AsistenteVozService.contactoActual = contactId
        // A blank or whitespace-only string becomes an empty JSON array.
        AsistenteVozService.controlesActuales = controles.ifBlank { "[]" }
    }

    /** Si la cancelación de eco está habilitada. Por defecto true. */
    @ReactMethod
    fun cancelarEco(promise: Promise) {
        val prefs = ctx.getSharedPreferences("wamy_asistente", Context.MODE_PRIVATE)
        promise.resolve(prefs.getBoolean("cancelarEco", true))
    }

    /** Guarda la preferencia de cancelación de eco. */
    @ReactMethod
    fun guardarCancelarEco(valor: Boolean, promise: Promise) {
        ctx.getSharedPreferences("wamy_asistente", Context.MODE_PRIVATE)
            .edit().putBoolean("cancelarEco", valor).apply()
        promise.resolve(true)
    }

    /** Estado de calibración de la voz guardado en SharedPreferences: "nivel",
     *  "calibradaEn" y "falloEn". */
    @ReactMethod
    fun estadoVoz(promise: Promise) {
        val prefs = ctx.getSharedPreferences("wamy_asistente", Context.MODE_PRIVATE)
        val e = Arguments.createMap()
        // Missing keys read as 0. The bridge has no long type, so the stored longs travel as
        // doubles, which are exact up to 2^53.
        e.putDouble("nivel", prefs.getFloat("vozNivel", 0f).toDouble())
        e.putDouble("calibradaEn", prefs.getLong("vozCalibradaEn", 0L).toDouble())
        e.putDouble("falloEn", prefs.getLong("vozFalloEn", 0L).toDouble())
        promise.resolve(e)
    }

    /** Pide al service que recalibre la voz ahora. El resultado queda en estadoVoz(). */
    @ReactMethod
    fun calibrarVoz(promise: Promise) {
        try {
            // Sin el service activo no hay nada que recalibrar.
            if (!AsistenteVozService.activo) { promise.resolve(false); return }
            // Resolves true once the intent is sent, not when calibration ends. The outcome is
            // read later through estadoVoz().
            ctx.startService(Intent(ctx, AsistenteVozService::class.java)
                .setAction(AsistenteVozService.ACCION_CALIBRAR))
            promise.resolve(true)
        } catch (e: Exception) { promise.reject("ASISTENTE", e.message) }
    }

    /** Si el asistente habla con voz. Por defecto sí. */
    @ReactMethod
    fun conversar(promise: Promise) {
        val prefs = ctx.getSharedPreferences("wamy_asistente", Context.MODE_PRIVATE)
        promise.resolve(prefs.getBoolean("conversar", true))
    }

    /** Guarda la preferencia de hablar-con-voz. */
    @ReactMethod
    fun guardarConversar(valor: Boolean, promise: Promise) {
        ctx.getSharedPreferences("wamy_asistente", Context.MODE_PRIVATE)
            .edit().putBoolean("conversar", valor).apply()
        promise.resolve(true)
    }

    /** Guarda la preferencia de control. */
    @ReactMethod
    fun guardarControlar(valor: Boolean, promise: Promise) {
        ctx.getSharedPreferences("wamy_asistente", Context.MODE_PRIVATE)
            .edit().putBoolean("controlar", valor).apply()
        promise.resolve(true)
    }

    /** Si el asistente por voz está escuchando. */
    @ReactMethod
    fun activo(promise: Promise) {
        promise.resolve(AsistenteVozService.activo)
    }

    /** Si ya está concedido el permiso de aparecer sobre otras apps (para la burbuja). */
    @ReactMethod
    fun puedeFlotar(promise: Promise) {
        promise.resolve(Settings.canDrawOverlays(ctx))
    }

    /** Abre la pantalla de ajustes donde el usuario concede "aparecer sobre otras apps". */
    @ReactMethod
    fun pedirFlotar(promise: Promise) {
        try {
            val intent = Intent(
                Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + ctx.packageName)
            )
            // Required because ctx is not an Activity and cannot start an activity into an
            // existing task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            ctx.startActivity(intent)
            promise.resolve(true)
        } catch (_: Exception) {
            promise.resolve(false)
        }
    }

    /** Si la burbuja puede moverse a donde la sueltes (por defecto true). */
    @ReactMethod
    fun moverse(promise: Promise) {
        val prefs = ctx.getSharedPreferences("wamy_asistente", Context.MODE_PRIVATE)
        promise.resolve(prefs.getBoolean("moverse", true))
    }

    /** Guarda la preferencia de movimiento de la burbuja y la aplica en vivo. */
    @ReactMethod
    fun guardarMoverse(valor: Boolean, promise: Promise) {
        ctx.getSharedPreferences("wamy_asistente", Context.MODE_PRIVATE)
            .edit().putBoolean("moverse", valor).apply()
        AsistenteVozService.recargarFrase(ctx)  // aplica en vivo a la burbuja
        promise.resolve(true)
    }

    /** El avatar elegido para la burbuja del asistente. Por defecto "robot". */
    @ReactMethod
    fun avatar(promise: Promise) {
        val prefs = ctx.getSharedPreferences("wamy_asistente", Context.MODE_PRIVATE)
        promise.resolve(prefs.getString("avatar", AvatarView.POR_DEFECTO))
    }

    /** Baja el avatar de marca de una URL con token, lo reduce a 512px como máximo y lo
     *  guarda como avatar "marca", en un hilo aparte. Resuelve true si quedó guardado. */
    @ReactMethod
    fun guardarAvatarMarca(url: String, token: String, promise: Promise) {
        // Runs off the bridge thread because network I/O on the main thread throws. The promise is
        // settled from this thread.
        Thread {
            var conn: HttpURLConnection? = null
            try {
                conn = URL(url).openConnection() as HttpURLConnection
                // An empty token sends the request without an Authorization header.
                if (token.isNotEmpty()) conn.setRequestProperty("Authorization", "Bearer $token")
                conn.connectTimeout = 10000
                conn.readTimeout = 20000
                if (conn.responseCode !in 200..299) { conn.disconnect(); promise.resolve(false); return@Thread }
                val bytes = conn.inputStream.use { it.readBytes() }
                conn.disconnect()
                // decodeByteArray returns null when the bytes are not a decodable image.
                val original = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                    ?: run { promise.resolve(false); return@Thread }
                // Reduce a 512px por lado como máximo.
                val lim = 512
                val big = maxOf(original.width, original.height)
                // Keeps the aspect ratio. For example, 2048×1024 gives big = 2048 and a scaled
                // size of 512×256. Multiplying before dividing keeps the integer result exact.
                // Images 512px or smaller per side are stored unchanged.
                val bmp = if (big > lim) Bitmap.createScaledBitmap(
                    original, original.width * lim / big, original.height * lim / big, true)
                          else original
                FileOutputStream(AvatarView.archivoMarca(ctx)).use {
                    // PNG ignores the quality argument.
                    bmp.compress(Bitmap.CompressFormat.PNG, 100, it) // lossless
                }
                // Reached only after the file is written. Any earlier exception resolves false and
                // leaves the previous avatar choice.
                ctx.getSharedPreferences("wamy_asistente", Context.MODE_PRIVATE)
                    .edit().putString("avatar", "marca").apply()
                AsistenteVozService.recargarFrase(ctx)  // aplica el nuevo avatar a la burbuja
                WamyWidget.pintarTodos(ctx)  // y al widget de la home
                promise.resolve(true)
            } catch (e: Exception) { conn?.disconnect(); promise.resolve(false) }
        }.start()
    }

    /** Guarda el avatar elegido (un id de AvatarView) y avisa al service para que repinte
     *  la burbuja. Un id desconocido cae a "robot". */
    @ReactMethod
    fun guardarAvatar(id: String, promise: Promise) {
        val valido = if (AvatarView.IDS.contains(id)) id else AvatarView.POR_DEFECTO
        ctx.getSharedPreferences("wamy_asistente", Context.MODE_PRIVATE)
            .edit().putString("avatar", valido).apply()
        AsistenteVozService.recargarFrase(ctx)   // repinta la burbuja y relee la frase
        WamyWidget.pintarTodos(ctx)  // y el avatar del widget
        // Resolves the id actually stored, so JS can tell when it fell back to "robot".
        promise.resolve(valido)
    }

    /** La frase de activación guardada. */
    @ReactMethod
    fun frase(promise: Promise) {
        promise.resolve(FraseActivacion.guardada(ctx))
    }

    /** Resuelve la frase de activación en un hilo aparte. Si es válida la guarda y
     *  devuelve sus variantes; si no, devuelve la palabra desconocida. */
    @ReactMethod
    fun guardarFrase(frase: String, promise: Promise) {
        Thread {
            try {
                // Runs on its own thread so the bridge call returns at once.
                val r = FraseActivacion.resolver(ctx, frase)
                val m = Arguments.createMap()
                m.putBoolean("ok", r.ok)
                m.putString("frase", r.frase)
                if (r.ok) {
                    // Only a valid phrase is saved. An invalid one leaves the stored phrase as it
                    // was.
                    FraseActivacion.guardar(ctx, r.frase)
                    AsistenteVozService.recargarFrase(ctx)
                    val a = Arguments.createArray()
                    for (v in r.variantes) a.pushString(v)
                    m.putArray("variantes", a)
                } else {
                    // A null desconocida is sent as an empty string, so the "palabra" key is
                    // always present when ok is false.
                    m.putString("palabra", r.desconocida ?: "")
                }
                promise.resolve(m)
            } catch (e: Exception) { promise.reject("ASISTENTE", e.message) }
        }.start()
    }

    /** Inicia el asistente por voz con el contexto del usuario (token + user + waba). */
    @ReactMethod
    fun iniciar(token: String, userId: String, wabaId: String, promise: Promise) {
        try {
            AsistenteVozService.iniciar(ctx, token, userId, wabaId)
            promise.resolve(true)
        } catch (e: Exception) {
            promise.reject("ASISTENTE", e.message)
        }
    }

    /** Si el asistente debe estar activo según lo que el usuario encendió. */
    @ReactMethod
    fun debeEstarActivo(promise: Promise) {
        promise.resolve(AsistenteVozService.quiereActivo(ctx))
    }

    /** Detiene el asistente por voz. */
    @ReactMethod
    fun detener(promise: Promise) {
        try {
            AsistenteVozService.detener(ctx)
            promise.resolve(true)
        } catch (e: Exception) {
            promise.reject("ASISTENTE", e.message)
        }
    }

    // RN exige estos para el NativeEventEmitter del módulo (evento AsistenteVozAbrir).
    @ReactMethod fun addListener(nombre: String) {}
    /**
     * These are no-ops. avisarComando emits through the context regardless of listener counts.
     */
    @ReactMethod fun removeListeners(cantidad: Int) {}
}
