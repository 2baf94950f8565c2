package com.solralin.wallpaper.modes

import android.graphics.Bitmap
import android.graphics.BitmapShader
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
import android.graphics.SweepGradient
import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

/**
 * Os estilos RETRO / VINIL / AMBIENTE, todos reagindo ao grave e ao pulso da música.
 * No VINIL e no AMBIENTE o grave forte solta ecos concêntricos ao redor da capa.
 */
class MusicaCapaDynamic(private val estilo: String) : EfeitoMusicaBase() {

    /**
     * Only VINIL and AMBIENTE return false; both draw the cover into the scene themselves.
     */
    override val mostraCartao: Boolean get() = estilo != "VINIL" && estilo != "AMBIENTE"

    override fun capaMudou(nova: Bitmap?) {
        // Para o fundo de VINIL / AMBIENTE: durante a troca, o fundo ANTERIOR fica como
        // "fantasma" por baixo e o seguinte surge aos poucos (cross-fade de verdade).
        if (estilo == "VINIL" || estilo == "AMBIENTE") {
            // A fade only starts if a blurred background already exists. If the cover changes
            // again mid-fade, the older ghost is recycled and the current one takes its place.
            val atual = borrada
            if (atual != null) {
                try { borradaVelha?.recycle() } catch (_: Throwable) {}
                borradaVelha = atual; troca = 0f
            }
            // Clearing `borrada` makes the next frame blur the new cover. Clearing `fundoVinilOk`
            // forces the VINIL background to be baked again.
            borrada = null; fundoVinilOk = false
        }
        // O shader da capa é invalidado quando ela muda.
        shaderArte = null; shaderDe = null
    }

    override fun desenhar(c: Canvas, w: Float, h: Float, dt: Float) {
        // Any string other than RETRO or VINIL falls through to AMBIENTE.
        when (estilo) {
            "RETRO" -> retro(c, w, h, dt)
            "VINIL" -> vinil(c, w, h, dt)
            else -> ambiente(c, w, h, dt)
        }
    }

    override fun liberarExtras() {
        try { generica?.recycle() } catch (_: Throwable) {}
        try { borrada?.recycle() } catch (_: Throwable) {}
        try { borradaVelha?.recycle() } catch (_: Throwable) {}
        try { fundoVinil?.recycle() } catch (_: Throwable) {}
        try { disco?.recycle() } catch (_: Throwable) {}
        try { buf?.recycle() } catch (_: Throwable) {}
        try { sombra?.recycle() } catch (_: Throwable) {}
        // troca = 1 so no fade runs with nothing to fade.
        generica = null; borrada = null; borradaVelha = null; troca = 1f
        fundoVinil = null; fundoVinilOk = false
        // cBuf draws into buf, so it is dropped along with it.
        disco = null; buf = null; cBuf = null; sombra = null
        shaderArte = null; shaderDe = null
    }

