/*
 * Shows a full-screen window overlay that cycles through media scanned from a folder, or a demo
 * scene when no folder is given or the scan finds nothing. In media mode a muted player view and
 * an image view are stacked in one container, and showItem makes one of them visible at a time.
 * The shared advance Runnable drives the cycle: each showItem cancels the pending one and
 * schedules another, after 8 s for an image or as a 60 s cap for a video. The videoEnd listener
 * can post it sooner when playback ends, and destroy clears the handler before releasing the
 * player.
 */
package com.solralin.wallpaper.modes

import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import android.view.WindowManager
import android.widget.ImageView
import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import com.solralin.wallpaper.model.MediaItem
import com.solralin.wallpaper.utils.MediaScanner

class CarouselMode(
    ctx: Context, wm: WindowManager,
    private val folder: String?      // uri de pasta, ou null = demo do app
) : BaseMode(ctx, wm) {

    private val IMAGE_DELAY_MS = 8_000L
    private val VIDEO_MAX_MS   = 60_000L   // teto pra um vídeo ocupar a tela
    private val DEMO_DELAY_MS  = 10_000L

    private val items = ArrayList<MediaItem>()
    /**
     * Stays within the bounds of items because next wraps it with a modulo on the list size.
     */
    private var index = 0

    private var container: FrameLayout? = null
    private var player: ExoPlayer? = null
    private var playerView: PlayerView? = null
    private var imageView: ImageView? = null
    private var demoView: DemoSceneView? = null

    private val handler = Handler(Looper.getMainLooper())
    /**
     * One shared instance, so removeCallbacks(advance) cancels whichever timer is pending, whether
     * it was set for an image, a video cap or a video end.
     */
    private val advance = Runnable { next() }

    private val videoEnd = object : Player.Listener {
        override fun onPlaybackStateChanged(s: Int) {
            if (s == Player.STATE_ENDED) {
                // Removing before posting keeps a single pending advance, so the 60 s cap set in
                // showItem cannot fire a second skip.
                handler.removeCallbacks(advance); handler.post(advance)
            }
        }
    }

    override fun start() {
        val (w, h) = screenSize()
        container = FrameLayout(ctx)
        // -1 is MATCH_PARENT for both width and height.
        val lp = FrameLayout.LayoutParams(-1, -1)

        if (folder == null) {
            // sem pasta: cena demo do app
            demoView = DemoSceneView(ctx)
            container!!.addView(demoView, lp)
            wm.addView(container, makeParams(w, h, true))
            startDemoLoop()
            return
        }

        items.clear(); items.addAll(MediaScanner.scan(ctx, folder))
        // With no items the player is never built, and next() returns early, so only the demo loop
        // runs.
        if (items.isEmpty()) {
            demoView = DemoSceneView(ctx)
            container!!.addView(demoView, lp)
            wm.addView(container, makeParams(w, h, true))
            startDemoLoop(); return
        }

        player = ExoPlayer.Builder(ctx).build().apply {
            volume = 0f
            videoScalingMode = C.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING
            addListener(videoEnd)
        }
        playerView = PlayerView(ctx).apply {
            useController = false; setPlayer(this@CarouselMode.player); visibility = View.GONE
        }
        imageView = ImageView(ctx).apply {
            scaleType = ImageView.ScaleType.CENTER_CROP
            visibility = View.GONE
            setLayerType(View.LAYER_TYPE_SOFTWARE, null)
        }
        container!!.addView(playerView, lp)
        // Added after the player view, so it is drawn above it.
        container!!.addView(imageView, lp)
        wm.addView(container, makeParams(w, h, false))
        showItem(0)
    }

    private fun startDemoLoop() {
        val r = object : Runnable {
            override fun run() {
                demoView?.nextScene()
                // Reposts itself, so scenes change every 10 s until destroy clears the handler.
                handler.postDelayed(this, DEMO_DELAY_MS)
            }
        }
        handler.postDelayed(r, DEMO_DELAY_MS)
    }

    // ---- carrossel ----
    private fun showItem(i: Int) {
        index = i
        val item = items[i]
        handler.removeCallbacks(advance)

        if (item.isVideo) {
            imageView?.visibility = View.GONE
            playerView?.visibility = View.VISIBLE
            player?.apply {
                // reinicia o player antes de trocar o item
                removeListener(videoEnd)
                clearMediaItems()
                setMediaItem(androidx.media3.common.MediaItem.fromUri(item.uri))
                repeatMode = Player.REPEAT_MODE_OFF
                addListener(videoEnd)
                prepare(); play()
            }
            // If a video runs longer than 60 s or never reports that it ended, this timer moves to
            // the next item anyway.
            handler.postDelayed(advance, VIDEO_MAX_MS)
        } else {
            player?.stop(); playerView?.visibility = View.GONE
            imageView?.visibility = View.VISIBLE
            loadImage(item.uri)
            handler.postDelayed(advance, IMAGE_DELAY_MS)
        }
    }

    private fun loadImage(uri: Uri) {
        try {
            // Failures are swallowed, but the advance timer is already set elsewhere, so the
            // carousel still moves on.
            ctx.contentResolver.openInputStream(uri)?.use {
                imageView?.setImageBitmap(BitmapFactory.decodeStream(it))
            }
        } catch (_: Exception) { /* ignora */ }
    }

    private fun next() {
        if (items.isEmpty()) return
        // With 3 items and index 2, (2 + 1) % 3 = 0 wraps back to the first item.
        showItem((index + 1) % items.size)
    }

    override fun destroy() {
        // Callbacks (the advance timer and the demo loop) and the listener go first so nothing can
        // call next() on a released player.
        handler.removeCallbacksAndMessages(null)
        player?.removeListener(videoEnd)
        player?.release(); player = null
        demoView?.stop()
        // Errors from removeView are ignored, so the fields below are still cleared.
        try { container?.let { wm.removeView(it) } } catch (_: Exception) {}
        container = null; playerView = null; imageView = null; demoView = null
    }
}
