/*
 * Draws an animated battery-view wallpaper frame by frame. Each draw call advances a clock and
 * derives a smoothed power figure in kW, from measured current when it exists or else from a force
 * estimate built on acceleration. That power then drives the background streaks, glow, particles,
 * spinning rings, a liquid-filled capsule showing charge, and the side HUD. Particle, ring, level
 * and smoothing state sits in fields carried between frames, so draw must be called repeatedly
 * with the real elapsed dt. hud reads the kw and estimado values set earlier in the same draw
 * call.
 */
package com.solralin.wallpaper.modes

import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader

import com.solralin.wallpaper.utils.Contador

import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * "FLUXO DE ENERGIA". A tela é a visualização da bateria:
 * a cápsula central enche conforme o %, partículas saem do centro para fora
 * enquanto gasta, e quando o carro põe energia de volta as partículas voltam
 * para dentro, o anel inverte a direção e a HUD exibe a energia recuperada
 * no dia E os km que ela vale.
 */
class FluxoEnergiaDynamic : Dinamico {
    private val ACENTO_PADRAO = 0xFF38D6FF.toInt()
    override var corTema: Int = 0
    private val REGEN = 0xFF4ADE80.toInt()
    private val BRANCO = 0xFFF2F5F9.toInt()
    private val DIM = 0x99C9D3E0.toInt()

    private val CELULAS = 108
    private val TENSAO_NOMINAL = 345.6f

