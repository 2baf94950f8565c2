package com.solralin.wallpaper.modes

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

class BandaDynamic : EfeitoMusicaBase() {
    private var chaveTnH = 0f
    private var chaveTnW = 0f
    private var fundoTun: RadialGradient? = null
    private var haloCapaTun: RadialGradient? = null
    private var proxAnel = 0
    private var tapa = 0f
    private var tremorPrato = 0f
    private var vivoBat = 0f
    private val p: Paint
    private val filtro: Paint
    private val traco: Paint
    private val r: RectF
    private val m: Matrix
    private val pratoLuz: Array<LinearGradient?>
    private val pratoHalo: Array<RadialGradient?>
    private val NANEL: Int
    private val anelS: FloatArray
    private val anelCor: FloatArray
    private var velTun = 0f
    private var desdeAnel = 0f
    private var versaoTn = 0

    /**
     * Um prato: halo ao bater, máscara da faixa, anéis concêntricos, disco na cor do prato e borda.
     * [vv] é a intensidade do impacto; [vivoBat] e [tremorPrato] produzem o balanço.
     */
    private fun prato(c: Canvas, idx: Int, cx: Float, cy: Float, rx: Float, ryBase: Float, vv: Float, h: Float) {
        // An index without a cached shader skips the whole cymbal, halo included.
        val shader = pratoLuz[idx] ?: return
        val cor = corPrato(idx)

        // BALANÇO: o pico inclina o prato e ele oscila, voltando ao repouso.
        val tilt = sin(tremorPrato + idx * 2.1f) * ryBase * (0.3f * vivoBat + 3.0f * vv)
        val lo = vv * 0.5f
        val ry = ryBase * (1.0f + lo)     // agiganta no impacto
        val cyP = cy + tilt * 0.3f        // inclinação → leve descida de um lado

        // HALO DE LUZ na faixa ao bater; desaparece quando o prato cala.
        pratoHalo[idx]?.let { halo ->
            if (vv > 0.05f) {
                val hRx = rx * 1.55f; val hRy = ry * 3.6f
                // Scaling, then translating, lets one cached shader serve any size and position
                // without reallocation.
                m.setScale(hRx, hRy); m.postTranslate(cx, cyP); halo.setLocalMatrix(m)
                rect(cx - hRx, cyP - hRy, cx + hRx, cyP + hRy)
                p.shader = halo; p.color = Color.BLACK; p.alpha = (35 + 200 * vv).toInt().coerceIn(0, 255)
                // p is shared by every draw, so shader and alpha are restored here.
                c.drawOval(r, p); p.shader = null; p.alpha = 255
            }
        }

        // Prato [0]: cópia mais estreita da faixa, deslocada para baixo (sobe no impacto).
        if (idx == 0) {
            // At rest the copy sits 1.5·ryBase below the centre. At vv = 1 it rises to 0.4·ryBase.
            val sy = cyP + ryBase * (1.5f - 1.1f * vv)
            val sRx = rx * 0.92f; val sRy = ry * 0.8f
            m.setScale(sRx, sRy); m.postTranslate(cx, sy); shader.setLocalMatrix(m)
            rect(cx - sRx, sy - sRy, cx + sRx, sy + sRy)
            p.shader = shader; p.color = Color.WHITE; p.alpha = 190
            c.drawOval(r, p); p.shader = null; p.alpha = 255
        }

        // MÁSCARA da faixa — agiganta no impacto.
        m.setScale(rx, ry); m.postTranslate(cx, cyP)
        shader.setLocalMatrix(m)
        rect(cx - rx, cyP - ry, cx + rx, cyP + ry)
        p.shader = shader; p.color = Color.WHITE
        c.drawOval(r, p); p.shader = null

        // LINHAS CONCÊNTRICAS finas na faixa.
        traco.color = (0x40 shl 24)
        traco.strokeWidth = max(1f, h * 0.0016f)
        for (k in 1 until 4) {                       // 3 anéis concêntricos
            // f = 0.25, 0.5, 0.75 of the outer oval.
            val f = k / 4.0f
            rect(cx - rx * f, cyP - ry * f, cx + rx * f, cyP + ry * f)
            c.drawOval(r, traco)
        }

        // Disco menor na COR do prato, mais claro conforme [vv].
        val loF = lo + 0.35f
        p.shader = null; p.color = PaletaCapa.clarear(cor, loF)
        rect(cx - rx * 0.17f, cyP - ry * 0.5f, cx + rx * 0.17f, cyP + ry * 0.5f)
        c.drawOval(r, p)

        // BORDA na cor do prato clareada; alfa e espessura seguem [vv].
        val edgeA = (55 + 200 * vv).toInt().coerceIn(0, 255)
        traco.color = Estilo.comAlfa(PaletaCapa.clarear(cor, 0.7f), edgeA)
        traco.strokeWidth = max(1.2f, h * (0.0016f + 0.004f * vv))
        rect(cx - rx, cyP - ry, cx + rx, cyP + ry)
        c.drawOval(r, traco)
    }

