/*
 * Draws a perspective note highway driven by the spectrum b: sudden rises in five frequency bands
 * become notes that travel from the far end to a row of pads. Each pad hit extends a per-lane
 * streak, and the lane with the longest streak catches fire; particle flames also wrap a cover
 * thumbnail on the right. desenhar runs once per frame in a fixed order: detect onsets and beats,
 * spawn and move notes, update fire state, then paint background, rails, note tails, lane flames,
 * pads, gems, sparks, streak counter and poster. Notes, sparks, flames and embers live in
 * preallocated parallel arrays used as pools or ring buffers. Depth z is 1 at the far end, 0 at
 * the hit line and negative down to the bottom edge. Every screen position goes through yDe and
 * xDe, whose constants geometria recomputes whenever the canvas size changes.
 */
package com.solralin.wallpaper.modes

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import kotlin.math.cos
import kotlin.math.sin

/**
 * Guitar Hero — pista vista em perspectiva.
 *
 * Cinco pistas com as cinco cores de fret do jogo. A casa pega fogo depois
 * de uma sequência de acertos na mesma faixa.
 */
class NotasDynamic : EfeitoMusicaBase() {

    override val mostraCartao = false
    override val capaNoCartao = false

    // ===== escala =====

    private fun escalaProfundidade(z: Float) = 1f + PROF * z
    /**
     * Perspective divides every offset by 1 + PROF·z, which is 1 + 6z. At z = 0 a point sits on
     * the hit line yN. At z = 1 it sits one seventh of the way from the vanishing row yH toward
     * yN, and xDe narrows the track by the same factor.
     */
    private fun yDe(z: Float) = yH + (yN - yH) / escalaProfundidade(z)
    /**
     * u runs from −1 to 1 across the track. The half-width is meiaN at z = 0 and meiaN/7 at z = 1.
     */
    private fun xDe(u: Float, z: Float) = cx + u * meiaN / escalaProfundidade(z)
    /**
     * Lane centres with five lanes: u = −0.8, −0.4, 0, 0.4, 0.8.
     */
    private fun uFaixa(i: Int) = -1f + (2f / FAIXAS) * (i + 0.5f)

    /**
     * Recomputes the projection constants for a new canvas size; desenhar calls it whenever w or h
     * differs from the stored W and H.
     */
    private fun geometria(w: Float, h: Float) {
        W = w; H = h
        cx = w * 0.5f
        yN = h * 0.725f
        // yH is chosen so that yDe(1) lands at 30% of the height. With h = 1000: yN = 725 and yH =
        // (2100 − 725)/6 ≈ 229.2, so yDe(1) = (6·yH + yN)/7 = 300.
        yH = (h * 0.30f * (1f + PROF) - yN) / PROF
        meiaN = w * 0.29f
        // zMin solves yDe(zMin) = h, the depth at the bottom edge, and is negative. With h = 1000:
        // ((725 − 229.2)/(1000 − 229.2) − 1)/6 ≈ −0.059.
        zMin = ((yN - yH) / (h - yH) - 1f) / PROF
        // The cached background was painted with the old constants, so it is dropped and
        // montarFundo rebuilds it on the next frame.
        fundo?.recycle(); fundo = null
    }

    // ===== áudio: período das batidas =====

    private fun registrarBatida() {
        // Beat times go into a ten-slot ring buffer indexed by the ever-growing count nBat. After
        // the increment, the newest entry is at (nBat − 1) % 10.
        batidas[nBat % batidas.size] = t
        nBat++
        val total = Math.min(nBat, batidas.size)
        // At least four stored beats are needed, which gives at least three intervals.
        if (total < 4) return
        var k = 0
        // Walks back from the newest pair of beats. Only gaps between 0.28 s and 1.05 s (about 214
        // to 57 beats per minute) are kept, so missed or doubled beats drop out. Ten times give at
        // most nine gaps, the size of tmpIntervalos.
        for (i in 1 until total) {
            val dt = batidas[(nBat - i) % batidas.size] -
                     batidas[(nBat - i - 1) % batidas.size]
            if (dt in 0.28f..1.05f) { tmpIntervalos[k] = dt; k++ }
        }
        // Fewer than three valid gaps leave the period unchanged.
        if (k < 3) return
        tmpIntervalos.sort(0, k)
        // Takes the median, or the upper middle value when k is even. For gaps 0.50, 0.52, 0.48
        // and 1.00, the sorted list is 0.48, 0.50, 0.52, 1.00, and index 2 gives 0.52.
        val med = tmpIntervalos[k / 2]
        // The first estimate is taken as is. Later ones move 35% toward the new median: 0.50 →
        // 0.50 + (0.60 − 0.50)·0.35 = 0.535.
        periodo = if (periodo == 0f) med else periodo + (med - periodo) * 0.35f
    }

    /**
     * Returns the seconds a note takes from z = 1 to the hit line. This is the smallest whole
     * number of beat periods that is at least 0.75 s, clamped to 0.6–1.5 s, so notes land in step
     * with the tempo. Period 0.5 gives 2 beats = 1.0 s; period 0.3 gives ceil(2.5) = 3 beats = 0.9
     * s; no period yet gives 0.9 s.
     */
    private fun viagem(): Float {
        val per = periodo
        if (per <= 0f) return 0.9f
        val nd = Math.ceil((0.75f / per).toDouble()).toFloat()
        return (per * nd).coerceIn(0.6f, 1.5f)
    }

    /**
     * Writes n sparks into the spark ring buffer, overwriting the oldest once all 160 slots are in
     * use. Directions fan ±0.8 rad around straight up (−π/2, since y grows downward). Speed scales
     * with screen height H and forca, and every third spark is white.
     */
    private fun faisca(x: Float, y: Float, cor: Int, n: Int, forca: Float) {
        repeat(n) {
            val i = proxP; proxP = (proxP + 1) % MAXP
            val ang = (-Math.PI / 2 + (Math.random() - 0.5) * 1.6).toFloat()
            val vel = H * (0.35f + 0.55f * Math.random().toFloat()) * forca
            px[i] = x + (Math.random().toFloat() - 0.5f) * meiaN * 0.10f
            py[i] = y
            pvx[i] = cos(ang.toDouble()).toFloat() * vel
            pvy[i] = sin(ang.toDouble()).toFloat() * vel
            pVida[i] = 1f
            pCor[i] = if (it % 3 == 0) 0xFFFFFFFF.toInt() else cor
        }
    }

    // ===== faixas em chamas =====
    private val seqFaixa = IntArray(5)
    /**
     * Seconds since each lane's last hit. Starting above the 2.5 s limit marks every lane as
     * expired from the start.
     */
    private val desdeFaixa = FloatArray(5) { 9f }
    private var emChamas = -1               // qual faixa está pegando fogo
    /**
     * Per-lane fire intensity 0..1, eased toward 1 for the burning lane and toward 0 for the
     * others; chamas, the pads and poster all read it.
     */
    private val fogo = FloatArray(5)
    private val CHAMAS_MIN = 6              // acertos seguidos pra botar fogo
    // ===== teste de fogo =====
    private var debuggable = false
    private var fogoTeste = -1              // debug.voltscreen.fogo: -1 desliga, 0..4 força a faixa
    /**
     * Seconds since the debug property was last read. Starting at 9 makes the first read happen on
     * the first call.
     */
    private var desdeTeste = 9f

    private var corDaCapa = -1              // das chamas do poster: só acende ao MUDAR
    private var labareda = 0f               // labareda de saída ao acender
    /**
     * Set together with labareda and consumed once by poster, which fires a burst of embers from
     * the cover's top edge.
     */
    private var labaredaPendente = false
    /**
     * Cached static background. It is built by montarFundo, drawn each frame and recycled on
     * resize and in liberarExtras.
     */
    private var fundo: Bitmap? = null
    /**
     * Palette version the background was built with; −1 marks it stale.
     */
    private var versaoFundo = -1
    /**
     * Seconds since the last rebuild. It limits palette-driven rebuilds to one every 0.5 s.
     */
    private var desdeFundo = 9f
    /**
     * Scratch path shared by the lane strips, the stage platform and the note tails; each user
     * resets it first.
     */
    private val path = Path()

