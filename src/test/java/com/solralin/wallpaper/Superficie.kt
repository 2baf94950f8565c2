package com.solralin.wallpaper

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.PixelFormat
import android.graphics.Rect
import android.view.Surface
import android.view.SurfaceHolder
import com.solralin.wallpaper.service.AuraWallpaperService
import org.robolectric.Robolectric

/** The wallpaper host's surface, played by a bitmap: lockCanvas draws on [quadro]. */
class Superficie(val largura: Int, val altura: Int) : SurfaceHolder {
    val quadro: Bitmap = Bitmap.createBitmap(largura, altura, Bitmap.Config.ARGB_8888)
    var postados = 0

    /** More than one colour on the frame: something was drawn. */
    fun desenhado(): Boolean {
        val px = IntArray(largura * altura).also { quadro.getPixels(it, 0, largura, 0, 0, largura, altura) }
        return px.any { it != px[0] }
    }

    override fun lockCanvas() = Canvas(quadro)
    override fun lockCanvas(dirty: Rect?) = Canvas(quadro)
    override fun unlockCanvasAndPost(c: Canvas) { postados++ }
    override fun getSurfaceFrame() = Rect(0, 0, largura, altura)
    override fun getSurface(): Surface? = null
    override fun isCreating() = false
    override fun addCallback(cb: SurfaceHolder.Callback) {}
    override fun removeCallback(cb: SurfaceHolder.Callback) {}
    @Deprecated("SurfaceHolder") override fun setType(type: Int) {}
    override fun setFixedSize(w: Int, h: Int) {}
    override fun setSizeFromLayout() {}
    override fun setFormat(format: Int) {}
    override fun setKeepScreenOn(on: Boolean) {}
}

/** As Android's wallpaper host does: bind the service, create its engine, hand it this surface, show it. */
fun Superficie.ligarPapelDeParede(): AuraWallpaperService.AuraEngine =
    (Robolectric.setupService(AuraWallpaperService::class.java).onCreateEngine() as AuraWallpaperService.AuraEngine).apply {
        onCreate(this@ligarPapelDeParede); onSurfaceCreated(this@ligarPapelDeParede)
        onSurfaceChanged(this@ligarPapelDeParede, PixelFormat.RGBA_8888, largura, altura)
        onVisibilityChanged(true)
    }
