package com.solralin.wallpaper.service

import android.accessibilityservice.AccessibilityService
import android.os.Handler
import android.os.Looper
import android.view.accessibility.AccessibilityEvent
import com.solralin.wallpaper.service.AuraWallpaperService.Companion.alog
import com.solralin.wallpaper.utils.Minimizar

/**
 * "Minimizar apps parados": when one of [Minimizar.apps] comes to the front and stays there
 * [Minimizar.atraso] seconds without a touch, it goes to the background (Home). It sees only the
 * name of the app in front and whether the screen was touched (Termos, privacy).
 */
class MinimizarService : AccessibilityService() {
    private val handler = Handler(Looper.getMainLooper())
    private var frente: String? = null

    private val minimizar = Runnable {
        val pkg = frente ?: return@Runnable
        if (Minimizar.ligado(this) && Minimizar.podeMinimizar(pkg) && pkg in Minimizar.apps(this)) {
            alog("minimizar: $pkg parado ${Minimizar.atraso(this)} s, indo para o início")
            performGlobalAction(GLOBAL_ACTION_HOME)
        }
    }

    /** A window coming to the front starts the count; a touch in the app in front starts it again. */
    override fun onAccessibilityEvent(e: AccessibilityEvent) {
        val pkg = e.packageName?.toString() ?: return
        if (e.eventType == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) frente = pkg
        else if (pkg != frente) return
        handler.removeCallbacks(minimizar)
        if (Minimizar.ligado(this) && Minimizar.podeMinimizar(pkg) && pkg in Minimizar.apps(this))
            handler.postDelayed(minimizar, Minimizar.atraso(this) * 1000L)
    }

    override fun onInterrupt() {}

    override fun onDestroy() {
        handler.removeCallbacks(minimizar)
        super.onDestroy()
    }
}
