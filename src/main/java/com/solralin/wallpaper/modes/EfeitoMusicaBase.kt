package com.solralin.wallpaper.modes

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.os.SystemClock

import com.solralin.wallpaper.utils.Musica

import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

/**
 * Base dos efeitos de RODAPÉ DE MÚSICA. Cada efeito desenha o próprio quadro;
 * este base dá o que é COMUM:
 *  - refresco por MÚSICA (33ms ~30fps; 66ms ~15fps sem música/em silêncio);
 *  - análise de som (48 bandas + grave suavizado com ganho dinâmico);
 *  - detecção de batida (pico do grave); música sintética na prévia;
 *  - paleta extraída da capa; faixa↔capa; ilha (capinha · coração · play);
 *    helpers (cortar, hsv).
 */
abstract class EfeitoMusicaBase : Dinamico, ComFaixa {

    override val usaMusica = true

    override var faixa: Musica.Faixa? = null
        set(f) {
            // Compara por CONTEÚDO (título/artista/presença da capa), não por
            // identidade do objeto.
            val mudou = f?.titulo != field?.titulo || f?.artista != field?.artista ||
                (f?.capa != null) != (capa != null)
            field = f
            if (mudou) prepararCapa(f?.capa)
        }

    /** Decide o refresco: mais lento sem música ativa ou em silêncio sustentado (fora da prévia). */
    override fun intervaloMs(d: DadosCarro): Long {
        // The preview always runs at 33 ms because its sound is synthetic.
        val parado = !previa && (!Musica.ativo || silencio > 4f)
        return if (parado) 66 else 33
    }

    /**
     * Sound is read before desenhar so the effect sees this frame's bands. The island is drawn
     * over the effect, and the warning over both.
     */
    final override fun draw(c: Canvas, w: Float, h: Float, dt: Float, d: DadosCarro) {
        t += dt
        lerSom(dt)
        paleta.atualizar(dt)
        desenhar(c, w, h, dt) // o efeito desenha SÓ o quadro (rodapé).
        ilha(c, w, h)         // ilha da capinha + coração + play
        // Sem acesso ao som: aviso centralizado.
        if (!previa && !Musica.ativo) {
            Estilo.texto(c, txt, "SEM ACESSO AO SOM", w / 2, h * 0.56f, h * 0.034f,
                0xE6FFFFFF.toInt(), Estilo.condensada, Paint.Align.CENTER, 0.1f)
            Estilo.texto(c, txt, "Abra o VoltScreen e permita o acesso \u00e0 m\u00fasica", w / 2, h * 0.61f, h * 0.026f,
                0x99FFFFFF.toInt(), Estilo.condensadaLeve, Paint.Align.CENTER)
        }
    }

    /** Quadro do rodapé. Capa/coração/player vivem na [ilha]. */
    protected abstract fun desenhar(c: Canvas, w: Float, h: Float, dt: Float)

    /** Mostra o cartão-capinha. */
    protected open val mostraCartao = true

    /** Recarimba a capa dentro do cartão fixo. */
    protected open val capaNoCartao = true

    override var previa = false

    // ══════════════════════════════════════════════════════════════
    //  MÚSICA — análise de som
    // ══════════════════════════════════════════════════════════════
    protected val N = 48
    protected val b = FloatArray(N)      // bandas 0..1 (reagem forte à música; em silêncio vão a ~0)
    protected val pico = FloatArray(N)   // pico com queda lenta
    protected var grave = 0f
    protected var graveMedio = 0f
    protected var pulso = 0f             // 0..1, explode a cada batida
    protected var t = 0f                 // tempo acumulado (s)
    protected var silencio = 0f

    protected var forca = 1f             // ganho dinâmico pela energia da música
    protected open fun capaMudou(nova: Bitmap?) {}

