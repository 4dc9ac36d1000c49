/*
 * Stores a custom wake phrase in shared preferences and rewrites it into phrases built only from
 * words in a vocabulary asset. resolver normalizes the phrase, loads the vocabulary once and
 * caches it, then asks dePalabra for candidate forms of each word: the word itself, a fixed table
 * entry, spelling variants, or a split into two vocabulary words. The candidates are combined in
 * order and capped at MAX_VARIANTES. The first word with no candidate stops the process and is
 * reported.
 */
package com.belvatix.whatsappcrm

import android.content.Context
import java.text.Normalizer

/**
 * Frase personalizada para despertar al asistente (por defecto "hola wamy").
 *
 * Traduce cada palabra de la frase a formas que existen en el vocabulario del
 * asistente, probando ortografías que pueden sonar igual y partiendo palabras en dos.
 */
object FraseActivacion {
    private const val PREFS = "wamy_asistente"
    const val POR_DEFECTO = "hola wamy"

    private val CONOCIDAS: Map<String, List<String>> = mapOf(
        "wamy" to listOf("gua mi", "wa mi", "ua mi", "gua my", "wa my")
    )

    private const val MAX_VARIANTES = 48
    private const val MAX_POR_PALABRA = 8

    @Volatile
    private var vocabulario: Set<String>? = null
    /**
     * Double-checked locking loads the set at most once. A missing or unreadable asset caches an
     * empty set, so every later word resolves as unknown.
     */
    private fun vocab(ctx: Context): Set<String> {
        vocabulario?.let { return it }
        synchronized(this) {
            vocabulario?.let { return it }
            val v = try {
                ctx.assets.open("asistente-vocabulario.txt").bufferedReader().useLines { lines -> lines.toHashSet() }
            } catch (e: Exception) { HashSet() }
            vocabulario = v
            return v
        }
    }

    fun guardada(ctx: Context): String =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("frase", null)?.takeIf { it.isNotBlank() } ?: POR_DEFECTO

    fun guardar(ctx: Context, frase: String) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("frase", normalizar(frase)).apply()
    }

    /**
     * Example: "¡Hola, Wamy!" lowercases, turns the punctuation into spaces, collapses them and
     * trims to "hola wamy".
     */
    fun normalizar(frase: String): String =
        frase.lowercase().replace(Regex("[^a-záéíóúüñ ]"), " ").replace(Regex("\\s+"), " ").trim()

    /**
     * ñ is swapped out before NFD so its tilde is not stripped with the accents: "canción" becomes
     * "cancion" while "niño" stays "niño".
     */
    private fun sinAcentos(p: String): String =
        Normalizer.normalize(p.replace("ñ", "\u0001"), Normalizer.Form.NFD)
            .replace(Regex("\\p{Mn}"), "").replace("\u0001", "ñ")

    private fun ortografias(p: String): List<String> {
        val out = linkedSetOf(p, sinAcentos(p))
        val reglas = listOf(
            "y$" to "i", "w" to "gu", "w" to "u", "w" to "hu",
            "k" to "c", "k" to "qu", "z" to "s", "sh" to "ch",
            "ph" to "f", "th" to "t", "ee" to "i", "oo" to "u",
            "v" to "b", "b" to "v", "ll" to "y", "x" to "s",
            "h" to "", "c(?=[ei])" to "s", "qu" to "k"
        )
        // Two passes let rules compose: "wamy" gives "wami" and "guamy" in the first pass, then
        // "guami" in the second.
        repeat(2) {
            for (v in out.toList()) {
                for ((pat, rep) in reglas) {
                    val r = v.replace(Regex(pat), rep)
                    // Rewrites that delete every letter, such as "h" to nothing on "h", are
                    // dropped.
                    if (r.isNotEmpty()) out.add(r)
                }
            }
        }
        return out.toList()
    }

    private fun dePalabra(p: String, v: Set<String>): List<String> {
        if (v.contains(p)) return listOf(p)
        // A table entry is used only if every part of it is in the vocabulary.
        CONOCIDAS[p]?.let { c -> val hit = c.filter { f -> f.split(" ").all { part -> v.contains(part) } }; if (hit.isNotEmpty()) return hit }
        val orto = ortografias(p)
        val unica = LinkedHashSet<String>()
        for (t in orto) if (v.contains(t)) unica.add(t)
        val partidas = ArrayList<Pair<Int, String>>()
        // Each half keeps at least two letters, so words shorter than four letters produce no
        // splits.
        for (t in orto) for (i in 2..(t.length - 2)) {
            val a = t.substring(0, i); val b = t.substring(i)
            if (v.contains(a) && v.contains(b)) partidas.add(Pair(minOf(a.length, b.length), "$a $b"))
        }
        // Splits with the longer shorter half come first. Whole-word matches were added before
        // them and stay ahead.
        partidas.sortByDescending { it.first }
        for ((_, d) in partidas) unica.add(d)
        return unica.take(MAX_POR_PALABRA)
    }

    class Resultado(val frase: String, val variantes: List<String>, val desconocida: String?) {
        /**
         * An empty phrase is never ok, because desconocida is "" there rather than null.
         */
        val ok get() = desconocida == null && variantes.isNotEmpty()
    }

    fun resolver(ctx: Context, frase: String): Resultado {
        val norm = normalizar(frase)
        val palabras = norm.split(" ").filter { it.isNotEmpty() }
        if (palabras.isEmpty()) return Resultado(norm, emptyList(), "")
        val v = vocab(ctx)
        var actual = listOf("")
        for (p in palabras) {
            val dict = dePalabra(p, v)
            if (dict.isEmpty()) return Resultado(norm, emptyList(), p)
            val nuevas = ArrayList<String>()
            for (pref in actual) for (x in dict) nuevas.add(if (pref.isEmpty()) x else "$pref $x")
            // Truncation keeps the earliest combinations; for example 8 × 8 = 64 are cut to 48.
            actual = nuevas.take(MAX_VARIANTES)
        }
        // Different split points can join into the same text, so repeats are removed.
        return Resultado(norm, actual.distinct(), null)
    }
}
