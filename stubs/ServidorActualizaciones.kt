// Reemplazo de prueba del servidor de SoftVentas, que aquí no se puede tener: solo lo que pide
// Actualizador. Sirve el APK que se le da. GET /api/celular/version responde
// {"codigo", "version", "url", "sha256"} con el código y la versión con que se lo levantó, la ruta
// del archivo y el SHA-256 (en hexadecimal, mayúsculas) que calcula de sus bytes en cada pedido;
// GET de esa ruta devuelve el archivo.
package ar.com.garnono.ventas.celular.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.security.MessageDigest

class ServidorActualizaciones(private val apk: File, private val codigo: Int?, private val version: String) {

    private val servidor = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val puerto: Int get() = servidor.address.port

    init {
        servidor.createContext("/api/celular/version") { pedido ->
            val sha256 = MessageDigest.getInstance("SHA-256").digest(apk.readBytes()).joinToString("") { "%02X".format(it) }
            val campos = listOfNotNull(codigo?.let { "\"codigo\":$it" }, "\"version\":\"$version\"", "\"url\":\"$RUTA\"", "\"sha256\":\"$sha256\"")
            responder(pedido, campos.joinToString(",", "{", "}").toByteArray())
        }
        servidor.createContext(RUTA) { pedido -> responder(pedido, apk.readBytes()) }
        servidor.start()
    }

    private fun responder(pedido: HttpExchange, cuerpo: ByteArray) {
        pedido.sendResponseHeaders(200, cuerpo.size.toLong())
        pedido.responseBody.use { it.write(cuerpo) }
    }

    fun parar() = servidor.stop(0)

    companion object {
        const val RUTA = "/descargas/celular.apk"
    }
}
