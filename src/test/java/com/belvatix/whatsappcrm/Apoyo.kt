package com.belvatix.whatsappcrm

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.os.Looper
import android.view.View
import android.widget.TextView
import backend.ServidorWamy
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.JavaScriptModule
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.PromiseImpl
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.shell.MainReactPackage
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.lang.reflect.Proxy
import java.util.concurrent.CopyOnWriteArrayList

/** The JavaScript host's part: a React context whose emitted events are kept. */
class ContextoJs(app: MainApplication) : BridgeReactContext(app) {
    val eventos = CopyOnWriteArrayList<Pair<String, Any?>>()
    override fun hasActiveReactInstance() = true

    @Suppress("UNCHECKED_CAST")
    override fun <T : JavaScriptModule> getJSModule(c: Class<T>): T =
        Proxy.newProxyInstance(c.classLoader, arrayOf(c)) { _, m, a ->
            if (m.name == "emit") eventos.add(a[0] as String to a.getOrNull(1)); null
        } as T
}

/** A promise as the bridge hands it to a module; `valor()` waits for it to settle. */
class Promesa {
    @Volatile var hecha = false
    @Volatile var resultado: Any? = null
    @Volatile var codigoError: String? = null
    val promise = PromiseImpl(
        { a -> resultado = a.getOrNull(0); hecha = true },
        { a -> codigoError = (a[0] as ReadableMap).getString("code"); hecha = true },
    )

    fun valor(): Any? { esperar { hecha }; return resultado }
    fun mapa() = valor() as ReadableMap
}

/** Runs the main looper until the condition holds (background threads post their results there). */
fun esperar(segundos: Int = 10, condicion: () -> Boolean) {
    val hasta = System.currentTimeMillis() + segundos * 1000L
    while (System.currentTimeMillis() < hasta) {
        if (condicion()) return
        shadowOf(Looper.getMainLooper()).idle()
        if (condicion()) return
        Thread.sleep(10)
    }
    fail("condition not reached in $segundos s")
}

@RunWith(RobolectricTestRunner::class)
abstract class PruebaApp {
    lateinit var app: MainApplication
    lateinit var js: ContextoJs

    @Before
    fun montar() {
        ServidorWamy.iniciar()
        ServidorWamy.reiniciar()
        app = RuntimeEnvironment.getApplication() as MainApplication
        js = ContextoJs(app)
    }

    /** The module that MainApplication's packages give under that JavaScript name. */
    @Suppress("UNCHECKED_CAST")
    fun <T : NativeModule> modulo(nombre: String): T =
        app.packages.filter { it !is MainReactPackage }.flatMap { it.createNativeModules(js) }
            .first { it.name == nombre } as T

    fun prefs(nombre: String) = app.getSharedPreferences(nombre, 0)

    /** A widget placed on the home screen; returns its id. */
    fun widget(id: Int = 1): Int {
        shadowOf(AppWidgetManager.getInstance(app)).bindAppWidgetId(id, ComponentName(app, WamyWidget::class.java))
        return id
    }

    /** The widget as the launcher shows it: its layout with the last RemoteViews applied. */
    fun vista(id: Int = 1): View = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id)

    fun <T : View> ver(viewId: Int, id: Int = 1): T = vista(id).findViewById<T>(viewId)!!

    fun texto(viewId: Int, id: Int = 1) = ver<TextView>(viewId, id).text.toString()

    /** A signed-in user on the backend and in the widget's session. */
    fun sesion(token: String = "tk", userId: String = "u1", rol: Int = 1) {
        ServidorWamy.usuario(token, userId)
        WidgetDatos(app).guardarSesion(token, userId, rol)
    }
}
