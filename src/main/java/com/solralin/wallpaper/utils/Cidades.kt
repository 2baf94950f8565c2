/*
 * Turns a latitude and longitude into a signature label by finding the nearest city in the fixed
 * LISTA. rotulo scans every entry, measures each with the haversine helper km, keeps the closest
 * one, and then picks a label tier from that single distance. The list is built once and never
 * changes, and nothing else in the object holds state, so calls do not depend on one another or on
 * their order.
 */
package com.solralin.wallpaper.utils

import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Rótulo de localização da foto a partir da cidade mais próxima.
 *
 * Lista fixa de grandes cidades brasileiras, com margem: se a foto caiu a
 * até 40 km de uma, o nome assina a imagem; até 150 km, "PERTO DE"; acima
 * disso não há rótulo — nunca se inventa um local errado.
 */
object Cidades {

    /**
     * Holds a city's name, its two-letter state code, and coordinates in decimal degrees, with
     * south and west negative; only rotulo reads these fields.
     */
    private class C(val nome: String, val uf: String, val lat: Double, val lon: Double)

    // Base fixa. (nome, UF, lat, lon)
    private val LISTA = listOf(
        // Norte
        C("Manaus", "AM", -3.119, -60.022), C("Parintins", "AM", -2.628, -56.736),
        C("Itacoatiara", "AM", -3.143, -58.444), C("Manacapuru", "AM", -3.290, -60.621),
        C("Tefé", "AM", -3.354, -64.711), C("Coari", "AM", -4.085, -63.141),
        C("Belém", "PA", -1.456, -48.502), C("Ananindeua", "PA", -1.365, -48.372),
        C("Santarém", "PA", -2.443, -54.708), C("Marabá", "PA", -5.369, -49.117),
        C("Castanhal", "PA", -1.297, -47.922), C("Parauapebas", "PA", -6.067, -49.902),
        C("Macapá", "AP", 0.035, -51.070), C("Boa Vista", "RR", 2.820, -60.673),
        C("Porto Velho", "RO", -8.762, -63.904), C("Ji-Paraná", "RO", -10.877, -61.932),
        C("Rio Branco", "AC", -9.975, -67.810), C("Palmas", "TO", -10.184, -48.334),
        C("Araguaína", "TO", -7.191, -48.207),
        // Nordeste
        C("São Luís", "MA", -2.530, -44.303), C("Imperatriz", "MA", -5.526, -47.478),
        C("Teresina", "PI", -5.089, -42.802), C("Parnaíba", "PI", -2.905, -41.777),
        C("Fortaleza", "CE", -3.732, -38.527), C("Juazeiro do Norte", "CE", -7.213, -39.315),
        C("Sobral", "CE", -3.689, -40.350), C("Natal", "RN", -5.795, -35.209),
        C("Mossoró", "RN", -5.188, -37.344), C("João Pessoa", "PB", -7.115, -34.864),
        C("Campina Grande", "PB", -7.230, -35.881), C("Recife", "PE", -8.047, -34.877),
        C("Caruaru", "PE", -8.284, -35.970), C("Petrolina", "PE", -9.389, -40.503),
        C("Maceió", "AL", -9.665, -35.735), C("Arapiraca", "AL", -9.752, -36.661),
        C("Aracaju", "SE", -10.947, -37.073), C("Salvador", "BA", -12.971, -38.501),
        C("Feira de Santana", "BA", -12.266, -38.966), C("Vitória da Conquista", "BA", -14.866, -40.839),
        C("Ilhéus", "BA", -14.788, -39.049), C("Juazeiro", "BA", -9.412, -40.503),
        C("Barreiras", "BA", -12.153, -44.990), C("Porto Seguro", "BA", -16.449, -39.065),
        // Centro-Oeste
        C("Brasília", "DF", -15.794, -47.882), C("Goiânia", "GO", -16.686, -49.265),
        C("Anápolis", "GO", -16.328, -48.953), C("Rio Verde", "GO", -17.792, -50.919),
        C("Cuiabá", "MT", -15.601, -56.097), C("Rondonópolis", "MT", -16.470, -54.636),
        C("Sinop", "MT", -11.864, -55.503), C("Campo Grande", "MS", -20.469, -54.620),
        C("Dourados", "MS", -22.221, -54.806),
        // Sudeste
        C("São Paulo", "SP", -23.550, -46.633), C("Campinas", "SP", -22.905, -47.061),
        C("Santos", "SP", -23.960, -46.333), C("São José dos Campos", "SP", -23.179, -45.887),
        C("Sorocaba", "SP", -23.501, -47.458), C("Ribeirão Preto", "SP", -21.177, -47.810),
        C("São José do Rio Preto", "SP", -20.811, -49.376), C("Bauru", "SP", -22.314, -49.060),
        C("Piracicaba", "SP", -22.725, -47.649), C("Presidente Prudente", "SP", -22.125, -51.389),
        C("Guarulhos", "SP", -23.454, -46.534), C("Jundiaí", "SP", -23.186, -46.884),
        C("Rio de Janeiro", "RJ", -22.907, -43.173), C("Niterói", "RJ", -22.883, -43.104),
        C("Campos dos Goytacazes", "RJ", -21.754, -41.324), C("Petrópolis", "RJ", -22.505, -43.179),
        C("Volta Redonda", "RJ", -22.523, -44.104), C("Macaé", "RJ", -22.371, -41.787),
        C("Belo Horizonte", "MG", -19.917, -43.935), C("Uberlândia", "MG", -18.919, -48.277),
        C("Juiz de Fora", "MG", -21.764, -43.350), C("Montes Claros", "MG", -16.735, -43.862),
        C("Uberaba", "MG", -19.748, -47.932), C("Ipatinga", "MG", -19.469, -42.537),
        C("Governador Valadares", "MG", -18.851, -41.949), C("Poços de Caldas", "MG", -21.788, -46.561),
        C("Vitória", "ES", -20.315, -40.312), C("Vila Velha", "ES", -20.330, -40.292),
        C("Cachoeiro de Itapemirim", "ES", -20.849, -41.113),
        // Sul
        C("Curitiba", "PR", -25.428, -49.273), C("Londrina", "PR", -23.310, -51.163),
        C("Maringá", "PR", -23.420, -51.933), C("Ponta Grossa", "PR", -25.095, -50.162),
        C("Cascavel", "PR", -24.956, -53.455), C("Foz do Iguaçu", "PR", -25.547, -54.588),
        C("Florianópolis", "SC", -27.595, -48.548), C("Joinville", "SC", -26.304, -48.849),
        C("Blumenau", "SC", -26.919, -49.066), C("Chapecó", "SC", -27.101, -52.615),
        C("Criciúma", "SC", -28.678, -49.370), C("Balneário Camboriú", "SC", -26.991, -48.635),
        C("Porto Alegre", "RS", -30.035, -51.218), C("Caxias do Sul", "RS", -29.168, -51.179),
        C("Pelotas", "RS", -31.772, -52.343), C("Santa Maria", "RS", -29.684, -53.807),
        C("Passo Fundo", "RS", -28.263, -52.407),
    )

