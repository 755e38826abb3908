package pl.dalvelor.klient

import android.content.Context
import android.os.Looper
import android.util.Log
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.TimeUnit
import org.json.JSONObject

/**
 * Odbiór pushy FCM: numerek gotowy (alarm przez [SygnalNumerka]) oraz stan zamówienia
 * ([PowiadomienieZamowienia]). Działa tylko gdy Firebase jest dostępny ([firebaseDostepny]).
 *
 * Token FCM jest zapisywany na telefonie, a do serwera (POST sprawdzenia z `fcmToken`)
 * trafia tylko gdy istnieje zapisane czuwanie numerka.
 *
 * Push numerka nosi typ, numer, lokal i czas gotowości; alarm dostaje token czuwania
 * tylko gdy numer i lokal zgadzają się z zapisanym czuwaniem.
 */
class OdbiorFcm : FirebaseMessagingService() {

    override fun onMessageReceived(wiadomosc: RemoteMessage) {
        val dane = wiadomosc.data
        if (dane["typ"] == PowiadomienieZamowienia.TYP) {
            PowiadomienieZamowienia.pokaz(this, dane) // stan zamówienia
            return
        }
        if (dane["typ"] != TYP_NUMEREK_GOTOWY) return
        val numer = dane["numer"]?.toIntOrNull()
        val gotoweAt = dane["gotoweAt"]?.toLongOrNull()
        val lokal = dane["lokal"].orEmpty()
        // Location is optional, but a number or gotoweAt that does not parse as an integer drops
        // the push with only a log line.
        if (numer == null || gotoweAt == null) {
            Log.w("dalvelor", "fcm: numerek_gotowy bez numeru albo gotoweAt, pomijam")
            return
        }
        val czuwanie = CzuwanieNumerka.odczytajCzuwanie(this)
        // Both number and location must match; a watch for the same number at another location
        // does not lend its token.
        val token = if (czuwanie != null && czuwanie.numer == numer && czuwanie.lokal == lokal) {
            czuwanie.token
        } else {
            // Brak zapisanego czuwania ALBO czuwanie innego numerka - push TEGO numerka i tak
            // ma zadzwonić, ale bez tokenu czuwania. Dostaje sztuczny token z prefiksem:
            // alarm gra, ale bez meldunku.
            Log.w(
                "dalvelor",
                "fcm: numerek $numer nie pasuje do zapisanego czuwania (${czuwanie?.numer ?: "brak"}) - alarm bez meldunku",
            )
            PREFIKS_BEZ_CZUWANIA + (dane["numerekId"] ?: "$lokal|$numer")
        }
        SygnalNumerka.gotowy(this, token, numer, lokal, "fcm", gotoweAt)
    }

    override fun onNewToken(token: String) {
        // Tokeny rotują - nowy zapisuję zawsze, a do serwera wysyłam tylko gdy istnieje
        // zapisane czuwanie numerka.
        zapiszToken(this, token)
        // The application context is used because the sending thread can outlive this service.
        if (CzuwanieNumerka.odczytajCzuwanie(this) != null) wyslijTokenDoSerwera(applicationContext, token)
    }

    companion object {
        const val TYP_NUMEREK_GOTOWY = "numerek_gotowy"

        private const val PREFS = "fcm"
        private const val KLUCZ_TOKEN = "token"

        /** Ile razy próbować wysłać token do serwera, zanim odpuścimy. */
        private const val PROBY_WYSYLKI = 3
        private const val PONOWIENIE_WYSYLKI_MS = 5_000L

        /** Prefiks sztucznych tokenów dla pushy bez pasującego czuwania. */
        private const val PREFIKS_BEZ_CZUWANIA = "fcm-bez-czuwania:"

        private fun prefs(context: Context) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

        /** Czy Firebase jest zainicjowany w tym procesie. */
        fun firebaseDostepny(context: Context) = try {
            FirebaseApp.getApps(context).isNotEmpty()
        } catch (e: Throwable) {
            false
        }

        /**
         * apply() writes to disk in the background; reads in this process see the new value at
         * once.
         */
        internal fun zapiszToken(context: Context, token: String) =
            prefs(context).edit().putString(KLUCZ_TOKEN, token).apply()

        /**
         * Token FCM tego urządzenia: z zapisu, a gdy go nie ma - od Firebase. Poza wątkiem
         * głównym czeka na niego najwyżej [CZEKANIE_NA_TOKEN_S] s i zapisuje; na wątku
         * głównym tylko zapisuje go na później i zwraca null.
         */
        fun tokenDoSprawdzenia(context: Context): String? {
            if (!firebaseDostepny(context)) return null
            val cache = prefs(context).getString(KLUCZ_TOKEN, null)
            if (!cache.isNullOrBlank()) return cache
            // Checked after the saved token, so a saved token is still returned after a failed
            // fetch; only fresh fetches stop for the rest of the process.
            if (tokenNiedostepnyWTymProcesie) return null
            return try {
                val zadanie = FirebaseMessaging.getInstance().token
                // Tasks.await throws when called on the main thread, so there the result is only
                // saved by a listener for a later call.
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    zadanie.addOnSuccessListener { t ->
                        if (!t.isNullOrBlank()) zapiszToken(context.applicationContext, t)
                    }
                    null
                } else {
                    // Throws TimeoutException after 3 s; the catch below then blocks further
                    // fetches in this process.
                    val token = Tasks.await(zadanie, CZEKANIE_NA_TOKEN_S, TimeUnit.SECONDS)
                    if (token.isNullOrBlank()) {
                        // Zadanie zakończone bez tokenu - więcej go w tym procesie nie odpytuję.
                        tokenNiedostepnyWTymProcesie = true
                        null
                    } else {
                        zapiszToken(context, token)
                        token
                    }
                }
            } catch (e: Exception) {
                // Token nierozstrzygnięty (czas albo błąd GMS) - w tym procesie więcej się nie pyta.
                tokenNiedostepnyWTymProcesie = true
                Log.i("dalvelor", "fcm: token niedostepny (${e.message}) - kolejne sprawdzenia bez czekania")
                null
            }
        }

