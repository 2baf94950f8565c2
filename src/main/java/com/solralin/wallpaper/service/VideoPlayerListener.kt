package com.solralin.wallpaper.service

import android.content.Intent
import android.os.SystemClock
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import com.solralin.wallpaper.service.AuraWallpaperService.Companion.alog

/**
 * Eventos do ExoPlayer: estado, tamanho do vídeo e erro.
 *
 * Erros de I/O (range 2000–2999) disparam o broadcast
 * "com.solralin.wallpaper.URI_INVALID" para o próprio pacote.
 */
class VideoPlayerListener(
    private val tCriado: Long,
    private val engine: AuraWallpaperService.AuraEngine,
    private val service: AuraWallpaperService
) : Player.Listener {

    override fun onPlaybackStateChanged(state: Int) {
        val nome = when (state) {
            Player.STATE_IDLE      -> "IDLE"
            Player.STATE_BUFFERING -> "BUFFERING"
            Player.STATE_READY     -> "READY"
            Player.STATE_ENDED     -> "ENDED"
            else                   -> "?$state"
        }
        alog("ExoPlayer estado=$nome (+${SystemClock.elapsedRealtime() - tCriado}ms)")
        // PRONTO de novo: zera as falhas e o "sem vídeo" do AVANÇADO.
        if (state == Player.STATE_READY) { engine.misturaFalhas = 0; engine.misturaSemVideo = false }
        // Fim do vídeo: avança o rodízio da MISTURA.
        if (state == Player.STATE_ENDED && engine.misturaAtiva) {
            // Posted so that misturaAvancar runs on engine.handler's thread.
            engine.handler.post { engine.misturaAvancar("fim do video") }
        }
    }

    override fun onVideoSizeChanged(vs: VideoSize) {
        // Vídeo rotacionado: troca largura e altura no cálculo do aspecto.
        if (vs.width > 0 && vs.height > 0) {
            // For example, 1920x1080 with 90° rotation and square pixels gives an aspect of
            // 0.5625, so the video counts as portrait.
            val rotacionado = vs.unappliedRotationDegrees % 180 != 0
            // pixelWidthHeightRatio corrects the width for non-square pixels before the aspect is
            // taken.
            val w2 = vs.width * vs.pixelWidthHeightRatio
            engine.videoAspecto = if (rotacionado) (vs.height / w2) else (w2 / vs.height)
            engine.videoRetrato = engine.videoAspecto < 1f
            alog("video ${vs.width}x${vs.height} rot=${vs.unappliedRotationDegrees} em pe=${engine.videoRetrato}")
        }
    }

    override fun onRenderedFirstFrame() {
        // The first rendered frame resets the consecutive failure counter.
        engine.falhasSeguidas = 0; alog("ExoPlayer PRIMEIRO QUADRO (+${SystemClock.elapsedRealtime() - tCriado}ms)")
    }

    override fun onPlayerError(error: PlaybackException) {
        alog("ExoPlayer ERROR ${error.errorCode}: ${error.message}")
        // Erros de I/O (2000–2999): avisa o próprio pacote que a URI é inválida.
        if (error.errorCode in 2000..2999) {
            // setPackage limits delivery to receivers in this same package.
            service.sendBroadcast(Intent("com.solralin.wallpaper.URI_INVALID").setPackage(service.packageName))
        }
        // videoFalhou runs for every error, including I/O errors that have already sent the
        // broadcast.
        engine.handler.post { engine.videoFalhou("erro ${error.errorCode}") }
    }
}
