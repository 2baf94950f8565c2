package com.solralin.wallpaper.utils

import android.content.Context
import android.util.Log
import java.lang.reflect.Method
import java.lang.reflect.Modifier

/**
 * Sinais do carro via API de fábrica BYD, obtida por reflexão. Leitura passiva.
 */
object BydTelemetry {

    private const val TAG = "SolraLin"
    private const val DEV_STATISTIC = 1014
    private const val EV_SOC = 1145045040
    private const val EV_RANGE_KM = 1246765118 // autonomia elétrica

    // Velocidade em km/h (double).
    private const val DEV_SPEED = 1013
    private const val EV_SPEED_CANFD = -1807745016 // fonte primária
    private const val EV_SPEED_GATEWAY = 134217760 // fonte alternativa

    // Fonte usada na última leitura de velocidade.
    var fonteVelocidade: String = "nenhuma"; private set

    private const val DEV_ENERGY = 1006

    // Valores sentinela em que o contrato devolve "dado inválido".
    private val INVALIDOS = setOf(-10011, -10013, 65535, 255, 1048575, -1)

    // BYDAutoStatisticDevice, obtido uma única vez sob demanda.
    private var estat: Any? = null
    private var tentouEstat = false

    /**
     * The flag is set before any lookup, so a failed or context-less first call is never retried.
     * appCtx only comes from init(), and without it no lookup happens.
     */
    private fun estatistica(): Any? {
        if (tentouEstat) return estat
        tentouEstat = true
        val ctx = appCtx ?: return null
        for (cn in listOf(
            "android.hardware.bydauto.statistic.BYDAutoStatisticDevice",
            "android.hardware.BYDAutoStatisticDevice",
        )) {
            try {
                val c = Class.forName(cn)
                val inst = try {
                    // If the Context overload is missing or throws, the no-argument getInstance is
                    // tried instead.
                    c.getMethod("getInstance", Context::class.java).invoke(null, ctx)
                } catch (_: Throwable) { c.getMethod("getInstance").invoke(null) }
                if (inst != null) { estat = inst; return inst }
            } catch (_: Throwable) {}
        }
        return null
    }

    /**
     * Any failure, a missing instance or a non-numeric result gives null.
     */
    private fun lerEstat(metodo: String): Double? = try {
        (estatistica()?.let { it.javaClass.getMethod(metodo).invoke(it) } as? Number)?.toDouble()
    } catch (_: Throwable) { null }

    /** Energia total acumulada (kWh), via classe de estatística. null se falhar. */
    fun energiaTotalKwh(): Double? =
        lerEstat("getTotalElecConValue")?.takeIf { it > 0 && it < 1_000_000 }

    private var mgr: Any? = null
    private var getIntM: Method? = null
    private var getDoubleM: Method? = null
    var disponivel = false; private set
    var status: String = "nao iniciado"; private set

    private var tentouInit = false

    private var appCtx: Context? = null

    /** Tenta montar manager/getInt uma única vez. Chame passando app context. */
    @Synchronized
    fun init(ctx: Context) {
        // Only the first call does any work. Later calls, even with another context, return at
        // once.
        if (tentouInit) return
        tentouInit = true
        appCtx = ctx.applicationContext
        for (cn in listOf(
            "android.hardware.BYDAutoManager",
            "android.hardware.bydauto.BYDAutoDeviceManager",
        )) {
            try {
                val c = Class.forName(cn)
                mgr = obterInstancia(c, ctx)
                // Class.getMethods has no defined order, so if several two-argument getInt
                // overloads exist, which one is picked is not fixed.
                val m = c.methods.firstOrNull { it.name == "getInt" && it.parameterTypes.size == 2 }
                val dm = c.methods.firstOrNull { it.name == "getDouble" && it.parameterTypes.size == 2 }
                getIntM = m; getDoubleM = dm
                if (m == null) { status = "$cn sem getInt"; continue }
                val estatico = Modifier.isStatic(m.modifiers)
                // A static getInt can be called with a null receiver, so a missing instance only
                // rules out a non-static method.
                if (mgr == null && !estatico) { status = "$cn: sem instancia"; continue }
                m.isAccessible = true
                dm?.isAccessible = true
                disponivel = true
                status = cn.substringAfterLast('.') + " ok"
                Log.d(TAG, "BydTelemetry: $cn (mgr=${mgr != null} estatico=$estatico)")
                return
            } catch (t: Throwable) {
                // Each failure overwrites status, so after the loop it describes the last class
                // tried.
                status = cn.substringAfterLast('.') + ": ${t.javaClass.simpleName}"
            }
        }
        disponivel = false
    }

