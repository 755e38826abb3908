package pl.dalvelor.klient

import android.app.NotificationManager
import android.content.Context
import android.webkit.WebView
import android.view.ViewGroup
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CzuwanieNumerkaTest {

    private val app = RuntimeEnvironment.getApplication()

    private fun czekajNaKoniecCzuwania() {
        val koniec = System.currentTimeMillis() + 20_000
        while (CzuwanieNumerka.trwaCzuwanie(app) && System.currentTimeMillis() < koniec) Thread.sleep(100)
        assertFalse(CzuwanieNumerka.trwaCzuwanie(app))
    }

    @Test
    fun stronaStawiaCzuwaniePrzezMostAplikacji() {
        app.getSharedPreferences("", Context.MODE_PRIVATE).edit().putString("adres_serwera", Serwer.adres).commit()
        val aktywnosc = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val webView = aktywnosc.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
        val most = shadowOf(webView).getJavascriptInterface("dalvelor") as MostNumerka

        most.czuwaj(" ", 8, "Rynek")
        assertNull(CzuwanieNumerka.odczytajCzuwanie(app))
        most.czuwaj("t-8", 8, "Rynek")
        assertEquals(CzuwanieNumerka.Czuwanie(Serwer.adres, "t-8", 8, "Rynek"), CzuwanieNumerka.odczytajCzuwanie(app))
        assertEquals(CzuwanieNumerka::class.java.name, shadowOf(app).nextStartedService.component!!.className)

        // The next start of the app starts the saved watch again.
        Robolectric.buildActivity(MainActivity::class.java).setup()
        assertEquals(CzuwanieNumerka::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }

    @Test
    fun uslugaPytaSerwerAzNumerekGotowy() {
        Robolectric.buildActivity(MainActivity::class.java).setup().pause() // the shell in the background
        val token = Serwer.nowy(9, "Rynek")
        CzuwanieNumerka.zapisz(app, CzuwanieNumerka.Czuwanie(Serwer.adres, token, 9, "Rynek"))
        Robolectric.buildService(CzuwanieNumerka::class.java).create().startCommand(0, 1)
        Thread.sleep(2_000) // the first check answers {}: the number waits

        Serwer.gotowy(9)
        assertEquals("doreczone $token zrodlo czuwanie", Serwer.linia("doreczone"))
        czekajNaKoniecCzuwania()
        val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        assertEquals("Numerek 9 gotowy", shadowOf(shadowOf(nm).getNotification(9)).contentTitle)
    }

    @Test
    fun nieznanyTokenKonczyCzuwanie() {
        CzuwanieNumerka.zapisz(app, CzuwanieNumerka.Czuwanie(Serwer.adres, "nieznany", 4, "Rynek"))
        Robolectric.buildService(CzuwanieNumerka::class.java).create().startCommand(0, 1)
        czekajNaKoniecCzuwania()
    }
}
