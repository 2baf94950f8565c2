package com.solralin.wallpaper.ui

import android.app.Dialog
import android.widget.ImageView
import android.widget.TextView
import com.solralin.wallpaper.utils.VideoInfo
import kotlin.jvm.internal.Ref

internal class EscolherLacoQuadros(
    private val quadros: PrepararVideo.Quadros,
    private val tQuadro: Ref.LongRef,
    private val selo: TextView,
    private val passo: () -> Long,
    private val fim: Ref.LongRef,
    private val ini: Ref.LongRef,
    private val video: PrepararVideo,
    private val dlg: Dialog,
    private val previa: ImageView
) : Runnable {
    /**
     * Frame-preview fallback that shows one frame every 350 ms.
     */
    override fun run() {
        val t = tQuadro.element
        // The bitmap can arrive after the dialog has closed, so it is only applied while the
        // dialog is showing.
        quadros.previa(t, false) { bmp ->
            if (dlg.isShowing) previa.setImageBitmap(bmp)
        }
            selo.text = "▶  ${VideoInfo.tempo(tQuadro.element)}  ·  prévia aproximada"
            tQuadro.element += passo()
            // Wraps to ini after fim. With ini 1000, fim 5000 and a step of 1500, the frames are
            // 1000, 2500, 4000, then 5500 wraps to 1000.
            if (tQuadro.element > fim.element) tQuadro.element = ini.element
            video.ui.postDelayed(this, 350)
        }
    }
