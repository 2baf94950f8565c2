package com.solralin.wallpaper.service

import com.solralin.wallpaper.service.AuraWallpaperService.Companion.alog
import com.solralin.wallpaper.utils.Prefs

/**
 * Sentinela da GERAÇÃO de configs.
 *
 * De segundo em segundo, confere a [Prefs.getGeneration] global e a aplica se o
 * broadcast não tiver chegado. Só trabalha com o papel visível.
 */
class Sentinela(
    private val engine: AuraWallpaperService.AuraEngine,
    private val service: AuraWallpaperService
) : Runnable {

    override fun run() {
        if (!engine.alive) return
        // While the wallpaper is hidden, nothing is compared; a generation change is picked up on
        // the first second it is visible.
        if (engine.visivel) {
            val g = Prefs.getGeneration(service)
            if (g != engine.geracaoVista) {
                alog("sentinela: geracao ${engine.geracaoVista} -> $g (broadcast atrasado) — aplicando")
                engine.switchMode()
            }
        }
        // This runs on idleHandler, not handler; only alive = false ends the loop.
        engine.idleHandler.postDelayed(this, 1000)
    }
}
