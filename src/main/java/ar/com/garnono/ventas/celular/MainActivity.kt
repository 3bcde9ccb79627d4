/*
 * Hosts a web-based sales app in a full-screen WebView. Navigation stays inside the WebView only
 * for https pages on the host of `inicio`; other links and downloads go to outside apps. A
 * FrameLayout stacks the WebView, an offline screen and a thin progress bar, and `Cliente`
 * switches the bar and offline screen as pages load or fail. The page calls native code through
 * `Puente`: `escanear` opens the barcode scanner, and the `lector` callback sends the result back
 * to the page. WebView history is saved and restored when the activity is recreated, cookies are
 * flushed on pause, and `actualizador.revisar()` runs on every resume.
 */
package ar.com.garnono.ventas.celular

import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.core.content.ContextCompat

import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions

import org.json.JSONObject

class MainActivity : ComponentActivity() {

    private val inicio = "https://ventas.example/app/"
    /**
     * Host of `inicio`; `Cliente` compares every navigation's host to it, so changing `inicio`
     * also changes which pages stay inside the app.
     */
    private val servidor = Uri.parse(inicio).host

    /**
     * Assigned in onCreate; the `lector` callback and `Puente` use these, so they only work after
     * onCreate has run.
     */
    private lateinit var web: WebView
    private lateinit var cargando: ProgressBar
    private lateinit var sinConexion: View
    private lateinit var actualizador: Actualizador

    // Recibe el resultado del escaneo y se lo devuelve al HTML (null si no se leyó nada).
    private val lector =
        registerForActivityResult(ScanContract()) { resultado ->
            val codigo = resultado.contents?.let { JSONObject.quote(it.trim()) } ?: "null"
            // JSONObject.quote produces an escaped JavaScript string literal, so a scan of 7790001
            // arrives as "7790001", while an empty scan passes null; the && guard skips the call
            // when the page has not defined the function.
            web.evaluateJavascript("window.__resultadoEscaneo && window.__resultadoEscaneo($codigo);", null)
        }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val fondo = ContextCompat.getColor(this, R.color.fondo)
        web = WebView(this).apply {
            setBackgroundColor(fondo)
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            // Together with the next two settings, local files and content URIs are blocked, and
            // an https page cannot load http resources.
            settings.allowFileAccess = false
            settings.allowContentAccess = false
            settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            // Appends an app marker and the version name to the default user agent, so the server
            // can recognise requests from this app.
            settings.userAgentString = "${settings.userAgentString} SoftVentasCelular/${BuildConfig.VERSION_NAME}"
            // The page reaches Puente as window.SoftVentasNativo; only its @JavascriptInterface
            // methods are callable.
            addJavascriptInterface(Puente(), "SoftVentasNativo")
            webViewClient = Cliente()
            // Downloads are never handled inside the WebView; the URL goes to whichever app
            // answers ACTION_VIEW.
            setDownloadListener { url, _, _, _, _ -> abrirAfuera(Uri.parse(url)) }
        }
        CookieManager.getInstance().setAcceptCookie(true)

