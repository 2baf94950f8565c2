package com.solralin.wallpaper.utils

import java.io.File

/**
 * Reconheço vídeo de texto pela marca da categoria. Vídeo de texto pesa metade: cabem dois
 * pra um de fundo cheio. O sabor de texto é marcado na mão na categoria, guardado como um
 * arquivo oculto vazio ".texto" DENTRO da pasta da categoria.
 */
object VideoLeve {
    // CAPACIDADE é o orçamento total, em "unidades" onde um vídeo de fundo vale
    // 1 e um de texto meio (0,5). É separado do MAX_ABSOLUTO (o teto absoluto de quantidade).
    const val CAPACIDADE = 3f      // 6 (textos) × 0,5 = 3
    const val PESO_TEXTO = 0.5f    // vídeo de texto pesa metade
    const val MAX_ABSOLUTO = 6     // teto rígido de quantidade (todos textos)
    private const val MARCA = ".texto"

    /** Essa categoria é de textos? Lê do próprio arquivo de marca dentro dela. */
    fun categoriaDeTexto(cat: String): Boolean {
        // An empty name is never a text category.
        if (cat.isEmpty()) return false
        return File(Biblioteca.pastaCategoria(cat), MARCA).exists()
    }

    /** Marca ou desmarca a categoria como de textos. true se gravou/apagou. */
    fun marcarTexto(cat: String, texto: Boolean): Boolean {
        if (cat.isEmpty()) return false
        val marca = File(Biblioteca.pastaCategoria(cat), MARCA)
        return try {
            if (texto) {
                // Already marked or unmarked counts as success, so repeated calls are harmless.
                if (marca.exists()) true else marca.createNewFile()
            } else {
                if (marca.exists()) marca.delete() else true
            }
        } catch (e: Throwable) {
            false
        }
    }

    /** Peso de um vídeo: 0,5 se mora numa categoria de textos, 1 nas demais. */
    fun peso(path: String): Float =
        if (categoriaDeTexto(Biblioteca.categoria(path))) PESO_TEXTO else 1f

    /** Peso total de uma lista de vídeos. */
    fun soma(paths: List<String>): Float = paths.sumOf { peso(it).toDouble() }.toFloat()

    /**
     * Devolve a lista COMPLETA se couber na CAPACIDADE, senão o maior PREFIXO que cabe,
     * preservando a ordem. Já limita ao teto absoluto.
     */
    fun cortar(paths: List<String>): List<String> {
        val ok = mutableListOf<String>()
        var peso = 0f
        for (p in paths) {
            // Count limit applies even when weight still fits.
            if (ok.size >= MAX_ABSOLUTO) break
            val w = this.peso(p)
            // Stops at the first video that does not fit, so later lighter ones are never tried
            // and order is kept. The 0.001 slack absorbs float rounding at exactly 3. Weights 1,
            // 1, 0.5, 1 give 2.5, then 3.5 exceeds the limit, so three are returned.
            if (peso + w > CAPACIDADE + 0.001f) break   // o próximo não cabe, para
            peso += w
            ok += p
        }
        return ok
    }

    /**
     * Quantos vídeos cabem de uma vez vindos de uma categoria só: 6 se for de textos,
     * 3 nas demais.
     */
    fun cabemNa(cat: String): Int = if (categoriaDeTexto(cat)) MAX_ABSOLUTO else 3
}
