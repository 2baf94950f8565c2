package com.solralin.wallpaper.ui

import android.graphics.Bitmap
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout

internal class PreviaDinamicoRender(
    private val cards: Map<String, Triple<LinearLayout, View, ImageView>>,
    private val estilo: String,
    private val bmp: Bitmap
) {
    fun executar() {
        // An estilo with no matching card is skipped without error.
        cards[estilo]?.third?.setImageBitmap(bmp)
    }
}
