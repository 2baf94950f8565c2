/*
 * Animates a sky scene that follows the real sun and moon. At most every 20 seconds, or every 2
 * seconds while a simulated hour is set, it recomputes sunrise, sunset, a sun-height value and the
 * moon phase from the last known position and the clock. It then bakes the sky gradient and the
 * sun or moon glow into a cached bitmap. Each frame blits that bitmap and draws stars, the sun or
 * moon disc, clouds, three scrolling hill layers, town lights and a text panel on top. `elev`,
 * `fase`, `nascer` and `por` are written by `calcular` and read by every drawing step. `carregar`
 * must run before `draw` so the star and cloud arrays are filled.
 */
package com.solralin.wallpaper.modes

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import android.location.LocationManager

import com.solralin.wallpaper.utils.Cidades

import java.util.Calendar
import java.util.Random
import java.util.TimeZone

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin

class CeuRealDynamic : Dinamico {

    override var corTema = 0

    /**
     * Default coordinates, used until a location fix is read; the sign of `lat` also picks the
     * hemisphere in `desenharLua`.
     */
    private var lat = -23.55; private var lon = -46.63
    private var temPosicao = false
    private var lm: LocationManager? = null
    private var elev = 0f
    private var fase = 0.0
    /**
     * Sunrise and sunset in minutes since local midnight; the defaults are 06:00 and 18:00.
     */
    private var nascer = 360.0; private var por = 1080.0
    private var minutoAgora = 0.0; private var temSol = false; private var temLua = false
    private var cidade: String? = null

    /**
     * `desdeCeu` starts at 99 so the first frame bakes the sky at once; `chaveW`/`chaveH` hold the
     * size the bitmap was baked for.
     */
    private var ceu: Bitmap? = null; private var chaveW = 0f; private var chaveH = 0f; private var desdeCeu = 99f
    private val sol = FloatArray(2); private val lua = FloatArray(2)

    private val p = Paint(Paint.ANTI_ALIAS_FLAG)
    private val txt = Paint(Paint.ANTI_ALIAS_FLAG)
    private val filtro = Paint(Paint.FILTER_BITMAP_FLAG)
    private val r = RectF(); private val path = Path(); private var t = 0f

    /**
     * Per-star x and y fractions of the screen, twinkle rate and twinkle phase.
     */
    private val NE = 110; private val ex = FloatArray(NE); private val ey = FloatArray(NE); private val et = FloatArray(NE); private val ef = FloatArray(NE)

    private var horaTeste: Double? = null
    private var desdeTeste = 99f
    private var debuggable = false
    private val NN = 6; private val nx = FloatArray(NN); private val ny = FloatArray(NN); private val nEsc = FloatArray(NN); private val nVel = FloatArray(NN)
    /**
     * Horizontal scroll offset in pixels for each of the three hill layers.
     */
    private val desloc = FloatArray(3)
    /**
     * Each palette is three sky stops, from top to horizon.
     */
    private val NOITE = intArrayOf(0xFF03050E.toInt(), 0xFF0A1028.toInt(), 0xFF141C3C.toInt())
    private val AURORA = intArrayOf(0xFF1A2152.toInt(), 0xFF8E4A7A.toInt(), 0xFFFF9A52.toInt())
    private val DOURADO = intArrayOf(0xFF3A6FBF.toInt(), 0xFF8DB8E0.toInt(), 0xFFFFD08A.toInt())
    private val DIA = intArrayOf(0xFF1F6FD1.toInt(), 0xFF5EA4EC.toInt(), 0xFFB8DEF7.toInt())

