/*
 * Lets the user pick a stretch of a video and queues a conversion of that stretch on
 * PreparoService, then reports how the job went. analisar and abrirDaPasta read the video on a
 * background thread; analisar first rebuilds fragmented videos into a temporary copy. Both then
 * open escolher, a dialog with a timeline, a frame preview and muted playback, whose local
 * variables are shared by its nested functions. enfileirar checks free space, reserves a
 * destination and starts the service. Progress and finished results come back through the
 * Conversor listener, which is registered by vincular and removed by soltar; every screen change
 * is posted to the main thread through ui.
 */
package com.solralin.wallpaper.ui

import android.app.Activity
import android.app.Dialog
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.SystemClock
import android.view.Gravity
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import com.solralin.wallpaper.R
import com.solralin.wallpaper.service.PreparoService
import com.solralin.wallpaper.utils.Armazenamento
import com.solralin.wallpaper.utils.Biblioteca
import com.solralin.wallpaper.utils.Conversor
import com.solralin.wallpaper.utils.Remux
import com.solralin.wallpaper.utils.VideoInfo
import java.io.File
import java.util.Locale
import kotlin.math.max
import kotlin.math.min

/**
 * Fluxo de "Preparar para o carro": escolhe um trecho de um vídeo e enfileira
 * no [PreparoService] uma cópia em 1080p, sem som. Aqui ficam o seletor de
 * trecho, o acompanhamento do preparo e os avisos ao terminar.
 */
