/*
 * Drives a home-screen widget that shows recent chats one card at a time from a cached summary,
 * lets the user page through them with previous and next buttons, and opens the selected
 * conversation or an assistant chat in the app. Broadcasts from the widget's own buttons arrive in
 * onReceive, which either moves the shared card index or starts a network refresh. Both paths end
 * in pintarTodos, which redraws every placed instance through pintar. refrescar fetches chats on a
 * background thread, shrinks them with resumir, stores them in WidgetDatos and repaints, while
 * pintar only reads WidgetDatos and never touches the network. The avatar strip and barcode images
 * are generated pixel by pixel on every paint.
 */
package com.belvatix.whatsappcrm

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.View
import android.widget.RemoteViews
import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Widget de escritorio con forma de pase de abordar.
 *
 * Muestra los chats recientes uno a uno; con los botones te pasas a otros y,
 * si está activa, a Wamy IA. Al tocarlo se abre esa conversación en la app.
 */
class WamyWidget : AppWidgetProvider() {

    /**
     * Paints every requested instance from cached data first so the widget shows something at
     * once, then starts a refresh whose finish callback releases the broadcast.
     */
    override fun onUpdate(ctx: Context, mgr: AppWidgetManager, ids: IntArray) {
        ids.forEach { pintar(ctx, mgr, it) }
        // Refresca desde la red antes de retirarse: goAsync + finish mantienen
        // vivo el receptor hasta que los chats ya estén pintados.
        val pendiente = goAsync()
        // The repaint inside refrescar runs before alTerminar, so the pending result is finished
        // only after the refreshed cards are drawn, also when the request fails or there is no
        // session.
        refrescar(ctx) { pendiente.finish() }
    }

    /**
     * Handles the three custom actions; every other action is left to the superclass.
     */
    override fun onReceive(ctx: Context, intent: Intent) {
        // Called first so the framework's own update, delete and option broadcasts still reach
        // onUpdate and the other callbacks.
        super.onReceive(ctx, intent)
        val datos = WidgetDatos(ctx)
        when (intent.action) {
            ACCION_ANTERIOR -> {
                // The index may go negative or grow without bound here; pintar folds it into the
                // valid range with a modulo, so no clamp is needed. pintar creates its own
                // WidgetDatos, so the change reaches it only through what WidgetDatos keeps
                // between instances.
                datos.indice -= 1
                pintarTodos(ctx)
            }
            ACCION_SIGUIENTE -> {
                datos.indice += 1
                pintarTodos(ctx)
            }
            // Same pattern as onUpdate: the receiver is kept alive until the background thread has
            // repainted.
            ACCION_REFRESCAR -> {
                val pendiente = goAsync()
                refrescar(ctx) { pendiente.finish() }
            }
        }
    }

