package com.solralin.wallpaper.service

import android.graphics.Canvas
import android.os.SystemClock
import com.solralin.wallpaper.utils.PerfilTela

/** Modo colagem: a cada intervalo nasce uma foto nova (até COLLAGE_MAX),
 *  cada foto vive kbDuration e depois é liberada; as fotos e os enfeites
 *  são pintados sobre o fundo cacheado. */
class CollageTickRunnable(private val engine: AuraWallpaperService.AuraEngine) : Runnable {
    override fun run() {
        if (!engine.alive) return
        val holder = engine.holder
        if (holder == null) {
            engine.handler.postDelayed(this, engine.TICK_MS)
            return
        }
        val now = SystemClock.uptimeMillis()
        // Estado primeiro, fora do canvas: fotos vencidas são liberadas
        // mesmo quando o lockCanvas falha.
        try {
            val dur = (engine.kbDuration * 1000f).toLong()
            // For example, kbDuration 8s with COLLAGE_MAX 4 gives 2000ms; spawns are never closer
            // than 700ms.
            val interval = (dur / engine.COLLAGE_MAX).coerceAtLeast(700L)
            if (engine.collage.size < engine.COLLAGE_MAX && now - engine.collageLastSpawn >= interval) {
                engine.collageLastSpawn = now
                engine.spawnCollagePhoto()
            }
            // An explicit iterator allows removal while walking the list.
            val it = engine.collage.iterator()
            while (it.hasNext()) {
                val p = it.next()
                if (now - p.bornAt >= dur) {
                    // runCatching makes sure a failing recycle still lets the photo be removed.
                    runCatching { p.bmp.recycle() }   // sempre libera, com canvas ou não
                    it.remove()
                }
            }
        } catch (t: Throwable) {
            AuraWallpaperService.alog("collageTick state ERRO: $t")
        }
        var c: Canvas? = null
        try {
            c = holder.lockCanvas()              // canvas inteiro (wallpaper)
        } catch (_: Throwable) {
        }
        if (c != null) {
            try {
                var cb = engine.collageBg
                if (cb != null && (cb.isRecycled || cb.width != c.width || cb.height != c.height)) cb = null
                if (cb == null) {
                    cb = engine.buildCollageBg(c.width, c.height)
                    engine.collageBg?.recycle()
                    engine.collageBg = cb
                }
                c.drawBitmap(cb, 0f, 0f, null)
                val W = c.width.toFloat(); val H = c.height.toFloat()
                // save/restore confines the lift to the photos and decorations; the background
                // stays unshifted.
                c.save()
                // sobe o bloco conforme o perfil da tela
                c.translate(0f, -PerfilTela.subirLayout(W, H))
                for (p in engine.collage) { if (!p.bmp.isRecycled) engine.drawCollagePhoto(c, p, W, H, now) }
                // The time step is the nominal tick (e.g. 33ms → 0.033s), not the measured elapsed
                // time.
                engine.atualizaEnfeites(engine.TICK_MS / 1000f, W, H, now)  // atualiza enfeites
                engine.desenhaEnfeites(c)
                c.restore()
            } catch (t: Throwable) {
                AuraWallpaperService.alog("collageTick draw ERRO: $t")
            } finally {
                holder.unlockCanvasAndPost(c)    // sempre libera a fila do Surface
            }
        }
        engine.handler.postDelayed(this, engine.TICK_MS)
    }
}
