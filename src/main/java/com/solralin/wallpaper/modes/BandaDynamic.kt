package com.solralin.wallpaper.modes

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RadialGradient
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import com.solralin.wallpaper.R
import com.solralin.wallpaper.modes.Estilo.comAlfa
import com.solralin.wallpaper.modes.PaletaCapa.Companion.clarear
import com.solralin.wallpaper.modes.PaletaCapa.Companion.escurecer
import com.solralin.wallpaper.service.AuraWallpaperService
import com.solralin.wallpaper.utils.Musica
import java.util.Locale
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

// =============== efeito ===============

/**
 * Efeito de bandas: conforme o estilo, desenha um instrumento (guitarra, baixo,
 * cavaquinho), a bateria, o palco, as caixas acústicas ou o túnel, reagindo à música.
 */
class BandaDynamic(
    /**
     * Read-only, so the style is fixed for the life of this object.
     */
    private val estilo: String
) : EfeitoMusicaBase() {

    // ── Estado ──
    private var abaixoPor = 0f
    private var acimaPor = 0f
    private var acumLab = 0f
    private var amostras = 0
    /**
     * These Bitmap and Canvas fields all start as null, so any drawing code has to check for null
     * or create them first.
     */
    private var assinBmp: Bitmap? = null
    private var camadaCorpo: Bitmap? = null
    private var camadaEm = 0f
    private var camadaFundo: Bitmap? = null
    private var camadaX = 0
    private var camadaY = 0
    private var chaveBtH = 0f
    private var chaveBtW = 0f
    private var chaveCxH = 0f
    private var chaveCxW = 0f
    private var chaveGtH = 0f
    private var chaveGtW = 0f
    // cache do fundo (muda só quando a altura muda)
    private var chavePalcoH = 0f
    private var chaveTnH = 0f
    private var chaveTnW = 0f
    private var chute = 0f          // força da última batida no bumbo
    private var corpoOk = false
    private var ctxApp: Context? = null
    /**
     * Nullable with no value at start, so null is a third state apart from true and false, and
     * every read has to handle it.
     */
    private var debuggable: Boolean? = null      // cache da flag debuggable do APK
    private var desdeLog = 0f
    private var fogoBmp: Bitmap? = null
    private var fogoCv: Canvas? = null
    /**
     * The gradient shaders also start as null and can be null at any later read.
     */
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
    private var labareda = 0f
    private var lumDe: Bitmap? = null
    private var luzParede: RadialGradient? = null
    private var nivelMedio = 0f
    private var nivelSuave = 0f
    private var peleBat: RadialGradient? = null
    private var po = 0f
    private var pratoAnt = 0f       // energia do prato no quadro anterior (borda de ataque)
    private var proxAnel = 0
    private var proxFa = 0          // índice da faísca a acender (anel)
    private var proxOndaBat = 0
    private var pulo = 0f                            // salto da plateia por força sonora (decai suave)
    private var queimando = false
    private var refraoTeste = false
    private var shaderArte: BitmapShader? = null
    private var shaderDe: Bitmap? = null
    private var tapa = 0f
    private var telaoLuz: RadialGradient? = null
    private var tempoFaixa = 0f
    private var tfAssin: Typeface? = null
    private var tremeKit = 0f
    private var tremorPrato = 0f    // fase do tremor dos pratos
    private var versaoCapa = 0
    private var vinhetaGt: RadialGradient? = null
    private var vivoBat = 0f        // 1 com música, 0 no silêncio
    private var zRefrao = 0f

    // ── Paints / shaders pré-alocados ──
    private val paint = Paint()
    private val p = Paint(Paint.ANTI_ALIAS_FLAG)
    private val flat = Paint()
    private val filtro: Paint
    private val traco = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private val rect = RectF()
    private val rect2 = RectF()
    private val r = RectF()
    private val path = Path()
    private val m = Matrix()
    private val capaMatrix = Matrix()
    /**
     * The element type is nullable, so a slot can hold no gradient and reads must cope with that.
     */
    private val gradCaixa = arrayOfNulls<LinearGradient>(2)
    private var versaoCx = -1
    private val nivelLed = FloatArray(6)
    /**
     * NFEIXE, NPUB, NFA and NANEL are vals, so these counts never change once the object is built.
     */
    private val NFEIXE = 18
    private val feixes = arrayOfNulls<LinearGradient>(NFEIXE)
    private var versaoPalco = 0
    private val NPUB: Int
    // plateia: por pessoa, 3 valores (x relativo, escala, fase)
    private val pub: FloatArray
    private val corpo: Path
    private var versaoGt = 0
    private val pAssin: Paint
    private val rBase = RectF()
    // ── Cordas ───────────────────────────────────────────────────────────────
    // amplitude e fase (vibração) por corda
    private val ampC: FloatArray
    private val fogo = Fogo()
    private var faixaFogo: String? = null
    private val acumCorda: FloatArray
    private var desdeTeste = 0f
    private var nivelDesvio = 0f
    private val faseC: FloatArray
    private val GTR_CORPO: FloatArray
    private val GTR_CORDAL_X: Float
    private val GTR_PONTE_X: Float
    private val GTR_NUT_X: Float
    private val GTR_YB: FloatArray
    private val GTR_YN: FloatArray
    private val GTR_PINO: FloatArray
    private val GTR_PROP: Float
    private val GTR: Instr
    private val BX_CORPO: FloatArray
    private val BX: Instr
    private val CV_CORPO: FloatArray
    private val CV: Instr
    /**
     * A String? key that starts as null never equals a non-null key, so the first comparison
     * against a real key always shows a mismatch.
     */
    private var camadaChave: String? = null
    private var camadaVersao = -1
    private val fogoPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    private val fogoR = RectF()
    private var fogoChave: String? = null
    private var assinKey: String? = null
    private var lumCache = -1
    private val boundsAssin: Rect
    private var lumSobKey: String? = null
    private var lumSobVal = 0
    // ── Bateria ──────────────────────────────────────────────────────────────
    private val pratoLuz = arrayOfNulls<LinearGradient>(2)
    private val pratoHalo = arrayOfNulls<RadialGradient>(2)
    private var versaoBt = 0        // versão da paleta usada nos gradientes
    private val ondasBat: FloatArray  // instante de cada onda do bumbo (anel)
    private val nivelTom: FloatArray   // [0], [1] toms de cima; [2] tom de chão
    private val nivelPrato: FloatArray // [0] esq. / [1] dir.
    // ── Faíscas — partículas curtas voando do prato ──────────────────────────
    private val NFA: Int
    private val faX: FloatArray; private val faY: FloatArray
    private val faVx: FloatArray; private val faVy: FloatArray
    private val faVida: FloatArray
    private val NANEL: Int
    private val anelS: FloatArray
    private val anelCor: FloatArray
    private var velTun = 0f
    private var desdeAnel = 0f
    private var versaoTn = 0

    init {
        filtro = Paint(Paint.FILTER_BITMAP_FLAG)
        NPUB = 24
        // Person k stands near (k + 0.5) / NPUB of the width, jittered by up to 0.35 of a slot, with
        // a scale from 0.8 to 1.2 and a phase that differs from its neighbours'.
        pub = FloatArray(NPUB * 3) { j ->
            val k = j / 3
            when (j % 3) { 0 -> (k + 0.5f + 0.35f * sin(k * 2.3f)) / NPUB; 1 -> 0.8f + 0.1f * ((k * 7) % 5); else -> k * 1.9f }
        }
        corpo = Path()
        pAssin = Paint(Paint.ANTI_ALIAS_FLAG)
        boundsAssin = Rect()
        // One slot per string; the guitar has the most, 6. acumCorda holds the flames still to be
        // spawned on each string (the fraction carries over to the next frame).
        ampC = FloatArray(6); faseC = FloatArray(6); acumCorda = FloatArray(6)
        // Geometry in fractions of rBase (u across, v down): the instrument lies on its side, body
        // on the left, headstock on the right. The strings run from the tailpiece (cordal) over the
        // bridge (ponte) to the nut, then to their tuning pegs (pino, x,y pairs). contorno is the
        // outline as x,y pairs; the drawables are that outline (base) and the fretboard (frente).
        GTR_CORPO = floatArrayOf(
            0.40f, 0.44f, 0.86f, 0.445f, 0.875f, 0.39f, 0.99f, 0.37f, 1.0f, 0.42f, 0.975f, 0.58f, 0.875f, 0.575f,
            0.86f, 0.555f, 0.40f, 0.56f, 0.37f, 0.68f, 0.41f, 0.86f, 0.35f, 0.95f, 0.21f, 0.98f, 0.08f, 0.93f,
            0.01f, 0.76f, 0.04f, 0.60f, 0.06f, 0.50f, 0.04f, 0.40f, 0.01f, 0.24f, 0.08f, 0.07f, 0.21f, 0.02f,
            0.34f, 0.05f, 0.43f, 0.13f, 0.37f, 0.32f)
        GTR_CORDAL_X = 0.10f
        GTR_PONTE_X = 0.16f
        GTR_NUT_X = 0.86f
        GTR_YB = floatArrayOf(0.455f, 0.473f, 0.491f, 0.509f, 0.527f, 0.545f)
        GTR_YN = floatArrayOf(0.465f, 0.479f, 0.493f, 0.507f, 0.521f, 0.535f)
        GTR_PINO = floatArrayOf(0.895f, 0.406f, 0.912f, 0.403f, 0.929f, 0.400f,
            0.946f, 0.397f, 0.963f, 0.394f, 0.980f, 0.391f)
        GTR_PROP = 2.6f
        GTR = Instr(R.drawable.gtr_base, R.drawable.gtr_frente, GTR_PROP, GTR_CORPO,
            GTR_CORDAL_X, GTR_PONTE_X, GTR_NUT_X, GTR_YB, GTR_YN, GTR_PINO,
            intArrayOf(0, 5, 10, 16, 24, 34), intArrayOf(5, 10, 16, 24, 34, 48),
            0.012f, 0.0012f, 0.0028f, 0.0003f, 0.20f, 0.5f, 0.17f, 0.21f, 0.5f, 0.25f,
            0.30f, 0.83f, 0.12f, 0.10f, 0.05f, -8f)
        BX_CORPO = floatArrayOf(
            0.38f, 0.445f, 0.86f, 0.45f, 0.87f, 0.40f, 0.995f, 0.38f, 1.0f, 0.43f, 0.975f, 0.58f, 0.87f, 0.57f,
            0.86f, 0.55f, 0.38f, 0.555f, 0.35f, 0.66f, 0.44f, 0.88f, 0.36f, 0.96f, 0.20f, 0.98f, 0.07f, 0.92f,
            0.01f, 0.74f, 0.05f, 0.58f, 0.07f, 0.50f, 0.05f, 0.42f, 0.01f, 0.26f, 0.07f, 0.08f, 0.20f, 0.02f,
            0.33f, 0.03f, 0.47f, 0.08f, 0.36f, 0.30f)
        BX = Instr(R.drawable.bx_base, R.drawable.bx_frente, GTR_PROP, BX_CORPO,
            GTR_CORDAL_X, GTR_PONTE_X, GTR_NUT_X, floatArrayOf(0.47f, 0.49f, 0.51f, 0.53f),
            floatArrayOf(0.475f, 0.4917f, 0.5083f, 0.525f),
            floatArrayOf(0.90f, 0.405f, 0.925f, 0.40f, 0.95f, 0.395f, 0.975f, 0.39f),
            intArrayOf(0, 4, 10, 20), intArrayOf(4, 10, 20, 48),
            0.016f, 0.002f, 0.0045f, 0.0006f, 0.20f, 0.5f, 0.17f, 0.21f, 0.5f, 0.25f,
            0.30f, 0.84f, 0.12f, 0.10f, 0.05f, -8f)
        CV_CORPO = floatArrayOf(
            0.40f, 0.445f, 0.84f, 0.45f, 0.86f, 0.40f, 0.99f, 0.39f, 1.0f, 0.45f, 0.99f, 0.58f, 0.86f, 0.60f,
            0.84f, 0.55f, 0.40f, 0.555f, 0.39f, 0.70f, 0.34f, 0.86f, 0.24f, 0.93f, 0.17f, 0.86f, 0.09f, 0.95f,
            0.02f, 0.82f, 0.01f, 0.50f, 0.02f, 0.18f, 0.09f, 0.05f, 0.17f, 0.14f, 0.24f, 0.07f, 0.34f, 0.14f,
            0.39f, 0.30f)
        CV = Instr(R.drawable.cv_base, R.drawable.cv_frente, GTR_PROP, CV_CORPO,
            0.08f, 0.10f, 0.84f, floatArrayOf(0.475f, 0.4917f, 0.5083f, 0.525f),
            floatArrayOf(0.48f, 0.4933f, 0.5067f, 0.52f),
            floatArrayOf(0.96f, 0.41f, 0.91f, 0.42f, 0.91f, 0.58f, 0.96f, 0.59f),
            intArrayOf(0, 8, 18, 30), intArrayOf(8, 18, 30, 48),
            0.009f, 0.001f, 0.0022f, 0.0002f, 0.27f, 0.5f, 0.13f, 0.20f, 0.5f, 0.24f,
            0.10f, 0.80f, 0.10f, 0.09f, 0.045f, -6f)
        // Slots start at -9 s, far outside the 0.85 s a ring is drawn, so no ring shows before a beat.
        ondasBat = FloatArray(6) { -9f }
        nivelTom = FloatArray(3)
        nivelPrato = FloatArray(2)
        NFA = 48
        faX = FloatArray(NFA); faY = FloatArray(NFA)
        faVx = FloatArray(NFA); faVy = FloatArray(NFA)
        faVida = FloatArray(NFA)
        // 24 rings outlast the slowest ring (0.86 / 0.15 ≈ 5.7 s) at one new ring every 0.32 s.
        NANEL = 24
        anelS = FloatArray(NANEL)
        anelCor = FloatArray(NANEL)
    }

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
        val a = (de * N).toInt().coerceIn(0, N - 1)
        val bb = (ate * N).toInt().coerceIn(a + 1, N)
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

    /** **CARTAZ DO ÁLBUM**: arte quadrada no centro, com moldura que pulsa com o som. */
    private fun posterCapa(c: Canvas, w: Float, h: Float) {
        val art = arte()
        // The base size is 0.34h; with pulso and grave at 1 it grows by 7%.
        val size = 0.34f * h * (pulso*0.05f + 1f + grave*0.02f)
        val cx = w*0.5f; val cy = h*0.5f
        rect.set(cx - size/2, cy - size/2, cx + size/2, cy + size/2)
        // frame fino (paleta clara) + sombra
        rect2.set(rect.left - h*0.026f, rect.top - h*0.026f, rect.right + h*0.026f, rect.bottom + h*0.026f)
        // The halo alpha goes from 30 to 140 as pulso goes from 0 to 1.
        paint.shader = null; paint.color = Estilo.comAlfa(clarear(paleta.cor(0), 0.35f), (30 + pulso*110).toInt().coerceIn(0,255))
        c.drawRoundRect(rect2, h*0.026f, h*0.026f, paint)
        rect2.set(rect.left - h*0.011f, rect.top - h*0.011f, rect.right + h*0.011f, rect.bottom + h*0.011f)
        paint.color = 0xFF16171C.toInt()
        c.drawRoundRect(rect2, h*0.006f, h*0.006f, paint)
        // a arte DENTRO (escalada ao quadro, reativa ao som)
        capaMatrix.setScale(size / art.width, size / art.height); capaMatrix.postTranslate(rect.left, rect.top)
        // An opaque colour keeps the paint alpha at full, so the art shader is drawn without
        // fading.
        val sh = shaderDaArte(art); sh.setLocalMatrix(capaMatrix); paint.color = 0xFFFFFFFF.toInt(); paint.shader = sh
        c.drawRect(rect, paint); paint.shader = null
        // moldura luminosa reativa
        traco.color = Estilo.comAlfa(clarear(paleta.cor(1), 0.5f), (55 + pulso*190).toInt().coerceIn(0,255))
        // The stroke is never thinner than 1 px.
        traco.strokeWidth = maxOf(1f, h*(0.0016f + pulso*0.005f)); c.drawRect(rect, traco)
    }

    /** **palco de show ao vivo**: fundo escuro em gradiente, luz do telão, GLOBO de luz, TELÃO com a arte,
     *  REFLETORES coloridos por banda, CONTRALUZ, FUMAÇA com o grave, chão com faixas por banda,
     *  PÚBLICO EM SILHUETA que salta com o pulso e flash branco nos acentos fortes.
     *  @param w/h tela · @param dt delta */
    private fun palco(c: Canvas, w: Float, h: Float, dt: Float) {
        // linhas-base de geometria (proporcionais)
        val yFeixe = h*0.28f          // ponto de partida dos feixes (atrás do palco)
        val yChao = h*0.815f          // chão do palco / fossa
        // fundo + gradiente da fumaça (cacheado: muda só quando a altura muda)
        if (fundoPalco == null || chavePalcoH != h) {
            // Setting -1 forces the palette block below to rebuild, because the beam gradients use
            // yFeixe and yChao, which come from h.
            chavePalcoH = h; versaoPalco = -1   // força recompor as luzes com a paleta atual
            fundoPalco = LinearGradient(0f, 0f, 0f, h, intArrayOf(0xFF07080E.toInt(), 0xFF0A0B13.toInt(), 0xFF020205.toInt()),
                floatArrayOf(0f, 0.6f, 1f), Shader.TileMode.CLAMP)
            // This is a unit-radius gradient at the origin; fumaca scales and moves it per cloud
            // through a local matrix, so one instance serves all three ovals.
            gradFumaca = RadialGradient(0f, 0f, 1f, 0x3CFFFFFF, 0x00FFFFFF, Shader.TileMode.CLAMP)
        }
        // --- luzes em cache (recompõe só quando a PALETA muda) ---
        if (versaoPalco != paleta.versao) {
            versaoPalco = paleta.versao
            for (k in 0 until NFEIXE) {
                // p runs from 0 at the first beam to 1 at the last, so NFEIXE must be at least 2,
                // or this divides by zero.
                val p = k / (NFEIXE - 1f)
                val base = paleta.cor(p)
                feixes[k] = LinearGradient(0f, yFeixe, 0f, yChao + h*0.06f,
                    intArrayOf(Estilo.comAlfa(clarear(base, 0.55f), 160), Estilo.comAlfa(base, 62), Estilo.comAlfa(base, 0)),
                    floatArrayOf(0f, 0.45f, 1f), Shader.TileMode.CLAMP)
            }
            telaoLuz = RadialGradient(w*0.5f, h*0.49f, w*0.34f, intArrayOf(
                Estilo.comAlfa(paleta.cor(0), 120), Estilo.comAlfa(paleta.cor(2), 40), Estilo.comAlfa(paleta.cor(2), 0)),
                floatArrayOf(0f, 0.5f, 1f), Shader.TileMode.CLAMP)
        }

        // ── camadas (fundo → luz do telão → globo → telão → refletores → contraluz → fumaça → palco → faixas → plateia)
        flat.color = 0xFF000000.toInt(); flat.shader = fundoPalco; c.drawRect(0f, 0f, w, h, flat); flat.shader = null

        // pulo da plateia: decai com o tempo e salta com a batida ou o pulso
        val drop = batida(); pulo = maxOf(pulo - 2.4f*dt, maxOf(drop, pulso*0.85f))

        // luz atrás do telão, reativa ao grave e ao pulso
        paint.shader = telaoLuz; paint.color = 0xFF000000.toInt()
        // With a shader set, only the paint alpha matters, so the glow fades while the gradient
        // colours stay.
        paint.alpha = (95 + grave*80 + pulso*60).toInt().coerceIn(0,255)
        // paint is shared by every layer, so the shader and full alpha are reset here.
        c.drawCircle(w*0.5f, h*0.49f, w*0.34f, paint); paint.shader = null; paint.alpha = 0xFF
        // 1) globo de luz (no alto)
        globo(c, w, h)

        // telão com a arte
        telao(c, w, h)

        // 2) feixes de refletor — intensidade pela banda de cada um, balanço pelo tempo
        refletores(c, w, h, yFeixe, yChao)

        // 3) contraluz (entre refletores e fumaça)
        contraluz(c, w, h, yChao)

        // 4) fumaça (grave) por cima do fundo, sob o palco
        fumaca(c, w, h, yChao)

        // 5) PALCO (chão)
        flat.color = 0xFF07070C.toInt(); c.drawRect(0f, yChao, w, h, flat)
        // 16 faixas na borda do palco (uma por banda): cor da paleta, brilho pelo nível da banda
        val bw = w / 16f
        for (i in 0 until 16) {
            // Bar i reads band [i/16, (i+1)/16], but its colour uses i/15, so the first and last
            // bars hit palette ends 0 and 1.
            val v = banda(i/16f, (i + 1)/16f)
            flat.color = Estilo.comAlfa(clarear(paleta.cor(i / 15f), 0.55f), (30 + 210 * v).toInt().coerceIn(0, 255))
            c.drawRect(i*bw + bw*0.08f, yChao, (i + 1)*bw - bw*0.08f, yChao + maxOf(2f, h*0.007f), flat)
        }

        // 6) PÚBLICO EM SILHUETA — salta com o pulso (e mais ainda com força)
        plateia(c, w, h)

        // 7) hook/acento forte — flash de luz branca sobre tudo (bateu com força no pulso)
        val acento = ((forca - 1.05f) / 0.55f).coerceIn(0f, 1f) * pulso
        if (acento > 0.02f) { flat.color = Estilo.comAlfa(0xFFFFFFFF.toInt(), (46*acento).toInt().coerceIn(0,255)); c.drawRect(0f, 0f, w, h, flat) }
    }

    /** **GLOBO de luz** suspenso — núcleo que pulsa + 14 pontos de luz girando pela sala,
     *  mais fortes com a força e o pulso. */
    private fun globo(c: Canvas, w: Float, h: Float) {
        val cx = w*0.5f; val cy = h*0.30f
        // núcleo
        paint.shader = null
        paint.color = Estilo.comAlfa(0xFFB9C2D2.toInt(), (120 + pulso*100).toInt().coerceIn(0,255))
        c.drawCircle(cx, cy, h*0.021f, paint)
        // pontos de luz rodando, coloridos pela paleta
        val on = ((forca - 0.45f)/1.15f).coerceIn(0f, 1f)
        for (k in 0 until 14) {
            // 0.4488 is about 2π/14, so the 14 points start evenly spaced around the circle.
            val a = t*0.55f + k*0.4488f
            // (k*37) % 11 spreads radii over 0..10/11, giving orbits from 0.10h to about 0.37h.
            val r = (0.10f + 0.30f*((k*37) % 11)/11f) * h
            // Orbits are stretched 1.7× horizontally and flattened to 0.55× vertically; points
            // outside the width are skipped.
            val bx = cx + (r*cos(a)*1.7f); val by = cy + (0.06f*h) + r*sin(a*0.7f + k)*0.55f
            if (bx < 0f || bx > w) continue
            val hue = paleta.cor(k/13f)
            paint.color = Estilo.comAlfa(clarear(hue, 0.6f), (24 + 110*on + pulso*70).toInt().coerceIn(0,255))
            c.drawCircle(bx, by, h*(0.004f + pulso*0.004f), paint)
        }
    }

    /** **CONTRALUZ**: dois fachos estreitos saindo dos cantos de baixo, balançando devagar;
     *  brilham com o grave e o pulso. */
    private fun contraluz(c: Canvas, w: Float, h: Float, chao: Float) {
        val v = banda(0f, 0.25f)
        for (i in 0 until 2) {
            val x = (if (i == 0) 0.04f else 0.96f) * w
            val y = 0.995f * h
            // Each beam leans ±0.55 rad inward from vertical and sways another ±0.22 rad.
            val ang = (if (i == 0) 0.55f else -0.55f) + sin(t*0.37f + i*2.1f)*0.22f
            val len = 0.95f * h
            path.reset()
            path.moveTo(x, y)
            val a0 = ang - 0.055f
            // The angle is measured from vertical, so x uses sin and y uses -cos, pointing upward
            // from the bottom corner.
            path.lineTo(sin(a0)*len + x, y - cos(a0)*len)
            val a1 = ang + 0.055f
            path.lineTo(x + sin(a1)*len, y - cos(a1)*len)
            path.close()
            paint.shader = null
            paint.color = Estilo.comAlfa(clarear(paleta.cor(if (i == 0) 0.15f else 0.85f), 0.5f),
                (14 + 58*v + 30*pulso).toInt().coerceIn(0,255))
            c.drawPath(path, paint)
        }
    }

    /** **TELÃO**: painel escuro com a arte no centro, linhas de TV por cima e moldura que pulsa. */
    private fun telao(c: Canvas, w: Float, h: Float) {
        val cx = w*0.5f; val cy = 0.49f*h
        val meiaL = w*0.42f/2f
        val meiaA = 0.38f*h/2f
        rect.set(cx - meiaL, cy - meiaA, meiaL + cx, meiaA + cy)
        paint.shader = null
        paint.color = escurecer(paleta.cor(2), 0.18f)
        c.drawRect(rect, paint)
        traco.color = 0xFF16171C.toInt()
        traco.strokeWidth = maxOf(2f, h*0.008f)
        c.drawRect(rect, traco)
        // a arte no centro do telão, reativa ao som
        val art = arte()
        val size = 0.33f*h*(pulso*0.045f + 1f + grave*0.015f)
        val meio = size/2f
        rect2.set(cx - meio, cy - meio, cx + meio, cy + meio)
        capaMatrix.setScale(size / art.width, size / art.height); capaMatrix.postTranslate(rect2.left, rect2.top)
        val sh = shaderDaArte(art); sh.setLocalMatrix(capaMatrix); paint.color = 0xFFFFFFFF.toInt(); paint.shader = sh
        c.drawRect(rect2, paint); paint.shader = null
        // linhas de TV
        flat.color = 0x14000000
        var y = rect.top
        // TV lines repeat every passo (at least 3 px) and cover 42% of each step.
        val passo = maxOf(3f, h*0.007f)
        while (y < rect.bottom) {
            c.drawRect(rect.left, y, rect.right, y + passo*0.42f, flat)
            y += passo
        }
        // moldura luminosa reativa
        traco.color = Estilo.comAlfa(clarear(paleta.cor(1), 0.5f), (60 + pulso*180).toInt().coerceIn(0,255))
        traco.strokeWidth = maxOf(1f, h*(pulso*0.005f + 0.0018f)); c.drawRect(rect2, traco)
    }

    /** **REFLETORES**: um feixe por banda, partindo do alto e balançando; brilho pela banda e pelo pulso. */
    private fun refletores(c: Canvas, w: Float, h: Float, topoFeixe: Float, chao: Float) {
        // This is the vertical reach from the beam origin to 0.1h below the stage floor.
        val alcance = chao + h*0.1f - topoFeixe
        for (k in 0 until NFEIXE) {
            val gradiente = feixes[k] ?: continue
            val fk = k.toFloat()
            // Beams are spread evenly from 0.1w to 0.9w.
            val x = (fk*0.8f/(NFEIXE - 1f) + 0.1f)*w
            // The band uses k/NFEIXE slices, while the colour uses k/(NFEIXE-1), so the last beam
            // gets palette end 1.
            val v = banda(fk/NFEIXE, (k + 1).toFloat()/NFEIXE)
            // The sway is ±0.32 and the outer-beam tilt is at most ±0.12 (0.5 - x/w is within
            // ±0.4), so |ang| ≤ 0.44 and cos(ang) stays above 0.9.
            val ang = sin(t*(0.13f*fk + 0.45f) + 1.7f*fk)*0.32f + (0.5f - x/w)*0.3f
            val abertura = sin(t*0.8f + 1.3f*fk)*0.022f + 0.052f
            // Dividing by cos keeps the beam centre line ending at the same depth however far it
            // tilts.
            val len = alcance / cos(ang)
            path.reset()
            path.moveTo(x, topoFeixe)
            val a0 = ang - abertura
            path.lineTo(sin(a0)*len + x, cos(a0)*len + topoFeixe)
            val a1 = abertura + ang
            path.lineTo(sin(a1)*len + x, cos(a1)*len + topoFeixe)
            path.close()
            paint.shader = gradiente
            paint.color = 0xFF000000.toInt()
            val base = 55f
            // Alpha is 55 at silence and 240 with v and pulso both at 1.
            paint.alpha = (130*v + base + base*pulso).toInt().coerceIn(0,255)
            c.drawPath(path, paint)
            paint.shader = null
            paint.alpha = 0xFF
            // corpo do refletor + lente acesa
            paint.color = 0xFF14151A.toInt()
            c.drawCircle(x, topoFeixe - h*0.012f, h*0.018f, paint)
            paint.color = Estilo.comAlfa(clarear(paleta.cor(fk/(NFEIXE - 1f)), 0.6f), (110 + 145*v).toInt().coerceIn(0,255))
            c.drawCircle(x, topoFeixe, h*(v*0.006f + 0.008f), paint)
        }
    }

    /** **FUMAÇA**: três nuvens ovais junto ao chão, derivando devagar; mais densas com o grave. */
    private fun fumaca(c: Canvas, w: Float, h: Float, chao: Float) {
        // The gradient is built in palco before this runs; without it no smoke is drawn.
        val grad = gradFumaca ?: return
        paint.color = 0xFF000000.toInt()
        for (i in 0 until 3) {
            val fi = i.toFloat()
            val rx = (0.05f*fi + 0.17f)*h
            val cx = (sin(t*(0.022f*fi + 0.06f) + 2.1f*fi)*0.33f + 0.5f)*w
            val cy = chao - (0.045f*fi + 0.03f)*h + sin(t*0.23f + fi)*h*0.016f
            val ry = 0.42f*rx
            // Scaling the unit gradient by rx and ry turns it into an oval that exactly fills
            // rect.
            capaMatrix.setScale(rx, ry)
            capaMatrix.postTranslate(cx, cy)
            grad.setLocalMatrix(capaMatrix)
            rect.set(cx - rx, cy - ry, cx + rx, cy + ry)
            paint.shader = grad
            paint.alpha = (22 + 30*grave).toInt().coerceIn(0,255)
            c.drawOval(rect, paint)
        }
        paint.shader = null
        paint.alpha = 0xFF
    }

    /** plateia em silhueta: cabeça + corpo + braços; pula com o pulso e sobe mais alto
     *  quando a força aumenta. */
    private fun plateia(c: Canvas, w: Float, h: Float) {
        val yBase = h*0.888f
        paint.shader = null
        val on = ((forca - 0.45f)/1.15f).coerceIn(0f, 1f)
        val alturaPulo = h*(0.09f*on + 0.016f)
        for (k in 0 until NPUB) {
            // pub stores triples per person, so it must hold at least 3*NPUB values.
            val j = k*3
            val x = pub[j]*w
            val escala = pub[j + 1]
            val fase = pub[j + 2]
            // Each person's jump share lies between 0.45 and 1.0, fixed by their phase.
            val elastico = (sin(fase) + 1f)*0.5f*0.55f + 0.45f
            // An idle bob adds up to 0.1; the total is capped at 1.4.
            val salto = (pulo*elastico + (sin(t*2.1f + fase)*0.5f + 0.5f)*0.1f).coerceIn(0f, 1.4f)
            // At salto 0 the body is crouched to 0.84 of its height; from salto ≈ 0.56 it stands
            // fully.
            val agacha = 1f - (1f - minOf(1f, 1.8f*salto))*0.16f
            val raio = 0.025f*h*escala
            val yCabeca = yBase - 0.095f*h*escala*agacha - alturaPulo*salto*(0.3f*escala + 0.8f)
            paint.color = 0xFF04040A.toInt()
            c.drawCircle(x, yCabeca, raio, paint)
            val meiaLargura = 1.85f*raio
            rect.set(x - meiaLargura, yCabeca + 0.55f*raio, x + meiaLargura, yBase)
            c.drawRoundRect(rect, raio, raio, paint)
            // braços levantados: sempre em parte do público, em mais gente quando a força sobe
            if (k % 3 == 0 || on > 0.45f && k % 2 == 0) {
                traco.color = 0xFF04040A.toInt()
                traco.strokeWidth = 0.44f*raio
                val yOmbro = yCabeca + 1.5f*raio
                val balanco = sin(t*3.1f + fase)*raio*0.5f*on
                val dxOmbro = raio*1.6f
                val dxMao = raio*2.4f
                val yMao = yOmbro - (salto*2.2f + 1.6f + 1.2f*on)*raio
                c.drawLine(x - dxOmbro, yOmbro, x - dxMao + balanco, yMao, traco)
                c.drawLine(x + dxOmbro, yOmbro, x + dxMao + balanco, yMao, traco)
            }
        }
    }

    /** fonte cursiva da assinatura (Alex Brush dos assets; cursiva do sistema ou serifa itálica
     *  como reserva), guardada em cache. */
    private fun fonteAssinatura(): Typeface {
        tfAssin?.let { return it }
        val tf = try {
            val ctx = ctxApp
            // Without a context the system cursive face is used; if the asset fails to load, serif
            // italic is used.
            if (ctx != null) Typeface.createFromAsset(ctx.assets, "fonts/alexbrush.ttf") else Typeface.create("cursive", Typeface.NORMAL)
        } catch (_: Throwable) { Typeface.create(Typeface.SERIF, Typeface.ITALIC) }
        tfAssin = tf; return tf
    }

    /** Lê, a cada 2 s, o trigger de refrão numa propriedade do sistema — apenas se o APK
     *  for debuggable. */
    private fun lerTesteRefrao(dt: Float) {
        desdeTeste += dt
        // This checks at most once every 2 s; leftover time past 2 s is dropped.
        if (desdeTeste < 2f) return
        desdeTeste = 0f
        // The flag is resolved once; if ctxApp is null at that moment, false is stored and never
        // rechecked.
        if (debuggable == null) debuggable = (ctxApp?.let { (it.applicationInfo.flags and
            android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0 } == true)
        if (debuggable != true) return
        refraoTeste = try {
            // SystemProperties is reached by reflection; any failure or cast error leaves
            // refraoTeste false.
            val c = Class.forName("android.os.SystemProperties")
            val m = c.getMethod("get", String::class.java)
            (m.invoke(null, "debug.voltscreen.refrao") as String) == "1"
        } catch (_: Throwable) { false }
    }

    /** Nivel acima da propria media por tempo suficiente -> momento de refrao. */
    private fun atualizarRefrao(dt: Float) {
        lerTesteRefrao(dt)

        // A missing track still yields a key ("null|null"), so going to or from no track also
        // resets the statistics.
        val chaveFaixa = "${faixa?.titulo}|${faixa?.artista}"
        val nivel = Musica.nivelBruto
        // The floor keeps ln finite on silence: ln(0.001) ≈ -6.9 instead of minus infinity.
        val e = ln(max(nivel, 0.001f))

        // Mudou a faixa -> zera toda a estatistica.
        if (chaveFaixa != faixaFogo) {
            faixaFogo = chaveFaixa
            tempoFaixa = 0f
            acimaPor = 0f; abaixoPor = 0f
            nivelSuave = e; nivelMedio = e
            nivelDesvio = 0.12f; amostras = 0
            // In refrain test mode the fire stays lit across track changes.
            if (!refraoTeste) queimando = false
        }

        // Pausou / silencio -> congela a estatistica.
        val valido = !previa && nivel > 0.01f && silencio < 1f
        if (!valido) {
            // With z at 0, calm time stops growing and the reset above 0.3 never fires, so the
            // counters hold still while paused.
            zRefrao = 0f
        } else {
            tempoFaixa += dt
            nivelSuave += (e - nivelSuave) * min(1f, dt / 0.6f)   // energia atual (curta)

            // Linha de base adaptativa (media do log do nivel):
            //  0–4s        media simples das amostras;
            //  4–20s       constante de tempo igual ao tempo ja tocado;
            //  depois      deriva lenta, ~45s (com fogo: 150s, para zRefrao nao
            //              ir a zero sob o proprio refrao).
            if (tempoFaixa < 4f) {
                // Running mean: after n samples nivelMedio is the plain average of those n logs.
                amostras++
                nivelMedio += (e - nivelMedio) / amostras
            } else {
                val tau = if (tempoFaixa < 20f) tempoFaixa else if (queimando) 150f else 45f
                nivelMedio += (e - nivelMedio) * min(1f, dt / tau)
                // The spread follows with a time constant of at least 8s, so from 4s to 8s it
                // moves more slowly than the mean.
                nivelDesvio += (abs(e - nivelMedio) - nivelDesvio) * min(1f, dt / max(tau, 8f))
            }
            // Example: suave -1.0, media -1.3, desvio 0.2 gives z = 1.5. The 0.06 floor stops a
            // very steady track from producing huge z values.
            zRefrao = (nivelSuave - nivelMedio) / max(nivelDesvio, 0.06f)
        }

        // Refrao: depois de 20s de faixa, nivel mais de 0,7 desvios acima da
        // propria media; o tempo acumulado cai em dobro quando sai disso.
        acimaPor = if (valido && tempoFaixa > 20f && zRefrao > 0.7f) acimaPor + dt else max(0f, acimaPor - 2f * dt)

        // Calmaria (z negativo) acumula tempo; z acima de 0,3 zera a contagem.
        abaixoPor = when {
            valido && zRefrao < 0f -> abaixoPor + dt
            zRefrao > 0.3f -> 0f
            else -> abaixoPor
        }

        val eraQueimando = queimando
        // About 1.2s of net time above z 0.7 lights the fire. Time below the threshold drains the
        // counter twice as fast.
        if (!queimando && acimaPor > 1.2f) queimando = true
        // The fire goes out after 3s of calm, or after more than 3s of silence while the
        // statistics are frozen.
        if (queimando && (abaixoPor > 3f || (!valido && silencio > 3f))) queimando = false
        if (refraoTeste) queimando = true               // teste: forca o refrao
        // Clearing abaixoPor stops calm counted before the refrain from putting the fire out at
        // once.
        if (queimando && !eraQueimando) { labareda = 1f; abaixoPor = 0f }   // explosao de entrada

        // Rastro da labareda: apaga em ~0,8s.
        labareda = max(0f, labareda - 1.3f * dt)

        // Brilho da moldura: sobe mais rapido do que decai quando o fogo apaga.
        val alvo = if (queimando) 1f else 0f
        val subida = if (queimando) 2.5f else 1f
        // Rises at 2.5 per second and falls at 1 per second.
        kFogo += (alvo - kFogo) * min(1f, dt * subida)

        // Stays silent until debuggable is set to true.
        if (!previa && debuggable == true) {
            desdeLog += dt
            if (desdeLog > 3f) {
                desdeLog = 0f
                AuraWallpaperService.alog(String.format(Locale.US, "refrao: z=%.2f nivel=%.3f media=%.2f desvio=%.2f t=%.0f fogo=%s",
                    zRefrao, nivel, nivelMedio, nivelDesvio, tempoFaixa, queimando))
            }
        }
    }

    // ===================================================================== //
    //                         INSTRUMENTO (contorno + fogo)                 //
    // ===================================================================== //

    private fun gtx(u: Float) = rBase.left + u * rBase.width()
    private fun gty(v: Float) = rBase.top + v * rBase.height()

    /** Camadas que mudam so quando o instrumento/tamanho/cor mudam: o fundo
     *  radial e a guitarra com a capa no corpo. */
    private fun montarCamadas(w: Float, h: Float, f: Instr) {
        val chave = "${w.toInt()}x${h.toInt()}|$versaoCapa|${f.base}"
        // Layers are kept unless a bitmap is missing or recycled or the key changed. A palette
        // change alone rebuilds at most once every 0.6s.
        if (camadaFundo === null || camadaFundo?.isRecycled == true
            || camadaCorpo === null || camadaCorpo?.isRecycled == true
            || chave != camadaChave
            || (paleta.versao != camadaVersao && t - camadaEm >= 0.6f)) {
        } else return
        camadaChave = chave; camadaVersao = paleta.versao; camadaEm = t
        // The old bitmap is recycled only when it is replaced by one of a new size.
        val fb = camadaFundo?.takeIf { !it.isRecycled && it.width == w.toInt().coerceAtLeast(1) && it.height == h.toInt().coerceAtLeast(1) }
            ?: Bitmap.createBitmap(w.toInt().coerceAtLeast(1), h.toInt().coerceAtLeast(1), Bitmap.Config.ARGB_8888)
                .also { camadaFundo?.recycle(); camadaFundo = it }
        val cf = Canvas(fb)
        cf.drawColor(0xFF07070C.toInt())
        p.setShader(fundoGt)
        p.color = Color.BLACK; p.alpha = 230
        cf.drawCircle(w * 0.5f, h * 0.56f, w * 0.62f, p)
        p.setShader(null); p.alpha = 255

        // The floor and ceil values give an integer-aligned layer that fully covers rBase. The
        // translate below lets it be drawn in screen coordinates.
        camadaX = floor(rBase.left).toInt()
        camadaY = floor(rBase.top).toInt()
        val cw = ceil(rBase.right).toInt() - camadaX
        val ch = ceil(rBase.bottom).toInt() - camadaY
        val cb = camadaCorpo?.takeIf { !it.isRecycled && it.width == cw.coerceAtLeast(1) && it.height == ch.coerceAtLeast(1) }
            ?: Bitmap.createBitmap(cw.coerceAtLeast(1), ch.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
                .also { camadaCorpo?.recycle(); camadaCorpo = it }
        cb.eraseColor(Color.TRANSPARENT)
        val cc = Canvas(cb); cc.translate(-camadaX.toFloat(), -camadaY.toFloat())
        sprite(f.base, gtrBase)?.let { gtrBase = it; cc.drawBitmap(it, null, rBase, filtro) }
        capaNoCorpo(cc, f)
        sprite(f.frente, gtrFrente)?.let { gtrFrente = it; cc.drawBitmap(it, null, rBase, filtro) }
    }

    /** Fogo/brilho em meia resolucao, numa camada pequena esticada de volta. */
    private fun fogoMeiaResolucao(c: Canvas, w: Float, h: Float, f: Instr) {
        if (!fogo.temViva(1)) return
        val cy = (f.yb[0] + f.yn[0]) * 0.5f
        val rx = gtx(0.2f); val ry = gty(cy) - h * 0.26f; val rx2 = gtx(1f); val ry2 = gty(cy) + h * 0.07f
        fogoR.set(rx, ry, rx2, ry2)
        val cw = (fogoR.width() / 2f).toInt().coerceAtLeast(1)
        val ch = (fogoR.height() / 2f).toInt().coerceAtLeast(1)
        // The key includes the origin because the translate is baked into fogoCv.
        val chave = "$cw|$ch|${fogoR.left}|${fogoR.top}"
        if (fogoBmp == null || fogoBmp?.isRecycled == true || chave != fogoChave) {
            fogoChave = chave
            fogoBmp?.recycle()
            fogoBmp = Bitmap.createBitmap(cw, ch, Bitmap.Config.ARGB_8888)
            // Scaling by 0.5 maps screen coordinates into the half-size bitmap.
            fogoCv = Canvas(fogoBmp!!).apply { scale(0.5f, 0.5f); translate(-fogoR.left, -fogoR.top) }
        }
        val fb = fogoBmp ?: return
        fb.eraseColor(Color.TRANSPARENT)
        fogoCv?.let { fog ->
            fogo.desenhar(fog, 1, pulso)
            c.drawBitmap(fb, null, fogoR, fogoPaint)
        }
    }

    private fun instrumento(c: Canvas, w: Float, h: Float, dt: Float, f: Instr) {
        // Geometria da textura: cabe inteira, preservando a proporcao.
        if (!corpoOk || chaveGtW != w || chaveGtH != h) {
            // Setting -1 forces the gradients to be rebuilt, since they depend on w, h and rBase.
            chaveGtW = w; chaveGtH = h; versaoGt = -1
            // Example: w=1080, h=2340, prop=0.4 gives min(1026, 561.6) = 561.6 wide and 1404 tall.
            val larg = Math.min(w * 0.95f, h * 0.60f * f.prop)
            val altA = larg / f.prop
            val x0 = (w - larg) / 2f
            // Centro vertical um pouco abaixo do meio da tela.
            val y0 = h * 0.585f - altA / 2f
            rBase.set(x0, y0, x0 + larg, y0 + altA)
            corpo.reset()
            var i = 0
            // contorno holds flat x,y pairs in 0–1 units, so its size must be even.
            while (i < f.contorno.size) {
                val px = gtx(f.contorno[i]); val py = gty(f.contorno[i + 1])
                if (i == 0) corpo.moveTo(px, py) else corpo.lineTo(px, py)
                i += 2
            }
            corpo.close()
            corpoOk = true
        }
        if (versaoGt != paleta.versao) {
            versaoGt = paleta.versao
            val a = paleta.cor(0); val m = paleta.cor(2)
            fundoGt = RadialGradient(w * 0.5f, h * 0.56f, w * 0.62f,
                intArrayOf(comAlfa(a, 85), comAlfa(m, 30), comAlfa(m, 0)), floatArrayOf(0f, 0.5f, 1f), Shader.TileMode.CLAMP)
            vinhetaGt = RadialGradient(gtx(f.vinX), gty(f.vinY), rBase.width() * f.vinR,
                intArrayOf(0x00000000, 0x30000000, 0xA0000000.toInt()), floatArrayOf(0f, 0.55f, 1f), Shader.TileMode.CLAMP)
        }
        // Fundo radial pre-renderizado.
        montarCamadas(w, h, f)
        val fundo = camadaFundo
        if (fundo != null) {
            c.drawBitmap(fundo, 0f, 0f, null)
            // Escurece a tela quando grave e pulso estao fracos (ate 55%).
            val foco = (255f * (1f - (85f + grave * 85f + 60 * pulso).coerceIn(0f, 230f) / 230f) * 0.55f).toInt()
            if (foco > 3) {
                p.setShader(null)
                p.color = comAlfa(0, foco)
                c.drawRect(0f, 0f, w, h, p)
            }
        } else {
            c.drawColor(0xFF07070C.toInt())
        }
        val batida = batida()

        // Fogo/labareda so na guitarra e no baixo.
        if (f === GTR || f === BX) {
        // The refrain statistics only advance while a guitar or bass is shown.
        atualizarRefrao(dt)
        fogo.usarCor(paleta.cor(0))
        fogo.atualizar(dt, h)

        // Moldura de fogo em volta das cordas, proporcional a kFogo.
        if (kFogo > 0.02f) {
            val cy = (f.yb[0] + f.yn[0]) * 0.5f
            fogo.brilho(c, 5, gtx(0.34f), gty(cy) - rBase.height() * 0.30f,
                gtx(0.92f), gty(cy) + rBase.height() * 0.10f,
                (80 * kFogo * (sin(t * 9f) * 0.2f + 0.8f + pulso * 0.4f)).toInt())
        }
        // Labareda acima do instrumento na entrada do refrao.
        if (labareda > 0.02f) {
            fogo.brilho(c, 2, rBase.left + rBase.width() * 0.1f, rBase.top - rBase.height() * 0.90f,
                rBase.right - rBase.width() * 0.1f, rBase.top + rBase.height() * 0.5f, (190 * labareda).toInt())
        }
        if (labareda > 0.35f) {
            // About 320 sparks per second. Fractions carry over: dt=0.016 gives 5 sparks with 0.12
            // kept.
            acumLab += 320f * dt
            while (acumLab >= 1f) {
                acumLab -= 1f
                // The mean of three uniform values clusters the sparks toward the middle of the
                // body.
                val ux = (Math.random().toFloat() + Math.random().toFloat() + Math.random().toFloat()) / 3f
                fogo.nova(0, rBase.left + rBase.width() * (0.08f + ux * 0.84f), rBase.top + rBase.height() * 0.45f,
                    (ux - 0.5f) * h * 0.10f, -h * (0.26f + Math.random().toFloat() * 0.16f), 0.75f + Math.random().toFloat() * 0.4f, h * (0.10f + Math.random().toFloat() * 0.07f))
            }
        } else acumLab = 0f
        fogo.desenhar(c, 0, pulso)
        }   // fim do fogo

        // Corpo pre-renderizado (guitarra + capa).
        camadaCorpo?.let { c.drawBitmap(it, camadaX.toFloat(), camadaY.toFloat(), null) }
        // Contorno do instrumento, pulsando com a musica.
        traco.color = comAlfa(clarear(paleta.cor(0), 0.5f), (45 + 175 * pulso).toInt().coerceIn(0, 255))
        // The stroke never goes thinner than 1.5px.
        traco.strokeWidth = Math.max(1.5f, h * (0.0022f + 0.0055f * pulso))
        c.drawPath(corpo, traco)
        // Cordas animadas por cima do corpo.
        cordasSprite(c, h, dt, batida, f)

        if (f === GTR || f === BX) {
            // Fogo nas cordas, proporcional ao refrao (kFogo).
            if (kFogo > 0.02f) cordasEmChamas(c, h, dt, f)

            // Fogo em meia resolucao por cima do corpo, depois as fagulhas.
            fogoMeiaResolucao(c, w, h, f)
            fogo.desenharFagulhas(c, h)
        }
        assinaturaNaGuitarra(c, f)
    }

    /** Bitmap do instrumento para o drawable [id]; reaproveita [atual] enquanto não for reciclado. */
    private fun sprite(id: Int, atual: Bitmap?): Bitmap? {
        if (atual != null && !atual.isRecycled) return atual
        // Without a context (carregar not called yet) the layer is built without the sprite.
        val ctx = ctxApp ?: return null
        return try { BitmapFactory.decodeResource(ctx.resources, id) } catch (_: Throwable) { null }
    }

    /** Capa no corpo: a arte num quadrado em [Instr.capaCx]/[Instr.capaCy], recortada pelo contorno,
     *  e a vinheta escurecendo as bordas do corpo. Desenha em coordenadas de tela. */
    private fun capaNoCorpo(cc: Canvas, f: Instr) {
        val art = arte()
        val lado = f.capaLado * rBase.width()
        val x = gtx(f.capaCx) - lado / 2f; val y = gty(f.capaCy) - lado / 2f
        cc.save()
        cc.clipPath(corpo)
        capaMatrix.setScale(lado / art.width, lado / art.height); capaMatrix.postTranslate(x, y)
        val sh = shaderDaArte(art); sh.setLocalMatrix(capaMatrix)
        p.shader = sh; p.color = 0xFFFFFFFF.toInt()
        cc.drawRect(x, y, x + lado, y + lado, p)
        // The vignette is built in instrumento before the layers, in the same screen coordinates.
        p.shader = vinhetaGt
        cc.drawPath(corpo, p)
        p.shader = null
        cc.restore()
    }

    /** Cordas em chamas: cada corda solta chamas (câmera 1, desenhadas em meia resolução) e fagulhas
     *  na proporção de [kFogo] e da própria vibração, com um brilho quente ao longo dela. */
    private fun cordasEmChamas(c: Canvas, h: Float, dt: Float, f: Instr) {
        for (i in 0 until f.n) {
            val y0 = gty(f.yb[i]); val y1 = gty(f.yn[i])
            fogo.brilho(c, 3, gtx(f.ponteX), min(y0, y1) - h * 0.02f, gtx(f.nutX), max(y0, y1) + h * 0.02f,
                (70 * kFogo * (0.4f + 0.6f * ampC[i])).toInt())
            // Up to 8 flames per second per string in a quiet refrain, 40 with the string at full
            // swing; the fraction carries over to the next frame.
            acumCorda[i] += dt * kFogo * (8f + 32f * ampC[i])
            while (acumCorda[i] >= 1f) {
                acumCorda[i] -= 1f
                val u = Math.random().toFloat()
                val x = gtx(f.ponteX + (f.nutX - f.ponteX) * u)
                val y = y0 + (y1 - y0) * u
                fogo.nova(1, x, y, (Math.random().toFloat() - 0.5f) * h * 0.04f, -h * (0.08f + 0.1f * ampC[i]),
                    0.45f + Math.random().toFloat() * 0.3f, h * (0.05f + 0.04f * ampC[i]))
                if (Math.random() < 0.08) fogo.fagulha(x, y, h, 1f + ampC[i])
            }
        }
    }

    /** Assinatura do artista (fonte cursiva) escrita no corpo, em [Instr.assCx]/[Instr.assY], girada
     *  [Instr.assRot] graus; a tinta contrasta com o que está por baixo. */
    private fun assinaturaNaGuitarra(c: Canvas, f: Instr) {
        val nome = faixa?.artista?.takeIf { it.isNotBlank() } ?: faixa?.titulo?.takeIf { it.isNotBlank() } ?: return
        val corpoBmp = camadaCorpo ?: return
        val cx = gtx(f.assCx); val cy = gty(f.assY)
        // Luminância média da capa (uma vez por bitmap) e do corpo sob a assinatura (uma vez por camada).
        val art = arte()
        if (lumCache < 0 || lumDe !== art) { lumDe = art; lumCache = luminancia(art, art.width / 2, art.height / 2, art.width / 2) }
        val sobKey = "$camadaChave|${f.assCx}|${f.assY}"
        if (sobKey != lumSobKey) {
            lumSobKey = sobKey
            lumSobVal = luminancia(corpoBmp, (cx - camadaX).toInt(), (cy - camadaY).toInt(), (rBase.height() * f.assTsMax).toInt())
        }
        val escura = lumSobVal > 140
        val chave = "$nome|${rBase.width().toInt()}|${f.base}|$escura"
        var bmp = assinBmp
        if (bmp == null || bmp.isRecycled || chave != assinKey) {
            assinKey = chave
            pAssin.typeface = fonteAssinatura()
            pAssin.color = if (escura) 0xFF16100C.toInt() else 0xFFFFF6E8.toInt()
            // The size shrinks from assTsMax toward assTsMin until the name fits the box width.
            val caixa = rBase.width() * f.assBox
            pAssin.textSize = rBase.height() * f.assTsMax
            val largura = pAssin.measureText(nome)
            if (largura > caixa) pAssin.textSize = max(rBase.height() * f.assTsMin, pAssin.textSize * caixa / largura)
            pAssin.getTextBounds(nome, 0, nome.length, boundsAssin)
            val pad = 4
            try { assinBmp?.recycle() } catch (_: Throwable) {}
            bmp = Bitmap.createBitmap(boundsAssin.width() + pad * 2, boundsAssin.height() + pad * 2, Bitmap.Config.ARGB_8888)
            Canvas(bmp).drawText(nome, (pad - boundsAssin.left).toFloat(), (pad - boundsAssin.top).toFloat(), pAssin)
            assinBmp = bmp
        }
        c.save()
        c.rotate(f.assRot, cx, cy)
        // A bright cover makes the ink stronger, so the name still reads next to it.
        filtro.alpha = (170 + 60 * (lumCache / 255f) + 25 * pulso).toInt().coerceIn(0, 255)
        c.drawBitmap(bmp, cx - bmp.width / 2f, cy - bmp.height / 2f, filtro)
        filtro.alpha = 255
        c.restore()
    }

    /** Luminância média (0–255) de um quadrado de meio lado [raio] em torno de ([x], [y]), em 8×8 amostras. */
    private fun luminancia(bmp: Bitmap, x: Int, y: Int, raio: Int): Int {
        var soma = 0; var n = 0
        for (j in 0 until 8) for (i in 0 until 8) {
            val px = (x - raio + (2 * raio * i) / 7).coerceIn(0, bmp.width - 1)
            val py = (y - raio + (2 * raio * j) / 7).coerceIn(0, bmp.height - 1)
            val cor = bmp.getPixel(px, py)
            // Transparent pixels (outside the body) are skipped.
            if (Color.alpha(cor) < 128) continue
            soma += (Color.red(cor) * 299 + Color.green(cor) * 587 + Color.blue(cor) * 114) / 1000; n++
        }
        return if (n == 0) 0 else soma / n
    }

    /** cordas vibrando: a amplitude sobe instantânea e desce ~1.8/s */
    private fun cordasSprite(c: Canvas, h: Float, dt: Float,
                             bt: Float, f: Instr) {
        val cx0 = gtx(f.cordalX)
        val px0 = gtx(f.ponteX); val nx1 = gtx(f.nutX)
        // This keeps a one-string instrument from dividing by zero, so i / div stays in 0..1.
        val div = max(1, f.n - 1).toFloat()
        for (i in 0 until f.n) {
            var pico = 0f
            // ini and fim form a half-open range of bands. An empty range leaves pico at 0.
            for (k in f.ini[i] until f.fim[i]) pico = max(pico, b[k])
            // a 1ª corda também segue a batida
            if (i == 0 && bt > 0) pico = max(pico, bt)
            // The attack is instant and the decay is linear at 1.8 per second. For example, ampC
            // 1.0 with pico 0.2 and dt 0.1 gives max(0.2, 0.82) = 0.82.
            ampC[i] = if (pico > ampC[i]) pico
                      else max(pico, ampC[i] - dt * 1.8f)
            // 6.2832 is about 2π, so the phase wraps. String i advances 26 + 10i rad/s, so higher
            // strings shimmer faster.
            faseC[i] = (faseC[i] + dt * (26f + 10f * i)) % 6.2832f
            val y0 = gty(f.yb[i]); val y1 = gty(f.yn[i])
            val asa = (f.amp0 - f.ampPasso * i) * h * ampC[i] * (1f + pulso * 0.3f)
            val sw = max(1f, h * (f.gros0 - f.grosPasso * i))
            val or0 = sin(faseC[i]) * asa
            path.reset(); path.moveTo(cx0, y0)
            for (k in 0..24) {
                val u = k / 24f
                val tx = px0 + (nx1 - px0) * u
                // sin(PI * u) is zero at u = 0 and u = 1, so the string stays pinned at the bridge
                // and the nut and swings most at its middle.
                val ty = y0 + (y1 - y0) * u + sin(PI.toFloat() * u) * or0
                path.lineTo(tx, ty)
            }
            path.lineTo(gtx(f.pino[i * 2]), gty(f.pino[i * 2 + 1]))
            val cor = PaletaCapa.clarear(paleta.cor(i / div), 0.35f)
            // a cor da corda esquenta com kFogo
            traco.color = Estilo.comAlfa(PaletaCapa.misturar(cor, 0xFFFFA23A.toInt(), kFogo * 0.7f),
                (30 + 190 * ampC[i] + 60 * kFogo).toInt().coerceIn(0, 255))
            traco.strokeWidth = (2.4f + 2.2f * ampC[i]) * sw
            c.drawPath(path, traco)
            // núcleo claro da corda
            traco.color = PaletaCapa.misturar(
                PaletaCapa.clarear(0xFFD7DCE6.toInt(), 0.45f * ampC[i]),
                0xFFFFE6A0.toInt(), kFogo * 0.6f)
            traco.strokeWidth = sw
            c.drawPath(path, traco)
        }
    }

    // faíscas soltas a partir de um ponto, em leque
    private fun soltarFaiscas(x: Float, y: Float, h: Float, forcaCrash: Float) {
        // The cap keeps one burst from wrapping the ring onto its own sparks. forcaCrash 1 gives
        // 16 sparks.
        val qtd = (6 + 10 * forcaCrash).toInt().coerceAtMost(NFA)
        repeat(qtd) { k ->
            val i = proxFa; proxFa = (proxFa + 1) % NFA
            val ang = k.toFloat() / qtd * 6.2832f + t * 3.1f
            val velo = h * (0.7f + 0.6f * forcaCrash) *
                (0.55f + 0.9f * ((k * 37) % 11) / 11f)
            faX[i] = x; faY[i] = y
            faVx[i] = cos(ang) * velo
            faVy[i] = sin(ang) * velo * 0.55f - h * 0.25f  // impulso para cima
            // Life spans 0.55 to about 0.79 s.
            faVida[i] = 0.55f + 0.25f * ((k * 13) % 7) / 7f
        }
    }

    private fun faiscas(c: Canvas, dt: Float, h: Float) {
        for (i in 0 until NFA) {
            if (faVida[i] <= 0f) continue
            faVida[i] -= dt
            faVy[i] += h * 1.6f * dt                  // gravidade leve
            // The old position is kept so each spark draws as a streak from last frame to this
            // one.
            val x0 = faX[i]; val y0 = faY[i]
            faX[i] += faVx[i] * dt; faY[i] += faVy[i] * dt
            // Life is normalised by 0.8, so a fresh spark starts at roughly 0.69 to 0.99 opacity
            // and fades to 0.
            val vida = (faVida[i] / 0.8f).coerceIn(0f, 1f)
            traco.color = Estilo.comAlfa(PaletaCapa.clarear(corPrato(1), 0.7f),
                (255 * vida).toInt())
            traco.strokeWidth = max(1.5f, h * 0.005f * vida)
            c.drawLine(x0, y0, faX[i], faY[i], traco)
        }
    }

    /** cor de cada prato tirada da paleta */
    private fun corPrato(i: Int) = paleta.cor(if (i == 0) 0.28f else 0.78f)

    /** desenha a bateria inteira, reagindo às bandas do espectro */
    private fun bateria(c: Canvas, w: Float, h: Float, dt: Float) {
        val cx = w * 0.5f
        val topo = h * 0.645f
        val rB = h * 0.225f
        val chao = h * 0.875f

        // A size change also sets versaoBt to -1, which forces the palette gradients below to be
        // rebuilt, since fundoBat is centred on cx and topo.
        if (peleBat == null || chaveBtW != w || chaveBtH != h) {
            chaveBtW = w; chaveBtH = h; versaoBt = -1
            // pele: gradiente claro no centro, mais escuro na borda
            peleBat = RadialGradient(0f, 0f, 1f,
                intArrayOf(0xFFF6F3EA.toInt(), 0xFFDCD7C9.toInt(), 0xFF9B9689.toInt()),
                floatArrayOf(0f, 0.6f, 1f), Shader.TileMode.CLAMP)
        }
        if (versaoBt != paleta.versao) {
            versaoBt = paleta.versao
            fundoBat = RadialGradient(cx, topo, h * 0.72f,
                intArrayOf(Estilo.comAlfa(paleta.cor(0), 95),
                           Estilo.comAlfa(paleta.cor(2), 32),
                           Estilo.comAlfa(paleta.cor(2), 0)),
                floatArrayOf(0f, 0.5f, 1f), Shader.TileMode.CLAMP)
            for (i in 0..1) {
                val cor = corPrato(i)
                // chapa polida: faixas alternadas de escuro e claro
                pratoLuz[i] = LinearGradient(-1f, 0f, 1f, 0f,
                    intArrayOf(PaletaCapa.escurecer(cor, 0.4f),
                               PaletaCapa.clarear(cor, 0.85f),
                               PaletaCapa.escurecer(cor, 0.7f),
                               PaletaCapa.clarear(cor, 0.5f)),
                    floatArrayOf(0f, 0.32f, 0.62f, 1f), Shader.TileMode.CLAMP)
                // halo ao redor do prato
                pratoHalo[i] = RadialGradient(0f, 0f, 1f,
                    intArrayOf(Estilo.comAlfa(PaletaCapa.clarear(cor, 0.6f), 150),
                               Estilo.comAlfa(cor, 48),
                               Estilo.comAlfa(cor, 0)),
                    floatArrayOf(0f, 0.45f, 1f), Shader.TileMode.CLAMP)
            }
        }

        c.drawColor(0xFF05060B.toInt())

        // poça de luz atrás do kit: pulsa com grave, pulso e chute
        p.shader = fundoBat; p.color = 0xFF000000.toInt()
        p.alpha = (80 + 90 * grave + 60 * pulso + 70 * chute).toInt().coerceIn(0, 255)
        c.drawCircle(cx, topo, h * 0.72f, p)
        p.shader = null; p.alpha = 0xFF
        // batida: registra uma onda nova do bumbo
        val bt = batida()
        // ondasBat is a ring of start times, and each beat overwrites the oldest ring slot.
        if (bt > 0f) { ondasBat[proxOndaBat] = t; proxOndaBat = (proxOndaBat + 1) % ondasBat.size }
        // chute jumps to the beat strength, then falls 3.4 per second.
        chute = max(chute - dt * 3.4f, bt)
        tapa = seguir(tapa, banda(0.22f, 0.50f), dt, 3.6f)
        nivelTom[0] = seguir(nivelTom[0], banda(0.08f, 0.22f), dt, 2.6f)
        nivelTom[1] = seguir(nivelTom[1], banda(0.16f, 0.32f), dt, 2.6f)
        nivelTom[2] = seguir(nivelTom[2], banda(0.05f, 0.16f), dt, 2.2f)
        nivelPrato[0] = seguir(nivelPrato[0], banda(0.60f, 0.84f), dt, 2.8f)
        nivelPrato[1] = seguir(nivelPrato[1], banda(0.78f, 1f), dt, 2.4f)
        // tremor dos pratos: acelera com a energia dos pratos, para no silêncio
        val vivoAlvo = if (silencio > 0.4f) 0f else 1f
        // min(1, dt * 3) keeps a long frame (dt over 0.33 s) from overshooting the target.
        vivoBat += (vivoAlvo - vivoBat) * min(1f, dt * 3f)
        // vivoBat scales the speed, so the tremor freezes in silence. The rate runs from 10 to 70
        // rad/s with cymbal energy.
        tremorPrato = (tremorPrato + dt * vivoBat *
            (10f + 60f * max(nivelPrato[0], nivelPrato[1]))) % 6.2832f
        // Only beats above 0.45 shake the kit. For example, bt 0.85 with forca 1 gives 0.5.
        if (bt > 0.45f) tremeKit = max(tremeKit, ((bt - 0.35f) * forca).coerceAtMost(1f))
        tremeKit = max(0f, tremeKit - dt * 4.5f)

        // linha do chão
        flat.shader = null; flat.color = Estilo.comAlfa(
            PaletaCapa.clarear(paleta.cor(0), 0.4f), (22 + 80 * pulso).toInt().coerceIn(0, 255))
        c.drawRect(w * 0.10f, chao, w * 0.90f, chao + max(1.5f, h * 0.0022f), flat)

        val csx = w * 0.245f; val csy = h * 0.505f
        val rsx = w * 0.785f; val rsy = h * 0.400f
        // faíscas no ataque do prato direito
        if (nivelPrato[1] > 0.5f && nivelPrato[1] - pratoAnt > 0.16f)
            soltarFaiscas(rsx, rsy, h, nivelPrato[1] * forca)
        // This is stored after the test so the next frame compares against this frame's level.
        pratoAnt = nivelPrato[1]

        // The shake translation is undone by the matching restore, so it only moves the kit,
        // sticks and sparks.
        c.save()
        if (tremeKit > 0.01f) {
            c.translate(sin(t * 63f) * tremeKit * h * 0.014f, cos(t * 71f) * tremeKit * h * 0.009f)
        }
        // estantes (atrás dos instrumentos)
        estante(c, csx, csy, chao, h)
        estante(c, rsx, rsy, chao, h)
        // toms
        tambor(c, w * 0.405f, h * 0.375f, h * 0.105f, nivelTom[0], 0.15f)
        tambor(c, w * 0.595f, h * 0.375f, h * 0.105f, nivelTom[1], 0.45f)
        // bumbo centralizado
        bumbo(c, h, cx, topo, rB, chao)
        // caixa
        tambor(c, w * 0.310f, h * 0.700f, h * 0.115f, tapa, 0.75f)
        // tom de chão
        tambor(c, w * 0.700f, h * 0.695f, h * 0.135f, nivelTom[2], 0.95f)
        // pratos
        prato(c, 0, csx, csy, h * 0.125f, h * 0.026f, nivelPrato[0], h)
        prato(c, 1, rsx, rsy, h * 0.155f, h * 0.034f, nivelPrato[1], h)
        baquetas(c, w, h)
        faiscas(c, dt, h)
        c.restore()
    }

    /** haste vertical com dois pés e um ponto no topo */
    private fun estante(c: Canvas, cx: Float, cy: Float, chao: Float, h: Float) {
        traco.color = 0xFF6E737D.toInt(); traco.strokeWidth = max(1.5f, h * 0.0055f)
        c.drawLine(cx, cy, cx, chao, traco)
        val lg = h * 0.035f; traco.strokeWidth = max(1.5f, h * 0.0042f)
        c.drawLine(cx, chao - lg * 0.9f, cx - lg, chao, traco)
        c.drawLine(cx, chao - lg * 0.9f, cx + lg, chao, traco)
        p.shader = null; p.color = 0xFF3A3D45.toInt()
        c.drawCircle(cx, cy, h * 0.009f, p)
    }

    /** tambor: sombra, casco, pele com gradiente, aro, 8 parafusos e um
     *  filete que acende com a força */
    private fun tambor(c: Canvas, cx: Float, cy: Float, r: Float,
                       forca: Float, corFrac: Float) {
        // Nothing is drawn until bateria has built the head gradient.
        val pele = peleBat ?: return
        // sombra
        p.shader = null; p.color = 0x8C000000.toInt()
        c.drawCircle(cx + r * 0.04f, cy + r * 0.06f, r * 1.02f, p)
        // casco escuro
        p.color = 0xFF191A1F.toInt()
        c.drawCircle(cx, cy, r, p)
        // pele: gradiente deslocado para o topo-esquerda
        val po = r * 0.88f
        // The head shader has radius 1 at the origin. The matrix sizes it to 1.35 × po and shifts
        // its centre up and left. The matrix is set on every draw because one shader serves all
        // drums.
        m.setScale(po * 1.35f, po * 1.35f)
        m.postTranslate(cx - po * 0.26f, cy - po * 0.30f)
        pele.setLocalMatrix(m)
        p.shader = pele; p.color = 0xFFFFFFFF.toInt()
        c.drawCircle(cx, cy, po, p)
        p.shader = null
        // aro
        traco.color = 0xFFC7CBD3.toInt()
        traco.strokeWidth = Math.max(2f, r * 0.085f)
        c.drawCircle(cx, cy, r * 0.94f, traco)
        traco.color = 0xFF8F949E.toInt(); traco.strokeWidth = max(1.5f, r * 0.05f)
        for (k in 0 until 8) {
            val a = k * 0.7854f + 0.3927f           // 22.5°, 67.5°, …
            val cosA = cos(a); val sinA = sin(a)
            c.drawLine(cx + r * 0.9f * cosA, cy + r * 0.9f * sinA,
                       cx + r * cosA, cy + r * sinA, traco)
        }
        // filete do aro acende com a força
        traco.color = Estilo.comAlfa(
            PaletaCapa.clarear(paleta.cor(corFrac), 0.45f),
            (28 + 200 * forca).toInt().coerceIn(0, 255))
        traco.strokeWidth = max(1.5f, r * (0.02f + 0.05f * forca))
        c.drawCircle(cx, cy, r * 0.99f, traco)
    }

    /** bumbo: pés, pele, arte no centro, ondas a cada batida e pedal */
    private fun bumbo(c: Canvas, h: Float, cx: Float, cy: Float, rO: Float, chao: Float) {
        // pés
        traco.color = 0xFF8F949E.toInt(); traco.strokeWidth = max(1.5f, h * 0.006f)
        val pj = rO * 0.86f; val pb = rO * 1.15f
        c.drawLine(cx - pj, cy + rO * 0.3f, cx - pb, chao, traco)
        c.drawLine(cx + pj, cy + rO * 0.3f, cx + pb, chao, traco)
        // o bumbo cresce um pouco a cada batida
        val rAtual = rO * (1f + 0.10f * chute)
        // chute doubles as the drum's glow strength. The radius grows up to 10%.
        tambor(c, cx, cy, rAtual, chute, 0.0f)

        // arte no centro da pele, com halo que acende ao bater
        val insig = arte()
        val rIns = rAtual * 0.62f * (1f + 0.06f * chute)
        p.shader = null
        p.color = Estilo.comAlfa(PaletaCapa.clarear(paleta.cor(0), 0.5f),
            (22 + 150 * chute).toInt().coerceIn(0, 255))
        c.drawCircle(cx, cy, rIns * 1.1f, p)
        // The art's width is mapped to the circle's diameter, and the translation puts its
        // top-left at the circle's bounding box.
        val escIns = 2f * rIns / insig.width
        m.setScale(escIns, escIns)
        m.postTranslate(cx - rIns, cy - rIns)
        val shIns = shaderDaArte(insig); shIns.setLocalMatrix(m)
        p.color = 0xFFFFFFFF.toInt(); p.shader = shIns
        c.drawCircle(cx, cy, rIns, p)
        p.shader = null

        // contorno escuro e anel colorido em volta da arte
        traco.color = 0x73000000; traco.strokeWidth = max(1.5f, h * 0.0035f)
        c.drawCircle(cx, cy, rIns, traco)
        traco.color = Estilo.comAlfa(PaletaCapa.clarear(paleta.cor(1), 0.55f),
            (60 + 195 * chute).toInt().coerceIn(0, 255))
        traco.strokeWidth = max(1.5f, h * (0.0022f + 0.006f * chute))
        c.drawCircle(cx, cy, rIns * 1.04f, traco)

        // ondas concêntricas: cada batida expande um anel por 0.85 s
        val duracao = 0.85f
        for (born in ondasBat) {
            val a = (t - born) / duracao
            // Only rings aged between 0 and 0.85 s are drawn.
            if (a < 0f || a > 1f) continue
            traco.color = Estilo.comAlfa(
                PaletaCapa.clarear(paleta.cor(a), 0.3f),
                (175 * (1f - a)).toInt().coerceIn(0, 255))
            traco.strokeWidth = h * (0.0012f + 0.015f * (1f - a))
            // The ring radius grows from 1.03 to 1.45 times the current drum radius.
            c.drawCircle(cx, cy, rAtual * (1.03f + 0.42f * a), traco)
        }

        // pedal: a haste sobe com o chute
        val px = cx - rO * 0.07f; val ped0 = chao - h * 0.010f
        // The pedal top moves from ped0 toward cy + 0.74 rO, covering 22% of the way at rest and
        // 94% at full chute.
        val ped1 = ped0 + (rO * 0.74f + cy - ped0) * (0.22f + 0.72f * chute)
        traco.color = 0xFF9BA1AC.toInt(); traco.strokeWidth = max(1.5f, h * 0.0048f)
        c.drawLine(px, ped0, px, ped1, traco)
        p.shader = null; p.color = 0xFF2A2C33.toInt()
        c.drawCircle(px, ped1, h * 0.015f, p)
    }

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
            traco.color = 0xFF2A1C10.toInt()
            traco.strokeWidth = max(2f, h * 0.0095f)
            c.drawLine(ex, ey, ix, iy, traco)
            // corpo claro
            traco.color = 0xFFE3CBA0.toInt()
            traco.strokeWidth = max(1.5f, h * 0.0068f)
            c.drawLine(ex, ey, ix, iy, traco)
            // ponta
            p.shader = null; p.color = 0xFFF0DDBC.toInt()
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
        c.drawColor(0xFF04040A.toInt())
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
            // This is a horizontal pixel offset at the top and bottom edges. It runs
            // from −1.3w (i = 0) to +1.3w (i = 9), symmetric about cx.
            val dx = (i - nRaias / 2f) * (w * 2.6f / nRaias)
            if (i % 2 == 0) {                         // pares ganham também um traço largo e fraco
                traco.strokeWidth = 0.006f * h
                traco.color = Estilo.comAlfa(cRaia, 28)
                c.drawLine(cx, cy, cx + dx, h * 1.04f, traco)
                c.drawLine(cx, cy, cx + dx, -h * 0.04f, traco)
            }
            traco.strokeWidth = h * 0.0018f
            traco.color = Estilo.comAlfa(cRaia, 115)
            c.drawLine(cx, cy, cx + dx, h * 1.04f, traco)
            c.drawLine(cx, cy, cx + dx, -h * 0.04f, traco)
        }

        // Halo em volta da arte, mais forte com o pulso ou o grave.
        haloCapaTun?.let { halo ->
            p.shader = halo; p.color = Color.BLACK
            p.alpha = (115 + 140 * max(pulso, grave)).toInt().coerceIn(0, 255)
            c.drawCircle(cx, cy, h * 0.20f, p)
            p.shader = null; p.alpha = 255
        }

        // ARTE do álbum no centro, com moldura que engrossa com o pulso.
        val art = arte()
        // At rest the side is 0.116h. With pulso = grave = 1 it grows by a factor of 1.19.
        val rVao = rVao0 * 2.0f * (1f + pulso * 0.14f + grave * 0.05f)   // lado: 2× [rVao0] no repouso, maior ao bater
        val meio = rVao / 2.0f
        r.set(cx - meio, cy - meio, cx + meio, cy + meio)
        filtro.alpha = 255
        // A null source rectangle scales the whole bitmap into r.
        c.drawBitmap(art, null, r, filtro)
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
