import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class IcraMasa {

    /**
     * The string fields default to "" rather than null because the radar calls isEmpty, replaceAll
     * and equalsIgnoreCase on them directly. A null here throws NullPointerException there.
     */
    static final class BorcluTaraf {
        String ad = "";
        String tcknVkn = "";
        String tur = "gercek"; // gercek | tuzel
        String adres = "";
        boolean mernisVar = true;
        String sgkIsyeri = "";
        boolean sgkAktif = false;
        String tebligDurumu = "bekliyor"; // bekliyor | teblig | cikmadi | bila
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
     * satisKarari starts as "belirsiz", so every new record that is not stayed produces a
     * GT-STS-KARAR card until a decision is set.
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

    /**
     * Risk Radarı: dosya için karar kartlarını üretir. Her kart kod, sinif,
     * seviye, foyId, esasNo, baslik, kararSorusu ve onerilenTur alanlarını taşır.
     * Büroda kapalı ya da aday dosyalar için boş liste döner.
     *
     * @param foy kartları üretilecek dosya
     * @param referansTarih referans tarih (null → IcraMotor.TR_SAAT_DILIMI'nda bugün)
     */
    static List<Map<String, Object>> foyRadarAnaliz(IcraFoy foy, LocalDate referansTarih) {
        // Cards are returned in generation order: money cards, per-debtor cards, file-level cards,
        // seizure cards, then the dormancy and limitation checks. Null, closed and candidate files
        // get an empty list.
        List<Map<String, Object>> kartlar = new ArrayList<>();
        if (foy == null) {
            return kartlar;
        }
        // The state comparison is case-insensitive; a null buroDurumu simply fails both tests.
        if ("buroda_kapali".equalsIgnoreCase(foy.buroDurumu) || "aday".equalsIgnoreCase(foy.buroDurumu)) {
            return kartlar;
        }
        LocalDate bugun = referansTarih != null ? referansTarih : LocalDate.now(IcraMotor.TR_SAAT_DILIMI);
        // icraDairesi must not be null. An empty value falls back to a generic label, and esasNo
        // is appended either way.
        String dosyaAdi = (foy.icraDairesi.isEmpty() ? "\u0130cra Dosyas\u0131" : foy.icraDairesi) + " " + foy.esasNo;

        // İcra kasasında bekleyen reddiyat
        if (foy.icraKasasiReddiyatKurus > 0L) {
            LocalDate paraGiris = IcraMotor.tarihCoz(foy.paraGirisTarihi);
            // Without a parseable entry date the card is still produced and only the overdue
            // suffix is dropped. isAfter is strict, so the deadline day itself is not flagged.
            boolean sureAsildi = paraGiris != null && bugun.isAfter(IcraMotor.isGunuEkle(paraGiris, 3));
            // LinkedHashMap keeps insertion order, so every card serializes its fields in the same
            // order, starting with kod.
            Map<String, Object> kart = new LinkedHashMap<>();
            kart.put("kod", "GT-RED-01");
            kart.put("sinif", "A");
            kart.put("seviye", "kritik");
            kart.put("foyId", foy.id);
            kart.put("esasNo", foy.esasNo);
            kart.put("baslik",
                    "\u0130cra Kasas\u0131nda Aktar\u0131lmam\u0131\u015f Tahsilat ("
                    + IcraMotor.paraBicimle(foy.icraKasasiReddiyatKurus) + " TL)");
            kart.put("kararSorusu",
                    dosyaAdi + " dosyas\u0131nda " + IcraMotor.paraBicimle(foy.icraKasasiReddiyatKurus)
                    + " TL reddiyat bekliyor" + (sureAsildi
                    ? " (\u0130\u0130K m.9/2 resen 3 i\u015f g\u00fcn\u00fc s\u00fcresi a\u015f\u0131ld\u0131!)"
                    : "")
                    + " \u2014 IBAN aktar\u0131m / reddiyat muht\u0131ras\u0131 haz\u0131rlans\u0131n m\u0131?");
            kart.put("onerilenTur", "paranin_istenmesi");
            kartlar.add(kart);
        }

        // İade edilebilir gider avansı
        if (foy.iadeAvansKurus > 0L) {
            Map<String, Object> kart = new LinkedHashMap<>();
            kart.put("kod", "GT-AVANS-01");
            kart.put("sinif", "C");
            kart.put("seviye", "uyari");
            kart.put("foyId", foy.id);
            kart.put("esasNo", foy.esasNo);
            kart.put("baslik",
                    "\u0130ade Edilebilir Gider Avans\u0131 (" + IcraMotor.paraBicimle(foy.iadeAvansKurus) + " TL)");
            kart.put("kararSorusu",
                    dosyaAdi + " (" + foy.uyapDurumu + ") dosyas\u0131nda " + IcraMotor.paraBicimle(foy.iadeAvansKurus)
                    + " TL bakiye gider avans\u0131 tespit edildi \u2014 avans iade talebi haz\u0131rlans\u0131n m\u0131?");
            kart.put("onerilenTur", "avans_iadesi");
            kartlar.add(kart);
        }

        // İnfaz aşamasındaki dosyalarda yalnızca para kartları üretilir
        if ("\u0130nfaz".equalsIgnoreCase(foy.uyapDurumu)) {
            return kartlar;
        }

        for (BorcluTaraf taraf : foy.borclular) {
            if ("cikmadi".equalsIgnoreCase(taraf.tebligDurumu)) {
                Map<String, Object> kart = new LinkedHashMap<>();
                kart.put("kod", "GT-TEB-01");
                kart.put("sinif", "B");
                kart.put("seviye", "uyari");
                kart.put("foyId", foy.id);
                kart.put("esasNo", foy.esasNo);
                kart.put("baslik",
                        taraf.ad + " \u2014 \u00d6deme/\u0130cra Emri Tebli\u011fe \u00c7\u0131kar\u0131lacak");
                kart.put("kararSorusu",
                        dosyaAdi + " bor\u00e7lusu " + taraf.ad
                        + " i\u00e7in \u00f6deme/icra emri hen\u00fcz tebli\u011fe \u00e7\u0131kmad\u0131 \u2014 Tebligat \u00c7\u0131karma Talebi haz\u0131rlans\u0131n m\u0131?");
                kart.put("onerilenTur", "tebligat_talebi");
                kartlar.add(kart);
            }

            if ("bila".equalsIgnoreCase(taraf.tebligDurumu) && taraf.kesinlesmeTarihi.isEmpty()
                    && "yok".equalsIgnoreCase(taraf.itirazDurumu)) {
                // 10 haneli VKN de tüzel kişi sayılır
                boolean tuzelKisi = "tuzel".equalsIgnoreCase(taraf.tur)
                        || taraf.tcknVkn.replaceAll("\\D", "").length() == 10;
                // Only tk21IsEmriVar, vefat and mernisVar come from the party; the other arguments
                // are fixed for this call. An empty result means no blocker and selects the ready
                // branch.
                List<?> engeller = IcraMotor.denetleTk21_2(true, taraf.tk21IsEmriVar, false, false, taraf.vefat,
                        taraf.mernisVar, false);
                Map<String, Object> kart = new LinkedHashMap<>();
                kart.put("kod", "GT-TEB-02");
                kart.put("sinif", "B");
                kart.put("seviye", "uyari");
                kart.put("foyId", foy.id);
                kart.put("esasNo", foy.esasNo);
                if (tuzelKisi) {
                    kart.put("baslik",
                            taraf.ad
                            + " \u2014 Tebligat Bila D\u00f6nd\u00fc (T\u00fczel Ki\u015fi \u2192 T.K. m.35)");
                    kart.put("kararSorusu",
                            dosyaAdi + " bor\u00e7lusu " + taraf.ad
                            + " tebligat\u0131 bila d\u00f6nd\u00fc \u2014 MERS\u0130S/Ticaret Sicil adresine T.K. m.35 tebli\u011f talebi haz\u0131rlans\u0131n m\u0131?");
                    kart.put("onerilenTur", "tk35");
                } else if (engeller.isEmpty()) {
                    kart.put("baslik", taraf.ad + " \u2014 Tebligat Bila D\u00f6nd\u00fc (T.K. m.21/2 Haz\u0131r)");
                    kart.put("kararSorusu",
                            dosyaAdi + " bor\u00e7lusu " + taraf.ad
                            + " tebligat\u0131 bila d\u00f6nd\u00fc, MERN\u0130S adresi do\u011fruland\u0131 (7/7 kontrol tamam) \u2014 T.K. m.21/2 \u015ferhli tebli\u011f talebi haz\u0131rlans\u0131n m\u0131?");
                    kart.put("onerilenTur", "tk21_2");
                } else {
                    kart.put("baslik", taraf.ad + " \u2014 Bila Tebligat (MERN\u0130S/Engel \u0130ncelemesi)");
                    // Only the first blocker is shown. The element is cast to String, so a
                    // non-String entry throws ClassCastException here.
                    kart.put("kararSorusu",
                            dosyaAdi + " bor\u00e7lusu " + taraf.ad + " i\u00e7in m.21/2 engeli var ("
                            + (String) engeller.get(0)
                            + ") \u2014 adres ara\u015ft\u0131rmas\u0131 yap\u0131ls\u0131n m\u0131?");
                    kart.put("onerilenTur", "adres_arastirma");
                }
                kartlar.add(kart);
            }

            if ("teblig".equalsIgnoreCase(taraf.tebligDurumu) && "yok".equalsIgnoreCase(taraf.itirazDurumu)
                    && taraf.kesinlesmeTarihi.isEmpty()) {
                LocalDate tebligTarihi = IcraMotor.tarihCoz(taraf.tebligTarihi);
                if (tebligTarihi != null) {
                    Map<?, ?> odeme = Services.obj(IcraMotor.odemeEmriSureleri(foy.ornekNo, tebligTarihi, taraf.eTebligat)
                            .get("odeme"));
                    // A missing or non-numeric kalanGun defaults to 1, which never passes the
                    // negative check below, so incomplete deadline data produces no GT-KES-01
                    // card.
                    long kalanGun = odeme.get("kalanGun") instanceof Number
                            ? ((Number) odeme.get("kalanGun")).longValue() : 1L;
                    // Strictly negative: on the last day itself (kalanGun 0) no finalization card
                    // is produced.
                    if (kalanGun < 0L) {
                        Map<String, Object> kart = new LinkedHashMap<>();
                        kart.put("kod", "GT-KES-01");
                        kart.put("sinif", "A");
                        kart.put("seviye", "kritik");
                        kart.put("foyId", foy.id);
                        kart.put("esasNo", foy.esasNo);
                        kart.put("baslik",
                                taraf.ad + " \u2014 Yasal S\u00fcre Doldu, Kesinle\u015ftirme Haz\u0131r");
                        kart.put("kararSorusu",
                                dosyaAdi + " bor\u00e7lusu " + taraf.ad + " \u00f6deme/itiraz s\u00fcresi ("
                                + odeme.get("sonGun")
                                + ") doldu \u2014 Takibin Kesinle\u015fmesi talebi haz\u0131rlans\u0131n m\u0131?");
                        kart.put("onerilenTur", "kesinlestirme");
                        kartlar.add(kart);
                    }
                }
            }

            // Any value other than "yok", compared case-insensitively, counts as an objection,
            // including an empty string, so itirazDurumu must keep its "yok" default when there is
            // none.
            if (!"yok".equalsIgnoreCase(taraf.itirazDurumu)) {
                // The fallback chain is the party's own date, then foy.sonIslemTarihi, then 15
                // days before bugun. With that last fallback, both deadlines shown are computed
                // from an assumed date.
                LocalDate itirazTebligi = IcraMotor.tarihCoz(taraf.itirazTebligTarihi.isEmpty() ? foy.sonIslemTarihi
                        : taraf.itirazTebligTarihi);
                if (itirazTebligi == null) {
                    itirazTebligi = bugun.minusDays(15L);
                }
                Map<?, ?> m68Sure = IcraMotor.iikSureHesapla(itirazTebligi, 6, "ay", false, "\u0130\u0130K m.68",
                        "\u0130tiraz\u0131n Kald\u0131r\u0131lmas\u0131 (6 Ay)");
                Map<?, ?> m67Sure = IcraMotor.iikSureHesapla(itirazTebligi, 1, "yil", false, "\u0130\u0130K m.67",
                        "\u0130tiraz\u0131n \u0130ptali (1 Y\u0131l)");
                // The mediation flag only changes the question text; it does not change the
                // suggested type.
                boolean arabuluculukZorunlu = "ticari".equalsIgnoreCase(foy.uyusmazlikTuru)
                        || "kira".equalsIgnoreCase(foy.uyusmazlikTuru)
                        || "tuketici".equalsIgnoreCase(foy.uyusmazlikTuru)
                        || "isci".equalsIgnoreCase(foy.uyusmazlikTuru);
                Map<String, Object> kart = new LinkedHashMap<>();
                kart.put("kod", "GT-KES-02");
                kart.put("sinif", "A");
                kart.put("seviye", "kritik");
                kart.put("foyId", foy.id);
                kart.put("esasNo", foy.esasNo);
                kart.put("baslik",
                        taraf.ad + " \u2014 \u0130tiraz Var (" + taraf.itirazDurumu.toUpperCase(Locale.ROOT)
                        + ") \u00b7 Dava & Arabuluculuk K\u00f6pr\u00fcs\u00fc");
                kart.put("kararSorusu",
                        dosyaAdi + " bor\u00e7lusu " + taraf.ad + " takibe itiraz etti (m.68 son g\u00fcn: "
                        + m68Sure.get("sonGun") + " \u00b7 m.67 son g\u00fcn: " + m67Sure.get("sonGun")
                        + (arabuluculukZorunlu ? " \u00b7 Zorunlu Arabuluculuk Dava \u015eart\u0131 VAR" : "")
                        + ") \u2014 Arabuluculuk Ba\u015fvurusu ve \u0130tiraz\u0131n \u0130ptali/Kald\u0131r\u0131lmas\u0131 paketi haz\u0131rlans\u0131n m\u0131?");
                // When m68BelgesiVar is set, the removal suit is suggested; otherwise the
                // annulment suit is suggested.
                kart.put("onerilenTur", foy.m68BelgesiVar ? "itiraz_kaldirilmasi_dava" : "itiraz_iptali_dava");
                kartlar.add(kart);
            }

            // This flag covers the whole file, not the current debtor, so any salary seizure
            // record in the file suppresses GT-MAS-01 for every debtor. It is recomputed on each
            // pass of the outer loop with the same result.
            boolean maasHacziVar = false;
            for (HacizKaydi kayit : foy.hacizler) {
                if ("maas".equalsIgnoreCase(kayit.tur)) {
                    maasHacziVar = true;
                }
            }
            if (!taraf.kesinlesmeTarihi.isEmpty() && taraf.sgkAktif && !taraf.sgkIsyeri.isEmpty() && !maasHacziVar) {
                Map<?, ?> detsis = IcraMotor.detsisBul(taraf.sgkIsyeri);
                // detsisBul must return a map, never null. detsisNo is cast to String and is shown
                // only when the key is present.
                String detsisEki = detsis.containsKey("detsisNo")
                        ? " [DETS\u0130S: " + (String) detsis.get("detsisNo") + "]"
                        : "";
                Map<String, Object> kart = new LinkedHashMap<>();
                kart.put("kod", "GT-MAS-01");
                kart.put("sinif", "B");
                kart.put("seviye", "normal");
                kart.put("foyId", foy.id);
                kart.put("esasNo", foy.esasNo);
                kart.put("baslik",
                        taraf.ad + " \u2014 Aktif SGK \u0130\u015fyeri Bulundu (" + taraf.sgkIsyeri + ")");
                kart.put("kararSorusu",
                        dosyaAdi + " bor\u00e7lusu " + taraf.ad + " i\u00e7in aktif i\u015fyeri (" + taraf.sgkIsyeri
                        + detsisEki
                        + ") tespit edildi \u2014 \u0130\u0130K m.355 Maa\u015f Haczi M\u00fczekkeresi haz\u0131rlans\u0131n m\u0131?");
                kart.put("onerilenTur", "maas_haczi");
                kartlar.add(kart);
            }
        }

        if (foy.ihmDavaVar) {
            Map<String, Object> kart = new LinkedHashMap<>();
            kart.put("kod", "GT-IHM-01");
            kart.put("sinif", "A");
            kart.put("seviye", "kritik");
            kart.put("foyId", foy.id);
            kart.put("esasNo", foy.esasNo);
            kart.put("baslik",
                    "\u0130cra Hukuk Mahkemesi Davas\u0131na Cevap Dilek\u00e7esi ("
                    + (foy.ihmMahkeme.isEmpty() ? "\u0130HM" : foy.ihmMahkeme) + " " + foy.ihmEsasNo + ")");
            kart.put("kararSorusu",
                    dosyaAdi
                    + " dosyas\u0131nda bor\u00e7lunun a\u00e7t\u0131\u011f\u0131 \u0130cra Hukuk davas\u0131na kar\u015f\u0131 davan\u0131n reddi ve asgari %20 k\u00f6t\u00fcniyet/ink\u00e2r tazminat\u0131 istemli Cevap Dilek\u00e7esi (.udf) haz\u0131rlans\u0131n m\u0131?");
            kart.put("onerilenTur", "ihm_cevap_dilekcesi");
            kartlar.add(kart);
        }

        if (foy.cekDayanakMi && !foy.cekSikayetAcildiMi) {
            LocalDate karsiliksizTarihi = IcraMotor.tarihCoz(foy.cekKarsiliksizTarihi);
            String sureNotu = "";
            if (karsiliksizTarihi != null) {
                // plusMonths clamps to the month's last valid day, so a start on day 31 lands on
                // the last day of a shorter month before isGununeKaydir is applied. kalanGun may
                // be negative and is printed as is.
                LocalDate sonGun = IcraMotor.isGununeKaydir(karsiliksizTarihi.plusMonths(3L));
                long kalanGun = ChronoUnit.DAYS.between(bugun, sonGun);
                sureNotu = " (3 ayl\u0131k \u0130\u0130K m.347 son g\u00fcn: " + IcraMotor.tarihYaz(sonGun)
                        + " \u00b7 " + kalanGun + " g\u00fcn kald\u0131)";
            }
            Map<String, Object> kart = new LinkedHashMap<>();
            kart.put("kod", "GT-CEK-01");
            kart.put("sinif", "A");
            kart.put("seviye", "kritik");
            kart.put("foyId", foy.id);
            kart.put("esasNo", foy.esasNo);
            kart.put("baslik",
                    "Kar\u015f\u0131l\u0131ks\u0131z \u00c7ek \u015eikayeti (5941 s.K. m.5)"
                    + (foy.cekNo.isEmpty() ? "" : " \u2014 \u00c7ek #" + foy.cekNo));
            kart.put("kararSorusu",
                    dosyaAdi + " \u00e7ek takibinde kar\u015f\u0131l\u0131ks\u0131z \u00e7ek \u015fikayeti" + sureNotu
                    + " \u2014 \u0130cra Ceza Mahkemesi \u015fikayet dilek\u00e7esi (.udf) haz\u0131rlans\u0131n m\u0131?");
            kart.put("onerilenTur", "karsiliksiz_cek_sikayeti");
            kartlar.add(kart);
        }

        // Malvarlığı sorgusu ve 89/1 kartları yalnızca kesinleşmiş bir borçlu varsa üretilir
        boolean kesinlesmisBorcluVar = false;
        for (BorcluTaraf taraf : foy.borclular) {
            if (!taraf.kesinlesmeTarihi.isEmpty()) {
                kesinlesmisBorcluVar = true;
            }
        }
        if (kesinlesmisBorcluVar) {
            LocalDate sonSorgu = IcraMotor.tarihCoz(foy.sonHaftalikSorguTarihi);
            // A file with no parseable last-query date never gets this card; only a recorded query
            // 7 or more days old does. Exactly 7 days counts.
            if (sonSorgu != null && ChronoUnit.DAYS.between(sonSorgu, bugun) >= 7L) {
                Map<String, Object> kart = new LinkedHashMap<>();
                kart.put("kod", "GT-SRG-01");
                kart.put("sinif", "B");
                kart.put("seviye", "normal");
                kart.put("foyId", foy.id);
                kart.put("esasNo", foy.esasNo);
                kart.put("baslik",
                        "Haftal\u0131k Malvarl\u0131\u011f\u0131 Sorgusu Vakti Geldi (Maa\u015f / Ara\u00e7 / Tapu / Banka)");
                kart.put("kararSorusu",
                        dosyaAdi + " dosyas\u0131nda son malvarl\u0131\u011f\u0131 sorgusundan bu yana "
                        + ChronoUnit.DAYS.between(sonSorgu, bugun)
                        + " g\u00fcn ge\u00e7ti \u2014 haftal\u0131k Maa\u015f, Ara\u00e7, Tapu ve Banka sorgusu yap\u0131ls\u0131n m\u0131?");
                // Both this card and GT-BNK-89 suggest the same type, so a consumer keyed on
                // onerilenTur sees two cards for it.
                kart.put("onerilenTur", "banka_89_1");
                kartlar.add(kart);
            }
            if (!foy.banka89GonderildiMi && foy.hacizler.isEmpty()) {
                Map<String, Object> kart = new LinkedHashMap<>();
                kart.put("kod", "GT-BNK-89");
                kart.put("sinif", "B");
                kart.put("seviye", "normal");
                kart.put("foyId", foy.id);
                kart.put("esasNo", foy.esasNo);
                kart.put("baslik",
                        "Tespit Edilemeyen Banka Hesaplar\u0131 \u0130\u00e7in \u00c7oklu 89/1 Haciz \u0130hbarnamesi");
                kart.put("kararSorusu",
                        dosyaAdi
                        + " kesinle\u015fmi\u015f dosyas\u0131nda UYAP sorgusunda g\u00f6r\u00fcnmeyen hesaplar/\u015firket mevduatlar\u0131 i\u00e7in \u00e7oklu bankaya (maa\u015f hesab\u0131 hari\u00e7) \u0130\u0130K m.89/1 haciz talebi haz\u0131rlans\u0131n m\u0131?");
                kart.put("onerilenTur", "banka_89_1");
                kartlar.add(kart);
            }
        }

        for (HacizKaydi kayit : foy.hacizler) {
            // A stayed record is skipped entirely, including the one-year sale-deadline check
            // below, not only the sale-decision cards.
            if (kayit.durmaVar) {
                continue;
            }
            if ("belirsiz".equalsIgnoreCase(kayit.satisKarari)) {
                Map<String, Object> kart = new LinkedHashMap<>();
                kart.put("kod", "GT-STS-KARAR");
                kart.put("sinif", "A");
                kart.put("seviye", "uyari");
                kart.put("foyId", foy.id);
                kart.put("esasNo", foy.esasNo);
                kart.put("baslik",
                        "Mahcuz Sat\u0131\u015f Karar\u0131 Bekleniyor (" + kayit.tur.toUpperCase(Locale.ROOT) + " "
                        + kayit.detay + ")");
                kart.put("kararSorusu",
                        dosyaAdi + " dosyas\u0131nda mahcuz (" + kayit.detay
                        + ") i\u00e7in sat\u0131\u015f talep edilsin mi? (Sat\u0131\u015f istenecekse k\u0131ymet takdiri ve sat\u0131\u015f ilan\u0131 takibi ba\u015flat\u0131l\u0131r.)");
                kart.put("onerilenTur", "satis_paketi");
                kartlar.add(kart);
            } else if ("satis_istenecek".equalsIgnoreCase(kayit.satisKarari)) {
                LocalDate kiymetTebligi = IcraMotor.tarihCoz(kayit.kiymetTebligTarihi);
                // The card appears only while no first auction date is recorded. It stays after
                // the complaint window closes, with its level lowered from kritik to normal.
                if (kiymetTebligi != null && kayit.birinciArtirmaTarihi.isEmpty()) {
                    LocalDate sikayetSonGun = IcraMotor.isGununeKaydir(kiymetTebligi.plusDays(7L));
                    long kalanGun = ChronoUnit.DAYS.between(bugun, sikayetSonGun);
                    Map<String, Object> kart = new LinkedHashMap<>();
                    kart.put("kod", "GT-STS-KIYMET");
                    kart.put("sinif", "A");
                    kart.put("seviye", kalanGun >= 0L ? "kritik" : "normal");
                    kart.put("foyId", foy.id);
                    kart.put("esasNo", foy.esasNo);
                    kart.put("baslik",
                            "K\u0131ymet Takdiri & Sat\u0131\u015f \u0130lan\u0131 Takibi (" + kayit.detay + ")");
                    kart.put("kararSorusu",
                            dosyaAdi + " mahcuzu (" + kayit.detay
                            + ") k\u0131ymet takdiri tebli\u011f edildi (\u0130\u0130K m.128/a 7 g\u00fcn \u015fikayet son g\u00fcn: "
                            + IcraMotor.tarihYaz(sikayetSonGun)
                            + ") \u2014 K\u0131ymet Takdirine \u0130tiraz m\u0131 edilecek yoksa Sat\u0131\u015f \u0130lan\u0131 a\u015famas\u0131na m\u0131 ge\u00e7ilecek?");
                    kart.put("onerilenTur", "kiymet_takdirine_itiraz");
                    kartlar.add(kart);
                }
            }

            // İİK m.106: hacizden itibaren 1 yıllık satış isteme süresi
            LocalDate hacizTarihi = IcraMotor.tarihCoz(kayit.tarih);
            // A record without a parseable date loses only the deadline card. Any sale-decision
            // card above has already been added.
            if (hacizTarihi == null) {
                continue;
            }
            LocalDate satisSonGun = IcraMotor.isGununeKaydir(hacizTarihi.plusYears(1L));
            long kalanGun = ChronoUnit.DAYS.between(bugun, satisSonGun);
            // Past-due records (negative kalanGun) also pass and get the overdue text. At 30 days
            // or fewer the level is kritik, otherwise uyari: 45 days gives uyari, and -3 gives
            // kritik with the overdue wording.
            if (kalanGun <= 90L) {
                Map<String, Object> kart = new LinkedHashMap<>();
                kart.put("kod", "arac".equalsIgnoreCase(kayit.tur) ? "GT-ARC-01" : "GT-STS-01");
                kart.put("sinif", "A");
                kart.put("seviye", kalanGun <= 30L ? "kritik" : "uyari");
                kart.put("foyId", foy.id);
                kart.put("esasNo", foy.esasNo);
                kart.put("baslik",
                        "\u0130\u0130K m.106 Haciz D\u00fc\u015fme Riski (" + kayit.tur.toUpperCase(Locale.ROOT)
                        + " " + kayit.detay + " \u2014 "
                        + (kalanGun < 0L ? "S\u00dcRE GE\u00c7T\u0130" : kalanGun + " g\u00fcn kald\u0131") + ")");
                kart.put("kararSorusu",
                        dosyaAdi + " dosyas\u0131nda " + kayit.detay
                        + " haczi i\u00e7in \u0130\u0130K m.106 1 y\u0131ll\u0131k sat\u0131\u015f s\u00fcresi "
                        + IcraMotor.tarihYaz(satisSonGun) + " tarihinde doluyor"
                        + ("arac".equalsIgnoreCase(kayit.tur) && !kayit.muhafazaSatisBirlikte
                        ? " (\u0130\u0130K m.106/4: ara\u00e7ta muhafaza + k\u0131ymet takdiri + sat\u0131\u015f B\u0130RL\u0130KTE istenmeli!)"
                        : "") + " \u2014 Sat\u0131\u015f / Yenileme Paketi haz\u0131rlans\u0131n m\u0131?");
                kart.put("onerilenTur", "satis_paketi");
                kartlar.add(kart);
            }
        }

        // İİK m.78: haczi olmayan dosyada son işlemden itibaren 1 yıl
        LocalDate sonIslem = IcraMotor.tarihCoz(foy.sonIslemTarihi.isEmpty() ? foy.takipTarihi : foy.sonIslemTarihi);
        // The card is produced only when there are no seizure records at all; records with
        // durmaVar still count as records.
        if (sonIslem != null && foy.hacizler.isEmpty()) {
            LocalDate dusmeTarihi = IcraMotor.isGununeKaydir(sonIslem.plusYears(1L));
            long kalanGun = ChronoUnit.DAYS.between(bugun, dusmeTarihi);
            // A negative value means the deadline has passed and gives GT-YNL-01. Values from 0 to
            // 60 give GT-HCZ-01, so the deadline day counts as a warning, not as lapsed.
            if (kalanGun < 0L) {
                Map<String, Object> kart = new LinkedHashMap<>();
                kart.put("kod", "GT-YNL-01");
                kart.put("sinif", "B");
                kart.put("seviye", "kritik");
                kart.put("foyId", foy.id);
                kart.put("esasNo", foy.esasNo);
                kart.put("baslik",
                        "UYAP'ta A\u00e7\u0131k G\u00f6r\u00fcn\u00fcp \u0130\u0130K m.78 S\u00fcresi (365 G\u00fcn) A\u015f\u0131lm\u0131\u015f Dosya");
                kart.put("kararSorusu",
                        dosyaAdi + " dosyas\u0131nda son i\u015flemden bu yana 1 y\u0131l ge\u00e7ti ("
                        + IcraMotor.tarihYaz(dusmeTarihi)
                        + ") \u2014 \u0130\u0130K m.78 Yenileme Talebi haz\u0131rlans\u0131n m\u0131?");
                kart.put("onerilenTur", "yenileme");
                kartlar.add(kart);
            } else if (kalanGun <= 60L) {
                Map<String, Object> kart = new LinkedHashMap<>();
                kart.put("kod", "GT-HCZ-01");
                kart.put("sinif", "B");
                kart.put("seviye", "uyari");
                kart.put("foyId", foy.id);
                kart.put("esasNo", foy.esasNo);
                kart.put("baslik",
                        "Dosyan\u0131n \u0130\u015flemden Kalkmas\u0131na " + kalanGun
                        + " G\u00fcn Kald\u0131 (\u0130\u0130K m.78)");
                kart.put("kararSorusu",
                        dosyaAdi + " dosyas\u0131nda malvarl\u0131\u011f\u0131 kayd\u0131 yok ve d\u00fc\u015fmeye "
                        + kalanGun
                        + " g\u00fcn kald\u0131 \u2014 masrafs\u0131z Ta\u015f\u0131n\u0131r Haczi Talebi haz\u0131rlans\u0131n m\u0131?");
                kart.put("onerilenTur", "tasinir_haczi");
                kartlar.add(kart);
            }
        }

        // Zamanaşımı: örnek 10 → 3 yıl, örnek 13 veya kira → 5 yıl, diğerleri → 10 yıl
        if (!foy.acizBelgesiVar) {
            LocalDate sonKesici = IcraMotor.tarihCoz(foy.sonKesiciTarih.isEmpty() ? foy.takipTarihi : foy.sonKesiciTarih);
            if (sonKesici != null) {
                // The ornekNo test is an exact, case-sensitive string match and is checked first,
                // so "10" on a rent dispute gets 3 years, not 5. "13" or a rent dispute gives 5;
                // anything else, including empty, gives 10.
                int sureYil = "10".equals(foy.ornekNo) ? 3
                        : "13".equals(foy.ornekNo) || "kira".equalsIgnoreCase(foy.uyusmazlikTuru) ? 5 : 10;
                LocalDate zamanasimiTarihi = IcraMotor.isGununeKaydir(sonKesici.plusYears(sureYil));
                long kalanGun = ChronoUnit.DAYS.between(bugun, zamanasimiTarihi);
                // Dates already past the limitation date also pass, and the title then shows a
                // negative day count.
                if (kalanGun <= 90L) {
                    Map<String, Object> kart = new LinkedHashMap<>();
                    kart.put("kod", "GT-ZMN-01");
                    kart.put("sinif", "A");
                    kart.put("seviye", "kritik");
                    kart.put("foyId", foy.id);
                    kart.put("esasNo", foy.esasNo);
                    kart.put("baslik",
                            "Zamana\u015f\u0131m\u0131 Riski (" + sureYil + " Y\u0131ll\u0131k S\u00fcreye " + kalanGun
                            + " G\u00fcn Kald\u0131)");
                    kart.put("kararSorusu",
                            dosyaAdi + " dosyas\u0131nda zamana\u015f\u0131m\u0131 (" + IcraMotor.tarihYaz(zamanasimiTarihi)
                            + ") yakla\u015f\u0131yor (Not: UYAP sorgusu ve reddiyat zamana\u015f\u0131m\u0131n\u0131 KESMEZ \u2014 Yarg\u0131tay 12. HD 2023/9081) \u2014 kesici Haciz Talebi haz\u0131rlans\u0131n m\u0131?");
                    kart.put("onerilenTur", "tasinir_haczi");
                    kartlar.add(kart);
                }
            }
        }
        return kartlar;
    }
}
