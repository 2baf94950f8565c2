package com.solralin.wallpaper.ui

import android.app.Dialog
import android.net.Uri
import android.view.TextureView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.media3.exoplayer.ExoPlayer
import com.solralin.wallpaper.utils.VideoInfo
import kotlin.jvm.internal.Ref

/**
 * Seek callback taking an Int diff. It shares ini, fim, tQuadro and mp with both loops, so moving
 * the range here also moves where they wrap.
 */
internal class EscolherSeekFunction(
    private val tocando: Ref.BooleanRef,
    private val contador: Ref.IntRef,
    private val ini: Ref.LongRef,
    private val fim: Ref.LongRef,
    private val quadros: PrepararVideo.Quadros,
    private val dlg: Dialog,
    private val previa: ImageView,
    private val pausado: Ref.BooleanRef,
    private val selo: TextView,
    private val titulo: String,
    private val moldura: FrameLayout,
    private val info: VideoInfo.Info,
    private val tela: TextureView,
    private val tQuadro: Ref.LongRef,
    private val video: PrepararVideo,
    private val lacoQuadros: EscolherLacoQuadros,
    private val mp: Ref.ObjectRef<ExoPlayer?>,
    private val caminho: String,
    private val uri: Uri,
    private val lacoMp: EscolherLacoMp
) : Function1<Int, Unit> {
    /**
     * Many parameters have the same type, so a misordered call still compiles. Keep this order
     * matched to lambdaSeek, with diff last.
     */
    override fun invoke(diff: Int) = PrepararVideo.lambdaSeek(
        tocando, contador, ini, fim, quadros, dlg, previa, pausado, selo, titulo, moldura, info,
        tela, tQuadro, video, lacoQuadros, mp, caminho, uri, lacoMp, diff
    )
}