        /** Ile sekund czekać na token poza wątkiem głównym. */
        private const val CZEKANIE_NA_TOKEN_S = 3L

        /** Ustawiane po nieudanym pobraniu tokenu - do końca procesu bez kolejnych prób. */
        @Volatile
        private var tokenNiedostepnyWTymProcesie = false

        /**
         * Wołane po postawieniu czuwania: pobiera token FCM, zapisuje go i wysyła do serwera.
         * Gdy pobranie się nie uda, wysyła token z zapisu. Bez Firebase nic nie robi.
         */
        fun przekazTokenCzuwaniu(context: Context) {
            if (!firebaseDostepny(context)) return
            val aplikacja = context.applicationContext
            try {
                // Exceptions thrown by getInstance() here are caught below and only logged.
                FirebaseMessaging.getInstance().token
                    .addOnSuccessListener { token ->
                        if (!token.isNullOrBlank()) {
                            zapiszToken(aplikacja, token)
                            wyslijTokenDoSerwera(aplikacja, token)
                        }
                    }
                    .addOnFailureListener { e ->
                        val cache = prefs(aplikacja).getString(KLUCZ_TOKEN, null)
                        Log.w("dalvelor", "fcm: pobranie tokenu sie nie udalo (${e.message})")
                        if (!cache.isNullOrBlank()) wyslijTokenDoSerwera(aplikacja, cache)
                    }
            } catch (e: Exception) {
                Log.w("dalvelor", "fcm: FirebaseMessaging niedostepny", e)
            }
        }

        /**
         * POST „sprawdzenie” z tokenem FCM do serwera - best-effort: kilka prób co
         * [PONOWIENIE_WYSYLKI_MS] ms, dopóki istnieje zapisane czuwanie.
         */
        internal fun wyslijTokenDoSerwera(context: Context, fcmToken: String) {
            Thread {
                for (proba in 1..PROBY_WYSYLKI) {
                    // The watch is read again on every attempt, so removing it stops the retries,
                    // and each attempt uses its current address and token.
                    val czuwanie = CzuwanieNumerka.odczytajCzuwanie(context) ?: return@Thread
                    if (wyslijRaz(czuwanie.adres, czuwanie.token, fcmToken)) return@Thread
                    // No sleep after the last attempt: at most 3 POSTs with 2 pauses of 5 s each,
                    // plus connection timeouts.
                    if (proba < PROBY_WYSYLKI) {
                        try {
                            Thread.sleep(PONOWIENIE_WYSYLKI_MS)
                        } catch (e: InterruptedException) {
                            return@Thread
                        }
                    }
                }
                // Reached only when every attempt failed; a removed watch or an interrupt ends
                // earlier without this log.
                Log.w("dalvelor", "fcm: serwer nie przyjal tokenu - numerek zadzwoni tylko przez czuwanie")
            }.start()
        }

        private fun wyslijRaz(adres: String, tokenSledzenia: String, fcmToken: String): Boolean {
            var polaczenie: HttpURLConnection? = null
            return try {
                polaczenie = (URL("$adres/api/numerki/sledz/$tokenSledzenia/sprawdzenie")
                    .openConnection() as HttpURLConnection).apply {
                    requestMethod = "POST"
                    doOutput = true
                    connectTimeout = 10_000
                    readTimeout = 15_000
                    setRequestProperty("Content-Type", "application/json")
                }
                val cialo = JSONObject().put("fcmToken", fcmToken).toString().toByteArray(Charsets.UTF_8)
                polaczenie.outputStream.use { it.write(cialo) }
                val kod = polaczenie.responseCode
                // 400 i 404 też kończą próby - ponawianie nic by nie zmieniło.
                kod in 200..299 || kod == 404 || kod == 400
            } catch (e: Exception) {
                // Any exception, including timeouts, counts as a failed attempt and is retried.
                false
            } finally {
                polaczenie?.disconnect()
            }
        }
    }
}
