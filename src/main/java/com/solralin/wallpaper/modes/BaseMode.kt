package com.solralin.wallpaper.modes

import android.content.Context
import android.graphics.PixelFormat
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.WindowManager

/**
 * Base comum dos modos do overlay: guarda o Context/WindowManager e o
 * helper de LayoutParams de overlay.
 */
abstract class BaseMode(protected val ctx: Context, protected val wm: WindowManager) {

    /**
     * Subclasses create their overlay windows here, using makeParams, which never take focus or
     * touches.
     */
    abstract fun start()
    abstract fun destroy()

    /** LayoutParams de overlay ancorado no canto superior-esquerdo. */
    protected fun makeParams(w: Int, h: Int, opaque: Boolean = false) = WindowManager.LayoutParams(
        w, h,
        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
            or WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
            or WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
            or WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
        if (opaque) PixelFormat.OPAQUE else PixelFormat.TRANSLUCENT
    ).apply { gravity = Gravity.TOP or Gravity.START }

    /** Tamanho da tela em pixels reais. */
    protected fun screenSize(): Pair<Int, Int> {
        val m = DisplayMetrics()
        // getRealMetrics counts the whole display, including system bar areas, matching overlays
        // laid out with FLAG_LAYOUT_IN_SCREEN.
        @Suppress("DEPRECATION") wm.defaultDisplay.getRealMetrics(m)
        return m.widthPixels to m.heightPixels
    }
}
