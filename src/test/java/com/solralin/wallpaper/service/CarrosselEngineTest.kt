/*
 * Tests the carousel side of the wallpaper engine with real JPEG photos written into the library
 * folders, which are emptied before each test. ligar saves carousel mode, the effect and a 3 s
 * duration, then attaches the engine to a bitmap Superficie. rodar interleaves real sleeps with
 * looper steps, so decoding threads can deliver. The tests cover each effect drawing and changing,
 * skipping a deleted photo, the Ken Burns fallback with too few photos, an effect switch through
 * the applied draft, and the photo list filtered by category and exclusions.
 */
package com.solralin.wallpaper.service

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.Looper
import com.solralin.wallpaper.Superficie
import com.solralin.wallpaper.ligarPapelDeParede
import com.solralin.wallpaper.model.CarouselEffect
import com.solralin.wallpaper.model.WallpaperMode
import com.solralin.wallpaper.utils.Biblioteca
import com.solralin.wallpaper.utils.Prefs
import com.solralin.wallpaper.utils.Rascunho
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CarrosselEngineTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun bibliotecaVazia() { Biblioteca.pastaFotos().deleteRecursively() }

    /** Photos put in the library (VoltScreen/Fotos, or a category folder), each in its own colour. */
    private fun fotos(n: Int, cat: String = ""): List<String> = List(n) { i ->
        val b = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888)
        Canvas(b).apply {
            // Hues advance 67° per photo: photos 0 to 4 get 0, 67, 134, 201 and 268, each a
            // distinct colour.
            drawColor(Color.HSVToColor(floatArrayOf(i * 67f % 360f, 0.8f, 0.9f)))
            drawCircle(100f, 120f, 60f, Paint().apply { color = Color.WHITE })
        }
        val f = File(Biblioteca.pastaCategoriaFoto(cat).apply { mkdirs() }, "foto$i.jpg")
        f.outputStream().use { b.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        // Absolute paths are returned, so they compare directly with the engine's own photo list.
        f.absolutePath
    }

    /** As Android's wallpaper host does, with the carousel applied. */
    private fun ligar(efeito: CarouselEffect, s: Superficie): AuraWallpaperService.AuraEngine {
        Prefs.saveMode(app, WallpaperMode.CAROUSEL)
        Prefs.saveCarouselEffect(app, efeito)
        Prefs.saveCarouselDuration(app, 3)
        val e = s.ligarPapelDeParede()
        return e
    }

    /** Runs the engine's clock, with real time for the decoding threads between steps. */
    private fun rodar(ms: Long) = repeat((ms / 50).toInt()) {
        Thread.sleep(10)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
    }

    @Test
    fun cadaEfeitoDesenhaAsFotosEOQuadroMuda() {
        fotos(5)
        val kb = setOf(CarouselEffect.KEN_BURNS, CarouselEffect.FADE, CarouselEffect.SLIDE, CarouselEffect.ZOOM_PULSE)
        // PAREDE is left out: this host has no EGL (its EGL14 constants are null), so ParedeGL cannot be built here.
        for (ef in CarouselEffect.values().filter { it != CarouselEffect.MISTURA && it != CarouselEffect.PAREDE }) {
            val s = Superficie(480, 270)
            val e = ligar(ef, s)
            rodar(1000)
            // A copy is needed because later frames are drawn into quadro itself.
            val antes = s.quadro.copy(Bitmap.Config.ARGB_8888, false)
            var mudou = false
            // The frame gets up to 32 × 250 ms, or 8 s of engine time, to change.
            for (i in 0 until 32) { rodar(250); if (!s.quadro.sameAs(antes)) { mudou = true; break } }
            assertTrue("$ef desenha", s.desenhado())
            assertTrue("$ef muda", mudou)
            // Only the four effects in kb may leave a current Ken Burns bitmap; every other effect
            // must leave none.
            assertEquals("$ef pelo KbTick", ef in kb, e.kbBmpCurrent != null)
            if (ef == CarouselEffect.DOMINO) assertTrue(e.domAtivo)
            e.onDestroy()
        }
    }

    @Test
    fun fotoIlegivelEPulada() {
        fotos(3)
        val e = ligar(CarouselEffect.KEN_BURNS, Superficie(480, 270))
        File(e.kbPaths[1]).delete()   // gone after the carousel listed it
        val terceira = e.kbPaths[2]
        rodar(4000)                   // 3 s a photo: the second is skipped, the third fades in
        assertEquals(terceira, e.kbPaths[e.kbIdx])
    }

    @Test
    fun poucasFotosCaemNoKenBurns() {
        val s = Superficie(480, 270)
        val vazio = ligar(CarouselEffect.CADERNO, s)
        rodar(300)
        // With the library empty, frames are still posted, but all in one colour.
        assertTrue(s.postados > 0 && !s.desenhado())   // nothing to show: black, and no failure
        // Destroyed before a second engine is attached to the same surface, so only one engine
        // draws on it.
        vazio.onDestroy()

        fotos(2)
        val e = ligar(CarouselEffect.DOMINO, s)
        rodar(300)
        // With two photos DOMINO is not active, and the Ken Burns bitmap draws instead.
        assertFalse(e.domAtivo)
        assertTrue(e.kbBmpCurrent != null && s.desenhado())
    }

    @Test
    fun aplicarOutroEfeitoTrocaOTick() {
        fotos(4)
        val e = ligar(CarouselEffect.KEN_BURNS, Superficie(480, 270))
        rodar(300)
        assertTrue(e.kbBmpCurrent != null)

        // As the main screen applies: the draft becomes the applied settings, then the reload broadcast.
        Rascunho.descartar(app)
        Prefs.saveCarouselEffect(Rascunho.ctx(app), CarouselEffect.COLLAGE)
        Rascunho.aplicar(app)
        Prefs.bumpGeneration(app)
        app.sendBroadcast(Intent(AuraWallpaperService.ACTION_RELOAD).setPackage(app.packageName))
        // After 1500 ms the Ken Burns bitmap must be gone and the collage filled.
        rodar(1500)
        assertNull(e.kbBmpCurrent)
        assertTrue(e.collage.isNotEmpty())
    }

    @Test
    fun fotosDaCategoriaAplicadaMenosAsDeixadasDeFora() {
        val soltas = fotos(2)
        val praia = fotos(3, "Praia")
        // The engine is created but never attached to a surface; fotosDoCarrossel is checked on
        // settings and files alone.
        val e = Robolectric.setupService(AuraWallpaperService::class.java).onCreateEngine() as AuraWallpaperService.AuraEngine
        // With no category chosen, both the loose and the Praia photos are listed, in any order.
        assertEquals((soltas + praia).toSet(), e.fotosDoCarrossel().toSet())

        Prefs.saveFotosCategoria(app, "Praia")
        Prefs.saveFotosFora(app, setOf(praia[1], soltas[0]))
        // Only the Praia photos minus praia[1] remain, checked in order. soltas[0] is excluded as
        // well, but it is already outside the chosen category.
        assertEquals(listOf(praia[0], praia[2]), e.fotosDoCarrossel())
    }
}