    /**
     * Lê bandas + grave (sintético na prévia). Ganho dinâmico:
     * energia alta → sobe; energia baixa → desce.
     */
    private fun lerSom(dt: Float) {
        if (previa) {
            sintetico()
        } else {
            // Musica.getBandas() must hold at least N (48) values, or arraycopy throws.
            System.arraycopy(Musica.getBandas(), 0, b, 0, N)
            grave = Musica.grave
            // Energy 0 gives 0.3, clamped up to 0.45; energy 1 gives 1.0. The 1.6 ceiling needs
            // energy of about 1.86 or more.
            val alvo = (0.3f + Musica.energia * 0.7f).coerceIn(0.45f, 1.6f)
            // Gain rises at 4/s and falls at 0.9/s. At dt 0.033 that is about 13% of the gap per
            // frame going up and 3% going down. min(1f, ...) stops a long frame from overshooting.
            val rampa = if (alvo > forca) 4f else 0.9f
            forca += (alvo - forca) * min(1f, rampa * dt)
            for (i in 0 until N) b[i] = min(1f, b[i] * forca)
            grave = min(1f, grave * forca)
        }
        var max = 0f
        for (i in 0 until N) {
            // Peaks fall 0.55 per second, so a peak at 1 takes about 1.8 s to reach 0 unless a
            // band pushes it up again.
            pico[i] = max(pico[i] - 0.55f * dt, b[i])
            if (b[i] > max) max = b[i]
        }
        // Counts seconds while every band is below 0.02; intervaloMs drops to 66 ms after 4 s of
        // this.
        silencio = if (max < 0.02f) silencio + dt else 0f
        graveMedio += (grave - graveMedio) * min(1f, 1.5f * dt)
        // Example: bass 0.5 over a mean of 0.3 gives a pulse of 0.6. Pulse decays at 4/s, so a
        // full pulse fades in 0.25 s.
        val novo = ((grave - graveMedio) * 3f).coerceIn(0f, 1f)
        pulso = max(pulso - dt * 4f, novo)
    }

    /**
     * Gerador de música para a prévia:
     * ~118 BPM, kick decai forte nas bandas graves, bandas de melodia + snare nas agudas.
     */
    private fun sintetico() {
        // Beat length in seconds is 60/118; f is the phase within the current beat, from 0 to 1.
        val bt = 0.5084746f
        val f = (t % bt) / bt
        val kickDecai = exp(-9f * f)
        // The snare sounds only on odd beats, giving a kick on every beat and a snare on every
        // other one.
        val snare = if ((t / bt).toInt() % 2 == 1) exp(-12f * f) else 0f
        var g = 0f
        for (i in 0 until N) {
            val x = i.toFloat() / (N - 1)
            val mel = 0.5f * sin(t * (1.1f + 0.31f * i) + i * 1.7f) * sin(t * 0.6f + i * 0.23f) + 0.5f
            var v = 0.52f - x * 0.32f
            var nv = v * (0.35f + 0.65f * mel)
            // The kick reaches only the lowest 20% of bands. Its weight falls from 1 at band 0 to
            // 0.2 at x = 0.2.
            if (x < 0.2f) nv += kickDecai * (1f - 4f * x) * 0.85f
            if (x > 0.45f) nv += snare * 0.32f * (1f - x * 0.5f)
            // Attack 0.6 and release 0.14 are applied per call, not per second, so the smoothing
            // speed follows the frame rate.
            b[i] += (nv.coerceIn(0f, 1f) - b[i]) * (if (nv > b[i]) 0.6f else 0.14f)
            if (i < 5) g += b[i]
        }
        // The synthetic bass is the mean of the first 5 bands, matching what batida and pulso
        // read.
        grave = g / 5f
    }

    /** Pico do grave acima da média → batida. */
    protected fun batida(): Float {
        // A beat needs a jump of more than 0.12 over the mean, a bass above 0.28 and 0.22 s since
        // the last beat, which allows at most about 4.5 beats per second.
        if (grave - graveMedio > 0.12f && grave > 0.28f && t - ultimaBatida > 0.22f) {
            ultimaBatida = t
            return grave.coerceIn(0f, 1f)
        }
        return 0f
    }

    protected val desdeBatida: Float get() = t - ultimaBatida
    /**
     * Starting at -9 means the first beat is never blocked by the 0.22 s gap.
     */
    private var ultimaBatida = -9f