    /**
     * Reuses the single RectF, so drawing allocates nothing per frame.
     */
    private fun rect(left: Float, top: Float, right: Float, bottom: Float) = r.set(left, top, right, bottom)

    /** Duas BAQUETAS (diagonais). Posição fixa, SOBE ao bater. */
    private fun baquetas(c: Canvas, w: Float, h: Float) {
        val px = w * 0.31f
        val py = h * 0.7f
        val comp = h * 0.21f                 // comprimento da baqueta
        // tapa lifts both sticks by up to 0.11h and opens their angles by 0.32 rad in opposite
        // directions.
        val base = h * 0.11f * tapa           // sobe ao bater
        for (i in 0..1) {
            val dir = if (i == 0) -1f else 1f
            // diagonais: esquerda para-cima-esquerda, direita para-cima-direita
            val ang = (if (i == 0) -2.45f else -0.7f) + dir * 0.32f * tapa
            val ex = px + dir * h * 0.04f
            val ey = py - h * 0.015f - base
            val ix = ex + cos(ang) * comp
            val iy = ey + sin(ang) * comp
            // contorno escuro
            traco.color = -0xd5e3f0
            traco.strokeWidth = max(2f, h * 0.0095f)
            c.drawLine(ex, ey, ix, iy, traco)
            // corpo claro
            traco.color = -0x1c3460
            traco.strokeWidth = max(1.5f, h * 0.0068f)
            c.drawLine(ex, ey, ix, iy, traco)
            // ponta
            p.shader = null; p.color = -0xf2244
            c.drawCircle(ex, ey, h * 0.0085f, p)
        }
    }

