package com.solralin.wallpaper.modes

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader

/**
 * Capa Viva Dinâmica: a capa desenhada como malha ondulante sobre um painel
 * de luzes da paleta.
 *
 * O painel de fundo é montado em baixa resolução cerca de 4 vezes por segundo
 * e esticado na tela. A batida dispara ondas de distorção na capa, anéis e
 * partículas; um brilho diagonal passa pela capa de tempos em tempos — tudo
 * usando a paleta da própria capa.
 */
class CapaVivaDynamic : EfeitoMusicaBase() {

    // painel em baixa resolução (o upscale borra as luzes)
    private var fundo: Bitmap? = null
    private var fundoCanvas: Canvas? = null

    // painel em tela cheia: o fundo esticado, remontado junto com ele
    private var grande: Bitmap? = null
    private var grandeCanvas: Canvas? = null
    private var generica: Bitmap? = null

    private val p = Paint(Paint.ANTI_ALIAS_FLAG)
    private val malhaPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    private val filtro = Paint(Paint.FILTER_BITMAP_FLAG)
    private val traco = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private val r = RectF()

    // shader do brilho que passa pela capa + sua matriz
    private var shaderBrilho: LinearGradient? = null
    private var ladoBrilho = 0f
    private val mBrilho = Matrix()

    // malha da capa: rede NM x NM esticada pela onda de distorção
    private val NM = 12
    private val verts = FloatArray((NM + 1) * (NM + 1) * 2)

    // ondas de distorção do painel: vários "pulsos de ar" disparados pela batida
    private val ON_MAX = 4
    /**
     * -9 puts every slot 9 s in the past, so the age check skips it until a beat fills it, as long
     * as t > -7.6.
     */
    private val onT = FloatArray(ON_MAX) { -9f }
    private val onF = FloatArray(ON_MAX)
    private var proxOnda = 0

    // partículas arrancadas pela batida (somem sem rastro, não ficam na borda)
    private val MAXP = 70
    private val px = FloatArray(MAXP)
    private val py = FloatArray(MAXP)
    private val pvx = FloatArray(MAXP)
    private val pvy = FloatArray(MAXP)
    private val pVida = FloatArray(MAXP)
    private val pCor = IntArray(MAXP)
    private val pTam = FloatArray(MAXP)
    private var proxP = 0

    private var brilhoT = 0f
    private var proxBrilho = 3f
    private var desdeFundo = 9f   // começa "vencido" pra montar no 1º quadro

    override fun intervaloMs(d: DadosCarro): Long =
        super.intervaloMs(d).coerceAtLeast(40)   // no máximo 25 fps

    /** capa nova: remonta o painel já no próximo quadro */
    override fun capaMudou(nova: Bitmap?) {
        desdeFundo = 9f
    }

    override fun liberarExtras() {
        fundo?.recycle(); fundo = null; fundoCanvas = null
        grande?.recycle(); grande = null; grandeCanvas = null
        generica?.recycle(); generica = null
    }

    // =============================================================
    // ARTE: capa real ou textura genérica
    // =============================================================

    /** a capa atual; sem capa, uma textura genérica em gradiente (320px) */
    private fun arte(): Bitmap {
        // The cover wins. The generic texture is built once and reused until it is recycled.
        capa?.let { if (!it.isRecycled) return it }
        generica?.let { if (!it.isRecycled) return it }
        val b = Bitmap.createBitmap(320, 320, Bitmap.Config.ARGB_8888)
        val cv = Canvas(b)
        val tinta = Paint(Paint.ANTI_ALIAS_FLAG)
        tinta.shader = LinearGradient(0f, 0f, 320f, 320f,
            intArrayOf(0xFF6D28D9.toInt(), 0xFF0EA5E9.toInt(), 0xFF22D3EE.toInt()),
            null, Shader.TileMode.CLAMP)
        cv.drawRect(0f, 0f, 320f, 320f, tinta)
        // Clearing the shader makes the circle use the flat translucent colour.
        tinta.shader = null
        tinta.color = 0x55FFFFFF
        cv.drawCircle(160f, 160f, 320f * 0.28f, tinta)
        generica = b
        return b
    }

    // =============================================================
    // PAINEL: base vetorial atrás do disco, redesenhada ~4x/s
    // =============================================================