    /**
     * Tenta obter a instância da classe BYD por vários caminhos:
     *  1) singletons padrão getInstance(Context)/getInstance();
     *  2) Context.getSystemService(...);
     *  3) constructor(Context);
     *  4) constructor() sem argumentos.
     */
    private fun obterInstancia(cls: Class<*>, ctx: Context): Any? {
        // 1) padrões
        try { return cls.getMethod("getInstance", Context::class.java).invoke(null, ctx) } catch (_: Throwable) {}
        try { return cls.getMethod("getInstance").invoke(null) } catch (_: Throwable) {}
        // 2) system service
        val nomes = listOf("bydauto", "byd_auto", "bydautodevice", "auto")
        for (n in nomes) {
            try {
                // getSystemService returns null for an unknown name, and the isInstance check
                // rejects a service of another type.
                val svc = ctx.getSystemService(n)
                if (svc != null && cls.isInstance(svc)) return svc
            } catch (_: Throwable) {}
        }
        // 3) construtores
        try { return cls.getConstructor(Context::class.java).newInstance(ctx) } catch (_: Throwable) {}
        // getDeclaredConstructor with isAccessible also reaches a private no-argument constructor.
        try { return cls.getDeclaredConstructor().apply { isAccessible = true }.newInstance() } catch (_: Throwable) {}
        return null
    }

    /**
     * Every read overwrites status, so after the first read it no longer shows the result of init,
     * only the last read.
     */
    private fun lerInt(device: Int, event: Int): Int? {
        return try {
            // A null mgr works only when getInt is static. A result that is not an Int is reported
            // the same way as a null result.
            val v = getIntM?.invoke(mgr, device, event) as? Int
            when {
                v == null -> { status = "getInt devolveu null"; null }
                // Any value in INVALIDOS is dropped here, so a real reading of 255 or -1 also
                // comes back as null.
                v in INVALIDOS -> { status = "sentinela $v"; null }
                else -> { status = "ok"; v }
            }
        } catch (t: Throwable) {
            status = "erro: ${t.cause?.javaClass?.simpleName ?: t.javaClass.simpleName}"; null
        }
    }

    /**
     * The sentinel check runs on the truncated value, so 255.7 becomes 255 and is dropped, and
     * -1.5 becomes -1 and is dropped, while -0.5 becomes 0 and is kept.
     */
    private fun lerDouble(device: Int, event: Int): Double? = try {
        (getDoubleM?.invoke(mgr, device, event) as? Number)?.toDouble()
            ?.takeIf { it.toInt() !in INVALIDOS }
    } catch (_: Throwable) { null }

    /** SOC da bateria em %, ou null. */
    fun soc(): Int? = lerInt(DEV_STATISTIC, EV_SOC)?.takeIf { it in 0..100 }

    /** Autonomia elétrica estimada em km, ou null. */
    fun autonomiaKm(): Int? = lerInt(DEV_STATISTIC, EV_RANGE_KM)?.takeIf { it in 0..1200 }

    /** Velocidade atual em km/h. CANFD primeiro; gateway só se CANFD falhar.
     *  Registra a fonte em [fonteVelocidade]. */
    fun velocidadeKmh(): Float? {
        // Only 0 to just under 320 km/h is accepted. An out-of-range CANFD value falls through to
        // the gateway source, just like a failed read.
        fun v(ev: Int): Float? = lerDouble(DEV_SPEED, ev)?.takeIf { it >= 0.0 && it < 320.0 }?.toFloat()
        v(EV_SPEED_CANFD)?.let { fonteVelocidade = "canfd"; return it }
        v(EV_SPEED_GATEWAY)?.let { fonteVelocidade = "gateway"; return it }
        // This separates "no getDouble method" from "both sources read but gave nothing usable".
        fonteVelocidade = if (getDoubleM == null) "sem getDouble" else "nenhuma"
        return null
    }

