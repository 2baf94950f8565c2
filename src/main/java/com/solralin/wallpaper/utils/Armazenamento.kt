package com.solralin.wallpaper.utils

import android.os.StatFs
import java.io.File

/**
 * Mede o espaço livre do armazenamento externo e o uso das pastas do
 * VoltScreen, classificando o nível de alerta. Sem bloquear.
 */
object Armazenamento {

    private const val GB = 1024L * 1024L * 1024L

    // Limites em BYTES livres.
    fun limiteAtencao(total: Long): Long = maxOf(5 * GB, total / 10)
    /**
     * The critical floor is 2 GB or 4% of the total, whichever is larger. With 128 GiB total, 4%
     * is about 5.1 GiB. With 32 GiB total, 4% is 1.28 GiB, so the 2 GB floor applies.
     */
    fun limiteCritico(total: Long): Long = maxOf(2 * GB, total * 4 / 100)

    // Quando não nulo, substitui o espaço livre medido.
    @Volatile var simularLivre: Long? = null

    enum class Nivel { OK, ATENCAO, CRITICO }

    class Uso(
        val total: Long,
        val livre: Long,
        val videos: Long,
        val fotos: Long,
        val maiores: List<Pair<File, Long>>,
    ) {
        val doVoltScreen: Long get() = videos + fotos
        /**
         * Clamped because the folder sums and a simulated free value can add up to more than the
         * total.
         */
        val outros: Long get() = (total - livre - doVoltScreen).coerceAtLeast(0L)
        val nivel: Nivel get() = nivelDe(livre, total)
    }

    fun nivelDe(livre: Long, total: Long): Nivel = when {
        // A total of zero or less means the measurement failed, so no alert is raised.
        total <= 0 -> Nivel.OK
        livre < limiteCritico(total) -> Nivel.CRITICO
        livre < limiteAtencao(total) -> Nivel.ATENCAO
        else -> Nivel.OK
    }

    /** (total, livre) do armazenamento externo. */
    fun espaco(): Pair<Long, Long> {
        return try {
            val sf = StatFs(android.os.Environment.getExternalStorageDirectory().path)
            sf.totalBytes to (simularLivre ?: sf.availableBytes)
        } catch (_: Throwable) { 0L to 0L }
    }

    /** Mede as pastas da biblioteca (Biblioteca.pastaVideos e pastaFotos). */
    fun medir(): Uso {
        val (total, livre) = espaco()
        val todos = mutableListOf<Pair<File, Long>>()
        val videos = somar(Biblioteca.pastaVideos(), todos)
        // Passes null so that only videos are ranked in the largest-files list.
        val fotos = somar(Biblioteca.pastaFotos(), null)
        return Uso(total, livre, videos, fotos, todos.sortedByDescending { it.second }.take(3))
    }

    private fun somar(dir: File, lista: MutableList<Pair<File, Long>>?, nivel: Int = 0): Long {
        // Files below the fourth level of subfolders are not counted.
        if (nivel > 3) return 0L // profundidade máxima de subpastas
        var t = 0L
        try {
            dir.listFiles()?.forEach { f ->
                if (f.isDirectory) t += somar(f, lista, nivel + 1)
                else {
                    val n = f.length(); t += n; lista?.add(f to n)
                }
            }
        } catch (_: Throwable) {}
        return t
    }

    /** Cabe baixar `bytes` sem estourar o limite crítico? */
    fun cabe(bytes: Long): Boolean {
        val (total, livre) = espaco()
        if (total <= 0) return true // sem medida → deixa baixar
        // A negative size counts as zero, so it never adds free space.
        return livre - maxOf(0L, bytes) >= limiteCritico(total)
    }

    /** "6 GB" / "850 MB" / "180 KB". */
    fun texto(b: Long): String {
        val br = java.util.Locale("pt", "BR")
        return when {
            // Below 10 GB one decimal is shown, using a pt-BR comma: 6.5 GB prints as "6,5 GB".
            b >= GB -> String.format(br, if (b >= 10 * GB) "%.0f GB" else "%.1f GB", b.toDouble() / GB)
            b >= 1048576 -> String.format(br, "%.0f MB", b.toDouble() / 1048576)
            else -> String.format(br, "%.0f KB", b.toDouble() / 1024)
        }
    }
}
