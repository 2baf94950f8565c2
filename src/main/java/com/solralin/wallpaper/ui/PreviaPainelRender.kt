package com.solralin.wallpaper.ui

import android.graphics.Bitmap
import android.widget.ImageView

/**
 * This binds one already-built bitmap to its fixed target view.
 */
internal class PreviaPainelRender(
    private val alvo: ImageView,
    private val bmp: Bitmap
) {
    fun executar() {
        alvo.setImageBitmap(bmp)
    }
}
