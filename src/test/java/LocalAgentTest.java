/*
 * Exercises the local signing agent both through its static methods and over HTTP on its fixed
 * local port. It covers signing with a remembered PIN, dropping a PIN that fails, card status and
 * reset, Origin checks, and a draft document's round trip through the editor endpoints. TestAjan
 * starts the agent and the masa server once, so the card state, the remembered PIN and KART_KIP
 * are shared by all tests and carry over between them. The two signing tests therefore store their
 * own PIN before calling doSign.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class LocalAgentTest {
    @BeforeAll
    static void ajan() throws Exception { TestAjan.baslat(); }

    @Test
    void kartBulunurVeHatirlananPinleImzalanir() throws Exception {
        assertNotNull(LocalAgent.kartSaglayici());
        assertEquals("(elle yapılandırma)", LocalAgent.KART_ADI);
        // Storing the PIN with the current time lets doSign sign without asking for it. A null
        // second argument asks for a new CMS rather than adding a signer to an existing one.
        LocalAgent.pinHatirlaKaydet(TestAjan.PIN.toCharArray(), LocalAgent.KART_ADI, "", System.currentTimeMillis());
        byte[] veri = "dilekçe özeti".getBytes(StandardCharsets.UTF_8);
        byte[] cms = LocalAgent.doSign(veri, null);
        // dogrula verifies each signature against veri itself, so the CMS must be a detached
        // signature over the original bytes. Exactly one signer is expected, and the agent records
        // that signer's CN as SON_IMZACI_ADI.
        List<String> konular = TestAjan.dogrula(cms, veri);
        assertEquals(1, konular.size());
        assertTrue(konular.get(0).contains("CN=Deniz Aksoy"));
        assertEquals("Deniz Aksoy", LocalAgent.SON_IMZACI_ADI);
        // Mevcut imza verilince eski imzacı korunur, yenisi yanına eklenir.
        assertEquals(2, TestAjan.dogrula(LocalAgent.doSign(veri, cms), veri).size());
    }

    @Test
    void yanlisHatirlananPinUnutulur() throws Exception {
        LocalAgent.kartSaglayici();
        // This value differs from TestAjan.PIN, so the remembered PIN is wrong from the start.
        LocalAgent.pinHatirlaKaydet("000000".toCharArray(), LocalAgent.KART_ADI, "", System.currentTimeMillis());
        // Hatalı PIN unutulur ve pencere açılmak istenir (başsız ortamda açılamaz).
        assertThrows(Exception.class, () -> LocalAgent.doSign(new byte[]{1, 2, 3}, null));
        // After the failed signing attempt, the remembered PIN must be gone.
        assertFalse(LocalAgent.pinHatirlandiMi(System.currentTimeMillis()));
    }

    @Test
    void durumKartSifirlaVeYabanciOrigin() throws Exception {
        // /status answers without an Origin header, unlike the card and PIN endpoints checked at
        // the end of this test.
        Map<String, Object> durum = Services.obj(Services.parseJson(TestAjan.get("/status", null).body()));
        assertTrue(durum.containsKey("pinHatirlandi"));
        Map<String, Object> kart = Services.obj(Services.parseJson(TestAjan.get("/kart", null).body()));
        assertEquals(true, kart.get("ok"));
        // Mode before the reset. It shows that /sifirla changes the mode and that the static field
        // afterwards holds the value the reset reported.
        String kip = LocalAgent.KART_KIP;
        String yerel = "http://127.0.0.1:" + TestSunucu.PORT;
        // Sent with the masa server's origin, the only one TestAjan wrote into the agent's origins
        // file. The reset reports sifirlandi, the card label and the new mode.
        Map<String, Object> sifir = Services.obj(Services.parseJson(TestAjan.get("/sifirla", yerel).body()));
        assertEquals(true, sifir.get("sifirlandi"));
        assertEquals("(elle yapılandırma)", sifir.get("kart"));
        assertFalse(kip.equals(sifir.get("kip")));
        // An Origin missing from that file gets 403 even on /status, while the listed one gets
        // 200.
        assertEquals(403, TestAjan.get("/status", "https://baska.example").statusCode());
        assertEquals(200, TestAjan.get("/status", yerel).statusCode());
        // Kartı ve PIN'i kullanan uçlar Origin başlığı olmayan (başka sitenin resim yüklemesi gibi) isteği reddeder.
        for (String yol : List.of("/sign", "/pin/unut", "/sifirla")) assertEquals(403, TestAjan.get(yol, null).statusCode(), yol);
        assertEquals(sifir.get("kip"), LocalAgent.KART_KIP);
    }

    @Test
    void editorTaslagiIndirirVeDegisikligiVerir() throws Exception {
        Map<String, Object> masa = TestSunucu.post("/api/icra/kur", "{\"ornekYukle\":true}").json();
        Map<String, Object> s = TestSunucu.post("/api/icra/sohbet/" + masa.get("masaId"), "{\"token\":\""
                + masa.get("avukatToken") + "\",\"mesaj\":\"2026/4512 kesinleştirme talebi hazırla\"}").json();
        String docId = Services.str(Services.obj(Services.arr(s.get("kuyruk")).get(0)).get("docId"));
        String taslakUrl = "http://127.0.0.1:" + TestSunucu.PORT + "/taslak/" + docId;

        // This URL differs from the draft URL in port and path but keeps the same docId, and the
        // agent must refuse it with 403.
        assertEquals(403, TestAjan.post("/editor/ac", "{\"url\":\"http://127.0.0.1:1/baska/" + docId + "\"}").statusCode());
        HttpResponse<String> ac = TestAjan.post("/editor/ac", "{\"url\":\"" + taslakUrl + "\"}");
        // Bu makinede UYAP editörü yok: araç kendi yedeğine düşer, taslak yine de indirilmiştir.
        assertTrue(ac.statusCode() == 200 || ac.body().contains("bulunamad"), ac.body());
        // Whether or not the editor opened, the file at EDITOR_DOSYA must hold exactly the stored
        // draft bytes.
        assertArrayEquals(Orchestrator.DOCS.get(docId).content, Files.readAllBytes(LocalAgent.EDITOR_DOSYA.toPath()));
        // Straight after the download, the file counts as unchanged.
        assertEquals("{\"degisti\":false}", TestAjan.get("/editor/durum", null).body());

        byte[] yeni = Services.buildUdfContent("düzeltilmiş dilekçe");
        Files.write(LocalAgent.EDITOR_DOSYA.toPath(), yeni);
        // Setting the modification time five seconds ahead keeps it distinct from the time at
        // download, even when the write falls in the same clock tick.
        LocalAgent.EDITOR_DOSYA.setLastModified(System.currentTimeMillis() + 5000);
        Map<String, Object> durum = Services.obj(Services.parseJson(TestAjan.get("/editor/durum", null).body()));
        assertEquals(true, durum.get("degisti"));
        // The changed file comes back whole, Base64-encoded in the udf field.
        assertArrayEquals(yeni, Base64.getDecoder().decode(Services.str(durum.get("udf"))));
    }
}
