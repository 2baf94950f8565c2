package com.solralin.wallpaper.service

import android.os.SystemClock

/**
 * Redesenho preventivo do efeito AVANÇADO.
 *
 * Redesenha o vídeo quando o último desenho tem mais de 45ms.
 */
class MisturaTick(private val engine: AuraWallpaperService.AuraEngine) : Runnable {

    override fun run() {
        // Redesenho preventivo só se o frame não avançou há mais de 45ms.
        if (!engine.alive || !engine.misturaAtiva) return
        // Checks run every 40 ms against a 45 ms gap, so a redraw needs at least one check with no
        // new frame.
        if (SystemClock.uptimeMillis() - engine.misturaUltimoDesenho > 45L) engine.desenharVideo()
        engine.glHandler?.postDelayed(this, 40)
    }
}
