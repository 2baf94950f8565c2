/*
 * Shows one of three animated scenes on a software-rendered View. While the view is attached, a
 * Runnable on the main looper advances the shared clock `t` and calls invalidate about every 33
 * ms. `onDraw` then picks the scene painter from `scene`. All three painters share one Paint, so
 * each resets the shader, alpha or style it changed. `nextScene` cycles the scene and restarts
 * `t`.
 */
package com.solralin.wallpaper.modes

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RadialGradient
import android.graphics.Shader
import android.os.Handler
import android.os.Looper
import android.view.View
import java.util.Random
import kotlin.math.sin

/** Cena animada de exemplo com 3 efeitos. */
class DemoSceneView(ctx: Context) : View(ctx) {
    /**
     * The main looper runs `tick` on the UI thread, where calling invalidate is allowed.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * `tick` checks this flag, so a run already queued exits once `stop` or detach clears it.
     */
    private var alive = false
    /**
     * Grows by 0.016 per 33 ms tick, so animation time runs at about half wall-clock speed (0.016
     * / 0.033 ≈ 0.48).
     */
    private var t = 0f
    private var scene = 0  // 0=Aurora, 1=Neon Grid, 2=Ocean
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val txtP = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xAAFFFFFF.toInt(); textSize = 22f; textAlign = Paint.Align.RIGHT
    }

    private val tick = object : Runnable {
        override fun run() {
            if (!alive) return
            t += 0.016f
            invalidate()
            // Reposting itself keeps the loop going; `removeCallbacks` drops the pending post.
            handler.postDelayed(this, 33)
        }
    }

    init {
        // renderização por software
        setLayerType(View.LAYER_TYPE_SOFTWARE, null)
    }

    fun nextScene() {
        // Wraps 2 back to 0, which keeps `scene` a valid index for `labels` in `onDraw`. Resetting
        // `t` starts the new scene from its first frame.
        scene = (scene + 1) % 3
        t = 0f
    }

    /**
     * Only `onAttachedToWindow` sets `alive` again and reposts `tick`, so after `stop` the
     * animation stays frozen until the view is attached again.
     */
    fun stop() { alive = false; handler.removeCallbacks(tick) }

    override fun onAttachedToWindow() { super.onAttachedToWindow(); alive = true; handler.post(tick) }
    override fun onDetachedFromWindow() { alive = false; handler.removeCallbacks(tick); super.onDetachedFromWindow() }

    override fun onDraw(canvas: Canvas) {
        val w = width.toFloat(); val h = height.toFloat()
        if (w == 0f || h == 0f) return
        when (scene) {
            0 -> drawAurora(canvas, w, h)
            1 -> drawNeon(canvas, w, h)
            2 -> drawOcean(canvas, w, h)
        }
        // Label no canto
        val labels = arrayOf("AURORA", "NEON GRID", "OCEAN")
        canvas.drawText(labels[scene], w - 16f, h - 16f, txtP)
    }

    // ── Aurora ────────────────────────────────────────────────────────────────
    private fun drawAurora(canvas: Canvas, w: Float, h: Float) {
        canvas.drawColor(0xFF000000.toInt())
        // ondas de aurora (3 camadas)
        for (i in 0..2) {
            // Layer i sits at 20%, 35% or 50% of the height and sways by up to ±5% of h. Example:
            // h = 1000 and i = 1 gives 350 ± 50.
            val centerY = h * (0.20f + i * 0.15f) + sin(t * 0.5 + i).toFloat() * h * 0.05f
            val color = when(i) {
                0 -> 0x6600FF88;  1 -> 0x440088FF; else -> 0x337744FF
            }
            val gradient = LinearGradient(0f, centerY - h * 0.1f, 0f, centerY + h * 0.3f,
                intArrayOf(0x00000000, color, 0x00000000), null, Shader.TileMode.CLAMP)
            paint.shader = gradient
            canvas.drawRect(0f, centerY - h * 0.1f, w, centerY + h * 0.3f, paint)
        }
        paint.shader = null
        // estrelas
        paint.color = 0xAAFFFFFF.toInt()
        paint.strokeWidth = 2f
        // The fixed seed gives the same star positions every frame. The third draw per star sets
        // its twinkle phase, so changing how many draws each star makes moves every star.
        val rng = Random(42)
        repeat(80) {
            val sx = rng.nextFloat() * w
            val sy = rng.nextFloat() * h * 0.5f
            val alpha = (sin((t * 2 + rng.nextFloat() * 6).toDouble()).toFloat() + 1) / 2f
            paint.alpha = (alpha * 180).toInt()
            canvas.drawCircle(sx, sy, 1.5f, paint)
        }
        paint.alpha = 255
    }

    // ── Neon Grid ─────────────────────────────────────────────────────────────
    private fun drawNeon(canvas: Canvas, w: Float, h: Float) {
        canvas.drawColor(Color.parseColor("#050510"))
        // grid em perspectiva voando pra frente
        paint.strokeWidth = 1f
        val gridSize = 80f
        val speed = 20f
        // Cycles from 0 up to just under 80, so the horizontal lines scroll downward and wrap
        // seamlessly.
        val offset = (t * speed) % gridSize

        // linhas verticais
        paint.color = 0x2200E5FF
        var x = -(t * 30f % gridSize)
        while (x < w) {
            canvas.drawLine(x, 0f, x, h, paint)
            x += gridSize
        }

        val horizonY = h * 0.4f
        // linhas horizontais que vêm do horizonte
        var y = horizonY + offset
        while (y < h) {
            // `dist` runs from 0 at the horizon to 1 at the bottom. It raises the alpha to at most
            // 68 and widens the spacing. The 0.05 floor keeps the loop moving when `dist` is 0.
            // Example: `dist` 0.5 gives alpha 34 and a step of 40.
            val dist = (y - horizonY) / (h - horizonY)
            val alpha = (dist * 68).toInt()
            paint.color = (alpha shl 24) or 0x00E5FF
            canvas.drawLine(0f, y, w, y, paint)
            y += gridSize * dist.coerceAtLeast(0.05f)
        }
        // linha central brilhante
        val glowAlpha = ((sin((t * 3).toDouble()).toFloat() + 1) / 2f * 68).toInt() + 136
        paint.color = (glowAlpha shl 24) or 0x00CC88FF
        paint.strokeWidth = 2f
        canvas.drawLine(w / 2f, horizonY, w / 2f, h, paint)
    }

    // ── Ocean ─────────────────────────────────────────────────────────────────
    private fun drawOcean(canvas: Canvas, w: Float, h: Float) {
        val seaTop = h * 0.50f
        // céu
        val skyG = LinearGradient(0f, 0f, 0f, seaTop,
            intArrayOf(0xFF0A1525.toInt(), 0xFF1A3A5C.toInt()), null, Shader.TileMode.CLAMP)
        paint.shader = skyG
        canvas.drawRect(0f, 0f, w, seaTop, paint)
        paint.shader = null
        // mar
        val seaG = LinearGradient(0f, seaTop, 0f, h,
            intArrayOf(0xFF1A3A5C.toInt(), 0xFF0A1525.toInt()), null, Shader.TileMode.CLAMP)
        paint.shader = seaG
        canvas.drawRect(0f, seaTop, w, h, paint)
        paint.shader = null
        // ondas (5 linhas)
        paint.color = 0x5500AAFF
        paint.strokeWidth = 3f
        // Each wave is an open path, so it is stroked; the moon glow below fills again.
        paint.style = Paint.Style.STROKE
        for (row in 0..4) {
            // Rows sit 8% of h apart. Each deeper row loses 10% of amplitude and moves slower.
            val baseY = seaTop + row * h * 0.08f
            val amp = h * 0.018f * (1f - row * 0.1f)
            val freq = 1.5f - row * 0.2f
            val path = Path()
            path.moveTo(0f, baseY)
            var x = 0f
            val step = w / 60f
            while (x <= w) {
                // The 4π span fits two full waves across the width.
                val y = baseY + sin((x / w) * 4 * Math.PI + t * freq).toFloat() * amp
                if (x == 0f) path.moveTo(x, y) else path.lineTo(x, y)
                x += step
            }
            // Alpha fades from 180 on row 0 to 80 on row 4.
            paint.alpha = 180 - row * 25
            canvas.drawPath(path, paint)
        }
        paint.alpha = 255
        // FILL is restored because the shared paint is used next by `drawCircle` in Aurora, which
        // would otherwise draw rings.
        paint.style = Paint.Style.FILL
        // reflexo de lua
        val moonX = w * 0.7f
        // Centred at 70% of the width with a radius of 15% of h. CLAMP keeps the transparent edge
        // colour outside the radius, and the rect limits the glow to the band from 30% to 65% of
        // the height.
        val moonG = RadialGradient(moonX, h * 0.45f, h * 0.15f,
            intArrayOf(0x88FFFFFF.toInt(), 0x00000000), null, Shader.TileMode.CLAMP)
        paint.shader = moonG
        canvas.drawRect(0f, h * 0.30f, w, h * 0.65f, paint)
        paint.shader = null
    }
}
