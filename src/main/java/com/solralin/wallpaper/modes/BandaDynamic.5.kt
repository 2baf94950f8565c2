package com.solralin.wallpaper.modes

import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RadialGradient
import android.graphics.Shader
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

class BandaDynamic : EfeitoMusicaBase() {

    private val estilo: String
    private val p: Paint
    private val flat: Paint
    private val traco: Paint
    private val path: Path
    private val m: Matrix

    // ── Cordas ───────────────────────────────────────────────────────────────
    // amplitude e fase (vibração) por corda
    private val ampC: FloatArray
    private val faseC: FloatArray
    private var kFogo = 0f

    // ── Bateria ──────────────────────────────────────────────────────────────
    private var peleBat: RadialGradient? = null
    private var fundoBat: RadialGradient? = null
    private val pratoLuz: Array<LinearGradient?>
    private val pratoHalo: Array<RadialGradient?>
    private var versaoBt: Int        // versão da paleta usada nos gradientes
    private val ondasBat: FloatArray  // instante de cada onda do bumbo (anel)
    private var proxOndaBat = 0
    private var chute = 0f          // força da última batida no bumbo
    private var tapa = 0f
    private val nivelTom: FloatArray   // [0], [1] toms de cima; [2] tom de chão
    private val nivelPrato: FloatArray // [0] esq. / [1] dir.
    private var tremeKit = 0f

    // ── Faíscas — partículas curtas voando do prato ──────────────────────────
    private val NFA: Int
    private val faX: FloatArray; private val faY: FloatArray
    private val faVx: FloatArray; private val faVy: FloatArray
    private val faVida: FloatArray
    private var proxFa = 0          // índice da faísca a acender (anel)

    private var vivoBat = 0f        // 1 com música, 0 no silêncio
    private var pratoAnt = 0f       // energia do prato no quadro anterior (borda de ataque)
    private var tremorPrato = 0f    // fase do tremor dos pratos
    private var chaveBtW = 0f; private var chaveBtH = 0f

    /** cordas vibrando: a amplitude sobe instantânea e desce ~1.8/s */
    private fun cordasSprite(c: Canvas, h: Float, dt: Float,
                             bt: Float, f: Instr) {
        val cx0 = gtx(f.cordalX)
        val px0 = gtx(f.ponteX); val nx1 = gtx(f.nutX)
        // This keeps a one-string instrument from dividing by zero, so i / div stays in 0..1.
        val div = max(1, f.n - 1).toFloat()
        for (i in 0 until f.n) {
            var pico = 0f
            // ini and fim form a half-open range of bands. An empty range leaves pico at 0.
            for (k in f.ini[i] until f.fim[i]) pico = max(pico, b[k])
            // a 1ª corda também segue a batida
            if (i == 0 && bt > 0) pico = max(pico, bt)
            // The attack is instant and the decay is linear at 1.8 per second. For example, ampC
            // 1.0 with pico 0.2 and dt 0.1 gives max(0.2, 0.82) = 0.82.
            ampC[i] = if (pico > ampC[i]) pico
                      else max(pico, ampC[i] - dt * 1.8f)
            // 6.2832 is about 2π, so the phase wraps. String i advances 26 + 10i rad/s, so higher
            // strings shimmer faster.
            faseC[i] = (faseC[i] + dt * (26f + 10f * i)) % 6.2832f
            val y0 = gty(f.yb[i]); val y1 = gty(f.yn[i])
            val asa = (f.amp0 - f.ampPasso * i) * h * ampC[i] * (1f + pulso * 0.3f)
            val sw = max(1f, h * (f.gros0 - f.grosPasso * i))
            val or0 = sin(faseC[i]) * asa
            path.reset(); path.moveTo(cx0, y0)
            for (k in 0..24) {
                val u = k / 24f
                val tx = px0 + (nx1 - px0) * u
                // sin(PI * u) is zero at u = 0 and u = 1, so the string stays pinned at the bridge
                // and the nut and swings most at its middle.
                val ty = y0 + (y1 - y0) * u + sin(PI.toFloat() * u) * or0
                path.lineTo(tx, ty)
            }
            path.lineTo(gtx(f.pino[i * 2]), gty(f.pino[i * 2 + 1]))
            val cor = PaletaCapa.clarear(paleta.cor(i / div), 0.35f)
            // a cor da corda esquenta com kFogo
            traco.color = Estilo.comAlfa(PaletaCapa.misturar(cor, 0xFFFFA23A.toInt(), kFogo * 0.7f),
                (30 + 190 * ampC[i] + 60 * kFogo).toInt().coerceIn(0, 255))
            traco.strokeWidth = (2.4f + 2.2f * ampC[i]) * sw
            c.drawPath(path, traco)
            // núcleo claro da corda
            traco.color = PaletaCapa.misturar(
                PaletaCapa.clarear(0xFFD7DCE6.toInt(), 0.45f * ampC[i]),
                0xFFFFE6A0.toInt(), kFogo * 0.6f)
            traco.strokeWidth = sw
            c.drawPath(path, traco)
        }
    }

