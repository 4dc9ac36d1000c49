/*
 * Tests PushModule. token returns a non-empty FCM token that stays the same until borrarToken
 * replaces it. apertura hands over the extras of the intent that launched the current activity,
 * and only once.
 */
package com.belvatix.whatsappcrm

import android.app.Activity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

class PushTest : PruebaApp() {
    private val push by lazy { modulo<PushModule>("Push") }

    @Test
    fun daElTokenDeFcmYLoBorra() {
        val token = Promesa().also { push.token(it.promise) }.valor() as String
        assertTrue(token.isNotEmpty())
        // motivo is empty when the token was obtained.
        assertEquals("", Promesa().also { push.motivo(it.promise) }.valor())
        assertEquals(token, Promesa().also { push.token(it.promise) }.valor())
        assertEquals(true, Promesa().also { push.borrarToken(it.promise) }.valor())
        // After deletion, the next token differs from the old one.
        assertNotEquals(token, Promesa().also { push.token(it.promise) }.valor())
    }

    @Test
    fun aperturaEntregaElToqueQueAbrioLaAppUnaSolaVez() {
        // Touches the lazy module so it exists before the host resumes with the activity.
        val push = push
        val toque = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
            .putExtra("type", "message").putExtra("contactId", "c1").putExtra("contactName", "Ana")
        // The activity is only built, not created; it just carries the launch intent.
        val actividad: Activity = Robolectric.buildActivity(Activity::class.java, toque).get()
        js.onHostResume(actividad)
        val datos = Promesa().also { push.apertura(it.promise) }.mapa()
        assertEquals("message", datos.getString("type"))
        assertEquals("c1", datos.getString("contactId"))
        assertEquals("Ana", datos.getString("contactName"))
        // Extras the intent lacks, such as link, are left out of the map.
        assertTrue(!datos.hasKey("link"))
        // A second call resolves null, because the tap was already handed out.
        assertNull(Promesa().also { push.apertura(it.promise) }.valor())
    }
}
