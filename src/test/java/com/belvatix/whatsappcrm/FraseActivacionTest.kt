/*
 * Checks FraseActivacion: normalizar cleans a phrase, and resolver maps each word to spoken
 * variants or reports the word it cannot place. Variant lists are compared in order, so reordering
 * alternatives breaks these tests.
 */
package com.belvatix.whatsappcrm

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class FraseActivacionTest : PruebaApp() {
    private fun resolver(frase: String) = FraseActivacion.resolver(app, frase)

    @Test
    fun normalizaYTraduceCadaPalabraAlVocabulario() {
        // Lowercases, drops punctuation and the digit, collapses the spaces and trims.
        assertEquals("hola wamy", FraseActivacion.normalizar("  ¡Hola,   WAMY!! 2 "))
        // A known form, spellings that sound alike, and a word split in two.
        assertEquals(listOf("hola gua mi", "hola wa mi", "hola ua mi", "hola gua my", "hola wa my"), resolver("hola wamy").variantes)
        assertEquals(listOf("vamos casa"), resolver("bamos kasa").variantes)
        assertEquals(listOf("hola amigo", "ola amigo"), resolver("holaamigo").variantes)
    }

    @Test
    fun unaPalabraDesconocidaOUnaFraseVaciaNoSirven() {
        val r = resolver("hola zzxq")
        assertFalse(r.ok)
        assertEquals("zzxq", r.desconocida)
        val vacia = resolver(" ¡! ")
        assertFalse(vacia.ok)
        // A phrase that normalises to nothing fails, and desconocida is empty.
        assertEquals("", vacia.desconocida)
        assertTrue(resolver("hola").ok)
        // Resolving stores nothing, so the saved phrase is still POR_DEFECTO.
        assertEquals(FraseActivacion.POR_DEFECTO, FraseActivacion.guardada(app))
    }
}
