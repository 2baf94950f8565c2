package com.solralin.wallpaper.modes

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader

import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

/**
 * Partículas de fogo: chamas por câmera e fagulhas. A cor segue a cor
 * passada em usarCor e o brilho radial é um conjunto de sprites
 * pré-gerados: cada partícula viva vira um drawBitmap ADD.
 */
class Fogo(private val maxF: Int = 240) {

    // ---- Chamas: sobem, queimam e apagam ----
    private val fx = FloatArray(maxF); private val fy = FloatArray(maxF)
    private val fvx = FloatArray(maxF); private val fvy = FloatArray(maxF)
    /**
     * An age of 1 or more marks a free slot, so every flame starts dead.
     */
    private val fIdade = FloatArray(maxF) { 1f }; private val fDur = FloatArray(maxF)
    private val fTam = FloatArray(maxF); private val fSem = FloatArray(maxF)
    /** Câmera de cada chama. */
    private val fCam = IntArray(maxF)
    private var proxF = 0

    // ---- Fagulhas: sobem e se apagam ----
    private val MAXB = 40
    private val bx = FloatArray(MAXB); private val by = FloatArray(MAXB)
    private val bvx = FloatArray(MAXB); private val bvy = FloatArray(MAXB)
    private val bVida = FloatArray(MAXB) // 1 → 0
    private var proxB = 0

    val NSPR = 8
    private val sprites = arrayOfNulls<Bitmap>(NSPR)
    var cor = 0xFFFF8A26.toInt()
        private set
    private var corSprites = 0

    private val pAdd = Paint(Paint.FILTER_BITMAP_FLAG).apply { xfermode = PorterDuffXfermode(PorterDuff.Mode.ADD) }
    private val pFag = Paint(Paint.ANTI_ALIAS_FLAG)
    private val rf = RectF()
    private var t = 0f

    /** Recolore os sprites pra cor dada (nada faz se a cor não mudou). */
    fun usarCor(c: Int) {
        // Alpha is forced opaque, so colours that differ only in alpha reuse the same sprites.
        val seed = c or 0xFF000000.toInt()
        // The sprites[0] check makes a call after liberar rebuild even when the colour is
        // unchanged.
        if (seed == corSprites && sprites[0] != null) return
        corSprites = seed; cor = seed
        // Rampa do núcleo quente (amarelo/laranja) até a cor dada escurecida.
        val ramp = intArrayOf(
            0xFFFFF0B8.toInt(),
            0xFFFFC23E.toInt(),
            0xFFFF8A26.toInt(),
            PaletaCapa.misturar(0xFFFF8A26.toInt(), seed, 0.65f),
            seed,
            PaletaCapa.escurecer(seed, 0.5f)
        )
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        for (i in 0 until NSPR) {
            // Spreads the 8 sprites over the 6-stop ramp. For i=3, u≈2.14, so it mixes ramp[2] and
            // ramp[3] at 0.14.
            val u = i / (NSPR - 1f) * (ramp.size - 1)
            // The cap keeps k+1 in range. At i=7, k=4 and the fraction is 1, which gives exactly
            // ramp[5].
            val k = u.toInt().coerceAtMost(ramp.size - 2)
            val ccol = PaletaCapa.misturar(ramp[k], ramp[k + 1], u - k) or 0xFF000000.toInt()
            val tam = 48
            // Reaproveita o bitmap existente (mesmo tamanho) em vez de
            // criar um novo toda vez que a cor muda.
            val out = sprites[i]?.takeIf { !it.isRecycled } ?: Bitmap.createBitmap(tam, tam, Bitmap.Config.ARGB_8888)
            // Clears the reused bitmap so the old colour does not show through the new gradient.
            out.eraseColor(0)
            val ctr = tam / 2f
            paint.shader = RadialGradient(ctr, ctr, ctr,
                intArrayOf(ccol, Estilo.comAlfa(ccol, 200), Estilo.comAlfa(ccol, 75), Estilo.comAlfa(ccol, 0)),
                floatArrayOf(0f, 0.25f, 0.6f, 1f), Shader.TileMode.CLAMP)
            Canvas(out).drawCircle(ctr, ctr, ctr, paint)
            sprites[i] = out
        }
    }

    /** Solta uma chama na câmera dada. */
    fun nova(cam: Int, x: Float, y: Float, vx: Float, vy: Float, dur: Float, tam: Float) {
        // This is a ring buffer. Once it is full, the oldest slot is overwritten even if it is
        // still burning.
        val i = proxF; proxF = (proxF + 1) % maxF
        fCam[i] = cam; fx[i] = x; fy[i] = y; fvx[i] = vx; fvy[i] = vy
        fDur[i] = dur; fTam[i] = tam; fSem[i] = (Math.random() * 6.28).toFloat(); fIdade[i] = 0f
    }

