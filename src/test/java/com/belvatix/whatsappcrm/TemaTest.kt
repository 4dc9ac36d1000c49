package com.belvatix.whatsappcrm

import android.widget.TextView
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class TemaTest : PruebaApp() {
    @Test
    fun guardaTemaYModoRepintaLosWidgetsYVuelveAUnaPantallaUnaSolaVez() {
        val tema = modulo<TemaModule>("Tema")
        sesion()
        widget()
        assertEquals("1.0.0", tema.version())
        assertEquals("", tema.guardado())
        assertEquals(true, Promesa().also { tema.guardar("oceano", true, it.promise) }.valor())
        assertEquals("oceano", tema.guardado())
        assertEquals(false, Promesa().also { tema.guardar("oceano", true, it.promise) }.valor())
        assertEquals(true, Promesa().also { tema.guardarModo("oscuro", "Chats", it.promise) }.valor())
        assertEquals("oscuro", tema.modo())
        // The reload of the React host waits on the main thread (it cannot run on the JVM).
        assertFalse(shadowOf(Looper.getMainLooper()).isIdle)
        // The widgets are repainted in the dark ocean palette.
        val marca = ver<TextView>(R.id.widget_marca)
        assertEquals(android.graphics.Color.parseColor("#60A5FA"), marca.currentTextColor)
        // "Settings" from guardar was replaced by guardarModo's screen; it is handed out once.
        assertEquals("Chats", tema.volverA())
        assertEquals("", tema.volverA())
    }
}
