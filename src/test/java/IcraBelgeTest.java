/*
 * Drives a full signing round trip. A desk is set up with sample data, and the chat is asked to
 * prepare a petition. Sync and download must refuse with 409 until a CMS over the digest served by
 * the signing page is posted back. That CMS comes from the local agent's /sign endpoint on port
 * 8720, after the card provider and a remembered PIN are prepared in-process. The downloaded UDF
 * zip must then contain content.xml and a sign.sgn that verifies against the same digest.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Base64;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class IcraBelgeTest {
    @BeforeAll
    static void ajan() throws Exception { TestAjan.baslat(); }

    /**
     * Raw byte GET against the test server, used for HTML pages and zip downloads, which are not
     * JSON.
     */
    static HttpResponse<byte[]> get(String yol) throws Exception {
        return TestSunucu.HTTP.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + TestSunucu.PORT + yol)).build(),
                HttpResponse.BodyHandlers.ofByteArray());
    }

    @Test
    void dilekceAjanlaImzalanirVeImzaliUdfIndirilir() throws Exception {
        Map<String, Object> masa = TestSunucu.post("/api/icra/kur", "{\"ornekYukle\":true}").json();
        String yol = "/api/icra/kuyruk/" + masa.get("masaId"), token = Services.str(masa.get("avukatToken"));
        Map<String, Object> s = TestSunucu.post("/api/icra/sohbet/" + masa.get("masaId"), "{\"token\":\"" + token
                + "\",\"mesaj\":\"2026/4512 kesinleştirme talebi hazırla\"}").json();
        Map<String, Object> is = Services.obj(Services.arr(s.get("kuyruk")).get(0));
        // The same body is reused for every sync attempt; the status code shows whether the item
        // counts as signed yet.
        String senkron = "{\"token\":\"" + token + "\",\"islem\":\"imzalandi-senkronla\",\"kuyrukId\":\"" + is.get("id") + "\"}";
        String imzaYolu = Services.str(is.get("imzaSayfaUrl"));
        assertEquals("onaylandi", is.get("durum")); // avukatın engelsiz dilekçesi

        // Before any signature, sync and download of the real document both answer 409, while
        // unknown ids answer 404.
        assertEquals(409, TestSunucu.post(yol, senkron).kod());
        assertEquals(409, get("/download/" + is.get("docId")).statusCode());
        assertEquals(404, get("/download/yok").statusCode());
        assertEquals(404, get("/s/yok").statusCode());
        assertTrue(new String(get(imzaYolu).body(), "UTF-8").contains("Deniz Aksoy"));

        // The digest the signing page hands out, Base64-decoded; it is what the agent signs and
        // what the final signature is checked against.
        byte[] ozet = Base64.getDecoder().decode(Services.str(Services.obj(Services.parseJson(
                new String(get(imzaYolu + "/ozet").body(), "UTF-8"))).get("ozet")));
        // Loads the card provider and stores the PIN as remembered, so doSign below and the
        // agent's /sign run without a prompt.
        LocalAgent.kartSaglayici();
        LocalAgent.pinHatirlaKaydet(TestAjan.PIN.toCharArray(), LocalAgent.KART_ADI, "", System.currentTimeMillis());
        // A valid CMS over different bytes: the page must reject it with 400, and the queue item
        // must stay unsigned (409).
        byte[] baskaCms = LocalAgent.doSign("başka bayt".getBytes("UTF-8"), null);
        assertEquals(400, TestSunucu.post(imzaYolu + "/imza", "{\"cms\":\"" + Base64.getEncoder().encodeToString(baskaCms) + "\"}").kod());
        assertEquals(409, TestSunucu.post(yol, senkron).kod());

        // Ajanın /sign ucu, sayfanın yaptığı gibi: Base64 bayt gönderilir, CMS döner.
        byte[] cms = TestSunucu.HTTP.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:8720/sign"))
                .header("Origin", "http://127.0.0.1:" + TestSunucu.PORT)
                .POST(HttpRequest.BodyPublishers.ofString(Base64.getEncoder().encodeToString(ozet))).build(),
                HttpResponse.BodyHandlers.ofByteArray()).body();
        // Posting the agent's CMS to the signing page is expected to finish the signature with
        // status complete.
        TestSunucu.Yanit imza = TestSunucu.post(imzaYolu + "/imza", "{\"cms\":\"" + Base64.getEncoder().encodeToString(cms) + "\"}");
        assertEquals("complete", imza.json().get("status"));

        // Only after the page accepts the signature does sync succeed and move the queue item to
        // imzalandi.
        TestSunucu.Yanit sk = TestSunucu.post(yol, senkron);
        assertEquals(200, sk.kod());
        assertEquals("imzalandi", Services.obj(Services.arr(sk.json().get("kuyruk")).get(0)).get("durum"));
        HttpResponse<byte[]> udf = get("/download/" + is.get("docId"));
        assertEquals(200, udf.statusCode());
        boolean imzaVar = false, icerikVar = false;
        try (ZipInputStream z = new ZipInputStream(new ByteArrayInputStream(udf.body()))) {
            for (ZipEntry e; (e = z.getNextEntry()) != null; ) {
                // sign.sgn is verified against the digest the page served, not only checked for
                // presence.
                if (e.getName().equals("sign.sgn")) { imzaVar = true; TestAjan.dogrula(z.readAllBytes(), ozet); }
                icerikVar |= e.getName().equals("content.xml");
            }
        }
        assertTrue(imzaVar && icerikVar);
    }
}
