/*
 * Checks the folder picker end to end under Robolectric. A fake media provider is registered,
 * FolderActivity is launched, and the test waits for the folder count that is filled in
 * asynchronously. It then lays out the list, taps the first row, and checks the saved folder and
 * the activity result.
 */
package com.solralin.wallpaper.ui

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.solralin.wallpaper.R
import com.solralin.wallpaper.utils.Prefs
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class FolderActivityTest {

    /** MediaStore as the device has it: video rows under "video", image rows under "images". */
    class Midia : ContentProvider() {
        override fun onCreate() = true
        override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?) =
            MatrixCursor(arrayOf("_data")).apply {
                // Rows come only for URIs with an "external" segment. That gives three paths in
                // two folders: Camera holds a.mp4 and c.jpg, and Movies holds b.mp4. So the
                // activity must merge video and image rows per folder to show "2 pastas" and "2
                // arq." on the Camera row.
                val externo = "external" in uri.pathSegments
                if (externo && "video" in uri.pathSegments) {
                    addRow(arrayOf("/sdcard/DCIM/Camera/a.mp4")); addRow(arrayOf("/sdcard/Movies/b.mp4"))
                }
                if (externo && "images" in uri.pathSegments) addRow(arrayOf("/sdcard/DCIM/Camera/c.jpg"))
            }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, v: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0
    }

    @Test
    fun listaAsPastasDaMidiaEUmToqueEscolheUma() {
        // The provider is registered under the MediaStore authority "media", so the activity's
        // resolver queries on MediaStore URIs reach Midia.
        Robolectric.setupContentProvider(Midia::class.java, "media")
        val act = Robolectric.buildActivity(FolderActivity::class.java).setup().get()
        ShadowLooper.idleMainLooper()
        // Polls at most 50 times, 20 ms apart (about one second), and only while the count is
        // still empty, because the count is posted back from a worker thread.
        repeat(50) { if (act.findViewById<TextView>(R.id.tvFolderCount).text.isEmpty()) { Thread.sleep(20); ShadowLooper.idleMainLooper() } }

        assertEquals("2 pastas", act.findViewById<TextView>(R.id.tvFolderCount).text.toString())
        val rv = act.findViewById<RecyclerView>(R.id.recyclerFolders)
        // A RecyclerView creates no view holders until it is measured and laid out; without this,
        // findViewHolderForAdapterPosition(0) returns null.
        rv.measure(0, 0); rv.layout(0, 0, 800, 1200)
        val linha = rv.findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals("2 arq.", linha.findViewById<TextView>(R.id.tvCount).text.toString())
        linha.performClick()

        // A single tap both stores the folder in Prefs and finishes with RESULT_OK carrying the
        // same path under RESULT_FOLDER.
        assertEquals("/sdcard/DCIM/Camera", Prefs.getFolder(act))
        assertEquals(Activity.RESULT_OK, shadowOf(act).resultCode)
        assertEquals("/sdcard/DCIM/Camera", shadowOf(act).resultIntent.getStringExtra(FolderActivity.RESULT_FOLDER))
    }
}
