/*
 * Stand-in for the update server behind Updates' address (https://app-download.example/), which
 * can't be had here. It serves, over HTTPS on this machine's port 443, the version file that it is
 * given, read anew for every request: GET /version.json answers the file's bytes, or 404 while the
 * file is missing. Settings of the run, not the app, point the host name at this machine
 * (jdk.net.hosts.file=stubs/hosts) and make the JVM trust this server's certificate
 * (javax.net.ssl.trustStore, the key store that the build makes with keytool); both are in the
 * surefire argLine of pom.xml.
 */
package il.co.belrizo.hidshetach.stubs

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.io.FileInputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

class UpdateServer(private val versionFile: File) : AutoCloseable {
    /** Requests answered so far. */
    @Volatile var served = 0
        private set

    private val server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0).apply {
        val password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray()
        val keys = KeyStore.getInstance("PKCS12").apply {
            FileInputStream(System.getProperty("javax.net.ssl.trustStore")).use { load(it, password) }
        }
        val managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, password) }
        httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(managers.keyManagers, null, null) })
        createContext("/") { exchange ->
            val body = versionFile.takeIf { exchange.requestURI.path == "/version.json" && it.isFile }?.readBytes()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(if (body != null) 200 else 404, body?.size?.toLong() ?: -1)
            body?.let { exchange.responseBody.write(it) }
            exchange.close()
            served++
        }
        start()
    }

    override fun close() = server.stop(0)
}
