import java.time.LocalDate;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class IcraMasa {

    static final class BorcluTaraf {
        String ad = "";
        String tcknVkn = "";
        String tur = "gercek"; // gercek | tuzel
        String adres = "";
        boolean mernisVar = true;
        String sgkIsyeri = "";
        boolean sgkAktif = false;
        String tebligDurumu = "bekliyor"; // bekliyor | teblig | bila
        String tebligTarihi = "";
        boolean eTebligat = false;
        String barkod = "";
        String itirazDurumu = "yok";
        String itirazTebligTarihi = "";
        String kesinlesmeTarihi = "";
        boolean vefat = false;
        boolean tk21IsEmriVar = false;
        boolean tk35IsEmriVar = false;
    }

    static final class HacizKaydi {
        String tur = "arac";
        String detay = "";
        String tarih = "";
        int hamSira = 1;
        List<String> oncekiSerhTarihleri = new ArrayList<>();
        boolean muhafazaSatisBirlikte = false;
        boolean durmaVar = false;
        String satisKarari = "belirsiz";
        String kiymetTebligTarihi = "";
        long takdirDegerKurus = 0;
        String birinciArtirmaTarihi = "";
    }

    // Kuyruğa UDF belgesi ya da XML paketi olarak eklenen tek bir işlem.
    static final class KuyrukIslem {
        String id = "";
        String foyId = "";
        String icraDairesi = "";
        String esasNo = "";
        String uyapDosyaId = "";
        String tur = "";
        String baslik = "";
        String kararSorusu = "";
        String kanal = "UYAP_UDF"; // UYAP_UDF | TOPLU_XML | DAVA_ARABULUCULUK
        String uyapEvrakKodu = "ICR_AVUKAT_PORTAL_GENEL_TALEP";
        long tahminiMasrafKurus = 0;
        List<String> onDenetimEngelleri = new ArrayList<>();
        String hazirlayanRol = "katip";
        String hazirlayanAd = "";
        String durum = "bekliyor";
        String onaylayanAd = "";
        String docId = "";
        String signerToken = "";
        String xmlIcerik = "";
        String olusturmaZamani = "";
    }

    /**
     * A desk shared by a lawyer token and a clerk token; the queue is kept newest first because
     * both queue methods insert at index 0.
     */
    static final class Masa {
        String id = "";
        String avukatToken = "";
        String katipToken = "";
        Map<String, String> buroBilgi = new LinkedHashMap<>(); // avukatAd, avukatTckn, baroSicil, buroAdi, il, ilce, adres, iban
        List<IcraFoy> foyler = new ArrayList<>();
        List<KuyrukIslem> kuyruk = new ArrayList<>();
        List<SohbetMesaj> mesajlar = new ArrayList<>();
        long guncelleme = System.currentTimeMillis();
    }

    /**
     * Builds a UDF petition, registers it as a document the lawyer signs as agent, and puts it at
     * the head of the queue. f may be null, which leaves the case fields empty. tur must not be
     * null because endsWith is called on it.
     */
    private static KuyrukIslem kuyrugaUdfEkle(Masa masa, IcraFoy f, String tur, String baslik,
            String kararSorusu, String part, long masraf, List<String> engeller,
            String hazirlayanRol, String hazirlayanAd, Map<String, Object> params) {
        KuyrukIslem k = new KuyrukIslem();
        k.id = kisaId("kyr"); k.foyId = f != null ? f.id : "";
        k.icraDairesi = f != null ? f.icraDairesi : ""; k.esasNo = f != null ? f.esasNo : "";
        k.uyapDosyaId = f != null ? f.uyapDosyaId : "";
        k.tur = tur; k.baslik = baslik; k.kararSorusu = kararSorusu;
        // Types ending in "_dava", plus "arabuluculuk_basvuru" and "icra_ceza_sikayet", go to the
        // lawsuit/mediation channel. Every other type goes as a UDF document.
        k.kanal = tur.endsWith("_dava") || "arabuluculuk_basvuru".equals(tur)
                || "icra_ceza_sikayet".equals(tur) ? "DAVA_ARABULUCULUK" : "UYAP_UDF";
        k.uyapEvrakKodu = part; k.tahminiMasrafKurus = masraf;
        if (engeller != null) k.onDenetimEngelleri.addAll(engeller);
        k.hazirlayanRol = hazirlayanRol; k.hazirlayanAd = hazirlayanAd;
        // This path marks the item approved straight away, with the preparer recorded as the
        // approver, no matter which role prepared it.
        k.durum = "onaylandi"; k.onaylayanAd = hazirlayanAd;
        k.olusturmaZamani = ZonedDateTime.now(IcraMotor.TR_SAAT_DILIMI)
                .format(DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm"));
        // Dilekçe, avukatın vekil olarak imzalayacağı bir Orchestrator belgesine dönüştürülür.
        String metin = IcraMotor.udfBelgeMetniUret(tur, f, masa.buroBilgi, params);
        Orchestrator.Doc doc = new Orchestrator.Doc();
        doc.id = Orchestrator.yeniId(); doc.ownerToken = masa.avukatToken;
        doc.docType = "dilekce"; doc.portal = "icra"; doc.status = "signing";
        doc.uyapDosyaId = k.uyapDosyaId;
        doc.content = Services.buildUdfContent(metin);
        Orchestrator.Signer s = new Orchestrator.Signer();
        s.token = yeniAnahtar();
        s.name = masa.buroBilgi.getOrDefault("avukatAd", "Avukat");
        s.rol = "vekil";
        doc.signers.add(s);
        // The document is registered before its signer token is mapped to it, so a token lookup
        // always lands on a document that is already in DOCS.
        Orchestrator.DOCS.put(doc.id, doc);
        Orchestrator.TOKEN2DOC.put(s.token, doc.id);
        // A failed save is ignored; the document stays registered in memory and the queue item is
        // still returned.
        try { Orchestrator.save(doc); } catch (Exception ignored) {}
        k.docId = doc.id; k.signerToken = s.token;
        masa.kuyruk.add(0, k);
        return k;
    }

    /**
     * Bundles several cases into one XML filing. Cost is summed per case and each debtor identity
     * number is pre-checked.
     */
    private static KuyrukIslem kuyrugaXmlEkle(Masa masa, List<IcraFoy> foyler, String xml,
            String hazirlayanRol, String hazirlayanAd) {
        KuyrukIslem k = new KuyrukIslem();
        k.id = kisaId("xml"); k.tur = "takip_xml"; k.kanal = "TOPLU_XML";
        k.uyapEvrakKodu = "ICR_TAKIP_TLP";
        k.baslik = "Toplu e-Takip Açılış Paketi (" + foyler.size() + " Dosya · Exchange.dtd v1.1)";
        long masraf = 0; List<String> engeller = new ArrayList<>();
        for (IcraFoy f : foyler) {
            // Per case: a fixed 70290 + 0.5% of (principal + pre-filing interest), rounded, +
            // 26500, all in kuruş. For case 2026-001 that is 70290 + round(19345000 × 0.005) =
            // 96725, plus 26500, giving 193515.
            masraf += 70290L + Math.round((f.asilAlacakKurus + f.takipOncesiFaizKurus) * 0.005) + 26500L;
            for (BorcluTaraf b : f.borclular) {
                // Non-digits are stripped first. An 11-digit number gets the TCKN check and a
                // 10-digit number gets the VKN check; any other length, including empty, adds no
                // blocker.
                String no = b.tcknVkn.replaceAll("\\D", "");
                if (no.length() == 11 && !IcraMotor.tcknGecerliMi(no)) engeller.add(
                        b.ad + ": TCKN (" + no + ") kontrol hanesi geçersiz.");
                else if (no.length() == 10 && !IcraMotor.vknGecerliMi(no)) engeller.add(
                        b.ad + ": VKN (" + no + ") kontrol hanesi geçersiz.");
            }
        }
        k.tahminiMasrafKurus = masraf;
        k.onDenetimEngelleri.addAll(engeller);
        k.kararSorusu = foyler.size() + " föy için UYAP Exchange.dtd v1.1 XML paketi hazırlandı (Tahmini toplam açılış harç/avansı: "
                + IcraMotor.paraBicimle(masraf) + " TL) — onaylanıp UYAP Toplu Takip ekranına sahnelensin mi?";
        k.hazirlayanRol = hazirlayanRol; k.hazirlayanAd = hazirlayanAd;
        // The package is approved only when a lawyer prepared it and no blocker was found. In
        // every other case it waits as "bekliyor" for approval.
        k.durum = "avukat".equals(hazirlayanRol) && engeller.isEmpty() ? "onaylandi" : "bekliyor";
        if ("onaylandi".equals(k.durum)) k.onaylayanAd = hazirlayanAd;
        k.xmlIcerik = xml;
        k.olusturmaZamani = ZonedDateTime.now(IcraMotor.TR_SAAT_DILIMI)
                .format(DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm"));
        masa.kuyruk.add(0, k);
        return k;
    }

    // Büro bilgisi boşsa örnekle doldurulur; föy listesi her çağrıda baştan yüklenir.
    static void ornekPortfoyYukle(Masa m) {
        LocalDate bugun = LocalDate.now(IcraMotor.TR_SAAT_DILIMI);
        // Existing office details are kept; the sample values are written only into an empty map.
        if (m.buroBilgi.isEmpty()) {
            m.buroBilgi.put("avukatAd", "Av. Deniz Aksoy");
            m.buroBilgi.put("avukatTckn", "10000000146");
            m.buroBilgi.put("baroSicil", "34100");
            m.buroBilgi.put("buroAdi", "Aksoy Hukuk & İcra Bürosu");
            m.buroBilgi.put("il", "İSTANBUL");
            m.buroBilgi.put("ilce", "ŞİŞLİ");
            m.buroBilgi.put("adres", "Merkez Mah. Büyükdere Cad. No:42 Şişli/İstanbul");
            m.buroBilgi.put("iban", "TR330006100519786457841326");
        }
        // Any cases already on the desk are discarded before the six sample cases are added.
        m.foyler.clear();
        IcraFoy f1 = new IcraFoy(); f1.id = kisaId("foy"); f1.foyNo = "2026-001";
        f1.icraDairesi = "Bakırköy 16. İcra Dairesi";
        f1.esasNo = "2026/4512";
        f1.ornekNo = "7";
        f1.uyusmazlikTuru = "ticari";
        f1.dayanakAciklama = "Cari Hesap Fatura Alacağı";
        f1.alacakliAd = "Demir Lojistik Taşımacılık A.Ş.";
        f1.alacakliKimlik = "1234567890";
        f1.alacakliIban = "TR330006100519786457841326";
        f1.asilAlacakKurus = 18500000L;
        f1.takipOncesiFaizKurus = 845000L;
        f1.yillikFaizOrani = 48.0;
        f1.takipTarihi = IcraMotor.tarihYaz(bugun.minusDays(28));
        f1.sonIslemTarihi = IcraMotor.tarihYaz(bugun.minusDays(10));
        // The last interrupting date starts as the filing date for the newer cases. Case 2025-088
        // instead uses 341 days ago, the same day as its vehicle seizure.
        f1.sonKesiciTarih = f1.takipTarihi;
        BorcluTaraf b1 = new BorcluTaraf(); b1.ad = "Ahmet Yılmaz"; b1.tcknVkn = "10000000146";
        b1.adres = "Zuhuratbaba Mah. İncirli Cad. No:18 Bakırköy/İstanbul";
        b1.mernisVar = true; b1.tebligDurumu = "bila"; b1.barkod = "RR10492837465";
        f1.borclular.add(b1);
        m.foyler.add(f1);
        IcraFoy f2 = new IcraFoy(); f2.id = kisaId("foy"); f2.foyNo = "2026-002";
        f2.icraDairesi = "İstanbul Anadolu 4. İcra Dairesi";
        f2.esasNo = "2026/8910";
        f2.ornekNo = "10";
        f2.uyusmazlikTuru = "genel";
        f2.dayanakAciklama = "Bono (Emre Muharrer Senet)";
        f2.alacakliAd = "Marmara Yapı Malzemeleri Ltd. Şti.";
        f2.alacakliIban = "TR330006100519786457841326";
        f2.asilAlacakKurus = 24000000L;
        f2.yillikFaizOrani = 48.0;
        f2.takipTarihi = IcraMotor.tarihYaz(bugun.minusDays(65));
        f2.sonIslemTarihi = IcraMotor.tarihYaz(bugun.minusDays(20));
        f2.sonKesiciTarih = f2.takipTarihi;
        f2.icraKasasiReddiyatKurus = 3420000L;
        f2.paraGirisTarihi = IcraMotor.tarihYaz(bugun.minusDays(6));
        BorcluTaraf b2 = new BorcluTaraf(); b2.ad = "Mehmet Kaya"; b2.tcknVkn = "10000000146";
        b2.tebligDurumu = "teblig"; b2.tebligTarihi = IcraMotor.tarihYaz(bugun.minusDays(50));
        b2.kesinlesmeTarihi = IcraMotor.tarihYaz(bugun.minusDays(38));
        b2.sgkAktif = true; b2.sgkIsyeri = "MEB Kadıköy İlçe Milli Eğitim Müdürlüğü";
        f2.borclular.add(b2);
        m.foyler.add(f2);
        IcraFoy f3 = new IcraFoy(); f3.id = kisaId("foy"); f3.foyNo = "2026-003";
        f3.icraDairesi = "İstanbul Çağlayan 22. İcra Dairesi";
        f3.esasNo = "2026/1180";
        f3.ornekNo = "7";
        f3.uyusmazlikTuru = "ticari";
        f3.dayanakAciklama = "Yazılım Hizmet Sözleşmesi Faturası";
        f3.alacakliAd = "Kuzey Teknoloji A.Ş.";
        f3.alacakliIban = "TR330006100519786457841326";
        f3.asilAlacakKurus = 42000000L;
        f3.yillikFaizOrani = 48.0;
        f3.takipTarihi = IcraMotor.tarihYaz(bugun.minusDays(40));
        f3.sonIslemTarihi = IcraMotor.tarihYaz(bugun.minusDays(12));
        f3.sonKesiciTarih = f3.takipTarihi;
        BorcluTaraf b3 = new BorcluTaraf(); b3.ad = "Atlas Perakende Mağazacılık A.Ş."; b3.tur = "tuzel"; b3.tcknVkn = "1234567890";
        b3.adres = "Maslak Mah. Büyükdere Cad. No:190 Sarıyer/İstanbul";
        b3.tebligDurumu = "teblig"; b3.tebligTarihi = IcraMotor.tarihYaz(bugun.minusDays(30));
        b3.itirazDurumu = "borca"; b3.itirazTebligTarihi = IcraMotor.tarihYaz(bugun.minusDays(12));
        f3.borclular.add(b3);
        m.foyler.add(f3);
        IcraFoy f4 = new IcraFoy(); f4.id = kisaId("foy"); f4.foyNo = "2025-088";
        f4.icraDairesi = "Ankara 9. İcra Dairesi";
        f4.esasNo = "2025/14920";
        f4.ornekNo = "7";
        f4.uyusmazlikTuru = "kira";
        f4.ornekNo = "13";
        f4.dayanakAciklama = "İşyeri Kira Alacağı";
        f4.alacakliAd = "Selim Özdemir";
        f4.alacakliIban = "TR330006100519786457841326";
        f4.asilAlacakKurus = 31000000L;
        f4.yillikFaizOrani = 24.0;
        f4.takipTarihi = IcraMotor.tarihYaz(bugun.minusDays(390));
        f4.sonIslemTarihi = IcraMotor.tarihYaz(bugun.minusDays(340));
        f4.sonKesiciTarih = IcraMotor.tarihYaz(bugun.minusDays(341));
        BorcluTaraf b4 = new BorcluTaraf(); b4.ad = "Burak Şahin"; b4.tcknVkn = "10000000146";
        b4.tebligDurumu = "teblig"; b4.tebligTarihi = IcraMotor.tarihYaz(bugun.minusDays(380));
        b4.kesinlesmeTarihi = IcraMotor.tarihYaz(bugun.minusDays(345));
        f4.borclular.add(b4);
        HacizKaydi h4 = new HacizKaydi(); h4.tur = "arac"; h4.detay = "34 ABC 482 plakalı binek araç";
        // hamSira is 5 here, with four earlier annotation dates listed below it.
        h4.tarih = IcraMotor.tarihYaz(bugun.minusDays(341)); h4.hamSira = 5;
        h4.oncekiSerhTarihleri.add(IcraMotor.tarihYaz(bugun.minusDays(620)));
        h4.oncekiSerhTarihleri.add(IcraMotor.tarihYaz(bugun.minusDays(510)));
        h4.oncekiSerhTarihleri.add(IcraMotor.tarihYaz(bugun.minusDays(400)));
        h4.oncekiSerhTarihleri.add(IcraMotor.tarihYaz(bugun.minusDays(180)));
        f4.hacizler.add(h4);
        m.foyler.add(f4);
        IcraFoy f5 = new IcraFoy(); f5.id = kisaId("foy"); f5.foyNo = "2026-005";
        f5.icraDairesi = "İzmir 11. İcra Dairesi";
        f5.esasNo = "2026/6340";
        f5.ornekNo = "10";
        f5.uyusmazlikTuru = "ticari";
        f5.dayanakAciklama = "Karşılıksız Şerhli Çek";
        f5.alacakliAd = "Ege Tedarik Gıda A.Ş.";
        f5.alacakliIban = "TR330006100519786457841326";
        f5.asilAlacakKurus = 58000000L;
        f5.yillikFaizOrani = 48.0;
        f5.takipTarihi = IcraMotor.tarihYaz(bugun.minusDays(22));
        f5.sonIslemTarihi = IcraMotor.tarihYaz(bugun.minusDays(5));
        f5.sonKesiciTarih = f5.takipTarihi;
        f5.cekDayanakMi = true; f5.cekNo = "TRK-449081";
        f5.cekKarsiliksizTarihi = IcraMotor.tarihYaz(bugun.minusDays(35));
        f5.ihmDavaVar = true;
        f5.ihmMahkeme = "İzmir 3. İcra Hukuk Mahkemesi"; f5.ihmEsasNo = "2026/518 E.";
        BorcluTaraf b5 = new BorcluTaraf(); b5.ad = " Körfez İnşaat Taahhüt Ltd. Şti.".trim(); b5.tur = "tuzel"; b5.tcknVkn = "1234567890";
        b5.tebligDurumu = "teblig"; b5.tebligTarihi = IcraMotor.tarihYaz(bugun.minusDays(14));
        f5.borclular.add(b5);
        m.foyler.add(f5);
        IcraFoy f6 = new IcraFoy(); f6.id = kisaId("foy"); f6.foyNo = "2023-114";
        f6.icraDairesi = "Bakırköy 2. İcra Dairesi";
        f6.esasNo = "2023/915";
        // This case is marked as closed at the office, with an external-collection reason, and
        // carries no interest rate or debtor identity number.
        f6.buroDurumu = "buroda_kapali";
        f6.buroKapaliNedeni = "Haricen tahsil edildi";
        f6.alacakliAd = "Demir Lojistik Taşımacılık A.Ş.";
        f6.asilAlacakKurus = 9500000L; f6.takipTarihi = IcraMotor.tarihYaz(bugun.minusDays(920));
        BorcluTaraf b6 = new BorcluTaraf(); b6.ad = "Eski Borçlu Hasan Çelik";
        b6.tebligDurumu = "teblig";
        f6.borclular.add(b6);
        m.foyler.add(f6);
    }

}
