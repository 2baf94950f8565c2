/*
 * Draws one animated car-status dashboard frame onto a Canvas from a DadosCarro snapshot: a dark
 * inspection grid, four translucent panels (battery, temperature, cell voltages, trip), a top-down
 * car in the middle joined to each panel by a bent connector, and a bottom line that flags any
 * open door, trunk or hood. draw lays out everything from w and h and calls the private helpers in
 * painter's order, so later shapes cover earlier ones. The paints p, txt and traco and the scratch
 * r and path are shared by every helper, which is why each call sets color, stroke width or shader
 * right before it draws. The time t only feeds the sine pulses of the open-item overlays and the
 * alert pill.
 */
package com.solralin.wallpaper.modes

import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Shader
import kotlin.math.absoluteValue
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * Painel de status: carro visto de cima ao centro, ligado a quatro placas
 * (bateria, temperatura, celulas, viagem), com aviso de portas, capo e porta-malas abertos.
 */
class PainelStatusDynamic : Dinamico {
    /**
     * Shared fill paint; its color (and briefly its shader) is reassigned before every fill.
     */
    private val p = Paint(Paint.ANTI_ALIAS_FLAG)
    private val txt = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Shared stroke paint with round caps; each caller sets color and strokeWidth first, so
     * nothing carries over reliably between calls.
     */
    private val traco = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND }
    /**
     * Scratch rectangle and path reused by all helpers instead of allocating per frame; their
     * contents are only meaningful until the next helper overwrites them.
     */
    private val r = RectF(); private val path = Path()
    /**
     * Accumulates dt across frames; it is read only as sin(t * 6f) for the pulsing alphas.
     */
    private var t = 0f
    /**
     * chaveW and chaveH record the size lataria was built for; starting at 0 makes the first draw
     * with a nonzero size build it.
     */
    private var lataria: LinearGradient? = null; private var chaveW = 0f; private var chaveH = 0f

    override var corTema: Int = 0
    /**
     * A corTema of 0 means no theme, so the accent falls back to ACENTO_PADRAO.
     */
    private val ACENTO: Int get() = if (corTema != 0) corTema else ACENTO_PADRAO
    private val ACENTO_PADRAO = 0xFF5CC8FF.toInt(); private val ALERTA = 0xFFFF4D4D.toInt()
    private val OK = 0xFF4ADE80.toInt(); private val BRANCO = 0xFFF2F5F9.toInt()
    private val DIM = 0x99C9D3E0.toInt()

    /**
     * Halves the frame interval (66 ms to 33 ms) while any entry of aberta is true, which is when
     * the pulsing overlays are drawn.
     */
    override fun intervaloMs(d: DadosCarro) = if (d.aberta.any { it }) 33L else 66L

    /**
     * Index order matches d.aberta: 0 to 3 are doors (even indices on the left side in drawCar), 4
     * is the trunk, 5 the hood.
     */
    private val NOMES = arrayOf(
        "PORTA DIANTEIRA ESQUERDA ABERTA", "PORTA DIANTEIRA DIREITA ABERTA",
        "PORTA TRASEIRA ESQUERDA ABERTA", "PORTA TRASEIRA DIREITA ABERTA",
        "PORTA-MALAS ABERTO", "CAPÔ ABERTO"
    )

    override fun draw(c: Canvas, w: Float, h: Float, dt: Float, d: DadosCarro) {
        t += dt
        // Both car dimensions scale with h only, so the car keeps its shape on any width; with h =
        // 1000 the car is 185 wide by 460 long, spanning y 345 to 805 around cy 575.
        val cx = w * 0.5f; val cy = h * 0.575f
        val carroH = h * 0.46f; val carroW = h * 0.185f

        // The body gradient depends on cx and carroW. It is rebuilt only when the size changes, not
        // on every frame.
        if (chaveW != w || chaveH != h) {
            chaveW = w; chaveH = h
            // The horizontal dark-light-dark gradient spans exactly the car width; cx and carroW
            // derive only from w and h, so keying the cache on the size is enough.
            lataria = LinearGradient(cx - carroW / 2, 0f, cx + carroW / 2, 0f,
                intArrayOf(0xFF1C222D.toInt(), 0xFF3A4455.toInt(), 0xFF1C222D.toInt()), null, Shader.TileMode.CLAMP)
        }

        // fundo escuro + grade de inspecao
        c.drawColor(0xFF06080C.toInt())
        // Nearly transparent white grid with spacing g = 4% of w; for w = 1000, vertical lines
        // fall at 40, 80, ... 960, all between 27% and 91% of the height.
        traco.color = 0x0DFFFFFF; traco.strokeWidth = 1f
        val g = w * 0.04f
        var x = g; while (x < w) { c.drawLine(x, h * 0.27f, x, h * 0.91f, traco); x += g }
        var y = h * 0.28f; while (y < h * 0.91f) { c.drawLine(0f, y, w, y, traco); y += g }

        // Inner padding for panel text and bars, 1.6% of the width.
        val mar = w * 0.016f
        // distribuicao em volta do carro (carro com respiro entre as placas)
        val eA = RectF(w * 0.05f, h * 0.30f, w * 0.33f, h * 0.57f)
        // Left panels span 5%–33% of the width and right panels 67%–95%; rows cover 30%–57% and
        // 60%–87% of the height, leaving the middle third for the car.
        val eB = RectF(w * 0.05f, h * 0.60f, w * 0.33f, h * 0.87f)
        val dA = RectF(w * 0.67f, h * 0.30f, w * 0.95f, h * 0.57f)
        val dB = RectF(w * 0.67f, h * 0.60f, w * 0.95f, h * 0.87f)

        // ALFINETES conectando cada placa ao corpo do carro
        connectorPin(c, eA.right, eA.centerY(), cx - carroW * 0.22f, cy + carroH * 0.04f, h)
        // Each connector leaves the panel edge facing the car and ends at a point offset from the
        // car center by fractions of carroW and carroH; these are drawn before the panels and the
        // car, which paint over them.
        connectorPin(c, eB.right, eB.centerY(), cx - carroW * 0.30f, cy - carroH * 0.26f, h)
        connectorPin(c, dA.left, dA.centerY(), cx + carroW * 0.22f, cy + carroH * 0.10f, h)
        connectorPin(c, dB.left, dB.centerY(), cx + carroW * 0.42f, cy + carroH * 0.30f, h)

        // placas
        for (pl in arrayOf(eA, eB, dA, dB)) placa(c, pl, h)

        // ---- superior esquerda: BATERIA ----
        rotulo(c, "BATERIA", eA.left + mar, eA.top + h * 0.045f, h)
        // State of health shows as a percentage, or "--" when soh is null.
        Estilo.texto(c, txt, "SAÚDE " + (d.soh?.let { "$it%" } ?: "--"), eA.right - mar, eA.top + h * 0.045f,
            h * 0.022f, DIM, Estilo.mono, Paint.Align.RIGHT)
        // A null soc counts as 0 for the bar and its color while the text shows "--%"; above 50 is
        // green, 21 to 50 amber, 20 or less red, so soc = 50 is amber.
        val soc = d.soc ?: 0
        val nivel = if (soc > 50) OK else if (soc > 20) 0xFFFFB547.toInt() else ALERTA
        Estilo.texto(c, txt, d.soc?.let { "$it%" } ?: "--%", eA.left + mar, eA.top + h * 0.135f, h * 0.085f, BRANCO)
        // barra
        r.set(eA.left + mar, eA.top + h * 0.165f, eA.right - mar, eA.top + h * 0.183f)
        // The grey track is drawn first, then its right edge is cut to soc/100 of the width and
        // refilled; soc = 72 on a 250 px track leaves a 180 px fill.
        p.color = 0x1FFFFFFF; c.drawRoundRect(r, h * 0.009f, h * 0.009f, p)
        r.right = r.left + r.width() * (soc / 100f); p.color = nivel; c.drawRoundRect(r, h * 0.009f, h * 0.009f, p)
        linha(c, "Autonomia", d.autonomiaKm?.let { "$it km" } ?: "--", eA, eA.top + h * 0.238f, h, mar)

        // ---- inferior esquerda: TEMPERATURA ----
        rotulo(c, "TEMPERATURA", eB.left + mar, eB.top + h * 0.045f, h)
        // Temperatures use the larger value style; a null reading prints "--".
        linhaGrande(c, "Bateria", d.tempBateria?.let { "$it °C" } ?: "--", eB, eB.top + h * 0.125f, h, mar)
        linhaGrande(c, "Externa", d.tempExterna?.let { "$it °C" } ?: "--", eB, eB.top + h * 0.215f, h, mar)

        // ---- superior direita: CELULAS ----
        rotulo(c, "CÉLULAS DA BATERIA", dA.left + mar, dA.top + h * 0.045f, h)
        // Millivolts become volts with three decimals in Estilo.PT's locale, so 3512 prints as
        // 3.512 with that locale's separator.
        linha(c, "Máxima", d.celulaMaxMv?.let { "%.3f V".format(Estilo.PT, it / 1000f) } ?: "--", dA, dA.top + h * 0.110f, h, mar)
        linha(c, "Mínima", d.celulaMinMv?.let { "%.3f V".format(Estilo.PT, it / 1000f) } ?: "--", dA, dA.top + h * 0.172f, h, mar)
        // dif is null unless both cell readings are present.
        val dif = if (d.celulaMaxMv != null && d.celulaMinMv != null) d.celulaMaxMv!! - d.celulaMinMv!! else null
        // Spread color: under 30 mV green, 30 to 59 mV amber, 60 mV or more red; 4150 − 4105 = 45
        // mV is amber.
        val cor = when { dif == null -> BRANCO; dif < 30 -> OK; dif < 60 -> 0xFFFFB547.toInt(); else -> ALERTA }
        linha(c, "Diferença", dif?.let { "$it mV" } ?: "--", dA, dA.top + h * 0.234f, h, mar, cor)

        // ---- inferior direita: VIAGEM ----
        rotulo(c, "VIAGEM", dB.left + mar, dB.top + h * 0.045f, h)
        linha(c, "Hodômetro", Estilo.km(d.odometroKm), dB, dB.top + h * 0.100f, h, mar)
        linha(c, "Trip A", Estilo.km(d.tripKm), dB, dB.top + h * 0.150f, h, mar)
        linha(c, "Consumo 50 km", Estilo.dec1(d.consumo) + " kWh/100", dB, dB.top + h * 0.200f, h, mar)
        linha(c, "Consumo médio", Estilo.dec1(d.consumoTotal) + " kWh/100", dB, dB.top + h * 0.250f, h, mar)

        // velocidade + marcha
        Estilo.texto(c, txt, "${d.velocidade.roundToInt()} km/h  ·  ${d.marcha ?: "-"}", cx, h * 0.305f, h * 0.034f,
            BRANCO, Estilo.condensada, Paint.Align.CENTER)

        // carro visto de cima
        drawCar(c, cx, cy, carroH, carroW, d, h)

        // selo de aviso
        val abertas = d.aberta.indices.filter { d.aberta[it] }
        // A single open item shows its NOMES text, several show the count, so indices [0, 4] give
        // "2 ABERTURAS NO CARRO"; the alpha 170 + 85·sin swings between 85 and 255 before pilula
        // clamps it.
        if (abertas.isNotEmpty()) {
            pilula(c, if (abertas.size == 1) NOMES[abertas[0]] else "${abertas.size} ABERTURAS NO CARRO", cx, h * 0.882f, h, ALERTA,
                (170 + 85f * sin(t * 6f)).toInt())
        } else if (d.portasLidas) {
            // Shown only when portasLidas is true and nothing is open; with portasLidas false and
            // nothing open, the bottom line stays empty.
            Estilo.texto(c, txt, "✓  PORTAS, CAPÔ E PORTA-MALAS FECHADOS", cx, h * 0.892f, h * 0.022f,
                Estilo.comAlfa(OK, 200), Estilo.mono, Paint.Align.CENTER, 0.06f)
        }
    }

    // ---- carro visto de cima ----
    private fun drawCar(c: Canvas, cx: Float, cy: Float, length: Float, width: Float, d: DadosCarro, h: Float) {
        // The car's length runs along y with the nose at topY; carW is half of width and is the x
        // offset of each body side.
        val topY = cy - length / 2f; val bottomY = cy + length / 2f
        val carW = width / 2f
        // pneus (4): 2 na frente, 2 atras
        p.color = 0xFF040506.toInt()
        // Tire rows sit at 15% and 72% of the length, each 13% long, straddling the body edge by
        // 5% of width; min/max reorder x1 and x2 because s = −1 mirrors them.
        listOf(topY + length * 0.15f, topY + length * 0.72f).forEach { wy ->
            listOf(-1, 1).forEach { s ->
                val x1 = cx + s * (carW - width * 0.05f); val x2 = cx + s * (carW + width * 0.05f)
                r.set(min(x1, x2), wy, max(x1, x2), wy + length * 0.13f)
                c.drawRoundRect(r, width * 0.03f, width * 0.03f, p)
            }
        }
        // ovais escuras nas laterais
        p.color = 0xFF2A3240.toInt()
        // Mirrored dark ovals just outside each side, 12% of width beyond the edge, between 30.5%
        // and 35% of the length.
        listOf(-1, 1).forEach { s ->
            val rx = cx + s * (carW + width * 0.12f); val rr = width * 0.07f
            r.set(rx - rr, topY + length * 0.305f, rx + rr, topY + length * 0.35f)
            c.drawOval(r, p)
        }
        // carroceria
        path.reset()
        path.moveTo(cx, topY) // bico
        // The outline is symmetric about cx: nose curve to the shoulder at 14% of length, straight
        // side down to 12% above the tail, curve into the rear center, then the same steps
        // mirrored on the left.
        path.cubicTo(cx + carW * 0.75f, topY, cx + carW, topY + length * 0.03f, cx + carW, topY + length * 0.14f)
        // lateral direita
        path.lineTo(cx + carW, bottomY - length * 0.12f)
        path.cubicTo(cx + carW, bottomY - length * 0.02f, cx + carW * 0.75f, bottomY, cx, bottomY)
        // traseira e lateral esquerda
        path.cubicTo(cx - carW * 0.75f, bottomY, cx - carW, bottomY - length * 0.02f, cx - carW, bottomY - length * 0.12f)
        path.lineTo(cx - carW, topY + length * 0.14f)
        path.cubicTo(cx - carW, topY + length * 0.03f, cx - carW * 0.75f, topY, cx, topY)
        // After closing, the path is filled with the cached lataria shader, which is reset to null
        // right away because every later fill on p expects a plain color.
        path.close()
        // lataria com gradiente
        p.shader = lataria; c.drawPath(path, p); p.shader = null
        // contorno
        traco.color = 0x80A9B6C8.toInt(); traco.strokeWidth = h * 0.0022f; c.drawPath(path, traco)

        // vincos do capô
        traco.color = 0x335CC8FF; traco.strokeWidth = h * 0.0018f
        listOf(-1, 1).forEach { s ->
            c.drawLine(cx + s * carW * 0.35f, topY + length * 0.05f, cx + s * carW * 0.45f, topY + length * 0.22f, traco)
        }

        // recorte escuro de vidro (trapezio)
        fun recorte(yTopo: Float, yBase: Float, w1: Float, w2: Float) {
            // recorte overwrites the shared path (the body is already drawn) with a trapezoid of
            // half-width w1 at the top and w2 at the bottom; the windshield widens downward and
            // the rear glass narrows.
            path.reset(); path.moveTo(cx - w1, yTopo); path.lineTo(cx + w1, yTopo)
            path.lineTo(cx + w2, yBase); path.lineTo(cx - w2, yBase); path.close()
            p.color = 0xFF0A101A.toInt(); c.drawPath(path, p)
            traco.color = 0x335CC8FF; traco.strokeWidth = 1.5f; c.drawPath(path, traco)
        }
        // para-brisa
        recorte(topY + length * 0.25f, topY + length * 0.37f, carW * 0.78f, carW * 0.86f)
        // teto
        p.color = 0xFF121925.toInt()
        // The roof fills the gap between the windshield base (37%) and the rear glass top (69%).
        r.set(cx - carW * 0.84f, topY + length * 0.37f, cx + carW * 0.84f, topY + length * 0.69f)
        c.drawRoundRect(r, width * 0.06f, width * 0.06f, p)
        // vidro traseiro
        recorte(topY + length * 0.69f, topY + length * 0.78f, carW * 0.84f, carW * 0.72f)
        // contorno interno na cor de acento
        traco.color = Estilo.comAlfa(ACENTO, 0x3C); traco.strokeWidth = h * 0.002f
        // This inner outline uses ACENTO, so it follows corTema.
        r.set(cx - carW * 0.6f, topY + length * 0.36f, cx + carW * 0.6f, topY + length * 0.7f)
        c.drawRoundRect(r, width * 0.04f, width * 0.04f, traco)

        // farois
        listOf(-1, 1).forEach { s ->
            // brilho + linha do farol
            traco.color = 0x405CC8FF; traco.strokeWidth = h * 0.014f
            // Each headlight strokes the same segment twice: a wide translucent glow, then a thin
            // bright line on top; the tail light below does the same.
            c.drawLine(cx + s * carW * 0.85f, topY + length * 0.09f, cx + s * carW * 0.35f, topY + length * 0.035f, traco)
            traco.color = 0xFFD8F1FF.toInt(); traco.strokeWidth = h * 0.005f
            c.drawLine(cx + s * carW * 0.85f, topY + length * 0.09f, cx + s * carW * 0.35f, topY + length * 0.035f, traco)
        }
        // lanterna traseira
        traco.color = 0x55FF3040; traco.strokeWidth = h * 0.014f
        c.drawLine(cx - carW * 0.88f, bottomY - length * 0.035f, cx + carW * 0.88f, bottomY - length * 0.035f, traco)
        traco.color = 0xFFFF3B4A.toInt(); traco.strokeWidth = h * 0.005f
        c.drawLine(cx - carW * 0.88f, bottomY - length * 0.035f, cx + carW * 0.88f, bottomY - length * 0.035f, traco)
        // divisas das portas nas laterais
        traco.color = 0x40FFFFFF; traco.strokeWidth = h * 0.0018f
        // Door seams at 30%, 52% and 70% of the length; these fractions also bound the open-door
        // bands below.
        listOf(0.30f, 0.52f, 0.70f).forEach { frac ->
            listOf(-1, 1).forEach { s ->
                val yy = topY + length * frac
                c.drawLine(cx + s * carW, yy, cx + s * (carW - width * 0.12f), yy, traco)
            }
        }
        // ---- PORTAS ABERTAS: area vermelha pulsante na porta + traco da porta aberta ----
        val pulso = (150 + 105f * sin(t * 6f)).toInt()
        // pulso runs from 45 to 255, so the overlays' pulso / 2 alpha runs from 22 to 127; indices
        // 0 and 1 are the front band, 2 and 3 the rear, and even indices go on the left (s = −1).
        val portas = arrayOf(0.30f to 0.52f, 0.30f to 0.52f, 0.52f to 0.70f, 0.52f to 0.70f)
        portas.forEachIndexed { i, band ->
            if (d.aberta[i]) {
                val s = if (i % 2 == 0) -1 else 1
                val y1 = topY + band.first * length; val y2 = topY + band.second * length
                val len = y2 - y1
                p.color = Estilo.comAlfa(ALERTA, pulso / 2)
                r.set(minOf(cx + s * carW, cx + s * (carW - width * 0.14f)),
                    y1, maxOf(cx + s * carW, cx + s * (carW - width * 0.14f)), y2)
                c.drawRect(r, p)
                val ang = Math.toRadians(52.0)
                // The open door swings 52° out from its front end at the body edge; for a 100 px
                // band the tip lands about 78.8 px outward and 61.6 px lower.
                val bx = cx + s * (carW + sin(ang).toFloat() * len); val by = y1 + len * cos(ang).toFloat()
                traco.color = Estilo.comAlfa(ALERTA, 70); traco.strokeWidth = h * 0.02f
                c.drawLine(cx + s * carW, y1, bx, by, traco)
                traco.color = ALERTA; traco.strokeWidth = h * 0.007f
                c.drawLine(cx + s * carW, y1, bx, by, traco)
            }
        }
        // PORTA-MALAS: area vermelha + contorno atras do carro
        if (d.aberta[4]) {
            // Needs aberta to have index 4: the trunk overlay covers the last 12% of the length,
            // and its outline is drawn just behind the tail.
            p.color = Estilo.comAlfa(ALERTA, pulso / 2)
            r.set(cx - carW * 0.9f, bottomY - length * 0.12f, cx + carW * 0.9f, bottomY)
            c.drawRect(r, p)
            traco.color = ALERTA; traco.strokeWidth = h * 0.006f
            r.set(cx - carW * 0.75f, bottomY + length * 0.005f, cx + carW * 0.75f, bottomY + length * 0.07f)
            c.drawRoundRect(r, width * 0.03f, width * 0.03f, traco)
        }
        // CAPÔ: area vermelha + contorno na frente do carro
        if (d.aberta[5]) {
            // Needs index 5: the hood overlay covers 2%–24% of the length, and its outline is
            // drawn just ahead of the nose, above topY.
            p.color = Estilo.comAlfa(ALERTA, pulso / 2)
            r.set(cx - carW * 0.9f, topY + length * 0.02f, cx + carW * 0.9f, topY + length * 0.24f)
            c.drawRect(r, p)
            traco.color = ALERTA; traco.strokeWidth = h * 0.006f
            r.set(cx - carW * 0.75f, topY - length * 0.07f, cx + carW * 0.75f, topY - length * 0.005f)
            c.drawRoundRect(r, width * 0.03f, width * 0.03f, traco)
        }
    }

    // ---- helpers ----
    private fun placa(c: Canvas, pl: RectF, h: Float) {
        // Translucent fill, then an outline with the same corner radius.
        p.color = 0x12FFFFFF; c.drawRoundRect(pl, h * 0.020f, h * 0.020f, p)
        traco.color = 0x24FFFFFF; traco.strokeWidth = h * 0.0018f; c.drawRoundRect(pl, h * 0.020f, h * 0.020f, traco)
    }

    private fun connectorPin(c: Canvas, px: Float, py: Float, cx: Float, cy: Float, h: Float) {
        // Here cx and cy are the pin target, not the screen center: the line runs level to the
        // midpoint x, then diagonally to the target, which gets a solid dot and a wider faint
        // halo.
        path.reset(); path.moveTo(px, py); path.lineTo((px + cx) / 2, py); path.lineTo(cx, cy)
        traco.color = Estilo.comAlfa(ACENTO, 0x46); traco.strokeWidth = h * 0.0018f; c.drawPath(path, traco)
        p.color = ACENTO; c.drawCircle(cx, cy, h * 0.006f, p)
        p.color = Estilo.comAlfa(ACENTO, 0x3C); c.drawCircle(cx, cy, h * 0.014f, p)
    }

    private fun rotulo(c: Canvas, s: String, x: Float, y: Float, h: Float) {
        // With a theme set, labels use the accent at alpha 0xC8; otherwise they use DIM.
        Estilo.texto(c, txt, s, x, y, h * 0.023f, if (corTema != 0) Estilo.comAlfa(ACENTO, 0xC8) else DIM,
            Estilo.mono, Paint.Align.LEFT, 0.12f)
    }
    /**
     * Name left-aligned in dim text, value right-aligned at the panel's right edge minus pad; cor
     * defaults to white and is overridden only for the cell spread.
     */
    private fun linha(c: Canvas, n: String, v: String, pl: RectF, y: Float, h: Float, pad: Float, cor: Int = BRANCO) {
        Estilo.texto(c, txt, n, pl.left + pad, y, h * 0.030f, DIM, Estilo.condensadaLeve)
        Estilo.texto(c, txt, v, pl.right - pad, y, h * 0.036f, cor, Estilo.condensada, Paint.Align.RIGHT)
    }
    /**
     * Same layout as linha with a much larger value size.
     */
    private fun linhaGrande(c: Canvas, n: String, v: String, pl: RectF, y: Float, h: Float, pad: Float) {
        Estilo.texto(c, txt, n, pl.left + pad, y, h * 0.032f, DIM, Estilo.condensadaLeve)
        Estilo.texto(c, txt, v, pl.right - pad, y, h * 0.060f, BRANCO, Estilo.condensada, Paint.Align.RIGHT)
    }
    private fun pilula(c: Canvas, s: String, cx: Float, cy: Float, h: Float, cor: Int, alfa: Int) {
        // The text is measured with the same typeface, size and spacing that Estilo.texto uses
        // below; letterSpacing is reset afterwards because txt is shared.
        txt.typeface = Estilo.condensada; txt.textSize = h * 0.030f; txt.letterSpacing = 0.05f
        val w = txt.measureText(s); txt.letterSpacing = 0f
        // The pill is 5.2% of h tall with 3% of h padding per side; a corner radius equal to half
        // its height makes both ends fully round.
        r.set(cx - w / 2 - h * 0.030f, cy - h * 0.026f, cx + w / 2 + h * 0.030f, cy + h * 0.026f)
        // The alpha is taken as an absolute value and clamped to 90..255, so the low part of the
        // sine holds at 90 instead of fading out.
        p.color = Estilo.comAlfa(cor, alfa.absoluteValue.coerceIn(90, 255))
        c.drawRoundRect(r, h * 0.026f, h * 0.026f, p)
        Estilo.texto(c, txt, s, cx, cy + h * 0.011f, h * 0.030f, 0xFFFFFFFF.toInt(), Estilo.condensada,
            Paint.Align.CENTER, 0.05f)
    }
}
