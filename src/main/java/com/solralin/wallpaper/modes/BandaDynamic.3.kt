package com.solralin.wallpaper.modes

import android.content.Context
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import com.solralin.wallpaper.modes.PaletaCapa.Companion.clarear
import com.solralin.wallpaper.modes.PaletaCapa.Companion.escurecer
import kotlin.math.cos
import kotlin.math.sin

class BandaDynamic : EfeitoMusicaBase() {

    // cache do fundo (muda só quando a altura muda)
    private var chavePalcoH = 0f
    private var ctxApp: Context? = null
    private var fundoPalco: LinearGradient? = null
    private var gradFumaca: RadialGradient? = null
    private var telaoLuz: RadialGradient? = null
    private var tfAssin: Typeface? = null
    private val paint = Paint()
    private val flat = Paint()
    private val traco = Paint()
    private val rect = RectF()
    private val rect2 = RectF()
    private val path = Path()
    private val capaMatrix = Matrix()
    private val NFEIXE: Int
    private val feixes: Array<LinearGradient?>
    private var versaoPalco = 0
    private val NPUB: Int
    // plateia: por pessoa, 3 valores (x relativo, escala, fase)
    private val pub: FloatArray
    private var pulo = 0f                            // salto da plateia por força sonora (decai suave)

    /** **CARTAZ DO ÁLBUM**: arte quadrada no centro, com moldura que pulsa com o som. */
    private fun posterCapa(c: Canvas, w: Float, h: Float) {
        val art = arte()
        // The base size is 0.34h; with pulso and grave at 1 it grows by 7%.
        val size = 0.34f * h * (pulso*0.05f + 1f + grave*0.02f)
        val cx = w*0.5f; val cy = h*0.5f
        rect.set(cx - size/2, cy - size/2, cx + size/2, cy + size/2)
        // frame fino (paleta clara) + sombra
        rect2.set(rect.left - h*0.026f, rect.top - h*0.026f, rect.right + h*0.026f, rect.bottom + h*0.026f)
        // The halo alpha goes from 30 to 140 as pulso goes from 0 to 1.
        paint.shader = null; paint.color = Estilo.comAlfa(clarear(paleta.cor(0), 0.35f), (30 + pulso*110).toInt().coerceIn(0,255))
        c.drawRoundRect(rect2, h*0.026f, h*0.026f, paint)
        rect2.set(rect.left - h*0.011f, rect.top - h*0.011f, rect.right + h*0.011f, rect.bottom + h*0.011f)
        paint.color = 0xFF16171C.toInt()
        c.drawRoundRect(rect2, h*0.006f, h*0.006f, paint)
        // a arte DENTRO (escalada ao quadro, reativa ao som)
        capaMatrix.setScale(size / art.width, size / art.height); capaMatrix.postTranslate(rect.left, rect.top)
        // An opaque colour keeps the paint alpha at full, so the art shader is drawn without
        // fading.
        val sh = shaderDaArte(art); sh.setLocalMatrix(capaMatrix); paint.color = 0xFFFFFFFF.toInt(); paint.shader = sh
        c.drawRect(rect, paint); paint.shader = null
        // moldura luminosa reativa
        traco.color = Estilo.comAlfa(clarear(paleta.cor(1), 0.5f), (55 + pulso*190).toInt().coerceIn(0,255))
        // The stroke is never thinner than 1 px.
        traco.strokeWidth = maxOf(1f, h*(0.0016f + pulso*0.005f)); c.drawRect(rect, traco)
    }

