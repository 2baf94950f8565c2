package com.solralin.wallpaper.utils

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Contador de energia recuperada + consumo.
 *
 * Registra, pela potência instantânea I×tensão:
 *  - recuperado no dia: frenagem regenerativa (I < 0 + velocidade > 3 km/h).
 *  - gasto no dia: tração (I > 0), em kWh.
 * Totais persistidos entre reinicializações. Acumula enquanto estiver
 * iniciado (entre iniciar() e parar()).
 */
object Contador {

    private const val ARQ = "voltscreen_contador"
    private const val CELULAS = 108
    private const val TENSAO_NOMINAL = 345.6f

    @Volatile var recuperadoHojeKwh: Float = 0f; private set
    /** Energia gasta hoje pela TRAÇÃO (kWh). */
    @Volatile var gastoHojeKwh: Float = 0f; private set

    // Telemetria de KM (odômetro).
    // Todos em km; -1 = ainda não amostrado. Leitura 1x/30s no tick.
    @Volatile var odoAtual: Float = -1f
        private set
    /** Marco do dia (zerado na virada do dia) — "km rodados hoje". */
    @Volatile var odoDia: Float = -1f
        private set
    /** Marco do mês (zerado na virada do mês) — "km rodados no mês". */
    @Volatile var odoMes: Float = -1f
        private set
    /** Marco do início da contagem — "km desde o início". */
    @Volatile var odoInicio: Float = -1f
        private set

    /** Epoch (ms) em que a contagem do odômetro-início começou.
     *  0 = ainda não amostrou. */
    @Volatile var inicioEm: Long = 0L
        private set

    private var dia: String = ""
    private var mes: String = ""
    private var tensao: Float = TENSAO_NOMINAL

    private var ultimoTick = 0L
    private var ultimoOdo = 0L
    private var ultimoSalvo = 0L
    private var rodando = false
    private var ctxApp: Context? = null

    private val handler = Handler(Looper.getMainLooper())
    private val tick = object : Runnable {
        override fun run() {
            // Errors are swallowed so the tick keeps rescheduling itself.
            try { passo() } catch (e: Throwable) {}
            if (rodando) handler.postDelayed(this, 1000)
        }
    }

    fun iniciar(ctx: Context) {
        if (rodando) return
        rodando = true
        ctxApp = ctx.applicationContext
        try {
            val p = ctx.getSharedPreferences(ARQ, Context.MODE_PRIVATE)
            dia = p.getString("dia", "") ?: ""
            mes = p.getString("mes", "") ?: ""
            recuperadoHojeKwh = p.getFloat("rec_dia", 0f)
            gastoHojeKwh = p.getFloat("gasto_dia", 0f)
            odoDia = p.getFloat("odo_dia", -1f)
            odoMes = p.getFloat("odo_mes", -1f)
            odoInicio = p.getFloat("odo_inicio", -1f)
            inicioEm = p.getLong("inicio_em", 0L)
        } catch (e: Throwable) {}
        // Zeroing these makes the first tick only set a baseline and read the odometer at once.
        ultimoTick = 0L
        ultimoOdo = 0L
        handler.post(tick)
    }

    fun parar() {
        if (!rodando) return
        rodando = false
        handler.removeCallbacks(tick)
        salvar()
    }

