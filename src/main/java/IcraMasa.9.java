import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds the shared workspace data types and the conversion between them and generic parsed JSON
 * maps and lists.
 */
final class IcraMasa {

    // =================================================================================
    // VERİ SINIFLARI (Taraf, Haciz, İşlem, Mesaj, Masa)
    // =================================================================================

    static final class BorcluTaraf {
        String ad = "";
        String tcknVkn = "";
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
     * One seizure record on a file; the lists and flags start empty or false until filled by the
     * reader.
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
        long takdirDegerKurus = 0L;
        String birinciArtirmaTarihi = "";
    }

    /**
     * One prepared action waiting in the queue; it repeats the file's icraDairesi, esasNo and
     * uyapDosyaId so the item can be handled without looking the file up.
     */
    static final class KuyrukIslem {
        String id = "";
        String foyId = "";
        String icraDairesi = "";
        String esasNo = "";
        String uyapDosyaId = "";
        String tur = "";
        String baslik = "";
        String kararSorusu = "";
        String kanal = "UYAP_UDF";
        String uyapEvrakKodu = "ICR_AVUKAT_PORTAL_GENEL_TALEP";
        long tahminiMasrafKurus = 0L;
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

    static final class SohbetMesaj {
        String id = "";
        String gonderenRol = "";
        String gonderenAd = "";
        String metin = "";
        String zaman = "";
        List<Map<String, Object>> kartlar = new ArrayList<>();
    }

    /**
     * A workspace: its files, the action queue and the chat history. guncelleme is in epoch
     * milliseconds.
     */
    static final class Masa {
        String id = "";
        String avukatToken = "";
        String katipToken = "";
        /**
         * LinkedHashMap keeps entries in the order the reader inserted them, so output order
         * follows input order.
         */
        Map<String, String> buroBilgi = new LinkedHashMap<>();
        List<IcraFoy> foyler = new ArrayList<>();
        List<KuyrukIslem> kuyruk = new ArrayList<>();
        List<SohbetMesaj> mesajlar = new ArrayList<>();
        long guncelleme = System.currentTimeMillis();
    }

    // =================================================================================
    // JSON PARSER/WRITER
    // =================================================================================