    // ===== teste =====

    override fun carregar(ctx: Context) {
        // Only a debuggable application reads the fire-test property in lerTeste.
        debuggable = (ctx.applicationInfo.flags and
            android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0
    }

    /**
     * Every 2 s on a debuggable build, reads a system property through reflection on
     * android.os.SystemProperties. A value 0..4 forces that lane on fire in atualizarChamas.
     * Anything unparsable, or any exception during the lookup, gives −1.
     */
    private fun lerTeste(dt: Float) {
        desdeTeste += dt
        // só build depurável lê a propriedade; em release o teste não roda
        if (!debuggable || desdeTeste < 2f) return
        desdeTeste = 0f
        fogoTeste = try {
            val c = Class.forName("android.os.SystemProperties")
            val m = c.getMethod("get", String::class.java)
            (m.invoke(null, "debug.voltscreen.fogo") as String).toIntOrNull() ?: -1
        } catch (e: Throwable) { -1 }
    }

    /**
     * Runs once per frame before the lane flames are spawned. It expires stale streaks, picks the
     * burning lane, applies the debug override, triggers the flare and eases fogo.
     */
    private fun atualizarChamas(dt: Float) {
        // sequência zera após 2,5 s sem acerto na faixa
        for (f in 0 until FAIXAS) {
            desdeFaixa[f] += dt
            if (desdeFaixa[f] > 2.5f) seqFaixa[f] = 0
        }
        // The champion is the lane with the longest streak of at least CHAMAS_MIN (6) hits. On
        // ties the lower index wins, because the comparison is strict.
        var champ = -1
        for (f in 0 until FAIXAS)
            if (seqFaixa[f] >= CHAMAS_MIN && (champ < 0 || seqFaixa[f] > seqFaixa[champ]))
                champ = f
        // troca a faixa em chamas só com 2 acertos de vantagem
        if (champ < 0) {
            emChamas = -1
        } else if (emChamas < 0 || seqFaixa[emChamas] < CHAMAS_MIN) {
            emChamas = champ
        } else if (seqFaixa[champ] >= seqFaixa[emChamas] + 2) {
            emChamas = champ
        }
        lerTeste(dt)
        // While the property holds 0..4, it overrides the streak logic every frame.
        if (fogoTeste in 0 until FAIXAS) emChamas = fogoTeste
        // labareda de saída ao acender OU ao trocar de casa
        if (emChamas >= 0 && emChamas != corDaCapa) {
            corDaCapa = emChamas
            labareda = 1f; labaredaPendente = true
        }
        // labareda falls from 1 to 0 in about 0.7 s.
        labareda = Math.max(0f, labareda - dt * 1.4f)
        // tudo apagado: a próxima faixa em chamas acende a labareda de novo
        if (emChamas < 0 && fogo.all { it < 0.02f }) corDaCapa = -1
        for (n in 0 until FAIXAS) {
            val alvo = if (n == emChamas) 1f else 0f
            // Exponential ease: fire rises at rate 3 per second and falls at 1.2, so it catches
            // faster than it dies. The factor is capped at 1, so a long frame lands exactly on the
            // target instead of overshooting.
            fogo[n] += (alvo - fogo[n]) * Math.min(1f, dt * if (alvo > fogo[n]) 3f else 1.2f)
        }
    }

    /**
     * desenhar copies the frame time here before the spawners run, since chamas and poster do not
     * receive dt.
     */
    private var dtFogo = 0.04f
    /**
     * Fractional spawn counts per lane, carried between frames so low rates still emit whole
     * particles.
     */
    private val acumFaixa = FloatArray(5)

    /**
     * Draws lane f's burning strip and glow and feeds the flame pool (layers 2 and 3). It does
     * nothing while fogo[f] is below 0.02.
     */
    private fun chamas(c: Canvas, f: Int, h: Float) {
        val a = fogo[f]
        if (a < 0.02f) return
        val x = xDe(uFaixa(f), 0f)
        // Same radius as the pads drawn in desenhar, so the flames fit the pad ellipse.
        val r = meiaN * 0.155f
        // faixa acesa subindo da casa
        path.reset()
        // The strip covers the full lane width (±1/5 in u around the centre) from the hit line to
        // the far end, and fades out toward the far end.
        path.moveTo(xDe(uFaixa(f) - 1f / FAIXAS, 0f), yN)
        path.lineTo(xDe(uFaixa(f) + 1f / FAIXAS, 0f), yN)
        path.lineTo(xDe(uFaixa(f) + 1f / FAIXAS, 1f), yDe(1f))
        path.lineTo(xDe(uFaixa(f) - 1f / FAIXAS, 1f), yDe(1f))
        path.close()
        p.shader = LinearGradient(
            0f, yN, 0f, yDe(1f),
            Estilo.comAlfa(CORES[f], (110 * a).toInt()), Estilo.comAlfa(CORES[f], 0),
            Shader.TileMode.CLAMP
        )
        c.drawPath(path, p); p.shader = null

        // Spawn rate is (120 + 80·pulso)·fogo particles per second. At 60 fps, with pulso 0 and
        // full fire, that is 2 per frame.
        acumFaixa[f] += dtFogo * (120f + 80f * pulso) * a
        while (acumFaixa[f] >= 1f) {
            acumFaixa[f] -= 1f
            // The sum of two uniforms minus 1 gives a triangular spread on −1..1 that crowds
            // flames toward the pad centre.
            val dx = Math.random().toFloat() + Math.random().toFloat() - 1f
            val topo = r * 0.4f
            // 60% labareda alta, 40% chama baixa rente à casa
            if (Math.random() < 0.6) {
                nova(2, f, x = x + dx * r * 1f, y = yN - topo * 0.5f,
                     vx = (Math.random().toFloat() - 0.5f) * h * 0.03f,
                     vy = -h * (0.12f + 0.10f * Math.random().toFloat()),
                     vida = 0.5f + 0.4f * Math.random().toFloat(),
                     tam = r * (0.62f + 0.36f * Math.random().toFloat()) *
                           (0.75f + 0.35f * a))
            } else {
                // Low flames start in a band from 0.165·topo above to 0.385·topo below the hit
                // line (y grows downward).
                val sy = yN + (Math.random().toFloat() - 0.3f) * 0.55f * topo
                val k = (sy - yN) / topo
                // Horizontal spread shrinks by sqrt(1 − k²), where k is the vertical offset in
                // units of topo. This keeps low flames inside an ellipse around the pad: k = 0.3
                // keeps about 95% of the width.
                val sx = x + dx * r * 0.9f * Math.sqrt(Math.max(0f, 1f - k * k).toDouble()).toFloat()
                nova(3, f, x = sx, y = sy,
                     vx = (Math.random().toFloat() - 0.5f) * h * 0.02f,
                     vy = -h * (0.10f + 0.08f * Math.random().toFloat()),
                     vida = 0.35f + 0.3f * Math.random().toFloat(),
                     tam = r * (0.42f + 0.26f * Math.random().toFloat()) *
                           (0.75f + 0.35f * a))
            }
        }
        // A per-frame probability that gives about 8 embers per second at full fire.
        if (Math.random() < dtFogo * 8f * a)
            brasa(x + (Math.random().toFloat() - 0.5f) * r,
                  yN - r * 0.2f, f, h)

        // brilho de fundo
        val br = spritesDe(f)[1] ?: return
        // Flicker between 0.7 and 1.0, phase-shifted per lane.
        val tr = 0.85f + 0.15f * sin((t * 13f + f).toDouble()).toFloat()
        pAdd.alpha = (170 * a * tr).toInt().coerceIn(0, 255)
        rf.set(x - r * 1.05f, yN - r * 0.42f,
               x + r * 1.05f, yN + r * 0.12f)
        c.drawBitmap(br, null, rf, pAdd)
    }

    // ===== fundo =====

    /** Capa nova: força remontar o fundo. */
    override fun capaMudou(nova: android.graphics.Bitmap?) {
        // Resetting the cached version makes the check in desenhar rebuild the background once 0.5
        // s have passed since the last build.
        versaoFundo = -1
    }

    /**
     * Paints the static layer into an offscreen bitmap: a dark base, a palette-tinted radial glow
     * around the far end, the stage platform and the lane dividers. A bitmap of matching size is
     * reused. Otherwise a new one replaces it, and the old one is recycled.
     */
    private fun montarFundo(w: Int, h: Int) {
        val bmp = fundo?.takeIf { !it.isRecycled && it.width == w && it.height == h }
            ?: Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).also {
                fundo?.recycle(); fundo = it
            }
        val cv = Canvas(bmp)
        cv.drawColor(0xFF04050B.toInt())
        p.shader = RadialGradient(
            cx, yDe(1f), w * 0.55f,
            intArrayOf(Estilo.comAlfa(paleta.cor(0), 120),
                       Estilo.comAlfa(paleta.cor(2), 40),
                       Estilo.comAlfa(paleta.cor(2), 0)),
            floatArrayOf(0f, 0.45f, 1f), Shader.TileMode.CLAMP
        )
        cv.drawRect(0f, 0f, w.toFloat(), h.toFloat(), p); p.shader = null
        // plataforma do palco
        path.reset()
        // The platform spans u = ±1.06, slightly wider than the track, from the bottom edge (zMin)
        // to the far end.
        path.moveTo(xDe(-1.06f, zMin), yDe(zMin))
        path.lineTo(xDe(1.06f, zMin), yDe(zMin))
        path.lineTo(xDe(1.06f, 1f), yDe(1f))
        path.lineTo(xDe(-1.06f, 1f), yDe(1f))
        path.close()
        // Vertical gradient, transparent at the far end and opaque toward the viewer.
        p.shader = LinearGradient(
            0f, yDe(1f), 0f, yDe(zMin),
            intArrayOf(0x000A0C14, 0xF00B0E18.toInt(), 0xFF0E1220.toInt()),
            floatArrayOf(0f, 0.35f, 1f), Shader.TileMode.CLAMP
        )
        cv.drawPath(path, p); p.shader = null
        traco.strokeWidth = Math.max(1f, h * 0.0016f)
        // Four dividers at u = −0.6, −0.2, 0.2 and 0.6, between the five lane centres.
        for (f in 1 until FAIXAS) {
            val u = -1f + (2f / FAIXAS) * f
            traco.color = 0x2CFFFFFF
            cv.drawLine(xDe(u, zMin), yDe(zMin), xDe(u, 1f), yDe(1f), traco)
        }
    }