    /** **palco de show ao vivo**: fundo escuro em gradiente, luz do telão, GLOBO de luz, TELÃO com a arte,
     *  REFLETORES coloridos por banda, CONTRALUZ, FUMAÇA com o grave, chão com faixas por banda,
     *  PÚBLICO EM SILHUETA que salta com o pulso e flash branco nos acentos fortes.
     *  @param w/h tela · @param dt delta */
    private fun palco(c: Canvas, w: Float, h: Float, dt: Float) {
        // linhas-base de geometria (proporcionais)
        val yFeixe = h*0.28f          // ponto de partida dos feixes (atrás do palco)
        val yChao = h*0.815f          // chão do palco / fossa
        // fundo + gradiente da fumaça (cacheado: muda só quando a altura muda)
        if (fundoPalco == null || chavePalcoH != h) {
            // Setting -1 forces the palette block below to rebuild, because the beam gradients use
            // yFeixe and yChao, which come from h.
            chavePalcoH = h; versaoPalco = -1   // força recompor as luzes com a paleta atual
            fundoPalco = LinearGradient(0f, 0f, 0f, h, intArrayOf(0xFF07080E.toInt(), 0xFF0A0B13.toInt(), 0xFF020205.toInt()),
                floatArrayOf(0f, 0.6f, 1f), Shader.TileMode.CLAMP)
            // This is a unit-radius gradient at the origin; fumaca scales and moves it per cloud
            // through a local matrix, so one instance serves all three ovals.
            gradFumaca = RadialGradient(0f, 0f, 1f, 0x3CFFFFFF, 0x00FFFFFF, Shader.TileMode.CLAMP)
        }
        // --- luzes em cache (recompõe só quando a PALETA muda) ---
        if (versaoPalco != paleta.versao) {
            versaoPalco = paleta.versao
            for (k in 0 until NFEIXE) {
                // p runs from 0 at the first beam to 1 at the last, so NFEIXE must be at least 2,
                // or this divides by zero.
                val p = k / (NFEIXE - 1f)
                val base = paleta.cor(p)
                feixes[k] = LinearGradient(0f, yFeixe, 0f, yChao + h*0.06f,
                    intArrayOf(Estilo.comAlfa(clarear(base, 0.55f), 160), Estilo.comAlfa(base, 62), Estilo.comAlfa(base, 0)),
                    floatArrayOf(0f, 0.45f, 1f), Shader.TileMode.CLAMP)
            }
            telaoLuz = RadialGradient(w*0.5f, h*0.49f, w*0.34f, intArrayOf(
                Estilo.comAlfa(paleta.cor(0), 120), Estilo.comAlfa(paleta.cor(2), 40), Estilo.comAlfa(paleta.cor(2), 0)),
                floatArrayOf(0f, 0.5f, 1f), Shader.TileMode.CLAMP)
        }

        // ── camadas (fundo → luz do telão → globo → telão → refletores → contraluz → fumaça → palco → faixas → plateia)
        flat.color = 0xFF000000.toInt(); flat.shader = fundoPalco; c.drawRect(0f, 0f, w, h, flat); flat.shader = null

        // pulo da plateia: decai com o tempo e salta com a batida ou o pulso
        val drop = batida(); pulo = maxOf(pulo - 2.4f*dt, maxOf(drop, pulso*0.85f))

        // luz atrás do telão, reativa ao grave e ao pulso
        paint.shader = telaoLuz; paint.color = 0xFF000000.toInt()
        // With a shader set, only the paint alpha matters, so the glow fades while the gradient
        // colours stay.
        paint.alpha = (95 + grave*80 + pulso*60).toInt().coerceIn(0,255)
        // paint is shared by every layer, so the shader and full alpha are reset here.
        c.drawCircle(w*0.5f, h*0.49f, w*0.34f, paint); paint.shader = null; paint.alpha = 0xFF
        // 1) globo de luz (no alto)
        globo(c, w, h)

        // telão com a arte
        telao(c, w, h)

        // 2) feixes de refletor — intensidade pela banda de cada um, balanço pelo tempo
        refletores(c, w, h, yFeixe, yChao)

        // 3) contraluz (entre refletores e fumaça)
        contraluz(c, w, h, yChao)

        // 4) fumaça (grave) por cima do fundo, sob o palco
        fumaca(c, w, h, yChao)

        // 5) PALCO (chão)
        flat.color = 0xFF07070C.toInt(); c.drawRect(0f, yChao, w, h, flat)
        // 16 faixas na borda do palco (uma por banda): cor da paleta, brilho pelo nível da banda
        val bw = w / 16f
        for (i in 0 until 16) {
            // Bar i reads band [i/16, (i+1)/16], but its colour uses i/15, so the first and last
            // bars hit palette ends 0 and 1.
            val v = banda(i/16f, (i + 1)/16f)
            flat.color = Estilo.comAlfa(clarear(paleta.cor(i / 15f), 0.55f), (30 + 210 * v).toInt().coerceIn(0, 255))
            c.drawRect(i*bw + bw*0.08f, yChao, (i + 1)*bw - bw*0.08f, yChao + maxOf(2f, h*0.007f), flat)
        }

        // 6) PÚBLICO EM SILHUETA — salta com o pulso (e mais ainda com força)
        plateia(c, w, h)

        // 7) hook/acento forte — flash de luz branca sobre tudo (bateu com força no pulso)
        val acento = ((forca - 1.05f) / 0.55f).coerceIn(0f, 1f) * pulso
        if (acento > 0.02f) { flat.color = Estilo.comAlfa(0xFFFFFFFF.toInt(), (46*acento).toInt().coerceIn(0,255)); c.drawRect(0f, 0f, w, h, flat) }
    }

