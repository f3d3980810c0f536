import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Avukat ve katibin paylaştığı icra masası: borçlu, haciz, kuyruk ve sohbet
 * kayıtları ile bunların rol bazlı yanıt haritaları.
 */
final class IcraMasa {

    /**
     * A new debtor starts as a real person ("gercek") with MERNIS present, service pending and no
     * objection ("yok").
     */
    static final class BorcluTaraf {
        String ad = "", tcknVkn = "";
        String tur = "gercek";
        String adres = "";
        boolean mernisVar = true;
        String sgkIsyeri = "";
        boolean sgkAktif = false;
        String tebligDurumu = "bekliyor";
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

    /**
     * Amounts are whole kuruş in a long. A new record starts with hamSira 1 and sale decision
     * "belirsiz".
     */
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

    /** Masanın işlem kuyruğundaki tek kayıt; yeni kayıt "bekliyor" durumunda başlar. */
    static final class KuyrukIslem {
        /**
         * Every text field starts empty rather than null, so the isEmpty checks in kuyrukHaritasi
         * need no null guard.
         */
        String id = "", foyId = "", icraDairesi = "", esasNo = "", uyapDosyaId = "";
        String tur = "", baslik = "", kararSorusu = "";
        String kanal = "UYAP_UDF";
        String uyapEvrakKodu = "ICR_AVUKAT_PORTAL_GENEL_TALEP";
        long tahminiMasrafKurus = 0;
        List<String> onDenetimEngelleri = new ArrayList<>();
        String hazirlayanRol = "katip";
        String hazirlayanAd = "";
        String durum = "bekliyor";
        String onaylayanAd = "";
        /** Doluysa taslak (/taslak/{docId}) ve imzalı UDF (/download/{docId}) bağlantılarını verir;
         *  signerToken imza sayfasını (/s/{signerToken}) açar. */
        String docId = "", signerToken = "";
        String xmlIcerik = "";
        String olusturmaZamani = "";
    }

    /** Avukat ile katip arasındaki sohbet mesajı. */
    static final class SohbetMesaj {
        String id = "", gonderenRol = "", gonderenAd = "", metin = "", zaman = "";
        List<Map<String, Object>> kartlar = new ArrayList<>();
    }

    static final class Masa {
        String id = "", avukatToken = "", katipToken = "";
        Map<String, String> buroBilgi = new LinkedHashMap<>();
        List<IcraFoy> foyler = new ArrayList<>();
        List<KuyrukIslem> kuyruk = new ArrayList<>();
        /** Avukat ↔ katip sohbeti. */
        List<SohbetMesaj> mesajlar = new ArrayList<>();
        /**
         * Set once when the Masa is created, in epoch milliseconds; nothing here refreshes it.
         */
        long guncelleme = System.currentTimeMillis();
    }

    /** Role göre masa durumu yanıtı; avukat token'ı ve imza bağlantıları yalnız avukata eklenir. */
    private static Map<String, Object> masaDurumYaniti(Masa masa, String rol) {
        boolean avukat = "avukat".equals(rol);
        Map<String, Object> j = new LinkedHashMap<>();
        j.put("ok", true);
        j.put("masaId", masa.id);
        j.put("rol", rol);
        // Only avukatToken depends on the role; katipToken is sent to both roles.
        if (avukat) j.put("avukatToken", masa.avukatToken);
        j.put("katipToken", masa.katipToken);
        j.put("buroBilgi", masa.buroBilgi);
        List<Map<String, Object>> fl = new ArrayList<>();
        for (IcraFoy f : masa.foyler) fl.add(foyHaritasi(f));
        j.put("foyler", fl);
        List<Map<String, Object>> kl = new ArrayList<>();
        int bekleyen = 0;
        for (KuyrukIslem k : masa.kuyruk) {
            // Only entries whose durum is exactly "bekliyor" are counted; every entry still goes
            // into the list, whatever its state.
            if ("bekliyor".equals(k.durum)) bekleyen++;
            kl.add(kuyrukHaritasi(k, avukat));
        }
        j.put("kuyruk", kl);
        j.put("bekleyenOnaySayisi", bekleyen);
        // Radar findings use today's date in the IcraMotor.TR_SAAT_DILIMI zone, computed on every
        // call, so the same masa can give different findings on different days.
        j.put("radarBulgular", tumRadarAnaliz(masa, LocalDate.now(IcraMotor.TR_SAAT_DILIMI)));
        // Sohbet mesajları her iki role aynı gider.
        List<Map<String, Object>> ml = new ArrayList<>();
        for (SohbetMesaj m : masa.mesajlar) ml.add(mesajHaritasi(m));
        j.put("mesajlar", ml);
        return j;
    }

