package pl.dalvelor.klient

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The start command's runner (README), not a test: it asserts nothing and surefire runs it only
 * when named. MainActivity runs under Robolectric against the server at -Dadres; with -Dtoken,
 * -Dnumer and -Dlokal the page starts a number watch, and the app runs -Dsekundy seconds in the
 * background, printing each notification it posts.
 */
@RunWith(RobolectricTestRunner::class)
class UruchomienieKlienta {

    @Test
    fun uruchom() {
        val app = RuntimeEnvironment.getApplication()
        val petla = shadowOf(Looper.getMainLooper())
        val kontroler = Robolectric.buildActivity(MainActivity::class.java).setup()
        fun ekran() = kontroler.get().findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0)

        // The user types the address on the config screen.
        (ekran() as? ViewGroup)?.takeIf { it !is WebView }?.let { uklad ->
            val widoki = (0 until uklad.childCount).map { uklad.getChildAt(it) }
            widoki.filterIsInstance<EditText>().single().setText(System.getProperty("adres", ""))
            widoki.filterIsInstance<Button>().single().performClick()
        }
        // Android's part: the WebView loads the page, or the connection stays silent for 8 s.
        (ekran() as? WebView)?.let { webView ->
            val url = shadowOf(webView).lastLoadedUrl
            val wczytana = try {
                val polaczenie = URL(url).openConnection() as HttpURLConnection
                polaczenie.connectTimeout = 8_000
                polaczenie.readTimeout = 8_000
                polaczenie.responseCode in 200..299
            } catch (e: Exception) {
                false
            }
            if (wczytana) shadowOf(webView).performSuccessfulPageLoadClientCallbacks() else petla.idleFor(Duration.ofSeconds(8))
        }

        val widok = ekran()
        if (widok !is WebView) {
            val uklad = widok as ViewGroup
            println("ekran:\n" + (0 until uklad.childCount).mapNotNull { (uklad.getChildAt(it) as? TextView)?.text }.joinToString("\n"))
            return
        }
        val most = shadowOf(widok).getJavascriptInterface("dalvelor") as MostNumerka?
        println("WebView: ${shadowOf(widok).lastLoadedUrl}; most 'dalvelor': ${most?.javaClass?.simpleName}")
        val token = System.getProperty("token") ?: return

        // The page's part: its button calls czuwaj; Android's: it starts the service asked for.
        most!!.czuwaj(token, System.getProperty("numer").toInt(), System.getProperty("lokal", ""))
        Robolectric.buildService(CzuwanieNumerka::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        kontroler.pause().stop() // Home
        println("czuwanie: ${CzuwanieNumerka.odczytajCzuwanie(app)}; aplikacja w tle")

        val powiadomienia = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        val widziane = HashSet<Notification>()
        val sekundy = System.getProperty("sekundy", "60").toLong()
        val koniec = System.currentTimeMillis() + sekundy * 1000
        while (System.currentTimeMillis() < koniec) {
            Thread.sleep(250)
            petla.idleFor(Duration.ofMillis(250))
            for (p in powiadomienia.allNotifications.filter { widziane.add(it) }) {
                println("powiadomienie: ${shadowOf(p).contentTitle} - ${shadowOf(p).contentText}")
            }
        }
        println("czuwanie po $sekundy s: ${CzuwanieNumerka.odczytajCzuwanie(app)}")
    }
}