        cargando = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal).apply {
            isIndeterminate = true
            visibility = View.GONE
        }

        // Pantalla propia para cuando no hay conexión.
        sinConexion = armarSinConexion(fondo)

        // The add order sets stacking: the WebView at the bottom, the offline screen over it, and
        // the 4dp progress bar on top.
        setContentView(FrameLayout(this).apply {
            setBackgroundColor(fondo)
            addView(web, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            addView(sinConexion, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            addView(cargando, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(4), Gravity.TOP))
        })

        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // Back walks the WebView history; with the offline screen showing or no history
                // left, it closes the activity instead.
                if (sinConexion.visibility != View.VISIBLE && web.canGoBack()) web.goBack() else finish()
            }
        })

        actualizador = Actualizador(this)

        // A fresh start loads the start page; after recreation, the history saved in
        // onSaveInstanceState is restored instead of reloading.
        if (savedInstanceState == null) web.loadUrl(inicio) else web.restoreState(savedInstanceState)
    }

    override fun onResume() {
        super.onResume()
        web.onResume()
        // Runs on every resume, including the first one right after onCreate.
        actualizador.revisar()
    }

    override fun onPause() {
        web.onPause()
        // Writes cookies to storage before the app can be stopped, so the web session survives a
        // kill.
        CookieManager.getInstance().flush()
        super.onPause()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        web.saveState(outState)
    }

    override fun onDestroy() {
        web.destroy()
        super.onDestroy()
    }

    private fun abrirAfuera(uri: Uri) {
        // If no app can open the URI, the exception is swallowed and nothing happens.
        try { startActivity(Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) } catch (_: ActivityNotFoundException) {}
    }

    private fun armarSinConexion(fondo: Int): View {
        val textoColor = ContextCompat.getColor(this, R.color.texto)
        val textoSuave = ContextCompat.getColor(this, R.color.texto2)
        val primario = ContextCompat.getColor(this, R.color.primario)
        // Night mode only changes the retry button's text color below.
        val oscuro = resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES
        return LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            setBackgroundColor(fondo)
            setPadding(dp(32), dp(32), dp(32), dp(32))
            visibility = View.GONE
            isClickable = true // que los toques no pasen a la página de atrás
            addView(TextView(context).apply {
                text = "No hay conexión con la nube"
                setTextColor(textoColor)
                textSize = 20f
                gravity = Gravity.CENTER
            })
            addView(TextView(context).apply {
                text = "Revisá que el celular tenga internet y probá de nuevo."
                setTextColor(textoSuave)
                textSize = 15f
                gravity = Gravity.CENTER
                setPadding(0, dp(8), 0, dp(24))
            })
            addView(Button(context).apply {
                text = "Probar de nuevo"
                isAllCaps = false
                setTextColor(if (oscuro) Color.parseColor("#10130A") else Color.WHITE)
                background = GradientDrawable().apply { cornerRadius = dp(26).toFloat(); setColor(primario) }
                setPadding(dp(28), 0, dp(28), 0)
                setOnClickListener {
                    // The screen is hidden before retrying; if the load fails again,
                    // onReceivedError shows it again.
                    sinConexion.visibility = View.GONE
                    // When the failure came before any page loaded (URL null, empty or
                    // about:blank), reload has nothing to repeat, so the start page is loaded
                    // instead.
                    if (web.url.isNullOrEmpty() || web.url == "about:blank") web.loadUrl(inicio) else web.reload()
                }
            }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(52)))
        }
    }

    /**
     * Converts dp to pixels and truncates; for example, at density 2.75, dp(4) gives 11.
     */
    private fun dp(valor: Int): Int = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP, valor.toFloat(), resources.displayMetrics
    ).toInt()

    private inner class Cliente : WebViewClient() {
        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            val url = request.url
            // Returning false lets the WebView load the URL. Plain http on the same host,
            // subdomains and schemes such as tel: are handed to another app, and true cancels the
            // in-app load.
            return if (url.scheme == "https" && url.host == servidor) { false }
                   else { abrirAfuera(url); true }
        }
        override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) { cargando.visibility = View.VISIBLE }
        override fun onPageFinished(view: WebView, url: String?) { cargando.visibility = View.GONE }

        override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
            // Failures of images, scripts and other subresources are ignored; only a main-page
            // failure shows the offline screen.
            if (!request.isForMainFrame) return
            cargando.visibility = View.GONE
            sinConexion.visibility = View.VISIBLE
        }
    }

    /**
     * Its methods are invoked from a WebView background thread, which is why escanear switches to
     * the UI thread before launching.
     */
    inner class Puente {
        @JavascriptInterface
        fun escanear() {
            runOnUiThread {
                // Only the listed one-dimensional formats are decoded, and the scanner may rotate
                // with the device.
                lector.launch(
                    ScanOptions()
                        .setPrompt("Apuntá al código de barras")
                        .setBeepEnabled(true)
                        .setOrientationLocked(false)
                        .setDesiredBarcodeFormats(
                            ScanOptions.EAN_13, ScanOptions.EAN_8,
                            ScanOptions.UPC_A, ScanOptions.UPC_E,
                            ScanOptions.CODE_128, ScanOptions.CODE_39, ScanOptions.ITF
                        )
                )
            }
        }

        @JavascriptInterface
        fun version(): String = BuildConfig.VERSION_NAME
    }
}