    /** Solta uma fagulha; `forte` multiplica a velocidade de subida. */
    fun fagulha(x: Float, y: Float, h: Float, forte: Float = 1f) {
        val i = proxB; proxB = (proxB + 1) % MAXB
        bx[i] = x; by[i] = y
        bvx[i] = (Math.random().toFloat() - 0.5f) * h * 0.06f
        bvy[i] = -h * (Math.random().toFloat() * 0.18f + 0.18f) * forte
        bVida[i] = 1f
    }

    fun atualizar(dt: Float, h: Float) {
        t += dt
        for (i in 0 until maxF) {
            if (fIdade[i] >= 1f) continue
            fIdade[i] += dt / fDur[i]
            // Screen y grows downward, so subtracting accelerates the flame upward, scaled by
            // height h.
            fvy[i] -= h * 0.4f * dt // chama sobe
            fvx[i] += (sin(t * 8f + fSem[i]) * h * 0.1f) * dt
            fx[i] += fvx[i] * dt; fy[i] += fvy[i] * dt
        }
        for (i in 0 until MAXB) {
            if (bVida[i] <= 0f) continue
            // A spark lives for 1.4 s, whatever its speed.
            bVida[i] -= dt / 1.4f
            bvx[i] += (sin(t * 5f + i) * h * 0.08f) * dt
            bx[i] += bvx[i] * dt; by[i] += bvy[i] * dt
        }
    }

    /** Alguma chama viva nesta câmera? */
    fun temViva(cam: Int): Boolean {
        for (i in 0 until maxF) if (fIdade[i] < 1f && fCam[i] == cam) return true
        return false
    }

    /** Desenha as chamas de uma câmera. */
    fun desenhar(c: Canvas, cam: Int, pulso: Float) {
        if (sprites[0] == null) return
        for (i in 0 until maxF) {
            if (fIdade[i] >= 1f || fCam[i] != cam) continue
            val idade = fIdade[i]
            val tamanho = fTam[i] * (1f - 0.6f * idade) * (1f + 0.2f * pulso)
            // Age picks the sprite, so older flames use colours further down the darkening ramp.
            // Age 0.5 gives sprite 4.
            val spr = sprites[min(NSPR - 1, (idade * NSPR).toInt())] ?: continue
            // Fades in over the first 1/7 of life, then fades out. Age 0.1 gives alpha 116.
            pAdd.alpha = (185 * (min(1f, idade * 7f)) * (1f - idade)).toInt().coerceIn(0, 255)
            // The rectangle is 0.64×size wide and reaches 1.8×size above the point, so the glow
            // looks like a flame.
            rf.set(fx[i] - tamanho * 0.32f, fy[i] - tamanho * 1.8f, fx[i] + tamanho * 0.32f, fy[i] + tamanho * 0.55f)
            c.drawBitmap(spr, null, rf, pAdd)
        }
    }

    /** Desenha as fagulhas (um círculo cintilante cada). */
    fun desenharFagulhas(c: Canvas, h: Float) {
        for (i in 0 until MAXB) {
            if (bVida[i] <= 0f) continue
            // Twinkle factor stays between 0.2 and 1.0.
            val tw = 0.6f + (sin(t * 30f + i * 1.7f)) * 0.4f
            pFag.color = Estilo.comAlfa(PaletaCapa.clarear(cor, 0.55f),
                (255 * bVida[i].coerceIn(0f, 1f) * tw).toInt())
            c.drawCircle(bx[i], by[i], max(1.2f, h * 0.0028f * bVida[i]), pFag)
        }
    }

    /**
     * Brilho atrás do instrumento: um drawBitmap ADD do sprite `tom`
     * no retângulo dado; `alfa` controla a força.
     */
    fun brilho(c: Canvas, tom: Int, l: Float, tp: Float, r: Float, b: Float, alfa: Int) {
        val spr = sprites[tom.coerceIn(0, NSPR - 1)] ?: return
        pAdd.alpha = alfa.coerceIn(0, 255)
        rf.set(l, tp, r, b)
        c.drawBitmap(spr, null, rf, pAdd)
    }

    fun liberar() {
        // Recycle failures are ignored. Null sprites make the drawing calls skip and usarCor
        // rebuild, and every particle is marked dead.
        for (i in 0 until NSPR) { try { sprites[i]?.recycle() } catch (_: Throwable) {}; sprites[i] = null }
        for (i in 0 until maxF) fIdade[i] = 1f
        for (i in 0 until MAXB) bVida[i] = 0f
    }
}