    /**
     * Túnel em PERSPECTIVA: raias saindo do centro, anéis que crescem em direção à borda a cada
     * batida e, no centro, a ARTE (capa), que cresce com o pulso e o grave.
     */
    private fun tunel(c: Canvas, w: Float, h: Float, dt: Float) {
        val cx = w * 0.56f
        val cy = h * 0.55f
        val reach = h * 1.15f                      // alcance dos anéis
        val rVao0 = h * 0.058f                     // meio lado base da arte

        // Gradientes recriados só no resize/troca de paleta.
        if (chaveTnW != w || chaveTnH != h) { chaveTnW = w; chaveTnH = h; versaoTn = -1 }
        if (versaoTn != paleta.versao) {
            versaoTn = paleta.versao
            fundoTun = RadialGradient(cx, cy, h * 0.95f,
                intArrayOf(
                    Estilo.comAlfa(paleta.cor(0), 110),
                    Estilo.comAlfa(paleta.cor(2), 38),
                    Estilo.comAlfa(paleta.cor(2), 0)),
                floatArrayOf(0f, 0.45f, 1f), Shader.TileMode.CLAMP
            )
            // halo radial em volta da arte
            haloCapaTun = RadialGradient(cx, cy, h * 0.20f,
                intArrayOf(
                    Estilo.comAlfa(PaletaCapa.clarear(paleta.cor(0), 0.6f), 190),
                    Estilo.comAlfa(paleta.cor(1), 70),
                    Estilo.comAlfa(paleta.cor(1), 0)),
                floatArrayOf(0f, 0.40f, 1f), Shader.TileMode.CLAMP
            )
        }
        c.drawColor(-0xfbfbf6)
        // o fundo radial fica mais visível com o grave e o pulso
        p.shader = fundoTun
        // With a shader set, only the paint's alpha applies, not its RGB. Here the alpha ranges
        // from 85 up to 250.
        p.color = Color.BLACK; p.alpha = (85 + grave * 95 + 70 * pulso).toInt().coerceIn(0, 255)
        c.drawCircle(cx, cy, h * 0.95f, p)
        p.shader = null
        p.alpha = 255

        // Velocidade dos anéis segue o grave; um anel novo a cada batida (no mínimo 0,16 s entre eles)
        // ou a cada 0,32 s.
        val vel = max(grave, banda(0.12f, 0.75f))
        // Exponential smoothing toward 0.15 + vel·0.5. At dt = 0.016 s it closes about 2.6% of the
        // gap per frame. The cap at 1 makes a long frame jump straight to the target instead of
        // overshooting it.
        velTun += (0.15f + vel * 0.5f - velTun) * min(1f, dt * 1.6f)
        val peso = batida()
        desdeAnel += dt
        if ((peso > 0f && desdeAnel > 0.16f) || desdeAnel > 0.32f) {
            desdeAnel = 0f
            // New rings start at 0.02, not 0, because a value ≤ 0 marks a free slot in the ring
            // loop.
            anelS[proxAnel] = 0.02f
            // Spreads ring colours along the palette: slots 0, 1, 2, 3, 4 get 0, 0.29, 0.58, 0.87,
            // 0.16.
            anelCor[proxAnel] = (0.29f * proxAnel) % 1f
            // This is a circular buffer. When all NANEL slots are busy, the oldest ring is
            // overwritten.
            proxAnel = (proxAnel + 1) % NANEL
        }

        // Raias radiais CLARAS (cor [0] clareada) saindo do centro.
        val cRaia = PaletaCapa.clarear(paleta.cor(0), 0.1f + 0.4f * pulso)
        val nRaias = 9
        // The range is inclusive, so 10 rays are drawn.
        for (i in 0..nRaias) {
            // This is a horizontal pixel offset at the top and bottom edges, not an angle. It runs
            // from −1.3w (i = 0) to +1.3w (i = 9), symmetric about cx.
            val ang = (i - nRaias / 2f) * (w * 2.6f / nRaias)
            if (i % 2 == 0) {                         // pares ganham também um traço largo e fraco
                traco.strokeWidth = 0.006f * h
                traco.color = Estilo.comAlfa(cRaia, 28)
                c.drawLine(cx, cy, cx + ang, h * 1.04f, traco)
                c.drawLine(cx, cy, cx + ang, -h * 0.04f, traco)
            }
            traco.strokeWidth = h * 0.0018f
            traco.color = Estilo.comAlfa(cRaia, 115)
            c.drawLine(cx, cy, cx + ang, h * 1.04f, traco)
            c.drawLine(cx, cy, cx + ang, -h * 0.04f, traco)
        }

        // Halo em volta da arte, mais forte com o pulso ou o grave.
        haloCapaTun?.let { h2 ->
            p.shader = h2; p.color = Color.BLACK
            p.alpha = (115 + 140 * max(pulso, grave)).toInt().coerceIn(0, 255)
            c.drawCircle(cx, cy, h * 0.20f, p)
            p.shader = null; p.alpha = 255
        }

        // ARTE do álbum no centro, com moldura que engrossa com o pulso.
        val tun = arte()
        // At rest the side is 0.116h. With pulso = grave = 1 it grows by a factor of 1.19.
        val rVao = rVao0 * 2.0f * (1f + pulso * 0.14f + grave * 0.05f)   // lado: 2× [rVao0] no repouso, maior ao bater
        val meio = rVao / 2.0f
        r.set(cx - meio, cy - meio, cx + meio, cy + meio)
        filtro.alpha = 255
        // A null source rectangle scales the whole bitmap into r.
        c.drawBitmap(tun, null, r, filtro)
        traco.color = Estilo.comAlfa(PaletaCapa.clarear(paleta.cor(0), 0.55f), (95 + 160 * pulso).toInt().coerceIn(0, 255))
        traco.strokeWidth = max(1.2f, h * (0.0018f + 0.005f * pulso))
        c.drawRect(r, traco)

        // Anéis concêntricos: o raio cresce com s², fade no fim.
        for (i in 0 until NANEL) {
            val s = anelS[i]
            if (s <= 0f) continue
            val n = s + velTun * dt
            if (n >= 0.88f) { anelS[i] = 0f; continue }
            // The ring's state advances before the size check below, so rings hidden behind the
            // art still age.
            anelS[i] = n
            // Quadratic growth makes rings crawl near the centre and speed up outward. At n = 0.5,
            // ry = 1.15h·0.25 ≈ 0.29h.
            val ry = reach * n * n
            // Rings smaller than 1.6·rVao0 (≈ 0.093h) would sit under the art and are not drawn.
            if (ry < rVao0 * 1.6f) continue
            val rx = ry * 1.5f                             // elipse achatada (perspectiva)
            // Alpha stays full until n = 0.62 and then falls linearly to 0 at the 0.88 cutoff. For
            // example, n = 0.75 gives 0.5.
            val fade = ((0.88f - n) / 0.26f).coerceIn(0f, 1f)
            val acc = PaletaCapa.clarear(paleta.cor(anelCor[i]), 0.12f + 0.38f * pulso)
            r.set(cx - rx, cy - ry, cx + rx, cy + ry)
            if (n > 0.34f) {                                   // halo largo
                traco.color = Estilo.comAlfa(acc, (60f * fade * (0.35f + 0.65f * n)).toInt().coerceIn(0, 255))
                traco.strokeWidth = h * (0.007f + 0.03f * n)
                c.drawOval(r, traco)
            }
            traco.color = Estilo.comAlfa(acc, (fade * 240).toInt().coerceIn(0, 255))
            traco.strokeWidth = h * (0.0016f + 0.0075f * n)
            c.drawOval(r, traco)
        }
    }

    override val mostraCartao: Boolean
        get() = false

    /** Dados de geometria de um instrumento. */
    private class Instr(
        val base: Int, val frente: Int, val prop: Float, val contorno: FloatArray,
        val cordalX: Float, val ponteX: Float, val nutX: Float, val yb: FloatArray, val yn: FloatArray,
        val pino: FloatArray, val ini: IntArray, val fim: IntArray,
        val amp0: Float, val ampPasso: Float, val gros0: Float, val grosPasso: Float,
        val capaCx: Float, val capaCy: Float, val capaLado: Float,
        val vinX: Float, val vinY: Float, val vinR: Float,
        val assCx: Float, val assY: Float, val assBox: Float, val assTsMax: Float, val assTsMin: Float,
        val assRot: Float
    ) { val n get() = yb.size }
}
