/*
 * Checks that each band style of the dynamic modes lights at least 1% of an 800×480 frame, both
 * while a track plays and in silence. It forces the refrain by marking the app debuggable and
 * overriding a system property. Then, for each style key, it creates and loads the mode and draws
 * 80 frames with a track and preview on. It clears the frame, draws 30 frames with both off, and
 * releases the mode. aceso measures the lit share.
 */
package com.solralin.wallpaper.modes

import android.content.pm.ApplicationInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color

import com.solralin.wallpaper.utils.Musica
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowSystemProperties

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class BandaDynamicTest {

    /** Share of pixels with a channel above 60: 0 for a blank (black) frame. */
    private fun aceso(bmp: Bitmap): Float {
        // getPixels fills the array row by row with a stride of the width, so the array covers the
        // whole bitmap.
        val px = IntArray(bmp.width * bmp.height).also { bmp.getPixels(it, 0, bmp.width, 0, 0, bmp.width, bmp.height) }
        // Example: if 4,000 of the 384,000 pixels have a channel above 60, the share is about
        // 0.0104, just above the 0.01 that the assertions below require.
        return px.count { maxOf(Color.red(it), Color.green(it), Color.blue(it)) > 60 } / px.size.toFloat()
    }

    @Test
    fun cadaEstiloDeBandaDesenhaComFaixaTocandoENoSilencio() {
        val ctx = RuntimeEnvironment.getApplication()
        // The app's own refrain trigger (a debuggable build reading debug.voltscreen.refrao) lights the fire.
        ctx.applicationInfo.flags = ctx.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
        ShadowSystemProperties.override("debug.voltscreen.refrao", "1")
        val capa = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFF3080E0.toInt()) }
        val bmp = Bitmap.createBitmap(800, 480, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        for (k in listOf("CAIXAS", "PALCO", "GUITARRA", "BAIXO", "CAVAQUINHO", "BATERIA", "TUNEL")) {
            val e = Dinamico.criar(k)
            // Cleared to transparent black before each style, so the check sees only this style's
            // frames.
            bmp.eraseColor(0)
            e.carregar(ctx)
            // The track plays with the preview's own synthetic sound; silence is the sound left off.
            (e as ComFaixa).faixa = Musica.Faixa("Faixa", "Artista", capa, true, "app")
            e.previa = true
            repeat(80) { e.draw(c, 800f, 480f, 0.05f, DadosCarro()) }
            assertTrue("$k com faixa", aceso(bmp) > 0.01f)
            e.faixa = null
            e.previa = false
            // Cleared again, so pixels left by the playing pass cannot satisfy the silence check.
            bmp.eraseColor(0)
            repeat(30) { e.draw(c, 800f, 480f, 0.05f, DadosCarro()) }
            assertTrue("$k no silêncio", aceso(bmp) > 0.01f)
            // Each style is released before the next one is created.
            e.liberar()
        }
    }
}
