/*
 * Draws a full-screen car dashboard frame onto a Canvas: a speed arc with ticks, a P/R/N/D gear
 * row, battery and range on the left, and drive mode, consumption and battery health on the right.
 * Each call to draw advances the elapsed time, the smoothed speed and the two palette colours, so
 * these values carry over between frames and depend on dt. The paints, rect and path are shared by
 * every drawing step, so each step sets the colour, width, shader or shadow it needs and clears
 * shaders and shadows afterwards. The two gradients are rebuilt only when the accent colour or the
 * frame size changes, and intervaloMs picks a slower frame interval while the car is parked and
 * stopped.
 */
package com.solralin.wallpaper.modes

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin

class PainelOemDynamic : Dinamico {
    private val p = Paint(Paint.ANTI_ALIAS_FLAG)
    private val txt = Paint(Paint.ANTI_ALIAS_FLAG)
    private val traco = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private val r = RectF(); private val path = Path()

    /**
     * Seconds accumulated from dt; it drives the parked pulse animation.
     */
    private var t = 0f
    /**
     * Speed actually displayed; it eases toward the reported speed instead of jumping.
     */
    private var vMostrada = 0f

    // paleta do modo (interpolada)
    private val cor = floatArrayOf(0f, 229f, 255f)
    /**
     * cor and cor2 are mutable RGB channels in the range 0 to 255, nudged toward the target
     * palette every frame.
     */
    private val cor2 = floatArrayOf(160f, 124f, 255f)

    /**
     * Each palette is a pair of RGB arrays: the first is the main accent and the second is the far
     * end of the arc gradient.
     */
    private val ECO = floatArrayOf(64f, 232f, 200f) to floatArrayOf(0f, 200f, 255f)
    private val SPORT = floatArrayOf(255f, 150f, 50f) to floatArrayOf(255f, 70f, 60f)
    private val NEUTRO = floatArrayOf(0f, 229f, 255f) to floatArrayOf(160f, 124f, 255f)

    // gradientes cacheados
    private var ambiente: RadialGradient? = null
    private var arcoGrad: LinearGradient? = null
    /**
     * Cache key for the gradients, which bake in the accent colour and the centre and radius
     * derived from w and h.
     */
    private var chaveCor = 0; private var chaveW = 0f; private var chaveH = 0f

    private val DIM = 0x99C8D2E1.toInt()
    private val BRANCO = 0xFFF4F8FC.toInt()
    // Cor escolhida pelo usuário (0 = usar a cor do modo de direção)
    override var corTema = 0
    /**
     * The last corTema value converted; starting at 0 means the first non-zero choice always
     * triggers a conversion.
     */
    private var corTemaLida = 0
    // cor escolhida + uma variante (outro tom do mesmo tema) pro degradê do arco
    private val escolhida1 = floatArrayOf(0f, 0f, 0f)
    private val escolhida2 = floatArrayOf(0f, 0f, 0f)
    /**
     * Splits corTema into RGB and derives a second tone only when corTema changes, then returns
     * the same two arrays every time. Example: a hue of 340° becomes (340+38)%360 = 18°, and
     * saturation 0.5 becomes 0.41, while a brightness of 1.0 stays clamped at 1.
     */
    private fun parEscolhido(): Pair<FloatArray, FloatArray> {
        if (corTemaLida != corTema) {
            corTemaLida = corTema
            escolhida1[0] = ((corTema shr 16) and 0xFF).toFloat()
            escolhida1[1] = ((corTema shr 8) and 0xFF).toFloat()
            escolhida1[2] = (corTema and 0xFF).toFloat()
            // outro tom: matiz girado 38°, um pouco menos saturado e mais claro
            val hsv = FloatArray(3)
            Color.colorToHSV(corTema, hsv)
            hsv[0] = (hsv[0] + 38f) % 360f
            hsv[1] = (hsv[1] * 0.82f).coerceIn(0f, 1f)
            hsv[2] = (hsv[2] * 1.05f).coerceIn(0f, 1f)
            val v = Color.HSVToColor(hsv)
            escolhida2[0] = ((v shr 16) and 0xFF).toFloat()
            escolhida2[1] = ((v shr 8) and 0xFF).toFloat()
            escolhida2[2] = (v and 0xFF).toFloat()
        }
        return Pair(escolhida1, escolhida2)
    }
    /**
     * Updated every frame so that rotulo can size labels without taking h as a parameter.
     */
    private var hAtual = 1080f   // altura do frame (pra tamanhos de rótulo em px)
    /**
     * Label text is 2.6% of the frame height, for example about 28 px at 1080.
     */
    private fun rotulo(c: Canvas, s: String, x: Float, y: Float, al: Paint.Align) =
        Estilo.texto(c, txt, s, x, y, hAtual * 0.026f, DIM, Estilo.mono, al, 0.12f)
    /**
     * Top of the gauge scale in km/h.
     */
    private val VMAX = 160f

