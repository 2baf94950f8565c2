package com.solralin.wallpaper.service

import android.graphics.Bitmap

/** Uma foto na mesa (modo colagem): [bmp] já traz a moldura e a legenda; [x], [y] são frações da
 *  tela, [angulo] em graus; nasce em [bornAt] (uptimeMillis) e vive kbDuration. */
class CollagePhoto(val bmp: Bitmap, val bornAt: Long, val x: Float, val y: Float, val angulo: Float)
