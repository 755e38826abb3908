package pl.dalvelor.klient

import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertTrue

/**
 * The server stand-in from stubs/, started as README starts it, on a free port, once per run; it
 * stops when this JVM ends and closes its input.
 */
object Serwer {
    private val proces = ProcessBuilder(
        ProcessHandle.current().info().command().get(), "stubs/SerwerRestauracji.java", "0",
    ).redirectErrorStream(true).start()
    private val linie = LinkedBlockingQueue<String>()

    init {
        Thread { proces.inputStream.bufferedReader().forEachLine { linie.add(it) } }.apply { isDaemon = true }.start()
    }

    // Read after the object is initialised: the reading thread needs it.
    val adres: String by lazy { linia("serwer restauracji na ").substringAfterLast(" ") }

    /** The next line the stand-in prints, which must start with [poczatek]. */
    fun linia(poczatek: String): String {
        val linia = linie.poll(20, TimeUnit.SECONDS)
        assertTrue("serwer wypisał: $linia, oczekiwano: $poczatek", linia?.startsWith(poczatek) == true)
        return linia!!
    }

    /** Opens a number on the stand-in; returns its tracking token. */
    fun nowy(numer: Int, lokal: String): String {
        polecenie("nowy $numer $lokal")
        return linia("nowy $numer").substringAfterLast(" ")
    }

    fun gotowy(numer: Int) {
        polecenie("gotowy $numer")
        linia("gotowy $numer")
    }

    private fun polecenie(linia: String) {
        check(adres.isNotEmpty()) // the address line comes first
        proces.outputStream.write("$linia\n".toByteArray())
        proces.outputStream.flush()
    }
}
