/*
 * Chat-command tests against the started test server. Each message is posted to a desk, and yanit
 * flattens the last reply into a list: the reply text first, then tip: and tur: markers from its
 * cards. icerir checks this list against semicolon-separated expectations. The parameterized rows
 * cover one command each; the other tests cover free-text case creation, the approve-all role
 * check, xlsx and UDF attachments, an amount taken from the message, and the merging of several
 * XML files.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/** S4: her sohbet komutu, örnek portföylü yeni bir masada, sunucuya giden istekle. */
class IcraSohbetTest {
    @BeforeAll
    static void sunucu() throws Exception { TestSunucu.baslat(); }

    /** Yanıt metni; kart tipleri "tip:..." ve kuyruğa eklenen işlem türleri "tur:..." olarak. */
    static List<String> yanit(Map<String, Object> masa, String tokenAlani, String govdeEki) throws Exception {
        // Any status other than 200 fails the test, with the raw body as the message.
        TestSunucu.Yanit y = TestSunucu.sohbet(masa, tokenAlani, govdeEki);
        assertEquals(200, y.kod(), y.govde());
        Map<String, Object> son = Services.obj(y.json().get("sonYanit"));
        List<String> l = new ArrayList<>(List.of(Services.str(son.get("metin"))));
        // For each card, adds its type, the tur of every entry in veri.islemler, and veri.tur when
        // that key exists, so queue entries show up as tur: markers.
        for (Object k : Services.arr(son.get("kartlar"))) {
            Map<String, Object> kart = Services.obj(k);
            l.add("tip:" + kart.get("tip"));
            Map<String, Object> veri = Services.obj(kart.get("veri"));
            for (Object i : Services.arr(veri.get("islemler"))) l.add("tur:" + Services.obj(i).get("tur"));
            if (veri.containsKey("tur")) l.add("tur:" + veri.get("tur"));
        }
        return l;
    }

    /**
     * Each expected part passes when it equals a whole marker or appears anywhere in the reply
     * text at index 0, so plain text fragments can be checked next to markers.
     */
    static void icerir(List<String> yanit, String beklenen) {
        for (String b : beklenen.split(";"))
            assertTrue(yanit.contains(b.trim()) || yanit.get(0).contains(b.trim()), b + " yok: " + yanit);
    }

