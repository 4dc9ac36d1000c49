package com.belvatix.whatsappcrm

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Build
import android.widget.RemoteViews

/**
 * La paleta que pintará el widget, resuelta a colores planos, y el manual para
 * pintarlos sobre sus vistas.
 */
class WidgetTema(ctx: Context) {

    private val prefs = ctx.getSharedPreferences("wamy_tema", Context.MODE_PRIVATE)
    /**
     * Any value other than "oscuro", or no value at all, means light mode.
     */
    val oscuro = prefs.getString("modo", "") == "oscuro"

    // Un tema desconocido o ausente cae en la paleta violeta.
    private val p = PALETAS[prefs.getString("tema", "") ?: ""] ?: PALETAS.getValue("violeta")
    /**
     * Color.parseColor throws IllegalArgumentException on a malformed string.
     */
    private fun c(hex: String) = Color.parseColor(hex)

    /** El color principal de la paleta. */
    val primario = c(p.primary)

    /** El color de la marca y las flechas: el acento en oscuro, el tono oscuro en claro. */
    val acento = c(if (oscuro) p.accent else p.dark)

    // En claro, las neutras se toman al pie de la letra; en oscuro, la escala entera
    // se da vuelta.
    val fondoTarjeta = if (oscuro) c("#1B1E24") else Color.WHITE
    val titulo = c(if (oscuro) "#F4F4F5" else "#09090B")
    val cuerpo = c(if (oscuro) "#D4D4D8" else "#3F3F46")
    val etiqueta = if (oscuro) c("#A1A1AA") else c("#71717A")
    val tenue = if (oscuro) c("#71717A") else c("#A1A1AA")

    // Separadores y retratos beben del color de la paleta, no del gris neutro.
    val separador = if (oscuro) mezclar(c("#1B1E24"), primario, 30) else c(p.soft)
    val fondoRetrato = if (oscuro) mezclar(c("#1B1E24"), primario, 18) else c(p.softer)

    // En oscuro, el acento; en claro, el tono oscuro de la paleta apagado hacia el negro.
    val barras = if (oscuro) c(p.accent) else mezclar(c(p.dark), Color.BLACK, 25)

    /** Los tonos de la barra, del más oscuro al más claro (4 escalones). */
    val tonos = intArrayOf(
        mezclar(c(p.dark), Color.BLACK, 35),
        primario,
        c(p.accent),
        c(p.soft),
    )
    val contorno = if (oscuro) c(p.soft) else mezclar(c(p.dark), Color.BLACK, 55)

    /** Identifica la combinación de tema y modo vigente. */
    val clave = prefs.getString("tema", "") + "|" + oscuro

    /** Pinta el `RemoteViews` con la paleta elegida. */
    fun aplicar(v: RemoteViews) {
        // The card's background comes from this drawable swap, not from fondoTarjeta.
        v.setInt(R.id.widget_tarjeta, "setBackgroundResource",
            if (oscuro) R.drawable.widget_fondo_oscuro else R.drawable.widget_fondo)
        v.setInt(R.id.widget_separador, "setBackgroundColor", separador)
        v.setTextColor(R.id.widget_marca, acento)
        v.setTextColor(R.id.widget_refrescar, primario)
        // El contador va con la neutra tenue, no con el color de la paleta.
        v.setTextColor(R.id.widget_contador, tenue)
        for (id in intArrayOf(R.id.widget_de, R.id.widget_hora_etiqueta, R.id.widget_estado_etiqueta)) {
            // La etiqueta se pinta con la neutra de etiqueta, no con el color de la
            // paleta.
            v.setTextColor(id, etiqueta)
        }
        v.setTextColor(R.id.widget_pasajero, titulo)
        v.setTextColor(R.id.widget_mensaje, cuerpo)
        // La hora va con la neutra del título.
        v.setTextColor(R.id.widget_hora, titulo)
        // In dark mode this matches acento; in light mode it uses primario instead of the dark
        // tone.
        v.setTextColor(R.id.widget_sin_leer, if (oscuro) c(p.accent) else primario)
        v.setTextColor(R.id.widget_anterior, acento)
        v.setTextColor(R.id.widget_siguiente, acento)
        // El talón adopta la paleta: en claro, la `light`; en oscuro, la `accent`.
        v.setTextColor(R.id.widget_talon, c(if (oscuro) p.accent else p.light))
        // RemoteViews.setColorStateList exists only from API 31 (S). On older versions the badge,
        // reply button and portrait keep the tint set in their layout.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            v.setColorStateList(R.id.widget_insignia, "setBackgroundTintList", ColorStateList.valueOf(primario))
            v.setColorStateList(R.id.widget_responder, "setBackgroundTintList", ColorStateList.valueOf(primario))
            v.setColorStateList(R.id.widget_retrato, "setBackgroundTintList", ColorStateList.valueOf(fondoRetrato))
        }
    }

    data class Paleta(
        val primary: String,
        val dark: String,
        val light: String,
        val soft: String,
        val softer: String,
        val accent: String,
    )

    companion object {
        /**
         * "violeta" must stay in this map, because the fallback uses getValue and throws if it is
         * missing. Every entry must be a parseable "#RRGGBB", since parseColor throws on bad input
         * while the widget is being built.
         */
        val PALETAS: Map<String, Paleta> = mapOf(
            "violeta" to Paleta("#5233EA", "#3b1cb8", "#7c3aed", "#ede9fe", "#f5f3ff", "#a78bfa"),
            "oceano" to Paleta("#2563EB", "#1E40AF", "#3B82F6", "#DBEAFE", "#EFF6FF", "#60A5FA"),
            "esmeralda" to Paleta("#059669", "#065F46", "#10B981", "#D1FAE5", "#ECFDF5", "#34D399"),
            "turquesa" to Paleta("#0D9488", "#115E59", "#14B8A6", "#CCFBF1", "#F0FDFA", "#2DD4BF"),
            "atardecer" to Paleta("#EA580C", "#9A3412", "#F97316", "#FFEDD5", "#FFF7ED", "#FB923C"),
            "rosa" to Paleta("#DB2777", "#9D174D", "#EC4899", "#FCE7F3", "#FDF2F8", "#F472B6"),
            "grafito" to Paleta("#334155", "#0F172A", "#475569", "#E2E8F0", "#F8FAFC", "#94A3B8"),
        )

        /** Mezcla `a` hacia `b` en `pct` por ciento (0 = `a`, 100 = `b`). */
        fun mezclar(a: Int, b: Int, pct: Int): Int {
            // Each channel moves linearly and is truncated toward zero. For example, #1B1E24
            // toward violeta #5233EA at 30 gives red 27 + (82 − 27) × 0.3 = 43.5, stored as 43.
            // The result is always opaque; the alpha of a and b is dropped.
            val f = pct / 100f
            return Color.rgb(
                (Color.red(a) + (Color.red(b) - Color.red(a)) * f).toInt(),
                (Color.green(a) + (Color.green(b) - Color.green(a)) * f).toInt(),
                (Color.blue(a) + (Color.blue(b) - Color.blue(a)) * f).toInt(),
            )
        }
    }
}
