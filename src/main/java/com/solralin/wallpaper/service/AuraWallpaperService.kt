package com.solralin.wallpaper.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Canvas
import android.location.LocationManager
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.SystemClock
import android.service.wallpaper.WallpaperService
import android.util.Log
import android.view.MotionEvent
import android.view.SurfaceHolder
import com.solralin.wallpaper.model.RetroStyle
import com.solralin.wallpaper.model.WallpaperMode
import com.solralin.wallpaper.modes.DadosCarro
import com.solralin.wallpaper.modes.Dinamico
import com.solralin.wallpaper.modes.EfeitoMusicaBase
import com.solralin.wallpaper.modes.RetroCena
import com.solralin.wallpaper.utils.Biblioteca
import com.solralin.wallpaper.utils.BydTelemetry
import com.solralin.wallpaper.utils.Contador
import com.solralin.wallpaper.utils.Conteudo
import com.solralin.wallpaper.utils.Musica
import com.solralin.wallpaper.utils.Ota
import com.solralin.wallpaper.utils.PerfilTela
import com.solralin.wallpaper.utils.Prefs
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** O papel de parede animado: o serviço cria um [AuraEngine], que desenha o modo escolhido em Prefs. */
class AuraWallpaperService : WallpaperService() {

    companion object {
        /** Enviado (setPackage) pela tela principal ao Aplicar: o engine relê as Prefs. */
        const val ACTION_RELOAD = "com.solralin.wallpaper.RELOAD"
        private const val TAG = "SolraLin"
        private val hora = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)

