/*
 * Tests the video library's sorting and VideoInfo's limits under Robolectric. The mp4 helper
 * writes files made only of top-level boxes into the library's video folder and registers them as
 * 1920×1080 with the shadow metadata retriever. Library results split into accepted files and
 * files that need work, each with a reason.
 */
package com.solralin.wallpaper.utils

import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.nio.ByteBuffer

@RunWith(RobolectricTestRunner::class)
class VideoInfoTest {
    private val app = RuntimeEnvironment.getApplication()

    /** An MP4 of the given top-level boxes (16 bytes of body each), 1920×1080 to the retriever. */
    private fun mp4(nome: String, vararg caixas: String) = File(Biblioteca.pastaVideos(), nome).apply {
        parentFile!!.mkdirs()
        // Each box is 24 bytes: a 4-byte size of 24, the 4-byte type, and 16 zero bytes. frag.mp4
        // is therefore 96 bytes with a "moof" box after "moov".
        writeBytes(caixas.map { ByteBuffer.allocate(24).putInt(24).put(it.toByteArray()).array() }.reduce(ByteArray::plus))
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "1920")
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "1080")
    }

    @Test
    fun aBibliotecaDeixaDeForaOFragmentadoEOQueNaoEH264() {
        val ok = mp4("ok.mp4", "ftyp", "moov", "mdat")
        val frag = mp4("frag.mp4", "ftyp", "moov", "moof", "mdat")
        val hevc = mp4("hevc.mp4", "ftyp", "moov", "mdat")
        // Only hevc.mp4 gets an extractor track, with an HEVC format. ok.mp4 has none registered
        // and is still accepted.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(hevc.path),
            MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_HEVC, 1920, 1080), ByteArray(16))
        val v = Biblioteca.videos(app)
        assertEquals(listOf(ok.path), v.arquivos)
        // Both rejected files are listed in name order, frag before hevc.
        assertEquals(listOf(frag.path, hevc.path), v.precisam)
        assertTrue(VideoInfo.motivoArquivo(app, frag, false)!!.contains("fragmentado"))
        assertTrue(VideoInfo.motivoArquivo(app, hevc, false)!!.contains("H.264"))
    }

    @Test
    fun ateh1080pDeitadoOuDePeEmMp4() {
        fun motivo(w: Int, h: Int, mime: String = "video/mp4") =
            VideoInfo.motivo(VideoInfo.Info(0, 5000, w, h, 0, mime, false, MediaFormat.MIMETYPE_VIDEO_AVC))
        // 1080p passes in either orientation. 2560×1440 and 1920×1200 exceed it, and webm is
        // refused even at 720p.
        assertNull(motivo(1920, 1080))
        assertNull(motivo(1080, 1920))
        assertNotNull(motivo(2560, 1440))
        assertNotNull(motivo(1920, 1200))
        assertNotNull(motivo(1280, 720, "video/webm"))
        // 12 000 ms prints as 0:12. 8 808 038 bytes ÷ 1 048 576 ≈ 8.4 prints as "8,4 MB", with a
        // decimal comma.
        assertEquals("1920×1080 · 0:12 · 8,4 MB", VideoInfo.Info(8_808_038, 12_000, 1920, 1080, 0, null, false).resumo())
    }
}
