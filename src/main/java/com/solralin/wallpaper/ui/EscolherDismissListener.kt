package com.solralin.wallpaper.ui

import android.content.DialogInterface
import android.view.TextureView
import android.widget.ImageView
import android.widget.TextView
import androidx.media3.exoplayer.ExoPlayer
import kotlin.jvm.internal.Ref

/**
 * Holds the shared Ref cells, not copies of their values. When the dialog closes, lambdaDismiss
 * sees whatever the player, loops and seek code last wrote into them.
 */
internal class EscolherDismissListener(
    private val quadros: PrepararVideo.Quadros,
    private val tocando: Ref.BooleanRef,
    private val selo: TextView,
    private val video: PrepararVideo,
    private val lacoMp: EscolherLacoMp,
    private val lacoQuadros: EscolherLacoQuadros,
    private val mp: Ref.ObjectRef<ExoPlayer?>,
    private val tela: TextureView,
    private val previa: ImageView,
    private val textoIni: TextView,
    private val ini: Ref.LongRef,
    private val textoFim: TextView,
    private val fim: Ref.LongRef,
    private val textoQuadro: TextView,
    private val textoTotal: TextView,
    private val contador: Ref.IntRef
) : android.content.DialogInterface.OnDismissListener {
    /**
     * Arguments are positional and several share a type, so a swapped pair still compiles. Keep
     * this order matched to lambdaDismiss, with the dialog last.
     */
    override fun onDismiss(dialog: DialogInterface) = PrepararVideo.lambdaDismiss(
        quadros, tocando, selo, video, lacoMp, lacoQuadros, mp, tela, previa, textoIni, ini,
        textoFim, fim, textoQuadro, textoTotal, contador, dialog
    )
}