    private static Masa masaJsonOku(Map<String, Object> m) {
        Masa masa = new Masa();
        masa.id = Services.str(m.get("id"));
        masa.avukatToken = Services.str(m.get("avukatToken"));
        masa.katipToken = Services.str(m.get("katipToken"));
        // If the key is missing or not numeric, guncelleme keeps the time the Masa was
        // constructed, not a stored value.
        if (m.get("guncelleme") instanceof Number) masa.guncelleme = ((Number) m.get("guncelleme")).longValue();
        Map<String, Object> buro = Services.obj(m.get("buroBilgi"));
        // Every value is turned into a string, whatever its JSON type.
        for (Map.Entry<String, Object> e : buro.entrySet()) masa.buroBilgi.put(e.getKey(), Services.str(e.getValue()));
        for (Object o : Services.arr(m.get("foyler"))) {
            Map<String, Object> fm = Services.obj(o);
            IcraFoy f = new IcraFoy();
            f.id = Services.str(fm.get("id"));
            f.foyNo = Services.str(fm.get("foyNo"));
            f.icraDairesi = Services.str(fm.get("icraDairesi"));
            f.esasNo = Services.str(fm.get("esasNo"));
            f.uyapDosyaId = Services.str(fm.get("uyapDosyaId"));
            String bd = Services.str(fm.get("buroDurumu"));
            // Only buroDurumu and satisKarari fall back when the read string is empty. Every other
            // string field is always overwritten with the Services.str result, so the class
            // defaults (such as "gercek", "bekliyor" or "UYAP_UDF") do not carry over.
            f.buroDurumu = bd.isEmpty() ? "takipte" : bd;
            f.buroKapaliNedeni = Services.str(fm.get("buroKapaliNedeni"));
            f.takipTuru = Services.str(fm.get("takipTuru"));
            f.ornekNo = Services.str(fm.get("ornekNo"));
            f.uyusmazlikTuru = Services.str(fm.get("uyusmazlikTuru"));
            f.dayanakAciklama = Services.str(fm.get("dayanakAciklama"));
            f.m68BelgesiVar = Boolean.TRUE.equals(fm.get("m68BelgesiVar"));
            f.cekDayanakMi = Boolean.TRUE.equals(fm.get("cekDayanakMi"));
            f.cekNo = Services.str(fm.get("cekNo"));
            f.cekKarsiliksizTarihi = Services.str(fm.get("cekKarsiliksizTarihi"));
            f.cekSikayetAcildiMi = Boolean.TRUE.equals(fm.get("cekSikayetAcildiMi"));
            f.ihmDavaVar = Boolean.TRUE.equals(fm.get("ihmDavaVar"));
            f.ihmMahkeme = Services.str(fm.get("ihmMahkeme"));
            f.ihmEsasNo = Services.str(fm.get("ihmEsasNo"));
            f.ihmTebligTarihi = Services.str(fm.get("ihmTebligTarihi"));
            f.banka89GonderildiMi = Boolean.TRUE.equals(fm.get("banka89GonderildiMi"));
            f.sonHaftalikSorguTarihi = Services.str(fm.get("sonHaftalikSorguTarihi"));
            f.alacakliAd = Services.str(fm.get("alacakliAd"));
            f.alacakliKimlik = Services.str(fm.get("alacakliKimlik"));
            f.alacakliIban = Services.str(fm.get("alacakliIban"));
            // Numbers are taken only when already parsed as Number; a quoted "1500" is ignored and
            // the field keeps its default. longValue truncates, so 12.9 becomes 12.
            if (fm.get("asilAlacakKurus") instanceof Number) f.asilAlacakKurus = ((Number) fm.get("asilAlacakKurus")).longValue();
            if (fm.get("takipOncesiFaizKurus") instanceof Number) f.takipOncesiFaizKurus = ((Number) fm.get("takipOncesiFaizKurus")).longValue();
            if (fm.get("yillikFaizOrani") instanceof Number) f.yillikFaizOrani = ((Number) fm.get("yillikFaizOrani")).doubleValue();
            f.bsmvUygulansin = Boolean.TRUE.equals(fm.get("bsmvUygulansin"));
            f.takipTarihi = Services.str(fm.get("takipTarihi"));
            f.sonIslemTarihi = Services.str(fm.get("sonIslemTarihi"));
            f.sonKesiciTarih = Services.str(fm.get("sonKesiciTarih"));
            f.sonKesiciTur = Services.str(fm.get("sonKesiciTur"));
            f.acizBelgesiVar = Boolean.TRUE.equals(fm.get("acizBelgesiVar"));
            if (fm.get("tahsilatToplamKurus") instanceof Number) f.tahsilatToplamKurus = ((Number) fm.get("tahsilatToplamKurus")).longValue();
            if (fm.get("icraKasasiReddiyatKurus") instanceof Number) f.icraKasasiReddiyatKurus = ((Number) fm.get("icraKasasiReddiyatKurus")).longValue();
            f.paraGirisTarihi = Services.str(fm.get("paraGirisTarihi"));
            if (fm.get("iadeAvansKurus") instanceof Number) f.iadeAvansKurus = ((Number) fm.get("iadeAvansKurus")).longValue();
            f.uyapDurumu = Services.str(fm.get("uyapDurumu"));
            f.notlar = Services.str(fm.get("notlar"));
            for (Object bo : Services.arr(fm.get("borclular"))) {
                Map<String, Object> bm = Services.obj(bo);
                BorcluTaraf b = new BorcluTaraf();
                b.ad = Services.str(bm.get("ad"));
                b.tcknVkn = Services.str(bm.get("tcknVkn"));
                b.tur = Services.str(bm.get("tur"));
                b.adres = Services.str(bm.get("adres"));
                // Inverted test: only an explicit false gives false, while a missing, null or
                // non-boolean value gives true, as the field default does. The other flags are
                // true only for an exact true.
                b.mernisVar = !Boolean.FALSE.equals(bm.get("mernisVar"));
                b.sgkIsyeri = Services.str(bm.get("sgkIsyeri"));
                b.sgkAktif = Boolean.TRUE.equals(bm.get("sgkAktif"));
                b.tebligDurumu = Services.str(bm.get("tebligDurumu"));
                b.tebligTarihi = Services.str(bm.get("tebligTarihi"));
                b.eTebligat = Boolean.TRUE.equals(bm.get("eTebligat"));
                b.barkod = Services.str(bm.get("barkod"));
                b.itirazDurumu = Services.str(bm.get("itirazDurumu"));
                b.itirazTebligTarihi = Services.str(bm.get("itirazTebligTarihi"));
                b.kesinlesmeTarihi = Services.str(bm.get("kesinlesmeTarihi"));
                b.vefat = Boolean.TRUE.equals(bm.get("vefat"));
                b.tk21IsEmriVar = Boolean.TRUE.equals(bm.get("tk21IsEmriVar"));
                b.tk35IsEmriVar = Boolean.TRUE.equals(bm.get("tk35IsEmriVar"));
                f.borclular.add(b);
            }
            for (Object ho : Services.arr(fm.get("hacizler"))) {
                Map<String, Object> hm = Services.obj(ho);
                HacizKaydi h = new HacizKaydi();
                h.tur = Services.str(hm.get("tur"));
                h.detay = Services.str(hm.get("detay"));
                h.tarih = Services.str(hm.get("tarih"));
                // intValue keeps the default of 1 when absent; a fractional 2.7 becomes 2.
                if (hm.get("hamSira") instanceof Number) h.hamSira = ((Number) hm.get("hamSira")).intValue();
                for (Object st : Services.arr(hm.get("oncekiSerhTarihleri"))) h.oncekiSerhTarihleri.add(Services.str(st));
                h.muhafazaSatisBirlikte = Boolean.TRUE.equals(hm.get("muhafazaSatisBirlikte"));
                h.durmaVar = Boolean.TRUE.equals(hm.get("durmaVar"));
                String sk = Services.str(hm.get("satisKarari"));
                h.satisKarari = sk.isEmpty() ? "belirsiz" : sk;
                h.kiymetTebligTarihi = Services.str(hm.get("kiymetTebligTarihi"));
                if (hm.get("takdirDegerKurus") instanceof Number) h.takdirDegerKurus = ((Number) hm.get("takdirDegerKurus")).longValue();
                h.birinciArtirmaTarihi = Services.str(hm.get("birinciArtirmaTarihi"));
                f.hacizler.add(h);
            }
            masa.foyler.add(f);
        }
        for (Object o : Services.arr(m.get("kuyruk"))) {
            Map<String, Object> km = Services.obj(o);
            KuyrukIslem k = new KuyrukIslem();
            k.id = Services.str(km.get("id"));
            k.foyId = Services.str(km.get("foyId"));
            k.icraDairesi = Services.str(km.get("icraDairesi"));
            k.esasNo = Services.str(km.get("esasNo"));
            k.uyapDosyaId = Services.str(km.get("uyapDosyaId"));
            k.tur = Services.str(km.get("tur"));
            k.baslik = Services.str(km.get("baslik"));
            k.kararSorusu = Services.str(km.get("kararSorusu"));
            k.kanal = Services.str(km.get("kanal"));
            k.uyapEvrakKodu = Services.str(km.get("uyapEvrakKodu"));
            if (km.get("tahminiMasrafKurus") instanceof Number) k.tahminiMasrafKurus = ((Number) km.get("tahminiMasrafKurus")).longValue();
            for (Object eg : Services.arr(km.get("onDenetimEngelleri"))) k.onDenetimEngelleri.add(Services.str(eg));
            k.hazirlayanRol = Services.str(km.get("hazirlayanRol"));
            k.hazirlayanAd = Services.str(km.get("hazirlayanAd"));
            k.durum = Services.str(km.get("durum"));
            k.onaylayanAd = Services.str(km.get("onaylayanAd"));
            k.docId = Services.str(km.get("docId"));
            k.signerToken = Services.str(km.get("signerToken"));
            k.xmlIcerik = Services.str(km.get("xmlIcerik"));
            k.olusturmaZamani = Services.str(km.get("olusturmaZamani"));
            masa.kuyruk.add(k);
        }
        for (Object o : Services.arr(m.get("mesajlar"))) {
            Map<String, Object> mm = Services.obj(o);
            SohbetMesaj s = new SohbetMesaj();
            s.id = Services.str(mm.get("id"));
            s.gonderenRol = Services.str(mm.get("gonderenRol"));
            s.gonderenAd = Services.str(mm.get("gonderenAd"));
            s.metin = Services.str(mm.get("metin"));
            // Eski karşılama metni güncel karşılama metniyle değiştirilir.
            if (s.metin.contains("Kâtip bağlantısını")) {
                s.metin = "Doğal dille icra dosyalarınızı takip edin. Üstten UYAP'taki açık icra dosyalarınızı getirebilir veya Excel (.xlsx) tablonuzu bırakıp çalışacağınız dosyaları belirleyebilirsiniz.";
            }
            s.zaman = Services.str(mm.get("zaman"));
            // Only elements that are JSON objects (Map) are kept and all others are dropped
            // silently; the map instance itself is stored, not a copy.
            for (Object ko : Services.arr(mm.get("kartlar"))) { if (ko instanceof Map) s.kartlar.add((Map<String, Object>) ko); }
            masa.mesajlar.add(s);
        }
        return masa;
    }

