package com.solralin.wallpaper.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RadialGradient
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.location.LocationManager
import android.media.ExifInterface
import android.net.Uri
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
import com.solralin.wallpaper.model.CarouselEffect
import com.solralin.wallpaper.model.WallpaperMode
import com.solralin.wallpaper.modes.DadosCarro
import com.solralin.wallpaper.modes.Dinamico
import com.solralin.wallpaper.modes.EfeitoFotos
import com.solralin.wallpaper.modes.EfeitoMusicaBase
import com.solralin.wallpaper.modes.RetroCena
import com.solralin.wallpaper.modes.MosaicoEfeito
import com.solralin.wallpaper.modes.SlideExtraEfeito
import com.solralin.wallpaper.utils.Biblioteca
import com.solralin.wallpaper.utils.BydTelemetry
import com.solralin.wallpaper.utils.Cidades
import com.solralin.wallpaper.utils.Contador
import com.solralin.wallpaper.utils.Conteudo
import com.solralin.wallpaper.utils.Lugares
import com.solralin.wallpaper.utils.Minimizar
import com.solralin.wallpaper.utils.Musica
import com.solralin.wallpaper.utils.Ota
import com.solralin.wallpaper.utils.PerfilTela
import com.solralin.wallpaper.utils.Prefs
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.Random
import kotlin.math.PI
import kotlin.math.sin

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
        @Volatile var visivel = false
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

        // ── CAROUSEL ──
        /** Fotos do carrossel (caminhos, ou URIs content:// e file://): [fotosDoCarrossel]. */
        var kbPaths: List<String> = emptyList()
        var kbIdx = 0
        /** Segundos por foto (Prefs.getCarouselDuration); também a vida de cada foto da mesa e de cada dupla do caderno. */
        var kbDuration = Prefs.DEFAULT_CAROUSEL_DURATION.toFloat()
        var kbProgress = 0f
        val KB_FADE_AT = 0.85f
        var kbFade = 0f
        var kbFading = false
        var kbLoadingNext = false
        var kbBmpCurrent: Bitmap? = null
        var kbBmpNext: Bitmap? = null
        val COLLAGE_MAX = 4
        val collage = ArrayList<CollagePhoto>()
        var collageLastSpawn = 0L
        /** A mesa, fundo da colagem, do caderno e do dominó. */
        var collageBg: Bitmap? = null
        /** Caderno de férias: [0,1] a dupla na tela, [2,3] a seguinte. */
        val cadPag = arrayOfNulls<Bitmap>(4)
        var cadCarregando = false
        var cadUltimaVirada = 0L
        var cadViradaInicio = 0L
        var cadParado = false
        var cadDesenhadoA: Bitmap? = null
        var cadDesenhadoB: Bitmap? = null
        val CAD_PW = 10f
        val CAD_PH = 9f
        val CAD_VIRADA_MS = 1400f
        /** Furos das argolas: distância da lombada e raio, em frações da altura da página. */
        val CAD_FURO = 0.045f
        val CAD_FURO_R = 0.012f
        val CAD_ANEIS = 8
        val cadTinta = Paint(Paint.ANTI_ALIAS_FLAG)
        val cadPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
        val cadSombra = Paint()
        val cadRect = RectF()
        val cadPath = Path()
        val cadDst = FloatArray(8)
        /** Dominó: DOM_PECAS fotos em pé, lado a lado, que se levantam, balançam e tombam em cascata. */
        @Volatile var domAtivo = false
        var domFase = DomFase.CARREGANDO
        var domParadoDesenhado = false
        private val DOM_PECAS = 4
        private var domPecas: List<Bitmap>? = null
        private var domProximas: List<Bitmap>? = null
        private var domCarregando = false
        private var domDesde = 0L
        /** MOSAICO e PAREDE ([MosaicoEfeito]), PELICULA, PERSIANA e GALERIA ([SlideExtraEfeito]). */
        private var efeitoFotos: EfeitoFotos? = null
        private var efeitoUltimo = 0L
        private var fotoProx = 0
        /** Muda a cada parada do carrossel: o que chega atrasado do fundo é descartado. */
        private var carrosselGeracao = 0
        private val enfeites = ArrayList<FloatArray>()   // x, y, queda px/s, ângulo, fase, cor
        private val rnd = Random()
        private val matriz = Matrix()
        private val fotoPaint = Paint(Paint.FILTER_BITMAP_FLAG)
        private val sombraPaint = Paint()
        private val enfeitePaint = Paint(Paint.ANTI_ALIAS_FLAG)
        private val kbTick = KbTick(this, this@AuraWallpaperService)
        private val collageTick = CollageTickRunnable(this)
        private val cadernoTick = CadernoTickRunnable(this)
        private val dominoTick = DominoTickRunnable(this)
        /** Desenha o [efeitoFotos] no intervalo que ele pede. */
        private val efeitoTick = object : Runnable {
            override fun run() {
                val ef = efeitoFotos ?: return
                if (!alive) return
                val h = holder ?: run { handler.postDelayed(this, TICK_MS); return }
                val agora = SystemClock.uptimeMillis()
                val dt = if (efeitoUltimo == 0L) TICK_MS / 1000f else ((agora - efeitoUltimo) / 1000f).coerceAtMost(0.3f)
                efeitoUltimo = agora
                var c: Canvas? = null
                try { c = h.lockCanvas() } catch (_: Throwable) {}
                c?.let {
                    try { ef.draw(it, dt) } catch (t: Throwable) { alog("efeito ${ef.estilo} ERRO: $t") }
                    finally { h.unlockCanvasAndPost(it) }
                }
                handler.postDelayed(this, ef.intervaloMs())
            }
        }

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

        override fun onVisibilityChanged(visible: Boolean) {
            visivel = visible
            if (visible) bg.post { Minimizar.curarSeMorto(ctx) }   // re-arms a Minimizar service that died
        }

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
            pararCarrossel()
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
            pararCarrossel()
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
                WallpaperMode.CAROUSEL -> iniciarCarrossel()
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

        // ── CAROUSEL ──
        /** As fotos que o papel de parede mostra: a biblioteca (Fotos/ e suas categorias), só a categoria
         *  aplicada (Prefs.TODAS: todas), menos as deixadas de fora. */
        fun fotosDoCarrossel(): List<String> {
            val cat = Prefs.getFotosCategoria(ctx)
            val fora = Prefs.getFotosFora(ctx)
            return Biblioteca.fotos().arquivos.filter { it !in fora && (cat == Prefs.TODAS || Biblioteca.categoriaFoto(it) == cat) }
        }

        private fun iniciarCarrossel() {
            Musica.parar()
            kbDuration = Prefs.getCarouselDuration(ctx).toFloat()
            kbPaths = fotosDoCarrossel()
            fotoProx = 0
            val ef = Prefs.getCarouselEffect(ctx)
            alog("carrossel: $ef, ${kbPaths.size} fotos, ${kbDuration.toInt()} s")
            val duracao = kbDuration.toInt()
            // Sem fotos, cada efeito cai no KbTick (tela preta); o dominó também com menos fotos que peças.
            if (kbPaths.isEmpty()) return iniciarKb()
            when (ef) {
                CarouselEffect.COLLAGE -> { collageLastSpawn = 0L; handler.post(collageTick) }
                CarouselEffect.CADERNO -> { carregarDupla(0); handler.post(cadernoTick) }
                CarouselEffect.DOMINO -> if (kbPaths.size < DOM_PECAS) iniciarKb() else {
                    domAtivo = true; domFase = DomFase.CARREGANDO; domParadoDesenhado = false
                    handler.post(dominoTick)
                }
                CarouselEffect.MOSAICO, CarouselEffect.PAREDE ->
                    iniciarEfeito(MosaicoEfeito(ctx, ef.name, kbPaths, duracao, handler) { alog(it) })
                CarouselEffect.PELICULA, CarouselEffect.PERSIANA, CarouselEffect.GALERIA ->
                    iniciarEfeito(SlideExtraEfeito(ctx, ef.name, kbPaths, duracao, handler) { alog(it) })
                else -> iniciarKb()
            }
        }

        /** Ken Burns, esmaecer, deslize e zoom: a primeira foto já decodificada, as seguintes pelo KbTick. */
        private fun iniciarKb() {
            kbIdx = 0; kbProgress = 0f; kbFade = 0f; kbFading = false; kbLoadingNext = false
            kbBmpCurrent = kbPaths.firstOrNull()?.let { fotoTelaCheia(it) }
            handler.post(kbTick)
        }

        private fun iniciarEfeito(ef: EfeitoFotos) {
            efeitoFotos = ef
            efeitoUltimo = 0L
            handler.post(efeitoTick)
        }

        private fun pararCarrossel() {
            carrosselGeracao++
            domAtivo = false
            efeitoFotos?.liberar(); efeitoFotos = null
            kbBmpCurrent?.recycle(); kbBmpNext?.recycle(); kbBmpCurrent = null; kbBmpNext = null
            collage.forEach { it.bmp.recycle() }; collage.clear()
            for (i in cadPag.indices) { cadPag[i]?.recycle(); cadPag[i] = null }
            cadCarregando = false; cadViradaInicio = 0L; cadParado = false
            domPecas.orEmpty().plus(domProximas.orEmpty()).forEach { it.recycle() }
            domPecas = null; domProximas = null; domCarregando = false
        }

        private fun proximaFoto(): String = kbPaths[fotoProx++ % kbPaths.size]

        private fun tela(): IntArray = holder?.surfaceFrame?.takeIf { !it.isEmpty }?.let { intArrayOf(it.width(), it.height()) }
            ?: ctx.resources.displayMetrics.let { intArrayOf(it.widthPixels, it.heightPixels) }

        private fun abrirFoto(path: String, o: BitmapFactory.Options): Bitmap? =
            if (path.startsWith("content://") || path.startsWith("file://"))
                ctx.contentResolver.openInputStream(Uri.parse(path))?.use { BitmapFactory.decodeStream(it, null, o) }
            else BitmapFactory.decodeFile(path, o)

        private fun exifDaFoto(path: String): ExifInterface? = try {
            if (path.startsWith("content://") || path.startsWith("file://"))
                ctx.contentResolver.openInputStream(Uri.parse(path))?.use { ExifInterface(it) }
            else ExifInterface(path)
        } catch (_: Throwable) { null }

        /** Decodifica com amostragem (o lado maior fica >= [lado]) e gira pela orientação EXIF. */
        private fun carregarFoto(path: String, lado: Int): Bitmap? = try {
            val o = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            abrirFoto(path, o)
            var s = 1
            while (maxOf(o.outWidth, o.outHeight) / (s * 2) >= lado) s *= 2
            val b = if (o.outWidth <= 0) null else abrirFoto(path, BitmapFactory.Options().apply { inSampleSize = s })
            val rot = when (exifDaFoto(path)?.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                ExifInterface.ORIENTATION_ROTATE_90 -> 90f
                ExifInterface.ORIENTATION_ROTATE_180 -> 180f
                ExifInterface.ORIENTATION_ROTATE_270 -> 270f
                else -> 0f
            }
            if (b == null || rot == 0f) b
            else Bitmap.createBitmap(b, 0, 0, b.width, b.height, Matrix().apply { postRotate(rot) }, true).also { if (it !== b) b.recycle() }
        } catch (t: Throwable) { alog("carrossel: foto $path: $t"); null }

        /** Uma foto para a tela inteira, amostrada ao tamanho da tela. Roda fora do desenho. */
        fun fotoTelaCheia(path: String): Bitmap? = carregarFoto(path, tela().max())

        /** O lugar da foto pelo GPS do EXIF: o município (Lugares), senão a cidade grande mais perto (Cidades). */
        private fun lugarDaFoto(path: String): String? {
            val ll = FloatArray(2)
            if (exifDaFoto(path)?.getLatLong(ll) != true) return null
            val lat = ll[0].toDouble(); val lon = ll[1].toDouble()
            return Lugares.deCoordenada(ctx, lat, lon)?.let { "${it.nome.uppercase(Locale("pt", "BR"))} · ${it.uf}" }
                ?: Cidades.rotulo(lat, lon)
        }

        /** A legenda escrita à mão, centrada em [x]. */
        private fun legenda(c: Canvas, texto: String, x: Float, y: Float, tam: Float) {
            c.drawText(texto, x, y, Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = 0xFF23335E.toInt(); textSize = tam; textAlign = Paint.Align.CENTER
                typeface = Typeface.create(Typeface.SERIF, Typeface.ITALIC)
            })
        }

        /** [bmp] cobrindo a tela, ampliado por [zoom] e deslocado por [dx], [dy] (-1..1 da sobra). */
        private fun desenharCoberto(c: Canvas, bmp: Bitmap, w: Float, h: Float, zoom: Float, dx: Float, dy: Float, alpha: Int) {
            val s = maxOf(w / bmp.width, h / bmp.height) * zoom
            matriz.setScale(s, s)
            matriz.postTranslate((w - bmp.width * s) / 2f * (1f + dx), (h - bmp.height * s) / 2f * (1f + dy))
            fotoPaint.alpha = alpha
            c.drawBitmap(bmp, matriz, fotoPaint)
        }

        /** Ken Burns: aproxima 15% e atravessa a sobra; fotos alternadas seguem para lados opostos. */
        fun drawKbBitmap(c: Canvas, bmp: Bitmap, progress: Float, w: Float, h: Float, alpha: Int) =
            desenharCoberto(c, bmp, w, h, 1f + 0.15f * progress, (if (kbIdx % 2 == 0) 1f else -1f) * progress, 0.5f * progress, alpha)

        fun drawKbFade(c: Canvas, bmp: Bitmap, alpha: Int, w: Float, h: Float) = desenharCoberto(c, bmp, w, h, 1f, 0f, 0f, alpha)

        /** Zoom lento: aproxima até 12% e volta ao longo da foto. */
        fun drawKbZoomPulse(c: Canvas, bmp: Bitmap, progress: Float, w: Float, h: Float, alpha: Int) =
            desenharCoberto(c, bmp, w, h, 1f + 0.12f * sin(PI.toFloat() * progress), 0f, 0f, alpha)

        /** Deslize: a foto que sai vai para a esquerda, a que [entrando] vem da direita. */
        fun drawKbSlide(c: Canvas, bmp: Bitmap, pos: Float, w: Float, h: Float, entrando: Boolean) {
            val p = pos.coerceIn(0f, 1f).let { it * it * (3f - 2f * it) }
            c.save()
            c.translate(if (entrando) (1f - p) * w else -p * w, 0f)
            desenharCoberto(c, bmp, w, h, 1f, 0f, 0f, 255)
            c.restore()
        }

        /** Monta, fora do desenho, a próxima foto da mesa (moldura e lugar); ela entra na lista pelo [handler]. */
        fun spawnCollagePhoto() {
            val path = proximaFoto(); val ger = carrosselGeracao
            val lado = (tela().min() * 0.5f).toInt()
            bg.post {
                val b = moldura(path, lado) ?: return@post
                handler.post {
                    if (ger != carrosselGeracao || collage.size >= COLLAGE_MAX) b.recycle()
                    else collage.add(CollagePhoto(b, SystemClock.uptimeMillis(),
                        0.2f + 0.6f * rnd.nextFloat(), 0.3f + 0.4f * rnd.nextFloat(), 24f * rnd.nextFloat() - 12f))
                }
            }
        }

        /** Foto instantânea: borda clara, margem larga embaixo com o lugar da foto, quando há. */
        private fun moldura(path: String, lado: Int): Bitmap? {
            val f = carregarFoto(path, lado) ?: return null
            val k = lado.toFloat() / maxOf(f.width, f.height)
            val fw = f.width * k; val fh = f.height * k; val b = lado * 0.05f
            val out = Bitmap.createBitmap((fw + 2 * b).toInt(), (fh + 5 * b).toInt(), Bitmap.Config.ARGB_8888)
            val c = Canvas(out)
            c.drawColor(0xFFF7F5EE.toInt())
            c.drawBitmap(f, null, RectF(b, b, b + fw, b + fh), Paint(Paint.FILTER_BITMAP_FLAG))
            f.recycle()
            lugarDaFoto(path)?.let { legenda(c, it, out.width / 2f, b + fh + 2.7f * b, 1.5f * b) }
            return out
        }

        /** A mesa: madeira em degradê com veios (semente fixa) e vinheta. */
        fun buildCollageBg(w: Int, h: Int): Bitmap {
            val b = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565)
            val c = Canvas(b)
            val p = Paint(Paint.ANTI_ALIAS_FLAG)
            p.shader = LinearGradient(0f, 0f, 0f, h.toFloat(), 0xFF6B4529.toInt(), 0xFF2E1C10.toInt(), Shader.TileMode.CLAMP)
            c.drawPaint(p)
            p.shader = null; p.style = Paint.Style.STROKE
            val r = Random(7); val veio = Path()
            repeat(70) {
                p.color = if (r.nextBoolean()) 0x26000000 else 0x18FFE0C0
                p.strokeWidth = 1f + 3f * r.nextFloat()
                val y = r.nextFloat() * h
                veio.reset(); veio.moveTo(0f, y)
                veio.cubicTo(w * 0.3f, y + 30f * r.nextFloat() - 15f, w * 0.7f, y + 30f * r.nextFloat() - 15f, w.toFloat(), y + 20f * r.nextFloat() - 10f)
                c.drawPath(veio, p)
            }
            p.style = Paint.Style.FILL
            p.shader = RadialGradient(w / 2f, h / 2f, maxOf(w, h) * 0.7f, 0, 0x99000000.toInt(), Shader.TileMode.CLAMP)
            c.drawPaint(p)
            return b
        }

        /** Uma foto da mesa: cai de 130% ao tamanho final ao nascer e esmaece no fim da vida. */
        fun drawCollagePhoto(c: Canvas, p: CollagePhoto, W: Float, H: Float, now: Long) {
            val idade = (now - p.bornAt).toFloat()
            val entra = (idade / 600f).coerceIn(0f, 1f)
            val a = minOf(entra, ((kbDuration * 1000f - idade) / 600f).coerceIn(0f, 1f))
            val s = 1.3f - 0.3f * entra * (2f - entra)
            val bw = p.bmp.width / 2f; val bh = p.bmp.height / 2f
            c.save()
            c.translate(p.x * W, p.y * H); c.rotate(p.angulo); c.scale(s, s)
            sombraPaint.color = Color.argb((90 * a).toInt(), 0, 0, 0)
            c.drawRect(-bw + 6f, -bh + 10f, bw + 6f, bh + 10f, sombraPaint)
            fotoPaint.alpha = (255 * a).toInt()
            c.drawBitmap(p.bmp, -bw, -bh, fotoPaint)
            c.restore()
        }

        /** Enfeites da mesa: confetes que caem devagar, balançando. */
        fun atualizaEnfeites(dt: Float, W: Float, H: Float, now: Long) {
            if (enfeites.isEmpty()) repeat(14) {
                enfeites.add(floatArrayOf(rnd.nextFloat() * W, rnd.nextFloat() * H, 25f + 40f * rnd.nextFloat(), 360f * rnd.nextFloat(), 6.3f * rnd.nextFloat(), (it % 4).toFloat()))
            }
            for (e in enfeites) {
                e[1] += e[2] * dt; e[3] += 50f * dt
                e[0] += sin(now / 900f + e[4]) * 20f * dt
                if (e[1] > H + 20f) { e[1] = -20f; e[0] = rnd.nextFloat() * W }
            }
        }

        fun desenhaEnfeites(c: Canvas) {
            for (e in enfeites) {
                enfeitePaint.color = intArrayOf(0xFFE9C46A.toInt(), 0xFFF4A261.toInt(), 0xFF8ECAE6.toInt(), 0xFFE76F51.toInt())[e[5].toInt()]
                c.save(); c.rotate(e[3], e[0], e[1])
                c.drawRect(e[0] - 7f, e[1] - 3.5f, e[0] + 7f, e[1] + 3.5f, enfeitePaint)
                c.restore()
            }
        }

        /** Monta, fora do desenho, a próxima dupla de páginas em cadPag[slot] e cadPag[slot + 1]. */
        fun carregarDupla(slot: Int) {
            if (cadCarregando) return
            cadCarregando = true
            val fotos = listOf(proximaFoto(), proximaFoto()); val ger = carrosselGeracao
            val ph = (0.71f * tela()[1]).toInt(); val pw = (CAD_PW * ph / CAD_PH).toInt()
            bg.post {
                val a = pagina(fotos[0], pw, ph, false); val b = pagina(fotos[1], pw, ph, true)
                handler.post {
                    if (ger != carrosselGeracao) { a.recycle(); b.recycle(); return@post }
                    cadPag[slot] = a; cadPag[slot + 1] = b; cadCarregando = false
                    if (slot == 0) cadUltimaVirada = SystemClock.uptimeMillis()
                }
            }
        }

        /** Uma página: papel pautado, furos das argolas junto à lombada, a foto presa com fita e o lugar. */
        private fun pagina(path: String, pw: Int, ph: Int, direita: Boolean): Bitmap {
            val b = Bitmap.createBitmap(pw, ph, Bitmap.Config.ARGB_8888)
            val c = Canvas(b)
            val p = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
            c.drawColor(0xFFF6F0E1.toInt())
            p.color = 0x552F6FB0; p.strokeWidth = maxOf(1f, ph / 400f)
            var y = ph * 0.12f
            while (y < ph) { c.drawLine(0f, y, pw.toFloat(), y, p); y += ph / 18f }
            p.color = 0xFF4A1F24.toInt()   // a capa aparece pelo furo
            val fx = if (direita) CAD_FURO * ph else pw - CAD_FURO * ph
            for (i in 0 until CAD_ANEIS) c.drawCircle(fx, ph * (0.06f + 0.88f * i / (CAD_ANEIS - 1)), CAD_FURO_R * ph, p)
            val f = carregarFoto(path, (maxOf(pw, ph) * 0.7f).toInt()) ?: return b
            val k = minOf(pw * 0.68f / f.width, ph * 0.6f / f.height)
            val r = RectF(0f, 0f, f.width * k, f.height * k).apply { offset(pw / 2f - width() / 2f, ph * 0.42f - height() / 2f) }
            c.save()
            c.rotate(if (direita) 2.5f else -2.5f, r.centerX(), r.centerY())
            p.color = Color.WHITE
            c.drawRect(r.left - ph * 0.012f, r.top - ph * 0.012f, r.right + ph * 0.012f, r.bottom + ph * 0.012f, p)
            c.drawBitmap(f, null, r, p)
            p.color = 0x88F2E3A0.toInt()   // fita adesiva nos cantos de cima
            for ((x, ang) in listOf(r.left to -35f, r.right to 35f)) {
                c.save(); c.rotate(ang, x, r.top)
                c.drawRect(x - ph * 0.05f, r.top - ph * 0.015f, x + ph * 0.05f, r.top + ph * 0.015f, p)
                c.restore()
            }
            c.restore()
            f.recycle()
            lugarDaFoto(path)?.let { legenda(c, it, pw / 2f, ph * 0.87f, ph * 0.05f) }
            return b
        }

        /** A página que vira, deformada para o quadrilátero de cadDst. */
        fun desenhaTrapezio(c: Canvas, bmp: Bitmap) {
            val w = bmp.width.toFloat(); val h = bmp.height.toFloat()
            matriz.setPolyToPoly(floatArrayOf(0f, 0f, w, 0f, w, h, 0f, h), 0, cadDst, 0, 4)
            c.drawBitmap(bmp, matriz, cadPaint)
        }

        /** Tamanho de uma peça do dominó na tela. */
        private fun domPeca(W: Float, H: Float): FloatArray {
            val ph = 0.62f * H
            return floatArrayOf(minOf(0.6f * ph, (0.9f * W - 0.03f * W * (DOM_PECAS - 1)) / DOM_PECAS), ph)
        }

        /** Fases do dominó; cada troca de fase ou de peças pede uma nova pintura de repouso. */
        fun domAvancar(now: Long) {
            val antes = domFase
            val t = (now - domDesde) / 1000f
            val cascata = 0.5f + 0.15f * (DOM_PECAS - 1)
            when (domFase) {
                DomFase.CARREGANDO -> domProximas?.let {
                    domPecas?.forEach { b -> b.recycle() }
                    domPecas = it; domProximas = null; domFase = DomFase.ENTRADA
                } ?: carregarPecas()
                DomFase.ENTRADA -> if (t >= cascata) domFase = DomFase.PARADO
                DomFase.PARADO -> { carregarPecas(); if (t >= kbDuration) domFase = DomFase.ONDA }
                DomFase.ONDA -> if (t >= 0.6f + 0.12f * (DOM_PECAS - 1)) domFase = DomFase.SAIDA
                DomFase.SAIDA -> if (t >= cascata + 0.3f) domFase = DomFase.CARREGANDO
            }
            if (domFase != antes) { domDesde = now; domParadoDesenhado = false }
        }

        /** As próximas DOM_PECAS fotos, montadas como peças fora do desenho. */
        private fun carregarPecas() {
            if (domCarregando || domProximas != null) return
            domCarregando = true
            val fotos = List(DOM_PECAS) { proximaFoto() }; val ger = carrosselGeracao
            val t = tela(); val (pw, ph) = domPeca(t[0].toFloat(), t[1].toFloat())
            bg.post {
                val pecas = fotos.mapNotNull { peca(it, pw.toInt(), ph.toInt()) }
                handler.post {
                    if (ger != carrosselGeracao) { pecas.forEach { it.recycle() }; return@post }
                    domCarregando = false; domProximas = pecas
                }
            }
        }

        /** Uma peça: marfim de cantos redondos, a foto recortada para cobrir, a linha do meio e o pino. */
        private fun peca(path: String, pw: Int, ph: Int): Bitmap? {
            val f = carregarFoto(path, maxOf(pw, ph)) ?: return null
            val b = Bitmap.createBitmap(pw, ph, Bitmap.Config.ARGB_8888)
            val c = Canvas(b)
            val p = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
            val borda = pw * 0.06f
            val r = RectF(0f, 0f, pw.toFloat(), ph.toFloat())
            p.color = 0xFFF4EFE2.toInt()
            c.drawRoundRect(r, 1.5f * borda, 1.5f * borda, p)
            r.inset(borda, borda)
            val s = maxOf(r.width() / f.width, r.height() / f.height)
            val sw = r.width() / s; val sh = r.height() / s
            c.drawBitmap(f, Rect(((f.width - sw) / 2).toInt(), ((f.height - sh) / 2).toInt(),
                ((f.width + sw) / 2).toInt(), ((f.height + sh) / 2).toInt()), r, p)
            f.recycle()
            p.strokeWidth = 0.5f * borda
            c.drawLine(r.left, ph / 2f, r.right, ph / 2f, p)
            p.color = 0xFFB08D3C.toInt()
            c.drawCircle(pw / 2f, ph / 2f, 0.7f * borda, p)
            return b
        }

        /** Quadro do dominó: a mesa, depois um save() que fica aberto (o DominoTickRunnable faz o restore)
         *  e as peças: levantam da esquerda, balançam na onda e tombam para a direita em cascata. */
        fun desenharDomino(c: Canvas, now: Long) {
            val W = c.width.toFloat(); val H = c.height.toFloat()
            var mesa = collageBg
            if (mesa == null || mesa.isRecycled || mesa.width != c.width || mesa.height != c.height) {
                mesa?.recycle(); mesa = buildCollageBg(c.width, c.height); collageBg = mesa
            }
            c.drawBitmap(mesa, 0f, 0f, null)
            c.save()
            c.translate(0f, -PerfilTela.subirLayout(W, H))
            val pecas = domPecas ?: return
            if (domFase == DomFase.CARREGANDO) return
            val (pw, ph) = domPeca(W, H); val gap = 0.03f * W
            val x0 = (W - pecas.size * pw - (pecas.size - 1) * gap) / 2f; val base = (H + ph) / 2f
            val t = (now - domDesde) / 1000f
            for ((i, b) in pecas.withIndex()) {
                val x = x0 + i * (pw + gap)
                val ti = ((t - 0.15f * i) / 0.5f).coerceIn(0f, 1f)
                val ang = when (domFase) {
                    DomFase.ENTRADA -> -90f * (1f - ti) * (1f - ti)
                    DomFase.ONDA -> 10f * sin(PI.toFloat() * ((t - 0.12f * i) / 0.6f).coerceIn(0f, 1f))
                    DomFase.SAIDA -> 90f * ti * ti
                    else -> 0f
                }
                fotoPaint.alpha = if (domFase == DomFase.SAIDA) (255 * (1f - ((t - 0.15f * i - 0.5f) / 0.3f).coerceIn(0f, 1f))).toInt() else 255
                c.save()
                c.rotate(ang, if (domFase == DomFase.ENTRADA) x else x + pw, base)
                c.drawBitmap(b, null, RectF(x, base - ph, x + pw, base), fotoPaint)
                c.restore()
            }
        }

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