    /**
     * The pipe delimiter lets messages and expectations contain commas; the second column goes to
     * icerir as a semicolon list.
     */
    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
        "nerede bulurum | 3 yoldan",
        "örnek portföy yükle | Toplam **6**; tip:foy_listesi; tip:radar_kararlari",
        "takibe ekle Bakırköy 16. İcra 2026/777 1.234,56 TL borçlu Ali Veli | 2026/777** — Borçlu Ali Veli (1.234,56 TL); tip:foy_listesi",
        "büroda kapat 2026/8910 | 2026/8910** dosyası **Büroda Kapalı; tip:foy_listesi",
        "aktif takibe al 2023/915 | 2023/915** dosyası **Aktif Takipte",
        "bugün acil ne var | 6 föy üzerinde; tip:radar_kararlari",
        "2026/4512 için 4 taksitli taahhüt tutanağı hazırla | 4 taksitli; tip:taahhut_plani; tur:taahhut_tutanagi",
        "2026/4512 kapak hesabı yap %30 faiz affı | Şartlı faiz affı indirimi; tip:kapak_tablosu",
        "Bakırköy 16. İcra Dairesi'nden sonra Burak Şahin kapak hesabı yap | Ankara 9. İcra Dairesi 2025/14920 —",
        "2025/14920 haciz sırası hesapla sıra 5 | Gerçek (İyimser) Sıra: 2; tip:sira_analizi",
        "89/1 cevabı Ziraat Bankası Mehmet Kaya hesabında 12.500,00 TL bloke edilmiştir | paranın celbi; tip:banka_89_1_analizi; tur:paranin_istenmesi",
        "2026/1180 itiraz için arabuluculuk ve dava paketini hazırla | zorunlu arabuluculuk; tip:dava_koprusu; tur:arabuluculuk_basvuru; tur:itiraz_iptali_dava",
        "karşılıksız çek şikayeti hazırla | 2026/6340; tur:karsiliksiz_cek_sikayeti",
        "icra hukuk cevap dilekçesi hazırla | 2026/6340; tur:ihm_cevap_dilekcesi",
        "taahhüdü ihlal icra ceza şikayeti hazırla | 3 aylık şikayet son günü; tur:icra_ceza_sikayet",
        "2025/14920 kıymet takdirine itiraz hazırla | m.128/a; tur:kiymet_takdirine_itiraz",
        "2026/4512 21/2 tebliğ talebi hazırla | tur:tk21_2",
        "2026/1180 m.35 tebliğ talebi hazırla | tur:tk35; ön-denetim uyarısını",
        "2026/4512 adres araştırma talebi | tur:adres_arastirma",
        "2026/4512 tebliğe çıkar | tur:tebligat_talebi",
        "2026/8910 maaş haczi hazırla | DETSİS: 17434739; tur:maas_haczi",
        "2025/14920 araç haczi talebi | tur:arac_haczi",
        "2025/14920 araç yakalama talebi | tur:arac_yakalama",
        "2026/8910 tapu haczi talebi | tur:tapu_haczi",
        "2026/8910 89/1 haciz talebi hazırla | tur:banka_89_1",
        "2026/8910 89/2 ihbarname talebi | tur:banka_89_2",
        "2026/8910 reddiyat talebi | tur:paranin_istenmesi",
        "2026/8910 avans iadesi talebi | tur:avans_iadesi",
        "2025/14920 yenileme talebi | tur:yenileme",
        "2025/14920 satış talebi | tur:satis_paketi",
        "2026/8910 haricen tahsil fek talebi | tur:haricen_tahsil_fek",
        "2026/4512 taşınır haczi talebi | tur:tasinir_haczi",
        "2026/8910 kesinleştirme talebi | tur:kesinlestirme",
        "toplu xml üret | 6 föy için UYAP `Exchange.dtd`; tip:xml_paketi; tur:takip_xml",
        "buyapar maaş tablosu | maas şablonu; tip:tablo_paketi",
        "buyapar 21/2 tablosu üret | tk21_2 şablonu; tip:tablo_paketi",
        "icramatik 89 tablosu | 89_1 şablonu",
        "kayıtmatik tablosu | kayitmatik şablonu",
        "kuyruk | Hazırlanan toplam 0 belge; tip:onay_kuyrugu",
        "dosyaları listele | 6 icra föyü; tip:foy_listesi",
        "12.03.2026 tebliğ süre hesapla | Örnek 7; tip:sure_tablosu",
        "bu cümle hiçbir komuta uymuyor | Doğal dille icra dosyalarınızı takip edebilirsiniz",
    })
    void komut(String mesaj, String beklenen) throws Exception {
        // jstr turns the message into a JSON string literal, so quotes and Turkish characters in a
        // row stay valid in the body.
        icerir(yanit(TestSunucu.masa(), "avukatToken", "\"mesaj\":" + Services.jstr(mesaj)), beklenen);
    }

    /** Serbest metinden föy: tutardan önceki ad biter; "çek" yalnız kelime başında kambiyo (örnek 10) sayılır. */
    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
        "takibe ekle Küçükçekmece 3. İcra 2026/11 borçlu Hülya Sezer 85.750,40 TL | Hülya Sezer | Alacaklı Müvekkil | 7",
        "takibe ekle Büyükçekmece 1. İcra 2026/12 alacaklı Yıldız Gıda 1.250.000 TL borçlu Can Er 500 TL | Can Er | Yıldız Gıda | 7",
        "takibe ekle 2026/13 alacaklı Mert Ak 500 TL borç bu ay ödenecek | Borçlu Taraf | Mert Ak | 7",
        "takibe ekle 2026/14 çeke dayalı borçlu Ali Can | Ali Can | Alacaklı Müvekkil | 10",
        "takibe ekle 2026/15 çekten doğan alacak borçlu Ali Can | Ali Can | Alacaklı Müvekkil | 10",
    })
    void takibeEkleAdlarVeCek(String mesaj, String borclu, String alacakli, String ornekNo) throws Exception {
        // A desk set up with an empty body, so the case added by the message is the first entry in
        // foyler.
        Map<String, Object> masa = TestSunucu.post("/api/icra/kur", "{}").json();
        Map<String, Object> f = Services.obj(Services.arr(TestSunucu.sohbet(masa, "avukatToken", "\"mesaj\":" + Services.jstr(mesaj)).json().get("foyler")).get(0));
        assertEquals(borclu, Services.obj(Services.arr(f.get("borclular")).get(0)).get("ad"));
        assertEquals(alacakli, f.get("alacakliAd"));
        assertEquals(ornekNo, f.get("ornekNo"));
    }

    @Test
    void hepsiniOnaylaYalnizAvukat() throws Exception {
        Map<String, Object> masa = TestSunucu.masa();
        // The clerk first creates a pending XML item; the clerk's approve-all is refused with the
        // maker-checker text, and the lawyer's approves exactly that one item.
        yanit(masa, "katipToken", "\"mesaj\":\"toplu xml üret\"");
        icerir(yanit(masa, "katipToken", "\"mesaj\":\"bekleyenleri onayla\""), "Maker-Checker");
        icerir(yanit(masa, "avukatToken", "\"mesaj\":\"bekleyenleri onayla\""), "1 bekleyen işlem onaylandı");
    }

    @Test
    void xlsxTablosuFoyEkler() throws Exception {
        // Header row, then two rows with null cells; the amounts use a dot decimal (125000.5) and
        // the Turkish format (75.250,75).
        String[][] satirlar = {{"İcra Dairesi", "Esas No", "Borçlu Adı", "Borçlu Adresi", "TCKN/VKN", "Alacak Tutarı", "Durum"},
            {"İstanbul 5. İcra Dairesi", "2026/1001", "Zeynep Ak", "Moda Cad. 5 Kadıköy", null, "125000.5", "Açık"},
            {"Ankara 3. İcra Dairesi", "2026/2002", "Beta Yapı A.Ş.", null, "1234567890", "75.250,75", "İtiraz"}};
        Map<String, Object> masa = TestSunucu.post("/api/icra/kur", "{}").json();
        TestSunucu.Yanit y = TestSunucu.sohbet(masa, "avukatToken", "\"ekDosyaAdi\":\"liste.xlsx\",\"ekDosyaBase64\":\""
                + Base64.getEncoder().encodeToString(TestBelgeleri.xlsx(satirlar)) + "\"");
        assertTrue(Services.str(Services.obj(y.json().get("sonYanit")).get("metin")).contains("**2 açık icra dosyası** eklendi"));
        List<Object> foyler = Services.arr(y.json().get("foyler"));
        // The reply lists the second row first, so index 0 is the company and index 1 the person.
        Map<String, Object> beta = Services.obj(foyler.get(0)), zeynep = Services.obj(foyler.get(1));
        // 125000.5 TL becomes 12,500,050 kuruş and 75.250,75 TL becomes 7,525,075 kuruş.
        assertEquals(12500050L, zeynep.get("asilAlacakKurus"));
        assertEquals(7525075L, beta.get("asilAlacakKurus"));
        Map<String, Object> zBorclu = Services.obj(Services.arr(zeynep.get("borclular")).get(0));
        assertEquals("Zeynep Ak", zBorclu.get("ad"));
        assertEquals("Moda Cad. 5 Kadıköy", zBorclu.get("adres"));
        Map<String, Object> borclu = Services.obj(Services.arr(beta.get("borclular")).get(0));
        // The row with a 10-digit tax number and status İtiraz is expected to give a legal-person
        // borrower with an objection to the debt.
        assertEquals("tuzel", borclu.get("tur"));
        assertEquals("borca", borclu.get("itirazDurumu"));
    }

    /** Anaparası olmayan dosyada taahhüt, mesajdaki tutarla hesaplanır (100.000 TL varsayılanıyla değil). */
    @Test
    void taahhutMesajdakiTutarla() throws Exception {
        Map<String, Object> masa = TestSunucu.post("/api/icra/kur", "{}").json();
        // The synced case has no principal amount, so the only amount available is the one in the
        // message.
        TestSunucu.uc("uyap-senkron", masa, "avukatToken", ",\"dosyalar\":[{\"dosyaNo\":\"2026/99\",\"birimAdi\":\"Kadıköy 2. İcra Dairesi\",\"borcluAd\":\"Ali Can\"}]");
        Map<String, Object> son = Services.obj(TestSunucu.sohbet(masa, "avukatToken", "\"mesaj\":\"2026/99 için 50.000 TL 4 taksitli taahhüt tutanağı hazırla\"").json().get("sonYanit"));
        long bakiye = ((Number) Services.obj(Services.obj(Services.arr(son.get("kartlar")).get(0)).get("veri")).get("taahhutGunuBakiyeKurus")).longValue();
        // The balance in kuruş must be above the message's 50,000 TL and below 100,000 TL, which
        // shows the message amount was used rather than the default.
        assertTrue(bakiye > 5_000_000L && bakiye < 10_000_000L, "bakiye " + bakiye);
    }

    @Test
    void udfEvrakiFoyOlurBankaCevabiDenetlenirXmllerBirlesir() throws Exception {
        Map<String, Object> masa = TestSunucu.post("/api/icra/kur", "{}").json();
        // A UDF built from plain text that holds an office, a case number, a borrower with an
        // identity number and an amount.
        String udf = Base64.getEncoder().encodeToString(Services.buildUdfContent(
                "T.C.\nBAKIRKÖY 7. İCRA DAİRESİ\nDosya No: 2026/5555\nBORÇLU: Ayşe Kara 10000000146\nTebligat bila dönmüştür. Alacak 42.000,00 TL"));
        icerir(yanit(masa, "avukatToken", "\"ekDosyaAdi\":\"mazbata.udf\",\"ekDosyaBase64\":\"" + udf + "\""),
                "Bakırköy 7. İcra Dairesi 2026/5555** açık takibi okundu; tip:foy_listesi");
        // The bank reply is passed as attached text and is expected to be matched to the case
        // created from the UDF above.
        icerir(yanit(masa, "avukatToken", "\"mesaj\":\"banka cevabı\",\"ekDosyaAdi\":\"cevap.txt\",\"ekMetin\":"
                + "\"Ziraat Bankası: 2026/5555 borçlusu Ayşe Kara adına 3.450,00 TL bloke edilmiştir.\""),
                "OLUMLU_BLOKELI; tip:banka_89_1_analizi");
        // XML exported from a separate desk, sent twice in ekXmlListesi, is expected to come back
        // as one package holding both.
        String x1 = Services.str(TestSunucu.uc("disari-aktar", TestSunucu.masa(), "avukatToken", "").json().get("icerik"));
        icerir(yanit(masa, "avukatToken", "\"ekXmlListesi\":[" + Services.jstr(x1) + "," + Services.jstr(x1) + "]"),
                "2 adet UYAP Exchange.dtd XML dosyası tek pakette; tip:xml_paketi");
    }
}
