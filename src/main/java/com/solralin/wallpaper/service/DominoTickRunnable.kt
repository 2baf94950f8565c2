package com.solralin.wallpaper.service

import android.graphics.Canvas
import android.os.SystemClock

/** Modo dominó: avança o estado a cada tick e redesenha; em repouso
 *  (PARADO/CARREGANDO) pinta uma vez e depois só recheca a cada 100ms. */
class DominoTickRunnable(private val engine: AuraWallpaperService.AuraEngine) : Runnable {
    override fun run() {
        // Clearing domAtivo stops the loop just as alive does.
        if (!engine.alive || !engine.domAtivo) return
        val holder = engine.holder
        if (holder == null) {
            engine.handler.postDelayed(this, engine.TICK_MS)
            return
        }
        val now = SystemClock.uptimeMillis()
        try {
            // State advances even on frames that are not painted. A failure here is logged, and
            // painting still goes ahead.
            engine.domAvancar(now)
        } catch (t: Throwable) {
            AuraWallpaperService.alog("dominoTick estado ERRO: $t")
        }
        val repousando = engine.domFase == DomFase.PARADO || engine.domFase == DomFase.CARREGANDO
        // Skipping starts only after one resting frame has actually been posted.
        if (repousando && engine.domParadoDesenhado) {
            // repouso já pintado: a tela não muda, não trava o Surface
            engine.handler.postDelayed(this, 100)
            return
        }
        var c: Canvas? = null
        try {
            c = holder.lockCanvas()
        } catch (_: Throwable) {
        }
        if (c != null) {
            try {
                engine.desenharDomino(c, now)
                c.restore() // pareia o save() feito dentro de desenharDomino
                // Set only after a successful draw, so a failed lock is retried on the next tick.
                if (repousando) engine.domParadoDesenhado = true  // esta foi a pintura de repouso
            } catch (t: Throwable) {
                AuraWallpaperService.alog("dominoTick draw ERRO: $t")
            } finally {
                holder.unlockCanvasAndPost(c)
            }
        }
        // After the resting frame is painted, drop to 100ms polling; otherwise keep the normal
        // tick rate.
        engine.handler.postDelayed(this, if (repousando && engine.domParadoDesenhado) 100L else engine.TICK_MS)
    }
}
