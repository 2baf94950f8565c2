package com.solralin.wallpaper.modes

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.SweepGradient
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * Painel esportivo: velocímetro e mostrador de energia (arco de 270°), botão de marcha ao
 * centro e barra de 12 LEDs no topo acesa conforme a velocidade. Fundo em fibra de carbono
 * com vinheta.
 */
class PainelEsportivoDynamic : Dinamico {

    // Cor de tema: quando != 0 substitui o vermelho padrão (agulha, modo SPORT, halo do alerta).
    // 0 (default) = usa o vermelho padrão.
    override var corTema: Int = 0
    /**
     * This is read on every access, so a change to corTema shows on the next frame.
     */
    private val VERM get() = if (corTema != 0) corTema else VERM_PADRAO
    private val VERM_PADRAO = 0xFFFF2B3A.toInt()


    private val fill = Paint(Paint.ANTI_ALIAS_FLAG)
    private val txt = Paint(Paint.ANTI_ALIAS_FLAG)
    private val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private val rf = RectF()

    private val agulha = Path()
    private val ALERTA = 0xFFFF2B3A.toInt()
    private val BRANCO = 0xFFF2F4F7.toInt()
    private val DIM = 0x99D5DAE2.toInt()

    private var carbono: BitmapShader? = null
    private var vinheta: RadialGradient? = null
    private var chaveW = 0f
    private var chaveH = 0f
    private var elapsed = 0f

    // Estado das molas amortecidas que movem as agulhas (0 = velocímetro, 1 = energia).
    private val pos = FloatArray(2)
    private val vel = FloatArray(2)

    /**
     * A stopped car in P redraws every 50 ms. Otherwise it redraws every 33 ms.
     */
    override fun intervaloMs(dados: DadosCarro): Long =
        if (dados.velocidade < 0.5f && dados.marcha == "P") 50L else 33L

