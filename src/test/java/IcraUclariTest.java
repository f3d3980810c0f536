/*
 * Endpoint tests for /api/icra/ against the started server: desk setup and authorization, queue
 * actions per role, UYAP sync, office info and case scope, export, and request guards (method,
 * body shape, size, blocked addresses and rate limit). kuyrukOgesi and foy pick an entry from a
 * state response by type or case number and fail the test when nothing matches. Some tests change
 * shared state; the config and rate-limit changes are undone in finally blocks.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** S2, S3, S5–S10, S12: /api/icra/ uçları, başlatılmış sunucuya istekle. */
class IcraUclariTest {
    @BeforeAll
    static void sunucu() throws Exception { TestSunucu.baslat(); }

    /**
     * Returns the first queue entry of the given type, in response order.
     */
    static Map<String, Object> kuyrukOgesi(Map<String, Object> durum, String tur) {
        for (Object o : Services.arr(durum.get("kuyruk"))) if (tur.equals(Services.obj(o).get("tur"))) return Services.obj(o);
        throw new AssertionError(tur);
    }

    static Map<String, Object> foy(Map<String, Object> durum, String esasNo) {
        for (Object o : Services.arr(durum.get("foyler"))) if (esasNo.equals(Services.obj(o).get("esasNo"))) return Services.obj(o);
        throw new AssertionError(esasNo);
    }

    @Test
    void kurBosBuroBilgisiniAtarVeDurumYetkiDenetler() throws Exception {
        // A blank iban is dropped, so buroBilgi keeps only avukatAd; a new desk starts with no
        // cases.
        Map<String, Object> m = TestSunucu.post("/api/icra/kur", "{\"buroBilgi\":{\"avukatAd\":\"Av. Ece\",\"iban\":\"  \"}}").json();
        assertEquals(Map.of("avukatAd", "Av. Ece"), m.get("buroBilgi"));
        assertTrue(Services.arr(m.get("foyler")).isEmpty());
        // A wrong or missing token gives 401, an unknown desk id gives 404, and a blank chat
        // message returns hata bos-mesaj.
        assertEquals(401, TestSunucu.uc("durum", m, "yok", "").kod());
        assertEquals(401, TestSunucu.post("/api/icra/durum/" + m.get("masaId"), "{}").kod());
        assertEquals(404, TestSunucu.post("/api/icra/durum/yok-masa", "{\"token\":\"x\"}").kod());
        assertEquals("bos-mesaj", TestSunucu.sohbet(m, "avukatToken", "\"mesaj\":\"  \"").json().get("hata"));
    }

