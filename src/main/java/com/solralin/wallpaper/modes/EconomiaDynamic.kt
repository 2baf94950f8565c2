/*
 * Draws a savings screen that compares what the distance driven today, this month and since the
 * start cost in electricity with what a petrol car would have cost at the user's fuel price and
 * km/L. Each draw re-reads the user's prices from Prefs at most once every 3 s. It rebuilds the
 * background shaders only when the size or the theme colour changes, then computes the savings,
 * eases a visible counter and moves a fixed pool of falling coins. Coin state lives in parallel
 * arrays shared by soltarMoeda and the draw loop. Until carregar supplies a context, the built-in
 * default prices are used.
 */
package com.solralin.wallpaper.modes

import android.content.Context
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import com.solralin.wallpaper.utils.Contador
import com.solralin.wallpaper.utils.Prefs
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin

/** Quanto você economizou hoje comparado a um carro a gasolina. */
class EconomiaDynamic : Dinamico {

    private val VERDE_PADRAO = 0xFF34D399.toInt()
    /**
     * A theme colour of 0 means none is set, so the default green is used for the halo, the main
     * figure and the labels.
     */
    private val verde get() = if (corTema != 0) corTema else VERDE_PADRAO
    private val OURO = 0xFFFFC94A.toInt()
    private val GASOLINA = 0xFFFF7A59.toInt()   // acento quente
    private val BRANCO = 0xFFF2F5F9.toInt()
    private val DIM = 0x99C9D3E0.toInt()

    private var ctxApp: Context? = null
    /**
     * Default prices, used until Prefs returns values; each later successful read overwrites all
     * three together.
     */
    private var TARIFA = 0.95f
    private var GAS = 7.28f
    private var KML = 11.0f
    private val CO2_L = 2.31f
    /**
     * Starts above the 3 s threshold so the very first draw reads Prefs at once.
     */
    private var desdeValores = 99f
    private var rodape = ""

    private var elapsed = 0f

