/*
 * URL accepts only one stream handler factory per JVM, so it is installed once, when Nube is first
 * used, and reads puerto anew for each connection.
 */
package ar.com.garnono.ventas.celular

import java.net.URL
import java.net.URLConnection
import java.net.URLStreamHandler

/**
 * Lleva los pedidos de la app a https://servidor.example al servidor de prueba de stubs/ en
 * 127.0.0.1:[puerto]; el resto de las direcciones https siguen por el manejador del JDK.
 */
object Nube {
    @Volatile var puerto = 0

    init {
        // Made before the factory exists, so it keeps the JDK's own https handler for URL(jdk, …)
        // to reuse.
        val jdk = URL("https://servidor.example/")
        URL.setURLStreamHandlerFactory { protocolo ->
            if (protocolo != "https") null else object : URLStreamHandler() {
                override fun openConnection(u: URL): URLConnection =
                    if (u.host == "servidor.example") URL("http://127.0.0.1:$puerto${u.file}").openConnection()
                    else URL(jdk, u.toString()).openConnection()
            }
        }
    }
}
