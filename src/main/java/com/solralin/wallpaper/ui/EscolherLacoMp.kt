package com.solralin.wallpaper.ui

import android.widget.TextView
import androidx.media3.exoplayer.ExoPlayer
import com.solralin.wallpaper.utils.VideoInfo
import kotlin.jvm.internal.Ref

internal class EscolherLacoMp(
    private val mp: Ref.ObjectRef<ExoPlayer?>,
    private val selo: TextView,
    private val fim: Ref.LongRef,
    private val ini: Ref.LongRef,
    private val video: PrepararVideo
) : Runnable {
    /**
     * Runs every 100 ms for as long as it keeps reposting itself.
     */
    override fun run() {
        // The loop ends for good once the player is cleared.
        val p = mp.element ?: return
        // A player that throws here also ends the loop, without a repost.
        val pos = try { p.currentPosition } catch (e: Throwable) { return }
        selo.text = "▶  ${VideoInfo.tempo(pos)}"
        // Wraps back to ini once the position passes fim. Positions up to 800 ms before ini are
        // tolerated rather than re-sought.
        if (pos >= fim.element || pos < ini.element - 800) {
            try { p.seekTo(ini.element) } catch (e: Throwable) {}
        }
        video.ui.postDelayed(this, 100)
    }
}
