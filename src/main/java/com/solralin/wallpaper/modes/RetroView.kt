package com.solralin.wallpaper.modes

import android.content.Context
import android.graphics.Canvas
import android.view.View
import com.solralin.wallpaper.model.RetroStyle
import com.solralin.wallpaper.utils.Musica
import com.solralin.wallpaper.utils.Prefs

/**
 * RetroMode's overlay: the retro style chosen in Prefs, full screen, drawn by [RetroCena] as the
 * wallpaper draws it. The VU meter listens to [Musica] while it is shown.
 */
class RetroView(ctx: Context) : View(ctx) {
    private val estilo = Prefs.getRetroStyle(ctx)
    private var vivo = false
    private var t = 0f
    private var nivel = 0f

    private val tick = object : Runnable {
        override fun run() {
            if (!vivo) return
            // Same steps as the wallpaper's RetroTick: 16 ms, the clock in seconds.
            t += 0.016f
            nivel = RetroCena.nivelVu(nivel)
            invalidate()
            postDelayed(this, 16)
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        vivo = true
        if (estilo == RetroStyle.VU_METER) Musica.iniciar()
        post(tick)
    }

    override fun onDetachedFromWindow() { stop(); super.onDetachedFromWindow() }

    /** Ends the animation and, for the VU meter, the sound capture. */
    fun stop() {
        if (vivo && estilo == RetroStyle.VU_METER) Musica.parar()
        vivo = false
        removeCallbacks(tick)
    }

    override fun onDraw(canvas: Canvas) = RetroCena.desenhar(canvas, estilo, t, nivel)
}
