/*
 * Checks what Android builds from the manifest: React Native's core package comes first, then the
 * app's own modules and its single view manager in registration order, with MainActivity as the
 * launcher.
 */
package com.belvatix.whatsappcrm

import com.facebook.react.shell.MainReactPackage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ArranqueTest : PruebaApp() {
    @Test
    fun androidCreaLaAppConSusPaquetesYLaActividadDeInicio() {
        assertTrue(app.packages.first() is MainReactPackage)
        val propios = app.packages.drop(1)
        assertEquals(
            listOf("AudioRecorder", "PollingService", "Push", "Almacen", "AsistenteVoz", "Soundlix", "Tema", "WamyWidget"),
            propios.flatMap { it.createNativeModules(js) }.map { it.name })
        assertEquals(listOf("AvatarAsistente"), propios.flatMap { it.createViewManagers(js) }.map { it.name })
        // The launch intent comes from the manifest's launcher entry.
        val inicio = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(MainActivity::class.java.name, inicio.component!!.className)
    }
}