    /**
     * Claims the first free note slot; if all 64 are alive, the note is dropped. Head and tail
     * both start at the far end. The tail stays pinned there while nSegura holds, which is how a
     * held note grows its tail.
     */
    private fun nascer(f: Int) {
        var i = -1
        for (k in 0 until MAXN) if (!nViva[k]) { i = k; break }
        if (i < 0) return
        nViva[i] = true; nBateu[i] = false
        nFaixa[i] = f; nCab[i] = 1f; nCau[i] = 1f
        nSegura[i] = true
        // nota nova solta a anterior
        if (aberta[f] >= 0) nSegura[aberta[f]] = false
        // The new note becomes the lane's open held note, and its hold timer restarts.
        aberta[f] = i; segurando[f] = 0f
        // Counts toward the crowding gate checked before spawning; desenhar decays it at 4.5 per
        // second.
        recentes += 1f
    }

    /**
     * Called once per note, when its head reaches the hit line. It lights the pad, extends the
     * lane streak, restarts the 2.5 s streak timer and bursts 12 sparks.
     */
    private fun acertar(f: Int) {
        aceso[f] = 1f
        seqFaixa[f]++
        desdeFaixa[f] = 0f
        faisca(xDe(uFaixa(f), 0f), yN, CORES[f], 12, 1f)
    }

    // ===== sequência + alvos =====

    private val FAIXAS = 5
    /**
     * Size of the note pool; nascer gives up when all slots are alive.
     */
    private val MAXN = 64
    /**
     * Size of the spark ring buffer.
     */
    private val MAXP = 160

    /**
     * Lane colours, indexed by lane everywhere: notes, pads, flames, embers and the streak
     * counter.
     */
    private val CORES = intArrayOf(
        0xFF2BDB6E.toInt(),     // verde
        0xFFFF3D52.toInt(),     // vermelho
        0xFFFFD43D.toInt(),     // amarelo
        0xFF3DA8FF.toInt(),     // azul
        0xFFFF8C2E.toInt()      // laranja
    )
    /**
     * Lane names used in the streak counter label.
     */
    private val NOMES = arrayOf("VERDE", "VERMELHO", "AMARELO", "AZUL", "LARANJA")

    /**
     * Trecho do espectro de cada pista, do grave (verde) ao agudo (laranja).
     * Quem dispara a nota é o FLUXO (quanto subiu agora), não o nível.
     */
    private val DE = floatArrayOf(0.00f, 0.10f, 0.28f, 0.48f, 0.70f)
    /**
     * DE and ATE are fractions of the N spectrum bins; lane i covers bins [DE[i]·N, ATE[i]·N).
     */
    private val ATE = floatArrayOf(0.10f, 0.28f, 0.48f, 0.70f, 1.00f)

    /**
     * The note pool is a set of parallel arrays indexed by slot: lane, head depth, tail depth,
     * held flag, alive flag, and whether the head has already reached the hit line.
     */
    private val nFaixa = IntArray(MAXN)
    private val nCab = FloatArray(MAXN)
    private val nCau = FloatArray(MAXN)
    private val nSegura = BooleanArray(MAXN)
    private val nViva = BooleanArray(MAXN)
    private val nBateu = BooleanArray(MAXN)
    // nota segurada (com cauda) aberta em cada faixa
    private val aberta = IntArray(FAIXAS) { -1 }
    /**
     * Band level when the lane's open held note started. The hold ends once the level drops below
     * 78% of it.
     */
    private val nivelAtaque = FloatArray(FAIXAS)
    /**
     * Seconds the lane's open held note has been held.
     */
    private val segurando = FloatArray(FAIXAS)
    private var recentes = 0f

    /**
     * Minimum band level for a note, lower for the higher lanes.
     */
    private val MINIMO = floatArrayOf(0.14f, 0.11f, 0.075f, 0.05f, 0.04f)
    /**
     * Previous frame's spectrum, used for flux. Copying into it needs N ≤ 48.
     */
    private val antes = FloatArray(48)
    /**
     * Per-lane onset flux this frame; fluxoMedio below is its running mean.
     */
    private val fluxo = FloatArray(FAIXAS)
    private val fluxoMedio = FloatArray(FAIXAS)
    /**
     * Smoothed band level, used to brighten the pads between hits.
     */
    private val nivel = FloatArray(FAIXAS)
    private val media = FloatArray(FAIXAS)
    /**
     * Seconds since the last note in each lane. Starting high lets the first onset spawn
     * immediately.
     */
    private val desde = FloatArray(FAIXAS) { 9f }
    /**
     * Pad flash 0..1, set by hits and decaying at 3.2 per second.
     */
    private val aceso = FloatArray(FAIXAS)
    private val batidas = FloatArray(10)
    private var nBat = 0
    private var periodo = 0f
    /**
     * Seconds forca has stayed above 1.25. After 1 s, estrela eases toward 1.
     */
    private var fortePor = 0f
    private var estrela = 0f
    /**
     * Scroll offset of the transverse lines, kept in 0..0.125.
     */
    private var rolagem = 0f

