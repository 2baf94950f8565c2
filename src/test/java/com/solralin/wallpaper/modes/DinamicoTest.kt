package com.solralin.wallpaper.modes

import android.graphics.Bitmap
import android.graphics.Canvas

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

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
                d.liberar(); null
            } catch (t: Throwable) { "$k: $t" }
        }
        assertEquals(emptyList<String>(), falhas)
    }
}
