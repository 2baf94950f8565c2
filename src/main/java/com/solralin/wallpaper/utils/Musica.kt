/*
 * Captures the global audio output as FFT frames through a Visualizer on session 0 and reduces
 * each frame to 48 log-spaced bands, a bass average and a relative energy pulse, which other code
 * reads from the published fields. iniciar must succeed before any frame reaches processar, and
 * parar releases the capture and zeroes the visible values. The remaining functions query the
 * active media sessions reachable through the MusicaListener component: they pick the playing
 * session, or else the first one, to read the track, infer or toggle the like state, or toggle
 * play/pause. Failures in most of them are written to status instead of thrown.
 */
package com.solralin.wallpaper.utils

import android.content.ComponentName
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadata
import android.media.audiofx.Visualizer
import android.media.session.MediaController
import android.media.session.MediaSessionManager
import android.media.session.PlaybackState
import android.net.Uri
import com.solralin.wallpaper.service.MusicaListener
import java.util.Locale
import kotlin.math.hypot
import kotlin.math.ln
import kotlin.math.pow

object Musica {

    const val BANDAS = 48

    // Valores lidos pelo renderer/animações
    @Volatile var energia = 0f        // pulso global
    @Volatile var grave = 0f          // média das bandas graves, já normalizada
        private set

    // Telemetria (para diagnosticar no app)
    @Volatile var status = "parado"
        private set
    @Volatile var quadrosRecebidos = 0
        private set
    @Volatile var nivelBruto = 0f   // média real (antes do ganho AGC)
        private set

    private var vis: Visualizer? = null
    @Volatile var ativo = false
        private set

    /**
     * Log-compressed peak magnitude of each band from the latest frame, before gain.
     */
    private val bruto = FloatArray(BANDAS)
    /**
     * Smoothed band levels shown to readers, kept within 0..1 because each step moves toward a
     * target clipped at 1.
     */
    private val bandas = FloatArray(BANDAS)
    private var ganho = 0.025f      // AGC: ganho aplicado ao bruto
    /**
     * Long-term average of the raw mean; 0 means not yet seeded.
     */
    private var refMedia = 0f

    /**
     * Returns the same array processar updates in place, not a copy.
     */
    fun getBandas(): FloatArray = bandas

    /**
     * Calling again after a successful start does nothing and reports the current ativo.
     */
    fun iniciar(): Boolean {
        if (vis != null) return ativo
        return try {
            val v = Visualizer(0) // sessão global
            // The Visualizer only accepts a new capture size while disabled, so it is switched off
            // first.
            v.enabled = false
            // Largest supported size capped at 1024, which gives processar up to 512 frequency
            // bins.
            v.captureSize = Visualizer.getCaptureSizeRange()[1].coerceAtMost(1024)
            // Registered at the maximum rate with waveform capture off and FFT capture on, so only
            // onFftDataCapture does work.
            v.setDataCaptureListener(object : Visualizer.OnDataCaptureListener {
                override fun onWaveFormDataCapture(vz: Visualizer?, w: ByteArray?, rate: Int) {}
                override fun onFftDataCapture(vz: Visualizer?, fft: ByteArray?, rate: Int) {
                    if (fft != null) processar(fft)
                }
            }, Visualizer.getMaxCaptureRate(), false, true)
            v.enabled = true
            vis = v
            ativo = true
            status = "ok (sessao 0, ${v.captureSize} amostras)"
            true
        } catch (e: Throwable) {
            ativo = false
            status = "falhou: ${e.javaClass.simpleName} ${e.message ?: ""}".trim()
            false
        }
    }

    /**
     * Each step has its own try, so a failed disable still lets release run; ganho and nivelBruto
     * are kept across restarts.
     */
    fun parar() {
        try { vis?.enabled = false } catch (_: Throwable) {}
        try { vis?.release() } catch (_: Throwable) {}
        vis = null
        ativo = false
        status = "parado"
        bandas.fill(0f); grave = 0f; energia = 0f; refMedia = 0f
    }

