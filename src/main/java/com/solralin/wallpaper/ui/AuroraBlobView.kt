/*
 * Paints a static aurora-style backdrop of three soft colored circles whose centres and radii are
 * fractions of the view's size. Each circle uses a radial gradient from a translucent color at its
 * centre to full transparency at its edge. One shared paint draws all three, and its shader is
 * replaced before each circle.
 */
package com.solralin.wallpaper.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.Shader
import android.util.AttributeSet
import android.view.View

class AuroraBlobView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : View(context, attrs, defStyle) {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
    }

    override fun onDraw(canvas: Canvas) {
        val w = width.toFloat()
        val h = height.toFloat()
        // A zero size would give a zero gradient radius, which RadialGradient rejects, so nothing
        // is drawn until the view is laid out.
        if (w == 0f || h == 0f) return

        // Purple blob — top left
        paint.shader = RadialGradient(
            w * 0.18f, h * 0.28f, w * 0.52f,
            intArrayOf(0x507C3AED, 0x00000000),
            floatArrayOf(0f, 1f), Shader.TileMode.CLAMP
        )
        // Radii use only the width, so the blobs stay circular; e.g. at 1000x600 this circle is
        // centred at (180, 168) with radius 520, and CLAMP keeps the transparent end color beyond
        // that radius.
        canvas.drawCircle(w * 0.18f, h * 0.28f, w * 0.52f, paint)

        // Teal blob — top right
        paint.shader = RadialGradient(
            w * 0.92f, h * 0.08f, w * 0.42f,
            intArrayOf(0x4000C8A0, 0x00000000),
            floatArrayOf(0f, 1f), Shader.TileMode.CLAMP
        )
        canvas.drawCircle(w * 0.92f, h * 0.08f, w * 0.42f, paint)

        // Pink blob — bottom right
        paint.shader = RadialGradient(
            w * 0.75f, h * 0.88f, w * 0.30f,
            intArrayOf(0x40FF5070, 0x00000000),
            floatArrayOf(0f, 1f), Shader.TileMode.CLAMP
        )
        canvas.drawCircle(w * 0.75f, h * 0.88f, w * 0.30f, paint)
    }
}
