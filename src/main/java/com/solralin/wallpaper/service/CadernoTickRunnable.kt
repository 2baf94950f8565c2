package com.solralin.wallpaper.service

import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader
import android.os.SystemClock
import com.solralin.wallpaper.utils.PerfilTela

/** Modo caderno: mostra uma dupla de páginas sobre o fundo da colagem e,
 *  a cada kbDuration, vira para a próxima dupla já carregada. Quando nada
 *  muda na tela, deixa de travar o Surface e só recheca a cada 100ms. */
class CadernoTickRunnable(private val engine: AuraWallpaperService.AuraEngine) : Runnable {
    override fun run() {
        // Returning without a repost ends the loop, so nothing runs again until the runnable is
        // posted anew.
        if (!engine.alive) return
        val holder = engine.holder
        // No surface holder yet: keep polling at the normal tick rate.
        if (holder == null) {
            engine.handler.postDelayed(this, engine.TICK_MS)
            return
        }
        val now = SystemClock.uptimeMillis()
        // This is the same turn-start test as further down, plus "a turn is already running". It
        // must stay in sync, or a due turn would be skipped while resting.
        val precisaVirar = engine.cadViradaInicio != 0L || (
            engine.cadPag[2] != null && engine.cadPag[3] != null &&
            now - engine.cadUltimaVirada >= (engine.kbDuration * 1000f).toLong()
        )
        // Uses identity (===), so a new bitmap object in slot 0 or 1 forces a repaint even when
        // the frame is marked as resting.
        if (!precisaVirar && engine.cadParado &&
            engine.cadDesenhadoA === engine.cadPag[0] && engine.cadDesenhadoB === engine.cadPag[1]
        ) {
            // Parado: a dupla atual já está pintada no Surface e nada vai
            // virar tão cedo. Não vale um lockCanvas a cada TICK_MS.
            if (engine.cadPag[2] == null && engine.cadPag[0] != null && !engine.cadCarregando) {
                engine.carregarDupla(2)
            } // carrega a próxima dupla se ainda falta
            engine.handler.postDelayed(this, 100)   // recheca rápido
            return
        }
        var c: Canvas? = null
        try {
            // If the lock fails, c stays null, nothing is unlocked, and the loop just reposts.
            c = holder.lockCanvas()
        } catch (_: Throwable) {
        }
        if (c != null) {
            try {
                val W = c.width.toFloat()
                val H = c.height.toFloat()
                // Fundo cacheado; refeito quando foi reciclado ou mudou de tamanho.
                var cb = engine.collageBg
                // The cached background is reused only if it is alive and matches the canvas size
                // exactly.
                if (cb != null && (cb.isRecycled || cb.width != c.width || cb.height != c.height)) cb = null
                if (cb == null) {
                    cb = engine.buildCollageBg(c.width, c.height)
                    // The old bitmap is recycled only after its replacement exists.
                    engine.collageBg?.recycle()
                    engine.collageBg = cb
                }
                c.drawBitmap(cb, 0f, 0f, null)
                c.translate(0f, -PerfilTela.subirLayout(W, H))
                // The page spans 0.205H to 0.915H, so ph = 0.71H (H=2000 gives ph=1420).
                val ph = 0.915f * H - 0.205f * H   // altura da página
                // Keeps the CAD_PW:CAD_PH aspect ratio, so prw is one page's width on each side of
                // the spine.
                val prw = engine.CAD_PW * ph / engine.CAD_PH   // meia-largura do papel
                val cx = 0.5f * W
                // Capa por trás das páginas, com sombra.
                engine.cadTinta.color = 0xFF4A1F24.toInt()
                // The shadow is cleared right after the cover is drawn, so later fills with
                // cadTinta are flat.
                engine.cadTinta.setShadowLayer(26f, 0f, 14f, 0xAA000000.toInt())
                // The cover sticks out 3.5% of ph past each side and 3% of ph above and below the
                // pages.
                engine.cadRect.set(
                    cx - prw - 0.035f * ph, 0.205f * H - 0.03f * ph,
                    cx + prw + 0.035f * ph, 0.915f * H + 0.03f * ph
                )
                c.drawRoundRect(engine.cadRect, 14f, 14f, engine.cadTinta)
                engine.cadTinta.clearShadowLayer()
                val dur = (engine.kbDuration * 1000f).toLong()
                // dupla seguinte pronta e tempo esgotado: começa a virada
                if (engine.cadViradaInicio == 0L && engine.cadPag[2] != null && engine.cadPag[3] != null &&
                    now - engine.cadUltimaVirada >= dur
                ) {
                    engine.cadViradaInicio = now
                }
                if (engine.cadPag[2] == null && engine.cadPag[0] != null && !engine.cadCarregando) {
                    engine.carregarDupla(2)
                } // carrega a próxima dupla se ainda falta
                val prog = if (engine.cadViradaInicio == 0L) -1f else
                    ((now - engine.cadViradaInicio) / engine.CAD_VIRADA_MS).coerceIn(0f, 1f)
                val fase = prog.compareTo(0f)   // -1 parado (<0), 0 início da virada (=0), +1 virando (>0)
                // Suavização (smoothstep): lenta nas pontas, rápida no meio.
                val cv = if (fase < 0) 0f else prog * prog * (3f - 2f * prog)
                var L = engine.cadPag[0]; if (L != null && L.isRecycled) L = null; if (L != null) {
                    engine.cadRect.set(cx - prw, 0.205f * H, cx, 0.915f * H)
                    c.drawBitmap(L, null, engine.cadRect, engine.cadPaint)
                }
                // During a turn, the right slot already shows the next pair's right page
                // underneath the turning sheet.
                var R = if (fase >= 0) engine.cadPag[3] else engine.cadPag[1]; if (R != null && R.isRecycled) R = null; if (R != null) {
                    engine.cadRect.set(cx, 0.205f * H, cx + prw, 0.915f * H)
                    c.drawBitmap(R, null, engine.cadRect, engine.cadPaint)
                }
                if (fase >= 0) {
                    // dobradura: a página que gira vai da direita para a esquerda.
                    val cA = kotlin.math.cos(cv * Math.PI).toFloat()    // 1..-1
                    val sA = kotlin.math.sin(cv * Math.PI).toFloat()    // 0..1..0
                    val arc = 0.075f * ph * sA          // arco de levantar (pico no meio)
                    val sht = prw * cA                  // deslocamento da borda: + direita .. - esquerda
                    val cur = cx + sht                  // a borda que viaja entre as beiradas
                    // fim da sombra projetada pela dobra
                    val sombraX = if (cA > 0f) cx + prw * (1f - cA) * 0.6f + 8f
                    else cx - prw * (cA + 1f) * 0.6f - 8f
                    // sombra que escorre da lombada: escuro → transparente
                    engine.cadSombra.shader = LinearGradient(cx, 0f, sombraX, 0f,
                        (90f * sA).toInt() shl 24, 0, Shader.TileMode.CLAMP)
                    // min/max keep the rect well-formed whichever side the shadow falls on.
                    engine.cadRect.set(minOf(cx, sombraX), 0.205f * H, maxOf(cx, sombraX), 0.915f * H)
                    c.drawRect(engine.cadRect, engine.cadSombra)
                    engine.cadTinta.color = 0xFF000000.toInt()      // véu da página virando
                    // Near the spine the sheet is edge-on; under 2px it is skipped.
                    if (kotlin.math.abs(cur - cx) > 2f) { // página estreita demais não é desenhada
                        // First half shows the front of the old right page (cadPag[1]) on the
                        // right. Second half shows the back of the sheet, the new left page
                        // (cadPag[2]), on the left.
                        val esq = cA >= 0f
                        var G = if (esq) engine.cadPag[1] else engine.cadPag[2]
                        if (G != null && !G.isRecycled) {
                            // Corners go clockwise. The spine edge stays flat, and the free edge
                            // is stretched by arc at top and bottom.
                            if (esq) { engine.cadDst[0] = cx; engine.cadDst[1] = 0.205f * H
                                engine.cadDst[2] = cur; engine.cadDst[3] = 0.205f * H - arc
                                engine.cadDst[4] = cur; engine.cadDst[5] = 0.915f * H + arc
                                engine.cadDst[6] = cx;  engine.cadDst[7] = 0.915f * H }
                            else { engine.cadDst[0] = cur; engine.cadDst[1] = 0.205f * H - arc
                                engine.cadDst[2] = cx;  engine.cadDst[3] = 0.205f * H
                                engine.cadDst[4] = cx;  engine.cadDst[5] = 0.915f * H
                                engine.cadDst[6] = cur; engine.cadDst[7] = 0.915f * H + arc }
                            engine.desenhaTrapezio(c, G)
                            // escurece a página que gira, mais forte no meio da virada
                            engine.cadPath.reset()
                            // Traces the same quad as cadDst so the veil covers exactly the drawn
                            // page.
                            engine.cadPath.moveTo(engine.cadDst[0], engine.cadDst[1])
                            engine.cadPath.lineTo(engine.cadDst[2], engine.cadDst[3])
                            engine.cadPath.lineTo(engine.cadDst[4], engine.cadDst[5])
                            engine.cadPath.lineTo(engine.cadDst[6], engine.cadDst[7])
                            engine.cadPath.close()
                            engine.cadTinta.alpha = (95f * sA).toInt()
                            c.drawPath(engine.cadPath, engine.cadTinta)
                        }
                    }
                    if (prog >= 1f) {
                        // The old pair is recycled before its slots are overwritten. Then the next
                        // pair is promoted, the timer is reset and loading restarts.
                        engine.cadPag[0]?.recycle(); engine.cadPag[1]?.recycle()
                        engine.cadPag[0] = engine.cadPag[2]; engine.cadPag[1] = engine.cadPag[3]
                        engine.cadPag[2] = null; engine.cadPag[3] = null
                        engine.cadViradaInicio = 0L
                        engine.cadUltimaVirada = now
                        engine.carregarDupla(2)         // carrega a próxima dupla
                    }
                }
                // Restores full opacity after the veil.
                engine.cadTinta.alpha = 255
                // Argolas do caderno sobre a lombada.
                engine.cadTinta.style = Paint.Style.STROKE
                val rg = (engine.CAD_FURO - 0.45f * engine.CAD_FURO_R) * ph
                val ry = 0.034f * ph
                for (i in 0 until engine.CAD_ANEIS) {
                    // Rings are spread evenly from 6% to 94% of the page height; five rings give
                    // 0.06, 0.28, 0.50, 0.72, 0.94. With a single ring this is 0/0 (NaN).
                    val fy = 0.06f + 0.88f * i / (engine.CAD_ANEIS - 1)
                    engine.cadRect.set(cx - rg, 0.205f * H + ph * fy - ry,
                        cx + rg, 0.205f * H + ph * fy + ry)
                    engine.cadTinta.color = 0x55000000      // sombra do furo
                    engine.cadTinta.strokeWidth = 0.010f * ph
                    // The shadow arc is drawn slightly down-right, then the rect is moved back for
                    // the ring itself.
                    engine.cadRect.offset(0.003f * ph, 0.006f * ph)
                    c.drawArc(engine.cadRect, 185f, 170f, false, engine.cadTinta)
                    engine.cadRect.offset(-0.003f * ph, -0.006f * ph)
                    engine.cadTinta.color = 0xFF2A2A30.toInt() // aro de metal escuro
                    engine.cadTinta.strokeWidth = 0.009f * ph
                    // Angles run clockwise from 3 o'clock, so 180°→360° is the upper half of the
                    // ellipse.
                    c.drawArc(engine.cadRect, 180f, 180f, false, engine.cadTinta)
                    engine.cadTinta.color = 0xFFC9C9D2.toInt()  // brilho no topo do aro
                    engine.cadTinta.strokeWidth = 0.004f * ph
                    c.drawArc(engine.cadRect, 220f, 80f, false, engine.cadTinta)
                }
                engine.cadTinta.style = Paint.Style.FILL
                // Registra o que ficou pintado para poder pular frames parados.
                engine.cadParado = fase < 0
                engine.cadDesenhadoA = engine.cadPag[0]; engine.cadDesenhadoB = engine.cadPag[1]
            } catch (t: Throwable) {
                AuraWallpaperService.alog("cadernoTick draw ERRO: $t")
            } finally {
                // Runs even if drawing threw, so the Surface is never left locked.
                holder.unlockCanvasAndPost(c)
            }
        }
        engine.handler.postDelayed(this, engine.TICK_MS)
    }
}
