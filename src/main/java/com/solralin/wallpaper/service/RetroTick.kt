/*
 * Animates the retro styles on the engine's surface holder about every 16 ms. Each tick advances
 * the shared time t, refreshes the FFT data and draws the style selected by retroStyle.
 */
package com.solralin.wallpaper.service

import android.graphics.Canvas
import com.solralin.wallpaper.model.RetroStyle

/** Retro styles: classico P1y, classico azul P80, VU-METER. */
class RetroTick(private val engine: AuraWallpaperService.AuraEngine) : Runnable {
    override fun run() {
        if (!engine.alive) return
        val h = engine.holder ?: run { engine.handler.postDelayed(this, engine.TICK_MS); return }
        // t grows by 0.016 per tick, whatever time actually passed.
        engine.t += 0.016f
        engine.updateFft()
        var c: Canvas? = null
        // If lockCanvas fails, drawing is skipped, but the tick still reschedules.
        try { c = h.lockCanvas() } catch (_: Exception) {}
        c?.let { canvas ->
            try {
                when (engine.retroStyle) {
                    RetroStyle.VU_METER    -> engine.drawVuMeter(canvas)
                    RetroStyle.P80_BLUE    -> engine.drawP80Blue(canvas)
                    RetroStyle.P1Y_CLASSIC -> engine.drawP1yClassic(canvas)
                    else -> {}
                }
            } finally { h.unlockCanvasAndPost(canvas) }
        }
        engine.handler.postDelayed(this, 16)
    }
}
