// Stand-in for the game's site, which can't be had here: HTTPS on 127.0.0.1:443, serving a folder's files.
package stubs

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

class SiteDoJogo(pasta: File) : AutoCloseable {
    private val servidor = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0)

    init {
        val senha = "galbenix".toCharArray()
        val chaves = KeyStore.getInstance("PKCS12").apply { File("stubs/jogo.p12").inputStream().use { load(it, senha) } }
        val gerente = KeyManagerFactory.getInstance("SunX509").apply { init(chaves, senha) }
        servidor.httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(gerente.keyManagers, null, null) })
        servidor.createContext("/") { troca ->
            val arquivo = File(pasta, troca.requestURI.path)
            val bytes = if (arquivo.isFile) arquivo.readBytes() else null
            troca.sendResponseHeaders(if (bytes != null) 200 else 404, bytes?.size?.toLong() ?: -1)
            bytes?.let(troca.responseBody::write)
            troca.close()
        }
        servidor.start()
    }

    override fun close() = servidor.stop(0)
}
