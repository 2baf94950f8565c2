package com.solralin.wallpaper.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.IBinder
import android.os.SystemClock
import androidx.core.app.NotificationCompat
import com.solralin.wallpaper.ui.MainActivity
import com.solralin.wallpaper.utils.Conversor
import com.solralin.wallpaper.utils.VideoInfo
import java.io.File
import java.util.ArrayDeque
import java.util.ArrayList

/**
 * Prepara vídeos dentro de um Serviço em primeiro plano: notificação com barra de progresso e o
 * resultado (pronto ou erro) avisado também por notificação — independe de a atividade estar
 * aberta. A tela APENAS exibe; quem converte é este serviço, uma vez por vídeo.
 */
class PreparoService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        criarCanal()
        // A service launched with startForegroundService must call startForeground promptly, even
        // when it only cancels, so this comes before anything else.
        startForeground(
            ID_PROGRESSO,
            notifProgresso(atual?.destino?.name ?: "vídeo", Conversor.progresso),
        )
        // The queue is emptied before cancelling, so the fim callback's proximo finds nothing left
        // and stops the service instead of starting the next video.
        if (intent?.action == ACAO_CANCELAR) { synchronized(fila) { fila.clear() }; Conversor.cancelar(); return START_NOT_STICKY }
        // Without a destination nothing is queued, and the intent only wakes the queue.
        val destino = intent?.getStringExtra("destino")?.let { File(it) }
        if (intent != null && destino != null) {
            synchronized(fila) {
                // If the intent lacks "dur", the cut defaults to 20 000 ms starting at 0.
                fila.add(Pedido(
                    intent.data, intent.getStringExtra("path"),
                    intent.getLongExtra("ini", 0L), intent.getLongExtra("dur", 20_000L),
                    destino, intent.getBooleanExtra("doAura", false),
                ))
            }
        }
        // A new request is only queued while one is running; terminar takes the next one.
        if (atual == null && !Conversor.rodando) proximo()
        return START_NOT_STICKY
    }

    private fun proximo() {
        val pedido = synchronized(fila) {
            // atual is set under the same lock that removes the request, so destinosReservados and
            // fontesEmUso always see it in either the queue or atual. A request already taken by
            // the other thread (a new one arriving as the last one ends) is left to run alone.
            if (atual != null) return
            fila.pollFirst().also { atual = it }
        }
        // An empty queue ends the service and removes the progress notification.
        if (pedido == null) { stopForeground(STOP_FOREGROUND_REMOVE); stopSelf(); return }
        val uri = pedido.uri
        val path = pedido.path
        val doAura = pedido.doAura
        val ini = pedido.ini
        val dur = pedido.dur
        val destino = pedido.destino
        val nome = destino.name
        getSystemService(NotificationManager::class.java).notify(ID_PROGRESSO, notifProgresso(nome, 0f))
        // Reading the video and converting run on their own thread; the callbacks below also
        // arrive off the main thread.
        Thread({
            val info = VideoInfo.ler(this, uri, path)
            if (info == null) terminar(nome, null, "Não deu para abrir este vídeo.", path, 0, doAura)
            else {
                nomeAtual = nome
                Conversor.ouvinte = object : Conversor.Ouvinte {
                    override fun progresso(frac: Float) {
                        val agora = SystemClock.uptimeMillis()
                        // Notifications are limited to one per second, while the screen gets every
                        // progress callback.
                        if (agora - ultimaNotif > 1000) {
                            ultimaNotif = agora
                            getSystemService(NotificationManager::class.java)
                                .notify(ID_PROGRESSO, notifProgresso(nome, frac))
                        }
                        // A failure in the screen must not interrupt the conversion.
                        runCatching { Conversor.tela?.progresso(frac) }
                    }
                    override fun fim(saida: File?, erro: String?) =
                        terminar(nome, saida, erro, path, info.bytes, doAura)
                }
                // iniciar returns false when another conversion is running; that request ends with
                // an error and the queue moves on.
                if (!Conversor.iniciar(this, uri, path, info, ini, dur, destino))
                    terminar(nome, null, "Já tem um vídeo sendo preparado.", path, 0, doAura)
            }
        }, "aura-preparo").start()
    }

    private var ultimaNotif = 0L

    /**
     * The result goes into pendentes before atual is cleared, so a caller that sees ocupado()
     * false already finds it there.
     */
    private fun terminar(nome: String, saida: File?, erro: String?, path: String?, bytes: Long, doAura: Boolean) {
        nomeAtual = null
        // Guarda o resultado para o app buscar quando voltar à tela, mesmo que tenha sido fechado no meio.
        synchronized(pendentes) { pendentes.add(Resultado(saida, erro, path, bytes, doAura)) }
        atual = null
        runCatching { Conversor.tela?.fim(saida, erro) } // entrega direto, se a tela estiver viva
        // A cancellation is still recorded in pendentes but gets no completion notification.
        if (erro != "cancelado") {
            getSystemService(NotificationManager::class.java).notify(
                ID_PRONTO,
                NotificationCompat.Builder(this, CANAL)
                    .setSmallIcon(if (saida != null) android.R.drawable.stat_sys_download_done
                        else android.R.drawable.stat_notify_error)
                    .setContentTitle(if (saida != null) "Vídeo pronto para o carro"
                        else "Não deu para preparar o vídeo")
                    .setContentText(when {
                        saida != null -> "\"${saida.name}\" já está na biblioteca do VoltScreen"
                        erro != null -> erro
                        else -> nome
                    })
                    .setContentIntent(abrirApp())
                    .setAutoCancel(true)
                    .build(),
            )
        }
        // This runs on the worker thread; each finished video starts the next one from here.
        proximo() // segue para o próximo da fila, se houver
    }

    private fun abrirApp() = PendingIntent.getActivity(
        this, 0, Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )

    private fun notifProgresso(nome: String, frac: Float): Notification {
        // Request code 1 keeps this PendingIntent apart from abrirApp's, which uses 0.
        val cancelar = PendingIntent.getService(
            this, 1, Intent(this, PreparoService::class.java).setAction(ACAO_CANCELAR),
            PendingIntent.FLAG_IMMUTABLE,
        )
        // Indica quantos restam na fila (já informados, ainda não convertidos).
        val resto = naFila().takeIf { it > 0 }?.let { " · mais $it na fila" }.orEmpty()
        // Progress uses 1000 steps; frac 0.4567 shows "45%" and bar position 456.
        return NotificationCompat.Builder(this, CANAL)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setContentTitle("Preparando vídeo para o carro · ${(frac * 100).toInt()}%$resto")
            .setContentText(nome)
            .setProgress(1000, (frac * 1000).toInt(), false)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setContentIntent(abrirApp())
            .addAction(android.R.drawable.ic_menu_close_clear_cancel, "Cancelar", cancelar)
            .build()
    }

    private fun criarCanal() {
        val nm = getSystemService(NotificationManager::class.java)
        // The channel is created only once; IMPORTANCE_LOW keeps the progress updates silent.
        if (nm.getNotificationChannel(CANAL) == null)
            nm.createNotificationChannel(NotificationChannel(CANAL, "Preparo de vídeo", NotificationManager.IMPORTANCE_LOW).apply {
                description = "Progresso ao preparar vídeos para o carro"
                setShowBadge(false)
            })
    }

    companion object {
        private const val CANAL = "solralin_preparo"
        private const val ID_PROGRESSO = 4201
        private const val ID_PRONTO = 4202
        private const val ACAO_CANCELAR = "com.solralin.wallpaper.PREPARO_CANCELAR"

        class Pedido(
            val uri: Uri?, val path: String?, val ini: Long, val dur: Long,
            val destino: File, val doAura: Boolean,
        )

        data class Resultado(
            val saida: File?, val erro: String?, val original: String?,
            val bytesOriginal: Long, val doAura: Boolean,
        )

        /** Nome do vídeo sendo convertido agora; null quando nenhum. */
        @Volatile var nomeAtual: String? = null

        /**
         * Resultados prontos (ou que falharam) guardados pelo serviço até serem retirados com
         * tirarPendentes(), que os devolve e esvazia a lista.
         */
        private val pendentes = ArrayList<Resultado>()
        /**
         * Copying and clearing under one lock returns each result exactly once.
         */
        fun tirarPendentes(): List<Resultado> = synchronized(pendentes) {
            pendentes.toList().also { pendentes.clear() }
        }

        // Fila em memória dos vídeos informados; atual é o que está sendo preparado.
        private val fila = java.util.ArrayDeque<Pedido>()
        @Volatile private var atual: Pedido? = null
        fun naFila() = synchronized(fila) { fila.size }

        /** Caminhos de destino que a fila (e o em processamento) ainda vão gravar. */
        fun destinosReservados(): Set<String> = synchronized(fila) {
            (fila.map { it.destino.absolutePath } + listOfNotNull(atual?.destino?.absolutePath)).toSet()
        }
        /** Caminhos dos vídeos ORIGINAIS que ainda serão processados (fila + o em curso). */
        fun fontesEmUso(): Set<String> = synchronized(fila) {
            (fila.mapNotNull { it.path } + listOfNotNull(atual?.path)).toSet()
        }
        /** Tem alguém mexendo: convertendo, preparando, ou já informado pra vir. */
        fun ocupado() = Conversor.rodando || atual != null || naFila() > 0

        /** Cancela o em curso E esvazia a fila inteira. */
        fun cancelarTudo(ctx: Context) {
            synchronized(fila) { fila.clear() }
            Conversor.cancelar()
        }

        fun iniciar(ctx: Context, uri: Uri?, path: String?, inicioMs: Long, duracaoMs: Long, destino: File, doAura: Boolean) {
            ctx.startForegroundService(Intent(ctx, PreparoService::class.java).apply {
                // Grants the service read access to the content URI chosen by the user.
                if (uri != null) { data = uri; addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION) }
                putExtra("path", path); putExtra("ini", inicioMs); putExtra("dur", duracaoMs)
                putExtra("destino", destino.absolutePath) // coloca o caminho como string (o serviço reconstrói o Pedido)
                putExtra("doAura", doAura)
            })
        }
    }
}
