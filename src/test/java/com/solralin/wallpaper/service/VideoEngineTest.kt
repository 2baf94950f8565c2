package com.solralin.wallpaper.service

import android.content.Intent
import android.graphics.PixelFormat
import android.graphics.SurfaceTexture
import android.os.Looper
import com.solralin.wallpaper.Superficie
import com.solralin.wallpaper.ligarPapelDeParede
import com.solralin.wallpaper.model.WallpaperMode
import com.solralin.wallpaper.utils.Prefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.lang.ref.WeakReference
import java.nio.ByteBuffer
import java.time.Duration

/**
 * VIDEO mode. Robolectric has no video decoder and no OpenGL: the players open the test-made files
 * but show no frame, and GL calls do nothing. A decoded frame is played by the call the native
 * side makes on its SurfaceTexture ([primeiroQuadro]). The test surface has no Surface, so
 * VideoGL.desenhar stops before EGL: the drawing itself (window surface, the four transitions'
 * shader, the fill by aspect) is checked by reading only.
 */
@RunWith(RobolectricTestRunner::class)
class VideoEngineTest {
    private val app = RuntimeEnvironment.getApplication()
    private val pasta = File(app.filesDir, "videos").apply { mkdirs() }

    /** A tiny WebM (EBML): one VP8 track of 320x180 and one frame, 6 s; it opens with no decoder. */
    private fun webm(nome: String): String {
        fun el(id: Int, vararg d: ByteArray): ByteArray {
            val corpo = d.fold(ByteArray(0)) { a, b -> a + b }
            val idb = ByteBuffer.allocate(4).putInt(id).array().dropWhile { it == 0.toByte() }.toByteArray()
            return idb + byteArrayOf(1) + ByteBuffer.allocate(8).putLong(corpo.size.toLong()).array().copyOfRange(1, 8) + corpo
        }
        fun u(v: Long) = ByteBuffer.allocate(8).putLong(v).array()
        val f = File(pasta, nome)
        f.writeBytes(el(0x1A45DFA3, el(0x4282, "webm".toByteArray())) + el(0x18538067,
            el(0x1549A966, el(0x2AD7B1, u(1_000_000)), el(0x4489, ByteBuffer.allocate(8).putDouble(6000.0).array())),
            el(0x1654AE6B, el(0xAE, el(0xD7, u(1)), el(0x73C5, u(1)), el(0x83, u(1)), el(0x86, "V_VP8".toByteArray()),
                el(0xE0, el(0xB0, u(320)), el(0xBA, u(180))))),
            el(0x1F43B675, el(0xE7, u(0)), el(0xA3, byteArrayOf(0x81.toByte(), 0, 0, 0x80.toByte()) + ByteArray(64)))))
        return f.path
    }

    /** As Android's wallpaper host does: bind, create the engine, hand it a surface, show it. */
    private fun ligar(): Pair<AuraWallpaperService.AuraEngine, Superficie> {
        Prefs.saveMode(app, WallpaperMode.VIDEO)
        val s = Superficie(1280, 600)
        val e = s.ligarPapelDeParede()
        rodar(100)
        return e to s
    }

    private fun rodar(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Lets the GL thread run what is due at the current (fake) time. */
    private fun rodarGl(e: AuraWallpaperService.AuraEngine) = shadowOf(e.glHandler!!.looper).idle()

    /** What the native side does when the decoder puts a frame on the incoming video's SurfaceTexture. */
    private fun primeiroQuadro(e: AuraWallpaperService.AuraEngine) {
        SurfaceTexture::class.java.getDeclaredMethod("postEventFromNative", WeakReference::class.java)
            .apply { isAccessible = true }.invoke(null, WeakReference(e.saidaNova!!.textura))
        rodarGl(e)
    }

    /** Runs the players' own threads (real time) until [ok] holds, for at most 10 s. */
    private fun ate(ok: () -> Boolean) {
        val fim = System.currentTimeMillis() + 10_000
        while (!ok() && System.currentTimeMillis() < fim) { rodar(20); Thread.sleep(20) }
    }

    @Test
    fun videosTrocamNaOrdemATempoComATransicao() {
        val vs = listOf(webm("a.mp4"), webm("b.mp4"), webm("c.mp4"))
        Prefs.saveVideoSelection(app, vs)
        Prefs.saveVideoDuration(app, 15)
        Prefs.saveVideoTransition(app, "ONDA")
        val (e, _) = ligar()
        assertTrue(e.videoAtivo())
        assertEquals(vs, e.videos)
        assertEquals(0, e.videoIdx)
        assertFalse(e.aguardandoNovo)   // the first video shows with no transition

        rodar(14_800)
        assertEquals(0, e.videoIdx)
        rodar(200)
        assertEquals(1, e.videoIdx)
        // The outgoing video stays on screen until the incoming one has a frame.
        assertTrue(e.aguardandoNovo)
        assertEquals(0L, e.transInicio)
        primeiroQuadro(e)
        assertFalse(e.aguardandoNovo)
        val inicio = e.transInicio
        assertTrue(inicio > 0)
        rodar(600); rodarGl(e)
        assertEquals(inicio, e.transInicio)   // TransTick keeps drawing it
        rodar(700); rodarGl(e)
        assertEquals(0L, e.transInicio)       // and ends it after TRANS_MS

        rodar(15_000)
        assertEquals(2, e.videoIdx)
        rodar(15_000)
        assertEquals(0, e.videoIdx)
    }

    @Test
    fun erroDoPlayerPulaAvisaATelaEDesiste() {
        val lixo = File(pasta, "lixo.mp4").apply { writeBytes(ByteArray(4096) { (it * 7).toByte() }) }.path
        val sumido = File(pasta, "sumido.mp4").path
        Prefs.saveVideoSelection(app, listOf(lixo, sumido))
        val (e, _) = ligar()
        // lixo (unreadable: 3003), sumido (I/O: 2005, the main screen is told), lixo again: 3 in a row.
        ate { !e.videoAtivo() }
        assertFalse(e.videoAtivo())
        assertEquals(3, e.falhasSeguidas)
        assertNull(e.glHandler)
        assertEquals(1, shadowOf(app).broadcastIntents.count { it.action == "com.solralin.wallpaper.URI_INVALID" })
    }

    @Test
    fun tudoSeSoltaNaPerdaDaSuperficieENaTrocaDeModo() {
        Prefs.saveFilePath(app, webm("unico.mp4"))   // no selection: the single applied file
        val (e, s) = ligar()
        assertEquals(listOf(File(pasta, "unico.mp4").path), e.videos)
        val gl = e.glHandler!!.looper.thread

        e.onSurfaceDestroyed(s)
        assertFalse(e.videoAtivo())
        gl.join(1000)
        assertFalse(gl.isAlive)
        e.onSurfaceCreated(s); e.onSurfaceChanged(s, PixelFormat.RGBA_8888, s.largura, s.altura)
        assertTrue(e.videoAtivo())

        Prefs.saveMode(app, WallpaperMode.DYNAMIC)
        app.sendBroadcast(Intent(AuraWallpaperService.ACTION_RELOAD).setPackage(app.packageName))
        rodar(100)
        assertFalse(e.videoAtivo())
        assertNull(e.saidaNova)
    }
}