    /** Velocidades CRUAS das duas fontes. */
    fun velocidadesCruas(): Pair<Double?, Double?> =
        lerDouble(DEV_SPEED, EV_SPEED_CANFD) to lerDouble(DEV_SPEED, EV_SPEED_GATEWAY)

    /** Raio-X pra calibração: status, assinaturas dos métodos e cada candidato lido CRU. */
    fun diagnostico(): List<String> {
        val out = ArrayList<String>()
        out += "mgr=${mgr != null} status=$status"
        out += "getInt=" + (getIntM?.toString() ?: "null")
        out += "getDouble=" + (getDoubleM?.toString() ?: "null")
        // Lista todos os métodos get de dois parâmetros da classe do manager.
        try {
            // Methods are listed from the class that declares getInt, so nothing is listed when
            // getInt is null.
            val cls = getIntM?.declaringClass
            val todos = cls?.methods?.filter {
                it.name.startsWith("get") && it.parameterTypes.size == 2
            }?.joinToString(" | ") { m ->
                m.name + "(" + m.parameterTypes.joinToString(",") { it.simpleName } + "):" + m.returnType.simpleName
            }
            out += "metodos2p=${todos ?: "-"}"
        } catch (t: Throwable) { out += "metodos2p erro ${t.javaClass.simpleName}" }

        // Velocidade — as duas fontes lidas como double e como int
        diagnosticoCru(out, getDoubleM, DEV_SPEED, EV_SPEED_CANFD, "D 1013/-1807745016 canfd")
        diagnosticoCru(out, getDoubleM, DEV_SPEED, EV_SPEED_GATEWAY, "D 1013/134217760 gateway")
        diagnosticoCru(out, getIntM, DEV_SPEED, EV_SPEED_CANFD, "I 1013/-1807745016 canfd")
        diagnosticoCru(out, getIntM, DEV_SPEED, EV_SPEED_GATEWAY, "I 1013/134217760 gateway")
        diagnosticoCru(out, getIntM, DEV_SPEED, 874512392, "I 1013/874512392 acelerador")

        // SOC
        diagnosticoCru(out, getDoubleM, DEV_STATISTIC, 1246777400, "D 1014/1246777400 soc float")
        diagnosticoCru(out, getIntM, DEV_STATISTIC, EV_SOC, "I 1014/1145045040 soc")

        // Velocidade média
        diagnosticoCru(out, getIntM, DEV_STATISTIC, 1246777388, "I 1014/1246777388 vel media")
        // Modo de condução — 1=ECO 2=SPORT
        diagnosticoCru(out, getIntM, DEV_ENERGY, EV_DRIVE_MODE, "I 1006/555745294 modo 1=ECO 2=SPORT")

        // Métricas de condução do 1014
        diagnosticoCru(out, getIntM, DEV_STATISTIC, 1246765072, "I 1014/1246765072 odometro /10")
        diagnosticoCru(out, getIntM, DEV_STATISTIC, 1145045032, "I 1014/1145045032 SOH %")
        diagnosticoCru(out, getIntM, DEV_STATISTIC, 1246769168, "I 1014/1246769168 trip A /10")
        diagnosticoCru(out, getDoubleM, DEV_STATISTIC, 1246761008, "D 1014/1246761008 consumo kWh/100")
        // Saúde: temperatura média bateria HV (°C = raw-40), célula max/min (mV), temp externa
        diagnosticoCru(out, getIntM, DEV_STATISTIC, 1148190776, "I 1014/1148190776 temp HV media -40")
        diagnosticoCru(out, getIntM, DEV_STATISTIC, 1147142192, "I 1014/1147142192 celula max mV")
        diagnosticoCru(out, getIntM, DEV_STATISTIC, 1147142160, "I 1014/1147142160 celula min mV")
        diagnosticoCru(out, getIntM, 1007, 1246769216, "I 1007/1246769216 temp externa")
        diagnosticoCru(out, getIntM, DEV_STATISTIC, 1246769216, "I 1014/1246769216 temp externa")
        // Portas / tampas 1001 — 0 fechado / 1 aberto.
        for ((nome, code) in listOf("porta DE" to 692060168, "porta DD" to 692060170, "porta TE" to 692060172,
                "porta TD" to 692060174, "porta-malas" to 692060186, "capo" to 692060188)) {
            // Door codes 1001 return 0 for closed and 1 for open, the same values portas()
            // accepts.
            diagnosticoCru(out, getIntM, 1001, code, "I 1001/$code $nome")
        }
        // Classe de estatística: listar métodos getters E variáveis estáticas com valor cru.
        try {
            val est = estatistica()
            out += "estatistica=${est?.javaClass?.name}"
            if (est != null) {
                val cls = est.javaClass
                val getters = cls.methods.filter {
                    it.parameterTypes.isEmpty() && it.name.startsWith("get") &&
                        listOf("Con", "Mileage", "Elec", "Energy", "Power").any { k -> it.name.contains(k) }
                }.sortedBy { it.name}
                for (g in getters) {
                    // t.cause unwraps the InvocationTargetException thrown by invoke, so the line
                    // shows the getter's own exception.
                    val v = try { g.invoke(est) } catch (t: Throwable) { "! ${(t.cause ?: t).javaClass.simpleName}" }
                    out += "E ${g.name}() = $v"
                }
                // This only covers the class itself and its direct superclass. Static Int and Long
                // fields are read with a null receiver.
                val flds = (cls.declaredFields.toList() + (cls.superclass?.declaredFields?.toList() ?: emptyList()))
                    .filter { Modifier.isStatic(it.modifiers) && (it.type == Int::class.javaPrimitiveType || it.type == Long::class.javaPrimitiveType) }
                for (f in flds) {
                    // Any failure while opening or reading a field shows as "!" without its cause.
                    val v = try { f.isAccessible = true; f.get(null) } catch (t: Throwable) { "!" }
                    out += "K ${f.name} = $v"
                }
            }
        } catch (t: Throwable) { out += "estatistica erro ${t.javaClass.simpleName}" }
        // Candidatos de consumo/energia do 1014, lidos como double e como int.
        for ((nome, code) in listOf("total PHM" to 1246761008, "ultimos 50km PHM" to 1032863794,
                "total PHM yun" to 1032867885, "energia total kWh" to 1032871984,
                "instantaneo" to 1146093616, "unidade" to 1246761024,
                "trip1 PHKM" to 3040, "trip1 kWh" to 3039, "trip2 PHKM" to 3046)) {
            // Each candidate is read both as double and as int, because the return type per code
            // is not fixed.
            diagnosticoCru(out, getDoubleM, DEV_STATISTIC, code, "D 1014/$code $nome")
            diagnosticoCru(out, getIntM, DEV_STATISTIC, code, "I 1014/$code $nome")
        }
        return out
    }

