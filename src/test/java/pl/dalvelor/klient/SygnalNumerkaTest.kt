package pl.dalvelor.klient

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SygnalNumerkaTest {

    private val app = RuntimeEnvironment.getApplication()
    private val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    private val powiadomienia = shadowOf(nm)

    /** A `numerek_gotowy` push, handed to the service as the FCM host hands it. */
    private fun gotowy(numer: String, gotoweAt: String, lokal: String = "Rynek") {
        val intencja = Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("typ", "numerek_gotowy")
            .putExtra("numer", numer).putExtra("gotoweAt", gotoweAt).putExtra("lokal", lokal)
        Robolectric.buildService(OdbiorFcm::class.java).create().get().handleIntent(intencja)
    }

    @Before
    fun powlokaWTle() {
        Robolectric.buildActivity(MainActivity::class.java).setup().pause()
    }

    @Test
    fun pushNumerkaDzwoniRazMeldujeIKonczyCzuwanie() {
        val token = Serwer.nowy(21, "Rynek")
        CzuwanieNumerka.zapisz(app, CzuwanieNumerka.Czuwanie(Serwer.adres, token, 21, "Rynek"))

        gotowy("21", "1000")
        val powiadomienie = powiadomienia.getNotification(21)
        assertEquals("Numerek 21 gotowy", shadowOf(powiadomienie).contentTitle)
        assertEquals(MainActivity::class.java.name, shadowOf(powiadomienie.contentIntent).savedIntent.component!!.className)
        assertEquals("doreczone $token zrodlo fcm", Serwer.linia("doreczone"))
        assertFalse(CzuwanieNumerka.trwaCzuwanie(app))

        // The same readiness again, by the watch: nothing new.
        nm.cancelAll()
        SygnalNumerka.gotowy(app, token, 21, "Rynek", "czuwanie", 1000)
        assertEquals(0, powiadomienia.size())
    }

    @Test
    fun pushBezPasujacegoCzuwaniaDzwoniBezMeldunku() {
        val token = Serwer.nowy(22, "Rynek")
        CzuwanieNumerka.zapisz(app, CzuwanieNumerka.Czuwanie(Serwer.adres, token, 22, "Rynek"))

        gotowy("23", "2000")
        gotowy("22", "2000", lokal = "Dworzec")
        assertEquals(setOf(22, 23), powiadomienia.allNotifications.map { shadowOf(it).contentTitle.toString().split(" ")[1].toInt() }.toSet())
        assertTrue(CzuwanieNumerka.trwaCzuwanie(app))

        // Without a whole number or gotoweAt the push is dropped.
        gotowy("22.5", "2000")
        gotowy("22", "")
        assertEquals(2, powiadomienia.size())

        // With the shell in front: the alarm, the report, no notification.
        Robolectric.buildActivity(MainActivity::class.java).setup()
        gotowy("22", "2000")
        assertEquals(2, powiadomienia.size())
        assertEquals("doreczone $token zrodlo fcm", Serwer.linia("doreczone"))
    }
}
