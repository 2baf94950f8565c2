package com.solralin.wallpaper.modes

/** Snapshot dos dados do carro passado para o renderer a cada frame. */
class DadosCarro {
    var velocidade = 0f
    var marcha: String? = null          // "P","R","N","D" ou null
    /**
     * Nullable fields stay null until a value is assigned, so renderers must handle a missing
     * reading.
     */
    var soc: Int? = null
    var autonomiaKm: Int? = null
    var modo: String? = null
    var odometroKm: Float? = null
    var tripKm: Float? = null
    var soh: Int? = null
    var consumo: Float? = null
    var consumoTotal: Float? = null
    var tempBateria: Int? = null         // °C
    var tempExterna: Int? = null         // °C
    var celulaMaxMv: Int? = null
    var celulaMinMv: Int? = null
    var portasLidas: Boolean = false
    var correnteA: Float? = null         // corrente do pack (A)
    var rumo: Float? = null              // heading em graus (0 N / 90 L / 180 S / 270 O)
    var altitude: Float? = null          // altitude em m
    /**
     * Always six entries, one per door or lid. The array itself is never replaced, only its
     * elements change.
     */
    val aberta = BooleanArray(6)    // estado aberto de cada porta/tampa
    var exemplo = false              // true = usando dados de exemplo

    companion object {
        /**
         * Sample snapshot with every field filled. Sets exemplo so a renderer can tell it apart
         * from live readings.
         */
        fun exemplo() = DadosCarro().apply {
            exemplo = true
            velocidade = 62f
            marcha = "D"
            soc = 78
            autonomiaKm = 312
            modo = "ECO"
            odometroKm = 18316.7f
            tripKm = 8316.7f
            soh = 99
            consumo = 13.3f
            consumoTotal = 12.5f
            tempBateria = 32
            tempExterna = 27
            celulaMaxMv = 3289
            celulaMinMv = 3280
            portasLidas = true
            correnteA = 58f
            rumo = 312f   // NO
            altitude = 62f
        }
    }
}