    private fun processar(fft: ByteArray) {
        quadrosRecebidos++
        val n = fft.size / 2
        // Frames with fewer than 8 bins are counted but otherwise ignored.
        if (n < 8) return

        fun mag(k: Int): Float {
            val re = fft[2 * k].toFloat()
            val im = fft[2 * k + 1].toFloat()
            return hypot(re, im)
        }

        var soma = 0f
        var picoBruto = 0f
        for (b in 0 until BANDAS) {
            // Bands are log-spaced from n^(b/48) to n^((b+1)/48). With n=512, bands 0 through 5
            // all read bin 1 alone, while band 47 spans bins 449 to 511.
            val i0 = n.toDouble().pow(b.toDouble() / BANDAS).toInt().coerceIn(1, n - 1)
            val i1 = n.toDouble().pow((b + 1).toDouble() / BANDAS).toInt().coerceIn(i0 + 1, n)
            var m = 0f
            for (i in i0 until i1) m = maxOf(m, mag(i))
            // soma below uses the uncompressed magnitude, so nivelBruto and energia follow linear
            // levels.
            val c = ln(1f + m)      // compressão de volume (percepção)
            bruto[b] = c
            soma += m
            picoBruto = maxOf(picoBruto, c)
        }

        val mediaBruta = soma / BANDAS
        // A log peak of 0.05 or less counts as silence; nivelBruto then freezes instead of
        // drifting toward zero.
        if (picoBruto > 0.05f) {
            nivelBruto += (mediaBruta - nivelBruto) * 0.12f
        }

        // Energia RELATIVA à média de longo prazo (não afeta a visualização)
        if (picoBruto > 0.05f) {
            if (refMedia <= 0f) refMedia = mediaBruta
            // The reference rises 0.6% and falls 0.4% of the gap per frame. With refMedia 10 and a
            // mean of 15, energia becomes about 1.5; it stays 1 while the reference is 0.3 or
            // less.
            refMedia += (mediaBruta - refMedia) * if (mediaBruta > refMedia) 0.006f else 0.004f
            energia = if (refMedia > 0.3f) (mediaBruta / refMedia).coerceIn(0f, 2.5f) else 1f
        } else {
            energia = 0f
        }

        // AGC pelo PICO: pico vira 1.0 sempre que há música; silêncio NÃO amplifica
        val alvo = if (picoBruto > 0.05f) 1f / picoBruto else ganho
        // The gain falls quickly and rises slowly. With ganho 0.5 and a peak of 4, the target is
        // 0.25 and ganho becomes 0.48.
        ganho += (alvo - ganho) * if (alvo < ganho) 0.08f else 0.006f

        var grv = 0f
        for (b in 0 until BANDAS) {
            // Clipped at 1 so a loud band never exceeds full scale.
            val alto = minOf(1f, bruto[b] * ganho)
            // Visualizador sempre perto do real: ataque rápido, decaimento curto
            bandas[b] += (alto - bandas[b]) * if (alto > bandas[b]) 0.65f else 0.18f
            if (b < 5) grv += bandas[b]
        }
        // Mean of the first five smoothed bands; at 512 bins these all come from bin 1.
        grave = grv / 5f
    }

    // ──────── Leitura da faixa + controle da sessão dona ────────

    class Faixa(val titulo: String?, val artista: String?, val capa: Bitmap?, val tocando: Boolean, val app: String)

    /**
     * Returns null when no session is active; any failure, such as missing notification access for
     * the listener, goes to status and also returns null.
     */
    fun faixaAtual(ctx: Context): Faixa? {
        return try {
            val mgr = ctx.getSystemService(Context.MEDIA_SESSION_SERVICE) as MediaSessionManager
            val sessoes = mgr.getActiveSessions(ComponentName(ctx, MusicaListener::class.java))
            // Prioriza a sessão que está TOCANDO
            val s = sessoes.firstOrNull { it.playbackState?.state == PlaybackState.STATE_PLAYING }
                ?: sessoes.firstOrNull() ?: return null
            val md = s.metadata
            // tocando is true only for STATE_PLAYING; app is the owning package name.
            Faixa(
                md?.getString(MediaMetadata.METADATA_KEY_TITLE),
                md?.getString(MediaMetadata.METADATA_KEY_ARTIST),
                capa(ctx, md),
                s.playbackState?.state == PlaybackState.STATE_PLAYING,
                s.packageName
            )
        } catch (e: Throwable) {
            status = "faixa: ${e.javaClass.simpleName}"
            null
        }
    }

    /** Estado de curtida inferido da ação de curtir exposta pela sessão; null se não houver. */
    fun estaCurtida(ctx: Context): Boolean? {
        return try {
            val mgr = ctx.getSystemService(Context.MEDIA_SESSION_SERVICE) as MediaSessionManager
            val sessoes = mgr.getActiveSessions(ComponentName(ctx, MusicaListener::class.java))
            val s = sessoes.firstOrNull { it.playbackState?.state == PlaybackState.STATE_PLAYING }
                ?: sessoes.firstOrNull()
            // Takes the first custom action whose id or display name contains a like-related
            // keyword.
            val act = s?.playbackState?.let { st ->
                st.customActions?.firstOrNull { ca ->
                    val a = ca.action.lowercase(Locale.US)
                    val n = (ca.name ?: "").toString().lowercase(Locale.US)
                    "like" in a || "favorite" in a || "heart" in a || "collection" in a ||
                    "curtir" in n || "favorit" in n || "gostei" in n || "descurtir" in n
                }
            } ?: return null
            // A matching action that removes or unlikes means the track is already liked, so the
            // result is true; otherwise false. Null when there is no session or no match.
            val a = act.action.lowercase(Locale.US)
            val n = (act.name ?: "").toString().lowercase(Locale.US)
            "remove" in a || "descurtir" in n || "remover" in n
        } catch (_: Throwable) {
            null
        }
    }

