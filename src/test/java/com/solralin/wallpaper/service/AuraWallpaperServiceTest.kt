/*
 * Runs the AuraWallpaperService engine on a bitmap Superficie, as the wallpaper host would, and
 * checks what it picks and draws. ligar saves dynamic mode and a style, attaches the engine and
 * runs 600 ms of the main looper. The tests then read the engine's chosen mode, its car data and
 * the surface's counters. Other tests cover switching style by broadcast or by generation, taps on
 * the heart and play buttons against a shadowed media session, and the idle jump to the launcher's
 * home page.
 */
package com.solralin.wallpaper.service

import android.content.Intent
import android.os.SystemClock
import android.media.MediaMetadata
import android.media.session.MediaController
import android.media.session.MediaSession
import android.media.session.MediaSessionManager
import android.media.session.PlaybackState
import android.view.MotionEvent
import android.hardware.BYDAutoManager
import android.os.Looper
import com.solralin.wallpaper.Superficie
import com.solralin.wallpaper.ligarPapelDeParede
import com.solralin.wallpaper.model.WallpaperMode
import com.solralin.wallpaper.modes.EspectroDynamic
import com.solralin.wallpaper.modes.PainelEsportivoDynamic
import com.solralin.wallpaper.modes.PainelOemDynamic
import com.solralin.wallpaper.modes.PainelStatusDynamic
import com.solralin.wallpaper.utils.Musica
import com.solralin.wallpaper.utils.PerfilTela
import com.solralin.wallpaper.utils.Prefs
import org.junit.Assert.assertFalse
import org.junit.Assert.assertEquals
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
class AuraWallpaperServiceTest {
    private val app = RuntimeEnvironment.getApplication()

    /** As Android's wallpaper host does: bind, create the engine, hand it a surface, show it. */
    private fun ligar(estilo: String, s: Superficie = Superficie(1280, 600)): Pair<AuraWallpaperService.AuraEngine, Superficie> {
        // Saved before the engine is attached; each test expects this style at its first check,
        // with no reload in between.
        Prefs.saveMode(app, WallpaperMode.DYNAMIC)
        Prefs.saveDynamicStyle(app, estilo)
        val e = s.ligarPapelDeParede()
        // 600 ms of looper time lets the engine post several frames before the postados > 5
        // checks.
        rodar(600)
        return e to s
    }

    /**
     * idleFor runs the tasks due within that span of virtual time; no real time passes.
     */
    private fun rodar(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test
    fun painelDoCarroDesenhaOQueOCarroInforma() {
        // Set before ligar, so these values are in place from the engine's first reading.
        BYDAutoManager.definir(1013, -1807745016, 62.5)   // velocidade (CAN FD)
        BYDAutoManager.definir(1011, 555745336, 4)        // marcha D
        BYDAutoManager.definir(1014, 1145045040, 78)      // carga %
        val (e, s) = ligar("STATUS")

        assertTrue(e.dinamico is PainelStatusDynamic)
        // The speed comes through unrounded: 62.5 stays 62.5f.
        assertEquals(62.5f, e.dados.velocidade)
        assertEquals("D", e.dados.marcha)
        assertEquals(78, e.dados.soc)
        // postados counts unlockCanvasAndPost calls; desenhado needs more than one colour on the
        // frame.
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
        // setPackage limits the broadcast to this app's receivers.
        app.sendBroadcast(Intent(AuraWallpaperService.ACTION_RELOAD).setPackage(app.packageName))
        rodar(100)
        assertTrue(e.dinamico is PainelStatusDynamic)

        // No broadcast: Sentinela sees the new generation within a second.
        Prefs.saveDynamicStyle(app, "ESPORTIVO")
        Prefs.bumpGeneration(app)
        // 1100 ms leaves a 100 ms margin beyond that second.
        rodar(1100)
        assertTrue(e.dinamico is PainelEsportivoDynamic)
    }

    @Test
    fun toquesNoCoracaoENoPlayDeUmaTelaMini() {
        val (e, _) = ligar("ANEL", Superficie(1280, 720))
        val d = e.dinamico as EspectroDynamic
        d.faixa = Musica.Faixa("Faixa", "Artista", null, true, "com.spotify.music")
        // Screen point of a scene point: the mini layout draws the scene taller and shifted up.
        val w = 1280f; val h = 720f * PerfilTela.ALTURA_VIRTUAL_MINI; val sobe = 720f * PerfilTela.DESLOCAMENTO_MINI
        // Subtracting sobe turns a scene y into the screen y. Only an ACTION_UP event is sent for
        // each tap.
        fun toque(x: Float, y: Float) = e.onTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y - sobe, 0))

        // The real sleeps let background threads finish, and the 10 ms looper steps deliver their
        // results; 25 rounds give about 500 ms of real time.
        fun esperar() = repeat(25) { Thread.sleep(20); rodar(10) }      // the player answers on bg
        // sessao registers the controller with the shadowed MediaSessionManager, so it is the
        // player the engine sees.
        val m = sessao(null)                             // a player with no like action

        toque(d.coracaoCx(w, h), d.coracaoCy(h))
        assertEquals(true, d.curtida)                    // optimistic
        assertEquals("Curtida", d.curtidoTexto)
        // Play is tapped at the heart's height. It must record the press time without switching
        // tocandoLocal on.
        toque(d.playCx(w, h), d.coracaoCy(h))
        assertFalse(d.tocandoLocal)
        assertTrue(d.playPressMs > 0)
        esperar()
        assertEquals(null, d.curtida)                    // no like action: the heart goes back
        assertEquals("", d.curtidoTexto)

        // A track the player already marks as liked: the heart starts filled, and a tap removes it.
        shadowOf(m).setMetadata(MediaMetadata.Builder().putString(MediaMetadata.METADATA_KEY_TITLE, "Curtida").build())
        shadowOf(m).setPlaybackState(estado("com.player.REMOVE_FROM_LIKED"))
        // 2000 ms of looper time plus the wait let the engine pick up the new metadata and state.
        rodar(2000); esperar()
        assertEquals(true, d.curtida)
        toque(d.coracaoCx(w, h), d.coracaoCy(h)); esperar()
        assertEquals(false, d.curtida)
        assertEquals("Removida", d.curtidoTexto)
    }

    /**
     * A playing state at position 0 and speed 1; a custom action is added only when one is given.
     */
    private fun estado(acao: String?) = PlaybackState.Builder().setState(PlaybackState.STATE_PLAYING, 0, 1f)
        .apply { if (acao != null) addCustomAction(acao, "Like", android.R.drawable.star_on) }.build()

    /** A player's media session, as the notification listener sees it. */
    private fun sessao(acao: String?) = MediaController(app, MediaSession(app, "player").sessionToken).also {
        shadowOf(it).setPlaybackState(estado(acao))
        shadowOf(app.getSystemService(MediaSessionManager::class.java)).addController(it)
    }

    @Test
    fun semToqueVaiParaAPaginaVaziaDaLauncher() {
        Prefs.saveHideIcons(app, true)
        Prefs.saveHideIconsDelay(app, 3)
        ligar("OEM")
        rodar(1000)
        // At 1.6 s (600 ms in ligar plus 1000 ms) nothing has started yet; by 3.6 s the home
        // intent has been started.
        assertEquals(null, shadowOf(app).nextStartedActivity)
        rodar(2000)
        assertTrue(shadowOf(app).nextStartedActivity.hasCategory(Intent.CATEGORY_HOME))
    }
}