    companion object {
        /**
         * These action strings are matched exactly in onReceive and are set on the broadcast
         * intents built by pendiente.
         */
        const val ACCION_REFRESCAR = "com.belvatix.whatsappcrm.WIDGET_REFRESCAR"
        const val ACCION_ANTERIOR = "com.belvatix.whatsappcrm.WIDGET_ANTERIOR"
        const val ACCION_SIGUIENTE = "com.belvatix.whatsappcrm.WIDGET_SIGUIENTE"

        /** Repinta todas las instancias del widget. */
        fun pintarTodos(ctx: Context) {
            // Looks up every instance the user has placed, so one call updates all widgets with
            // the same shared index and chats.
            val mgr = AppWidgetManager.getInstance(ctx)
            mgr.getAppWidgetIds(ComponentName(ctx, WamyWidget::class.java))
                .forEach { pintar(ctx, mgr, it) }
        }

        /**
         * Consulta /api/chats en segundo plano, guarda el resumen y repinta;
         * después corre [alTerminar], también si la petición falla.
         */
        fun refrescar(ctx: Context, alTerminar: (() -> Unit)? = null) {
            // The thread holds the application context rather than the receiver's, because it
            // outlives the broadcast that started it.
            val app = ctx.applicationContext
            Thread {
                var conexion: HttpURLConnection? = null
                try {
                    val datos = WidgetDatos(app)
                    val token = datos.token
                    val userId = datos.userId
                    // Returning here still runs the finally block, so without a session the widget
                    // is repainted from cache and alTerminar is still called.
                    if (token.isEmpty() || userId.isEmpty()) return@Thread

                    // The account filter is added only for positive ids; zero or negative leaves
                    // the query with just userId.
                    val waba = if (datos.waba > 0) "&waba_account_id=${datos.waba}" else ""
                    val url = URL("${MessagePollingService.BASE_URL}/api/chats?userId=$userId$waba")
                    conexion = (url.openConnection() as HttpURLConnection).apply {
                        setRequestProperty("Authorization", "Bearer $token")
                        connectTimeout = 10_000
                        readTimeout = 15_000
                    }

                    // Only 200 and 401 are acted on; any other status leaves the cached chats
                    // untouched and falls through to the repaint.
                    if (conexion.responseCode == 200) {
                        val cuerpo = conexion.inputStream.bufferedReader().readText()
                        // A body without a chats array stores an empty list, which pintar shows as
                        // the no-conversations state unless the assistant slot is on.
                        val chats = JSONObject(cuerpo).optJSONArray("chats") ?: JSONArray()
                        // Solo lo justo para pintar hasta 10 tarjetas.
                        datos.guardarChats(resumir(chats))
                    } else if (conexion.responseCode == 401) {
                        // Token caducado: borra la sesión.
                        datos.cerrarSesion()
                    }
                    // Reached only when nothing threw; a read or parse failure disconnects in
                    // the catch.
                    conexion.disconnect()
                } catch (_: Exception) {
                    // Sin red o API caída: se repinta con lo que hay en caché.
                    conexion?.disconnect()
                } finally {
                    // Se repinta y se avisa aunque la petición falle.
                    pintarTodos(app)
                    // Invoked on the worker thread, after the repaint.
                    alTerminar?.invoke()
                }
            }.start()
        }

        /** Conserva solo lo que la tarjeta usa, como máximo 10 chats. */
        fun resumir(chats: JSONArray): JSONArray {
            val salida = JSONArray()
            // Copies at most the first 10 entries and drops the rest, so the widget cycles through
            // at most 10 chats plus the optional assistant slot.
            for (i in 0 until minOf(chats.length(), 10)) {
                // Entries that are not JSON objects are skipped, so the output can hold fewer than
                // 10 items even when the input has more.
                val chat = chats.optJSONObject(i) ?: continue
                val contacto = chat.optJSONObject("contact") ?: JSONObject()
                salida.put(
                    JSONObject().apply {
                        // contactId falls back to the nested contact's id, and to an empty string
                        // if neither exists; an empty id later makes abrirApp open the app without
                        // a target conversation.
                        put("contactId", chat.optString("contactId", contacto.optString("id")))
                        put("nombre", contacto.optString("name", ""))
                        put("telefono", contacto.optString("phoneNumber", ""))
                        put("mensaje", chat.optString("lastMessage", ""))
                        put("hora", chat.optString("lastMessageTime", ""))
                        put("sinLeer", chat.optInt("unreadCount", 0))
                        // Chats without a channel get the default value, so only an explicit email
                        // channel hides the reply button in pintar.
                        put("canal", chat.optString("channel", "whatsapp"))
                    },
                )
            }
            return salida
        }

        /** Broadcast a este mismo widget con la acción indicada. */
        private fun pendiente(ctx: Context, accion: String, codigo: Int): PendingIntent {
            // The explicit component sends the broadcast to this receiver; each button's distinct
            // action and request code keep the three PendingIntents from replacing each other.
            val intent = Intent(ctx, WamyWidget::class.java).setAction(accion)
            return PendingIntent.getBroadcast(
                ctx,
                codigo,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
        }

        /** Abre la app directo en el chat con Wamy IA (extra type=ia). */
        private fun abrirIA(ctx: Context): PendingIntent? {
            // Without a launch intent for this package no click target is returned, and callers
            // skip setOnClickPendingIntent.
            val intent = ctx.packageManager.getLaunchIntentForPackage(ctx.packageName)
                ?: return null
            // Uses the fixed request code 41; with FLAG_UPDATE_CURRENT a later call replaces the
            // extras of that same PendingIntent instead of creating another.
            intent.putExtra("type", "ia")
            return PendingIntent.getActivity(
                ctx,
                41,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
        }

        /** Abre la app directo en esa conversación. */
        private fun abrirApp(ctx: Context, chat: JSONObject?): PendingIntent? {
            val intent = ctx.packageManager.getLaunchIntentForPackage(ctx.packageName)
                ?: return null
            // With a null chat or an empty contactId no extras are added, so the intent just
            // launches the app; this is the target used by the empty state.
            if (chat != null && chat.optString("contactId").isNotEmpty()) {
                intent.putExtra("type", "message")
                intent.putExtra("contactId", chat.optString("contactId"))
                intent.putExtra("contactName", chat.optString("nombre"))
                intent.putExtra("phoneNumber", chat.optString("telefono"))
            }
            // requestCode único por contacto: así Android NO reutiliza el intent
            // de otro y cada pase abre su conversación.
            val codigo = chat?.optString("contactId") ?: "app"
            // A chat with an empty contactId yields "" and request code 0, while a null chat uses
            // the hash of "app"; FLAG_UPDATE_CURRENT then refreshes the extras of whichever
            // PendingIntent matches.
            return PendingIntent.getActivity(
                ctx,
                codigo.hashCode(),
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
        }

        fun pintar(ctx: Context, mgr: AppWidgetManager, appWidgetId: Int) {
            val datos = WidgetDatos(ctx)
            // A launcher applies each RemoteViews onto the views it already shows, so a text set on
            // an earlier paint stays until a later paint sets it again.
            val vistas = RemoteViews(ctx.packageName, R.layout.widget_pase)
            val tema = WidgetTema(ctx)
            // Aplica el tema del widget.
            tema.aplicar(vistas)
            val chats = datos.chats
            // Today's date with Spanish month names, uppercased, stands in for a chat's time when
            // its timestamp cannot be parsed, and fills the empty state.
            val hoy = SimpleDateFormat("dd MMM yyyy", Locale("es"))
                .format(Date()).uppercase()
            // The stub date uses a purely numeric day.month.year pattern, so the US locale only
            // fixes the digits.
            val talonFecha = SimpleDateFormat("dd.MM.yy", Locale.US).format(Date())

            // Ticker de fila (iconos) — la MARCA usa la versión coloreada real.
            val (tranquilo, serio, dormido) = cuadrosAvatar(ctx, datos.avatar, tema)
            // 6 celdas del ticker: se repite el patrón tranquilo-serio-serio-tranquilo-dormido-tranquilo.
            val celdas = listOf(tranquilo, serio, serio, tranquilo, dormido, tranquilo)
            val celdasIds = intArrayOf(
                R.id.widget_retrato_1, R.id.widget_retrato_2, R.id.widget_retrato_3,
                R.id.widget_retrato_4, R.id.widget_retrato_5, R.id.widget_retrato_6,
            )
            // celdas and celdasIds must have the same length; each of the six image views gets one
            // of the three avatar frames.
            celdas.forEachIndexed { i, bmp -> vistas.setImageViewBitmap(celdasIds[i], bmp) }

            // Botón refrescar (consulta la API y repinta).
            vistas.setOnClickPendingIntent(
                R.id.widget_refrescar,
                pendiente(ctx, ACCION_REFRESCAR, 3),
            )

            // Sin sesión, o sin chats Y sin IA: estado vacío.
            if (datos.token.isEmpty() || (chats.length() == 0 && !datos.conIA)) {
                // A missing session takes priority over missing chats: with an empty token the
                // sign-in texts show even if chats are cached.
                vistas.setTextViewText(
                    R.id.widget_pasajero,
                    if (datos.token.isEmpty()) "Abre Wamy para conectar" else "Sin conversaciones",
                )
                vistas.setTextViewText(
                    R.id.widget_mensaje,
                    if (datos.token.isEmpty()) "Inicia sesión en la app y vuelve aquí."
                    else "Cuando te escriban, aparecerá aquí.",
                )
                vistas.setTextViewText(R.id.widget_de, "DE")
                vistas.setTextViewText(R.id.widget_hora_etiqueta, "HORA")
                vistas.setTextViewText(R.id.widget_hora, hoy)
                vistas.setTextViewText(R.id.widget_sin_leer, "—")
                vistas.setTextViewText(R.id.widget_contador, "")
                vistas.setTextViewText(R.id.widget_talon, "WAMY · $talonFecha")
                // The empty state seeds the barcode with fixed text, so its stripes never change.
                vistas.setImageViewBitmap(R.id.widget_barras, codigoDeBarras("WAMY", tema.barras))
                // Hiding the action row means the previous, next and reply buttons cannot fire
                // while there is nothing to page through.
                vistas.setViewVisibility(R.id.widget_acciones, View.GONE)
                abrirApp(ctx, null)?.let {
                    vistas.setOnClickPendingIntent(R.id.widget_tarjeta, it)
                }
                // Returning early keeps the index arithmetic below from ever running with zero
                // slots; from here on total is at least 1.
                mgr.updateAppWidget(appWidgetId, vistas)
                return
            }

            // Entre todos los pases entra un slot para chatear con Wamy IA.
            val total = chats.length() + (if (datos.conIA) 1 else 0)
            // The double modulo maps any stored index, negative included, onto 0 until total; with
            // 3 chats plus the assistant, total is 4, an index of -1 becomes ((-1 % 4) + 4) % 4 =
            // 3, the last chat, and 5 becomes 1.
            val indice = ((datos.indice % total) + total) % total
            // Shown one-based, so slot 0 reads 1/4 in that example.
            vistas.setTextViewText(R.id.widget_contador, "${indice + 1}/$total")

            // Navegación —‹ › y Responder— visible con una o con varias conversaciones.
            vistas.setViewVisibility(R.id.widget_acciones, View.VISIBLE)
            vistas.setOnClickPendingIntent(
                R.id.widget_anterior,
                pendiente(ctx, ACCION_ANTERIOR, 1),
            )
            vistas.setOnClickPendingIntent(
                R.id.widget_siguiente,
                pendiente(ctx, ACCION_SIGUIENTE, 2),
            )
            vistas.setTextViewText(R.id.widget_talon, "WAMY · $talonFecha")

            // Slot 0 + IA activa → tarjeta del chat con Wamy IA. Los rótulos DE/HORA
            // se reutilizan: "ASISTENTE" y "TÚ" con la pregunta más reciente.
            if (datos.conIA && indice == 0) {
                // The DE and HORA label views are relabelled for this card; the chat branch below
                // and the empty state set them back.
                vistas.setTextViewText(R.id.widget_de, "ASISTENTE")
                vistas.setTextViewText(R.id.widget_pasajero, "Wamy IA")
                vistas.setTextViewText(
                    R.id.widget_mensaje,
                    datos.iaRespuesta.ifEmpty {
                        "Pregúntame lo que quieras: chats sin leer, una guía, tus métricas…"
                    },
                )
                vistas.setTextViewText(R.id.widget_hora_etiqueta, "TÚ")
                vistas.setTextViewText(
                    R.id.widget_hora,
                    datos.iaPregunta.ifEmpty { "—" },
                )
                vistas.setTextViewText(R.id.widget_sin_leer, "Agente Wamy")
                // Botón Preguntar: abre ResponderActivity en modo IA.
                vistas.setTextViewText(R.id.widget_responder, "Preguntar")
                vistas.setViewVisibility(R.id.widget_responder, View.VISIBLE)
                vistas.setImageViewBitmap(
                    R.id.widget_barras,
                    codigoDeBarras("ia${datos.userId}", tema.barras),
                )
                // Tapping the card opens the assistant chat in the app; the Preguntar button has
                // its own click target and opens ResponderActivity instead.
                abrirIA(ctx)?.let { vistas.setOnClickPendingIntent(R.id.widget_tarjeta, it) }
                // NEW_TASK is required to start an activity from outside one, and with CLEAR_TASK
                // any existing task for it is cleared, so the screen opens fresh with these
                // extras.
                Intent(ctx, ResponderActivity::class.java).apply {
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                    putExtra("modo", "ia")
                    putExtra("nombre", "Wamy IA")
                    // Request code 8 is fixed, so each repaint of the assistant card overwrites
                    // the extras of that one PendingIntent with the latest answer.
                    putExtra("mensaje", datos.iaRespuesta)
                }.also { responder ->
                    vistas.setOnClickPendingIntent(
                        R.id.widget_responder,
                        PendingIntent.getActivity(
                            ctx, 8, responder,
                            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                        ),
                    )
                }
                // The early return skips the chat-card code; the assistant card never reads chats.
                mgr.updateAppWidget(appWidgetId, vistas)
                return
            }

            // Rótulos de los campos, restaurados para los pases de chat.
            vistas.setTextViewText(R.id.widget_de, "DE")
            vistas.setTextViewText(R.id.widget_hora_etiqueta, "HORA")
            vistas.setTextViewText(R.id.widget_responder, "Responder")

            // Resto de slots → la conversación que toque.
            val chat = chats.getJSONObject(indice - (if (datos.conIA) 1 else 0))
            // A chat without a name shows its phone number; if both are empty the passenger line
            // is blank.
            val nombre = chat.optString("nombre")
                .ifEmpty { chat.optString("telefono") }
            vistas.setTextViewText(R.id.widget_pasajero, nombre)
            // An empty last message shows "(adjunto)", so textless messages read as attachments.
            vistas.setTextViewText(
                R.id.widget_mensaje,
                chat.optString("mensaje").ifEmpty { "(adjunto)" },
            )
            // hora returns null for empty or unparseable timestamps, and today's date fills in.
            vistas.setTextViewText(
                R.id.widget_hora,
                hora(chat.optString("hora")) ?: hoy,
            )
            val sinLeer = chat.optInt("sinLeer", 0)
            val nombreEspacio = datos.espacio.ifEmpty { "Wamy" }
            // A zero or missing unread count shows the up-to-date wording; the space name falls
            // back to a fixed label when empty.
            vistas.setTextViewText(
                R.id.widget_sin_leer,
                if (sinLeer > 0) "$sinLeer sin leer · $nombreEspacio"
                else "Al día · $nombreEspacio",
            )
            vistas.setImageViewBitmap(
                R.id.widget_barras,
                codigoDeBarras(chat.optString("contactId") + chat.optString("telefono"), tema.barras),
            )
            abrirApp(ctx, chat)?.let {
                vistas.setOnClickPendingIntent(R.id.widget_tarjeta, it)
            }

            // Los agentes (rol 5) y los chats de correo no tienen botón Responder.
            if (datos.rol == 5 || chat.optString("canal") == "email") {
                vistas.setViewVisibility(R.id.widget_responder, View.GONE)
            } else {
                vistas.setViewVisibility(R.id.widget_responder, View.VISIBLE)
                // Responder sin entrar a la app: abre ResponderActivity con los
                // datos del chat.
                Intent(ctx, ResponderActivity::class.java).apply {
                    // Same task flags as the assistant card; request code 7 is shared by all chat
                    // cards, so each repaint overwrites that PendingIntent's extras with the chat
                    // currently shown.
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                    putExtra("contactId", chat.optString("contactId"))
                    putExtra("nombre", nombre)
                    putExtra("telefono", chat.optString("telefono"))
                    putExtra("mensaje", chat.optString("mensaje"))
                }.also { responder ->
                    vistas.setOnClickPendingIntent(
                        R.id.widget_responder,
                        PendingIntent.getActivity(
                            ctx,
                            7,
                            responder,
                            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                        ),
                    )
                }
            }

            // Reached only for chat cards; the empty and assistant branches send their own update
            // and return.
            mgr.updateAppWidget(appWidgetId, vistas)
        }

        /** Código de pasajero IATA-style: 3 letras del nombre; si no hay, sufijo del teléfono. */
        fun codigo(texto: String): String {
            // Letters from any script count, so accented names work: "María José" gives "MAR".
            val letras = texto.filter { it.isLetter() }
            if (letras.length >= 3) return letras.take(3).uppercase()
            val digitos = texto.filter { it.isDigit() }
            // With fewer than three letters, the last three digits are used, otherwise the first
            // three characters: "J 5512" gives "512", "ab" gives "AB", and an empty string gives
            // "WAM".
            return (if (digitos.length >= 3) digitos.takeLast(3) else texto.take(3))
                .uppercase().ifEmpty { "WAM" }
        }

        /** ISO → "08 JUN · 14:32" (el talón siempre habla en mayúsculas). */
        private fun hora(iso: String): String? {
            // null tells pintar to fall back to today's date.
            if (iso.isEmpty()) return null
            return try {
                val f = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US)
                f.timeZone = TimeZone.getTimeZone("UTC")
                // Only the first 19 characters are parsed, so fractional seconds and any zone
                // suffix are dropped and the time is always read as UTC.
                val d = f.parse(iso.take(19)) ?: return null
                // The output formatters keep the default time zone, so the UTC time is shown in
                // device-local time; any periods in the Spanish month abbreviations are removed
                // before uppercasing.
                val dia = SimpleDateFormat("dd MMM", Locale("es"))
                    .format(d).replace(".", "").uppercase()
                "$dia · ${SimpleDateFormat("HH:mm", Locale.US).format(d)}"
            } catch (_: Exception) {
                // Any parse error is swallowed and treated like a missing timestamp.
                null
            }
        }

        /**
         * Dibuja el avatar a 48×48, lo reduce a la paleta del tema y devuelve
         * tres cuadros: el normal, el subido una fila y el de ojos cerrados.
         */
        fun cuadrosAvatar(
            ctx: Context,
            avatar: String,
            tema: WidgetTema,
        ): Triple<Bitmap, Bitmap, Bitmap> {
            // Every pixel array below is salida by salida and indexed [y][x].
            val salida = 48
            val v = AvatarView(ctx)
            v.avatar = avatar
            v.measure(
                View.MeasureSpec.makeMeasureSpec(salida, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(salida, View.MeasureSpec.EXACTLY),
            )
            // measure and layout must run before draw; otherwise the detached view has no size and
            // draws nothing.
            v.layout(0, 0, salida, salida)
            val completo = Bitmap.createBitmap(salida, salida, Bitmap.Config.ARGB_8888)
            v.draw(Canvas(completo))

            val contorno = tema.contorno
            val tonos = tema.tonos
            // Máscara de cuerpo: pixels suficientemente opacos.
            val opaca = Array(salida) { y ->
                BooleanArray(salida) { x -> Color.alpha(completo.getPixel(x, y)) > 170 }
            }
            // Cada pixel se reduce a uno de los 4 tonos del tema según su gris;
            // la MARCA conserva su color real.
            val reales = Array(salida) { y ->
                IntArray(salida) { x ->
                    val p = completo.getPixel(x, y)
                    // Luma weights 0.3, 0.59 and 0.11: pure red (255,0,0) gives 76, which lands in
                    // the second band and maps to tonos[1], while white gives 255 and maps to
                    // tonos[3].
                    val gris = (Color.red(p) * 0.3 + Color.green(p) * 0.59 + Color.blue(p) * 0.11).toInt()
                    when {
                        // For the marca avatar the real color is kept, forced fully opaque by
                        // setting the alpha byte, so its frames are not reduced to the theme
                        // palette.
                        avatar == "marca" -> 0xFF000000.toInt() or p
                        gris < 70 -> tonos[0]
                        gris < 140 -> tonos[1]
                        gris < 205 -> tonos[2]
                        else -> tonos[3]
                    }
                }
            }

            // Caja de la silueta opaca.
            var minX = salida
            // The bounds start inverted so the first opaque pixel sets all four; if no pixel
            // passes the alpha threshold of 170, maxX stays -1, which recortar uses to skip
            // cropping.
            var minY = salida
            var maxX = -1
            var maxY = -1
            for (y in 0 until salida) {
                for (x in 0 until salida) {
                    if (opaca[y][x]) {
                        if (x < minX) minX = x
                        if (x > maxX) maxX = x
                        if (y < minY) minY = y
                        if (y > maxY) maxY = y
                    }
                }
            }

            // Cara = el ancho del cuerpo sin un 18 % por lado y el 70 % de arriba.
            val ancho = (maxX - minX).coerceAtLeast(1)
            // Coerced to at least 1 so an empty or one-pixel-wide silhouette still yields a usable
            // face range.
            val alto = (maxY - minY).coerceAtLeast(1)
            val margen = ancho * 0.18
            // A body from x 10 to 37 gives ancho 27 and margen 4.86, so the face spans columns 14
            // to 32.
            val caraX = (minX + margen).toInt()..(maxX - margen).toInt()
            // A body from y 8 to 38 gives alto 30, so face rows run from 8 to 29.
            val caraY = minY..(minY + alto * 0.7).toInt()

            // Parpadeo: los tramos verticales cortos (2 a 6 px) del tono más oscuro
            // dentro de la cara son ojos; se tapan con el color de arriba y solo
            // queda su última fila.
            val parpadeo = Array(salida) { reales[it].clone() }
            for (x in 0 until salida) {
                var y = 0
                while (y < salida) {
                    // Skips transparent pixels and any opaque pixel not in the darkest tone; only
                    // tonos[0] runs can be eyes.
                    if (!opaca[y][x] || reales[y][x] != tonos[0]) {
                        y++
                        continue
                    }
                    var fin = y
                    // Extends the run downward while pixels stay opaque and darkest.
                    while (fin + 1 < salida && opaca[fin + 1][x] && reales[fin + 1][x] == tonos[0]) fin++
                    if (fin > y && fin - y <= 5 && x in caraX && y in caraY) {
                        // fin > y and fin - y <= 5 accept runs of 2 to 6 pixels, and only the
                        // run's top pixel must be inside the face box. The fill takes the opaque
                        // pixel just above, or tonos[3] at the top edge or over transparency.
                        val relleno = if (y > 0 && opaca[y - 1][x]) reales[y - 1][x] else tonos[3]
                        // Stops before fin, so the bottom row of the eye stays dark and reads as a
                        // closed lid.
                        for (yy in y until fin) parpadeo[yy][x] = relleno
                    }
                    // Resumes after the run, so each pixel in a column is visited once.
                    y = fin + 1
                }
            }

            // True when the source pixel dy rows below (x, y) lies inside the grid and is opaque.
            fun esCuerpo(dy: Int, x: Int, y: Int) =
                y + dy in 0 until salida && x in 0 until salida && opaca[y + dy][x]

            // Un cuadro: el cuerpo desplazado dy filas hacia arriba, con un borde
            // de color contorno alrededor y el resto transparente.
            fun cuadro(matriz: Array<IntArray>, dy: Int): Bitmap {
                val bmp = Bitmap.createBitmap(salida, salida, Bitmap.Config.ARGB_8888)
                for (y in 0 until salida) {
                    for (x in 0 until salida) {
                        bmp.setPixel(x, y, when {
                            // Reading row y + dy draws the body dy rows higher; with dy 1 the body
                            // moves up one pixel. Any other pixel with a body pixel among its
                            // eight neighbours becomes contorno, giving a one-pixel outline, and 0
                            // leaves the rest fully transparent.
                            esCuerpo(dy, x, y) -> matriz[y + dy][x]
                            (-1..1).any { oy -> (-1..1).any { ox -> esCuerpo(dy, x + ox, y + oy) } } -> contorno
                            else -> 0
                        })
                    }
                }
                return bmp
            }

            // All three frames share the bounding box of the unshifted body, so they are cropped
            // identically and line up when shown side by side.
            return Triple(
                recortar(maxX, minX, maxY, minY, salida, cuadro(reales, 0)),
                recortar(maxX, minX, maxY, minY, salida, cuadro(reales, 1)),
                recortar(maxX, minX, maxY, minY, salida, cuadro(parpadeo, 0)),
            )
        }

        /**
         * Recorta un cuadrado alrededor de la silueta (con 7 px de aire), lo
         * escala ×5 sin suavizado y lo entrega en ARGB_4444 para gastar menos
         * bytes en las RemoteViews.
         */
        private fun recortar(
            maxX: Int,
            minX: Int,
            maxY: Int,
            minY: Int,
            salida: Int,
            bmp: Bitmap,
        ): Bitmap {
            var recorte = bmp
            // maxX below zero means no opaque pixel was found, and the whole 48×48 frame is scaled
            // as is.
            if (maxX >= 0) {
                // The side is the larger box dimension plus 7 pixels, capped at the frame size;
                // the 27 by 30 box above gives 37.
                val lado = minOf(
                    maxOf(maxX - minX, maxY - minY) + 7,
                    salida,
                )
                // The centred origin, (10 + 37) / 2 - 18 = 5 on x and (8 + 38) / 2 - 18 = 5 on y,
                // is clamped to 0..11 so the square stays inside the bitmap; the 37-pixel crop
                // then becomes 185×185 after the ×5 unfiltered scale.
                recorte = Bitmap.createBitmap(
                    bmp,
                    ((minX + maxX) / 2 - lado / 2).coerceIn(0, salida - lado),
                    ((minY + maxY) / 2 - lado / 2).coerceIn(0, salida - lado),
                    lado,
                    lado,
                )
            }
            // Escala entera ×5 para que cada celda quede nítida.
            return Bitmap.createScaledBitmap(recorte, recorte.width * 5, recorte.height * 5, false)
                .copy(Bitmap.Config.ARGB_4444, false)
        }

        /** Código de barras sintético, determinista por pasajero (estilo ticket). */
        fun codigoDeBarras(semilla: String, color: Int = 0xFF2E1065.toInt()): Bitmap {
            // The size is fixed at 240×44 whatever the seed.
            val ancho = 240
            val alto = 44
            val bmp = Bitmap.createBitmap(ancho, alto, Bitmap.Config.ARGB_8888)
            val c = Canvas(bmp)
            val pincel = Paint().apply {
                this.color = color
                isAntiAlias = false // barras con bordes nítidos
            }
            var x = 0
            // String.hashCode is defined by the language, so a given seed always produces the same
            // stripes on every device and every paint.
            var estado = semilla.hashCode()
            while (x < ancho) {
                // Int multiplication wraps on overflow, which keeps the generator within 32 bits.
                estado = estado * 1103515245 + 12345 // congruencial simple
                // Two bits starting at position 16 give 0..3, so bars are 1 to 4 pixels wide.
                val barra = ((estado ushr 16) and 3) + 1 // 1..4 px
                c.drawRect(x.toFloat(), 0f, (x + barra).toFloat(), alto.toFloat(), pincel)
                // One bit at position 20 gives a gap of 1 or 2 pixels; the last bar can run past
                // 240 and is clipped by the canvas.
                x += barra + (((estado ushr 20) and 1) + 1) // separación variable
            }
            return bmp
        }
    }
}
