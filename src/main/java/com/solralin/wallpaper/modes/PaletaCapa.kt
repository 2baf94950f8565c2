package com.solralin.wallpaper.modes

import android.graphics.Bitmap
import android.graphics.Color

/**
 * Paleta extraída da capa: pega as **cores dominantes** (histograma de matiz, perfil
 * multi-pico) e completa até TAM cores derivando das escolhidas. Sem arte útil, cai na
 * paleta neon. k começa em 1 → pintura imediata; capas novas transicionam suavemente.
 */
class PaletaCapa {

    private val de = IntArray(TAM)
    private val para = NEON.copyOf()
    private val atual = NEON.copyOf()
    private var k = 1f
    private var desdeVersao = 0f
    var versao: Int = 0
        private set
    /** True enquanto o blend de paleta está em andamento (capa nova fazendo fade). */
    val emTransicao: Boolean get() = k < 1f

    // Buffers reutilizados entre chamadas de definir().
    private val pix = IntArray(AMOSTRA * AMOSTRA)
    private val hsv = FloatArray(3)
    private val peso = FloatArray(BINS)
    private val somaX = FloatArray(BINS)
    private val somaY = FloatArray(BINS)
    private val somaS = FloatArray(BINS)
    private val somaV = FloatArray(BINS)
    private val suave = FloatArray(BINS)
    private val escolhido = IntArray(TAM)
    private val hsvEsc = FloatArray(TAM * 3)

    /**
     * Double modulo keeps negative indices in range: cor(-1) returns atual[3].
     */
    fun cor(i: Int): Int = atual[((i % TAM) + TAM) % TAM]

    /** Cor em t ∈ [0,1] no gradiente entre as cores da paleta. */
    fun cor(t: Float): Int {
        val x = t.coerceIn(0f, 1f) * (TAM - 1)
        // Capping at TAM-2 makes t=1 give i=2 with fraction 1, which is exactly the last color.
        val i = minOf(TAM - 2, x.toInt())
        return misturar(atual[i], atual[i + 1], x - i)
    }

    fun definir(capa: Bitmap?) {
        if (!extrair(capa)) for (i in 0 until TAM) para[i] = NEON[i]
        // Starts from the colors shown now, so a new cover arriving mid-fade continues from the
        // current blend without a jump.
        for (i in 0 until TAM) de[i] = atual[i]
        k = 0f; desdeVersao = 0f; versao++
    }

    fun atualizar(dt: Float) {
        if (k >= 1f) return
        k = minOf(1f, k + dt / TRANSICAO)
        // Smoothstep eases both ends of the fade: k=0.5 gives e=0.5 and k=0.25 gives about 0.16.
        val e = k * k * (3f - 2f * k)
        for (i in 0 until TAM) atual[i] = misturar(de[i], para[i], e)
        desdeVersao += dt
        // During a fade the version rises at most once every 0.15 s, plus once when the fade ends.
        if (desdeVersao >= 0.15f || k >= 1f) { desdeVersao = 0f; versao++ }
    }

