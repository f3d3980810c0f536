import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

final class IcraMasa {
    private IcraMasa() {}

    private static final SecureRandom RASTGELE = new SecureRandom();
    /** Aktif masalar (bellek). */
    private static final Map<String, Masa> MASALAR = new ConcurrentHashMap<>();
    /** Masa kimliğine göre seçilen kilit şeridi. */
    private static final ReentrantLock[] MASA_KILITLERI = new ReentrantLock[32];

    static {
        // Array slots start as null, so every stripe is filled here before masaKilidi can hand one
        // out.
        for (int i = 0; i < MASA_KILITLERI.length; i++) MASA_KILITLERI[i] = new ReentrantLock();
    }

    /**
     * Lock striping: each table id maps to one of the 32 locks. Distinct ids can share a lock, so
     * holding one stripe may block an unrelated table. A null id always uses stripe 0.
     */
    private static ReentrantLock masaKilidi(String masaId) {
        // floorMod keeps the index in 0..31 even when hashCode is negative; with %, -5 would give
        // -5 and throw out of bounds.
        return MASA_KILITLERI[Math.floorMod(masaId == null ? 0 : masaId.hashCode(),
                MASA_KILITLERI.length)];
    }

    /**
     * 18 random bytes give exactly 24 URL-safe Base64 characters. Since 18 divides by 3, dropping
     * padding changes nothing.
     */
    private static String yeniAnahtar() {
        byte[] b = new byte[18];
        RASTGELE.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    /**
     * 6 bytes encode to 8 characters, so the prefix "f" gives "f_" plus 8 characters. The shorter
     * random part makes collisions likelier than with yeniAnahtar.
     */
    private static String kisaId(String onek) {
        byte[] b = new byte[6];
        RASTGELE.nextBytes(b);
        return onek + "_" + Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    // ---- Veri modeli ----

    static final class Masa {
        String id = "", avukatToken = "", katipToken = "";
        Map<String, String> buroBilgi = new LinkedHashMap<>();
        List<IcraFoy> foyler = new ArrayList<>();
        List<KuyrukIslem> kuyruk = new ArrayList<>();
        List<SohbetMesaj> mesajlar = new ArrayList<>();
        long guncelleme = System.currentTimeMillis();
    }

    static final class IcraFoy {
        String id = "", foyNo = "", icraDairesi = "", esasNo = "", uyapDosyaId = "";
        String buroDurumu = "takipte";
        String buroKapaliNedeni = "";
        String takipTuru = "ilamsiz";
        String ornekNo = "7";
        String uyusmazlikTuru = "genel";
        String dayanakAciklama = "Fatura / Cari Hesap Alacağı";
        boolean m68BelgesiVar = false;
        boolean cekDayanakMi = false;
        String cekNo = "";
        String cekKarsiliksizTarihi = "";
        boolean cekSikayetAcildiMi = false;
        boolean ihmDavaVar = false;
        String ihmMahkeme = "", ihmEsasNo = "", ihmTebligTarihi = "";
        boolean banka89GonderildiMi = false;
        String sonHaftalikSorguTarihi = "";
        String alacakliAd = "", alacakliKimlik = "", alacakliIban = "";
        List<BorcluTaraf> borclular = new ArrayList<>();
        long asilAlacakKurus = 0, takipOncesiFaizKurus = 0;
        double yillikFaizOrani = 24.0;
        boolean bsmvUygulansin = false;
        String takipTarihi = "", sonIslemTarihi = "";
        String sonKesiciTarih = "";
        String sonKesiciTur = "takip_talebi";
        boolean acizBelgesiVar = false;
        long tahsilatToplamKurus = 0, icraKasasiReddiyatKurus = 0;
        String paraGirisTarihi = "";
        long iadeAvansKurus = 0;
        String uyapDurumu = "Açık";
        List<HacizKaydi> hacizler = new ArrayList<>();
        String notlar = "";
    }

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
        boolean tk21IsEmriVar = false, tk35IsEmriVar = false;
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

    static final class KuyrukIslem {
        String id = "", foyId = "", icraDairesi = "", esasNo = "", uyapDosyaId = "";
        String tur = "", baslik = "", kararSorusu = "";
        String kanal = "UYAP_UDF";
        String uyapEvrakKodu = "ICR_AVUKAT_PORTAL_GENEL_TALEP";
        long tahminiMasrafKurus = 0;
        List<String> onDenetimEngelleri = new ArrayList<>();
        String hazirlayanRol = "katip", hazirlayanAd = "";
        String durum = "bekliyor";
        String onaylayanAd = "", docId = "", signerToken = "";
        String xmlIcerik = "", olusturmaZamani = "";
    }

    static final class SohbetMesaj {
        String id = "", gonderenRol = "", gonderenAd = "", metin = "", zaman = "";
        List<Map<String, Object>> kartlar = new ArrayList<>();
    }

    // ---- Kalıcılık ----

    private static Path masaDizini() {
        // Without Orchestrator.DATA the path is relative to the process working directory.
        return (Orchestrator.DATA != null ? Orchestrator.DATA : Paths.get("data")).resolve("icra-masalar");
    }

    /** Diskteki masaları belleğe yükler; okunamayan dosyalar atlanır. */
    static void yukleHepsi() {
        try {
            Path dizin = masaDizini();
            if (!Files.exists(dizin)) return;
            // The "*.json" glob does not match leftover ".json.tmp" files, so a half-written temp
            // file is never loaded.
            try (DirectoryStream<Path> ds = Files.newDirectoryStream(dizin, "*.json")) {
                for (Path p : ds) {
                    try {
                        Object o = Services.parseJson(Files.readString(p, StandardCharsets.UTF_8));
                        if (o instanceof Map) {
                            Masa m = masaJsonOku(Services.obj(o));
                            // Entries with an empty id are dropped. If two files carry the same
                            // id, the one read later replaces the earlier in memory.
                            if (m != null && !m.id.isEmpty()) MASALAR.put(m.id, m);
                        }
                    } catch (Exception ignore) { }
                }
            }
        } catch (Exception ignore) { }
    }

    /** Masayı diske geçici dosya + ATOMIC_MOVE ile yazar (çökme yarım JSON bırakmaz). */
    private static void kaydet(Masa m) {
        if (m == null || m.id.isEmpty()) return;
        // The timestamp is set before serializing, so the saved JSON carries the new value.
        m.guncelleme = System.currentTimeMillis();
        try {
            Path dizin = masaDizini();
            Files.createDirectories(dizin);
            Path hedef = dizin.resolve(m.id + ".json");
            // The temp file sits in the target directory, which keeps the move on one file system
            // where an atomic rename is possible.
            Path gecici = dizin.resolve(m.id + ".json.tmp");
            Files.writeString(gecici, jsonYaz(masaHaritasi(m, true)), StandardCharsets.UTF_8);
            try {
                Files.move(gecici, hedef, StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException e) {
                // This fallback replaces the file without the atomic guarantee.
                Files.move(gecici, hedef, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (Exception ignore) { }
    }

}
