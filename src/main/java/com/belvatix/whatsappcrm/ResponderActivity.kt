/*
 * Shows a small dialog-style card, launched with extras, that sends a reply to a contact or asks
 * the AI assistant without opening the full app. onCreate reads the extras and the saved session
 * from WidgetDatos, builds the whole view tree in code, and wires the main button to either mandar
 * or preguntar. Each of those runs one HTTP POST on a background thread, then posts the result
 * back through the main-thread Handler to update the views. The "open chat" buttons hand off to
 * the app's launch intent and always close this activity.
 */
package com.belvatix.whatsappcrm

import android.app.Activity
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

/** Diálogo "Responder" desde el widget, sin abrir la app: envía la respuesta al
 *  contacto (contactId). Si el envío es EXITOSO: toast + cierra. Si falla: muestra el
 *  error en rojo y, si la ventana de 24 h se cerró, el botón para abrir el chat.
 *  En modo IA pregunta al asistente. */
class ResponderActivity : Activity() {

    /**
     * Worker threads never touch views directly; every UI update after a request is posted through
     * this main-looper handler.
     */
    private val principal = Handler(Looper.getMainLooper())
    /**
     * These views are assigned in onCreate before any click listener can fire. estado turns grey
     * for progress and red for errors.
     */
    private lateinit var estado: TextView
    private lateinit var enviar: Button
    private lateinit var abrirChat: Button
    private lateinit var campo: EditText
    private lateinit var respuesta: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val datos = WidgetDatos(this)
        // Missing extras become empty strings. Only the exact value "ia" selects AI mode.
        val contactId = intent.getStringExtra("contactId") ?: ""
        val nombre = intent.getStringExtra("nombre") ?: ""
        val telefono = intent.getStringExtra("telefono") ?: ""
        val esIA = intent.getStringExtra("modo") == "ia"
        // Sin sesión, rol 5 o sin contactId (fuera del modo IA): no hay a qué responder, salir.
        if (datos.token.isEmpty() || datos.rol == 5 || (!esIA && contactId.isEmpty())) {
            // Returning right after finish() stops the layout from being built for a session that
            // cannot send.
            finish(); return
        }

