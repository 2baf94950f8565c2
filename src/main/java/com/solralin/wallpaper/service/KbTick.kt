/*
 * Runs a photo slideshow on the engine's surface holder, one tick every TICK_MS. Each tick first
 * advances the shared slideshow state kept on the engine: progress through the current photo, and,
 * from KB_FADE_AT on, a background decode of the next path followed by a crossfade into it. The
 * decode thread hands its bitmap back through handler.post instead of setting the fields itself.
 * The tick then locks the canvas, paints it black and draws the current photo, plus the incoming
 * one while fading, in the style chosen by the carousel effect preference.
 */
package com.solralin.wallpaper.service

import android.graphics.Canvas
import android.graphics.Color
import com.solralin.wallpaper.model.CarouselEffect
import com.solralin.wallpaper.model.WallpaperMode
import com.solralin.wallpaper.service.AuraWallpaperService.Companion.alog
import com.solralin.wallpaper.utils.Prefs

/**
 * Tick do slideshow Ken Burns (CAROUSEL).
 *
 * Avança o progresso do efeito, decodifica a próxima imagem em thread de
 * background e desenha no lockCanvas.
 */
class KbTick(
    private val engine: AuraWallpaperService.AuraEngine,
    private val service: AuraWallpaperService
) : Runnable {

    override fun run() {
        if (!engine.alive) return
        // With no holder the tick only reschedules itself, so the slideshow stays frozen until a
        // surface exists.
        val h = engine.holder ?: run { engine.handler.postDelayed(this, engine.TICK_MS); return }
        // dt is fixed from TICK_MS rather than measured, so late ticks slow the slideshow instead
        // of making it skip ahead.
        val dt = engine.TICK_MS / 1000f
        // ----- estado (try/catch para nunca travar a cena) -----
        try {
            // Progress is a 0..1 fraction of kbDuration; with a TICK_MS of 16 and a kbDuration of
            // 8, each tick adds 0.002.
            engine.kbProgress += dt / engine.kbDuration
            // The clamp holds the current photo at its end pose while the next one is still
            // decoding.
            if (engine.kbProgress > 1f) engine.kbProgress = 1f
            // O XFADE começa quando o progresso chega a KB_FADE_AT.
            if (engine.kbProgress >= engine.KB_FADE_AT && !engine.kbFading && !engine.kbLoadingNext && engine.kbPaths.isNotEmpty()) {
                engine.kbFading = true; engine.kbFade = 0f
                // kbLoadingNext keeps a second decode thread from starting while one is pending.
                engine.kbLoadingNext = true
                // The index wraps, so the last path is followed by the first; a single-path list
                // decodes the same path again.
                val nextPath = engine.kbPaths[(engine.kbIdx + 1) % engine.kbPaths.size]
                val decodeRunnable = Runnable {
                    // decodifica com prioridade de background
                    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND)
                    try {
                        val bmp = engine.fotoTelaCheia(nextPath)
                        engine.handler.post {
                            // Libera o decodificado se o carrossel foi desativado
                            // durante a decodificação.
                            if (engine.mode == WallpaperMode.CAROUSEL && engine.alive) {
                                // After a null result progress is still at or past KB_FADE_AT, so
                                // the next tick at once starts decoding the following path; once
                                // kbPaths is empty no further load starts and the current photo
                                // stays.
                                engine.kbBmpNext = bmp
                                engine.kbLoadingNext = false
                                // An unreadable photo leaves this run's list and ends the fade, so
                                // the next load takes the photo after it.
                                if (bmp == null) { engine.kbPaths -= nextPath; engine.kbFading = false }
                            } else {
                                bmp?.recycle()
                            }
                        }
                    } catch (e: Throwable) {
                        alog("kbTick nextImage Thread ERRO: $e")
                        // An exception in the decode is handled like an unreadable photo.
                        engine.handler.post { engine.kbLoadingNext = false; engine.kbPaths -= nextPath; engine.kbFading = false }
                    }
                }
                Thread(decodeRunnable).start()
            }
            // The fade only moves once the next bitmap has arrived, so decode time delays the
            // crossfade. With a KB_FADE_AT of 0.8 and a kbDuration of 10, the fade lasts 2 s.
            if (engine.kbFading && engine.kbBmpNext != null) {
                // O XFADE ocupa o trecho da duração que resta após KB_FADE_AT.
                engine.kbFade += dt / ((1f - engine.KB_FADE_AT) * engine.kbDuration)
            }
            if (engine.kbFade >= 1f) {
                // The old bitmap is recycled before the swap, and kbBmpNext is cleared so the
                // promoted bitmap is not also drawn as the incoming one.
                engine.kbBmpCurrent?.recycle()
                engine.kbBmpCurrent = engine.kbBmpNext
                engine.kbBmpNext = null
                // The modulus uses the current size, which may have shrunk after unreadable photos
                // were removed.
                if (engine.kbPaths.isNotEmpty()) engine.kbIdx = (engine.kbIdx + 1) % engine.kbPaths.size
                engine.kbProgress = 0f; engine.kbFade = 0f; engine.kbFading = false; engine.kbLoadingNext = false
            }
        } catch (e: Throwable) { alog("kbTick state ERRO: $e") }
        // ----- desenho -----
        var c: Canvas? = null
        // If lockCanvas fails, the frame is skipped, but the tick still reschedules below.
        try { c = h.lockCanvas() } catch (_: Throwable) {}
        c?.let {
            try {
                it.drawColor(Color.BLACK)
                val bmp = engine.kbBmpCurrent
                if (bmp != null && !bmp.isRecycled) {
                    val w = it.width.toFloat(); val hh = it.height.toFloat()
                    // kbFade maps to alpha 0..255; a fade of 0.5 gives 127.
                    val fadeAlpha = (engine.kbFade.coerceIn(0f, 1f) * 255).toInt()
                    // The preference is read on every tick, so a changed effect applies without a
                    // restart.
                    when (Prefs.getCarouselEffect(service)) {
                        CarouselEffect.KEN_BURNS, CarouselEffect.DOMINO, CarouselEffect.MISTURA -> {
                            // The incoming photo is drawn at progress 0, the pose it starts from
                            // once promoted.
                            engine.drawKbBitmap(it, bmp, engine.kbProgress, w, hh, 255)
                            val next = engine.kbBmpNext
                            if (engine.kbFading && next != null && !next.isRecycled) {
                                engine.drawKbBitmap(it, next, 0f, w, hh, fadeAlpha)
                            }
                        }
                        CarouselEffect.FADE -> {
                            engine.drawKbFade(it, bmp, 255, w, hh)
                            val next = engine.kbBmpNext
                            if (engine.kbFading && next != null && !next.isRecycled) {
                                engine.drawKbFade(it, next, fadeAlpha, w, hh)
                            }
                        }
                        CarouselEffect.ZOOM_PULSE -> {
                            engine.drawKbZoomPulse(it, bmp, engine.kbProgress, w, hh, 255)
                            val next = engine.kbBmpNext
                            if (engine.kbFading && next != null && !next.isRecycled) {
                                engine.drawKbZoomPulse(it, next, 0f, w, hh, fadeAlpha)
                            }
                        }
                        CarouselEffect.SLIDE -> {
                            // SLIDE uses kbFade as a slide offset rather than as an alpha.
                            engine.drawKbSlide(it, bmp, engine.kbFade, w, hh, false)
                            val next = engine.kbBmpNext
                            if (engine.kbFading && next != null && !next.isRecycled) {
                                engine.drawKbSlide(it, next, engine.kbFade, w, hh, true)
                            }
                        }
                        // These effects leave only the black fill.
                        CarouselEffect.COLLAGE, CarouselEffect.CADERNO, CarouselEffect.MOSAICO,
                        CarouselEffect.PAREDE, CarouselEffect.PELICULA, CarouselEffect.PERSIANA,
                        CarouselEffect.GALERIA -> { /* nada a desenhar neste tick */ }
                    }
                }
            } catch (e: Throwable) { alog("kbTick draw ERRO: $e") } finally { h.unlockCanvasAndPost(it) }
        }
        // The tick is rescheduled even when the state step or the drawing failed.
        engine.handler.postDelayed(this, engine.TICK_MS)
    }
}
