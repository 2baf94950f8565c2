package com.solralin.wallpaper.service

import android.app.Activity
import android.app.Dialog
import android.app.NotificationManager
import android.content.Intent
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import com.solralin.wallpaper.R
import com.solralin.wallpaper.ui.LinhaDoTempo
import com.solralin.wallpaper.ui.MainActivity
import com.solralin.wallpaper.utils.Biblioteca
import com.solralin.wallpaper.utils.Conversor
import com.solralin.wallpaper.utils.Licenca
import com.solralin.wallpaper.utils.Termos
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.time.Duration
import java.util.concurrent.CountDownLatch

@RunWith(RobolectricTestRunner::class)
class PreparoServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val nm get() = app.getSystemService(NotificationManager::class.java)

    private fun rodar(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    private fun esperar(ate: () -> Boolean) { repeat(200) { if (!ate()) { Thread.sleep(20); rodar(20) } }; assertTrue(ate()) }

    /** The main screen of an activated user. */
    private fun tela(): MainActivity {
        Termos.registrarAceite(app); Licenca.iniciarTrialSeNovo(app)
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /** A 4K video of 20 s in the library folder, as the retriever reads it. */
    private fun video4k(): File = File(Biblioteca.pastaVideos(), "praia.mp4").apply {
        parentFile!!.mkdirs(); writeBytes(ByteArray(2048))
        for ((k, v) in listOf(MediaMetadataRetriever.METADATA_KEY_DURATION to "20000",
                MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH to "3840", MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT to "2160"))
            ShadowMediaMetadataRetriever.addMetadata(path, k, v)
    }

    private fun <T : View> achar(v: View, tipo: Class<T>, ok: (T) -> Boolean = { true }): T? =
        if (tipo.isInstance(v) && ok(tipo.cast(v)!!)) tipo.cast(v)
        else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { achar(g.getChildAt(it), tipo, ok) } }
    private fun texto(d: Dialog = ShadowDialog.getLatestDialog(), t: String) =
        achar(d.window!!.decorView, TextView::class.java) { it.text == t }

    /** The service as Android runs it from the intent the app sent. */
    private fun servico(): PreparoService {
        val i = shadowOf(app).nextStartedService
        assertEquals(PreparoService::class.java.name, i.component!!.className)
        return Robolectric.buildService(PreparoService::class.java, i).create().startCommand(0, 1).get()
    }

    @Test
    fun trechoEscolhidoVaiParaOServicoQueAvisaOFim() {
        val act = tela()
        val f = video4k()
        act.findViewById<View>(R.id.btnImportVideo).performClick()      // the video tab's import: the system picker
        val escolha = shadowOf(act).nextStartedActivityForResult
        shadowOf(act).receiveResult(escolha.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(f)))
        esperar { ShadowDialog.getLatestDialog()?.isShowing == true }

        // The segment picker: 5 s at first, held between 3 and 6 s.
        val seletor = ShadowDialog.getLatestDialog()
        val linha = achar(seletor.window!!.decorView, LinhaDoTempo::class.java)!!
        assertEquals(0L to 5000L, linha.inicio to linha.fim)
        linha.ajustar(1, 3000); assertEquals(6000L, linha.fim)
        linha.ajustar(1, -5000); assertEquals(3000L, linha.fim)
        LinhaDoTempo(act).definir(0, 0, 0)   // a duration not known yet sets no window, and fails not

        // Storage nearly full: the cut is refused and nothing is queued.
        val raiz = Environment.getExternalStorageDirectory()
        ShadowStatFs.registerStats(raiz, 1000, 10, 10)
        texto(seletor, "CORTAR E ADICIONAR")!!.performClick()
        assertTrue(texto(t = "POUCO ESPAÇO NA CENTRAL") != null)
        assertNull(shadowOf(app).peekNextStartedService())

        ShadowDialog.getLatestDialog().dismiss()
        ShadowStatFs.registerStats(raiz, 1_000_000, 900_000, 900_000)
        texto(seletor, "CORTAR E ADICIONAR")!!.performClick()
        assertFalse(seletor.isShowing)
        val pedido = shadowOf(app).peekNextStartedService()
        assertEquals(3000L, pedido.getLongExtra("dur", 0))
        assertEquals(File(f.parentFile, "praia (carro).mp4").path, pedido.getStringExtra("destino"))

        val svc = servico()
        // No codec here: Conversor finds no video to decode, and that is the end the service reports.
        esperar { shadowOf(svc).isStoppedBySelf }       // the queue is empty: the service ends
        assertFalse(PreparoService.ocupado())
        val fim = shadowOf(nm).getNotification(4202)
        assertEquals("Não deu para preparar o vídeo", fim.extras.getString("android.title"))
        assertEquals(MainActivity::class.java.name, shadowOf(fim.contentIntent).savedIntent.component!!.className)
        rodar(100)
        assertEquals(View.GONE, act.findViewById<View>(R.id.cardPreparar).visibility)
        assertTrue(texto(t = "NÃO DEU PARA PREPARAR ESTE VÍDEO") != null)
    }

    @Test
    fun andamentoNaNotificacaoENoCartaoECancelarPeloCartao() {
        val f = video4k()
        // A decoder that holds the conversion until the test lets it go.
        val solta = CountDownLatch(1)
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(f.path),
            MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 3840, 2160), ByteArray(4096))
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, ShadowMediaCodec.CodecConfig(4096, 4096) { _, _ -> solta.await() })
        val act = tela()
        PreparoService.iniciar(act, null, f.path, 1000, 4000, File(f.parentFile, "praia (carro).mp4"), false)
        val svc = servico()
        esperar { Conversor.rodando }
        assertTrue(shadowOf(svc).lastForegroundNotification.extras.getString("android.title")!!.startsWith("Preparando vídeo para o carro"))

        rodar(1000)                                      // the notification is refreshed at most once a second
        Conversor::class.java.getDeclaredField("progresso").apply { isAccessible = true }.setFloat(null, 0.5f)
        Conversor.ouvinte!!.progresso(0.5f)              // what the encoder reports at half the cut
        val notif = shadowOf(nm).getNotification(4201)
        assertEquals("Preparando vídeo para o carro · 50%", notif.extras.getString("android.title"))
        assertEquals("com.solralin.wallpaper.PREPARO_CANCELAR", shadowOf(notif.actions[0].actionIntent).savedIntent.action)
        rodar(300)
        val card = act.findViewById<View>(R.id.cardPreparar)
        assertEquals(View.VISIBLE, card.visibility)
        assertEquals(50, act.findViewById<ProgressBar>(R.id.pbPreparar).progress)

        card.performClick()
        texto(t = "CANCELAR PREPARO")!!.performClick()
        solta.countDown()
        esperar { shadowOf(svc).isStoppedBySelf }
        assertNull(shadowOf(nm).getNotification(4202))   // a cancel gets no "done" notice
        rodar(100)
        assertEquals("Preparo cancelado", ShadowToast.getTextOfLatestToast())
        assertEquals(0f, Conversor.progresso)            // what the next job's card opens at
        assertEquals(View.GONE, card.visibility)
        assertFalse(File(f.parentFile, "praia (carro).mp4").exists())
    }
}
