package com.solralin.wallpaper

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.hardware.BYDAutoManager
import android.os.Looper
import com.solralin.wallpaper.service.AuraWallpaperService
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLog
import java.io.File
import java.time.Duration

/**
 * The start (README): plays Android's host only. Opens the launcher activity, if the manifest has one,
 * as a user opens the app; binds the wallpaper service, creates its engine on a bitmap surface, shows
 * it and lets time run. Screens and frames go to target/start/ as PNG, the app's log to the console.
 * What it shows comes from the app's settings: -Dstart.prefs=<a solralin_prefs.xml> puts that file in
 * place as the app's own, before anything reads it. Run only by `mvn -B -Pstart test`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
class Start {
    private val app = RuntimeEnvironment.getApplication()
    private val saida = File("target/start").apply { mkdirs() }

    private fun rodar(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    private fun salvar(b: Bitmap, nome: String) {
        File(saida, nome).outputStream().use { b.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("start: ${saida.path}/$nome")
    }

    @Test
    fun start() {
        ShadowLog.stream = System.out
        System.getProperty("start.prefs")?.takeIf { it.isNotBlank() }?.let { p ->
            File(p).copyTo(app.getSharedPreferencesPath("solralin_prefs").apply { parentFile?.mkdirs() }, true)
        }
        // The car's part: what its API answers (speed 62 km/h, gear D, 78 %, 312 km).
        BYDAutoManager.definir(1013, -1807745016, 62.0)
        BYDAutoManager.definir(1011, 555745336, 4)
        BYDAutoManager.definir(1014, 1145045040, 78)
        BYDAutoManager.definir(1014, 1246765118, 312)

        val lancar = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        val tela = app.packageManager.queryIntentActivities(lancar, 0).firstOrNull()
        if (tela == null) println("start: no launcher activity in the manifest")
        else {
            @Suppress("UNCHECKED_CAST")
            val cls = Class.forName(tela.activityInfo.name) as Class<Activity>
            var act = Robolectric.buildActivity(cls, lancar.setClassName(app, cls.name)).setup().get()
            rodar(1000)
            // As Android does: what an activity starts comes on top of it (the gate).
            while (true) {
                val prox = shadowOf(act).nextStartedActivity ?: break
                println("start: ${act.javaClass.simpleName} -> ${prox.component!!.shortClassName}")
                @Suppress("UNCHECKED_CAST")
                act = Robolectric.buildActivity(Class.forName(prox.component!!.className) as Class<Activity>, prox).setup().get()
                rodar(1000)
            }
            val v = act.window.decorView
            salvar(Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888).also { v.draw(Canvas(it)) }, "launcher.png")
        }

        val dm = app.resources.displayMetrics
        val s = Superficie(dm.widthPixels, dm.heightPixels)
        val e = s.ligarPapelDeParede()
        for (i in 1..(System.getProperty("start.segundos")?.toIntOrNull() ?: 3)) {
            rodar(1000)
            salvar(s.quadro, "wallpaper-$i.png")
        }
        e.onVisibilityChanged(false); e.onSurfaceDestroyed(s); e.onDestroy()
    }
}
