package com.belvatix.whatsappcrm

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging

/**
 * Acceso nativo a Firebase Messaging: token FCM y datos del tap que abrió la app.
 */
class PushModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {

    /** Por qué falló la última vez, tal cual lo contó Firebase (vacío = no hubo
     *  fallo). */
    @Volatile
    private var ultimoMotivo: String = ""

    override fun getName(): String = "Push"

    /** ¿Firebase arrancó? Si no, `getInstance()` tiraría excepción; por eso se
     *  revisa antes. */
    private fun firebaseListo(): Boolean =
        try { FirebaseApp.getApps(reactApplicationContext).isNotEmpty() }
        catch (_: Throwable) { false }

    /** Resuelve el token FCM (o null si no se obtiene). Promise y no excepción,
     *  para que el lado JS decida qué mostrar. */
    @ReactMethod
    fun token(promise: Promise) {
        try {
            if (!firebaseListo()) {
                ultimoMotivo = "Firebase no arrancó"
                promise.resolve(null); return
            }
            // Completes asynchronously. A motivo() call made before it finishes returns the
            // previous reason. Error text is cut to 200 characters.
            FirebaseMessaging.getInstance().token.addOnCompleteListener { t ->
                ultimoMotivo = if (t.isSuccessful) "" else
                    (t.exception?.message ?: "sin token").take(200)
                promise.resolve(if (t.isSuccessful) t.result else null)
            }
        } catch (e: Throwable) {
            // Throwable, no Exception: algunas fallas de arranque de Firebase
            // (NoClassDef, Error) no son Exception.
            ultimoMotivo = (e.message ?: e.javaClass.simpleName).take(200)
            promise.resolve(null)
        }
    }

    /** Devuelve por qué falló token() la última vez. */
    @ReactMethod
    fun motivo(promise: Promise) = promise.resolve(ultimoMotivo)

    /** Borra el token FCM; resuelve true si se pudo. */
    @ReactMethod
    fun borrarToken(promise: Promise) {
        try {
            // Resolves false without calling getInstance() when no FirebaseApp exists.
            if (!firebaseListo()) { promise.resolve(false); return }
            FirebaseMessaging.getInstance().deleteToken().addOnCompleteListener { t ->
                promise.resolve(t.isSuccessful)
            }
        } catch (e: Throwable) { promise.resolve(false) }
    }

    /**
     * El payload de la notificación que ABRIÓ la app, si la abrió un tap.
     *
     * Se lee de los extras del Intent de la actividad actual. Devuelve el payload
     * con las llaves (`type`, `contactId`, ...) o `null` si no hubo tap (o ya se
     * leyó: se borra al primer uso para que no se procese dos veces).
     */
    @ReactMethod
    fun apertura(promise: Promise) {
        try {
            // With no current activity the intent is null and the result is null.
            val act = reactApplicationContext.currentActivity
            val intent = act?.intent
            val extras = intent?.extras
            val llaves = listOf("type", "contactId", "wabaAccountId", "contactName",
                "phoneNumber", "link", "notificationType")
            // Only a string "type" extra marks a tap payload. Without it nothing is read or
            // removed.
            if (intent == null || extras == null || extras.getString("type") == null) {
                promise.resolve(null); return
            }
            val mapa = Arguments.createMap()
            for (k in llaves) {
                val v = extras.getString(k)
                if (v != null) mapa.putString(k, v)
                // Every listed key is removed, present or not, from this Intent object. A second
                // call, or a JS reload that rereads the same activity Intent, therefore resolves
                // null.
                intent.removeExtra(k) // un solo uso
            }
            promise.resolve(mapa)
        } catch (e: Throwable) { promise.resolve(null) }
    }
}
