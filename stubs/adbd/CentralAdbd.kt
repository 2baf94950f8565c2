/*
 * Speaks enough of the ADB protocol on loopback to connect, authenticate and open "shell:"
 * streams. Its shell only runs a fixed set of commands over in-memory state, and anything else
 * prints a not-found error and fails.
 */
package adbd

import java.io.BufferedOutputStream
import java.io.Closeable
import java.io.DataInputStream
import java.io.File
import java.io.OutputStream
import java.math.BigInteger
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

/**
 * STAND-IN for the head unit's own debugging daemon (adbd) — not the real device.
 *
 * A small ADB-protocol server on loopback (CNXN, AUTH token / signature / RSAPUBLICKEY, OPEN, OKAY,
 * WRTE, CLSE, the "shell:" service). An unknown key gets no answer while the "Permitir depuração"
 * prompt is open, as on the device; [permitir] is the user tapping SEMPRE PERMITIR, after which the
 * key's signatures are accepted. Shell lines run against a small device state: settings, the
 * wallpaper component, enabled listeners and accessibility services, started activities and
 * installed packages.
 */
class CentralAdbd(porta: Int = 0) : Closeable {
    /** "namespace key" → value, as `settings get/put` see them. */
    val settings = ConcurrentHashMap<String, String>()
    @Volatile var papelDeParede = PADRAO
    val atividades = CopyOnWriteArrayList<String>()
    val instalados = CopyOnWriteArrayList<String>()
    /** Every shell line received, in order. */
    val comandos = CopyOnWriteArrayList<String>()

    private val autorizadas = CopyOnWriteArrayList<Pair<BigInteger, BigInteger>>()
    private val pendentes = CopyOnWriteArrayList<Pair<BigInteger, BigInteger>>()
    private val servidor = ServerSocket(porta, 50, InetAddress.getLoopbackAddress())
    val porta: Int get() = servidor.localPort

    init {
        thread(isDaemon = true) {
            while (!servidor.isClosed) {
                val s = try { servidor.accept() } catch (_: Exception) { break }
                thread(isDaemon = true) { try { atender(s) } catch (_: Exception) { } finally { s.close() } }
            }
        }
    }

    /** The user taps SEMPRE PERMITIR: the keys waiting on the prompt are remembered. */
    fun permitir() { autorizadas += pendentes; pendentes.clear() }

    override fun close() = servidor.close()

    private class Msg(val cmd: Int, val a0: Int, val a1: Int, val dados: ByteArray)

    private fun ler(i: DataInputStream): Msg {
        val b = ByteBuffer.wrap(ByteArray(24).also { i.readFully(it) }).order(ByteOrder.LITTLE_ENDIAN)
        val cmd = b.int; val a0 = b.int; val a1 = b.int; val n = b.int
        return Msg(cmd, a0, a1, ByteArray(n).also { i.readFully(it) })
    }

    private fun enviar(o: OutputStream, cmd: Int, a0: Int, a1: Int, dados: ByteArray = ByteArray(0)) {
        o.write(ByteBuffer.allocate(24 + dados.size).order(ByteOrder.LITTLE_ENDIAN)
            .putInt(cmd).putInt(a0).putInt(a1).putInt(dados.size)
            .putInt(dados.sumOf { it.toInt() and 0xFF }).putInt(cmd.inv()).put(dados).array())
        o.flush()
    }

    private fun atender(s: Socket) {
        val i = DataInputStream(s.getInputStream().buffered())
        val o = BufferedOutputStream(s.getOutputStream())
        if (ler(i).cmd != CNXN) return
        val token = ByteArray(20).also { SecureRandom().nextBytes(it) }
        enviar(o, AUTH, 1, 0, token)
        while (true) {
            val m = ler(i)
            if (m.cmd != AUTH) return
            if (m.a0 == 2 && autorizadas.any { assinou(it, token, m.dados) }) break
            if (m.a0 == 2) enviar(o, AUTH, 1, 0, token)
            // After a public key arrives, this connection gets no reply even once permitir is
            // called. A real device sends CNXN on the same connection when the user allows it, so
            // here the client must reconnect and sign.
            if (m.a0 == 3) {
                // The prompt is on the screen: no answer on this connection until the client gives up.
                pendentes += chave(m.dados)
                while (true) ler(i)
            }
        }
        enviar(o, CNXN, 0x01000000, 256 * 1024,
            "device::ro.product.name=central;ro.product.model=central;ro.product.device=central;features=cmd\u0000".toByteArray())
        var proximo = 1
        while (true) {
            val m = ler(i)
            if (m.cmd != OPEN) continue
            val servico = String(m.dados).trimEnd('\u0000')
            // Every service other than "shell:" is closed at once, unlike adbd.
            if (!servico.startsWith("shell:")) { enviar(o, CLSE, 0, m.a0); continue }
            val id = proximo++
            enviar(o, OKAY, id, m.a0)
            sh(servico.removePrefix("shell:")).toByteArray().asList().chunked(4096).forEach {
                enviar(o, WRTE, id, m.a0, it.toByteArray())
                while (ler(i).cmd != OKAY) { }
            }
            enviar(o, CLSE, id, m.a0)
        }
    }

    /** The signature is the token, PKCS#1-padded with a SHA-1 DigestInfo, raised to the private key. */
    private fun assinou(k: Pair<BigInteger, BigInteger>, token: ByteArray, sig: ByteArray): Boolean {
        val claro = BigInteger(1, sig).modPow(k.second, k.first).toByteArray()
        return claro.size >= 20 && claro.copyOfRange(claro.size - 20, claro.size).contentEquals(token) &&
            claro.copyOfRange(0, 2).contentEquals(byteArrayOf(1, -1))
    }

