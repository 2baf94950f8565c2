package com.solralin.wallpaper.utils

import android.content.Context
import android.content.ContextWrapper
import android.content.SharedPreferences

/**
 * Editar sem aplicar na hora: pelo Context de `ctx()`, as prefs do app
 * (ARQ_PREFS) são lidas e gravadas no ARQUIVO do rascunho. As prefs aplicadas
 * (placar) só mudam quando aplicar() copia as CHAVES do rascunho para elas;
 * descartar() refaz o rascunho a partir do placar.
 */
object Rascunho {
    private const val ARQ_PREFS = "solralin_prefs"        // prefs aplicadas do app
    private const val ARQ_RASCUNHO = "solralin_rascunho"  // arquivo do rascunho

    /**
     * Keys not listed here are never copied by aplicar() or descartar().
     */
    private val CHAVES = listOf( // chaves copiadas entre rascunho e placar
        "carousel_effect", "carousel_duration",                     // carrossel
        "videos_mistura", "fotos_fora", "fotos_categoria",          // SORTEIO
        "video_selection", "video_transition", "video_duration",    // corte do vídeo
        "file_path", "uri", "is_video"                               // o vídeo em si
    )

    /** Devolve um Context em que o arquivo de prefs do app é redirecionado pro
     * rascunho; os demais arquivos passam direto. */
    fun ctx(base: Context): Context = object : ContextWrapper(base) {
        // Only this exact name is redirected. The rascunho always opens with mode 0 and ignores
        // the caller's mode.
        override fun getSharedPreferences(name: String, mode: Int): SharedPreferences =
            if (name == ARQ_PREFS) base.getSharedPreferences(ARQ_RASCUNHO, 0) else base.getSharedPreferences(name, mode)
    }

    private fun placar(c: Context) = Prefs.p(c)
    private fun rascunho(c: Context) = c.getSharedPreferences(ARQ_RASCUNHO, 0)

    /** Descarta: refaz o rascunho a partir do placar. */
    fun descartar(c: Context) = copiar(placar(c), rascunho(c))

    /** Aplica: copia o rascunho para o placar. */
    fun aplicar(c: Context) = copiar(rascunho(c), placar(c))

    private fun copiar(de: SharedPreferences, para: SharedPreferences) {
        // This takes a snapshot of the source, and all puts then go into one commit.
        val todos = de.all
        para.edit().apply {
            for (k in CHAVES) when (val v = todos[k]) {
                // A key missing in the source is removed from the destination, so both end
                // identical for CHAVES.
                null -> remove(k)
                is String -> putString(k, v)
                is Int -> putInt(k, v)
                is Long -> putLong(k, v)
                is Boolean -> putBoolean(k, v)
                is Float -> putFloat(k, v)
                is Set<*> -> putStringSet(k, v.filterIsInstance<String>().toSet())
            }
        }.commit()                               // COMMIT: grava no disco na hora
    }
}