    /** **GLOBO de luz** suspenso — núcleo que pulsa + 14 pontos de luz girando pela sala,
     *  mais fortes com a força e o pulso. */
    private fun globo(c: Canvas, w: Float, h: Float) {
        val cx = w*0.5f; val cy = h*0.30f
        // núcleo
        paint.shader = null
        paint.color = Estilo.comAlfa(0xFFB9C2D2.toInt(), (120 + pulso*100).toInt().coerceIn(0,255))
        c.drawCircle(cx, cy, h*0.021f, paint)
        // pontos de luz rodando, coloridos pela paleta
        val on = ((forca - 0.45f)/1.15f).coerceIn(0f, 1f)
        for (k in 0 until 14) {
            // 0.4488 is about 2π/14, so the 14 points start evenly spaced around the circle.
            val a = t*0.55f + k*0.4488f
            // (k*37) % 11 spreads radii over 0..10/11, giving orbits from 0.10h to about 0.37h.
            val r = (0.10f + 0.30f*((k*37) % 11)/11f) * h
            // Orbits are stretched 1.7× horizontally and flattened to 0.55× vertically; points
            // outside the width are skipped.
            val bx = cx + (r*cos(a)*1.7f); val by = cy + (0.06f*h) + r*sin(a*0.7f + k)*0.55f
            if (bx < 0f || bx > w) continue
            val hue = paleta.cor(k/13f)
            paint.color = Estilo.comAlfa(clarear(hue, 0.6f), (24 + 110*on + pulso*70).toInt().coerceIn(0,255))
            c.drawCircle(bx, by, h*(0.004f + pulso*0.004f), paint)
        }
    }

    /** **CONTRALUZ**: dois fachos estreitos saindo dos cantos de baixo, balançando devagar;
     *  brilham com o grave e o pulso. */
    private fun contraluz(c: Canvas, w: Float, h: Float, chao: Float) {
        val v = banda(0f, 0.25f)
        for (i in 0 until 2) {
            val x = (if (i == 0) 0.04f else 0.96f) * w
            val y = 0.995f * h
            // Each beam leans ±0.55 rad inward from vertical and sways another ±0.22 rad.
            val ang = (if (i == 0) 0.55f else -0.55f) + sin(t*0.37f + i*2.1f)*0.22f
            val len = 0.95f * h
            path.reset()
            path.moveTo(x, y)
            val a0 = ang - 0.055f
            // The angle is measured from vertical, so x uses sin and y uses -cos, pointing upward
            // from the bottom corner.
            path.lineTo(sin(a0)*len + x, y - cos(a0)*len)
            val a1 = ang + 0.055f
            path.lineTo(x + sin(a1)*len, y - cos(a1)*len)
            path.close()
            paint.shader = null
            paint.color = Estilo.comAlfa(clarear(paleta.cor(if (i == 0) 0.15f else 0.85f), 0.5f),
                (14 + 58*v + 30*pulso).toInt().coerceIn(0,255))
            c.drawPath(path, paint)
        }
    }

    /** **TELÃO**: painel escuro com a arte no centro, linhas de TV por cima e moldura que pulsa. */
    private fun telao(c: Canvas, w: Float, h: Float) {
        val cx = w*0.5f; val cy = 0.49f*h
        val meiaL = w*0.42f/2f
        val meiaA = 0.38f*h/2f
        rect.set(cx - meiaL, cy - meiaA, meiaL + cx, meiaA + cy)
        paint.shader = null
        paint.color = escurecer(paleta.cor(2), 0.18f)
        c.drawRect(rect, paint)
        traco.color = 0xFF16171C.toInt()
        traco.strokeWidth = maxOf(2f, h*0.008f)
        c.drawRect(rect, traco)
        // a arte no centro do telão, reativa ao som
        val art = arte()
        val size = 0.33f*h*(pulso*0.045f + 1f + grave*0.015f)
        val meio = size/2f
        rect2.set(cx - meio, cy - meio, cx + meio, cy + meio)
        capaMatrix.setScale(size / art.width, size / art.height); capaMatrix.postTranslate(rect2.left, rect2.top)
        val sh = shaderDaArte(art); sh.setLocalMatrix(capaMatrix); paint.color = 0xFFFFFFFF.toInt(); paint.shader = sh
        c.drawRect(rect2, paint); paint.shader = null
        // linhas de TV
        flat.color = 0x14000000
        var y = rect.top
        // TV lines repeat every passo (at least 3 px) and cover 42% of each step.
        val passo = maxOf(3f, h*0.007f)
        while (y < rect.bottom) {
            c.drawRect(rect.left, y, rect.right, y + passo*0.42f, flat)
            y += passo
        }
        // moldura luminosa reativa
        traco.color = Estilo.comAlfa(clarear(paleta.cor(1), 0.5f), (60 + pulso*180).toInt().coerceIn(0,255))
        traco.strokeWidth = maxOf(1f, h*(pulso*0.005f + 0.0018f)); c.drawRect(rect2, traco)
    }

