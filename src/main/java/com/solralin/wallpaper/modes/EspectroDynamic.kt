/*
 * Draws one of four music-reactive scenes on a Canvas, chosen once by the estilo string: glowing
 * bars with floor reflections, a ray ring around a spinning cover disc, aurora ribbons over a
 * mountain ridge, or a 16-column LED meter with a scrolling title. Each frame desenhar routes to
 * one scene, which reads the levels and palette it finds in scope (b, pico, grave, pulso, t,
 * paleta) and paints from background to foreground. Gradients are cached in nullable fields and
 * rebuilt only when their size key or paleta.versao changes, with -1 sentinels forcing the first
 * build. The Paint, Path, Matrix and RectF objects are shared by all scenes, so each scene sets
 * color and stroke width before every draw and clears shaders after use.
 */
package com.solralin.wallpaper.modes

import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.sin

class EspectroDynamic(private val estilo: String) : EfeitoMusicaBase() {

    private val pincel = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    private val flat = Paint()
    private val traco = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND }
    private val retangulo = RectF()
    private val path = Path()
    private val matriz = Matrix()
    private val somar = PorterDuffXfermode(PorterDuff.Mode.ADD)

    /**
     * LED is the only style that reports false here.
     */
    override val mostraCartao get() = estilo != "LED"
    /**
     * ANEL is the only style that reports false here, and it is the scene that paints the cover
     * bitmap itself inside the ring.
     */
    override val capaNoCartao get() = estilo != "ANEL"

    /**
     * Any unrecognised estilo falls back to the bar scene; only the LED and ring scenes use dt,
     * for peak decay and disc rotation.
     */
    override fun desenhar(c: Canvas, w: Float, h: Float, dt: Float) = when (estilo) {
        "LED" -> led(c, w, h, dt)
        "ANEL" -> anel(c, w, h, dt)
        "AURORA" -> aurora(c, w, h)
        else -> barras(c, w, h)
    }

    // ───────── BARRAS ─────────
    private var fundoBarras: LinearGradient? = null
    /**
     * The -1 values never match a real palette version or height, so the first frame always builds
     * both bar gradients.
     */
    private var vBarras = -1
    private var chaveBarras = -1f

    private fun barras(c: Canvas, w: Float, h: Float) {
        c.drawColor(0xFF05060B.toInt())
        val mx = w * 0.07f
        val cols = 36
        val cw = w * 0.86f / cols
        val base = h * 0.72f
        val hMax = h * 0.28f

        // A height change also resets vBarras to -1, so the floor glow below is rebuilt in the
        // same frame with the new base and hMax.
        if (fundoBarras == null || chaveBarras != h) {
            chaveBarras = h; vBarras = -1
            fundoBarras = LinearGradient(0f, base, 0f, h * 0.86f, 0x05060B, 0xFF05060B.toInt(), Shader.TileMode.CLAMP)
        }
        if (vBarras != paleta.versao) {
            vBarras = paleta.versao
            brilhoChao = LinearGradient(0f, base - hMax, 0f, base,
                Estilo.comAlfa(paleta.cor(0), 0), Estilo.comAlfa(paleta.cor(0), 120), Shader.TileMode.CLAMP)
        }

        // chão refletido sutil
        flat.shader = brilhoChao
        // With a shader set, the black color only supplies alpha, which scales the whole gradient
        // from 35 up to 255 as pulso rises.
        flat.color = 0xFF000000.toInt(); flat.alpha = (35 + 220 * pulso).toInt().coerceIn(0, 255)
        c.drawRect(mx, base - hMax, mx + cols * cw, base, flat)
        flat.shader = null

        // Body opacity for every column in this frame, for example 105 when pulso is 0.5.
        val alpha = (55 + 100 * pulso).toInt()
        for (i in 0 until cols) {
            // Spreads the 36 columns over the N bands; with N = 64, column 35 reads band 64·35/36
            // = 62.
            val fi = N * i / cols
            val v = b[fi]; val pk = pico[fi]
            // Silent bands keep a bar at least 0.4% of the height tall.
            val bh = max(h * 0.004f, v * hMax)
            val x = mx + i * cw
            // The palette position runs from 0 at the first column to 1 at column 35, and the
            // color is brightened more when both pulso and the band level are high.
            val cor = PaletaCapa.clarear(paleta.cor(i.toFloat() / (cols - 1f)), pulso * 0.5f * v)

            // corpo translúcido com núcleo mais vivo
            flat.color = Estilo.comAlfa(cor, alpha)
            val topo = base - bh
            // The translucent body is wider (6% to 94% of the column) and 1.2% of h taller than
            // the solid core drawn next.
            c.drawRect(x + cw * 0.06f, topo - h * 0.012f, x + cw * 0.94f, base, flat)
            flat.color = cor
            c.drawRect(x + cw * 0.20f, topo, x + cw * 0.80f, base, flat)
            // reflexo no chão
            flat.color = Estilo.comAlfa(cor, 48)
            // The reflection hangs 0.8% of h below the floor and is 40% as tall as the bar.
            c.drawRect(x + cw * 0.20f, base + h * 0.008f, x + cw * 0.80f, base + h * 0.008f + bh * 0.4f, flat)

            // ponto de pico
            flat.color = 0xE6FFFFFF.toInt()
            // The peak marker follows pico rather than b, so it sits a thin strip above the held
            // peak height.
            val py = base - pk * hMax
            c.drawRect(x + cw * 0.20f, py - h * 0.013f, x + cw * 0.80f, py - h * 0.007f, flat)
        }
        // tampa o fundo por baixo (recorte de "reflexo")
        flat.color = 0xFF000000.toInt(); flat.shader = fundoBarras
        // Drawn after the loop so it lies over the reflections: the gradient runs from transparent
        // at base to the opaque background at 0.86h, fading them out downward.
        c.drawRect(0f, base + 1f, w, h * 0.86f, flat)
        flat.shader = null
        // linha de chão
        flat.color = Estilo.comAlfa(PaletaCapa.clarear(paleta.cor(0), 0.6f), (48 + 150 * pulso).toInt())
        c.drawRect(w * 0.06f, base, w * 0.94f, base + 1.5f, flat)
    }
    /**
     * Built in barras whenever paleta.versao changes; a transparent-to-glow fill behind the bars.
     */
    private var brilhoChao: LinearGradient? = null

    // ───────── ANEL (capa giratória) ─────────
    private var halo: RadialGradient? = null
    private var vHalo = -1
    private var chaveHalo = -1f
    private var girocapa = 0f

    private fun anel(c: Canvas, w: Float, h: Float, dt: Float) {
        c.drawColor(0xFF06050C.toInt())
        val cx = w * 0.5f; val cy = h * 0.585f
        // The disc radius grows with bass and pulse; grave = 0.5 and pulso = 0 give 0.12h × 1.08.
        val r = h * 0.12f * (1f + grave * 0.16f + pulso * 0.14f)

        // The halo depends on cx, cy and h, but is rebuilt only when w or the palette version
        // changes.
        if (halo == null || chaveHalo != w || vHalo != paleta.versao) {
            chaveHalo = w; vHalo = paleta.versao
            halo = RadialGradient(cx, cy, h * 0.45f,
                intArrayOf(Estilo.comAlfa(paleta.cor(0), 150), Estilo.comAlfa(paleta.cor(2), 70), Estilo.comAlfa(paleta.cor(2), 0)),
                floatArrayOf(0f, 0.45f, 1f), Shader.TileMode.CLAMP)
        }
        pincel.shader = halo; pincel.color = 0xFF000000.toInt()
        pincel.alpha = (80 + 120 * grave + 55 * pulso).toInt().coerceIn(0, 255)
        c.drawCircle(cx, cy, h * 0.45f, pincel)
        // Alpha goes back to 255 because pincel is reused below to draw the cover bitmap and disc
        // fills.
        pincel.shader = null; pincel.alpha = 255

        // 90 raios dobrados em simetria
        val k = 90
        for (i in 0 until k) {
            val espelho = if (i < k / 2) i else (k - 1 - i)
            // With k = 90, espelho runs 0 to 44, so only about the lower 80% of the bands is used.
            // For example, n = 64 and espelho = 44 give 44·2·64·0.8/90 ≈ 50.
            val fi = ((espelho * 2 * N * 0.8f / k).toInt()).coerceIn(0, N - 1)
            val v = b[fi]
            // Angles start at −π/2, so ray 0 points straight up and the index advances clockwise
            // in screen coordinates.
            val ang = (i.toDouble() / k) * 2.0 * PI - PI / 2.0
            val cos = cos(ang).toFloat(); val sin = sin(ang).toFloat()
            val r0 = r + h * 0.012f
            val len = h * 0.015f + v * h * 0.13f
            // The denominator 44 maps espelho onto 0 to 1 across each half of the ring.
            val cor = paleta.cor(espelho.toFloat() / (k / 2 - 1f))
            // Each ray is stroked twice: a wide translucent glow here, then a thin core brightened
            // by pulso.
            traco.color = Estilo.comAlfa(cor, 60 + (60 * pulso).toInt())
            traco.strokeWidth = h * 0.013f
            c.drawLine(cx + cos * r0, cy + sin * r0, cx + cos * (r0 + len), cy + sin * (r0 + len), traco)
            traco.color = PaletaCapa.clarear(cor, pulso * 0.4f)
            traco.strokeWidth = h * 0.005f
            c.drawLine(cx + cos * r0, cy + sin * r0, cx + cos * (r0 + len), cy + sin * (r0 + len), traco)
        }

        // a cápsula do vinil
        girocapa += dt * 18f
        // The save and restore keep the circular clip and the rotation from reaching the outer rim
        // drawn after.
        c.save()
        path.reset(); path.addCircle(cx, cy, r, Path.Direction.CW)
        c.clipPath(path)
        val cp = capa
        // A recycled bitmap cannot be drawn, so it falls back to the same plain record face as a
        // missing cover.
        if (cp != null && !cp.isRecycled) {
            c.rotate(girocapa, cx, cy)
            retangulo.set(cx - r, cy - r, cx + r, cy + r)
            pincel.color = 0xFFFFFFFF.toInt()
            c.drawBitmap(cp, null, retangulo, pincel)
        } else {
            pincel.color = PaletaCapa.escurecer(paleta.cor(0), 0.35f)
            c.drawCircle(cx, cy, r, pincel)
            traco.strokeWidth = 1.2f; traco.color = 0x22FFFFFF
            var rr = r * 0.4f
            // Grooves start at 0.4r and step by 0.07r while below r, giving nine rings at 0.40r to
            // 0.96r.
            while (rr < r) { c.drawCircle(cx, cy, rr, traco); rr += r * 0.07f }
            pincel.color = paleta.cor(1); c.drawCircle(cx, cy, r * 0.30f, pincel)
            pincel.color = 0xFF06050C.toInt(); c.drawCircle(cx, cy, r * 0.04f, pincel)
        }
        c.restore()
        // aro de luz pulsante
        traco.color = Estilo.comAlfa(PaletaCapa.clarear(paleta.cor(0), 0.7f), (128 + 127 * pulso).toInt())
        traco.strokeWidth = h * 0.003f
        c.drawCircle(cx, cy, r, traco)
    }

    // ───────── AURORA ─────────
    private var ceuAurora: LinearGradient? = null
    private var chaveAurora = -1f
    private val montanha = Path()
    /**
     * Three floats per star: x and y as 0–1 fractions, then a size in pixels.
     */
    private val estrelas = FloatArray(110 * 3) // x, y, tamanho
    init {
        for (i in 0 until 110) {
            // Fixed index arithmetic spreads the stars the same way every run; star 1 lands at x
            // 0.919, y 0.729 with size 2.
            estrelas[i * 3] = ((i * 7919) % 1000) / 1000f
            estrelas[i * 3 + 1] = ((i * 104729) % 1000) / 1000f
            estrelas[i * 3 + 2] = 1f + (i % 3)
        }
    }
    private val ribbons = arrayOfNulls<LinearGradient>(3)
    /**
     * One palette version per ribbon, so each gradient is rebuilt on its own after a palette
     * change.
     */
    private val versaoRibbon = IntArray(3) { -1 }
    /**
     * Gradient stops: transparent at the top, strongest a quarter of the way down, fading into the
     * next palette color at the bottom.
     */
    private val posRibbon = floatArrayOf(0f, 0.25f, 1f)
    private val bases = floatArrayOf(0.42f, 0.50f, 0.38f)
    private val vels = floatArrayOf(0.8f, 1.1f, 0.6f)
    private val energias = FloatArray(3)

    private fun aurora(c: Canvas, w: Float, h: Float) {
        // The sky gradient and mountain outline also depend on h, but are rebuilt only when w
        // changes.
        if (ceuAurora == null || chaveAurora != w) {
            chaveAurora = w
            ceuAurora = LinearGradient(0f, 0f, 0f, h, 0xFF02030A.toInt(), 0xFF0A1426.toInt(), Shader.TileMode.CLAMP)
            montanha.reset(); montanha.moveTo(0f, h)
            var x = 0f
            while (x <= w) {
                val u = x / w
                // The ridge sits near 0.86h, rippled by two sine waves, sampled every 8 pixels.
                montanha.lineTo(x, h * (0.86f - sin(u * 7f) * 0.05f - sin(u * 19f) * 0.03f))
                x += 8f
            }
            // Closing down to the bottom-right corner makes a filled silhouette, drawn last so it
            // covers the ribbon and star bottoms.
            montanha.lineTo(w, h); montanha.close()
        }
        flat.color = 0xFF000000.toInt(); flat.shader = ceuAurora
        c.drawRect(0f, 0f, w, h, flat); flat.shader = null
        // A faint palette wash on the sky appears only above a small pulse, with alpha pulso × 30.
        if (pulso > 0.05f) { flat.color = Estilo.comAlfa(paleta.cor(0), (pulso * 30).toInt()); c.drawRect(0f, 0f, w, h * 0.86f, flat) }

        // estrelas que cintilam
        for (i in 0 until 110) {
            val s = estrelas[i * 3 + 2]
            // Each star twinkles with alpha between 20 and 120, faster for larger stars, with
            // phase offset by its x position.
            flat.color = Estilo.comAlfa(0xFFFFFF, (70 + 50f * sin(t * s + estrelas[i * 3] * 20f)).toInt())
            val sx = estrelas[i * 3]; val sy = estrelas[i * 3 + 1]
            // Stars fill only the top 80% of the height.
            c.drawRect(sx * w, sy * h * 0.8f, sx * w + s, sy * h * 0.8f + s, flat)
        }

        // energia de médios, agudos e graves
        var eg = 0f; for (i in 12 until 30) eg += b[i]; eg /= 18f
        // Averages bands 30 to N−1, so N must exceed 30; ribbon 0 takes bands 12–29, ribbon 1
        // these, ribbon 2 the bass value grave.
        var ea = 0f; for (i in 30 until N) ea += b[i]; ea /= (N - 30)
        energias[0] = eg; energias[1] = ea; energias[2] = grave
        // Additive mode makes overlapping ribbons brighten each other; it is cleared after the
        // loop because pincel is shared with the ring scene.
        pincel.xfermode = somar
        // Strips are at least 3 px wide, for example 6 px at w = 1080, and are drawn 1 px wider so
        // adjacent strips leave no gaps.
        val passo = max(3f, w / 180f)
        for (r in 0 until 3) {
            if (ribbons[r] == null || versaoRibbon[r] != paleta.versao) {
                versaoRibbon[r] = paleta.versao
                ribbons[r] = LinearGradient(0f, 0f, 0f, 1f, intArrayOf(
                    Estilo.comAlfa(paleta.cor(r), 0), Estilo.comAlfa(paleta.cor(r), 110), Estilo.comAlfa(paleta.cor(r + 1), 0)
                ), posRibbon, Shader.TileMode.CLAMP)
            }
            val e = energias[r]
            pincel.shader = ribbons[r]; pincel.color = 0xFF000000.toInt()
            pincel.alpha = (70 + 185 * e + 60 * pulso).toInt().coerceIn(0, 255)
            val grossura = (0.32f * e + 0.12f + pulso * 0.05f) * h
            var x = 0f
            while (x <= w) {
                val u = x / w
                val yc = h * (bases[r] +
                    sin(u * 5f + t * vels[r] + r) * 0.06f +
                    sin(u * 13f - t * vels[r] * 1.7f) * 0.03f)
                // Thickness varies along x between 20% and 100% of grossura.
                val gm = grossura * (0.6f + 0.4f * sin(u * 9f + t * 1.3f + r * 2f))
                // The gradient is defined from y 0 to 1; scaling by gm and moving to yc stretches
                // it over exactly the strip drawn below. setScale resets the matrix each step.
                matriz.setScale(1f, gm); matriz.postTranslate(0f, yc)
                val rib = ribbons[r]!!
                rib.setLocalMatrix(matriz)
                c.drawRect(x, yc, x + passo + 1f, yc + gm, pincel)
                x += passo
            }
        }
        pincel.shader = null; pincel.xfermode = null; pincel.alpha = 255
        flat.color = 0xFF03050A.toInt(); c.drawPath(montanha, flat) // montanha à frente
    }

    // ───────── LED MATRIX ─────────
    private var placaLed: LinearGradient? = null
    private var chaveLed = -1f
    /**
     * Sixteen labels, one per LED column.
     */
    private val HZ = arrayOf("25", "40", "63", "100", "160", "250", "400", "630", "1k", "1.6k", "2.5k", "4k", "6.3k", "10k", "16k", "20k")
    /**
     * Held peak per column, measured in rows.
     */
    private val picoLed = FloatArray(16)

    private fun led(c: Canvas, w: Float, h: Float, dt: Float) {
        c.drawColor(0xFF07080A.toInt())
        val mx = w * 0.06f
        val top = h * 0.30f
        val lw = w * 0.70f; val lh = h * 0.57f
        if (placaLed == null || chaveLed != w) {
            chaveLed = w
            placaLed = LinearGradient(0f, top, 0f, top + lh, 0xFF15171C.toInt(), 0xFF0C0D10.toInt(), Shader.TileMode.CLAMP)
        }
        // placa LED
        retangulo.set(mx, top, mx + lw, top + lh)
        flat.color = 0xFF000000.toInt(); flat.shader = placaLed
        c.drawRoundRect(retangulo, h * 0.012f, h * 0.012f, flat); flat.shader = null
        traco.color = 0xFF2A2D35.toInt(); traco.strokeWidth = h * 0.002f
        c.drawRoundRect(retangulo, h * 0.012f, h * 0.012f, traco)

        // letreiro de música
        val lx = mx + w * 0.02f; val ly = top + h * 0.022f
        val lw2 = lw - w * 0.04f; val lh2 = h * 0.06f
        retangulo.set(lx, ly, lx + lw2, ly + lh2)
        flat.color = 0xFF0A1710.toInt(); c.drawRect(retangulo, flat)
        val fx = faixa
        // Shows the title, then " — artist" when an artist is present; the spaces leave a gap
        // between scrolling repeats.
        val txtMusica = if (fx?.titulo != null) "  ${fx.titulo}${fx.artista?.let { a -> " — $a" } ?: ""}   "
            else "  VOLTSCREEN·EQ   16 BANDAS   "
        val pas = h * 0.036f
        txt.typeface = Estilo.mono; txt.textSize = pas
        val lt = txt.measureText(txtMusica)
        c.save(); c.clipRect(retangulo)
        txt.color = 0xFF7CFFB0.toInt(); txt.textAlign = Paint.Align.LEFT
        // The scroll offset grows with t at 9% of h per unit and wraps at the text width; when the
        // text is wider than the strip, a second copy drawn one width later makes the loop
        // seamless.
        val off = (t * h * 0.09f) % lt
        if (lt <= lw2) c.drawText(txtMusica, lx, ly + lh2 * 0.72f, txt)
        else { c.drawText(txtMusica, lx - off, ly + lh2 * 0.72f, txt); c.drawText(txtMusica, lx - off + lt, ly + lh2 * 0.72f, txt) }
        c.restore()

        // grade de LEDs
        val dmx = mx + w * 0.03f; val dmy = top + h * 0.11f
        val dw = lw - w * 0.06f; val dh = lh - h * 0.17f
        val colW = dw / 16f; val rowH = dh / 14f
        for (cI in 0 until 16) {
            // Each column takes the loudest of its bands; with N = 64, column 3 covers bands 12 to
            // 15.
            val fi = (N * cI / 16); val fi2 = (N * (cI + 1) / 16)
            var v = 0f; for (i in fi until fi2) v = max(v, b[i])
            // A level of 0.5 lights 7 of the 14 rows.
            val nivel = (v * 14).toInt()
            // The peak falls 6 rows per unit of dt but never below the current level.
            picoLed[cI] = max(picoLed[cI] - dt * 6f, nivel.toFloat())
            for (rI in 0 until 14) {
                // Row 0 is at the bottom: rows 0–8 green, 9–11 amber, 12–13 red.
                val cor = when { rI >= 12 -> 0xFFFF463C.toInt(); rI >= 9 -> 0xFFFFC828.toInt(); else -> 0xFF3CF06E.toInt() }
                // Besides the level rows, the row just under the floored peak stays lit; a peak of
                // 9.4 lights row 8.
                val aceso = rI < nivel || rI == floor(picoLed[cI]).toInt() - 1
                val cx2 = dmx + cI * colW + colW * 0.14f
                val cy2 = dmy + dh - rowH * (rI + 1) + rowH * 0.18f
                // Lit cells get a faint halo slightly larger than the cell; unlit cells are drawn
                // at alpha 20 so the grid stays visible.
                if (aceso) { flat.color = Estilo.comAlfa(cor, 60); c.drawRect(cx2 - colW * 0.05f, cy2 - rowH * 0.08f, cx2 + colW * 0.77f, cy2 + rowH * 0.72f, flat) }
                flat.color = if (aceso) cor else Estilo.comAlfa(cor, 20)
                c.drawRect(cx2, cy2, cx2 + colW * 0.72f, cy2 + rowH * 0.64f, flat)
            }
            // rótulo de frequência
            Estilo.texto(c, txt, HZ[cI], dmx + cI * colW + colW / 2, top + lh - h * 0.022f, h * 0.020f, 0xFF6E7686.toInt(), Estilo.mono, Paint.Align.CENTER)
        }
    }
}
