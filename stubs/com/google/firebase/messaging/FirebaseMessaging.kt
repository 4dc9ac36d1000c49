// Stand-in for Firebase Cloud Messaging (Google Play services and Google's servers cannot be had here).
// The token is made on this install and kept in the app's preferences until it is deleted.
package com.google.firebase.messaging

import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import java.util.UUID

class FirebaseMessaging private constructor(private val app: FirebaseApp) {
    private val prefs = app.applicationContext.getSharedPreferences("firebase_messaging", Context.MODE_PRIVATE)

    val token: Task<String>
        get() = synchronized(this) {
            val guardado = prefs.getString("token", null)
            val token = guardado ?: (UUID.randomUUID().toString().replace("-", "") + ":" +
                app.applicationContext.packageName).also { prefs.edit().putString("token", it).apply() }
            Tasks.forResult(token)
        }

    fun deleteToken(): Task<Void> = synchronized(this) {
        prefs.edit().remove("token").apply()
        Tasks.forResult(null)
    }

    companion object {
        @JvmStatic
        fun getInstance(): FirebaseMessaging = FirebaseMessaging(FirebaseApp.getInstance())
    }
}
