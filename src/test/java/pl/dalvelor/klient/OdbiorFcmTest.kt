package pl.dalvelor.klient

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import com.google.firebase.FirebaseApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OdbiorFcmTest {

    private val app = RuntimeEnvironment.getApplication()
    private val powiadomienia = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)

    /** A data push, handed to the service as the FCM host hands it. */
    private fun push(vararg dane: Pair<String, String>) {
        val intencja = Intent("com.google.android.c2dm.intent.RECEIVE")
        dane.forEach { (klucz, wartosc) -> intencja.putExtra(klucz, wartosc) }
        Robolectric.buildService(OdbiorFcm::class.java).create().get().handleIntent(intencja)
    }

    private fun zapiszAdres() =
        app.getSharedPreferences("", Context.MODE_PRIVATE).edit().putString("adres_serwera", Serwer.adres).commit()

    @Test
    fun pushZamowieniaPokazujePowiadomienieIMeldujeDoreczenie() {
        zapiszAdres()
        push("typ" to "zamowienie", "id" to "p1", "orderId" to "77", "tytul" to "Potwierdzone", "tresc" to "Na 18:00")

        val powiadomienie = powiadomienia.allNotifications.single()
        assertEquals("Potwierdzone", shadowOf(powiadomienie).contentTitle)
        assertEquals("Na 18:00", shadowOf(powiadomienie).contentText)
        val otworz = shadowOf(powiadomienie.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, otworz.component!!.className)
        assertEquals("/#/zamowienie/77", otworz.getStringExtra(PowiadomienieZamowienia.DODATEK_ADRES))
        Serwer.linia("powiadomienie p1 doreczone")

        // Without id or orderId, and with notifications off: nothing shown, nothing reported.
        push("typ" to "zamowienie", "orderId" to "78")
        push("typ" to "zamowienie", "id" to "p3")
        powiadomienia.setNotificationsEnabled(false)
        push("typ" to "zamowienie", "id" to "p4", "orderId" to "79")
        powiadomienia.setNotificationsEnabled(true)
        push("typ" to "zamowienie", "id" to "p5", "orderId" to "80", "adres" to "/#/bilet/5")
        assertEquals(2, powiadomienia.size())
        assertEquals("/#/bilet/5", shadowOf(powiadomienia.getNotification(80.toString().hashCode()).contentIntent)
            .savedIntent.getStringExtra(PowiadomienieZamowienia.DODATEK_ADRES))
        Serwer.linia("powiadomienie p5 doreczone")
    }

    @Test
    fun nowyTokenZapisanyAWyslanyPrzyCzuwaniu() {
        val usluga = Robolectric.buildService(OdbiorFcm::class.java).create().get()
        val nowyToken = Intent("com.google.firebase.messaging.NEW_TOKEN")
        usluga.handleIntent(nowyToken.putExtra("token", "fcm-1"))
        assertEquals("fcm-1", app.getSharedPreferences("fcm", Context.MODE_PRIVATE).getString("token", null))

        val token = Serwer.nowy(13, "Rynek")
        CzuwanieNumerka.zapisz(app, CzuwanieNumerka.Czuwanie(Serwer.adres, token, 13, "Rynek"))
        usluga.handleIntent(nowyToken.putExtra("token", "fcm-2"))
        assertEquals("fcmToken $token fcm-2", Serwer.linia("fcmToken"))
    }

    @Test
    fun bezAplikacjiFirebaseTokenNieJestSzukany() {
        assertTrue(FirebaseApp.getApps(app).isEmpty())
        app.getSharedPreferences("fcm", Context.MODE_PRIVATE).edit().putString("token", "fcm-1").commit()
        assertNull(OdbiorFcm.tokenDoSprawdzenia(app))
    }
}