    /** Masanın tam haritası; avukat token'ı ve imza bağlantıları yalnız avukat için eklenir. */
    private static Map<String, Object> masaHaritasi(Masa masa, boolean avukat) {
        Map<String, Object> j = new LinkedHashMap<>();
        j.put("id", masa.id);
        if (avukat) j.put("avukatToken", masa.avukatToken);
        j.put("katipToken", masa.katipToken);
        j.put("buroBilgi", masa.buroBilgi);
        List<Map<String, Object>> fl = new ArrayList<>();
        for (IcraFoy f : masa.foyler) fl.add(foyHaritasi(f));
        j.put("foyler", fl);
        List<Map<String, Object>> kl = new ArrayList<>();
        for (KuyrukIslem k : masa.kuyruk) kl.add(kuyrukHaritasi(k, avukat));
        j.put("kuyruk", kl);
        List<Map<String, Object>> ml = new ArrayList<>();
        for (SohbetMesaj m : masa.mesajlar) ml.add(mesajHaritasi(m));
        j.put("mesajlar", ml);
        j.put("guncelleme", masa.guncelleme);
        return j;
    }

    /**
     * Copies every field into an ordered map; LinkedHashMap keeps the key order stable in the
     * output. Amounts stay in kuruş, with asilAlacakMetin as the formatted text.
     */
    private static Map<String, Object> foyHaritasi(IcraFoy f) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", f.id);
        m.put("foyNo", f.foyNo);
        m.put("icraDairesi", f.icraDairesi);
        m.put("esasNo", f.esasNo);
        m.put("uyapDosyaId", f.uyapDosyaId);
        m.put("buroDurumu", f.buroDurumu);
        m.put("buroKapaliNedeni", f.buroKapaliNedeni);
        m.put("takipTuru", f.takipTuru);
        m.put("ornekNo", f.ornekNo);
        m.put("uyusmazlikTuru", f.uyusmazlikTuru);
        m.put("dayanakAciklama", f.dayanakAciklama);
        m.put("m68BelgesiVar", f.m68BelgesiVar);
        m.put("cekDayanakMi", f.cekDayanakMi);
        m.put("cekNo", f.cekNo);
        m.put("cekKarsiliksizTarihi", f.cekKarsiliksizTarihi);
        m.put("cekSikayetAcildiMi", f.cekSikayetAcildiMi);
        m.put("ihmDavaVar", f.ihmDavaVar);
        m.put("ihmMahkeme", f.ihmMahkeme);
        m.put("ihmEsasNo", f.ihmEsasNo);
        m.put("ihmTebligTarihi", f.ihmTebligTarihi);
        m.put("banka89GonderildiMi", f.banka89GonderildiMi);
        m.put("sonHaftalikSorguTarihi", f.sonHaftalikSorguTarihi);
        m.put("alacakliAd", f.alacakliAd);
        m.put("alacakliKimlik", f.alacakliKimlik);
        m.put("alacakliIban", f.alacakliIban);
        m.put("asilAlacakKurus", f.asilAlacakKurus);
        // The formatted text sits next to the raw kuruş value, so clients can show it without
        // doing their own formatting.
        m.put("asilAlacakMetin", IcraMotor.paraBicimle(f.asilAlacakKurus) + " TL");
        m.put("takipOncesiFaizKurus", f.takipOncesiFaizKurus);
        m.put("yillikFaizOrani", f.yillikFaizOrani);
        m.put("bsmvUygulansin", f.bsmvUygulansin);
        m.put("takipTarihi", f.takipTarihi);
        m.put("sonIslemTarihi", f.sonIslemTarihi);
        m.put("sonKesiciTarih", f.sonKesiciTarih);
        m.put("sonKesiciTur", f.sonKesiciTur);
        m.put("acizBelgesiVar", f.acizBelgesiVar);
        m.put("tahsilatToplamKurus", f.tahsilatToplamKurus);
        m.put("icraKasasiReddiyatKurus", f.icraKasasiReddiyatKurus);
        m.put("paraGirisTarihi", f.paraGirisTarihi);
        m.put("iadeAvansKurus", f.iadeAvansKurus);
        m.put("uyapDurumu", f.uyapDurumu);
        m.put("notlar", f.notlar);
        List<Map<String, Object>> bl = new ArrayList<>();
        for (BorcluTaraf b : f.borclular) {
            Map<String, Object> bm = new LinkedHashMap<>();
            bm.put("ad", b.ad);
            bm.put("tcknVkn", b.tcknVkn);
            bm.put("tur", b.tur);
            bm.put("adres", b.adres);
            bm.put("mernisVar", b.mernisVar);
            bm.put("sgkIsyeri", b.sgkIsyeri);
            bm.put("sgkAktif", b.sgkAktif);
            bm.put("tebligDurumu", b.tebligDurumu);
            bm.put("tebligTarihi", b.tebligTarihi);
            bm.put("eTebligat", b.eTebligat);
            bm.put("barkod", b.barkod);
            bm.put("itirazDurumu", b.itirazDurumu);
            bm.put("itirazTebligTarihi", b.itirazTebligTarihi);
            bm.put("kesinlesmeTarihi", b.kesinlesmeTarihi);
            bm.put("vefat", b.vefat);
            bm.put("tk21IsEmriVar", b.tk21IsEmriVar);
            bm.put("tk35IsEmriVar", b.tk35IsEmriVar);
            bl.add(bm);
        }
        m.put("borclular", bl);
        List<Map<String, Object>> hl = new ArrayList<>();
        for (HacizKaydi hz : f.hacizler) {
            Map<String, Object> hm = new LinkedHashMap<>();
            hm.put("tur", hz.tur);
            hm.put("detay", hz.detay);
            hm.put("tarih", hz.tarih);
            hm.put("hamSira", hz.hamSira);
            // The list object itself is put, not a copy, so later changes to the record show up in
            // this map until it is written out.
            hm.put("oncekiSerhTarihleri", hz.oncekiSerhTarihleri);
            hm.put("muhafazaSatisBirlikte", hz.muhafazaSatisBirlikte);
            hm.put("durmaVar", hz.durmaVar);
            hm.put("satisKarari", hz.satisKarari);
            hm.put("kiymetTebligTarihi", hz.kiymetTebligTarihi);
            hm.put("takdirDegerKurus", hz.takdirDegerKurus);
            hm.put("birinciArtirmaTarihi", hz.birinciArtirmaTarihi);
            hl.add(hm);
        }
        m.put("hacizler", hl);
        return m;
    }

