/*
 * Shared drawing helpers: it packs and adjusts ARGB colour ints, holds preset typefaces,
 * configures a Paint and draws a line of text, and formats numbers in Brazilian Portuguese.
 */
package com.solralin.wallpaper.modes

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Typeface

import java.util.Locale

/**
 * Constantes visuais, tipografia e formatação compartilhadas entre os modos.
 */
object Estilo {
    const val TOPO = 0.28f
    const val BASE = 0.905f

    /**
     * Used by km and dec1 so decimals use a comma, and km groups thousands with a dot.
     */
    val PT: Locale = Locale("pt", "BR")

    val condensada: Typeface = Typeface.create("sans-serif-condensed", Typeface.BOLD)
    val condensadaLeve: Typeface = Typeface.create("sans-serif-condensed", Typeface.NORMAL)
    val leve: Typeface = Typeface.create("sans-serif-light", Typeface.NORMAL)
    val mono: Typeface = Typeface.create(Typeface.MONOSPACE, Typeface.NORMAL)

    /**
     * Each channel is truncated then clamped to 0..255, e.g. rgb(300f, 128.7f, -5f) gives
     * 0xFFFF8000.
     */
    fun rgb(r: Float, g: Float, b: Float, a: Int = 255): Int =
        (a shl 24) or (r.toInt().coerceIn(0, 255) shl 16) or
            (g.toInt().coerceIn(0, 255) shl 8) or b.toInt().coerceIn(0, 255)

    /**
     * Keeps the RGB bits and swaps only the alpha byte, clamping a to 0..255.
     */
    fun comAlfa(cor: Int, a: Int): Int = (cor and 0x00FFFFFF) or (a.coerceIn(0, 255) shl 24)

    /** Desenha texto numa linha de base, restaurando o espaçamento depois. */
    fun texto(c: Canvas, p: Paint, s: String, x: Float, y: Float, tam: Float,
              cor: Int, tf: Typeface = condensada,
              alinhar: Paint.Align = Paint.Align.LEFT, espaco: Float = 0f) {
        p.typeface = tf
        p.textSize = tam
        p.color = cor
        p.textAlign = alinhar
        p.letterSpacing = espaco
        c.drawText(s, x, y, p)
        // Only spacing is reset, because a shared Paint would otherwise carry it into later draws.
        p.letterSpacing = 0f
    }

    /** Formata um valor em quilômetros, ex.: "36,2 km". */
    fun km(v: Float?): String = v?.let { "%,.1f km".format(PT, it) } ?: "-- km"

    /**
     * One decimal, e.g. 3.14f gives "3,1", and null gives "--".
     */
    fun dec1(v: Float?): String = v?.let { "%.1f".format(PT, it) } ?: "--"
}
