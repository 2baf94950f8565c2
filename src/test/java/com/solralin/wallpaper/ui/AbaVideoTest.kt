/*
 * Robolectric tests of the video tab of MainActivity. Each test writes small files into
 * Biblioteca's folders, launches the activity, then drives the library grid, the rotation
 * selection, Apply, and the rename, delete and move dialogs. esperar pumps the main looper until a
 * condition holds. cartoes waits for the adapter to reach a count, then lays out the RecyclerView
 * so its holders exist. tocar and digitar act on the newest dialog. Assertions read the selection
 * through Rascunho.ctx(act) before Apply and through the application's Prefs after it.
 */
package com.solralin.wallpaper.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.solralin.wallpaper.R
import com.solralin.wallpaper.model.WallpaperMode
import com.solralin.wallpaper.utils.Biblioteca
import com.solralin.wallpaper.utils.Licenca
import com.solralin.wallpaper.utils.Prefs
import com.solralin.wallpaper.utils.Rascunho
import com.solralin.wallpaper.utils.Termos
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AbaVideoTest {
    private val app = RuntimeEnvironment.getApplication()

    /** An activated user (terms accepted, trial started), as in MainActivityTest. */
    @Before fun ativado() { Termos.registrarAceite(app); Licenca.iniciarTrialSeNovo(app) }

    /**
     * Sends a launcher intent and runs setup, so each test gets a created, started and resumed
     * MainActivity.
     */
    private fun abrir() = Robolectric.buildActivity(MainActivity::class.java,
        Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity::class.java)).setup().get()

    /** Lets the main looper and the scans off it run until [cond] holds. */
    private fun esperar(cond: () -> Boolean) {
        // There are up to 200 rounds of a 10 ms real sleep plus 10 ms of looper time, about 2 s in
        // all. The sleep gives work off the main thread time to finish, and idleFor runs what it
        // posts back. Once cond holds, the remaining rounds do nothing.
        repeat(200) { if (!cond()) { Thread.sleep(10); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10)) } }
        // Fails the test if the condition never held within the rounds.
        assertTrue(cond())
    }

    /** A small file in the library folder (Robolectric reads it as a video the car plays). */
    private fun video(nome: String, cat: String = "") =
        File(Biblioteca.pastaCategoria(cat).apply { mkdirs() }, nome).apply { writeBytes(ByteArray(64)) }.path

    /**
     * Returns the item views of the first n adapter positions, in adapter order.
     */
    private fun cartoes(act: Activity, n: Int): List<View> {
        val rv = act.findViewById<RecyclerView>(R.id.rvVideoLibrary)
        esperar { rv.adapter!!.itemCount == n }
        // Holders are bound only for laid-out positions, so the list gets a 900 by 2000 pixel
        // layout. Without it, findViewHolderForAdapterPosition returns null and the !! throws.
        rv.measure(0, 0); rv.layout(0, 0, 900, 2000)
        return (0 until n).map { rv.findViewHolderForAdapterPosition(it)!!.itemView }
    }

    /**
     * The titles of the first n cards, in grid order.
     */
    private fun nomes(act: Activity, n: Int) = cartoes(act, n).map { it.findViewById<TextView>(R.id.tvName).text.toString() }

    /** A button of the dialog on top; its listener runs from the main looper. */
    private fun tocar(botao: Int) {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(botao).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Types into the first EditText of the newest dialog and confirms with the positive button.
     */
    private fun digitar(texto: String) {
        // Depth-first search of the view tree: the view itself if it is an EditText, otherwise the
        // first match among its children.
        fun campo(v: View): EditText? = v as? EditText
            ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { campo(g.getChildAt(it)) } }
        campo(ShadowDialog.getLatestDialog().window!!.decorView)!!.setText(texto)
        tocar(AlertDialog.BUTTON_POSITIVE)
    }

    @Test
    fun osVideosDaPastaEOImportadoAparecemComSeusNomes() {
        // One file goes in the uncategorized folder (empty category name) and one under Carros.
        // The grid lists both, the Carros one first.
        video("praia.mp4"); video("estrada.mp4", "Carros")
        val act = abrir()
        assertEquals(listOf("estrada", "praia"), nomes(act, 2))
        assertEquals("Pasta: ${Biblioteca.PASTA_VIDEOS}", act.findViewById<TextView>(R.id.tvPastaVideo).text.toString())

        // The import button asks for a document with ACTION_OPEN_DOCUMENT. The test answers that
        // request with RESULT_OK and a file Uri from the cache folder.
        act.findViewById<View>(R.id.btnImportVideo).performClick()
        val pedido = shadowOf(act).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pedido.intent.action)
        val fora = File(app.cacheDir, "viagem.mp4").apply { writeBytes(ByteArray(64)) }
        shadowOf(act).receiveResult(pedido.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(fora)))

        assertEquals(listOf("viagem", "estrada", "praia"), nomes(act, 3))   // the import on top
        // The import is copied into the root of pastaVideos, not into a category.
        assertTrue(File(Biblioteca.pastaVideos(), "viagem.mp4").isFile)
        // Three files with none marked, so the subtitle reports 0 in the rotation.
        assertEquals("3 vídeos · 0 no rodízio", act.findViewById<TextView>(R.id.tvBibSub).text.toString())
    }

    @Test
    fun comTresNoRodizioUmQuartoERecusado() {
        // Four files, each clicked in order to mark it for the rotation.
        val paths = listOf("a.mp4", "b.mp4", "c.mp4", "d.mp4").map { video(it) }
        val act = abrir()
        cartoes(act, 4).forEach { it.performClick() }
        // Only the first three clicks are kept, in click order, in the draft selection.
        assertEquals(paths.take(3), Prefs.getVideoSelection(Rascunho.ctx(act)))
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Cabem até ${Prefs.MAX_RODIZIO} vídeos"))
        // Fetched again so the holders reflect the refreshed adapter.
        val c = cartoes(act, 4)
        // The third marked card shows its position; the refused fourth hides the order label.
        assertEquals("3", c[2].findViewById<TextView>(R.id.tvOrdem).text.toString())
        assertEquals(View.GONE, c[3].findViewById<View>(R.id.tvOrdem).visibility)
    }

    @Test
    fun duracaoETransicaoChegamAoAplicado() {
        val p = video("a.mp4")
        val act = abrir()
        // Marks the single video, then picks the 60 s duration and the ONDA transition.
        cartoes(act, 1)[0].performClick()
        act.findViewById<View>(R.id.btnVidDur60).performClick()
        act.findViewById<View>(R.id.btnTransOnda).performClick()
        assertEquals(30, Prefs.getVideoDuration(app))                   // a draft until Apply
        // The guide panel counts the marked videos in the singular for one.
        assertTrue(act.findViewById<TextView>(R.id.panelVideoGuide).text.startsWith("1 vídeo marcado"))
        // Apply copies the draft into the application's Prefs, switches the mode to VIDEO and
        // makes the first selected path the current file.
        act.findViewById<View>(R.id.btnApply).performClick()

        assertEquals(WallpaperMode.VIDEO, Prefs.getMode(app))
        assertEquals(60, Prefs.getVideoDuration(app))
        assertEquals("ONDA", Prefs.getVideoTransition(app))
        assertEquals(listOf(p), Prefs.getVideoSelection(app))
        assertEquals(p, Prefs.getFilePath(app))
    }

    @Test
    fun oXRenomeiaOuApagaEOApagadoSaiDoRodizio() {
        val (a, b) = listOf("a.mp4", "b.mp4").map { video(it) }
        val act = abrir()
        // Both videos go into the rotation and are applied, so the delete below must also update
        // the applied selection.
        cartoes(act, 2).forEach { it.performClick() }
        act.findViewById<View>(R.id.btnApply).performClick()

        // The card's remove button opens a dialog whose neutral button is rename.
        cartoes(act, 2)[1].findViewById<View>(R.id.btnRemove).performClick()
        tocar(AlertDialog.BUTTON_NEUTRAL)                                // RENOMEAR
        digitar("Serra")
        // The title changes to Serra. The selection below still holds path b, so renaming keeps
        // the file path.
        assertEquals(listOf("a", "Serra"), nomes(act, 2))

        cartoes(act, 2)[0].findViewById<View>(R.id.btnRemove).performClick()
        tocar(AlertDialog.BUTTON_POSITIVE)                               // APAGAR
        // Delete removes the file from disk.
        assertFalse(File(a).exists())
        assertEquals(listOf("Serra"), nomes(act, 1))
        // The deleted path leaves both the draft and the applied selection, and the current file
        // falls to the remaining one.
        assertEquals(listOf(b), Prefs.getVideoSelection(Rascunho.ctx(act)))
        assertEquals(listOf(b), Prefs.getVideoSelection(app))
        assertEquals(b, Prefs.getFilePath(app))
    }

    @Test
    fun organizarMoveParaUmaCategoriaNovaQueFiltraAGrade() {
        video("a.mp4"); val b = video("b.mp4")
        val act = abrir()
        // Marks b before moving it, so the test can check that the selection follows the move.
        cartoes(act, 2)[1].performClick()                                // b in the rotation
        // A long click enters organizing mode and shows the bar with a count of the cards being
        // moved.
        cartoes(act, 2)[1].performLongClick()
        assertEquals(View.VISIBLE, act.findViewById<View>(R.id.barOrganizarVideo).visibility)
        assertEquals("MOVER 1 PARA:", act.findViewById<TextView>(R.id.tvCategoriaRotulo).text.toString())
        // The new-category button opens a name dialog; confirming with Carros moves the picked
        // file there.
        act.findViewById<View>(R.id.btnNovaCategoria).performClick()
        digitar("Carros")

        val movido = File(Biblioteca.pastaCategoria("Carros"), "b.mp4").path
        assertTrue(File(movido).isFile)
        // The draft selection now holds the new path under the Carros folder.
        assertEquals(listOf(movido), Prefs.getVideoSelection(Rascunho.ctx(act)))
        // Organizing mode ends after the move.
        assertEquals(View.GONE, act.findViewById<View>(R.id.barOrganizarVideo).visibility)
        val carros = act.findViewById<LinearLayout>(R.id.rowCategorias).getChildAt(2) as TextView   // Todas, Sem categoria, Carros
        assertEquals("Carros", carros.text.toString())
        // Tapping the category chip filters the grid to that folder and adds the category name to
        // the title.
        carros.performClick()
        assertEquals(listOf("b"), nomes(act, 1))
        assertEquals("Biblioteca · Carros", act.findViewById<TextView>(R.id.tvBibTitulo).text.toString())
        assertFalse(File(b).exists())
    }
}