    private fun montarFundo(w: Float, h: Float, cxT: Float, cyT: Float) {
        // em baixa resolução: o upscale borra e some as marcas do vetor
        val FW = 240
        // The low-res panel is always 240 px wide, with its height following the screen ratio. For
        // example, w=1920 and h=1080 give FH=135 and k=0.125. Every coordinate drawn into it is
        // scaled by k.
        val FH = Math.max(1, (FW * h / w).toInt())
        val k = FW.toFloat() / w
        // The width is fixed, so a height change alone means the aspect ratio changed and the
        // bitmap must be recreated.
        fundo.let { b ->
            if (b == null || b.isRecycled || b.height != FH) {
                fundo?.recycle()
                fundo = Bitmap.createBitmap(FW, FH, Bitmap.Config.ARGB_8888)
                fundoCanvas = Canvas(fundo!!)
            }
        }
        val cv = fundoCanvas ?: return
        // An opaque fill wipes the previous build before the lights are redrawn.
        cv.drawColor(0xFF05060A.toInt())

        // 4 luzes fracas orbitando por FORA do disco (animação principal)
        for (i in 0..3) {
            val ang = t * (0.05f + 0.02f * i) + i * 1.7f
            val lx = FW * (0.5f + 0.38f * Math.cos(ang.toDouble()).toFloat())
            val ly = FH * (0.55f + 0.32f * Math.sin((ang * 1.3f).toDouble()).toFloat())
            val raioL = FW * (0.35f + 0.08f * Math.sin((t * 0.3f + i).toDouble()).toFloat())
            p.shader = RadialGradient(lx, ly, raioL,
                intArrayOf(Estilo.comAlfa(PaletaCapa.clarear(paleta.cor(i), 0.25f),
                    (120 + 70 * grave).toInt().coerceIn(0, 255)),
                    Estilo.comAlfa(paleta.cor(i), 0)),
                null, Shader.TileMode.CLAMP)
            cv.drawCircle(lx, ly, raioL, p)
        }
        // luz mestra: brilho radial centrado no disco, pulsa com a batida
        val raioB = h * 0.43f * 0.95f * k
        p.shader = RadialGradient(cxT * k, cyT * k, raioB,
            intArrayOf(Estilo.comAlfa(PaletaCapa.clarear(paleta.cor(0), 0.2f),
                (120 + 130 * pulso).toInt().coerceIn(0, 255)),
                Estilo.comAlfa(paleta.cor(1), 0)),
            null, Shader.TileMode.CLAMP)
        cv.drawCircle(cxT * k, cyT * k, raioB, p)
        p.shader = null

        // painel em tela cheia do tamanho da tela
        val W = w.toInt(); val H = h.toInt()
        grande.let { g ->
            if (g == null || g.isRecycled || g.width != W || g.height != H) {
                grande?.recycle()
                grande = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888)
                grandeCanvas = Canvas(grande!!)
            }
        }
        // estica o fundo em baixa resolução sobre a tela toda
        r.set(0f, 0f, w, h)
        // filtro filters the bitmap while stretching, which gives the blur the low resolution is
        // chosen for.
        grandeCanvas?.drawBitmap(fundo!!, null, r, filtro)
    }

    // =============================================================
    // QUADRO: desenha o painel e distorce a capa sobre ele
    // =============================================================

    override fun desenhar(c: Canvas, w: Float, h: Float, dt: Float) {
        // This remaps this.forca: 0.5 or below gives 0, 1.6 or above gives 1, and 1.05 gives 0.5.
        val forca = ((this.forca - 0.5f) / 1.1f).coerceIn(0f, 1f)

        // painel: redesenha ~4x/s (250ms), é o efeito caro deste modo
        desdeFundo += dt
        if (desdeFundo > 0.25f) {
            desdeFundo = 0f
            // The centre here must match cx/cy below so the master light sits under the cover.
            montarFundo(w, h, w * 0.5f, h * 0.555f)
        }
        // Until the first build, no panel is drawn.
        grande?.let { if (!it.isRecycled) c.drawBitmap(it, 0f, 0f, null) }

        val base = h * 0.43f                           // lado base do painel
        // With grave and pulso at 1, the side grows by 4.8%.
        val vivo = base * (1f + 0.018f * grave + 0.03f * pulso)   // baixo + batida pulsam
        val cx = w * 0.5f
        val cy = h * 0.555f
        val left = cx - vivo / 2f
        val top = cy - vivo / 2f

        // batida = dispara uma onda de distorção partindo do centro
        val bt = batida()
        if (bt > 0f) {
            onT[proxOnda] = t                    // solavanco do CENTRO
            // For example, bt=0.6 gives height 0.8.
            onF[proxOnda] = 0.5f + bt * 0.5f     // altura pequena (0.5 a 1)
            // This is a 4-slot ring. A fifth beat overwrites the oldest wave.
            proxOnda = (proxOnda + 1) % ON_MAX
            // espirro de partículas dos 4 lados do painel
            val n = 6 + (bt * 10).toInt()
            for (i in 0 until n) soltar(cx, cy, vivo)
        }

        // energia suave (sem faixa grande): poucas partículas fracas soltas
        if (Math.random() < (1.5f + 4f * forca) * dt) soltar(cx, cy, vivo)

        // sombra sob o painel (baixo) — não some
        p.color = 0x99000000.toInt()
        r.set(left + vivo * 0.03f, top + vivo * 0.05f,
            left + vivo * 1.03f, top + vivo * 1.05f)
        c.drawRoundRect(r, vivo * 0.03f, vivo * 0.03f, p)

        // ---- capa distorcida sobre o painel: MALHA + onda de distorção ----
        val arteCapa = arte()
        // amplitude das ondinhas da capa (cresce com a força)
        val amp = vivo * (0.006f + 0.01f * forca)
        for (i in 0..NM) {
            val v = i.toFloat() / NM
            for (j in 0..NM) {
                val u = j.toFloat() / NM
                // This is the distance to the nearest edge, from 0 to 0.5 in cover units.
                val borda = Math.min(Math.min(u, 1f - u), Math.min(v, 1f - v))
                // Vertices within 1/6 of an edge move less, down to 25% at the border.
                val segura = (borda * 6f).coerceIn(0.25f, 1f) // bordas mexem menos
                // ondinhas ORGÂNICAS da capa sobre o painel parado
                var x = left + u * vivo + amp * kotlin.math.sin(v * 5.5f + t * 1.3f) * segura
                var y = top + v * vivo + amp * kotlin.math.cos(u * 4.8f + t * 1.1f) * segura
                // onda de distorção do painel (pulso de ar partindo do centro)
                val dx = u - 0.5f; val dy = v - 0.5f
                // This ranges from 0 at the centre vertex to about 0.707 at the corners.
                val ddc = kotlin.math.sqrt((dx * dx + dy * dy).toDouble()).toFloat()
                for (o in 0 until ON_MAX) {
                    val idade = t - onT[o]
                    if (idade < 0f || idade > 1.4f) continue
                    // The front travels 0.75 units per second and reaches the corners after about
                    // 0.94 s.
                    val fr = ddc - idade * 0.75f       // frente da onda vai pra fora
                    // The ring is a Gaussian about 0.16 wide (e^-90fr² falls to 0.1) that decays
                    // with age. At 1.4 s the decay factor is about 0.046.
                    val env = Math.exp((-fr * fr * 90f).toDouble()).toFloat() *
                        Math.exp((-idade * 2.2f).toDouble()).toFloat() * onF[o]
                    // The centre vertex has ddc=0. Skipping it avoids dividing by zero in the
                    // direction below.
                    if (env < 0.002f || ddc < 0.001f) continue
                    // The push reaches at most 5% of the side, along the radial direction.
                    val off = env * 0.05f * vivo * segura
                    x += (dx / ddc) * off
                    y += (dy / ddc) * off
                }
                // Vertices are stored row by row as x,y pairs, (NM+1)² points in all, which is the
                // layout drawBitmapMesh reads for an NM x NM mesh.
                val k = 2 * (i * (NM + 1) + j)
                verts[k] = x; verts[k + 1] = y
            }
        }
        // sem capa real, usa a textura genérica
        c.drawBitmapMesh(arteCapa, NM, NM, verts, 0, null, 0, malhaPaint)

        // ---- BRILHO passando pela capa ----
        // faixa clara que varre a capa na diagonal a cada ~6-9s;
        // batida forte antecipa a próxima passagem
        brilhoT += dt
        // After a reset the sweep runs for the first 1.1 s. A beat above 0.85 can only restart it
        // once 2.5 s have passed.
        if (brilhoT > proxBrilho || (bt > 0.85f && brilhoT > 2.5f)) {
            brilhoT = 0f
            proxBrilho = 6f + Math.random().toFloat() * 3f
        }
        if (brilhoT < 1.1f) {
            // The gradient is rebuilt only when the side length changes. Otherwise just its matrix
            // moves.
            if (shaderBrilho == null || ladoBrilho != vivo) {
                ladoBrilho = vivo
                val b = vivo * 0.35f
                shaderBrilho = LinearGradient(0f, 0f, b, b,
                    intArrayOf(0x00FFFFFF, 0x55FFFFFF, 0x00FFFFFF),
                    floatArrayOf(0f, 0.5f, 1f), Shader.TileMode.CLAMP)
            }
            val f = brilhoT / 1.1f
            // This moves the band's origin along the diagonal from -0.4 to +1.0 of the side, so
            // the 0.35-wide band enters and leaves fully.
            val travel = -vivo * 0.4f + vivo * 1.4f * f   // varre (-0.4..1.0) do lado
            mBrilho.setTranslate(left + travel, top + travel)
            shaderBrilho?.setLocalMatrix(mBrilho)
            p.shader = shaderBrilho
            // Drawing only the cover square clips the band to the cover.
            r.set(left, top, left + vivo, top + vivo)
            c.drawRect(r, p)
            p.shader = null
        }

        // ---- ondas de distorção (visual): anel esticando no disco sem circulo fixo ----
        for (o in 0 until ON_MAX) {
            val idade = t - onT[o]
            if (idade < 0f || idade > 0.9f) continue
            val f = idade / 0.9f
            // Over 0.9 s the line thins to zero while the ring widens from 0.52 to 0.87 of the
            // side.
            traco.strokeWidth = h * 0.006f * (1f - f)
            traco.color = Estilo.comAlfa(PaletaCapa.clarear(paleta.cor(0), 0.4f),
                (180 * (1f - f) * onF[o]).toInt())
            val rr = vivo * (0.52f + f * 0.35f)
            r.set(cx - rr, cy - rr, cx + rr, cy + rr)
            c.drawRoundRect(r, vivo * 0.05f, vivo * 0.05f, traco)
        }

        // ---- partículas (somem sem rastro) ----
        for (i in 0 until MAXP) {
            if (pVida[i] <= 0f) continue
            // A life of 1 lasts 2.4 s.
            pVida[i] -= dt / 2.4f
            px[i] += pvx[i] * dt; py[i] += pvy[i] * dt
            // This damping applies per second. At dt=0.04, speed keeps 97.6% per frame.
            pvx[i] *= 1f - 0.6f * dt
            pvy[i] = pvy[i] * (1f - 0.6f * dt) - h * 0.02f * dt   // leve flutuação pra cima
            p.color = Estilo.comAlfa(pCor[i], (220 * pVida[i].coerceIn(0f, 1f)).toInt())
            c.drawCircle(px[i], py[i], pTam[i] * (0.5f + 0.5f * pVida[i]), p)
        }
    }

    /** solta uma partícula na borda do painel VIVO (sai sem rastro, à deriva) */
    private fun soltar(cx: Float, cy: Float, vivo: Float) {
        // This is a ring of 70 slots. New particles overwrite the oldest even if they are still
        // alive.
        val i = proxP; proxP = (proxP + 1) % MAXP
        val a = (Math.random() * 2 * Math.PI).toFloat()
        val ca = Math.cos(a.toDouble()).toFloat()
        val sa = Math.sin(a.toDouble()).toFloat()
        // posição sobre a borda do painel (proporção geométrica correta)
        val meio = 0.5f / Math.max(Math.abs(ca), Math.abs(sa))
        px[i] = cx + ca * vivo * meio
        py[i] = cy + sa * vivo * meio
        val v = vivo * (0.25f + Math.random().toFloat() * 0.55f) * (0.6f + 0.8f * pulso)
        pvx[i] = ca * v; pvy[i] = sa * v
        pVida[i] = 1f
        // cada partícula leva uma cor da paleta DA CAPA (clareada)
        pCor[i] = PaletaCapa.clarear(paleta.cor((Math.random() * 4).toInt()), 0.25f)
        pTam[i] = vivo * (0.006f + Math.random().toFloat() * 0.01f)
    }

    override val capaNoCartao: Boolean
        get() = false

    override val mostraCartao: Boolean
        get() = false
}
