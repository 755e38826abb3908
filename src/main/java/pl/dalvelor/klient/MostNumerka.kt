package pl.dalvelor.klient

import android.content.Context
import android.webkit.JavascriptInterface

/**
 * Most JS -> aplikacja (w stronie `window.dalvelor`): strona stawia czuwanie nad numerkiem.
 */
class MostNumerka(private val context: Context) {

    /** Zapisuje czuwanie pod adresem serwera, uruchamia je i przekazuje mu token FCM. */
    @JavascriptInterface
    fun czuwaj(token: String, numer: Int, lokal: String) {
        if (token.isBlank()) return
        CzuwanieNumerka.zapisz(
            context,
            CzuwanieNumerka.Czuwanie(MainActivity.adresSerwera(context), token, numer, lokal),
        )
        CzuwanieNumerka.uruchom(context)
        OdbiorFcm.przekazTokenCzuwaniu(context)
    }
}
