package com.solralin.wallpaper.service

/**
 * Redesenho do vídeo durante a transição.
 *
 * Continua a cada 33ms enquanto há transição ou espera por um vídeo novo.
 */
class TransTick(private val engine: AuraWallpaperService.AuraEngine) : Runnable {

    override fun run() {
        // Once the video is inactive the tick is not reposted, so the redraw loop ends here.
        if (!engine.alive || !engine.videoAtivo()) return
        engine.desenharVideo()
        // Só reagenda durante a transição ou a espera pelo vídeo novo.
        val ativo = engine.transInicio != 0L || engine.aguardandoNovo
        // When there is no transition and no new video is awaited, the loop stops and must be
        // posted again.
        if (ativo) engine.glHandler?.postDelayed(this, 33)
    }
}
