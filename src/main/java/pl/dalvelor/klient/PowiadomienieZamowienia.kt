package pl.dalvelor.klient

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * Powiadomienie o stanie zamówienia na godzinę. Push `zamowienie` niesie gotowy tytuł,
 * treść i adres biletu - tu tylko podaję to dalej do paska powiadomień.
 *
 * Gdy użytkownik wyłączył powiadomienia aplikacji, nic się nie pokazuje.
 * Klik otwiera MainActivity pod adresem biletu.
 * Każde pokazane powiadomienie jest meldowane serwerowi (endpoint /doreczone).
 */
object PowiadomienieZamowienia {

    const val TYP = "zamowienie"
    const val KANAL = "zamowienia"

    /** Extra w intencji otwarcia MainActivity z adresem biletu. */
    const val DODATEK_ADRES = "pl.dalvelor.klient.ADRES_BILETU"

    fun pokaz(context: Context, dane: Map<String, String>) {
        // Without id or orderId the push is dropped: nothing shown, nothing reported.
        val id = dane["id"] ?: return // bez tożsamości powiadomienia nie ma czego raportować
        val zamowienie = dane["orderId"] ?: return // bez numeru zamówienia nie mam gdzie kliknąć
        val tytul = dane["tytul"].orEmpty().ifBlank { "dalvelor" }
        val tresc = dane["tresc"].orEmpty()
        // Tylko adresy /#/ - inaczej domyślny bilet zamówienia.
        val adres = dane["adres"]?.takeIf { it.startsWith("/#/") } ?: "/#/zamowienie/$zamowienie"

        upewnijSieKanalIstnieje(context)

        // With CLEAR_TOP and SINGLE_TOP an existing MainActivity on top gets the address in
        // onNewIntent instead of a new instance.
        val otworz = Intent(context, MainActivity::class.java)
            .putExtra(DODATEK_ADRES, adres)
            .addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or
                    Intent.FLAG_ACTIVITY_SINGLE_TOP,
            )
        // Request code per order plus FLAG_UPDATE_CURRENT keeps one PendingIntent per order, whose
        // address each new push replaces. Android 12 and later require a mutability flag.
        val intencja = PendingIntent.getActivity(
            context,
            zamowienie.hashCode(),
            otworz,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        // From Android O sound and priority come from the channel's importance; earlier versions
        // set them on the builder.
        val budowniczy = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification.Builder(context, KANAL)
        } else {
            @Suppress("DEPRECATION")
            Notification.Builder(context).setPriority(Notification.PRIORITY_HIGH).setDefaults(
                Notification.DEFAULT_SOUND or Notification.DEFAULT_VIBRATE,
            )
        }
        budowniczy
            .setContentTitle(tytul)
            .setContentText(tresc)
            .setStyle(Notification.BigTextStyle().bigText(tresc))
            .setSmallIcon(context.applicationInfo.icon)
            .setCategory(Notification.CATEGORY_STATUS)
            .setContentIntent(intencja)
            .setAutoCancel(true)

        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (!nm.areNotificationsEnabled()) {
            // Wyłączone powiadomienia: nic nie pokazuję i nie melduję doręczenia.
            Log.w("dalvelor", "fcm: powiadomienia aplikacji wyłączone - zamówienie $zamowienie bez powiadomienia")
            return
        }
        // ID per zamówienie = kolejny etap zastępuje poprzedni.
        nm.notify(zamowienie.hashCode(), budowniczy.build())
        // Delivery is reported only after notify(), never when notifications are off.
        zglosDoreczenie(context, id)
    }

    private fun upewnijSieKanalIstnieje(context: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // An existing channel is left as is, keeping the user's settings for it.
        if (nm.getNotificationChannel(KANAL) != null) return
        nm.createNotificationChannel(
            NotificationChannel(
                KANAL,
                "Zamówienia na godzinę",
                NotificationManager.IMPORTANCE_HIGH,
            ).apply { description = "Potwierdzenie, opóźnienie i gotowe do odbioru" },
        )
    }

    /** POST /doreczone - meldunek doręczenia, best-effort. */
    private fun zglosDoreczenie(context: Context, idPowiadomienia: String) {
        val adres = MainActivity.adresSerwera(context)
        // A blank server address means no report.
        if (adres.isBlank()) return
        Thread {
            var polaczenie: HttpURLConnection? = null
            try {
                // The id comes from push data, so it is URL-encoded before going into the path.
                polaczenie = (URL(
                    "$adres/api/powiadomienia/${URLEncoder.encode(idPowiadomienia, "UTF-8")}/doreczone",
                ).openConnection() as HttpURLConnection).apply {
                    requestMethod = "POST"
                    doOutput = true
                    connectTimeout = 10_000
                    readTimeout = 15_000
                    setRequestProperty("Content-Type", "application/json")
                }
                polaczenie.outputStream.use { it.write("{}".toByteArray(Charsets.UTF_8)) }
                // Reading the response code sends the request and waits for the reply; the status
                // itself is ignored.
                polaczenie.responseCode
            } catch (e: Exception) {
                Log.w("dalvelor", "fcm: meldunek doręczenia $idPowiadomienia nieudany (${e.message})")
            } finally {
                polaczenie?.disconnect()
            }
        }.start()
    }
}
