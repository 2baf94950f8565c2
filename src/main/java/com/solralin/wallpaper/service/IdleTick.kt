package com.solralin.wallpaper.service

import android.os.SystemClock
import com.solralin.wallpaper.service.AuraWallpaperService.Companion.alog

/** Ciclo de "ocultar icones ociosos" (1 s, roda em idleHandler): com o papel visivel, apos o tempo
  * configurado sem toque, vai para a pagina vazia da launcher. */
class IdleTick(private val engine: AuraWallpaperService.AuraEngine) : Runnable {
    override fun run() {
        if (!engine.alive) return
        if (engine.hideIconsOn && engine.visivel) {
            val ocio = SystemClock.uptimeMillis() - engine.lastInteractionMs
            // so vai para a pagina vazia se o ultimo Home tambem foi ha pelo menos o tempo configurado
            val aindaNaVazia = SystemClock.uptimeMillis() - engine.ultimoHomeMs < engine.hideIconsDelayMs
            // Both checks use the same delay. With 30 s, the wallpaper needs 30 s without a touch
            // and 30 s since the last Home; otherwise it waits for a later tick.
            if (ocio >= engine.hideIconsDelayMs && !aindaNaVazia) {
                alog("ocultarIcones: ${ocio / 1000}s sem toque — indo para a pagina vazia")
                engine.irParaPaginaVazia()
            }
        }
        // The tick reposts every second even when the feature is off or the wallpaper is hidden;
        // only alive = false ends the loop.
        engine.idleHandler.postDelayed(this, 1000)
    }
}
