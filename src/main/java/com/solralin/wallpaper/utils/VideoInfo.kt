package com.solralin.wallpaper.utils

import android.content.Context
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.net.Uri
import java.io.DataInputStream
import java.io.File
import java.io.InputStream
import java.util.Locale

/**
 * Lê o que o carro precisa saber de um vídeo (tamanho, duração, rotação, codec, se o MP4 é
 * fragmentado) e diz por que ele não toca como está. O preparo (Conversor) resolve todos os
 * motivos: cópia em 1080p, H.264, sem som, com o MP4 inteiro.
 */
object VideoInfo {
    /** 1080p, deitado ou de pé: o que o carro toca e o tamanho das cópias do Conversor. */
    const val MAX_LADO = 1920
    const val MAX_CURTO = 1080

    class Info(
        val bytes: Long,
        val duracaoMs: Long,
        val largura: Int,
        val altura: Int,
        val rotacao: Int,
        val mime: String?,
        val fragmentado: Boolean,
        /** Mime da trilha de vídeo ("video/avc" = H.264); null se não deu para ler. */
        val codec: String? = null,
    ) {
        /** "1920×1080 · 0:12 · 8,4 MB", como aparece nos seletores. */
        fun resumo(): String =
            "${largura}×${altura} · ${tempo(duracaoMs)} · ${String.format(Locale("pt", "BR"), "%.1f", bytes / 1048576.0)} MB"
    }

    /** Bloqueante. Lê de `path` se for legível, senão de `uri`; null se não abrir. */
    fun ler(ctx: Context, uri: Uri?, path: String?): Info? {
        val arq = path?.let { File(it) }?.takeIf { it.canRead() }
        val r = MediaMetadataRetriever()
        return try {
            if (arq != null) r.setDataSource(arq.path) else r.setDataSource(ctx, uri ?: return null)
            fun num(k: Int) = r.extractMetadata(k)?.toLongOrNull() ?: 0L
            val bytes = arq?.length()
                ?: ctx.contentResolver.openAssetFileDescriptor(uri!!, "r")?.use { it.length } ?: 0L
            Info(
                bytes = bytes,
                duracaoMs = num(MediaMetadataRetriever.METADATA_KEY_DURATION),
                largura = num(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH).toInt(),
                altura = num(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT).toInt(),
                rotacao = num(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION).toInt(),
                mime = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE),
                fragmentado = runCatching {
                    (arq?.inputStream() ?: ctx.contentResolver.openInputStream(uri!!))?.use { temMoof(it) }
                }.getOrNull() ?: false,
                codec = codecDe(ctx, arq, uri),
            )
        } catch (_: Throwable) {
            null
        } finally {
            runCatching { r.release() }
        }
    }

    /** Por que o carro não toca este vídeo como está; null quando toca. */
    fun motivo(info: Info): String? {
        val longo = maxOf(info.largura, info.altura)
        val curto = minOf(info.largura, info.altura)
        return when {
            info.fragmentado -> "Este vídeo foi gravado em pedaços (MP4 fragmentado) e o carro não consegue tocar assim."
            longo > MAX_LADO || curto > MAX_CURTO -> "Este vídeo é maior que 1080p (${info.largura}×${info.altura}) e pesa demais para o carro."
            // mime is the container (MediaMetadataRetriever), codec the video track's format.
            info.mime != null && info.mime != "video/mp4" ->
                "O carro não toca este formato de vídeo (${info.mime})."
            info.codec != null && info.codec != MediaFormat.MIMETYPE_VIDEO_AVC ->
                "Este vídeo não está em H.264 (${info.codec.removePrefix("video/")}) e o carro não toca assim."
            else -> null
        }
    }

    private val lembrados = HashMap<String, Pair<Long, String?>>()

    /**
     * [motivo] de um arquivo local; "não abre" também conta como motivo. Com [lembrar], a resposta
     * fica guardada até o arquivo mudar de tamanho ou data, porque a biblioteca varre a pasta a
     * cada vez.
     */
    fun motivoArquivo(ctx: Context, f: File, lembrar: Boolean): String? {
        val marca = f.length() * 31 + f.lastModified()
        if (lembrar) synchronized(lembrados) { lembrados[f.path]?.takeIf { it.first == marca }?.let { return it.second } }
        val m = ler(ctx, null, f.path)?.let { motivo(it) } ?: if (f.canRead()) null else "Não deu para abrir este vídeo."
        if (lembrar) synchronized(lembrados) { lembrados[f.path] = marca to m }
        return m
    }

    /** 75000 → "1:15"; 6500 → "0:06.5" (décimos só abaixo de 10 s). */
    fun tempo(ms: Long): String {
        val s = ms / 1000
        val base = "${s / 60}:${"%02d".format(s % 60)}"
        return if (ms < 10_000 && ms % 1000 != 0L) "$base.${(ms % 1000) / 100}" else base
    }

    private fun codecDe(ctx: Context, arq: File?, uri: Uri?): String? {
        val ex = MediaExtractor()
        return try {
            if (arq != null) ex.setDataSource(arq.path) else ex.setDataSource(ctx, uri!!, null)
            (0 until ex.trackCount).firstNotNullOfOrNull { i ->
                ex.getTrackFormat(i).getString(MediaFormat.KEY_MIME)?.takeIf { it.startsWith("video/") }
            }
        } catch (_: Throwable) {
            null
        } finally {
            runCatching { ex.release() }
        }
    }

    /** Percorre as caixas de topo do MP4: uma 'moof' quer dizer que ele é fragmentado. */
    private fun temMoof(ins: InputStream): Boolean {
        val d = DataInputStream(ins.buffered())
        repeat(64) {
            val tam = d.readInt().toLong() and 0xFFFFFFFFL
            val tipo = ByteArray(4).also { d.readFully(it) }.toString(Charsets.US_ASCII)
            if (tipo == "moof") return true
            val resto = when (tam) {
                1L -> d.readLong() - 16
                0L -> return false
                else -> tam - 8
            }
            var falta = resto
            while (falta > 0) { val n = d.skip(falta); if (n <= 0) return false; falta -= n }
        }
        return false
    }
}
