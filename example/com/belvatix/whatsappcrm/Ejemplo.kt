// The start example: Android (here Robolectric) creates MainApplication from the manifest, and this class
// plays the part of React Native's JavaScript host, which cannot run on the JVM: it creates the React
// context and the modules and view managers of the packages that MainApplication registers, brings the
// host to resume and prints what the app's own packages give.
package com.belvatix.whatsappcrm

import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.shell.MainReactPackage
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class Ejemplo {
    @Test
    fun arrancar() {
        val app = RuntimeEnvironment.getApplication() as MainApplication
        val contexto = BridgeReactContext(app)
        // The core package of React Native aside.
        val propios = app.packages.filter { it !is MainReactPackage }
        val modulos = propios.flatMap { it.createNativeModules(contexto) }
        val vistas = propios.flatMap { it.createViewManagers(contexto) }
        contexto.onHostResume(null)
        println("Wamy: ${modulos.size} módulos: ${modulos.joinToString { it.name }}")
        println("Wamy: ${vistas.size} vista: ${vistas.joinToString { it.name }}")
    }
}
