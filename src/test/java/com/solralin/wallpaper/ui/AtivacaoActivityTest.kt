/*
 * Robolectric tests of the activation gate: the terms screen, trial activation over the head
 * unit's debugging channel, expiry, and the check of a license file. Before each test a
 * CentralAdbd starts on a local port, and its address is stored under AdbLocal.KEY_ENDERECO so
 * AdbLocal connects to it. The central records the commands, settings, launched wallpaper and key
 * authorization that the tests assert on. tela flattens every TextView of the window into one
 * string, tocar clicks a label, and esperar pumps the main looper until a condition holds or fails
 * with the screen text.
 */
package com.solralin.wallpaper.ui

import adbd.CentralAdbd
import android.app.Activity
import android.os.Environment
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.solralin.wallpaper.utils.AdbLocal
import com.solralin.wallpaper.utils.Aparelho
import com.solralin.wallpaper.utils.Licenca
import com.solralin.wallpaper.utils.Prefs
import com.solralin.wallpaper.utils.Termos
import java.io.File
import java.time.Duration
import java.util.Base64
import java.util.Random
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** A new user's path through the gate, against the stand-in debugging daemon of the head unit. */
@RunWith(RobolectricTestRunner::class)
class AtivacaoActivityTest {
    /**
     * A getter, so each use reads the current test's application.
     */
    private val ctx get() = RuntimeEnvironment.getApplication()
    private lateinit var central: CentralAdbd
    /**
     * The component the central reports as its wallpaper once ours is set.
     */
    private val nosso = "br.com.voltscreen/com.solralin.wallpaper.service.AuraWallpaperService"

    @Before fun ligarCentral() {
        central = CentralAdbd()
        // commit writes synchronously, so the address is stored before any activity or AdbLocal
        // call reads it.
        Prefs.p(ctx).edit().putString(AdbLocal.KEY_ENDERECO, "127.0.0.1:${central.porta}").commit()
    }

    /**
     * Closes the central after each test, so the next test starts a fresh one.
     */
    @After fun desligarCentral() = central.close()

    /**
     * Depth-first list of every TextView, including subclasses such as Button and EditText.
     */
    private fun textos(v: View): List<TextView> = when (v) {
        is TextView -> listOf(v)
        is ViewGroup -> (0 until v.childCount).flatMap { textos(v.getChildAt(it)) }
        else -> emptyList()
    }
    private fun tela(a: Activity) = textos(a.window.decorView).joinToString("\n") { it.text }
    /**
     * Finds the first view whose text equals the label exactly, and throws if none does. A text
     * without its own click listener passes the click to its parent container.
     */
    private fun tocar(a: Activity, rotulo: String) =
        textos(a.window.decorView).first { it.text.toString() == rotulo }.let { (if (it.hasOnClickListeners()) it else it.parent as View).performClick() }