    @Test
    void kuyrukIslemleriVeRoller() throws Exception {
        Map<String, Object> m = TestSunucu.masa();
        // The lawyer's m.35 request has blockers, and the clerk's requests wait for a checker, so
        // all three are expected as bekliyor.
        TestSunucu.sohbet(m, "avukatToken", "\"mesaj\":\"2026/1180 m.35 tebliğ talebi hazırla\"");
        TestSunucu.sohbet(m, "katipToken", "\"mesaj\":\"2026/4512 21/2 tebliğ talebi hazırla\"");
        Map<String, Object> d = TestSunucu.sohbet(m, "katipToken", "\"mesaj\":\"toplu xml üret\"").json();
        String m35 = Services.str(kuyrukOgesi(d, "tk35").get("id")), xml = Services.str(kuyrukOgesi(d, "takip_xml").get("id"));
        assertEquals("bekliyor", kuyrukOgesi(d, "takip_xml").get("durum"));
        assertEquals("bekliyor", kuyrukOgesi(d, "tk35").get("durum")); // avukatın engelli dilekçesi
        assertEquals("bekliyor", kuyrukOgesi(d, "tk21_2").get("durum")); // kâtibin dilekçesi
        // İmza sayfası bağlantısı kâtibe hiçbir yanıtta (sohbet kartları dahil) gitmez; avukat her belgede bulur.
        String katipDurum = TestSunucu.uc("durum", m, "katipToken", "").govde();
        assertFalse(katipDurum.contains("signerToken") || katipDurum.contains("\"/s/"));
        for (Object o : Services.arr(TestSunucu.uc("durum", m, "avukatToken", "").json().get("kuyruk")))
            assertEquals(!Services.str(Services.obj(o).get("docId")).isEmpty(), Services.obj(o).containsKey("imzaSayfaUrl"));
        for (String islem : List.of("onayla", "hepsini-onayla", "imzalandi-senkronla", "sahnelendi"))
            assertEquals(403, TestSunucu.uc("kuyruk", m, "katipToken", ",\"islem\":\"" + islem + "\",\"kuyrukId\":\"" + xml + "\"").kod(), islem);

        // Approving the blocked item without zorlaOnay gives 409 with three blockers; with
        // zorlaOnay the approval goes through and records the lawyer's name.
        TestSunucu.Yanit engel = TestSunucu.uc("kuyruk", m, "avukatToken", ",\"islem\":\"onayla\",\"kuyrukId\":\"" + m35 + "\"");
        assertEquals(409, engel.kod());
        assertEquals(3, Services.arr(engel.json().get("engeller")).size());
        d = TestSunucu.uc("kuyruk", m, "avukatToken", ",\"islem\":\"onayla\",\"zorlaOnay\":true,\"kuyrukId\":\"" + m35 + "\"").json();
        assertEquals("Av. Deniz Aksoy", kuyrukOgesi(d, "tk35").get("onaylayanAd"));

        // The clerk may reject the XML item, after which the lawyer can still mark it sahnelendi;
        // an unknown item id gives 404.
        assertEquals("reddedildi", kuyrukOgesi(TestSunucu.uc("kuyruk", m, "katipToken", ",\"islem\":\"reddet\",\"kuyrukId\":\"" + xml + "\"").json(), "takip_xml").get("durum"));
        assertEquals("sahnelendi", kuyrukOgesi(TestSunucu.uc("kuyruk", m, "avukatToken", ",\"islem\":\"sahnelendi\",\"kuyrukId\":\"" + xml + "\"").json(), "takip_xml").get("durum"));
        assertEquals(404, TestSunucu.uc("kuyruk", m, "avukatToken", ",\"islem\":\"onayla\",\"kuyrukId\":\"yok\"").kod());
        // After deleting the XML item, the two petition items remain.
        d = TestSunucu.uc("kuyruk", m, "katipToken", ",\"islem\":\"sil\",\"kuyrukId\":\"" + xml + "\"").json();
        assertEquals(2, Services.arr(d.get("kuyruk")).size());

        TestSunucu.sohbet(m, "katipToken", "\"mesaj\":\"toplu xml üret\"");
        // A fresh XML item followed by approve-all leaves zero pending approvals.
        d = TestSunucu.uc("kuyruk", m, "avukatToken", ",\"islem\":\"hepsini-onayla\"").json();
        assertEquals(0L, d.get("bekleyenOnaySayisi"));
    }

    @Test
    void uyapSenkronuEklerGunceller() throws Exception {
        Map<String, Object> m = TestSunucu.masa();
        // The hyphenated number 2026-4512 updates the existing case, 2026/9999 is added as a new
        // one, and the entry without a number is in neither count.
        Map<String, Object> d = TestSunucu.uc("uyap-senkron", m, "katipToken", ",\"dosyalar\":["
                + "{\"dosyaId\":\"U1\",\"dosyaNo\":\"2026-4512\",\"birimAdi\":\"Bakırköy 16. İcra Dairesi\",\"reddiyatKalanKurus\":150000,\"borcluAd\":\"Ahmet Yılmaz\",\"sgkIsyeri\":\"Acme A.Ş.\"},"
                + "{\"dosyaId\":\"U2\",\"dosyaNo\":\"2026/9999\",\"birimAdi\":\"Bakırköy 3. İcra Dairesi\",\"asilAlacakKurus\":5000000,\"borcluAd\":\"Yeni Borçlu\"},"
                + "{\"durum\":\"Açık\"}]").json();
        assertTrue(Services.str(Services.obj(d.get("sonYanit")).get("metin")).contains("**1 yeni dosya** eklendi, **1 dosya** güncellendi"));
        Map<String, Object> f = foy(d, "2026/4512");
        assertEquals("U1", f.get("uyapDosyaId"));
        assertEquals(150000L, f.get("icraKasasiReddiyatKurus"));
        assertEquals(true, Services.obj(Services.arr(f.get("borclular")).get(0)).get("sgkAktif"));
        // The new case's file number is expected as UYAP-7.
        assertEquals("UYAP-7", foy(d, "2026/9999").get("foyNo"));
    }