    /**
     * Takes the newest fix across the GPS, network and passive providers. A provider that throws
     * is skipped, and any other failure keeps the previous position.
     */
    private fun lerPosicao() {
        val m = lm ?: return
        try {
            // Localização mais recente entre os provedores disponíveis
            val any = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER)
                .mapNotNull { runCatching { m.getLastKnownLocation(it) }.getOrNull() }
                .maxByOrNull { it.time } ?: return
            // Updates only on the first fix or after a move of more than 0.01 degrees, so the city
            // label is not looked up on every recompute.
            if (!temPosicao || abs(any.latitude - lat) > 0.01 || abs(any.longitude - lon) > 0.01) {
                lat = any.latitude; lon = any.longitude; temPosicao = true
                cidade = Cidades.rotulo(lat, lon)
            }
        } catch (_: Throwable) {}
    }

    /**
     * The fixed seed 7 gives the same star and cloud layout on every load. Stars fall between 0.28
     * and 0.66 of the height, clouds between 0.33 and 0.53.
     */
    override fun carregar(ctx: Context) {
        debuggable = (ctx.applicationInfo.flags and android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0
        lm = try { ctx.getSystemService(Context.LOCATION_SERVICE) as LocationManager } catch (_: Throwable) { null }
        lerPosicao()
        val rnd = Random(7)
        for (i in 0 until NE) { ex[i] = rnd.nextFloat(); ey[i] = 0.28f + rnd.nextFloat() * 0.38f
            et[i] = 0.4f + rnd.nextFloat() * 0.9f; ef[i] = rnd.nextFloat() * 6.28f }
        for (i in 0 until NN) { nx[i] = rnd.nextFloat(); ny[i] = 0.33f + rnd.nextFloat() * 0.2f
            nEsc[i] = 0.6f + rnd.nextFloat() * 0.8f; nVel[i] = 0.004f + rnd.nextFloat() * 0.006f }
    }

    override fun liberar() { ceu?.recycle(); ceu = null }

    /**
     * Uses a shorter frame interval while the vehicle is moving.
     */
    override fun intervaloMs(d: DadosCarro): Long = if (d.velocidade > 1f) 40L else 66L

    /**
     * Computes the solar day from day-of-year approximations of the equation of time and the
     * declination. A simulated hour, when set, replaces the clock minute.
     */
    private fun calcular() {
        lerPosicao()
        val cal = Calendar.getInstance()
        val dAno = (cal.get(Calendar.DAY_OF_YEAR) - 1).toDouble()
        minutoAgora = horaTeste ?: (cal.get(Calendar.HOUR_OF_DAY) * 60.0 + cal.get(Calendar.MINUTE) + cal.get(Calendar.SECOND) / 60.0)
        // Equação do tempo (min) e declinação solar (rad) pelo dia do ano
        val g = 2.0 * PI / 365.0 * dAno
        val eot = 229.18 * (0.000075 + 0.001868 * cos(g) - 0.032077 * sin(g) - 0.014615 * cos(2 * g) - 0.040849 * sin(2 * g))
        val dec = 0.006918 - 0.399912 * cos(g) + 0.070257 * sin(g) - 0.006758 * cos(2 * g) + 0.000907 * sin(2 * g) - 0.002697 * cos(3 * g) + 0.00148 * sin(3 * g)
        val latR = Math.toRadians(lat)
        // The 90.833° zenith allows for refraction and the sun's radius. The clamp makes polar day
        // or night give an hour angle of 0 or 180 instead of NaN.
        val cosH = (Math.cos(Math.toRadians(90.833)) / (Math.cos(latR) * cos(dec)) - Math.tan(latR) * Math.tan(dec)).coerceIn(-1.0, 1.0)
        val hDia = Math.toDegrees(Math.acos(cosH))
        val tz = TimeZone.getDefault().getOffset(cal.timeInMillis) / 60000.0
        // Four minutes per degree of hour angle and longitude. Example for `lon` -46.63, `hDia`
        // 90, `eot` 0 and `tz` -180: `nascer` = 720 − 173.5 − 180 ≈ 366.5, about 06:07, and `por`
        // ≈ 1086.5, about 18:07.
        nascer = 720 - 4 * (lon + hDia) - eot + tz; por = 720 - 4 * (lon - hDia) - eot + tz
        // This is a shaped value, not a true angle. It rises as a half sine from 0 to 1 and back
        // over the day, and is a negative half sine over the night. With a 360–1080 day, minute
        // 720 gives 1.
        elev = (if (minutoAgora in nascer..por) sin((minutoAgora - nascer) * PI / (por - nascer))
                else -sin(((minutoAgora - por + 1440) % 1440) * PI / (1440 - (por - nascer)))).toFloat()
        // Fase lunar 0..1 a partir de uma lua nova de referência
        fase = (((System.currentTimeMillis() - 947182440000L) / 86400000.0 % 29.530588853) + 29.530588853) % 29.530588853 / 29.530588853
    }

    /**
     * Blends the three stops pairwise, with the factor clamped to 0..1.
     */
    private fun mist(a: IntArray, b: IntArray, k: Float): IntArray {
        val o = IntArray(3)
        for (i in 0..2) o[i] = PaletaCapa.misturar(a[i], b[i], k.coerceIn(0f, 1f))
        return o
    }
    /**
     * Piecewise blend by elevation. For example, `elev` −0.09 gives a 50% mix of night and dawn.
     */
    private fun coresCeu(): IntArray {
        val e = elev
        if (e < -0.18f) return NOITE
        if (e < 0f) return mist(NOITE, AURORA, (e + 0.18f) / 0.18f)
        if (e < 0.12f) return mist(AURORA, DOURADO, e / 0.12f)
        if (e < 0.35f) return mist(DOURADO, DIA, (e - 0.12f) / 0.23f)
        return DIA
    }
    /**
     * 0 at `elev` ≥ −0.02 and 1 at `elev` ≤ −0.22; for example, −0.12 gives 0.5.
     */
    private fun noite(): Float = ((-elev - 0.02f) / 0.20f).coerceIn(0f, 1f)

    /**
     * Maps progress 0..1 to x from 10% to 90% of the width. y runs from 63% of the height at both
     * ends up to 37% at the midpoint.
     */
    private fun arco(frac: Double, w: Float, h: Float, out: FloatArray) {
        val k = frac.coerceIn(0.0, 1.0).toFloat()
        out[0] = w * (0.10f + 0.80f * k)
        out[1] = h * 0.63f - (h * 0.63f - h * 0.37f) * sin(PI.toFloat() * k)
    }

    /**
     * Reuses the cached bitmap when its size matches, and otherwise recycles it and allocates a
     * new one. The gradient covers the top 72%, and CLAMP fills the rest with the horizon colour.
     */
    private fun assarCeu(w: Float, h: Float) {
        val W = w.toInt(); val H = h.toInt()
        val bm = ceu?.takeIf { !it.isRecycled && it.width == W && it.height == H }
            ?: Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888).also { ceu?.recycle(); ceu = it }
        val c = Canvas(bm)
        val cs = coresCeu()
        p.shader = LinearGradient(0f, 0f, 0f, h * 0.72f, cs, floatArrayOf(0f, 0.55f, 1f), Shader.TileMode.CLAMP)
        c.drawRect(0f, 0f, w, h, p); p.shader = null
        // The glow radius grows as the sun sinks: 0.22h at `elev` 1 and 0.47h at `elev` 0.
        if (temSol) { val rr = h * (0.22f + 0.25f * (1f - elev.coerceIn(0f, 1f)))
            p.shader = RadialGradient(sol[0], sol[1], rr, intArrayOf(Estilo.comAlfa(0xFFE6A0, (150 + 80 * (1f - elev.coerceIn(0f, 1f))).toInt()),
                Estilo.comAlfa(0xFF9A4C, (60 * (1f - elev.coerceIn(0f, 1f))).toInt()), 0xFF9A4C),
                floatArrayOf(0f, 0.4f, 1f), Shader.TileMode.CLAMP)
            c.drawCircle(sol[0], sol[1], rr, p); p.shader = null }
        // `v` peaks at 1 for a full moon (`fase` 0.5) and is 0 at new moon. The glow also fades
        // with `noite()` as it stood at bake time.
        if (temLua && noite() > 0f) { val rr = h * 0.20f; val v = 1f - abs((fase * 2 - 1).toFloat())
            p.shader = RadialGradient(lua[0], lua[1], rr, intArrayOf(Estilo.comAlfa(0xC8D8FF, (70 * v * noite()).toInt()), 0xC8D8FF), null, Shader.TileMode.CLAMP)
            c.drawCircle(lua[0], lua[1], rr, p); p.shader = null }
    }

    override fun draw(c: Canvas, w: Float, h: Float, dt: Float, d: DadosCarro) {
        t += dt; desdeCeu += dt
        desdeTeste += dt
        // Only in debuggable builds, and every 2 seconds, reads an "HH:MM" system property through
        // reflection and turns it into minutes. A change forces a rebake.
        if (debuggable && desdeTeste > 2f) {
            desdeTeste = 0f
            // Hora simulada "HH:MM" lida de uma propriedade de sistema
            val hora = try { (Class.forName("android.os.SystemProperties").getMethod("get", String::class.java).invoke(null, "debug.voltscreen.hora") as String)
                .takeIf { it.contains(":") }?.split(":")?.let { it[0].toDouble() * 60 + it[1].toDouble() } }
                catch (_: Throwable) { null }
            if (hora != horaTeste) { horaTeste = hora; desdeCeu = 99f }
        }
        // A size change invalidates the baked bitmap.
        if (w != chaveW || h != chaveH) { chaveW = w; chaveH = h; desdeCeu = 99f }
        // `&&` binds tighter than `||`, so the sky rebakes after 20 seconds, or after 2 seconds
        // when a test hour is active.
        if (desdeCeu > 20f || horaTeste != null && desdeCeu > 2f) { desdeCeu = 0f
            calcular(); temSol = minutoAgora in nascer..por
            if (temSol) arco((minutoAgora - nascer) / (por - nascer), w, h, sol)
            // Night progress is the minutes since sunset over the night's length. For a 360–1080
            // day, midnight gives 360/720 = 0.5, which puts the moon at the top of its arc.
            val noiteM = 1440.0 - (por - nascer); val passadoN = (minutoAgora - por + 1440) % 1440
            temLua = !temSol; if (temLua) arco(passadoN / noiteM, w, h, lua)
            assarCeu(w, h)
        }
        ceu?.takeIf { !it.isRecycled }?.let { bm -> c.drawBitmap(bm, 0f, 0f, null) }

        val noite = noite()
        if (noite > 0f) for (i in 0 until NE) {
            // Sem estrelas atrás dos textos laterais
            if (ex[i] !in 0.20f..0.80f && ey[i] in 0.31f..0.57f) continue
            // Brightness swings between 0.35 and 1, scaled by `noite`.
            val tw = (0.35f + 0.65f * (0.5f + 0.5f * sin(t * et[i] * 2f + ef[i]))) * noite
            p.color = Estilo.comAlfa(0xFFFFFF, (200 * tw).toInt())
            // `i % 5` gives five star sizes.
            c.drawCircle(ex[i] * w, ey[i] * h, h * (0.0012f + (i % 5) / 4f * 0.0022f), p)
        }
        if (temSol) { val lum = 1f - elev.coerceIn(0f, 1f)
            // The disc turns orange as the sun sinks, with a quadratic ramp.
            p.color = PaletaCapa.misturar(0xFFFFF4D6.toInt(), 0xFFFFA64D.toInt(), lum * lum)
            c.drawCircle(sol[0], sol[1], h * (0.042f), p) }
        if (temLua && noite > 0.05f) desenharLua(c, lua[0], lua[1], h * 0.036f, noite)
        val claro = if (noite > 0.6f) 0x33707A99 else if (elev < 0.15f) 0x88FFB38A.toInt() else 0xB0FFFFFF.toInt()
        p.color = claro
        // Drift speeds up with `velocidade`; at 40 it doubles. Wrapping from 1.25 to −0.25 keeps
        // the whole cloud off-screen while it jumps.
        for (i in 0 until NN) { nx[i] += nVel[i] * dt * (1f + d.velocidade / 40f); if (nx[i] > 1.25f) nx[i] = -0.25f
            val cx = nx[i] * w; val cy = ny[i] * h; val k = h * 0.05f * nEsc[i]
            r.set(cx - 2.2f * k, cy - 0.55f * k, cx + 2.2f * k, cy + 0.55f * k); c.drawOval(r, p)
            r.set(cx - 1.3f * k, cy - 1.05f * k, cx + 0.4f * k, cy + 0.35f * k); c.drawOval(r, p)
            r.set(cx - 0.2f * k, cy - 0.85f * k, cx + 1.4f * k, cy + 0.35f * k); c.drawOval(r, p)
        }
        val coresCeu = coresCeu()

        // The hills take the horizon colour darkened toward near-black, and nearer layers are
        // darker.
        val azM = PaletaCapa.misturar(coresCeu[2], 0xFF1A2236.toInt(), 0.55f)
        val azF = PaletaCapa.misturar(coresCeu[2], 0xFF0F1524.toInt(), 0.75f)
        val azP = PaletaCapa.misturar(coresCeu[2], 0xFF070A12.toInt(), 0.92f)
        val cs = intArrayOf(azM, azF, azP)
        val yb = floatArrayOf(0.60f, 0.66f, 0.73f)
        val yamp = floatArrayOf(0.06f, 0.07f, 0.06f)
        val ave = floatArrayOf(0.0040f, 0.0100f, 0.0220f)
        for (i in 0..2) {
            // Scroll grows with speed, and the nearest layer moves 5.5 times faster than the
            // farthest (0.022/0.004) for parallax.
            desloc[i] += (d.velocidade / 3.6f) * dt * ave[i] * w / 20f
            path.reset(); path.moveTo(0f, h)
            var x = 0f
            // Samples every w/64 pixels and runs past the right edge so the ridge reaches it.
            while (x <= w + 8f) {
                val u = (desloc[i] + x) / w
                // The sine weights sum to 1, so the ridge stays within `yb` ± `yamp` of the
                // height.
                val yw = h * (yb[i] - yamp[i] * (0.55f * sin(u * (i + 4f) + i) + 0.30f * sin(u * (2f * i + 11f) + 2f * i) + 0.15f * sin(u * 23f)))
                path.lineTo(x, yw); x += w / 64f
            }
            path.lineTo(w, h); path.close(); p.color = cs[i]; c.drawPath(path, p)
        }
        // 40 lights get fixed pseudo-random heights from `97.13*u`. Their x follows the nearest
        // hill's offset, wrapped into 0..w.
        if (noite > 0.3f) for (i in 0 until 40) { val u = i.toFloat(); val su = ((97.13f * u + desloc[2] * 0f) % 1f + 1f) % 1f
            val sx = ((0.0731f * u * w * 13f + -desloc[2]) % w + w) % w; val sy = h * (0.80f + su * 0.06f)
            p.color = Estilo.comAlfa(if (i % 3 == 0) 0xFFE2A0 else 0xFFC870,
                (180 * ((0.4f + 0.6f * (0.5f + 0.5f * sin(t * 1.3f + i))) * noite)).toInt()); c.drawCircle(sx, sy, h * 0.0022f, p) }
        hud(c, w, h, d, noite)
    }

    /**
     * Draws a dark disc, then a lit half on a side chosen from waxing or waning and the
     * hemisphere. An ellipse of half-width rr·|cos 2π·fase| is then drawn lit to widen the lit
     * area toward gibbous (f ≤ 0), or dark to cut it to a crescent. At `fase` 0.25 the ellipse has
     * zero width, leaving exactly half lit.
     */
    private fun desenharLua(c: Canvas, x: Float, y: Float, rr: Float, nt: Float) {
        val a = (255 * nt).toInt()
        p.color = Estilo.comAlfa(0x1A2238, a); c.drawCircle(x, y, rr, p)
        val sul = lat < 0
        val cres = fase < 0.5f
        val ilumDir = if (cres) !sul else sul
        val f = cos(fase.toFloat() * (2 * PI).toFloat())
        c.save(); path.reset()
        r.set(x - rr, y - rr, x + rr, y + rr)
        path.addArc(r, if (ilumDir) -90f else 90f, 180f)
        val mx = rr * abs(f); val elipse = RectF(x - mx, y - rr, x + mx, y + rr)
        val path2 = Path(); path2.addArc(r, if (ilumDir) -90f else 90f, 180f)
        p.color = Estilo.comAlfa(0xEEF2FF, a)
        if (f <= 0f) { c.drawPath(path2, p); c.drawOval(elipse, p) }
        else { c.drawPath(path2, p); p.color = Estilo.comAlfa(0x1A2238, a); c.drawOval(elipse, p) }
        c.restore()
        // Faint crater spots, whose alpha scales with `noite`.
        p.color = Estilo.comAlfa(0x8090B0, (40 * nt).toInt())
        c.drawCircle(x - rr * .30f, y - rr * .20f, rr * .18f, p)
        c.drawCircle(x + rr * .25f, y + rr * .30f, rr * .13f, p)
    }

    /**
     * Wraps any minute count into 0..1439; for example, −30 becomes 1410, shown as 23:30.
     */
    private fun hhmm(min: Double): String { val m = ((min % 1440) + 1440).toInt() % 1440; return "%02d:%02d".format(m / 60, m % 60) }
    /**
     * Quarters and full and new moon get narrow ±0.03 windows; the wider spans between them are
     * crescent or gibbous.
     */
    private fun nomeFase(): String = when {
        fase < 0.03 || fase > 0.97 -> "LUA NOVA"
        fase < 0.22 -> "LUA CRESCENTE"
        fase < 0.28 -> "QUARTO CRESCENTE"
        fase < 0.47 -> "CRESCENTE GIBOSA"
        fase < 0.53 -> "LUA CHEIA"
        fase < 0.72 -> "MINGUANTE GIBOSA"
        fase < 0.78 -> "QUARTO MINGUANTE"
        else -> "LUA MINGUANTE"
    }
    /**
     * The left column shows outside temperature, its band and the city with a pin icon. The right
     * column shows the next sun event and, at night, the moon phase.
     */
    private fun hud(c: Canvas, w: Float, h: Float, d: DadosCarro, noite: Float) {
        txt.setShadowLayer(h * 0.01f, 0f, h * 0.003f, 0x99000000.toInt())
        val flankX = w * 0.045f
        Estilo.texto(c, txt, "LÁ FORA", flankX, h * (0.36f), h * (0.024f), 0xCCFFFFFF.toInt(), Estilo.condensada, espaco = 0.12f)
        val temp = d.tempExterna?.let { "$it°" } ?: "--°"
        Estilo.texto(c, txt, temp, flankX, h * (0.49f), h * (0.130f), 0xF2FFFFFF.toInt(), Estilo.condensada)
        // Bands use lower bounds, so 26 gives AGRADÁVEL.
        val faixa = d.tempExterna?.let { t -> when { t >= 32 -> "CALOR"; t >= 25 -> "AGRADÁVEL"; t >= 17 -> "AMENO"; else -> "FRIO" } }
        if (faixa != null) Estilo.texto(c, txt, faixa, flankX, h * 0.540f, h * 0.030f, 0xCCFFFFFF.toInt(), Estilo.condensada, espaco = 0.10f)
        cidade?.let {
            // Ícone de marcador antes do nome da cidade
            val base = h * 0.605f; val pr = h * 0.011f
            p.color = 0xF2FFFFFF.toInt()
            // The pin is a circle above a triangle with its tip at the text baseline, plus a dark
            // dot punched into the circle.
            val px = flankX + pr; val py = base - 1.6f * pr
            c.drawCircle(px, py, pr, p)
            path.reset()
            val py2 = base - 1.3f * pr
            path.moveTo(flankX + 0.1f * pr, py2); path.lineTo(px, base); path.lineTo(flankX + 1.9f * pr, py2); path.close()
            c.drawPath(path, p)
            p.color = 0xFF1A2238.toInt()
            c.drawCircle(px, py, 0.42f * pr, p)
            Estilo.texto(c, txt, it, flankX + pr * 2.8f, base, h * 0.026f, 0xF2FFFFFF.toInt(), Estilo.condensada, espaco = 0.08f)
        }
        val x = w * 0.955f
        // While the current minute is inside the day it shows sunset; otherwise it shows sunrise,
        // which after midnight is the same day's sunrise.
        val (rot, valor) = if (minutoAgora in nascer..por) "PÔR DO SOL" to hhmm(por) else "NASCER DO SOL" to hhmm(nascer)
        Estilo.texto(c, txt, rot, x, h * (0.36f), h * (0.024f), 0xCCFFFFFF.toInt(), Estilo.condensada, Paint.Align.RIGHT, espaco = 0.12f)
        Estilo.texto(c, txt, valor, x, h * (0.47f), h * (0.085f), 0xF2FFFFFF.toInt(), Estilo.condensada, Paint.Align.RIGHT)
        if (noite > 0.3f) Estilo.texto(c, txt, nomeFase(), x, h * (0.52f), h * (0.026f), 0xCCFFFFFF.toInt(), Estilo.condensada, Paint.Align.RIGHT, espaco = 0.10f)
        // Clears the shadow so the shared `txt` paint carries none into later use.
        txt.clearShadowLayer()
    }
}
