package servidor

import com.sun.net.httpserver.HttpServer
import java.io.Closeable
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList

/**
 * STAND-IN for the content catalogue server and the update server (utils/Conteudo, utils/Ota), which
 * cannot be had here. A small HTTP server on 127.0.0.1 that answers GET with the files of [pasta],
 * filled by its caller, and 404 for anything else. The app reaches it through its own test URLs
 * (`debug.voltscreen.conteudo_url`, `debug.voltscreen.ota_url`, read only in a debuggable run).
 */
class ServidorPasta(val pasta: File) : Closeable {
    /** Every path asked for, in order. */
    val pedidos = CopyOnWriteArrayList<String>()

    private val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/") { t ->
            val caminho = t.requestURI.path
            pedidos += caminho
            val f = File(pasta, caminho.removePrefix("/"))
            val ok = t.requestMethod == "GET" && f.isFile && f.canonicalPath.startsWith(pasta.canonicalPath + File.separator)
            t.sendResponseHeaders(if (ok) 200 else 404, if (ok) f.length() else -1)
            if (ok) t.responseBody.use { o -> f.inputStream().use { it.copyTo(o) } }
            t.close()
        }
        start()
    }

    /** Base URL of the folder, as the app's test URL properties take it. */
    val url: String get() = "http://127.0.0.1:${http.address.port}/"

    override fun close() = http.stop(0)
}
