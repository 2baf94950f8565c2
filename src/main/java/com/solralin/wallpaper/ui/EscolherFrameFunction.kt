package com.solralin.wallpaper.ui

import android.app.Dialog
import android.view.TextureView
import android.widget.ImageView
import android.widget.TextView
import androidx.media3.exoplayer.ExoPlayer
import kotlin.jvm.internal.Ref

/**
 * Frame callback taking a position and duration in milliseconds plus a timebase. It uses the same
 * Ref cells as the loops and listeners, so changes made here reach them.
 */
internal class EscolherFrameFunction(
    private val tocando: Ref.BooleanRef,
    private val terminou: Ref.BooleanRef,
    private val ini: Ref.LongRef,
    private val fim: Ref.LongRef,
    private val contador: Ref.IntRef,
    private val selo: TextView,
    private val video: PrepararVideo,
    private val lacoMp: EscolherLacoMp,
    private val lacoQuadros: EscolherLacoQuadros,
    private val mp: Ref.ObjectRef<ExoPlayer?>,
    private val tela: TextureView,
    private val previa: ImageView,
    private val textoIni: TextView,
    private val textoFim: TextView,
    private val textoQuadro: TextView,
    private val textoTotal: TextView,
    private val quadros: PrepararVideo.Quadros,
    private val dlg: Dialog
) : Function3<Long, Long, Int, Unit> {
    /**
     * Arguments are forwarded by position, and the three call values go last. Several parameters
     * are LongRef or TextView, so keep this order matched to lambdaFrame's parameter list.
     */
    override fun invoke(positionMs: Long, duracaoMs: Long, timebase: Int) = PrepararVideo.lambdaFrame(
        tocando, terminou, ini, fim, contador, selo, video, lacoMp, lacoQuadros, mp, tela, previa,
        textoIni, textoFim, textoQuadro, textoTotal, quadros, dlg, positionMs, duracaoMs, timebase
    )
}