    // faíscas soltas a partir de um ponto, em leque
    private fun soltarFaiscas(x: Float, y: Float, h: Float, forcaCrash: Float) {
        // The cap keeps one burst from wrapping the ring onto its own sparks. forcaCrash 1 gives
        // 16 sparks.
        val qtd = (6 + 10 * forcaCrash).toInt().coerceAtMost(NFA)
        repeat(qtd) { k ->
            val i = proxFa; proxFa = (proxFa + 1) % NFA
            val ang = k.toFloat() / qtd * 6.2832f + t * 3.1f
            val velo = h * (0.7f + 0.6f * forcaCrash) *
                (0.55f + 0.9f * ((k * 37) % 11) / 11f)
            faX[i] = x; faY[i] = y
            faVx[i] = cos(ang) * velo
            faVy[i] = sin(ang) * velo * 0.55f - h * 0.25f  // impulso para cima
            // Life spans 0.55 to about 0.79 s.
            faVida[i] = 0.55f + 0.25f * ((k * 13) % 7) / 7f
        }
    }

    private fun faiscas(c: Canvas, dt: Float, h: Float) {
        for (i in 0 until NFA) {
            if (faVida[i] <= 0f) continue
            faVida[i] -= dt
            faVy[i] += h * 1.6f * dt                  // gravidade leve
            // The old position is kept so each spark draws as a streak from last frame to this
            // one.
            val x0 = faX[i]; val y0 = faY[i]
            faX[i] += faVx[i] * dt; faY[i] += faVy[i] * dt
            // Life is normalised by 0.8, so a fresh spark starts at roughly 0.69 to 0.99 opacity
            // and fades to 0.
            val vida = (faVida[i] / 0.8f).coerceIn(0f, 1f)
            traco.color = Estilo.comAlfa(PaletaCapa.clarear(corPrato(1), 0.7f),
                (255 * vida).toInt())
            traco.strokeWidth = max(1.5f, h * 0.005f * vida)
            c.drawLine(x0, y0, faX[i], faY[i], traco)
        }
    }

    /** cor de cada prato tirada da paleta */
    private fun corPrato(i: Int) = paleta.cor(if (i == 0) 0.28f else 0.78f)

