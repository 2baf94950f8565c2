package com.solralin.wallpaper.ui

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import com.solralin.wallpaper.R
import com.solralin.wallpaper.model.WallpaperMode
import com.solralin.wallpaper.utils.Prefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun painelECorEscolhidosSaoPublicadosAoAplicar() {
        val act = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        act.findViewById<View>(R.id.btnDynamic).performClick()
        assertEquals(View.VISIBLE, act.findViewById<View>(R.id.contentDynamic).visibility)
        val status = act.findViewById<LinearLayout>(R.id.rowDynPaineis).getChildAt(2)
        status.performClick()
        assertEquals(View.VISIBLE, act.findViewById<View>(R.id.secCorPainel).visibility)
        act.findViewById<LinearLayout>(R.id.rowCorPainel).getChildAt(3).performClick()
        act.findViewById<View>(R.id.btnApply).performClick()

        assertEquals(WallpaperMode.DYNAMIC, Prefs.getMode(act))
        assertEquals("STATUS", Prefs.getDynamicStyle(act))
        assertEquals(Prefs.CORES_PAINEL[2], Prefs.getPainelCor(act, "STATUS"))
        assertEquals(1, Prefs.getGeneration(act))
        repeat(200) { Thread.sleep(20); ShadowLooper.idleMainLooper() }
        val prev = ((status as LinearLayout).getChildAt(0) as ImageView).drawable
        assertNotNull(prev)
    }
}