    /**
     * Room for the nine gaps that ten beat times can give.
     */
    private val tmpIntervalos = FloatArray(9)
    private val ESTRELA = 0xFF4FD8FF.toInt()
    /**
     * Perspective strength used in escalaProfundidade.
     */
    private val PROF = 6f

    // faíscas do acerto
    private val px = FloatArray(MAXP); private val py = FloatArray(MAXP)
    private val pvx = FloatArray(MAXP); private val pvy = FloatArray(MAXP)
    private val pVida = FloatArray(MAXP)
    private val pCor = IntArray(MAXP)
    /**
     * Next spark slot to overwrite.
     */
    private var proxP = 0

    /**
     * Returns the mean of the spectrum bins in lane i's band. The clamps keep at least one bin:
     * with N = 64, lane 0 reads bins 0–5 and lane 1 bins 6–16.
     */
    private fun faixaDoSom(i: Int): Float {
        val i0 = (DE[i] * N).toInt().coerceIn(0, N - 1)
        val i1 = (ATE[i] * N).toInt().coerceIn(i0 + 1, N)
        var s = 0f
        for (k in i0 until i1) s += b[k]
        return s / (i1 - i0)
    }

    // ===== geometria =====

    private var W = 0f; private var H = 0f
    private var cx = 0f
    private var yN = 0f; private var yH = 0f
    private var meiaN = 0f; private var zMin = 0f

