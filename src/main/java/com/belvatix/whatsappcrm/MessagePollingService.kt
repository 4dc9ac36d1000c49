package com.belvatix.whatsappcrm

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.provider.Settings
import android.util.Log
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.LinkedHashSet
import java.util.Locale
import java.util.TimeZone

/**
 * Foreground service that polls the backend every 10 s and posts a local alert for each new
 * incoming message. It stays quiet while the app is visible, while FCM is already delivering chat
 * alerts on this device, or when message alerts are turned off.
 */
class MessagePollingService : Service() {

    companion object {
        // The system property "wamy.backend" points the app at another backend (runs and tests).
        val BASE_URL: String get() = System.getProperty("wamy.backend", "https://backend.example")
        var currentUserId: String? = null
        var currentToken: String? = null

        // true mientras la app está en primer plano. Lo gestiona PollingServiceModule
        // vía ciclo de vida de React Native.
        @Volatile var appVisible = false

        // Extra que el servicio pone en sus propios avisos para distinguirlos
        // de los que llegan por FCM.
        const val MARCA = "wamyDelServicio"

        /**
         * Also kept in the companion because onStartCommand falls back to these when the intent is
         * null, as on a START_STICKY restart. They exist only in this process, so after process
         * death both are null and pollMessages returns early.
         */
        fun start(context: Context, userId: String, token: String) {
            currentUserId = userId
            currentToken = token
            val intent = Intent(context, MessagePollingService::class.java)
            intent.putExtra("userId", userId)
            intent.putExtra("token", token)
            // From Android O on, a service started this way must call startForeground soon after
            // starting or the system stops it. onStartCommand does this.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent)
            } else {
                context.startService(intent)
            }
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, MessagePollingService::class.java))
        }
    }

    private val handler = Handler(Looper.getMainLooper())
    private var sondeo: Thread? = null
    private var isRunning = false
    private var userId: String? = null
    private var token: String? = null
    private var lastCheck = System.currentTimeMillis()

    // Cursor de consulta del sondeo = hora del servidor menos 30 s de margen.
    // Queda en null hasta conocer la hora del servidor.
    private var desdeServidor: String? = null

    // Ids que ya se avisó, para que un mensaje no salte dos veces.
    private val notificados = LinkedHashSet<String>()

    // Resta 30 s a una hora ISO UTC ("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").
    // Devuelve null si no se puede leer.
    private fun restar30s(iso: String): String? {
        // Example: "...T12:00:10.000Z" becomes "...T11:59:40.000Z". Any other shape, such as
        // missing milliseconds, makes parse throw and yields null.
        return try {
            val f = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
            f.timeZone = TimeZone.getTimeZone("UTC")
            val ms = f.parse(iso)!!.time - 30_000
            f.format(Date(ms))
        } catch (_: Exception) { null }
    }

    override fun onCreate() {
        super.onCreate()
        createNotificationChannel()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        userId = intent?.getStringExtra("userId") ?: currentUserId
        token = intent?.getStringExtra("token") ?: currentToken
        lastCheck = System.currentTimeMillis()
        // Cleared on every start, so the first poll after a (re)start uses the local clock until
        // the server reports its time.
        desdeServidor = null  // aún no sabemos la hora real del servidor

        // If startForeground fails, it is only logged and polling is still scheduled.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val notification = Notification.Builder(this, "polling_service")
                    .setContentTitle("Wamy")
                    .setContentText("Escuchando mensajes...")
                    .setSmallIcon(android.R.drawable.ic_dialog_info)
                    .build()

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    // On Android 14 and later, the type passed here must also be declared for this
                    // service in the manifest, or the call throws.
                    startForeground(1001, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
                } else {
                    startForeground(1001, notification)
                }
            }
        } catch (e: Exception) {
            Log.e("PollingService", "Cannot start foreground: ${e.message}")
        }

        // Repeated start calls only replace userId and token. The polling loop is scheduled once
        // per service instance.
        if (!isRunning) {
            isRunning = true
            schedulePolling()
        }

        // The system recreates the service after it is killed and calls this again with a null
        // intent.
        return START_STICKY
    }

    private fun schedulePolling() {
        // Sondear cada 10 s, empezando a los 5 s.
        val intervaloMs = 10_000L
        handler.postDelayed(object : Runnable {
            override fun run() {
                // After onDestroy clears isRunning, a run that was already queued neither polls
                // nor reschedules.
                if (!isRunning) return
                // A poll still running (slow network) skips this turn instead of running beside it.
                if (sondeo?.isAlive != true) sondeo = Thread { pollMessages() }.apply { start() }
                handler.postDelayed(this, intervaloMs)
            }
        }, 5_000)
    }

    // ¿El usuario tiene activados los avisos de mensajes nuevos? Sale de los
    // ajustes guardados en el almacén local. Si nunca se guardaron, se asume
    // encendido.
    private fun mensajesActivados(): Boolean {
        // A missing prefs entry, a missing "newMessages" key or unreadable JSON all count as
        // enabled.
        return try {
            val sp = getSharedPreferences("wamy_almacen", Context.MODE_PRIVATE)
            val guardado = sp.getString("wamy_notification_prefs", null)
            if (guardado != null) JSONObject(guardado).optBoolean("newMessages", true) else true
        } catch (_: Exception) { true }
    }

    // ¿Este teléfono ya recibe avisos por FCM? Se exige un rastro reciente
    // (24 h): si en ese tiempo no se vio ningún aviso de chat que no sea del
    // servicio, el servicio vuelve a avisar.
    private fun pushAvisaAqui(): Boolean {
        // activeNotifications lists only this app's notifications. Chat alerts from FCM are
        // recognised by the "chat-" tag and the absence of MARCA.
        val sp = getSharedPreferences("wamy_avisos", Context.MODE_PRIVATE)
        try {
            // ¿Hay ahora en el cajón un aviso de chat (tag "chat-<contactId>")
            // que no puso este servicio? Si hay, se renueva el rastro.
            val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            for (sn in nm.activeNotifications) {
                val tag = sn.tag
                if (tag != null && tag.startsWith("chat-")
                    && !sn.notification.extras.getBoolean(MARCA, false)) {
                    sp.edit().putLong("pushVistoEn", System.currentTimeMillis()).apply()
                    break
                }
            }
        } catch (_: Exception) { /* sin acceso al cajón: se mira por el tiempo */ }
        // 24 * 60 * 60 * 1000 = 86,400,000 ms. With no stamp the default 0 makes the gap huge, so
        // the result is false.
        return System.currentTimeMillis() - sp.getLong("pushVistoEn", 0L) < 24 * 60 * 60 * 1000L
    }

    private fun pollMessages() {
        var conn: HttpURLConnection? = null
        try {
            // Runs before the credential checks, so the drawer scan refreshes the stamp even on
            // polls that return early.
            val conPush = pushAvisaAqui()
            val userId = this.userId ?: return
            val token = this.token ?: return

            // Mientras no se conoce la hora del servidor, se parte de la última
            // consulta local menos 30 s.
            val desde = desdeServidor ?: run {
                val f = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
                f.timeZone = TimeZone.getTimeZone("UTC")
                f.format(Date(lastCheck - 30_000))
            }
            // The ISO cursor contains ':' characters, which go out as %3A.
            val sinceEnc = URLEncoder.encode(desde, "UTF-8")
            val url = URL("$BASE_URL/api/messages/recent?userId=$userId&since=$sinceEnc")
            conn = url.openConnection() as HttpURLConnection
            conn.setRequestProperty("Authorization", "Bearer $token")
            conn.connectTimeout = 8000
            conn.readTimeout = 8000

            // On a non-200 reply the body is skipped and the cursor is kept, but lastCheck below
            // is still advanced. Only an exception leaves lastCheck untouched.
            if (conn.responseCode == 200) {
                val body = conn.inputStream.bufferedReader().readText()
                val json = JSONObject(body)

                // Guarda la hora del servidor para la siguiente vuelta.
                json.optString("serverTime").takeIf { it.isNotEmpty() }
                    ?.let { desdeServidor = restar30s(it) }

                if (json.getBoolean("success")) {
                    val messages = json.getJSONArray("messages")

                    // Hubo actividad nueva (también mensajes propios) → pedir a
                    // los widgets que recarguen la lista.
                    if (messages.length() > 0) {
                        // Runs before any filtering, so widgets refresh for outgoing messages and
                        // while the app is visible too.
                        WamyWidget.refrescar(this)
                    }

                    for (i in 0 until messages.length()) {
                        val msg = messages.getJSONObject(i)
                        val msgId = msg.optString("id")
                        val sender = msg.getString("sender")

                        // Solo avisar mensajes nuevos del contacto, y solo si la
                        // app no está a la vista.
                        if (sender != "other" || appVisible) continue

                        // Dedupe: add() devuelve true solo si es nuevo.
                        if (!notificados.add(msgId)) continue

                        // Recortar la marca sin crecer sin fin.
                        if (notificados.size > 200) {
                            // LinkedHashSet keeps insertion order, so first() is the oldest id.
                            notificados.remove(notificados.first())
                        }

                        // FCM ya avisa en este teléfono: no duplicar.
                        if (conPush) continue

                        // Avisos de mensajes nuevos desactivados en Ajustes.
                        if (!mensajesActivados()) continue

                        val contactName = msg.optString("contact_name", "Nuevo mensaje")
                        val text = msg.optString("text", "Tienes un nuevo mensaje")
                        val contactId = msg.optString("contact_id")
                        val contactPhone = msg.optString("contact_phone")

                        showNotification(msgId, contactName, text, contactId, contactPhone)
                    }
                }
            }

            conn.disconnect()
            lastCheck = System.currentTimeMillis()
        } catch (e: Exception) {
            conn?.disconnect()
            Log.e("PollingService", "Error polling: ${e.message}")
        }
    }

    private fun showNotification(
        msgId: String, contactName: String, text: String,
        contactId: String, contactPhone: String
    ) {
        // Can be null. The alert is then posted without a tap action.
        val launchIntent = packageManager.getLaunchIntentForPackage(packageName)
        var pendingIntent: PendingIntent? = null
        if (launchIntent != null) {
            // Misma forma del tap que PushModule.apertura() lee del arranque:
            // se aterriza directo en el chat, no en el inicio.
            if (contactId.isNotEmpty()) {
                launchIntent.putExtra("type", "message")
                launchIntent.putExtra("contactId", contactId)
                launchIntent.putExtra("contactName", contactName)
                launchIntent.putExtra("phoneNumber", contactPhone)
            }
            // PendingIntents that differ only in extras are the same PendingIntent. The
            // per-message request code gives each alert its own extras, and two ids with equal
            // hashCode share one, the later extras winning. FLAG_IMMUTABLE states mutability,
            // which Android 12 and later require.
            pendingIntent = PendingIntent.getActivity(
                this, msgId.hashCode(), launchIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
        }

        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        val notification = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Se marca con MARCA=true para poder distinguirla en el cajón y
            // saber que NO vino por FCM (ver pushAvisaAqui).
            Notification.Builder(this, "messages")
                .setContentTitle(contactName)
                .setContentText(text)
                .setSmallIcon(android.R.drawable.ic_dialog_email)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .addExtras(Bundle().apply { putBoolean(MARCA, true) })
                .build()
        } else {
            // Before O there is no channel; the alert carries MARCA all the same.
            @Suppress("DEPRECATION")
            Notification.Builder(this)
                .setContentTitle(contactName)
                .setContentText(text)
                .setSmallIcon(android.R.drawable.ic_dialog_email)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .addExtras(Bundle().apply { putBoolean(MARCA, true) })
                .build()
        }

        // Un aviso por chat (tag "chat-<contactId>", notifyId 0): un aviso nuevo
        // del mismo chat reemplaza al anterior en vez de duplicarlo.
        if (contactId.isNotEmpty()) {
            nm.notify("chat-$contactId", 0, notification)
        } else {
            // Tag "msg" never starts with "chat-", so these alerts are ignored by pushAvisaAqui.
            nm.notify("msg", msgId.hashCode(), notification)
        }
    }

    private fun createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

            // Canal del servicio (importancia baja)
            val servicioCanal = NotificationChannel(
                "polling_service", "Servicio de mensajes",
                NotificationManager.IMPORTANCE_LOW
            )
            // Creating a channel that already exists keeps the user's importance and sound.
            // Changes to those settings here reach only new installs.
            nm.createNotificationChannel(servicioCanal)

            // Canal de los avisos, con importancia alta, vibración y sonido.
            val chatCanal = NotificationChannel(
                "messages", "Mensajes",
                NotificationManager.IMPORTANCE_HIGH
            )
            chatCanal.enableVibration(true)
            chatCanal.setSound(Settings.System.DEFAULT_NOTIFICATION_URI, null)
            nm.createNotificationChannel(chatCanal)
        }
    }

    override fun onDestroy() {
        isRunning = false
        // Poll threads already started still run to completion.
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null
}