    /** **REFLETORES**: um feixe por banda, partindo do alto e balançando; brilho pela banda e pelo pulso. */
    private fun refletores(c: Canvas, w: Float, h: Float, topoFeixe: Float, chao: Float) {
        // This is the vertical reach from the beam origin to 0.1h below the stage floor.
        val alcance = chao + h*0.1f - topoFeixe
        for (k in 0 until NFEIXE) {
            val gradiente = feixes[k] ?: continue
            val fk = k.toFloat()
            // Beams are spread evenly from 0.1w to 0.9w.
            val x = (fk*0.8f/(NFEIXE - 1f) + 0.1f)*w
            // The band uses k/NFEIXE slices, while the colour uses k/(NFEIXE-1), so the last beam
            // gets palette end 1.
            val v = banda(fk/NFEIXE, (k + 1).toFloat()/NFEIXE)
            // The sway is ±0.32 and the outer-beam tilt is at most ±0.12 (0.5 - x/w is within
            // ±0.4), so |ang| ≤ 0.44 and cos(ang) stays above 0.9.
            val ang = sin(t*(0.13f*fk + 0.45f) + 1.7f*fk)*0.32f + (0.5f - x/w)*0.3f
            val abertura = sin(t*0.8f + 1.3f*fk)*0.022f + 0.052f
            // Dividing by cos keeps the beam centre line ending at the same depth however far it
            // tilts.
            val len = alcance / cos(ang)
            path.reset()
            path.moveTo(x, topoFeixe)
            val a0 = ang - abertura
            path.lineTo(sin(a0)*len + x, cos(a0)*len + topoFeixe)
            val a1 = abertura + ang
            path.lineTo(sin(a1)*len + x, cos(a1)*len + topoFeixe)
            path.close()
            paint.shader = gradiente
            paint.color = 0xFF000000.toInt()
            val base = 55f
            // Alpha is 55 at silence and 240 with v and pulso both at 1.
            paint.alpha = (130*v + base + base*pulso).toInt().coerceIn(0,255)
            c.drawPath(path, paint)
            paint.shader = null
            paint.alpha = 0xFF
            // corpo do refletor + lente acesa
            paint.color = 0xFF14151A.toInt()
            c.drawCircle(x, topoFeixe - h*0.012f, h*0.018f, paint)
            paint.color = Estilo.comAlfa(clarear(paleta.cor(fk/(NFEIXE - 1f)), 0.6f), (110 + 145*v).toInt().coerceIn(0,255))
            c.drawCircle(x, topoFeixe, h*(v*0.006f + 0.008f), paint)
        }
    }

    /** **FUMAÇA**: três nuvens ovais junto ao chão, derivando devagar; mais densas com o grave. */
    private fun fumaca(c: Canvas, w: Float, h: Float, chao: Float) {
        // The gradient is built in palco before this runs; without it no smoke is drawn.
        val grad = gradFumaca ?: return
        paint.color = 0xFF000000.toInt()
        for (i in 0 until 3) {
            val fi = i.toFloat()
            val rx = (0.05f*fi + 0.17f)*h
            val cx = (sin(t*(0.022f*fi + 0.06f) + 2.1f*fi)*0.33f + 0.5f)*w
            val cy = chao - (0.045f*fi + 0.03f)*h + sin(t*0.23f + fi)*h*0.016f
            val ry = 0.42f*rx
            // Scaling the unit gradient by rx and ry turns it into an oval that exactly fills
            // rect.
            capaMatrix.setScale(rx, ry)
            capaMatrix.postTranslate(cx, cy)
            grad.setLocalMatrix(capaMatrix)
            rect.set(cx - rx, cy - ry, cx + rx, cy + ry)
            paint.shader = grad
            paint.alpha = (22 + 30*grave).toInt().coerceIn(0,255)
            c.drawOval(rect, paint)
        }
        paint.shader = null
        paint.alpha = 0xFF
    }