    /**
     * Fill paint shared by every fill. Callers set its colour before each use and clear any shader
     * after drawing.
     */
    private val p = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Stroke paint for lines and outlines; colour and width are set before each use.
     */
    private val traco = Paint(Paint.ANTI_ALIAS_FLAG)
        .apply { style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND }
    /**
     * Filtered paint for the scaled cover bitmap.
     */
    private val filtro = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)

    // ===== partículas de chama =====

    private val MAXF = 280
    /**
     * Flame pool in parallel arrays: position, velocity, normalized age (1 = dead), lifetime in
     * seconds, size, sway phase, draw layer (0–3) and lane.
     */
    private val fx = FloatArray(MAXF); private val fy = FloatArray(MAXF)
    private val fvx = FloatArray(MAXF); private val fvy = FloatArray(MAXF)
    private val fIdade = FloatArray(MAXF) { 1f }
    private val fDur = FloatArray(MAXF)
    private val fTam = FloatArray(MAXF)
    private val fSem = FloatArray(MAXF)  // semente do balanço lateral
    private val fCam = IntArray(MAXF)
    private val fCor = IntArray(MAXF)
    /**
     * Next flame slot; new flames overwrite the oldest once the pool is full.
     */
    private var proxF = 0

    /**
     * Ember ring buffer; bVida counts down from 1 over 1.4 s.
     */
    private val MAXB = 40
    private val bx = FloatArray(MAXB); private val by = FloatArray(MAXB)
    private val bvx = FloatArray(MAXB); private val bvy = FloatArray(MAXB)
    private val bVida = FloatArray(MAXB)
    private val bCor = IntArray(MAXB)
    private var proxB = 0

    /**
     * Eight sprites per lane, stepping along a colour ramp that ends in the darkened lane colour.
     */
    private val NSPR = 8
    private val sprites = Array(FAIXAS) { arrayOfNulls<Bitmap>(NSPR) }
    /**
     * Additive blending, so overlapping flames brighten.
     */
    private val pAdd = Paint(Paint.FILTER_BITMAP_FLAG)
        .apply { xfermode = PorterDuffXfermode(PorterDuff.Mode.ADD) }
    /**
     * Scratch rectangles reused for ovals and bitmap destinations.
     */
    private val r = RectF()
    private val rf = RectF()

    /**
     * Frees the background bitmap. fundo becomes null, so desenhar rebuilds it on the next frame.
     */
    override fun liberarExtras() {
        fundo?.recycle(); fundo = null
    }

    /**
     * Per-frame entry point. It updates all state from the current spectrum, beat and dt, then
     * paints every layer back to front.
     */
    override fun desenhar(c: Canvas, w: Float, h: Float, dt: Float) {
        // A size change rebuilds the projection constants and drops the background.
        if (w != W || h != H) geometria(w, h)
        val batida = batida()
        if (batida > 0f) registrarBatida()
        // Fraction of the track depth a note covers this frame: at 60 fps with 1.0 s travel, about
        // 0.0167.
        val viaja = dt / viagem()
        recentes = Math.max(0f, recentes - dt * 4.5f)

        // ===== partitura =====
        for (i in 0 until FAIXAS) {
            val mag = faixaDoSom(i)
            // Level smoothing at rate 16 per second, capped at 1 so a long frame cannot overshoot.
            nivel[i] += (mag - nivel[i]) * Math.min(1f, dt * 16f)
            desde[i] += dt

            // ataque: fluxo espectral (só o que subiu desde o quadro anterior)
            val i0 = (DE[i] * N).toInt().coerceIn(0, N - 1)
            val i1 = (ATE[i] * N).toInt().coerceIn(i0 + 1, N)
            var flux = 0f
            // Spectral flux: only bins that grew since the last frame contribute, averaged over
            // the band.
            for (k in i0 until i1) flux += Math.max(0f, b[k] - antes[k])
            flux /= (i1 - i0)
            fluxo[i] = flux
            // nota nova exige ataque: fluxo bem acima da média recente
            var nota = mag > MINIMO[i] && flux > fluxoMedio[i] * 2.4f &&
                       flux > 0.010f && desde[i] > 0.24f
            // The mean is updated after the onset test, so a spike does not raise its own
            // threshold; it then follows at rate 2 per second.
            fluxoMedio[i] += (flux - fluxoMedio[i]) * Math.min(1f, dt * 2f)
            // batida detectada também nasce nota na faixa 0
            if (i == 0 && batida > 0f && desde[0] > 0.20f) nota = true
            // limita notas recentes pra não lotar a pista
            if (nota && recentes < 1.3f) {
                // The recentes gate lets a second note through at once (0 → 1), but a third only
                // after recentes falls below 1.3, which takes about 0.16 s from 2.
                desde[i] = 0f
                nivelAtaque[i] = mag
                nascer(i)
            }
            media[i] += (mag - media[i]) * Math.min(1f, dt * 1.4f)

            // a cauda segura enquanto o nível da faixa se mantém, até 0,5 s
            val op = aberta[i]
            // The open held note ends when its slot has died, when the band drops under 78% of the
            // attack level, or after 0.5 s. From then on its tail moves like the head.
            if (op >= 0) {
                segurando[i] += dt
                if (!nViva[op] || mag < nivelAtaque[i] * 0.78f || segurando[i] > 0.50f) {
                    nSegura[op] = false; aberta[i] = -1
                }
            }
        }
        // Saves this frame's spectrum for the next frame's flux.
        System.arraycopy(b, 0, antes, 0, N)
        // fortePor grows while forca exceeds 1.25 and shrinks twice as fast otherwise. After 1 s
        // of loud music, estrela eases toward 1 and tints the track toward ESTRELA.
        fortePor = if (forca > 1.25f) fortePor + dt else Math.max(0f, fortePor - dt * 2f)
        val alvoEstrela = if (fortePor > 1f) 1f else 0f
        estrela += (alvoEstrela - estrela) * Math.min(1f, dt * 2.5f)
        // After 1.5 s of silencio, every streak is cleared.
        if (silencio > 1.5f) seqFaixa.fill(0)

        // ===== fundo =====
        desdeFundo += dt
        // Rebuilds when the background is missing or recycled, or on a palette change at most once
        // every 0.5 s.
        if (fundo == null || fundo!!.isRecycled ||
            (versaoFundo != paleta.versao && desdeFundo > 0.5f)) {
            versaoFundo = paleta.versao; desdeFundo = 0f
            montarFundo(w.toInt(), h.toInt())
        }
        fundo?.let { c.drawBitmap(it, 0f, 0f, null) }

        // Track accent: the lightened palette colour, blended toward ESTRELA as estrela rises.
        val asa = PaletaCapa.misturar(
            PaletaCapa.clarear(paleta.cor(0), 0.25f), ESTRELA, estrela)
        // linhas transversais rolando pra frente
        rolagem = (rolagem + viaja) % 0.125f
        // Lines are drawn from the far end toward the viewer, down to the bottom edge.
        var z = 1f - rolagem
        while (z > zMin) {
            // Nearer lines are more opaque: at z = 0.5 with estrela 0, alpha is 0.5·150·0.55 ≈ 41,
            // capped at 170.
            val a = ((1f - z) * 150f * (0.55f + 0.45f * estrela)).toInt().coerceIn(0, 170)
            traco.color = Estilo.comAlfa(PaletaCapa.misturar(0xFFFFFF, asa, 0.5f), a)
            // Width uses depth clamped at 0, so lines below the hit line keep the hit-line width.
            traco.strokeWidth = Math.max(1f, h * 0.0035f / escalaProfundidade(Math.max(z, 0f)))
            c.drawLine(xDe(-1f, z), yDe(z), xDe(1f, z), yDe(z), traco)
            z -= 0.125f
        }
        // Each side rail is a wide glow that pulses with pulso, plus a thin bright core.
        for (side in floatArrayOf(-1.04f, 1.04f)) {
            traco.color = Estilo.comAlfa(asa, (70 + 90 * pulso + 60 * estrela).toInt().coerceIn(0, 255))
            traco.strokeWidth = h * (0.01f + 0.01f * pulso)
            c.drawLine(xDe(side, zMin), yDe(zMin), xDe(side, 1f), yDe(1f), traco)
            traco.color = Estilo.comAlfa(PaletaCapa.clarear(asa, 0.5f), 235)
            traco.strokeWidth = Math.max(1.5f, h * 0.003f)
            c.drawLine(xDe(side, zMin), yDe(zMin), xDe(side, 1f), yDe(1f), traco)
        }
        // linha de acerto
        traco.color = Estilo.comAlfa(0xFFFFFF, (110 + 100 * pulso).toInt().coerceIn(0, 255))
        traco.strokeWidth = Math.max(1.5f, h * 0.0036f)
        c.drawLine(xDe(-1f, 0f), yN, xDe(1f, 0f), yN, traco)

        // ===== notas descendo com cauda =====
        for (iN in 0 until MAXN) if (nViva[iN]) {
            // A held note keeps its tail at the far end; a released one moves the tail forward at
            // note speed, like the head.
            if (nSegura[iN]) nCau[iN] = 1f else nCau[iN] -= viaja
            nCab[iN] -= viaja
            // The hit registers once, when the head first reaches depth 0.
            if (!nBateu[iN] && nCab[iN] <= 0f) {
                nBateu[iN] = true
                acertar(nFaixa[iN])
            }
            // A note is freed only after its head has hit and its whole tail has passed the hit
            // line.
            if (nCau[iN] <= 0f && nBateu[iN]) { nViva[iN] = false; continue }
            // Visible part of the note, clamped to the track between the hit line and the far end.
            val zc = Math.max(nCab[iN], 0f)
            val zb = Math.min(nCau[iN], 1f)
            // nota rápida: só a gema, sem cauda
            if (zb - zc < 0.10f) continue
            // The tail is a trapezoid narrowing from 0.045 to 0.027 in u, on top of the
            // perspective narrowing.
            val u = uFaixa(nFaixa[iN])
            path.reset()
            path.moveTo(xDe(u - 0.045f, zc), yDe(zc)); path.lineTo(xDe(u + 0.045f, zc), yDe(zc))
            path.lineTo(xDe(u + 0.027f, zb), yDe(zb)); path.lineTo(xDe(u - 0.027f, zb), yDe(zb))
            path.close()
            p.color = Estilo.comAlfa(CORES[nFaixa[iN]], 125)
            c.drawPath(path, p)
            // While a hit note's tail is still passing, its pad stays at least 0.7 lit and sheds
            // about 14 sparks per second.
            if (nBateu[iN]) {
                aceso[nFaixa[iN]] = Math.max(aceso[nFaixa[iN]], 0.7f)
                if (Math.random() < 14f * dt)
                    faisca(xDe(uFaixa(nFaixa[iN]), 0f), yN, CORES[nFaixa[iN]], 1, 0.6f)
            }
        }

        // The order matters: fire state and dtFogo are set before any spawner reads them, and
        // particles move before they are drawn.
        atualizarChamas(dt)
        dtFogo = dt
        atualizarFogo(dt, h)

        // ===== chamas das faixas (camada 2 fica ATRÁS dos faróis) =====
        for (f in 0 until FAIXAS) chamas(c, f, h)
        desenharChamas(c, 2)

        // ===== faróis (a casa que pega fogo) =====
        for (f in 0 until FAIXAS) {
            aceso[f] = Math.max(0f, aceso[f] - dt * 3.2f)
            val x = xDe(uFaixa(f), 0f)
            val raio = meiaN * 0.155f
            val ry = raio * 0.4f
            // cresce com o nível da faixa na música: pulsa, não só pisca no acerto
            val amp = Math.max(aceso[f], Math.min(1f, nivel[f] * 1.4f) * 0.55f)
            // halo
            if (aceso[f] > 0.05f) {
                // Halo height scales with the flash, up to 20% of the screen height.
                val alt = h * 0.2f * aceso[f]
                for (k in 0..2) {
                    // Three stacked ovals, each 28% smaller than the last; the third is white.
                    val g = 1f - k * 0.28f
                    p.color = Estilo.comAlfa(if (k == 2) 0xFFFFFF else CORES[f],
                        (70 * aceso[f] * g).toInt())
                    r.set(x - raio * 0.7f * g, yN - alt * g, x + raio * 0.7f * g, yN + ry * 0.3f)
                    c.drawOval(r, p)
                }
            }
            // casa
            r.set(x - raio, yN - ry, x + raio, yN + ry)
            p.color = 0xFF07080E.toInt()
            c.drawOval(r, p)
            // casa acesa: cor da faixa conforme o nível
            p.color = Estilo.comAlfa(CORES[f], (40 + 215 * amp).toInt().coerceIn(0, 255))
            r.set(x - raio * 0.72f, yN - ry * 0.72f, x + raio * 0.72f, yN + ry * 0.72f)
            c.drawOval(r, p)
            // casa em chamas: brilho aditivo dos sprites
            val fogoN = fogo[f]
            if (fogoN > 0.02f) {
                val sp = spritesDe(f)
                // Two sines give a flicker between 0.6 and 1.0.
                val tre = 0.8f + 0.12f * sin((t * 17f + f).toDouble()).toFloat() +
                          0.08f * sin((t * 31f).toDouble()).toFloat()
                // halo de calor aditivo
                sp[3]?.let { halo ->
                    pAdd.alpha = (255 * fogoN * tre).toInt().coerceIn(0, 255)
                    rf.set(x - raio * 1.2f, yN - ry * 1.3f, x + raio * 1.2f, yN + ry * 1.3f)
                    c.drawBitmap(halo, null, rf, pAdd)
                }
                // brilho central
                sp[1]?.let { brilho ->
                    pAdd.alpha = (230 * fogoN * tre).toInt().coerceIn(0, 255)
                    rf.set(x - raio * 0.9f, yN - ry * 0.95f, x + raio * 0.9f, yN + ry * 0.95f)
                    c.drawBitmap(brilho, null, rf, pAdd)
                }
            }
            // borda neon
            r.set(x - raio, yN - ry, x + raio, yN + ry)
            // A burning pad blends its rim colour up to 28% toward a fixed light tint.
            traco.color = if (fogoN > 0.02f)
                PaletaCapa.misturar(CORES[f], 0xFFFFE9A8.toInt(), fogoN * 0.28f)
            else CORES[f]
            traco.strokeWidth = Math.max(2f, h * 0.007f)
            c.drawOval(r, traco)
            // alvo
            traco.color = Estilo.comAlfa(0xFFFFFF, (60 + 180 * amp).toInt().coerceIn(0, 255))
            traco.strokeWidth = Math.max(1f, h * 0.0022f)
            r.set(x - raio * 0.86f, yN - ry * 0.86f, x + raio * 0.86f, yN + ry * 0.86f)
            c.drawOval(r, traco)
        }

        desenharChamas(c, 3)

        // gemas por cima das casas, da mais distante pra mais próxima:
        // a mais perto da hora fica por cima
        var lim = 2f
        // Repeated selection: each pass takes the unhit note with the largest head depth below
        // lim, then lowers lim to that depth. Gems are therefore drawn from far to near, and the
        // nearest ends up on top. lim starts at 2, above any depth.
        while (true) {
            var iN = -1; var bc = -1f
            for (i in 0 until MAXN) if (nViva[i] && !nBateu[i] &&
                nCab[i] < lim && nCab[i] > bc) { iN = i; bc = nCab[i] }
            if (iN < 0) break
            gema(c, nFaixa[iN], bc, h)
            lim = bc
        }

        // faísca
        for (i in 0 until MAXP) {
            // Sparks live 0.65 s, fall under a gravity of 1.6 screen heights per second squared,
            // and shrink as their life runs out.
            if (pVida[i] <= 0f) continue
            pVida[i] -= dt / 0.65f
            pvy[i] += h * 1.6f * dt
            px[i] += pvx[i] * dt; py[i] += pvy[i] * dt
            p.color = Estilo.comAlfa(pCor[i], (255 * pVida[i].coerceIn(0f, 1f)).toInt())
            c.drawCircle(px[i], py[i], Math.max(1.2f, h * 0.0042f * pVida[i]), p)
        }

        // The streak counter, the poster and the embers come last, so they sit above the track.
        multiplicador(c, w, h)
        poster(c, w, h)
        desenharBrasas(c, h)
    }

    /**
     * Draws an unhit note head at depth z: a shadow, a coloured disc, a highlight and a dark
     * outline, all scaled by the perspective factor.
     */
    private fun gema(c: Canvas, f: Int, z: Float, h: Float) {
        val sc = 1f / escalaProfundidade(z)
        val x = xDe(uFaixa(f), z)
        val y = yDe(z)
        val raio = meiaN * 0.145f * sc
        val ry = raio * 0.42f
        // Fades in over the first 0.12 of depth after spawning: z = 1 gives 0, z = 0.94 gives 127,
        // and z ≤ 0.88 gives 255.
        val op = (((1f - z) / 0.12f).coerceIn(0f, 1f) * 255).toInt()
        // sombra + gota
        p.color = Estilo.comAlfa(0x000000, (0.6f * op).toInt())
        // The shadow is wider than the gem and extends further below it.
        r.set(x - raio * 1.05f, y - ry * 0.7f, x + raio * 1.05f, y + ry * 1.45f)
        c.drawOval(r, p)
        p.color = Estilo.comAlfa(CORES[f], op)
        r.set(x - raio, y - ry, x + raio, y + ry)
        c.drawOval(r, p)
        // brilho
        p.color = Estilo.comAlfa(0xFFFFFF, (0.75f * op).toInt())
        r.set(x - raio * 0.55f, y - ry * 0.78f, x + raio * 0.55f, y - ry * 0.05f)
        c.drawOval(r, p)
        // contorno escuro pra gema se destacar
        traco.color = Estilo.comAlfa(0x0A0A12, op)
        traco.strokeWidth = Math.max(1f, h * 0.004f * sc)
        r.set(x - raio, y - ry, x + raio, y + ry)
        c.drawOval(r, traco)
    }

    // ===== multiplicador de chamas =====

    private fun multiplicador(c: Canvas, w: Float, h: Float) {
        // Shows the burning lane, or else the lane with the longest non-zero streak. With no
        // streak anywhere, f is −1 and neutral colours are used.
        val f = if (emChamas >= 0) emChamas else {
            var b = -1
            for (i in 0 until FAIXAS) if (seqFaixa[i] > 0 && (b < 0 || seqFaixa[i] > seqFaixa[b])) b = i
            b
        }
        val seq = if (f >= 0) seqFaixa[f] else 0
        val pegou = f >= 0 && f == emChamas
        val cor = if (f >= 0) CORES[f] else 0x66FFFFFF
        // The progress ring fills toward CHAMAS_MIN: a streak of 3 draws a half circle starting at
        // the top.
        val prog = Math.min(1f, seq.toFloat() / CHAMAS_MIN)
        val cx = w * 0.105f
        val cy = h * 0.56f
        val rr = h * 0.068f
        // disco do multiplicador
        p.color = 0xB006080E.toInt()
        c.drawCircle(cx, cy, rr * 1.18f, p)
        if (pegou) {
            p.color = Estilo.comAlfa(cor, (70 + 50 * sin((t * 13f).toDouble()).toFloat()).toInt().coerceIn(0, 255))
            c.drawCircle(cx, cy, rr * 1.32f, p)
            p.color = 0xE006080E.toInt()
            c.drawCircle(cx, cy, rr * 1.12f, p)
        }
        traco.strokeWidth = h * 0.01f
        traco.color = 0x33FFFFFF
        c.drawCircle(cx, cy, rr, traco)
        traco.color = cor
        r.set(cx - rr, cy - rr, cx + rr, cy + rr)
        c.drawArc(r, -90f, prog * 360f, false, traco)
        val linha = seq.toString()
        Estilo.texto(c, txt, linha, cx, cy + h * 0.024f, rr, if (f >= 0) cor else 0xB3FFFFFF.toInt(),
            Estilo.condensada, Paint.Align.CENTER)
        val rot = if (f < 0) "SEQUÊNCIA"
                  else if (pegou) NOMES[f] + " EM CHAMAS" else "SEQUÊNCIA DO " + NOMES[f]
        Estilo.texto(c, txt, rot, cx, cy + rr + h * 0.05f, h * 0.022f,
            if (pegou) cor else 0x99FFFFFF.toInt(),
            Estilo.condensada, Paint.Align.CENTER, 0.08f)
        // The hint stays visible until the shown lane reaches six hits.
        if (!pegou && f >= 0 && seq < CHAMAS_MIN)
            Estilo.texto(c, txt, "PEGA FOGO EM $CHAMAS_MIN", cx, cy + rr + h * 0.082f,
                h * 0.018f, 0x66FFFFFF.toInt(),
                Estilo.condensada, Paint.Align.CENTER, 0.08f)
    }

    // ===== sprites de chama (gradiente de cores por faixa) =====

    private fun spritesDe(f: Int): Array<Bitmap?> {
        // Builds the lane's eight 48-pixel radial sprites on first use and caches them; a set
        // arr[0] means the whole set has been built.
        val arr = sprites[f]
        if (arr[0] != null) return arr
        val cores = intArrayOf(0xFFFFF0B8.toInt(), 0xFFFFC23E.toInt(), 0xFFFF8A26.toInt(),
                               PaletaCapa.misturar(0xFFFF8A26.toInt(), CORES[f], 0.65f), CORES[f],
                               PaletaCapa.escurecer(CORES[f], 0.5f))
        val tex = 48
        val pt = Paint(Paint.ANTI_ALIAS_FLAG)
        for (i in 0 until NSPR) {
            // Sprite i samples the six-stop ramp at pos = i·5/7. Sprite 0 is the first stop and
            // sprite 7 the darkened lane colour. Sprite 3 sits at pos ≈ 2.14, just past the third
            // stop toward the fourth.
            val pos = i / (NSPR - 1f) * (cores.size - 1)
            val k = pos.toInt().coerceAtMost(cores.size - 2)
            // Alpha is forced opaque; the transparency comes from the radial gradient.
            val cur = PaletaCapa.misturar(cores[k], cores[k + 1], pos - k) or 0xFF000000.toInt()
            val bmp = Bitmap.createBitmap(tex, tex, Bitmap.Config.ARGB_8888)
            pt.shader = RadialGradient(tex / 2f, tex / 2f, tex / 2f,
                intArrayOf(cur, Estilo.comAlfa(cur, 200), Estilo.comAlfa(cur, 75), Estilo.comAlfa(cur, 0)),
                floatArrayOf(0f, 0.25f, 0.6f, 1f), Shader.TileMode.CLAMP)
            Canvas(bmp).drawCircle(tex / 2f, tex / 2f, tex / 2f, pt)
            arr[i] = bmp
        }
        return arr
    }

    // ===== pool de partículas =====

    private fun nova(cam: Int, f: Int, x: Float, y: Float, vx: Float, vy: Float,
                     vida: Float, tam: Float) {
        // Writes a flame into the next ring-buffer slot, overwriting the oldest once all 280 are
        // in use. fSem is a random phase for the sideways sway, and fIdade 0 marks the flame
        // alive.
        val i = proxF; proxF = (proxF + 1) % MAXF
        fCam[i] = cam; fCor[i] = f; fx[i] = x; fy[i] = y
        fvx[i] = vx; fvy[i] = vy; fDur[i] = vida; fTam[i] = tam
        fSem[i] = (Math.random() * 6.28).toFloat(); fIdade[i] = 0f
    }

    private fun brasa(x: Float, y: Float, f: Int, h: Float) {
        // Writes an ember into its ring buffer. Embers rise at 0.18–0.36 screen heights per second
        // with a small sideways drift.
        val i = proxB; proxB = (proxB + 1) % MAXB
        bx[i] = x; by[i] = y; bCor[i] = f
        bvx[i] = (Math.random().toFloat() - 0.5f) * h * 0.06f
        bvy[i] = -h * (0.18f + 0.18f * Math.random().toFloat())
        bVida[i] = 1f
    }

    /**
     * Advances live flames by normalized age, with an upward acceleration of 0.40 heights per
     * second squared and a per-particle sine sway. Embers lose their life over 1.4 s and drift
     * with a per-slot sine.
     */
    private fun atualizarFogo(dt: Float, h: Float) {
        for (i in 0 until MAXF) if (fIdade[i] < 1f) {
            fIdade[i] += dt / fDur[i]
            fvy[i] -= dt * h * 0.40f
            fvx[i] += sin((t * 8f + fSem[i]).toDouble()).toFloat() * h * 0.10f * dt
            fx[i] += fvx[i] * dt; fy[i] += fvy[i] * dt
        }
        for (i in 0 until MAXB) if (bVida[i] > 0f) {
            bVida[i] -= dt / 1.4f
            bvx[i] += sin((t * 5f + i).toDouble()).toFloat() * h * 0.08f * dt
            bx[i] += bvx[i] * dt; by[i] += bvy[i] * dt
        }
    }

    /**
     * Draws only the flames of layer cam, so callers can interleave layers with the pads and the
     * poster.
     */
    private fun desenharChamas(c: Canvas, cam: Int) {
        for (i in 0 until MAXF) {
            if (fIdade[i] >= 1f || fCam[i] != cam) continue
            val vida = fIdade[i]
            // Size shrinks to 40% over the flame's life and swells by up to 20% with pulso.
            val tam = fTam[i] * (1f - vida * 0.6f) * (1f + 0.20f * pulso)
            // Age picks the sprite, so a flame steps along the lane's ramp toward the darkened
            // lane colour as it ages.
            val sp = spritesDe(fCor[i])[Math.min(NSPR - 1, (vida * NSPR).toInt())] ?: continue
            // Alpha ramps up over the first seventh of life and then fades linearly, peaking near
            // 185·6/7 ≈ 159.
            pAdd.alpha = (185 * Math.min(1f, vida * 7f) * (1f - vida)).toInt().coerceIn(0, 255)
            // The rectangle reaches 1.7·tam above the particle and 0.55·tam below it, stretching
            // the round sprite into a tongue.
            rf.set(fx[i] - tam * 0.42f, fy[i] - tam * 1.70f, fx[i] + tam * 0.42f, fy[i] + tam * 0.55f)
            c.drawBitmap(sp, null, rf, pAdd)
        }
    }

    private fun desenharBrasas(c: Canvas, h: Float) {
        for (i in 0 until MAXB) {
            if (bVida[i] <= 0f) continue
            // Fast per-ember twinkle between 0.2 and 1.0.
            val piscar = 0.6f + 0.4f * sin((t * 30f + i * 1.7f).toDouble()).toFloat()
            p.color = Estilo.comAlfa(PaletaCapa.clarear(CORES[bCor[i]], 0.55f),
                (255 * bVida[i].coerceIn(0f, 1f) * piscar).toInt())
            c.drawCircle(bx[i], by[i], Math.max(1.2f, h * 0.0028f * bVida[i]), p)
        }
    }

    // ===== mini-foto pegando fogo =====

    private var acumCapa = 0f   // acumuladores de spawn
    private var acumLab = 0f

    /**
     * Draws the cover thumbnail with fire around it, using the same flame pool as the lanes: layer
     * 0 goes behind the cover and layer 1 over it. Everything is skipped when there is no usable
     * cover.
     */
    private fun poster(c: Canvas, w: Float, h: Float) {
        val bmp = capa?.takeIf { !it.isRecycled } ?: return
        val tam = h * 0.25f * (1f + 0.04f * pulso)
        val cx = w * 0.875f
        val cy = h * 0.56f
        val x0 = cx - tam / 2f
        val y0 = cy - tam / 2f

        // chama dominante: a faixa em chamas, ou a que ainda arde mais
        var achada = 0; var forte = 0f
        // While nothing burns, the lane whose fire is still fading drives the colour; if every
        // value is zero, lane 0 is used.
        for (n in 0 until FAIXAS) if (fogo[n] > forte) { forte = fogo[n]; achada = n }
        var faixa = emChamas
        // While a lane burns, strength is at least 0.35, and 1.0 right after the flare.
        if (faixa >= 0) forte = Math.max(forte, 0.35f + 0.65f * labareda)
        else faixa = achada
        val cor = CORES[faixa]

        // labareda de saída ao acender: rajada de brasas na borda de cima
        if (labaredaPendente) {
            labaredaPendente = false
            // Bursts 18 embers along the top edge. The next loop walks back from the newest slot
            // and speeds those same 18 up by a factor of 1.8.
            for (i in 0 until 18)
                brasa(x0 + Math.random().toFloat() * tam, y0, faixa, h)
            for (i in 0 until 18) {
                val j = (proxB + MAXB - 1 - i) % MAXB
                bvy[j] *= 1.8f
            }
        }

        // labareda: chamas altas subindo da borda de cima
        if (labareda > 0.35f) {
            // Tall flames spawn at 260 per second while labareda stays above 0.35, about 0.46 s
            // after the flare. The mean of three uniforms crowds them toward the middle of the
            // edge.
            acumLab += dtFogo * 260f
            while (acumLab >= 1f) {
                acumLab -= 1f
                val m = (Math.random().toFloat() +
                         Math.random().toFloat() + Math.random().toFloat()) / 3f
                val sx = 0.08f + 0.84f * m
                nova(0, faixa, x0 + tam * sx, y0 + tam * 0.05f,
                     (m - 0.5f) * h * 0.08f,
                     -h * (0.20f + 0.14f * Math.random().toFloat()),
                     0.75f + 0.40f * Math.random().toFloat(),
                     tam * (0.26f + 0.16f * Math.random().toFloat()))
            }
        } else acumLab = 0f

        // fogo contínuo em volta da capa
        if (forte > 0.02f) {
            val chama = spritesDe(faixa)
            // Continuous fire spawns at (130 + 90·pulso)·forte per second. Each flame goes to the
            // top edge (55%), to the sides (30%), or near the top as small layer-1 flames drawn
            // over the cover (15%).
            acumCapa += dtFogo * (130f + 90f * pulso) * forte
            while (acumCapa >= 1f) {
                acumCapa -= 1f
                val borda = Math.random().toFloat()
                val desl = Math.random().toFloat()
                // Flame size grows from 0.75 to 1.1 times its base as forte goes from 0 to 1.
                val altura = forte * 0.35f + 0.75f
                if (borda < 0.55f) {
                    // borda de cima: linguinhas de fogo
                    val sx = 0.02f + 0.96f * ((desl + Math.random().toFloat()) * 0.5f)
                    nova(0, faixa, x0 + tam * sx, y0 + tam * 0.03f,
                         (Math.random().toFloat() - 0.5f) * h * 0.03f,
                         -h * (0.12f + 0.10f * Math.random().toFloat()),
                         0.45f + 0.35f * Math.random().toFloat(),
                         tam * (0.17f + 0.10f * Math.random().toFloat()) * altura)
                } else if (borda >= 0.85f) {
                    // nascem espalhadas ao longo da borda de cima
                    nova(1, faixa, x0 + tam * (0.06f + 0.88f * desl), y0 + tam * 0.07f,
                         (Math.random().toFloat() - 0.5f) * h * 0.02f,
                         -h * (0.12f + 0.08f * Math.random().toFloat()),
                         0.30f + 0.25f * Math.random().toFloat(),
                         tam * (0.09f + 0.05f * Math.random().toFloat()) * altura)
                } else {
                    // laterais
                    val lado = if (Math.random() < 0.5) 1f else -1f
                    nova(0, faixa, cx + lado * tam * 0.52f,
                         y0 + tam * (0.08f + 0.62f * desl),
                         lado * h * (0.005f + 0.02f * Math.random().toFloat()),
                         -h * (0.12f + 0.08f * Math.random().toFloat()),
                         0.40f + 0.30f * Math.random().toFloat(),
                         tam * (0.11f + 0.06f * Math.random().toFloat()) * altura)
                }
            }
            // About nine embers per second at full strength.
            if (Math.random() < dtFogo * 9f * forte)
                brasa(x0 + Math.random().toFloat() * tam, y0, faixa, h)
            // brilho de fogo grande por trás da capa
            val br = chama[NSPR - 3]
            if (br != null) {
                val tr = 0.8f + 0.2f * sin((t * 9f).toDouble()).toFloat() + 0.3f * pulso
                pAdd.alpha = (80 * forte * tr).toInt().coerceIn(0, 255)
                val g = tam * 1.05f
                rf.set(cx - g, y0 - g * 0.9f, cx + g, cy + g * 0.7f)
                c.drawBitmap(br, null, rf, pAdd)
            }
            // clarão da labareda de saída
            if (labareda > 0.02f) {
                val lb = chama[2]
                if (lb != null) {
                    pAdd.alpha = (170 * labareda).toInt().coerceIn(0, 255)
                    val alt = tam * (0.8f + 0.4f * (1f - labareda))
                    rf.set(cx - alt, y0 - alt * 1.1f, cx + alt, y0 + alt * 0.5f)
                    c.drawBitmap(lb, null, rf, pAdd)
                }
            }
            // brilho ao longo da borda de cima
            chama[1]?.let { pt ->
                pAdd.alpha = (170 * forte * (0.85f + 0.15f * sin((t * 13f).toDouble()).toFloat())).toInt().coerceIn(0, 255)
                val es = tam * 0.06f
                rf.set(x0 - es, y0 - tam * 0.1f, x0 + tam + es, y0 + es)
                c.drawBitmap(pt, null, rf, pAdd)
            }
        } else acumCapa = 0f

        // chamas da camada 0 ficam atrás da capa
        desenharChamas(c, 0)

        // a MINI FOTO com escala do pulso e moldura
        r.set(x0, y0, x0 + tam, y0 + tam)
        // The frame glow uses the first palette colour and pulses with pulso.
        p.color = Estilo.comAlfa(paleta.cor(0), (40 + 120 * pulso).toInt().coerceIn(0, 255))
        val es2 = h * 0.012f
        c.drawRoundRect(r.left - es2, r.top - es2, r.right + es2, r.bottom + es2,
            h * 0.02f, h * 0.02f, p)
        c.drawBitmap(bmp, null, r, filtro)

        // borda QUEIMANDO por cima da moldura: a cor pega fogo JUNTO da chama
        if (forte > 0.02f) {
            val tr = 0.78f + 0.14f * sin((t * 11f).toDouble()).toFloat() +
                0.08f * sin((t * 23f + 1f).toDouble()).toFloat()
            // cor da faixa puxada pro laranja
            val quente = PaletaCapa.misturar(0xFFFFB347.toInt(), cor, 0.5f)
            // The top edge gets a gradient over 42% of the cover height, in a colour halfway
            // between a fixed warm tint and the lane colour.
            val altura = tam * 0.42f
            // cima ganha labareda
            p.shader = LinearGradient(0f, r.top, 0f, r.top + altura,
                Estilo.comAlfa(quente, (140 * forte * tr).toInt()), Estilo.comAlfa(quente, 0),
                Shader.TileMode.CLAMP)
            c.drawRect(r.left, r.top, r.right, r.top + altura, p)
            // laterais e base: só brasa leve
            val lat = tam * 0.09f
            val alfaLat = (130 * forte * tr).toInt()
            p.shader = LinearGradient(r.left, 0f, r.left + lat, 0f,
                Estilo.comAlfa(cor, alfaLat), Estilo.comAlfa(cor, 0), Shader.TileMode.CLAMP)
            c.drawRect(r.left, r.top, r.left + lat, r.bottom, p)
            p.shader = LinearGradient(r.right, 0f, r.right - lat, 0f,
                Estilo.comAlfa(cor, alfaLat), Estilo.comAlfa(cor, 0), Shader.TileMode.CLAMP)
            c.drawRect(r.right - lat, r.top, r.right, r.bottom, p)
            p.shader = LinearGradient(0f, r.bottom, 0f, r.bottom - lat,
                Estilo.comAlfa(cor, (90 * forte * tr).toInt()), Estilo.comAlfa(cor, 0), Shader.TileMode.CLAMP)
            c.drawRect(r.left, r.bottom - lat, r.right, r.bottom, p)
            p.shader = null
            // contorno ardendo
            traco.color = Estilo.comAlfa(PaletaCapa.clarear(cor, 0.45f), (230 * forte * tr).toInt().coerceIn(0, 255))
            traco.strokeWidth = Math.max(2f, h * 0.0045f)
            c.drawRect(r, traco)
        } else {
            // contorno discreto sem fogo
            traco.color = Estilo.comAlfa(0xFFFFFF, 60)
            traco.strokeWidth = Math.max(1f, h * 0.002f)
            c.drawRect(r, traco)
        }

        // camada 1 pintada por cima da foto
        desenharChamas(c, 1)
    }
}
