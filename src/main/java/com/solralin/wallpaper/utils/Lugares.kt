package com.solralin.wallpaper.utils

import android.content.Context
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Lugar da foto por coordenada, 100% offline: assets/municipios.bin.
 * Layout little-endian, coordenadas em unidades de 1e-4 grau:
 *  · cabeçalho de 5 bytes · uint16 total de municípios;
 *  · por município: nome (uint8 len + UTF-8) · uf (2 ascii) · sede x,y (int32) ·
 *    bbox x0,y0,x1,y1 (int32) · uint16 nº de anéis · por anel: uint16 nº de
 *    pontos · 1º ponto int32 · demais deltas int16, com escape (32767,32767)
 *    seguido do ponto absoluto em int32.
 *
 * Busca: município que contém o ponto; senão o de borda mais perto até LIMITE_KM;
 * senão o de sede mais perto até SEDE_KM; fora disso, sem local.
 */
object Lugares {
    data class Lugar(val nome: String, val uf: String)

    private const val LIMITE_KM = 3.0

    private const val SEDE_KM = 5.0

    /**
     * One latitude unit of 1e-4 degree is about 11.12 m. Longitude units shrink by cos(lat).
     */
    private const val KM_POR_UNIDADE = 0.01112   // km por 1e-4 grau de latitude

    private class Municipio(
        val nome: String, val uf: String,
        val sedeX: Int, val sedeY: Int,
        val x0: Int, val y0: Int, val x1: Int, val y1: Int,
        val aneis: Array<IntArray>,            // cada anel = [x0,y0,x1,y1,...]
    )

    @Volatile private var lista: List<Municipio>? = null

    private fun carregar(ctx: Context): List<Municipio> {
        // This is double-checked locking. @Volatile makes a finished list visible to other
        // threads, so the file is parsed only once.
        lista?.let { return it }
        synchronized(this) {
            lista?.let { return it }
            val bin = ctx.assets.open("municipios.bin").use { it.readBytes() }
            val buf = ByteBuffer.wrap(bin).order(ByteOrder.LITTLE_ENDIAN)
            buf.position(5)                     // pula o cabeçalho
            // The masks read uint16 and uint8 as unsigned, so counts of 32768 or more don't turn
            // negative.
            val total = buf.short.toInt() and 0xffff
            val lista = ArrayList<Municipio>(total)
            repeat(total) {
                val nome = ByteArray(buf.get().toInt() and 0xff); buf.get(nome)
                val uf = ByteArray(2); buf.get(uf)
                val sedeX = buf.int; val sedeY = buf.int
                val x0 = buf.int; val y0 = buf.int; val x1 = buf.int; val y1 = buf.int
                val nAneis = buf.short.toInt() and 0xffff
                val aneis = Array(nAneis) {
                    val n = buf.short.toInt() and 0xffff
                    var x = buf.int; var y = buf.int
                    IntArray(n * 2).also { a ->
                        a[0] = x; a[1] = y
                        for (i in 1 until n) {
                            val dx = buf.short.toInt(); val dy = buf.short.toInt()
                            // A step that doesn't fit in int16 is escaped. The next point is then
                            // read as absolute int32 values and is not a delta.
                            if (dx == 32767 && dy == 32767) { x = buf.int; y = buf.int }
                            else { x += dx; y += dy }
                            a[i * 2] = x; a[i * 2 + 1] = y
                        }
                    }
                }
                lista += Municipio(String(nome, Charsets.UTF_8), String(uf, Charsets.US_ASCII),
                    sedeX, sedeY, x0, y0, x1, y1, aneis)
            }
            return lista.also { this.lista = it }
        }
    }

    /** Ray casting sobre todos os anéis juntos (paridade: anel interno vira buraco). */
    private fun dentro(px: Double, py: Double, aneis: Array<IntArray>): Boolean {
        var d = false
        for (a in aneis) {
            var j = a.size / 2 - 1
            for (i in 0 until a.size / 2) {
                val xi = a[i * 2].toDouble(); val yi = a[i * 2 + 1].toDouble()
                val xj = a[j * 2].toDouble(); val yj = a[j * 2 + 1].toDouble()
                // The strict > makes a vertex on the ray's line count once. It also ensures yi !=
                // yj, so the division is never by zero.
                if ((yi > py) != (yj > py) && px < (xj - xi) * (py - yi) / (yj - yi) + xi) d = !d
                j = i
            }
        }
        return d
    }

    /** Menor distância, em km, do ponto às arestas dos anéis (escala kx/ky por eixo). */
    private fun distBordaKm(px: Double, py: Double, aneis: Array<IntArray>, kx: Double, ky: Double): Double {
        var menor = Double.MAX_VALUE
        for (a in aneis) {
            val n = a.size / 2 - 1
            for (k in 0 until n) {
                val ax = a[k * 2].toDouble(); val ay = a[k * 2 + 1].toDouble()
                val sx = (a[k * 2 + 2] - ax) * kx; val sy = (a[k * 2 + 3] - ay) * ky
                val qx = (px - ax) * kx; val qy = (py - ay) * ky
                val comprimento2 = sx * sx + sy * sy
                // A zero-length segment falls back to its first endpoint. Otherwise t is clamped
                // so the nearest point stays on the segment.
                val t = if (comprimento2 == 0.0) 0.0 else ((qx * sx + qy * sy) / comprimento2).coerceIn(0.0, 1.0)
                menor = Math.min(menor, Math.hypot(qx - t * sx, qy - t * sy))
            }
        }
        return menor
    }

    fun deCoordenada(ctx: Context, lat: Double, lon: Double): Lugar? = try {
        val lista = carregar(ctx)
        val px = lon * 10000.0
        val py = 10000.0 * lat
        // For example, at lat 60 kx = 0.5 × 0.01112 = 0.00556 km per unit.
        val kx = Math.cos(Math.toRadians(lat)) * KM_POR_UNIDADE
        // 1) ponto dentro do município
        lista.firstOrNull { px >= it.x0 && px <= it.x1 && py >= it.y0 && py <= it.y1 && dentro(px, py, it.aneis) }
            ?.let { return Lugar(it.nome, it.uf) }
        // 2) borda mais perto, até LIMITE_KM (bbox ampliada por LIMITE_KM em unidades, +1)
        val folga = LIMITE_KM / KM_POR_UNIDADE / Math.min(1.0, Math.cos(Math.toRadians(lat))) + 1
        var melhor: Municipio? = null
        var melhorKm = LIMITE_KM
        for (it in lista) {
            if (px < it.x0 - folga || px > it.x1 + folga || py < it.y0 - folga || py > it.y1 + folga) continue
            val km = distBordaKm(px, py, it.aneis, kx, KM_POR_UNIDADE)
            // Starting from LIMITE_KM caps matches at 3 km. With <=, a later town with an equal
            // distance wins.
            if (km <= melhorKm) { melhorKm = km; melhor = it }
        }
        melhor?.let { return Lugar(it.nome, it.uf) }
        // 3) sede mais perto, até SEDE_KM
        lista.minByOrNull { Math.hypot((it.sedeX - px) * kx, (it.sedeY - py) * KM_POR_UNIDADE) }
            ?.takeIf { Math.hypot((it.sedeX - px) * kx, (it.sedeY - py) * KM_POR_UNIDADE) <= SEDE_KM }
            ?.let { return Lugar(it.nome, it.uf) }
        null
    } catch (_: Throwable) {
        null   // melhor esforço
    }
}
