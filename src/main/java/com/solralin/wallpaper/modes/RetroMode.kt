/*
 * Shows a full-screen opaque RetroView through the WindowManager and removes it again on destroy.
 */
package com.solralin.wallpaper.modes

import android.content.Context
import android.view.WindowManager

/**
 * Modo Retrô: mostra uma [RetroView] em tela cheia.
 */
class RetroMode(ctx: Context, wm: WindowManager) : BaseMode(ctx, wm) {

    private var view: RetroView? = null

    override fun start() {
        val (sw, sh) = screenSize()
        val v = RetroView(ctx)
        view = v
        wm.addView(v, makeParams(sw, sh, opaque = true))
    }

    override fun destroy() {
        view?.stop()
        // Removal errors are ignored so that destroy always clears the view.
        try { view?.let { wm.removeView(it) } } catch (_: Exception) {}
        view = null
    }
}
