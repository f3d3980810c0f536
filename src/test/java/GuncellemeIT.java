/*
 * Runs the packaged jar, with its lib folder, from a temporary directory as a separate JVM, and
 * serves an update manifest and jar from an in-process HTTP server on a loopback port. It then
 * checks the agent's update flow through the agent's HTTP endpoints and the guncelleme.log file
 * the agent writes. The static json field is shared between the test thread and the server
 * handler, so each reassignment changes what the next /guncelleme.json request gets. Steps run in
 * a fixed order: wait for /status, check the second start, then make two update requests with
 * different manifests.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;

/** Paketlenmiş imza aracını (jar) README'deki gibi ayrı süreçte başlatır; güncelleme kaynağı bu makinededir. */
class GuncellemeIT {
    /**
     * Read by the /guncelleme.json handler on every request; it starts empty and is reassigned
     * before each POST to /guncelle.
     */
    static String json = "";

    @Test
    void guncellemeDenetimiYerelKaynaktan() throws Exception {
        Path d = Files.createTempDirectory("ajan-jar");
        Files.copy(Paths.get("target/icra-masasi.jar"), d.resolve("icra-masasi.jar"));
        Files.createDirectories(d.resolve("lib"));
        // listFiles returns null when target/lib does not exist, so the build must have placed the
        // dependency jars there before this test runs.
        for (File f : new File("target/lib").listFiles()) Files.copy(f.toPath(), d.resolve("lib").resolve(f.getName()));
        // The installed version; the status check below expects it reported as 1.0.0, without the
        // leading v.
        Files.writeString(d.resolve("surum.txt"), "v1.0.0\n");
        byte[] jar = Files.readAllBytes(d.resolve("icra-masasi.jar"));
        // Port 0 lets the operating system choose a free port; the chosen port is read back for
        // guncelleme-kaynak.txt.
        HttpServer kaynak = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        kaynak.createContext("/guncelleme.json", ex -> LocalAgent.send(ex, 200, "application/json", json.getBytes(StandardCharsets.UTF_8)));
        kaynak.createContext("/yeni.jar", ex -> LocalAgent.send(ex, 200, "application/java-archive", jar));
        kaynak.start();
        // Written before the agent starts, so the agent finds this server as its update source.
        Files.writeString(d.resolve("guncelleme-kaynak.txt"), "http://127.0.0.1:" + kaynak.getAddress().getPort() + "\n");
        // Hash of the same bytes served at /yeni.jar, so the sha256 in the manifest matches the
        // download.
        String sha = LocalAgent.sha256hex(jar);
        ProcessBuilder pb = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-Djava.awt.headless=true", "-jar", "icra-masasi.jar").directory(d.toFile()).redirectErrorStream(true);
        pb.redirectOutput(d.resolve("cikti.log").toFile());
        Process ajan = pb.start();
        try {
            String durum = "";
            // Polls at most 100 times at 200 ms (about 20 seconds) until /status returns a body
            // containing surum; errors while the process is still starting are ignored.
            for (int i = 0; i < 100 && !durum.contains("surum"); i++) {
                Thread.sleep(200);
                try { durum = TestAjan.get("/status", null).body(); } catch (Exception henuzDegil) { }
            }
            assertTrue(durum.contains("\"surum\":\"1.0.0\""), durum);
            // İkinci başlatma zaten çalıştığını söyleyip kapanır.
            Process ikinci = new ProcessBuilder(pb.command()).directory(d.toFile()).redirectErrorStream(true).start();
            // The second start with the same command must exit within 30 seconds, and its combined
            // output must contain the allowed-origin line.
            assertTrue(ikinci.waitFor(30, TimeUnit.SECONDS));
            assertTrue(new String(ikinci.getInputStream().readAllBytes(), StandardCharsets.UTF_8).contains("Izinli origin"));

            // The manifest offers the version that is already installed, so the log is expected to
            // report guncel.
            json = "{\"surum\":\"1.0.0\",\"jar\":\"yeni.jar\",\"sha256\":\"" + sha + "\",\"imza\":\"eA==\"}";
            assertEquals("{\"ok\":true,\"durum\":\"basladi\"}", TestAjan.post("/guncelle", "").body());
            bekle(d, "sayfadan istek: guncel");

            // Daha yeni sürüm ama imza gömülü anahtarla doğrulanmıyor: kurulmaz.
            json = "{\"surum\":\"1.0.1\",\"jar\":\"yeni.jar\",\"sha256\":\"" + sha + "\",\"imza\":\""
                    + Base64.getEncoder().encodeToString(new byte[64]) + "\"}";
            // Newer version with a 64-byte zeroed signature; the test expects a verification
            // failure in the log and the agent still running.
            TestAjan.post("/guncelle", "");
            bekle(d, "sayfadan istek: hata: imza dogrulanamadi");
            assertTrue(ajan.isAlive());
        } finally {
            // Stops the agent and the server even when an assertion fails, so neither the process
            // nor the port outlives the test.
            ajan.destroy();
            ajan.waitFor(10, TimeUnit.SECONDS);
            kaynak.stop(0);
        }
    }

    /**
     * Polls guncelleme.log up to 150 times at 200 ms (about 30 seconds) for a substring; on
     * timeout the error carries the whole log, or "(log yok)" if the file never appeared.
     */
    static void bekle(Path d, String satir) throws Exception {
        Path log = d.resolve("guncelleme.log");
        for (int i = 0; i < 150; i++) {
            if (Files.exists(log) && Files.readString(log).contains(satir)) return;
            Thread.sleep(200);
        }
        throw new AssertionError(satir + " yok: " + (Files.exists(log) ? Files.readString(log) : "(log yok)"));
    }
}