    private fun passo() {
        // Returning here leaves ultimoTick stale, so the clamp below limits the first interval
        // after telemetry comes back.
        if (!BydTelemetry.disponivel) return   // sem telemetria — não soma
        val agora = SystemClock.elapsedRealtime()
        virarData()

        // Energia instantânea (potência) entre ticks: E = P·dt.
        //  I<0 (regen) + rodando → RECUPERADO
        //  I>0 → GASTO (tração).
        BydTelemetry.correnteHvA()?.let { i ->
            if (ultimoTick > 0) {
                // Elapsed time is clamped to 0–3000 ms, so a stall, a pause or skipped ticks never
                // add more than 3 s of energy. It is then converted to hours: 1000 ms gives about
                // 0.000278 h.
                val dtH = ((agora - ultimoTick).coerceIn(0L, 3000L)) / 3_600_000f
                // Amps times volts divided by 1000 gives kW. For example, 100 A × 345.6 V / 1000 =
                // 34.56 kW, which adds about 0.0096 kWh over 1 s.
                val potKw = i * tensao / 1000f
                val velKmh = BydTelemetry.velocidadeKmh() ?: 0f
                // Regen counts only below -0.3 kW and above 3 km/h. Weaker negative power, or any
                // negative power at low speed, adds to neither total.
                if (potKw < -0.3f && velKmh > 3f) recuperadoHojeKwh += (-potKw) * dtH
                else if (potKw > 0f) gastoHojeKwh += potKw * dtH
            }
        }
        ultimoTick = agora

        // tensão do pack (média de 2 celulas) + odômetro — 1x/30s
        if (ultimoOdo == 0L || agora - ultimoOdo >= 30_000) {
            ultimoOdo = agora
            val mv = listOfNotNull(BydTelemetry.celulaMaxMv(), BydTelemetry.celulaMinMv())
            // This is the mean of max and min cell mV times 108 cells. For example, 3300 and 3400
            // mV give 3.35 V × 108 = 361.8 V. It falls back to nominal when neither cell value is
            // read.
            tensao = if (mv.isNotEmpty()) mv.average().toFloat() / 1000f * CELULAS else TENSAO_NOMINAL

            // km rodados (dia/mês/início): marcos recuam se o odômetro
            // ler abaixo deles.
            BydTelemetry.odometroKm()?.let { km ->
                odoAtual = km
                if (odoDia < 0f || km < odoDia) odoDia = km
                if (odoMes < 0f || km < odoMes) odoMes = km
                if (odoInicio < 0f || km < odoInicio) {
                    odoInicio = km
                    inicioEm = System.currentTimeMillis() // nasce junto com o marco
                }
            }
        }

        if (agora - ultimoSalvo >= 30_000) { ultimoSalvo = agora; salvar() }
    }

    private fun virarData() {
        // Uses the device time zone. Locale.US keeps ASCII digits, so comparing with the saved
        // value and substring(0, 6) stay consistent.
        val hoje = SimpleDateFormat("yyyyMMdd", Locale.US).format(Date())
        if (hoje == dia) return
        dia = hoje
        recuperadoHojeKwh = 0f
        gastoHojeKwh = 0f
        // odoAtual is still -1 if the odometer hasn't been read yet, so the day marker stays
        // unsampled until the next reading.
        odoDia = odoAtual           // novo dia nasce do odômetro atual
        val mesHoje = hoje.substring(0, 6)
        if (mesHoje != mes) {
            mes = mesHoje
            odoMes = odoAtual
        }
        salvar()
    }

    private fun salvar() {
        try {
            ctxApp?.getSharedPreferences(ARQ, Context.MODE_PRIVATE)?.edit()
                ?.putString("dia", dia)?.putString("mes", mes)
                ?.putFloat("rec_dia", recuperadoHojeKwh)
                ?.putFloat("gasto_dia", gastoHojeKwh)
                ?.putFloat("odo_dia", odoDia)?.putFloat("odo_mes", odoMes)
                ?.putFloat("odo_inicio", odoInicio)
                ?.putLong("inicio_em", inicioEm)
                ?.apply()
        } catch (e: Throwable) {}
    }

    /** km rodados desde a zeragem — null se ainda não amostrou. */
    fun kmHoje(): Float? = if (odoAtual >= 0 && odoDia >= 0) (odoAtual - odoDia).coerceAtLeast(0f) else null
    fun kmMes(): Float? = if (odoAtual >= 0 && odoMes >= 0) (odoAtual - odoMes).coerceAtLeast(0f) else null
    /** km desde o início da contagem — null se ainda não amostrou. */
    fun kmDesdeInicio(): Float? = if (odoAtual >= 0 && odoInicio >= 0) (odoAtual - odoInicio).coerceAtLeast(0f) else null
}
