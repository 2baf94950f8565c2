package com.solralin.wallpaper.modes

import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import com.solralin.wallpaper.model.RetroStyle
import com.solralin.wallpaper.utils.Prefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWindowManagerImpl
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class OverlayModesTest {
    private val app = RuntimeEnvironment.getApplication()
    private val wm = app.getSystemService(WindowManager::class.java)

    private fun rodar(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    /**
     * Lists the views currently added to the window manager, read through its Robolectric shadow;
     * while a mode runs, the tests expect exactly one.
     */
    private fun janelas() = Shadow.extract<ShadowWindowManagerImpl>(wm).views
    private fun imagem(v: View) = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888).also { v.draw(Canvas(it)) }
    /**
     * True when any pixel differs from the first, so a single-colour image counts as not drawn.
     */
    private fun desenhada(b: Bitmap) = IntArray(b.width * b.height).also { b.getPixels(it, 0, b.width, 0, 0, b.width, b.height) }
        .let { px -> px.any { it != px[0] } }

    /** MediaStore as the device has it: the image rows are the files of [pasta], read through openFile. */
    class Midia : ContentProvider() {
        companion object { var pasta: File? = null }
        /**
         * Sorted, so the row index that query hands out matches the index openFile uses; a null
         * folder gives an empty list.
         */
        private fun arquivos() = pasta?.listFiles()?.sorted().orEmpty()
        override fun onCreate() = true
        override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?) =
            MatrixCursor(arrayOf("_id", "_display_name", "_data")).apply {
                // Only queries on external images yield rows. A file becomes a row when its path
                // starts with the first selection argument, minus any trailing %. Its _id is its
                // index in the sorted list. a!! throws if such a query carries no arguments.
                if ("external" in uri.pathSegments && "images" in uri.pathSegments)
                    arquivos().forEachIndexed { i, f -> if (f.path.startsWith(a!![0].removeSuffix("%"))) addRow(arrayOf(i.toLong(), f.name, f.path)) }
            }
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
            ParcelFileDescriptor.open(arquivos()[uri.lastPathSegment!!.toInt()], ParcelFileDescriptor.MODE_READ_ONLY)
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, v: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0
    }

    @Test
    fun modoRetroMostraOEstiloEscolhidoEmTelaCheiaESai() {
        Prefs.saveRetroStyle(app, RetroStyle.ARCADE)
        val m = RetroMode(app, wm)
        m.start()
        rodar(100)
        // single() fails if the mode added no window or added more than one.
        val v = janelas().single() as RetroView
        val antes = imagem(v)
        rodar(500)
        assertTrue(v.width > 0 && desenhada(antes))
        // The frame after 500 ms more must differ from the earlier one, so the retro view has to
        // animate.
        assertFalse(imagem(v).sameAs(antes))

        m.destroy()
        assertTrue(janelas().isEmpty())
    }

    @Test
    fun carrosselMostraAsFotosDaPastaUmaAUma() {
        val pasta = File(app.cacheDir, "Fotos").apply { mkdirs() }
        for ((i, cor) in listOf(Color.RED, Color.BLUE).withIndex())
            File(pasta, "f$i.png").outputStream().use {
                Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).apply { eraseColor(cor) }.compress(Bitmap.CompressFormat.PNG, 100, it)
            }
        Midia.pasta = pasta
        // Registered under the "media" authority, so MediaStore queries from the carousel reach
        // Midia.
        Robolectric.setupContentProvider(Midia::class.java, "media")
        val m = CarouselMode(app, wm, pasta.path)
        m.start()
        // The top-left pixel of the bitmap in child 1 of the window tells which photo is showing.
        fun cor() = (((janelas().single() as ViewGroup).getChildAt(1) as ImageView).drawable as BitmapDrawable).bitmap.getPixel(0, 0)
        rodar(100)
        val primeira = cor()
        rodar(8000)   // each photo stays 8 s
        // Comparing as sets accepts either photo first, as long as the two samples show both
        // colours.
        assertEquals(setOf(Color.RED, Color.BLUE), setOf(primeira, cor()))

        m.destroy()
        assertTrue(janelas().isEmpty())
    }

    @Test
    fun carrosselSemPastaMostraACenaDemo() {
        val m = CarouselMode(app, wm, null)
        m.start()
        rodar(500)
        val demo = (janelas().single() as ViewGroup).getChildAt(0) as DemoSceneView
        assertTrue(desenhada(imagem(demo)))

        m.destroy()
        assertTrue(janelas().isEmpty())
        rodar(20_000)   // the demo loop would run every 10 s
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).nextScheduledTaskTime)   // nothing left queued to run
    }

    @Test
    fun ondasDoMarSaoLinhas() {
        val demo = DemoSceneView(app).apply { nextScene(); nextScene() }   // Aurora → Neon Grid → Ocean
        demo.layout(0, 0, 800, 1000)
        // At 800×1000, w/8 is x = 100 and the base line at 0.50 h is y = 500. Rows 491 and 509 lie
        // 9 px above and below it, so their blue values must match within 12.
        val b = imagem(demo)
        // At t 0 the first wave crests at x = w/8, 18 px below its base line (0.50 h): halfway down is open sea.
        assertEquals(Color.blue(b.getPixel(100, 491)).toFloat(), Color.blue(b.getPixel(100, 509)).toFloat(), 12f)
    }
}