    /**
     * Failures never propagate. Each probe adds exactly one line to out, whether it succeeds or
     * fails.
     */
    private fun diagnosticoCru(out: ArrayList<String>, m: java.lang.reflect.Method?, device: Int, event: Int, rotulo: String) {
        if (m == null) { out += "$rotulo: metodo null"; return }
        try {
            // This uses the same receiver as the normal reads, so a null mgr only works for a
            // static method.
            val v = m.invoke(mgr, device, event)
            out += "$rotulo = $v (${v?.javaClass?.simpleName})"
        } catch (t: Throwable) {
            val cause = t.cause ?: t
            out += "$rotulo ! ${cause.javaClass.simpleName}: ${cause.message}"
        }
    }

    /** Odômetro (quilometragem total) em km; valor bruto ÷10. */
    fun odometroKm(): Float? =
        lerInt(DEV_STATISTIC, 1246765072)?.takeIf { it > 0 }?.let { it / 10.0f }

    /** km da viagem A; valor bruto ÷10. */
    fun tripAKm(): Float? =
        lerInt(DEV_STATISTIC, 1246769168)?.takeIf { it >= 0 }?.let { it / 10.0f }

    /** Saúde da bateria (SOH), % da capacidade de fábrica. */
    fun soh(): Int? = lerInt(DEV_STATISTIC, 1145045032)?.takeIf { it in 1..100 }

