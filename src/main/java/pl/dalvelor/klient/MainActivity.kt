/*
 * Shows either a setup screen for entering the server address or a WebView with the server's page,
 * and keeps that WebView connected. onCreate takes the address from BuildConfig or from prefs: a
 * blank address opens pokazKonfiguracje, otherwise pokazAplikacje builds a new WebView, loads the
 * address and posts an 8-second timeout. The timeout, the page-finished callback and the
 * main-frame error callback share one flag per attempt, so only the first of them acts. A failure
 * goes through pokazBlad, which opens either the auto-retrying no-connection screen or the setup
 * screen with a message. The Handler ponowienie holds both the timeout and the retry, and it is
 * cleared before each rebuild and in onDestroy.
 */
package pl.dalvelor.klient

import android.Manifest
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.http.SslCertificate
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Gravity
import android.webkit.GeolocationPermissions
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import java.net.URI
import java.security.MessageDigest

/**
 * Powłoka WebView: ekran konfiguracji adresu serwera albo strona serwera
 * w WebView.
 */
class MainActivity : Activity() {

    /**
     * Replaced on every pokazAplikacje call; the old instance is destroyed first. It stays null
     * while only the setup screen has been shown, which onNewIntent and onBackPressed check.
     */
    private var webView: WebView? = null
    /**
     * A new instance is created for each WebView and registered on that WebView.
     */
    private var mostNumerka: MostNumerka? = null
    /**
     * Main-thread handler that holds the 8 s connection timeout and the 10 s automatic retry;
     * removeCallbacksAndMessages(null) drops both at once.
     */
    private val ponowienie = Handler(Looper.getMainLooper())

    // Adres serwera ("https://host:port"). Pusty => ekran konfiguracji.
    private var adresSerwera: String = ""

    companion object {
        private const val PREFS = ""
        private const val KLUCZ_ADRES = "adres_serwera"
        private const val KLUCZ_CERTYFIKAT = "certyfikat_serwera"
        private const val KOD_UPRAWNIEN = 1001
        /**
         * The timeout log and the user messages hard-code "8 s", so they must be edited together
         * with this value.
         */
        private const val TIMEOUT_POLACZENIA_MS = 8_000L
        private const val PONOWIENIE_MS = 10_000L

        /** Czy powłoka stoi teraz na pierwszym planie. */
        @Volatile
        private var naPierwszymPlanie = false
        fun jestNaPierwszymPlanie(): Boolean = naPierwszymPlanie

        /**
         * Adres serwera dla kodu poza aktywnością: adres wbudowany, a gdy go
         * nie ma - zapisany w prefs.
         */
        fun adresSerwera(context: Context): String {
            var adres = BuildConfig.ADRES_DOMYSLNY
            if (adres.isBlank()) {
                adres = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    .getString(KLUCZ_ADRES, "") ?: ""
            }
            return adres.trimEnd('/')
        }
    }

