/*
 * Robolectric tests of the settings dialog opened from btnConfig in MainActivity, each after abrir
 * accepts the terms and starts the trial. The helpers find a label by prefix in the newest
 * dialog's view tree, click it or its parent, and advance the main looper clock. Each test follows
 * one setting to where it takes effect. The minimize switch goes through CentralAdbd and then
 * MinimizarService, hide-icons reaches a wallpaper engine, the PIN affects the next MainActivity,
 * and the theme sets its background color.
 */
package com.solralin.wallpaper.ui

import adbd.CentralAdbd
import android.accessibilityservice.AccessibilityService
import android.app.Dialog
import android.content.Intent
import android.content.ComponentName
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityEvent
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.solralin.wallpaper.R
import com.solralin.wallpaper.Superficie
import com.solralin.wallpaper.ligarPapelDeParede
import com.solralin.wallpaper.service.AuraWallpaperService
import com.solralin.wallpaper.service.MinimizarService
import com.solralin.wallpaper.utils.AdbLocal
import com.solralin.wallpaper.utils.Licenca
import com.solralin.wallpaper.utils.Minimizar
import com.solralin.wallpaper.utils.Prefs
import com.solralin.wallpaper.utils.Termos
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The settings from btnConfig, opened by an activated user. */
@RunWith(RobolectricTestRunner::class)
class ConfiguracoesTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun rodar(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * Records acceptance and the trial before each launch, then builds a fresh MainActivity
     * through its full setup.
     */
    private fun abrir(): MainActivity {
        Termos.registrarAceite(app); Licenca.iniciarTrialSeNovo(app)
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    private fun textos(v: View): List<TextView> = when (v) {
        is TextView -> listOf(v)
        is ViewGroup -> (0 until v.childCount).flatMap { textos(v.getChildAt(it)) }
        else -> emptyList()
    }
    /**
     * The most recently shown dialog, which changes as new dialogs open.
     */
    private fun dialogo() = ShadowDialog.getLatestDialog()
    /**
     * Matches by prefix, so labels that carry a current value still match. A text without its own
     * click listener passes the click to its parent.
     */
    private fun tocar(d: Dialog, rotulo: String) = textos(d.window!!.decorView).first { it.text.startsWith(rotulo) }
        .let { (if (it.hasOnClickListeners()) it else it.parent as View).performClick() }
    private fun configuracoes(a: MainActivity): Dialog { a.findViewById<View>(R.id.btnConfig).performClick(); return dialogo() }

    /** A launcher app, as the head unit lists it. */
    private fun instalar(pkg: String, nome: String) = shadowOf(app.packageManager).run {
        val c = ComponentName(pkg, "$pkg.Main")
        installPackage(PackageInfo().apply {
            packageName = pkg; applicationInfo = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = nome }
        })
        addActivityIfNotPresent(c)
        addIntentFilterForActivity(c, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
    }

    @Test
    fun minimizarLigaPelaCentralEscolheOAppQueOServicoMandaParaOFundo() {
        val central = CentralAdbd()
        Prefs.p(app).edit().putString(AdbLocal.KEY_ENDERECO, "127.0.0.1:${central.porta}").commit()
        // the key was allowed when the app was activated
        AdbLocal.executar(app, listOf(AdbLocal.Comando.CONFERIR_WALLPAPER), 3000L); central.permitir()
        instalar("com.exemplo.musica", "Música"); instalar("com.waze", "Waze")

        val cfg = configuracoes(abrir())
        // The switch shows LIGANDO… while its command to the central runs.
        tocar(cfg, "LIGAR")
        assertTrue(textos(cfg.window!!.decorView).any { it.text == "LIGANDO…" })
        // Waits until a newer dialog, the app picker, replaces the settings as the newest dialog.
        repeat(500) { if (dialogo() === cfg) { Thread.sleep(10); rodar(50) } }
        // The last command enables MinimizarService as an accessibility service.
        assertTrue(central.comandos.last().contains("enabled_accessibility_services br.com.voltscreen/" +
            "com.solralin.wallpaper.service.MinimizarService"))
        val picker = dialogo() as AlertDialog
        assertEquals(1, picker.listView.adapter.count)                        // Waze is never offered
        // Checks the single entry and confirms, storing it as the app to minimize.
        picker.listView.performItemClick(null, 0, 0)
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        rodar(10)
        assertEquals(setOf("com.exemplo.musica"), Minimizar.apps(app))
        assertTrue(Minimizar.ligado(app))
        // The settings now list the chosen apps.
        assertTrue(textos(cfg.window!!.decorView).any { it.text.startsWith("Apps: ") })
        central.close()

        val svc = Robolectric.setupService(MinimizarService::class.java)
        fun evento(tipo: Int, pkg: String) = svc.onAccessibilityEvent(AccessibilityEvent.obtain(tipo).apply { packageName = pkg })
        // Minimizar.atraso is in seconds; the tests work in milliseconds.
        val atraso = Minimizar.atraso(app) * 1000L
        evento(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, "com.waze")
        rodar(atraso + 100)
        // An app that is not chosen triggers nothing, even after the full delay.
        assertTrue(shadowOf(svc).globalActionsPerformed.isEmpty())
        evento(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, "com.exemplo.musica")
        // The chosen app opens, and 500 ms before its delay ends, a tap on it arrives.
        rodar(atraso - 500)
        evento(AccessibilityEvent.TYPE_VIEW_CLICKED, "com.exemplo.musica")      // a tap: the count starts again
        rodar(600)
        // At atraso plus 100 ms after opening, nothing has fired, because the tap restarted the
        // countdown.
        assertTrue(shadowOf(svc).globalActionsPerformed.isEmpty())
        rodar(atraso)
        // Another full delay later, the service has sent exactly one HOME action.
        assertEquals(listOf(AccessibilityService.GLOBAL_ACTION_HOME), shadowOf(svc).globalActionsPerformed)
    }

    @Test
    fun ocultarIconesETempoSaoOQueOPapelDeParedeLe() {
        // The app is activated before the wallpaper's threads share its prefs file (see MainActivityTest).
        val cfg = configuracoes(abrir())
        // A 320 by 180 surface with our wallpaper engine running on it.
        val s = Superficie(320, 180)
        val e = s.ligarPapelDeParede()
        assertFalse(e.hideIconsOn)

        tocar(cfg, "Ocultar ícones: DESLIGADO")
        tocar(cfg, "Depois de 60 s sem toque")
        // The running engine picks up both changes within 100 ms of looper time, without being
        // restarted.
        rodar(100)
        assertTrue(e.hideIconsOn)
        assertEquals(120_000L, e.hideIconsDelayMs)
        // Stops the engine.
        e.onDestroy()
    }

    @Test
    fun pinDefinidoEPedidoAoAbrirETiradoDeixaDePedir() {
        tocar(configuracoes(abrir()), "DEFINIR UM PIN")
        val d = dialogo() as AlertDialog
        // Types the PIN into the only EditText of the PIN dialog and confirms.
        textos(d.window!!.decorView).filterIsInstance<EditText>().single().setText("2468")
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        rodar(10)

        val outra = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // With a PIN set, a new MainActivity keeps its root invisible and shows a dialog, which
        // the test dismisses.
        assertEquals(View.INVISIBLE, outra.findViewById<View>(R.id.rootAura).visibility)
        (dialogo() as AlertDialog).dismiss()

        // After TIRAR O PIN, the next MainActivity shows its root right away.
        tocar(configuracoes(abrir()), "TIRAR O PIN")
        val terceira = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(View.VISIBLE, terceira.findViewById<View>(R.id.rootAura).visibility)
    }

    @Test
    fun temaEscolhidoFicaEATelaMostra() {
        val a = abrir()
        tocar(configuracoes(a), "Grafite")
        // The chosen theme is stored, and Tema.atual reads it back.
        assertEquals(Tema.GRAFITE, Tema.atual(app))
        val nova = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // A new activity paints its root with the theme's background color.
        assertEquals(Tema.fundo(Tema.GRAFITE), (nova.findViewById<View>(R.id.rootAura).background as ColorDrawable).color)
    }
}
