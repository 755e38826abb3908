/*
 * STAND-IN for the restaurant's server, which is not part of this repository. It serves only
 * what the app calls, over plain HTTP on 127.0.0.1, keeping its numbers in memory.
 *
 * Run: java stubs/SerwerRestauracji.java <port>
 * Commands on standard input: "nowy <numer> <lokal>" opens a number and prints its token;
 * "gotowy <numer>" marks it ready. Every report the app sends is printed. It stops at the end of
 * its input.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Keeps opened numbers in a map keyed by a random UUID token; standard-input lines reach it
 * through polecenie, while the HttpServer handler reads it from its own thread, so every method
 * that touches the map is synchronized. A GET outside /api/ returns a page listing only numbers
 * not yet ready, each with a button that calls window.dalvelor.czuwaj. Any other method gets 405.
 * A POST to a sledz path ending in sprawdzenie answers {} or gotoweAt, or 404 for an unknown
 * token, and records a changed fcmToken. Body fields are read by regex, so only flat string values
 * are seen.
 */
public class SerwerRestauracji {

    /** One opened number. */
    static final class Numerek {
        final String token;
        final int numer;
        final String lokal;
        Long gotoweAt;
        String fcmToken;

        Numerek(String token, int numer, String lokal) {
            this.token = token;
            this.numer = numer;
            this.lokal = lokal;
        }
    }

    private static final Pattern SLEDZ = Pattern.compile("^/api/numerki/sledz/([^/]+)/(sprawdzenie|doreczone)$");
    private static final Pattern POWIADOMIENIE = Pattern.compile("^/api/powiadomienia/([^/]+)/doreczone$");

    private final Map<String, Numerek> numerki = new LinkedHashMap<>();
    private final PrintStream wyjscie;
    private final HttpServer serwer;

    /** Starts serving on 127.0.0.1:port (0: any free port). */
    public SerwerRestauracji(int port, PrintStream wyjscie) throws IOException {
        this.wyjscie = wyjscie;
        serwer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        serwer.createContext("/", this::obsluz);
        serwer.start();
    }

    public int port() {
        return serwer.getAddress().getPort();
    }

    public void zatrzymaj() {
        serwer.stop(0);
    }

    /** One standard-input command. */
    public synchronized void polecenie(String linia) {
        String[] czesci = linia.trim().split("\\s+", 3);
        try {
            if (czesci[0].equals("nowy") && czesci.length == 3) {
                Numerek n = new Numerek(UUID.randomUUID().toString(), Integer.parseInt(czesci[1]), czesci[2]);
                numerki.put(n.token, n);
                wyjscie.println("nowy " + n.numer + " " + n.lokal + " token " + n.token);
                return;
            }
            if (czesci[0].equals("gotowy") && czesci.length == 2) {
                int numer = Integer.parseInt(czesci[1]);
                for (Numerek n : numerki.values()) {
                    if (n.numer == numer && n.gotoweAt == null) {
                        n.gotoweAt = System.currentTimeMillis();
                        wyjscie.println("gotowy " + numer + " token " + n.token);
                    }
                }
                return;
            }
        } catch (NumberFormatException e) {
            // falls through to the usage line
        }
        wyjscie.println("polecenia: nowy <numer> <lokal> | gotowy <numer>");
    }

    private void obsluz(HttpExchange wymiana) throws IOException {
        String sciezka = wymiana.getRequestURI().getPath();
        String cialo = new String(wymiana.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Matcher sledz = SLEDZ.matcher(sciezka);
        Matcher powiadomienie = POWIADOMIENIE.matcher(sciezka);
        if (wymiana.getRequestMethod().equals("GET") && !sciezka.startsWith("/api/")) {
            odpowiedz(wymiana, 200, "text/html; charset=utf-8", strona());
        } else if (!wymiana.getRequestMethod().equals("POST")) {
            odpowiedz(wymiana, 405, "application/json", "{}");
        } else if (sledz.matches() && sledz.group(2).equals("sprawdzenie")) {
            String wynik = sprawdzenie(sledz.group(1), pole(cialo, "fcmToken"));
            odpowiedz(wymiana, wynik == null ? 404 : 200, "application/json", wynik == null ? "{}" : wynik);
        } else if (sledz.matches()) {
            wyjscie.println("doreczone " + sledz.group(1) + " zrodlo " + pole(cialo, "zrodlo"));
            odpowiedz(wymiana, 200, "application/json", "{}");
        } else if (powiadomienie.matches()) {
            wyjscie.println("powiadomienie " + powiadomienie.group(1) + " doreczone");
            odpowiedz(wymiana, 200, "application/json", "{}");
        } else {
            odpowiedz(wymiana, 404, "application/json", "{}");
        }
    }

    /** The check's answer, or null for an unknown token; remembers a given fcmToken. */
    private synchronized String sprawdzenie(String token, String fcmToken) {
        Numerek n = numerki.get(token);
        if (n == null) return null;
        if (fcmToken != null && !fcmToken.equals(n.fcmToken)) {
            n.fcmToken = fcmToken;
            wyjscie.println("fcmToken " + token + " " + fcmToken);
        }
        return n.gotoweAt == null ? "{}" : "{\"gotoweAt\": " + n.gotoweAt + "}";
    }

    /** A string field of a flat JSON body, or null when it is missing or not a string. */
    private static String pole(String json, String nazwa) {
        Matcher m = Pattern.compile("\"" + nazwa + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
        return m.find() ? m.group(1) : null;
    }

    private synchronized String strona() {
        StringBuilder lista = new StringBuilder();
        for (Numerek n : numerki.values()) {
            if (n.gotoweAt != null) continue;
            lista.append("<li><button onclick=\"window.dalvelor.czuwaj('").append(n.token).append("', ")
                .append(n.numer).append(", '").append(n.lokal.replace("'", "\\'").replace("<", "&lt;"))
                .append("')\">Czuwaj: numerek ").append(n.numer).append("</button></li>\n");
        }
        return "<!doctype html><html><head><meta charset=\"utf-8\"><title>Restauracja</title></head><body>\n"
            + "<h1>Otwarte numerki</h1><ul>\n" + lista + "</ul><p id=\"lokalizacja\"></p>\n"
            + "<script>\n"
            + "window.dalvelorWstecz = function () { return false; };\n"
            + "window.addEventListener('dalvelor-lokalizacja', function () {\n"
            + "  document.getElementById('lokalizacja').textContent = 'Lokalizacja dostępna';\n"
            + "});\n"
            + "</script></body></html>\n";
    }

    private static void odpowiedz(HttpExchange wymiana, int kod, String typ, String tresc) throws IOException {
        byte[] bajty = tresc.getBytes(StandardCharsets.UTF_8);
        wymiana.getResponseHeaders().set("Content-Type", typ);
        wymiana.sendResponseHeaders(kod, bajty.length);
        wymiana.getResponseBody().write(bajty);
        wymiana.close();
    }

    public static void main(String[] args) throws IOException {
        SerwerRestauracji serwer = new SerwerRestauracji(Integer.parseInt(args[0]), System.out);
        System.out.println("serwer restauracji na http://127.0.0.1:" + serwer.port());
        BufferedReader wejscie = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String linia; (linia = wejscie.readLine()) != null; ) {
            if (!linia.isBlank()) serwer.polecenie(linia);
        }
        serwer.zatrzymaj();
    }
}
