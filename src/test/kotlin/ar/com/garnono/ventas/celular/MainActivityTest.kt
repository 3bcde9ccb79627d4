/*
 * Tests MainActivity's WebView shell under Robolectric, whose WebView loads nothing, so each test
 * calls the WebViewClient, download listener, JavaScript bridge and history shadows directly. Each
 * test instance builds a fresh activity and finds its views by position under the content view.
 * The tests cover which links stay inside, the loading bar and offline panel, back handling,
 * scanner results returned to the page, and history surviving recreation.
 */
package ar.com.garnono.ventas.celular

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.TextView
import com.google.zxing.client.android.Intents
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    init { Nube.puerto = 0 } // ninguna revisión de versión sale de esta máquina

    /**
     * Kotlin runs initializers in declaration order, so the port is already 0 when setup() resumes
     * the activity.
     */
    private val control = Robolectric.buildActivity(MainActivity::class.java).setup()
    /**
     * These are getters, so after control.recreate() they resolve to the new activity and its
     * views.
     */
    private val actividad get() = control.get()
    /**
     * Assumes the WebView, offline panel and loading bar sit at indexes 0, 1 and 2 of the content
     * view's first child; reordering that layout breaks every getter.
     */
    private fun hijo(i: Int) = (actividad.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup).getChildAt(i)
    private val web get() = hijo(0) as WebView
    private val sinConexion get() = hijo(1) as ViewGroup
    private val cargando get() = hijo(2)
    private val cliente get() = shadowOf(web).webViewClient
    private val puente get() = shadowOf(web).getJavascriptInterface("SoftVentasNativo") as MainActivity.Puente

    private fun pedido(url: String, principal: Boolean = true) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = principal
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * principal decides whether the failed image counts as the page itself failing.
     */
    private fun fallar(principal: Boolean) = cliente.onReceivedError(web, pedido("https://ventas.example/app/logo.png", principal),
        object : WebResourceError() {
            override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "sin red"
        })

    /** El WebView de Robolectric no navega solo: así quedan en su historial el inicio y otra página. */
    private fun navegar() {
        shadowOf(web).pushEntryToHistory("https://ventas.example/app/")
        shadowOf(web).pushEntryToHistory("https://ventas.example/app/ventas")
    }

    /**
     * Consumes the next started activity and checks that it is a VIEW with FLAG_ACTIVITY_NEW_TASK.
     * It returns that activity's URI, or null when none was started.
     */
    private fun abiertoAfuera(): Uri? = shadowOf(actividad).nextStartedActivity?.also {
        assertEquals(Intent.ACTION_VIEW, it.action)
        assertTrue(it.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
    }?.data

    @Test
    fun arrancaEnLaDireccionDeInicioConElPuente() {
        assertEquals("https://ventas.example/app/", shadowOf(web).lastLoadedUrl)
        assertTrue(web.settings.userAgentString.endsWith(" SoftVentasCelular/0.1.1"))
        assertEquals("0.1.1", puente.version())
    }

    @Test
    fun soloLosEnlacesHttpsDelServidorQuedanAdentro() {
        // false leaves the navigation to the WebView; true means the app handled the link by
        // opening it outside.
        assertFalse(cliente.shouldOverrideUrlLoading(web, pedido("https://ventas.example/app/ventas")))
        assertNull(abiertoAfuera())
        // Plain http, another host and even a subdomain of the server all go out.
        for (url in listOf("http://ventas.example/app/", "https://otro.example/", "https://www.ventas.example/")) {
            assertTrue(cliente.shouldOverrideUrlLoading(web, pedido(url)))
            assertEquals(Uri.parse(url), abiertoAfuera())
        }
        // Sin app que lo abra, el enlace se descarta sin romper nada.
        shadowOf(actividad.application).checkActivities(true)
        assertTrue(cliente.shouldOverrideUrlLoading(web, pedido("https://otro.example/")))
        assertNull(abiertoAfuera())
    }

    @Test
    fun lasDescargasSeAbrenAfuera() {
        // The arguments are URL, user agent, content disposition, MIME type and length.
        shadowOf(web).downloadListener.onDownloadStart("https://ventas.example/app/factura.pdf", "", "", "application/pdf", 10)
        assertEquals(Uri.parse("https://ventas.example/app/factura.pdf"), abiertoAfuera())
    }

    @Test
    fun laBarraDeCargaSeVeMientrasCargaLaPagina() {
        cliente.onPageStarted(web, "https://ventas.example/app/", null)
        assertEquals(View.VISIBLE, cargando.visibility)
        cliente.onPageFinished(web, "https://ventas.example/app/")
        assertEquals(View.GONE, cargando.visibility)
    }

    @Test
    fun sinConexionSeMuestraSoloSiFallaLaPagina() {
        fallar(principal = false)
        assertEquals(View.GONE, sinConexion.visibility)
        cliente.onPageStarted(web, "https://ventas.example/app/", null)
        fallar(principal = true)
        // A main-frame failure also hides the loading bar that onPageStarted showed.
        assertEquals(View.VISIBLE, sinConexion.visibility)
        assertEquals(View.GONE, cargando.visibility)
        assertEquals("No hay conexión con la nube", (sinConexion.getChildAt(0) as TextView).text)

        // Child 2 of the panel is the retry button.
        val probar = sinConexion.getChildAt(2) as Button
        assertEquals("Probar de nuevo", probar.text)
        probar.performClick()
        assertEquals(View.GONE, sinConexion.visibility)
        assertEquals(1, shadowOf(web).reloadInvocations)

        // Si no había cargado nada, vuelve a la dirección de inicio.
        web.loadUrl("about:blank")
        fallar(principal = true)
        probar.performClick()
        assertEquals("https://ventas.example/app/", shadowOf(web).lastLoadedUrl)
        // The count staying at 1 shows that this retry used loadUrl, not reload.
        assertEquals(1, shadowOf(web).reloadInvocations)
    }

    @Test
    fun atrasVuelveEnElHistorialYSinHistorialCierra() {
        navegar()
        // The first back returns to the start entry; the second finds no history left and finishes
        // the activity.
        actividad.onBackPressedDispatcher.onBackPressed()
        assertEquals("https://ventas.example/app/", web.url)
        assertFalse(actividad.isFinishing)
        actividad.onBackPressedDispatcher.onBackPressed()
        assertTrue(actividad.isFinishing)
    }

    @Test
    fun atrasCierraMientrasSeVeSinConexion() {
        navegar()
        fallar(principal = true)
        actividad.onBackPressedDispatcher.onBackPressed()
        assertTrue(actividad.isFinishing)
        // While the panel shows, back finishes directly without calling goBack, even though
        // history exists.
        assertEquals(0, shadowOf(web).goBackInvocations)
    }

    @Test
    fun elEscanerDevuelveElCodigoAlHtml() {
        puente.escanear()
        val pedidoEscaneo = shadowOf(actividad).nextStartedActivityForResult.intent
        assertEquals("com.journeyapps.barcodescanner.CaptureActivity", pedidoEscaneo.component?.className)
        assertEquals("Apuntá al código de barras", pedidoEscaneo.getStringExtra(Intents.Scan.PROMPT_MESSAGE))
        assertEquals("EAN_13,EAN_8,UPC_A,UPC_E,CODE_128,CODE_39,ITF", pedidoEscaneo.getStringExtra(Intents.Scan.FORMATS))

        // The result is trimmed and written as a JavaScript string literal, so the quote is
        // escaped. The window guard skips the call when the page defines no callback.
        shadowOf(actividad).receiveResult(pedidoEscaneo, Activity.RESULT_OK, Intent().putExtra(Intents.Scan.RESULT, " 779\"1\n"))
        assertEquals("window.__resultadoEscaneo && window.__resultadoEscaneo(\"779\\\"1\");", shadowOf(web).lastEvaluatedJavascript)
        // A second request is opened so the cancel result has one to answer, and cancelling passes
        // null to the page.
        puente.escanear()
        shadowOf(actividad).receiveResult(pedidoEscaneo, Activity.RESULT_CANCELED, null)
        assertEquals("window.__resultadoEscaneo && window.__resultadoEscaneo(null);", shadowOf(web).lastEvaluatedJavascript)
    }

    @Test
    fun alRecrearseVuelveElHistorialSinRecargarElInicio() {
        navegar()
        // Recreation goes through saved state, so the second page and its back entry return
        // without the start address being loaded over them.
        control.recreate()
        assertEquals("https://ventas.example/app/ventas", web.url)
        assertTrue(web.canGoBack())
    }
}