        // ADJUST_RESIZE + teclado visible: el diálogo se redimensiona para quedar
        // encima del IME.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE or
            WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)

        // Sizes in the card go through dp() so spacing scales with screen density.
        val tarjeta = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20), dp(18), dp(20), dp(14))
            background = GradientDrawable().apply {
                setColor(Color.WHITE)
                cornerRadius = dp(18).toFloat()
            }
        }
        tarjeta.addView(TextView(this).apply {
            text = if (esIA) "PREGUNTA · ASISTENTE IA" else "RESPONDER · WAMY"
            letterSpacing = 0.22f
            setTextColor(0xFF3B1CB8.toInt())
            textSize = 9f
        })
        tarjeta.addView(TextView(this).apply {
            text = nombre
            setTextColor(0xFF09090B.toInt())
            textSize = 18f
            setPadding(0, dp(4), 0, 0)
        })
        // El mensaje al que se responde, como cita; en modo IA aquí se muestra la respuesta.
        respuesta = TextView(this).apply {
            text = intent.getStringExtra("mensaje") ?: ""
            setTextColor(0xFF52525B.toInt())
            textSize = 13f
            setPadding(0, dp(6), 0, dp(10))
            // En modo IA el texto puede ser largo: sin límite de líneas.
            if (!esIA) maxLines = 4
        }
        // En modo IA el área de la respuesta hace scroll (la respuesta puede ser larga).
        val scroll = ScrollView(this).apply { addView(respuesta) }
        // In AI mode the answer area gets a fixed 220 dp height and scrolls inside it.
        tarjeta.addView(scroll, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            if (esIA) dp(220) else LinearLayout.LayoutParams.WRAP_CONTENT))
        campo = EditText(this).apply {
            hint = if (esIA) "Pregúntale a Wamy…" else "Escribe tu respuesta…"
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES or
                InputType.TYPE_TEXT_FLAG_MULTI_LINE
            imeOptions = EditorInfo.IME_ACTION_SEND
            minLines = 2
            maxLines = 5
            setTextColor(0xFF09090B.toInt())
            backgroundTintList = ColorStateList.valueOf(0xFF5233EA.toInt())
            contentDescription = "Respuesta"
        }
        tarjeta.addView(campo, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        estado = TextView(this).apply {
            setTextColor(0xFFB91C1C.toInt())
            textSize = 12f
            setPadding(0, dp(6), 0, 0)
        }
        tarjeta.addView(estado)

        val fila = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.END
            setPadding(0, dp(10), 0, 0)
        }
        abrirChat = Button(this).apply {
            text = if (esIA) "Abrir chat IA" else "Abrir chat"
            isAllCaps = false
            setTextColor(0xFF5233EA.toInt())
            background = null
            // In AI mode the open-chat button shows from the start. In reply mode it stays hidden
            // until mandar detects a closed 24 h window.
            visibility = if (esIA) View.VISIBLE else View.GONE
            setOnClickListener {
                if (esIA) abrirIA() else abrir(contactId, nombre, telefono)
            }
        }
        val cancelar = Button(this).apply {
            text = "Cancelar"; isAllCaps = false
            setTextColor(0xFF5233EA.toInt()); background = null
            setOnClickListener { finish() }
        }
        enviar = Button(this).apply {
            text = if (esIA) "Preguntar" else "Enviar"; isAllCaps = false
            setTextColor(Color.WHITE)
            background = GradientDrawable().apply {
                setColor(0xFF5233EA.toInt())
                cornerRadius = dp(14).toFloat()
            }
            setPadding(dp(22), 0, dp(22), 0)
            setOnClickListener {
                // The same button sends to the contact or asks the assistant, depending on the
                // mode read in onCreate.
                if (esIA) preguntar(datos) else mandar(datos, contactId, telefono)
            }
        }
        fila.addView(abrirChat)
        fila.addView(cancelar)
        fila.addView(enviar)
        tarjeta.addView(fila)
        setContentView(tarjeta)
        // 92 % del ancho de pantalla, alto según el contenido.
        val ancho = (resources.displayMetrics.widthPixels * 0.92).toInt()
        window.setLayout(ancho, WindowManager.LayoutParams.WRAP_CONTENT)
        // Together with SOFT_INPUT_STATE_VISIBLE, focusing the field opens the keyboard as soon as
        // the dialog appears.
        campo.requestFocus()
    }

    /**
     * Blank input only shows a hint. Otherwise the button is disabled until the result comes back,
     * so a second tap cannot send the same text twice.
     */
    private fun mandar(datos: WidgetDatos, contactId: String, telefono: String) {
        val texto = campo.text.toString().trim()
        if (texto.isEmpty()) { estado.text = "Escribe un mensaje."; return }
        enviar.isEnabled = false
        estado.setTextColor(0xFF71717A.toInt()); estado.text = "Enviando…"

        Thread {
            var ok = false
            var errorMsg = "No se pudo enviar."
            var c: HttpURLConnection? = null
            try {
                // This runs on its own thread because Android rejects network I/O on the main
                // thread.
                c = URL("${MessagePollingService.BASE_URL}/api/messages/send").openConnection() as HttpURLConnection
                c.requestMethod = "POST"; c.doOutput = true
                // Timeouts are in milliseconds: 10 s to connect and 20 s to read the reply.
                c.connectTimeout = 10000; c.readTimeout = 20000
                c.setRequestProperty("Content-Type", "application/json")
                c.setRequestProperty("Authorization", "Bearer ${datos.token}")
                // Cuerpo: contactId + mensaje + phoneNumber + userId.
                val body = JSONObject()
                    .put("contactId", contactId)
                    .put("message", texto)
                    .put("phoneNumber", telefono)
                    .put("userId", datos.userId)
                c.outputStream.use { it.write(body.toString().toByteArray()) }
                val code = c.responseCode
                // For non-2xx codes the error stream is read. If it is null, raw becomes an empty
                // string.
                val stream = if (code in 200..299) c.inputStream else c.errorStream
                val raw = stream?.bufferedReader()?.readText() ?: ""
                // A body that is not JSON falls back to an empty object, so the opt* defaults
                // below decide the outcome.
                val resp = try { JSONObject(raw) } catch (_: Exception) { JSONObject() }
                // 2xx + success → enviado. Si no, se muestra el error del servidor.
                ok = (code in 200..299) && resp.optBoolean("success", true)
                if (!ok) {
                    // The server's "error" text wins. Without it, a 401 gets the expired-session
                    // text and, for example, a 500 becomes "No se pudo enviar (500).".
                    errorMsg = resp.optString("error").ifEmpty {
                        if (code == 401) "Tu sesión venció. Abre Wamy." else "No se pudo enviar ($code)."
                    }
                }
                c.disconnect()
            } catch (e: Exception) { c?.disconnect(); errorMsg = "Sin conexión. Revisa tu red." }

            // ok and errorMsg are final by the time this runs, because they are written before the
            // post on the same thread.
            principal.post {
                if (ok) {
                    WamyWidget.refrescar(this)           // la lista se actualiza ya
                    Toast.makeText(this, "Enviado", Toast.LENGTH_SHORT).show()
                    finish()
                } else {
                    enviar.isEnabled = true
                    estado.setTextColor(0xFFB91C1C.toInt())
                    // The closed-window case is detected only by text: the message contains "24",
                    // or contains "plantilla" or "ventana" ignoring case.
                    val ventanaCerrada = errorMsg.contains("24") || errorMsg.contains("plantilla", true)
                        || errorMsg.contains("ventana", true)
                    estado.text = if (ventanaCerrada)
                        "La ventana de 24 h se cerró: abre el chat para enviar una plantilla."
                    else errorMsg
                    // Once shown, the button stays visible for later retries.
                    if (ventanaCerrada) abrirChat.visibility = View.VISIBLE
                }
            }
        }.start()
    }

    /** Abre la app con `type=ia` para ir al chat del asistente IA. */
    private fun abrirIA() {
        // The app's own launch intent can be null. In that case the activity just closes without
        // opening anything.
        val launch = packageManager.getLaunchIntentForPackage(packageName)
        if (launch != null) {
            launch.putExtra("type", "ia")
            // NEW_TASK lets the app start as its own task, separate from this dialog.
            launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(launch)
        }
        finish()
    }

    /**
     * The app receives type "message" plus the contact's id, name and phone, so it can open that
     * conversation directly.
     */
    private fun abrir(contactId: String, nombre: String, telefono: String) {
        val launch = packageManager.getLaunchIntentForPackage(packageName)
        if (launch != null) {
            launch.putExtra("type", "message")
            launch.putExtra("contactId", contactId)
            launch.putExtra("contactName", nombre)
            launch.putExtra("phoneNumber", telefono)
            launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(launch)
        }
        finish()
    }

    /** Pregunta al Asistente IA DESDE EL WIDGET (sin abrir la app) vía `/api/ai-agents/chat`.
     *  Si hay una tarea guardada manda su taskId; la pregunta y la respuesta se guardan
     *  con guardarIA y se repintan los widgets. */
    private fun preguntar(datos: WidgetDatos) {
        // Uses the same flow as mandar: blank input gives a hint, the button is disabled, and the
        // request runs off the main thread.
        val texto = campo.text.toString().trim()
        if (texto.isEmpty()) { estado.text = "Escribe tu pregunta."; return }
        enviar.isEnabled = false
        estado.setTextColor(0xFF71717A.toInt()); estado.text = "Wamy está pensando…"

        Thread {
            var contestacion: String? = null
            var taskId = 0L
            var errorMsg = "No pude responder ahora."
            var c: HttpURLConnection? = null
            try {
                c = URL("${MessagePollingService.BASE_URL}/api/ai-agents/chat").openConnection() as HttpURLConnection
                c.requestMethod = "POST"; c.doOutput = true
                // The read timeout is 90 s, much longer than for sending, to allow for slow AI
                // answers.
                c.connectTimeout = 10000; c.readTimeout = 90000
                c.setRequestProperty("Content-Type", "application/json")
                c.setRequestProperty("Authorization", "Bearer ${datos.token}")
                // Only the current question is sent as a single user message. Earlier turns are
                // not included in the messages array.
                val body = JSONObject()
                    .put("messages", JSONArray().put(
                        JSONObject().put("role", "user").put("content", texto)))
                    .put("userInputText", texto)
                    .put("locale", "es")
                // Workspace opcional: solo si hay uno guardado.
                if (datos.waba > 0) body.put("workspaceId", datos.waba)
                // Continúa la tarea guardada, si la hay.
                if (datos.iaTarea > 0L) body.put("taskId", datos.iaTarea)
                c.outputStream.use { it.write(body.toString().toByteArray()) }
                val code = c.responseCode
                val raw = (if (code in 200..299) c.inputStream else c.errorStream)
                    ?.bufferedReader()?.readText().orEmpty()
                val resp = try { JSONObject(raw) } catch (_: Exception) { JSONObject() }
                // An empty "answer" counts as a failure even with a 2xx code. A 200 with no answer
                // and no error gives "No pude responder (200).".
                if (code in 200..299 && resp.optBoolean("success", true)
                    && resp.optString("answer").isNotEmpty()) {
                    contestacion = resp.optString("answer")
                    // A missing taskId gives 0.
                    taskId = resp.optLong("taskId", 0L)
                } else {
                    errorMsg = resp.optString("error").ifEmpty {
                        if (code == 401) "Tu sesión venció. Abre Wamy." else "No pude responder ($code)."
                    }
                }
                c.disconnect()
            } catch (e: Exception) { c?.disconnect(); errorMsg = "Sin conexión. Revisa tu red." }

            principal.post {
                // The button is re-enabled on both success and failure, so the user can ask again.
                enviar.isEnabled = true
                val r = contestacion
                if (r != null) {
                    // Quita marcas comunes de markdown.
                    val limpia = r.replace(Regex("[*_`#]"), "").trim()
                    respuesta.setTextColor(0xFF18181B.toInt())
                    respuesta.text = limpia
                    estado.text = ""
                    campo.setText("")
                    // The question, the cleaned answer and the returned taskId are passed to
                    // guardarIA, then pintarTodos is called on the widget class.
                    datos.guardarIA(texto, limpia, taskId)
                    WamyWidget.pintarTodos(this)
                } else {
                    estado.setTextColor(0xFFB91C1C.toInt())
                    estado.text = errorMsg
                }
            }
        }.start()
    }

    /**
     * Converts dp to pixels for the current density and truncates the result. At density 2.0,
     * dp(20) returns 40.
     */
    private fun dp(v: Int) = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP, v.toFloat(), resources.displayMetrics).toInt()
}
