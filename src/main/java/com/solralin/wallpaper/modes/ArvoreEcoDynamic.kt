package com.solralin.wallpaper.modes

import android.content.Context
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Shader
import android.graphics.Typeface
import java.util.Calendar
import java.util.Random
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Árvore do Eco: árvore fractal binária que floresce conforme o consumo
 * (média dos últimos 50 km) e cresce em 10 estágios pelo odômetro.
 * HUD = dashboard do eco-driving.
 */
class ArvoreEcoDynamic : Dinamico {

    override var corTema: Int = 0

    private val BRANCO = 0xFFF2F5F9.toInt()
    private val DIM = 0xB3E6EDF5.toInt()

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val txt = Paint(Paint.ANTI_ALIAS_FLAG)
    private val traco = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND
    }
    private val path = Path()
    private var skyGradient: LinearGradient? = null
    private var chaveW = 0f
    private var chaveH = 0f
    private var noite = false
    private var time = 0f

    // --- teste: consumo lido de uma propriedade de sistema (via comando ADB) ---
    // adb shell setprop debug.voltscreen.consumo 9.5   (recarregado em vida)
    // adb shell setprop debug.voltscreen.consumo ""    (volta ao sensor)
    private var debuggable = false
    private var consTeste: Float? = null

    // --- arvore binaria completa em array: os filhos do no i ficam em
    // 2i+1 e 2i+2; cada no guarda a posicao e o angulo absoluto da sua base.
    private val PROFUNDIDADE = 7
    /**
     * A complete binary tree of depth 7 has 2^8 − 1 = 255 nodes, with indices 0..254.
     */
    private val Nn = (1 shl (PROFUNDIDADE + 1)) - 1
    private val angBase = FloatArray(Nn)   // angulo relativo ao pai
    private val compF = FloatArray(Nn)     // fracao do comprimento
    private val jitterX = FloatArray(Nn * 4)   // offsets no circulo p/ folhagem e flores
    private val jitterY = FloatArray(Nn * 4)
    private val toneFactors = FloatArray(Nn * 4) // fatores de tom para variacao de cor
    private val nodeX = FloatArray(Nn)         // posicao absoluta de cada no
    private val nodeY = FloatArray(Nn)
    private val nodeAngle = FloatArray(Nn)     // angulo absoluto

    // --- folhas caindo ---
    private val MAXF = 40
    private val fX = FloatArray(MAXF); private val fY = FloatArray(MAXF)
    private val fVel = FloatArray(MAXF); private val fVida = FloatArray(MAXF)
    private val fFase = FloatArray(MAXF)

    override fun carregar(ctx: Context) {
        debuggable = (ctx.applicationInfo.flags and
            android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0
        // A fixed seed gives the same tree shape, foliage offsets and fireflies on every load.
        val r = Random(2026)
        for (i in 0 until Nn) {
            // angulo relativo: sinal alterna entre irmaos -> ziguezague natural
            val sgn = if (i % 2 == 1) -1f else 1f
            angBase[i] = sgn * (0.3f + r.nextFloat() * 0.28f) + (r.nextFloat() - 0.5f) * 0.12f
            compF[i] = 0.70f + r.nextFloat() * 0.14f
        }
        val maxBr = Nn * 4  // 4 offsets por no (folhagem e flores)
        for (i in 0 until maxBr) {
            val ang = r.nextFloat() * 6.283f
            val d = sqrt(r.nextFloat())  // uniforme no circulo
            jitterX[i] = d * cos(ang)
            jitterY[i] = d * sin(ang)
            toneFactors[i] = r.nextFloat()  // para variacao de tom
        }
        // vagalumes is declared further down. It is already initialised here because carregar runs
        // after construction.
        for (i in 0 until vagalumes) {
            vx[i] = r.nextFloat(); vy[i] = 0.35f + r.nextFloat() * 0.35f
            vfase[i] = r.nextFloat() * 6.28f
        }
    }

    private fun drawText(canvas: Canvas, s: String, x: Float, y: Float, tam: Float,
                         cor: Int, tf: Typeface, align: Paint.Align = Paint.Align.LEFT,
                         esp: Float = 0f) {
        // sombra deslocada sob o texto
        Estilo.texto(canvas, txt, s, x + 0.04f * tam, y + 0.05f * tam, tam, 0x99000000.toInt(), tf, align, esp)
        Estilo.texto(canvas, txt, s, x, y, tam, cor, tf, align, esp)
    }

    /**
     * Health maps consumption linearly: 11 kWh/100 km or less gives 1, 17.5 or more gives 0, and
     * 14.25 gives 0.5. No reading gives 0.6.
     */
    private fun saude(cons: Float?) =
        if (cons == null) 0.6f else ((17.5f - cons) / 6.5f).coerceIn(0f, 1f)

    // suavizacao continua: interpola um pouco por frame rumo ao valor lido
    private var saudeVis = -1f

    // teste: relido no maximo a cada 2s, so em build debuggable.
    private var desdeTeste = 99f
    private fun lerTeste() {
        // desdeTeste starts at 99, so the first frame reads the property. After that it reads at
        // most once every 2 s, and never in non-debuggable builds.
        if (!debuggable || desdeTeste < 2f) return
        desdeTeste = 0f
        // Any reflection failure, or an empty or non-numeric value, yields null, so consumption
        // falls back to the car data.
        consTeste = try {
            val sp = Class.forName("android.os.SystemProperties")
            (sp.getMethod("get", String::class.java)
                .invoke(null, "debug.voltscreen.consumo") as String)
                .replace(",", ".").toFloatOrNull() // null/"" -> volta ao consumo real
        } catch (e: Throwable) { null }
    }

    override fun draw(c: Canvas, w: Float, h: Float, dt: Float, d: DadosCarro) {
        time += dt
        desdeTeste += dt
        lerTeste()
        // consumo real (ou o da debug property, se setado). Teste em vida:
        //   adb shell setprop debug.voltscreen.consumo 9.5
        val consRaw = consTeste ?: d.consumo ?: d.consumoTotal
        val saudeAlvo = saude(consRaw)
        // The first frame snaps straight to the target. After that it closes 0.8·dt of the gap per
        // frame, capped at 1 so a long frame cannot overshoot.
        saudeVis = if (saudeVis < 0f) saudeAlvo
                   else saudeVis + (saudeAlvo - saudeVis) * minOf(1f, dt * 0.8f)
        val s = saudeVis
        // Stage example: 7500 km gives 7500/3000 = 2, plus 1, so stage 3. From 27000 km it stays
        // at 10, and with no odometer it shows 5.
        val odo = d.odometroKm  // km lifetime
        // --- estagio por km rodado: um a cada 3000 km, ate a adulta (10) ---
        val estagio = if (odo != null) ((odo / 3000f).toInt() + 1).coerceIn(1, 10) else 5

        val hora = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
        // Night runs from 18:00 to 05:59 local time.
        val novoNoite = hora < 6 || hora >= 18

        // LinearGradient cacheado (so recria ao mudar tamanho ou dia/noite)
        if (w != chaveW || h != chaveH || novoNoite != noite) {
            // The gradient depends on height and night, so it is rebuilt only when one of those
            // changes.
            chaveW = w; chaveH = h; noite = novoNoite
            skyGradient = if (noite) LinearGradient(0f, 0f, 0f, h, intArrayOf(
                0xFF040812.toInt(), 0xFF0B1630.toInt(), 0xFF101B2E.toInt()), floatArrayOf(0f, 0.6f, 1f), Shader.TileMode.CLAMP)
            else LinearGradient(0f, 0f, 0f, h, intArrayOf(
                0xFF3B8FD6.toInt(), 0xFF8CC8EC.toInt(), 0xFFD6EEF7.toInt()), floatArrayOf(0f, 0.6f, 1f), Shader.TileMode.CLAMP)
        }
        paint.shader = skyGradient
        c.drawRect(0f, 0f, w, h, paint)
        // Cleared so later fills with paint use plain colours.
        paint.shader = null

        val gy = h * 0.77f
        val verde = PaletaCapa.misturar(0xFF8A7A3A.toInt(), 0xFF3E8E4A.toInt(), s)
        val ramoCor = (if (noite) PaletaCapa.misturar(verde, 0xFF0A1410.toInt(), 0.6f) else verde)

        // --- colina macia: soma de dois senos ---
        path.reset(); path.moveTo(0f, h)
        var gx = 0f
        // The loop runs past w so the last sample reaches the right edge despite float steps.
        while (gx <= w + 10) {
            val nx = gx / w
            path.lineTo(gx, gy + h * 0.020f * sin(nx * 5f) + h * 0.012f * sin(nx * 13f))
            gx += w / 40f
        }
        path.lineTo(w, h); path.close()
        paint.color = ramoCor; c.drawPath(path, paint)

        // --- sombra na base do tronco (no topo da colina) ---
        paint.color = PaletaCapa.misturar(ramoCor, 0xFF000000.toInt(), 0.35f)
        c.drawOval(w * 0.4f, gy - h * 0.012f, w * 0.6f, gy + h * 0.030f, paint)

        // --- galhos: cada no desenha o segmento da sua base ate a ponta,
        // que vira a base dos dois filhos ---
        val stg = 0.55f + (estagio - 1) * 0.45f / 9f  // 0.55x (semente) -> 1.0x (adulta)
        // Scale runs from 0.55 at stage 1 to 1.0 at stage 10; for example, stage 5 gives 0.75.
        val nodeLen = h * 0.16f * stg
        // SPORT multiplies sway by 2.2, and 80 km/h doubles it again.
        val sway = (if (d.modo == "SPORT") 2.2f else 1f) * (1f + d.velocidade / 80f)
        // os pais sempre vem antes dos filhos no array, entao basta um laco
        nodeX[0] = w * 0.5f; nodeY[0] = gy
        nodeAngle[0] = -1.5708f + sin(time * 0.6f) * 0.015f * sway  // -PI/2 (cima)
        for (i in 0 until Nn) {
            // Level of node i is floor(log2(i+1)): node 0 is level 0, nodes 1–2 are level 1, and
            // nodes 127–254 are level 7, the tips.
            val niv = 31 - Integer.numberOfLeadingZeros(i + 1)
            val primeiroFilho = 2 * i + 1
            // Tip nodes have no segment of their own. Their base position and angle come from the
            // parent's pass, since parents always precede children in the array.
            if (primeiroFilho >= Nn) continue  // ultimo nivel: sem segmento proprio
            // Each level is 0.74 times as long as the one above. Level 3, for example, is about
            // 0.405 of nodeLen.
            val fcomp = nodeLen * 0.74.pow(niv).toFloat() * compF[i]
            val ex = nodeX[i] + fcomp * cos(nodeAngle[i])
            val ey = nodeY[i] + fcomp * sin(nodeAngle[i])
            for (f in 0 until 2) {
                val ci = primeiroFilho + f
                // balanco do galho (cresce com a velocidade), defasado por nivel e por no
                val k = sin(time * (0.9f + niv * 0.15f) + niv * 0.6f + ci * 0.1f) *
                        0.035f * sway * (niv + 1) / 4f
                nodeAngle[ci] = nodeAngle[i] + angBase[ci] + k
                nodeX[ci] = ex
                nodeY[ci] = ey
            }
            val esp = max(1.5f, h * 0.03f * stg * 0.66.pow(niv).toFloat())
            traco.color = if (noite) 0xFF2A2018.toInt() else 0xFF5A4030.toInt()
            traco.strokeWidth = esp
            c.drawLine(nodeX[i], nodeY[i], ex, ey, traco)
        }

        // --- copa: cachos de bolas nas pontas dos dois ultimos niveis,
        // com variacao de tom e tamanho por bola ---
        val foliage = if (noite) 0xFF1F5A34.toInt() else 0xFF3FAE55.toInt()   // verde escuro (base)
        val olive = if (noite) 0xFF5A4A20.toInt() else 0xFFC9A227.toInt()      // oliva clara

        // mais saude -> mais bolas por ponta (1..4)
        val sub = 1 + (s * 3f).roundToInt()
        val spread = h * 0.028f * (0.8f + stg * 0.3f)  // raio do cacho

        // primeiro no do ultimo nivel (onde caem folhas e brotam flores)
        val topNodeStart = (1 shl PROFUNDIDADE) - 1

        // Starts at 63, the first node of level 6, so clusters sit on the last two levels. Level 7
        // nodes use a virtual segment length that is never drawn as a branch.
        for (i in (1 shl (PROFUNDIDADE - 1)) - 1 until Nn) {
            val niv = 31 - Integer.numberOfLeadingZeros(i + 1)

            if (niv < PROFUNDIDADE - 1) continue

            val fcomp = nodeLen * 0.74.pow(niv).toFloat() * compF[i]
            val ex = nodeX[i] + fcomp * cos(nodeAngle[i]) * 0.8f
            val ey = nodeY[i] + fcomp * sin(nodeAngle[i]) * 0.8f

            for (b in 0 until sub) {
                // At most 4 balls per tip, so bi stays within i*4..i*4+3 and inside the Nn*4
                // offset arrays.
                val bi = i * 4 + b
                val cx = ex + jitterX[bi] * spread * 1.3f
                val cy = ey + jitterY[bi] * spread
                val r = spread * (0.65f + toneFactors[bi] * 0.35f)

                val shade = ((toneFactors[bi] - 0.5f) * 0.35f + s).coerceIn(0f, 1f)
                val base = PaletaCapa.misturar(olive, foliage, shade)
                paint.color = PaletaCapa.misturar(base, -1, toneFactors[bi] * 0.12f)
                c.drawCircle(cx, cy, r, paint)
            }
        }

        // flores: brotam conforme a saude, nas pontas do ultimo nivel,
        // cinco petalas em volta de um centro.
        if (s > 0.72f) {
            // Flower size and alpha ramp from 0 at s = 0.72 to full at s = 0.92.
            val fa = ((s - 0.72f) / 0.2f).coerceIn(0f, 1f)
            for (i in topNodeStart until Nn) {
                // Only even tips flower. i % 4 then alternates the petal colour between those
                // tips.
                if (i % 2 != 0) continue
                val fcomp = nodeLen * 0.74.pow(PROFUNDIDADE).toFloat() * compF[i]
                val ex = nodeX[i] + fcomp * cos(nodeAngle[i]) * 0.8f
                val ey = nodeY[i] + fcomp * sin(nodeAngle[i]) * 0.8f
                // Offset slot 1 of the node, shared with the second foliage ball, so the flower
                // sits on that ball.
                val fci = i * 4 + 1
                val bx = ex + jitterX[fci] * spread * 1.2f
                val by = ey + jitterY[fci] * spread
                val pr = spread * 0.30f * (0.6f + fa * 0.4f)
                val alfa = (240 * fa).toInt()
                // petalas rosa ou claras, alternando por i
                paint.color = Estilo.comAlfa(if (i % 4 == 0) 0xFF9CCB else 0xFFF4FA, alfa)
                for (p in 0 until 5) {
                    // 1.2566 is 2π/5, giving five evenly spaced petals. Adding i rotates each
                    // flower differently.
                    val ang = p * 1.2566f + i
                    c.drawCircle(bx + cos(ang) * pr, by + sin(ang) * pr, pr * 0.75f, paint)
                }
                paint.color = Estilo.comAlfa(0xFFD34A, alfa)
                c.drawCircle(bx, by, pr * 0.55f, paint)
            }
        }

        // --- folhas caindo: soltam mais quanto pior a saude, com um
        // patamar minimo mesmo para a arvore saudavel ---
        val perSec = 0.06f + max(0f, 0.65f - s) * 4f
        // Spawning is a per-frame chance of perSec·dt. At s = 0.6 that is 0.06 + 0.05·4 = 0.26
        // leaves/s; at s = 0 it is 2.66/s. If all 40 slots are alive, nothing spawns.
        if (Math.random() < perSec * dt) {
            val slot = fVida.indexOfFirst { it <= 0f }
            if (slot >= 0) {
                // The clamp keeps the index inside the tip level, 127..254.
                val f = topNodeStart + (Math.random() * (Nn - topNodeStart)).toInt().coerceAtMost(Nn - topNodeStart - 1)
                fX[slot] = nodeX[f]; fY[slot] = nodeY[f]
                // deriva lateral, maior com o balanco
                fVel[slot] = (Math.random().toFloat() + 0.3f) * h * 0.09f * sway
                fVida[slot] = 1f
                fFase[slot] = (Math.random() * 6.28).toFloat()  // fase pro tint + giro
            }
        }
        for (f in 0 until MAXF) {
            if (fVida[f] <= 0f) continue
            // queda em velocidade constante + deriva lateral com leve oscilacao;
            // ao tocar o solo a folha some aos poucos
            val fallSpeed = h * 0.16f
            fY[f] += fallSpeed * dt
            fX[f] += fVel[f] * dt + sin(time * 2.2f + fFase[f]) * h * 0.06f * dt
            // A landed leaf is pinned to ground level and fades from life 1 to 0 over 1.2 s. Life
            // 0 frees its slot.
            if (fY[f] >= gy) { fY[f] = gy; fVida[f] -= dt / 1.2f }
            // fFase is in [0, 6.28), so lt falls in [0, 1) and picks the leaf tint.
            val lt = fFase[f] / 6.28f
            val corFolha = PaletaCapa.misturar(0xFFE0A93A.toInt(), 0xFFC4602A.toInt(), lt)
            paint.color = Estilo.comAlfa(corFolha, (230 * fVida[f].coerceIn(0f, 1f)).toInt())
            // gira em volta do proprio centro
            c.save()
            c.rotate(sin(time * 3f + fFase[f]) * 50f, fX[f], fY[f])
            c.drawOval(fX[f] - spread * 0.35f, fY[f] - 0.2f * spread, fX[f] + spread * 0.35f, fY[f] + 0.2f * spread, paint)
            c.restore()
        }

        // --- vagalumes noturnos ---
        if (noite && s > 0.55f) {
            // Fireflies fade in from s = 0.55 and reach full brightness at s = 1.
            val a = (s - 0.55f) / 0.45f
            for (v in 0 until vagalumes) {
                val ex = w * (0.3f + vx[v] * 0.4f) + sin(time * 0.5f + vfase[v]) * w * 0.04f
                val ey = h * vy[v] + cos(time * 0.7f + vfase[v]) * h * 0.03f
                val br = (0.5f + 0.5f * sin(time * 2.5f + vfase[v] * 3f)) * a
                paint.color = Estilo.comAlfa(0xFFF3A0, (60 * br).toInt())
                c.drawCircle(ex, ey, h * 0.012f, paint)
                paint.color = Estilo.comAlfa(0xFFFBD0, (230 * br).toInt())
                c.drawCircle(ex, ey, h * 0.0035f, paint)
            }
        }

        hud(c, w, h, consRaw, s, estagio, odo)
    }

    private val vagalumes = 14
    private val vx = FloatArray(vagalumes); private val vy = FloatArray(vagalumes)
    private val vfase = FloatArray(vagalumes)

    private fun hud(canvas: Canvas, w: Float, h: Float, cons: Float?, s: Float, estagio: Int, odo: Float?) {
        val (label, cor, faixa) = when {
            cons == null -> Triple("--", DIM, "")
            cons <= 11.5f -> Triple("EXCELENTE", 0xFF7CF29A.toInt(), "Sua árvore está florindo")
            cons <= 13.5f -> Triple("BOM", 0xFFB9F27C.toInt(), "Dirija suave para ela florescer")
            cons <= 15.5f -> Triple("REGULAR", 0xFFFFD166.toInt(), "Acelere com calma e use a regeneração")
            else -> Triple("ALTO", 0xFFFF8A65.toInt(), "Folhas caindo: tire o pé antes e antecipe as frenagens")
        }
        val M = w * 0.045f

        drawText(canvas, "CONSUMO · ÚLTIMOS 50 KM", M, h * 0.36f, h * 0.022f, DIM, Estilo.condensada, esp = 0.12f)
        val valor = if (cons != null) String.format(Estilo.PT, "%.1f", cons) else "--"
        drawText(canvas, valor, M, h * 0.47f, h * 0.105f, BRANCO, Estilo.condensada)
        // Matches the value's text size so measureText gives its drawn width for placing the unit
        // label.
        txt.textSize = h * 0.105f
        drawText(canvas, "kWh/100 km", M + txt.measureText(valor) + h * 0.012f,
            h * 0.47f, h * 0.026f, DIM, Estilo.condensada)

        drawText(canvas, label, M, h * 0.52f, h * 0.034f, cor, Estilo.condensada, esp = 0.1f)
        val x2 = w * 0.23f; val yb = h * 0.565f
        traco.strokeWidth = h * 0.012f
        traco.color = 0x33FFFFFF
        canvas.drawLine(M, yb, x2, yb, traco)
        traco.color = cor
        // The bar is kept at 3% or more so it stays visible at zero health.
        canvas.drawLine(M, yb, M + (x2 - M) * s.coerceAtLeast(0.03f), yb, traco)
        if (faixa.isNotEmpty()) drawText(canvas, faixa, M, h * 0.61f, h * 0.022f, DIM, Estilo.condensadaLeve)

        val R = w * 0.955f
        drawText(canvas, "SUA ÁRVORE", R, h * 0.36f, h * 0.022f, DIM, Estilo.condensada,
            Paint.Align.RIGHT, 0.12f)
        drawText(canvas, estagio.toString(), R - h * 0.075f, h * 0.47f, h * 0.105f, BRANCO,
            Estilo.condensada, Paint.Align.RIGHT)
        drawText(canvas, "/ 10", R, h * 0.47f, h * 0.034f, DIM, Estilo.condensada,
            Paint.Align.RIGHT)
        drawText(canvas, "ESTÁGIO", R, h * 0.52f, h * 0.030f, 0xFF7CF29A.toInt(), Estilo.condensada,
            Paint.Align.RIGHT, 0.1f)
        // proxima fase em km
        val proxi = if (odo != null) {
            // Remaining km is stage·3000 − odo; for example, 7500 km at stage 3 leaves 1500 km.
            if (estagio >= 10) "árvore adulta"
            else String.format(Estilo.PT, "cresce em %,.0f km", estagio * 3000f - odo)
        } else ""
        drawText(canvas, proxi, R, h * 0.565f, h * 0.024f, DIM, Estilo.condensada,
            Paint.Align.RIGHT)
    }

    /**
     * 50 ms per frame is about 20 fps.
     */
    override fun intervaloMs(d: DadosCarro): Long = 50L
}
