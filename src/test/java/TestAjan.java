/*
 * Starts the masa server and then the local signing agent once per JVM, with the agent's PIN
 * storage, home folder and origins list redirected to a temporary folder. baslat must run before
 * get and post, which always address the agent's fixed loopback port. dogrula lets tests check the
 * CMS the agent produces.
 */
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;

/** İmza aracını SoftHSM kartıyla (kart.cfg) ve masa sunucusunun origin'iyle bir kez başlatır. */
final class TestAjan {
    static final String PIN = "123456";
    /** Testteki anahtar takas sunucusunun portu (ai.anahtar.sunucu) ve AI istemcilerinin ev dizini. */
    static int AI_PORT;
    static Path EV;
    private static boolean basladi;

    static synchronized void baslat() throws Exception {
        // The server starts first so its port is known when the origins file is written;
        // TestSunucu.baslat returns at once if the server is already running.
        TestSunucu.baslat();
        if (basladi) return;
        Path dizin = Files.createTempDirectory("ajan");
        // With the OS key store turned off, remembered PINs are kept under the temp folder.
        LocalAgent.PIN_OS_KASA_ETKIN = false;
        LocalAgent.PIN_KASA_DIZIN_TEST_OVERRIDE = dizin;
        // Binds port 0 and closes the socket to find a free port for the key exchange server. This
        // class only publishes that port and does not start the server.
        try (java.net.ServerSocket s = new java.net.ServerSocket(0)) { AI_PORT = s.getLocalPort(); }
        System.setProperty("ai.anahtar.sunucu", "http://127.0.0.1:" + AI_PORT);
        EV = Files.createDirectories(dizin.resolve("ev"));
        // user.home changes for the whole JVM, so every later read of that property in this run
        // sees the temp home.
        System.setProperty("user.home", EV.toString());
        Path origins = dizin.resolve("agent-origins.txt");
        // The origins file lists only the masa server's origin, which is the one the Origin checks
        // in LocalAgentTest accept.
        Files.writeString(origins, "http://127.0.0.1:" + TestSunucu.PORT + "\n");
        LocalAgent.main(new String[]{System.getProperty("kart.cfg"), origins.toString()});
        // The flag is set only after main returns, so a start that throws is tried again on the
        // next call.
        basladi = true;
    }

    static HttpResponse<String> get(String yol, String origin) throws Exception {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create("http://127.0.0.1:8720" + yol));
        if (origin != null) b.header("Origin", origin);
        return TestSunucu.HTTP.send(b.build(), HttpResponse.BodyHandlers.ofString());
    }

    static HttpResponse<String> post(String yol, String govde) throws Exception {
        return TestSunucu.HTTP.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:8720" + yol))
                .POST(HttpRequest.BodyPublishers.ofString(govde)).build(), HttpResponse.BodyHandlers.ofString());
    }

    /** CMS'deki imzacı sertifikalarının konu adları; her imza içerik üzerinde doğrulanmazsa hata. */
    static List<String> dogrula(byte[] cms, byte[] icerik) throws Exception {
        // The content is passed separately, so the CMS is read as a detached signature over
        // icerik.
        CMSSignedData sd = new CMSSignedData(new CMSProcessableByteArray(icerik), cms);
        List<String> konular = new ArrayList<>();
        for (SignerInformation si : sd.getSignerInfos().getSigners()) {
            // Takes the first certificate in the CMS that matches the signer's identifier; if none
            // matches, next throws NoSuchElementException.
            X509CertificateHolder c = (X509CertificateHolder) sd.getCertificates().getMatches(si.getSID()).iterator().next();
            if (!si.verify(new JcaSimpleSignerInfoVerifierBuilder().build(c))) throw new AssertionError("imza geçersiz");
            konular.add(c.getSubject().toString());
        }
        return konular;
    }
}
