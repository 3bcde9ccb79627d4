/*
 * Checks a server endpoint for a build code newer than the running app. If the user accepts the
 * dialog, it downloads the APK to the cache directory, compares its SHA-256 with the server's
 * value, and commits it through a PackageInstaller session. Network and hashing run on
 * Dispatchers.IO, while dialogs and toasts run back on the activity's lifecycle scope. The two
 * fields are shared by the check and the download: ocupado blocks any new check while either one
 * is running, and ultimaRevision keeps checks an hour apart. Every request goes through conectar,
 * which rejects any status other than 200.
 */
package ar.com.garnono.ventas.celular

import android.app.AlertDialog
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest

// La app se actualiza sola: pregunta al servidor si hay una versión nueva y,
// si la hay, ofrece instalarla.
//
// La revisión pega a la API como mucho una vez por hora, y nunca mientras
// haya otra revisión o descarga en curso.
class Actualizador(private val actividad: ComponentActivity) {

    /**
     * Set before the request is sent, so a failed check still waits the full hour. Because it
     * starts at 0, the first call always goes ahead.
     */
    private var ultimaRevision = 0L
    private var ocupado = false

    fun revisar() {
        val ahora = System.currentTimeMillis()
        // Example: after a check at 10:00, a call at 10:40 returns here because 40 minutes is
        // under UNA_HORA, while a call at 11:00 goes ahead.
        if (ocupado || ahora - ultimaRevision < UNA_HORA) return
        ultimaRevision = ahora
        ocupado = true

        actividad.lifecycleScope.launch {
            val datos = try {
                withContext(Dispatchers.IO) {
                    JSONObject(leer("${BuildConfig.NUBE}/api/celular/version"))
                }
            } catch (e: Exception) {
                null   // sin internet o caído: la app sigue como está
            }
            // Cleared whether the request succeeded or failed; the download sets it again only if
            // the user accepts.
            ocupado = false

            // A missing codigo counts as 0 and never offers an update. Example: server 15 against
            // local 14 shows the dialog, but server 14 against local 14 returns.
            if (datos == null || datos.optInt("codigo", 0) <= BuildConfig.VERSION_CODE) {
                return@launch
            }
            // Avoids showing a dialog on an activity that is already closing.
            if (actividad.isFinishing) return@launch

            AlertDialog.Builder(actividad)
                .setTitle("Hay una versión nueva")
                .setMessage("Versión ${datos.optString("version")} de la app SoftVentas. Tarda unos segundos.")
                .setPositiveButton("Actualizar") { _, _ -> bajarEInstalar(datos) }
                .setNegativeButton("Más tarde", null)
                .show()
        }
    }

    private fun bajarEInstalar(datos: JSONObject) {
        ocupado = true
        Toast.makeText(actividad, "Bajando la versión nueva…", Toast.LENGTH_SHORT).show()

        actividad.lifecycleScope.launch {
            val error = try {
                withContext(Dispatchers.IO) {
                    // Always the same cache file name, so each download overwrites the previous
                    // one.
                    val archivo = File(actividad.cacheDir, "celular.apk")
                    // getString throws if url or sha256 is missing, and that ends in the generic
                    // download error below.
                    bajar("${BuildConfig.NUBE}${datos.getString("url")}", archivo)

                    // Se comprueba la integridad antes de pedirle al sistema que
                    // la instale.
                    if (sha256(archivo) != datos.getString("sha256").lowercase()) {
                        // The server hash is lowercased because sha256 returns lowercase hex.
                        archivo.delete()
                        "La versión nueva llegó incompleta. Probá más tarde."
                    } else {
                        // Only submits the file, so null here means the install was handed over,
                        // not that it finished.
                        enviarAlInstalador(archivo)
                        null
                    }
                }
            } catch (e: Exception) {
                "No se pudo bajar la versión nueva. Probá más tarde."
            }
            ocupado = false
            if (error != null) {
                Toast.makeText(actividad, error, Toast.LENGTH_LONG).show()
            }
        }
    }

    // Instala el APK mediante una sesión de PackageInstaller; el resultado
    // llega a ResultadoInstalacion.
    private fun enviarAlInstalador(archivo: File) {
        val instalador = actividad.packageManager.packageInstaller
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
        params.setAppPackageName(actividad.packageName)

        // The session id is also the request code, so each session gets its own PendingIntent.
        val sesion = instalador.createSession(params)
        instalador.openSession(sesion).use { s ->
            s.openWrite("celular.apk", 0, archivo.length()).use { destino ->
                archivo.inputStream().use { it.copyTo(destino) }
                s.fsync(destino)
            }
            val intent = Intent(actividad, ResultadoInstalacion::class.java)
            // From Android 12 a PendingIntent must declare its mutability; mutable lets the
            // installer add its status extras.
            val mutable = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                PendingIntent.FLAG_MUTABLE
            } else 0
            val pendiente = PendingIntent.getBroadcast(
                actividad,
                sesion,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or mutable,
            )
            s.commit(pendiente.intentSender)
        }
    }

    private fun conectar(url: String): HttpURLConnection =
        (URL(url).openConnection() as HttpURLConnection).apply {
            // Timeouts are in milliseconds: 15 s to connect and 60 s between reads.
            connectTimeout = 15000
            readTimeout = 60000
            setRequestProperty("User-Agent", "SoftVentas-Celular/${BuildConfig.VERSION_NAME}")
            // Reading responseCode sends the request; a non-200 status closes the connection and
            // throws, which callers turn into null or an error message.
            if (responseCode != 200) {
                val codigo = responseCode
                disconnect()
                throw IllegalStateException("HTTP $codigo")
            }
        }

    private fun leer(url: String): String {
        val conexion = conectar(url)
        try {
            return conexion.inputStream.bufferedReader().use { it.readText() }
        } finally {
            // Runs even when reading throws.
            conexion.disconnect()
        }
    }

    private fun bajar(url: String, destino: File) {
        val conexion = conectar(url)
        try {
            conexion.inputStream.use { entrada ->
                destino.outputStream().use { salida -> entrada.copyTo(salida) }
            }
        } finally {
            conexion.disconnect()
        }
    }

    private fun sha256(archivo: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        archivo.inputStream().use { entrada ->
            val buffer = ByteArray(65536)
            var leidos = entrada.read(buffer)
            while (leidos >= 0) {
                digest.update(buffer, 0, leidos)
                leidos = entrada.read(buffer)
            }
        }
        // Each byte becomes two hex digits, for example 10 gives "0a", so the 32-byte digest
        // yields 64 characters.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    companion object {
        /**
         * 3,600,000 milliseconds.
         */
        const val UNA_HORA = 60L * 60 * 1000
    }
}
