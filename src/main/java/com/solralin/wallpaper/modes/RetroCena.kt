/*
 * Draws every retro wallpaper style onto whatever Canvas it is given, sizing everything from the
 * canvas width and height. desenhar picks the scene for a style, while nivelVu moves the VU needle
 * one step and the caller keeps the result between frames. The clocks read the device time
 * themselves, whereas the moving scenes are driven only by the caller's clock t. Every scene draws
 * through one shared Paint, RectF and Calendar, so each helper sets every paint field it relies on
 * before drawing. The Enduro and Top Gear scenes share the road drawn by estrada.
 */
package com.solralin.wallpaper.modes

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import com.solralin.wallpaper.model.RetroStyle
import com.solralin.wallpaper.utils.Musica
import java.util.Calendar
import java.util.Locale
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin

/**
 * Draws each [RetroStyle] full canvas: the clocks and the VU meter that RetroTick shows, the
 * scenes of DemoTickRunnable. The wallpaper engine and [RetroView] both draw through here.
 * `t` is a clock in seconds; `nivel` is the VU needle, 0..1.
 */
object RetroCena {
    /**
     * Holds whatever the last call left, such as textAlign from texto or the ROUND cap from traco,
     * so each drawing path sets style and color itself before drawing.
     */
    private val p = Paint(Paint.ANTI_ALIAS_FLAG)
    private val r = RectF()
    /**
     * Reused by both clocks, and each of them sets timeInMillis to now before reading any field.
     */
    private val cal = Calendar.getInstance()
    private val MONO = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD)
    private val SERIFA = Typeface.create(Typeface.SERIF, Typeface.BOLD)

    /** Position of a VU value (dB) on the scale, 0 at -20 and 1 at +3, as on a real VU face. */
    private fun posVu(db: Float) = (10f.pow(db / 20f) - 0.1f) / (10f.pow(3f / 20f) - 0.1f)
    /**
     * About 0.686: posVu(0) = 0.9 / (10^0.15 − 0.1) ≈ 0.9 / 1.3125, so 0 VU sits about two thirds
     * of the way along the scale.
     */
    private val ZERO_VU = posVu(0f)

    /**
     * The clock styles ignore t and the non-VU styles ignore nivel; P1Y Classic reads only the
     * system time.
     */
    fun desenhar(c: Canvas, estilo: RetroStyle, t: Float, nivel: Float) = when (estilo) {
        RetroStyle.P1Y_CLASSIC -> p1yClassic(c)
        RetroStyle.P80_BLUE -> p80Blue(c, t)
        RetroStyle.VU_METER -> vuMeter(c, nivel)
        RetroStyle.ENDURO -> enduro(c, t)
        RetroStyle.ARCADE -> arcade(c, t)
        RetroStyle.TOP_GEAR -> topGear(c, t)
    }

    /** The needle's next place (one 16 ms step) toward the music's level: Musica.energia 1, the
     *  music's recent average, reads 0 VU; silence rests it at the left. */
    fun nivelVu(anterior: Float): Float {
        // With energia 1 the target is ZERO_VU; any energia above about 1.46 is clamped to 1, the
        // right end of the scale.
        val alvo = (Musica.energia * ZERO_VU).coerceIn(0f, 1f)
        // Closes 15% of the gap per step. Starting from 0 with a target of 0.686, the first step
        // gives 0.103, and after 15 steps (about 240 ms) the needle is at roughly 91% of the
        // target.
        return anterior + (alvo - anterior) * 0.15f
    }

    private fun texto(c: Canvas, s: String, x: Float, y: Float, tam: Float, cor: Int,
                      al: Paint.Align = Paint.Align.LEFT, fonte: Typeface = MONO) {
        // Sets every text field on each call, because the shared Paint may hold a stroke style or
        // another font from the previous caller.
        p.style = Paint.Style.FILL; p.typeface = fonte; p.textSize = tam; p.color = cor; p.textAlign = al
        c.drawText(s, x, y, p)
    }

    /** A line along the direction [graus] (clockwise from 12 o'clock), from radius r0 to r1. */
    private fun raio(c: Canvas, cx: Float, cy: Float, graus: Float, r0: Float, r1: Float) {
        val a = Math.toRadians(graus.toDouble())
        // Canvas y grows downward, so y is −cos. At 90° this gives (1, 0), pointing at 3 o'clock.
        val sx = sin(a).toFloat(); val sy = -cos(a).toFloat()
        c.drawLine(cx + sx * r0, cy + sy * r0, cx + sx * r1, cy + sy * r1, p)
    }

    private fun traco(cor: Int, largura: Float) {
        p.style = Paint.Style.STROKE; p.color = cor; p.strokeWidth = largura; p.strokeCap = Paint.Cap.ROUND
    }

    /** P1Y Classic: a classic wall clock, cream face, numerals and black hands, at the device's time. */
    fun p1yClassic(c: Canvas) {
        val w = c.width.toFloat(); val h = c.height.toFloat()
        // The face radius is 42% of the shorter side, so the dial fits in both orientations.
        val cx = w / 2; val cy = h / 2; val ra = minOf(w, h) * 0.42f
        cal.timeInMillis = System.currentTimeMillis()
        val s = cal[Calendar.SECOND] + cal[Calendar.MILLISECOND] / 1000f
        val m = cal[Calendar.MINUTE] + s / 60f
        // HOUR runs 0..11 and carries the minute fraction, so at 3:30 hr is 3.5 and the hour hand
        // points at 105°.
        val hr = cal[Calendar.HOUR] + m / 60f
        c.drawColor(0xFF2B1D14.toInt())
        p.style = Paint.Style.FILL; p.color = 0xFFF3E9D2.toInt(); c.drawCircle(cx, cy, ra, p)
        traco(0xFF8A6A3C.toInt(), ra * 0.06f); c.drawCircle(cx, cy, ra, p)
        // Sixty ticks 6° apart. Every fifth tick is thicker and starts further in, at 0.82 of the
        // radius instead of 0.88.
        for (i in 0 until 60) { traco(Color.BLACK, if (i % 5 == 0) ra * 0.025f else ra * 0.008f); raio(c, cx, cy, i * 6f, if (i % 5 == 0) ra * 0.82f else ra * 0.88f, ra * 0.93f) }
        for (i in 1..12) {
            val a = Math.toRadians(i * 30.0)
            // drawText uses y as the baseline, so the extra 5% of the radius lowers each numeral
            // to sit centred on its ring point.
            texto(c, "$i", cx + sin(a).toFloat() * ra * 0.68f, cy - cos(a).toFloat() * ra * 0.68f + ra * 0.05f,
                ra * 0.14f, Color.BLACK, Paint.Align.CENTER, SERIFA)
        }
        texto(c, "P1Y", cx, cy + ra * 0.38f, ra * 0.08f, 0xFF8A6A3C.toInt(), Paint.Align.CENTER, SERIFA)
        // A negative start radius makes each hand stick out past the centre as a short tail.
        traco(Color.BLACK, ra * 0.05f); raio(c, cx, cy, hr * 30f, -ra * 0.08f, ra * 0.5f)
        traco(Color.BLACK, ra * 0.03f); raio(c, cx, cy, m * 6f, -ra * 0.1f, ra * 0.76f)
        traco(0xFFC0281E.toInt(), ra * 0.012f); raio(c, cx, cy, s * 6f, -ra * 0.15f, ra * 0.86f)
        p.style = Paint.Style.FILL; c.drawCircle(cx, cy, ra * 0.03f, p)
    }

    /** P80 Blue: a blue digital display, hours and minutes with a blinking colon, date and seconds. */
    fun p80Blue(c: Canvas, t: Float) {
        val w = c.width.toFloat(); val h = c.height.toFloat()
        cal.timeInMillis = System.currentTimeMillis()
        c.drawColor(0xFF020A1E.toInt())
        p.style = Paint.Style.FILL; p.color = 0xFF0B2A6B.toInt()
        r.set(w * 0.1f, h * 0.2f, w * 0.9f, h * 0.8f); c.drawRoundRect(r, h * 0.04f, h * 0.04f, p)
        val tam = minOf(h * 0.32f, w * 0.13f)
        // A dim "88:88" at the same size and position gives the unlit segments behind the lit
        // digits.
        texto(c, "88:88", w / 2, h * 0.56f, tam, 0xFF123A85.toInt(), Paint.Align.CENTER)
        // The colon shows during the first half of each second of t. HOUR_OF_DAY gives the 24-hour
        // clock.
        val hora = String.format(Locale.US, "%02d%s%02d", cal[Calendar.HOUR_OF_DAY], if (t % 1f < 0.5f) ":" else " ", cal[Calendar.MINUTE])
        texto(c, hora, w / 2, h * 0.56f, tam, 0xFF6FD3FF.toInt(), Paint.Align.CENTER)
        // The pt-BR locale gives Portuguese weekday and month abbreviations, which are then
        // uppercased; the last field is the seconds.
        val data = String.format(Locale("pt", "BR"), "%1\$ta %1\$td %1\$tb   %2\$02d", cal, cal[Calendar.SECOND]).uppercase()
        texto(c, data, w / 2, h * 0.7f, tam * 0.25f, 0xFF6FD3FF.toInt(), Paint.Align.CENTER)
        texto(c, "P80", w * 0.12f, h * 0.27f, tam * 0.18f, 0xFF3F8FD8.toInt())
    }

    /** VU Meter: a lit meter face, the VU scale (-20..+3, red from 0) and the needle at [nivel]. */
    fun vuMeter(c: Canvas, nivel: Float) {
        val w = c.width.toFloat(); val h = c.height.toFloat()
        // The needle pivots at 80% of the height, and the radius is limited by both height and
        // width.
        val cx = w / 2; val cy = h * 0.8f; val ra = minOf(h * 0.5f, w * 0.4f)
        // Maps a scale position of 0..1 to −45°..+45° from 12 o'clock, the same measure raio uses.
        fun graus(f: Float) = -45f + 90f * f
        c.drawColor(0xFF1A1410.toInt())
        p.style = Paint.Style.FILL; p.color = 0xFFF2D9A0.toInt()
        r.set(cx - ra * 1.4f, h * 0.12f, cx + ra * 1.4f, h * 0.88f); c.drawRoundRect(r, h * 0.03f, h * 0.03f, p)
        r.set(cx - ra, cy - ra, cx + ra, cy + ra)
        // drawArc counts angles clockwise from 3 o'clock, so −135° is −45° from 12 o'clock. The
        // black arc covers the scale up to ZERO_VU and the red arc covers the rest.
        traco(Color.BLACK, ra * 0.012f); c.drawArc(r, -135f, 90f * ZERO_VU, false, p)
        traco(0xFFC0281E.toInt(), ra * 0.04f); c.drawArc(r, -135f + 90f * ZERO_VU, 90f * (1 - ZERO_VU), false, p)
        // Example: −10 dB gives posVu ≈ (0.316 − 0.1) / 1.3125 ≈ 0.165, so its tick is drawn at
        // about −30°.
        for (db in intArrayOf(-20, -10, -7, -5, -3, -2, -1, 0, 1, 2, 3)) {
            val g = graus(posVu(db.toFloat())); val cor = if (db > 0) 0xFFC0281E.toInt() else Color.BLACK
            traco(cor, ra * 0.012f); raio(c, cx, cy, g, ra, ra * 1.08f)
            val a = Math.toRadians(g.toDouble())
            texto(c, if (db > 0) "+$db" else "$db", cx + sin(a).toFloat() * ra * 1.17f, cy - cos(a).toFloat() * ra * 1.17f,
                ra * 0.08f, cor, Paint.Align.CENTER)
        }
        texto(c, "VU", cx, cy - ra * 0.4f, ra * 0.16f, Color.BLACK, Paint.Align.CENTER, SERIFA)
        if (!Musica.ativo) texto(c, "SEM ACESSO AO SOM", cx - ra * 1.3f, h * 0.2f, ra * 0.07f, 0xFF6B5A3A.toInt())
        // Clamped so the needle never leaves the printed scale.
        traco(0xFF111111.toInt(), ra * 0.012f); raio(c, cx, cy, graus(nivel.coerceIn(0f, 1f)), 0f, ra * 1.1f)
        p.style = Paint.Style.FILL; c.drawCircle(cx, cy, ra * 0.05f, p)
    }

    /** Pseudo-3D road from the horizon (45 % of the height) down: the stripes run toward the viewer
     *  with [t] and the road bends by [curva] (-1..1). */
    private fun estrada(c: Canvas, t: Float, curva: Float, grama: Int, grama2: Int, pista: Int, borda: Int) {
        val w = c.width.toFloat(); val h = c.height.toFloat(); val hor = h * 0.45f
        p.style = Paint.Style.FILL
        // Ninety horizontal slices from the horizon to the bottom edge. The +1 on y1 makes
        // neighbouring slices overlap by one pixel.
        for (i in 0 until 90) {
            // Whole pixels: the slices meet with no blended seam between them.
            val y0 = (hor + (h - hor) * i / 90).toInt().toFloat(); val y1 = (hor + (h - hor) * (i + 1) / 90).toInt() + 1f
            // z is 0 at the horizon and 1 at the bottom edge.
            val z = (y0 - hor) / (h - hor)
            val meia = w * (0.02f + 0.4f * z)
            // The bend scales with (1 − z)², so the road stays centred at the bottom. With curva 1
            // the road at the horizon is centred at 0.85 of the width.
            val x = w / 2 + curva * w * 0.35f * (1 - z) * (1 - z)
            // 4/(z + 0.02) falls from 200 at the horizon to about 3.9 at the bottom, so stripes
            // bunch up in the distance; t·10 scrolls them and the parity picks the colour.
            val listra = (4f / (z + 0.02f) + t * 10f).toInt() % 2 == 0
            p.color = if (listra) grama else grama2; c.drawRect(0f, y0, w, y1, p)
            // The kerb is 12% wider than the road and alternates between the border colour and
            // white.
            p.color = if (listra) borda else Color.WHITE; c.drawRect(x - meia * 1.12f, y0, x + meia * 1.12f, y1, p)
            p.color = pista; c.drawRect(x - meia, y0, x + meia, y1, p)
            if (listra) { p.color = Color.WHITE; c.drawRect(x - meia * 0.02f, y0, x + meia * 0.02f, y1, p) }
        }
    }

    /** Enduro: a dirt bike leaning into a winding country road, hills on the horizon, km counter. */
    fun enduro(c: Canvas, t: Float) {
        val w = c.width.toFloat(); val h = c.height.toFloat()
        // The bend swings between −1 and 1 with a period of 2π/0.4, about 15.7 s.
        val curva = sin(t * 0.4f)
        c.drawColor(0xFF6EC6FF.toInt())
        p.style = Paint.Style.FILL; p.color = 0xFF3E7D3A.toInt()
        for (i in 0 until 6) c.drawCircle((i * w / 4 + curva * w * 0.1f) % (w * 1.5f) - w * 0.1f, h * 0.45f, h * (0.08f + i % 3 * 0.04f), p)
        estrada(c, t, curva, 0xFF5DA130.toInt(), 0xFF4E8A28.toInt(), 0xFFA8865A.toInt(), 0xFFD04030.toInt())
        val bx = w / 2; val by = h * 0.95f; val u = h * 0.01f
        // Rotates about the wheel's contact point, leaning up to 15° against the bend. restore
        // stops the lean from reaching the labels.
        c.save(); c.rotate(-curva * 15f, bx, by)
        p.color = Color.BLACK; r.set(bx - 2.5f * u, by - 10 * u, bx + 2.5f * u, by); c.drawRoundRect(r, u, u, p)
        p.color = 0xFFE8531E.toInt(); c.drawRect(bx - 4 * u, by - 21 * u, bx + 4 * u, by - 9 * u, p)
        p.color = Color.BLACK; c.drawRect(bx - 7 * u, by - 18 * u, bx + 7 * u, by - 16.5f * u, p)
        p.color = 0xFFFFD400.toInt(); c.drawCircle(bx, by - 25 * u, 4.5f * u, p)
        c.restore()
        texto(c, "ENDURO", w * 0.03f, h * 0.09f, h * 0.06f, Color.WHITE)
        // The counter adds 30 km per second of t.
        texto(c, String.format(Locale.US, "%05d km", (t * 30).toInt()), w * 0.97f, h * 0.09f, h * 0.06f, Color.WHITE, Paint.Align.RIGHT)
    }

    private val INVASOR = arrayOf("  X     X  ", "   X   X   ", "  XXXXXXX  ", " XX XXX XX ",
        "XXXXXXXXXXX", "X XXXXXXX X", "X X     X X", "   XX XX   ")
    private val CORES_INVASOR = intArrayOf(0xFFFF4FD8.toInt(), 0xFF4FE3FF.toInt(), 0xFF7CFF4F.toInt(), 0xFFFFE14F.toInt())

    /** Arcade: rows of pixel invaders marching side to side over a cannon that fires, score on top. */
    fun arcade(c: Canvas, t: Float) {
        // One sprite pixel is 1/110 of the shorter side.
        val w = c.width.toFloat(); val h = c.height.toFloat(); val px = minOf(w, h) / 110f
        c.drawColor(Color.BLACK)
        p.style = Paint.Style.FILL
        val dx = sin(t * 0.6f) * w * 0.12f
        for (lin in 0 until 4) for (col in 0 until 8) {
            p.color = CORES_INVASOR[lin]
            // Columns sit 14 px apart and the sprites are 11 px wide. Starting 56 px left of
            // centre, the block spans from −56 to +53 px, and dx swings it by ±12% of the width.
            val x0 = w / 2 - 56 * px + col * 14 * px + dx; val y0 = h * 0.15f + lin * 11 * px
            for ((yy, s) in INVASOR.withIndex()) for ((xx, ch) in s.withIndex())
                if (ch == 'X') c.drawRect(x0 + xx * px, y0 + yy * px, x0 + (xx + 1) * px, y0 + (yy + 1) * px, p)
        }
        val x = w / 2 + sin(t * 1.3f) * w * 0.3f; val base = h * 0.9f
        p.color = 0xFF4FFF7C.toInt()
        c.drawRect(x - 6 * px, base - 3 * px, x + 6 * px, base, p); c.drawRect(x - px, base - 5 * px, x + px, base, p)
        c.drawRect(0f, h * 0.93f, w, h * 0.93f + px, p)
        // The shot restarts every 2/3 s at the cannon's muzzle and climbs 70% of the height.
        p.color = Color.WHITE; val tiro = base - 5 * px - (t * 1.5f % 1f) * h * 0.7f
        c.drawRect(x - px * 0.4f, tiro - 3 * px, x + px * 0.4f, tiro, p)
        // Counts in tens: at t = 12.34 the score is 123 × 10, shown as "SCORE 01230".
        texto(c, String.format(Locale.US, "SCORE %05d", (t * 10).toInt() * 10), w * 0.03f, h * 0.08f, h * 0.05f, Color.WHITE)
        texto(c, "ARCADE", w * 0.97f, h * 0.08f, h * 0.05f, Color.WHITE, Paint.Align.RIGHT)
    }

    /** Top Gear: a red sports car from behind on a highway at night, city skyline behind, speed and gear. */
    fun topGear(c: Canvas, t: Float) {
        val w = c.width.toFloat(); val h = c.height.toFloat()
        c.drawColor(0xFF1B1140.toInt())
        p.style = Paint.Style.FILL; p.color = 0xFF2E2360.toInt()
        // Sixteen buildings. Their heights come from (i·7) % 5, giving 3% to 15% of the height; at
        // i = 1 that is 2, so the top is at 0.36 of the height.
        for (i in 0 until 16) c.drawRect(i * w / 16, h * (0.45f - 0.03f * (1 + i * 7 % 5)), (i + 0.85f) * w / 16, h * 0.45f, p)
        // The stripes run 1.6 times faster than the clock, and the bend stays within ±0.8.
        estrada(c, t * 1.6f, sin(t * 0.3f) * 0.8f, 0xFF1F3A1F.toInt(), 0xFF1A321A.toInt(), 0xFF3C3C44.toInt(), 0xFFE0E0E0.toInt())
        val cx = w / 2; val by = h * 0.95f; val u = h * 0.01f
        p.color = Color.BLACK
        c.drawRect(cx - 13 * u, by - 4 * u, cx - 8 * u, by, p); c.drawRect(cx + 8 * u, by - 4 * u, cx + 13 * u, by, p)
        p.color = 0xFFD0202A.toInt(); r.set(cx - 14 * u, by - 11 * u, cx + 14 * u, by - 3 * u); c.drawRoundRect(r, 2 * u, 2 * u, p)
        p.color = 0xFF8C1018.toInt(); r.set(cx - 9 * u, by - 16 * u, cx + 9 * u, by - 10 * u); c.drawRoundRect(r, 2 * u, 2 * u, p)
        p.color = 0xFFFF5A3C.toInt(); c.drawRect(cx - 13 * u, by - 9 * u, cx - 8 * u, by - 7 * u, p); c.drawRect(cx + 8 * u, by - 9 * u, cx + 13 * u, by - 7 * u, p)
        texto(c, "TOP GEAR", w * 0.03f, h * 0.09f, h * 0.06f, 0xFFFFD400.toInt())
        // The speed swings between 160 and 240 km/h with a period of 2π seconds of t.
        texto(c, String.format(Locale.US, "%3d km/h  6ª", (200 + sin(t) * 40).toInt()), w * 0.97f, h * 0.09f, h * 0.06f, Color.WHITE, Paint.Align.RIGHT)
    }
}
