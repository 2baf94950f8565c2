package com.solralin.wallpaper.modes

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RadialGradient
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface

// =============== efeito ===============

class BandaDynamic : EfeitoMusicaBase() {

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
    private var chavePalcoH = 0f
    private var chaveTnH = 0f
    private var chaveTnW = 0f
    private var chute = 0f
    private var corpoOk = false
    private var ctxApp: Context? = null
    /**
     * Nullable with no value at start, so null is a third state apart from true and false, and
     * every read has to handle it.
     */
    private var debuggable: Boolean? = null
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
    private var pratoAnt = 0f
    private var proxAnel = 0
    private var proxFa = 0
    private var proxOndaBat = 0
    private var pulo = 0f
    private var queimando = false
    private var refraoTeste = false
    private var shaderArte: BitmapShader? = null
    private var shaderDe: Bitmap? = null
    private var tapa = 0f
    private var telaoLuz: RadialGradient? = null
    private var tempoFaixa = 0f
    private var tfAssin: Typeface? = null
    private var tremeKit = 0f
    private var tremorPrato = 0f
    private var versaoCapa = 0
    private var vinhetaGt: RadialGradient? = null
    private var vivoBat = 0f
    private var zRefrao = 0f

    /**
     * Read-only, so the style is fixed for the life of this object.
     */
    private val estilo: String

    // ── Paints / shaders pré-alocados ──
    private val paint: Paint
    private val flat: Paint
    private val filtro: Paint
    private val traco: Paint
    private val rect: RectF
    private val rect2: RectF
    private val path: Path
    private val m: Matrix
    /**
     * The element type is nullable, so a slot can hold no gradient and reads must cope with that.
     */
    private val gradCaixa: Array<LinearGradient?>
    private var versaoCx = 0
    private val nivelLed: FloatArray
    /**
     * NFEIXE, NPUB, NFA and NANEL are vals, so these counts never change once the object is built.
     */
    private val NFEIXE: Int
    private val feixes: Array<LinearGradient?>
    private var versaoPalco = 0
    private val NPUB: Int
    private val pub: FloatArray
    private val corpo: Path
    private var versaoGt = 0
    private val pAssin: Paint
    private val rBase: RectF
    private val ampC: FloatArray
    private val fogo: Fogo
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
    private var camadaVersao = 0
    private val fogoPaint: Paint
    private val fogoR: RectF
    private var fogoChave: String? = null
    private var assinKey: String? = null
    private var lumCache = 0
    private val boundsAssin: Rect
    private var lumSobKey: String? = null
    private var lumSobVal = 0
    private val pratoLuz: Array<LinearGradient?>
    private val pratoHalo: Array<RadialGradient?>
    private var versaoBt = 0
    private val ondasBat: FloatArray
    private val nivelTom: FloatArray
    private val nivelPrato: FloatArray
    private val NFA: Int
    private val faX: FloatArray
    private val faY: FloatArray
    private val faVx: FloatArray
    private val faVy: FloatArray
    private val faVida: FloatArray
    private val NANEL: Int
    private val anelS: FloatArray
    private val anelCor: FloatArray
    private var velTun = 0f
    private var desdeAnel = 0f
    private var versaoTn = 0

}