    private fun esperar(a: Activity, cond: () -> Boolean) {
        // Up to 1500 rounds of 250 ms of looper time plus a 10 ms sleep. This gives the activity's
        // work with the central time to finish, and returns as soon as cond holds.
        repeat(1500) {
            if (cond()) return
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250)); Thread.sleep(10)
        }
        fail("tempo esgotado; na tela:\n" + tela(a))
    }

    /** The trial began long ago (trial_inicio in the app's prefs, as Licenca stores it). */
    private fun vencerTeste() = Prefs.p(ctx).edit().putLong("trial_inicio", 1000L).commit()

    /**
     * Builds the gate activity through its full setup.
     */
    private fun ativacao() = Robolectric.buildActivity(AtivacaoActivity::class.java).setup().get()

    @Test
    fun termosRecusadosNaoAtivamEAceitosLevamAAtivacao() {
        val gate = ativacao()
        // Without accepted terms, the gate sends the user to TermosActivity and finishes.
        assertEquals(TermosActivity::class.java.name, shadowOf(gate).nextStartedActivity.component!!.className)
        assertTrue(gate.isFinishing)

        var termos = Robolectric.buildActivity(TermosActivity::class.java).setup().get()
        assertTrue(tela(termos).contains("TERMOS DE USO E LICENÇA DO VOLTSCREEN"))
        assertTrue(tela(termos).contains(Termos.resumo().first()))
        tocar(termos, "RECUSAR")
        assertTrue(termos.isFinishing)
        // Refusing only closes the screen: nothing else starts, acceptance is not recorded, and no
        // command reaches the central.
        assertNull(shadowOf(termos).nextStartedActivity)
        assertFalse(Termos.aceito(ctx))
        assertTrue(central.comandos.isEmpty())

        termos = Robolectric.buildActivity(TermosActivity::class.java).setup().get()
        tocar(termos, "ACEITAR")
        assertTrue(Termos.aceito(ctx))
        // Accepting records acceptance and returns to the gate with the license still NOVO, since
        // no trial has started yet.
        assertEquals(AtivacaoActivity::class.java.name, shadowOf(termos).nextStartedActivity.component!!.className)
        assertEquals(Licenca.Estado.NOVO, Licenca.status(ctx).estado)
    }

    @Test
    fun ativarAgoraEsperaAAutorizacaoLigaTudoEComecaOTeste() {
        Termos.registrarAceite(ctx)
        val a = ativacao()
        assertTrue(tela(a).contains("TESTE GRÁTIS · 7 DIAS"))
        tocar(a, "ATIVAR AGORA")
        // The first attempt leaves the key unauthorized, so the screen asks for permission and the
        // wallpaper stays at the central's default.
        esperar(a) { tela(a).contains("SEMPRE PERMITIR no aviso") }
        assertEquals(CentralAdbd.PADRAO, central.papelDeParede)

        // Once the central allows the key, the activation still running on screen goes on to
        // success without another tap.
        central.permitir()
        esperar(a) { tela(a).contains("ATIVADO! Teste grátis: 7 dias.") }
        assertTrue(tela(a).contains("✓ Papel de parede na tela\n✓ Capa e coração liberados"))
        assertEquals(nosso, central.papelDeParede)
        assertEquals(Licenca.Estado.TRIAL, Licenca.status(ctx).estado)
        // The trial start kept by the app is also written to the head unit's global setting.
        assertEquals(Licenca.inicioNoApp(ctx).toString(), central.settings["global solralin_trial"])
        assertTrue(Prefs.wasRunning(ctx))
        // After success the gate closes itself.
        esperar(a) { a.isFinishing }
    }

    @Test
    fun testeVencidoDevolveOPapelDeParedeEMostraOCodigoDeCompra() {
        Termos.registrarAceite(ctx)
        // an earlier activation: the key was allowed and our wallpaper went on the air
        assertTrue(AdbLocal.executar(ctx, listOf(AdbLocal.Comando.ATIVAR_WALLPAPER), 3000L).autorizacaoPendente)
        central.permitir()
        assertTrue(AdbLocal.executar(ctx, listOf(AdbLocal.Comando.ATIVAR_WALLPAPER), 3000L).ok)
        assertEquals(nosso, central.papelDeParede)
        vencerTeste()

        val a = ativacao()
        assertTrue(tela(a).contains("TESTE ENCERRADO"))
        assertTrue(tela(a).contains("JÁ PAGUEI · VERIFICAR"))
        // The screen shows the device code, three groups of four hex digits.
        assertTrue(tela(a).contains(Aparelho.codigo(ctx)))
        assertTrue(Aparelho.codigo(ctx).matches(Regex("[0-9A-F]{4}-[0-9A-F]{4}-[0-9A-F]{4}")))
        assertNotNull(imagem(a.window.decorView)!!.drawable) // the purchase QR code
        // The expired gate hands the wallpaper back to the central's default on its own.
        esperar(a) { central.papelDeParede == CentralAdbd.PADRAO }
    }

    @Test
    fun arquivoDeLicencaInvalidoMantemOAppSemLicenca() {
        Termos.registrarAceite(ctx)
        vencerTeste()
        val chave = File(Environment.getExternalStorageDirectory(), "VoltScreen/voltscreen.key")
        chave.parentFile!!.mkdirs()
        // A key file of 64 random bytes from a fixed seed, Base64-encoded, placed where the gate
        // looks for it.
        chave.writeText(Base64.getEncoder().encodeToString(ByteArray(64).also { Random(7).nextBytes(it) }))

        val a = ativacao()
        tocar(a, "JÁ PAGUEI · VERIFICAR")
        assertTrue(tela(a).contains("Pagamento ainda não confirmado"))
        // The failed check keeps the app unlicensed and the state EXPIRADO.
        assertFalse(Licenca.licenciado(ctx))
        assertEquals(Licenca.Estado.EXPIRADO, Licenca.status(ctx).estado)
    }

    /**
     * The first ImageView in depth-first order, or null.
     */
    private fun imagem(v: View): ImageView? = when (v) {
        is ImageView -> v
        is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { imagem(v.getChildAt(it)) }
        else -> null
    }
}
