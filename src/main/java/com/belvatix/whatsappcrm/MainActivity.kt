package com.belvatix.whatsappcrm

import com.facebook.react.ReactActivity

/**
 * La actividad de arranque: muestra la app de React Native "Wamy".
 */
class MainActivity : ReactActivity() {
    override fun getMainComponentName(): String = "Wamy"
}
