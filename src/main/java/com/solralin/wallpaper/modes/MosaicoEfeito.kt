/*
 * Draws two photo effects on a Canvas. MOSAICO fills a 6×4 grid with cropped photos and flips one
 * tile at a time with a 3D-looking warp. PAREDE scrolls a strip of photos along a wall in
 * perspective: it is drawn by ParedeGL, or by a software mesh once ParedeGL reports failure. Heavy
 * decoding runs on background threads started by segundoPlano, and finished bitmaps are installed
 * through main.post, so frame state changes on the Handler's thread. draw must run first to learn
 * the canvas size and start construir, and liberar sets vivo to false so late results are recycled
 * instead of shown.
 */
package com.solralin.wallpaper.modes

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.media.ExifInterface
import android.media.FaceDetector
import android.net.Uri
import android.os.Handler
import android.os.Process
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.max
import kotlin.math.min

/**
 * Efeitos de fotos: MOSAICO (grade de ladrilhos que giram um a um) e
 * PAREDE (faixa de fotos em perspectiva, pela GPU, com desenho por
 * software quando a GPU falha).
 */
class MosaicoEfeito(
    private val ctx: Context,
    override val estilo: String,
    private val fotos: List<String>,
    duracaoS: Int,
    private val main: Handler,
    private val log: (String) -> Unit,
) : EfeitoFotos {

    /**
     * Seconds, at least 3; sets both the pause between tile flips and the strip's scroll speed.
     */
    private val duracao = duracaoS.coerceAtLeast(3).toFloat()
    /**
     * Volatile because background threads read it; once liberar clears it, build loops stop and
     * posted results recycle their bitmaps.
     */
    @Volatile private var vivo = true

    /**
     * paint filters and antialiases photos; flat draws solid fills, the gradient and the edge
     * lines.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    private val flat = Paint()
    /**
     * m, src, dst and srcR are reused on every frame so the flip and the cover crop allocate
     * nothing per draw.
     */
    private val m = Matrix()
    private val src = FloatArray(8)
    private val dst = FloatArray(8)
    private val srcR = Rect()
    private val r = RectF()

    // ---- estado MOSAICO ----
    private var quadro: Bitmap? = null
    /**
     * Cell position and span in units of the 6-column by 4-row grid; rect is the pixel area and
     * bmp the photo currently shown there.
     */
    private class Ladrilho(val col: Int, val lin: Int, val cs: Int, val ls: Int) {
        var bmp: Bitmap? = null
        val rect = RectF()
    }
    /**
     * Placeholder until montarMosaico posts the grid it picked.
     */
    private var ladrilhos = GRADE_PAISAGEM.map { Ladrilho(it[0], it[1], it[2], it[3]) }
    /**
     * Index of the tile being flipped, or -1 when none; ultimoGiro stops the same tile from
     * flipping twice in a row.
     */
    private var girando = -1
    private var ultimoGiro = -1
    private var fundo: LinearGradient? = null

    // ---- estado PAREDE ----
    private var paredeGl: ParedeGL? = null
    /**
     * fundoBmp caches the PAREDE gradient so it is rebuilt only when the size changes.
     */
    private var fundoBmp: Bitmap? = null
    /**
     * faixa is the strip on show; faixaAntiga is the previous one, kept only while fade rises from
     * 0 to 1.
     */
    private var faixa: Bitmap? = null
    private var faixaAntiga: Bitmap? = null
    private var fade = 1f
    /**
     * desloc is the scroll offset in strip pixels. periodo is the width after which the strip
     * repeats, janela the width mapped onto the wall, altLinha and colW one row and one column
     * step.
     */
    private var desloc = 0f
    private var periodo = 1f
    private var janela = 1f
    private var altLinha = 1f
    private var colW = 1f

    // ---- estado comum ----
    private var t = 0f
    /**
     * False until the first draw, which must run construir even if the size never changes.
     */
    private var iniciado = false

    /**
     * Polls every 100 ms until something is ready, every 200 ms while a mosaic is idle, and about
     * 30 fps during a flip or the scrolling wall.
     */
    override fun intervaloMs(): Long = when {
        !pronto() -> 100L
        estilo == "MOSAICO" && girando < 0 -> 200L
        else -> 33L
    }

    /**
     * MOSAICO is ready once its composite frame exists; PAREDE is ready with either a software
     * strip or a GPU frame.
     */
    private fun pronto(): Boolean =
        if (estilo == "MOSAICO") quadro != null else faixa != null || paredeGl?.quadro != null

    /**
     * t is the effect clock in seconds; the flip timing and proxGiro/trocarEm are all compared
     * against it.
     */
    override fun draw(c: Canvas, dt: Float) {
        t += dt
        // A size change rebuilds everything, and construir passes the new w and h to the
        // background work.
        if (!iniciado || c.width != w || c.height != h) {
            iniciado = true
            w = c.width
            h = c.height
            fundo = null
            construir()
        }
        if (estilo == "MOSAICO") {
            c.drawColor(0xFF08090C.toInt())
            desenharMosaico(c, dt)
        } else {
            val gl = paredeGl
            // ParedeGL is used until its falhou flag turns on; after that this object switches
            // permanently to software drawing.
            if (gl != null && !gl.falhou) {
                desenharParedeGL(c, gl)
            } else {
                // GPU falhou: passa a desenhar a parede por software
                if (gl != null) {
                    paredeGl = null
                    gl.encerrar()
                    log("mosaico: PAREDE sem GPU, desenho por software")
                    // While the GPU was active, strips went to ParedeGL and faixa stayed null, so
                    // a software strip has to be built now.
                    if (faixa == null) segundoPlano { montarFaixa(3, 300, 236, 10, 6) }
                }
                desenharParede(c, dt)
            }
        }
    }

    /**
     * Starts one thread per call at background priority. Any Throwable is logged rather than
     * crashing, and nothing joins or cancels these threads, so they rely on vivo.
     */
    private fun segundoPlano(bloco: () -> Unit) {
        Thread {
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND)
            try { bloco() } catch (e: Throwable) { log("mosaico $estilo ERRO: $e") }
        }.start()
    }

    /**
     * Round-robin cursor into fotos, shared by every call to proximoCaminho.
     */
    private var prox = 0
    private val naTela: MutableSet<String> =
        Collections.synchronizedSet(HashSet())
    /**
     * Tries at most fotos.size paths from the cursor. For MOSAICO it skips paths in naTela unless
     * there are no more photos than tiles. If every try is skipped, it returns the next path
     * anyway.
     */
    @Synchronized private fun proximoCaminho(): String {
        repeat(fotos.size) {
            val c = fotos[prox++ % fotos.size]
            if (estilo != "MOSAICO" || c !in naTela || fotos.size <= ladrilhos.size) return c
        }
        return fotos[prox++ % fotos.size]
    }

    // ---- carga + orientação EXIF ----
    private fun abrir(path: String, o: BitmapFactory.Options): Bitmap? =
        if (path.startsWith("content://") || path.startsWith("file://")) {
            ctx.contentResolver.openInputStream(Uri.parse(path))?.use {
                BitmapFactory.decodeStream(it, null, o)
            }
        } else BitmapFactory.decodeFile(path, o)

    /**
     * Only the three pure rotations are mapped; mirrored orientations, missing tags and any read
     * error all give 0.
     */
    private fun rotacao(path: String): Int = try {
        val ei = if (path.startsWith("content://") || path.startsWith("file://"))
            ctx.contentResolver.openInputStream(Uri.parse(path))?.use { ExifInterface(it) }
        else ExifInterface(path)
        when (ei?.getAttributeInt(ExifInterface.TAG_ORIENTATION,
            ExifInterface.ORIENTATION_NORMAL)) {
            ExifInterface.ORIENTATION_ROTATE_90 -> 90
            ExifInterface.ORIENTATION_ROTATE_180 -> 180
            ExifInterface.ORIENTATION_ROTATE_270 -> 270
            else -> 0
        }
    } catch (e: Throwable) { 0 }

    /** decode com sample (economia de RAM) + aplica a rotação EXIF. */
    private fun carregar(path: String, lado: Int): Bitmap? {
        // First pass reads only the dimensions; zero or negative sizes mean the file could not be
        // decoded.
        val o = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        abrir(path, o)
        if (o.outWidth <= 0 || o.outHeight <= 0) return null
        var s = 1
        // Largest power-of-two sample that keeps the long side at least lado: a 4000 px side with
        // lado 560 gives s=4 (1000 px), because s=8 would give only 500.
        while (max(o.outWidth, o.outHeight) / (s * 2) >= lado) s *= 2
        o.inJustDecodeBounds = false
        o.inSampleSize = s
        // RGB_565 uses 2 bytes per pixel and has no alpha, which photo tiles do not need.
        o.inPreferredConfig = Bitmap.Config.RGB_565
        val b = abrir(path, o) ?: return null
        val rot = rotacao(path)
        if (rot == 0) return b
        return try {
            val m = Matrix().apply { postRotate(rot.toFloat()) }
            val r = Bitmap.createBitmap(b, 0, 0, b.width, b.height, m, true)
            // createBitmap may return the same instance, so the source is recycled only when a new
            // bitmap was made.
            if (r !== b) b.recycle()
            r
        } catch (e: Throwable) { b }
    }

    // =========================== MOSAICO ===========================
    private val aspectos = ConcurrentHashMap<String, Float>()

    /** w/h da foto sem decodificar (rápido). Cacheado. */
    private fun aspecto(path: String): Float {
        // Cached aspects are reused, so each file is opened at most once per race.
        aspectos[path]?.let { return it }
        val o = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        try { abrir(path, o) } catch (e: Throwable) {}
        val ar = if (o.outWidth > 0 && o.outHeight > 0) {
            // A 90° or 270° EXIF rotation swaps the sides, so a 4000×3000 file tagged ROTATE_90
            // gives 0.75.
            val rot = rotacao(path) % 180 != 0
            if (rot) o.outHeight.toFloat() / o.outWidth else o.outWidth.toFloat() / o.outHeight
        } else 1.5f
        // putIfAbsent keeps whichever value another thread stored first, so all callers agree.
        return aspectos.putIfAbsent(path, ar) ?: ar
    }

    /** quanto do quadro a foto PRESERVA num recorte que não deforma: min/max
     *  dos aspectos. 1.0 = foto inteira cabe sem corte nenhum. */
    private fun sobra(pa: Float, ta: Float): Float = minOf(pa, ta) / maxOf(pa, ta)

    /**
     * Rotating queue of candidate paths, filled from fotos when empty; chosen paths move to the
     * back, so recent picks come last.
     */
    private val fila = ArrayList<String>()

    /**
     * Escolhe, na ordem da fila, a foto que menos perde no recorte para a
     * vaga. Entre as 8 primeiras elegíveis pega a de maior sobra (com leve
     * peso pela posição). Se a escolhida ficar abaixo de 0,45 de sobra,
     * procura na fila inteira a primeira elegível que passe desse valor.
     * A escolhida vai para o fim da fila.
     */
    private val SOBRA_BOA = 0.45f
    /**
     * A path is skipped while in naTela only if there are more photos than tiles. If no path is
     * eligible, melhor stays 0 and the head of the queue is returned.
     */
    @Synchronized private fun escolherPara(ta: Float): String {
        if (fila.isEmpty()) fila.addAll(fotos)
        var melhor = 0
        var nota = -9f
        var vistas = 0
        for (i in fila.indices) {
            val c = fila[i]
            if (c in naTela && fotos.size > ladrilhos.size) continue
            // sobra divides the smaller aspect by the larger: a 1.5 photo for a 0.75 slot scores
            // 0.5. Each earlier eligible path costs 0.03, so 0.60 first beats 0.62 second (0.59).
            val n = sobra(aspecto(c), ta) - vistas * 0.03f
            if (n > nota) { nota = n; melhor = i }
            if (++vistas >= 8) break
        }
        if (sobra(aspecto(fila[melhor]), ta) < SOBRA_BOA) {
            val boa = (fila.indices).firstOrNull { i ->
                val c = fila[i]
                !(c in naTela && fotos.size > ladrilhos.size) &&
                    sobra(aspecto(c), ta) >= SOBRA_BOA
            }
            if (boa != null) melhor = boa
        }
        return fila.removeAt(melhor).also { fila.add(it) }
    }

    // ---- rostos (nativo, leve) ----
    private val rostos = ConcurrentHashMap<String, List<RectF>>()

    private fun acharRostos(path: String, foto: Bitmap): List<RectF> {
        rostos[path]?.let { return it }
        val lista = try {
            // FaceDetector só reconhece RGB_565 e pede largura PAR + >=64px.
            val k = minOf(1f, 512f / max(foto.width, foto.height))
            val fw = (foto.width * k).toInt().and(1.inv())
            val fh = (foto.height * k).toInt()
            if (fw < 64 || fh < 64) emptyList() else {
                val amostra = Bitmap.createBitmap(fw, fh, Bitmap.Config.RGB_565)
                Canvas(amostra).drawBitmap(foto, null, Rect(0, 0, fw, fh), paint)
                val faces = arrayOfNulls<FaceDetector.Face>(8)
                // Looks for at most 8 faces; detections below 0.3 confidence are dropped.
                val det = FaceDetector(fw, fh, 8)
                val n = det.findFaces(amostra, faces)
                amostra.recycle()
                val pt = PointF()
                (0 until n).mapNotNull { faces[it] }
                    .filter { it.confidence() >= 0.3f }
                    .map { f ->
                        f.getMidPoint(pt)
                        val d = f.eyesDistance()
                        // Box around the eye midpoint: 1.3 eye-distances to each side, 1.9 above
                        // and 2.4 below (reaching the chin), divided by the sample size to get
                        // fractions.
                        RectF(
                            (pt.x - d * 1.3f) / fw, (pt.y - d * 1.9f) / fh,
                            (pt.x + d * 1.3f) / fw, (pt.y + d * 2.4f) / fh
                        )
                    }
            }
        } catch (e: Throwable) {
            // A failure stores an empty list, so that photo is not scanned again.
            log("mosaico: rostos falhou: $e"); emptyList()
        }
        return rostos.putIfAbsent(path, lista) ?: lista
    }

    /** posição de uma janela de tamanho tam que tenta conter [a, b],
     *  limitada a [0, total - tam]. */
    private fun encaixar(alvo: Float, a: Float, b: Float, tam: Float, total: Float): Float {
        // If [a,b] fits in tam, the window stays near alvo but within [b−tam, a] so both ends are
        // inside. Otherwise it is centered on the span. With a=100, b=300: tam 400 and alvo 0 give
        // 0, tam 150 gives 125.
        val lo = b - tam
        val pos = if (lo <= a) alvo.coerceIn(lo, a) else (a + b) / 2f - tam / 2f
        return pos.coerceIn(0f, max(0f, total - tam))
    }

    /** recorte de uma foto numa vaga: cobrir (escala ficando com o que
     *  encher os dois eixos) + focalizar no grupo de rostos. */
    private fun enquadrar(c: Canvas, foto: Bitmap, rs: List<RectF>, d: RectF, util: RectF): String {
        // The window takes the slot's aspect and uses the full photo height when the photo is
        // wider: a 1200×800 photo in a 0.75 slot crops 600×800.
        val fw = foto.width.toFloat(); val fh = foto.height.toFloat()
        val da = fw / fh
        val ta = d.width() / d.height()
        val sobraNum = sobra(da, ta)
        val cwo: Float; val cho: Float    // janela de origem a recortar
        if (da > ta) { cho = fh; cwo = fh * ta } else { cwo = fw; cho = fw / ta }
        // fração da vaga que fica acima da barra inferior (mín. 30%)
        val fracUtil = ((util.bottom - d.top) / d.height()).coerceIn(0.3f, 1f)
        // With no faces, the window is centered horizontally, and 40% of the vertical slack lies
        // above it.
        var ox = (fw - cwo) / 2f
        val folga = fh - cho                       // margem vertical real
        var oy = (folga * 0.4f).coerceAtMost(max(0f, folga))
        if (rs.isNotEmpty()) {
            // caixa que engloba os rostos (frações → pixels)
            val rm = RectF(rs[0])
            for (i in 1 until rs.size) rm.union(rs[i])
            val umx = rm.left * fw; val umy = rm.top * fh
            val umr = rm.right * fw; val umb = rm.bottom * fh
            // The horizontal position is fitted to the union of all face boxes, so a group is
            // framed together.
            ox = encaixar(ox, umx, umr, cwo, fw)
            // se os rostos cabem na parte útil, encaixa-os nela
            val altMax = fracUtil * cho
            // Faces short enough for the area above the bar are fitted into the top fracUtil of
            // the window; taller groups use the whole window height.
            val caixaAlt = if (umb - umy <= altMax) altMax else cho
            // The cap keeps the window inside the photo, since encaixar can place a caixaAlt
            // window lower than the real one allows.
            oy = encaixar(oy, umy, umb, caixaAlt, fh).coerceAtMost(max(0f, folga))
        }
        c.drawBitmap(foto, Rect(ox.toInt(), oy.toInt(), (ox + cwo).toInt(), (oy + cho).toInt()), d, paint)
        // The returned text only feeds the log line in ladrilho.
        return "recorte (sobra ${"%.2f".format(sobraNum)}, rostos ${rs.size})"
    }

    /** recorte que cobre a vaga (centrado na horizontal, 40% da sobra
     *  vertical acima), com espelhamento opcional. */
    private fun cobrir(c: Canvas, foto: Bitmap, d: RectF, espelhar: Boolean = false) {
        // Cover scale: the larger of the two ratios, so the slot is filled and the overflow is
        // cropped.
        val s = max(d.width() / foto.width, d.height() / foto.height)
        val vw = d.width() / s; val vh = d.height() / s
        val ox = (foto.width - vw) / 2f; val oy = (foto.height - vh) * 0.4f
        srcR.set(ox.toInt(), oy.toInt(), (ox + vw).toInt(), (oy + vh).toInt())
        // Mirroring flips around the slot's own center, so the image stays in place.
        if (espelhar) { c.save(); c.scale(-1f, 1f, d.centerX(), d.centerY()) }
        c.drawBitmap(foto, srcR, d, paint)
        if (espelhar) c.restore()
    }

    /**
     * proxGiro is the clock time of the next flip; preparando blocks new flips while a tile is
     * being built off the main thread.
     */
    private var proxGiro = 0f
    private var preparando = false
    /**
     * Written by ladrilho on background threads and read right after that call, to learn which
     * path it chose.
     */
    private var ultimoCaminho: String? = null
    /**
     * Path shown in each tile index; 9 slots cover the larger grid.
     */
    private val caminhoDe = arrayOfNulls<String>(9)
    private var novoBmp: Bitmap? = null
    private var giroT = 0f

    /**
     * w and h are copied before the thread starts, so the build uses the size that triggered it.
     */
    private fun construir() {
        val w = w; val h = h
        if (estilo == "MOSAICO") {
            segundoPlano { montarMosaico(w, h) }
        } else {
            // Any earlier ParedeGL is closed before a new one is made at the current size.
            paredeGl?.encerrar()
            val gl = ParedeGL(log, this.w, this.h)
            gl.iniciar()
            paredeGl = gl
            segundoPlano { montarFaixa(3, 300, 236, 10, 6) }
        }
    }

    private fun montarMosaico(w: Int, h: Int) {
        // Gap of at least 3 px that grows with screen height; cells are a sixth of the width by a
        // quarter of the height.
        val gapPx = max(3, h / 270).toFloat()
        val colW = w / 6f; val rowH = h / 4f
        // se 60% ou mais das primeiras 60 fotos estão em pé, usa a grade
        // RETRATO; caso contrário a grade original
        val amostra = fotos.take(60)
        // Photos narrower than 0.85 count as portrait; with 60 sampled, 36 portraits (60%) select
        // GRADE_RETRATO.
        val vert = amostra.count { aspecto(it) < 0.85f }
        val maioriaEmPe = amostra.isNotEmpty() && vert >= amostra.size * 0.6f
        val grade = if (maioriaEmPe) GRADE_RETRATO else GRADE_PAISAGEM
        val novos = grade.map { Ladrilho(it[0], it[1], it[2], it[3]) }
        log("mosaico: grade ${if (maioriaEmPe) "RETRATO" else "ORIGINAL"} " +
            "($vert de ${amostra.size} fotos em pe)")
        // Tiles are painted into one screen-sized frame, so idle frames are a single blit.
        val fundo = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565)
        val cv = Canvas(fundo).apply { drawColor(0xFF08090C.toInt()) }
        // prepara os ladrilhos e joga no quadro JÁ desenhados
        val novosBmp = arrayOfNulls<Bitmap>(novos.size)
        val novosRect = Array(novos.size) { RectF() }
        for ((i, l) in novos.withIndex()) {
            // Stops building on release; nothing is posted in that case.
            if (!vivo) return
            novosRect[i].set(
                l.col * colW + gapPx / 2, l.lin * rowH + gapPx / 2,
                (l.col + l.cs) * colW - gapPx / 2, (l.lin + l.ls) * rowH - gapPx / 2
            )
            val b = ladrilho(novosRect[i])
            if (b != null) {
                novosBmp[i] = b
                // The path is recorded only when the tile decoded, although ladrilho has already
                // added it to naTela.
                caminhoDe[i] = ultimoCaminho
                cv.drawBitmap(b, null, novosRect[i], paint)
            }
        }
        // ---- entrega atômica: quadro + ladrilhos na mesma mensagem ----
        main.post {
            if (!vivo) { fundo.recycle(); novosBmp.forEach { it?.recycle() }; return@post }
            quadro?.recycle()
            quadro = fundo
            ladrilhos.forEach { it.bmp?.recycle(); it.bmp = null }
            ladrilhos = novos
            novos.forEachIndexed { i, l ->
                l.bmp = novosBmp[i]
                l.rect.set(novosRect[i])
            }
            // The first flip waits a full duracao after the grid appears.
            proxGiro = t + duracao
            log("mosaico: MOSAICO pronto (${novosBmp.count { it != null }} fotos)")
        }
    }

    /** monta o bitmap de uma vaga com a foto escolhida para o seu aspecto. */
    private fun ladrilho(rect: RectF): Bitmap? {
        val vw = max(1, rect.width().toInt())
        val vh = max(1, rect.height().toInt())
        val path = escolherPara(vw.toFloat() / vh)
        ultimoCaminho = path
        naTela.add(path)
        // Decodes to 1.1 times the slot's longer side, never below 560, so the crop keeps detail.
        val foto = carregar(path, max((max(vw, vh) * 1.1f).toInt(), 560)) ?: return null
        val b = Bitmap.createBitmap(vw, vh, Bitmap.Config.RGB_565)
        val d = RectF(0f, 0f, vw.toFloat(), vh.toFloat())
        // região útil da vaga: fora da barra inferior da tela
        val barra = rect.bottom - this.h * (1f - BARRA_BYD)
        val util = if (barra > 0f)
            RectF(0f, 0f, d.right, max(d.bottom * 0.5f, d.bottom - barra))
        else d
        val esp = enquadrar(Canvas(b), foto,
            acharRostos(path, foto), d, util)
        log("mosaico: vaga ${vw}x$vh <- ${path.substringAfterLast('/')} " +
            "${foto.width}x${foto.height} $esp")
        foto.recycle()
        return b
    }

    /** fração da altura da tela, embaixo, tratada como coberta por uma
     *  barra: o enquadramento evita pôr os rostos nela. */
    private val BARRA_BYD = 0.085f

    /**
     * Does nothing until a composite frame has been delivered.
     */
    private fun desenharMosaico(c: Canvas, dt: Float) {
        val q = quadro ?: return
        // gatilho: bate o cronômetro e sorteia a vaga (nunca a última)
        if (girando < 0 && !preparando && t >= proxGiro) {
            preparando = true
            var idx = (Math.random() * ladrilhos.size).toInt()
            // Avoids repeating the last flipped tile by taking the next index, wrapping at the
            // end.
            if (idx == ultimoGiro) idx = (idx + 1) % ladrilhos.size
            // The rect is copied because the background thread must not read a Ladrilho the main
            // thread may replace.
            val rectV = RectF(ladrilhos[idx].rect)
            segundoPlano {
                val b = ladrilho(rectV)
                val path = ultimoCaminho
                main.post {
                    // a foto que ESTAVA naquela vaga deixa de contar como na tela
                    caminhoDe[idx]?.takeIf { it != path }?.let { naTela.remove(it) }
                    caminhoDe[idx] = path
                    preparando = false
                    // If the tile fails to build or the effect was released, the flip is skipped
                    // and retried after another duracao.
                    if (!vivo || b == null) { b?.recycle(); proxGiro = t + duracao; return@post }
                    novoBmp = b; girando = idx; ultimoGiro = idx
                    giroT = 0f
                }
            }
        }
        c.save()
        c.drawBitmap(q, 0f, 0f, null)
        if (girando >= 0) {
            val l = ladrilhos[girando]
            giroT += dt
            // A flip lasts 0.9 s; g is a smoothstep of p, easing both ends (p=0.5 gives g=0.5).
            val f = 0.9f
            val p = (giroT / f).coerceIn(0f, 1f)
            val g = p * p * (3 - 2 * p)
            // cobre o ladrilho com a cor do fundo
            flat.color = 0xFF08090C.toInt()
            // Covers the tile on the stored frame's image, so the narrowing quad reveals
            // background, not the old photo.
            c.drawRect(l.rect, flat)
            // virada em 3D: cos dá a largura (encolhe/desencolhe), sen dá o
            // sobe-e-desce perpendicular (a charneira, 7% da altura)
            val bmp = if (g < 0.5f) l.bmp else novoBmp
            if (bmp != null && !bmp.isRecycled) {
                val hw = l.rect.width() / 2f
                val ang = g * Math.PI.toFloat()
                val escY = kotlin.math.cos(ang.toDouble()).toFloat()
                // The width never drops below 2%, so the quad does not collapse and setPolyToPoly
                // can still map it.
                val limPx = hw * max(kotlin.math.abs(escY), 0.02f)
                val bob = l.rect.height() * 0.07f * kotlin.math.sin(ang.toDouble()).toFloat()
                val cx = l.rect.centerX()
                src[0] = 0f; src[1] = 0f
                src[2] = bmp.width.toFloat(); src[3] = 0f
                src[4] = bmp.width.toFloat(); src[5] = bmp.height.toFloat()
                src[6] = 0f; src[7] = bmp.height.toFloat()
                // One vertical edge stretches by bob and the other shrinks by half of it; the
                // sides swap at halfway, so the card seems to turn on a hinge.
                val eL = if (g < 0.5f) bob else -bob * 0.5f
                val eR = if (g < 0.5f) -bob * 0.5f else bob
                dst[0] = cx - limPx; dst[1] = l.rect.top - eL
                dst[2] = cx + limPx; dst[3] = l.rect.top - eR
                dst[4] = cx + limPx; dst[5] = l.rect.bottom + eR
                dst[6] = cx - limPx; dst[7] = l.rect.bottom + eL
                // If no matrix fits the four points, this frame skips the tile instead of drawing
                // it distorted.
                if (m.setPolyToPoly(src, 0, dst, 0, 4)) {
                    c.drawBitmap(bmp, m, paint)
                }
            }
            // At the end, the new bitmap replaces the tile's, is painted into the frame for later
            // blits, and the next flip is scheduled.
            if (p >= 1f) {
                novoBmp?.let { nb ->
                    l.bmp?.recycle(); l.bmp = nb; novoBmp = null
                    Canvas(q).drawBitmap(nb, null, l.rect, paint)  // grava no quadro
                }
                girando = -1
                proxGiro = t + duracao
            }
        }
        c.restore()
    }

    // =========================== PAREDE ===========================
    private fun montarFaixa(linhas: Int, tileW: Int, tileH: Int, colunas: Int, visiveis: Int) {
        // Each tile gets a 5 px margin on every side, so steps are tile+10. The strip has visiveis
        // extra columns: with 10 and 6 columns of 310 px it is 4960×738.
        val gridR = 5
        val stepX = tileW + gridR * 2
        val stepY = tileH + gridR * 2
        val faixaW = (colunas + visiveis) * stepX
        val faixaH = linhas * stepY
        // At most one photo per cell of the repeating part (30 here), and at least 1.
        val n = min(fotos.size, colunas * linhas).coerceAtLeast(1)
        val renders = arrayOfNulls<Bitmap>(n)
        for (i in 0 until n) {
            if (!vivo) break
            renders[i] = carregar(proximoCaminho(), 520)
        }
        val faixaNova = Bitmap.createBitmap(faixaW, faixaH, Bitmap.Config.ARGB_8888)
        val cv = Canvas(faixaNova).apply { drawColor(0xFF0B0C10.toInt()) }
        val dstR = RectF()
        for (row in 0 until (colunas + visiveis)) {
            for (col in 0 until linhas) {
                // row = coluna de tela (esquerda→direita); col = linha
                val idx = (row % colunas * linhas + col) % n
                // A photo that failed to decode leaves its cell as the strip background.
                val bmp = renders[idx] ?: continue
                val px = row * stepX + gridR
                val py = col * stepY + gridR
                dstR.set(px * 1f, py * 1f, (px + tileW) * 1f, (py + tileH) * 1f)
                cobrir(cv, bmp, dstR)
            }
        }
        // Source photos are recycled once drawn into the strip.
        renders.forEach { it?.recycle() }
        main.post {
            if (!vivo) { faixaNova.recycle(); return@post }
            // Geometry fields change only on the main thread, together with the strip that matches
            // them.
            periodo = (colunas * stepX).toFloat()
            janela = (visiveis * stepX).toFloat()
            altLinha = stepY.toFloat()
            colW = stepX.toFloat()
            // GPU disponível: entrega a faixa para a ParedeGL
            val g = paredeGl
            if (g != null && !g.falhou) {
                // The last argument is a speed: one column every max(2.2, 0.55×duracao) seconds,
                // so 5.5 s when duracao is 10. Here the strip goes to ParedeGL and this method
                // does not recycle it.
                g.entregar(faixaNova, periodo, janela, colW / max(2.2f, duracao * 0.55f))
                paredeEntregue = true
                // The next strip is built after 8×duracao seconds, never sooner than 40.
                trocarEm = t + max(40f, duracao * 8f)
                log("mosaico: $estilo pronto na GPU ($n fotos, faixa ${faixaW}x$faixaH)")
                return@post
            }
            // The first strip appears at full opacity; later ones fade in over the old one.
            if (faixa == null) {
                faixa = faixaNova; fade = 1f
            } else {
                faixaAntiga?.recycle(); faixaAntiga = faixa
                faixa = faixaNova; fade = 0f
            }
            trocarEm = t + max(40f, duracao * 8f)
            log("mosaico: $estilo pronto ($n fotos, faixa ${faixaW}x$faixaH)")
        }
    }

    /**
     * Clock time for the next strip rebuild.
     */
    private var trocarEm = 0f

    private fun desenharParede(c: Canvas, dt: Float) {
        val w = w.toFloat(); val h = h.toFloat()
        val f = fundoBmp
        // Rebuilt only when missing, recycled or at the wrong size.
        if (f == null || f.isRecycled || f.width != this.w || f.height != this.h) {
            // fundo em degradê pré-renderizado, refeito só quando o tamanho muda
            val nf = Bitmap.createBitmap(this.w, this.h, Bitmap.Config.ARGB_8888)
            fundoBmp?.recycle(); fundoBmp = nf
            flat.shader = LinearGradient(0f, 0f, 0f, h,
                0xFF07080C.toInt(), 0xFF14101F.toInt(), Shader.TileMode.CLAMP)
            Canvas(nf).drawRect(0f, 0f, w, h, flat)
            flat.shader = null
        }
        c.drawBitmap(fundoBmp!!, 0f, 0f, null)
        // Only the gradient shows until the first strip arrives.
        val atual = faixa ?: return
        avancarFaixa(dt)

        // The wall's left edge is tall (3% to 105% of the height) and its right edge short (33% to
        // 75%), so the strip seems to recede to the right.
        val alvo = desloc % periodo
        val fL = w * -0.03f                     // borda esquerda projetada
        val fR = w * 0.97f                      // borda direita
        val fTopL = h * 0.03f; val fTopR = h * 0.33f
        val fBotL = h * 1.05f; val fBotR = h * 0.75f
        c.save()
        // Clipping at fR cuts the strip at the wall's right end.
        c.clipRect(0f, 0f, fR, h)              // corta na borda direita da parede
        // During a crossfade, the old strip is drawn with the complementary alpha under the new
        // one.
        faixaAntiga?.takeUnless { it.isRecycled }?.let { antiga ->
            if (fade < 1f) paredeMalha(c, antiga, alvo, fL, fR,
                fTopL, fTopR, fBotL, fBotR, (255 * (1f - fade)).toInt())
        }
        if (!atual.isRecycled) {
            paredeMalha(c, atual, alvo, fL, fR, fTopL, fTopR, fBotL, fBotR,
                (255 * fade).toInt())
        }
        c.restore()
        flat.color = 0x33A07CFF
        flat.strokeWidth = h * 0.004f
        // Both lines follow the wall's top and bottom edges, so they match the mesh's outline.
        c.drawLine(fL, fTopL, fR, fTopR, flat)
        c.drawLine(fL, fBotL, fR, fBotR, flat)
    }

    /** malha em perspectiva da faixa, desenhada por software. */
    private val malha: FloatArray = FloatArray((COLS + 1) * 4)
    /**
     * Maps strip column k to s, its fraction across the wall, using t = x/janela and s = t·h0/(h1
     * − t(h1−h0)), so t=0→0 and t=1→1. With h0=1.02h and h1=0.42h, t=0.5 lands at s≈0.71,
     * compressing the far side.
     */
    private fun paredeMalha(c: Canvas, b: Bitmap, alvoX: Float, xL: Float, xR: Float,
                            top0: Float, top1: Float, bot0: Float, bot1: Float, alpha: Int) {
        if (alpha <= 0) return
        val h0 = bot0 - top0
        val h1 = bot1 - top1
        val srcW = b.width.toFloat()
        // The formula's denominator vanishes at t=h1/(h1−h0); xTr is half of that, so columns past
        // it on the left are sent off screen before s blows up.
        val xTr = -0.5f * h1 / (h0 - h1)       // quebra do triângulo
        val row = (COLS + 1) * 2
        for (k in 0..COLS) {
            val x = k * srcW / COLS - alvoX
            val t = x / janela
            // antes da quebra: x fora da tela e altura fixa na quebra
            var s = if (t < xTr) -4f else (t * h0) / (h1 - t * (h1 - h0))
            val px = xL + (xR - xL) * s
            // Those columns still get the heights at xTr, so they stay finite.
            if (t < xTr) s = (xTr * h0) / (h1 - (h1 - h0) * xTr)
            malha[k * 2] = px
            malha[k * 2 + 1] = top0 + (top1 - top0) * s
            malha[row + k * 2] = px
            malha[row + k * 2 + 1] = bot0 + (bot1 - bot0) * s
        }
        // Alpha is set for this mesh only and reset, since the same paint draws both strips.
        fatiaPaint.alpha = alpha
        c.drawBitmapMesh(b, COLS, 1, malha, 0, null, 0, fatiaPaint)
        fatiaPaint.alpha = 255
    }

    private fun avancarFaixa(dt: Float) {
        // Advances one column per max(2.2, 0.55×duracao) seconds. Removing a whole multiple of
        // periodo keeps the float small without changing desloc % periodo.
        desloc += colW * dt / max(2.2f, duracao * 0.55f)
        if (desloc > periodo * 1000f) desloc -= periodo * 1000f
        if (fade < 1f) {
            // Crossfade lasts 1.2 s; at the end the old strip is recycled.
            fade = min(1f, fade + dt / 1.2f)           // crossfade 1,2s
            if (fade >= 1f) { faixaAntiga?.recycle(); faixaAntiga = null }
        }
        // trocarEm is pushed far ahead so only one rebuild runs at a time; the post that delivers
        // the strip sets the real next time.
        if (t >= trocarEm && fotos.size > 1) {
            trocarEm = t + 100000f
            segundoPlano { montarFaixa(3, 300, 236, 10, 6) }
        }
    }

    /**
     * COLS is the number of mesh columns. Grid rows read [column, row, width, height] in the 6×4
     * grid: the landscape grid has 9 tiles, the portrait grid 7, and each covers all 24 cells.
     */
    private companion object {
        val COLS = 96
        // [coluna, linha, largura, altura]
        val GRADE_PAISAGEM = listOf(
            intArrayOf(0, 0, 2, 2), intArrayOf(2, 0, 1, 2), intArrayOf(3, 0, 3, 1),
            intArrayOf(3, 1, 2, 2), intArrayOf(5, 1, 1, 2),
            intArrayOf(0, 2, 1, 2), intArrayOf(1, 2, 2, 2),
            intArrayOf(3, 3, 1, 1), intArrayOf(4, 3, 2, 1),
        )
        // grade para seleções com maioria de fotos em pé
        val GRADE_RETRATO = listOf(
            intArrayOf(0, 0, 2, 4), intArrayOf(2, 0, 1, 2), intArrayOf(3, 0, 1, 2),
            intArrayOf(4, 0, 2, 2), intArrayOf(2, 2, 2, 2),
            intArrayOf(4, 2, 1, 2), intArrayOf(5, 2, 1, 2),
        )
    }

    /**
     * Filters only; draws the strip meshes and the scaled GPU frame.
     */
    private val fatiaPaint = Paint(Paint.FILTER_BITMAP_FLAG)
    private val telaR = RectF()

    /**
     * Calls pedir before reading g.quadro each frame, and starts rebuilds only after a strip has
     * reached the GPU.
     */
    private fun desenharParedeGL(c: Canvas, g: ParedeGL) {
        val w = w.toFloat(); val h = h.toFloat()
        g.pedir()
        if (paredeEntregue && t >= trocarEm && fotos.size > 1) {
            trocarEm = t + 100000f
            segundoPlano { montarFaixa(3, 300, 236, 10, 6) }
        }
        g.quadro?.takeUnless { it.isRecycled }?.let { q ->
            if (q.width == this.w && q.height == this.h) c.drawBitmap(q, 0f, 0f, null)
            else {
                telaR.set(0f, 0f, w, h)
                c.drawBitmap(q, null, telaR, fatiaPaint)
            }
        } ?: c.drawColor(0xFF08090C.toInt())       // enquanto a GPU não entrega
        val fL = w * -0.03f
        val fR = w * 0.97f
        flat.color = 0x33A07CFF
        flat.strokeWidth = h * 0.004f
        c.drawLine(fL, h * 0.03f, fR, h * 0.33f, flat)
        c.drawLine(fL, h * 1.05f, fR, h * 0.75f, flat)
    }

    /**
     * Set when a strip is handed to ParedeGL, so rebuild timing waits for the first delivery.
     */
    private var paredeEntregue = false

    // ---- gestão comum ----
    private var w = 1; private var h = 1

    /**
     * vivo is cleared first so running threads and pending posts recycle their own results;
     * everything held here is recycled, and ParedeGL is closed.
     */
    override fun liberar() {
        vivo = false
        quadro?.recycle(); quadro = null
        ladrilhos.forEach { it.bmp?.recycle(); it.bmp = null }
        novoBmp?.recycle(); novoBmp = null
        faixa?.recycle(); faixa = null
        faixaAntiga?.recycle(); faixaAntiga = null
        fundoBmp?.recycle(); fundoBmp = null
        paredeGl?.encerrar(); paredeGl = null
    }
}