    // ══════════════════════════════════════════════════════════════
    //  PALETA DA CAPA
    // ══════════════════════════════════════════════════════════════
    protected val paleta = PaletaCapa()
    protected val txt = Paint(Paint.ANTI_ALIAS_FLAG)

    /** Matiz (HSV) → cor com alfa. */
    protected val hsvTmp = FloatArray(3)
    protected fun hsv(h: Float, s: Float, v: Float, alpha: Int = 255): Int {
        // Wraps negative hues: -30 becomes 330.
        hsvTmp[0] = ((h % 360f) + 360f) % 360f; hsvTmp[1] = s; hsvTmp[2] = v
        return Color.HSVToColor(alpha, hsvTmp)
    }

    /** Trunca o texto com "…" para caber em [max] px. */
    protected fun cortar(s: String, max: Float): String {
        if (txt.measureText(s) <= max) return s
        var fim = s.length
        // Never cuts below one character, so the result can still be wider than max.
        while (fim > 1 && txt.measureText(s, 0, fim) + txt.measureText("…") > max) fim--
        return s.substring(0, fim).trimEnd() + "…"
    }

    // ══════════════════════════════════════════════════════════════
    //  CAPA + CARTÃO
    // ══════════════════════════════════════════════════════════════
    protected var capa: Bitmap? = null
        private set
    private val pCartao = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    private val fCartao = Paint()
    private val rCartao = RectF()
    private val pathCartao = Path()

    // ══════════════════════════════════════════════════════════════
    //  ILHA — capinha + coração + play, clicáveis.
    // ══════════════════════════════════════════════════════════════
    private val pCor = Paint(Paint.ANTI_ALIAS_FLAG)
    private val pathCor = Path()

    // Ilha flutuante, posicionada por efeito.
    // Layout (da esquerda p/ direita): [capinha] · coração · play.
    // ilhaCx = centro geral (largura total); ilhaEsq/Topo derivam do centro.
    private fun ilhaCx(w: Float): Float = w * when (estiloNome) { "CAIXAS" -> 0.370f ; "GUITARRA","CAVAQUINHO","BAIXO" -> 0.580f ; "LED" -> 0.875f ; "PALCO" -> 0.150f ; "RETRO" -> 0.170f ; "BARRAS" -> 0.500f ; "AMBIENTE","AURORA","BATERIA","VIVA","ANEL","TUNEL","VINIL" -> 0.120f ; "NOTAS" -> 0.105f ; else -> 0.500f }
    /** Centro vertical da ilha por efeito. */
    private fun ilhaCy(h: Float): Float = h * when (estiloNome) { "AMBIENTE" -> 0.845f ; "PALCO" -> 0.500f ; "LED" -> 0.585f ; "GUITARRA","CAVAQUINHO","BAIXO" -> 0.370f ; "CAIXAS" -> 0.800f ; "ANEL","TUNEL","VINIL" -> 0.820f ; "VIVA" -> 0.845f ; "BATERIA" -> 0.845f ; "AURORA" -> 0.827f ; "NOTAS" -> 0.815f ; else -> 0.325f }
    private fun ilhaTemCapa(): Boolean = capa != null && capaNoCartao && estiloNome in listOf("BARRAS","AURORA","RETRO")

    private fun ilhaSlots(): Int = 2 + if (ilhaTemCapa()) 1 else 0
    /**
     * Example with h = 1000: padding 16, side 92, gap 16. Two slots give 232 px and three give 340
     * px.
     */
    private fun ilhaLarg(h: Float): Float = ilhaPad(h) * 2 + ilhaSlots() * ilhaLado(h) + (ilhaSlots() - 1) * ilhaVao(h)
    /** Centro X do slot [idx] (0 = capinha se houver, depois coração, depois play). */
    private fun slotCx(w: Float, h: Float, idx: Int): Float {
        val inicio = ilhaEsq(w, h) + ilhaPad(h)
        return inicio + idx * (ilhaLado(h) + ilhaVao(h)) + ilhaLado(h) / 2f
    }
    private fun idxCoracao() = if (ilhaTemCapa()) 1 else 0
    private fun idxPlay() = idxCoracao() + 1