    /**
     * Outcome of curtir, named after the action that was sent.
     */
    enum class Curtida { CURTIU, DESCURTIU, SEM_ACAO }

    /**
     * Curtir/descurtir NATIVO via customAction da sessão.
     */
    fun curtir(ctx: Context): Curtida {
        return try {
            val mgr = ctx.getSystemService(Context.MEDIA_SESSION_SERVICE) as MediaSessionManager
            val sessoes = mgr.getActiveSessions(ComponentName(ctx, MusicaListener::class.java))
            val s = sessoes.firstOrNull { it.playbackState?.state == PlaybackState.STATE_PLAYING }
                ?: sessoes.firstOrNull()
            val act = s?.playbackState?.let { st ->
                st.customActions?.firstOrNull { ca ->
                    val a = ca.action.lowercase(Locale.US)
                    val n = (ca.name ?: "").toString().lowercase(Locale.US)
                    "like" in a || "favorite" in a || "heart" in a || "collection" in a ||
                    "curtir" in n || "favorit" in n || "gostei" in n || "descurtir" in n
                }
            }
            // The action is sent first, then classified with the same keywords as estaCurtida;
            // SEM_ACAO covers a missing session, a missing action or a failure.
            if (s != null && act != null) {
                s.transportControls.sendCustomAction(act, null)
                val n = (act.name ?: "").toString().lowercase(Locale.US)
                val a = act.action.lowercase(Locale.US)
                if ("remove" in a || "descurtir" in n || "remover" in n) Curtida.DESCURTIU else Curtida.CURTIU
            } else Curtida.SEM_ACAO
        } catch (e: Throwable) {
            status = "curtir: ${e.javaClass.simpleName}"
            Curtida.SEM_ACAO
        }
    }

    /**
     * Returns the requested state: true when play was sent, false when pause was sent, and null
     * without a session or on failure.
     */
    fun tocarPausar(ctx: Context): Boolean? {
        return try {
            val mgr = ctx.getSystemService(Context.MEDIA_SESSION_SERVICE) as MediaSessionManager
            val sessoes = mgr.getActiveSessions(ComponentName(ctx, MusicaListener::class.java))
            val s = sessoes.firstOrNull { it.playbackState?.state == PlaybackState.STATE_PLAYING }
                ?: sessoes.firstOrNull() ?: return null
            val tocando = s.playbackState?.state == PlaybackState.STATE_PLAYING
            if (tocando) s.transportControls.pause() else s.transportControls.play()
            !tocando
        } catch (e: Throwable) {
            status = "playpause: ${e.javaClass.simpleName}"
            null
        }
    }

    /**
     * Embedded bitmaps are tried first in the order album art, art and icon, then the matching
     * URIs through the content resolver.
     */
    private fun capa(ctx: Context, md: MediaMetadata?): Bitmap? {
        if (md == null) return null
        for (k in listOf(MediaMetadata.METADATA_KEY_ALBUM_ART, MediaMetadata.METADATA_KEY_ART, MediaMetadata.METADATA_KEY_DISPLAY_ICON)) {
            md.getBitmap(k)?.let { return it }
        }
        for (k in listOf(MediaMetadata.METADATA_KEY_ALBUM_ART_URI, MediaMetadata.METADATA_KEY_ART_URI, MediaMetadata.METADATA_KEY_DISPLAY_ICON_URI)) {
            val uri = md.getString(k) ?: continue
            try {
                // use closes the stream even when a decoded bitmap returns early; a failing URI is
                // skipped so the next key is tried.
                ctx.contentResolver.openInputStream(Uri.parse(uri))?.use { dec ->
                    BitmapFactory.decodeStream(dec)?.let { return it }
                }
            } catch (_: Throwable) {}
        }
        return null
    }

    // diagnóstico
    fun camposCapa(ctx: Context): String {
        // Diagnostic only: lists the comma-separated metadata keys of the first session, without
        // preferring the one that is playing.
        return try {
            val mgr = ctx.getSystemService(Context.MEDIA_SESSION_SERVICE) as MediaSessionManager
            val sessoes = mgr.getActiveSessions(ComponentName(ctx, MusicaListener::class.java))
            val md = sessoes.firstOrNull()?.metadata ?: return "sem metadata"
            md.keySet()?.joinToString(",") ?: "sem metadata"
        } catch (e: Throwable) {
            "erro ${e.javaClass.simpleName}"
        }
    }
}
