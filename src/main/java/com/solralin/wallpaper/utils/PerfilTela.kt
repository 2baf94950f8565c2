package com.solralin.wallpaper.utils

import android.graphics.Canvas

/**
 * Ajusta a área de desenho conforme o formato da tela: em retrato o conteúdo vai
 * num quadro 16:9 central; no modo mini (paisagem com altura entre 680 e 760) o
 * conteúdo sobe e é desenhado com uma altura virtual maior; nos demais casos
 * desenha direto.
 */
object PerfilTela {

    const val DESLOCAMENTO_MINI = 0.19027779f
    const val ALTURA_VIRTUAL_MINI = 1.0319444f

    /** A tela precisa ser landscape E ter altura dentro da faixa 680..760 pra ser mini. */
    fun ehMini(w: Float, h: Float): Boolean {
        // The range is inclusive. A square screen (w == h) is neither portrait nor mini, so it
        // draws directly.
        return w > h && h in 680f..760f
    }

    fun subirLayout(w: Float, h: Float): Float {
        // Example: a 1280x720 screen gives 720 × 0.19027779 ≈ 137 px. Portrait and non-mini
        // landscape give 0.
        return if (ehMini(w, h)) h * DESLOCAMENTO_MINI else 0f
    }

    /**
     * Toque transformado no espaço que o quadro() desenha: em retrato o y é
     * deslocado para o quadro 16:9 central; no mini soma o deslocamento ao y e
     * usa a altura virtual. Tela normal passa direto.
     * Devolve x, y, largura e altura.
     */
    fun toqueVirtual(x: Float, y: Float, w: Float, h: Float): FloatArray {
        return when {
            h > w -> { // retrato: quadro 16:9 central
                // Example: w = 1080 and h = 2400 give a 607.5 frame with a 896.25 offset. Touches
                // outside the frame get y below 0 or above its height.
                val altura = w * 9 / 16
                floatArrayOf(x, y - (h - altura) / 2f, w, altura)
            }
            ehMini(w, h) -> // mini: translação + altura virtual
                floatArrayOf(x, y + DESLOCAMENTO_MINI * h, w, h * ALTURA_VIRTUAL_MINI)
            else -> floatArrayOf(x, y, w, h)
        }
    }

    /** Chama desenhar com a largura e altura efetivas. Em retrato: preenche de preto
     * e desenha o conteúdo num quadro 16:9 central. No mini: sobe o canvas e desenha
     * com a altura virtual. */
    fun quadro(c: Canvas, w: Float, h: Float, desenhar: (wEf: Float, hEf: Float) -> Unit) {
        when {
            h > w -> { // retrato: quadro 16:9 central sobre fundo preto
                val altura = w * 9f / 16f
                c.drawColor(0xFF000000.toInt())
                c.save()
                // Translate comes before clipRect so the clip covers the band in frame
                // coordinates.
                c.translate(0f, (h - altura) / 2f)
                c.clipRect(0f, 0f, w, altura)
                desenhar(w, altura)
                c.restore()
            }
            ehMini(w, h) -> { // mini: sobe o conteúdo e estica até a altura virtual
                c.drawColor(0xFF05060A.toInt())
                c.save()
                c.translate(0f, -h * DESLOCAMENTO_MINI)
                desenhar(w, h * ALTURA_VIRTUAL_MINI)
                c.restore()
            }
            else -> desenhar(w, h)
        }
    }
}
