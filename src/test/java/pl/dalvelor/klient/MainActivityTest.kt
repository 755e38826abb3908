package pl.dalvelor.klient

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.net.http.SslCertificate
import android.net.http.SslError
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.GeolocationPermissions
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.security.KeyStore
import java.security.cert.X509Certificate
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val app = RuntimeEnvironment.getApplication()

    private fun start(adres: String?, intencja: Intent? = null): ActivityController<MainActivity> {
        if (adres != null) app.getSharedPreferences("", Context.MODE_PRIVATE).edit().putString("adres_serwera", adres).commit()
        return Robolectric.buildActivity(MainActivity::class.java, intencja).setup()
    }

    private fun widok(aktywnosc: Activity): View = aktywnosc.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0)

    private fun dzieci(aktywnosc: Activity): List<View> {
        val uklad = widok(aktywnosc) as ViewGroup
        return (0 until uklad.childCount).map { uklad.getChildAt(it) }
    }

    private fun teksty(aktywnosc: Activity) = dzieci(aktywnosc).filterIsInstance<TextView>().joinToString("\n") { it.text }

    private fun zadanie(url: String, glowna: Boolean = true) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = glowna
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun pierwszyStartZapisujeWpisanyAdresIOtwieraGo() {
        val aktywnosc = start(null).get()
        val uklad = widok(aktywnosc)
        val pole = dzieci(aktywnosc).filterIsInstance<EditText>().single()
        val przycisk = dzieci(aktywnosc).filterIsInstance<Button>().single()

        przycisk.performClick()
        assertTrue(widok(aktywnosc) === uklad)

        pole.setText(" 127.0.0.1:8080/ ")
        przycisk.performClick()
        assertEquals("https://127.0.0.1:8080", app.getSharedPreferences("", 0).getString("adres_serwera", null))
        assertEquals("https://127.0.0.1:8080", shadowOf(widok(aktywnosc) as WebView).lastLoadedUrl)
    }

    @Test
    fun zapisanyAdresOtwieraSieOdRazuZBiletemZIntencji() {
        val bilet = "pl.dalvelor.klient.ADRES_BILETU"
        val kontroler = start("https://192.168.1.5:8443", Intent().putExtra(bilet, "/#/zamowienie/7"))
        val webView = widok(kontroler.get()) as WebView
        assertEquals("https://192.168.1.5:8443/#/zamowienie/7", shadowOf(webView).lastLoadedUrl)

        kontroler.newIntent(Intent().putExtra(bilet, "https://inny.example/#/x"))
        assertEquals("https://192.168.1.5:8443/#/zamowienie/7", shadowOf(webView).lastLoadedUrl)
        kontroler.newIntent(Intent().putExtra(bilet, "/#/bilet/9"))
        assertEquals("https://192.168.1.5:8443/#/bilet/9", shadowOf(webView).lastLoadedUrl)
    }

    @Test
    fun bladRamkiGlownejWracaDoKonfiguracjiZOpisem() {
        val aktywnosc = start("https://192.168.1.5:8443").get()
        val webView = widok(aktywnosc) as WebView
        val blad = object : WebResourceError() {
            override fun getErrorCode() = -6
            override fun getDescription() = "net::ERR_CONNECTION_REFUSED"
        }
        shadowOf(webView).webViewClient.onReceivedError(webView, zadanie("https://192.168.1.5:8443/x.png", false), blad)
        assertTrue(widok(aktywnosc) === webView)

        shadowOf(webView).webViewClient.onReceivedError(webView, zadanie("https://192.168.1.5:8443/"), blad)
        assertTrue(teksty(aktywnosc).contains("https://192.168.1.5:8443.\nSprawdź, czy serwer jest uruchomiony"))
    }

    @Test
    fun bezStronyPo8SekundachKonfiguracjaZOpisem() {
        val wczytana = start("https://192.168.1.5:8443").get()
        val webView = widok(wczytana) as WebView
        shadowOf(webView).webViewClient.onPageFinished(webView, "https://192.168.1.5:8443/")
        val milczaca = start(null).get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8))

        assertTrue(widok(wczytana) === webView)
        assertTrue(teksty(milczaca).contains("nie odpowiada od 8 sekund"))
    }

    @Test
    fun bladSslPrzepuszczonyTylkoDlaLokalnegoSerweraZPrzypietymCertyfikatem() {
        val magazyn = KeyStore.getInstance(File(System.getProperty("java.home"), "lib/security/cacerts"), "changeit".toCharArray())
        val (pierwszy, inny) = magazyn.aliases().toList().take(2).map { SslCertificate(magazyn.getCertificate(it) as X509Certificate) }
        fun proba(adres: String, urlBledu: String, certyfikat: SslCertificate = pierwszy): Boolean? {
            val webView = widok(start(adres).get()) as WebView
            var wynik: Boolean? = null
            val obsluga = object : SslErrorHandler() {
                override fun proceed() { wynik = true }
                override fun cancel() { wynik = false }
            }
            shadowOf(webView).webViewClient.onReceivedSslError(webView, obsluga, SslError(SslError.SSL_UNTRUSTED, certyfikat, urlBledu))
            return wynik
        }
        val przypadki = listOf(
            Triple("https://192.168.1.5:8443", "https://192.168.1.5:8443/", true),
            Triple("https://172.20.0.1", "https://172.20.0.1/", true),
            Triple("https://10.0.0.2", "https://10.0.0.2/", true),
            Triple("https://172.32.0.1", "https://172.32.0.1/", false),
            Triple("https://app.example", "https://app.example/", false),
            Triple("https://192.168.1.5:8443", "https://inny.example/", false),
        )
        for ((adres, urlBledu, przepuszczony) in przypadki) {
            assertEquals("$adres / $urlBledu", przepuszczony, proba(adres, urlBledu))
        }
        // Another certificate for the same local server is an impostor.
        assertEquals(false, proba("https://192.168.1.5:8443", "https://192.168.1.5:8443/", inny))
    }

    @Test
    fun odnosnikDoInnegoHostaIdzieDoPrzegladarki() {
        val webView = widok(start("https://192.168.1.5:8443").get()) as WebView
        val klient = shadowOf(webView).webViewClient
        shadowOf(app).clearNextStartedActivities()

        assertFalse(klient.shouldOverrideUrlLoading(webView, zadanie("https://192.168.1.5:8443/#/menu")))
        assertNull(shadowOf(app).nextStartedActivity)
        assertTrue(klient.shouldOverrideUrlLoading(webView, zadanie("https://mapy.example/x")))
        val przegladarka = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, przegladarka.action)
        assertEquals("https://mapy.example/x", przegladarka.dataString)
    }

    @Test
    fun uprawnieniaProszoneAStronaDostajeLokalizacje() {
        val aktywnosc = start("https://192.168.1.5:8443").get()
        val webView = widok(aktywnosc) as WebView
        val prosba = shadowOf(aktywnosc).lastRequestedPermission.requestedPermissions.toList()
        assertEquals(
            listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS),
            prosba,
        )
        var dostep: Boolean? = null
        shadowOf(webView).webChromeClient.onGeolocationPermissionsShowPrompt(
            "https://192.168.1.5:8443",
            GeolocationPermissions.Callback { _, pozwol, _ -> dostep = pozwol },
        )
        assertEquals(true, dostep)

        aktywnosc.onRequestPermissionsResult(1001, prosba.toTypedArray(), intArrayOf(PackageManager.PERMISSION_GRANTED, 0, -1))
        assertEquals("window.dispatchEvent(new Event('dalvelor-lokalizacja'))", shadowOf(webView).lastEvaluatedJavascript)
    }

    @Test
    @Suppress("DEPRECATION")
    fun wsteczPytaNajpierwStrone() {
        val aktywnosc = start("https://192.168.1.5:8443").get()
        val webView = shadowOf(widok(aktywnosc) as WebView)

        aktywnosc.onBackPressed()
        assertTrue(webView.lastEvaluatedJavascript.contains("window.dalvelorWstecz()"))
        webView.lastEvaluatedJavascriptCallback.onReceiveValue("\"true\"")
        assertFalse(aktywnosc.isFinishing)

        aktywnosc.onBackPressed()
        webView.lastEvaluatedJavascriptCallback.onReceiveValue("\"false\"")
        assertTrue(aktywnosc.isFinishing)
    }
}
