// Stand-in for Firebase's FirebaseApp (Google Play services and Google's servers cannot be had here).
// As Firebase's own start does, the default app starts when the app's resources carry "google_app_id".
package com.google.firebase

import android.content.Context

class FirebaseApp private constructor(val applicationContext: Context) {
    companion object {
        @Volatile private var porDefecto: FirebaseApp? = null

        @JvmStatic
        fun getApps(context: Context): List<FirebaseApp> = synchronized(this) {
            if (porDefecto == null) {
                val app = context.applicationContext
                val id = app.resources.getIdentifier("google_app_id", "string", app.packageName)
                if (id != 0 && app.getString(id).isNotEmpty()) porDefecto = FirebaseApp(app)
            }
            listOfNotNull(porDefecto)
        }

        @JvmStatic
        fun getInstance(): FirebaseApp =
            porDefecto ?: throw IllegalStateException("Default FirebaseApp is not initialized in this process")
    }
}
