/*
 * Runs the wallpaper service's catalogue and update cycles against a local ServidorPasta that
 * serves files from the cache dir and records each request path. Setup stops any cycles left
 * running, starts the server, marks the app debuggable, and points the two debug URL properties at
 * the server. servicoAte creates the service, advances virtual time until a condition holds, then
 * destroys the service and joins the cycle threads. The tests check that a badly signed catalogue
 * is refused with the library left alone, and that a device in trial never calls the update
 * server.
 */
package com.solralin.wallpaper.utils

import android.content.Context
import android.content.pm.ApplicationInfo
import android.os.Environment
import android.os.Looper
import com.solralin.wallpaper.service.AuraWallpaperService
import java.io.File
import java.time.Duration
import java.util.Base64
import java.util.Random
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
import org.robolectric.shadows.ShadowSystemProperties
import servidor.ServidorPasta

/** The catalogue and update cycles as the wallpaper service starts them, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class ConteudoOtaTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var servidor: ServidorPasta

    /** A debuggable run whose test URLs point at the stand-in server. */
    @Before fun ligarServidor() {
        Conteudo.parar(); Ota.parar()   // cycles left running by another test's service in this sandbox
        servidor = ServidorPasta(File(app.cacheDir, "servidor").apply { mkdirs() })
        app.applicationInfo.flags = app.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
        ShadowSystemProperties.override("debug.voltscreen.conteudo_url", servidor.url + "conteudo/")
        ShadowSystemProperties.override("debug.voltscreen.ota_url", servidor.url + "ota/")
    }

    @After fun desligarServidor() = servidor.close()

    /** Starts the service and lets time run until [cond], as the cycles' threads answer. */
    private fun servicoAte(cond: () -> Boolean) {
        val s = Robolectric.buildService(AuraWallpaperService::class.java).create()
        try {
            // Each of up to 400 rounds moves the main looper 1 s of virtual time and sleeps 20 ms
            // of real time. That means up to 400 virtual seconds and about 8 real seconds before
            // failing with the requests the server saw.
            repeat(400) {
                if (cond()) return
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); Thread.sleep(20)
            }
            fail("tempo esgotado; pedidos: ${servidor.pedidos}")
        } finally {
            s.destroy()
            // Joins threads named "conteudo" and "ota" for up to 5 s each, so a cycle cannot keep
            // writing into the next test's sandbox.
            Thread.getAllStackTraces().keys.filter { it.name == "conteudo" || it.name == "ota" }.forEach { it.join(5000) }
        }
    }

    /**
     * A missing log reads as an empty string, so the wait condition simply stays false until the
     * log is written.
     */
    private fun log() = File(Environment.getExternalStorageDirectory(), "VoltScreen/voltscreen.log").let { if (it.exists()) it.readText() else "" }

    @Test
    fun catalogoSemAssinaturaValidaEhRecusadoEABibliotecaFica() {
        // The item's hash is computed from the real bytes, so the only thing wrong in this
        // catalogue is its signature.
        val item = File(servidor.pasta, "conteudo/Praia/mar.mp4").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(2048) { it.toByte() }) }
        File(servidor.pasta, "conteudo/catalogo.json").writeText(
            """{"versao":3,"categorias":[{"nome":"Praia","itens":[{"arquivo":"Praia/mar.mp4","sha256":"${sha256(item)}"}]}]}""")
        // 64 bytes from a Random seeded with 3, Base64 encoded. The same invalid signature is
        // produced on every run.
        File(servidor.pasta, "conteudo/catalogo.sig").writeText(
            Base64.getEncoder().encodeToString(ByteArray(64).also { Random(3).nextBytes(it) }))
        // The library already holds a category that this catalogue no longer lists.
        val antigo = File(Conteudo.pasta(), "Cidade/rua.mp4").apply { parentFile!!.mkdirs(); writeText("video") }

        servicoAte { log().contains("conteudo: catalogo com assinatura INVALIDA") }

        // Only the catalogue and its signature were fetched. No item was downloaded after the
        // signature check failed.
        assertEquals(listOf("/conteudo/catalogo.json", "/conteudo/catalogo.sig"), servidor.pedidos.filter { it.startsWith("/conteudo/") })
        assertEquals(listOf("Cidade"), Conteudo.pasta().list()!!.toList())
        assertEquals("video", antigo.readText())
        // The refused catalogue's version is never stored, so it is not remembered as installed.
        assertFalse(app.getSharedPreferences("voltscreen_conteudo", Context.MODE_PRIVATE).contains("versao"))
    }

    @Test
    fun aparelhoEmTesteNaoConsultaOServidorDeAtualizacao() {
        // A trial started now puts the licence in TRIAL, as the next assertion confirms before the
        // service starts.
        Prefs.p(app).edit().putLong("trial_inicio", System.currentTimeMillis()).commit()
        File(servidor.pasta, "ota").mkdirs()
        File(servidor.pasta, "ota/manifesto.json").writeText("""{"versionCode":99,"sha256":"00","apk":"a.apk"}""")
        val ota = app.getSharedPreferences("voltscreen_ota", Context.MODE_PRIVATE)
        assertEquals(Licenca.Estado.TRIAL, Licenca.status(app).estado)

        // "consultou_em" appearing in the update prefs shows the cycle ran its check. Only then is
        // the absence of any /ota/ request meaningful.
        servicoAte { ota.contains("consultou_em") }

        assertTrue(servidor.pedidos.none { it.startsWith("/ota/") })
    }

    /**
     * Lowercase hex with two digits per byte, the same form the catalogue's "sha256" field holds.
     */
    private fun sha256(f: File) = java.security.MessageDigest.getInstance("SHA-256").digest(f.readBytes()).joinToString("") { "%02x".format(it) }
}
