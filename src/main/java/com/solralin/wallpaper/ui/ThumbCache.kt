package com.solralin.wallpaper.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.provider.OpenableColumns
import android.util.LruCache
import java.io.File

/** Still thumbnails of the grids, by path or URI; an eighth of the heap at most. */
object ThumbCache {
    private val cache = object : LruCache<String, Bitmap>((Runtime.getRuntime().maxMemory() / 8 / 1024).toInt()) {
        override fun sizeOf(key: String, value: Bitmap) = value.byteCount / 1024
    }

    fun get(path: String): Bitmap? = cache.get(path)
    fun put(path: String, bmp: Bitmap) { cache.put(path, bmp) }
}

private val EXT_VIDEO = setOf("mp4", "m4v", "mkv", "webm", "3gp", "mov")

private fun ehUri(path: String) = path.startsWith("content://") || path.startsWith("file://")

/** Scales [b] to fit inside [w]×[h], keeping its shape; the source is recycled when a copy was made. */
private fun encaixar(b: Bitmap, w: Int, h: Int): Bitmap {
    val k = minOf(w.toFloat() / b.width, h.toFloat() / b.height)
    if (k >= 1f) return b
    val s = Bitmap.createScaledBitmap(b, maxOf(1, (b.width * k).toInt()), maxOf(1, (b.height * k).toInt()), true)
    if (s !== b) b.recycle()
    return s
}

/**
 * [n] frames spread over the video (one frame: at a tenth of it, past a black start), each fitted
 * to [w]×[h]. Blocking; empty when the video does not open.
 */
fun extractVideoFrames(ctx: Context, path: String, n: Int, w: Int, h: Int): List<Bitmap> {
    val r = MediaMetadataRetriever()
    return try {
        if (ehUri(path)) r.setDataSource(ctx, Uri.parse(path)) else r.setDataSource(path)
        val durUs = (r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0L) * 1000
        (0 until n).mapNotNull { i ->
            val t = if (n == 1) durUs / 10 else durUs * (i + 1) / (n + 1)
            r.getFrameAtTime(t, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)?.let { encaixar(it, w, h) }
        }
    } catch (_: Throwable) {
        emptyList()
    } finally {
        runCatching { r.release() }
    }
}

/** A photo decoded at about [w]×[h] (power-of-two sampling, then fitted). Blocking; null when unreadable. */
fun loadImageThumb(ctx: Context, path: String, w: Int, h: Int): Bitmap? = try {
    fun abrir() = if (ehUri(path)) ctx.contentResolver.openInputStream(Uri.parse(path)) else File(path).inputStream()
    val o = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    abrir()?.use { BitmapFactory.decodeStream(it, null, o) }
    var amostra = 1
    while (o.outWidth / (amostra * 2) >= w && o.outHeight / (amostra * 2) >= h) amostra *= 2
    abrir()?.use { BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = amostra }) }
        ?.let { encaixar(it, w, h) }
} catch (_: Throwable) { null }

/** The name a user knows a file or URI by, without its extension. */
fun displayName(ctx: Context, path: String): String {
    val uri = if (ehUri(path)) Uri.parse(path) else null
    val nome = uri?.let { u ->
        runCatching {
            ctx.contentResolver.query(u, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                ?.use { c -> if (c.moveToFirst()) c.getString(0) else null }
        }.getOrNull() ?: u.lastPathSegment
    } ?: path
    val simples = nome.substringAfterLast('/')
    return simples.substringBeforeLast('.').ifBlank { simples }
}

/** A video (by its type for a content URI, by its extension for a file) rather than a photo. */
fun isVideoEntry(ctx: Context, path: String): Boolean =
    if (path.startsWith("content://")) ctx.contentResolver.getType(Uri.parse(path))?.startsWith("video/") == true
    else path.substringAfterLast('.', "").lowercase() in EXT_VIDEO
