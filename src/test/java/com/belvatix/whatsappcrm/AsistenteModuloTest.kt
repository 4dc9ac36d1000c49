/*
 * Drives the AsistenteVoz native module through promises without starting the service. It covers
 * toggles that default to true, the default avatar, the screen context written into the service's
 * companion and the calibration summary built from stored preferences. It also covers wake-phrase
 * validation, the avatar choice, the brand image downloaded from the test backend and the overlay
 * permission.
 */
package com.belvatix.whatsappcrm

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.provider.Settings
import backend.ServidorWamy
import com.facebook.react.bridge.Promise
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowSettings
import java.io.ByteArrayOutputStream

class AsistenteModuloTest : PruebaApp() {
    private val voz by lazy { modulo<AsistenteVozModule>("AsistenteVoz") }
    /**
     * Calls a method that takes a promise and waits for the value it resolves with.
     */
    private fun pedir(metodo: (Promise) -> Unit) = Promesa().also { metodo(it.promise) }.valor()

    @Test
    fun ajustesDelAsistenteContextoYEstadoDeLaVoz() {
        // Each pair reads a toggle and expects the default true, then saves false and expects
        // false on the next read.
        for ((leer, guardar) in listOf<Pair<(Promise) -> Unit, (Boolean, Promise) -> Unit>>(
            voz::controlar to voz::guardarControlar, voz::conversar to voz::guardarConversar,
            voz::cancelarEco to voz::guardarCancelarEco, voz::moverse to voz::guardarMoverse)) {
            assertEquals(true, pedir(leer))
            Promesa().also { guardar(false, it.promise) }.valor()
            assertEquals(false, pedir(leer))
        }
        // With nothing saved, the avatar is "robot".
        assertEquals("robot", pedir(voz::avatar))
        // A blank controls argument is expected to leave the empty JSON array text.
        voz.contexto("Chat", "c1", "  ")
        assertEquals("Chat", AsistenteVozService.pantallaActual)
        assertEquals("c1", AsistenteVozService.contactoActual)
        assertEquals("[]", AsistenteVozService.controlesActuales)
        // commit writes synchronously, so estadoVoz reads these values; the absent failure time
        // comes back as 0.
        prefs("wamy_asistente").edit().putFloat("vozNivel", 0.25f).putLong("vozCalibradaEn", 1234L).commit()
        val estado = Promesa().also { voz.estadoVoz(it.promise) }.mapa()
        assertEquals(0.25, estado.getDouble("nivel"), 0.0)
        assertEquals(1234.0, estado.getDouble("calibradaEn"), 0.0)
        assertEquals(0.0, estado.getDouble("falloEn"), 0.0)
        assertNull(pedir(voz::comandoPendiente))
    }

    @Test
    fun guardaLaFraseDeActivacionSoloSiSeEntiende() {
        // The saved phrase comes back lowercased and without punctuation, together with the
        // variant list that heard text will be matched against.
        val ok = Promesa().also { voz.guardarFrase("¡Hola, Wamy!", it.promise) }.mapa()
        assertTrue(ok.getBoolean("ok"))
        assertEquals("hola wamy", ok.getString("frase"))
        assertTrue(ok.getArray("variantes")!!.toArrayList().contains("hola gua mi"))
        // A phrase with a word that cannot be resolved is refused and that word is reported; the
        // earlier phrase stays saved.
        val mala = Promesa().also { voz.guardarFrase("oye zzxq", it.promise) }.mapa()
        assertFalse(mala.getBoolean("ok"))
        assertEquals("zzxq", mala.getString("palabra"))
        assertEquals("hola wamy", pedir(voz::frase))
    }

    /**
     * Native graphics mode makes PNG encoding and decoding real, so the saved file's size can be
     * measured.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun guardaElAvatarElegidoOElDeMarcaReducido() {
        assertEquals("gato", Promesa().also { voz.guardarAvatar("gato", it.promise) }.valor())
        // An unknown avatar name falls back to "robot", and that fallback is what gets stored.
        assertEquals("robot", Promesa().also { voz.guardarAvatar("dragon", it.promise) }.valor())
        assertEquals("robot", prefs("wamy_asistente").getString("avatar", null))

        sesion()
        val url = ServidorWamy.iniciar() + "/api/avatar/marca"
        // Bytes that do not decode as an image resolve false and keep the previous avatar.
        ServidorWamy.servirImagen("no soy una imagen".toByteArray())
        assertEquals(false, Promesa().also { voz.guardarAvatarMarca(url, "tk", it.promise) }.valor())
        assertEquals("robot", prefs("wamy_asistente").getString("avatar", null))

        // A 2048 × 1024 image is saved at 512 × 256, keeping its 2:1 shape, and the avatar becomes
        // "marca".
        val grande = Bitmap.createBitmap(2048, 1024, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFF5233EA.toInt()) }
        ServidorWamy.servirImagen(ByteArrayOutputStream().also { grande.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray())
        assertEquals(true, Promesa().also { voz.guardarAvatarMarca(url, "tk", it.promise) }.valor())
        val guardado = BitmapFactory.decodeFile(AvatarView.archivoMarca(app).path)
        assertEquals(512, guardado.width)
        assertEquals(256, guardado.height)
        assertEquals("marca", prefs("wamy_asistente").getString("avatar", null))
    }

    @Test
    fun permisoParaFlotarSobreOtrasApps() {
        // Robolectric starts without overlay permission; pedirFlotar opens the system overlay
        // settings for this app's package.
        assertEquals(false, pedir(voz::puedeFlotar))
        ShadowSettings.setCanDrawOverlays(true)
        assertEquals(true, pedir(voz::puedeFlotar))
        assertEquals(true, pedir(voz::pedirFlotar))
        val ajustes = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, ajustes.action)
        assertEquals("package:com.belvatix.whatsappcrm", ajustes.dataString)
    }
}