    /** Consumo em kWh/100km. */
    fun consumo(): Float? =
        lerDouble(DEV_STATISTIC, 1246761008)?.toFloat()?.takeIf { it > 0f && it < 60f }

    /** Consumo dos últimos 50 km em kWh/100km. */
    fun consumo50km(): Float? =
        lerDouble(DEV_STATISTIC, 1032863794)?.toFloat()?.takeIf { it > 0f && it < 60f }

    /** Consumo médio (kWh/100km): energia total kWh ÷ odômetro km × 100.
     *  Cai para consumo() se algum dos dois faltar ou o resultado sair da faixa. */
    fun consumoMedio(): Float? {
        // For example, e = 15000 kWh and d = 100000 km give 15000 / 100000 × 100 = 15 kWh/100km.
        val e = lerDouble(DEV_STATISTIC, 1032871984)?.takeIf { it > 0 && it < 1_000_000 } // kWh
        // Requiring more than 10 km keeps a tiny odometer reading from inflating the ratio.
        val d = odometroKm()?.takeIf { it > 10f }                                          // km
        if (e != null && d != null)
            (e / d * 100.0).toFloat().takeIf { it > 0f && it < 60f }?.let { return it }
        // If either input is missing or the ratio falls outside 0–60, the direct consumption
        // reading is used instead.
        return consumo()
    }

    // === SAÚDE DA BATERIA ===
    // Temperatura média do pack HV, °C (raw-40).
    fun tempBateria(): Int? = lerInt(DEV_STATISTIC, 1148190776)?.let { it - 40 }?.takeIf { it in -30..90 }
    // Temperatura externa do ar, °C inteiro.
    fun tempExterna(): Int? = lerInt(1007, 1246769216)?.takeIf { it in -40..70 }
    // Célula de maior/menor tensão, mV.
    fun celulaMaxMv(): Int? = lerInt(DEV_STATISTIC, 1147142192)?.takeIf { it in 2000..4500 }
    fun celulaMinMv(): Int? = lerInt(DEV_STATISTIC, 1147142160)?.takeIf { it in 2000..4500 }

    // === PORTAS/TAMPAS — 0=fechado/1=aberto. ===
    private val CODIGOS_PORTAS = intArrayOf(692060168, 692060170, 692060172, 692060174, 692060186, 692060188)
    /** Estados brutos (0/1) na ordem [DE,DD,TE,TD,mala,capô]; devolve se algum veio válido. */
    fun portas(saida: BooleanArray): Boolean {
        // This is true if at least one slot got a valid value, even when the others did not.
        var algum = false
        for (i in CODIGOS_PORTAS.indices) {
            val v = lerInt(1001, CODIGOS_PORTAS[i])
            // Only 0 or 1 are written, so slots with other results keep their previous contents.
            // saida needs at least six elements.
            if (v == 0 || v == 1) { saida[i] = v == 1; algum = true }
        }
        return algum
    }

    /** Corrente HV bruta do pack (offset +5000, décimos de A). */
    fun correnteHvBruta(): Int? = lerInt(DEV_STATISTIC, 1151336480)?.takeIf { it in 0..20000 }
    // Corrente HV em A (bruto -5000 ÷10).
    fun correnteHvA(): Float? = correnteHvBruta()?.let { (it - 5000) / 10f }

    // Marcha 1011. 1=P 2=R 3=N 4=D 5=M 6=S.
    fun marcha(): String? = when (lerInt(DEV_GEARBOX, EV_GEAR)) {
        // Any code outside 1–6, including a failed read, gives null.
        1 -> "P"; 2 -> "R"; 3 -> "N"; 4 -> "D"; 5 -> "M"; 6 -> "S"
        else -> null
    }
    // Modo de condução 1006. 1=ECO 2=SPORT.
    fun modoConducao(): String? = when (lerInt(DEV_ENERGY, EV_DRIVE_MODE)) {
        1 -> "ECO"; 2 -> "SPORT"; else -> null
    }
    /**
     * These are declared after use, but const values are compile-time constants, so their position
     * has no effect.
     */
    private const val DEV_GEARBOX = 1011
    private const val EV_GEAR = 555745336 // 1011 -> marcha
    private const val EV_DRIVE_MODE = 555745294 // 1006 -> modo: 1=ECO 2=SPORT
}
