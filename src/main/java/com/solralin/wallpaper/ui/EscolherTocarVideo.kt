package com.solralin.wallpaper.ui

import android.view.TextureView
import android.view.View
import android.widget.ImageView
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import kotlin.jvm.internal.Ref

internal class EscolherTocarVideo(
    private val tocando: Ref.BooleanRef,
    private val mp: Ref.ObjectRef<ExoPlayer?>,
    private val player: ExoPlayer,
    private val previa: ImageView,
    private val tela: TextureView,
    private val tQuadro: Ref.LongRef,
    private val ini: Ref.LongRef,
    private val video: PrepararVideo,
    private val lacoQuadros: EscolherLacoQuadros
) : Player.Listener {
    /**
     * Ignores a stale player: the preview is hidden only if this player is still the current one
     * and playback is wanted.
     */
    override fun onRenderedFirstFrame() {
        if (tocando.element && mp.element === player) previa.visibility = View.INVISIBLE
    }

    override fun onPlayerError(error: PlaybackException) {
        try { player.release() } catch (e: Throwable) {}
        // A newer player may already be stored in the ref, so it is cleared only if it still
        // points to this player.
        if (mp.element === player) mp.element = null
        tela.visibility = View.GONE
        previa.visibility = View.VISIBLE
        // Falls back to the frame-preview loop if playback is still wanted.
        if (tocando.element) PrepararVideo.escolherTocarQuadros(tQuadro, ini, video, lacoQuadros)
    }
}
