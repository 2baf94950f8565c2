package com.solralin.wallpaper.modes

import android.content.Context
import android.graphics.Canvas

/** Um renderer dinâmico de wallpaper. Stateless quanto ao config — recebe o DadosCarro por frame. */
interface Dinamico {
    /** Define uma cor de tema do usuário (0 = usar a cor padrão da paleta). */
    var corTema: Int
        get() = 0
        set(_) {}
    /** Desenha um frame. dt = delta de tempo desde o frame anterior. */
    fun draw(c: Canvas, w: Float, h: Float, dt: Float, d: DadosCarro)
    /** Carrega recursos do modo (padrão: nada). */
    fun carregar(ctx: Context) {}
    /** true = reage à música. */
    val usaMusica: Boolean
        get() = false
    /** Libera recursos do renderer (padrão: nada). */
    fun liberar() {}
    /** Intervalo (ms) entre frames deste modo; padrão 33 ms (~30fps). */
    fun intervaloMs(@Suppress("UNUSED_PARAMETER") d: DadosCarro): Long = 33L

    /**
     * The lists below give the selectable style keys. They are what normalizar, criar and nome
     * accept.
     */
    companion object {
        // Paineis baseados em dados do carro / telemetria.
        val PAINEIS = listOf("OEM", "ESPORTIVO", "STATUS", "ENERGIA",
            "CEU", "COCKPIT")
        // Auras musicais.
        val MUSICA = listOf("BARRAS", "ANEL", "AURORA", "LED", "RETRO", "VINIL",
            "AMBIENTE", "CAIXAS", "PALCO", "GUITARRA", "BATERIA", "TUNEL", "BAIXO", "CAVAQUINHO", "NOTAS", "VIVA")
        // Todos os estilos selecionaveis.
        val TODOS = PAINEIS + MUSICA
        fun normalizar(estilo: String) = when (estilo) {
            "ECONOMIA", "ARVORE" -> "OEM"
            "CASSETE" -> "VINIL"
            "ONDA", "PIXELS", "FOGOS", "MONTANHAS" -> "AMBIENTE"
            "GALAXIA" -> "AURORA"
            else -> estilo
        }
        // Paineis que respeitam a cor de tema escolhida.
        val COM_COR = setOf("OEM", "ESPORTIVO", "STATUS", "ENERGIA",
            "COCKPIT")

        /**
         * The specific keys are tested before the `k in MUSICA` fallback. RETRO, VINIL and
         * AMBIENTE reach MusicaCapaDynamic, and unknown names, including "OEM", reach
         * PainelOemDynamic.
         */
        fun criar(estilo: String): Dinamico {
            val k = normalizar(estilo)
            return when {
                k == "ESPORTIVO" -> PainelEsportivoDynamic()
                k == "STATUS" -> PainelStatusDynamic()
                k == "ENERGIA" -> FluxoEnergiaDynamic()
                k == "CEU" -> CeuRealDynamic()
                k == "ECONOMIA" -> EconomiaDynamic()
                k == "ARVORE" -> ArvoreEcoDynamic()
                k == "COCKPIT" -> CockpitDynamic()

                k == "BARRAS" -> EspectroDynamic(k)
                k == "ANEL" -> EspectroDynamic(k)
                k == "AURORA" -> EspectroDynamic(k)
                k == "LED" -> EspectroDynamic(k)

                k == "CAIXAS" -> BandaDynamic(k)
                k == "PALCO" -> BandaDynamic(k)
                k == "GUITARRA" -> BandaDynamic(k)
                k == "BAIXO" -> BandaDynamic(k)
                k == "CAVAQUINHO" -> BandaDynamic(k)
                k == "BATERIA" -> BandaDynamic(k)
                k == "TUNEL" -> BandaDynamic(k)

                k == "NOTAS" -> NotasDynamic()
                k == "VIVA" -> CapaVivaDynamic()
                // Must stay after the specific music branches, or those would get
                // MusicaCapaDynamic instead.
                k in MUSICA -> MusicaCapaDynamic(k)
                else -> PainelOemDynamic()
            }
        }

        /**
         * Normalizes first, so aliases show their target's name. Unknown keys show "Painel OEM",
         * matching criar's fallback.
         */
        fun nome(estilo: String): String = when (normalizar(estilo)) {
            "ESPORTIVO" -> "Esportivo"; "CEU" -> "C\u00e9u Real"; "STATUS" -> "Status do Carro"; "ENERGIA" -> "Fluxo de Energia"
            "ECONOMIA" -> "Economia"; "ARVORE" -> "\u00c1rvore Eco"; "COCKPIT" -> "Cockpit"
            "BARRAS" -> "Barras de Neon"; "ANEL" -> "Anel"; "AURORA" -> "Aurora"; "LED" -> "LED de Som"
            "RETRO" -> "Retrowave"; "VINIL" -> "Vinil"
            "AMBIENTE" -> "Capa Ambiente"; "CAIXAS" -> "Caixas de Som"; "PALCO" -> "Palco"
            "GUITARRA" -> "Guitarra"; "BATERIA" -> "Bateria"; "TUNEL" -> "T\u00fanel de Neon"
            "BAIXO" -> "Contrabaixo"; "CAVAQUINHO" -> "Cavaquinho"; "NOTAS" -> "Estrada de Notas"
            "VIVA" -> "Capa Viva"
            else -> "Painel OEM"
        }
    }
}
