/*
 * Robolectric tests of MainActivity. They cover the activation gate (terms, never activated,
 * expired trial), applying a dynamic panel style and colour to a running wallpaper engine, the
 * music style's permission warning, the dark theme and low-storage card, forgetting a video URI on
 * an invalid-URI broadcast, and PIN gating. Helpers set up an activated user, open the app from
 * the launcher, and advance the paused main looper by a given number of milliseconds. Results that
 * come from worker threads are polled with short sleeps between looper advances.
 */
package com.solralin.wallpaper.ui

import android.Manifest
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.solralin.wallpaper.R
import com.solralin.wallpaper.Superficie
import com.solralin.wallpaper.ligarPapelDeParede
import com.solralin.wallpaper.model.WallpaperMode
import com.solralin.wallpaper.modes.PainelStatusDynamic
import com.solralin.wallpaper.service.AuraWallpaperService
import com.solralin.wallpaper.utils.Biblioteca
import com.solralin.wallpaper.utils.Licenca
import com.solralin.wallpaper.utils.Pin
import com.solralin.wallpaper.utils.Prefs
import com.solralin.wallpaper.utils.Rascunho
import com.solralin.wallpaper.utils.Termos
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowStatFs
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * idleFor moves the main looper's clock forward by ms and runs every task due in that span, so
     * posted and delayed UI work takes effect.
     */
    private fun rodar(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** A user after activation, as the app records it: terms accepted, trial started. */
    private fun ativado() { Termos.registrarAceite(app); Licenca.iniciarTrialSeNovo(app) }

    /** The app opened from its icon. */
    private fun abrir() = Robolectric.buildActivity(MainActivity::class.java,
        Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity::class.java)).setup().get()

    @Test
    fun semTermosSemAtivacaoOuComTesteVencidoVaiParaAAtivacao() {
        // Launched without a launcher intent. The gate shows as the main layout never being
        // inflated and AtivacaoActivity being started instead.
        fun vaiParaOPortao() = Robolectric.buildActivity(MainActivity::class.java).setup().also {
            assertNull(it.get().findViewById<View?>(R.id.rootAura))
            assertEquals(AtivacaoActivity::class.java.name, shadowOf(it.get()).nextStartedActivity.component!!.className)
        }
        // First case: no terms accepted. Coming back from the gate finishes the activity.
        vaiParaOPortao().pause().stop().restart().also { assertTrue(it.get().isFinishing) }  // terms refused: app closes
        Termos.registrarAceite(app)
        val novo = vaiParaOPortao()            // NOVO: never activated
        Licenca.iniciarTrialSeNovo(app)        // activated: back from the gate, the screen comes
        // The draft context holds a mode that has no tab. The recreated screen must fall back to
        // the VIDEO tab and content.
        Prefs.saveMode(Rascunho.ctx(app), WallpaperMode.RETRO)   // an old draft in a mode with no tab
        novo.pause().stop().restart().also {
            rodar(10)                          // the screen is recreated
            assertFalse(it.get().isFinishing)
            assertEquals(View.VISIBLE, it.get().findViewById<View>(R.id.indVideo).visibility)   // the applied mode's tab, or VIDEO
            assertEquals(View.VISIBLE, it.get().findViewById<View>(R.id.contentVideo).visibility)
        }
        // A trial start of 1000 ms after the epoch lies far in the past, so the licence counts as
        // expired and the gate shows again.
        Prefs.p(app).edit().putLong("trial_inicio", 1000L).commit()
        vaiParaOPortao()                       // EXPIRADO
    }

    @Test
    fun painelECorEscolhidosSaoPublicadosAoAplicarEOPapelDeParedeTroca() {
        // An activated user, whose wallpaper is on the screen, as Android's wallpaper host runs it.
        // Activation comes first: the wallpaper's threads read the same prefs file, and a reload they
        // start can undo a commit that is being written.
        ativado()
        // The engine e is attached to a 640×300 surface before the app opens. Later assertions
        // read its dinamico field to see what the apply published.
        val s = Superficie(640, 300)
        val e = s.ligarPapelDeParede()

        val act = abrir()
        assertFalse(act.isFinishing)
        assertNull(shadowOf(act).nextStartedActivity)
        act.findViewById<View>(R.id.btnDynamic).performClick()
        assertEquals(View.VISIBLE, act.findViewById<View>(R.id.contentDynamic).visibility)
        // Child 2 of the panel row is the status card, as the later "STATUS" style check confirms.
        val status = act.findViewById<LinearLayout>(R.id.rowDynPaineis).getChildAt(2) as LinearLayout
        status.performClick()
        assertEquals(View.VISIBLE, act.findViewById<View>(R.id.secCorPainel).visibility)
        // Child 3 of the colour row maps to CORES_PAINEL[2], as asserted below, so this row's
        // children sit one index ahead of the colour list.
        act.findViewById<LinearLayout>(R.id.rowCorPainel).getChildAt(3).performClick()   // Roxo
        act.findViewById<View>(R.id.btnApply).performClick()
        // Gives the apply 100 ms to commit prefs, send ACTION_RELOAD and let the engine swap its
        // dynamic renderer.
        rodar(100)

        assertEquals(WallpaperMode.DYNAMIC, Prefs.getMode(app))
        assertEquals("STATUS", Prefs.getDynamicStyle(app))
        assertEquals(Prefs.CORES_PAINEL[2], Prefs.getPainelCor(app, "STATUS"))
        // This is the first apply in a fresh sandbox, so the generation counter goes from 0 to 1.
        assertEquals(1, Prefs.getGeneration(app))
        assertTrue(shadowOf(app).broadcastIntents.any { it.action == AuraWallpaperService.ACTION_RELOAD })
        assertTrue(e.dinamico is PainelStatusDynamic)
        assertEquals(Prefs.CORES_PAINEL[2], e.dinamico.corTema)
        assertEquals("✓ APLICADO", act.findViewById<TextView>(R.id.tvApplyLabel).text.toString())

        // The card's preview arrives from its render thread.
        repeat(100) { if ((status.getChildAt(0) as ImageView).drawable == null) { Thread.sleep(20); rodar(10) } }
        assertNotNull((status.getChildAt(0) as ImageView).drawable)
    }

    @Test
    fun estiloDeMusicaSemAcessoAvisaEPedeOSom() {
        ativado()
        val act = abrir()
        val aviso = act.findViewById<TextView>(R.id.tvDynPermissao)
        assertEquals(View.GONE, aviso.visibility)                       // a panel needs no access
        // Child 0 of the music row selects a music style. Unlike a panel, it needs audio access,
        // so the warning appears and tapping it requests RECORD_AUDIO.
        act.findViewById<LinearLayout>(R.id.rowDynMusica).getChildAt(0).performClick()   // Barras de Neon
        assertEquals(View.VISIBLE, aviso.visibility)
        assertTrue(aviso.text.contains("som") && aviso.text.contains("notificações"))
        aviso.performClick()
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(act).lastRequestedPermission.requestedPermissions[0])
    }

    @Test
    fun temaEscuroEEspacoCriticoAparecemNaTela() {
        ativado()
        Tema.salvar(app, Tema.ESCURO)
        val raiz = Environment.getExternalStorageDirectory()
        // 1000 blocks in total with 10 free and 10 available gives 10 / 1000 = 1 % free, enough to
        // bring up the space card.
        ShadowStatFs.registerStats(raiz, 1000, 10, 10)                 // 1 % free
        // The 8 × 1024 byte file is what the card reports as "vídeos 8 KB". No photos exist, hence
        // "fotos 0 KB".
        File(Biblioteca.pastaVideos(), "rua.mp4").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(8 * 1024)) }
        val act = abrir()
        rodar(100)
        assertEquals(Tema.fundo(Tema.ESCURO), (act.findViewById<View>(R.id.rootAura).background as ColorDrawable).color)
        assertEquals(View.GONE, act.findViewById<View>(R.id.luzAurora).visibility)
        repeat(100) { if (act.findViewById<View>(R.id.cardEspaco).visibility != View.VISIBLE) { Thread.sleep(20); rodar(10) } }
        assertEquals(View.VISIBLE, act.findViewById<View>(R.id.cardEspaco).visibility)
        assertTrue(act.findViewById<TextView>(R.id.tvEspacoSub).text.contains("(vídeos 8 KB, fotos 0 KB). Pouco espaço"))
    }

    @Test
    fun videoQueNaoAbreEEsquecido() {
        ativado()
        Prefs.saveUri(app, Uri.parse("content://x/1"), true)
        val act = abrir()
        // The broadcast is limited to the app's own package. Both the app prefs and the draft
        // context must lose the saved URI.
        app.sendBroadcast(Intent("com.solralin.wallpaper.URI_INVALID").setPackage(app.packageName))
        rodar(10)
        assertNull(Prefs.getUri(app))
        assertNull(Prefs.getUri(Rascunho.ctx(act)))
    }

    @Test
    fun comPinATelaSoApareceDepoisDoPinCerto() {
        ativado()
        Pin.definir(app, "1234")
        val ctl = Robolectric.buildActivity(MainActivity::class.java).setup()
        // Recreating while the PIN dialog is up checks that the new instance still hides the root
        // and asks again. The latest dialog is the one typed into.
        ctl.recreate()                                   // a configuration change while the PIN is asked
        val raiz = ctl.get().findViewById<View>(R.id.rootAura)
        fun digitar(pin: String) {
            val d = ShadowDialog.getLatestDialog() as AlertDialog
            // Depth-first search of the dialog's view tree for its first EditText.
            fun campo(v: View): EditText? = v as? EditText
                ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { campo(g.getChildAt(it)) } }
            campo(d.window!!.decorView)!!.setText(pin)
            d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            rodar(10)
        }
        assertEquals(View.INVISIBLE, raiz.visibility)
        digitar("0000")
        assertEquals(View.INVISIBLE, raiz.visibility)
        digitar("1234")
        assertEquals(View.VISIBLE, raiz.visibility)
    }
}
