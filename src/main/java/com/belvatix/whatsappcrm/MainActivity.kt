package com.belvatix.whatsappcrm

import android.content.Intent
import com.facebook.react.ReactActivity

/**
 * La actividad de arranque: muestra la app de React Native "Wamy".
 */
class MainActivity : ReactActivity() {
    override fun getMainComponentName(): String = "Wamy"

    // singleTask: un toque con la app abierta llega aquí; PushModule.apertura lee el intent de la actividad.
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
    }
}
