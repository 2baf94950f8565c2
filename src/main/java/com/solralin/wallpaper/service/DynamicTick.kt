package com.solralin.wallpaper.service

import android.graphics.Canvas
import android.graphics.Color
import android.os.SystemClock
import com.solralin.wallpaper.service.AuraWallpaperService.Companion.alog
import com.solralin.wallpaper.utils.PerfilTela

/** DYNAMIC: atualiza a telemetria e desenha o painel no lockCanvas. */
class DynamicTick(private val engine: AuraWallpaperService.AuraEngine) : Runnable {
    override fun run() {
        if (!engine.alive) return
        // Without a surface, nothing is polled or drawn, but the tick is reposted after TICK_MS so
        // the loop keeps running.
        val h = engine.holder ?: run { engine.handler.postDelayed(this, engine.TICK_MS); return }
        engine.pollTelemetria()
        engine.dados.velocidade = engine.dynSpeed
        engine.dados.marcha     = engine.dynGear
        engine.dados.soc        = engine.dynSoc
        engine.dados.autonomiaKm= engine.dynRange
        if (engine.dynTestMode) engine.testeModo?.let { engine.dados.modo = it }
        // Intervalo do proximo quadro, definido pelo painel conforme os dados.
        val iv = engine.dinamico.intervaloMs(engine.dados)
        val agora = SystemClock.uptimeMillis()
        // The first frame has no earlier timestamp, so it uses the requested interval. Later gaps
        // are clamped to 5–100 ms, so a 400 ms stall advances animations by only 0.1 s.
        val dt = if (engine.dynUltimoQuadro == 0L) iv / 1000f
                 else ((agora - engine.dynUltimoQuadro) / 1000f).coerceIn(0.005f, 0.1f)
        engine.dynUltimoQuadro = agora
        var c: Canvas? = null
        // If lockCanvas throws or returns null, this frame is skipped, but the next tick is still
        // posted below.
        try { c = h.lockCanvas() } catch (_: Throwable) {}
        c?.let {
            try {
                engine.dynW = it.width; engine.dynH = it.height
                // Each frame with dynLimpar above zero is cleared to black and uses up one count.
                if (engine.dynLimpar > 0) { engine.dynLimpar--; it.drawColor(Color.BLACK) }
                val a0 = SystemClock.elapsedRealtimeNanos()
                // Layout conforme o perfil de tela: vertical, mini ou largo.
                val w = engine.dynW.toFloat(); val hh = engine.dynH.toFloat()
                when {
                    hh > w -> {      // cockpit vertical
                        // Renderiza 16:9 sobre o canvas vertical, centrado verticalmente.
                        val raw = w * 9f / 16f
                        it.drawColor(Color.BLACK)
                        it.save(); it.translate(0f, (hh - raw) / 2f)
                        it.clipRect(0f, 0f, w, raw)
                        engine.dinamico.draw(it, w, raw, dt, engine.dados)
                        it.restore()
                    }
                    PerfilTela.ehMini(w, hh) -> {   // mini: cena ampliada e deslocada para cima
                        // O excesso da cena fica fora do canvas e e' cortado.
                        val full = hh * 1.0319444f        // altura da cena
                        // For example, with hh = 720 the scene is about 743 px tall, and about 137
                        // px is moved above the top edge.
                        val cut = hh * 0.19027779f        // parte cortada (topo)
                        it.drawColor(0xFF05060A.toInt())
                        it.save(); it.translate(0f, -cut)
                        engine.dinamico.draw(it, w, full, dt, engine.dados)
                        it.restore()
                    }
                    else -> engine.dinamico.draw(it, w, hh, dt, engine.dados)
                }
                engine.medirQuadro((SystemClock.elapsedRealtimeNanos() - a0) / 1_000_000f, dt)
            } catch (e: Throwable) { alog("dynamicTick draw ERRO: $e") } finally { h.unlockCanvasAndPost(it) }
        }
        // compensa o tempo de desenho para manter o intervalo pedido
        val gasto = SystemClock.uptimeMillis() - agora
        // The 4 ms floor stops a frame slower than iv from reposting with a zero or negative
        // delay.
        engine.handler.postDelayed(this, (iv - gasto).coerceAtLeast(4L))
    }
}