    private val p = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    private val flat = Paint() // retângulos e gradientes, sem antialias
    private val filtro = Paint(Paint.FILTER_BITMAP_FLAG) // bitmaps esticados
    private val traco = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND
    }
    private val r = RectF(); private val rTela = RectF(); private val src = Rect()
    private val path = Path()
    // Matriz única reaproveitada a cada quadro.
    private val m = Matrix()

    // ── O fundo de VINIL / AMBIENTE vem de um BITMAP PEQUENO esticado ──
    // A capa é reduzida a 48×48 e borrada com um BOX BLUR manual em Int[], depois
    // esticada pra tela (no AMBIENTE, em camadas num buffer pequeno).
    private val PEQ = 48
    /**
     * Shared scratch buffers for caixa, borrar and criarSombra. Each call overwrites them, so none
     * of these may run while another is using the pixels. createBitmap(int[]) copies the result
     * out.
     */
    private val pix = IntArray(PEQ * PEQ)
    private val pix2 = IntArray(PEQ * PEQ)
    private var buf: Bitmap? = null; private var cBuf: Canvas? = null

    private var borrada: Bitmap? = null        // capa embaçada ATUAL (fundo das camadas)
    private var borradaVelha: Bitmap? = null   // a anterior — cross-fade de verdade na troca
    private var troca = 1f                     // 0 = começou a trocar ... 1 = "estável"

    // Fundo do VINIL assado num bitmap 1:1 (usado no estado estável; durante a troca o
    // cross-fade roda ao vivo).
    private var fundoVinil: Bitmap? = null; private var fundoVinilOk = false

    /** Faixa central da borrada com a proporção da tela (center-crop, sem distorcer). */
    private fun recorteTela(w: Float, h: Float) {
        // The band height in the 48-px bitmap follows the screen's aspect ratio. At 2400×1080 it
        // is 48·1080/2400 = 21 rows, starting at row 13. On a screen taller than wide the value
        // clamps to 48, so the full height is used.
        val bandaF = (PEQ * h / w).toInt().coerceIn(1, PEQ)
        val y = (PEQ - bandaF) / 2
        src.set(0, y, PEQ, y + bandaF)
    }

    /** Capa real, ou uma gerada (se não houver). NUNCA placeholder liso. */
    private fun arte(): Bitmap {
        // Use the real cover if it is still valid, then the generated one, and only build a new
        // one as a last resort.
        capa?.takeIf { !it.isRecycled }?.let { return it }
        generica?.takeIf { !it.isRecycled }?.let { return it }
        return criarGenerica().also { generica = it }
    }

    private var generica: Bitmap? = null

    private fun criarGenerica(): Bitmap {
        val s = LADO_CAPA
        val bmp = Bitmap.createBitmap(s, s, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp); val pp = Paint(Paint.ANTI_ALIAS_FLAG)
        // fundo vivo nas cores NEON
        pp.shader = LinearGradient(0f, 0f, s.toFloat(), s.toFloat(), PaletaCapa.NEON[2], PaletaCapa.NEON[1], Shader.TileMode.CLAMP)
        c.drawRect(0f, 0f, s.toFloat(), s.toFloat(), pp)
        pp.shader = RadialGradient(s / 2f, s / 2f, s * 0.72f, 0x00000000, 0xB4000000.toInt(), Shader.TileMode.CLAMP)
        c.drawRect(0f, 0f, s.toFloat(), s.toFloat(), pp); pp.shader = null
        // disco vinil
        pp.style = Paint.Style.STROKE; pp.strokeWidth = 2f; pp.color = 0x30FFFFFF
        // At s = 320 this draws 10 rings, from radius 44.8 in steps of 11.2.
        var r = s * 0.14f; while (r < s * 0.46f) { c.drawCircle(s / 2f, s / 2f, r, pp); r += s * 0.035f }
        pp.style = Paint.Style.FILL; pp.color = PaletaCapa.NEON[0]; c.drawCircle(s / 2f, s / 2f, s * 0.11f, pp)
        pp.color = Color.BLACK; c.drawCircle(s / 2f, s / 2f, s * 0.018f, pp)
        pp.color = 0xE6FFFFFF.toInt(); pp.textAlign = Paint.Align.CENTER
        pp.textSize = s * 0.22f; pp.typeface = Estilo.condensada
        c.drawText("♪", s * 0.78f, s * 0.30f, pp)
        return bmp
    }

    /**
     * The cache is keyed by identity (`===`), so a different Bitmap always gets a new shader.
     * Callers set the local matrix on every frame.
     */
    private var shaderArte: BitmapShader? = null; private var shaderDe: Bitmap? = null

    /** Shader da capa (cacheado enquanto a capa for a mesma). */
    private fun shaderDaArte(b: Bitmap): BitmapShader =
        (shaderArte?.takeIf { shaderDe === b } ?: BitmapShader(b, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
            .also { shaderArte = it; shaderDe = b })

    // ═════════════════════════ RETRO ═════════════════════════
    // Pôr do sol synthwave pintado à mão em Canvas: o sol pulsa no grave, as montanhas
    // seguem o espectro na cor da capa, e o chão em perspectiva anda com o grave.
    private var ceuRetro: LinearGradient? = null; private var solRetro: LinearGradient? = null
    private var brilhoSol: RadialGradient? = null; private var chaoRetro: LinearGradient? = null
    private var nevoaRetro: LinearGradient? = null
    private var chaveRetroW = 0f; private var chaveRetroH = 0f; private var versaoRetro = -1
    private var faseGrade = 0f
    /**
     * 70 stars × (x, y, size).
     */
    private val estrelas = FloatArray(210).also { a ->
        for (i in 0 until 70) { val o = i * 3
            // Fixed formulas give the same sky every run. Star 1 sits at (0.919, 0.729). Sizes are
            // 1, 2 or 3.
            a[o] = (i * 7919 % 1000) / 1000f; a[o + 1] = (i * 104729 % 1000) / 1000f
            a[o + 2] = 1f + (i % 3) }
    }

    private fun retro(canvas: Canvas, w: Float, h: Float, dt: Float) {
        val hz = h * 0.66f; val cx = w * 0.5f; val cy = h * 0.49f; val rSol = h * 0.19f

        // ── gradientes que só mudam com a TELA / com a COR da capa: caches ──
        if (ceuRetro == null || chaveRetroW != w || chaveRetroH != h) {
            // Resetting versaoRetro makes the sun gradients rebuild too, because they depend on cy
            // and rSol, which come from h.
            chaveRetroW = w; chaveRetroH = h; versaoRetro = -1
            ceuRetro = LinearGradient(0f, 0f, 0f, hz,
                intArrayOf(0xFF06021A.toInt(), 0xFF1C0634.toInt(), 0xFF4C1054.toInt()), floatArrayOf(0f, 0.6f, 1f), Shader.TileMode.CLAMP)
            chaoRetro = LinearGradient(0f, hz, 0f, h, 0xFF140420.toInt(), 0xFF040108.toInt(), Shader.TileMode.CLAMP)
            nevoaRetro = LinearGradient(0f, hz, 0f, hz + h * 0.1f, 0xFF140420.toInt(), 0x00140420, Shader.TileMode.CLAMP)
        }
        if (versaoRetro != paleta.versao) {
            versaoRetro = paleta.versao
            val quente = PaletaCapa.clarear(paleta.cor(1), 0.45f)
            solRetro = LinearGradient(0f, cy - rSol, 0f, cy + rSol * 0.6f, quente, paleta.cor(0), Shader.TileMode.CLAMP)
            brilhoSol = RadialGradient(cx, cy, rSol * 2f, Estilo.comAlfa(paleta.cor(0), 130), Estilo.comAlfa(paleta.cor(0), 0), Shader.TileMode.CLAMP)
        }

        // ── céu + estrelas (cintilam) ──
        flat.color = Color.BLACK; flat.shader = ceuRetro
        canvas.drawRect(0f, 0f, w, hz, flat); flat.shader = null
        for (i in 0 until 70) {
            val tam = estrelas[i * 3 + 2] * (h / 700f)
            // Alpha swings between 10 and 110. Larger stars twinkle faster.
            val brilho = 60 + 50 * sin(t * estrelas[i * 3 + 2] + estrelas[i * 3] * 20f)
            flat.color = Estilo.comAlfa(0xFFFFFF, brilho.toInt())
            val sx = estrelas[i * 3] * w; val sy = estrelas[i * 3 + 1] * hz * 0.7f
            canvas.drawRect(sx, sy, sx + tam, sy + tam, flat)
        }

        // ── sol (o grave pulsa ele; o halo acende com o grave/pulso) ──
        val raio = rSol * (1f + grave * 0.06f + pulso * 0.08f)
        // Setting the colour resets alpha, so alpha is set afterwards. It modulates the shader
        // from 100 to 255.
        p.shader = brilhoSol; p.color = Color.BLACK; p.alpha = (100 + 155 * maxOf(grave, pulso)).toInt().coerceIn(0, 255)
        canvas.drawCircle(cx, cy, rSol * 2f, p)
        p.shader = solRetro; p.alpha = 255; canvas.drawCircle(cx, cy, raio, p); p.shader = null
        // 8 faixas do sol, pintadas com o céu por cima dele, descendo aos poucos
        flat.color = Color.BLACK; flat.shader = ceuRetro
        val desloc = (t * 0.25f) % 1f
        for (i in 0 until 8) {
            // desloc loops every 4 s, moving each stripe down one slot so the motion is seamless.
            // Stripes start just above the centre and get taller as they go down.
            val f = ((i + desloc) / 8f); val yf = cy - raio * 0.05f + f * raio
            val alt = f * raio * 0.085f + raio * 0.015f
            val dentro = yf <= cy && yf + alt >= cy
            // This is the stripe's distance to the sun's horizontal centre line, 0 when the stripe
            // crosses it.
            val distLinha = if (dentro) 0f else minOf(kotlin.math.abs(yf - cy), kotlin.math.abs(yf + alt - cy))
            if (distLinha < raio) {
                // Half the chord of the circle at that distance, plus 2 px. The stripe covers the
                // sun's full width where it is widest, and the sky shader paints it in the sky's
                // own colour.
                val larg = kotlin.math.sqrt((raio * raio - distLinha * distLinha).toDouble()).toFloat() + 2f
                canvas.drawRect(cx - larg, yf, cx + larg, yf + alt, flat)
            }
        }
        flat.shader = null

        // ── montanhas: silhueta de 49 pontos que sobe com o espectro ──
        path.reset(); path.moveTo(0f, hz + 2f)
        for (i in 0..48) {
            val fx = i / 48f; val ld = kotlin.math.abs(fx - 0.5f) * 2f
            // ld is 0 at the centre and 1 at the edges. The centre samples band (n-1)·0.85 and the
            // edges band 0. Edges are taller, and odd points drop to 60% to make the ridge jagged.
            val bi = ((1f - ld) * (N - 1) * 0.85f).toInt()
            val pico = 0.05f + b[bi] * 0.17f; val alt = h * (pico * (0.2f + 0.8f * ld) + 0.012f) * (if (i % 2 == 0) 1f else 0.6f)
            path.lineTo(fx * w, hz - alt)
        }
        path.lineTo(w, hz + 2f); path.close()
        flat.color = PaletaCapa.misturar(0xFF0C0316.toInt(), paleta.cor(2), 0.16f)
        canvas.drawPath(path, flat)
        traco.color = PaletaCapa.clarear(paleta.cor(2), pulso * 0.4f); traco.strokeWidth = h * 0.003f
        canvas.drawPath(path, traco)

        // ── chão: gradiente escuro + grade de laser em perspectiva (df²) + raios do sol ──
        flat.color = Color.BLACK; flat.shader = chaoRetro
        canvas.drawRect(0f, hz, w, h, flat); flat.shader = null
        val brilhoGrade = PaletaCapa.clarear(paleta.cor(0), 0.15f + pulso * 0.45f)
        // The phase wraps at 1, and each wrap shifts every line one slot, so the grid scrolls
        // without a jump. The speed runs from 0.55 to 1.95 line spacings per second.
        faseGrade = (faseGrade + dt * (0.55f + grave * 1.4f)) % 1f
        val linhas = 14
        for (i in 0 until linhas) {
            val df = (i + faseGrade) / linhas            // desce a partir do horizonte
            val gy = hz + (h - hz) * df * df             // perspectiva: espaça embaixo, cola em cima
            traco.strokeWidth = h * (0.006f + df * 0.008f)
            traco.color = Estilo.comAlfa(brilhoGrade, (25 + 50 * df).toInt())
            canvas.drawLine(0f, gy, w, gy, traco)        // brilho largo
            traco.strokeWidth = h * (0.0012f + df * 0.0026f)
            traco.color = Estilo.comAlfa(brilhoGrade, (90 + 165 * df).toInt())
            canvas.drawLine(0f, gy, w, gy, traco)        // núcleo brilhante
        }
        for (i in 0..24) {
            val tx = cx + (i - 12f) * (3f * w / 24f)
            traco.strokeWidth = h * 0.007f; traco.color = Estilo.comAlfa(brilhoGrade, 45)
            canvas.drawLine(cx, hz, tx, h, traco)
            traco.strokeWidth = h * 0.0022f; traco.color = Estilo.comAlfa(brilhoGrade, 200)
            canvas.drawLine(cx, hz, tx, h, traco)
        }
        // névoa na linha do horizonte + a linha clara do horizonte
        flat.color = Color.BLACK; flat.shader = nevoaRetro
        canvas.drawRect(0f, hz, w, hz + h * 0.1f, flat); flat.shader = null
        flat.color = Estilo.comAlfa(PaletaCapa.clarear(paleta.cor(1), 0.3f), 210)
        // The horizon line is at least 1.5 px thick.
        canvas.drawRect(0f, hz - 1f, w, hz + maxOf(1.5f, h * 0.003f), flat)
    }

    // ═════════════════════════ VINIL ═════════════════════════
    private var disco: Bitmap? = null
    private var chaveVinilW = 0f; private var chaveVinilH = 0f; private var vinheta: RadialGradient? = null
    private var giro = 0f

    // Ecos do grave: instantes dos últimos golpes de grave (anel circular de 5)
    private val ecos = FloatArray(5) { -9f }; private var proxEco = 0; private var ultimoEco = -9f

    private fun atualizarEcos() {
        // An echo needs a bass jump of 0.07 over the average, a bass above 0.18, and 0.35 s since
        // the last one. The ring overwrites the oldest entry. With lifetimes of 0.9–1.0 s, at most
        // 3 echoes are alive at once.
        if (grave - graveMedio > 0.07f && grave > 0.18f && t - ultimoEco > 0.35f) {
            ultimoEco = t; ecos[proxEco] = t; proxEco = (proxEco + 1) % ecos.size
        }
    }

    private fun vinil(canvas: Canvas, w: Float, h: Float, dt: Float) {
        val cx = w * 0.5f; val cy = h * 0.60f
        val r = h * 0.235f
        val antigo = disco
        // The vignette depends on the size too, so the baked background has to be redone.
        if (antigo == null || chaveVinilW != w || chaveVinilH != h) {
            chaveVinilW = w; chaveVinilH = h; fundoVinilOk = false
            if (antigo != null) try { antigo.recycle() } catch (_: Throwable) {}
            disco = criarDisco(r)
            vinheta = RadialGradient(cx, cy, w * 0.75f, 0x00000000, 0xC8000000.toInt(), Shader.TileMode.CLAMP)
        }

        // FUNDO ESTÁTICO assado num bitmap 1:1: durante a troca o cross-fade roda ao vivo;
        // no estado estável o fundo sai num único drawBitmap.
        avancarTroca(dt)
        // During the fade the background is painted live every frame. Once stable it is baked once
        // and drawn with a single drawBitmap.
        if (troca < 1f) pintarFundoVinil(canvas, w, h)
        else {
            if (!fundoVinilOk) assarFundoVinil(w, h)
            val fv = fundoVinil
            if (fundoVinilOk && fv != null && !fv.isRecycled) canvas.drawBitmap(fv, 0f, 0f, null)
            else pintarFundoVinil(canvas, w, h)   // assar falhou (memória): cai no ao vivo
        }

        // Sombra do disco sobre o fundo (o disco em si é um bitmap cacheado)
        p.color = 0x99000000.toInt()
        canvas.drawCircle(cx + r * 0.03f, cy + r * 0.05f, r * 1.03f, p)

        // ECOS do grave: ringues concêntricos que crescem, afinam e somem
        atualizarEcos()
        for (inicio in ecos) {
            val idade = (t - inicio) / 0.9f
            if (idade < 0f || idade > 1f) continue
            traco.color = Estilo.comAlfa(PaletaCapa.clarear(paleta.cor(idade), 0.3f), (170 * (1f - idade)).toInt())
            traco.strokeWidth = h * (0.001f + (1f - idade) * 0.008f)
            canvas.drawCircle(cx, cy, r * (1.12f + idade * 0.4f), traco)
        }

        // Anel de barras FINAS e radiais, nas cores da capa, espelhado nas duas metades
        val n2 = 96
        for (i in 0 until n2) {
            // i and 95−i read the same band. Band 0 sits at the top, where the angle starts at
            // −π/2, and the two halves meet again at the bottom.
            val iBanda = if (i < n2 / 2) i else n2 - 1 - i
            // Only the lowest 80% of the bands are used. At iBanda 47 the index is about 0.78·n.
            val v = b[(iBanda * 2 * N * 0.8f / n2).toInt().coerceIn(0, N - 1)]
            val ang = -PI.toFloat() / 2 + (i.toFloat() / n2) * (PI.toFloat() * 2f)
            val cosA = cos(ang.toDouble()).toFloat(); val sinA = sin(ang.toDouble()).toFloat()
            val baseR = r * 1.06f
            val altB = h * (0.006f + v * 0.06f) * (1f + pulso * 0.2f)
            val tt = iBanda / (n2 / 2 - 1f)
            val cor = paleta.cor(tt)
            traco.color = Estilo.comAlfa(cor, 70); traco.strokeWidth = h * 0.01f
            canvas.drawLine(cx + cosA * baseR, cy + sinA * baseR, cx + cosA * (baseR + altB), cy + sinA * (baseR + altB), traco)
            traco.color = PaletaCapa.clarear(cor, pulso * 0.4f); traco.strokeWidth = h * 0.0038f
            canvas.drawLine(cx + cosA * baseR, cy + sinA * baseR, cx + cosA * (baseR + altB), cy + sinA * (baseR + altB), traco)
        }

        // Disco cacheado
        disco?.takeIf { !it.isRecycled }?.let { canvas.drawBitmap(it, cx - it.width / 2f, cy - it.height / 2f, null) }

        // Capa no label, girando rápido: o BitmapShader com matriz local gira a capa
        // inteira sem criar bitmap novo.
        giro = (giro + 200f * dt) % 360f
        val arte = arte()
        val rLabel = r * 0.36f * (1f + pulso * 0.1f + grave * 0.03f)
        val escala = rLabel * 2f / arte.width
        // The order matters. First centre the bitmap on the origin, then scale its width to the
        // label diameter, then rotate about the origin, then move to (cx, cy). Rotating before
        // centring would spin the cover around its corner.
        m.setTranslate(-arte.width / 2f, -arte.height / 2f)
        m.postScale(escala, escala); m.postRotate(giro); m.postTranslate(cx, cy)
        val sh = shaderDaArte(arte).apply { setLocalMatrix(m) }
        // The colour is white so the shader is drawn fully opaque.
        p.color = Color.WHITE; p.shader = sh; canvas.drawCircle(cx, cy, rLabel, p); p.shader = null
        traco.color = 0x66000000; traco.strokeWidth = maxOf(1f, h * 0.003f)
        canvas.drawCircle(cx, cy, rLabel, traco)
        p.color = 0xFF0A0A0C.toInt(); canvas.drawCircle(cx, cy, r * 0.028f, p)
        p.color = 0xFFB9BDC6.toInt(); canvas.drawCircle(cx, cy, r * 0.012f, p)

        // BRAÇO da agulha: base, haste e headshell apontando para o label. Oscila devagar
        // e rebate com o grave e o pulso.
        val bX = cx + r * 1.25f; val bY = cy - r * 0.95f
        val alvo = cx + r * 0.5f; val alvoY = cy + r * 0.48f       // cai logo no label
        val dx = alvo - bX; val dy = alvoY - bY
        val comp = kotlin.math.sqrt((dx * dx + dy * dy).toDouble()).toFloat()
        // atan2(-dx, dy) is the clockwise canvas rotation that turns the arm's downward axis (+y
        // from the pivot) toward (alvo, alvoY). The arm is drawn straight down and then rotated,
        // so changing this formula changes where the needle lands. Wobble adds ±0.5°, the bass up
        // to 1.6° and the pulse up to 1.2°.
        val rot = atan2(-dx.toDouble(), dy.toDouble()).toFloat() * (180f / PI.toFloat()) +
                    sin(t * 1.1f) * 0.5f + grave * 1.6f + pulso * 1.2f
        p.color = 0xFF1E2024.toInt(); canvas.drawCircle(bX, bY, r * 0.14f, p)
        p.color = 0xFF7D828C.toInt(); canvas.drawCircle(bX, bY, r * 0.08f, p)
        canvas.save(); canvas.rotate(rot, bX, bY)
        // `r` here is the local disc radius and shadows the field, so the shared RectF has to be
        // reached as `this.r`.
        this.r.set(bX - r * 0.055f, bY - r * 0.26f, bX + r * 0.055f, bY - r * 0.10f)
        p.color = 0xFF4A4D55.toInt(); canvas.drawRoundRect(this.r, r * 0.02f, r * 0.02f, p)
        traco.color = 0xFFC7CBD3.toInt(); traco.strokeWidth = r * 0.03f
        val fimHaste = bY + comp * 0.8f
        canvas.drawLine(bX, bY - r * 0.12f, bX, fimHaste, traco)
        val hsX = bX - comp * 0.07f; val hsY = bY + comp * 0.93f
        canvas.drawLine(bX, fimHaste, hsX, hsY, traco)
        canvas.save(); canvas.rotate(28f, hsX, hsY)
        this.r.set(hsX - r * 0.05f, bY + comp * 0.9f, hsX + r * 0.05f, bY + comp * 1.02f)
        p.color = 0xFF2C2F36.toInt(); canvas.drawRoundRect(this.r, r * 0.012f, r * 0.012f, p)
        canvas.restore(); canvas.restore()
        p.color = 0xFFA9AEB8.toInt(); canvas.drawCircle(bX, bY, r * 0.035f, p)
    }

    private fun pintarFundoVinil(cv: Canvas, w: Float, h: Float) {
        recorteTela(w, h); rTela.set(0f, 0f, w, h)
        cv.drawColor(Color.BLACK)
        // durante a troca a anterior fica por baixo e a nova surge por cima
        val velha = borradaVelha
        val crossfade = velha != null && !velha.isRecycled && troca < 1f
        // The old background is drawn fully opaque underneath, and the new one over it at alpha
        // 255·troca.
        if (crossfade && velha != null) { filtro.alpha = 255; cv.drawBitmap(velha, src, rTela, filtro) }
        borradaAtual()?.let { bBorrada ->
            filtro.alpha = if (crossfade) (255 * troca).toInt() else 255
            cv.drawBitmap(bBorrada, src, rTela, filtro)
        }
        // filtro is shared, so its alpha must be put back for the other draws.
        filtro.alpha = 255
        flat.color = Color.BLACK; flat.shader = vinheta   // vinheta escurece as bordas e destaca o disco
        cv.drawRect(0f, 0f, w, h, flat); flat.shader = null
    }

    /** Assa o fundo do VINIL num bitmap RGB_565 do tamanho da tela, com dither. */
    private fun assarFundoVinil(w: Float, h: Float) {
        // At least 1 px, because createBitmap rejects zero sizes.
        val fw = maxOf(1, w.toInt()); val fh = maxOf(1, h.toInt())
        // dither durante o assar: a borrada faz degraus em 16 bits.
        try {
            // Falha (ex.: OOM) → fundoVinilOk fica false e o vinil pinta ao vivo.
            var dst = fundoVinil
            if (dst == null || dst.isRecycled || dst.width != fw || dst.height != fh) {
                if (dst != null) try { dst.recycle() } catch (_: Throwable) {}
                // RGB_565 needs no alpha because pintarFundoVinil fills with black first.
                dst = Bitmap.createBitmap(fw, fh, Bitmap.Config.RGB_565)
                fundoVinil = dst
            }
            // Dither softens the 16-bit banding of the blur. The finally block turns it off again
            // so the shared paints don't dither live frames.
            filtro.isDither = true; flat.isDither = true
            pintarFundoVinil(Canvas(dst), w, h)
            fundoVinilOk = true
        } catch (t: Throwable) { fundoVinilOk = false } finally {
            filtro.isDither = false; flat.isDither = false
        }
    }

    /** Disco cacheado: vinil escuro com sulcos, faixas separadoras e reflexo em leque. */
    private fun criarDisco(raio: Float): Bitmap? = try {
        // The diameter plus a 4-px margin so the anti-aliased edge isn't cut off.
        val lado = maxOf(4, (raio * 2f + 4f).toInt())
        val bmp = Bitmap.createBitmap(lado, lado, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp); val centro = lado / 2f
        val pp = Paint(Paint.ANTI_ALIAS_FLAG)
        pp.color = 0xFF0B0B0E.toInt(); c.drawCircle(centro, centro, raio, pp)
        // sulcos
        pp.style = Paint.Style.STROKE; pp.strokeWidth = maxOf(1f, raio * 0.0035f)
        var rs = raio * 0.4f; var k = 0
        // From 0.4r to 0.97r in steps of 0.016r, that makes 36 grooves, every third one brighter.
        while (rs < raio * 0.97f) {
            pp.color = if (k % 3 == 0) 0x2EFFFFFF else 0x14FFFFFF
            c.drawCircle(centro, centro, rs, pp)
            rs += raio * 0.016f; k++
        }
        // faixas entre as músicas
        pp.color = 0xFF060607.toInt(); pp.strokeWidth = raio * 0.014f
        c.drawCircle(centro, centro, raio * 0.6f, pp)
        c.drawCircle(centro, centro, raio * 0.8f, pp)
        // reflexo em leque
        pp.style = Paint.Style.FILL
        pp.shader = SweepGradient(centro, centro,
            intArrayOf(0x00FFFFFF, 0x3AFFFFFF, 0x00FFFFFF, 0x00FFFFFF, 0x30FFFFFF, 0x00FFFFFF, 0x00FFFFFF),
            floatArrayOf(0f, 0.08f, 0.17f, 0.5f, 0.58f, 0.67f, 1f))
        c.drawCircle(centro, centro, raio, pp); pp.shader = null
        // borda
        pp.style = Paint.Style.STROKE; pp.strokeWidth = maxOf(1f, raio * 0.008f)
        pp.color = 0x40FFFFFF
        // Pulling the radius in by half the stroke keeps the rim inside the circle.
        c.drawCircle(centro, centro, raio - pp.strokeWidth / 2f, pp)
        bmp
    } catch (t: Throwable) { null }

    // ═════════════════════════ AMBIENTE ═════════════════════════
    // A capa fica no centro sobre camadas borradas que orbitam; o grave solta ecos
    // concêntricos na cor da capa ao redor dela.

    /** Box blur separável em Int[] (borda de clamp → sem halo preto). */
    private fun caixa(raio: Int) {
        // Horizontal pass goes pix → pix2, vertical pass goes pix2 → pix, so the result ends up
        // back in pix. Clamped indices repeat the edge pixel instead of reading black. Radius 3
        // gives a 7-px window, and the integer division rounds each channel down.
        val wd = PEQ; val hh = PEQ; val dv = raio * 2 + 1
        for (y in 0 until hh) for (x in 0 until wd) {
            var sa = 0; var sr = 0; var sg = 0; var sb = 0
            for (k in -raio..raio) {
                // Alpha is read with ushr so opaque pixels don't come out negative.
                val v = pix[y * wd + (x + k).coerceIn(0, wd - 1)]
                sa += v ushr 24; sr += (v shr 16) and 0xFF; sg += (v shr 8) and 0xFF; sb += v and 0xFF
            }
            pix2[y * wd + x] = ((sa / dv) shl 24) or ((sr / dv) shl 16) or ((sg / dv) shl 8) or (sb / dv)
        }
        for (y in 0 until hh) for (x in 0 until wd) {
            var sa = 0; var sr = 0; var sg = 0; var sb = 0
            for (k in -raio..raio) {
                val v = pix2[(y + k).coerceIn(0, hh - 1) * wd + x]
                sa += v ushr 24; sr += (v shr 16) and 0xFF; sg += (v shr 8) and 0xFF; sb += v and 0xFF
            }
            pix[y * wd + x] = ((sa / dv) shl 24) or ((sr / dv) shl 16) or ((sg / dv) shl 8) or (sb / dv)
        }
    }

    /** Reduz a capa a PEQ×PEQ, passa 3 box blurs e escurece as cores pelo [brilho]. */
    private fun borrar(fonte: Bitmap, brilho: Float): Bitmap? = try {
        val pequena = Bitmap.createScaledBitmap(fonte, PEQ, PEQ, true)
        pequena.getPixels(pix, 0, PEQ, 0, 0, PEQ, PEQ)
        // The recycle only happens when scaling produced a separate bitmap, so the cover passed in
        // is never recycled here.
        if (pequena !== fonte) pequena.recycle()
        repeat(3) { caixa(3) }
        for (i in pix.indices) {
            val v = pix[i]
            val rr = (((v shr 16) and 0xFF) * brilho).toInt()
            val gg = (((v shr 8) and 0xFF) * brilho).toInt()
            val bb = ((v and 0xFF) * brilho).toInt()
            // Alpha is forced opaque. brilho is below 1, so no channel can overflow its byte: 200
            // becomes 84 at 0.42.
            pix[i] = 0xFF000000.toInt() or (rr shl 16) or (gg shl 8) or bb
        }
        Bitmap.createBitmap(pix, PEQ, PEQ, Bitmap.Config.ARGB_8888)
    } catch (t: Throwable) { null }

    /** A capa embaçada forte, escurecida — fundo do VINIL e das camadas */
    private fun borradaAtual(): Bitmap? {
        borrada?.takeIf { !it.isRecycled }?.let { return it }
        // The blur is kept until capaMudou or liberarExtras clears it.
        return borrar(arte(), if (estilo == "VINIL") 0.42f else 0.60f).also { borrada = it }
    }

    /** Avança o cross-fade da troca de capa (1,5 s); ao terminar, recicla a borrada anterior. */
    private fun avancarTroca(dt: Float) {
        if (troca >= 1f) return
        // The fade lasts 1.5 s, about 90 frames at 60 fps. At the end the old bitmap is freed and
        // the VINIL background is baked again with the new cover.
        troca = min(1f, troca + dt / 1.5f)
        if (troca >= 1f) { try { borradaVelha?.recycle() } catch (_: Throwable) {} ; borradaVelha = null; fundoVinilOk = false }
    }

    private fun ambiente(canvas: Canvas, w: Float, h: Float, dt: Float) {
        val fator = 6
        // The buffer is 1/6 of the screen with a minimum of 64×36: 1080×2400 gives 180×400. It is
        // then stretched with filtering, which smooths it further.
        val bw = maxOf(64, (w / fator).toInt()); val bh = maxOf(36, (h / fator).toInt())
        var bb = buf
        if (bb == null || bb.isRecycled || bb.width != bw || bb.height != bh) {
            // Libera o antigo ANTES de alocar o novo.
            if (bb != null) try { bb.recycle() } catch (_: Throwable) {}
            bb = Bitmap.createBitmap(bw, bh, Bitmap.Config.ARGB_8888); buf = bb; cBuf = Canvas(bb)
        }
        val cb = cBuf ?: return; val b2 = buf ?: return
        avancarTroca(dt)

        val fw = bw.toFloat(); val fh = bh.toFloat()
        cb.drawColor(Color.BLACK)
        val velha = borradaVelha
        val crossfade = velha != null && !velha.isRecycled && troca < 1f
        // The old cover stays at full strength underneath so the new one doesn't fade up from
        // black.
        if (crossfade && velha != null) camadas(cb, velha, fw, fh, 1f)   // a anterior, FORTE, por baixo
        borradaAtual()?.let { camadas(cb, it, fw, fh, if (crossfade) troca else 1f) }

        // No pulso, um véu na cor da capa; depois um escurecimento leve por cima
        if (pulso > 0.05f) {
            flat.color = Estilo.comAlfa(PaletaCapa.clarear(paleta.cor(0), 0.30f), (pulso * 45).toInt())
            cb.drawRect(0f, 0f, fw, fh, flat)
        }
        flat.color = 0x38000000; cb.drawRect(0f, 0f, fw, fh, flat)
        rTela.set(0f, 0f, w, h)
        canvas.drawBitmap(b2, null, rTela, filtro)

        atualizarEcos()
        val arte = arte()
        // O QUADRO da capa também ECOA: ringues concêntricos cada vez maiores saem dela.
        val side = h * 0.46f
        val base = side * (1f + grave * 0.04f + pulso * 0.09f)
        val cx = w * 0.5f; val cartaoCy = h * 0.585f

        // Os ECOS do grave: ringues na cor da capa que crescem para fora e se dissipam
        for (inicio in ecos) {
            val idade = (t - inicio) / 1.0f
            if (idade < 0f || idade > 1f) continue
            val s = side * (0.5f + idade * 0.25f)
            r.set(cx - s, cartaoCy - s, cx + s, cartaoCy + s)
            traco.color = Estilo.comAlfa(PaletaCapa.clarear(paleta.cor(idade), 0.25f), (150 * (1f - idade)).toInt())
            traco.strokeWidth = h * (0.0015f + (1f - idade) * 0.007f)
            canvas.drawRoundRect(r, s * 0.05f, s * 0.05f, traco)
        }

        var s = sombra
        // If creation fails, sombra stays null and the next frame tries again.
        if (s == null) { s = criarSombra(); if (s != null) sombra = s }
        if (s != null && !s.isRecycled) {
            // The opaque square takes up 30/48 of the mask, so drawing the mask 1.6·base wide
            // makes the square match the cover exactly. The blur spills past it, offset 3% right
            // and 7% down.
            val so = base * 0.8f
            r.set(cx - so + base * 0.03f, cartaoCy - so + base * 0.07f, cx + so + base * 0.03f, cartaoCy + so + base * 0.07f)
            filtro.alpha = 230; canvas.drawBitmap(s, null, r, filtro); filtro.alpha = 255
        }

        // Capa REAL centralizada, crescendo um pouco com o grave e o pulso; a borda
        // acende com o pulso.
        val lado = base
        val cas = lado / 2f
        // Width and height scale separately, so the bitmap fills the square exactly.
        m.setScale(lado / arte.width, lado / arte.height); m.postTranslate(cx - cas, cartaoCy - cas)
        val shArte = shaderDaArte(arte).apply { setLocalMatrix(m) }
        r.set(cx - cas, cartaoCy - cas, cx + cas, cartaoCy + cas)
        p.color = Color.WHITE; p.shader = shArte; canvas.drawRoundRect(r, lado * 0.025f, lado * 0.025f, p); p.shader = null
        traco.color = Estilo.comAlfa(PaletaCapa.clarear(paleta.cor(0), 0.4f), (40 + 200 * pulso).toInt().coerceIn(0, 255))
        traco.strokeWidth = maxOf(1f, h * (0.002f + pulso * 0.006f))
        canvas.drawRoundRect(r, lado * 0.025f, lado * 0.025f, traco)
    }

    /** Camadas da borrada orbitando + inchando (fw/fh = tamanho do bitmap do ambiente) */
    private fun camadas(cb: Canvas, bmp: Bitmap, fw: Float, fh: Float, alfa: Float) {
        // Layers 1 and 2 shrink by 18% and 36%. Only layer 0 is drawn at full alpha; the others
        // use 60%.
        val lado = maxOf(fw, fh) * 1.8f
        for (i in 0 until 3) {
            val girar = i % 2
            val dir = if (girar == 0) 1f else -1f
            val vel = (5f + 3f * i) * dir
            val cx = fw * 0.5f + sin(t * 0.09f * (i + 1) + i * 2f) * fw * 0.20f
            val cy = fh * 0.5f + cos(t * 0.07f * (i + 1) + i) * fh * 0.22f
            val tamanho = lado * (1f + sin(t * 0.13f + i) * 0.12f + grave * 0.05f) * (1f - i * 0.18f)
            // Rotation speeds are 5, −8 and 11 °/s, starting 120° apart.
            cb.save(); cb.rotate(t * vel + i * 120f, cx, cy)
            r.set(cx - tamanho / 2f, cy - tamanho / 2f, cx + tamanho / 2f, cy + tamanho / 2f)
            filtro.alpha = (255 * alfa * (if (i == 0) 1f else 0.6f)).toInt().coerceIn(0, 255)
            cb.drawBitmap(bmp, null, r, filtro)
            cb.restore()
        }
        filtro.alpha = 255
    }

    /** Sombra difusa sob a capa: quadrado preto borrado em PEQ×PEQ, esticado ao desenhar. */
    private var sombra: Bitmap? = null
    private fun criarSombra(): Bitmap? = try {
        // Máscara de alpha em 48×48, borrada
        val s = PEQ
        for (yy in 0 until s) for (xx in 0 until s) {
            // Columns and rows 9..38 form a 30×30 square with a 9-px margin on every side. Three
            // blurs of radius 4 spread it by about 12 px.
            pix[yy * s + xx] = if (xx in 9..38 && yy in 9..38) 0xFF000000.toInt() else 0
        }
        repeat(3) { caixa(4) }
        Bitmap.createBitmap(pix, s, s, Bitmap.Config.ARGB_8888)
    } catch (t: Throwable) { null }
}