    // Fórmula de haversine, em km.
    private fun km(la1: Double, lo1: Double, la2: Double, lo2: Double): Double {
        // Mean Earth radius in kilometres, which sets the unit of the result; the distance is
        // measured on a sphere, not an ellipsoid.
        val r = 6371.0
        // The differences are converted to radians because the kotlin.math sin and cos functions
        // take radians.
        val dLa = Math.toRadians(la2 - la1)
        val dLo = Math.toRadians(lo2 - lo1)
        // The haversine term: squared half-angle sines of the latitude and longitude differences,
        // with the longitude part scaled by the cosines of both latitudes.
        val a = sin(dLa / 2) * sin(dLa / 2) +
            cos(Math.toRadians(la1)) * cos(Math.toRadians(la2)) *
            sin(dLo / 2) * sin(dLo / 2)
        // The central angle is 2·asin(√a), and multiplying by the radius gives the distance in km.
        // Recife to João Pessoa: dLa is 0.932° (0.01627 rad) and the tiny longitude gap adds
        // little, so the result is about 104 km.
        return 2 * r * asin(sqrt(a))
    }

    /**
     * Rótulo da assinatura para a foto, ou null se não há cidade perto.
     * "RECIFE · PE" (até 40 km), "PERTO DE RECIFE · PE" (até 150 km),
     * null (mais longe).
     */
    fun rotulo(lat: Double, lon: Double): String? {
        // melhor starts at MAX_VALUE so that the first city always replaces it; c would stay null
        // only if LISTA were empty.
        var melhor = Double.MAX_VALUE; var c: C? = null
        for (x in LISTA) {
            val d = km(lat, lon, x.lat, x.lon)
            // The comparison is strict, so when two cities are exactly tied, the one earlier in
            // LISTA keeps the place.
            if (d < melhor) { melhor = d; c = x }
        }
        // LISTA is not empty, so c is always set here; the elvis operator narrows C? to C.
        val cid = c ?: return null
        // Upper-cases the name with the pt-BR locale, so "São Luís" becomes "SÃO LUÍS".
        val nome = cid.nome.uppercase(java.util.Locale("pt", "BR"))
        return when {
            // The tiers are checked in order, so a distance of exactly 40 km still gets the bare
            // label. A point at (-8.5, -36.5) is nearest to Caruaru at about 63 km and falls to
            // the next branch.
            melhor <= 40 -> "$nome · ${cid.uf}"
            // The point above gives "PERTO DE CARUARU · PE". Only the nearest city is checked, so
            // any point more than 150 km from every listed city gets null.
            melhor <= 150 -> "PERTO DE $nome · ${cid.uf}"
            else -> null
        }
    }
}
