/*
 * Draws an animated assistant avatar as a custom View: the avatar string picks one of seven
 * characters and estado drives how it moves and what colour it uses. Each onDraw sets a scale u
 * (pixels per 1/100 of the shorter side), the elapsed seconds t and a centre point, then draws the
 * state aura and floor shadow, the character, and the thinking dots. While the view is attached it
 * schedules the next frame, so the animation runs without stopping. The character routines share
 * the Paint, Path, RectF, canvas and origin fields through small helpers that take coordinates in
 * units around (cx, cy), so they can only run inside onDraw. The brand character reads a PNG from
 * app storage through a cache in the companion object and falls back to the robot when no file
 * exists.
 */
package com.belvatix.whatsappcrm

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.view.View
import java.io.File
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

/** Avatar que ANIMA según el estado del asistente. Siete identidades. */
class AvatarView(ctx: Context) : View(ctx) {

    /**
     * Every assignment repaints at once, so a new state shows even before the next frame of the
     * loop.
     */
    var estado = ESPERANDO; set(v) { field = v; invalidate() }
    /**
     * Ids not in IDS become POR_DEFECTO, so onDraw's dispatch only sees listed ids; "marca" still
     * renders the robot when no logo file exists.
     */
    var avatar = POR_DEFECTO
        set(value) { field = if (value in IDS) value else POR_DEFECTO; invalidate() }

