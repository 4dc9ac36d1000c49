/*
 * Renders AvatarView into 100×100 bitmaps and inspects pixels to tell the identities and states
 * apart. It also checks that AvatarViewManager passes its props through, and that
 * WamyWidget.cuadrosAvatar yields three same-sized frames. Colours are compared exactly, alpha
 * included, so changing an entry in the view's palette means changing the expected values here.
 */
package com.belvatix.whatsappcrm

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.GraphicsMode
import java.io.FileOutputStream

/**
 * Native graphics mode makes Canvas drawing produce real pixels that getPixel can read.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AvatarTest : PruebaApp() {
    /**
     * Measures and lays the view out at exactly 100 px before drawing; coordinates such as (50,
     * 86) below assume that size.
     */
    private fun dibujar(avatar: String, estado: Int = AvatarView.ESPERANDO): Bitmap {
        val v = AvatarView(app)
        v.avatar = avatar
        v.estado = estado
        val exacto = View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY)
        v.measure(exacto, exacto)
        v.layout(0, 0, 100, 100)
        return Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888).also { v.draw(Canvas(it)) }
    }

    /**
     * Scans up to 10 000 pixels and stops at the first exact match, alpha included.
     */
    private fun Bitmap.tiene(color: Int) = (0 until width).any { x -> (0 until height).any { y -> getPixel(x, y) == color } }

    @Test
    fun sieteIdentidadesYCuatroEstados() {
        val firmas = mapOf("robot" to 0xFF16123A, "gato" to 0xFFFBCFE8, "fantasma" to 0xFFF8FAFC,
            "buho" to 0xFFFDE68A, "alien" to 0xFF4ADE80, "clasico" to 0xFF5233EA)
        for ((id, color) in firmas) assertTrue(id, dibujar(id).tiene(color.toInt()))
        // clasico must not carry the robot's colour, so a silent fallback to the robot would be
        // caught.
        assertFalse(dibujar("clasico").tiene(0xFF16123A.toInt()))
        // An unknown id falls back to the robot; so does the brand avatar without its logo.
        assertEquals("robot", AvatarView(app).apply { avatar = "dragon" }.avatar)
        assertTrue(dibujar("marca").tiene(0xFF16123A.toInt()))
        val logo = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
        // Once a PNG exists at archivoMarca, the brand avatar draws it, which shows up as red
        // pixels.
        FileOutputStream(AvatarView.archivoMarca(app)).use { logo.compress(Bitmap.CompressFormat.PNG, 100, it) }
        assertTrue(dibujar("marca").tiene(Color.RED))

        // Below the body, inside the aura: empty while waiting, the state's colour otherwise.
        assertEquals(0, Color.alpha(dibujar("robot").getPixel(50, 86)))
        // The expected colours carry no alpha byte, because only the colour channels are compared.
        for ((estado, tono) in listOf(AvatarView.ESCUCHANDO to 0xE11D48, AvatarView.PENSANDO to 0xF59E0B, AvatarView.HABLANDO to 0x16A34A)) {
            val p = dibujar("robot", estado).getPixel(50, 86)
            assertTrue(Color.alpha(p) > 0)
            // Translucent, so each channel comes back within rounding of the state's colour.
            for (corte in intArrayOf(16, 8, 0)) assertEquals((tono shr corte and 255).toFloat(), (p shr corte and 255).toFloat(), 8f)
        }
    }

    @Test
    fun elComponenteNativoYLosCuadrosDelWidget() {
        val manager = AvatarViewManager()
        val v = AvatarView(app)
        manager.setAvatar(v, "gato")
        assertEquals("gato", v.avatar)
        manager.setAvatar(v, null)
        assertEquals("robot", v.avatar)
        // An estado of 9 comes out as HABLANDO.
        manager.setEstado(v, 9)
        assertEquals(AvatarView.HABLANDO, v.estado)

        val (tranquilo, serio, dormido) = WamyWidget.cuadrosAvatar(app, "robot", WidgetTema(app))
        // Cropped around the body (at most 48 px a side) and scaled ×5.
        assertTrue(tranquilo.width < 240 && tranquilo.width % 5 == 0)
        assertEquals(tranquilo.width, serio.width)
        assertEquals(tranquilo.width, dormido.width)
        // The first two frames must differ.
        assertFalse(tranquilo.sameAs(serio))
        // The centre pixel of a frame must not be transparent.
        assertNotEquals(0, Color.alpha(tranquilo.getPixel(tranquilo.width / 2, tranquilo.height / 2)))
    }
}
