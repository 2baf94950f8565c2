package com.solralin.wallpaper.service

import android.content.Intent
import android.graphics.Bitmap
import android.os.Looper
import com.solralin.wallpaper.Superficie
import com.solralin.wallpaper.ligarPapelDeParede
import com.solralin.wallpaper.model.RetroStyle
import com.solralin.wallpaper.utils.Musica
import com.solralin.wallpaper.utils.Prefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RetroEngineTest {
    private val app = RuntimeEnvironment.getApplication()
    private val s = Superficie(640, 360)

    /** As the wallpaper host does, on the app's default mode (RETRO) and the retro style in Prefs. */
    private fun ligar(estilo: RetroStyle): AuraWallpaperService.AuraEngine {
        Prefs.saveRetroStyle(app, estilo)
        val e = s.ligarPapelDeParede()
        rodar(300)
        return e
    }

    private fun rodar(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test
    fun cadaEstiloRetroDesenhaQuadrosQueMudam() {
        val e = ligar(RetroStyle.P1Y_CLASSIC)
        for (estilo in RetroStyle.values()) {
            Prefs.saveRetroStyle(app, estilo)
            app.sendBroadcast(Intent(AuraWallpaperService.ACTION_RELOAD).setPackage(app.packageName))
            rodar(100)
            Musica.energia = 1f
            val antes = s.postados
            val quadro = s.quadro.copy(Bitmap.Config.ARGB_8888, false)
            rodar(500)   // half a second: P80's colon blinks, the scenes and the needle move
            assertEquals(estilo, e.retroStyle)
            assertTrue(estilo.name, s.postados > antes + 10 && s.desenhado())
            assertFalse(estilo.name, s.quadro.sameAs(quadro))
        }
    }

    @Test
    fun oVuSegueONivelDoSom() {
        val e = ligar(RetroStyle.VU_METER)
        Musica.energia = 1.2f   // louder than the music's recent average: past 0 VU
        rodar(1000)
        assertEquals(0.82f, e.vuNivel, 0.01f)
        val alto = s.quadro.copy(Bitmap.Config.ARGB_8888, false)

        Musica.energia = 0f     // silence: the needle falls back to rest
        rodar(1000)
        assertEquals(0f, e.vuNivel, 0.01f)
        assertFalse(s.quadro.sameAs(alto))
    }
}
