/*
 * Maps a theme key to its display name, description and ARGB colours, and stores the chosen key in
 * shared preferences. Every lookup except temLuz treats an unknown key as Aurora.
 */
package com.solralin.wallpaper.ui

import android.content.Context

object Tema {
    const val AURORA = "AURORA"
    const val ESCURO = "ESCURO"
    const val GRAFITE = "GRAFITE"

    /**
     * Both atual and salvar use this key in the "solralin_prefs" file, so changing either one
     * makes a saved choice unreadable.
     */
    private const val CHAVE = "tema_app"
    val TODOS = listOf(AURORA, ESCURO, GRAFITE)

    fun nome(t: String): String =
        when (t) { ESCURO -> "Escuro"; GRAFITE -> "Grafite"; else -> "Aurora" }

    fun descricao(t: String): String =
        when (t) {
            ESCURO -> "Preto puro, sem brilhos de fundo. Melhor à noite."
            GRAFITE -> "Cinza-azulado neutro, no estilo da central do carro."
            else -> "Vidro fosco com luz roxa e ciano ao fundo (o original)."
        }

    /** Fundo principal. */
    fun fundo(t: String): Int = when (t) { ESCURO -> 0xFF000000.toInt(); GRAFITE -> 0xFF161B22.toInt(); else -> 0xFF07010F.toInt() }
    /** Cor do topo. */
    fun topo(t: String): Int = when (t) { ESCURO -> 0xFF000000.toInt(); GRAFITE -> 0xFF10141A.toInt(); else -> 0xCC0A0514.toInt() }
    /** Fundo dos diálogos. */
    fun dialogo(t: String): Int = when (t) { ESCURO -> 0xFF0E0E10.toInt(); GRAFITE -> 0xFF1E252E.toInt(); else -> 0xFF15121F.toInt() }
    /** Se o tema pede a luz de fundo. */
    fun temLuz(t: String) = t == AURORA

    fun atual(ctx: Context): String {
        val v = ctx.getSharedPreferences("solralin_prefs", Context.MODE_PRIVATE).getString(CHAVE, AURORA)
        return if (v != null && v in TODOS) v else AURORA
    }

    fun salvar(ctx: Context, t: String) {
        ctx.getSharedPreferences("solralin_prefs", Context.MODE_PRIVATE).edit().putString(CHAVE, t).apply()
    }
}
