package pl.dalvelor.klient

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * Czuwanie nad numerkiem: zapisane czuwanie (adres serwera, token śledzenia, numer, lokal)
 * i usługa na pierwszym planie, która co [ODSTEP_MS] ms pyta serwer o „sprawdzenie”.
 *
 * Serwer zgłasza `gotoweAt` - alarm przez [SygnalNumerka] i koniec czuwania; 404 - koniec
 * czuwania; każdy inny błąd - następna runda.
 */
class CzuwanieNumerka : Service() {

    /** Zapisane czuwanie numerka. */
    data class Czuwanie(val adres: String, val token: String, val numer: Int, val lokal: String)

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val czuwanie = odczytajCzuwanie(this)
        if (czuwanie == null) {
            stopSelf()
            return START_NOT_STICKY
        }
        pokazPowiadomienie(czuwanie)
        if (watek?.isAlive != true) {
            watek = Thread { czuwaj(applicationContext) }.apply { start() }
        }
        return START_STICKY
    }

    private fun pokazPowiadomienie(czuwanie: Czuwanie) {
        val budowniczy = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            nm.createNotificationChannel(
                NotificationChannel(KANAL, "Czuwanie nad numerkiem", NotificationManager.IMPORTANCE_LOW),
            )
            Notification.Builder(this, KANAL)
        } else {
            @Suppress("DEPRECATION")
            Notification.Builder(this)
        }
        val powiadomienie = budowniczy
            .setContentTitle("Czekam na numerek ${czuwanie.numer}")
            .setContentText(czuwanie.lokal)
            .setSmallIcon(applicationInfo.icon)
            .setOngoing(true)
            .build()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(ID_POWIADOMIENIA, powiadomienie, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else {
            startForeground(ID_POWIADOMIENIA, powiadomienie)
        }
    }

    companion object {
        private const val PREFS = "czuwanie"
        private const val KANAL = "czuwanie"
        private const val ID_POWIADOMIENIA = 2001
        private const val ODSTEP_MS = 10_000L

        @Volatile
        private var watek: Thread? = null

        private fun prefs(context: Context) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

        /** Zapisane czuwanie albo null, gdy go nie ma. */
        fun odczytajCzuwanie(context: Context): Czuwanie? {
            val p = prefs(context)
            val token = p.getString("token", null) ?: return null
            return Czuwanie(p.getString("adres", "").orEmpty(), token, p.getInt("numer", 0), p.getString("lokal", "").orEmpty())
        }

        fun trwaCzuwanie(context: Context) = odczytajCzuwanie(context) != null

        fun zapisz(context: Context, czuwanie: Czuwanie) {
            prefs(context).edit()
                .putString("adres", czuwanie.adres)
                .putString("token", czuwanie.token)
                .putInt("numer", czuwanie.numer)
                .putString("lokal", czuwanie.lokal)
                .apply()
        }

        /** Uruchamia usługę czuwania. */
        fun uruchom(context: Context) {
            val intencja = Intent(context, CzuwanieNumerka::class.java)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intencja)
            } else {
                context.startService(intencja)
            }
        }

        /** Kończy czuwanie: usuwa zapis i zatrzymuje usługę. */
        fun zakoncz(context: Context) {
            prefs(context).edit().clear().apply()
            context.stopService(Intent(context, CzuwanieNumerka::class.java))
        }

        /** Pętla czuwania; trwa, dopóki czuwanie jest zapisane. */
        private fun czuwaj(context: Context) {
            while (true) {
                // Each round reads the watch again, so a watch ended elsewhere stops the loop.
                val czuwanie = odczytajCzuwanie(context) ?: return
                if (sprawdz(context, czuwanie)) {
                    zakoncz(context)
                    return
                }
                try {
                    Thread.sleep(ODSTEP_MS)
                } catch (e: InterruptedException) {
                    return
                }
            }
        }

        /** Jedno „sprawdzenie”; true, gdy czuwanie się skończyło (numerek gotowy albo 404). */
        private fun sprawdz(context: Context, czuwanie: Czuwanie): Boolean = try {
            val cialo = JSONObject().put("fcmToken", OdbiorFcm.tokenDoSprawdzenia(context))
            wyslij("${czuwanie.adres}/api/numerki/sledz/${czuwanie.token}/sprawdzenie", cialo) { polaczenie ->
                val kod = polaczenie.responseCode
                if (kod == 404) Log.i("dalvelor", "czuwanie: serwer nie zna numerka ${czuwanie.numer} - koniec")
                if (kod != 200) return@wyslij kod == 404
                val odpowiedz = JSONObject(polaczenie.inputStream.bufferedReader().use { it.readText() })
                if (odpowiedz.isNull("gotoweAt")) return@wyslij false
                SygnalNumerka.gotowy(
                    context, czuwanie.token, czuwanie.numer, czuwanie.lokal, "czuwanie",
                    odpowiedz.getLong("gotoweAt"),
                )
                true
            }
        } catch (e: Exception) {
            Log.w("dalvelor", "czuwanie: sprawdzenie nieudane (${e.message}) - ponowię")
            false
        }

        /** POST z ciałem JSON; [odpowiedz] czyta wynik z połączenia, które potem jest zamykane. */
        internal fun <T> wyslij(adres: String, cialo: JSONObject, odpowiedz: (HttpURLConnection) -> T): T {
            val polaczenie = (URL(adres).openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                doOutput = true
                connectTimeout = 10_000
                readTimeout = 15_000
                setRequestProperty("Content-Type", "application/json")
            }
            try {
                polaczenie.outputStream.use { it.write(cialo.toString().toByteArray(Charsets.UTF_8)) }
                return odpowiedz(polaczenie)
            } finally {
                polaczenie.disconnect()
            }
        }
    }
}