    /** plateia em silhueta: cabeça + corpo + braços; pula com o pulso e sobe mais alto
     *  quando a força aumenta. */
    private fun plateia(c: Canvas, w: Float, h: Float) {
        val yBase = h*0.888f
        paint.shader = null
        val on = ((forca - 0.45f)/1.15f).coerceIn(0f, 1f)
        val alturaPulo = h*(0.09f*on + 0.016f)
        for (k in 0 until NPUB) {
            // pub stores triples per person, so it must hold at least 3*NPUB values.
            val j = k*3
            val x = pub[j]*w
            val escala = pub[j + 1]
            val fase = pub[j + 2]
            // Each person's jump share lies between 0.45 and 1.0, fixed by their phase.
            val elastico = (sin(fase) + 1f)*0.5f*0.55f + 0.45f
            // An idle bob adds up to 0.1; the total is capped at 1.4.
            val salto = (pulo*elastico + (sin(t*2.1f + fase)*0.5f + 0.5f)*0.1f).coerceIn(0f, 1.4f)
            // At salto 0 the body is crouched to 0.84 of its height; from salto ≈ 0.56 it stands
            // fully.
            val agacha = 1f - (1f - minOf(1f, 1.8f*salto))*0.16f
            val raio = 0.025f*h*escala
            val yCabeca = yBase - 0.095f*h*escala*agacha - alturaPulo*salto*(0.3f*escala + 0.8f)
            paint.color = 0xFF04040A.toInt()
            c.drawCircle(x, yCabeca, raio, paint)
            val meiaLargura = 1.85f*raio
            rect.set(x - meiaLargura, yCabeca + 0.55f*raio, x + meiaLargura, yBase)
            c.drawRoundRect(rect, raio, raio, paint)
            // braços levantados: sempre em parte do público, em mais gente quando a força sobe
            if (k % 3 == 0 || on > 0.45f && k % 2 == 0) {
                traco.color = 0xFF04040A.toInt()
                traco.strokeWidth = 0.44f*raio
                val yOmbro = yCabeca + 1.5f*raio
                val balanco = sin(t*3.1f + fase)*raio*0.5f*on
                val dxOmbro = raio*1.6f
                val dxMao = raio*2.4f
                val yMao = yOmbro - (salto*2.2f + 1.6f + 1.2f*on)*raio
                c.drawLine(x - dxOmbro, yOmbro, x - dxMao + balanco, yMao, traco)
                c.drawLine(x + dxOmbro, yOmbro, x + dxMao + balanco, yMao, traco)
            }
        }
    }

    /** fonte cursiva da assinatura (Alex Brush dos assets; cursiva do sistema ou serifa itálica
     *  como reserva), guardada em cache. */
    private fun fonteAssinatura(): Typeface {
        tfAssin?.let { return it }
        val tf = try {
            val ctx = ctxApp
            // Without a context the system cursive face is used; if the asset fails to load, serif
            // italic is used.
            if (ctx != null) Typeface.createFromAsset(ctx.assets, "fonts/alexbrush.ttf") else Typeface.create("cursive", Typeface.NORMAL)
        } catch (_: Throwable) { Typeface.create(Typeface.SERIF, Typeface.ITALIC) }
        tfAssin = tf; return tf
    }

    /** Lê, a cada 2 s, o trigger de refrão numa propriedade do sistema — apenas se o APK
     *  for debuggable. */
    private var refraoTeste = false
    private var debuggable: Boolean? = null      // cache da flag debuggable do APK
    private var desdeTeste = 0f
    private fun lerTesteRefrao(dt: Float) {
        desdeTeste += dt
        // This checks at most once every 2 s; leftover time past 2 s is dropped.
        if (desdeTeste < 2f) return
        desdeTeste = 0f
        // The flag is resolved once; if ctxApp is null at that moment, false is stored and never
        // rechecked.
        if (debuggable == null) debuggable = (ctxApp?.let { (it.applicationInfo.flags and
            android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0 } == true)
        if (debuggable != true) return
        refraoTeste = try {
            // SystemProperties is reached by reflection; any failure or cast error leaves
            // refraoTeste false.
            val c = Class.forName("android.os.SystemProperties")
            val m = c.getMethod("get", String::class.java)
            (m.invoke(null, "debug.voltscreen.refrao") as String) == "1"
        } catch (_: Throwable) { false }
    }

}