    private var fundo: LinearGradient? = null
    private var brilho: RadialGradient? = null
    private var chaveW = 0f
    private var chaveH = 0f
    private var chaveCor = 0
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val txt = Paint(Paint.ANTI_ALIAS_FLAG)
    private val traco = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND }
    private val coinRect = RectF()

    // contador que sobe colado ao total R$ (indicador sempre visível)
    private var totalVis = -1f
    /**
     * -1 means no baseline yet; coins are released only once a previous total exists to compare
     * against.
     */
    private var ultimoTotal = -1f

    // moedas caindo (pool fixo)
    private var desdeMoeda = 0f
    /**
     * The pool has 40 slots; when all are live, soltarMoeda returns without spawning anything.
     */
    private val MAXM = 40
    private val mViva = BooleanArray(MAXM)
    private val mX = FloatArray(MAXM)
    private val mY = FloatArray(MAXM)
    private val mV = FloatArray(MAXM)
    private val mGiro = FloatArray(MAXM)

    override var corTema: Int = 0

    /**
     * Uses 66 ms when the car is stopped and no coin is still falling.
     */
    override fun intervaloMs(d: DadosCarro): Long =
        // 40 ms (25 fps) — a economia corre com o carro (queda + giro das moedas)
        if (d.velocidade > 1f || mViva.any { it }) 40L else 66L
    override fun carregar(ctx: Context) { ctxApp = ctx.applicationContext }

    /**
     * Values of 1000 or more drop the cents, keeping the large side figures short.
     */
    private fun reais(v: Float) = "R$ " + if (v >= 1000f) "%,.0f".format(Estilo.PT, v)
    else "%,.2f".format(Estilo.PT, v)

    private fun soltarMoeda(w: Float, h: Float) {
        var idx = -1
        for (i in 0 until MAXM) if (!mViva[i]) { idx = i; break }
        if (idx < 0) return
        mViva[idx] = true
        // Coins start within 36–64% of the width at 30% of the height, with a downward speed of
        // 25–45% of the height per second and a random starting spin phase.
        mX[idx] = w * (0.36f + Math.random().toFloat() * 0.28f)   // topo da vereda
        mY[idx] = h * 0.30f
        mV[idx] = h * (0.25f + Math.random().toFloat() * 0.20f)
        mGiro[idx] = (Math.random() * 6.28).toFloat()
    }

    override fun draw(c: Canvas, w: Float, h: Float, dt: Float, d: DadosCarro) {
        elapsed += dt
        desdeValores += dt
        if (desdeValores > 3f) {   // lê a cada 3 s
            desdeValores = 0f
            // Any failure leaves the previous prices and footer in place; the next attempt comes 3
            // s later.
            try {
                ctxApp?.let { ctx ->
                    Prefs.getEconomia(ctx)?.let {
                        TARIFA = it.tarifa; GAS = it.gas; KML = it.kml
                        // A value of 100 is labelled as home charging, 0 as a charging station,
                        // and anything else as a percentage charged at home.
                        val carga = when (it.pctCasa) { 100 -> "casa"; 0 -> "eletroposto"; else -> "${it.pctCasa}% em casa" }
                        rodape = "Seus valores: energia R$ %.2f/kWh (%s) · gasolina R$ %.2f/L · carro a gasolina %.1f km/L"
                            .format(Estilo.PT, TARIFA, carga, GAS, KML)
                    }
                }
            } catch (_: Throwable) {}
        }

        // Shaders are rebuilt only when the size or the halo's colour changes.
        if (chaveW != w || chaveH != h || chaveCor != verde) {
            chaveW = w; chaveH = h; chaveCor = verde
            fundo = LinearGradient(0f, 0f, 0f, h,
                intArrayOf(0xFF03080A.toInt(), 0xFF06140F.toInt(), 0xFF03080A.toInt()), floatArrayOf(0f, 0.6f, 1f), Shader.TileMode.CLAMP)
            // halo central (cy 0.53)
            brilho = RadialGradient(w * 0.5f, h * 0.53f, h * 0.55f,
                intArrayOf(Estilo.comAlfa(verde, 70), Estilo.comAlfa(verde, 0)), null, Shader.TileMode.CLAMP)
        }
        // The shader is cleared after each fill so that later draws with paint use a plain colour.
        paint.shader = fundo
        c.drawRect(0f, 0f, w, h, paint); paint.shader = null
        paint.shader = brilho
        c.drawCircle(w * 0.5f, h * 0.53f, h * 0.55f, paint); paint.shader = null

        // ---- valores do dia ----
        val consumo = d.consumo ?: d.consumoTotal
        // Demo data replaces the real counters whenever d.exemplo is set.
        val km: Float? = if (d.exemplo) 38.4f else Contador.kmHoje()
        val mesKm: Float? = if (d.exemplo) 612f else Contador.kmMes()
        val totalKm: Float? = if (d.exemplo) 1830f else Contador.kmDesdeInicio()
        val inicioRotulo: String? = if (d.exemplo) "01/09"
            else Contador.inicioEm.takeIf { it > 0 }?.let {
                SimpleDateFormat("dd/MM", Locale.US).format(Date(it))
            }
        // Electric cost is km × kWh/100 km ÷ 100 × tariff. For example, 38.4 km at 16 kWh/100 km
        // and 0.95 gives 6.144 kWh, or about 5.84; petrol is 38.4 ÷ 11 × 7.28 ≈ 25.41.
        fun ev(k: Float?) = k?.let { kk -> consumo?.let { cn -> kk * cn / 100f * TARIFA } }
        fun gv(k: Float?) = k?.let { it / KML * GAS }
        // The result is null when either the distance or the consumption is missing; gv is
        // non-null whenever ev is, because both need the same k.
        fun eco(k: Float?) = ev(k)?.let { gv(k)!! - it }

        val eEl = ev(km)
        val gaso = gv(km)
        val ecoDia = if (eEl != null && gaso != null) gaso - eEl else null

        val eMes = ev(mesKm); val ecoMes = eco(mesKm)
        val ecoTotal = eco(totalKm)
        val co2Total = totalKm?.let { it / KML * CO2_L }

        // sobe o contador visível e solta moedas a cada R$ 0,50 a mais no total
        if (ecoDia != null) {
            val tgt = ecoDia
            // The first value snaps straight to the target; after that the counter closes the gap
            // at a rate of dt × 2, capped at 1, so a long frame jumps the whole way.
            totalVis = if (totalVis < 0) tgt else totalVis + (tgt - totalVis) * (dt * 2).coerceAtMost(1f)
            // For example, a baseline of 10.00 and a target of 11.30 gives 2.6, so 2 coins are
            // released and the baseline becomes 11.30; at most 4 coins fall per frame.
            if (ultimoTotal >= 0 && tgt - ultimoTotal >= 0.5f) {
                val n = ((tgt - ultimoTotal) / 0.5f).toInt().coerceAtMost(4)
                repeat(n) { soltarMoeda(w, h) }
                ultimoTotal = tgt
            }
            // If the savings drop, for instance when the daily count restarts, the baseline
            // follows them down so that coins start again from the new level.
            if (ultimoTotal < 0 || tgt < ultimoTotal) ultimoTotal = tgt
        }
        // chuva contínua de moedas: mais com o carro andando
        desdeMoeda += dt
        // A steady rain of coins adds one every 1.2 s while moving and every 4 s otherwise.
        if (desdeMoeda > (if (d.velocidade > 1f) 1.2f else 4.0f)) { desdeMoeda = 0f; soltarMoeda(w, h) }

        // moedas caem, giram (elipse = moeda girando) e somem perto da base
        for (i in 0 until MAXM) {
            if (!mViva[i]) continue
            // Gravity is 0.9 × the height per second squared.
            mV[i] += h * 0.9f * dt
            mY[i] += mV[i] * dt
            mGiro[i] += dt * 7f
            if (mY[i] > h * 0.82f) { mViva[i] = false; continue }
            // Scaling the width by |sin| of the spin makes the coin look as if it is turning
            // edge-on; the 0.15 floor keeps it from disappearing.
            val rx = h * 0.022f * max(0.15f, abs(sin(mGiro[i])))   // afina = gira
            val ry = h * 0.022f
            // fade perto da base
            val alfa = (((h * 0.82f - mY[i]) / (h * 0.12f)).coerceIn(0f, 1f) * 255).toInt()
            paint.color = Estilo.comAlfa(OURO, alfa)
            coinRect.set(mX[i] - rx, mY[i] - ry, mX[i] + rx, mY[i] + ry)
            c.drawOval(coinRect, paint)
            traco.color = Estilo.comAlfa(0xB07A10, alfa)
            traco.strokeWidth = max(1f, h * 0.003f)
            c.drawOval(coinRect, traco)
        }

        val cx = w * 0.5f

        // ============ BLOCO PRINCIPAL ============
        Estilo.texto(c, txt, "HOJE VOCÊ ECONOMIZOU", cx, h * 0.37f, h * 0.026f, DIM, Estilo.condensada, Paint.Align.CENTER, 0.16f)
        Estilo.texto(c, txt, if (totalVis >= 0f) reais(totalVis) else "R$ --", cx, h * 0.495f, h * 0.125f, verde, Estilo.condensada, Paint.Align.CENTER)
        Estilo.texto(c, txt, if (km != null) "%.1f km rodados hoje, comparado a um carro a gasolina".format(Estilo.PT, km) else "a conta começa na primeira leitura do hodômetro de hoje",
            cx, h * 0.545f, h * 0.024f, DIM, Estilo.condensadaLeve, Paint.Align.CENTER)

        // Both bars are scaled against the petrol cost, so they are drawn only when that cost is
        // known and large enough to divide by.
        if (eEl != null && gaso != null && gaso > 0.01f) {
            val bx = w * 0.33f; val bx2 = w * 0.67f; val bw = bx2 - bx
            barra(gaso, h, c, bx, bx2, bw, h * 0.625f, eEl, verde, "VOCÊ GASTOU DE ENERGIA")
            barra(gaso, h, c, bx, bx2, bw, h * 0.705f, gaso, GASOLINA, "GASTARIA DE GASOLINA")
        }

        // ============ LATERAIS ============
        val pad = w * 0.045f
        val dirX = w * 0.955f

        // ---- esquerda: ESTE MÊS ----
        Estilo.texto(c, txt, "ESTE MÊS", pad, h * 0.36f, h * 0.024f, DIM, Estilo.condensada, espaco = 0.14f)
        Estilo.texto(c, txt, if (ecoMes != null) reais(ecoMes) else "R$ --", pad, h * 0.45f, h * 0.07f, BRANCO, Estilo.condensada)
        Estilo.texto(c, txt, "ECONOMIZADOS", pad, h * 0.49f, h * 0.024f, verde, Estilo.condensada, espaco = 0.10f)
        Estilo.texto(c, txt, if (mesKm != null) "%,.0f km rodados".format(Estilo.PT, mesKm) else "-- km", pad, h * 0.56f, h * 0.026f, DIM, Estilo.condensada)
        Estilo.texto(c, txt, if (eMes != null) "energia: ${reais(eMes)}" else "", pad, h * 0.60f, h * 0.024f, DIM, Estilo.condensadaLeve)

        // ---- direita: DESDE + totais acumulados ----
        Estilo.texto(c, txt, if (inicioRotulo != null) "DESDE $inicioRotulo" else "DESDE A INSTALAÇÃO", dirX, h * 0.36f, h * 0.024f, DIM, Estilo.condensada, Paint.Align.RIGHT, 0.14f)
        Estilo.texto(c, txt, if (ecoTotal != null) reais(ecoTotal) else "R$ --", dirX, h * 0.45f, h * 0.07f, BRANCO, Estilo.condensada, Paint.Align.RIGHT)
        Estilo.texto(c, txt, "ECONOMIZADOS", dirX, h * 0.49f, h * 0.024f, verde, Estilo.condensada, Paint.Align.RIGHT, 0.10f)
        // Values of 1000 kg and above are shown in tonnes with one decimal place.
        Estilo.texto(c, txt, if (co2Total != null) "${if (co2Total >= 1000f) "%.1f t".format(Estilo.PT, co2Total / 1000f) else "${co2Total.roundToInt()} kg"} de CO₂ evitado" else "",
            dirX, h * 0.56f, h * 0.026f, DIM, Estilo.condensada, Paint.Align.RIGHT)
        Estilo.texto(c, txt, if (consumo != null) "%.1f kWh/100 km".format(Estilo.PT, consumo) else "", dirX, h * 0.60f, h * 0.024f, DIM, Estilo.condensadaLeve, Paint.Align.RIGHT)

        // rodapé — valores do usuário
        Estilo.texto(c, txt, rodape, cx, h * 0.765f, h * 0.018f, 0x77FFFFFF, Estilo.condensadaLeve, Paint.Align.CENTER)
    }

    private fun barra(gaso: Float, h: Float, c: Canvas, bx: Float, bx2: Float, bw: Float,
                      y: Float, valor: Float, cor: Int, rotulo: String) {
        // The petrol bar is always full. The energy bar is its fraction of the petrol cost, for
        // example 5.84 ÷ 25.41 ≈ 0.23, with a minimum of 2% so that it stays visible.
        val frac = (valor / gaso).coerceIn(0.02f, 1f)
        traco.strokeWidth = h * 0.022f
        traco.color = 0x1FFFFFFF
        c.drawLine(bx, y, bx2, y, traco)
        traco.color = cor
        // The filled length grows over the first 1.5 s of elapsed time and then holds steady.
        c.drawLine(bx, y, bx + frac * bw * min(1f, elapsed / 1.5f), y, traco)
        Estilo.texto(c, txt, rotulo, bx, y - h * 0.022f, h * 0.02f, DIM, Estilo.condensada, espaco = 0.10f)
        Estilo.texto(c, txt, reais(valor), bx2, y - h * 0.022f, h * 0.022f, BRANCO, Estilo.condensada, Paint.Align.RIGHT)
    }
}
