/*
 * Drives the in-app update under Robolectric against a local HTTP server that serves a generated
 * APK. servir restarts that server and points Nube at it, and arrancar builds MainActivity so that
 * its resume-time check runs. esperar then pumps the main looper until the activity's
 * actualizador, read by reflection, clears ocupado. Dialogs, toasts and PackageInstaller sessions
 * are asserted only after that wait.
 */
package ar.com.garnono.ventas.celular

import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Looper
import ar.com.garnono.ventas.celular.stubs.ServidorActualizaciones
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ActualizadorTest {

    @get:Rule val carpeta = TemporaryFolder()
    /**
     * Lazy so that the file is made only after the TemporaryFolder rule has created its folder;
     * the server hashes these 100,000 bytes on each version request.
     */
    private val apk by lazy { carpeta.newFile("celular.apk").apply { writeBytes(ByteArray(100_000) { it.toByte() }) } }
    private var servidor: ServidorActualizaciones? = null

    /**
     * Nube is process-wide, so each test instance resets any port left by an earlier test.
     */
    init { Nube.puerto = 0 }

    @After fun parar() { servidor?.parar() }

    /**
     * A null codigo makes the version response leave out that field.
     */
    private fun servir(codigo: Int?) {
        servidor?.parar()
        servidor = ServidorActualizaciones(apk, codigo, "0.2.0").also { Nube.puerto = it.puerto }
    }

    /** Arranca la app, que revisa al volver a primer plano, y espera a que termine la revisión. */
    private fun arrancar() = Robolectric.buildActivity(MainActivity::class.java).setup().also { esperar(it.get()) }

    private fun campo(objeto: Any, nombre: String) = objeto.javaClass.getDeclaredField(nombre).apply { isAccessible = true }.get(objeto)

    /** Deja correr el hilo principal hasta que Actualizador no tenga revisión ni descarga en curso. */
    private fun esperar(actividad: MainActivity) {
        val actualizador = campo(actividad, "actualizador")
        // The ten-second limit fails the test instead of hanging when ocupado never clears.
        val limite = System.currentTimeMillis() + 10_000
        do {
            // idle runs whatever the background work has posted to the main thread. The do-while
            // drains it at least once, and the sleep lets worker threads advance between passes.
            shadowOf(Looper.getMainLooper()).idle()
            assertTrue(System.currentTimeMillis() < limite)
            Thread.sleep(5)
        } while (campo(actualizador, "ocupado") as Boolean)
    }

    private fun dialogo() = ShadowAlertDialog.getLatestAlertDialog()

    private fun actualizar(actividad: MainActivity) {
        dialogo().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        esperar(actividad)
    }

    @Test
    fun ofreceLaVersionNuevaComoMuchoUnaVezPorHora() {
        for (codigo in listOf(1, null)) {
            servir(codigo)
            arrancar()
            assertNull(dialogo())
        }
        // Nube still points at the stopped server's port, so this check cannot connect.
        servidor?.parar() // servidor caído
        arrancar()
        assertNull(dialogo())

        servir(2)
        val control = arrancar()
        val ofrecido = dialogo()
        assertEquals("Hay una versión nueva", shadowOf(ofrecido).title)
        assertTrue(shadowOf(ofrecido).message.startsWith("Versión 0.2.0 "))
        ofrecido.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(ofrecido.isShowing)

        // Resuming runs the check again, yet the latest dialog is still the declined one, and it
        // stays hidden.
        control.pause().resume()
        esperar(control.get())
        assertSame(ofrecido, dialogo())
        assertFalse(ofrecido.isShowing)
    }

    @Test
    fun actualizarBajaElApkYLoEntregaAlInstalador() {
        servir(2)
        val actividad = arrancar().get()
        actualizar(actividad)
        assertTrue(ShadowToast.showedToast("Bajando la versión nueva…"))
        // A single session for this package shows that the download reached the PackageInstaller.
        assertEquals(actividad.packageName, actividad.packageManager.packageInstaller.allSessions.single().appPackageName)
        // El instalador de Robolectric avisa el commit sin EXTRA_STATUS, y a ResultadoInstalacion
        // eso le llega como falla.
        assertEquals("No se pudo actualizar: Android rechazó la instalación.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun unApkIncompletoOUnaDescargaFallidaNoSeInstalan() {
        servir(2)
        val actividad = arrancar().get()
        // The version response hashed 100,000 bytes, but the download now brings 100,001, so the
        // app must refuse it and delete the cached copy.
        apk.appendBytes(byteArrayOf(1)) // cambió después de responder la versión
        actualizar(actividad)
        assertEquals("La versión nueva llegó incompleta. Probá más tarde.", ShadowToast.getTextOfLatestToast())
        assertFalse(File(actividad.cacheDir, "celular.apk").exists())

        servidor?.parar()
        // Clicking the same offer with the server down makes the download itself fail, before any
        // install session opens.
        actualizar(actividad)
        assertEquals("No se pudo bajar la versión nueva. Probá más tarde.", ShadowToast.getTextOfLatestToast())
        assertTrue(actividad.packageManager.packageInstaller.allSessions.isEmpty())
    }

    @Test
    fun resultadoDeLaInstalacion() {
        val actividad = arrancar().get()
        fun recibir(estado: Int, extras: Intent.() -> Unit = {}) {
            // Delivery is posted to the main looper, hence the idle after each broadcast.
            actividad.sendBroadcast(Intent(actividad, ResultadoInstalacion::class.java).putExtra(PackageInstaller.EXTRA_STATUS, estado).apply(extras))
            shadowOf(Looper.getMainLooper()).idle()
        }
        val confirmar = Intent("android.content.pm.action.CONFIRM_INSTALL")
        // FLAG_ACTIVITY_NEW_TASK is required because the receiver starts the confirmation screen
        // from a non-activity context.
        recibir(PackageInstaller.STATUS_PENDING_USER_ACTION) { putExtra(Intent.EXTRA_INTENT, confirmar) }
        val abierta = shadowOf(actividad.application).nextStartedActivity
        assertEquals(confirmar.action, abierta.action)
        assertTrue(abierta.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)

        // Success and an abort by the user both end without any toast.
        recibir(PackageInstaller.STATUS_SUCCESS)
        recibir(PackageInstaller.STATUS_FAILURE_ABORTED)
        assertNull(ShadowToast.getLatestToast())

        // Other failures show EXTRA_STATUS_MESSAGE, or a generic line when that extra is absent.
        recibir(PackageInstaller.STATUS_FAILURE_CONFLICT) { putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "INSTALL_FAILED_UPDATE_INCOMPATIBLE") }
        assertEquals("No se pudo actualizar: INSTALL_FAILED_UPDATE_INCOMPATIBLE", ShadowToast.getTextOfLatestToast())
        recibir(PackageInstaller.STATUS_FAILURE)
        assertEquals("No se pudo actualizar: Android rechazó la instalación.", ShadowToast.getTextOfLatestToast())
    }
}
