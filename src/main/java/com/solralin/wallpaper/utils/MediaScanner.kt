/*
 * Reads video and image entries from MediaStore on both the internal and external volumes. scan
 * gathers them as one list. Each volume's rows come newest first by DATE_ADDED, and an optional
 * folder narrows rows by their DATA path. getFoldersWithCount tallies rows by the parent directory
 * of DATA and returns one entry per directory, sorted by path. No state is kept between calls, so
 * every call queries the resolver again.
 */
package com.solralin.wallpaper.utils

import android.content.Context
import android.net.Uri
import android.provider.MediaStore
import com.solralin.wallpaper.model.MediaItem
import com.solralin.wallpaper.ui.FolderItem
import java.io.File

object MediaScanner {

    fun scan(ctx: Context, folder: String? = null): List<MediaItem> {
        val items = mutableListOf<MediaItem>()
        // Videos are added first, then images, with no merge by date, so a newer image still comes
        // after every video.
        items += scanVideos(ctx, folder)
        items += scanImages(ctx, folder)
        return items
    }

    /** Retorna lista de pastas únicas com contagem de itens */
    fun getFoldersWithCount(ctx: Context): List<FolderItem> {
        val map = mutableMapOf<String, Int>()

        // Vídeos
        val vProj = arrayOf(MediaStore.Video.Media.DATA)
        listOf(
            MediaStore.Video.Media.INTERNAL_CONTENT_URI,
            MediaStore.Video.Media.EXTERNAL_CONTENT_URI
        ).forEach { uri ->
            ctx.contentResolver.query(uri, vProj, null, null, null)?.use { cursor ->
                val col = cursor.getColumnIndex(MediaStore.Video.Media.DATA)
                // return@forEach leaves only this volume's lambda, so the loop still goes on to
                // the next URI.
                if (col < 0) return@forEach
                while (cursor.moveToNext()) {
                    // Rows whose path has no parent directory are skipped instead of counted.
                    val dir = File(cursor.getString(col)).parent ?: continue
                    // For example, two videos and one image under /sdcard/DCIM end as a count of 3
                    // for that key.
                    map[dir] = (map[dir] ?: 0) + 1
                }
            }
        }

        // Imagens
        val iProj = arrayOf(MediaStore.Images.Media.DATA)
        listOf(
            MediaStore.Images.Media.INTERNAL_CONTENT_URI,
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        ).forEach { uri ->
            ctx.contentResolver.query(uri, iProj, null, null, null)?.use { cursor ->
                val col = cursor.getColumnIndex(MediaStore.Images.Media.DATA)
                if (col < 0) return@forEach
                while (cursor.moveToNext()) {
                    val dir = File(cursor.getString(col)).parent ?: continue
                    map[dir] = (map[dir] ?: 0) + 1
                }
            }
        }

        // The key is the full path and the label is the text after the last slash, so
        // "/sdcard/DCIM" is shown as "DCIM".
        return map.entries
            .sortedBy { it.key }
            .map { FolderItem(it.key, it.key.substringAfterLast("/"), it.value) }
    }

    private fun scanVideos(ctx: Context, folder: String?): List<MediaItem> {
        val items = mutableListOf<MediaItem>()
        val proj = arrayOf(
            MediaStore.Video.Media._ID,
            MediaStore.Video.Media.DISPLAY_NAME,
            MediaStore.Video.Media.DATA
        )
        // The pattern "$folder/%" also matches nested files: "/sdcard/Movies" matches both
        // "/sdcard/Movies/a.mp4" and "/sdcard/Movies/x/b.mp4". With no folder, the selection and
        // its args are null, so every row is returned.
        val (sel, args) = if (folder != null)
            "${MediaStore.Video.Media.DATA} LIKE ?" to arrayOf("$folder/%")
        else null to null

        listOf(
            MediaStore.Video.Media.INTERNAL_CONTENT_URI,
            MediaStore.Video.Media.EXTERNAL_CONTENT_URI
        ).forEach { uri ->
            ctx.contentResolver.query(uri, proj, sel, args, "${MediaStore.Video.Media.DATE_ADDED} DESC")
                ?.use { cursor ->
                    val idCol = cursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID)
                    val nameCol = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DISPLAY_NAME)
                    while (cursor.moveToNext()) {
                        val id = cursor.getLong(idCol)
                        // The item URI is the volume URI with the row id appended, and true marks
                        // the item as a video.
                        items += MediaItem(id, Uri.withAppendedPath(uri, id.toString()), cursor.getString(nameCol), true)
                    }
                }
        }
        return items
    }

    private fun scanImages(ctx: Context, folder: String?): List<MediaItem> {
        val items = mutableListOf<MediaItem>()
        val proj = arrayOf(
            MediaStore.Images.Media._ID,
            MediaStore.Images.Media.DISPLAY_NAME,
            MediaStore.Images.Media.DATA
        )
        val (sel, args) = if (folder != null)
            "${MediaStore.Images.Media.DATA} LIKE ?" to arrayOf("$folder/%")
        else null to null

        listOf(
            MediaStore.Images.Media.INTERNAL_CONTENT_URI,
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        ).forEach { uri ->
            ctx.contentResolver.query(uri, proj, sel, args, "${MediaStore.Images.Media.DATE_ADDED} DESC")
                ?.use { cursor ->
                    val idCol = cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID)
                    val nameCol = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME)
                    while (cursor.moveToNext()) {
                        val id = cursor.getLong(idCol)
                        // This mirrors scanVideos, but false marks the item as an image.
                        items += MediaItem(id, Uri.withAppendedPath(uri, id.toString()), cursor.getString(nameCol), false)
                    }
                }
        }
        return items
    }
}
