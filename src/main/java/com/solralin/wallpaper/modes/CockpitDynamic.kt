/*
 * Draws an aircraft-style cockpit display onto a Canvas from car data on each draw call. Each call
 * first rebuilds a cached background bitmap if the size changed. It then eases speed, heading and
 * altitude into smoothed fields, estimates acceleration from the speed change and turns that into
 * a pitch angle. The central window, side tapes, top compass and side readouts are drawn from
 * those smoothed fields through the shared paints p, txt and traco, so each step sets the paint
 * properties it needs before use. liberar frees the bitmap, and the next draw recreates it.
 */
package com.solralin.wallpaper.modes

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import java.util.Locale
import kotlin.math.floor
import kotlin.math.roundToInt

class CockpitDynamic : Dinamico {

    private val VERDE_PADRAO = 0xFF7CFF9A.toInt()
    private val ALERTA       = 0xFFFF6B5A.toInt()

    override var corTema = 0
    /**
     * Falls back to VERDE_PADRAO while corTema is 0, so every element drawn with COR follows the
     * theme color once one is set.
     */
    private val COR get() = if (corTema != 0) corTema else VERDE_PADRAO

    private val p = Paint(Paint.ANTI_ALIAS_FLAG)
    private val txt = Paint(Paint.ANTI_ALIAS_FLAG)
    private val traco = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeCap = Paint.Cap.SQUARE
    }

    /**
     * Cached background, rebuilt only when w or h differs from chaveW/chaveH or after liberar has
     * cleared fundoBmp.
     */
    private var fundo: LinearGradient? = null
    private var fundoBmp: Bitmap? = null
    private var vinheta: RadialGradient? = null
    private var chaveW = 0f
    private var chaveH = 0f

    private var t = 0f

    // Estado suavizado — transição contínua, nada salta
    private var velVis = 0f           // velocidade vista (km/h)
    private var acel = 0f             // aceleração estimada (m/s²)
    /**
     * -1 marks that no frame has been seen yet, so the first draw records the speed without
     * computing an acceleration from it.
     */
    private var velAnt = -1f          // velocidade do frame anterior
    private var altVis = 0f
    /**
     * -1 means no heading has been received yet: bussola then centers on 0, and the first heading
     * is taken as is instead of being eased in from 0.
     */
    private var rumoVis = -1f
    /**
     * Pitch in degrees, eased toward acel × 2.2 and clamped to ±12.
     */
    private var arfagem = 0f          // ° de pitch estimado pela aceleração

    /**
     * Reused on every draw instead of allocating new objects per frame.
     */
    private val r = RectF()
    private val path = Path()

    /**
     * Returns 40 ms while the car moves faster than 1 or the pitch is still more than 0.3° from
     * level, otherwise 100 ms.
     */
    override fun intervaloMs(d: DadosCarro): Long =
        if (d.velocidade > 1f || kotlin.math.abs(arfagem) > 0.3f) 40L else 100L

    /**
     * Widths scale with height: at h = 1000 the default esp gives a 2.8 px line over an 8.96 px
     * halo. Thinner strokes such as 0.0020 skip the halo, and the 1.5 px and 3 px floors keep
     * lines visible on small screens.
     */
    private fun linha(c: Canvas, x0: Float, y0: Float, x1: Float, y1: Float, h: Float,
                      cor: Int = COR, esp: Float = 0.0028f) {
        // Traços grossos ganham um halo translúcido por baixo
        if (esp >= 0.0028f) {
            traco.color = Estilo.comAlfa(cor, 55)
            traco.strokeWidth = maxOf(3f, h * esp * 3.2f)
            c.drawLine(x0, y0, x1, y1, traco)
        }
        traco.color = cor; traco.strokeWidth = maxOf(1.5f, h * esp)
        c.drawLine(x0, y0, x1, y1, traco)
    }

    private fun texto(c: Canvas, s: String, x: Float, y: Float, tam: Float,
                      al: Paint.Align = Paint.Align.CENTER, cor: Int = COR) =
        Estilo.texto(c, txt, s, x, y, tam, cor, Estilo.mono, al)

    override fun draw(c: Canvas, w: Float, h: Float, dt: Float, d: DadosCarro) {
        t += dt

        // Fundo do painel (cacheado)
        if (w != chaveW || h != chaveH || fundoBmp == null) {
            chaveW = w
            chaveH = h
            fundo = LinearGradient(0f, 0f, 0f, h,
                intArrayOf(0xFF03070A.toInt(), 0xFF071310.toInt(), 0xFF030605.toInt()),
                floatArrayOf(0f, 0.55f, 1f), Shader.TileMode.CLAMP)
            vinheta = RadialGradient(w * 0.5f, h * 0.55f, w * 0.62f,
                intArrayOf(0x00000000, 0x00000000, 0xCC000000.toInt()),
                floatArrayOf(0f, 0.6f, 1f), Shader.TileMode.CLAMP)
            // The old bitmap is recycled before being replaced, so a resize does not keep two
            // full-screen bitmaps alive.
            fundoBmp?.recycle()
            fundoBmp = Bitmap.createBitmap(w.toInt(), h.toInt(), Bitmap.Config.ARGB_8888).also {
                val cv = Canvas(it)
                p.shader = fundo; cv.drawRect(0f, 0f, w, h, p)
                p.shader = vinheta; cv.drawRect(0f, 0f, w, h, p)
                // p is shared with every later fill, so the shader must be cleared or later color
                // fills would paint the gradient.
                p.shader = null
            }
        }

        // ---- DINÂMICA ESTIMADA ----
        val v = d.velocidade.coerceAtLeast(0f)
        // Skips the first frame (velAnt -1) and zero-length frames, which would divide by zero.
        if (velAnt >= 0f && dt > 0f) {
            // Dividing km/h per second by 3.6 gives m/s²: going from 50 to 53.6 km/h over dt 0.04
            // s gives 25 m/s².
            val aInst = (v - velAnt) / 3.6f / dt      // m/s²
            // Low-pass filter: that 25 m/s² spike moves acel by only dt × 2.2 = 8.8% of the gap,
            // about 2.2 m/s². The cap at 1 stops a long frame from overshooting.
            acel += (aInst - acel) * minOf(1f, dt * 2.2f)
        }
        velAnt = v
        // Each m/s² gives 2.2° of pitch, so the ±12° clamp is reached at about 5.45 m/s².
        val pitchAlvo = (acel * 2.2f).coerceIn(-12f, 12f)
        arfagem += (pitchAlvo - arfagem) * minOf(1f, dt * 2f)
        // Speed eases faster (rate 6) than pitch or altitude (rate 2), so the speed tape follows
        // the real speed closely.
        velVis += (v - velVis) * minOf(1f, dt * 6f)
        d.rumo?.let {
            if (rumoVis < 0f) rumoVis = it
            // Takes the shortest way round: from 350° to 10°, dr becomes 20 instead of -340, so
            // the tape turns through north.
            var dr = it - rumoVis
            while (dr > 180f) dr -= 360f
            while (dr < -180f) dr += 360f
            // Adding 360 before % keeps the result in 0–360: with dt 0.1, 350 + 20 × 0.3 gives
            // 356.
            rumoVis = (rumoVis + dr * minOf(1f, dt * 3f) + 360f) % 360f
        }
        // altVis starts at 0, so the first altitude fix is eased up from 0 rather than shown at
        // once.
        d.altitude?.let { altVis += (it - altVis) * minOf(1f, dt * 2f) }

        fundoBmp?.let { c.drawBitmap(it, 0f, 0f, null) }

        val cx = w * 0.5f
        val horizon = h * 0.555f
        // At h = 1000 this is 16 px per degree, so the ±20° ladder spans 320 px each way around
        // yHor.
        val pxGraus = h * 0.016f         // pixel por grau de pitch na janela central

        // =================================================================
        // JANELA CENTRAL — horizonte artificial e escada de pitch
        // =================================================================
        c.save()
        // Only the ground tint, horizon and ladder are clipped to this window. The aircraft symbol
        // and aim point, drawn after restore, are not.
        val jan = RectF(w * 0.29f, h * 0.37f, w * 0.71f, h * 0.76f)
        c.clipRect(jan)
        // Positive pitch (acceleration) moves the horizon down.
        val yHor = horizon + arfagem * pxGraus
        // Terra em tom translúcido abaixo do horizonte
        p.color = Estilo.comAlfa(COR, 14)
        c.drawRect(0f, yHor, w, h, p)
        // Linha do horizonte projetada (centro vazado para a aeronave)
        linha(c, jan.left, yHor, cx - w * 0.06f, yHor, h)
        linha(c, cx + w * 0.06f, yHor, jan.right, yHor, h)
        // Escada de pitch
        for (g in -20..20 step 5) {
            if (g == 0) continue
            // Positive rungs sit above the horizon and negative rungs below it.
            val y = yHor - g * pxGraus
            val w2 = w * 0.075f
            if (g < 0) { // abaixo do horizonte: tracejado
                var x = cx - w2
                // Dashes are 0.012·w long and repeat every 0.02·w, with minOf cutting the last
                // dash at the inner gap.
                while (x < cx - w * 0.025f) { linha(c, x, y, minOf(x + w * 0.012f, cx - w * 0.025f), y, h, esp = 0.0020f); x += w * 0.02f }
                x = cx + w * 0.025f
                while (x < cx + w2) { linha(c, x, y, minOf(x + w * 0.012f, cx + w2), y, h, esp = 0.0020f); x += w * 0.02f }
            } else {
                linha(c, cx - w2, y, cx - w * 0.025f, y, h, esp = 0.0020f)
                linha(c, cx + w * 0.025f, y, cx + w2, y, h, esp = 0.0020f)
            }
            // End ticks point down on rungs above the horizon and up on rungs below it.
            val dirY = if (g > 0) h * 0.012f else -h * 0.012f
            linha(c, cx - w2, y, cx - w2, y + dirY, h, esp = 0.0020f)
            linha(c, cx + w2, y, cx + w2, y + dirY, h, esp = 0.0020f)
            // Labels show the absolute value, so 10 and -10 both read 10, and only the dashed
            // style tells them apart.
            texto(c, kotlin.math.abs(g).toString(), cx - w2 - w * 0.012f, y + h * 0.008f, h * 0.022f, Paint.Align.RIGHT)
            texto(c, kotlin.math.abs(g).toString(), cx + w2 + w * 0.012f, y + h * 0.008f, h * 0.022f, Paint.Align.LEFT)
        }
        c.restore()

        // Símbolo fixo da aeronave (gaivota) — a referência que não se move
        val aw = h * 0.03f
        // Six strokes form a flat W: the wings reach out to 2.2·aw, and the strokes dip 0.6·aw
        // below the line at ±0.5·aw before meeting at cx.
        linha(c, cx - aw * 2.2f, horizon, cx - aw, horizon, h, esp = 0.0035f)
        linha(c, cx - aw, horizon, cx - aw * 0.5f, horizon + aw * 0.6f, h, esp = 0.0035f)
        linha(c, cx - aw * 0.5f, horizon + aw * 0.6f, cx, horizon, h, esp = 0.0035f)
        linha(c, cx, horizon, cx + aw * 0.5f, horizon + aw * 0.6f, h, esp = 0.0035f)
        linha(c, cx + aw * 0.5f, horizon + aw * 0.6f, cx + aw, horizon, h, esp = 0.0035f)
        linha(c, cx + aw, horizon, cx + aw * 2.2f, horizon, h, esp = 0.0035f)
        // The circle bypasses linha, so traco is set here to the normal color and width, with no
        // halo.
        traco.color = COR; traco.strokeWidth = maxOf(1.5f, 0.0028f * h)
        // The aim point moves opposite to the horizon, at 0.35 of its rate.
        val mira = horizon - arfagem * pxGraus * 0.35f
        c.drawCircle(cx, mira, h * 0.012f, traco) // ponto de mira
        linha(c, cx - h * 0.028f, mira, cx - h * 0.012f, mira, h)
        linha(c, cx + h * 0.012f, mira, cx + h * 0.028f, mira, h)
        // Haste vertical acima da mira
        linha(c, cx, mira - h * 0.012f, cx, mira - h * 0.026f, h)

        // =================================================================
        // FITAS LATERAIS — velocidade (esquerda), altitude (direita)
        // =================================================================
        fita(c, w * 0.215f, h, velVis, 10f, 20, esquerda = true, titulo = "KM/H")
        // Without altitude, a placeholder replaces the right tape, and altVis keeps its last
        // value.
        if (d.altitude != null) fita(c, w * 0.785f, h, altVis, 10f, 50, esquerda = false, titulo = "ALT M")
        else {
            texto(c, "ALT", w * 0.785f, h * 0.55f, h * 0.026f)
            texto(c, "SEM GPS", w * 0.785f, h * 0.585f, h * 0.020f)
        }

        // =================================================================
        // BÚSSOLA SUPERIOR — fita deslizante
        // =================================================================
        bussola(c, w, h, d.rumo != null)

        // =================================================================
        // DADOS LATERAIS — bateria, autonomia, modo, marcha, G
        // =================================================================
        val soc = d.soc
        texto(c, "FUEL", w * 0.05f, h * 0.40f, h * 0.024f, Paint.Align.LEFT)
        // At 20% or below, both the value and the bar switch to ALERTA.
        val corSoc = if (soc != null && soc <= 20) ALERTA else COR
        texto(c, if (soc == null) "--" else "$soc%", w * 0.05f, h * 0.47f, h * 0.060f, Paint.Align.LEFT, corSoc)
        // Barra de combustível
        val bx = w * 0.05f; val by = h * 0.50f; val bh = h * 0.20f; val bwid = w * 0.022f
        traco.color = Estilo.comAlfa(COR, 120); traco.strokeWidth = maxOf(1.5f, 0.0025f * h)
        r.set(bx, by, bx + bwid, by + bh); c.drawRect(r, traco)
        p.color = Estilo.comAlfa(corSoc, 200)
        // Top of the fill: soc 75 puts it a quarter of bh below by. The 3 px inset keeps the fill
        // inside the outline.
        val nivel = by + bh * (1f - (soc ?: 0) / 100f)
        c.drawRect(bx + 3f, nivel + 3f, bx + bwid - 3f, by + bh - 3f, p)

        val km = d.autonomiaKm
        texto(c, if (km == null) "RNG --" else "RNG ${km}KM", w * 0.05f + w * 0.032f, h * 0.53f, h * 0.022f, Paint.Align.LEFT)
        val marcha = d.marcha
        texto(c, "GEAR ${marcha ?: "-"}", w * 0.05f + w * 0.032f, h * 0.58f, h * 0.022f, Paint.Align.LEFT)
        texto(c, d.modo ?: "", w * 0.05f + w * 0.032f, h * 0.63f, h * 0.022f, Paint.Align.LEFT,
            if (d.modo == "SPORT") ALERTA else COR)

        // G à direita
        val gforce = acel / 9.81f
        texto(c, "G", w * 0.95f, h * 0.40f, h * 0.024f, Paint.Align.RIGHT)
        texto(c, String.format(Locale.US, "%+.2f", gforce), w * 0.95f, h * 0.47f, h * 0.060f, Paint.Align.RIGHT)
        // The ±0.4 m/s² dead band keeps the label on CRUZEIRO while the estimate drifts near zero.
        texto(c, if (acel > 0.4f) "ACEL" else if (acel < -0.4f) "FREIO" else "CRUZEIRO",
            w * 0.95f, h * 0.52f, h * 0.022f, Paint.Align.RIGHT)
        texto(c, d.tempExterna?.let { "OAT ${it}C" } ?: "", w * 0.95f, h * 0.58f, h * 0.022f, Paint.Align.RIGHT)
    }

    /** Fita vertical deslizante. [esquerda] = fita do lado esquerdo da tela. */
    private fun fita(
        c: Canvas, x: Float, h: Float, valor: Float, passo: Float,
        rotuloCada: Int, esquerda: Boolean, titulo: String
    ) {
        // Same vertical center as horizon in draw, so the tape readouts line up with the aircraft
        // symbol.
        val cy = h * 0.555f
        val pxVal = h * 0.0045f          // px por unidade
        // With pxVal = 0.0045·h, the visible half-span is always 40 units on any screen size: at
        // valor 57 the range runs from 17 to 97.
        val spanVis = h * 0.36f / 2f
        c.save()
        c.clipRect(x - h * 0.10f, cy - spanVis, x + h * 0.10f, cy + spanVis)
        // dir flips the sides: on the left tape the ruler sits 0.05·h right of x and ticks grow
        // leftward; the right tape is the mirror image.
        val dir = if (esquerda) 1f else -1f     // lado da régua em relação a x
        val xBase = x + dir * h * 0.05f
        linha(c, xBase, cy - spanVis, xBase, cy + spanVis, h, esp = 0.0022f)
        val minV = valor - spanVis / pxVal
        val maxV = valor + spanVis / pxVal
        // Starts on a multiple of passo: 17 floors to 10.
        var v = floor(minV / passo) * passo
        while (v <= maxV) {
            // The left tape hides values below zero, while the right tape shows them.
            if (v >= 0f || !esquerda) {
                val y = cy - (v - valor) * pxVal
                // Large ticks and labels fall on multiples of rotuloCada, which is 20 for speed
                // and 50 for altitude. Kotlin's % still matches on negatives such as -50.
                val grande = v.roundToInt() % rotuloCada == 0
                val tam = if (grande) h * 0.025f else h * 0.013f
                linha(c, xBase, y, xBase - dir * tam, y, h, esp = 0.0020f)
                // Labels within 0.04·h of the center are skipped, so none sits under the readout
                // box.
                if (grande && kotlin.math.abs(y - cy) > h * 0.04f)
                    texto(c, v.roundToInt().toString(), x + dir * (h * 0.05f - h * 0.035f),
                        y + h * 0.008f, h * 0.022f, if (esquerda) Paint.Align.RIGHT else Paint.Align.LEFT)
            }
            v += passo
        }
        c.restore()
        // Caixa de leitura (fixa, no eixo central)
        val bw = h * 0.10f; val bh = h * 0.05f
        // The box is offset toward the label side of x: 0.062·h to the left on the left tape,
        // 0.038·h on the right tape.
        val bx = x - (if (esquerda) bw * 0.62f else bw * 0.38f)
        r.set(bx, cy - bh / 2, bx + bw, cy + bh / 2)
        p.color = 0xE0020604.toInt(); c.drawRect(r, p)
        traco.color = COR; traco.strokeWidth = maxOf(1.5f, 0.003f * h); c.drawRect(r, traco)
        texto(c, valor.roundToInt().toString(), r.centerX(), cy + h * 0.014f, h * 0.036f)
        texto(c, titulo, x, cy + spanVis + h * 0.035f, h * 0.020f)
    }

    private fun bussola(c: Canvas, w: Float, h: Float, temRumo: Boolean) {
        val by = h * 0.335f
        val inicio = w * 0.32f; val fim = w * 0.68f; val centro = w * 0.5f
        val pxGrau = w * 0.0038f
        val alvo = if (rumoVis >= 0f) rumoVis else 0f
        c.save()
        c.clipRect(inicio, by - h * 0.05f, fim, by + h * 0.03f)
        linha(c, inicio, by, fim, by, h, esp = 0.0020f)
        // Works out to 0.18 / 0.0038 ≈ 47.4° on either side of the heading, whatever the value of
        // w.
        val span = (fim - inicio) / 2f / pxGrau
        // Starts on a multiple of 5 below the left edge: heading 10 gives -37.4, which floors to
        // -40.
        var a = (floor((alvo - span) / 5f) * 5f).toInt()
        while (a <= alvo + span) {
            val x = centro + (a - alvo) * pxGrau
            // Wraps negative angles into 0–359, so -40 becomes 320.
            val norm = ((a % 360) + 360) % 360
            val principal = norm % 30 == 0
            val tam = if (principal) h * 0.018f else h * 0.009f
            linha(c, x, by, x, by - tam, h, esp = 0.0020f)
            if (principal) {
                // Cardinal letters appear at 0, 90, 180 and 270. The other 30° marks show tens of
                // degrees, so 300 reads 30.
                val nome = when (norm) { 0 -> "N"; 90 -> "L"; 180 -> "S"; 270 -> "O"; else -> null }
                if (nome != null) Estilo.texto(c, txt, nome, x, by - h * 0.024f, h * 0.03f, COR, Typeface.DEFAULT_BOLD, Paint.Align.CENTER)
                else texto(c, String.format("%02d", norm / 10), x, by - h * 0.025f, h * 0.022f)
            }
            a += 5
        }
        c.restore()
        // Caixa central com rumo numérico
        r.set(centro - h * 0.05f, by + h * 0.008f, centro + h * 0.05f, by + h * 0.05f)
        p.color = 0xE0020604.toInt(); c.drawRect(r, p)
        traco.color = COR; traco.strokeWidth = maxOf(1.5f, 0.003f * h); c.drawRect(r, traco)
        // Rounding can reach 360, which % 360 turns into 000.
        texto(c, if (temRumo) String.format("%03d", alvo.roundToInt() % 360) else "---",
            centro, by + h * 0.042f, h * 0.030f)
        // Seta indicando o rumo
        path.reset(); path.moveTo(centro, by + h * 0.002f)
        path.lineTo(centro - h * 0.008f, by + h * 0.009f)
        path.lineTo(centro + h * 0.008f, by + h * 0.009f); path.close()
        p.color = COR; c.drawPath(path, p)
    }

    /**
     * Clearing fundoBmp makes the next draw rebuild the background.
     */
    override fun liberar() { fundoBmp?.recycle(); fundoBmp = null }
}