    @Test
    void buroKapsamVeKatipYenile() throws Exception {
        Map<String, Object> m = TestSunucu.masa();
        // The clerk may update office info, and here an empty iban is kept as an empty string.
        Map<String, Object> d = TestSunucu.uc("buro-guncelle", m, "katipToken", ",\"buroBilgi\":{\"avukatAd\":\"Av. Yeni\",\"iban\":\"\"}").json();
        assertEquals("Av. Yeni", Services.obj(d.get("buroBilgi")).get("avukatAd"));
        assertEquals("", Services.obj(d.get("buroBilgi")).get("iban"));

        // foyId accepts the case number or the internal id; closing at the office sets the reason
        // text, and sending takipte reopens the case.
        d = TestSunucu.uc("kapsam", m, "katipToken", ",\"foyId\":\"2026/4512\",\"buroDurumu\":\"BURODA_KAPALI\"").json();
        assertEquals("Büroda kapatıldı", foy(d, "2026/4512").get("buroKapaliNedeni"));
        d = TestSunucu.uc("kapsam", m, "katipToken", ",\"foyId\":\"" + foy(d, "2026/4512").get("id") + "\",\"buroDurumu\":\"takipte\"").json();
        assertEquals("takipte", foy(d, "2026/4512").get("buroDurumu"));

        // Only the lawyer can renew the clerk token; after renewal the old token gets 401 and the
        // new one 200.
        assertEquals(403, TestSunucu.uc("katip-yenile", m, "katipToken", "").kod());
        String yeni = Services.str(TestSunucu.uc("katip-yenile", m, "avukatToken", "").json().get("katipToken"));
        assertFalse(yeni.equals(m.get("katipToken")));
        assertEquals(401, TestSunucu.uc("durum", m, "katipToken", "").kod());
        assertEquals(200, TestSunucu.post("/api/icra/durum/" + m.get("masaId"), "{\"token\":\"" + yeni + "\"}").kod());

        // Masa dosyası yazılamıyorsa (yerinde bir klasör var) istek başarılı yanıt almaz.
        Path kayit = TestSunucu.VERI.resolve("data/icra-masalar/" + m.get("masaId") + ".json");
        Files.delete(kayit);
        Files.createDirectories(kayit.resolve("x"));
        assertThrows(IOException.class, () -> TestSunucu.uc("buro-guncelle", m, "avukatToken", ",\"buroBilgi\":{}"));
    }

    @Test
    void disariAktarXmlVeBuyapar() throws Exception {
        Map<String, Object> m = TestSunucu.masa();
        Map<String, Object> x = TestSunucu.uc("disari-aktar", m, "katipToken", "").json();
        assertEquals("imzala-toplu-takip-exchange.xml", x.get("dosyaAdi"));
        // The XML holds six dosya elements, and the maas TSV has a header plus six rows; without
        // sablon, the genel template is used.
        assertEquals(6, Services.str(x.get("icerik")).split("<dosya ", -1).length - 1);
        Map<String, Object> t = TestSunucu.uc("disari-aktar", m, "katipToken", ",\"tur\":\"buyapar\",\"sablon\":\"maas\"").json();
        assertEquals("imzala-buyapar-maas.tsv", t.get("dosyaAdi"));
        String[] satirlar = Services.str(t.get("icerik")).split("\n");
        assertEquals(7, satirlar.length);
        assertTrue(satirlar[0].startsWith("İcra Dairesi\tDosya No\t"), satirlar[0]);
        assertEquals("imzala-buyapar-genel.tsv", TestSunucu.uc("disari-aktar", m, "katipToken", ",\"tur\":\"buyapar\"").json().get("dosyaAdi"));
    }

    @Test
    void postDegilGovdeEngelVeHizSiniri() throws Exception {
        HttpResponse<String> get = TestSunucu.HTTP.send(HttpRequest.newBuilder(
                URI.create("http://127.0.0.1:" + TestSunucu.PORT + "/api/icra/kur")).build(), HttpResponse.BodyHandlers.ofString());
        // GET gives 405, a JSON array or malformed JSON gives 400, and a body of about 600 KB
        // gives 413.
        assertEquals(405, get.statusCode());
        assertEquals(400, TestSunucu.post("/api/icra/kur", "[1,2]").kod());
        assertEquals(400, TestSunucu.post("/api/icra/kur", "{bozuk").kod());
        assertEquals(413, TestSunucu.post("/api/icra/kur", "{\"x\":\"" + "a".repeat(600 * 1024) + "\"}").kod());

        // The comma-separated list includes the loopback address the test client uses, so the
        // request is answered with hata engellendi.
        Orchestrator.CFG.p.setProperty("blocked.ips", "10.1.1.1, 127.0.0.1");
        try {
            assertEquals("engellendi", TestSunucu.post("/api/icra/kur", "{}").json().get("hata"));
        } finally {
            Orchestrator.CFG.p.remove("blocked.ips");
        }

        // Stops the harness from resetting the rate limiter and clears its counters, so 40
        // requests pass and the 41st gets 429.
        TestSunucu.hizSifirla = false;
        try {
            Orchestrator.HIZ.clear();
            for (int i = 0; i < 40; i++) assertEquals(200, TestSunucu.post("/api/icra/kur", "{}").kod());
            assertEquals(429, TestSunucu.post("/api/icra/kur", "{}").kod());
        } finally {
            TestSunucu.hizSifirla = true;
        }
    }
}
