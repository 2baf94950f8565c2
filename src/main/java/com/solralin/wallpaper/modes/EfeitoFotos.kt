package com.solralin.wallpaper.modes

import android.graphics.Canvas

/**
 * Efeito visual aplicado sobre as fotos.
 *
 * Implementações devem:
 *  - expor [estilo], o id do efeito;
 *  - desenhar o efeito em [draw];
 *  - devolver o intervalo de tick em [intervaloMs];
 *  - liberar recursos em [liberar].
 */
interface EfeitoFotos {
    val estilo: String
    /**
     * Tick interval in milliseconds, matching the Ms suffix and Long return.
     */
    fun intervaloMs(): Long
    fun draw(c: Canvas, dt: Float)
    fun liberar()
}
