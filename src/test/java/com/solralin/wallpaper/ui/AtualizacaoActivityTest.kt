/*
 * Robolectric tests of AtualizacaoActivity, the update prompt, in each state Ota leaves on disk: a
 * downloaded APK in the ota external folder plus the voltscreen_ota preferences. Before each test,
 * Ota's cycle is stopped and a CentralAdbd starts, with AdbLocal pointed at it. The car manager's
 * definir sets the gear and a second reading before anything runs. The tests then open the prompt
 * through the central's activity launch, install through the central, and check when gear changes,
 * Back or a timer close the prompt.
 */
package com.solralin.wallpaper.ui

import adbd.CentralAdbd
import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.hardware.BYDAutoManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.solralin.wallpaper.service.AuraWallpaperService
import com.solralin.wallpaper.utils.AdbLocal
import com.solralin.wallpaper.utils.Conteudo
import com.solralin.wallpaper.utils.Ota
import com.solralin.wallpaper.utils.Prefs
import java.io.File
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The update screen in each state Ota leaves, shown as Ota shows it: through the head unit's debugging channel. */
@RunWith(RobolectricTestRunner::class)
class AtualizacaoActivityTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var central: CentralAdbd
    /**
     * A getter, so the path follows the current test's application.
     */
    private val apk get() = File(app.getExternalFilesDir("ota"), "atualizacao.apk")

    @Before fun ligarCentral() {
        Ota.parar()   // a cycle left running by another test's service in this sandbox
        central = CentralAdbd()
        Prefs.p(app).edit().putString(AdbLocal.KEY_ENDERECO, "127.0.0.1:${central.porta}").commit()
        marcha(1)
        BYDAutoManager.definir(1013, -1807745016, 0.0)   // parado
    }

    @After fun desligarCentral() = central.close()

    /**
     * Sets the gear reading. The tests start from code 1 and switch to code 4, marked as D where
     * used.
     */
    private fun marcha(codigo: Int) = BYDAutoManager.definir(1011, 555745336, codigo)

    /** The key was allowed on an earlier activation. */
    private fun autorizar() {
        // This first command leaves the key pending at the central, and permitir then allows it,
        // so later commands from Ota and the activity succeed.
        AdbLocal.executar(app, listOf(AdbLocal.Comando.CONFERIR_WALLPAPER), 3000L)
        central.permitir()
    }

    /** What Ota leaves once a signed manifest's APK was downloaded and checked. */
    private fun pendente() {
        // Writes the APK file and the ready version code 12, version name 9.3 and release notes.
        apk.writeText("apk")
        app.getSharedPreferences("voltscreen_ota", Context.MODE_PRIVATE).edit()
            .putInt("pronta_vc", 12).putString("pronta_nome", "9.3").putString("notas", "Painel novo.").commit()
    }

    private fun textos(v: View): List<TextView> = when (v) {
        is TextView -> listOf(v)
        is ViewGroup -> (0 until v.childCount).flatMap { textos(v.getChildAt(it)) }
        else -> emptyList()
    }
    private fun tela(a: Activity) = textos(a.window.decorView).joinToString("\n") { it.text }
    private fun tocar(a: Activity, rotulo: String) = textos(a.window.decorView).first { it.text.toString() == rotulo }.performClick()
    /**
     * Advances the main looper clock by ms and runs every task that falls due.
     */
    private fun rodar(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun esperar(a: Activity?, cond: () -> Boolean) {
        // Up to 600 rounds of 250 ms of looper time plus a 10 ms sleep. a may be null when no
        // activity is open, and the failure then omits the screen text.
        repeat(600) { if (cond()) return; rodar(250); Thread.sleep(10) }
        fail("tempo esgotado" + (a?.let { "; na tela:\n" + tela(it) } ?: ""))
    }

    private fun abrir(i: Intent = Intent(app, AtualizacaoActivity::class.java)) =
        Robolectric.buildActivity(AtualizacaoActivity::class.java, i).setup().get()

    @Test
    fun cicloMostraACaixaPeloCanalEElaFechaQuandoOCarroSaiDeP() {
        autorizar(); pendente()
        // Creating the wallpaper service starts Ota's cycle, which later asks the central to
        // launch the prompt.
        val s = Robolectric.buildService(AuraWallpaperService::class.java).create()
        Conteudo.parar()   // not looked at here; its server is ConteudoOtaTest's
        rodar(180_000)     // Ota's first step
        // Waits until the central has recorded an activity launch.
        esperar(null) { central.atividades.isNotEmpty() }
        s.destroy()

        // Opens the prompt from the exact component the central was asked to start.
        val a = abrir(Intent().setComponent(ComponentName.unflattenFromString(central.atividades.single())))
        assertTrue(tela(a).startsWith("ATUALIZAÇÃO DISPONÍVEL\nVoltScreen 9.3\nPainel novo."))
        rodar(3000)
        // In the starting gear the prompt stays open through 3 s of looper time.
        assertFalse(a.isFinishing)
        marcha(4)   // D
        rodar(1100)
        // Within 1.1 s of the switch to D, the prompt closes.
        assertTrue(a.isFinishing)
    }

    @Test
    fun atualizarAgoraSemAutorizacaoMostraOErroEAutorizadoInstalaPeloCanal() {
        pendente()
        var a = abrir()
        // Without an allowed key, the prompt first shows ATUALIZANDO, then the error.
        tocar(a, "ATUALIZAR AGORA")
        assertTrue(tela(a).startsWith("ATUALIZANDO"))
        esperar(a) { tela(a).startsWith("NÃO DEU PARA ATUALIZAR AGORA") }
        assertTrue(tela(a).contains("A central não autorizou o VoltScreen"))
        // OK closes the error screen.
        tocar(a, "OK")
        assertTrue(a.isFinishing)

        central.permitir()
        a = abrir()
        tocar(a, "ATUALIZAR AGORA")
        esperar(a) { central.instalados.isNotEmpty() }
        // Once allowed, the install command carries the APK's absolute path.
        assertEquals(apk.absolutePath, central.instalados.single())
        marcha(4)
        a.onBackPressed()
        rodar(3000)
        assertFalse(a.isFinishing)
        // While installing, neither D nor Back closes the prompt.
        assertTrue(tela(a).startsWith("ATUALIZANDO"))
    }

    @Test
    fun semAtualizacaoFechaEConcluidaMostraAVersaoEFechaSozinha() {
        // With no pending update, the prompt finishes right after setup.
        assertTrue(abrir().isFinishing)

        // The concluido extra shows the finished-update screen instead.
        val a = abrir(Intent(app, AtualizacaoActivity::class.java).putExtra("concluido", true))
        assertTrue(tela(a).startsWith("✓  VOLTSCREEN ATUALIZADO\nVersão 9.2"))
        rodar(19_000)
        assertFalse(a.isFinishing)
        rodar(1_500)
        // That screen stays open through 19 s of looper time and closes by 20.5 s.
        assertTrue(a.isFinishing)
    }
}