    private fun ilhaAltura(h: Float): Float = ilhaLado(h) + ilhaPad(h) * 2
    /** Barras e Retro usam a coluna esquerda; os demais usam a ilha posicionada por efeito. */
    private fun ilhaNaColuna(): Boolean = estiloNome == "BARRAS" || estiloNome == "RETRO"
    /**
     * In the column layout the left edge is fixed at 5.5% of the width; otherwise the island is
     * centred on ilhaCx.
     */
    private fun ilhaEsq(w: Float, h: Float): Float = if (ilhaNaColuna()) w * 0.055f else ilhaCx(w) - ilhaLarg(h) / 2f
    private fun ilhaTopo(h: Float): Float = if (ilhaNaColuna()) h * 0.275f else ilhaCy(h) - ilhaAltura(h) / 2f

    /** Desenha a ilha (capinha · coração · play). */
    private fun ilha(c: Canvas, w: Float, h: Float) {
        // With no title nothing is drawn, and coracaoPegou/playPegou also reject taps.
        if (!temFaixa()) return   // sem nada no player → sem ícones
        val pad = ilhaPad(h); val x = ilhaEsq(w, h); val y = ilhaTopo(h)
        // rCartao is shared with capinha, so the background must be drawn before capinha
        // overwrites it.
        rCartao.set(x, y, x + ilhaLarg(h), y + ilhaAltura(h))
        fCartao.color = Estilo.comAlfa(0x06080E, 170)
        c.drawRoundRect(rCartao, h * 0.020f, h * 0.020f, fCartao)
        pCor.style = Paint.Style.STROKE; pCor.strokeWidth = max(1f, h * 0.0016f)
        // Halo alpha goes from 50 at rest to 170 on a full pulse.
        val haloA = (50 + 120 * pulso).toInt().coerceIn(0, 255)
        pCor.color = Estilo.comAlfa(paleta.cor(0), haloA)
        c.drawRoundRect(rCartao, h * 0.020f, h * 0.020f, pCor)
        val cyS = y + ilhaAltura(h) / 2f
        if (ilhaTemCapa()) capinha(c, slotCx(w, h, 0), cyS, h)
        coracao(c, coracaoCx(w, h), cyS, h)
        playPausa(c, playCx(w, h), cyS, h)
    }

    /** Capinha arredondada, pulsando com a batida, com borda na cor da paleta. */
    private fun capinha(c: Canvas, cx: Float, cy: Float, h: Float) {
        val bmp = capa ?: return
        if (bmp.isRecycled) return
        val lado = ilhaLado(h) * (1f + pulso * 0.05f)
        val raio = h * 0.011f
        rCartao.set(cx - lado / 2, cy - lado / 2, cx + lado / 2, cy + lado / 2)
        // Save and restore keep the rounded clip from spreading to the border and icons drawn
        // after it.
        c.save()
        pathCartao.reset()
        pathCartao.addRoundRect(rCartao, raio, raio, Path.Direction.CW)
        c.clipPath(pathCartao)
        c.drawBitmap(bmp, null, rCartao, pCartao)
        c.restore()
        pCor.style = Paint.Style.STROKE
        pCor.strokeWidth = max(1f, h * (0.0014f + pulso * 0.0026f))
        pCor.color = Estilo.comAlfa(PaletaCapa.clarear(paleta.cor(0), 0.35f),
            (70 + 165 * pulso).toInt().coerceIn(0, 255))
        c.drawRoundRect(rCartao, raio, raio, pCor)
    }

