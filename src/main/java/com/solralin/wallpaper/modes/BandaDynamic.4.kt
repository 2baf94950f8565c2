package com.solralin.wallpaper.modes

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import com.solralin.wallpaper.modes.Estilo.comAlfa
import com.solralin.wallpaper.modes.PaletaCapa.Companion.clarear
import com.solralin.wallpaper.service.AuraWallpaperService
import com.solralin.wallpaper.utils.Musica
import java.util.Locale
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

class BandaDynamic : EfeitoMusicaBase() {

    private val p = Paint(Paint.ANTI_ALIAS_FLAG)
    private val traco = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }

    private var versaoCapa = -1
    private var queimando = false

    private var debuggable: Boolean? = null
    private var desdeLog = 0f
    private val rBase = RectF()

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
    private var camadaFundo: Bitmap? = null
    private var camadaCorpo: Bitmap? = null
    private var camadaX = 0
    private var camadaY = 0
    private var camadaChave = ""
    private var camadaVersao = -1
    private var camadaEm = 0f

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

    private var fogoBmp: Bitmap? = null
    private var fogoCv: Canvas? = null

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

    private val fogoPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    private val fogoR = RectF()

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
            val cyModa = (f.yb[0] + f.yn[0]) * 0.5f
            fogo.brilho(c, 5, gtx(0.34f), gty(cyModa) - rBase.height() * 0.30f,
                gtx(0.92f), gty(cyModa) + rBase.height() * 0.10f,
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
}
