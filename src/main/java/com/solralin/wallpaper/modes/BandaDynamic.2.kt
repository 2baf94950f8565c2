package com.solralin.wallpaper.modes

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import kotlin.math.max

/**
 * Efeito de bandas: conforme o estilo, desenha um instrumento (guitarra, baixo,
 * cavaquinho), a bateria, o palco, as caixas acústicas ou o túnel, reagindo à música.
 */
class BandaDynamic(private val estilo: String) : EfeitoMusicaBase() {

    private var assinBmp: Bitmap? = null
    private var camadaCorpo: Bitmap? = null
    private var camadaFundo: Bitmap? = null
    private var chaveBtH = 0f
    private var chaveBtW = 0f
    private var chaveCxH = 0f
    private var chaveCxW = 0f
    private var chaveGtH = 0f
    private var chaveGtW = 0f
    private var chavePalcoH = 0f
    private var chaveTnH = 0f
    private var chaveTnW = 0f
    private var corpoOk = false
    private var ctxApp: Context? = null
    private var fogoBmp: Bitmap? = null
    private var fogoCv: Canvas? = null
    private var fundoBat: RadialGradient? = null
    private var fundoCx: LinearGradient? = null
    private var fundoGt: RadialGradient? = null
    private var fundoPalco: LinearGradient? = null
    private var fundoTun: RadialGradient? = null
    private var generica: Bitmap? = null
    private var gradCone: RadialGradient? = null
    private var gradFumaca: RadialGradient? = null
    private var gradPo: RadialGradient? = null
    private var gtrBase: Bitmap? = null
    private var gtrFrente: Bitmap? = null
    private var haloCapaTun: RadialGradient? = null
    private var kFogo = 0f
    private var lumDe: Bitmap? = null
    private var luzParede: RadialGradient? = null
    private var peleBat: RadialGradient? = null
    private var po = 0f
    private var queimando = false
    private var shaderArte: BitmapShader? = null
    private var shaderDe: Bitmap? = null
    private var telaoLuz: RadialGradient? = null
    private var versaoCapa = 0
    private var vinhetaGt: RadialGradient? = null

    private val p = Paint(Paint.ANTI_ALIAS_FLAG)
    private val flat = Paint()
    private val traco = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private val r = RectF()
    private val m = Matrix()
    private val gradCaixa = arrayOfNulls<LinearGradient>(2)
    private var versaoCx = -1
    private val nivelLed = FloatArray(6)
    private val NFEIXE = 18
    private val feixes = arrayOfNulls<LinearGradient>(NFEIXE)
    private val fogo = Fogo()

    private val GTR =
        Instr(
            0xFFB86A32.toInt(),
            0xFF2C130A.toInt(),
            0xFFFFE7B8.toInt(),
            0xFFFFB84D.toInt(),
            "guitarra"
        )
    private val BX = Instr(0xFF7A4DB0.toInt(), 0xFF22103A.toInt(), 0xFFE3CCFF.toInt(), 0xFFB483FF.toInt(), "baixo")
    private val CV =
        Instr(
            0xFFC79A3A.toInt(),
            0xFF33260A.toInt(),
            0xFFFFE3A0.toInt(),
            0xFFFFC24D.toInt(),
            "cavaquinho"
        )

    private var camadaChave = ""
    private var assinKey = ""
    private var lumCache = -1
    private var lumSobKey = ""
    private val pratoLuz = arrayOfNulls<LinearGradient>(2)
    private val pratoHalo = arrayOfNulls<RadialGradient>(2)

    /**
     * Only the application context is kept, so a shorter-lived context is not held alive.
     */
    override fun carregar(ctx: Context) { ctxApp = ctx.applicationContext }

    override fun desenhar(c: Canvas, w: Float, h: Float, dt: Float) {
        when (estilo) {
            "GUITARRA"   -> instrumento(c, w, h, dt, GTR)
            "BAIXO"      -> instrumento(c, w, h, dt, BX)
            "CAVAQUINHO" -> instrumento(c, w, h, dt, CV)
            "BATERIA"    -> bateria(c, w, h, dt)
            "PALCO"      -> palco(c, w, h, dt)
            "CAIXAS"     -> caixas(c, w, h, dt)
            else         -> tunel(c, w, h, dt)
        }
    }