    /** desenha a bateria inteira, reagindo às bandas do espectro */
    private fun bateria(c: Canvas, w: Float, h: Float, dt: Float) {
        val cx = w * 0.5f
        val topo = h * 0.645f
        val rB = h * 0.225f
        val chao = h * 0.875f

        // A size change also sets versaoBt to -1, which forces the palette gradients below to be
        // rebuilt, since fundoBat is centred on cx and topo.
        if (peleBat == null || chaveBtW != w || chaveBtH != h) {
            chaveBtW = w; chaveBtH = h; versaoBt = -1
            // pele: gradiente claro no centro, mais escuro na borda
            peleBat = RadialGradient(0f, 0f, 1f,
                intArrayOf(0xFFF6F3EA.toInt(), 0xFFDCD7C9.toInt(), 0xFF9B9689.toInt()),
                floatArrayOf(0f, 0.6f, 1f), Shader.TileMode.CLAMP)
        }
        if (versaoBt != paleta.versao) {
            versaoBt = paleta.versao
            fundoBat = RadialGradient(cx, topo, h * 0.72f,
                intArrayOf(Estilo.comAlfa(paleta.cor(0), 95),
                           Estilo.comAlfa(paleta.cor(2), 32),
                           Estilo.comAlfa(paleta.cor(2), 0)),
                floatArrayOf(0f, 0.5f, 1f), Shader.TileMode.CLAMP)
            for (i in 0..1) {
                val cor = corPrato(i)
                // chapa polida: faixas alternadas de escuro e claro
                pratoLuz[i] = LinearGradient(-1f, 0f, 1f, 0f,
                    intArrayOf(PaletaCapa.escurecer(cor, 0.4f),
                               PaletaCapa.clarear(cor, 0.85f),
                               PaletaCapa.escurecer(cor, 0.7f),
                               PaletaCapa.clarear(cor, 0.5f)),
                    floatArrayOf(0f, 0.32f, 0.62f, 1f), Shader.TileMode.CLAMP)
                // halo ao redor do prato
                pratoHalo[i] = RadialGradient(0f, 0f, 1f,
                    intArrayOf(Estilo.comAlfa(PaletaCapa.clarear(cor, 0.6f), 150),
                               Estilo.comAlfa(cor, 48),
                               Estilo.comAlfa(cor, 0)),
                    floatArrayOf(0f, 0.45f, 1f), Shader.TileMode.CLAMP)
            }
        }

        c.drawColor(0xFF05060B.toInt())

        // poça de luz atrás do kit: pulsa com grave, pulso e chute
        p.shader = fundoBat; p.color = 0xFF000000.toInt()
        p.alpha = (80 + 90 * grave + 60 * pulso + 70 * chute).toInt().coerceIn(0, 255)
        c.drawCircle(cx, topo, h * 0.72f, p)
        p.shader = null; p.alpha = 0xFF
        // batida: registra uma onda nova do bumbo
        val bt = batida()
        // ondasBat is a ring of start times, and each beat overwrites the oldest ring slot.
        if (bt > 0f) { ondasBat[proxOndaBat] = t; proxOndaBat = (proxOndaBat + 1) % ondasBat.size }
        // chute jumps to the beat strength, then falls 3.4 per second.
        chute = max(chute - dt * 3.4f, bt)
        tapa = seguir(tapa, banda(0.22f, 0.50f), dt, 3.6f)
        nivelTom[0] = seguir(nivelTom[0], banda(0.08f, 0.22f), dt, 2.6f)
        nivelTom[1] = seguir(nivelTom[1], banda(0.16f, 0.32f), dt, 2.6f)
        nivelTom[2] = seguir(nivelTom[2], banda(0.05f, 0.16f), dt, 2.2f)
        nivelPrato[0] = seguir(nivelPrato[0], banda(0.60f, 0.84f), dt, 2.8f)
        nivelPrato[1] = seguir(nivelPrato[1], banda(0.78f, 1f), dt, 2.4f)
        // tremor dos pratos: acelera com a energia dos pratos, para no silêncio
        val vivoAlvo = if (silencio > 0.4f) 0f else 1f
        // min(1, dt * 3) keeps a long frame (dt over 0.33 s) from overshooting the target.
        vivoBat += (vivoAlvo - vivoBat) * min(1f, dt * 3f)
        // vivoBat scales the speed, so the tremor freezes in silence. The rate runs from 10 to 70
        // rad/s with cymbal energy.
        tremorPrato = (tremorPrato + dt * vivoBat *
            (10f + 60f * max(nivelPrato[0], nivelPrato[1]))) % 6.2832f
        // Only beats above 0.45 shake the kit. For example, bt 0.85 with forca 1 gives 0.5.
        if (bt > 0.45f) tremeKit = max(tremeKit, ((bt - 0.35f) * forca).coerceAtMost(1f))
        tremeKit = max(0f, tremeKit - dt * 4.5f)

        // linha do chão
        flat.shader = null; flat.color = Estilo.comAlfa(
            PaletaCapa.clarear(paleta.cor(0), 0.4f), (22 + 80 * pulso).toInt().coerceIn(0, 255))
        c.drawRect(w * 0.10f, chao, w * 0.90f, chao + max(1.5f, h * 0.0022f), flat)

        val csx = w * 0.245f; val csy = h * 0.505f
        val rsx = w * 0.785f; val rsy = h * 0.400f
        // faíscas no ataque do prato direito
        if (nivelPrato[1] > 0.5f && nivelPrato[1] - pratoAnt > 0.16f)
            soltarFaiscas(rsx, rsy, h, nivelPrato[1] * forca)
        // This is stored after the test so the next frame compares against this frame's level.
        pratoAnt = nivelPrato[1]

        // The shake translation is undone by the matching restore, so it only moves the kit,
        // sticks and sparks.
        c.save()
        if (tremeKit > 0.01f) {
            c.translate(sin(t * 63f) * tremeKit * h * 0.014f, cos(t * 71f) * tremeKit * h * 0.009f)
        }
        // estantes (atrás dos instrumentos)
        estante(c, csx, csy, chao, h)
        estante(c, rsx, rsy, chao, h)
        // toms
        tambor(c, w * 0.405f, h * 0.375f, h * 0.105f, nivelTom[0], 0.15f)
        tambor(c, w * 0.595f, h * 0.375f, h * 0.105f, nivelTom[1], 0.45f)
        // bumbo centralizado
        bumbo(c, h, cx, topo, rB, chao)
        // caixa
        tambor(c, w * 0.310f, h * 0.700f, h * 0.115f, tapa, 0.75f)
        // tom de chão
        tambor(c, w * 0.700f, h * 0.695f, h * 0.135f, nivelTom[2], 0.95f)
        // pratos
        prato(c, 0, csx, csy, h * 0.125f, h * 0.026f, nivelPrato[0], h)
        prato(c, 1, rsx, rsy, h * 0.155f, h * 0.034f, nivelPrato[1], h)
        baquetas(c, w, h)
        faiscas(c, dt, h)
        c.restore()
    }