    override fun draw(canvas: Canvas, w: Float, h: Float, dt: Float, dados: DadosCarro) {
        elapsed += dt

        val cy = h * 0.60f
        val raio = h * 0.255f          // raio dos mostradores
        val hcxL = w * 0.290f       // velocímetro à esquerda
        val hcxR = w * 0.710f       // mostrador de energia à direita

        // The shaders are rebuilt only when the size changes. Otherwise the cached ones are
        // reused every frame.
        if (chaveW != w || chaveH != h) {
            chaveW = w; chaveH = h
            // The tile side scales with height, with a floor of 6. For example, h = 1080 gives 12,
            // so the bitmap is 24×24.
            carbono = BitmapShader(tramaCarbono((h / 90f).roundToInt().coerceAtLeast(6)),
                Shader.TileMode.REPEAT, Shader.TileMode.REPEAT)
            // The center is left clear out to 45% of the radius, then it darkens toward the edges.
            vinheta = RadialGradient(w / 2, h * 0.58f, w * 0.62f,
                intArrayOf(0x00000000, 0x00000000, 0xE6000000.toInt()), floatArrayOf(0f, 0.45f, 1f), Shader.TileMode.CLAMP)
            // Gradientes dos aros e faces dos mostradores: cacheados aqui.
            for ((i, cx) in listOf(hcxL, hcxR).withIndex()) {
                aroShader[i] = SweepGradient(cx, cy, intArrayOf(
                    0xFF3A3F48.toInt(), 0xFFA3ACB7.toInt(), 0xFF2A2E35.toInt(),
                    0xFFCDD3DA.toInt(), 0xFF3A3F48.toInt()), null)
                faceShader[i] = RadialGradient(cx, cy, raio,
                    intArrayOf(0xFF1B1E25.toInt(), 0xFF08090B.toInt()), null, Shader.TileMode.CLAMP)
            }
        }
        fill.shader = carbono
        canvas.drawRect(0f, 0f, w, h, fill)
        fill.shader = vinheta
        canvas.drawRect(0f, 0f, w, h, fill)
        // The shader is cleared because fill is reused with plain colors, which a shader would
        // override.
        fill.shader = null

        // --- molas amortecidas das agulhas ---
        val alvos = floatArrayOf(
            (dados.velocidade / 200f).coerceIn(0f, 1f),
            ((dados.soc ?: 0) / 100f).coerceIn(0f, 1f)
        )
        // A long frame is capped at 50 ms per spring step. Any time beyond that is dropped, so
        // after a stall the needles lag behind instead of taking one large jump.
        val sub = minOf(dt, 0.05f)
        for (i in 0..1) {
            // This spring has stiffness 70 and damping 12. The damping ratio is 12 / (2·√70) ≈
            // 0.72, so it is slightly underdamped and the needle overshoots its target a little
            // before settling.
            vel[i] += ((alvos[i] - pos[i]) * 70f - 12f * vel[i]) * sub
            pos[i] += vel[i] * sub
        }
        val fV = pos[0]               // velocímetro
        val fS = pos[1]               // mostrador de energia (bateria)

        // --- velocímetro esquerda (zona vermelha a partir de 80%) ---
        val velGraduacoes = arrayOf("0", "20", "40", "60", "80", "100", "120", "140", "160", "180", "200")
        mostrador(canvas, 0, hcxL, cy, raio, h, fV, divisoes = 10, subPorDiv = 20,
            graduacoes = velGraduacoes, zonaIni = 0.80f, zonaFim = 1f,
            cZona = VERM, titulo = "VELOCIDADE",
            grande = dados.velocidade.roundToInt().toString(),
            pequeno = "km/h")

        // --- mostrador de energia à direita (SOC 0→100%, zona de reserva até 20%) ---
        val gSoc = arrayOf("E", "25", "50", "75", "F")
        // With no SOC the needle rests at E while the text shows "--%".
        mostrador(canvas, 1, hcxR, cy, raio, h, fS, divisoes = 4, subPorDiv = 20,
            graduacoes = gSoc, zonaIni = 0f, zonaFim = 0.20f,
            cZona = 0xFFFFB02E.toInt(), titulo = "ENERGIA",
            grande = dados.soc?.let { "$it%" } ?: "--%",
            pequeno = dados.autonomiaKm?.let { "$it km" } ?: "-- km")

        // --- barra de LEDs no topo ---
        // Acende os 12 segmentos de forma contígua conforme a velocidade (cheia a 160 km/h)
        // e pisca acima de 150 km/h.
        val bx0 = w * 0.405f; val by = h * 0.315f
        val frac = (dados.velocidade / 160f).coerceIn(0f, 1f)
        // At 100 km/h, 0.625 × 12 = 7.5, which rounds to 8 lit segments.
        val ativos = (frac * 12).roundToInt()
        val alerta = dados.velocidade > 150f
        // The value toggles every 0.125 s, giving a 4 Hz blink.
        val piscaOn = alerta && (elapsed * 8).toInt() % 2 == 0
        for (i in 0 until 12) {
            val sx = bx0 + i * (0.19f * w / 11)
            // Segments 0–5 are green, 6–9 amber and 10–11 use the fixed alert red, which ignores
            // the theme.
            val cor = when { i < 6 -> 0xFF35E07A.toInt(); i < 10 -> 0xFFFFB02E.toInt(); else -> ALERTA }
            // In the "on" blink phase all 12 segments light. In the "off" phase the normal
            // contiguous bar shows.
            val aceso = (i < ativos && !piscaOn) || (piscaOn && dados.velocidade > 150f)
            fill.color = if (aceso) Estilo.comAlfa(if (piscaOn) VERM else cor, 70) else 0x00000000
            if (aceso) canvas.drawCircle(sx, by, h * 0.020f, fill)
            // An unlit segment is still drawn as a faint socket.
            fill.color = if (aceso) { if (piscaOn) ALERTA else cor } else 0x26FFFFFF
            canvas.drawCircle(sx, by, h * 0.0105f, fill)
        }

        // --- botão de marcha ao centro (pílula) ---
        val cx = w * 0.5f
        Estilo.texto(canvas, txt, "MARCHA", cx, h * 0.445f, h * 0.022f, DIM, Estilo.mono, Paint.Align.CENTER, 0.15f)
        val pw = w * 0.042f
        rf.set(cx - pw, h * 0.465f, cx + pw, h * 0.625f)
        fill.color = 0xCC0B0C0F.toInt()
        canvas.drawRoundRect(rf, h * 0.02f, h * 0.02f, fill)
        stroke.shader = null
        stroke.color = Estilo.comAlfa(VERM, 0xC8)
        stroke.strokeWidth = h * 0.004f
        canvas.drawRoundRect(rf, h * 0.02f, h * 0.02f, stroke)
        Estilo.texto(canvas, txt, dados.marcha ?: "-", cx, h * 0.595f, h * 0.130f, BRANCO, Estilo.condensada, Paint.Align.CENTER)
        val modoCor = if (dados.modo == "SPORT") VERM else 0xFF3EE6C8.toInt()
        Estilo.texto(canvas, txt, dados.modo ?: "", cx, h * 0.690f, h * 0.042f, modoCor, Estilo.condensada, Paint.Align.CENTER, 0.08f)
        Estilo.texto(canvas, txt, "${Estilo.dec1(dados.consumo)} kWh/100 · 50 km", cx, h * 0.745f, h * 0.022f, DIM, Estilo.mono, Paint.Align.CENTER)
    }

    private val aroShader = arrayOfNulls<SweepGradient>(2)
    private val faceShader = arrayOfNulls<RadialGradient>(2)