    // Arte da capa atual; sem capa válida, usa (e cria uma vez) a arte genérica.
    private fun arte(): Bitmap {
        val capa = this.capa
        // The cover can be recycled elsewhere, so a recycled bitmap counts as having no cover.
        if (capa != null && !capa.isRecycled) return capa
        val generica = this.generica
        if (generica != null && !generica.isRecycled) return generica
        val nova = criarGenerica()
        this.generica = nova
        return nova
    }

    // Reaproveita o shader enquanto a arte for o mesmo bitmap.
    private fun shaderDaArte(art: Bitmap): BitmapShader {
        val shaderArte = this.shaderArte
        // The cache is matched by identity, so a new Bitmap object always gets a new shader.
        if (shaderArte != null && shaderDe === art) return shaderArte
        val shader = BitmapShader(art, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        this.shaderArte = shader
        shaderDe = art
        return shader
    }

    private fun criarGenerica(): Bitmap {
        val lado = 320f
        val meio = lado / 2
        val bmp = Bitmap.createBitmap(320, 320, Bitmap.Config.ARGB_8888)
        val cv = Canvas(bmp)
        val pt = Paint(Paint.ANTI_ALIAS_FLAG)
        pt.setShader(
            LinearGradient(0f, 0f, lado, lado, PaletaCapa.NEON[2], PaletaCapa.NEON[1], Shader.TileMode.CLAMP)
        )
        cv.drawRect(0f, 0f, lado, lado, pt)
        // The vignette runs from a transparent centre to dark edges.
        pt.setShader(RadialGradient(meio, meio, lado * 0.75f, 0, 0xB4000000.toInt(), Shader.TileMode.CLAMP))
        cv.drawRect(0f, 0f, lado, lado, pt)
        pt.setShader(null)
        pt.setStyle(Paint.Style.STROKE)
        pt.setStrokeWidth(2f)
        pt.setColor(0x2EFFFFFF)
        var raio = lado * 0.16f
        // Rings run from 16% to under 46% of the side in 4.5% steps, which gives 7 rings.
        while (raio < lado * 0.46f) {
            cv.drawCircle(meio, meio, raio, pt)
            raio += lado * 0.045f
        }
        pt.setStyle(Paint.Style.FILL)
        pt.setColor(PaletaCapa.NEON[0])
        cv.drawCircle(meio, meio, lado * 0.1f, pt)
        pt.setColor(0xE6FFFFFF.toInt())
        pt.setTextAlign(Paint.Align.CENTER)
        pt.setTextSize(lado * 0.26f)
        pt.setTypeface(Estilo.condensada)
        cv.drawText("\u266a", meio, meio + lado * 0.095f, pt)
        return bmp
    }

    /**
     * Clearing the keys and bumping versaoCapa makes every cache built from the old cover rebuild
     * on the next frame.
     */
    override fun capaMudou(nova: Bitmap?) {
        shaderArte = null
        shaderDe = null
        lumCache = -1
        lumDe = null
        assinKey = ""
        lumSobKey = ""
        versaoCapa++
    }

    /**
     * Each recycle is wrapped in its own try so that one failure does not stop the rest from being
     * released. Zeroed size keys and null shaders make each mode rebuild on its next frame.
     */
    override fun liberarExtras() {
        try {
            generica?.recycle()
        } catch (_: Throwable) {
        }
        generica = null
        shaderArte = null
        shaderDe = null

        fundoCx = null
        luzParede = null
        gradCone = null
        gradPo = null
        gradCaixa[0] = null
        gradCaixa[1] = null
        chaveCxW = 0f
        chaveCxH = 0f

        fundoPalco = null
        gradFumaca = null
        telaoLuz = null
        for (i in 0 until NFEIXE) feixes[i] = null
        chavePalcoH = 0f

        corpoOk = false
        fundoGt = null
        vinhetaGt = null
        chaveGtW = 0f
        chaveGtH = 0f
        try { gtrBase?.recycle() } catch (_: Throwable) {}
        try { gtrFrente?.recycle() } catch (_: Throwable) {}
        gtrBase = null; gtrFrente = null

        try { assinBmp?.recycle() } catch (_: Throwable) {}
        assinBmp = null

        assinKey = ""; lumCache = -1; lumDe = null

        fundoBat = null
        peleBat = null
        for (i in 0 until 2) { pratoLuz[i] = null; pratoHalo[i] = null }
        chaveBtW = 0f; chaveBtH = 0f

        fundoTun = null
        haloCapaTun = null
        chaveTnW = 0f; chaveTnH = 0f

        fogo.liberar()
        queimando = false; kFogo = 0f

        try { camadaFundo?.recycle() } catch (_: Throwable) {}
        try { camadaCorpo?.recycle() } catch (_: Throwable) {}
        camadaFundo = null; camadaCorpo = null; camadaChave = ""

        try { fogoBmp?.recycle() } catch (_: Throwable) {}
        fogoBmp = null; fogoCv = null
    }

    private fun banda(de: Float, ate: Float): Float {
        // n must be at least 1, since coerceIn rejects a range whose minimum exceeds its maximum.
        // The end index is forced to at least a + 1, so every band reads one bin or more. For
        // example, with n = 64, banda(0.5f, 1f) takes the maximum of b[32] through b[63].
        val a = (de * n).toInt().coerceIn(0, n - 1)
        val bb = (ate * n).toInt().coerceIn(a + 1, n)
        var m = 0f
        for (i in a until bb) m = max(m, b[i])
        return m
    }

    private fun seguir(atual: Float, alvo: Float, dt: Float, queda: Float): Float =
        if (alvo > atual) alvo else max(alvo, atual - dt * queda)

    private fun caixas(c: Canvas, w: Float, h: Float, dt: Float) {
        val tTopo = h * 0.295f
        val tBase = h * 0.885f
        val tW = w * 0.19f
        val x1 = w * 0.155f
        val x2 = w * 0.845f

        if (fundoCx == null || chaveCxW != w || chaveCxH != h) {
            chaveCxW = w
            chaveCxH = h
            // Resizing also rebuilds luzParede, whose centre and radius depend on w and h. Setting
            // versaoCx to -1 forces the palette block below to run even when the palette version
            // has not changed.
            versaoCx = -1
            fundoCx = LinearGradient(
                0f, 0f, 0f, h,
                intArrayOf(0xFF0A0B11.toInt(), 0xFF0D0E15.toInt(), 0xFF030306.toInt()),
                floatArrayOf(0f, 0.62f, 1f),
                Shader.TileMode.CLAMP
            )
            // Built with radius 1 at the origin. cone() places it through a local matrix that
            // scales by the radius and translates to the centre, so one shader serves every cone
            // at any size.
            gradCone = RadialGradient(
                0f, 0f, 1f,
                intArrayOf(0xFF4A4D56.toInt(), 0xFF24262C.toInt(), 0xFF101114.toInt(), 0xFF3A3D45.toInt()),
                floatArrayOf(0f, 0.55f, 0.84f, 1f),
                Shader.TileMode.CLAMP
            )
            gradCaixa[0] = LinearGradient(
                x1 - tW / 2f,
                0f,
                x1 + tW / 2f,
                0f,
                0xFF0C0D11.toInt(),
                0xFF262931.toInt(),
                Shader.TileMode.CLAMP
            )
            gradCaixa[1] = LinearGradient(
                x2 - tW / 2f,
                0f,
                x2 + tW / 2f,
                0f,
                0xFF262931.toInt(),
                0xFF0C0D11.toInt(),
                Shader.TileMode.CLAMP
            )
        }
        if (versaoCx != paleta.versao) {
            versaoCx = paleta.versao
            luzParede = RadialGradient(
                w * 0.5f,
                h * 0.53f,
                h * 0.58f,
                intArrayOf(
                    Estilo.comAlfa(paleta.cor(0), 95),
                    Estilo.comAlfa(paleta.cor(2), 34),
                    Estilo.comAlfa(paleta.cor(2), 0)
                ),
                floatArrayOf(0f, 0.5f, 1f),
                Shader.TileMode.CLAMP
            )
            gradPo = RadialGradient(
                0f,
                0f,
                1f,
                intArrayOf(
                    Estilo.comAlfa(PaletaCapa.clarear(paleta.cor(0), 0.55f), 175),
                    Estilo.comAlfa(paleta.cor(1), 60),
                    Estilo.comAlfa(paleta.cor(1), 0)
                ),
                floatArrayOf(0f, 0.42f, 1f),
                Shader.TileMode.CLAMP
            )
        }

        flat.setColor(0xFF000000.toInt())
        flat.setShader(fundoCx)
        c.drawRect(0f, 0f, w, h, flat)
        flat.setShader(null)

        p.setShader(luzParede)
        // setColor resets the alpha, so the alpha must be set after it. The shader supplies the
        // colour, and the paint alpha only scales it. With grave 1 and pulso 1 the alpha is 250.
        p.setColor(0xFF000000.toInt())
        p.setAlpha((105 + grave * 90f + 55 * pulso).toInt().coerceIn(0, 255))
        c.drawCircle(w * 0.5f, h * 0.53f, h * 0.58f, p)
        p.setShader(null)
        p.setAlpha(255)

        for (i in 0 until 6) {
            val a = banda(i / 6f, (i + 1) / 6f)
            // The level rises at once and falls by at most 1.6 per second. A full LED column
            // therefore empties in about 0.625 s.
            val valor = if (a > nivelLed[i]) a else max(a, nivelLed[i] - 1.6f * dt)
            nivelLed[i] = valor
        }
        // po jumps to the current beat and otherwise drops 2.2 per second, so a burst of 1 fades
        // in about 0.45 s.
        po = max(po - 2.2f * dt, batida())

        posterCapa(c, w, h)

        caixaAcustica(c, x1, tTopo, tBase, tW, gradCaixa[0])
        // gradCaixa[1] mirrors gradCaixa[0], so both lit edges face the centre.
        caixaAcustica(c, x2, tTopo, tBase, tW, gradCaixa[1])

        flat.setShader(null)
        flat.setColor(Estilo.comAlfa(PaletaCapa.clarear(paleta.cor(0), 0.4f), (28 + 90f * pulso).toInt().coerceIn(0, 255)))
        // The strip under the speakers is never thinner than 1.5 px.
        c.drawRect(x1, tBase, x2, tBase + max(1.5f, h * 0.0022f), flat)
    }

    private fun caixaAcustica(
        c: Canvas,
        cx: Float,
        topo: Float,
        baseY: Float,
        cw: Float,
        gradCorpo: LinearGradient?
    ) {
        val altura = baseY - topo
        val meio = cw / 2f
        val esquerda = cx - meio
        val direita = cx + meio

        // Contact shadow, slightly wider than the cabinet, drawn before the body so it sits
        // underneath.
        r.set(esquerda - cw * 0.1f, baseY - altura * 0.012f, direita + cw * 0.1f, baseY + altura * 0.045f)
        p.setShader(null)
        p.setColor(0x73000000)
        c.drawOval(r, p)

        r.set(esquerda, topo, direita, baseY)
        p.setColor(0xFF000000.toInt())
        p.setShader(gradCorpo)
        c.drawRoundRect(r, cw * 0.035f, cw * 0.035f, p)
        p.setShader(null)
        traco.setColor(0xFF3A3D45.toInt())
        traco.setStrokeWidth(max(1f, cw * 0.008f))
        c.drawRoundRect(r, cw * 0.035f, cw * 0.035f, traco)

        r.set(esquerda + cw * 0.05f, topo + altura * 0.02f, direita - cw * 0.05f, baseY - altura * 0.02f)
        p.setColor(0xFF121317.toInt())
        c.drawRoundRect(r, cw * 0.02f, cw * 0.02f, p)

        // The tweeter reacts only to the upper 45% of the bins, damped to 60%.
        cone(c, cx, topo + altura * 0.105f, cw * 0.115f, banda(0.55f, 1f) * 0.6f)

        val tx = esquerda + cw * 0.17f
        val ty = topo + altura * 0.205f
        val tw = cw * 0.66f
        val th = altura * 0.155f
        r.set(tx - cw * 0.04f, ty - altura * 0.018f, tx + tw + cw * 0.04f, ty + th + altura * 0.018f)
        p.setColor(0xFF08090C.toInt())
        c.drawRoundRect(r, th * 0.1f, th * 0.1f, p)
        val cell = tw / 6f
        val cel = th / 9f
        for (col in 0 until 6) {
            // The level is scaled to 9 rows and truncated. A level of 0.5 lights 4 rows.
            val alto = (nivelLed[col] * 9f).toInt()
            for (row in 0 until 9) {
                // Rows 0..8 map to palette positions 0..1. Row 0 is drawn at the bottom.
                val fr = row / 8f
                val cor = paleta.cor(fr)
                val x = tx + col * cell + cell * 0.16f
                val y = ty + th - (row + 1) * cel + cel * 0.16f
                // Unlit cells keep a faint alpha of 20 so the grid stays visible.
                flat.setColor(if (row < alto) PaletaCapa.clarear(cor, pulso * 0.35f) else Estilo.comAlfa(cor, 20))
                c.drawRect(x, y, x + cell * 0.68f, y + cel * 0.68f, flat)
            }
        }

        val near = topo + altura * 0.615f
        val raio = cw * 0.355f
        // The push is capped at 1.4, so the woofer grows by at most 7.7%.
        cone(c, cx, near, raio, (grave * 0.8f + pulso * 0.9f).coerceIn(0f, 1.4f))
        // The local po is the shader, and this.po is the decaying burst level. Below 0.03 the
        // burst is not drawn.
        val po = gradPo
        if (po != null && this.po > 0.03f) {
            // With po in 0..1, the radius grows from 1.25 to 2.75 times raio. The height is
            // squashed to 92% of the width.
            val r = raio * (1.25f + this.po * 1.5f)
            m.setScale(r, r * 0.92f)
            m.postTranslate(cx, near)
            po.setLocalMatrix(m)
            p.setShader(po)
            p.setColor(0xFF000000.toInt())
            p.setAlpha((165 * this.po).toInt().coerceIn(0, 255))
            c.drawCircle(cx, near, r, p)
            p.setShader(null)
            p.setAlpha(255)
        }

        val pWidth = cw * 0.14f
        val pHeight = altura * 0.045f
        r.set(cx - pWidth, baseY - altura * 0.105f, cx + pWidth, baseY - pHeight)
        p.setColor(0xFF05050A.toInt())
        c.drawRoundRect(r, r.height() / 2f, r.height() / 2f, p)
        traco.setColor(0x33FFFFFF)
        traco.setStrokeWidth(max(1f, cw * 0.006f))
        c.drawRoundRect(r, r.height() / 2f, r.height() / 2f, traco)
    }

    private fun cone(c: Canvas, cx: Float, cy: Float, raio: Float, empuxo: Float) {
        // Nothing is drawn until caixas() has built gradCone.
        val shader = gradCone ?: return
        p.setShader(null)
        p.setColor(0xFF17181C.toInt())
        c.drawCircle(cx, cy, raio * 1.16f, p)
        traco.setColor(0xFF41444C.toInt())
        traco.setStrokeWidth(max(1f, raio * 0.05f))
        c.drawCircle(cx, cy, raio * 1.11f, traco)
        val g = raio * (1f + 0.055f * empuxo)
        m.setScale(g, g * 0.99f)
        m.postTranslate(cx, cy)
        // gradCone is shared by every cone and m is shared by all drawing, so the matrix must be
        // set right before each draw.
        shader.setLocalMatrix(m)
        p.setShader(shader)
        p.setColor(0xFFFFFFFF.toInt())
        c.drawCircle(cx, cy, g, p)
        p.setShader(null)
        traco.setColor(0x1AFFFFFF)
        traco.setStrokeWidth(max(1f, raio * 0.022f))
        c.drawCircle(cx, cy, g * 0.63f, traco)
        c.drawCircle(cx, cy, g * 0.87f, traco)
        val dome = g * (0.33f + 0.05f * empuxo)
        p.setColor(0xFF2E313A.toInt())
        c.drawCircle(cx, cy - g * 0.02f, dome, p)
        p.setColor(Estilo.comAlfa(PaletaCapa.clarear(paleta.cor(0), 0.5f), (26 + 130 * empuxo).toInt().coerceIn(0, 255)))
        c.drawCircle(cx - dome * 0.26f, cy - dome * 0.3f, dome * 0.48f, p)
    }
}
