package com.solralin.wallpaper.modes

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.media.ExifInterface
import android.net.Uri
import android.os.Handler
import android.os.Process
import android.os.SystemClock
import java.util.Collections
import java.util.HashSet
import java.util.Random

/**
 * Tres efeitos extras do modo slide: PERSIANA, GALERIA e PELICULA.
 * Recebe os caminhos das fotos e a duracao por foto; os decodes rodam em
 * segundo plano e os resultados voltam pelo handler main.
 */
class SlideExtraEfeito(
    private val ctx: Context,
    override val estilo: String,
    private val fotos: List<String>,
    duracaoS: Int,
    private val main: Handler,
    private val log: (String) -> Unit,
) : EfeitoFotos {

    /**
     * Each photo lasts at least 3 seconds.
     */
    private val duracao = duracaoS.coerceAtLeast(3).toFloat()
    @Volatile private var vivo = true
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    private val flat = Paint(Paint.ANTI_ALIAS_FLAG)
    private val m = Matrix()
    private val r = RectF()
    private val srcF = RectF()
    private val dstF = RectF()
    private val rnd = Random()

    // estado comum; ultimoMs guarda o tempo real para medir o dt entre quadros.
    private var iniciado = false
    private var ultimoMs = 0L
    private var t = 0f
    private var w = 0; private var h = 0
    // prox: indice do round-robin (proximoCaminho eh sincronizado).
    // geracao: incrementa a cada reconstrucao; os retornos do main descartam
    // o que foi pedido numa geracao anterior.
    private var prox = 0
    @Volatile private var geracao = 0
    private var bordaGal = 0f

    // ===========================================================
    // PELICULA
    // ===========================================================
    private val quadros = Array(8) { Fotograma() } // janela de recortes em RAM
    private var fw = 1; private var fh = 1         // recorte do fotograma
    private var filmeY = 0f                        // linha central (marca 0.59 de altura)
    private var faixaH = 1f
    private var passo = 1f
    private var meiaL = 1f
    private var desloc = 0f; private var kBase = 0 // rolagem continua; indice base
    private var carregandoQuadro = false           // um recorte por vez
    private var grao: Bitmap? = null               // textura de grao do fotograma
    private var vinhetaE: LinearGradient? = null   // vinheta lateral esquerda (20%)
    private var vinhetaD: LinearGradient? = null   // vinheta lateral direita
    private val graoPaint = Paint()
    private val retoPaint = Paint()

    // ===========================================================
    // PERSIANA
    // ===========================================================
    private val VIRA_S = 1.2f                      // duracao da virada inteira (s)
    private val TIRA_S = 0.45f                     // duracao da virada de cada tira (s)
    private var fotoT = 0f
    private var virando = false
    private var viraT = 0f
    // pAtual/pProx: foto na tela e a proxima, publicadas pelo main.post de carregarPersiana.
    private var pAtual: Bitmap? = null
    private var pProx: Bitmap? = null
    // Persiana: um carregamento por vez.
    private var pCarregando = false

    // ===========================================================
    // GALERIA
    // ===========================================================
    private class Vaga(val emPe: Boolean, val atraso: Float) {
        val rect = RectF()
        // atual: bitmap na tela; nova: o que entra no dissolve; caminho/caminhoNovo: as fotos deles.
        var atual: Bitmap? = null; var nova: Bitmap? = null
        var caminho: String? = null; var caminhoNovo: String? = null
        var fade = -1f; var trocaEm = 0f           // fade < 0: sem dissolve em curso
    }
    private val vagas = arrayOf(Vaga(false, 0f), Vaga(true, 1f / 3f), Vaga(true, 2f / 3f)) // retrato - paisagem - retrato
    private var galFundo: Bitmap? = null                       // painel pre-desenhado (1x)
    private var galCarregando = false
    private val ANTECIPA = 3f                      // carrega o reserva 3s antes
    private val DISSOLVE_S = 1.0f
    private val naTela: MutableSet<String> = Collections.synchronizedSet(HashSet())
    private val dissolvePaint = Paint(Paint.FILTER_BITMAP_FLAG)

    private class Fotograma {
        var bmp: Bitmap? = null
        var k = NENHUM
    }

    /** Para os carregamentos pendentes e libera todos os bitmaps. */
    override fun liberar() {
        vivo = false
        quadros.forEach { it.bmp?.recycle(); it.bmp = null; it.k = NENHUM }
        graoPaint.shader = null
        grao?.recycle(); grao = null
        // pProx may be the same bitmap as pAtual, so it is recycled only once.
        pAtual?.recycle(); if (pProx !== pAtual) pProx?.recycle()
        pAtual = null; pProx = null
        galFundo?.recycle(); galFundo = null
        for (v in vagas) {
            v.atual?.recycle(); if (v.nova !== v.atual) v.nova?.recycle()
            v.atual = null; v.nova = null
        }
        naTela.clear()
    }

    /** Avanca o tempo (dt real entre quadros) e desenha o estilo atual. */
    override fun draw(c: Canvas, dtIn: Float) {
        val agora = SystemClock.uptimeMillis()
        // The real elapsed time is measured with uptime and clamped to 0..0.3 s, so a long pause
        // never jumps the animation. The very first frame uses the caller's dtIn.
        var dt = if (ultimoMs == 0L) dtIn else ((agora - ultimoMs) / 1000f).coerceIn(0f, 0.3f)
        ultimoMs = agora
        t += dt
        if (!iniciado || c.width != w || c.height != h) {
            iniciado = true; w = c.width; h = c.height
            // Bumping geracao marks every pending background result as stale before the state is
            // rebuilt for the new size.
            geracao++
            construir()
        }
        when (estilo) {
            "PELICULA" -> desenharPelicula(c, dt)
            "PERSIANA" -> desenharPersiana(c, dt)
            else       -> desenharGaleria(c, dt)
        }
    }

    /**
     * PERSIANA and GALERIA poll every 100 ms until their first bitmap is ready.
     */
    override fun intervaloMs(): Long = when (estilo) {
        // PELICULA anima continuo (~30fps) pelo dt real;
        // GALERIA so confere/dissolve vagas. PERSIANA acelera so durante a virada.
        "PELICULA" -> 33L
        "PERSIANA" -> if (pAtual == null) 100L else if (virando) 33L else 66L
        else -> if (galFundo == null) 100L else if (dissolvendo()) 33L else 250L
    }

    /** Reconstroi o estado do estilo para o tamanho atual; os decodes rodam em
     *  segundo plano. */
    private fun construir() {
        when (estilo) {
            "PELICULA" -> montarPelicula(w, h)
            "PERSIANA" -> montarPersiana()
            else       -> montarGaleria(w, h)
        }
    }

    private fun segundoPlano(bloco: () -> Unit) {
        Thread {   // decode em thread propria, com prioridade de segundo plano
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND)
            // Any failure in the block, including out-of-memory, is only logged, so it never kills
            // the process.
            try { bloco() } catch (e: Throwable) { log("slide $estilo ERRO: $e") }
        }.start()
    }

    @Synchronized
    private fun proximoCaminho(): String {
        // GALERIA: evita repetir foto ainda na tela quando ha mais fotos que vagas.
        // Com lista curta cai no round-robin.
        repeat(fotos.size) {
            // fotos must be non-empty. prox keeps counting, and the modulo wraps it.
            val c = fotos[prox++ % fotos.size]
            // Outside GALERIA, or when there are no more photos than vagas, the first candidate is
            // taken. Otherwise photos already shown are skipped for one full round.
            if (estilo != "GALERIA" || c !in naTela || fotos.size <= vagas.size) return c
        }
        return fotos[prox++ % fotos.size]
    }

    /** Abre foto via caminho de arquivo OU URI content:// / file://. Devolve null
     *  se o stream nao abrir ou a foto nao decodificar. */
    private fun abrir(c: String, o: BitmapFactory.Options): Bitmap? =
        if (c.startsWith("content://") || c.startsWith("file://"))
            ctx.contentResolver.openInputStream(Uri.parse(c))?.use {
                BitmapFactory.decodeStream(it, null, o)
            }
        else
            BitmapFactory.decodeFile(c, o)

    /** Rotacao do Exif (foto pode vir deitada pelo sensor). 0/90/180/270;
     *  0 em qualquer erro. */
    private fun rotacao(caminho: String): Int {
        return try {
            val ei = if (caminho.startsWith("content://") || caminho.startsWith("file://"))
                ctx.contentResolver.openInputStream(Uri.parse(caminho))?.use {
                    ExifInterface(it)
                }
            else
                ExifInterface(caminho)
            val o = ei?.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
            when (o) {
                ExifInterface.ORIENTATION_ROTATE_90 -> 90
                ExifInterface.ORIENTATION_ROTATE_180 -> 180
                ExifInterface.ORIENTATION_ROTATE_270 -> 270
                else -> 0
            }
        } catch (e: Throwable) { 0 }
    }

    /** Orientacao REAL da foto, respeitando o Exif: retrato (em pe) se, ja girada,
     *  a altura supera a largura. Le so bounds (barato). Usada por proximaCombinando. */
    private fun emPe(caminho: String): Boolean {
        val o = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        abrir(caminho, o)
        val r = rotacao(caminho)
        // For 90/270 rotations the raw width and height swap roles.
        val w = if (r % 180 != 0) o.outHeight else o.outWidth
        val h = if (r % 180 != 0) o.outWidth else o.outHeight
        return h > w
    }

    private fun carregar(caminho: String, lado: Int): Bitmap? {
        // Le os limites primeiro e decodifica com inSampleSize (potencia de 2)
        // sem descer abaixo do lado pedido; depois aplica a rotacao do Exif.
        val o = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        abrir(caminho, o)
        if (o.outWidth <= 0 || o.outHeight <= 0) return null
        var s = 1
        // inSampleSize doubles while the longer side would still be at least lado. For example,
        // 4000 px with lado 1080 gives s = 2 (2000 px), because s = 4 would give 1000 < 1080.
        while (Math.max(o.outWidth, o.outHeight) / (s * 2) >= lado) s *= 2
        o.inJustDecodeBounds = false
        o.inSampleSize = s
        o.inPreferredConfig = Bitmap.Config.RGB_565   // fotos sRGB opacas
        val bmp = abrir(caminho, o) ?: return null
        val g = rotacao(caminho)
        if (g == 0) return bmp
        return try {
            val m = Matrix().apply { postRotate(g.toFloat()) }
            val girado = Bitmap.createBitmap(bmp, 0, 0, bmp.width, bmp.height, m, true)
            // createBitmap may return the same instance, so the source is recycled only when it
            // got a new one.
            if (girado !== bmp) bmp.recycle()
            girado
        } catch (e: Throwable) { bmp }
    }

    /** Proxima foto que casa a orientacao querida; na duvida (ou apos tentativas)
     *  devolve a primeira do round-robin. */
    private fun proximaCombinando(emPe: Boolean): String {
        val primeira = proximoCaminho()
        if (fotos.size < 2 || this.emPe(primeira) == emPe) return primeira
        // At most 6 extra candidates are tried, and each costs a bounds read plus an Exif read.
        // Each try also advances the round-robin.
        repeat(Math.min(6, fotos.size - 1)) {
            val c = proximoCaminho()
            if (this.emPe(c) == emPe) return c
        }
        return primeira
    }

    /** Desenha a foto cobrindo d (cover): corte centrado na horizontal e com
     *  40% do excesso vertical acima. */
    private fun cobrir(c: Canvas, foto: Bitmap, d: RectF, src: Rect, p: Paint) {
        // Cover scale is the larger of the two ratios. For example, a 600x600 photo into 300x200
        // gives e = 0.5, src 600x400, sx = 0 and sy = (600 - 400) * 0.4 = 80.
        val e = Math.max(d.width() / foto.width, d.height() / foto.height)
        val sw = d.width() / e
        val sh = d.height() / e
        val sx = (foto.width - sw) / 2f
        val sy = (foto.height - sh) * 0.40f   // corte mais alto: preserva mais da parte de cima
        src.set(sx.toInt(), sy.toInt(), (sx + sw).toInt(), (sy + sh).toInt())
        c.drawBitmap(foto, src, d, p)
    }

    /** Recorte bw x bh (cover) com o grao por cima, num bitmap proprio.
     *  Roda em segundo plano. */
    private fun recorte(caminho: String, bw: Int, bh: Int): Bitmap? {
        // Decoding 10% above the cell keeps some resolution margin for the cover crop.
        val b = carregar(caminho, (Math.max(bw, bh) * 1.10f).toInt()) ?: return null
        val out = Bitmap.createBitmap(bw, bh, Bitmap.Config.RGB_565)
        val c = Canvas(out)
        cobrir(c, b, RectF(0f, 0f, bw.toFloat(), bh.toFloat()), Rect(), Paint(Paint.FILTER_BITMAP_FLAG))
        b.recycle()
        // grao: ruido de alpha baixo por cima de toda a celula.
        grao?.let { g ->
            val gp = Paint()
            gp.shader = BitmapShader(g, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT)
            c.drawRect(0f, 0f, bw.toFloat(), bh.toFloat(), gp)
        }
        return out
    }

    private fun montarPelicula(W: Int, H: Int) {
        quadros.forEach { it.bmp?.recycle(); it.bmp = null; it.k = NENHUM }
        carregandoQuadro = false
        // tira com 52% da altura, fotograma com 74% da tira e aspecto ~1.45.
        faixaH = H * 0.52f
        fh = Math.max(1, (faixaH * 0.74f).toInt())
        fw = Math.max(1, (fh * 1.45f).toInt())
        passo = fw * 1.10f                         // fotograma + espaco entre
        meiaL = W * 0.515f + faixaH * 0.10f        // meia largura do filme (passa um pouco da tela)
        filmeY = H * 0.59f
        // textura de grao do fotograma (gerada uma vez, cinza com alpha baixo).
        if (grao == null) {
            val pix = IntArray(256 * 256)
            for (i in pix.indices) {
                val v = rnd.nextInt(256)
                // Alpha is 0..29 with a random grey, so the grain stays faint.
                pix[i] = ((rnd.nextInt(30) shl 24) or (v shl 16) or (v shl 8) or v)
            }
            grao = Bitmap.createBitmap(pix, 256, 256, Bitmap.Config.ARGB_8888)
            graoPaint.shader = BitmapShader(grao!!, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT)
        }
        // vinhetas laterais (20% de cada borda).
        val vw = W * 0.20f
        vinhetaE = LinearGradient(0f, 0f, vw, 0f, 0xf2000000.toInt(), 0, Shader.TileMode.CLAMP)
        // The vignettes run from nearly opaque black at the outer edge to transparent 20% inward.
        vinhetaD = LinearGradient(W - vw, 0f, W.toFloat(), 0f, 0, 0xf2000000.toInt(), Shader.TileMode.CLAMP)
        log("slide: PELICULA fotograma ${fw}x${fh}")
    }

    /**
     * This is a non-negative modulo for negative keys: k = -1 with 5 photos gives ((-1 % 5) + 5) %
     * 5 = 4. fotos must not be empty, or the modulo by zero throws.
     */
    private fun idxDe(k: Int): Int = ((k % fotos.size) + fotos.size) % fotos.size
    private fun bitmapDo(k: Int): Bitmap? {
        for (q in quadros) if (q.k == k) return q.bmp?.takeIf { !it.isRecycled }
        return null
    }
    private fun temQuadro(k: Int): Boolean {
        for (q in quadros) if (q.k == k) return true
        return false
    }

    /** Garante que os fotogramas de iMin..iMax (+1 a frente) existam, carregando
     *  o mais perto do foco, um por vez. Mantem 1 para tras antes de despejar. */
    private fun pedirQuadros(iMin: Int, iMax: Int) {
        val lo = kBase + iMin; val hi = kBase + iMax + 1
        // despeja o que saiu do alcance (libera a heap).
        for (q in quadros) {
            // Keys from lo - 1 through hi are kept, which leaves one frame behind the visible
            // range.
            if (q.k != NENHUM && (q.k < lo - 1 || q.k > hi)) {
                q.bmp?.recycle(); q.bmp = null; q.k = NENHUM
            }
        }
        if (carregandoQuadro) return
        // The search starts at the frame nearest the center and alternates outward: foco, foco +
        // 1, foco - 1, foco + 2, and so on.
        val foco = kBase + Math.round(desloc / passo)
        for (n in 0..(hi - lo)) {
            if (tentarCarregar(foco + n, lo, hi)) return
            if (n > 0 && tentarCarregar(foco - n, lo, hi)) return
        }
    }

    private fun tentarCarregar(k: Int, lo: Int, hi: Int): Boolean {
        if (k < lo || k > hi || temQuadro(k)) return false
        val slot = quadros.firstOrNull { it.k == NENHUM } ?: return false
        slot.k = k
        val ix = idxDe(k)
        // copia entre fotogramas se a foto ja esta decodificada (mesmo indice).
        for (q in quadros) {
            val b = q.bmp
            if (q !== slot && b != null && !b.isRecycled && idxDe(q.k) == ix) {
                slot.bmp = b.copy(Bitmap.Config.RGB_565, false)
                // This returns false because no background load started, so pedirQuadros keeps
                // looking for another key in the same frame. Keys that differ by a multiple of
                // fotos.size show the same photo, so with 3 photos, k and k+3 can share one
                // decode.
                return false
            }
        }
        carregandoQuadro = true
        val ge = geracao; val bw = fw; val bh = fh
        val caminho = fotos[ix]
        segundoPlano {
            val b = try { recorte(caminho, bw, bh) } catch (e: Throwable) { log("slide PELICULA ERRO: $e"); null }
            main.post {
                // montarPelicula already cleared this flag for the new generation, so a result
                // from an older generation must not clear it while a newer load is still in
                // flight.
                if (ge == geracao) carregandoQuadro = false
                if (b == null) return@post
                if (!vivo || ge != geracao) { b.recycle(); return@post }
                // The slot may have been evicted while the decode ran, because its key went back
                // to NENHUM. Then no slot waits for k and the bitmap is recycled instead of
                // leaking.
                val s = quadros.firstOrNull { it.k == k && it.bmp == null }
                if (s == null) b.recycle() else s.bmp = b
            }
        }
        return true
    }

    private fun desenharPelicula(c: Canvas, dtIn: Float) {
        val W = w.toFloat(); val H = h.toFloat()
        c.drawColor(0xFF070707.toInt())            // sala quase preta
        // The film advances exactly one passo per duracao seconds. For example, with passo 600 and
        // duracao 5 it moves 120 px/s at any frame rate.
        desloc += dtIn * passo / duracao           // avanco continuo, independe do fps
        // This keeps desloc in [0, passo) so the floats stay small. kBase carries the whole
        // frames, so frame keys (kBase + k) keep increasing without a visible jump.
        while (desloc >= passo) { desloc -= passo; kBase++ }   // re-baseia (sem degrau)
        // i0..i1 cover every frame that touches the film width, including partial ones at the
        // edges. Only the inner range gets photos.
        val i0 = Math.floor(((desloc - meiaL - fw / 2f) / passo).toDouble()).toInt()
        val i1 = Math.ceil(((desloc + meiaL + fw / 2f) / passo).toDouble()).toInt()
        pedirQuadros(i0 + 1, i1 - 1)
        val yTop = -faixaH / 2f; val yBot = faixaH / 2f
        val yOut = -fh / 2f; val yIn = fh / 2f
        // Each passo has 4 perforation holes, and each hole is 52% of its quarter slot.
        val tseg = (faixaH - fh) / 2f; val tpasso = passo / 4f; val tg = tpasso * 0.52f   // 4 furos por passo, furo com 52% do espaco
        val tgap = tseg * 0.42f                    // altura do furo: 42% da tira
        val tcy = yTop + tseg / 2f; val tdy = yBot - tseg / 2f - tcy   // centro dos furos de cima; distancia ate os de baixo
        val cxSala = Math.round(W / 2f).toFloat()
        val cyF = Math.round(filmeY).toFloat()
        c.save()
        c.translate(cxSala, cyF)
        flat.shader = null
        flat.color = 0xFF2A1C12.toInt()
        c.drawRect(-meiaL, yTop, meiaL, yOut, flat)     // tira SUPERIOR do filme
        c.drawRect(-meiaL, yIn, meiaL, yBot, flat)      // tira INFERIOR
        var k = i0
        while (k <= i1) {
            // Frame centers are rounded to whole pixels so bitmaps are drawn pixel-aligned.
            val xc = Math.round(k * passo - desloc).toFloat()
            val x0 = xc - fw / 2f; val x1 = xc + fw / 2f
            flat.color = 0xFF2A1C12.toInt()              // espaco entre fotogramas
            c.drawRect(x1, yOut, x0 + passo, yIn, flat)
            flat.color = 0xFFD2C8B4.toInt()              // 4 furos por tira
            for (j in 0 until 4) {
                // This places the hole centers at the middle of each quarter of the passo around
                // xc.
                val fx = xc - passo / 2f + (j + 0.5f) * tpasso
                r.set(fx - tg / 2f, tcy - tgap / 2f, fx + tg / 2f, tcy + tgap / 2f)
                c.drawRoundRect(r, tgap * 0.22f, tgap * 0.22f, flat)
                r.offset(0f, tdy)
                c.drawRoundRect(r, tgap * 0.22f, tgap * 0.22f, flat)
            }
            if (k in (i0 + 1)..(i1 - 1)) {
                val b = bitmapDo(kBase + k)
                if (b != null) c.drawBitmap(b, x0, Math.round(yOut).toFloat(), retoPaint)
                else { flat.color = 0xFF15110E.toInt(); c.drawRect(x0, yOut, x1, yIn, flat) }
            }
            k++
        }
        c.restore()
        // vinhetas laterais.
        flat.color = 0xFF000000.toInt()
        flat.shader = vinhetaE
        // The vignettes cover only the band from 24% to 94% of the height, around the film.
        c.drawRect(0f, H * 0.24f, W * 0.20f, H * 0.94f, flat)
        flat.shader = vinhetaD
        c.drawRect(W * 0.80f, H * 0.24f, W, H * 0.94f, flat)
        flat.shader = null
    }

    // ===========================================================
    // PERSIANA
    // ===========================================================
    private val TIRAS = 12
    private fun montarPersiana() {
        virando = false
        pAtual?.recycle(); if (pProx !== pAtual) pProx?.recycle()
        pAtual = null; pProx = null; pCarregando = false
    }

    private fun carregarPersiana() {
        pCarregando = true
        val bw = w; val bh = h; val ge = geracao
        segundoPlano {
            val b = try { telaCheia(proximoCaminho(), bw, bh) } catch (e: Throwable) { log("slide PERSIANA ERRO: $e"); null }
            main.post {
                // Only a post from the current generation may clear pCarregando. A rebuild already
                // reset it, and a newer load may be running.
                if (ge == geracao) pCarregando = false
                if (b == null) return@post
                if (!vivo || ge != geracao) { b.recycle(); return@post }
                val atual = pAtual
                if (atual == null) { pAtual = b; fotoT = 0f; log("slide: PERSIANA pronta ${bw}x${bh}") }
                else { pProx?.takeIf { it !== atual }?.recycle(); pProx = b }
            }
        }
    }

    /** Foto em tela cheia: retrato vira fundo borrado (foto reduzida a 32px e
     *  esticada) escurecido + foto inteira por cima; paisagem cobre a tela. */
    private fun telaCheia(caminho: String, bw: Int, bh: Int): Bitmap? {
        val b = carregar(caminho, Math.max(bw, bh)) ?: return null
        val out = Bitmap.createBitmap(bw, bh, Bitmap.Config.RGB_565)
        val c = Canvas(out)
        val fp = Paint(Paint.FILTER_BITMAP_FLAG)
        val dst = RectF(0f, 0f, bw.toFloat(), bh.toFloat())
        if (b.height > b.width) {
            // fundo borrado: reduz a 32px de largura e estica com filtro.
            val t = Bitmap.createScaledBitmap(b, 32, Math.max(1, b.height * 32 / b.width), true)
            cobrir(c, t, dst, Rect(), fp)
            if (t !== b) t.recycle()
            c.drawColor(0x8C000000.toInt())
            val esc = bh.toFloat() / b.height
            val fw = b.width * esc
            c.drawBitmap(b, null, RectF((bw - fw) / 2f, 0f, (bw + fw) / 2f, bh.toFloat()), fp)
        } else cobrir(c, b, dst, Rect(), fp)
        b.recycle()
        return out
    }

    private val tiraPaint = Paint(Paint.FILTER_BITMAP_FLAG)

    private fun zoom(tt: Float): Float {
        // The zoom grows linearly from 1.0 to 1.04 over duracao plus the flip, then holds.
        val p = (tt / (duracao + VIRA_S)).coerceIn(0f, 1f)
        return 1f + 0.04f * p
    }

    private fun desenharPersiana(c: Canvas, dtIn: Float) {
        val A = pAtual
        // A missing or recycled current photo shows black and starts a load, one at a time.
        if (A == null || A.isRecycled) { c.drawColor(0xFF000000.toInt()); if (!pCarregando) carregarPersiana(); return }
        val W = w.toFloat(); val H = h.toFloat()
        fotoT += dtIn
        // carrega a proxima 4s antes do fim (nunca durante a virada).
        val carregaEm = duracao - 4f
        if (pProx == null && !pCarregando && !virando && fotoT >= carregaEm) {
            // 1 foto: "a proxima" eh a mesma; reusa o bitmap em vez de decodificar de novo.
            if (fotos.size < 2) pProx = A else carregarPersiana()
        }
        val B = pProx
        if (!virando && B != null && fotoT >= duracao) { virando = true; viraT = 0f }
        if (virando && B != null) {
            viraT += dtIn
            val ezA = zoom(fotoT); val ezB = zoom(viraT)
            val sw = W / TIRAS
            // Strip starts are staggered by (1.2 - 0.45) / 11 ≈ 0.068 s, so the last strip starts
            // at 0.75 s and ends exactly at VIRA_S.
            val step = (VIRA_S - TIRA_S) / (TIRAS - 1)
            for (i in 0 until TIRAS) {
                // inteiros em borda compartilhada: divisao sem fresta/acumulo de float.
                val x0 = Math.round(i * sw).toFloat(); val x1 = Math.round((i + 1) * sw).toFloat()
                val tri = ((viraT - i * step) / TIRA_S).coerceIn(0f, 1f)
                // Smoothstep easing makes the cosine width go 1 → 0 → 1, and the image switches
                // from A to B at the midpoint.
                val sc = tri * tri * (3 - 2 * tri)
                val sxS = Math.abs(Math.cos(Math.PI * sc).toFloat())
                val emTrans = tri > 0f && tri < 1f
                if (emTrans) { flat.color = 0xFF000000.toInt(); c.drawRect(x0, 0f, x1, H, flat) }
                // Strips narrower than 1% are skipped because they would draw nothing visible.
                if (sxS < 0.01f) continue
                val bmp = if (sc < 0.5f) A else B
                val z = if (sc < 0.5f) ezA else ezB
                val cxS = (x0 + x1) / 2f; val dw = (x1 - x0) / 2f * sxS
                // fatia da foto (com o zoom lento) correspondente a tira, espremida na largura da virada.
                srcF.set((x0 - W / 2f) / z + W / 2f, H / 2f - H / 2f / z, (x1 - W / 2f) / z + W / 2f, H / 2f + H / 2f / z)
                dstF.set(cxS - dw, 0f, cxS + dw, H)
                m.setRectToRect(srcF, dstF, Matrix.ScaleToFit.FILL)
                c.save(); c.clipRect(dstF); c.drawBitmap(bmp, m, tiraPaint); c.restore()
                if (emTrans) {
                    // The darkening grows up to alpha 190 as the strip gets thinnest.
                    flat.color = ((1f - sxS) * 190f).toInt() shl 24
                    c.drawRect(dstF, flat)
                }
            }
            if (viraT >= VIRA_S) {
                // With a single photo, pProx is the same bitmap as pAtual, so recycling A here
                // would destroy the photo that stays on screen.
                if (B !== A) A.recycle()
                pAtual = B; pProx = null; virando = false
                // Setting fotoT to viraT keeps the zoom continuous. B was drawn with zoom(viraT)
                // during the flip and now continues as the stable photo with zoom(fotoT).
                fotoT = viraT          // estende o estado estavel com a folga consumida
            }
            return
        }
        val z = zoom(fotoT)
        m.setScale(z, z, W / 2f, H / 2f)
        c.drawBitmap(A, m, tiraPaint)
    }

    // ===========================================================
    // GALERIA
    // ===========================================================
    private fun montarGaleria(W: Int, H: Int) {
        layoutGaleria(W, H)
        galFundo?.recycle(); galFundo = null; galCarregando = false
        naTela.clear()
        for (v in vagas) {
            v.atual?.recycle(); if (v.nova !== v.atual) v.nova?.recycle()
            v.atual = null; v.nova = null; v.caminho = null; v.caminhoNovo = null
            // Swaps are staggered by atraso. For example, with duracao 6 the vagas first swap at
            // t+6, t+8 and t+10.
            v.fade = -1f; v.trocaEm = t + duracao * (v.atraso + 1f)
        }
        val ge = geracao
        // The rects are copied so the background thread never reads vagas while the main thread
        // rebuilds them.
        val rects = Array(vagas.size) { RectF(vagas[it].rect) }
        val borda = bordaGal
        segundoPlano {
            val b = try { fundoGaleria(W, H, rects, borda) } catch (e: Throwable) { log("slide GALERIA ERRO: $e"); null }
            main.post {
                if (b == null) return@post
                if (!vivo || ge != geracao) { b.recycle(); return@post }
                galFundo = b; log("slide: GALERIA fundo pronto ${W}x${H}")
            }
        }
    }

    private fun fixar(q: RectF) =
        q.set(Math.round(q.left).toFloat(), Math.round(q.top).toFloat(),
            Math.round(q.right).toFloat(), Math.round(q.bottom).toFloat())

    /** Layout da galeria: paisagem no meio, retratos dos lados, medidas em base
     *  1080 de altura, reduzidas se nao couberem em 94% da largura. */
    private fun layoutGaleria(W: Int, H: Int) {
        val s = H / 1080f                          // escala pela altura (base 1080)
        val bP = 62f * s                           // borda (moldura)
        val mW = 416f * s; val cW = mW * 1.5f      // meio: 624 x 416
        val cH = 350f * s; val lW = cH * 0.75f     // lados: 262.5 x 350
        val gap = 110f * s                         // espaco entre molduras
        // At H = 1080 the total is 2·262.5 + 624 + 6·62 + 2·110 = 1741. On W = 1920, 94% is
        // 1804.8, so scale stays 1.
        val totalW = 2f * lW + cW + 6 * bP + 2f * gap
        val scale = Math.min(1f, W * 0.94f / totalW)
        val yC = H * 0.57f
        val eO = bP * scale
        var cx = (W - totalW * scale) / 2f + eO
        vagas[1].rect.set(cx, yC - cH * scale / 2f, cx + lW * scale, yC + cH * scale / 2f)   // esquerda
        cx += (lW + 2f * bP + gap) * scale
        vagas[0].rect.set(cx, yC - mW * scale / 2f, cx + cW * scale, yC + mW * scale / 2f)   // meio (maior)
        cx += (cW + 2f * bP + gap) * scale
        vagas[2].rect.set(cx, yC - cH * scale / 2f, cx + lW * scale, yC + cH * scale / 2f)   // direita
        // Whole-pixel rects keep the photos, drawn without scaling, aligned with the frames
        // painted into the panel.
        for (v in vagas) fixar(v.rect)   // alinha nas bordas do bitmap do painel
        bordaGal = eO
    }

    /** Tira o caminho de naTela quando nenhuma vaga o usa mais. */
    private fun soltar(caminho: String) {
        // A path stays in naTela while any vaga still shows it or holds it as a reserve.
        for (v in vagas) if (v.caminho == caminho || v.caminhoNovo == caminho) return
        naTela.remove(caminho)
    }

    private fun carregarVaga(v: Vaga) {
        galCarregando = true
        val ge = geracao; val bw = Math.max(1, v.rect.width().toInt()); val bh = Math.max(1, v.rect.height().toInt())
        val pe = v.emPe
        segundoPlano {
            var caminho: String? = null; var b: Bitmap? = null
            // The path goes into naTela before the decode, so concurrent picks in proximoCaminho
            // already skip it.
            try { caminho = proximaCombinando(pe); naTela.add(caminho); b = fotoLuz(caminho, bw, bh) } catch (e: Throwable) { log("slide GALERIA ERRO: $e") }
            val pronto = caminho; val bmpPronto = b
            main.post {
                if (ge == geracao) galCarregando = false
                // After liberar, naTela is already cleared, so soltar only runs while alive. The
                // path was added before the decode and has to be released if the result is
                // dropped.
                if (!vivo || ge != geracao || pronto == null || bmpPronto == null) { bmpPronto?.recycle(); if (pronto != null && vivo) soltar(pronto); return@post }
                if (v.atual == null) { v.atual = bmpPronto; v.caminho = pronto }
                else { v.nova?.recycle(); v.nova = bmpPronto; val antigo = v.caminhoNovo; v.caminhoNovo = pronto; if (antigo != null && antigo != pronto) soltar(antigo) }
            }
        }
    }

    /** Recorte + luz quente vinda de cima e bordas escurecidas. */
    private fun fotoLuz(caminho: String, bw: Int, bh: Int): Bitmap? {
        val b = recorte(caminho, bw, bh) ?: return null
        val p = Paint()
        p.shader = RadialGradient(bw / 2f, -bh * 0.25f, bh * 1.35f,
            intArrayOf(0x30FFD9A0, 0x00FFD9A0, 0x38000000),
            floatArrayOf(0f, 0.6f, 1f), Shader.TileMode.CLAMP)
        Canvas(b).drawRect(0f, 0f, bw.toFloat(), bh.toFloat(), p)
        return b
    }

    /** Fundo pre-desenhado da galeria: parede e piso em gradiente, rodape, e para
     *  cada vaga luz de cima, sombra, moldura com passe-partout e a area da foto.
     *  Roda em segundo plano. */
    private fun fundoGaleria(W: Int, H: Int, vagas: Array<RectF>, borda: Float): Bitmap {
        val out = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888)
        val c = Canvas(out)
        val Wf = W.toFloat(); val Hf = H.toFloat()
        val pz = RectF()
        val p = Paint(Paint.ANTI_ALIAS_FLAG)
        val alongaLuz = 1.7f
        // parede ate 90.5% da altura; piso abaixo
        val y0 = Hf * 0.905f
        p.shader = LinearGradient(0f, 0f, 0f, y0, 0xFF0D0B0C.toInt(), 0xFF231C17.toInt(), Shader.TileMode.CLAMP)
        c.drawRect(0f, 0f, Wf, y0, p)
        p.shader = LinearGradient(0f, y0, 0f, Hf, 0xFF15100C.toInt(), 0xFF080605.toInt(), Shader.TileMode.CLAMP)
        c.drawRect(0f, y0, Wf, Hf, p)
        p.shader = null
        // rodape com filete claro no topo
        p.color = 0xFF0B0908.toInt()
        val y2 = y0 - Hf * 0.022f
        c.drawRect(0f, y2, Wf, y0, p)
        p.color = 0x22FFE0B0.toInt()
        c.drawRect(0f, y2, Wf, y2 + Math.max(1f, Hf * 0.002f), p)
        // passe-partout: recuo de 36% da borda.
        val pad = borda * 0.36f
        val sh = RectF()
        for (v in vagas) {
            val z = RectF(v.left - borda, v.top - borda, v.right + borda, v.bottom + borda)
            // luz quente acima da moldura (elipse alongada na vertical).
            val ncx = z.centerX(); val ncy = z.top - Hf * 0.02f; val ncr = z.width() * 0.75f
            val neon = RadialGradient(ncx, ncy, ncr,
                intArrayOf(0x55FFC680, 0x22FFB060, 0x00FFB060), floatArrayOf(0f, 0.5f, 1f), Shader.TileMode.CLAMP)
            p.shader = neon
            // Scaling y by 1.7 around the center turns the circle into a vertically stretched
            // ellipse.
            c.save(); c.scale(1f, alongaLuz, ncx, ncy); c.drawCircle(ncx, ncy, ncr, p); c.restore()
            p.shader = null
            // sombra em 6 camadas, deslocada para baixo
            p.color = 0x14000000
            for (n in intArrayOf(6, 5, 4, 3, 2, 1)) {
                // k is negative, so inset grows the rect. The 6 stacked low-alpha layers make the
                // shadow darker near the frame.
                sh.set(z); val k = -n * Hf * 0.004f
                sh.inset(k, k); sh.offset(0f, Hf * 0.012f)
                c.drawRect(sh, p)
            }
            // moldura dourada em gradiente diagonal
            p.shader = LinearGradient(z.left, z.top, z.right, z.bottom,
                intArrayOf(0xFFE9C874.toInt(), 0xFFA8792C.toInt(), 0xFFD9B45E.toInt(), 0xFF7A5519.toInt()),
                null, Shader.TileMode.CLAMP)
            c.drawRect(z, p); p.shader = null
            // passe-partout claro
            p.color = 0xFFE9E2D2.toInt()
            pz.set(z); pz.inset(pad, pad); c.drawRect(pz, p)
            p.style = Paint.Style.STROKE
            p.strokeWidth = Math.max(1f, pad * 0.14f)
            p.color = 0xAA3A2608.toInt()
            c.drawRect(pz, p)                            // contorno escuro do passe-partout
            p.color = 0x66FFF0C0.toInt()                // filete claro na borda da moldura
            // Insetting by half the stroke keeps the whole stroke inside the frame.
            pz.set(z); pz.inset(p.strokeWidth / 2f, p.strokeWidth / 2f); c.drawRect(pz, p)
            // reflexo da luz sobre a moldura
            p.style = Paint.Style.FILL
            p.shader = neon
            p.alpha = 120   // reflexo sutil
            c.save(); c.clipRect(z); c.scale(1f, alongaLuz, ncx, ncy); c.drawCircle(ncx, ncy, ncr, p)
            c.restore()
            p.shader = null; p.alpha = 255
            // sombra fina em volta da foto
            p.color = 0x66000000
            pz.set(v); pz.inset(-2f, -2f)
            c.drawRect(pz, p)
            // area da foto (escura ate a foto carregar)
            p.color = 0xFF1C1814.toInt()
            c.drawRect(v, p)
        }
        return out
    }

    /** Alguma vaga da galeria ainda cruza a dissolucao? (define o intervalo). */
    private fun dissolvendo(): Boolean {
        for (v in vagas) if (v.fade >= 0f) return true
        return false
    }

    private fun desenharGaleria(c: Canvas, dtIn: Float) {
        val bg = galFundo
        if (bg == null || bg.isRecycled) { c.drawColor(0xFF0D0B0C.toInt()); return }
        // The panel is drawn 1:1 at the origin, without scaling.
        c.drawBitmap(bg, 0f, 0f, null)   // rects ja arredondados (fixar): fotos em pixel inteiro
        for (v in vagas) {
            // um carregamento por vez; a reserva carrega ANTECIPA s antes da troca.
            if (!galCarregando) {
                if (v.atual == null) carregarVaga(v)
                else if (fotos.size > 1 && v.nova == null && v.fade < 0f && t >= v.trocaEm - ANTECIPA)
                    carregarVaga(v)
            }
            val atual = v.atual; if (atual == null || atual.isRecycled) continue
            val reserva = v.nova
            // The dissolve starts only when the reserve is ready and the time has come. A late
            // reserve just delays the swap.
            if (v.fade < 0f && reserva != null && t >= v.trocaEm) v.fade = 0f
            c.drawBitmap(atual, v.rect.left, v.rect.top, null)
            if (v.fade < 0f || reserva == null) continue
            // Alpha rises from 0 to 255 over DISSOLVE_S seconds of real dt.
            v.fade = Math.min(1f, v.fade + dtIn / DISSOLVE_S)
            dissolvePaint.alpha = (255 * v.fade).toInt()
            c.drawBitmap(reserva, v.rect.left, v.rect.top, dissolvePaint)
            if (v.fade >= 1f) {
                atual.recycle()    // reserva vira atual
                v.atual = reserva; v.nova = null
                val sai = v.caminho
                v.caminho = v.caminhoNovo; v.caminhoNovo = null
                // The old path is released only if the new photo is a different one.
                sai?.let { if (it != v.caminho) soltar(it) }
                // The next swap is scheduled a full duracao after this dissolve ends.
                v.fade = -1f; v.trocaEm = t + duracao
            }
        }
    }

    companion object {
        private const val NENHUM = Int.MIN_VALUE   // fotograma livre
    }
}