    /**
     * Shared fill paint that relleno reconfigures before every shape; linea below is the matching
     * stroke paint, reconfigured by trazo.
     */
    private val p = Paint(Paint.ANTI_ALIAS_FLAG)
    private val linea = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND
    }
    private val camino = Path()
    private val caja = RectF()
    /**
     * Animation clock origin: t is seconds since construction, so every sine-based motion is a
     * function of time, not of frame count.
     */
    private val inicio = System.nanoTime()
    private var t = 0f
    /**
     * Pixels per unit and the current origin in pixels; onDraw recomputes all three each frame,
     * and some characters shift cy further.
     */
    private var u = 1f
    private var cx = 0f
    private var cy = 0f
    /**
     * Assigned at the top of onDraw; as a lateinit, reading it before the first draw throws, so
     * the drawing helpers are only valid during onDraw.
     */
    private lateinit var canvas: Canvas
    /**
     * Gates the postInvalidateOnAnimation loop: attaching restarts it with invalidate, detaching
     * lets the pending frame end it.
     */
    private var visible = false

    override fun onAttachedToWindow() { super.onAttachedToWindow(); visible = true; invalidate() }
    override fun onDetachedFromWindow() { visible = false; super.onDetachedFromWindow() }

    /**
     * Any estado value other than the three listed states gets the blue colour.
     */
    private fun colorEstado() = when (estado) {
        ESCUCHANDO -> 0xFFE11D48.toInt()    // rojo
        PENSANDO -> 0xFFF59E0B.toInt()      // ámbar
        HABLANDO -> 0xFF16A34A.toInt()      // verde
        else -> 0xFF5233EA.toInt()          // azul amigable
    }

    // --- utilidades: todo en coordenadas propias (±unidades), escaladas a u ---
    private fun seno(vel: Float, fase: Float = 0f) = sin(t * vel + fase)
    /**
     * Blink once every 4.2 s: within the first 0.14 s of each cycle it ramps 0→1→0, e.g. f=0.035
     * gives 0.5 and f=0.07 gives 1.
     */
    private fun parpadeo(): Float { val f = t % 4.2f; return if (f < 0.14f) 1f - abs(f - 0.07f) / 0.07f else 0f }
    /**
     * Mixes two sines at different speeds so the mouth looks irregular; the result stays within
     * 0..1 (0.6+0.4) and is 0 outside HABLANDO.
     */
    private fun habla() = if (estado == HABLANDO) abs(seno(11f)) * 0.6f + abs(seno(17f, 1.3f)) * 0.4f else 0f

    /**
     * Paint.setColor also takes the alpha byte, so translucent colours such as the shadow's
     * 0x33000000 need no separate alpha call.
     */
    private fun relleno(color: Int) { p.style = Paint.Style.FILL; p.color = color }
    private fun trazo(color: Int, grosor: Float) { linea.color = color; linea.strokeWidth = grosor * u }
    /**
     * Unit coordinates map to pixels as cx + x·u; with u=2, a point at x=-9 sits 18 px left of
     * centre.
     */
    private fun circulo(x: Float, y: Float, r: Float, color: Int) {
        relleno(color); canvas.drawCircle(cx + x * u, cy + y * u, r * u, p)
    }
    private fun ovalo(x: Float, y: Float, rx: Float, ry: Float, color: Int) {
        relleno(color); caja.set(cx + (x - rx) * u, cy + (y - ry) * u, cx + (x + rx) * u, cy + (y + ry) * u)
        canvas.drawOval(caja, p)
    }
    private fun redondo(x1: Float, y1: Float, x2: Float, y2: Float, r: Float, color: Int) {
        relleno(color); caja.set(cx + x1 * u, cy + y1 * u, cx + x2 * u, cy + y2 * u)
        canvas.drawRoundRect(caja, r * u, r * u, p)
    }
    private fun raya(x1: Float, y1: Float, x2: Float, y2: Float) {
        canvas.drawLine(cx + x1 * u, cy + y1 * u, cx + x2 * u, cy + y2 * u, linea)
    }
    /**
     * Reuses the shared camino, so callers must not hold a path across calls.
     */
    private fun triangulo(x1: Float, y1: Float, x2: Float, y2: Float, x3: Float, y3: Float, color: Int) {
        relleno(color); camino.reset()
        camino.moveTo(cx + x1 * u, cy + y1 * u); camino.lineTo(cx + x2 * u, cy + y2 * u)
        camino.lineTo(cx + x3 * u, cy + y3 * u); camino.close()
        canvas.drawPath(camino, p)
    }

    /** Ojos vivos: parpadean, se agrandan al escuchar, MIRAN arriba y a los lados al pensar. */
    private fun ojos(sep: Float, y: Float, r: Float, blanco: Int, pupila: Int) {
        val cierre = parpadeo()
        // Listening enlarges the sclera by 18%, which also moves the closed-eye check nowhere:
        // blinking still overrides it.
        val grande = if (estado == ESCUCHANDO) 1.18f else 1f
        // pensando: mirada barriendo de lado a lado; normal: contacto con microvaivén
        val mirX = if (estado == PENSANDO) seno(1.6f) * 0.25f else seno(0.7f) * 0.12f
        val mirY = if (estado == PENSANDO) -0.35f else 0.05f
        for (lado in intArrayOf(-1, 1)) {
            val x = lado * sep
            // Past 0.6 the eye is drawn as a flat stroke 1.6·r long instead of a squashed oval,
            // which is roughly the middle 0.056 s of each blink.
            if (cierre > 0.6f) {                       // cerrados = línea
                trazo(pupila, 2.2f); raya(x - r * 0.8f, y, x + r * 0.8f, y)
            } else {
                val rr = r * grande
                // Vertical radius shrinks with the blink, e.g. cierre=0.5 leaves 0.6·rr.
                ovalo(x, y, rr, rr * (1f - 0.8f * cierre), blanco)            // esclerótica
                // Pupil offset is a fraction of r, so while thinking it sits 0.35·r above the
                // centre and sweeps ±0.25·r sideways.
                circulo(x + mirX * r, y + mirY * r, r * 0.52f, pupila)        // pupila
                circulo(x + mirX * r - r * 0.18f, y + mirY * r - r * 0.2f, r * 0.16f, 0xFFFFFFFF.toInt()) // brillo
            }
        }
    }

    /** Boca por estado. interior = color del interior de la boca abierta. */
    private fun boca(y: Float, ancho: Float, color: Int, interior: Int = 0xFF7F1D1D.toInt()) {
        // The idle smile draws the 25°–155° arc of an oval, i.e. its lower part, because angles
        // grow clockwise on the screen.
        when (estado) {
            HABLANDO -> {                              // O abierta que se mueve
                // Example with ancho=8 and habla()=1: half-width 5.6 and half-height 1.2+4.4=5.6,
                // a round O; at habla()=0 it closes to 4.4×1.2.
                ovalo(0f, y, ancho * (0.55f + 0.15f * habla()), 1.2f + ancho * 0.55f * habla(), interior)
            }
            PENSANDO -> { trazo(color, 2.4f); raya(-ancho * 0.5f, y, ancho * 0.5f, y) }   // mudita
            ESCUCHANDO -> ovalo(0f, y, ancho * 0.28f, ancho * 0.3f, interior)             // "oh" atenta
            else -> { trazo(color, 2.4f); caja.set(cx - ancho * u, cy + (y - ancho * 0.9f) * u, cx + ancho * u, cy + (y + ancho * 0.5f) * u); canvas.drawArc(caja, 25f, 130f, false, linea) } // sonrisa
        }
    }

    /** Aura que respira con el color del estado. */
    private fun aura() {
        // Only active states glow; pulso runs 0..1, so the radius grows 40→47 units while alpha
        // drops 115→55, the ring fading as it swells.
        if (estado == ESPERANDO) return
        val pulso = (sin(t * 5f) + 1f) / 2f
        relleno(colorEstado()); p.alpha = (55 + 60 * (1f - pulso)).toInt()
        canvas.drawCircle(cx, cy, (40f + pulso * 7f) * u, p)
        p.alpha = 255
    }

    /** Puntitos animados: el avatar PIENSA. */
    private fun puntosPensando() {
        if (estado != PENSANDO) return
        for (i in 0..2) {
            // Dots at x=-9, 0, 9 rise up to 3 units each; the 0.7 phase lag per dot makes a wave,
            // and max keeps them from dipping below rest.
            circulo(-9f + i * 9f, -44f - max(0f, sin(t * 6f - i * 0.7f)) * 3f, 2.6f, 0xFFF59E0B.toInt())
        }
    }

    /** Sombra sobre la mesa: parece físico. */
    private fun sombra() {
        // Anchored to the view's bottom edge rather than cy, so it stays still while the body
        // floats.
        relleno(0x33000000); caja.set(cx - 24f * u, height - 9f * u, cx + 24f * u, height - 3f * u)
        canvas.drawOval(caja, p)
    }

    override fun onDraw(c: Canvas) {
        canvas = c
        // For a 300×200 view u=2, so the 100-unit world fits the shorter side.
        u = minOf(width, height) / 100f                 // ~100 unidades de mundo
        t = (System.nanoTime() - inicio) / 1_000_000_000f
        cx = width / 2f
        val flota = when (estado) {
            HABLANDO -> 1.4f * seno(8f)                 // vibra al hablar
            ESCUCHANDO -> 1.2f * seno(6f)
            else -> 2.2f * seno(2.2f)
        }
        cy = height / 2f
        // Aura and shadow are drawn with the unshifted centre; only afterwards is cy moved by the
        // float offset for the character.
        aura(); sombra()
        cy = height / 2f + flota * u
        when (avatar) {
            "gato" -> gato(); "fantasma" -> fantasma(); "buho" -> buho()
            "alien" -> alien(); "clasico" -> clasico(); "marca" -> marca(); else -> robot()
        }
        // Uses cy as left by the character, so the extra bob of fantasma and marca also moves the
        // dots.
        puntosPensando()
        // Self-scheduling frame loop; it stops once onDetachedFromWindow clears visible.
        if (visible) postInvalidateOnAnimation()
    }

    // ── robot: cabeza metálica, antena con bombilla, pantalla de OJOS, boca-equalizer
    private fun robot() {
        // Idle accent is cyan; other states use the state colour for bulb, eyes and mouth.
        val acento = if (estado == ESPERANDO) 0xFF22D3EE.toInt() else colorEstado()
        val inc = 3f * seno(3f)
        trazo(0xFF3B25B0.toInt(), 3f)                                         // antena
        raya(0f, -30f, inc, -41f)
        circulo(inc, -43f, 4.2f + (if (estado == ESCUCHANDO) 1f + seno(9f) else 0f), acento) // bombilla
        redondo(-38f, -8f, -30f, 10f, 3f, 0xFF3B25B0.toInt()); redondo(30f, -8f, 38f, 10f, 3f, 0xFF3B25B0.toInt()) // orejitas
        redondo(-31f, -30f, 31f, 30f, 14f, 0xFF5233EA.toInt())                // cabeza
        redondo(-24f, -20f, 24f, 20f, 10f, 0xFF16123A.toInt())                // pantalla
        ojos(11f, -5f, 6.5f, acento, 0xFF0B0A1F.toInt())
        if (estado == HABLANDO) {                       // boca-ecualizador
            for (i in -2..2) {
                // Five bars at x=-10..10, each with its own speed 10+i and phase, heights 2..9
                // units centred on y=11.
                val altura = 2f + abs(seno(10f + i, i * 1.1f)) * 7f
                redondo(i * 5f - 1.6f, 11f - altura / 2f, i * 5f + 1.6f, 11f + altura / 2f, 1.6f, acento)
            }
        } else boca(10f, 8f, acento, acento)
    }

    // ── gato: orejas triangulares moviditas, naranja con bigotes
    private fun gato() {
        // Listening triples the ear sway, from ±1 to ±3 units.
        val mov = seno(4f) * (if (estado == ESCUCHANDO) 3f else 1f)
        triangulo(-30f, -12f, -27f - mov, -40f, -8f, -27f, 0xFFF59E0B.toInt())  // orejas
        triangulo(30f, -12f, 27f + mov, -40f, 8f, -27f, 0xFFF59E0B.toInt())
        triangulo(-25f, -18f, -24f - mov, -33f, -14f, -25f, 0xFFFBCFE8.toInt()) // interior rosa
        triangulo(25f, -18f, 24f + mov, -33f, 14f, -25f, 0xFFFBCFE8.toInt())
        ovalo(0f, 2f, 32f, 28f, 0xFFF59E0B.toInt())                            // cara
        ovalo(0f, 12f, 17f, 13f, 0xFFFEF3C7.toInt())                           // hocico
        ojos(13f, -4f, 6.5f, 0xFFECFCCB.toInt(), 0xFF1F2937.toInt())
        triangulo(-3f, 6f, 3f, 6f, 0f, 10f, 0xFFF472B6.toInt())                // nariz
        trazo(0xFFB45309.toInt(), 1.4f)
        val wiggle = 1.5f * seno(5f)
        for (lado in intArrayOf(-1, 1)) {
            // Upper and lower whiskers use wiggle with opposite signs, so they open and close like
            // scissors.
            raya(lado * 10f, 10f, lado * 27f, 7f + wiggle); raya(lado * 10f, 13f, lado * 27f, 15f - wiggle)
        }
        boca(15f, 6f, 0xFFB45309.toInt())
    }

    // ── marca: el logo REAL de la empresa, si se subió; si no, el robot
    private fun marca() {
        // A missing or undecodable logo leaves the robot in its place.
        val logo = logoMarca(context) ?: run { robot(); return }
        cy += 2f * seno(1.6f) * u
        val r = (34f + (if (estado == HABLANDO) habla() * 2f else 0f)) * u
        relleno(0xFFFFFFFF.toInt()); canvas.drawCircle(cx, cy, r, p)          // disco blanco
        trazo(0xFFC4B5FD.toInt(), 2.5f); canvas.drawCircle(cx, cy, r, linea)  // borde sutil
        // el logo entra completo y centrado, con aire
        val lado = r * 1.25f
        // Fits the logo in a square of side 1.25·r keeping its aspect: r=68 px, a 200×100 logo
        // gives esc=min(0.425, 0.85)=0.425, so 85×42.5 px.
        val esc = min(lado / logo.width, lado / logo.height)
        val ancho = logo.width * esc; val alto = logo.height * esc
        caja.set(cx - ancho / 2f, cy - alto / 2f, cx + ancho / 2f, cy + alto / 2f)
        canvas.drawBitmap(logo, null, caja, Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG))
    }

    // ── fantasma: cuerpo-gota ondulado, ojos grandes
    private fun fantasma() {
        cy += 3f * seno(1.6f) * u
        relleno(0xFFF8FAFC.toInt())
        camino.reset()
        val izq = cx - 28f * u; val der = cx + 28f * u; val abajo = cy + 30f * u
        camino.moveTo(izq, abajo); camino.lineTo(izq, cy - 6f * u)
        // The oval's left midpoint is at cy-6u, the same point the lineTo reached, so the dome
        // joins the side without a stray segment.
        caja.set(izq, cy - 34f * u, der, cy + 22f * u); camino.arcTo(caja, 180f, 180f)   // domo de la cabeza
        camino.lineTo(der, abajo)
        val ondas = 4; val w = (der - izq) / ondas
        for (i in 0 until ondas) {
            val x = der - i * w
            val picoy = abajo - (5f + 2f * seno(4f, i.toFloat())) * u
            // Each wave is 14 units wide, drawn right to left; doubling the offset into the
            // control point makes the quadratic's midpoint land exactly on picoy, 5±2 units above
            // the hem.
            camino.quadTo(x - w / 2, picoy * 2f - abajo, x - w, abajo)
        }
        camino.close(); canvas.drawPath(camino, p)
        trazo(0xFFC4B5FD.toInt(), 2.0f); canvas.drawPath(camino, linea)
        // The same colour for sclera and pupil gives solid dark eyes, and only the white highlight
        // stays visible.
        ojos(11f, -8f, 6f, 0xFF1E1B4B.toInt(), 0xFF1E1B4B.toInt())
        // cachetitos rosas
        circulo(-19f, 4f, 4f, 0x55F472B6); circulo(19f, 4f, 4f, 0x55F472B6)
        boca(8f, 6f, 0xFF1E1B4B.toInt(), 0xFF1E1B4B.toInt())
    }

    // ── búho: plumón de orejas, ojos enormes, pecho claro, pico
    private fun buho() {
        // Ear tufts stand 3 units taller while listening; otherwise they bob ±1.
        val erizo = if (estado == ESCUCHANDO) 3f else seno(2f)
        triangulo(-28f, -22f, -22f, -40f - erizo, -8f, -28f, 0xFF92400E.toInt())       // orejas-plumones
        triangulo(28f, -22f, 22f, -40f - erizo, 8f, -28f, 0xFF92400E.toInt())
        ovalo(0f, 4f, 31f, 32f, 0xFF92400E.toInt())                                     // cuerpo
        ovalo(0f, 16f, 19f, 17f, 0xFFD97706.toInt())                                    // pecho
        // alas
        val aleteo = if (estado == HABLANDO) 4f * seno(10f) else 0f
        ovalo(-30f - aleteo, 10f, 7f, 15f, 0xFF78350F.toInt()); ovalo(30f + aleteo, 10f, 7f, 15f, 0xFF78350F.toInt())
        // ojos (discos claros con pupila)
        circulo(-12f, -8f, 12.5f, 0xFFFDE68A.toInt()); circulo(12f, -8f, 12.5f, 0xFFFDE68A.toInt())
        ojos(12f, -8f, 8.5f, 0xFFFFFFFF.toInt(), 0xFF1F2937.toInt())
        // pico
        val pico = if (estado == HABLANDO) habla() * 5f else 0f
        triangulo(-4.5f, 3f, 4.5f, 3f, 0f, 9f, 0xFFF59E0B.toInt())
        // The lower beak only appears once habla() exceeds 0.1, opening down to 5 units.
        if (pico > 0.5f) triangulo(-3.5f, 9f + pico * 0.3f, 3.5f, 9f + pico * 0.3f, 0f, 10f + pico, 0xFFEA580C.toInt())
    }

    // ── alien: cabeza verde apacible con ojos grandes
    private fun alien() {
        val mov = 3f * seno(3.5f)
        trazo(0xFF166534.toInt(), 2.4f)                                       // antenitas
        raya(-12f, -26f, -18f - mov, -41f); raya(12f, -26f, 18f + mov, -41f)
        val acento = if (estado == ESPERANDO) 0xFFA7F3D0.toInt() else colorEstado()
        circulo(-18f - mov, -42f, 3.6f, acento); circulo(18f + mov, -42f, 3.6f, acento) // bolitas
        relleno(0xFF4ADE80.toInt()); camino.reset()
        camino.moveTo(cx, cy + 32f * u)
        camino.cubicTo(cx - 44f * u, cy + 10f * u, cx - 38f * u, cy - 34f * u, cx, cy - 32f * u)
        camino.cubicTo(cx + 38f * u, cy - 34f * u, cx + 44f * u, cy + 10f * u, cx, cy + 32f * u)
        canvas.drawPath(camino, p)                                            // cabeza alargada
        // ojos grandes inclinados
        val cierre = parpadeo()
        for (lado in intArrayOf(-1, 1)) {
            // Rotates ±18° about each eye centre in pixels; the restore keeps the rotation off
            // everything drawn later.
            canvas.save(); canvas.rotate(lado * 18f, cx + lado * 13f * u, cy - 6f * u)
            ovalo(lado * 13f, -6f, 9f * (if (estado == ESCUCHANDO) 1.15f else 1f), 12f * (if (estado == ESCUCHANDO) 1.15f else 1f) * (1f - cierre * 0.85f), 0xFF052E16.toInt())
            canvas.restore()
            // The highlight is drawn unrotated, hidden during most of a blink, and lifted 5 units
            // while thinking.
            if (cierre < 0.5f) circulo(lado * 13f - 2.5f, -10f + (if (estado == PENSANDO) -5f else 0f), 2.6f, 0xFFFFFFFF.toInt())
        }
        boca(18f, 5f, 0xFF166534.toInt(), 0xFF052E16.toInt())
    }

    // ── clásico: micrófono sobre un disco del color del estado
    private fun clasico() {
        circulo(0f, 0f, 32f, colorEstado())
        // cápsula del micrófono (se estira al hablar)
        redondo(-7f, -19f - (if (estado == HABLANDO) habla() * 3f else 0f), 7f, 5f, 7f, 0xFFFFFFFF.toInt())
        // soporte en arco
        trazo(0xFFFFFFFF.toInt(), 3.4f)
        // The 15°–165° arc is the lower half of the oval, forming the U-shaped holder under the
        // capsule.
        caja.set(cx - 13.5f * u, cy - 13f * u, cx + 13.5f * u, cy + 12f * u); canvas.drawArc(caja, 15f, 150f, false, linea)
        raya(0f, 12f, 0f, 19f); raya(-7f, 19f, 7f, 19f)                       // pie
    }

    companion object {
        const val ESPERANDO = 0
        const val ESCUCHANDO = 1
        const val PENSANDO = 2
        const val HABLANDO = 3
        const val POR_DEFECTO = "robot"
        val IDS = listOf("robot", "gato", "fantasma", "buho", "alien", "clasico", "marca")

        /**
         * Companion-level, so every AvatarView in the process shares one decoded logo.
         */
        private var marcaCache: Bitmap? = null
        private var marcaFecha = 0L
        fun archivoMarca(ctx: Context) = File(ctx.filesDir, "avatar_marca.png")
        fun logoMarca(ctx: Context): Bitmap? {
            val f = archivoMarca(ctx); if (!f.exists()) return null
            // Checked on each call: the file is decoded again when its modification time changes,
            // or when an earlier decode returned null.
            if (marcaCache == null || f.lastModified() != marcaFecha) {
                marcaCache = BitmapFactory.decodeFile(f.absolutePath); marcaFecha = f.lastModified()
            }
            return marcaCache   // se recarga solo si el archivo cambió
        }
    }
}