        /** Registro técnico: Logcat e o arquivo VoltScreen/voltscreen.log (até ~1 MB; o anterior
         *  fica em .log.1). Nunca lança. */
        @Synchronized
        fun alog(msg: String) {
            Log.d(TAG, msg)
            try {
                val f = File(Environment.getExternalStorageDirectory(), Biblioteca.PASTA_RAIZ + "/voltscreen.log")
                f.parentFile?.mkdirs()
                if (f.length() > 1_000_000) f.renameTo(File(f.path + ".1"))
                f.appendText("${hora.format(Date())} $msg\n")
            } catch (_: Throwable) {}
        }
    }

    override fun onCreate() {
        super.onCreate()
        BydTelemetry.init(this)
        Contador.iniciar(this)
        Conteudo.iniciar(this)
        Ota.iniciar(this)
        alog("servico: criado (telemetria ${BydTelemetry.status})")
    }

    override fun onDestroy() {
        Contador.parar()
        Conteudo.parar()
        Ota.parar()
        Musica.parar()
        super.onDestroy()
    }

    override fun onCreateEngine(): Engine = AuraEngine()

    inner class AuraEngine : Engine() {
        private val ctx: Context get() = this@AuraWallpaperService
        @Volatile var alive = false
        @Volatile var holder: SurfaceHolder? = null
        /** Desenho e estado de todos os ticks. */
        val handler = Handler(Looper.getMainLooper())
        /** IdleTick e Sentinela: mesma thread, mas fora do que switchMode limpa em [handler]. */
        val idleHandler = Handler(Looper.getMainLooper())
        /** Trabalho que não pode rodar no desenho (sessões de mídia). */
        private val fundo = HandlerThread("aura-fundo").apply { start() }
        private val bg = Handler(fundo.looper)
        @Volatile var glHandler: Handler? = null
        val TICK_MS = 33L
        var mode = WallpaperMode.RETRO
        /** Visibilidade do papel de parede. */
        @Volatile var kbVisible = false
        @Volatile var lastInteractionMs = SystemClock.uptimeMillis()
        var geracaoVista = -1

        // ── ocultar ícones ociosos ──
        var hideIconsOn = false
        var hideIconsDelayMs = 60_000L
        var ultimoHomeMs = 0L

        // ── DYNAMIC ──
        lateinit var dinamico: Dinamico
        val dados = DadosCarro()
        @Volatile var dynSpeed = 0f
        @Volatile var dynSpeedCanAt = 0L
        @Volatile var dynGpsKmh = 0f
        var dynGear: String? = null
        var dynSoc: Int? = null
        var dynRange: Int? = null
        var dynTestMode = false
        var testeModo: String? = null
        var dynUltimoQuadro = 0L
        var dynW = 0
        var dynH = 0
        var dynLimpar = 0
        private var ultimaTelemetria = 0L
        private var quadros = 0
        private var somaMs = 0f
        private var picoMs = 0f
        private val dynamicTick = DynamicTick(this)
        private val loc = LocListener(this)
        private var locAtivo = false

        // ── VIDEO ──
        /** Vídeos aplicados (caminhos ou URIs), o atual e o intervalo entre trocas. */
        var videos: List<String> = emptyList()
        var videoIdx = 0
        private var videoDuracaoMs = 30_000L
        /** Índice da transição em Prefs.VIDEO_TRANS. */
        @Volatile private var transicao = 0
        @Volatile private var videoGL: VideoGL? = null
        /** O player na tela (ou o que entra) e o que sai durante a transição. */
        private var player: androidx.media3.exoplayer.ExoPlayer? = null
        private var playerVelho: androidx.media3.exoplayer.ExoPlayer? = null
        @Volatile var saidaNova: VideoGL.Saida? = null
            private set
        @Volatile private var saidaVelha: VideoGL.Saida? = null
        @Volatile var transInicio = 0L
        @Volatile var aguardandoNovo = false
        @Volatile var videoAspecto = 16f / 9f
        @Volatile var videoRetrato = false
        var falhasSeguidas = 0
        @Volatile var misturaAtiva = false
        var misturaFalhas = 0
        var misturaSemVideo = false
        @Volatile var misturaUltimoDesenho = 0L
        private val TRANS_MS = 1200f
        private val transTick = TransTick(this)
        private val trocaVideo = Runnable { abrirVideo((videoIdx + 1) % videos.size) }
        private val soltarVelho = Runnable { if (transInicio == 0L && !aguardandoNovo) soltarPlayerVelho() }
        // ── RETRO ──
        var retroStyle = RetroStyle.P1Y_CLASSIC
        /** Relógios de RetroTick e de DemoTickRunnable, em segundos. */
        var t = 0f
        var demoT = 0f
        /** 0 Enduro, 1 Arcade, 2 Top Gear; negativo nos estilos de RetroTick. */
        var demoScene = 0
        /** Agulha do VU (0..1), seguida por [updateFft]. */
        var vuNivel = 0f
        private val retroTick = RetroTick(this)
        private val demoTick = DemoTickRunnable(this)

        private val recarregar = object : BroadcastReceiver() {
            override fun onReceive(c: Context, i: Intent) {
                alog("reload: broadcast recebido")
                switchMode()
            }
        }

        /** Faixa da sessão de mídia, lida em [bg] a cada 2 s enquanto um estilo de música roda. */
        private val faixaTick = object : Runnable {
            override fun run() {
                val d = dinamico as? EfeitoMusicaBase ?: return
                bg.post {
                    val f = Musica.faixaAtual(ctx)
                    // A new track: the heart starts from the liked state the player exposes.
                    val nova = f?.titulo != d.faixa?.titulo || f?.artista != d.faixa?.artista
                    val curtida = if (nova) Musica.estaCurtida(ctx) else null
                    handler.post { if (d === dinamico) { d.faixa = f; if (nova) d.curtida = curtida } }
                }
                handler.postDelayed(this, 2000)
            }
        }

        override fun onCreate(surfaceHolder: SurfaceHolder) {
            super.onCreate(surfaceHolder)
            alive = true
            setTouchEventsEnabled(true)
            val f = IntentFilter(ACTION_RELOAD)
            if (Build.VERSION.SDK_INT >= 33) ctx.registerReceiver(recarregar, f, Context.RECEIVER_NOT_EXPORTED)
            else ctx.registerReceiver(recarregar, f)
            idleHandler.post(IdleTick(this))
            idleHandler.post(Sentinela(this, this@AuraWallpaperService))
            switchMode()
        }

        override fun onSurfaceCreated(h: SurfaceHolder) { holder = h }

        override fun onSurfaceChanged(h: SurfaceHolder, format: Int, width: Int, height: Int) {
            holder = h
            dynLimpar = 3
            if (mode == WallpaperMode.VIDEO && videoGL == null) iniciarVideo()
        }

        override fun onSurfaceDestroyed(h: SurfaceHolder) { holder = null; pararVideo() }

        override fun onVisibilityChanged(visible: Boolean) { kbVisible = visible }

        override fun onTouchEvent(e: MotionEvent) {
            lastInteractionMs = SystemClock.uptimeMillis()
            if (mode != WallpaperMode.DYNAMIC || e.actionMasked != MotionEvent.ACTION_UP || dynW == 0) return
            val d = dinamico as? EfeitoMusicaBase ?: return
            val (x, y, w, h) = PerfilTela.toqueVirtual(e.x, e.y, dynW.toFloat(), dynH.toFloat())
            val agora = SystemClock.uptimeMillis()
            if (d.coracaoPegou(x, y, w, h)) {
                // Otimista: o coração muda na hora; o comando vai à sessão fora do desenho.
                val antes = d.curtida
                val nova = antes != true
                d.curtida = nova; d.curtidoTexto = if (nova) "Curtida" else "Removida"; d.curtidoMs = agora
                bg.post {
                    val r = Musica.curtir(ctx)
                    alog("musica: curtir -> $r")
                    // The heart ends as the player did: set back when it had no action, or the other way round.
                    handler.post {
                        if (r == Musica.Curtida.SEM_ACAO) { d.curtida = antes; d.curtidoTexto = ""; d.curtidoMs = 0L }
                        else { d.curtida = r == Musica.Curtida.CURTIU; d.curtidoTexto = if (d.curtida == true) "Curtida" else "Removida" }
                    }
                }
            } else if (d.playPegou(x, y, w, h)) {
                d.tocandoLocal = d.faixa?.tocando != true; d.playPressMs = agora
                bg.post { Musica.tocarPausar(ctx) }
            }
        }

        override fun onDestroy() {
            alive = false
            handler.removeCallbacksAndMessages(null)
            idleHandler.removeCallbacksAndMessages(null)
            pararDinamico()
            pararVideo()
            try { ctx.unregisterReceiver(recarregar) } catch (_: Throwable) {}
            fundo.quitSafely()
            super.onDestroy()
        }

        /** Relê as Prefs e recomeça o modo escolhido. Roda na thread principal (broadcast e Sentinela). */
        fun switchMode() {
            handler.removeCallbacksAndMessages(null)
            pararDinamico()
            pararVideo()
            pararRetro()
            geracaoVista = Prefs.getGeneration(ctx)
            mode = Prefs.getMode(ctx)
            hideIconsOn = Prefs.getHideIcons(ctx)
            hideIconsDelayMs = Prefs.getHideIconsDelay(ctx) * 1000L
            dynLimpar = 3
            alog("switchMode: $mode (geracao $geracaoVista)")
            when (mode) {
                WallpaperMode.DYNAMIC -> iniciarDinamico()
                WallpaperMode.VIDEO -> iniciarVideo()
                WallpaperMode.RETRO -> iniciarRetro()
                // CAROUSEL, VIDEO e RETRO chegam com os próprios ticks.
                else -> Musica.parar()
            }
        }

        private fun iniciarDinamico() {
            val estilo = Prefs.getDynamicStyle(ctx)
            val d = Dinamico.criar(estilo)
            d.carregar(ctx)
            if (estilo in Dinamico.COM_COR) d.corTema = Prefs.getPainelCor(ctx, estilo)
            (d as? EfeitoMusicaBase)?.estiloNome = estilo
            dinamico = d
            if (!d.usaMusica) Musica.parar() else if (!Musica.iniciar()) alog("musica: ${Musica.status}")
            dynUltimoQuadro = 0L
            try {
                (ctx.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
                    .requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000L, 0f, loc, handler.looper)
                locAtivo = true
            } catch (t: Throwable) { alog("gps: sem acesso ($t)") }
            alog("dinamico: $estilo")
            handler.post(dynamicTick)
            handler.post(faixaTick)
        }

        private fun pararDinamico() {
            if (locAtivo) (ctx.getSystemService(Context.LOCATION_SERVICE) as LocationManager).removeUpdates(loc)
            locAtivo = false
            if (mode == WallpaperMode.DYNAMIC && ::dinamico.isInitialized) dinamico.liberar()
        }

        /** Modo VIDEO: os vídeos aplicados, um por vez, trocando a cada getVideoDuration s. Espera a superfície. */
        private fun iniciarVideo() {
            Musica.parar()
            videos = Prefs.getVideoSelection(ctx).ifEmpty {
                listOfNotNull((Prefs.getFilePath(ctx) ?: Prefs.getUri(ctx)?.toString()).takeIf { Prefs.isVideo(ctx) })
            }
            if (videos.isEmpty() || holder == null) { alog("video: ${videos.size} video(s), superficie ${holder != null}"); return }
            transicao = Prefs.VIDEO_TRANS.indexOf(Prefs.getVideoTransition(ctx))
            videoDuracaoMs = Prefs.getVideoDuration(ctx) * 1000L
            falhasSeguidas = 0
            val gl = VideoGL({ alog(it) }) { quadroChegou(it) }
            videoGL = gl; glHandler = gl.handler
            if (misturaAtiva) gl.handler.post(MisturaTick(this))
            abrirVideo(0)
        }

        /** Abre o vídeo [i] num player novo (mudo); o da tela sai pela transição quando o novo tiver quadro. */
        private fun abrirVideo(i: Int) {
            val gl = videoGL ?: return
            player?.let { soltarPlayerVelho(); playerVelho = it; saidaVelha = saidaNova }
            videoIdx = i
            transInicio = 0L
            aguardandoNovo = playerVelho != null
            val s = gl.Saida()
            saidaNova = s
            val v = videos[i]
            player = androidx.media3.exoplayer.ExoPlayer.Builder(ctx).build().apply {
                addListener(VideoPlayerListener(SystemClock.elapsedRealtime(), this@AuraEngine, this@AuraWallpaperService))
                volume = 0f
                // The mixture moves on at the end of each video; VIDEO repeats it until the next change.
                repeatMode = if (misturaAtiva) androidx.media3.common.Player.REPEAT_MODE_OFF else androidx.media3.common.Player.REPEAT_MODE_ONE
                setVideoSurface(s.surface)
                setMediaItem(androidx.media3.common.MediaItem.fromUri(if ("://" in v) android.net.Uri.parse(v)
                    else Prefs.getUriForPath(ctx, v) ?: android.net.Uri.fromFile(File(v))))
                playWhenReady = true
                prepare()
            }
            if (aguardandoNovo) { gl.handler.removeCallbacks(transTick); gl.handler.post(transTick) }
            handler.removeCallbacks(trocaVideo)
            if (videos.size > 1 && !misturaAtiva) handler.postDelayed(trocaVideo, videoDuracaoMs)
            alog("video: ${i + 1}/${videos.size} $v")
        }

        private fun soltarPlayerVelho() {
            playerVelho?.release(); playerVelho = null
            saidaVelha?.let { saidaVelha = null; it.liberar() }
        }

        /** Quadro novo numa saída (thread-GL): o primeiro do vídeo que entra começa a transição. */
        private fun quadroChegou(s: VideoGL.Saida) {
            if (s === saidaNova && aguardandoNovo) { aguardandoNovo = false; transInicio = SystemClock.uptimeMillis() }
            desenharVideo()
        }

        fun videoAtivo() = videoGL != null

        /** Compõe e apresenta o quadro (thread-GL): o vídeo que sai e o que entra, no ponto da transição. */
        fun desenharVideo() {
            val gl = videoGL ?: return
            val nova = saidaNova ?: return
            val agora = SystemClock.uptimeMillis()
            var p = if (aguardandoNovo) 0f else 1f
            if (transInicio != 0L) {
                p = ((agora - transInicio) / TRANS_MS).coerceAtMost(1f)
                if (p >= 1f) { transInicio = 0L; handler.post(soltarVelho) }
            }
            if (!aguardandoNovo) { nova.aspecto = videoAspecto; nova.retrato = videoRetrato }
            gl.desenhar(holder?.surface, saidaVelha, nova, p, transicao)
            misturaUltimoDesenho = agora
        }

        /** Erro do player: o próximo vídeo; desiste após uma volta inteira (3 no mínimo) sem um quadro. */
        fun videoFalhou(motivo: String) {
            if (videoGL == null) return
            falhasSeguidas++
            if (misturaAtiva && ++misturaFalhas >= 3) misturaSemVideo = true
            // The failed player goes; the one still on screen stays until the next has a frame.
            player?.release(); player = null
            saidaNova?.let { saidaNova = null; it.liberar() }
            if (falhasSeguidas >= maxOf(3, videos.size)) {
                alog("video: desisto depois de $falhasSeguidas falhas ($motivo)")
                pararVideo()
                return
            }
            alog("video: falhou ($motivo), proximo")
            abrirVideo((videoIdx + 1) % videos.size)
        }

        /** Fim de um vídeo da mistura (que não repete): o próximo do rodízio. */
        fun misturaAvancar(motivo: String) {
            if (!misturaAtiva || videoGL == null) return
            alog("mistura: $motivo")
            abrirVideo((videoIdx + 1) % videos.size)
        }

        /** Solta players, saídas e a thread-GL (troca de modo, perda da superfície, fim do engine). */
        private fun pararVideo() {
            handler.removeCallbacks(trocaVideo)
            misturaAtiva = false
            val gl = videoGL ?: return
            videoGL = null; glHandler = null
            transInicio = 0L; aguardandoNovo = false
            soltarPlayerVelho()
            player?.release(); player = null
            saidaNova?.let { saidaNova = null; it.liberar() }
            gl.encerrar()
        }
        /** RETRO: relógios e VU em RetroTick, cenas em DemoTickRunnable; só o VU ouve a música. */
        private fun iniciarRetro() {
            retroStyle = Prefs.getRetroStyle(ctx)
            if (retroStyle != RetroStyle.VU_METER) Musica.parar() else if (!Musica.iniciar()) alog("musica: ${Musica.status}")
            demoScene = retroStyle.ordinal - RetroStyle.ENDURO.ordinal
            alog("retro: $retroStyle")
            handler.post(if (demoScene >= 0) demoTick else retroTick)
        }

        private fun pararRetro() { if (mode == WallpaperMode.RETRO) Musica.parar() }

        /** O VU segue o som: o nível de Musica, com a balística da agulha. */
        fun updateFft() { vuNivel = RetroCena.nivelVu(vuNivel) }
        fun drawP1yClassic(c: Canvas) = RetroCena.p1yClassic(c)
        fun drawP80Blue(c: Canvas) = RetroCena.p80Blue(c, t)
        fun drawVuMeter(c: Canvas) = RetroCena.vuMeter(c, vuNivel)
        fun drawEnduro(c: Canvas) = RetroCena.enduro(c, demoT)
        fun drawArcade(c: Canvas) = RetroCena.arcade(c, demoT)
        fun drawTopGear(c: Canvas) = RetroCena.topGear(c, demoT)

        /** Lê a telemetria do carro (reflexão, cara): no máximo a cada 500 ms. */
        fun pollTelemetria() {
            val agora = SystemClock.uptimeMillis()
            if (agora - ultimaTelemetria < 500L) return
            ultimaTelemetria = agora
            val t = BydTelemetry
            t.velocidadeKmh()?.let { dynSpeed = it; dynSpeedCanAt = agora }
            dynGear = t.marcha(); dynSoc = t.soc(); dynRange = t.autonomiaKm()
            dados.modo = t.modoConducao()
            dados.odometroKm = t.odometroKm(); dados.tripKm = t.tripAKm(); dados.soh = t.soh()
            dados.consumo = t.consumo50km(); dados.consumoTotal = t.consumoMedio()
            dados.tempBateria = t.tempBateria(); dados.tempExterna = t.tempExterna()
            dados.celulaMaxMv = t.celulaMaxMv(); dados.celulaMinMv = t.celulaMinMv()
            dados.portasLidas = t.portas(dados.aberta)
            dados.correnteA = t.correnteHvA()
        }

        /** Custo do quadro: a cada 300 quadros registra média e pico. */
        fun medirQuadro(ms: Float, dt: Float) {
            quadros++; somaMs += ms; picoMs = maxOf(picoMs, ms)
            if (quadros < 300) return
            alog(String.format(Locale.US, "quadro: media %.1f ms, pico %.1f ms, dt %.3f s", somaMs / quadros, picoMs, dt))
            quadros = 0; somaMs = 0f; picoMs = 0f
        }

        /** Leva a launcher à página vazia: Home de novo volta à página inicial, que o usuário deixa vazia. */
        fun irParaPaginaVazia() {
            ultimoHomeMs = SystemClock.uptimeMillis()
            try {
                ctx.startActivity(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            } catch (t: Throwable) { alog("ocultarIcones: $t") }
        }
    }
}