    /** Preenche [para] com as cores dominantes da capa; false se a capa não serve. */
    private fun extrair(capa: Bitmap?): Boolean {
        if (capa == null || capa.isRecycled) return false
        try {
            // Amostra reduzida da capa inteira.
            val s = Bitmap.createScaledBitmap(capa, AMOSTRA, AMOSTRA, true)
            s.getPixels(pix, 0, AMOSTRA, 0, 0, AMOSTRA, AMOSTRA)
            // createScaledBitmap can return the cover itself when it is already 24×24; recycling
            // it then would destroy the caller's bitmap.
            if (s !== capa) s.recycle()
        } catch (_: Throwable) { return false }

        peso.fill(0f); somaX.fill(0f); somaY.fill(0f); somaS.fill(0f); somaV.fill(0f)
        var total = 0f
        for (px in pix) {
            Color.colorToHSV(px, hsv)
            val sat = hsv[1]; val valr = hsv[2]
            if (sat < 0.22f || valr < 0.18f) continue     // ignora quase-cinza / escuros
            val w = sat * valr                            // vibrante e claro valem mais
            val b = (hsv[0] / 20f).toInt().coerceIn(0, BINS - 1)   // 18 bins de 20°
            peso[b] += w
            val rad = hsv[0] * (Math.PI / 180.0).toFloat()
            // Hue is averaged as a weighted vector because it wraps: 350° and 10° average to 0°,
            // not 180°.
            somaX[b] += kotlin.math.cos(rad) * w
            somaY[b] += kotlin.math.sin(rad) * w
            somaS[b] += sat * w; somaV[b] += valr * w
            total += w
        }
        // Each pixel weighs at most 1, so 2.5 out of 576 samples means almost no colorful pixels.
        if (total < 2.5f) return false   // capa quase sem cor → paleta neon

        // Picos do histograma (circular): bins que são máximos locais e distam ≥ 2 bins entre si.
        for (i in 0 until BINS) suave[i] = peso[i] + 0.5f * (peso[(i + BINS - 1) % BINS] + peso[(i + 1) % BINS])
        val minPico = total * 0.05f
        var n = 0
        while (n < TAM) {
            var melhor = -1; var melhorV = 0f
            for (i in 0 until BINS) {
                val pv = suave[i]
                if (pv <= melhorV || pv < minPico) continue
                if (pv < suave[(i + BINS - 1) % BINS] || pv < suave[(i + 1) % BINS]) continue
                var ok = true
                for (j in 0 until n) {
                    // Bin distance is circular: bins 0 and 17 are 1 apart, so they cannot both be
                    // peaks.
                    val d = kotlin.math.abs(i - escolhido[j]); if (minOf(d, BINS - d) < 2) { ok = false; break }
                }
                if (ok) { melhorV = pv; melhor = i }
            }
            if (melhor < 0) break
            escolhido[n] = melhor
            var vx = 0f; var vy = 0f; var vw = 0f; var vs = 0f; var vv = 0f
            for (d in -1..1) {
                val q = (melhor + d + BINS) % BINS
                vx += somaX[q]; vy += somaY[q]; vw += peso[q]; vs += somaS[q]; vv += somaV[q]
            }
            if (vw <= 0f) break
            val matiz = (Math.atan2(vy.toDouble(), vx.toDouble()).toFloat() / (Math.PI / 180.0).toFloat()).let { if (it < 0f) it + 360f else it }
            hsvEsc[n * 3] = matiz
            // Floors keep chosen colors vivid: an average saturation of 0.5 gives 0.625.
            hsvEsc[n * 3 + 1] = (0.25f + vs * 0.75f / vw).coerceIn(0.60f, 1f)
            hsvEsc[n * 3 + 2] = (0.35f + vv * 0.65f / vw).coerceIn(0.82f, 1f)
            n++
        }
        if (n == 0) return false

        // Completa as TAM cores a partir das escolhidas, em ciclo: gira o matiz ±30°,
        // dessatura ou escurece.
        for (i in n until TAM) {
            // Derived colors cycle over the chosen ones; with n=1, slots 1–3 get +30°, -30° and
            // the desaturated variant.
            val c = i - n; val m = c % n
            var mt = hsvEsc[m * 3]
            var st = hsvEsc[m * 3 + 1]
            var vl = hsvEsc[m * 3 + 2]
            when (c % 3) {
                0 -> { mt += 30f; st *= 0.9f; vl = 1f }
                1 -> { mt -= 30f; vl *= 0.85f }
                else -> { st *= 0.45f; vl = 1f }
            }
            // Wraps the rotated hue into [0,360): -30° becomes 330°.
            hsvEsc[i * 3] = ((mt % 360f) + 360f) % 360f
            hsvEsc[i * 3 + 1] = st
            hsvEsc[i * 3 + 2] = vl
        }
        for (i in 0 until TAM) {
            hsv[0] = hsvEsc[i * 3]; hsv[1] = hsvEsc[i * 3 + 1]; hsv[2] = hsvEsc[i * 3 + 2]
            para[i] = Color.HSVToColor(255, hsv)
        }
        return true
    }

    companion object {
        const val TAM = 4
        const val TRANSICAO = 1.5f           // s para trocar de cores entre capas
        private const val AMOSTRA = 24       // resolução da amostragem (24² px)
        private const val BINS = 18          // histograma de matiz: 18 × 20°

        val NEON = intArrayOf(
            0xFF00E5FF.toInt(), 0xFFFF2BD6.toInt(), 0xFF7C4DFF.toInt(), 0xFFFFB300.toInt(),
        )

        fun misturar(a: Int, b: Int, k: Float): Int {
            val t = k.coerceIn(0f, 1f)
            // ushr keeps the alpha channel unsigned.
            return (((a ushr 24) + ((b ushr 24) - (a ushr 24)) * t).toInt() shl 24) or
                ((((a shr 16) and 0xFF) + (((b shr 16) and 0xFF) - ((a shr 16) and 0xFF)) * t).toInt() shl 16) or
                ((((a shr 8) and 0xFF) + (((b shr 8) and 0xFF) - ((a shr 8) and 0xFF)) * t).toInt() shl 8) or
                ((a and 0xFF) + ((b and 0xFF) - (a and 0xFF)) * t).toInt()
        }

        fun clarear(cor: Int, k: Float): Int = misturar(cor, cor or 0xFFFFFF, k)

        /**
         * Scales RGB by k and keeps alpha; k=0 gives black.
         */
        fun escurecer(cor: Int, k: Float): Int {
            val t = k.coerceIn(0f, 1f)
            return (cor and 0xFF000000.toInt()) or
                (((((cor shr 16) and 0xFF) * t).toInt()) shl 16) or
                (((((cor shr 8) and 0xFF) * t).toInt()) shl 8) or
                ((cor and 0xFF) * t).toInt()
        }
    }
}