    /** Ścieżka biletu ("/#/...") przekazana w intencji, jeśli jest. */
    private fun adresBiletu(intencja: Intent?): String? =
        intencja?.getStringExtra(PowiadomienieZamowienia.DODATEK_ADRES)
            ?.takeIf { it.startsWith("/#/") }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Only extras starting with "/#/" pass adresBiletu; anything else is ignored.
        val bilet = adresBiletu(intent) ?: return
        // If the setup screen is showing (no WebView or no address), the ticket is dropped.
        if (webView != null && adresSerwera.isNotBlank()) {
            webView?.loadUrl("$adresSerwera/${bilet.removePrefix("/")}")
        }
    }

    override fun onResume() {
        super.onResume()
        naPierwszymPlanie = true
    }

    override fun onPause() {
        // Cleared before super so that the foreground check turns false as early as possible.
        naPierwszymPlanie = false
        super.onPause()
    }

    override fun onDestroy() {
        // Pending timeout and retry callbacks would otherwise run pokazAplikacje on a destroyed
        // activity.
        ponowienie.removeCallbacksAndMessages(null)
        webView?.destroy()
        super.onDestroy()
    }

    /**
     * Same preferences file the companion's adresSerwera(context) reads, so both always see the
     * same saved address.
     */
    private fun prefs(): SharedPreferences = getSharedPreferences(PREFS, MODE_PRIVATE)

    // Wydanie produkcyjne ma adres serwera wbudowany w aplikację.
    private fun wydanieProdukcyjne(): Boolean = BuildConfig.ADRES_DOMYSLNY.isNotBlank()

    /**
     * Ekran startu: adres serwera z builda (wydanie produkcyjne) albo z prefs;
     * pusty => ekran konfiguracji.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (wydanieProdukcyjne()) {
            // In production any address left in prefs is deleted, so the companion lookup and this
            // activity cannot disagree.
            prefs().edit().remove(KLUCZ_ADRES).apply()
            adresSerwera = BuildConfig.ADRES_DOMYSLNY.trimEnd('/')
        } else {
            // The stored value is used as is, because the setup button already trimmed it before
            // saving.
            adresSerwera = prefs().getString(KLUCZ_ADRES, "") ?: ""
        }
        Log.i("", "adres serwera: ${adresSerwera.ifBlank { "(brak)" }}")

        if (adresSerwera.isBlank()) {
            pokazKonfiguracje(null)
        } else {
            pokazAplikacje()
        }

        if (CzuwanieNumerka.trwaCzuwanie(this)) {
            CzuwanieNumerka.uruchom(this)
        }
    }

    /** Mały ekran, na którym wpisuje się adres serwera (jednorazowo). */
    private fun pokazKonfiguracje(blad: String?) {
        // 24 dp converted to pixels, e.g. density 2.0 gives 48 px; the top padding is twice that.
        val margines = (24 * resources.displayMetrics.density).toInt()
        val uklad = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Color.parseColor("#1B1B1F"))
            setPadding(margines, margines * 2, margines, margines)
            gravity = Gravity.CENTER_VERTICAL
        }
        uklad.addView(TextView(this).apply {
            text = ""
            setTextColor(Color.WHITE)
            textSize = 22f
            letterSpacing = 0.08f
        })
        uklad.addView(TextView(this).apply {
            text = "Podaj adres serwera restauracji"
            setTextColor(Color.WHITE)
            textSize = 17f
            setPadding(0, margines, 0, 0)
        })
        uklad.addView(TextView(this).apply {
            text = "Adres wypisuje okno serwera na komputerze, na przykład https://192.168.88.21:8443"
            setTextColor(Color.parseColor("#A0A0AA"))
            textSize = 14f
            setPadding(0, margines / 3, 0, margines)
        })
        if (blad != null) {
            uklad.addView(TextView(this).apply {
                text = blad
                setTextColor(Color.parseColor("#FF6B6B"))
                textSize = 14f
                setPadding(0, 0, 0, margines / 2)
            })
        }
        val pole = EditText(this).apply {
            hint = "https://192.168.0.10:8443"
            // Prefilled with the current address, so after a connection error the user edits the
            // failing value instead of retyping it.
            setText(adresSerwera)
            setTextColor(Color.WHITE)
            setHintTextColor(Color.parseColor("#A0A0AA"))
            setBackgroundColor(Color.parseColor("#2C2C33"))
            setPadding(margines / 2, margines / 2, margines / 2, margines / 2)
            textSize = 16f
        }
        uklad.addView(pole)
        uklad.addView(Button(this).apply {
            text = "Połącz"
            setPadding(0, margines / 2, 0, margines / 2)
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = margines }
            setOnClickListener {
                val wpisany = pole.text.toString().trim().trimEnd('/')
                if (wpisany.isBlank()) return@setOnClickListener
                // Goły host (192.168.88.21:8443) dostaje schemat https.
                adresSerwera = if (wpisany.startsWith("http")) wpisany else "https://$wpisany"
                // Saving a new address removes the pinned fingerprint, so the first certificate
                // seen from the new server is pinned afresh.
                prefs().edit().putString(KLUCZ_ADRES, adresSerwera).remove(KLUCZ_CERTYFIKAT).apply()
                pokazAplikacje()
            }
        })
        setContentView(uklad)
    }

    /** Właściwa powłoka: WebView ze stroną serwera. */
    private fun pokazAplikacje() {
        // Drops any retry or timeout from an earlier attempt; without this a manual "Spróbuj
        // teraz" would leave the old retry queued and the page would reload again.
        ponowienie.removeCallbacksAndMessages(null)
        poprosOUprawnienia()

        // The previous WebView is destroyed before a new one is built, so no second instance keeps
        // running.
        webView?.destroy()
        webView = WebView(this).apply {
            setBackgroundColor(Color.parseColor("#1B1B1F"))
            isVerticalScrollBarEnabled = false
            isHorizontalScrollBarEnabled = false
        }
        // Most JS -> aplikacja dla strony serwera.
        mostNumerka = MostNumerka(this)
        // The page reaches this object as window.dalvelor, and this is also the namespace the back
        // handler and the location event rely on.
        webView?.addJavascriptInterface(mostNumerka!!, "dalvelor")

        webView?.settings?.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            setGeolocationEnabled(true)
            // Dźwięki strony grają bez czekania na dotknięcie użytkownika.
            mediaPlaybackRequiresUserGesture = false
            cacheMode = WebSettings.LOAD_DEFAULT
            useWideViewPort = true
            loadWithOverviewMode = true
            userAgentString = userAgentString + ""
        }

        // Per-attempt flag captured by the timeout Runnable and the WebViewClient; whichever of
        // finish, error or timeout sets it first decides the outcome.
        var rozstrzygniete = false
        val przekroczonyCzas = Runnable {
            if (rozstrzygniete) return@Runnable
            rozstrzygniete = true
            Log.i("", "połączenie z $adresSerwera bez odpowiedzi po 8 s")
            webView?.stopLoading()
            pokazBlad(
                "Serwer pod adresem $adresSerwera nie odpowiada od 8 sekund.\n" +
                    "Sprawdź adres poniżej i spróbuj ponownie."
            )
        }

        webView?.webViewClient = object : WebViewClient() {

            // Błąd certyfikatu przepuszczamy tylko dla skonfigurowanego serwera
            // pod adresem lokalnym i jego przypiętego certyfikatu; każdy inny błąd SSL - odrzuć.
            override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
                // All three checks must pass: the error URL's host equals the configured host,
                // that host is a local-network address, and the certificate fingerprint matches
                // the pinned one or is the first one seen.
                if (tenSamHost(error.url, adresSerwera) && adresLokalny(adresSerwera) &&
                    certyfikatPrzypiety(error.certificate)
                ) {
                    handler.proceed()
                } else {
                    Log.i("", "" + error.url + " wobec " + adresSerwera)
                    handler.cancel()
                }
            }

            // Strona się wczytała: odwołujemy limit czasu połączenia.
            override fun onPageFinished(view: WebView, url: String) {
                // Setting the flag also turns a timeout that has already been dequeued into a
                // no-op; removeCallbacks covers one that is still queued.
                rozstrzygniete = true
                ponowienie.removeCallbacks(przekroczonyCzas)
            }

            // Odnośniki poza skonfigurowany serwer idą do przeglądarki urządzenia.
            override fun shouldOverrideUrlLoading(
                view: WebView, request: WebResourceRequest
            ): Boolean {
                // Returning false lets the WebView load the URL itself. Only the host is compared,
                // so another port or scheme on the same host still stays inside.
                val adres = request.url ?: return false
                if (tenSamHost(adres.toString(), adresSerwera)) return false
                Log.i("", "nawigacja poza skonfigurowany serwer: $adres -> przegladarka")
                try {
                    startActivity(
                        Intent(Intent.ACTION_VIEW, adres)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    )
                } catch (_: ActivityNotFoundException) {
                    // No app can open the link: it is only logged, and true is still returned, so
                    // the WebView does not navigate either.
                    Log.w("", "" + adres)
                }
                return true
            }

            // Błąd ramki głównej: połączenie z serwerem się nie udało.
            override fun onReceivedError(
                view: WebView, request: WebResourceRequest, error: WebResourceError
            ) {
                // Failed sub-resources such as images or scripts do not count as a connection
                // failure.
                if (!request.isForMainFrame) return
                // Once the page has loaded or the timeout has fired, later errors do not switch
                // the screen again.
                if (rozstrzygniete) return
                rozstrzygniete = true
                ponowienie.removeCallbacks(przekroczonyCzas)
                Log.i("", "połączenie z $adresSerwera nieudane: ${error.description}")
                pokazBlad(
                    "" + adresSerwera + ".\n" +
                        "Sprawdź, czy serwer jest uruchomiony i czy telefon jest w tej samej sieci Wi-Fi."
                )
            }
        }
        webView?.webChromeClient = object : WebChromeClient() {

            // Strona dostaje dostęp do lokalizacji urządzenia.
            override fun onGeolocationPermissionsShowPrompt(
                origin: String, callback: GeolocationPermissions.Callback
            ) {
                // Allows geolocation for the requesting origin; the third argument (retain)
                // remembers the choice, so the page is not asked again.
                callback.invoke(origin, true, true)
            }
        }
        setContentView(webView)

        val bilet = adresBiletu(intent)
        webView?.loadUrl("$adresSerwera${bilet ?: ""}")
        // Posted after loadUrl; if no finish or main-frame error arrives within 8 s, the Runnable
        // stops loading and shows the error.
        ponowienie.postDelayed(przekroczonyCzas, TIMEOUT_POLACZENIA_MS)
    }

    /** Czy oba adresy wskazują ten sam host. */
    private fun tenSamHost(adresBledu: String?, adresWzorcowy: String): Boolean =
        try {
            URI(adresBledu ?: "").host == URI(adresWzorcowy).host
        } catch (e: Exception) {
            false
        }

    /**
     * Czy to przypięty certyfikat serwera: pierwszy widziany po zapisaniu
     * adresu zostaje przypięty, każdy inny jest odrzucany.
     */
    private fun certyfikatPrzypiety(certyfikat: SslCertificate?): Boolean {
        // From API 29 the DER bytes come from x509Certificate; earlier versions read them from the
        // saved-state Bundle. A missing certificate is rejected.
        val der = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) certyfikat?.x509Certificate?.encoded
            else certyfikat?.let { SslCertificate.saveState(it).getByteArray("x509-certificate") }) ?: return false
        // Lower-case hex of the SHA-256 digest, 64 characters long, stored and compared as a
        // string.
        val odcisk = MessageDigest.getInstance("SHA-256").digest(der).joinToString("") { "%02x".format(it) }
        val przypiety = prefs().getString(KLUCZ_CERTYFIKAT, null)
        // The first certificate seen is stored and accepted; every later call compares against
        // this stored value.
        if (przypiety == null) prefs().edit().putString(KLUCZ_CERTYFIKAT, odcisk).apply()
        return przypiety == null || przypiety == odcisk
    }

    /** Czy adres wskazuje host w sieci lokalnej. */
    private fun adresLokalny(adres: String): Boolean =
        try {
            val host = URI(adres).host ?: ""
            host == "localhost" ||
                host.endsWith(".local") ||
                host.startsWith("127.") ||
                host.startsWith("192.168.") ||
                host.startsWith("10.") ||
                Regex("^172\\.(1[6-9]|2[0-9]|3[01])\\.").containsMatchIn(host)
        } catch (e: Exception) {
            false
        }

    /**
     * Ekran braku połączenia; sam ponawia próbę po chwili.
     */
    private fun pokazBrakPolaczenia() {
        val margines = (24 * resources.displayMetrics.density).toInt()
        val uklad = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Color.parseColor("#1B1B1F"))
            setPadding(margines, margines * 2, margines, margines)
            gravity = Gravity.CENTER_VERTICAL
        }
        uklad.addView(TextView(this).apply {
            text = ""
            setTextColor(Color.WHITE)
            textSize = 22f
            letterSpacing = 0.08f
        })
        uklad.addView(TextView(this).apply {
            text = "Brak połączenia z internetem"
            setTextColor(Color.WHITE)
            textSize = 19f
            setPadding(0, margines, 0, 0)
        })
        uklad.addView(TextView(this).apply {
            text = "Włącz Wi-Fi albo dane komórkowe. Aplikacja połączy się sama, gdy tylko internet wróci."
            setTextColor(Color.parseColor("#A0A0AA"))
            textSize = 15f
            setPadding(0, margines / 3, 0, margines)
        })
        uklad.addView(Button(this).apply {
            text = "Spróbuj teraz"
            setPadding(0, margines / 2, 0, margines / 2)
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            setOnClickListener { pokazAplikacje() }
        })
        setContentView(uklad)

        // Samo ponawia połączenie po chwili.
        ponowienie.removeCallbacksAndMessages(null)
        ponowienie.postDelayed({ pokazAplikacje() }, PONOWIENIE_MS)
    }

    /**
     * Połączenie padło: wydanie produkcyjne pokazuje ekran braku połączenia,
     * pozostałe - ekran konfiguracji z opisem błędu.
     */
    private fun pokazBlad(bladRozwojowy: String) {
        // Production never reaches the setup screen because its address is fixed in the build.
        if (wydanieProdukcyjne()) pokazBrakPolaczenia() else pokazKonfiguracje(bladRozwojowy)
    }

    /** Prosi o lokalizację i (od Androida 13) o powiadomienia, jeśli ich brak. */
    private fun poprosOUprawnienia() {
        val brakujace = ArrayList<String>()
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            brakujace.add(Manifest.permission.ACCESS_FINE_LOCATION)
            // Coarse location is requested together with fine whenever fine is missing.
            brakujace.add(Manifest.permission.ACCESS_COARSE_LOCATION)
        }
        // POST_NOTIFICATIONS exists only from Android 13 (API 33), so earlier versions never
        // request it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            brakujace.add(Manifest.permission.POST_NOTIFICATIONS)
        }

        if (brakujace.isNotEmpty()) {
            requestPermissions(brakujace.toTypedArray(), KOD_UPRAWNIEN)
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<out String>, grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Results for other request codes are ignored.
        if (requestCode != KOD_UPRAWNIEN) return

        // Po przyznaniu lokalizacji dajemy znać stronie.
        if (permissions.indices.any { i ->
                permissions[i] == Manifest.permission.ACCESS_FINE_LOCATION &&
                    grantResults.getOrNull(i) == PackageManager.PERMISSION_GRANTED
            } && webView != null
        ) {
            // Sent only when fine location was granted in this result, so the page can retry a
            // location request without reloading.
            webView?.evaluateJavascript("window.dispatchEvent(new Event('dalvelor-lokalizacja'))", null)
        }
    }

    /**
     * Wsteczny: najpierw pyta stronę; gdy ta nie obsłużyła cofnięcia,
     * zachowuje się jak zwykły przycisk wstecz.
     */
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Without a WebView (setup screen) the default back behaviour applies at once.
        val webView = webView ?: run {
            @Suppress("DEPRECATION")
            super.onBackPressed()
            return
        }
        // The result comes back asynchronously and JSON-encoded, so the string "true" arrives with
        // its quotes. If the page has no dalvelorWstecz, or it returns false, the value is
        // "\"false\"" and the default back runs.
        webView.evaluateJavascript("String(!!(window.dalvelorWstecz && window.dalvelorWstecz()))") { wrocil ->
            if (wrocil != "\"true\"") {
                @Suppress("DEPRECATION")
                super.onBackPressed()
            }
        }
    }
}