    /**
     * Mostrador esportivo: face escura, aro metálico, faixa de zona, graduação numerada,
     * agulha com halo translúcido e miolo central.
     */
    private fun mostrador(canvas: Canvas, i: Int, cx: Float, cy: Float, raio: Float, h: Float,
                          fracao: Float, divisoes: Int, subPorDiv: Int, graduacoes: Array<String>,
                          zonaIni: Float, zonaFim: Float, cZona: Int,
                          titulo: String, grande: String, pequeno: String) {
        // face e aro
        fill.shader = faceShader[i]
        canvas.drawCircle(cx, cy, raio, fill)
        fill.shader = null

        stroke.shader = aroShader[i]
        stroke.strokeWidth = raio * 0.070f
        stroke.strokeCap = Paint.Cap.BUTT
        canvas.drawCircle(cx, cy, raio, stroke)
        stroke.shader = null

        // faixa colorida de zona no interior do anel
        val rz = raio * 0.86f
        rf.set(cx - rz, cy - rz, cx + rz, cy + rz)
        stroke.color = Estilo.comAlfa(cZona, 0xD2); stroke.strokeWidth = raio * 0.050f
        // Canvas angles run clockwise from 3 o'clock. A zone of 0.80..1 starts at 351° and sweeps
        // 54°.
        canvas.drawArc(rf, 135f + 270f * zonaIni, 270f * (zonaFim - zonaIni), false, stroke)

        // marcas
        val total = divisoes * subPorDiv
        for (m in 0..total) {
            val ang = Math.toRadians(135.0 + 270.0 * m / total)
            // A major tick falls every subPorDiv marks and a mid tick every subPorDiv / 2.
            // subPorDiv must be at least 2, or the second modulo divides by zero.
            val grande = m % subPorDiv == 0; val meiaDivisao = m % (subPorDiv / 2) == 0
            val r0 = raio * (if (grande) 0.74f else if (meiaDivisao) 0.80f else 0.84f)
            stroke.color = if (grande) BRANCO else 0x99FFFFFF.toInt()
            stroke.strokeWidth = if (grande) raio * 0.018f else raio * 0.008f
            canvas.drawLine(cx + r0 * cos(ang).toFloat(), cy + r0 * sin(ang).toFloat(),
                cx + raio * 0.90f * cos(ang).toFloat(), cy + raio * 0.90f * sin(ang).toFloat(), stroke)
            if (grande) {
                // A missing label only skips the text. The tick for that mark has already been
                // drawn.
                Estilo.texto(canvas, txt, graduacoes.getOrNull(m / subPorDiv) ?: continue,
                    cx + raio * 0.6f * cos(ang).toFloat(),
                    cy + raio * 0.6f * sin(ang).toFloat() + raio * 0.045f,
                    raio * 0.120f, BRANCO, Estilo.condensada, Paint.Align.CENTER)
            }
        }

        Estilo.texto(canvas, txt, titulo, cx, cy - raio * 0.28f, raio * 0.075f, DIM, Estilo.mono, Paint.Align.CENTER, 0.15f)
        Estilo.texto(canvas, txt, grande, cx, cy + raio * 0.45f, raio * 0.22f, BRANCO, Estilo.condensada, Paint.Align.CENTER)
        Estilo.texto(canvas, txt, pequeno, cx, cy + raio * 0.60f, raio * 0.080f, DIM, Estilo.mono, Paint.Align.CENTER)

        // agulha afinada para a ponta, com halo translúcido iluminando a face
        canvas.save()
        // The needle path points along +x, so rotating by 135° + 270°·f puts 0 at the lower-left
        // start of the scale. Clamping to -0.02..1.02 lets the spring's overshoot show as about
        // 5.4° past either end.
        canvas.rotate(135f + 270f * fracao.coerceIn(-0.02f, 1.02f), cx, cy)   // a agulha pode passar um pouco das pontas da graduação
        agulha.reset()
        agulha.moveTo(cx - raio * 0.14f, cy - raio * 0.028f)
        agulha.lineTo(cx + raio * 0.88f, cy - raio * 0.006f)
        agulha.lineTo(cx + raio * 0.88f, cy + raio * 0.006f)
        agulha.lineTo(cx - raio * 0.14f, cy + raio * 0.028f)
        agulha.close()
        fill.color = Estilo.comAlfa(VERM, 0x3C)
        // The scale is applied after the rotation, so the halo widens across the needle (2.6×)
        // rather than along it.
        canvas.save(); canvas.scale(1f, 2.6f, cx, cy); canvas.drawPath(agulha, fill); canvas.restore()
        fill.color = VERM; canvas.drawPath(agulha, fill)
        canvas.restore()

        fill.color = 0xFF14161A.toInt(); canvas.drawCircle(cx, cy, raio * 0.075f, fill)
        stroke.color = 0xFF6B727C.toInt(); stroke.strokeWidth = raio * 0.015f
        canvas.drawCircle(cx, cy, raio * 0.075f, stroke)
    }

    // Fibra de carbono gerada em bitmap
    private fun tramaCarbono(lado: Int): Bitmap {
        val n = lado * 2
        val bmp = Bitmap.createBitmap(n, n, Bitmap.Config.RGB_565)
        val c = Canvas(bmp); val p = Paint()
        c.drawColor(0xFF0B0C0F.toInt())
        p.color = 0xFF16181D.toInt()
        // Lighter half-height bars sit in two diagonal cells and darker half-width bars in the
        // other two, and tiling them gives the weave.
        val h = lado.toFloat(); c.drawRect(0f, 0f, h, h * 0.5f, p); c.drawRect(h, h, 2 * h, 1.5f * h, p)
        p.color = 0xFF111317.toInt()
        c.drawRect(0f, h * 0.5f, h * 0.5f, h, p); c.drawRect(h, 1.5f * h, 1.5f * h, 2 * h, p)
        return bmp
    }
}