    /** Android's public-key form: base64 of (word count, n0inv, modulus words LE, rr words, exponent), then " user@host". */
    private fun chave(dados: ByteArray): Pair<BigInteger, BigInteger> {
        val b = ByteBuffer.wrap(Base64.getDecoder().decode(String(dados).substringBefore(' ').trimEnd('\u0000')))
            .order(ByteOrder.LITTLE_ENDIAN)
        val palavras = b.int; b.int
        val n = ByteArray(palavras * 4).also { b.get(it) }.reversedArray()
        b.position(b.position() + palavras * 4)
        return BigInteger(1, n) to BigInteger.valueOf(b.int.toLong())
    }

    /** One shell line, as the device's sh runs it: `;`, `&&`, `&`, quotes and `>` redirections. */
    fun sh(linha: String): String {
        comandos += linha
        val saida = StringBuilder()
        var cmd = mutableListOf<String>()
        var pular = false
        for (p in palavras(linha) + ";") {
            if (p != ";" && p != "&&" && p != "&") { cmd += p; continue }
            if (!pular && cmd.isNotEmpty()) {
                val (ok, out) = rodar(cmd.filter { it != ">" })
                if (">" !in cmd) saida.append(out)
                pular = p == "&&" && !ok
            } else if (p != "&&") pular = false
            cmd = mutableListOf()
        }
        return saida.toString()
    }

    private fun palavras(linha: String): List<String> {
        val out = mutableListOf<String>()
        val cur = StringBuilder()
        var palavra = false
        var aspas: Char? = null
        fun fecha() { if (palavra) out += cur.toString(); cur.clear(); palavra = false }
        var i = 0
        while (i < linha.length) {
            val c = linha[i]
            when {
                aspas != null -> if (c == aspas) aspas = null else cur.append(c)
                c == '\'' || c == '"' -> { aspas = c; palavra = true }
                c.isWhitespace() -> fecha()
                c == ';' -> { fecha(); out += ";" }
                linha.startsWith("&&", i) -> { fecha(); out += "&&"; i++ }
                // A trailing "&" ends the command like ";" and it runs before the line returns,
                // not in the background.
                c == '&' -> { fecha(); out += "&" }
                c == '>' -> {
                    // ">/dev/null" or "2>&1": the target is dropped, the mark stays
                    cur.clear(); palavra = false; out += ">"
                    i++; if (i < linha.length && linha[i] == '&') i++
                    while (i < linha.length && !linha[i].isWhitespace()) i++
                    continue
                }
                else -> { cur.append(c); palavra = true }
            }
            i++
        }
        fecha()
        return out
    }

    private fun rodar(a: List<String>): Pair<Boolean, String> {
        val arg = { n: Int -> a.getOrElse(n) { "" } }
        return when {
            arg(0) == "nohup" -> rodar(a.drop(1))
            arg(0) == "sh" && arg(1) == "-c" -> true to sh(arg(2))
            arg(0) == "echo" -> true to a.drop(1).joinToString(" ") + "\n"
            arg(0) == "settings" && arg(1) == "get" -> true to (settings["${arg(2)} ${arg(3)}"] ?: "null") + "\n"
            arg(0) == "settings" && arg(1) == "put" -> { settings["${arg(2)} ${arg(3)}"] = arg(4); true to "" }
            arg(0) == "settings" && arg(1) == "delete" ->
                true to "Deleted ${if (settings.remove("${arg(2)} ${arg(3)}") != null) 1 else 0} rows\n"
            a == listOf("dumpsys", "wallpaper") -> true to
                "WALLPAPER MANAGER (dumpsys wallpaper)\nSystem wallpaper state:\n User 0: id=1\n" +
                "  mWallpaperComponent=ComponentInfo{$papelDeParede}\n"
            arg(0) == "cmd" && arg(1) == "wallpaper" && arg(2) == "set-live-wallpaper" -> { papelDeParede = arg(3); true to "" }
            a == listOf("cmd", "wallpaper", "clear") -> { papelDeParede = PADRAO; true to "" }
            arg(0) == "cmd" && arg(1) == "notification" && arg(2) == "allow_listener" -> {
                val k = "secure enabled_notification_listeners"
                val lista = settings[k]?.split(':')?.filter { it.isNotEmpty() }.orEmpty()
                settings[k] = (lista - arg(3) + arg(3)).joinToString(":")
                true to ""
            }
            arg(0) == "am" && arg(1) == "start" && arg(2) == "-n" -> { atividades += arg(3); true to "Starting: Intent { cmp=${arg(3)} }\n" }
            // Installing only checks that the path is a file and records it.
            arg(0) == "pm" && arg(1) == "install" ->
                if (File(a.last()).isFile) { instalados += a.last(); true to "Success\n" }
                else false to "Failure [INSTALL_FAILED_INVALID_URI]\n"
            else -> false to "/system/bin/sh: ${arg(0)}: inaccessible or not found\n"
        }
    }

    companion object {
        const val PADRAO = "com.android.systemui/com.android.systemui.ImageWallpaper"
        private const val CNXN = 0x4e584e43
        private const val AUTH = 0x48545541
        private const val OPEN = 0x4e45504f
        private const val OKAY = 0x59414b4f
        private const val CLSE = 0x45534c43
        private const val WRTE = 0x45545257
    }
}