    private val p = Paint(Paint.ANTI_ALIAS_FLAG)
    private val txt = Paint(Paint.ANTI_ALIAS_FLAG)
    private val traco = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND
    }
    private val r = RectF()
    private val path = Path()
    private val clip = Path()

    private var t = 0f
    /**
     * Last size the geometry was built for; starting at 0 forces geometria on the first draw.
     */
    private var chaveW = 0f
    private var chaveH = 0f
    private var cx = 0f
    private var cy = 0f
    private var R = 0f
    private var fundo: LinearGradient? = null
    private var vidroGrad: RadialGradient? = null

    // Estimativa por aceleração (sem leitura de corrente) — força num carro.
    private var velAnt = -1f
    private var acel = 0f   // m/s², suavizada
    private var estimado = false

    private var kw = 0f                               // potência suavizada (+ consumo, – regen)
    private var giroAnel = 0f
    private var acumulo = 0f

    // fração do depósito (nível subindo/descendo suave)
    private var nivelVis = -1f

    // Partículas.
    private val MAXP = 110
    private val RMAX = 2.3f
    /**
     * Radius in units of R, measured from the centre. pa holds the angle, pv the radial speed per
     * second and pGiro a spin sign of ±1. Slots are reused, and a negative radius marks a free
     * slot.
     */
    private val pr = FloatArray(MAXP) { -1f }         // < 0 = livre
    private val pa = FloatArray(MAXP)
    private val pv = FloatArray(MAXP)
    private val pGiro = FloatArray(MAXP)

    // Rastro do fluxo conforme a velocidade.
    private val NR = 26
    /**
     * Streak x, y and a length factor in 0.4..1.0, which also scales each streak's speed and
     * alpha.
     */
    private val rx = FloatArray(NR); private val ry = FloatArray(NR); private val rl = FloatArray(NR)
    private var riscosProntos = false

    private val ACENTO get() = if (corTema != 0) corTema else ACENTO_PADRAO

    /**
     * Example: 35 gives amber, 20 gives red and null gives grey. Above 40 the bar uses the same
     * green as regen.
     */
    private fun corDaCarga(soc: Int?): Int = when {
        soc == null -> 0xFF5A6474.toInt()
        soc <= 20 -> 0xFFFF4D4Du.toInt()
        soc <= 40 -> 0xFFFFC23Du.toInt()
        else -> REGEN
    }

    /**
     * Frames come every 33 ms while power or speed is above 1, otherwise every 50 ms.
     */
    override fun intervaloMs(d: DadosCarro): Long =
        if (abs(kw) > 1f || d.velocidade > 1f) 33L else 50L

    private fun geometria(w: Float, h: Float) {
        // The orb centre sits at 58.5% of the height, with radius R equal to 17.5% of the height.
        chaveW = w; chaveH = h; cx = w * 0.5f; cy = h * 0.585f; R = h * 0.175f
        fundo = LinearGradient(0f, 0f, 0f, h,
            intArrayOf(0xFF04060B.toInt(), 0xFF0A0F1A.toInt(), 0xFF04060B.toInt()),
            floatArrayOf(0f, 0.6f, 1f), Shader.TileMode.CLAMP)
        vidroGrad = RadialGradient(cx - R * 0.35f, cy - R * 0.4f, R * 1.4f,
            intArrayOf(0x33FFFFFF, 0x0DFFFFFF, 0x00000000), floatArrayOf(0f, 0.45f, 1f),
            Shader.TileMode.CLAMP)
        // The clip is slightly smaller than R so the liquid stays inside the drawn rim.
        clip.reset(); clip.addCircle(cx, cy, R * 0.94f, Path.Direction.CW)
        for (i in 0 until NR) {
            rx[i] = (Math.random() * w).toFloat()
            // Streak rows fall in the band from 30% to 88% of the height.
            ry[i] = (h * (0.30f + 0.58f * Math.random())).toFloat()
            rl[i] = 0.4f + Math.random().toFloat() * 0.6f
        }
        riscosProntos = true
    }

    override fun draw(c: Canvas, w: Float, h: Float, dt: Float, d: DadosCarro) {
        t += dt
        if (w != chaveW || h != chaveH) geometria(w, h)
        val vel = d.velocidade.coerceAtLeast(0f)
        val velMs = vel / 3.6f

        // Aceleração instantânea (m/s²) pra estimativa por força.
        if (velAnt >= 0f && dt > 0f) acel += ((vel - velAnt) / 3.6f / dt - acel) * min(1f, dt * 2.5f)
        velAnt = vel

        // ── potência alvo (positiva = consome, negativa = REGENERA) ─────────
        val correnteA = d.correnteA
        val alvo: Float = if (correnteA != null) {
            estimado = false
            // Pack voltage is the mean of whichever cell readings exist, converted from mV to V
            // and multiplied by 108. Example: 3700 and 3600 mV give 3.65 V, times 108 gives 394.2
            // V. Then 50 A gives about 19.7 kW. With no cell readings the fixed nominal voltage is
            // used.
            val tensao = listOfNotNull(d.celulaMaxMv, d.celulaMinMv)
                .takeIf { it.isNotEmpty() }?.average()?.toFloat()
                ?.let { it / 1000f * CELULAS } ?: TENSAO_NOMINAL
            correnteA * tensao / 1000f                       // kW reais
        } else {
            // Estimativa: força = inércia + arrasto aerodinâmico + rolamento.
            estimado = true
            // Uses a mass of 1700 kg. Power is force times speed, so each term multiplies by
            // velMs.
            val inercia = acel * 1700f * velMs
            val aero = 0.5f * 1.2f * 0.65f * velMs * velMs * velMs
            val rolamento = 1700f * 9.81f * 0.012f * velMs
            val pCar = (inercia + aero + rolamento) / 1000f           // kW (neg = desacelerando)
            val cruzeiro = if (velMs > 0.3f) 0.6f else 0.3f           // consumo base
            // Negative road power is scaled by 0.65, and positive power is divided by 0.90.
            // Example at a steady 20 m/s: aero 3120 W plus rolling about 4003 W gives 7.12 kW.
            // Dividing by 0.9 gives 7.91, and adding 0.6 gives about 8.5 kW.
            cruzeiro + if (pCar < 0f) pCar * 0.65f else pCar / 0.90f
        }
        // At 33 ms each frame closes about 10% of the gap to the target.
        kw += (alvo - kw) * min(1f, 3f * dt)              // suaviza todas as transições
        // The band between −0.8 and +0.8 kW counts as idle, which avoids flicker around zero.
        val regen = kw < -0.8f
        // Maps |kw| from 0 to 60 onto 0..1, so 30 kW gives 0.5. Speeds, alphas and spawn rate all
        // scale with this.
        val A = (abs(kw) / 60f).coerceIn(0f, 1f)
        val cor = if (regen) REGEN else ACENTO

        // ── fundo + brilho atrás do orbe ────────────────────────────────────
        p.shader = fundo; c.drawRect(0f, 0f, w, h, p); p.shader = null
        // rastro de fluxo conforme a velocidade
        val ff = (vel / 120f).coerceIn(0f, 1f)
        if (riscosProntos && vel > 1f) for (i in 0 until NR) {
            // Streaks move left faster as speed rises (ff saturates at 120 km/h). Past −10% of the
            // width they wrap to 105% with a new row.
            rx[i] -= (0.25f + ff * 1.6f) * w * rl[i] * dt
            if (rx[i] < -w * 0.1f) { rx[i] = w * 1.05f; ry[i] = (h * (0.30f + 0.58f * Math.random())).toFloat() }
            traco.color = Estilo.comAlfa(ACENTO, (25 + 70 * ff * rl[i]).toInt())
            traco.strokeWidth = max(1f, h * 0.0022f * rl[i])
            c.drawLine(rx[i], ry[i], rx[i] + w * (0.03f + 0.10f * ff) * rl[i], ry[i], traco)
        }
        // Rebuilt every frame because its alpha depends on A and its colour switches with regen.
        p.shader = RadialGradient(cx, cy, R * 2.6f,
            intArrayOf(Estilo.comAlfa(cor, (50 + 110 * A).toInt()), Estilo.comAlfa(cor, 0)),
            null, Shader.TileMode.CLAMP)
        c.drawCircle(cx, cy, R * 2.6f, p); p.shader = null

        // ── partículas para fora (gasta) / para dentro (regenera) ───────────
        val vazao = if (abs(kw) < 0.8f) 2f else 8f + A * 70f
        acumulo += vazao * dt
        while (acumulo >= 1f) {
            acumulo -= 1f
            var idx = -1
            for (i in 0 until MAXP) if (pr[i] < 0f) { idx = i; break }
            // With no free slot, spawning stops for this frame and whatever is left in acumulo
            // carries over.
            if (idx < 0) break
            // Regen particles start near the outer limit and travel inward. Consumption particles
            // start at the capsule rim.
            pr[idx] = if (regen) RMAX - 0.05f else 1.0f
            pa[idx] = (Math.random() * 2 * Math.PI).toFloat()
            pv[idx] = (0.35f + A * 0.9f) * (0.8f + Math.random().toFloat() * 0.4f)
            pGiro[idx] = if (Math.random() < 0.5) 1f else -1f
        }
        for (i in 0 until MAXP) {
            if (pr[i] < 0f) continue
            val sentido = if (regen) -1f else 1f      // regen ANDA pra dentro
            pr[i] += pv[i] * dt * sentido
            // Angular speed is divided by the radius, floored at 0.6, so inner particles circle
            // faster.
            pa[i] += pGiro[i] * dt * (0.9f + A * 1.2f) / pr[i].coerceAtLeast(0.6f)
            // Particles are freed past RMAX, or during regen once they reach the rim. Flipping
            // regen mid-flight simply reverses live particles.
            if (pr[i] > RMAX || (regen && pr[i] < 1f)) { pr[i] = -1f; continue }
            val rr = R * pr[i]
            // The orbit is an ellipse stretched 1.25 wide and 0.72 tall.
            val x = cx + cos(pa[i]) * rr * 1.25f
            val y = cy + sin(pa[i]) * rr * 0.72f
            // The tail point lags slightly in angle and radius along the direction of travel,
            // giving a short streak.
            val x0 = cx + cos(pa[i] - pGiro[i] * 0.09f) * R * (pr[i] - sentido * 0.05f) * 1.25f
            val y0 = cy + sin(pa[i] - pGiro[i] * 0.09f) * R * (pr[i] - sentido * 0.05f) * 0.72f
            // Fade factor. During regen it fades in over the outer 0.5 and fades out over the last
            // 0.3 before the rim. Outward, it fades over the last 0.9, so pr = 1.85 gives 0.5,
            // which is alpha 85.
            val u = if (regen) (((pr[i] - 1f) / 0.3f).coerceIn(0f, 1f) * ((RMAX - pr[i]) / 0.5f).coerceIn(0f, 1f))
                    else ((RMAX - pr[i]) / 0.9f).coerceIn(0f, 1f)
            traco.color = Estilo.comAlfa(cor, (170 * u).toInt())
            traco.strokeWidth = max(1.5f, h * 0.0045f)
            c.drawLine(x0, y0, x, y, traco)
            p.color = Estilo.comAlfa(0xFFFFFF, (220 * u).toInt())
            c.drawCircle(x, y, max(1.5f, h * 0.0035f), p)
        }

        // ── anéis alternados girando ────────────────────────────────────────
        giroAnel += dt * (12f + A * 160f) * (if (regen) -1f else 1f)
        for (i in 0..2) {
            val rr = R * (1.12f + i * 0.13f)
            r.set(cx - rr, cy - rr, cx + rr, cy + rr)
            traco.strokeWidth = max(1.5f, h * (0.004f - i * 0.001f))
            traco.color = Estilo.comAlfa(cor, (150 - i * 40 + 80 * A).toInt().coerceIn(0, 255))
            // Odd rings counter-rotate at 0.7 speed. Each ring is offset 40°, and three arcs sit
            // 120° apart with sweeps of 70, 58 and 46.
            val ini = giroAnel * (if (i % 2 == 0) 1f else -0.7f) + i * 40f
            for (k in 0..2) c.drawArc(r, ini + k * 120f, 70f - i * 12f, false, traco)
        }

        // ── CÁPSULA: o % da bateria enchendo ────────────────────────────────
        val soc = d.soc
        // A missing charge value fills as 0% while the label shows "--".
        val socF = (soc ?: 0) / 100f
        nivelVis = if (nivelVis < 0f) socF else nivelVis + (socF - nivelVis) * min(1f, 1.5f * dt)
        p.color = 0xF0060A12.toInt(); c.drawCircle(cx, cy, R, p)        // corpo escuro
        val corCarga = corDaCarga(soc)
        // líquido com ondulação (recortado no círculo)
        c.save()
        c.clipPath(clip)
        // Level 0 maps to the bottom of the clip and level 1 to its top. 50% puts the surface at
        // cy.
        val yNivel = cy + 0.94f * R - R * 2f * 0.94f * nivelVis
        val amp = R * (0.025f + A * 0.07f)
        path.reset(); path.moveTo(cx - R, cy + R)
        var xx = cx - R
        // Samples the surface every 0.08·R as a sum of two sines. The amplitude and wave speed
        // grow with A.
        while (xx <= cx + R + 1f) {
            val off = amp * sin(((xx - cx) / R) * 3.2f + t * (2.5f + A * 6f)) +
                      amp * 0.35f * sin(((xx - cx) / R) * 7.1f - t * 3.3f)
            path.lineTo(xx, yNivel + off); xx += R * 0.08f
        }
        path.lineTo(cx + R, cy + R); path.close()
        p.shader = LinearGradient(0f, yNivel, 0f, cy + R,
            intArrayOf(Estilo.comAlfa(PaletaCapa.clarear(corCarga, 0.35f), 235),
                       Estilo.comAlfa(corCarga, 200), Estilo.comAlfa(corCarga, 120)),
            floatArrayOf(0f, 0.35f, 1f), Shader.TileMode.CLAMP)
        c.drawPath(path, p); p.shader = null
        // bolhas subindo
        val bolhas = 6 + (18 * A).toInt()
        for (i in 0 until bolhas) {
            // Each bubble loops phase 0..1 at its own speed, rising from near the bottom to the
            // surface.
            val fase = ((t * (0.25f + i * 0.05f) + i * 0.37f) % 1f)
            val bx = cx + sin(t * 0.7f + i * 2.3f) * R * 0.6f
            val by = cy + R * 0.9f - fase * (cy + R * 0.9f - yNivel)
            // Skips bubbles that would sit above the surface, which happens when the level is
            // below their start.
            if (by < yNivel) continue
            p.color = Estilo.comAlfa(0xFFFFFF, ((1f - fase) * 110).toInt())
            c.drawCircle(bx, by, ((i % 3) / 2f * 0.004f + 0.003f) * h, p)
        }
        c.restore()
        // vidro + aro pulsante
        p.shader = vidroGrad; c.drawCircle(cx, cy, R, p); p.shader = null
        traco.strokeWidth = max(2f, h * 0.005f)
        // Rim alpha pulses with sin(9t), more strongly at higher power, clamped to 0..255.
        traco.color = Estilo.comAlfa(cor, (170 + 70 * A * (0.6f + 0.4f * sin(t * 9f))).toInt().coerceIn(0, 255))
        c.drawCircle(cx, cy, R, traco)
        val socTxt = if (soc != null) "$soc%" else "--"
        Estilo.texto(c, txt, socTxt, cx, cy + h * 0.03f, h * 0.085f, BRANCO, Estilo.condensada, Paint.Align.CENTER)
        Estilo.texto(c, txt, "BATERIA", cx, cy + h * 0.07f, h * 0.02f, 0xCCFFFFFF.toInt(), Estilo.condensada, Paint.Align.CENTER, 0.14f)

        hud(c, w, h, d, regen, cor)
    }

    /**
     * Relies on kw and estimado updated earlier in the same draw call.
     */
    private fun hud(c: Canvas, w: Float, h: Float, d: DadosCarro, regen: Boolean, cor: Int) {
        val pad = w * 0.045f
        // ── ESQUERDA — potência + energia de volta ───────────────────────────
        val gasto = kw > 0.8f
        val estado = when {
            regen -> "REGENERANDO"; gasto -> "CONSUMINDO"; else -> "EM ESPERA"
        }

        Estilo.texto(c, txt, "POTÊNCIA", pad, h * 0.360f, h * 0.024f, DIM, Estilo.condensada, Paint.Align.LEFT, 0.12f)
        // One decimal under 10 kW, otherwise rounded. Regen adds "+", so kw = −4.26 shows "+4.3".
        val kwTxt = (if (regen) "+" else "") + (if (abs(kw) < 10f) "%.1f".format(Estilo.PT, abs(kw)) else "${abs(kw).roundToInt()}")
        Estilo.texto(c, txt, kwTxt, pad, h * 0.470f, h * 0.105f, if (regen) REGEN else BRANCO, Estilo.condensada, Paint.Align.LEFT)
        // Sets the text size before measuring so "kW" is placed right after the number.
        txt.textSize = h * 0.105f
        val wNum = txt.measureText(kwTxt)
        Estilo.texto(c, txt, "kW", pad + wNum + h * 0.012f, h * 0.470f, h * 0.036f, DIM, Estilo.condensada, Paint.Align.LEFT)
        Estilo.texto(c, txt, estado, pad, h * 0.520f, h * 0.030f, cor, Estilo.condensada, Paint.Align.LEFT, 0.10f)
        // fluxo indicador (divisor de regen)
        val xDiv = w * 0.21f
        val yS = h * 0.575f
        traco.strokeWidth = h * 0.012f; traco.color = 0x22FFFFFF
        c.drawLine(pad, yS, xDiv, yS, traco)
        // The marker sits 30% along the track. Regen extends left, full at 40 kW. Consumption
        // extends right, full at 100 kW, so −20 kW fills half the left part.
        val mid = pad + (xDiv - pad) * 0.3f
        traco.color = Estilo.comAlfa(cor, 235)
        if (regen) c.drawLine(mid, yS, mid - (mid - pad) * (abs(kw) / 40f).coerceIn(0f, 1f), yS, traco)
        else if (kw > 0f) c.drawLine(mid, yS, mid + (xDiv - mid) * (kw / 100f).coerceIn(0f, 1f), yS, traco)
        p.color = BRANCO; c.drawCircle(mid, yS, h * 0.006f, p)

        // ── recuperado hoje + autonomia que vale ────────────────────────────
        val recuperado = if (d.exemplo) 1.2f else Contador.recuperadoHojeKwh
        // km de volta só com consumo acima de 3 e alguma recuperação no dia.
        val consumoV = (d.consumo ?: d.consumoTotal)?.takeIf { it > 3f }?.takeIf { recuperado >= 0.05f }
        val kmWon: Float? = when {
            d.exemplo -> 8f
            // Consumption is treated as energy per 100 km. Example: 1.5 kWh at 15 gives 10 km.
            consumoV != null -> recuperado / consumoV * 100f
            else -> null
        }
        Estilo.texto(c, txt, "RECUPERADO HOJE", pad, h * 0.655f, h * 0.022f, DIM, Estilo.condensada, Paint.Align.LEFT, 0.12f)
        Estilo.texto(c, txt, "%.1f kWh".format(Estilo.PT, recuperado), pad, h * 0.700f, h * 0.040f, REGEN, Estilo.condensada, Paint.Align.LEFT)
        if (kmWon != null) {
            val kmTxt = if (kmWon < 10f) "%.1f".format(Estilo.PT, kmWon) else "${kmWon.roundToInt()}"
            Estilo.texto(c, txt, "≈ $kmTxt km DE VOLTA", pad, h * 0.742f, h * 0.024f, Estilo.comAlfa(REGEN, 200), Estilo.condensada, Paint.Align.LEFT, 0.08f)
        }
        if (estimado) Estilo.texto(c, txt, "ESTIMADO PELA ACELERAÇÃO", pad, h * 0.785f, h * 0.018f,
            0x66FFFFFF, Estilo.condensada, Paint.Align.LEFT, 0.08f)

        // ── DIREITA (texto alinhado à borda) ────────────────────────────────
        val xR = w * 0.955f
        Estilo.texto(c, txt, "AUTONOMIA", xR, h * 0.360f, h * 0.024f, DIM, Estilo.condensada, Paint.Align.RIGHT, 0.12f)
        val autTxt = d.autonomiaKm?.toString() ?: "--"
        // The number is shifted left by 0.06·h to leave room for the right-aligned "km".
        Estilo.texto(c, txt, autTxt, xR - h * 0.060f, h * 0.470f, h * 0.105f, BRANCO, Estilo.condensada, Paint.Align.RIGHT)
        Estilo.texto(c, txt, "km", xR, h * 0.470f, h * 0.036f, DIM, Estilo.condensada, Paint.Align.RIGHT)
        Estilo.texto(c, txt, "VELOCIDADE", xR, h * 0.655f, h * 0.022f, DIM, Estilo.condensada, Paint.Align.RIGHT, 0.12f)
        Estilo.texto(c, txt, "${d.velocidade.roundToInt()} km/h", xR, h * 0.700f, h * 0.040f, BRANCO, Estilo.condensada, Paint.Align.RIGHT)
        // The gear line is drawn only when marcha is present.
        d.marcha?.let { Estilo.texto(c, txt, "MARCHA $it", xR, h * 0.745f, h * 0.022f, DIM, Estilo.condensada, Paint.Align.RIGHT, 0.10f) }
    }
}
