package com.solralin.wallpaper.utils

import android.graphics.Bitmap
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel

/**
 * Gera um QR como bitmap. ERROR_CORRECTION H: redundância máxima, para o
 * código continuar legível mesmo com parte dele coberta.
 */
object QrCode {

    /** QR do conteúdo no tamanho pedido, ou null se a geração falhar. */
    fun gerar(conteudo: String, lado: Int = 512): Bitmap? = runCatching {
        val hints = mapOf(
            EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.H,
            EncodeHintType.MARGIN to 1,
            EncodeHintType.CHARACTER_SET to "UTF-8"
        )
        // Any exception here, such as content too long for a QR, ends as null through runCatching.
        val matriz = QRCodeWriter().encode(conteudo, BarcodeFormat.QR_CODE, lado, lado, hints)
        val w = matriz.width
        val h = matriz.height
        // Width and height come from the matrix, not from lado. RGB_565 has no alpha, which is
        // enough for black and white.
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565)
        for (x in 0 until w) for (y in 0 until h) bmp.setPixel(x, y, if (matriz[x, y]) 0xFF000000.toInt() else 0xFFFFFFFF.toInt())
        bmp
    }.getOrNull()
}
