package com.solralin.wallpaper.service

import android.content.Intent
import android.graphics.PixelFormat
import android.hardware.BYDAutoManager
import android.os.Looper
import com.solralin.wallpaper.Superficie
import com.solralin.wallpaper.model.WallpaperMode
import com.solralin.wallpaper.modes.EspectroDynamic
import com.solralin.wallpaper.modes.PainelEsportivoDynamic
import com.solralin.wallpaper.modes.PainelOemDynamic
import com.solralin.wallpaper.modes.PainelStatusDynamic
import com.solralin.wallpaper.utils.Prefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AuraWallpaperServiceTest {
    private val app = RuntimeEnvironment.getApplication()

    /** As Android's wallpaper host does: bind, create the engine, hand it a surface, show it. */
    private fun ligar(estilo: String): Pair<AuraWallpaperService.AuraEngine, Superficie> {
        Prefs.saveMode(app, WallpaperMode.DYNAMIC)
        Prefs.saveDynamicStyle(app, estilo)
        val e = Robolectric.setupService(AuraWallpaperService::class.java).onCreateEngine() as AuraWallpaperService.AuraEngine
        val s = Superficie(1280, 600)
        e.onCreate(s); e.onSurfaceCreated(s)
        e.onSurfaceChanged(s, PixelFormat.RGBA_8888, s.largura, s.altura)
        e.onVisibilityChanged(true)
        rodar(600)
        return e to s
    }

    private fun rodar(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test
    fun painelDoCarroDesenhaOQueOCarroInforma() {
        BYDAutoManager.definir(1013, -1807745016, 62.5)   // velocidade (CAN FD)
        BYDAutoManager.definir(1011, 555745336, 4)        // marcha D
        BYDAutoManager.definir(1014, 1145045040, 78)      // carga %
        val (e, s) = ligar("STATUS")

        assertTrue(e.dinamico is PainelStatusDynamic)
        assertEquals(62.5f, e.dados.velocidade)
        assertEquals("D", e.dados.marcha)
        assertEquals(78, e.dados.soc)
        assertTrue(s.postados > 5 && s.desenhado())
    }

    @Test
    fun estiloDeMusicaDesenhaComONomeDoEstilo() {
        val (e, s) = ligar("ANEL")

        assertTrue(e.dinamico is EspectroDynamic)
        assertEquals("ANEL", (e.dinamico as EspectroDynamic).estiloNome)
        assertTrue(s.postados > 5 && s.desenhado())
    }

    @Test
    fun trocaDePainelPeloBroadcastEPelaGeracao() {
        val (e, _) = ligar("OEM")
        assertTrue(e.dinamico is PainelOemDynamic)

        Prefs.saveDynamicStyle(app, "STATUS")
        app.sendBroadcast(Intent(AuraWallpaperService.ACTION_RELOAD).setPackage(app.packageName))
        rodar(100)
        assertTrue(e.dinamico is PainelStatusDynamic)

        // No broadcast: Sentinela sees the new generation within a second.
        Prefs.saveDynamicStyle(app, "ESPORTIVO")
        Prefs.bumpGeneration(app)
        rodar(1100)
        assertTrue(e.dinamico is PainelEsportivoDynamic)
    }
}
