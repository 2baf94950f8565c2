package com.solralin.wallpaper.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.view.MotionEvent
import android.view.View
import kotlin.math.abs
import kotlin.math.max

/**
 * Linha do tempo do gif — a faixa de miniaturas com o trim: dois blocos ciano
 * nas pontas da janela, borda ciano em volta dela e o resto escurecido.
 * Pega o bloco mais perto do dedo e arrasta só ele; tocando entre os blocos,
 * arrasta a janela inteira.
 */
class LinhaDoTempo(ctx: Context) : View(ctx) {

    private val dens = ctx.resources.displayMetrics.density
    private fun dp(v: Float) = v * dens

    private val miniaturas = arrayOfNulls<Bitmap>(QTD)

    var total = 0L
    var inicio = 0L; private set
    var fim = 0L; private set
    var minMs = 3000L
    var maxMs = 6000L

    var aoMudar: ((novoInicio: Long, novoFim: Long, ponta: Int) -> Unit)? = null
    var aoSoltar: ((ponta: Int) -> Unit)? = null

    private val pBmp = Paint(Paint.FILTER_BITMAP_FLAG)
    private val pFundo = Paint().apply { color = 0xFF0D0B16.toInt() }
    private val pEscuro = Paint().apply { color = 0xB8000000.toInt() }
    private val pBorda = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; color = CIANO }
    private val pAlca = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = CIANO }
    private val pGrip = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFF0B0B16.toInt() }

    private val rTira = RectF(); private val r = RectF(); private val src = Rect()
    private val path = Path()

    private val larguraAlca get() = dp(26f)

    /** Define a duração total e a janela inicial, limitando-a a [minMs]..[maxMs]. */
    fun definir(totalMs: Long, ini: Long, fimMs: Long) {
        total = max(0L, totalMs)
        maxMs = minOf(maxMs, max(total, 1L))
        minMs = minOf(minMs, max(total, 1L))
        // Both limits only ever shrink, down to the total, so a short gif still gets a valid
        // window. With total 2000 and limits 3000/6000, both become 2000 and the window is
        // 0..2000. A later, longer total does not raise them back.
        inicio = ini.coerceIn(0L, max(0L, total - minMs))
        fim = fimMs.coerceIn(inicio + minMs, minOf(max(total, 1L), inicio + maxMs))
        invalidate()
    }

    /** Guarda a miniatura de índice [k] e redesenha. */
    fun miniatura(k: Int, b: Bitmap) {
        if (k !in 0 until QTD) return
        miniaturas[k] = b
        invalidate()
    }

    /**
     * Ajuste numérico: desloca o bloco [ponta] em [deltaMs] e avisa (aoMudar + aoSoltar)
     * da mesma forma que o arraste por toque.
     */
    fun ajustar(ponta: Int, deltaMs: Long) {
        if (total <= 0L) return
        if (ponta == 0) inicio = (inicio + deltaMs).coerceIn(max(0L, fim - maxMs), fim - minMs)
        else fim = (fim + deltaMs).coerceIn(inicio + minMs, minOf(total, inicio + maxMs))
        invalidate()
        aoMudar?.invoke(inicio, fim, ponta)
        // Both callbacks fire because a numeric step is a complete drag and release.
        aoSoltar?.invoke(ponta)
    }

    /**
     * When total is 0 the division gives NaN or infinity, which is replaced by 0.
     */
    private fun xDe(ms: Long) = rTira.left + rTira.width() * (ms.toFloat() / total.toFloat()).let { if (total <= 0) 0f else it }
    private fun msDe(x: Float): Long =
        if (total <= 0 || rTira.width() <= 0f) 0L
        else ((x - rTira.left) / rTira.width()).coerceIn(0f, 1f).let { (it * total).toLong() }

    override fun onMeasure(wSpec: Int, hSpec: Int) {
        setMeasuredDimension(MeasureSpec.getSize(wSpec), dp(96f).toInt())
    }

    override fun onDraw(c: Canvas) {
        val w = width.toFloat(); val h = height.toFloat()
        val alca = larguraAlca
        // The strip is inset by one handle width on each side, so handles at 0 and total still fit
        // inside the view.
        rTira.set(alca, dp(10f), w - alca, h - dp(10f))

        // miniaturas (cover)
        c.drawRoundRect(rTira, dp(6f), dp(6f), pFundo)
        val cellW = rTira.width() / QTD
        for (i in 0 until QTD) {
            val b = miniaturas[i] ?: continue
            if (b.isRecycled) continue
            r.set(rTira.left + i * cellW, rTira.top, rTira.left + (i + 1) * cellW, rTira.bottom)
            val alvo = r.width() / r.height()
            val bw = b.width.toFloat(); val bh = b.height.toFloat()
            // This is a centre crop to the cell's aspect. For a 160x90 bitmap in a cell with ratio
            // 0.5, m = (160-45)/2 = 57, giving src 57..103.
            if (bw / bh > alvo) { val m = ((bw - bh * alvo) / 2f).toInt(); src.set(m, 0, b.width - m, b.height) }
            else { val m = ((bh - bw / alvo) / 2f).toInt(); src.set(0, m, b.width, b.height - m) }
            c.drawBitmap(b, src, r, pBmp)
        }
        if (total <= 0) return

        val xIni = xDe(inicio); val xFim = xDe(fim)

        // escurece o que está FORA da janela (o jeito de mostrar o não-selecionado)
        c.drawRect(rTira.left, rTira.top, xIni, rTira.bottom, pEscuro)
        c.drawRect(xFim, rTira.top, rTira.right, rTira.bottom, pEscuro)

        // borda grossa ciano em volta da janela
        pBorda.strokeWidth = dp(3f)
        c.drawRect(xIni, rTira.top + dp(1.5f), xFim, rTira.bottom - dp(1.5f), pBorda)

        // os dois blocos do trim
        alca(c, xIni - alca, xIni, rTira.top - dp(6f), rTira.bottom + dp(6f), esquerda = true)
        alca(c, xFim, xFim + alca, rTira.top - dp(6f), rTira.bottom + dp(6f), esquerda = false)
    }

    private fun alca(c: Canvas, l: Float, rr: Float, t: Float, b: Float, esquerda: Boolean) {
        val raio = dp(8f)
        path.reset()
        r.set(l, t, rr, b)
        val raios = if (esquerda)
            floatArrayOf(raio, raio, 0f, 0f, 0f, 0f, raio, raio)
        else floatArrayOf(0f, 0f, raio, raio, raio, raio, 0f, 0f)
        path.addRoundRect(r, raios, Path.Direction.CW)
        c.drawPath(path, pAlca)
        // grip de dois risquinhos escuros
        val cx = (l + rr) / 2f; val cy = (t + b) / 2f
        val g = dp(12f)
        c.drawRoundRect(cx - dp(4.5f), cy - g, cx - dp(2f), cy + g, dp(1.5f), dp(1.5f), pGrip)
        c.drawRoundRect(cx + dp(2f), cy - g, cx + dp(4.5f), cy + g, dp(1.5f), dp(1.5f), pGrip)
    }

    private var arrastando = -1 // 0 = inicio, 1 = fim, 2 = janela inteira

    // arrastar a JANELA inteira (o trecho entre as alças): deslocamento constante
    private var ancoraMs = 0L; private var iniAncora = 0L; private var fimAncora = 0L

    override fun onTouchEvent(e: MotionEvent): Boolean {
        if (total <= 0) return false
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                val x = e.x
                // Each handle's centre sits half a handle width outside its window edge, so
                // distances are measured from those centres. A tie goes to the start handle.
                val dIni = abs(x - (xDe(inicio) - larguraAlca / 2f))
                val dFim = abs(x - (xDe(fim) + larguraAlca / 2f))
                // perto de uma alça (34dp, folga de dedo) → essa ponta ganha SEMPRE
                arrastando = when {
                    dIni <= dp(34f) && dIni <= dFim -> 0
                    dFim <= dp(34f) -> 1
                    // agarrou a faixa entre as alças (não deu em nenhuma alça):
                    // arrasta a janela inteira, preservando a duração
                    x > xDe(inicio) && x < xDe(fim) -> 2
                    x < xDe(inicio) -> 0
                    else -> 1
                }
                ancoraMs = msDe(x); iniAncora = inicio; fimAncora = fim
                // Keeps a scrolling parent from taking over the gesture while dragging.
                parent?.requestDisallowInterceptTouchEvent(true)
                // On DOWN a handle jumps straight to the finger. In mode 2, ms equals the anchor,
                // so nothing moves yet.
                mover(x)
                return true
            }
            MotionEvent.ACTION_MOVE -> { mover(e.x); return true }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                val ponta = arrastando
                // Reset so that stray MOVE events after release change nothing.
                arrastando = -1
                parent?.requestDisallowInterceptTouchEvent(false)
                // aoSoltar fires only if a drag was actually started.
                if (ponta >= 0) aoSoltar?.invoke(ponta)
                return true
            }
        }
        return super.onTouchEvent(e)
    }

    private fun mover(x: Float) {
        val ms = msDe(x)
        when (arrastando) {
            // The start stays at least minMs and at most maxMs before the end. With fim 8000,
            // minMs 3000 and maxMs 6000, the start is held within 2000..5000.
            0 -> inicio = ms.coerceIn(max(0L, fim - maxMs), fim - minMs)
            1 -> fim = ms.coerceIn(inicio + minMs, minOf(total, inicio + maxMs))
            2 -> {
                val dur = fimAncora - iniAncora
                // The window cannot slide past either end. The start is kept within 0..total-dur.
                inicio = (iniAncora + (ms - ancoraMs)).coerceIn(0L, total - dur)
                fim = inicio + dur
            }
            else -> return
        }
        invalidate()
        aoMudar?.invoke(inicio, fim, arrastando)
    }

    companion object {
        private const val CIANO = 0xFF22D3EE.toInt()
        const val QTD = 10
    }
}