    /**
     * Writes maps, iterables and scalars as JSON text recursively; empty collections give {} and
     * [].
     */
    static String jsonYaz(Object o) {
        if (o == null) return "null";
        if (o instanceof String) return Services.jstr((String) o);
        if (o instanceof Boolean) return ((Boolean) o) ? "true" : "false";
        if (o instanceof Number) {
            double d = ((Number) o).doubleValue();
            // JSON has no literal for NaN or Infinity, so they are written as 0 to keep the output
            // parseable.
            if (Double.isNaN(d) || Double.isInfinite(d)) return "0";
            // Whole numbers print plainly, but a Double can print in exponent form (1.0E10), which
            // is still valid JSON.
            return o.toString();
        }
        // Map is tested before Iterable, so a type that is both is written as an object.
        if (o instanceof Map) {
            StringBuilder sb = new StringBuilder("{");
            boolean ilk = true;
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                if (!ilk) sb.append(',');
                ilk = false;
                // Keys pass through String.valueOf, so a null key becomes the string "null" and
                // non-string keys become their toString text.
                sb.append(Services.jstr(String.valueOf(e.getKey()))).append(':').append(jsonYaz(e.getValue()));
            }
            return sb.append('}').toString();
        }
        if (o instanceof Iterable) {
            StringBuilder sb = new StringBuilder("[");
            boolean ilk = true;
            for (Object e : (Iterable<?>) o) {
                if (!ilk) sb.append(',');
                ilk = false;
                sb.append(jsonYaz(e));
            }
            return sb.append(']').toString();
        }
        // Anything else, including Java arrays, which are not Iterable, is written as its toString
        // text in quotes.
        return Services.jstr(String.valueOf(o));
    }

}
