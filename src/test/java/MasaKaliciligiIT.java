/*
 * Runs the packaged jar twice as a separate java process on the same settings file and data
 * folder, to check that what one run stored is served again by the next. baslat returns only after
 * the first output line names the chosen port. The test creates a sample masa, asks for a draft
 * and stops the process. It then starts a new process and reads the masa state and the draft back
 * over HTTP.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;

/** S1: README'deki başlatma komutuyla sunucu; kaydedilen masa ve belge yeniden başlatmada geri yüklenir. */
class MasaKaliciligiIT {
    static Process baslat(Path ayar) throws Exception {
        // The child uses the tests' own Java runtime and the jar by absolute path, because its
        // working directory is the temp folder. Relative paths such as data.dir=veri therefore
        // land there. stderr is merged into stdout, so the first line read is whatever the server
        // prints first.
        Process p = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", Paths.get("target/icra-masasi.jar").toAbsolutePath().toString(), "Orchestrator", ayar.toString())
                .directory(ayar.getParent().toFile()).redirectErrorStream(true).start();
        // Adres satırı yazılınca sunucu dinliyordur.
        String satir = new java.io.BufferedReader(new java.io.InputStreamReader(p.getInputStream(), "UTF-8")).readLine();
        // A first line without the loopback URL and port fails the test with that line as the
        // message.
        if (!satir.contains("http://127.0.0.1:" + TestSunucu.PORT)) throw new AssertionError(satir);
        return p;
    }

    @Test
    void masaVeBelgeYenidenBaslatmadaGeriGelir() throws Exception {
        // Binds port 0 and closes the socket to get a free port. Setting TestSunucu.PORT directly
        // points its helpers at the child process.
        try (java.net.ServerSocket s = new java.net.ServerSocket(0)) { TestSunucu.PORT = s.getLocalPort(); }
        Path d = Files.createTempDirectory("kalicilik");
        Path ayar = d.resolve("ayarlar.properties");
        Files.writeString(ayar, "port=" + TestSunucu.PORT + "\ndata.dir=veri\n");
        Process p = baslat(ayar);
        Map<String, Object> masa, durum;
        String docId;
        try {
            masa = TestSunucu.masa();
            // The chat request through the katipToken queues a draft, and its docId is kept to
            // look up after the restart.
            Map<String, Object> y = TestSunucu.sohbet(masa, "katipToken", "\"mesaj\":\"2026/4512 kesinleştirme talebi hazırla\"").json();
            docId = Services.str(Services.obj(Services.arr(y.get("kuyruk")).get(0)).get("docId"));
        } finally {
            // The process is stopped even if a request failed, and waitFor gives it up to ten
            // seconds to exit before the second start reuses the port and data folder.
            p.destroy();
            p.waitFor(10, TimeUnit.SECONDS);
        }
        p = baslat(ayar);
        try {
            durum = TestSunucu.uc("durum", masa, "avukatToken", "").json();
            // The counts must match what the first run left: six foyler from the sample load and
            // three mesajlar.
            assertEquals(6, Services.arr(durum.get("foyler")).size());
            assertEquals(3, Services.arr(durum.get("mesajlar")).size());
            assertEquals(docId, Services.obj(Services.arr(durum.get("kuyruk")).get(0)).get("docId"));
            // The draft is fetched by docId alone. Its text, decoded by udfMetneCevir, must still
            // contain the case number used in the first run.
            HttpResponse<byte[]> taslak = TestSunucu.HTTP.send(HttpRequest.newBuilder(URI.create(
                    "http://127.0.0.1:" + TestSunucu.PORT + "/taslak/" + docId)).build(), HttpResponse.BodyHandlers.ofByteArray());
            assertEquals(200, taslak.statusCode());
            assertEquals(true, IcraMasa.udfMetneCevir(taslak.body()).contains("2026/4512"));
        } finally {
            p.destroy();
            p.waitFor(10, TimeUnit.SECONDS);
        }
    }
}
