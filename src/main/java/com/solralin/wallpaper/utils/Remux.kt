package com.solralin.wallpaper.utils

import android.content.Context
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import android.net.Uri
import java.io.File
import java.nio.ByteBuffer

/**
 * Regrava a trilha de vídeo como um MP4 NOVO, copiando as amostras sem
 * decodificar, e embute a ROTAÇÃO pedida (setOrientationHint).
 */
object Remux {
    /** Arquivo temporário NOVO do corte; apaga os temporários antigos que não estão em emUso. */
    fun arquivoTemp(ctx: Context, emUso: Set<String> = emptySet()): File {
        // Files are matched by absolute path, so emUso needs absolute paths. A failed listing or
        // delete is ignored.
        runCatching { // limpa cortes TEMP antigos, exceto os que ainda estão em uso
            ctx.cacheDir.listFiles { f -> f.name.startsWith("corte_temp") && f.name.endsWith(".mp4") }
                ?.filter { it.absolutePath !in emUso }?.forEach { it.delete() }
        }
        // Two calls in the same millisecond return the same name.
        return File(ctx.cacheDir, "corte_temp_${System.currentTimeMillis()}.mp4")
    }

    /**
     * Copia só a trilha de vídeo para `destino`. Cópia pura de amostras, sem
     * decodificar: rápido e sem perda. `rotacao` vai no setOrientationHint do
     * muxer. Lê de `path` se for legível, senão de `uri`. true = saiu algo.
     */
    fun reorganizar(ctx: Context, uri: Uri?, path: String?, destino: File, rotacao: Int = 0): Boolean {
        destino.delete()
        val ex = MediaExtractor()
        var mux: MediaMuxer? = null
        var saiu = 0
        return runCatching {
            ex.apply {
                // A null uri with an unreadable path throws here and the call ends as false.
                if (path != null && File(path).canRead()) setDataSource(path) else setDataSource(ctx, uri!!, null)
            }
            val trilha = (0 until ex.trackCount).firstOrNull {
                ex.getTrackFormat(it).getString(MediaFormat.KEY_MIME)?.startsWith("video/") == true
            } ?: return false.also { runCatching { ex.release() }; destino.delete() }
            val fmt = ex.getTrackFormat(trilha)
            ex.selectTrack(trilha)
            val muxer = MediaMuxer(destino.path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
            mux = muxer
            // Values other than 0, 90, 180 or 270 make the muxer throw, which ends as false.
            if (rotacao != 0) muxer.setOrientationHint(rotacao) // antes de start()
            val saida = muxer.addTrack(fmt)
            muxer.start()
            // The buffer is at least 1 MiB, and 4 MiB when KEY_MAX_INPUT_SIZE is absent.
            val buf = ByteBuffer.allocate(maxOf(if (fmt.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE))
                fmt.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE) else 4 shl 20, 1 shl 20))
            val info = MediaCodec.BufferInfo()
            while (true) {
                val tam = ex.readSampleData(buf, 0)
                if (tam < 0) break
                info.offset = 0; info.size = tam
                info.presentationTimeUs = ex.sampleTime
                // Only the sync flag is carried over; other sample flags are dropped.
                info.flags = if (ex.sampleFlags and MediaExtractor.SAMPLE_FLAG_SYNC != 0)
                    MediaCodec.BUFFER_FLAG_KEY_FRAME else 0
                muxer.writeSampleData(saida, buf, info)
                saiu++
                if (!ex.advance()) break
            }
            muxer.stop()
            saiu > 0
        }.getOrElse { false }.also {
            // libera muxer e extractor também no caminho de erro
            runCatching { mux?.release() }
            runCatching { ex.release() }
            if (!it) destino.delete() // arquivo meio-escrito não serve
        }
    }
}