    /**
     * The map is built per role: taslak and download links go to everyone once a docId exists,
     * while the signing page goes only to the lawyer.
     */
    private static Map<String, Object> kuyrukHaritasi(KuyrukIslem k, boolean avukat) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", k.id);
        m.put("foyId", k.foyId);
        m.put("icraDairesi", k.icraDairesi);
        m.put("esasNo", k.esasNo);
        m.put("uyapDosyaId", k.uyapDosyaId);
        m.put("tur", k.tur);
        m.put("baslik", k.baslik);
        m.put("kararSorusu", k.kararSorusu);
        m.put("kanal", k.kanal);
        m.put("uyapEvrakKodu", k.uyapEvrakKodu);
        m.put("tahminiMasrafKurus", k.tahminiMasrafKurus);
        // Any amount of zero or below shows as "Masrafsız"; the raw kuruş value is still sent
        // alongside the text.
        m.put("tahminiMasrafMetin", k.tahminiMasrafKurus > 0
            ? IcraMotor.paraBicimle(k.tahminiMasrafKurus) + " TL" : "Masrafsız");
        m.put("onDenetimEngelleri", k.onDenetimEngelleri);
        m.put("hazirlayanRol", k.hazirlayanRol);
        m.put("hazirlayanAd", k.hazirlayanAd);
        m.put("durum", k.durum);
        m.put("onaylayanAd", k.onaylayanAd);
        m.put("docId", k.docId);
        // docId itself is always sent, even when empty; the URL keys are added only once it is
        // set, so clients must treat their absence as "no document yet".
        if (!k.docId.isEmpty()) {
            // Taslak ve imzalı UDF bağlantıları her role gider.
            m.put("taslakUdfUrl", "/taslak/" + k.docId);
            m.put("imzaliUdfUrl", "/download/" + k.docId);
        }
        // İmza sayfası bağlantısı yalnız avukata.
        if (avukat && !k.signerToken.isEmpty()) {
            m.put("signerToken", k.signerToken);
            m.put("imzaSayfaUrl", "/s/" + k.signerToken);
        }
        // The key is left out when the XML is empty, so a missing xmlIcerik means no content
        // rather than an error.
        if (!k.xmlIcerik.isEmpty()) m.put("xmlIcerik", k.xmlIcerik);
        m.put("olusturmaZamani", k.olusturmaZamani);
        return m;
    }

    /**
     * Messages are mapped the same way for both roles, with no role-based filtering.
     */
    private static Map<String, Object> mesajHaritasi(SohbetMesaj m) {
        Map<String, Object> j = new LinkedHashMap<>();
        j.put("id", m.id);
        j.put("gonderenRol", m.gonderenRol);
        j.put("gonderenAd", m.gonderenAd);
        j.put("metin", m.metin);
        j.put("zaman", m.zaman);
        // The cards list is shared with the message in the same way, not copied.
        j.put("kartlar", m.kartlar);
        return j;
    }

}