    /**
     * Parked and stopped gives 50 ms, otherwise 33 ms.
     */
    override fun intervaloMs(d: DadosCarro) = if (d.velocidade < 0.5f && d.marcha == "P") 50L else 33L

    override fun draw(c: Canvas, w: Float, h: Float, dt: Float, d: DadosCarro) {
        t += dt; hAtual = h
        // Exponential easing: at dt = 0.033 the factor is 0.231, so each frame closes about 23% of
        // the gap; with dt of 1/7 s or more the factor caps at 1 and the display snaps to the
        // reported speed.
        vMostrada += (d.velocidade - vMostrada) * (7f * dt).coerceAtMost(1f)

        // interpola cor/paleta
        val alvo = if (corTema != 0) parEscolhido()
        else when (d.modo) {
            "SPORT" -> SPORT
            "ECO" -> ECO
            else -> NEUTRO
        }
        // Colours ease more slowly than the speed, with a factor of 2.5 per second, capped at 1.
        val f = (2.5f * dt).coerceAtMost(1f)
        for (i in 0..2) {
            cor[i] += (alvo.first[i] - cor[i]) * f
            cor2[i] += (alvo.second[i] - cor2[i]) * f
        }
        // The accent is rebuilt from the eased channels, so while a transition runs it can differ
        // from frame to frame and force the gradients to be rebuilt.
        val accent = Estilo.rgb(cor[0], cor[1], cor[2])
        val accent2 = Estilo.rgb(cor2[0], cor2[1], cor2[2])
        // While parked and stopped, the pulse swings between 0.1 and 1.0, and it stays at 1
        // otherwise.
        val pulso = if (d.marcha == "P" && d.velocidade < 0.5f) 0.55f + 0.45f * sin(t * 1.4f) else 1f
        // For example, 80 km/h gives 0.5 and anything above 160 is clamped to 1.
        val frac = (vMostrada / VMAX).coerceIn(0f, 1f)

        val cx = w * 0.5f; val cy = h * 0.655f; val raio = h * 0.235f

        // ---- gradientes cacheados ----
        if (ambiente == null || chaveCor != accent || chaveW != w || chaveH != h) {
            chaveCor = accent; chaveW = w; chaveH = h
            ambiente = RadialGradient(cx, cy, w * 0.55f,
                intArrayOf(Estilo.comAlfa(accent, 80), Estilo.comAlfa(accent2, 22), Color.TRANSPARENT),
                floatArrayOf(0f, 0.45f, 1f), Shader.TileMode.CLAMP)
            arcoGrad = LinearGradient(cx - raio, cy, cx + raio, cy, accent, accent2, Shader.TileMode.CLAMP)
        }

        // ---- FUNDO opaco + brilho ----
        c.drawColor(0xFF04060AL.toInt())
        p.shader = ambiente
        // At rest with no pulse this gives 255 × 0.55 ≈ 140, and it reaches 255 at full scale.
        p.alpha = (255 * (0.55f + 0.45f * frac) * (0.7f + 0.3f * pulso)).toInt()
        // Clearing the shader lets later fills with p use plain colours.
        c.drawRect(0f, 0f, w, h, p); p.shader = null; p.alpha = 255

        // capô
        for (sign in intArrayOf(-1, 1)) {
            path.reset(); path.moveTo(cx + sign * raio * 1.22f, h * 0.875f)
            path.quadTo(cx + sign * w * 0.33f, h * 0.905f, cx + sign * w * 0.5f, h * 0.835f)
            traco.shader = null; traco.strokeCap = Paint.Cap.ROUND
            traco.color = Estilo.comAlfa(accent, (45 * pulso).toInt()); traco.strokeWidth = h * 0.014f
            c.drawPath(path, traco)
            traco.color = Estilo.comAlfa(accent, (220 * pulso).toInt()); traco.strokeWidth = h * 0.0035f
            c.drawPath(path, traco)
        }

        // arco base
        r.set(cx - raio, cy - raio, cx + raio, cy + raio)
        traco.strokeCap = Paint.Cap.ROUND
        traco.color = 0x14FFFFFF; traco.strokeWidth = h * 0.026f
        // Android measures angles clockwise from 3 o'clock, so a 270° sweep starting at 135° runs
        // from lower left over the top to lower right.
        c.drawArc(r, 135f, 270f, false, traco)
        // glow + degradê
        val sweep = 270f * frac
        // Near-zero sweeps are skipped, so no dot of glow is drawn at rest.
        if (sweep > 0.6f) {
            traco.color = Estilo.comAlfa(accent, 36); traco.strokeWidth = h * 0.075f
            c.drawArc(r, 135f, sweep, false, traco)
            traco.color = Estilo.comAlfa(accent, 80); traco.strokeWidth = h * 0.046f
            c.drawArc(r, 135f, sweep, false, traco)
            // With a shader set, the gradient supplies the colour and the opaque colour keeps the
            // stroke at full alpha.
            traco.shader = arcoGrad; traco.color = BRANCO; traco.strokeWidth = h * 0.026f
            c.drawArc(r, 135f, sweep, false, traco)
            traco.shader = null
        }

        // ticks
        traco.strokeCap = Paint.Cap.BUTT
        // Seventeen marks, one every 10 km/h. Multiples of 20 are longer and thicker, and
        // multiples of 40 get a number; 80 km/h lands at 270°, straight up.
        var marca = 0
        while (marca <= VMAX.toInt()) {
            val a = Math.toRadians((135.0 + 270.0 * (marca / VMAX)))
            val big = marca % 20 == 0
            val r1 = raio * (if (big) 0.79f else 0.85f); val r2 = raio * 0.9f
            // A tick lights in the accent colour once the displayed speed reaches it.
            traco.color = if (marca / VMAX <= frac) Estilo.comAlfa(accent, 240) else 0x59C8D2E1
            traco.strokeWidth = if (big) h * 0.0032f else h * 0.0016f
            c.drawLine(cx + cos(a).toFloat() * r1, cy + sin(a).toFloat() * r1, cx + cos(a).toFloat() * r2, cy + sin(a).toFloat() * r2, traco)
            if (marca % 40 == 0) Estilo.texto(c, txt, marca.toString(), cx + cos(a).toFloat() * raio * 0.66f, cy + sin(a).toFloat() * raio * 0.66f + h * 0.009f, h * 0.025f, DIM, Estilo.mono, Paint.Align.CENTER)
            marca += 10
        }

        // velocidade
        Estilo.texto(c, txt, vMostrada.roundToInt().toString(), cx, cy + h * 0.05f, h * 0.16f, BRANCO, Estilo.condensada, Paint.Align.CENTER)
        Estilo.texto(c, txt, "km/h", cx, cy + h * 0.105f, h * 0.03f, 0xB3C8D2E1.toInt(), Estilo.mono, Paint.Align.CENTER)

        // marcha P R N D
        val marchas = arrayOf("P", "R", "N", "D")
        for (i in marchas.indices) {
            // The offsets -1.5, -0.5, 0.5 and 1.5 centre the four letters on cx.
            val mx = cx + (i - 1.5f) * h * 0.075f; val my = h * 0.885f
            // S and M are shown as D, since the row has no slot for them.
            val ativo = d.marcha == marchas[i] || (marchas[i] == "D" && (d.marcha == "S" || d.marcha == "M"))
            if (ativo) txt.setShadowLayer(h * 0.02f, 0f, 0f, accent)
            Estilo.texto(c, txt, marchas[i], mx, my, h * 0.046f, if (ativo) BRANCO else 0x4DC8D2E1, Estilo.condensada, Paint.Align.CENTER)
            // Cleared after every letter so the glow does not leak onto the later text drawn with
            // txt.
            txt.clearShadowLayer()
            if (ativo) { p.color = accent; c.drawRect(mx - h * 0.018f, my + h * 0.01f, mx + h * 0.018f, my + h * 0.014f, p) }
        }

        // bateria
        val llx = w * 0.085f
        rotulo(c, "BATERIA", llx, h * 0.385f, Paint.Align.LEFT)
        Estilo.texto(c, txt, d.soc?.let { "$it%" } ?: "--%", llx, h * 0.48f, h * 0.09f, BRANCO)
        // A missing charge level counts as 0, which gives red with no lit segments.
        val socc = d.soc ?: 0
        val corBateria = when { socc > 50 -> 0xFF40E8A0.toInt(); socc > 20 -> 0xFFFFB547.toInt(); else -> 0xFFFF5A5A.toInt() }
        val segW = w * 0.017f; val seg = segW + w * 0.0045f
        // For example, 57% gives 6, so segments 0–4 are full, segment 5 is half alpha and 6–9 are
        // dim; an exact 60% also dims segment 5.
        val acend = ceil(socc / 10f).toInt()
        for (i in 0 until 10) {
            p.color = when { i < acend - 1 -> corBateria; i == acend - 1 -> Estilo.comAlfa(corBateria, 150); else -> 0x14FFFFFF }
            c.drawRect(llx + i * seg, h * 0.515f, llx + i * seg + segW, h * 0.549f, p)
        }
        rotulo(c, "AUTONOMIA", llx, h * 0.635f, Paint.Align.LEFT)
        Estilo.texto(c, txt, d.autonomiaKm?.let { "$it km" } ?: "-- km", llx, h * 0.705f, h * 0.062f, BRANCO)
        Estilo.texto(c, txt, "ODÔMETRO  " + Estilo.km(d.odometroKm), llx, h * 0.8f, h * 0.026f, 0x8CC8D2E1.toInt(), Estilo.mono)

        // direita
        val rx = w * 0.915f
        rotulo(c, "MODO", rx, h * 0.385f, Paint.Align.RIGHT)
        txt.setShadowLayer(h * 0.03f, 0f, 0f, accent)
        Estilo.texto(c, txt, d.modo ?: "--", rx, h * 0.48f, h * 0.09f, accent, Estilo.condensada, Paint.Align.RIGHT)
        txt.clearShadowLayer()
        rotulo(c, "CONSUMO · ÚLTIMOS 50 KM", rx, h * 0.635f, Paint.Align.RIGHT)
        Estilo.texto(c, txt, " kWh/100 km", rx, h * 0.705f, h * 0.028f, DIM, Estilo.mono, Paint.Align.RIGHT)
        // número grande antes da unidade
        txt.typeface = Estilo.mono; txt.textSize = h * 0.028f
        // Measured with the same typeface and size passed for the unit text, so the right-aligned
        // number ends exactly where the unit begins.
        val uniW = txt.measureText(" kWh/100 km")
        Estilo.texto(c, txt, Estilo.dec1(d.consumo), rx - uniW, h * 0.705f, h * 0.062f, BRANCO, Estilo.condensada, Paint.Align.RIGHT)
        Estilo.texto(c, txt, "SAÚDE DA BATERIA  " + (d.soh?.let { "$it%" } ?: "--"), rx, h * 0.8f, h * 0.026f, 0x8CC8D2E1.toInt(), Estilo.mono, Paint.Align.RIGHT)

        // Charge level is the value used to detect missing telemetry.
        if (d.soc == null) Estilo.texto(c, txt, "SEM TELEMETRIA DO CARRO", cx, h * 0.31f, h * 0.024f, 0xCCFFB547.toInt(), Estilo.mono, Paint.Align.CENTER)
    }
}