    /** haste vertical com dois pés e um ponto no topo */
    private fun estante(c: Canvas, cx: Float, cy: Float, chao: Float, h: Float) {
        traco.color = 0xFF6E737D.toInt(); traco.strokeWidth = max(1.5f, h * 0.0055f)
        c.drawLine(cx, cy, cx, chao, traco)
        val lg = h * 0.035f; traco.strokeWidth = max(1.5f, h * 0.0042f)
        c.drawLine(cx, chao - lg * 0.9f, cx - lg, chao, traco)
        c.drawLine(cx, chao - lg * 0.9f, cx + lg, chao, traco)
        p.shader = null; p.color = 0xFF3A3D45.toInt()
        c.drawCircle(cx, cy, h * 0.009f, p)
    }

    /** tambor: sombra, casco, pele com gradiente, aro, 8 parafusos e um
     *  filete que acende com a força */
    private fun tambor(c: Canvas, cx: Float, cy: Float, r: Float,
                       forca: Float, corFrac: Float) {
        // Nothing is drawn until bateria has built the head gradient.
        val pele = peleBat ?: return
        // sombra
        p.shader = null; p.color = 0x8C000000.toInt()
        c.drawCircle(cx + r * 0.04f, cy + r * 0.06f, r * 1.02f, p)
        // casco escuro
        p.color = 0xFF191A1F.toInt()
        c.drawCircle(cx, cy, r, p)
        // pele: gradiente deslocado para o topo-esquerda
        val po = r * 0.88f
        // The head shader has radius 1 at the origin. The matrix sizes it to 1.35 × po and shifts
        // its centre up and left. The matrix is set on every draw because one shader serves all
        // drums.
        m.setScale(po * 1.35f, po * 1.35f)
        m.postTranslate(cx - po * 0.26f, cy - po * 0.30f)
        pele.setLocalMatrix(m)
        p.shader = pele; p.color = 0xFFFFFFFF.toInt()
        c.drawCircle(cx, cy, po, p)
        p.shader = null
        // aro
        traco.color = 0xFFC7CBD3.toInt()
        traco.strokeWidth = Math.max(2f, r * 0.085f)
        c.drawCircle(cx, cy, r * 0.94f, traco)
        traco.color = 0xFF8F949E.toInt(); traco.strokeWidth = max(1.5f, r * 0.05f)
        for (k in 0 until 8) {
            val a = k * 0.7854f + 0.3927f           // 22.5°, 67.5°, …
            val cosA = cos(a); val sinA = sin(a)
            c.drawLine(cx + r * 0.9f * cosA, cy + r * 0.9f * sinA,
                       cx + r * cosA, cy + r * sinA, traco)
        }
        // filete do aro acende com a força
        traco.color = Estilo.comAlfa(
            PaletaCapa.clarear(paleta.cor(corFrac), 0.45f),
            (28 + 200 * forca).toInt().coerceIn(0, 255))
        traco.strokeWidth = max(1.5f, r * (0.02f + 0.05f * forca))
        c.drawCircle(cx, cy, r * 0.99f, traco)
    }

