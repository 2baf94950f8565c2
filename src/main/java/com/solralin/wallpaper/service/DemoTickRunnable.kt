/*
 * Draws one of three canvas demo scenes per tick, advancing the shared clock demoT before locking
 * the Surface and reposting itself every TICK_MS while the engine is alive.
 */
package com.solralin.wallpaper.service

import android.graphics.Canvas

/** Cenas de demonstração desenhadas em Canvas: moto enduro, arcade e
 *  Top Gear, escolhidas por demoScene. */
class DemoTickRunnable(private val engine: AuraWallpaperService.AuraEngine) : Runnable {
    override fun run() {
        // Returning without reposting ends the loop.
        if (!engine.alive) return
        val holder = engine.holder
        if (holder == null) {
            engine.handler.postDelayed(this, engine.TICK_MS)
            return
        }
        // Advances even when lockCanvas fails below, so scene time keeps moving.
        engine.demoT += 0.033f
        val c: Canvas? = try {
            holder.lockCanvas()
        } catch (_: Exception) {
            null
        }
        if (c != null) {
            try {
                // Any demoScene maps to a scene, e.g. 4 gives 1, arcade; a negative value matches
                // no branch.
                when (engine.demoScene % 3) {
                    0 -> engine.drawEnduro(c)
                    1 -> engine.drawArcade(c)
                    2 -> engine.drawTopGear(c)
                }
            } finally {
                holder.unlockCanvasAndPost(c)
            }
        }
        engine.handler.postDelayed(this, engine.TICK_MS)   // ~30fps
    }
}
