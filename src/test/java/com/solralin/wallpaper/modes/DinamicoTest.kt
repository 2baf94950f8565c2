package com.solralin.wallpaper.modes

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import kotlin.math.abs

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DinamicoTest {

    @Test
    fun todoEstiloDesenhaOsDadosDeExemploSemFalhar() {
        val ctx = RuntimeEnvironment.getApplication()
        val c = Canvas(Bitmap.createBitmap(800, 480, Bitmap.Config.ARGB_8888))
        val falhas = Dinamico.TODOS.mapNotNull { k ->
            try {
                val d = Dinamico.criar(k)
                d.carregar(ctx)
                repeat(10) { d.draw(c, 800f, 480f, 0.033f, DadosCarro.exemplo()) }
                // Returning null marks a style that passed, so mapNotNull keeps only the failures.
                d.liberar(); null
            } catch (t: Throwable) { "$k: $t" }
        }
        assertEquals(emptyList<String>(), falhas)
    }

    @Test
    fun linhasDaEstradaDeNotasVemRumoALinhaDeAcerto() {
        val b = Bitmap.createBitmap(800, 480, Bitmap.Config.ARGB_8888)
        val d = Dinamico.criar("NOTAS").apply { carregar(RuntimeEnvironment.getApplication()) }
        // The cross lines down one column of the track, above the hit line (0.725 h): rows brighter than 3 px on either side.
        fun linhas(): List<Int> {
            // Sums R, G and B down column 430, giving a value from 0 to 765 for each row.
            val v = IntArray(480) { y -> b.getPixel(430, y).let { Color.red(it) + Color.green(it) + Color.blue(it) } }
            // Rows 155 to 249 keep both neighbours 3 px away inside 152 to 252, well above the hit
            // line at row 348 (0.725 × 480). A row counts as a line when it beats both neighbours
            // by more than 20.
            return (155 until 250).filter { y -> v[y] > v[y - 3] + 20 && v[y] > v[y + 3] + 20 }
        }
        // Five warm-up frames, so lines are already on screen before the first sample.
        repeat(5) { d.draw(Canvas(b), 800f, 480f, 0.033f, DadosCarro.exemplo()) }
        val antes = linhas()
        d.draw(Canvas(b), 800f, 480f, 0.02f, DadosCarro.exemplo())
        val depois = linhas()
        // Each line against the nearest one a frame later: positive is down the screen.
        val passos = antes.map { y -> depois.minBy { abs(it - y) } - y }
        assertTrue("as linhas descem: $passos", passos.sum() > 0)
    }
}