    /** bumbo: pés, pele, arte no centro, ondas a cada batida e pedal */
    private fun bumbo(c: Canvas, h: Float, cx: Float, cy: Float, rO: Float, chao: Float) {
        // pés
        traco.color = 0xFF8F949E.toInt(); traco.strokeWidth = max(1.5f, h * 0.006f)
        val pj = rO * 0.86f; val pb = rO * 1.15f
        c.drawLine(cx - pj, cy + rO * 0.3f, cx - pb, chao, traco)
        c.drawLine(cx + pj, cy + rO * 0.3f, cx + pb, chao, traco)
        // o bumbo cresce um pouco a cada batida
        val rAtual = rO * (1f + 0.10f * chute)
        // chute doubles as the drum's glow strength. The radius grows up to 10%.
        tambor(c, cx, cy, rAtual, chute, 0.0f)

        // arte no centro da pele, com halo que acende ao bater
        val insig = arte()
        val rIns = rAtual * 0.62f * (1f + 0.06f * chute)
        p.shader = null
        p.color = Estilo.comAlfa(PaletaCapa.clarear(paleta.cor(0), 0.5f),
            (22 + 150 * chute).toInt().coerceIn(0, 255))
        c.drawCircle(cx, cy, rIns * 1.1f, p)
        // The art's width is mapped to the circle's diameter, and the translation puts its
        // top-left at the circle's bounding box.
        val escIns = 2f * rIns / insig.width
        m.setScale(escIns, escIns)
        m.postTranslate(cx - rIns, cy - rIns)
        val shIns = shaderDaArte(insig); shIns.setLocalMatrix(m)
        p.color = 0xFFFFFFFF.toInt(); p.shader = shIns
        c.drawCircle(cx, cy, rIns, p)
        p.shader = null

        // contorno escuro e anel colorido em volta da arte
        traco.color = 0x73000000; traco.strokeWidth = max(1.5f, h * 0.0035f)
        c.drawCircle(cx, cy, rIns, traco)
        traco.color = Estilo.comAlfa(PaletaCapa.clarear(paleta.cor(1), 0.55f),
            (60 + 195 * chute).toInt().coerceIn(0, 255))
        traco.strokeWidth = max(1.5f, h * (0.0022f + 0.006f * chute))
        c.drawCircle(cx, cy, rIns * 1.04f, traco)

        // ondas concêntricas: cada batida expande um anel por 0.85 s
        val duracao = 0.85f
        for (born in ondasBat) {
            val a = (t - born) / duracao
            // Only rings aged between 0 and 0.85 s are drawn.
            if (a < 0f || a > 1f) continue
            traco.color = Estilo.comAlfa(
                PaletaCapa.clarear(paleta.cor(a), 0.3f),
                (175 * (1f - a)).toInt().coerceIn(0, 255))
            traco.strokeWidth = h * (0.0012f + 0.015f * (1f - a))
            // The ring radius grows from 1.03 to 1.45 times the current drum radius.
            c.drawCircle(cx, cy, rAtual * (1.03f + 0.42f * a), traco)
        }

        // pedal: a haste sobe com o chute
        val px = cx - rO * 0.07f; val ped0 = chao - h * 0.010f
        // The pedal top moves from ped0 toward cy + 0.74 rO, covering 22% of the way at rest and
        // 94% at full chute.
        val ped1 = ped0 + (rO * 0.74f + cy - ped0) * (0.22f + 0.72f * chute)
        traco.color = 0xFF9BA1AC.toInt(); traco.strokeWidth = max(1.5f, h * 0.0048f)
        c.drawLine(px, ped0, px, ped1, traco)
        p.shader = null; p.color = 0xFF2A2C33.toInt()
        c.drawCircle(px, ped1, h * 0.015f, p)
    }

}