class PrepararVideo(
    private val act: Activity,
    /** Arquivo pronto que deve ser adicionado à biblioteca. */
    private val pronto: (File) -> Unit,
    /**
     * Andamento do preparo: null = nenhum preparo em curso; senão a fração
     * concluída. Chamado na thread principal.
     */
    private val andamento: (Float?) -> Unit = {},
) {
    // Every background thread and the Conversor listener send screen work through this main-thread
    // handler.
    private val ui = Handler(Looper.getMainLooper())
    private val dens = act.resources.displayMetrics.density
    // Converts dp to pixels and truncates; at density 2.0, dp(18) gives 36.
    private fun dp(v: Int) = (v * dens).toInt()
    private val ROXO = 0xFFA78BFA.toInt()
    private val CIANO = 0xFF22D3EE.toInt()
    private val TEXTO = 0xE6FFFFFF.toInt()
    private val FRACO = 0x99FFFFFF.toInt()

    /**
     * Ouvinte do [Conversor] enquanto a tela está vinculada. As chamadas vêm
     * de outro fio; tudo que mexe em tela vai para a thread principal.
     */
    private val ouvinteTela = object : Conversor.Ouvinte {
        // Time of the last progress value passed on, used to throttle updates.
        private var ultimo = 0L
        override fun progresso(frac: Float) {
            val agora = SystemClock.uptimeMillis()
            // Passes on at most one update every 250 ms. Calls at 1000, 1100 and 1300 ms: the
            // first and third go through and the second is dropped. A value dropped at the end is
            // covered by fim, which refreshes the bar.
            if (agora - ultimo < 250) return
            ultimo = agora
            ui.post { if (!act.isFinishing) andamento(frac) }
        }

        override fun fim(saida: File?, erro: String?) {
            // The arguments are ignored: finished jobs are read from PreparoService.tirarPendentes
            // inside mostrarResultado.
            ui.post { mostrarResultado() }
        }
    }

    /** A leitura do vídeo é bloqueante: roda em fio de fundo. */
    fun analisar(uri: Uri?, path: String?, pasta: File?) {
        // The toast is made on the calling thread, before the worker thread starts, so that thread
        // needs a Looper, such as the main one.
        Toast.makeText(act, "Conferindo o vídeo…", Toast.LENGTH_SHORT).show()
        Thread {
            val lido = VideoInfo.ler(act, uri, path)
            var usaUri = uri
            var usaPath = path
            // The name comes from the original source before any remux, so the prepared copy is
            // not named after the temporary file.
            val nomeOriginal = path?.let { File(it).name }
                ?: uri?.lastPathSegment?.substringAfterLast('/')
            var info = lido
            // Vídeo fragmentado: reorganiza numa cópia temporária para poder
            // cortar; se der certo, o fonte passa a ser essa cópia.
            if (lido != null && lido.fragmentado) {
                ui.post {
                    Toast.makeText(act, "Organizando o vídeo para poder cortar…", Toast.LENGTH_SHORT).show()
                }
                // The temporary file is chosen so it does not clash with sources that
                // PreparoService is using.
                val tmp = Remux.arquivoTemp(act, PreparoService.fontesEmUso())
                // The source switches to the copy only if both the remux and the second read
                // succeed; otherwise the first reading, still fragmented, is kept.
                if (Remux.reorganizar(act, uri, path, tmp, lido.rotacao)) {
                    VideoInfo.ler(act, null, tmp.path)?.let {
                        info = it
                        usaUri = null
                        usaPath = tmp.path
                    }
                }
            }
            // A non-null motivo makes escolher use the frame animation instead of the player and
            // changes the dialog title.
            val motivo = info?.let { VideoInfo.motivo(it) }
            // Fixes the final values in vals before they are captured by the posted lambda.
            val infoFinal = info
            val uriFinal = usaUri
            val pathFinal = usaPath
            ui.post {
                // The activity closed while the file was being read, so the result is dropped.
                if (act.isFinishing) return@post
                if (infoFinal == null) {
                    aviso(
                        "Não deu para abrir este vídeo",
                        "O arquivo pode estar incompleto ou num formato que o carro não lê."
                    )
                } else {
                    // doAura is false here: the user picked this video, so the offer to delete the
                    // original does not apply.
                    escolher(uriFinal, pathFinal, infoFinal, motivo, false, pasta, nomeOriginal)
                }
            }
        }.start()
    }

    /** Arquivos da pasta VoltScreen/Videos que exigem preparo. */
    fun escolherDaPasta(paths: List<String>) {
        if (paths.isEmpty()) return
        // With a single file the list is skipped and the selector opens directly.
        if (paths.size == 1) {
            abrirDaPasta(paths[0])
            return
        }
        val dlg = novoDialogo()
        val box = caixa(dlg)
        titulo(box, "VÍDEOS QUE PRECISAM DE PREPARO")
        texto(
            box,
            "Estes arquivos estão na pasta VoltScreen/Videos, mas o carro não toca como estão. Escolha um para o VoltScreen criar uma cópia leve.",
            FRACO,
            15f
        )
        for (p in paths) {
            val f = File(p)
            val item = TextView(act).apply {
                // Size in whole MB, truncated; a 900 KB file shows 0 MB.
                text = "${f.name}   ·   ${f.length() / (1024 * 1024)} MB"
                setTextColor(TEXTO)
                textSize = 16f
                setPadding(dp(18), dp(14), dp(18), dp(14))
                setBackgroundResource(R.drawable.bg_effect_pill)
                setOnClickListener {
                    dlg.dismiss()
                    // The list closes before the chosen file is read.
                    abrirDaPasta(p)
                }
            }
            box.addView(item, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(10) })
        }
        botoes(box, "FECHAR", null, { dlg.dismiss() }, null)
        dlg.show()
    }

    // Unlike analisar, this path does no remux. motivo falls back to a generic message, so
    // whenever escolher is reached from here, motivo is non-null and the frame animation is used.
    private fun abrirDaPasta(path: String) {
        Thread {
            val info = VideoInfo.ler(act, null, path)
            val motivo = info?.let { VideoInfo.motivo(it) }
                ?: "O carro não toca este vídeo como está."
            ui.post {
                if (act.isFinishing) return@post
                if (info == null) {
                    aviso("Não deu para abrir este vídeo", "O arquivo pode estar incompleto.")
                } else {
                    // doAura depends on whether Biblioteca allows deleting the file, and the
                    // output goes next to the original, in its parent folder.
                    escolher(
                        null,
                        path,
                        info,
                        motivo,
                        Biblioteca.podeApagar(path),
                        File(path).parentFile
                    )
                }
            }
        }.start()
    }

    /**
     * Seletor do trecho: linha do tempo com duas alças sobre miniaturas do
     * vídeo, prévia do quadro da ponta movida e reprodução muda do trecho.
     */
    private fun escolher(
        fonteUri: Uri?,
        fontePath: String?,
        info: VideoInfo.Info,
        motivo: String?,
        doAura: Boolean,
        pasta: File?,
        nomeOriginal: String? = null,
    ) {
        // ini, fim, tocando and the other locals below are shared state for the nested functions
        // and the listeners.
        val dlg = novoDialogo()
        val box = caixa(dlg, largura = 0.80f)
        titulo(box, if (motivo != null) "PREPARAR PARA O CARRO · ESCOLHA O TRECHO" else "ESCOLHA O TRECHO")
        texto(
            box,
            motivo ?: "Arraste as alças para marcar o começo e o fim do que vai para o VoltScreen.",
            TEXTO,
            17f
        )
        texto(
            box,
            "${info.resumo()}   ·   o VoltScreen cria uma cópia em 1080p, sem som, só com o trecho (até 6 s). O original não é alterado.",
            FRACO,
            14f
        )
        // Depois do 1º corte o seletor fica aberto para marcar o próximo trecho
        // do mesmo vídeo: o banner conta os já cortados e o botão de sair vira
        // CONCLUIR.
        var cortados = 0
        // Stays hidden until the first stretch is cut.
        val tvCortados = TextView(act).apply {
            setTextColor(CIANO)
            textSize = 15f
            typeface = Typeface.DEFAULT_BOLD
            setPadding(dp(14), dp(10), dp(14), dp(10))
            visibility = View.GONE
            background = GradientDrawable().apply {
                setColor(0x1422D3EE)
                cornerRadius = dp(10).toFloat()
                setStroke(dp(1), 0x4422D3EE)
            }
        }
        box.addView(tvCortados, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(12) })

        // A value of zero or less means the duration could not be read.
        val durMs = info.duracaoMs
        var ini = 0L
        // The first range is the first 5 s, or the whole video if it is shorter: 3200 ms gives
        // 0–3200, and an unknown duration gives 0–5000.
        var fim = if (durMs > 0) min(durMs, 5000L) else 5000L
        // Posição atual da animação por quadros.
        var tQuadro = 0L
        var tocando = false
        // Set when a drag stopped playback, so that playback restarts when the handle is released.
        var retomar = false
        // Non-null only while the player is in use; every path that drops the player releases it
        // and sets this to null.
        var mp: ExoPlayer? = null
        // Which handle the preview follows: 1 for the end handle, 0 for the start handle.
        var pontaPrevia = 0
        // Filled in from botoes at the end of the method so marcarCortado can change its label.
        var btnSair: TextView? = null

        val previa = ImageView(act).apply {
            scaleType = ImageView.ScaleType.FIT_CENTER
        }
        // Hidden and 1×1 until tocar gives it a letterboxed size.
        val tela = TextureView(act).apply {
            visibility = View.GONE
        }
        val btnPlay = TextView(act).apply {
            text = "▶"
            setTextColor(0xFFFFFFFF.toInt())
            textSize = 26f
            gravity = Gravity.CENTER
            background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(0x99000000.toInt())
                setStroke(dp(2), 0xCCFFFFFF.toInt())
            }
        }
        val frame = FrameLayout(act).apply {
            background = GradientDrawable().apply {
                setColor(0xFF06050C.toInt())
                cornerRadius = dp(12).toFloat()
            }
            // The 230 dp height is read back by tocar when it fits the video; marcarCortado
            // shrinks it.
            addView(previa, FrameLayout.LayoutParams(-1, dp(230)))
            addView(tela, FrameLayout.LayoutParams(1, 1, Gravity.CENTER))
            addView(btnPlay, FrameLayout.LayoutParams(dp(72), dp(72), Gravity.CENTER))
        }
        val selo = TextView(act).apply {
            setTextColor(0xFFFFFFFF.toInt())
            textSize = 15f
            typeface = Typeface.DEFAULT_BOLD
            setPadding(dp(12), dp(6), dp(12), dp(6))
            background = GradientDrawable().apply {
                setColor(0xB3000000.toInt())
                cornerRadius = dp(8).toFloat()
            }
        }
        frame.addView(selo, FrameLayout.LayoutParams(-2, -2, Gravity.BOTTOM or Gravity.START).apply {
            setMargins(dp(12), 0, 0, dp(12))
        })
        box.addView(frame, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(14) })

        // The first argument of ajustar picks the handle: 0 for the buttons next to the start
        // label, 1 for those next to the end label.
        val linha = LinhaDoTempo(act)
        box.addView(linha, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(10) })
        val controles = LinearLayout(act).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
        }
        val tvIni = TextView(act).apply {
            setTextColor(TEXTO); textSize = 16f; setPadding(dp(12), 0, dp(12), 0)
        }
        val tvFim = TextView(act).apply {
            setTextColor(TEXTO); textSize = 16f; setPadding(dp(12), 0, dp(12), 0)
        }
        val tvTrecho = TextView(act).apply {
            setTextColor(CIANO); textSize = 17f; typeface = Typeface.DEFAULT_BOLD; gravity = Gravity.CENTER
        }
        fun mini(s: String, acao: () -> Unit) = TextView(act).apply {
            text = s; setTextColor(TEXTO); textSize = 15f; typeface = Typeface.DEFAULT_BOLD
            gravity = Gravity.CENTER; setPadding(dp(16), dp(10), dp(16), dp(10))
            setBackgroundResource(R.drawable.bg_effect_pill)
            setOnClickListener { acao() }
        }
        fun lpMini() = LinearLayout.LayoutParams(-2, -2).apply { marginEnd = dp(8) }
        controles.addView(mini("−1 s") { linha.ajustar(0, -1000) }, lpMini())
        controles.addView(mini("+1 s") { linha.ajustar(0, 1000) }, lpMini())
        controles.addView(tvIni)
        controles.addView(
            tvTrecho,
            LinearLayout.LayoutParams(0, -2, 1f)
        )
        controles.addView(tvFim)
        controles.addView(mini("−1 s") { linha.ajustar(1, -1000) }, lpMini())
        controles.addView(mini("+1 s") { linha.ajustar(1, 1000) }, LinearLayout.LayoutParams(-2, -2))
        box.addView(controles, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(12) })

        // Frame extraction runs on the worker thread of Quadros, off the UI.
        val quadros = Quadros(fonteUri, fontePath)
        // Animation step of about 1/24 of the range, at least 500 ms. A 6000 ms range gives 250,
        // raised to 500; a 24000 ms range gives 1000.
        fun periodoMs() = max(500L, (fim - ini) / 24)

        // Reprodução pelo player: mostra a posição e volta ao começo no fim do trecho.
        val lacoMp = object : Runnable {
            override fun run() {
                // Stops once the player is gone; pararPreview also removes this callback.
                val player = mp ?: return
                val pos = player.currentPosition
                // The position is polled every 100 ms, so playback can run up to about that much
                // past fim before it jumps back to ini.
                if (pos >= fim) player.seekTo(ini)
                // max keeps the label from showing a time before ini while the seek is still
                // pending.
                selo.text = VideoInfo.tempo(max(ini, pos))
                ui.postDelayed(this, 100)
            }
        }
        // Animação por quadros do trecho, para vídeos que o player não toca.
        val lacoQuadros = object : Runnable {
            override fun run() {
                if (!dlg.isShowing) return
                // Only the nearest keyframe is fetched, to keep the animation fast.
                quadros.previa(tQuadro, preciso = false) { bmp ->
                    if (dlg.isShowing) previa.setImageBitmap(bmp)
                }
                selo.text = VideoInfo.tempo(tQuadro)
                // Wraps back to the start. With ini 1000, fim 4000 and a step of 500, it shows
                // 1000, 1500 … 3500 and then 1000 again.
                tQuadro += periodoMs()
                if (tQuadro >= fim) tQuadro = ini
                // The step is worked out again on every tick, so a new range takes effect at once.
                ui.postDelayed(this, periodoMs())
            }
        }

        fun atualizarTexto() {
            tvIni.text = "COMEÇO  ${VideoInfo.tempo(ini)}"
            tvFim.text = "FIM  ${VideoInfo.tempo(fim)}"
            tvTrecho.text = "TRECHO  ${VideoInfo.tempo(fim - ini)}"
            selo.text = (if (pontaPrevia == 1) "FIM  " else "COMEÇO  ") +
                VideoInfo.tempo(if (pontaPrevia == 1) fim else ini)
        }
        // A non-persistent request is delayed and keyframe-only, which suits dragging; a
        // persistent one also fetches the exact frame.
        fun pedirPrevia(persistente: Boolean) {
            quadros.previa(if (pontaPrevia == 1) fim else ini, persistente) { bmp ->
                if (dlg.isShowing) previa.setImageBitmap(bmp)
            }
        }
        // Used both by the play toggle and on dismiss; it stops both loops and puts the still
        // preview back.
        fun pararPreview() {
            tocando = false
            btnPlay.text = "▶"
            ui.removeCallbacks(lacoMp)
            ui.removeCallbacks(lacoQuadros)
            runCatching { mp?.release() }
            mp = null
            tela.visibility = View.GONE
            previa.visibility = View.VISIBLE
            atualizarTexto()
        }

        fun tocarQuadros() {
            tQuadro = ini
            // The callback is removed first so that two animation loops never run at once.
            ui.removeCallbacks(lacoQuadros)
            ui.post(lacoQuadros)
        }

        fun tocarVideo() {
            try {
                // A new player is built for each playback and released in pararPreview or on
                // error.
                val player = ExoPlayer.Builder(act).build()
                mp = player
                player.setVideoTextureView(tela)
                player.volume = 0f
                // A readable file path is preferred. If there is none, fonteUri is used; should it
                // be null, the exception falls into the catch below, which switches to frames.
                player.setMediaItem(
                    if (fontePath != null && File(fontePath).canRead()) MediaItem.fromUri(
                        Uri.fromFile(
                            File(fontePath)
                        )
                    )
                    else MediaItem.fromUri(fonteUri!!)
                )
                player.addListener(object : Player.Listener {
                    override fun onRenderedFirstFrame() {
                        // The still image is hidden only after the first frame is drawn, and only
                        // if this player is still the current one.
                        if (tocando && mp === player) previa.visibility = View.INVISIBLE
                    }

                    override fun onPlaybackStateChanged(state: Int) {
                        // Reached when the stretch runs to the end of the file, before lacoMp sees
                        // fim; playback restarts at ini.
                        if (state == Player.STATE_ENDED) {
                            player.seekTo(ini)
                            player.setPlayWhenReady(true)
                        }
                    }

                    override fun onPlayerError(error: PlaybackException) {
                        // Errors from a player that has already been replaced or stopped are
                        // ignored.
                        if (!tocando || mp !== player) return
                        mp = null
                        tela.visibility = View.GONE
                        runCatching { player.release() }
                        tocarQuadros()
                    }
                })
                player.prepare()
                player.seekTo(ini)
                player.setPlayWhenReady(true)
                ui.removeCallbacks(lacoMp)
                ui.post(lacoMp)
            } catch (_: Throwable) {
                runCatching { mp?.release() }
                mp = null
                tela.visibility = View.GONE
                tocarQuadros()
            }
        }
        fun tocar() {
            tocando = true
            btnPlay.text = "❚❚"
            // Vídeo que o carro não toca como está: anima os quadros em vez do player.
            if (motivo != null) {
                // Videos with a motivo are not handed to the player.
                tocarQuadros()
                return
            }
            // Fits the video inside the preview area with its own aspect ratio. With a width of
            // 600 px, a height of 460 px and a ratio of 16:9, encH is 337.5 and fits, giving
            // 600×337. With a ratio of 0.5625, encH would be 1066, so it is capped at 460 and encW
            // becomes 258.
            val dzW = frame.width.toFloat()
            // Uses the height set in layoutParams, not the measured one: 230 dp, or 170 dp after
            // the first cut.
            val dzH = previa.layoutParams.height.toFloat()
            val ar = if (info.largura > 0 && info.altura > 0) {
                info.largura.toFloat() / info.altura
            } else 1.7777778f
            var encW = dzW
            var encH = encW / ar
            if (encH > dzH) {
                encH = dzH
                encW = encH * ar
            }
            tela.layoutParams = FrameLayout.LayoutParams(encW.toInt(), encH.toInt(), Gravity.CENTER)
            tela.visibility = View.VISIBLE
            tocarVideo()
        }

        fun linhaMudou(novoIni: Long, novoFim: Long, ponta: Int) {
            // Dragging stops playback and remembers to resume it when the handle is released.
            if (tocando) {
                pararPreview()
                retomar = true
            }
            ini = novoIni
            fim = novoFim
            // Any ponta other than 1 is treated as the start handle.
            pontaPrevia = if (ponta == 1) 1 else 0
            atualizarTexto()
            pedirPrevia(persistente = false)
        }

        if (durMs > 0) {
            // The bounds are read back from the timeline after definir, so the state matches what
            // the timeline shows.
            linha.definir(durMs, ini, fim)
            ini = linha.inicio
            fim = linha.fim
            linha.aoMudar = { novoIni, novoFim, ponta -> linhaMudou(novoIni, novoFim, ponta) }
            // On release the exact frame is fetched, and playback resumes if the drag stopped it.
            linha.aoSoltar = {
                pedirPrevia(persistente = true)
                if (retomar) {
                    retomar = false
                    tocar()
                }
            }
            // Thumbnails arrive one at a time; those that come after the dialog closes are
            // ignored.
            quadros.miniaturas(durMs, LinhaDoTempo.QTD) { i, bmp ->
                if (dlg.isShowing) linha.miniatura(i, bmp)
            }
        } else {
            // With an unknown duration nothing can be adjusted, and ini and fim stay at 0 and
            // 5000.
            linha.visibility = View.GONE
            controles.visibility = View.GONE
            texto(box, "Não deu para ler a duração deste vídeo: o VoltScreen vai usar os primeiros 5 segundos.", FRACO, 15f)
        }
        atualizarTexto()
        pedirPrevia(persistente = true)

        // Every way of closing the dialog releases the player and the worker thread of Quadros.
        dlg.setOnDismissListener {
            pararPreview()
            quadros.fechar()
        }

        fun fecharEnfileirando() {
            // If enfileirar refuses, for example for lack of space, the dialog stays open.
            if (!enfileirar(ini, fim, nomeOriginal, fontePath, fonteUri, pasta, doAura)) return
            dlg.dismiss()
            // Counts earlier cuts plus this one: with cortados at 2, the text says 3 stretches.
            Toast.makeText(
                act,
                if (cortados == 0) "Preparando o trecho em segundo plano — pode continuar usando o VoltScreen"
                else "Preparando ${cortados + 1} trechos em segundo plano — um de cada vez",
                Toast.LENGTH_LONG
            ).show()
        }

        // Mostra o quanto foi cortado deste vídeo e troca o botão para CONCLUIR.
        fun marcarCortado() {
            cortados++
            if (tvCortados.visibility != View.VISIBLE) previa.layoutParams = previa.layoutParams.apply { height = dp(170) } // prévia menor para caber o banner
            tvCortados.visibility = View.VISIBLE
            tvCortados.text = "✓ $cortados ${if (cortados == 1) "trecho cortado" else "trechos cortados"} deste vídeo (preparando em segundo plano). Marque o próximo ou toque em CONCLUIR."
            // Only the label changes; the button still just closes the dialog.
            btnSair?.text = "CONCLUIR"
            // Pré-marca o próximo trecho logo após o anterior, com a mesma
            // duração (ou volta ao começo se não couber).
            if (durMs > 0) {
                // Marks the next range. With a duration of 20000 and a range of 2000–7000, it
                // becomes 7000–12000. With fim at 19500, 20500 is not below 20000, so it becomes
                // 0–5000. With 16000 and a width of 5000, min caps the end, giving 16000–20000.
                val largura = fim - ini
                val seg = if (fim + 1000 < durMs) fim else 0L
                linha.definir(durMs, seg, min(durMs, largura + seg))
                ini = linha.inicio
                fim = linha.fim
                pontaPrevia = 0
                atualizarTexto()
                pedirPrevia(persistente = true)
            }
        }

        btnPlay.setOnClickListener {
            if (tocando) pararPreview() else tocar()
        }
        // CANCELAR closes; the middle button queues the stretch and keeps the dialog open for
        // another cut; the primary button queues it and closes.
        btnSair = botoes(box, "CANCELAR", "CORTAR E ADICIONAR", { dlg.dismiss() }, { fecharEnfileirando() },
        meio = "CORTAR E ESCOLHER OUTRO") {
            // Playback stops before the job is queued.
            if (tocando) pararPreview()
            if (enfileirar(ini, fim, nomeOriginal, fontePath, fonteUri, pasta, doAura)) marcarCortado()
        }
        dlg.show()
    }

    private fun enfileirar(
        ini: Long,
        fim: Long,
        nomeOriginal: String?,
        fontePath: String?,
        fonteUri: Uri?,
        pasta: File?,
        doAura: Boolean,
    ): Boolean {
        // The length is at least 1 s; a 400 ms range is queued as 1000 ms.
        val len = max(1000L, fim - ini)
        // Estimativa generosa (~1,2 MB por segundo de trecho): melhor recusar
        // do que deixar a conversão encher a central.
        val estimativa = len / 1000L * 1_200_000L
        // A false return tells the caller to leave the selector open.
        if (!Armazenamento.cabe(estimativa)) {
            aviso(
                "Pouco espaço na central",
                "Para proteger o carro (sistema, mapas e atualizações), o VoltScreen não grava mais nada com a central quase cheia. Apague vídeos ou fotos que não usa e tente de novo. Veja o espaço em Configurações."
            )
            return false
        }
        // The name is taken from, in order: the original name, the file name of the path, the last
        // URI segment, then "video.mp4".
        val destino = Biblioteca.destinoPreparado(
            nomeOriginal ?: fontePath?.let { File(it).name } ?: fonteUri?.lastPathSegment?.substringAfterLast('/') ?: "video.mp4",
            fontePath,
            pasta,
            PreparoService.destinosReservados()
        )
        // The job starts at ini and lasts len milliseconds.
        PreparoService.iniciar(act, fonteUri, fontePath, ini, len, destino, doAura)
        andamento(Conversor.progresso) // barra aparece já; o % real chega pelo ouvinte
        return true
    }

    /** Liga a tela: vira ouvinte do conversor e mostra o que terminou
     *  enquanto estava fora. */
    fun vincular() {
        // Replaces any listener already registered.
        Conversor.tela = ouvinteTela
        // null hides the bar when the service is idle.
        andamento(if (PreparoService.ocupado()) Conversor.progresso else null)
        mostrarResultado()
    }

    fun soltar() {
        // The listener is cleared only if it is still this one, so a listener registered later by
        // another instance is left in place.
        if (Conversor.tela === ouvinteTela) Conversor.tela = null
    }

    /** Exibe os preparos que terminaram e atualiza a barra de andamento. */
    private fun mostrarResultado() {
        if (act.isFinishing) return
        // Results are taken from the service here and each one is shown below.
        val pendentes = PreparoService.tirarPendentes()
        andamento(if (PreparoService.ocupado()) Conversor.progresso else null)
        for (r in pendentes) mostrarUm(r)
    }

    private fun mostrarUm(r: PreparoService.Companion.Resultado) {
        val saida = r.saida
        when {
            saida != null -> {
                pronto(saida)
                val mb = saida.length() / (1024 * 1024)
                val srcFile = r.original?.let { File(it) }
                // The offer to delete the original appears only for doAura jobs whose original
                // file still exists.
                if (r.doAura && srcFile != null && srcFile.exists()) {
                    perguntarApagar(saida, srcFile, r.bytesOriginal)
                } else {
                    // max shows files under 1 MB as 1 MB.
                    Toast.makeText(act, "✔ \"${saida.name}\" pronto (${max(1L, mb)} MB)", Toast.LENGTH_LONG).show()
                }
            }
            // The "cancelado" error gets a short toast instead of an error dialog.
            r.erro == "cancelado" ->
                Toast.makeText(act, "Preparo cancelado", Toast.LENGTH_SHORT).show()
            else ->
                aviso("Não deu para preparar este vídeo", r.erro ?: "Erro desconhecido.")
        }
    }

    /** Mostra o andamento do preparo em curso e permite cancelar tudo. */
    fun confirmarCancelar() {
        // Nothing is running, so no dialog is opened.
        if (!PreparoService.ocupado()) {
            return
        }
        val dlg = novoDialogo()
        val box = caixa(dlg)
        val fila = PreparoService.naFila()
        // The percentage is truncated: 0.456 shows 45%.
        titulo(box, "PREPARANDO O VÍDEO · ${(Conversor.progresso * 100).toInt()}%")
        texto(
            box,
            "\"${PreparoService.nomeAtual ?: "vídeo"}\" está sendo preparado em segundo plano. " +
                    (if (fila > 0) "Depois dele, mais $fila na fila. " else "") +
                    "Quando terminar, ele aparece na biblioteca e chega um aviso.",
            TEXTO, 16f
        )
        if (fila > 0) texto(box, "Cancelar para o vídeo atual e também os $fila da fila.", FRACO, 14f)
        botoes(box, "CONTINUAR", "CANCELAR PREPARO", { dlg.dismiss() }, {
            dlg.dismiss()
            // Stops the current job and every queued one.
            PreparoService.cancelarTudo(act)
        })
        dlg.show()
    }

    /**
     * Vídeo pronto a partir de um original da pasta: o original continua lá
     * e o carro não o toca; o usuário decide apagar ou manter.
     */
    private fun perguntarApagar(novo: File, original: File, bytesOriginal: Long) {
        val dlg = novoDialogo()
        val box = caixa(dlg)
        titulo(box, "VÍDEO PRONTO")
        texto(box, "\"${novo.name}\" já está na biblioteca.", TEXTO, 18f)
        texto(
            box,
            "O original \"${original.name}\" (${bytesOriginal / (1024 * 1024)} MB) continua na pasta, mas o carro não toca ele. Quer apagar o original para liberar espaço?",
            FRACO, 15f
        )
        botoes(box, "MANTER", "APAGAR O ORIGINAL", { dlg.dismiss() }, {
            dlg.dismiss()
            // apagar reports whether the delete succeeded, and the toast follows that result.
            val ok = Biblioteca.apagar(original.absolutePath)
            Toast.makeText(act,
                if (ok) "Original apagado" else "Não deu para apagar o original",
                Toast.LENGTH_SHORT).show()
            pronto(novo)
        })
        dlg.show()
    }

    private fun aviso(t: String, msg: String) {
        val dlg = novoDialogo()
        val box = caixa(dlg)
        // Upper-cased with Portuguese rules.
        titulo(box, t.uppercase(Locale("pt", "BR")))
        texto(box, msg, TEXTO, 16f)
        botoes(box, "OK", null, { dlg.dismiss() }, null)
        dlg.show()
    }

    private fun novoDialogo(): Dialog =
        Dialog(act).apply {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            // A transparent window lets the rounded box drawn by caixa show its corners.
            window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }

    // The width is a fraction of the screen: 1920 px × 0.62 gives 1190 px. The ScrollView lets
    // long content scroll, and setLayout applies the same width to the window.
    private fun caixa(dlg: Dialog, largura: Float = 0.62f): LinearLayout {
        val box = LinearLayout(act).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(32), dp(26), dp(32), dp(24))
            background = GradientDrawable().apply {
                setColor(Tema.dialogo(Tema.atual(act)))
                cornerRadius = dp(18).toFloat()
                setStroke(dp(1), 0x33A78BFA)
            }
        }
        val scroll = ScrollView(act).apply {
            addView(box)
            isFillViewport = false
        }
        val w = (act.resources.displayMetrics.widthPixels * largura).toInt()
        dlg.setContentView(scroll, ViewGroup.LayoutParams(w, ViewGroup.LayoutParams.WRAP_CONTENT))
        dlg.window?.setLayout(w, ViewGroup.LayoutParams.WRAP_CONTENT)
        return box
    }

    private fun titulo(box: LinearLayout, s: String) {
        box.addView(TextView(act).apply {
            text = s; setTextColor(ROXO); textSize = 14f; letterSpacing = 0.10f
            typeface = Typeface.DEFAULT_BOLD
        })
    }

    private fun rotulo(box: LinearLayout, s: String) = TextView(act).apply {
        text = s; setTextColor(0x80FFFFFF.toInt()); textSize = 13f; letterSpacing = 0.10f
        setPadding(0, dp(18), 0, dp(8))
    }.also { box.addView(it) }

    // Adds the view to box and also returns it.
    private fun texto(box: LinearLayout, s: String, cor: Int, tam: Float) = TextView(act).apply {
        text = s; setTextColor(cor); textSize = tam; setPadding(0, dp(10), 0, 0)
        setLineSpacing(dp(3).toFloat(), 1f)
    }.also { box.addView(it) }

    /** Linha de botões alinhada ao fim; [meio] insere um terceiro botão entre
     *  os dois. Devolve o botão negativo. */
    private fun botoes(
        box: LinearLayout,
        neg: String,
        pos: String?,
        aoNeg: () -> Unit,
        aoPos: (() -> Unit)?,
        meio: String? = null,
        aoMeio: (() -> Unit)? = null,
    ): TextView {
        // Buttons appear in this order: negative, middle, positive. The middle and positive
        // buttons are added only when both their label and their action are non-null.
        val linha = LinearLayout(act).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.END
        }
        val btnNeg = botao(neg, primario = false, acao = aoNeg)
        linha.addView(btnNeg)
        meio?.let { m ->
            aoMeio?.let { a ->
                linha.addView(
                    botao(m, primario = false, acao = a),
                    LinearLayout.LayoutParams(-2, -2).apply { marginStart = dp(14) }
                )
            }
        }
        pos?.let { p ->
            aoPos?.let { a ->
                linha.addView(
                    botao(p, primario = true, acao = a),
                    LinearLayout.LayoutParams(-2, -2).apply { marginStart = dp(14) }
                )
            }
        }
        box.addView(linha, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(24) })
        // The negative button is returned so the caller can change its label later.
        return btnNeg
    }

    private fun botao(s: String, primario: Boolean, acao: () -> Unit) = TextView(act).apply {
        text = s; textSize = 16f; typeface = Typeface.DEFAULT_BOLD; letterSpacing = 0.05f
        setTextColor(if (primario) 0xFFFFFFFF.toInt() else TEXTO)
        gravity = Gravity.CENTER
        setPadding(dp(28), dp(14), dp(28), dp(14))
        setBackgroundResource(if (primario) R.drawable.bg_btn_apply else R.drawable.bg_effect_pill)
        setOnClickListener { acao() }
    }

    // One HandlerThread runs every MediaMetadataRetriever call in order, so the retriever is never
    // used by two threads at once.
    private inner class Quadros(uri: Uri?, path: String?) {
        private val fio = HandlerThread("aura-quadros").also { it.start() }
        private val h = Handler(fio.looper)
        private val mmr = MediaMetadataRetriever()
        @Volatile private var aberto = false
        init {
            // The source is opened on the worker thread. If that fails, aberto stays false and
            // every later request is silently dropped.
            h.post {
                try {
                    if (path != null && File(path).canRead()) mmr.setDataSource(path)
                    else mmr.setDataSource(act, uri)
                    aberto = true
                } catch (_: Throwable) {}
            }
        }
        private fun quadro(ms: Long, lado: Int, preciso: Boolean): Bitmap? {
            // The exact frame is slower; the nearest sync frame is a keyframe.
            val opcao = if (preciso) MediaMetadataRetriever.OPTION_CLOSEST else MediaMetadataRetriever.OPTION_CLOSEST_SYNC
            return try {
                // From API 27 the frame is scaled to fit a lado×lado box; older versions return it
                // at full size.
                if (Build.VERSION.SDK_INT >= 27) mmr.getScaledFrameAtTime(ms * 1000, opcao, lado, lado)
                else mmr.getFrameAtTime(ms * 1000, opcao)
            } catch (_: Throwable) { null }
        }
        fun miniaturas(
            total: Long,
            qtd: Int,
            entregar: (Int, Bitmap) -> Unit,
        ) {
            for (i in 0 until qtd) {
                h.post {
                    if (!aberto) return@post
                    // Takes each thumbnail from the middle of one of qtd equal slices. With a
                    // total of 12000 and qtd 4, the times are 1500, 4500, 7500 and 10500.
                    val bmp = quadro(total * (i * 2 + 1) / (qtd * 2), lado = 240, preciso = false) ?: return@post
                    ui.post { entregar(i, bmp) }
                }
            }
        }
        private val PREVIA = Any()
        fun previa(ms: Long, preciso: Boolean, entregar: (Bitmap) -> Unit) {
            // Primeiro o quadro rápido (keyframe); se pedido, completa com o
            // quadro exato. O token cancela pedidos antigos: arrastar não cria fila.
            h.removeCallbacksAndMessages(PREVIA)
            // Posting with the PREVIA token lets the next call drop requests that have not
            // started; a request already running finishes. The 90 ms delay for keyframe-only
            // requests merges quick drags into one fetch.
            h.postAtTime({
                if (!aberto) return@postAtTime
                quadro(ms, lado = 720, preciso = false)?.let { b -> ui.post { entregar(b) } }
                if (preciso) {
                    quadro(ms, lado = 720, preciso = true)?.let { b -> ui.post { entregar(b) } }
                }
            }, PREVIA, SystemClock.uptimeMillis() + if (preciso) 0L else 90L)
        }
        /**
         * Pending work is cleared, then the retriever is released and the thread ends on the
         * worker itself, after any task already running.
         */
        fun fechar() { h.removeCallbacksAndMessages(null); h.post { runCatching { mmr.release() }; fio.quitSafely() } }
    }
}
