/*
 * STAND-IN (test and start class path only): the head unit's car API, as utils/BydTelemetry loads it
 * by reflection. No car here, so each (device, event) answers the value a caller put with [definir];
 * one never set answers -10011, the API's "invalid data".
 */
package android.hardware

import android.content.Context

class BYDAutoManager private constructor() {

    fun getInt(device: Int, event: Int): Int = valores[chave(device, event)]?.toInt() ?: -10011
    fun getDouble(device: Int, event: Int): Double = valores[chave(device, event)]?.toDouble() ?: -10011.0

    companion object {
        private val instancia = BYDAutoManager()
        private val valores = java.util.concurrent.ConcurrentHashMap<Long, Number>()
        private fun chave(device: Int, event: Int) = device.toLong() shl 32 or (event.toLong() and 0xFFFFFFFFL)

        @JvmStatic fun getInstance(ctx: Context): BYDAutoManager = instancia

        /** O que o carro responde em (device, event); null volta a "sem dado". */
        fun definir(device: Int, event: Int, v: Number?) {
            if (v == null) valores.remove(chave(device, event)) else valores[chave(device, event)] = v
        }
    }
}