    /** Centro do slot de CURTIR. */
    fun coracaoCx(w: Float, h: Float): Float = slotCx(w, h, idxCoracao())
    fun coracaoCy(h: Float): Float = ilhaTopo(h) + ilhaAltura(h) / 2f
    fun coracaoRaio(h: Float): Float = h * 0.032f
    fun coracaoPegou(x: Float, y: Float, w: Float, h: Float): Boolean {
        if (!temFaixa()) return false
        // The tap radius is 2.2 times the drawn radius. Play uses the same vertical centre because
        // both sit on one row.
        val dx = x - coracaoCx(w, h); val dy = y - coracaoCy(h); val rr = coracaoRaio(h) * 2.2f
        return dx * dx + dy * dy <= rr * rr
    }
    fun playCx(w: Float, h: Float): Float = slotCx(w, h, idxPlay())
    fun playPegou(x: Float, y: Float, w: Float, h: Float): Boolean {
        if (!temFaixa()) return false
        val dx = x - playCx(w, h); val dy = y - coracaoCy(h); val rr = coracaoRaio(h) * 2.2f
        return dx * dx + dy * dy <= rr * rr
    }

    /** Há faixa com título no player. */
    fun temFaixa(): Boolean = !faixa?.titulo.isNullOrBlank()

    /** Botão ▶/❚❚ otimista, com o mesmo tamanho/clique do coração. */
    private fun playPausa(c: Canvas, cx: Float, cy: Float, h: Float) {
        val r = coracaoRaio(h)
        // Toque feito → ícone vira NA HORA (otimista até a mídia confirmar).
        val tocando = if (SystemClock.uptimeMillis() - playPressMs < 2500L) tocandoLocal
                      else (faixa?.tocando == true)
        pCor.style = Paint.Style.FILL
        pCor.color = Estilo.comAlfa(0xFFFFFF, 225)
        if (tocando) {
            val bw = r * 0.42f; val bh = r * 1.5f; val gap = r * 0.30f
            c.drawRoundRect(cx - gap - bw, cy - bh / 2f, cx - gap, cy + bh / 2f, bw * 0.3f, bw * 0.3f, pCor)
            c.drawRoundRect(cx + gap, cy - bh / 2f, cx + gap + bw, cy + bh / 2f, bw * 0.3f, bw * 0.3f, pCor)
        } else {
            val t = r * 0.95f
            pathCor.reset()
            pathCor.moveTo(cx - t * 0.5f, cy - t * 0.8f)
            pathCor.lineTo(cx - t * 0.5f, cy + t * 0.8f)
            pathCor.lineTo(cx + t * 0.85f, cy)
            pathCor.close(); c.drawPath(pathCor, pCor)
        }
    }

