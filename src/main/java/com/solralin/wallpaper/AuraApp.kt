/*
 * Runs once per process start: it first calls Biblioteca.migrarPastaAntiga, then registers the
 * notification channel named by CHANNEL_ID at minimal importance, without a badge.
 */
package com.solralin.wallpaper

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import com.solralin.wallpaper.utils.Biblioteca

class AuraApp : Application() {

    companion object {
        const val CHANNEL_ID = "solralin_fg"
    }

    override fun onCreate() {
        super.onCreate()
        Biblioteca.migrarPastaAntiga(this)
        val channel = NotificationChannel(
            CHANNEL_ID,
            "VoltScreen Wallpaper",
            NotificationManager.IMPORTANCE_MIN  // minimal — no sound/heads-up
        ).apply {
            description = "Servico de wallpaper ativo"
            setShowBadge(false)
        }
        // Recreating an existing channel is allowed; Android only updates its name and
        // description, so repeating this each launch is fine.
        getSystemService(NotificationManager::class.java)
            .createNotificationChannel(channel)
    }
}
