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
                    handler.post { if (d === dinamico) d.faixa = f }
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
        }

        override fun onSurfaceDestroyed(h: SurfaceHolder) { holder = null }

        override fun onVisibilityChanged(visible: Boolean) { kbVisible = visible }

        override fun onTouchEvent(e: MotionEvent) {
            lastInteractionMs = SystemClock.uptimeMillis()
            if (mode != WallpaperMode.DYNAMIC || e.actionMasked != MotionEvent.ACTION_UP || dynW == 0) return
            val d = dinamico as? EfeitoMusicaBase ?: return
            val (x, y, w, h) = PerfilTela.toqueVirtual(e.x, e.y, dynW.toFloat(), dynH.toFloat())
            val agora = SystemClock.uptimeMillis()
            if (d.coracaoPegou(x, y, w, h)) {
                // Otimista: o coração muda na hora; o comando vai à sessão fora do desenho.
                val nova = d.curtida != true
                d.curtida = nova; d.curtidoTexto = if (nova) "Curtida" else "Removida"; d.curtidoMs = agora
                bg.post { alog("musica: curtir -> ${Musica.curtir(ctx)}") }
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
            try { ctx.unregisterReceiver(recarregar) } catch (_: Throwable) {}
            fundo.quitSafely()
            super.onDestroy()
        }

        /** Relê as Prefs e recomeça o modo escolhido. Roda na thread principal (broadcast e Sentinela). */
        fun switchMode() {
            handler.removeCallbacksAndMessages(null)
            pararDinamico()
            pararRetro()
            geracaoVista = Prefs.getGeneration(ctx)
            mode = Prefs.getMode(ctx)
            hideIconsOn = Prefs.getHideIcons(ctx)
            hideIconsDelayMs = Prefs.getHideIconsDelay(ctx) * 1000L
            dynLimpar = 3
            alog("switchMode: $mode (geracao $geracaoVista)")
            when (mode) {
                WallpaperMode.DYNAMIC -> iniciarDinamico()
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