    /** Coração de curtir, com animação logo após o toque. */
    private fun coracao(c: Canvas, cx: Float, cy: Float, h: Float) {
        val r = coracaoRaio(h)
        val dt = (SystemClock.uptimeMillis() - curtidoMs) / 1000f          // s desde o toque
        // curtidoMs 0 means no tap yet; the animation runs for 2.2 s after a tap.
        val ativo = curtidoMs > 0L && dt < 2.2f
        // "Explosão" do coração ao curtir: escala extra (overshoot) +
        // onda que se expande e some.
        val s = if (ativo) 1f + 0.35f * exp(-dt * 4f) * cos(dt * 18f) else 1f
        if (ativo && dt < 0.9f) {                                   // ① onda
            // The ring grows from 1.6r to 3.8r over 0.9 s while its stroke and alpha shrink to
            // zero.
            val ff = dt / 0.9f
            pCor.style = Paint.Style.STROKE
            pCor.strokeWidth = h * 0.004f * (1f - ff)
            pCor.color = Estilo.comAlfa(paleta.cor(0), (160 * (1f - ff)).toInt())
            c.drawCircle(cx, cy, r * (1.6f + ff * 2.2f), pCor)
        }
        val rr = r * s
        pathCor.reset()
        pathCor.moveTo(cx, cy + rr * 0.85f)
        pathCor.cubicTo(cx - rr * 1.6f, cy - rr * 0.25f, cx - rr * 0.55f, cy - rr * 1.3f, cx, cy - rr * 0.45f)
        pathCor.cubicTo(cx + rr * 0.55f, cy - rr * 1.3f, cx + rr * 1.6f, cy - rr * 0.25f, cx, cy + rr * 0.85f)
        pathCor.close()
        if (ativo || curtida == true) {                             // preenchido
            pCor.style = Paint.Style.FILL
            pCor.color = if (ativo) PaletaCapa.clarear(paleta.cor(0), 0.35f) else paleta.cor(0)
            c.drawPath(pathCor, pCor)
            if (!ativo) { pCor.style = Paint.Style.STROKE; pCor.strokeWidth = h * 0.003f
                pCor.color = Estilo.comAlfa(0xFFFFFF, 150); c.drawPath(pathCor, pCor) }
        } else {                                                    // contorno, esperando
            pCor.style = Paint.Style.STROKE; pCor.strokeWidth = h * 0.0042f
            pCor.color = Estilo.comAlfa(0xFFFFFF, 190); c.drawPath(pathCor, pCor)
        }
        // Texto junto ao coração ("Curtida"/"Removida") que some.
        if (ativo && curtidoTexto.isNotEmpty() && dt < 1.8f) {
            // The label fades from full alpha to 0 over 1.8 s.
            val k = dt / 1.8f
            val a = (255 * (1f - k)).toInt().coerceIn(0, 255)
            Estilo.texto(c, txt, curtidoTexto, cx + r * 2.1f, cy + r * 0.35f,
                h * 0.026f, Estilo.comAlfa(0xFFFFFF, a), Estilo.condensada)
        }
    }
    /** O coração mostrou "curtido" no instante do toque (cor). */
    @Volatile var curtida: Boolean? = null
    /** ▶/❚❚ mostrou o estado NOVO no instante do toque (otimista). */
    @Volatile var tocandoLocal: Boolean = false
    @Volatile var playPressMs: Long = 0L
    /** SystemClock.uptimeMillis() do último toque no coração (0 = sem animação). */
    @Volatile var curtidoMs: Long = 0L
    /** Texto do pop de curtida ("Curtida"/"Removida"). */
    @Volatile var curtidoTexto: String = ""
    /** Nome do efeito (pra escolher a posição da ilha). */
    @Volatile var estiloNome = ""

    private fun ilhaPad(h: Float) = h * 0.016f
    private fun ilhaLado(h: Float) = h * 0.092f
    private fun ilhaVao(h: Float) = h * 0.016f

    // ── Capa: recarimba, expõe a paleta e notifica efeitos com material próprio ──
    private fun prepararCapa(bmp: Bitmap?) {
        val antiga = capa
        // The cover is cleared before rebuilding, so a failed scale leaves it null and the palette
        // is reset from null rather than keeping the previous track's colours.
        capa = null
        if (bmp != null && !bmp.isRecycled) {
            try {
                val s = Bitmap.createScaledBitmap(bmp, LADO_CAPA, LADO_CAPA, true)
                // Se já tiver 320×320, createScaledBitmap DEVOLVE o MESMO objeto; o
                // recycle seguinte mataria a capa do app. Sempre um bitmap próprio.
                capa = if (s === bmp) bmp.copy(Bitmap.Config.ARGB_8888, false) else s
            } catch (_: Throwable) { capa = null }
        }
        paleta.definir(capa)
        // Segura a peça e solta a antiga na MESMA troca: nunca há um estado
        // de efeito apontando para um bitmap já reciclado.
        try { capaMudou(capa) } catch (_: Throwable) {}
        // Recycling happens only after capaMudou has received the new cover, and never when the
        // old and new covers are the same object.
        if (antiga != null && antiga !== capa) {
            try { antiga.recycle() } catch (_: Throwable) {}
        }
    }

    final override fun liberar() {
        // Extras are released first so the effect drops its own bitmaps before the cover is
        // recycled. A throw there does not stop the cover release.
        try { liberarExtras() } catch (_: Throwable) {}
        try { capa?.recycle() } catch (_: Throwable) {}
        capa = null
    }

    /** Efeito libera os próprios bitmaps antes da saída deste base. */
    protected open fun liberarExtras() {}

    companion object {
        /** Lado (px) da capa recarimbada. */
        const val LADO_CAPA = 320
    }
}
