/*
 * Checks a round trip through the "Almacen" module. Saving a text under a key resolves true and
 * reading returns it. Deleting resolves true, and reading the deleted key then resolves null.
 */
package com.belvatix.whatsappcrm

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class AlmacenTest : PruebaApp() {
    @Test
    fun guardaLeeYBorraTextosPorClave() {
        val almacen = modulo<AlmacenModule>("Almacen")
        assertEquals(true, Promesa().also { almacen.guardar("tema", "oscuro", it.promise) }.valor())
        assertEquals("oscuro", Promesa().also { almacen.leer("tema", it.promise) }.valor())
        assertEquals(true, Promesa().also { almacen.borrar("tema", it.promise) }.valor())
        assertNull(Promesa().also { almacen.leer("tema", it.promise) }.valor())
    }
}
