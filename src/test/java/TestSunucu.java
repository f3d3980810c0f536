/*
 * Starts the masa server once in this JVM, on a free port with its data in a temporary folder, and
 * offers small helpers that post JSON to it. Every helper builds its URL from PORT, so baslat must
 * run first. post clears the server's rate-limit counters before each request unless hizSifirla is
 * false. The masa, sohbet and uc helpers only shape the path and body around post.
 */
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

/** Testler için bir kez başlatılan masa sunucusu (README'deki başlatma yolu: Orchestrator.main). */
final class TestSunucu {
    static int PORT;
    static Path VERI;
    static final HttpClient HTTP = HttpClient.newHttpClient();

    static synchronized void baslat(String... ekAyarlar) throws Exception {
        // A nonzero PORT means the server is already up, so later calls and their ekAyarlar are
        // ignored.
        if (PORT != 0) return;
        // Binds port 0 to get a free port, then closes the socket so the server can bind it.
        try (ServerSocket s = new ServerSocket(0)) { PORT = s.getLocalPort(); }
        VERI = Files.createTempDirectory("icra-veri");
        Path ayar = VERI.resolve("ayarlar.properties");
        // Backslashes become slashes because a properties file treats a backslash as an escape,
        // which would break Windows paths. The extra settings follow, one per line.
        Files.writeString(ayar, "port=" + PORT + "\ndata.dir=" + VERI.resolve("data").toString().replace("\\", "/")
                + "\n" + String.join("\n", ekAyarlar) + "\n");
        Orchestrator.main(new String[]{ayar.toString()});
    }

    record Yanit(int kod, String govde) {
        Map<String, Object> json() { return Services.obj(Services.parseJson(govde)); }
    }

    /** Testler aynı adresten çok istek atar; hız sınırı testi dışında sayaçlar her istekte sıfırlanır. */
    static boolean hizSifirla = true;

    static Yanit post(String yol, String json) throws Exception {
        if (hizSifirla) Orchestrator.HIZ.clear();
        HttpRequest r = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + PORT + yol))
                .POST(HttpRequest.BodyPublishers.ofString(json, StandardCharsets.UTF_8)).build();
        HttpResponse<String> y = HTTP.send(r, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        return new Yanit(y.statusCode(), y.body());
    }

    /** Örnek portföylü yeni masa: {masaId, avukatToken, katipToken, ...}. */
    static Map<String, Object> masa() throws Exception { return post("/api/icra/kur", "{\"ornekYukle\":true}").json(); }

    static Yanit sohbet(Map<String, Object> masa, String tokenAlani, String govdeEki) throws Exception {
        // govdeEki follows the token field after a comma, so it must be one or more JSON members,
        // such as a mesaj field. The token is inserted without escaping.
        return post("/api/icra/sohbet/" + masa.get("masaId"), "{\"token\":\"" + masa.get(tokenAlani) + "\"," + govdeEki + "}");
    }

    static Yanit uc(String uc, Map<String, Object> masa, String tokenAlani, String govdeEki) throws Exception {
        // Unlike sohbet, this adds no comma, so govdeEki must be empty or start with one; the
        // restart test passes an empty string to durum.
        return post("/api/icra/" + uc + "/" + masa.get("masaId"), "{\"token\":\"" + masa.get(tokenAlani) + "\"" + govdeEki + "}");
    }
}
