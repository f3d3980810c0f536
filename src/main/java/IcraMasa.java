/*
 * Keeps shared enforcement desks in memory and on disk and serves the /api/icra endpoints for two
 * roles: a lawyer token and a clerk token. It turns chat messages, spreadsheets and UDF files into
 * tracked files, radar cards and queued petitions. apiIcra checks the token, takes the desk's lock
 * stripe and then dispatches. The chat path runs sohbetIsle, which tests commands in a fixed
 * order, reads attachments, runs foyRadarAnaliz over every file and queues documents through
 * kuyrugaUdfEkle or kuyrugaXmlEkle. After each change, kaydet writes the desk as JSON built by
 * masaHaritasi and jsonYaz, and yukleHepsi reads it back through masaJsonOku.
 */
import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Avukat ve katibin paylaştığı icra masası: borçlu, haciz, kuyruk ve sohbet
 * kayıtları ile bunların rol bazlı yanıt haritaları.
 * Holds the shared workspace data types and the conversion between them and generic parsed JSON
 * maps and lists.
 */
final class IcraMasa {
    /**
     * Every member is static and nothing in this class calls the constructor, so no instance is
     * ever created.
     */
    private IcraMasa() {}

    /**
     * One SecureRandom serves all randomness drawn here: the role and signer tokens from
     * yeniAnahtar, the short ids from kisaId and the random foyNo in dogalDildenFoyCikar.
     */
    private static final SecureRandom RASTGELE = new SecureRandom();
    /**
     * Aktif masalar (bellek).
     * Masalar are kept in memory, keyed by id. A masa's contents change only under its own lock,
     * and a new masa is fully built before it is put here.
     */
    private static final Map<String, Masa> MASALAR = new ConcurrentHashMap<>();
    /** Masa kimliğine göre seçilen kilit şeridi. */
    private static final ReentrantLock[] MASA_KILITLERI = new ReentrantLock[32];

    static {
        // The array starts with 32 null slots. Every stripe must be filled here before masaKilidi
        // hands one out, or the first lock() call would throw NullPointerException.
        for (int i = 0; i < MASA_KILITLERI.length; i++) MASA_KILITLERI[i] = new ReentrantLock();
    }

    /**
     * Maps a desk id to one of the 32 shared locks by hash. floorMod keeps the index in 0..31 even
     * for a negative hashCode; for example, -5 gives 27. Two desks whose ids land on the same
     * stripe wait for each other, which only costs time. A null id uses stripe 0.
     */
    private static ReentrantLock masaKilidi(String masaId) {
        return MASA_KILITLERI[Math.floorMod(masaId == null ? 0 : masaId.hashCode(),
                MASA_KILITLERI.length)];
    }

    /**
     * Builds a role or signer token from 18 random bytes. Eighteen bytes encode to exactly 24
     * URL-safe Base64 characters, so withoutPadding drops nothing and every token has the same
     * length.
     */
    private static String yeniAnahtar() {
        byte[] b = new byte[18];
        RASTGELE.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    /**
     * Returns the prefix, an underscore and 8 URL-safe Base64 characters drawn from 6 random
     * bytes, for example an id starting with 'kyr_' for a queue item. The ids are random rather
     * than counted, and nothing here checks for a clash with an existing id.
     */
    private static String kisaId(String onek) {
        byte[] b = new byte[6];
        RASTGELE.nextBytes(b);
        return onek + "_" + Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    // ---- Veri modeli ----

    // ═══════════════════════════════════════════════════════════════════
    // DOSYA MODELLERİ
    // VERİ SINIFLARI (Taraf, Haciz, İşlem, Mesaj, Masa)
    // ═══════════════════════════════════════════════════════════════════

    /**
     * A workspace: its files, the action queue and the chat history. guncelleme is in epoch
     * milliseconds.
     * Per-desk state: the files, the approval queue and the chat history, with one token for the
     * lawyer role and one for the clerk role.
     * A desk shared by a lawyer token and a clerk token; the queue is kept newest first because
     * both queue methods insert at index 0.
     */
    static final class Masa {
        /**
         * Stays empty until it is set. kaydet does not write a desk whose id is empty, and
         * yukleHepsi drops a desk read back with an empty id.
         */
        String id = "";
        /**
         * apiIcra compares this with the request token to grant the 'avukat' role. It is written
         * to disk but returned in responses only to the lawyer.
         */
        String avukatToken = "";
        /**
         * Grants the 'katip' role. It appears in responses to both roles and is replaced by the
         * 'katip-yenile' endpoint, after which the old value no longer matches any request.
         */
        String katipToken = "";
        /**
         * LinkedHashMap keeps entries in the order the reader inserted them, so output order
         * follows input order.
         */
        // iban, varsayilanAlacakli vb.
        Map<String, String> buroBilgi = new LinkedHashMap<>(); // avukatAd, avukatTckn, baroSicil, buroAdi, il, ilce, adres, iban
        /**
         * Holds the files, newest additions first. foyleriBirlestir and the UYAP sync insert at
         * index 0, and ornekPortfoyYukle clears and refills the whole list.
         */
        List<IcraFoy> foyler = new ArrayList<>();
        /**
         * Holds the prepared actions. An item's durum changes only through the 'kuyruk' endpoint
         * or the chat's approve-all command, and 'sil' removes the item outright.
         */
        List<KuyrukIslem> kuyruk = new ArrayList<>();
        /** Avukat ↔ katip sohbeti. */
        List<SohbetMesaj> mesajlar = new ArrayList<>();
        /**
         * kaydet sets this again just before each write, so the stored value is the time of the
         * last save, not of the last change in memory.
         */
        long guncelleme = System.currentTimeMillis();
    }

    /**
     * One enforcement file with its debtors and seizures. Money fields hold whole kuruş in a long.
     * Dates are text that IcraMotor.tarihCoz parses, so an unparseable date usually just skips a
     * check. Text fields start as "" so the radar can call isEmpty and equalsIgnoreCase on them
     * without null checks.
     */
    static final class IcraFoy {
        String id = "", foyNo = "", icraDairesi = "", esasNo = "", uyapDosyaId = "";
        /**
         * 'buroda_kapali' or 'aday', in any letter case, makes foyRadarAnaliz return no cards. The
         * 'kapsam' endpoint and the chat close command only ever write 'buroda_kapali' or
         * 'takipte'.
         */
        String buroDurumu = "takipte";
        /**
         * Reason shown for a closed file. It is cleared to "" whenever the file is set back to
         * 'takipte'.
         */
        String buroKapaliNedeni = "";
        /**
         * dogalDildenFoyCikar sets 'ilamli' only when it has chosen ornekNo '4-5'. The other
         * readers leave the default.
         */
        String takipTuru = "ilamsiz";
        /**
         * Form number kept as text, such as '7', '10', '13' or '4-5'. The radar compares it with
         * equals to choose the limitation period and passes it to odemeEmriSureleri for the
         * payment deadline.
         */
        String ornekNo = "7";
        /**
         * 'ticari', 'kira', 'tuketici' or 'isci' mark mediation as mandatory, both in the radar
         * card and in the chat's objection package. 'kira' also moves the limitation period to 5
         * years.
         */
        String uyusmazlikTuru = "genel";
        String dayanakAciklama = "Fatura / Cari Hesap Alacağı";
        /**
         * When true, an objection card suggests 'itiraz_kaldirilmasi_dava' instead of
         * 'itiraz_iptali_dava'. The chat package makes the same choice unless the message says
         * IPTAL.
         */
        boolean m68BelgesiVar = false;
        /**
         * Produces GT-CEK-01 while cekSikayetAcildiMi is false. The chat's cheque-complaint
         * command also targets the first file that has this flag.
         */
        boolean cekDayanakMi = false;
        String cekNo = "";
        String cekKarsiliksizTarihi = "";
        boolean cekSikayetAcildiMi = false;
        /**
         * Produces GT-IHM-01. The chat's reply-petition command targets the first file that has
         * this flag.
         */
        boolean ihmDavaVar = false;
        String ihmMahkeme = "", ihmEsasNo = "", ihmTebligTarihi = "";
        /**
         * While this is false and the file has no seizures, a finalized debtor produces GT-BNK-89.
         */
        boolean banka89GonderildiMi = false;
        /**
         * An empty or unparseable value means GT-SRG-01 never appears. The card needs a parsed
         * date at least 7 days before the reference day.
         */
        String sonHaftalikSorguTarihi = "";
        String alacakliAd = "", alacakliKimlik = "", alacakliIban = "";
        List<BorcluTaraf> borclular = new ArrayList<>();
        /**
         * Principal and pre-filing interest in kuruş; 18500000 means 185.000,00 TL. kuyrugaXmlEkle
         * bases its advance-fee estimate on the sum of the two.
         */
        long asilAlacakKurus = 0, takipOncesiFaizKurus = 0;
        /**
         * Handed unchanged to IcraMotor.kapakHesapla. Values such as 48.0 and 24.0 are used in
         * this class.
         */
        double yillikFaizOrani = IcraMotor.YASAL_FAIZ_YILLIK;
        boolean bsmvUygulansin = false;
        /**
         * Filing date and date of the last action. The m.78 check reads sonIslemTarihi and falls
         * back to takipTarihi when it is empty.
         */
        String takipTarihi = "", sonIslemTarihi = "";
        /**
         * Last date that interrupted limitation. When it is empty, the limitation check counts
         * from takipTarihi instead.
         */
        String sonKesiciTarih = "";
        String sonKesiciTur = "takip_talebi";
        /**
         * When true, the limitation card GT-ZMN-01 is never produced for this file.
         */
        boolean acizBelgesiVar = false;
        /**
         * Money collected by the court but not yet paid out. Any value above zero gives the
         * critical GT-RED-01 card, and the overdue note also needs paraGirisTarihi to parse.
         */
        long tahsilatToplamKurus = 0, icraKasasiReddiyatKurus = 0;
        String paraGirisTarihi = "";
        /**
         * Any value above zero gives GT-AVANS-01. Both money cards are built before the 'İnfaz'
         * early return, so they still appear for such files.
         */
        long iadeAvansKurus = 0;
        /**
         * The value 'İnfaz' stops foyRadarAnaliz after the money cards. The table reader sets it
         * for rows whose status contains KAPALI or INFAZ.
         */
        String uyapDurumu = "Açık";
        /**
         * An empty list enables the m.78 check and GT-BNK-89, and selects the 'haciz_oncesi' stage
         * in the chat's account calculations.
         */
        List<HacizKaydi> hacizler = new ArrayList<>();
        String notlar = "";
    }

    /**
     * Takipteki borçlu taraf (gerçek veya tüzel kişi).
     * A new debtor starts as a real person ("gercek") with MERNIS present, service pending and no
     * objection ("yok").
     * The string fields default to "" rather than null because the radar calls isEmpty, replaceAll
     * and equalsIgnoreCase on them directly. A null here throws NullPointerException there.
     */
    static final class BorcluTaraf {
        /**
         * Printed in cards and messages. hedefFoyBul matches the folded full name first, and then
         * the folded last word of four or more characters.
         */
        String ad = "";
        /**
         * The table reader keeps digits only. kuyrugaXmlEkle strips non-digits again before its
         * checks, so 10 digits are tested as a tax number and 11 as a personal number.
         */
        String tcknVkn = "";
        /**
         * The radar treats the debtor as a legal entity when this is 'tuzel' or when tcknVkn has
         * exactly 10 digits. Either condition sends a returned service to the T.K. m.35 branch.
         */
        String tur = "gercek"; // gercek | tuzel
        String adres = "";
        /**
         * Passed to the m.21/2 checks. masaJsonOku keeps it true unless the stored value is
         * exactly false.
         */
        boolean mernisVar = true;
        String sgkIsyeri = ""; // Maaş haczi müzekkeresi gidecek işyeri adı
        /**
         * With a non-empty sgkIsyeri and a finalized debtor, this yields the salary-seizure card
         * GT-MAS-01, unless the file already has a 'maas' seizure.
         */
        boolean sgkAktif = false;
        /**
         * 'cikmadi' yields GT-TEB-01. 'bila' yields GT-TEB-02 while the debtor is neither
         * finalized nor objecting. 'teblig' with a parsed tebligTarihi lets the radar test whether
         * the payment period has run out.
         */
        String tebligDurumu = "bekliyor"; // bekliyor | teblig | cikmadi | bila
        /**
         * Start of the payment period passed to odemeEmriSureleri. Unparseable text means no
         * GT-KES-01 card.
         */
        String tebligTarihi = "";
        /**
         * Passed to odemeEmriSureleri as the electronic-service flag, which can change the
         * computed deadline.
         */
        boolean eTebligat = false;
        String barkod = "";
        /**
         * 'yok' means no objection. Any other value, such as 'borca', produces GT-KES-02 for this
         * debtor and turns off the 'bila' and 'teblig' cards.
         */
        String itirazDurumu = "yok";
        /** İtirazın tebliğ tarihi (dava/arabuluculuk süre başlangıcı) */
        String itirazTebligTarihi = "";
        /**
         * A non-empty value means the debtor is treated as finalized. The radar only tests that it
         * is not empty and never parses it.
         */
        String kesinlesmeTarihi = "";
        /**
         * Passed into the m.21/2 and m.35 checks. The radar reads it nowhere else.
         */
        boolean vefat = false;
        /**
         * The two work-order flags are handed to denetleTk21_2 and denetleTk35 respectively.
         */
        boolean tk21IsEmriVar = false;
        boolean tk35IsEmriVar = false;
    }

    /**
     * Dosya üzerine düşmüş bir haciz kaydı ve sıra bilgileri.
     * One seizure record on a file; the lists and flags start empty or false until filled by the
     * reader. Amounts are whole kuruş in a long. A new record starts with hamSira 1 and sale
     * decision "belirsiz".
     * satisKarari starts as "belirsiz", so every new record that is not stayed produces a
     * GT-STS-KARAR card until a decision is set.
     */
    static final class HacizKaydi {
        /**
         * 'arac' changes the m.106 card code to GT-ARC-01 and adds the combined-request note when
         * muhafazaSatisBirlikte is false. 'maas' stops a new salary-seizure card.
         */
        String tur = "arac";
        String detay = "";
        /**
         * Seizure date. m.106 counts one year from it, and an unparseable value skips the m.106
         * card for this record.
         */
        String tarih = "";
        /** Kayıttaki ham haciz sırası */
        int hamSira = 1;
        /** Önceki şerhlerin tarihleri */
        List<String> oncekiSerhTarihleri = new ArrayList<>();
        /**
         * Only read for vehicle seizures. While it is false, the m.106 card asks for custody,
         * valuation and sale together.
         */
        boolean muhafazaSatisBirlikte = false;
        /**
         * When true, foyRadarAnaliz skips the whole record, including its m.106 deadline.
         */
        boolean durmaVar = false;
        /**
         * 'satis_istenecek', together with a parsed kiymetTebligTarihi and an empty
         * birinciArtirmaTarihi, gives GT-STS-KIYMET. masaJsonOku turns a stored empty value back
         * into 'belirsiz'.
         */
        String satisKarari = "belirsiz";
        /**
         * Valuation service date. The 7-day complaint deadline is counted from it and then shifted
         * by isGununeKaydir.
         */
        String kiymetTebligTarihi = "";
        /** Takdir edilen değer, kuruş. */
        long takdirDegerKurus = 0L;
        /**
         * Once this is filled, the valuation card stops appearing for the record.
         */
        String birinciArtirmaTarihi = "";
    }

    // ── Komut Kuyruğu Öğesi ────────────────────────────────────────────
    /**
     * Karar gerektiren, onaya sunulan tekil iş.
     * Kuyruğa UDF belgesi ya da XML paketi olarak eklenen tek bir işlem.
     * Masanın işlem kuyruğundaki tek kayıt; yeni kayıt "bekliyor" durumunda başlar.
     * One prepared action waiting in the queue; it repeats the file's icraDairesi, esasNo and
     * uyapDosyaId so the item can be handled without looking the file up.
     * Every text field starts empty rather than null, so the isEmpty checks in kuyrukHaritasi
     * need no null guard.
     */
    static final class KuyrukIslem {
        /**
         * Prefixed 'kyr_' for UDF petitions and 'xml_' for XML packages, both from kisaId. The
         * 'kuyruk' endpoint finds items by exact match on this id.
         */
        String id = "";
        /**
         * Stays empty when the petition was queued without a target file.
         */
        String foyId = "";
        String icraDairesi = "";
        String esasNo = "";
        String uyapDosyaId = "";
        /**
         * Petition type. kuyrugaUdfEkle derives kanal from it and passes it to udfBelgeMetniUret.
         */
        String tur = "";
        String baslik = "";
        String kararSorusu = "";
        /**
         * kuyrugaUdfEkle writes UYAP_UDF or DAVA_ARABULUCULUK. Only kuyrugaXmlEkle writes
         * TOPLU_XML.
         */
        String kanal = "UYAP_UDF"; // UYAP_UDF | TOPLU_XML | DAVA_ARABULUCULUK
        String uyapEvrakKodu = "ICR_AVUKAT_PORTAL_GENEL_TALEP";
        /**
         * Estimated cost in kuruş. kuyrukHaritasi shows zero as 'Masrafsız'.
         */
        long tahminiMasrafKurus = 0L;
        /** Onaydan önce çözülmesi gereken veri/süreç bloklayıcıları. */
        List<String> onDenetimEngelleri = new ArrayList<>();
        /**
         * An item prepared under 'avukat' with no blockers starts as 'onaylandi'. Every other item
         * starts as 'bekliyor'.
         */
        String hazirlayanRol = "katip";
        String hazirlayanAd = "";
        /**
         * 'imzalandi' is set only after the linked Orchestrator.Doc shows a signature or the
         * status 'complete'. 'reddedildi' and 'sahnelendi' are set directly by the endpoint.
         */
        String durum = "bekliyor"; // bekliyor | onaylandi | imzalandi | sahnelendi | reddedildi
        /**
         * Filled on approval. The endpoint writes the lawyer name from buroBilgi, while automatic
         * approval at creation writes the preparer's name.
         */
        String onaylayanAd = "";
        /** Doluysa taslak (/taslak/{docId}) ve imzalı UDF (/download/{docId}) bağlantılarını verir;
         *  signerToken imza sayfasını (/s/{signerToken}) açar. */
        String docId = "";
        /**
         * Key of the lawyer's signer entry, registered in Orchestrator.TOKEN2DOC. It is sent only
         * in the lawyer's view and in the disk copy.
         */
        String signerToken = "";
        /**
         * The merged or generated XML for TOPLU_XML items. kuyrukHaritasi leaves it out when it is
         * empty.
         */
        String xmlIcerik = "";
        /**
         * Creation time as 'dd.MM.yyyy HH:mm' text in IcraMotor.TR_SAAT_DILIMI. Because of that
         * format it does not sort as text, so list order carries the sequence.
         */
        String olusturmaZamani = "";
    }

    /** Avukat ile katip arasındaki sohbet mesajı. */
    static final class SohbetMesaj {
        String id = "";
        /**
         * 'avukat', 'katip' or 'asistan'. The assistant role is set on replies, the welcome
         * message and sync reports.
         */
        String gonderenRol = "";
        String gonderenAd = "";
        String metin = "";
        /**
         * Holds only 'HH:mm', so messages from different days cannot be ordered by this field.
         * Their position in the list is the order.
         */
        String zaman = "";
        /**
         * Maps built by kart(), each with tip, baslik and veri. masaJsonOku reads them back as raw
         * maps.
         */
        List<Map<String, Object>> kartlar = new ArrayList<>(); // UI kartları
    }

    // ---- Kalıcılık ----

    private static Path masaDizini() {
        // Uses Orchestrator.DATA when it is set, otherwise a relative 'data' folder, and keeps one
        // JSON file per desk under 'icra-masalar'.
        return (Orchestrator.DATA != null ? Orchestrator.DATA : Paths.get("data")).resolve("icra-masalar");
    }

    /** Diskteki masaları belleğe yükler; okunamayan dosyalar atlanır. */
    static void yukleHepsi() {
        // Every failure is swallowed. A missing folder, an unreadable directory or a broken file
        // never throws from here, and a bad file is skipped while the rest still load.
        try {
            Path dizin = masaDizini();
            if (!Files.exists(dizin)) return;
            // The '*.json' glob does not match the '.json.tmp' files that kaydet writes before its
            // move, so a temporary file left behind is never loaded.
            try (DirectoryStream<Path> ds = Files.newDirectoryStream(dizin, "*.json")) {
                for (Path p : ds) {
                    try {
                        Object o = Services.parseJson(Files.readString(p, StandardCharsets.UTF_8));
                        if (o instanceof Map) {
                            Masa m = masaJsonOku(Services.obj(o));
                            // The key is the id inside the file, not the file name. When two files
                            // hold the same id, the one the directory stream lists last stays, and
                            // any in-memory desk with that id is replaced.
                            if (m != null && !m.id.isEmpty()) MASALAR.put(m.id, m);
                        }
                    } catch (Exception ignore) { }
                }
            }
        } catch (Exception ignore) { }
    }

    /** Masayı diske geçici dosya + ATOMIC_MOVE ile yazar (çökme yarım JSON bırakmaz); yazamazsa hata verir. */
    private static void kaydet(Masa m) throws IOException {
        // A null desk, or one with an empty id, is not written.
        if (m == null || m.id.isEmpty()) return;
        // guncelleme is stamped before serializing, so the written JSON carries the save time.
        m.guncelleme = System.currentTimeMillis();
        try {
            Path dizin = masaDizini();
            Files.createDirectories(dizin);
            Path hedef = dizin.resolve(m.id + ".json");
            // Each desk writes to its own fixed '<id>.json.tmp' and then moves it over
            // '<id>.json', so only writes for the same desk share a temporary file.
            Path gecici = dizin.resolve(m.id + ".json.tmp");
            // masaHaritasi is called with avukat=true, so the lawyer token and the signer tokens
            // are saved. masaJsonOku needs them to rebuild the desk with working links.
            Files.writeString(gecici, jsonYaz(masaHaritasi(m, true)), StandardCharsets.UTF_8);
            try {
                // REPLACE_EXISTING lets each save overwrite the previous file in one step.
                Files.move(gecici, hedef, StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException e) {
                // Falls back to a plain replacing move when the file store rejects ATOMIC_MOVE.
                // The temporary file has still been written completely first.
                Files.move(gecici, hedef, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException e) { throw new IOException("masa kaydedilemedi: " + m.id, e); }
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
        // Cards are added in a fixed order: money cards, per-debtor cards, court and cheque cards,
        // asset-query cards, per-seizure cards, the m.78 check and then limitation. Every card has
        // the same eight keys, built the same way.
        List<Map<String, Object>> kartlar = new ArrayList<>();
        if (foy == null) {
            return kartlar;
        }
        // Closed and candidate files return before any date is computed, so they add nothing to a
        // desk-wide scan.
        if ("buroda_kapali".equalsIgnoreCase(foy.buroDurumu) || "aday".equalsIgnoreCase(foy.buroDurumu)) {
            return kartlar;
        }
        // Passing a fixed referansTarih makes the cards reproducible. tumRadarAnaliz passes the
        // same day for every file of a desk.
        LocalDate bugun = referansTarih != null ? referansTarih : LocalDate.now(IcraMotor.TR_SAAT_DILIMI);
        // dosyaAdi starts every question. With an empty icraDairesi and esasNo '2026/1', it reads
        // 'İcra Dosyası 2026/1'.
        String dosyaAdi = (foy.icraDairesi.isEmpty() ? "\u0130cra Dosyas\u0131" : foy.icraDairesi) + " " + foy.esasNo;

        // İcra kasasında bekleyen reddiyat
        if (foy.icraKasasiReddiyatKurus > 0L) {
            // An unparseable paraGirisTarihi gives null, so the card is still produced, only
            // without the overdue note.
            LocalDate paraGiris = IcraMotor.tarihCoz(foy.paraGirisTarihi);
            // isAfter is strict, so on the third work day itself no note is added; the note
            // appears from the next day on. For example, if isGunuEkle returns a Thursday, the
            // note shows from Friday.
            boolean sureAsildi = paraGiris != null && bugun.isAfter(IcraMotor.isGunuEkle(paraGiris, 3));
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
            // 'paranin_istenmesi' is also the tur that the chat queues for cash-office transfers,
            // so the suggestion matches a petition the chat can prepare.
            kart.put("onerilenTur", "paranin_istenmesi");
            kartlar.add(kart);
        }

        // İade edilebilir gider avansı
        if (foy.iadeAvansKurus > 0L) {
            // This card, like GT-RED-01, is built before the 'İnfaz' check below, so it appears
            // for files in that state too.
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
            // equalsIgnoreCase compares character by character through upper and lower case, so
            // 'INFAZ' and 'infaz' also match the dotted 'İnfaz'.
            return kartlar;
        }

        // Each debtor is checked on its own, so a file with two debtors can yield two cards with
        // the same code.
        for (BorcluTaraf taraf : foy.borclular) {
            // 'cikmadi' needs no date. The card stays until tebligDurumu changes.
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

            // A returned service is acted on only while the debtor is neither finalized nor
            // objecting. Once either holds, the later branches take over.
            if ("bila".equalsIgnoreCase(taraf.tebligDurumu) && taraf.kesinlesmeTarihi.isEmpty()
                    && "yok".equalsIgnoreCase(taraf.itirazDurumu)) {
                // 10 haneli VKN de tüzel kişi sayılır
                boolean tuzelKisi = "tuzel".equalsIgnoreCase(taraf.tur)
                        || taraf.tcknVkn.replaceAll("\\D", "").length() == 10;
                // Only the debtor's tk21IsEmriVar, vefat and mernisVar vary here; the other
                // arguments are fixed for this check. The list is computed even when the
                // legal-entity branch then ignores it.
                List<String> engeller = IcraMotor.denetleTk21_2(true, taraf.tk21IsEmriVar, false, false, taraf.vefat,
                        taraf.mernisVar, false);
                Map<String, Object> kart = new LinkedHashMap<>();
                kart.put("kod", "GT-TEB-02");
                kart.put("sinif", "B");
                kart.put("seviye", "uyari");
                kart.put("foyId", foy.id);
                kart.put("esasNo", foy.esasNo);
                // Legal-entity status wins over the blocker list. A 10-digit number goes to the
                // m.35 card even when engeller is empty.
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
                    // Only the first blocker is shown.
                    kart.put("kararSorusu",
                            dosyaAdi + " bor\u00e7lusu " + taraf.ad + " i\u00e7in m.21/2 engeli var ("
                            + engeller.get(0)
                            + ") \u2014 adres ara\u015ft\u0131rmas\u0131 yap\u0131ls\u0131n m\u0131?");
                    kart.put("onerilenTur", "adres_arastirma");
                }
                kartlar.add(kart);
            }

            if ("teblig".equalsIgnoreCase(taraf.tebligDurumu) && "yok".equalsIgnoreCase(taraf.itirazDurumu)
                    && taraf.kesinlesmeTarihi.isEmpty()) {
                // The payment period counts from this date. An empty or unparseable tebligTarihi
                // skips the check.
                LocalDate tebligTarihi = IcraMotor.tarihCoz(taraf.tebligTarihi);
                if (tebligTarihi != null) {
                    // Only the 'odeme' entry of odemeEmriSureleri is read; kalanGun and sonGun
                    // both come from it.
                    Map<?, ?> odeme = Services.obj(IcraMotor.odemeEmriSureleri(foy.ornekNo, tebligTarihi, taraf.eTebligat)
                            .get("odeme"));
                    // A missing or non-numeric kalanGun defaults to 1, which is not negative, so
                    // no card is made rather than one with a false deadline.
                    long kalanGun = odeme.get("kalanGun") instanceof Number
                            ? ((Number) odeme.get("kalanGun")).longValue() : 1L;
                    // A kalanGun of 0 means the last day is today and still open. The card appears
                    // from -1 on.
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

            if (!"yok".equalsIgnoreCase(taraf.itirazDurumu)) {
                // The start date falls back from the objection service date to sonIslemTarihi. If
                // neither parses, it becomes 15 days before the reference day, so the card always
                // carries deadlines.
                LocalDate itirazTebligi = IcraMotor.tarihCoz(taraf.itirazTebligTarihi.isEmpty() ? foy.sonIslemTarihi
                        : taraf.itirazTebligTarihi);
                if (itirazTebligi == null) {
                    itirazTebligi = bugun.minusDays(15L);
                }
                // m.68 runs 6 months and m.67 one year from the same start. Only their sonGun
                // entries appear in the question.
                Map<?, ?> m68Sure = IcraMotor.iikSureHesapla(itirazTebligi, 6, "ay", false, "\u0130\u0130K m.68",
                        "\u0130tiraz\u0131n Kald\u0131r\u0131lmas\u0131 (6 Ay)");
                Map<?, ?> m67Sure = IcraMotor.iikSureHesapla(itirazTebligi, 1, "yil", false, "\u0130\u0130K m.67",
                        "\u0130tiraz\u0131n \u0130ptali (1 Y\u0131l)");
                // These are the same four types as in the chat's objection package, so both places
                // agree on when mediation is mandatory.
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
                // The suggested suit follows m68BelgesiVar alone. The chat package can still
                // override this with the word IPTAL.
                kart.put("onerilenTur", foy.m68BelgesiVar ? "itiraz_kaldirilmasi_dava" : "itiraz_iptali_dava");
                kartlar.add(kart);
            }

            // maasHacziVar depends only on the file's seizures, so it has the same value for every
            // debtor. It is simply recomputed on each pass of the debtor loop.
            boolean maasHacziVar = false;
            for (HacizKaydi kayit : foy.hacizler) {
                if ("maas".equalsIgnoreCase(kayit.tur)) {
                    maasHacziVar = true;
                }
            }
            // All four conditions are needed: a finalized debtor, an active workplace flag, a
            // workplace name and no 'maas' seizure yet.
            if (!taraf.kesinlesmeTarihi.isEmpty() && taraf.sgkAktif && !taraf.sgkIsyeri.isEmpty() && !maasHacziVar) {
                Map<String, String> detsis = IcraMotor.detsisBul(taraf.sgkIsyeri);
                // detsisBul must return a map, never null. detsisNo is shown only when the key is
                // present.
                String detsisEki = detsis.containsKey("detsisNo")
                        ? " [DETS\u0130S: " + detsis.get("detsisNo") + "]"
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

        // One card per file, whatever the number of debtors. An empty court name is shown as
        // 'İHM'.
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

        // The card stays while cekSikayetAcildiMi is false. Without a parsed bounce date it is
        // still produced, only without the deadline note.
        if (foy.cekDayanakMi && !foy.cekSikayetAcildiMi) {
            LocalDate karsiliksizTarihi = IcraMotor.tarihCoz(foy.cekKarsiliksizTarihi);
            String sureNotu = "";
            if (karsiliksizTarihi != null) {
                // The deadline is three calendar months after the bounce date, moved by
                // isGununeKaydir. kalanGun can become negative and is then printed as it is.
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
        // A single finalized debtor is enough to enable both asset-query cards for the whole file.
        for (BorcluTaraf taraf : foy.borclular) {
            if (!taraf.kesinlesmeTarihi.isEmpty()) {
                kesinlesmisBorcluVar = true;
            }
        }
        if (kesinlesmisBorcluVar) {
            LocalDate sonSorgu = IcraMotor.tarihCoz(foy.sonHaftalikSorguTarihi);
            // The card appears once 7 or more days have passed since the last query, counted in
            // calendar days. The elapsed count is computed again for the question text.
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
                kart.put("onerilenTur", "banka_89_1");
                kartlar.add(kart);
            }
            // The multi-bank request is offered only while nothing has been seized and the request
            // has not been sent yet.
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

        // Each seizure record is checked on its own, and a stayed record is skipped entirely.
        for (HacizKaydi kayit : foy.hacizler) {
            if (kayit.durmaVar) {
                continue;
            }
            // A record with an undecided sale still falls through to the m.106 check below, so one
            // record can yield two cards.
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
                // The valuation card needs both a parsed service date and no first auction date
                // yet.
                if (kiymetTebligi != null && kayit.birinciArtirmaTarihi.isEmpty()) {
                    // For example, a valuation served on a Wednesday gives the following
                    // Wednesday, or a later work day if isGununeKaydir moves it.
                    LocalDate sikayetSonGun = IcraMotor.isGununeKaydir(kiymetTebligi.plusDays(7L));
                    long kalanGun = ChronoUnit.DAYS.between(bugun, sikayetSonGun);
                    Map<String, Object> kart = new LinkedHashMap<>();
                    kart.put("kod", "GT-STS-KIYMET");
                    kart.put("sinif", "A");
                    // The level is 'kritik' while the complaint window is open (kalanGun ≥ 0) and
                    // drops to 'normal' once it has passed. The card keeps appearing either way.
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
            // Without a parseable seizure date there is no m.106 deadline, so the loop moves on to
            // the next record.
            if (hacizTarihi == null) {
                continue;
            }
            // For example, a seizure 341 days before the reference day reaches its one-year mark
            // about 24 days ahead, before any work-day shift. That is 30 or fewer, so the level is
            // 'kritik'.
            LocalDate satisSonGun = IcraMotor.isGununeKaydir(hacizTarihi.plusYears(1L));
            long kalanGun = ChronoUnit.DAYS.between(bugun, satisSonGun);
            // Cards start 90 days before the deadline and keep appearing after it, with 'SÜRE
            // GEÇTİ' in the title once kalanGun is negative.
            if (kalanGun <= 90L) {
                Map<String, Object> kart = new LinkedHashMap<>();
                // Vehicle seizures get their own code so they can be told apart from other seizure
                // types in the list.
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
        // This check uses the last action date, not the interrupting date used for limitation. Any
        // seizure record, even a stayed one, turns it off.
        if (sonIslem != null && foy.hacizler.isEmpty()) {
            LocalDate dusmeTarihi = IcraMotor.isGununeKaydir(sonIslem.plusYears(1L));
            long kalanGun = ChronoUnit.DAYS.between(bugun, dusmeTarihi);
            // Past the one-year mark the card asks for renewal; within the last 60 days it asks
            // for a cost-free movable seizure instead. For example, 50 days left gives GT-HCZ-01
            // at level 'uyari'.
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
            // Falls back to takipTarihi when no interrupting date is recorded. If neither parses,
            // limitation is not checked.
            LocalDate sonKesici = IcraMotor.tarihCoz(foy.sonKesiciTarih.isEmpty() ? foy.takipTarihi : foy.sonKesiciTarih);
            if (sonKesici != null) {
                // Trace for a file with ornekNo '13': sureYil is 5. A last interruption 341 days
                // ago then leaves about four years, far above 90 days, so no card.
                int sureYil = "10".equals(foy.ornekNo) ? 3
                        : "13".equals(foy.ornekNo) || "kira".equalsIgnoreCase(foy.uyusmazlikTuru) ? 5 : 10;
                LocalDate zamanasimiTarihi = IcraMotor.isGununeKaydir(sonKesici.plusYears(sureYil));
                long kalanGun = ChronoUnit.DAYS.between(bugun, zamanasimiTarihi);
                // Unlike the m.78 card there is no lower bound. An expired period keeps producing
                // this card, with a negative day count in the title.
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
        // A new list is built on each call, so callers may add to it or keep it.
        return kartlar;
    }

    /**
     * Creates a queue item and a signable Orchestrator.Doc for one petition, links them through
     * docId and signerToken, and puts the item at the head of the desk's queue. f may be null, in
     * which case the file fields stay empty. tur must not be null, because kanal is derived with
     * endsWith.
     */
    private static KuyrukIslem kuyrugaUdfEkle(Masa masa, IcraFoy f, String tur, String baslik,
            String kararSorusu, String evrakKodu, long masraf, List<String> engeller,
            String hazirlayanRol, String hazirlayanAd, Map<String, Object> params) {
        KuyrukIslem k = new KuyrukIslem();
        k.id = kisaId("kyr"); k.foyId = f != null ? f.id : "";
        k.icraDairesi = f != null ? f.icraDairesi : ""; k.esasNo = f != null ? f.esasNo : "";
        k.uyapDosyaId = f != null ? f.uyapDosyaId : "";
        k.tur = tur; k.baslik = baslik; k.kararSorusu = kararSorusu;
        // For example, 'itiraz_iptali_dava' ends with '_dava' and goes to DAVA_ARABULUCULUK.
        // 'karsiliksiz_cek_sikayeti' matches none of the three tests and stays UYAP_UDF.
        k.kanal = tur.endsWith("_dava") || "arabuluculuk_basvuru".equals(tur)
                || "icra_ceza_sikayet".equals(tur) ? "DAVA_ARABULUCULUK" : "UYAP_UDF";
        k.uyapEvrakKodu = evrakKodu; k.tahminiMasrafKurus = masraf;
        // A null blocker list counts as none. The elements are copied into the item's own list, so
        // later changes to the caller's list do not reach it.
        if (engeller != null) k.onDenetimEngelleri.addAll(engeller);
        k.hazirlayanRol = hazirlayanRol; k.hazirlayanAd = hazirlayanAd;
        // The petition is approved only when a lawyer prepared it and no blocker was found. In
        // every other case it waits as "bekliyor" for approval.
        k.durum = "avukat".equals(hazirlayanRol) && k.onDenetimEngelleri.isEmpty() ? "onaylandi" : "bekliyor";
        if ("onaylandi".equals(k.durum)) k.onaylayanAd = hazirlayanAd;
        // Creation time is formatted as text in the court time zone, to the minute.
        k.olusturmaZamani = ZonedDateTime.now(IcraMotor.TR_SAAT_DILIMI)
                .format(DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm"));
        // Dilekçe, avukatın vekil olarak imzalayacağı bir Orchestrator belgesine dönüştürülür.
        String metin = IcraMotor.udfBelgeMetniUret(tur, f, masa.buroBilgi, params);
        Orchestrator.Doc doc = new Orchestrator.Doc();
        // The document belongs to the lawyer token, not to the preparer, so a petition prepared by
        // the clerk is still owned by the lawyer.
        doc.id = Orchestrator.yeniId(); doc.ownerToken = masa.avukatToken;
        // The document starts in 'signing' with one signer. 'imzalandi-senkronla' later checks
        // anySigned or the status 'complete' on this same object.
        doc.docType = "dilekce"; doc.portal = "icra"; doc.status = "signing";
        doc.uyapDosyaId = k.uyapDosyaId;
        doc.content = Services.buildUdfContent(metin);
        Orchestrator.Signer s = new Orchestrator.Signer();
        s.token = yeniAnahtar();
        // The signer name comes from buroBilgi, or is 'Avukat' when the key is absent.
        s.name = masa.buroBilgi.getOrDefault("avukatAd", "Avukat");
        s.rol = "vekil";
        doc.signers.add(s);
        // The document is registered in both maps before it is saved, so its id and signer token
        // resolve as soon as the save finishes.
        Orchestrator.DOCS.put(doc.id, doc);
        Orchestrator.TOKEN2DOC.put(s.token, doc.id);
        // A failed save fails the request; no queue item refers to an unsaved document.
        try { Orchestrator.save(doc); } catch (IOException e) { throw new UncheckedIOException(e); }
        // The links are set only after a successful save. If save throws, this item never reaches
        // the queue.
        k.docId = doc.id; k.signerToken = s.token;
        // Inserting at index 0 keeps the queue newest first.
        masa.kuyruk.add(0, k);
        return k;
    }

    /**
     * Queues one TOPLU_XML item for a list of files without creating a signable document. It sums
     * the estimated fees per file, collects failed check digits on debtor numbers as blockers, and
     * stores the XML text in the item. Every file in the list counts, whatever its buroDurumu.
     */
    private static KuyrukIslem kuyrugaXmlEkle(Masa masa, List<IcraFoy> foyler, String xml,
            String hazirlayanRol, String hazirlayanAd) {
        KuyrukIslem k = new KuyrukIslem();
        k.id = kisaId("xml"); k.tur = "takip_xml"; k.kanal = "TOPLU_XML";
        k.uyapEvrakKodu = "ICR_TAKIP_TLP";
        k.baslik = "Toplu e-Takip Açılış Paketi (" + foyler.size() + " Dosya · Exchange.dtd v1.1)";
        long masraf = 0; List<String> engeller = new ArrayList<>();
        for (IcraFoy f : foyler) {
            // Per case: the filing and power-of-attorney fees (70290), the advance fee on
            // (principal + pre-filing interest), rounded, and the service advance (26500), all in
            // kuruş. For case 2026-001 that is 70290 + round(19345000 × 0.005) = 96725, plus
            // 26500, giving 193515.
            masraf += IcraMotor.BASVURMA_HARCI_KURUS + IcraMotor.VEKALET_SURET_HARCI_KURUS
                    + Math.round((f.asilAlacakKurus + f.takipOncesiFaizKurus) * IcraMotor.PESIN_HARC_ORANI)
                    + IcraMotor.TEBLIGAT_AVANSI_BIRIM_KURUS;
            for (BorcluTaraf b : f.borclular) {
                // Non-digits are stripped before the length test, so '123 456 7890' is tested as a
                // 10-digit tax number.
                String no = b.tcknVkn.replaceAll("\\D", "");
                // Numbers of any other length are not checked and add no blocker.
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
        // Any blocker keeps the package waiting, even for the lawyer. Approving it then needs
        // zorlaOnay on the 'kuyruk' endpoint.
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
        // Dates are counted back from today in the court time zone, so each reload gives the same
        // radar picture whatever the current day.
        LocalDate bugun = LocalDate.now(IcraMotor.TR_SAAT_DILIMI);
        // Existing office data is kept; only an empty map is filled.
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
        // All files are replaced and get new ids on every call, so queue items that point at
        // earlier file ids no longer match any file.
        m.foyler.clear();
        // First file: an ordinary commercial claim whose single debtor's service came back
        // ('bila'). The radar therefore offers the m.21/2 path or address research, depending on
        // the blocker list.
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
        // Filed 28 days ago with the last action 10 days ago and no seizures, so the m.78 check
        // runs but is far from its deadline.
        f1.takipTarihi = IcraMotor.tarihYaz(bugun.minusDays(28));
        f1.sonIslemTarihi = IcraMotor.tarihYaz(bugun.minusDays(10));
        f1.sonKesiciTarih = f1.takipTarihi;
        BorcluTaraf b1 = new BorcluTaraf(); b1.ad = "Ahmet Yılmaz"; b1.tcknVkn = "10000000146";
        b1.adres = "Zuhuratbaba Mah. İncirli Cad. No:18 Bakırköy/İstanbul";
        b1.mernisVar = true; b1.tebligDurumu = "bila"; b1.barkod = "RR10492837465";
        f1.borclular.add(b1);
        m.foyler.add(f1);
        // Second file: form 10 with money waiting in the court cash office for six days, which
        // yields GT-RED-01. Its finalized debtor with an active workplace yields GT-MAS-01 and,
        // with no seizures, GT-BNK-89.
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
        // Third file: a commercial claim whose legal-entity debtor objected ('borca'). This gives
        // GT-KES-02 with the mandatory-mediation note.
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
        // Fourth file: a rent claim (form 13) with a finalized debtor and one vehicle seizure from
        // 341 days ago. It yields GT-STS-KARAR for the undecided sale and GT-ARC-01 close to the
        // m.106 deadline.
        IcraFoy f4 = new IcraFoy(); f4.id = kisaId("foy"); f4.foyNo = "2025-088";
        f4.icraDairesi = "Ankara 9. İcra Dairesi";
        f4.esasNo = "2025/14920";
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
        h4.tarih = IcraMotor.tarihYaz(bugun.minusDays(341)); h4.hamSira = 5;
        // Four earlier annotation dates, all before the seizure, feed the seizure-order
        // calculation in the chat's order command.
        h4.oncekiSerhTarihleri.add(IcraMotor.tarihYaz(bugun.minusDays(620)));
        h4.oncekiSerhTarihleri.add(IcraMotor.tarihYaz(bugun.minusDays(510)));
        h4.oncekiSerhTarihleri.add(IcraMotor.tarihYaz(bugun.minusDays(400)));
        h4.oncekiSerhTarihleri.add(IcraMotor.tarihYaz(bugun.minusDays(180)));
        f4.hacizler.add(h4);
        m.foyler.add(f4);
        // Fifth file: a cheque claim with no complaint filed yet and a case pending at the
        // enforcement court, giving GT-CEK-01 and GT-IHM-01. Its legal-entity debtor was served 14
        // days ago.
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
        BorcluTaraf b5 = new BorcluTaraf(); b5.ad = "Körfez İnşaat Taahhüt Ltd. Şti."; b5.tur = "tuzel"; b5.tcknVkn = "1234567890";
        b5.tebligDurumu = "teblig"; b5.tebligTarihi = IcraMotor.tarihYaz(bugun.minusDays(14));
        f5.borclular.add(b5);
        m.foyler.add(f5);
        // Sixth file: closed at the office, so foyRadarAnaliz returns nothing for it, while it
        // still appears in the file list and counts as closed in the chat reply.
        IcraFoy f6 = new IcraFoy(); f6.id = kisaId("foy"); f6.foyNo = "2023-114";
        f6.icraDairesi = "Bakırköy 2. İcra Dairesi";
        f6.esasNo = "2023/915";
        f6.buroDurumu = "buroda_kapali";
        f6.buroKapaliNedeni = "Haricen tahsil edildi";
        f6.alacakliAd = "Demir Lojistik Taşımacılık A.Ş.";
        f6.asilAlacakKurus = 9500000L; f6.takipTarihi = IcraMotor.tarihYaz(bugun.minusDays(920));
        BorcluTaraf b6 = new BorcluTaraf(); b6.ad = "Eski Borçlu Hasan Çelik";
        b6.tebligDurumu = "teblig";
        f6.borclular.add(b6);
        m.foyler.add(f6);
    }

    // ── XLSX -> sekmeyle ayrılmış metin (sharedStrings + sheet1, yoksa ilk bulunan sayfa) ──

    static String xlsxMetneCevir(byte[] data) {
        // Fewer than 4 bytes cannot hold a zip entry header, so this returns "" without opening a
        // stream.
        if (data == null || data.length < 4) return "";
        // Only the shared-string table and the worksheet parts are kept, in archive order, so the
        // fallback below finds the first sheet as stored in the zip.
        Map<String, byte[]> entries = new LinkedHashMap<>();
        try (java.util.zip.ZipInputStream zis = new java.util.zip.ZipInputStream(
                new java.io.ByteArrayInputStream(data))) {
            java.util.zip.ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                if (entry.isDirectory()) continue;
                String adi = entry.getName();
                // Every worksheet is buffered, not only the one used later, so a workbook with
                // many sheets holds them all in memory for a moment.
                if ("xl/sharedStrings.xml".equals(adi) || adi.startsWith("xl/worksheets/sheet")) {
                    java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream();
                    byte[] buf = new byte[4096];
                    int n;
                    while ((n = zis.read(buf)) > 0 && bos.size() < 4 * 1024 * 1024) bos.write(buf, 0, n);
                    // Reading stops once the buffer reaches 4 MiB, so a part can end up to one
                    // 4096-byte chunk above that size and the rest of it is dropped.
                    entries.put(adi, bos.toByteArray());
                }
            }
        } catch (Exception e) { return ""; }

        // Shared strings are indexed in document order, and cells of type 's' hold an index into
        // this list.
        List<String> sharedStrings = new ArrayList<>();
        byte[] sstData = entries.get("xl/sharedStrings.xml");
        if (sstData != null) {
            String sst = new String(sstData, StandardCharsets.UTF_8);
            // Each <si> can hold several <t> runs, as rich text does; they are joined into one
            // string.
            Matcher si = Pattern.compile("(?s)<si\\b[^>]*>(.*?)</si>").matcher(sst);
            while (si.find()) {
                StringBuilder deger = new StringBuilder();
                Matcher t = Pattern.compile("(?s)<t\\b[^>]*>(.*?)</t>").matcher(si.group(1));
                while (t.find()) deger.append(xmlCoz(t.group(1)));
                // Tabs and line breaks become spaces, so a value never splits the tab-separated
                // output.
                sharedStrings.add(deger.toString().replace('\t', ' ').replace('\n', ' ').trim());
            }
        }
        // sheet1 is preferred; otherwise the first worksheet part seen in the archive is used.
        byte[] sheetData = entries.get("xl/worksheets/sheet1.xml");
        if (sheetData == null) {
            for (Map.Entry<String, byte[]> e : entries.entrySet()) {
                if (e.getKey().startsWith("xl/worksheets/sheet")) { sheetData = e.getValue(); break; }
            }
        }
        if (sheetData == null) return "";

        StringBuilder out = new StringBuilder();
        String sheetXml = new String(sheetData, StandardCharsets.UTF_8);
        // Parsing uses regular expressions, not an XML parser. It relies on the usual spreadsheet
        // markup and ignores everything outside <row> elements.
        Matcher rowM = Pattern.compile("(?s)<row\\b[^>]*>(.*?)</row>").matcher(sheetXml);
        while (rowM.find()) {
            TreeMap<Integer, String> cells = new TreeMap<>();
            // sira is the last column written. A cell without an r attribute goes one column to
            // its right, so the first such cell in a row goes to column 0.
            int sira = -1;
            // A styled empty cell is written self-closing (<c r="B2" s="1"/>) and has no content.
            Matcher cm = Pattern.compile("(?s)<c\\b([^>]*?)(?:/>|>(.*?)</c>)").matcher(rowM.group(1));
            while (cm.find()) {
                String attrs = cm.group(1);
                String inner = cm.group(2) == null ? "" : cm.group(2);
                int kolon = sira + 1;
                Matcher refM = Pattern.compile("\\br=\"([A-Z]+)\\d+\"").matcher(attrs);
                // Only the letters of the reference choose the column and the row digits are
                // ignored; for example, r="C7" gives column 2.
                if (refM.find()) kolon = sutunHarfiIndeks(refM.group(1));
                sira = kolon;
                String tip = "";
                Matcher tipM = Pattern.compile("\\bt=\"([^\"]+)\"").matcher(attrs);
                if (tipM.find()) tip = tipM.group(1);
                String deger = "";
                // Inline strings carry their text in <t>, and every other type is read from <v>.
                if ("inlineStr".equals(tip)) {
                    Matcher tm = Pattern.compile("(?s)<t\\b[^>]*>(.*?)</t>").matcher(inner);
                    StringBuilder sb = new StringBuilder();
                    while (tm.find()) sb.append(xmlCoz(tm.group(1)));
                    deger = sb.toString();
                } else {
                    Matcher vm = Pattern.compile("(?s)<v\\b[^>]*>(.*?)</v>").matcher(inner);
                    if (vm.find()) {
                        String ham = xmlCoz(vm.group(1)).trim();
                        if ("s".equals(tip)) {
                            try {
                                int idx = Integer.parseInt(ham);
                                // An index outside the shared-string list leaves the cell empty
                                // instead of failing.
                                if (idx >= 0 && idx < sharedStrings.size()) deger = sharedStrings.get(idx);
                            } catch (Exception ignored) {
                            }
                        } else deger = ham;
                    }
                }
                // A later cell with the same column replaces the earlier one in the TreeMap.
                cells.put(kolon, deger.replace('\t', ' ').replace('\r', ' ').replace('\n', ' ').trim());
            }
            // A row with no cells produces no line at all, not even an empty one.
            if (cells.isEmpty()) continue;
            // For example, cells at A and C give three fields, 'a', '' and 'c', joined by tabs.
            int maxKolon = cells.lastKey();
            boolean dolu = false;
            StringBuilder satir = new StringBuilder();
            // Columns above index 40 (past AO) are dropped, so a row has at most 41 fields.
            for (int k = 0; k <= Math.min(maxKolon, 40); k++) {
                if (k > 0) satir.append('\t');
                String v = cells.getOrDefault(k, "");
                if (!v.isEmpty()) dolu = true;
                satir.append(v);
            }
            // Rows whose fields are all empty are not written.
            if (dolu) out.append(satir).append('\n');
        }
        return out.toString();
    }

    /** Sütun harfini sıfır tabanlı indekse çevirir: A -> 0, Z -> 25, AA -> 26. */
    private static int sutunHarfiIndeks(String harf) {
        // For example, 'AB' gives 1×26 + 2 = 28, minus one, so 27. An empty string gives 0 through
        // Math.max. Only A–Z give meaningful values, and the caller's [A-Z]+ pattern ensures that.
        int n = 0;
        for (int i = 0; i < harf.length(); i++) n = n * 26 + (harf.charAt(i) - 'A' + 1);
        return Math.max(0, n - 1);
    }

    private static String xmlCoz(String s) {
        // Null becomes empty. Only the five predefined entities are decoded; numeric references
        // such as &#39; stay as written.
        if (s == null) return "";
        // &amp; is decoded last so that "&amp;lt;" becomes the literal text "&lt;" rather than
        // "<".
        return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'")
                .replace("&amp;", "&");
    }

    /** UDF (zip) arşivindeki content.xml dosyasının metnini döndürür. */
    static String udfMetneCevir(byte[] data) {
        // Only the first entry named content.xml, in any letter case, is read, and text extraction
        // is left to Services.extractText. A missing entry, a broken zip or any exception gives
        // "".
        if (data == null || data.length < 4) return "";
        try (java.util.zip.ZipInputStream zis = new java.util.zip.ZipInputStream(
                new java.io.ByteArrayInputStream(data))) {
            java.util.zip.ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                if ("content.xml".equalsIgnoreCase(entry.getName())) {
                    java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream();
                    byte[] buf = new byte[4096];
                    int n;
                    while ((n = zis.read(buf)) > 0 && bos.size() < 4 * 1024 * 1024) bos.write(buf, 0, n);
                    // The same 4 MiB read limit as the spreadsheet reader applies here.
                    return Services.extractText(bos.toByteArray());
                }
            }
        } catch (Exception ignored) {
        }
        return "";
    }

    // ── Tablo (İcra Takip Listesi) satırlarını dosya fişlerine çevir ──

    static List<IcraFoy> tablodanFoylerCikar(String metin, Map<String, String> buroBilgi) {
        // Turns delimited text into new files, one per kept data row, each with one debtor.
        // Nothing is added to a desk here; foyleriBirlestir does that.
        List<IcraFoy> foyler = new ArrayList<>();
        if (metin == null || metin.isBlank()) return foyler;
        // Windows and old Mac line endings are both normalized to \n before splitting.
        String[] satirlar = metin.replace("\r\n", "\n").replace('\r', '\n').split("\n");
        if (satirlar.length == 0) return foyler;
        // The delimiter is guessed from the first line only: tab first, then semicolon, then
        // comma. A first line with none of them means comma.
        String ayrac = satirlar[0].contains("\t") ? "\t" : (satirlar[0].contains(";") ? ";" : ",");
        // The limit -1 keeps trailing empty cells, so column positions stay aligned with the
        // header.
        String[] baslik = satirlar[0].split(Pattern.quote(ayrac), -1);
        boolean baslikVar = false;
        int iDaire = -1, iEsas = -1, iAlacakli = -1, iBorcluAd = -1, iBorcluTc = -1, iMeblag = -1;
        int iOrnek = -1, iAdres = -1, iAciklama = -1, iDurum = -1, iTarih = -1;
        // Headers are folded with IcraMotor.katlaTr and matched against upper-case ASCII keywords,
        // and the first branch that matches wins. So 'ALACAKLI' is taken as the creditor before
        // the amount branch sees 'ALACAK', and a debtor header containing 'DURUM' goes to status
        // before the generic debtor branch.
        for (int i = 0; i < baslik.length; i++) {
            String b = IcraMotor.katlaTr(baslik[i]);
            // A later header that matches the same branch overwrites the index, so the rightmost
            // such column is used.
            if (b.contains("DAIRE") || b.contains("MERCI") || b.equals("BIRIM") || b.contains("BIRIM ADI")) {
                iDaire = i; baslikVar = true;
            } else if (b.contains("ESAS") || b.contains("DOSYA NO")) {
                iEsas = i; baslikVar = true;
            } else if (b.contains("ALACAKLI") || b.contains("MUVEKKIL")) {
                iAlacakli = i; baslikVar = true;
            } else if (b.contains("BORCLU") && (b.contains("DURUM") || b.contains("SONDURUM"))) {
                iDurum = i; baslikVar = true;
            } else if (b.contains("BORCLU")) {
                // Inside the debtor branch, an identity word picks the id column, 'ADRES' the
                // address and anything else the name.
                if (b.contains("TC") || b.contains("VKN") || b.contains("KIMLIK")) iBorcluTc = i;
                else if (b.contains("ADRES")) iAdres = i;
                else iBorcluAd = i;
                baslikVar = true;
            } else if (b.contains("DURUM")) { iDurum = i; baslikVar = true; }
            else if (b.contains("ACILIS TARIHI") || b.contains("TAKIP TARIHI") || b.equals("TARIH")) { iTarih = i; baslikVar = true; }
            else if (b.contains("TC") || b.contains("KIMLIK") || b.contains("VKN") || b.contains("VERGI")) {
                iBorcluTc = i; baslikVar = true;
            } else if (b.contains("TUTAR") || b.contains("ALACAK") || b.contains("BORC") || b.contains("ANAPARA") || b.contains("BAKIYE")) {
                iMeblag = i; baslikVar = true;
            } else if (b.contains("ORNEK") || b.contains("FORM")) { iOrnek = i; baslikVar = true; }
            else if (b.contains("ADRES")) { iAdres = i; baslikVar = true; }
            else if (b.contains("ACIKLAMA") || b.contains("DAYANAK") || b.contains("NEDEN") || b.contains("DOSYA TURU")) {
                iAciklama = i; baslikVar = true;
            }
        }
        // If no header keyword was found, the first line is treated as data.
        int basla = baslikVar ? 1 : 0;
        // Today is formatted once. Rows without a parseable opening date use it for all three date
        // fields.
        String bugun = IcraMotor.tarihYaz(LocalDate.now(IcraMotor.TR_SAAT_DILIMI));
        for (int s = basla; s < satirlar.length; s++) {
            String satir = satirlar[s].trim();
            if (satir.isEmpty()) continue;
            String[] hucre = satir.split(Pattern.quote(ayrac), -1);
            // Rows with a single cell are skipped; at least two cells are needed.
            if (hucre.length < 2) continue;
            IcraFoy foy = new IcraFoy();
            foy.id = kisaId("foy");
            // foyNo counts only the rows kept so far, so the numbers run 'ICRA-1', 'ICRA-2' and so
            // on without gaps.
            foy.foyNo = "ICRA-" + (foyler.size() + 1);
            // Without a recognized court column, the first cell is taken as the court name.
            foy.icraDairesi = IcraMotor.daireAdiNormalize(hucreAl(hucre, iDaire >= 0 ? iDaire : 0));
            // Without an esas column, the second cell is used if it contains a year 20xx;
            // otherwise index -1 gives "".
            foy.esasNo = IcraMotor.esasNoNormalize(hucreAl(hucre, iEsas >= 0 ? iEsas
                    : (hucre.length > 1 && hucre[1].matches(".*20\\d{2}.*") ? 1 : -1)));
            foy.alacakliAd = hucreAl(hucre, iAlacakli);
            // An empty creditor cell falls back to buroBilgi's 'varsayilanAlacakli', and the
            // creditor IBAN always comes from buroBilgi.
            if (foy.alacakliAd.isEmpty()) foy.alacakliAd = buroBilgi.getOrDefault("varsayilanAlacakli", "");
            foy.alacakliIban = buroBilgi.getOrDefault("iban", "");
            foy.ornekNo = hucreAl(hucre, iOrnek);
            if (foy.ornekNo.isEmpty()) foy.ornekNo = "7";
            String aciklama = hucreAl(hucre, iAciklama);
            if (!aciklama.isEmpty()) foy.dayanakAciklama = aciklama;
            LocalDate acilis = IcraMotor.tarihCoz(iTarih >= 0 ? hucreAl(hucre, iTarih) : "");
            foy.takipTarihi = acilis != null ? IcraMotor.tarihYaz(acilis) : bugun;
            foy.sonIslemTarihi = foy.takipTarihi;
            foy.sonKesiciTarih = foy.takipTarihi;
            String durum = IcraMotor.katlaTr(iDurum >= 0 ? hucreAl(hucre, iDurum) : "");
            // A status containing KAPALI or INFAZ marks the file 'İnfaz', which limits its radar
            // output to the money cards.
            if (durum.contains("KAPALI") || durum.contains("INFAZ")) foy.uyapDurumu = "İnfaz";
            String meblag = iMeblag >= 0 ? hucreAl(hucre, iMeblag) : "";
            // Services.tutarKurusCoz gets the text with ' TL' appended when it is missing.
            long kurus = meblag.isEmpty() ? 0 : Services.tutarKurusCoz(meblag.contains("TL") ? meblag : meblag + " TL");
            if (kurus <= 0 && !meblag.isEmpty()) {
                try {
                    // Fallback for the Turkish number format: dots are removed as thousands
                    // separators and the comma becomes the decimal point. For example, '1.234,56'
                    // becomes '1234.56' and then 123456 kuruş.
                    String n = meblag.replace(".", "").replace(",", ".").replaceAll("[^0-9.]", "");
                    if (!n.isEmpty()) kurus = Math.round(Double.parseDouble(n) * 100);
                } catch (Exception ignored) {
                }
            }
            // Negative results are clamped to zero.
            foy.asilAlacakKurus = Math.max(0, kurus);

            BorcluTaraf borclu = new BorcluTaraf();
            borclu.ad = iBorcluAd >= 0 ? hucreAl(hucre, iBorcluAd) : "";
            // Only digits are kept from the identity cell.
            borclu.tcknVkn = hucreAl(hucre, iBorcluTc).replaceAll("\\D", "");
            if (borclu.tcknVkn.isEmpty()) {
                // When the identity cell gives nothing, the first standalone 10- or 11-digit group
                // anywhere in the row is taken.
                Matcher m = Pattern.compile("\\b(\\d{10,11})\\b").matcher(satir);
                if (m.find()) borclu.tcknVkn = m.group(1);
            }
            // Ten digits mean a legal entity; anything else, including empty, means a person.
            borclu.tur = borclu.tcknVkn.length() == 10 ? "tuzel" : "gercek";
            borclu.adres = hucreAl(hucre, iAdres);
            // The order of the status tests matters: BILA wins over ITIRAZ, which wins over
            // KESINLESTI. A finalized row gets the filing date as its finalization date.
            if (durum.contains("BILA")) borclu.tebligDurumu = "bila";
            else if (durum.contains("ITIRAZ")) { borclu.tebligDurumu = "teblig"; borclu.itirazDurumu = "borca"; }
            else if (durum.contains("KESINLESTI")) { borclu.tebligDurumu = "teblig"; borclu.kesinlesmeTarihi = foy.takipTarihi; }
            // A row is kept only if it has a file number, a debtor name or a positive amount.
            if (!foy.esasNo.isEmpty() || !borclu.ad.isEmpty() || foy.asilAlacakKurus > 0) {
                // Rows without a debtor name get a fixed name starting with 'Dosya Borçlusu'.
                // foyleriBirlestir recognizes that prefix and does not overwrite a known debtor
                // with it.
                if (borclu.ad.isEmpty()) borclu.ad = "Dosya Borçlusu (UYAP'tan zenginleştirilecek)";
                foy.borclular.add(borclu);
                foyler.add(foy);
            }
        }
        return foyler;
    }

    /** {eklenen, guncellenen} döndürür. Aynı esas no (aynı dairede) olan mevcut dosyayı günceller. */
    static int[] foyleriBirlestir(Masa masa, List<IcraFoy> gelen) {
        // A match needs the same esasNo, and either an empty court on one side or courts that are
        // equal ignoring case. Incoming files with no esasNo are always added as new.
        int eklenen = 0;
        int guncellenen = 0;
        for (IcraFoy yeni : gelen) {
            IcraFoy mevcut = null;
            if (!yeni.esasNo.isEmpty()) {
                for (IcraFoy f : masa.foyler) {
                    // For example, an incoming '2026/4512' with an empty court matches a stored
                    // '2026/4512' at any court, and the first such file in list order wins.
                    if (yeni.esasNo.equals(f.esasNo) && (yeni.icraDairesi.isEmpty() || f.icraDairesi.isEmpty()
                            || yeni.icraDairesi.equalsIgnoreCase(f.icraDairesi))) {
                        mevcut = f;
                        break;
                    }
                }
            }
            if (mevcut == null) {
                // New files go to the front, so the newest imports come first.
                masa.foyler.add(0, yeni);
                eklenen++;
            } else {
                // Only non-empty or positive incoming values overwrite, so a blank cell never
                // erases stored data.
                if (!yeni.icraDairesi.isEmpty()) mevcut.icraDairesi = yeni.icraDairesi;
                if (yeni.asilAlacakKurus > 0) mevcut.asilAlacakKurus = yeni.asilAlacakKurus;
                if (!yeni.alacakliAd.isEmpty()) mevcut.alacakliAd = yeni.alacakliAd;
                // Only the first debtor on each side is merged; any further stored debtors are
                // left as they are.
                if (!yeni.borclular.isEmpty() && !yeni.borclular.get(0).ad.startsWith("Dosya Borçlusu")) {
                    // The incoming debtor object itself is placed in the stored file.
                    if (mevcut.borclular.isEmpty()) mevcut.borclular.add(yeni.borclular.get(0));
                    else {
                        BorcluTaraf b = mevcut.borclular.get(0);
                        BorcluTaraf gb = yeni.borclular.get(0);
                        // The name is always replaced. The other fields are replaced only when the
                        // incoming value differs from a new debtor's default.
                        b.ad = gb.ad;
                        if (!gb.tcknVkn.isEmpty()) b.tcknVkn = gb.tcknVkn;
                        if (!"bekliyor".equals(gb.tebligDurumu)) b.tebligDurumu = gb.tebligDurumu;
                        if (!"yok".equals(gb.itirazDurumu)) b.itirazDurumu = gb.itirazDurumu;
                        if (!gb.kesinlesmeTarihi.isEmpty()) b.kesinlesmeTarihi = gb.kesinlesmeTarihi;
                    }
                }
                // Counted as updated even when no field actually changed.
                guncellenen++;
            }
        }
        return new int[]{eklenen, guncellenen};
    }

    /**
     * Index -1, indexes out of range and null cells all give "", so callers can pass a missing
     * column index directly. One leading and one trailing double quote are removed before
     * trimming, so '"Ankara"' becomes 'Ankara'.
     */
    private static String hucreAl(String[] hucre, int idx) {
        if (idx < 0 || idx >= hucre.length || hucre[idx] == null) return "";
        return hucre[idx].replaceAll("^\"|\"$", "").trim();
    }

    /**
     * Picks the file a message refers to, trying in order: an esas number, a full debtor name, a
     * debtor's last name word, the court name before its first dot, the fallback id, and finally
     * the first file. It returns null only when the desk has no files.
     */
    private static IcraFoy hedefFoyBul(Masa masa, String metin, String yedekFoyId) {
        if (masa.foyler.isEmpty()) return null;
        String norm = IcraMotor.esasNoNormalize(metin);
        // The number must look like a year starting with 20, a slash and up to seven digits, such
        // as '2026/4512'. A number that matches no file falls through to the name tests.
        Matcher m = Pattern.compile("\\b(20\\d{2}/\\d{1,7})\\b").matcher(norm);
        if (m.find()) {
            String esas = m.group(1);
            for (IcraFoy f : masa.foyler) if (esas.equals(f.esasNo)) return f;
        }
        String s = IcraMotor.katlaTr(metin);
        // Each step runs over all files before the next one starts.
        for (IcraFoy f : masa.foyler)
            for (BorcluTaraf b : f.borclular)
                if (!b.ad.isEmpty() && s.contains(IcraMotor.katlaTr(b.ad))) return f;
        for (IcraFoy f : masa.foyler)
            for (BorcluTaraf b : f.borclular) {
                // Only names of two or more words count, and the last word needs at least four
                // characters, which keeps short words from matching inside longer text.
                String[] parc = IcraMotor.katlaTr(b.ad).split("\\s+");
                if (parc.length > 1 && parc[parc.length - 1].length() >= 4 && s.contains(parc[parc.length - 1]))
                    return f;
            }
        // For example, 'Bakırköy 16. İcra Dairesi' is cut to 'Bakırköy 16' before folding, so a
        // message naming that court finds the file.
        for (IcraFoy f : masa.foyler)
            if (!f.icraDairesi.isEmpty() && s.contains(IcraMotor.katlaTr(f.icraDairesi.split("\\.")[0]))) return f;
        if (yedekFoyId != null && !yedekFoyId.isEmpty())
            for (IcraFoy f : masa.foyler) if (yedekFoyId.equals(f.id)) return f;
        // The first file is returned even when nothing in the message matched.
        return masa.foyler.get(0);
    }

    /** Sohbet mesajını doğal dil komutu olarak işler ve asistan cevabını üretir. */
    static SohbetMesaj sohbetIsle(Masa masa, String rol, String onaylayanAd, String mesaj, String aktifFoyId, String dosyaIcerigi, String orijinalDosyaAdi, List<String> xmlIcerikleri) {
        // Handles one chat turn in a fixed order: the cash-office warning, XML attachments, the
        // attached document, then at most one command branch chosen by the first matching keyword
        // test, and finally an LLM or help answer when nothing produced text. It changes the
        // desk's files and queue directly but does not save; apiIcra saves afterwards.
        String msg = mesaj == null ? "" : mesaj.trim();
        // All command tests run on this folded form, so keywords are written in upper-case ASCII
        // without Turkish letters.
        String normMsg = IcraMotor.katlaTr(msg);
        List<Map<String, Object>> kartlar = new ArrayList<>();
        List<String> metinler = new ArrayList<>();
        // One reference day serves every radar call and date default in this turn.
        LocalDate bugun = LocalDate.now(IcraMotor.TR_SAAT_DILIMI);

        // UYAP vezne/kasa kesimi bilgilendirme kuralı:
        // 16:30 - 16:50 aralığında harç veya masraf kesen sahnelemeler hata alabilir.
        if (IcraMotor.uyapKasaKapanisindaMi(ZonedDateTime.now(IcraMotor.TR_SAAT_DILIMI)) &&
            (normMsg.contains("TAKIP AC") || normMsg.contains("HACIZ") || normMsg.contains("HARC") || normMsg.contains("SAHNELE"))) {
            // The time check uses the current clock. The warning only adds text, and the command
            // below still runs.
            metinler.add("Dikkat: Şu an UYAP günlük vezne/kasa kesimi (16:30–16:50) aralığındayız; harç veya masraf kesilen işlemler UYAP'ta hata verebilir, masrafsız talepler gönderilebilir.");
        }

        // Toplu Exchange XML dosyalarını tek pakette birleştir
        if (xmlIcerikleri != null && !xmlIcerikleri.isEmpty()) {
            // An empty merge result adds nothing. Otherwise the fee estimate and number checks of
            // the package come from all desk files, while its XML text is the merged attachments.
            String birlesik = IcraMotor.birlestirExchangeXml(xmlIcerikleri);
            if (!birlesik.isEmpty()) {
                KuyrukIslem kuyruk = kuyrugaXmlEkle(masa, masa.foyler, birlesik, rol, onaylayanAd);
                metinler.add(xmlIcerikleri.size() + " adet UYAP Exchange.dtd XML dosyası tek pakette birleştirildi ve onay kuyruğuna eklendi.");
                kartlar.add(xmlPaketiKarti(kuyruk));
            }
        }

        // Bırakılan dosya içeriği: UYAP tablosu, tekil evrak veya 89/1 banka cevabı
        if (dosyaIcerigi != null && !dosyaIcerigi.isBlank()) {
            String upper = IcraMotor.katlaTr(dosyaIcerigi);
            // An attachment that looks like a bank 89/1 answer, judged by its content or by the
            // message wording, skips file import and goes to the bank analysis below.
            if (!upper.contains("HESABI BULUN") && !upper.contains("BAKIYE") && !upper.contains("BLOKE EDILMISTIR") && !normMsg.contains("89/1 CEVAP") && !normMsg.contains("BANKA CEVAP")) {
                // Otomatik tablodan foy çıkarma
                List<IcraFoy> tablodanEklenenler = tablodanFoylerCikar(dosyaIcerigi, masa.buroBilgi);
                // A table is tried first; the text is read as a single document only when the
                // table yields no rows.
                if (!tablodanEklenenler.isEmpty()) {
                    int[] sayac = foyleriBirlestir(masa, tablodanEklenenler);
                    // Tüm portföyü radar taramasından geçir
                    List<Map<String, Object>> bulgular = tumRadarAnaliz(masa, bugun);
                    metinler.add((orijinalDosyaAdi.isEmpty() ? "Tablodan" : "`" + orijinalDosyaAdi + "` dosyasından") +
                        " **" + sayac[0] + " açık icra dosyası** eklendi" +
                        (sayac[1] > 0 ? ", **" + sayac[1] + " mevcut dosya** güncellendi" : "") +
                        "; İİK radarı taramasında **" + bulgular.size() + " karar/aksiyon uyarısı** bulundu.");
                    kartlar.add(foyListesiKarti(masa.foyler));
                    if (!bulgular.isEmpty()) {
                        // Each import reruns the radar over the whole desk, so the cards cover old
                        // and new files alike.
                        kartlar.add(kart("radar_kararlari", "İİK Dosya Radarı & Karar Soruları (" + bulgular.size() + " Tespit)", Map.of("bulgular", bulgular)));
                    }
                } else {
                    // Tablo değilse tekil evrak olarak okunur
                    IcraFoy parseFoy = dogalDildenFoyCikar(dosyaIcerigi, masa.buroBilgi);
                    // dogalDildenFoyCikar always adds one debtor, so get(0) has an element. BILA
                    // or IADE anywhere in the document marks a returned service; ITIRAZ marks
                    // service done with an objection.
                    if (upper.contains("BILA") || upper.contains("IADE")) {
                        parseFoy.borclular.get(0).tebligDurumu = "bila";
                    } else if (upper.contains("ITIRAZ")) {
                        parseFoy.borclular.get(0).tebligDurumu = "teblig";
                        parseFoy.borclular.get(0).itirazDurumu = "borca";
                    }
                    foyleriBirlestir(masa, Collections.singletonList(parseFoy));
                    List<Map<String, Object>> bulgular = tumRadarAnaliz(masa, bugun);
                    metinler.add((orijinalDosyaAdi.isEmpty() ? "Bırakılan evraktan" : "`" + orijinalDosyaAdi + "` evrakından") + " **" + parseFoy.icraDairesi + " " + parseFoy.esasNo + "** açık takibi okundu ve izlemeye alındı.");
                    kartlar.add(foyListesiKarti(masa.foyler));
                    if (!bulgular.isEmpty()) {
                        kartlar.add(kart("radar_kararlari", "İİK Dosya Radarı & Karar Soruları", Map.of("bulgular", bulgular)));
                    }
                }
            } else {
                // Banka 89/1 cevabı: güvenlik denetimi ve analizi
                IcraFoy hedefFoy = hedefFoyBul(masa, msg + " " + dosyaIcerigi, aktifFoyId);
                // The target file is searched in the message and document together, so a debtor
                // name or esas number inside the bank answer can pick the file. With no file, an
                // empty debtor is used so the analysis still runs.
                BorcluTaraf ilk = hedefFoy != null && !hedefFoy.borclular.isEmpty() ? hedefFoy.borclular.get(0) : new BorcluTaraf();
                // The last argument is true when the debtor is finalized or when no file was
                // found.
                Map<String, Object> analizMap = IcraMotor.ayristirBanka89_1(dosyaIcerigi, hedefFoy != null ? hedefFoy.alacakliAd : "", ilk.ad, !ilk.kesinlesmeTarihi.isEmpty() || hedefFoy == null);
                kartlar.add(kart("banka_89_1_analizi", "89/1 Banka Cevabı Analizi (13 Güvenlik Kuralı)", analizMap));
                // A transfer petition is queued only when the analysis suggests it and a file was
                // found. The analysis map itself becomes the petition's parameters.
                if ("paranin_istenmesi".equals(analizMap.get("onerilenIslem")) && hedefFoy != null) {
                    KuyrukIslem islem = kuyrugaUdfEkle(masa, hedefFoy, "paranin_istenmesi", analizMap.get("bankaAdi") + " Bloke Paranın Celbi (" + analizMap.get("blokeTutarMetin") + ")", hedefFoy.icraDairesi + " " + hedefFoy.esasNo + " — " + analizMap.get("bankaAdi") + " nezdindeki " + analizMap.get("blokeTutarMetin") + " için paranın celbi talebi onaylansın mı?", "ICR_AVUKAT_PORTAL_GENEL_TALEP", 0L, null, rol, onaylayanAd, analizMap);
                    metinler.add(analizMap.get("bankaAdi") + " cevabında " + analizMap.get("blokeTutarMetin") + " haciz blokesi tespit edildi; 13 güvenlik engelinin tamamı temiz çıktı ve 'Paranın İstenmesi' talebi kuyruğa eklendi.");
                    kartlar.add(onayKuyruguKarti(Collections.singletonList(islem), rol));
                } else {
                    metinler.add("89/1 banka cevabı 13 güvenlik kuralıyla denetlendi (Sonuç: " + analizMap.get("durum") + ").");
                }
            }
        }

        // Doğal dil komutları
        if (normMsg.contains("NEREDE BUL") || normMsg.contains("NEREDEN CEK") || normMsg.contains("NASIL CALIS")) {
            // This branch only returns help text and changes nothing on the desk.
            metinler.add("**Açılmış (derdest) icra takiplerinizi masaya 3 yoldan alabilirsiniz:**\n\n" +
                "1. **Canlı UYAP Avukat Portalı (Tek Tık · 0 Kota):** Üst çubuktaki **UYAP'taki Açık Takipleri Getir** düğmesine bastığınızda eklenti, açık `avukat.uyap.gov.tr` oturumunuzdan tüm açık icra dosyalarınızı (`search_phrase_detayli.ajx`) ve her dosyanın kapak, taraf, kesinleşme ve kasadaki reddiyat bilgilerini **sorgu bakiyesi harcamadan** çeker.\n" +
                "2. **UYAP \"Excel'e Aktar\" Listesi (`.xlsx` / `.csv`):** UYAP *Dosya Sorgulama → Excel'e Aktar* dosyasını doğrudan aşağıdaki kutuya sürükleyip bırakabilirsiniz.\n" +
                "3. **İndirilen `.udf` Evraklar:** Tebliğ mazbatası, ödeme emri, itiraz dilekçesi veya `89/1` banka cevabı `.udf` dosyalarını kutuya bıraktığınızda dosya otomatik tanınır ve aşaması güncellenir.");
        }
        else if (normMsg.contains("ORNEK PORTFOY") || normMsg.contains("ORNEK DOSYA") ||
            normMsg.contains("ORNEK ACIK") || normMsg.contains("DEMO YUKLE") || normMsg.equals("ORNEK")) {
            // Replaces all files on the desk with the fixed portfolio; the queue and the chat
            // history stay.
            ornekPortfoyYukle(masa);
            List<Map<String, Object>> bulgular = tumRadarAnaliz(masa, bugun);
            int aktif = 0, kapali = 0;
            for (IcraFoy f : masa.foyler) {
                if ("buroda_kapali".equalsIgnoreCase(f.buroDurumu)) kapali++;
                else aktif++;
            }
            metinler.add("Toplam **" + masa.foyler.size() + "** icra dosyası masaya alındı (**" + aktif + " aktif takipte**, **" + kapali + " büroda kapalı hariç**) ve İİK radarı çalıştırıldı.");
            kartlar.add(foyListesiKarti(masa.foyler));
            if (!bulgular.isEmpty()) {
                kartlar.add(kart("radar_kararlari", "İİK Dosya Radarı & Karar Soruları (" + bulgular.size() + " Tespit)", Map.of("bulgular", bulgular)));
            }
        }
        else if (normMsg.contains("TAKIBE EKLE") || (normMsg.contains("TAKIBE AL") && !normMsg.contains("AKTIF TAKIBE AL")) ||
            normMsg.contains("IZLEMEYE AL") || normMsg.contains("DOSYA EKLE") || normMsg.contains("FOY EKLE")) {
            // Mesajdan dosya bilgisi çıkarılıp masaya eklenir
            IcraFoy yeniEklenecek = dogalDildenFoyCikar(msg, masa.buroBilgi);
            // 'AKTIF TAKIBE AL' contains 'TAKIBE AL', so the test above excludes it and it reaches
            // the reopen branch. A message without an esas number still adds a file, under a
            // random foyNo.
            foyleriBirlestir(masa, Collections.singletonList(yeniEklenecek));
            List<Map<String, Object>> bulgular = tumRadarAnaliz(masa, bugun);
            metinler.add("**" + yeniEklenecek.icraDairesi + " " + (yeniEklenecek.esasNo.isEmpty() ? yeniEklenecek.foyNo : yeniEklenecek.esasNo) + "** — Borçlu " + yeniEklenecek.borclular.get(0).ad + " (" + IcraMotor.paraBicimle(yeniEklenecek.asilAlacakKurus) + " TL) açık takip listesine eklendi.");
            kartlar.add(foyListesiKarti(masa.foyler));
            if (!bulgular.isEmpty()) {
                kartlar.add(kart("radar_kararlari", "İİK Dosya Radarı & Karar Soruları", Map.of("bulgular", bulgular)));
            }
        }
        else if (normMsg.contains("ONAYLA") && (normMsg.contains("KUYRUK") || normMsg.contains("BEKLEYEN") || normMsg.contains("TUMUNU") || normMsg.contains("HEPSINI"))) {
            // Approve-all is tested before the plain queue listing further down, which also reacts
            // to 'KUYRUK'. The clerk gets the explanation and the queue card, and nothing changes.
            if (!"avukat".equals(rol)) {
                metinler.add("Yetki sınırı (Maker-Checker): Kâtip bağlantısında (#k=) yalnız hazırlık yapılabilir; kuyruktaki işlemlerin onayı ve e-imzalanması Avukat bağlantısından (#s=) gerçekleştirilir.");
                kartlar.add(onayKuyruguKarti(masa.kuyruk, rol));
            } else {
                int onay = 0, kapali = 0;
                for (KuyrukIslem k : masa.kuyruk) {
                    if ("bekliyor".equals(k.durum)) {
                        // Items with blockers stay 'bekliyor' and are only counted, because the
                        // chat path never force-approves.
                        if (k.onDenetimEngelleri.isEmpty()) { k.durum = "onaylandi"; k.onaylayanAd = onaylayanAd; onay++; }
                        else kapali++;
                    }
                }
                metinler.add(onay + " bekleyen işlem onaylandı ve e-imza / UYAP sahnelemeye hazır hale getirildi" + (kapali > 0 ? " (" + kapali + " işlemde ön-denetim engeli bulunduğu için otomatik onaylanmadı)." : "."));
                kartlar.add(onayKuyruguKarti(masa.kuyruk, rol));
            }
        }
        else if (normMsg.contains("BURODA KAPAT") || normMsg.contains("BURODA KAPALI") ||
            normMsg.contains("HARIC TUT") || normMsg.contains("AKTIF TAKIBE AL")) {
            // An empty desk is first filled with the fixed portfolio so the command has a target.
            // Several branches below do the same.
            if (masa.foyler.isEmpty()) ornekPortfoyYukle(masa);
            IcraFoy hedef = hedefFoyBul(masa, msg, aktifFoyId);
            if (hedef != null) {
                // 'HARIC TUT' counts as closing, while a message with none of the closing words
                // reopens the file.
                boolean kapat = normMsg.contains("KAPAT") || normMsg.contains("KAPALI") || normMsg.contains("HARIC");
                hedef.buroDurumu = kapat ? "buroda_kapali" : "takipte";
                // HARICEN selects the collected-outside reason; otherwise a general closing reason
                // is used.
                hedef.buroKapaliNedeni = kapat ? (normMsg.contains("HARICEN") ? "Haricen tahsil edildi" : "Büroda kapatıldı") : "";
                metinler.add("**" + hedef.icraDairesi + " " + hedef.esasNo + "** dosyası **" + (kapat ? "Büroda Kapalı (Hariç)" : "Aktif Takipte") + "** olarak güncellendi.");
            }
            kartlar.add(foyListesiKarti(masa.foyler));
        }
        else if (normMsg.contains("RADAR") || normMsg.contains("ACIL") || normMsg.contains("BUGUN NE VAR") || normMsg.contains("DUSECEK") || normMsg.contains("HAFTALIK SORGU") || normMsg.contains("MALVARLIGI SORGU") || normMsg.contains("ZAMANASIMI") || normMsg.contains("TARAMA")) {
            if (masa.foyler.isEmpty()) ornekPortfoyYukle(masa);
            List<Map<String, Object>> bulgular = tumRadarAnaliz(masa, bugun);
            metinler.add(masa.foyler.size() + " föy üzerinde 0-kota İİK Radarı çalıştırıldı: " + bulgular.size() + " adet karar sorusu (unutulmuş reddiyat, bila tebligat, itiraz/arabuluculuk, İİK m.78/106 düşme kontrolü) bulundu.");
            kartlar.add(kart("radar_kararlari", "İİK Dosya Radarı & Karar Soruları", Map.of("bulgular", bulgular)));
        }
        else if (normMsg.contains("TAAHHUT") || (normMsg.contains("TAKSIT") && (normMsg.contains("ODE") || normMsg.contains("TUTANAK") || normMsg.contains("PLAN")))) {
            if (masa.foyler.isEmpty()) ornekPortfoyYukle(masa);
            IcraFoy hedef = hedefFoyBul(masa, msg, aktifFoyId);
            // Taksit adedini çek (Örn: "3 taksit", "4 eşit taksit")
            int taksitAdedi = 4;
            // For example, '3 eşit taksit' gives 3. Without a match the plan uses 4 installments.
            Matcher mT = Pattern.compile("(?iu)(\\d{1,2})\\s*(?:esit|eşit|aylik|aylık)?\\s*taksit").matcher(msg);
            if (mT.find()) { try { taksitAdedi = Integer.parseInt(mT.group(1)); } catch (Exception ignored) { } }
            boolean feragat = normMsg.contains("FERAGAT") || normMsg.contains("FAIZSIZ");
            LocalDate ilkTaksit = null;
            // The first date in the message, in a day-month-year form, becomes the first
            // installment date. Without one, null is passed to taahhutHesapla.
            Matcher mDate = Pattern.compile("(\\d{1,2}[./-]\\d{1,2}[./-]\\d{4})").matcher(msg);
            if (mDate.find()) ilkTaksit = IcraMotor.tarihCoz(mDate.group(1));

            // Güncel bakiyeyi çek (Kapak)
            Map<String, Object> kapakRes = IcraMotor.kapakHesapla(hedef != null && hedef.asilAlacakKurus > 0 ? hedef.asilAlacakKurus : (Services.tutarKurusCoz(msg) > 0 ? Services.tutarKurusCoz(msg) : 10000000L), hedef != null ? hedef.takipOncesiFaizKurus : 0L, hedef != null ? hedef.yillikFaizOrani : IcraMotor.YASAL_FAIZ_YILLIK, hedef != null ? IcraMotor.tarihCoz(hedef.takipTarihi) : bugun.minusDays(45), bugun, 0L, 0L, hedef != null ? hedef.tahsilatToplamKurus : 0L, hedef != null && !hedef.hacizler.isEmpty() ? "haciz_sonrasi" : "haciz_oncesi", hedef != null && hedef.bsmvUygulansin, null, null);
            Map<String, Object> taahhutRes = IcraMotor.taahhutHesapla(kapakRes, taksitAdedi, ilkTaksit, feragat);

            // Tutanak .udf belgesi için taksit bilgileri
            Map<String, Object> paramMap = new LinkedHashMap<>();
            paramMap.put("taksitSayisi", taksitAdedi);
            if (ilkTaksit != null) paramMap.put("ilkTaksitTarihi", IcraMotor.tarihYaz(ilkTaksit));
            paramMap.put("feragat", feragat);

            // The petition gets the plan through paramMap, not the computed map, so the document
            // text receives the count, the first date and the waiver flag.
            KuyrukIslem udfTaah = kuyrugaUdfEkle(masa, hedef, "taahhut_tutanagi", "İİK m.340 Ödeme Taahhüt Tutanağı (" + taksitAdedi + " Taksit · " + IcraMotor.paraBicimle(((Number)taahhutRes.get("toplamTaahhutKurus")).longValue()) + " TL)", (hedef != null ? hedef.icraDairesi + " " + hedef.esasNo : "Dosya") + " için Yargıtay CGK kriterlerine uyumlu " + taksitAdedi + " taksitli Taahhüt Tutanağı (.udf) onaylansın mı?", "ICR_AVUKAT_PORTAL_GENEL_TALEP", 0L, null, rol, onaylayanAd, paramMap);

            metinler.add("İİK m.340 belirlilik kriterine uygun olarak taahhüt tarihine kadar bakiye (" + IcraMotor.paraBicimle(((Number)taahhutRes.get("taahhutGunuBakiyeKurus")).longValue()) + " TL) ve son takside kadar işleyecek dönem faizi (" + IcraMotor.paraBicimle(((Number)taahhutRes.get("taksitDonemiFaiziEklenenKurus")).longValue()) + " TL) ayrı ayrı hesaplanıp " + taksitAdedi + " taksitli Taahhüt Tutanağı (.udf) kuyruğa eklendi.");
            kartlar.add(kart("taahhut_plani", "İİK m.340 Taahhüt ve Taksit Hesabı", taahhutRes));
            kartlar.add(onayKuyruguKarti(Collections.singletonList(udfTaah), rol));
        }
        else if (normMsg.contains("KAPAK") || normMsg.contains("DOSYA HESABI") || normMsg.contains("FAIZ AFFI") || normMsg.contains("HARICEN TAHSIL HESABI")) {
            if (masa.foyler.isEmpty()) ornekPortfoyYukle(masa);
            IcraFoy hedef = hedefFoyBul(masa, msg, aktifFoyId);
            long asilKurus = Services.tutarKurusCoz(msg);
            // Here an amount in the message wins over the file's principal. Without either,
            // 15000000 kuruş is used.
            long gercekAsil = hedef != null && hedef.asilAlacakKurus > 0 && asilKurus <= 0 ? hedef.asilAlacakKurus : (asilKurus > 0 ? asilKurus : 15000000L);

            Double afOrani = null;
            // For example, '%50 faiz affı' or '30% indirim' sets the waiver rate to 50 or 30.
            // 'FAIZ AFFI' without a number falls back to 50.
            Matcher mAfOran = Pattern.compile("(?iu)(?:%\\s*(\\d{1,3})|(\\d{1,3})\\s*%)\\s*(?:faiz\\s*)?(?:af|indirim)").matcher(msg);
            if (mAfOran.find()) {
                String p = mAfOran.group(1) != null ? mAfOran.group(1) : mAfOran.group(2);
                try { afOrani = Double.parseDouble(p); } catch (Exception ignore) {}
            } else if (normMsg.contains("FAIZ AFFI")) {
                afOrani = 50.0; // Varsayılan %50 indirim
            }
            // HARICEN picks a collected-outside stage and SATIS SONRASI the after-sale stage.
            // Otherwise the stage is before or after seizure, depending on whether the file has
            // seizure records.
            String asama = normMsg.contains("HARICEN") ? (hedef != null && !hedef.hacizler.isEmpty() ? "haricen_haciz_sonrasi" : "haricen_haciz_oncesi") : (normMsg.contains("SATIS SONRASI") ? "satis_sonrasi" : (hedef != null && !hedef.hacizler.isEmpty() ? "haciz_sonrasi" : "haciz_oncesi"));

            // A waiver adds a deadline 15 days from today. Without a waiver, both waiver arguments
            // are null.
            Map<String, Object> kapakResult = IcraMotor.kapakHesapla(gercekAsil, hedef != null ? hedef.takipOncesiFaizKurus : 0L, hedef != null ? hedef.yillikFaizOrani : IcraMotor.YASAL_FAIZ_YILLIK, hedef != null ? IcraMotor.tarihCoz(hedef.takipTarihi) : bugun.minusDays(60), bugun, 0L, 0L, hedef != null ? hedef.tahsilatToplamKurus : 0L, asama, hedef != null && hedef.bsmvUygulansin, afOrani, afOrani != null ? bugun.plusDays(15) : null);

            String title = (hedef != null ? hedef.icraDairesi + " " + hedef.esasNo + " — " : "") + "Deterministik İcra Kapak Hesabı";
            metinler.add(title + " tamamlandı: Net Kalan Dosya Borcu **" + IcraMotor.paraBicimle(((Number)kapakResult.get("kalanBorcKurus")).longValue()) + " TL**" + (Boolean.TRUE.equals(kapakResult.get("afUygulandiMi")) ? " (Şartlı faiz affı indirimi: -" + IcraMotor.paraBicimle(((Number)kapakResult.get("afIndirimKurus")).longValue()) + " TL)." : "."));
            kartlar.add(kart("kapak_tablosu", title, kapakResult));
        }
        else if (normMsg.contains("HACIZ SIRASI") || normMsg.contains("GERCEK SIRA") || normMsg.contains("IYIMSER SIRA") || normMsg.contains("TAKYIDAT SIRA")) {
            if (masa.foyler.isEmpty()) ornekPortfoyYukle(masa);
            IcraFoy hedef = hedefFoyBul(masa, msg, aktifFoyId);
            // Order 5 is used when the message names none.
            int hamSira = 5;
            Matcher mS = Pattern.compile("(?iu)(?:s[ıi]ra)\\s*[:=]?\\s*(\\d{1,3})").matcher(msg);
            if (mS.find()) { try { hamSira = Integer.parseInt(mS.group(1)); } catch (Exception ignored) { } }

            List<LocalDate> serhTarihleri = new ArrayList<>();
            Matcher mD = Pattern.compile("(\\d{1,2}[./-]\\d{1,2}[./-]\\d{4})").matcher(msg);
            while (mD.find()) {
                LocalDate d = IcraMotor.tarihCoz(mD.group(1));
                if (d != null) serhTarihleri.add(d);
            }
            // Mesajda tarih yoksa dosyanın ilk haciz kaydı kullanılır
            if (serhTarihleri.isEmpty() && hedef != null && !hedef.hacizler.isEmpty()) {
                HacizKaydi ilkKayit = hedef.hacizler.get(0);
                // The file's first seizure replaces both the dates and the order number, so an
                // order given in a message without dates is overridden when the file has a
                // seizure.
                hamSira = ilkKayit.hamSira;
                for (String s : ilkKayit.oncekiSerhTarihleri) {
                    LocalDate d = IcraMotor.tarihCoz(s);
                    if (d != null) serhTarihleri.add(d);
                }
            }

            Map<String, Object> siraResult = IcraMotor.gercekHacizSirasiHesapla(hamSira, serhTarihleri, bugun);
            metinler.add(String.valueOf(siraResult.get("yorum")));
            kartlar.add(kart("sira_analizi", "TAKBİS / EGM Gerçek (İyimser) Haciz Sırası Analizi", siraResult));
        }
        else if ((normMsg.contains("89/1 CEVABI") || normMsg.contains("BLOKE EDILMISTIR") || normMsg.contains("HESABI BULUN"))) {
            // This branch is reached only when no attachment took the bank path, so the message
            // text itself is analysed.
            IcraFoy hedef = hedefFoyBul(masa, msg, aktifFoyId);
            BorcluTaraf ilk = hedef != null && !hedef.borclular.isEmpty() ? hedef.borclular.get(0) : new BorcluTaraf();
            // The finalized flag is written in the opposite order from the attachment path but
            // means the same: no file, or a finalized first debtor.
            Map<String, Object> res = IcraMotor.ayristirBanka89_1(msg, hedef != null ? hedef.alacakliAd : "", ilk.ad, hedef == null || !ilk.kesinlesmeTarihi.isEmpty());
            kartlar.add(kart("banka_89_1_analizi", "89/1 Banka Cevabı & 13 Güvenlik Engeli Denetimi", res));
            if ("paranin_istenmesi".equals(res.get("onerilenIslem")) && hedef != null) {
                kartlar.add(onayKuyruguKarti(Collections.singletonList(kuyrugaUdfEkle(masa, hedef, "paranin_istenmesi", res.get("bankaAdi") + " Bloke Paranın Celbi (" + res.get("blokeTutarMetin") + ")", hedef.icraDairesi + " " + hedef.esasNo + " — " + res.get("bankaAdi") + " (" + res.get("blokeTutarMetin") + ") paranın celbi onaylansın mı?", "ICR_AVUKAT_PORTAL_GENEL_TALEP", 0L, null, rol, onaylayanAd, res)), rol));
                metinler.add("89/1 cevabı olumlu ve engelsiz doğrulandı; paranın celbi talebi onay kuyruğuna eklendi.");
            } else {
                metinler.add("89/1 banka cevabı incelendi (" + res.get("durum") + ")." + (Boolean.TRUE.equals(res.get("engelliMi")) ? " Tespit edilen güvenlik engeli nedeniyle otomatik talep üretilmedi." : ""));
            }
        }
        else if ((normMsg.contains("ITIRAZ") || normMsg.contains("ARABULUCULUK") || normMsg.contains("ICRA HUKUK") || normMsg.contains("IHM CEVAP") || normMsg.contains("KARSILIKSIZ CEK") || normMsg.contains("CEK SIKAYET") || normMsg.contains("ICRA CEZA") || normMsg.contains("TAAHHUDU IHLAL") || normMsg.contains("DAVA PAKETI"))) {
            // Sub-branches choose one petition type, and the first matching keyword group decides.
            if (masa.foyler.isEmpty()) ornekPortfoyYukle(masa);
            IcraFoy hedef = hedefFoyBul(masa, msg, aktifFoyId);

            // The cheque branch takes the first file flagged cekDayanakMi over the message's
            // target. If no file has the flag, the hedefFoyBul result stays.
            if (normMsg.contains("KARSILIKSIZ CEK") || normMsg.contains("CEK SIKAYET")) {
                // Çek dayanaklı dosya varsa hedef o olur
                for (IcraFoy f : masa.foyler) {
                    if (f.cekDayanakMi) { hedef = f; break; }
                }
                // This type is queued with an empty decision question, unlike the other types
                // here.
                KuyrukIslem udfCekSikayet = kuyrugaUdfEkle(masa, hedef, "karsiliksiz_cek_sikayeti", "Karşılıksız Çek Şikayet Dilekçesi (5941 s.K. m.5)", "", "CZM_ICRA_CEZA_DAVA_BASVURU", 0L, null, rol, onaylayanAd, null);
                metinler.add((hedef != null ? hedef.icraDairesi + " " + hedef.esasNo : "Çek takibi") + " için **5941 s. Çek Kanunu m.5** karşılıksız çek şikayet dilekçesi (çek düzenleme yasağı tedbiri + adli para cezası istemli, İİK m.347 3 ay/1 yıl hak düşürücü süre denetimli) hazırlandı.");
                kartlar.add(onayKuyruguKarti(Collections.singletonList(udfCekSikayet), rol));
            } else if (normMsg.contains("KIYMET TAKDIR")) {
                // Reached only when the message also matched one of the outer objection keywords,
                // such as ITIRAZ.
                KuyrukIslem udfKiymetItiraz = kuyrugaUdfEkle(masa, hedef, "kiymet_takdirine_itiraz", "Kıymet Takdirine İtiraz (Şikayet) Dilekçesi (İİK m.128/a)", "", "HKM_DAVA_DILEKCESI", 0L, null, rol, onaylayanAd, null);
                metinler.add((hedef != null ? hedef.icraDairesi + " " + hedef.esasNo : "Dosya") + " için **İİK m.128/a (7 günlük yasal süre)** kıymet takdirine itiraz dilekçesi (.udf) hazırlandı.");
                kartlar.add(onayKuyruguKarti(Collections.singletonList(udfKiymetItiraz), rol));
            } else if (normMsg.contains("ICRA HUKUK") || normMsg.contains("IHM CEVAP") || normMsg.contains("CEVAP DILEKCE")) {
                // Like the cheque branch, the reply petition prefers the first file with a pending
                // enforcement-court case.
                for (IcraFoy f : masa.foyler) {
                    if (f.ihmDavaVar) { hedef = f; break; }
                }
                KuyrukIslem udfIhm = kuyrugaUdfEkle(masa, hedef, "ihm_cevap_dilekcesi", "İcra Hukuk Mahkemesi Cevap Dilekçesi (%20 Tazminat İstemli)", "", "HKM_CEVAP_DILEKCESI", 0L, null, rol, onaylayanAd, null);
                metinler.add((hedef != null ? hedef.icraDairesi + " " + hedef.esasNo : "Dosya") + " için borçlunun açtığı İcra Hukuk davasına karşı **davanın reddi ve asgari %20 kötüniyet/inkâr tazminatı** istemli Cevap Dilekçesi (.udf) hazırlandı.");
                kartlar.add(onayKuyruguKarti(Collections.singletonList(udfIhm), rol));
            } else if (normMsg.contains("ICRA CEZA") || normMsg.contains("TAAHHUDU IHLAL")) {
                // The three-month complaint deadline is counted from today, not from a recorded
                // breach date.
                Map<String, Object> sikayetSuresi = IcraMotor.iikSureHesapla(bugun, 3, "ay", false, "İİK m.340 · m.347", "Taahhüdü İhlal Şikayet Süresi (3 Ay)");
                KuyrukIslem udfCezaSikayet = kuyrugaUdfEkle(masa, hedef, "icra_ceza_sikayet", "İİK m.340 Taahhüdü İhlal İcra Ceza Şikayet Dilekçesi", (hedef != null ? hedef.icraDairesi + " " + hedef.esasNo : "Dosya") + " için İcra Ceza şikayet dilekçesi (.udf) onaylansın mı?", "CZM_ICRA_CEZA_DAVA_BASVURU", 0L, null, rol, onaylayanAd, null);
                metinler.add("İİK m.340 ödeme şartını ihlal şikayet dilekçesi (.udf) hazırlandı (İİK m.347 3 aylık şikayet son günü: " + sikayetSuresi.get("sonGun") + ").");
                kartlar.add(onayKuyruguKarti(Collections.singletonList(udfCezaSikayet), rol));
            } else {
                // İtiraz davası süreleri ve gerekirse zorunlu arabuluculuk paketi
                LocalDate itirazTarihi = IcraMotor.tarihCoz(hedef != null && !hedef.borclular.isEmpty() ? hedef.borclular.get(0).itirazTebligTarihi : "");
                // The objection date comes from the first debtor. When it is missing or
                // unparseable, it becomes 10 days before today.
                if (itirazTarihi == null) itirazTarihi = bugun.minusDays(10);

                Map<String, Object> sureM67 = IcraMotor.iikSureHesapla(itirazTarihi, 1, "yil", false, "İİK m.67", "İtirazın İptali Dava Süresi (1 Yıl)");
                Map<String, Object> sureM68 = IcraMotor.iikSureHesapla(itirazTarihi, 6, "ay", false, "İİK m.68", "İtirazın Kaldırılması Süresi (6 Ay)");

                // The mediation form, when needed, is queued before the suit petition, so it
                // appears first in the card.
                List<KuyrukIslem> islemler = new ArrayList<>();
                // Mediation is mandatory only for these four dispute types. It is false when no
                // file matched, so hedef is non-null wherever arabuluculukZorunlu is true.
                boolean arabuluculukZorunlu = (hedef != null && ("ticari".equalsIgnoreCase(hedef.uyusmazlikTuru) || "kira".equalsIgnoreCase(hedef.uyusmazlikTuru) || "tuketici".equalsIgnoreCase(hedef.uyusmazlikTuru) || "isci".equalsIgnoreCase(hedef.uyusmazlikTuru)));

                // arabuluculukZorunlu is true only with a file, so hedef is not null inside this
                // block.
                if (arabuluculukZorunlu) {
                    islemler.add(kuyrugaUdfEkle(masa, hedef, "arabuluculuk_basvuru", "Zorunlu Arabuluculuk Başvuru Formu (" + hedef.esasNo + ")", hedef.icraDairesi + " " + hedef.esasNo + " için dava şartı Arabuluculuk Başvuru Formu onaylansın mı?", "ARB_TALEP_DILEKCESI", 0L, null, rol, onaylayanAd, null));
                }

                // m.68 belgesi varsa ve iptal istenmediyse m.68 kaldırma davası, değilse m.67 iptal davası
                String davaTur = (hedef != null && hedef.m68BelgesiVar && !normMsg.contains("IPTAL")) ? "itiraz_kaldirilmasi_dava" : "itiraz_iptali_dava";
                // The suit type chosen just above also sets the title. Both items go into one
                // queue card, with the mediation form first.
                islemler.add(kuyrugaUdfEkle(masa, hedef, davaTur, "itiraz_kaldirilmasi_dava".equals(davaTur) ? "İİK m.68 İtirazın Kaldırılması Dava Dilekçesi" : "İİK m.67 İtirazın İptali ve %20 İnkâr Tazminatı Dava Dilekçesi", (hedef != null ? hedef.icraDairesi + " " + hedef.esasNo : "Dosya") + " için dava dilekçesi (.udf) onaylansın mı?", "HKM_DAVA_DILEKCESI", 0L, null, rol, onaylayanAd, null));

                Map<String, Object> resDava = new LinkedHashMap<>();
                resDava.put("esasNo", hedef != null ? hedef.esasNo : "");
                resDava.put("icraDairesi", hedef != null ? hedef.icraDairesi : "");
                resDava.put("uyusmazlikTuru", hedef != null ? hedef.uyusmazlikTuru : "ticari");
                resDava.put("arabuluculukZorunlu", arabuluculukZorunlu);
                resDava.put("sureM67", sureM67);
                resDava.put("sureM68", sureM68);
                resDava.put("ictihatAramaUrl", "https://hukuk.ornekyazilim.example/ictihat?q=" + URLEncoder.encode("itirazın iptali icra inkar tazminatı İİK 67", StandardCharsets.UTF_8));
                resDava.put("arabulucuPortalUrl", "https://arabulucu.ornekyazilim.example/");

                metinler.add((hedef != null ? hedef.icraDairesi + " " + hedef.esasNo : "İtirazlı dosya") + " için İcra → Dava/Arabuluculuk köprüsü kuruldu: İİK m.68 son gün **" + sureM68.get("sonGun") + "**, İİK m.67 son gün **" + sureM67.get("sonGun") + "**" + (arabuluculukZorunlu ? "; zorunlu arabuluculuk başvuru formu + dava dilekçesi (.udf) kuyruğa eklendi." : "; dava dilekçesi (.udf) kuyruğa eklendi."));
                kartlar.add(kart("dava_koprusu", "İcra → Zorunlu Arabuluculuk & İtiraz Davası Köprüsü", resDava));
                kartlar.add(onayKuyruguKarti(islemler, rol));
            }
        }
        else if (!(normMsg.contains("BUYAPAR") || normMsg.contains("ICRAMATIK") || normMsg.contains("KAYITMATIK")) && (normMsg.contains("21/2") || normMsg.contains("MADDE 21") || normMsg.contains("M.35") || normMsg.contains("35'E GORE") || normMsg.contains("MADDE 35") || normMsg.contains("TEBLIGE CIKAR") || normMsg.contains("TEBLIGAT TALEBI") || normMsg.contains("ADRES ARASTIR") || normMsg.contains("KESINLESTIR") || normMsg.contains("MAAS HACZI") || normMsg.contains("ARAC HACZI") || normMsg.contains("YAKALAMA") || normMsg.contains("TAPU HACZI") || normMsg.contains("TAKBIS") || normMsg.contains("89/1") || normMsg.contains("89/2") || normMsg.contains("BANKA HACZI") || normMsg.contains("REDDIYAT") || normMsg.contains("PARANIN ISTENMESI") || normMsg.contains("IBAN AKTAR") || normMsg.contains("AVANS IADE") || normMsg.contains("YENILEME") || normMsg.contains("SATIS") || normMsg.contains("TASINIR HACZI") || normMsg.contains("HARICEN TAHSIL") || normMsg.contains("FEK"))) {
            // Talep türü mesajdan seçilir; maaş haczinde işyerinin DETSİS kodu aranır
            if (masa.foyler.isEmpty()) ornekPortfoyYukle(masa);
            // Generic request branch: the folded message chooses one petition type by the first
            // keyword that matches in the chain below, and finalization is the default.
            IcraFoy hedef = hedefFoyBul(masa, msg, aktifFoyId);
            BorcluTaraf ilk = hedef != null && !hedef.borclular.isEmpty() ? hedef.borclular.get(0) : new BorcluTaraf();
            long masraf = 0L;
            List<String> uyarilar = new ArrayList<>();
            Map<String, Object> ekVeri = new LinkedHashMap<>();
            String tur;
            String baslik;
            String evrakKodu;

            // Order matters in this chain: 'YAKALAMA' is tested before 'ARAC HACZI' and '89/2'
            // before '89/1', so the more specific request wins.
            if (normMsg.contains("21/2") || normMsg.contains("MADDE 21")) {
                tur = "tk21_2";
                baslik = "T.K. m.21/2 Şerhli Ödeme Emri Tebliğ Talebi";
                evrakKodu = "ICR_21/2_TBL_TLP";
                // Expenses are in kuruş; the service advance is 265,00 TL. Types that leave masraf
                // at 0 are queued with no estimated cost.
                masraf = IcraMotor.TEBLIGAT_AVANSI_BIRIM_KURUS;
                // Only the m.21/2 and m.35 types fill uyarilar, so only they can be queued with
                // blockers. Every other type prepared by the lawyer is approved at once.
                uyarilar = IcraMotor.denetleTk21_2("bila".equalsIgnoreCase(ilk.tebligDurumu), ilk.tk21IsEmriVar, !ilk.kesinlesmeTarihi.isEmpty(), "teblig".equalsIgnoreCase(ilk.tebligDurumu), ilk.vefat, ilk.mernisVar, !"yok".equalsIgnoreCase(ilk.itirazDurumu));
            } else if (normMsg.contains("M.35") || normMsg.contains("35'E GORE") || normMsg.contains("MADDE 35")) {
                tur = "tk35";
                baslik = "T.K. m.35 Tebliğ Talebi";
                evrakKodu = "ICR_AVUKAT_PORTAL_TEBLIGAT_TALEP";
                masraf = IcraMotor.TEBLIGAT_AVANSI_BIRIM_KURUS;
                uyarilar = IcraMotor.denetleTk35("bila".equalsIgnoreCase(ilk.tebligDurumu), ilk.tk35IsEmriVar, "teblig".equalsIgnoreCase(ilk.tebligDurumu), ilk.vefat, !"yok".equalsIgnoreCase(ilk.itirazDurumu));
            } else if (normMsg.contains("ADRES ARASTIR")) {
                tur = "adres_arastirma";
                baslik = "T.K. m.35/son Kurum Adres Araştırması Talebi (GİB/SGK/GSM/Abonelik)";
                evrakKodu = "ICR_AVUKAT_PORTAL_GENEL_TALEP";
            } else if (normMsg.contains("TEBLIGE CIKAR") || normMsg.contains("TEBLIGAT TALEBI")) {
                tur = "tebligat_talebi";
                baslik = "Ödeme / İcra Emrinin Tebliğe Çıkartılması Talebi";
                evrakKodu = "ICR_AVUKAT_PORTAL_TEBLIGAT_TALEP";
                masraf = IcraMotor.TEBLIGAT_AVANSI_BIRIM_KURUS;
            } else if (normMsg.contains("MAAS HACZI")) {
                tur = "maas_haczi";
                // The workplace stored on the debtor is looked up first; without one, the whole
                // message is searched.
                Map<String, String> detsis = IcraMotor.detsisBul(!ilk.sgkIsyeri.isEmpty() ? ilk.sgkIsyeri : msg);
                if (!detsis.isEmpty()) {
                    ekVeri.put("kurumAdi", detsis.get("kurumAdi"));
                    ekVeri.put("detsisNo", detsis.get("detsisNo"));
                }
                baslik = "Maaş Haczi Müzekkeresi Talebi" + (detsis.containsKey("detsisNo") ? " (DETSİS: " + detsis.get("detsisNo") + ")" : "");
                evrakKodu = "ICR_AVUKAT_PORTAL_HACIZ_TALEP";
                masraf = IcraMotor.TEBLIGAT_AVANSI_BIRIM_KURUS;
            } else if (normMsg.contains("YAKALAMA")) {
                tur = "arac_yakalama";
                baslik = "Kaydi Hacizli Araca Fiilî Yakalama Şerhi Konulması Talebi";
                evrakKodu = "ICR_AVUKAT_PORTAL_HACIZ_TALEP";
            } else if (normMsg.contains("ARAC HACZI")) {
                tur = "arac_haczi";
                baslik = "EGM Araç Kaydi Haciz Talebi";
                evrakKodu = "ICR_AVUKAT_PORTAL_HACIZ_TALEP";
            } else if (normMsg.contains("TAPU HACZI") || normMsg.contains("TAKBIS")) {
                tur = "tapu_haczi";
                baslik = "İİK m.91 TAKBİS Taşınmaz Haciz ve Tapu Kaydı Celbi Talebi";
                evrakKodu = "ICR_AVUKAT_PORTAL_HACIZ_TALEP";
            } else if (normMsg.contains("89/2")) {
                tur = "banka_89_2";
                baslik = "İİK m.89/2 İkinci Haciz İhbarnamesi Talebi";
                evrakKodu = "ICR_AVUKAT_PORTAL_HACIZ_TALEP";
                masraf = IcraMotor.TEBLIGAT_AVANSI_BIRIM_KURUS;
            } else if (normMsg.contains("89/1") || normMsg.contains("BANKA HACZI")) {
                tur = "banka_89_1";
                baslik = "Tespit Edilemeyen Hesaplar Dahil Çoklu Banka İİK m.89/1 Haciz Talebi";
                evrakKodu = "ICR_89_1_HCZ_IHBR_TLP";
                // This type has its own fixed estimate instead of the service advance.
                masraf = 79500L;
            } else if (normMsg.contains("REDDIYAT") || normMsg.contains("PARANIN ISTENMESI") || normMsg.contains("IBAN AKTAR")) {
                tur = "paranin_istenmesi";
                // The cash-office amount is passed only when the file has one; otherwise ekVeri
                // stays empty.
                if (hedef != null && hedef.icraKasasiReddiyatKurus > 0) {
                    ekVeri.put("bankaAdi", "İcra Dosyası Kasası");
                    ekVeri.put("blokeTutarMetin", IcraMotor.paraBicimle(hedef.icraKasasiReddiyatKurus) + " TL");
                }
                baslik = "İİK m.9/2 Reddiyat / Paranın Kayıtlı IBAN'a Aktarılması Talebi";
                evrakKodu = "ICR_AVUKAT_PORTAL_GENEL_TALEP";
            } else if (normMsg.contains("AVANS IADE")) {
                tur = "avans_iadesi";
                baslik = "Bakiye Gider Avansının Kayıtlı IBAN'a İadesi Talebi";
                evrakKodu = "ICR_AVUKAT_PORTAL_GENEL_TALEP";
            } else if (normMsg.contains("YENILEME")) {
                tur = "yenileme";
                baslik = "İİK m.78 Dosya Yenileme ve Yenileme Emri Tebliği Talebi";
                evrakKodu = "ICR_AVUKAT_PORTAL_GENEL_TALEP";
                masraf = IcraMotor.TEBLIGAT_AVANSI_BIRIM_KURUS;
            } else if (normMsg.contains("SATIS")) {
                tur = "satis_paketi";
                baslik = "İİK m.106 Muhafaza, Kıymet Takdiri ve Satış Talebi";
                evrakKodu = "ICR_AVUKAT_PORTAL_GENEL_TALEP";
            } else if (normMsg.contains("HARICEN TAHSIL") || normMsg.contains("FEK")) {
                tur = "haricen_tahsil_fek";
                baslik = "Haricen Tahsilat Bildirimi ve Haciz Fek Talebi";
                evrakKodu = "ICR_HCZ_KLDR";
            } else if (normMsg.contains("TASINIR HACZI")) {
                tur = "tasinir_haczi";
                baslik = "İİK m.78 / m.85 Taşınır Haczi Talebi";
                evrakKodu = "ICR_AVUKAT_PORTAL_HACIZ_TALEP";
            } else {
                // Reached for 'KESINLESTIR', the only keyword of the outer test without a branch
                // of its own.
                tur = "kesinlestirme";
                baslik = "Takibin Kesinleştirilmesi Talebi";
                evrakKodu = "ICR_AVUKAT_PORTAL_GENEL_TALEP";
            }

            KuyrukIslem islem = kuyrugaUdfEkle(masa, hedef, tur, baslik, (hedef != null ? hedef.icraDairesi + " " + hedef.esasNo : "Dosya") + " — " + baslik + " onaylansın mı?", evrakKodu, masraf, uyarilar, rol, onaylayanAd, ekVeri);
            metinler.add((hedef != null ? hedef.icraDairesi + " " + hedef.esasNo : "Dosya") + " için **" + baslik + "** (.udf) hazırlandı" + (uyarilar.isEmpty() ? " (.udf indirme, e-imza ve UYAP sahnelemeye hazır)." : "; ön-denetim uyarısını kontrol edin: " + String.join(" · ", uyarilar)));
            kartlar.add(onayKuyruguKarti(Collections.singletonList(islem), rol));
        }
        else if (normMsg.contains("TOPLU XML") || normMsg.contains("EXCHANGE") || normMsg.contains("BUYAPAR") || normMsg.contains("ICRAMATIK") || normMsg.contains("KAYITMATIK")) {
            // Also reached by the table-export keywords, which were kept out of the generic
            // request branch above.
            if (masa.foyler.isEmpty()) ornekPortfoyYukle(masa);
            // For those keywords, '21/2' or '89' in the same message choose a table template
            // instead of a petition.
            if (normMsg.contains("BUYAPAR") || normMsg.contains("ICRAMATIK") || normMsg.contains("KAYITMATIK")) {
                // Buyapar/icraMatik uyumlu toplu işlem tablosu
                String kod = normMsg.contains("MAAS") ? "maas" : (normMsg.contains("89") ? "89_1" : (normMsg.contains("21/2") ? "tk21_2" : (normMsg.contains("KAYITMATIK") ? "kayitmatik" : "genel")));
                // The template code is chosen from MAAS, then 89, then 21/2, then the
                // record-keeping keyword, and 'genel' otherwise.
                String tsv = IcraMotor.buyaparTabloUret(masa.foyler, kod);
                Map<String, Object> oz = new LinkedHashMap<>();
                oz.put("sablon", kod);
                oz.put("satirSayisi", masa.foyler.size());
                oz.put("tsv", tsv);
                metinler.add(masa.foyler.size() + " föy için `icraMatik / Buyapar` (" + kod + " şablonu, sabit 8 sütun + ek sütunlar) aktarım tablosu üretildi.");
                kartlar.add(kart("tablo_paketi", "icraMatik / Buyapar Uyumlu Toplu İşlem Tablosu", oz));
            } else {
                // Exchange.dtd v1.1 toplu XML üret
                String exchangeXml = IcraMotor.uretExchangeXml(masa.foyler, masa.buroBilgi);
                // The generated package covers every file on the desk, closed ones included.
                KuyrukIslem xmlIslem = kuyrugaXmlEkle(masa, masa.foyler, exchangeXml, rol, onaylayanAd);
                metinler.add(masa.foyler.size() + " föy için UYAP `Exchange.dtd` v1.1 Toplu e-Takip XML dosyası üretildi.");
                kartlar.add(xmlPaketiKarti(xmlIslem));
            }
        }
        else if (normMsg.contains("KUYRUK") || normMsg.contains("ONAY BEKLEYEN") || normMsg.contains("HAZIRLANAN BELGE")) {
            metinler.add("Hazırlanan toplam " + masa.kuyruk.size() + " belge bulunuyor.");
            kartlar.add(onayKuyruguKarti(masa.kuyruk, rol));
        }
        else if (normMsg.contains("FOYLER") || normMsg.contains("DOSYALAR") || normMsg.contains("PORTFOY") || normMsg.contains("LISTELE")) {
            if (masa.foyler.isEmpty()) ornekPortfoyYukle(masa);
            metinler.add("Çalışma masasında " + masa.foyler.size() + " icra föyü kayıtlı.");
            kartlar.add(foyListesiKarti(masa.foyler));
        }
        else if (normMsg.contains("SURE") || normMsg.contains("SON GUN") || normMsg.contains("TEBLIG")) {
            LocalDate tebTarihi = null;
            Matcher mTebDate = Pattern.compile("(\\d{1,2}[./-]\\d{1,2}[./-]\\d{4})").matcher(msg);
            if (mTebDate.find()) tebTarihi = IcraMotor.tarihCoz(mTebDate.group(1));
            if (tebTarihi == null) tebTarihi = bugun;
            boolean uets = normMsg.contains("UETS") || normMsg.contains("E-TEBLIGAT") || normMsg.contains("ETEBLIGAT");

            // Ödeme emri örneğine göre süre şablonu seçilir (varsayılan Örnek 7)
            String sablon = normMsg.contains("ORNEK 10") || normMsg.contains("KAMBIYO") ? "10" :
                            (normMsg.contains("ORNEK 13") || normMsg.contains("KIRA") ? "13" :
                            (normMsg.contains("ORNEK 14") || normMsg.contains("TAHLIYE") ? "14" : "7"));

            // Form 7 is the default. 10, 13 and 14 are chosen by form number or by the words for
            // bills of exchange, rent and eviction. Without a date in the message, today is the
            // service date.
            Map<String, Object> sureler = IcraMotor.odemeEmriSureleri(sablon, tebTarihi, uets);
            metinler.add("Örnek " + sablon + (uets ? " (UETS e-Tebligat +5 gün dahil)" : "") + " için İİK m.18/1 ve m.19 (adli tatilde icra süreleri işler, resmi/dini bayramlar kaydırılır) süre hesabı yapıldı.");
            kartlar.add(kart("sure_tablosu", "İİK Tebligat ve Kesinleşme Süre Hesabı (Örnek " + sablon + ")", sureler));
        }
        // Any earlier text, even just the cash-office warning, suppresses both the LLM answer and
        // the help text.
        if (metinler.isEmpty()) {
            String asistanCevabi = opsiyonelLlmDanisman(masa, rol, msg);
            if (!asistanCevabi.isEmpty()) {
                metinler.add(asistanCevabi);
            } else {
                metinler.add("Doğal dille icra dosyalarınızı takip edebilirsiniz:\n" +
                    "• **Dosya & Radar:** \"Örnek açık dosyaları yükle\", \"Bugün acil ne var?\", \"Haftalık sorgusu gelen ve düşecek hacizleri göster\"\n" +
                    "• **Talep & Dilekçe (.udf):** \"Bakırköy 16. İcra 2026/4512 için 21/2 tebliğ talebi hazırla\", \"Maaş haczi hazırla\", \"Karşılıksız çek şikayeti hazırla\"\n" +
                    "• **Hesap & Taahhüt:** \"2026/4512 kapak hesabı yap (%50 faiz affı)\", \"4 taksitli İİK m.340 taahhüt tutanağı hazırla\", \"Gerçek haciz sırasını hesapla\"\n" +
                    "• **İtiraz & 89/1:** Banka 89/1 cevap metnini veya UYAP Excel (.xlsx) tablosunu bırakın ya da \"İtiraz gelen dosya için arabuluculuk ve dava paketini hazırla\" yazın.");
            }
        }

        // The reply is returned, not stored; apiIcra adds it to the history and saves.
        SohbetMesaj cevap = new SohbetMesaj();
        cevap.id = kisaId("msg");
        cevap.gonderenRol = "asistan";
        cevap.gonderenAd = "Ornekyazilim İcra Asistanı";
        cevap.metin = String.join("\n\n", metinler);
        cevap.zaman = ZonedDateTime.now(IcraMotor.TR_SAAT_DILIMI).format(DateTimeFormatter.ofPattern("HH:mm"));
        cevap.kartlar.addAll(kartlar);
        return cevap;
    }

  /** Serbest Türkçe metinden föy çıkarımı. */
  private static IcraFoy dogalDildenFoyCikar(String metin, Map<String, String> b) {
    // Extracts one file from free text with regular expressions, fills defaults for everything not
    // found, and always adds exactly one debtor.
    IcraFoy f = new IcraFoy();
    f.id = kisaId("foy");
    // foyNo is 'FOY-' plus a random number from 100 to 999, so two files can share one.
    f.foyNo = "FOY-" + (100 + RASTGELE.nextInt(900));
    String m = IcraMotor.katlaTr(metin);
    // The court pattern needs a word, an optional 'anadolu', a one- or two-digit number and
    // 'icra'. Without a match, the on-duty office name is used.
    Matcher d =
        Pattern.compile("(?iu)([a-zçğıöşüA-ZÇĞİÖŞÜ]+(?:\\s+anadolu)?\\s+\\d{1,2}\\.?\\s*icra(?:\\s+dairesi)?)")
            .matcher(metin);
    f.icraDairesi = d.find() ? IcraMotor.daireAdiNormalize(d.group(1)) : "İstanbul Nöbetçi İcra Dairesi";
    // Esas numbers may have spaces around the dash or slash, such as '2026 - 4512';
    // esasNoNormalize produces the stored form.
    Matcher e = Pattern.compile("\\b(20\\d{2}\\s*[-/]\\s*\\d{1,7})\\b").matcher(metin);
    if (e.find()) f.esasNo = IcraMotor.esasNoNormalize(e.group(1));
    // Senet/kambiyo/çek → 10, kira → 13, ilamlı → 4-5, diğerleri → 7.
    f.ornekNo =
        m.contains("ORNEK 10") || m.contains("KAMBIYO") || m.contains("SENET") || Pattern.compile("\\bCEK").matcher(m).find()
            ? "10"
            : m.contains("ORNEK 13") || m.contains("KIRA") ? "13"
            : m.contains("ILAMLI") || m.contains("ORNEK 4") ? "4-5" : "7";
    // Only the '4-5' form marks the file as a judgment-based enforcement.
    f.takipTuru = "4-5".equals(f.ornekNo) ? "ilamli" : "ilamsiz";
    f.uyusmazlikTuru =
        "13".equals(f.ornekNo) ? "kira"
            : m.contains("TICARI") || m.contains("FATURA") ? "ticari" : "genel";
    long tutar = Services.tutarKurusCoz(metin);
    f.asilAlacakKurus = tutar > 0 ? tutar : 10_000_000L; // varsayılan 100.000,00 TL
    // Commercial or form-10 files get the commercial advance rate, and all others the statutory
    // rate.
    f.yillikFaizOrani = "ticari".equals(f.uyusmazlikTuru) || "10".equals(f.ornekNo)
        ? IcraMotor.TICARI_AVANS_FAIZI_YILLIK : IcraMotor.YASAL_FAIZ_YILLIK;
    String bugun = IcraMotor.tarihYaz(LocalDate.now(IcraMotor.TR_SAAT_DILIMI));
    f.takipTarihi = bugun;
    f.sonIslemTarihi = bugun;
    f.sonKesiciTarih = bugun;
    // The creditor name is matched lazily, up to 45 characters, and stops before a debtor keyword,
    // an id word, an amount in TL, 'örnek', 'föy' or the end of the text. Fewer than 3 characters
    // means no match.
    Matcher alx =
        Pattern.compile("(?iu)alacakl[ıi]\\s*[:=]?\\s*([A-ZÇĞİÖŞÜa-zçğıöşü0-9.\\s]{3,45}?)(?=\\s+(?:bor[çc]lu|tc|vkn|\\d+(?:[.,]\\d+)*\\s*tl|örnek|föy)|\\s*$)")
            .matcher(metin);
    f.alacakliAd = alx.find() ? alx.group(1).trim() : b.getOrDefault("varsayilanAlacakli", "Alacaklı Müvekkil");
    f.alacakliIban = b.getOrDefault("iban", "");
    BorcluTaraf bor = new BorcluTaraf();
    // The debtor pattern stops at similar markers, and also at an opening bracket, a 10- or
    // 11-digit number or 'fatura'.
    Matcher bx =
        Pattern.compile("(?iu)bor[çc]lu\\s*[:=]?\\s*([A-ZÇĞİÖŞÜa-zçğıöşü.\\s]{3,45}?)(?=\\s+(?:alacakl[ıi]|tc|vkn|\\(|\\d{10,11}|\\d+(?:[.,]\\d+)*\\s*tl|örnek|fatura|föy)|\\s*$)")
            .matcher(metin);
    bor.ad = bx.find() ? bx.group(1).trim() : "Borçlu Taraf";
    // The first 10- or 11-digit group anywhere in the text becomes the debtor's id.
    Matcher tc = Pattern.compile("\\b(\\d{10,11})\\b").matcher(metin);
    if (tc.find()) bor.tcknVkn = tc.group(1);
    bor.tur = bor.tcknVkn.length() == 10 ? "tuzel" : "gercek";
    f.borclular.add(bor);
    return f;
  }

  /** Opsiyonel LLM danışmanı; yapılandırma yoksa veya hata olursa boş döner. */
  private static String opsiyonelLlmDanisman(Masa m, String rol, String soru) {
    // Returns "" unless Orchestrator.CFG has 'llm.api.key'. Any exception, including a network
    // error or an answer without content, also gives "", so the caller then shows the help text.
    try {
      if (Orchestrator.CFG == null || !Orchestrator.CFG.has("llm.api.key")) return "";
      String model = Services.cikarimModeli(Orchestrator.CFG);
      // The system message carries only the role and the file and queue counts, not any file
      // contents.
      String sistemMesaji =
          "Sen takip.example İcra Takip Masası asistanısın. Kullanıcı rolü: "
              + rol
              + " (föy sayısı: "
              + m.foyler.size()
              + ", onay bekleyen kuyruk: "
              + m.kuyruk.size()
              + "). Kısa, net Türkçe yanıt ver. ASLA ezberden Yargıtay esas/karar künyesi veya takvim/faiz "
              + "rakamı uydurma; hesap gerekiyorsa kullanıcıya 'kapak hesabı yap' veya 'süre hesapla' "
              + "komutunu öner.";
      // Builds a chat-style body with a system message, the user's text and temperature 0.1. Every
      // string passes through Services.jstr before it is placed in the JSON.
      String istek =
          "{\"model\":"
              + Services.jstr(model)
              + ",\"messages\":[{\"role\":\"system\",\"content\":"
              + Services.jstr(sistemMesaji)
              + "},{\"role\":\"user\",\"content\":"
              + Services.jstr(soru)
              + "}],\"temperature\":0.1}";
      String yanit = Services.extractJsonContent(Services.llmIstek(Orchestrator.CFG, istek));
      return yanit == null ? "" : yanit.trim();
    } catch (Exception e) {
      return "";
    }
  }

  private static List<Map<String, Object>> tumRadarAnaliz(Masa m, LocalDate bugun) {
    // Joins the cards of every file in desk order, using one shared reference day. Closed files
    // add none.
    List<Map<String, Object>> out = new ArrayList<>();
    for (IcraFoy f : m.foyler) out.addAll(foyRadarAnaliz(f, bugun));
    return out;
  }

  // ── Kart yardımcıları ──
  private static Map<String, Object> kart(String tip, String baslik, Map<String, Object> veri) {
    // Every chat card has the same shape: tip names the kind, baslik is the title and veri holds
    // the payload.
    Map<String, Object> k = new LinkedHashMap<>();
    k.put("tip", tip);
    k.put("baslik", baslik);
    k.put("veri", veri);
    return k;
  }

  private static Map<String, Object> foyListesiKarti(List<IcraFoy> foyler) {
    // The title carries the file count, such as 'İcra Föyleri (6)'. Map.of makes the veri map
    // immutable.
    List<Map<String, Object>> l = new ArrayList<>();
    for (IcraFoy f : foyler) l.add(foyHaritasi(f));
    return kart("foy_listesi", "İcra Föyleri (" + l.size() + ")", Map.of("foyler", l));
  }

  private static Map<String, Object> onayKuyruguKarti(List<KuyrukIslem> islemler, String rol) {
    List<Map<String, Object>> l = new ArrayList<>();
    // Kartlar sohbet mesajında her iki role gider; imza sayfası bağlantısı yalnız avukatın durum kuyruğunda.
    for (KuyrukIslem i : islemler) l.add(kuyrukHaritasi(i, false));
    return kart("onay_kuyrugu", "Hazırlanan Belgeler ve Talepler (" + l.size() + ")", Map.of("islemler", l));
  }

  private static Map<String, Object> xmlPaketiKarti(KuyrukIslem i) {
    // Uses the package title as the card title and passes the item without signer data.
    Map<String, Object> h = kuyrukHaritasi(i, false);
    return kart("xml_paketi", i.baslik, h);
  }

    // ═══════════════════════════════════════════════════════════════════
    // HTTP UÇLARI — /api/icra/*
    // ═══════════════════════════════════════════════════════════════════

    static void apiIcra(HttpExchange ex) throws IOException {
        // Each check returns true when the request must stop here.
        if (Orchestrator.postDegil(ex)) return;
        if (Orchestrator.blocked(ex)) return;
        // The path is either '/api/icra/kur' or '/api/icra/<endpoint>/<masaId>'.
        String yol = ex.getRequestURI().getPath(); // /api/icra/<uc>/<masaId>

        if (yol.equals("/api/icra/kur")) {
            // Desk creation is rate-limited before the body is read.
            if (Orchestrator.hizAsildi(ex, "uret", 40)) return;
            // The body is capped at 512 KiB here and at 2 MiB for the other endpoints, and a null
            // result ends handling.
            Map<String, Object> g = Orchestrator.jsonGovde(ex, 512*1024); if (g==null) return;
            Masa m = new Masa();
            m.id = Orchestrator.yeniId();
            // The two roles get separate random tokens, and the creation response is built for the
            // lawyer.
            m.avukatToken = yeniAnahtar(); m.katipToken = yeniAnahtar();
            Map<String, Object> bMap = Services.obj(g.get("buroBilgi"));
            // Blank office values are skipped at creation, unlike 'buro-guncelle', which stores
            // them as empty strings.
            for (Map.Entry<String, Object> e : bMap.entrySet()) {
                String deger = Services.str(e.getValue()).trim();
                if (!deger.isEmpty()) m.buroBilgi.put(e.getKey(), deger);
            }
            // Only the boolean true loads the fixed portfolio; a string 'true' does not.
            if (Boolean.TRUE.equals(g.get("ornekYukle"))) ornekPortfoyYukle(m);
            SohbetMesaj karsilama = new SohbetMesaj();
            karsilama.id = kisaId("msg"); karsilama.gonderenRol = "asistan"; karsilama.gonderenAd = "imzala \u0130cra Asistan\u0131";
            karsilama.zaman = ZonedDateTime.now(IcraMotor.TR_SAAT_DILIMI).format(DateTimeFormatter.ofPattern("HH:mm"));
            karsilama.metin = "Do\u011fal dille icra dosyalar\u0131n\u0131z\u0131 takip edin. \u00dcstten UYAP'taki a\u00e7\u0131k icra dosyalar\u0131n\u0131z\u0131 getirebilir veya Excel (.xlsx) tablonuzu b\u0131rak\u0131p \u00e7al\u0131\u015faca\u011f\u0131n\u0131z dosyalar\u0131 belirleyebilirsiniz.";
            if (!m.foyler.isEmpty()) {
                karsilama.kartlar.add(foyListesiKarti(m.foyler));
                List<Map<String, Object>> analiz = tumRadarAnaliz(m, LocalDate.now(IcraMotor.TR_SAAT_DILIMI));
                if (!analiz.isEmpty()) karsilama.kartlar.add(kart("radar_kararlari", "\u0130\u0130K Dosya Radar\u0131 & Karar Sorular\u0131", Map.of("bulgular", analiz)));
            }
            m.mesajlar.add(karsilama);
            // The desk is complete before it is published in MASALAR and saved. Creation takes no
            // lock because no other request knows the new id yet.
            MASALAR.put(m.id, m);
            kaydet(m);
            Orchestrator.send(ex, 200, "application/json; charset=utf-8", jsonYaz(masaDurumYaniti(m, "avukat")).getBytes(StandardCharsets.UTF_8));
            return;
        }

        // Everything after '/api/icra/' is split at the first slash into endpoint and desk id. A
        // missing slash, or one at the start, gives 404.
        String rest = yol.substring("/api/icra/".length());
        int slash = rest.indexOf('/');
        if (slash <= 0) { Orchestrator.send(ex,404,"application/json", "{\"ok\":false,\"hata\":\"gecersiz-uc\"}".getBytes(StandardCharsets.UTF_8)); return; }
        String uc = rest.substring(0, slash);
        // The desk id is the rest of the path, trimmed, so a path with further slashes matches no
        // desk.
        String masaId = rest.substring(slash + 1).trim();
        Masa m = MASALAR.get(masaId);
        if (m == null) { Orchestrator.send(ex,404,"application/json", "{\"ok\":false,\"hata\":\"masa-bulunamadi\"}".getBytes(StandardCharsets.UTF_8)); return; }
        Map<String, Object> g = Orchestrator.jsonGovde(ex, 2*1024*1024); if (g==null) return;
        String token = Services.str(g.get("token")).trim();
        // An empty token never matches, even when a stored token is empty. Otherwise the lawyer
        // token is tested first.
        String rol = token.isEmpty() ? "" : token.equals(m.avukatToken) ? "avukat" : token.equals(m.katipToken) ? "katip" : "";
        if (rol.isEmpty()) { Orchestrator.send(ex,401,"application/json", "{\"ok\":false,\"hata\":\"yetkisiz\"}".getBytes(StandardCharsets.UTF_8)); return; }

        // Masa başına kilit: aynı masaya gelen eşzamanlı istekler sırayla işlenir.
        ReentrantLock kilit = masaKilidi(masaId);
        // The lock is taken after authentication and held for the whole endpoint, including disk
        // writes and document saves. The finally block releases it on every return and exception.
        kilit.lock();
        try {
        switch (uc) {
            case "durum": {
                // Read-only: the state is built and sent, and nothing is saved.
                Orchestrator.send(ex,200,"application/json; charset=utf-8", jsonYaz(masaDurumYaniti(m, rol)).getBytes(StandardCharsets.UTF_8)); return;
            }
            case "sohbet": {
                // Chat is rate-limited under the same key as desk creation, with its own limit.
                if (Orchestrator.hizAsildi(ex, "uret", 80)) return;
                String metin = Services.str(g.get("mesaj")).trim();
                String ekMetinDegeri = Services.str(g.get("ekMetin"));
                String ekAdi = Services.str(g.get("ekDosyaAdi")).trim();
                String ekBase64 = Services.str(g.get("ekDosyaBase64")).trim();

                // 📎 Excel (xlsx) / UYAP (udf) Dosya Dönüştürücü Entegrasyonu
                if (!ekBase64.isEmpty()) {
                    // The file name's extension alone picks the converter. Other extensions, and
                    // any decode or conversion error, keep ekMetin as it was sent.
                    try {
                        byte[] rawBytes = Base64.getDecoder().decode(ekBase64);
                        String kucukAd = ekAdi.toLowerCase(Locale.ROOT);
                        if (kucukAd.endsWith(".xlsx")) {
                            // A converted attachment replaces ekMetin completely.
                            ekMetinDegeri = xlsxMetneCevir(rawBytes);
                        } else if (kucukAd.endsWith(".udf")) {
                            ekMetinDegeri = udfMetneCevir(rawBytes);
                        }
                    } catch (Exception ignore) {
                        // Çevrim başarısız olursa ekMetin olduğu gibi kullanılır
                    }
                }

                List<String> ekXmlListesi = new ArrayList<>();
                for (Object e : Services.arr(g.get("ekXmlListesi"))) ekXmlListesi.add(Services.str(e));
                // A turn needs a message, an attachment text or XML files.
                if (metin.isEmpty() && ekMetinDegeri.isEmpty() && ekXmlListesi.isEmpty()) {
                    Orchestrator.send(ex,400,"application/json", "{\"ok\":false,\"hata\":\"bos-mesaj\"}".getBytes(StandardCharsets.UTF_8)); return;
                }
                String gonderenAd = Services.str(g.get("gonderenAd")).trim();
                // A missing sender name becomes the lawyer name from buroBilgi or a general clerk
                // title, depending on the role.
                if (gonderenAd.isEmpty()) gonderenAd = "avukat".equals(rol) ? m.buroBilgi.getOrDefault("avukatAd", "Avukat") : "\u0130cra K\u00e2tibi";
                SohbetMesaj kullanici = new SohbetMesaj();
                kullanici.id = kisaId("msg"); kullanici.gonderenRol = rol; kullanici.gonderenAd = gonderenAd;
                // A turn with only an attachment is shown as the file name in brackets.
                kullanici.metin = metin.isEmpty() ? "[" + (ekAdi.isEmpty() ? "Dosya/Tablo eklendi" : ekAdi) + "]" : metin;
                kullanici.zaman = ZonedDateTime.now(IcraMotor.TR_SAAT_DILIMI).format(DateTimeFormatter.ofPattern("HH:mm"));
                // The user's message is stored before processing, so it comes before the reply in
                // the history.
                m.mesajlar.add(kullanici);

                SohbetMesaj yanit = sohbetIsle(m, rol, gonderenAd, metin, Services.str(g.get("aktifFoyId")), ekMetinDegeri, ekAdi, ekXmlListesi);
                m.mesajlar.add(yanit);
                while (m.mesajlar.size() > 80) m.mesajlar.remove(0);
                // The history is trimmed to the newest 80 messages, dropping the oldest first,
                // before the save.
                kaydet(m);
                Map<String, Object> cevap = masaDurumYaniti(m, rol);
                // sonYanit repeats the reply so the client does not have to look for it in the
                // history.
                cevap.put("sonYanit", mesajHaritasi(yanit));
                Orchestrator.send(ex,200,"application/json; charset=utf-8", jsonYaz(cevap).getBytes(StandardCharsets.UTF_8));
                return;
            }
            case "kuyruk": {
                // islem: onayla | reddet | sil | imzalandi-senkronla | sahnelendi | hepsini-onayla
                String islem = Services.str(g.get("islem")).trim();
                String kuyrukId = Services.str(g.get("kuyrukId")).trim();
                boolean zorlaOnay = Boolean.TRUE.equals(g.get("zorlaOnay"));

                // ⚡ Onayla, İmzala-Senkronla ve Sahnele işlemleri YALNIZCA Avukat rolüne açıktır!
                if (("onayla".equals(islem) || "hepsini-onayla".equals(islem) || "imzalandi-senkronla".equals(islem) || "sahnelendi".equals(islem)) && !"avukat".equals(rol)) {
                    // Approval, signature sync and staging need the lawyer role; reject and delete
                    // are open to the clerk too.
                    Orchestrator.send(ex,403,"application/json; charset=utf-8", "{\"ok\":false,\"hata\":\"avukat-yetkisi-gerekli\",\"aciklama\":\"Onay, e-imza ve UYAP sahneleme yaln\u0131z Avukat ba\u011flant\u0131s\u0131ndan (#s=) yap\u0131labilir.\"}".getBytes(StandardCharsets.UTF_8)); return;
                }

                // Approve-all skips items with blockers and ignores zorlaOnay.
                if ("hepsini-onayla".equals(islem)) {
                    for (KuyrukIslem k : m.kuyruk) {
                        if ("bekliyor".equals(k.durum) && k.onDenetimEngelleri.isEmpty()) {
                            // The approver name is the lawyer name from buroBilgi, not the sender
                            // name.
                            k.durum = "onaylandi"; k.onaylayanAd = m.buroBilgi.getOrDefault("avukatAd","Avukat");
                        }
                    }
                    kaydet(m);
                    Orchestrator.send(ex,200,"application/json; charset=utf-8", jsonYaz(masaDurumYaniti(m, rol)).getBytes(StandardCharsets.UTF_8)); return;
                }
                KuyrukIslem hedef = null;
                // Items are found by exact id, so an empty kuyrukId finds nothing and gives 404.
                for (KuyrukIslem k : m.kuyruk) if (kuyrukId.equals(k.id)) { hedef = k; break; }
                if (hedef == null) { Orchestrator.send(ex,404,"application/json", "{\"ok\":false,\"hata\":\"kuyruk-bulunamadi\"}".getBytes(StandardCharsets.UTF_8)); return; }

                if ("onayla".equals(islem)) {
                    // zorlaOnay is the only way to approve a single item that has blockers.
                    if (!hedef.onDenetimEngelleri.isEmpty() && !zorlaOnay) {
                        Orchestrator.send(ex,409,"application/json; charset=utf-8", ("{\"ok\":false,\"hata\":\"on-denetim-engeli\",\"engeller\":" + jsonYaz(hedef.onDenetimEngelleri) + "}").getBytes(StandardCharsets.UTF_8)); return;
                    }
                    hedef.durum = "onaylandi"; hedef.onaylayanAd = m.buroBilgi.getOrDefault("avukatAd","Avukat");
                } else if ("reddet".equals(islem)) {
                    hedef.durum = "reddedildi";
                } else if ("sil".equals(islem)) {
                    // Only the queue item is removed; the linked Orchestrator.Doc stays in DOCS.
                    m.kuyruk.remove(hedef);
                } else if ("imzalandi-senkronla".equals(islem)) {
                    // Bağlı Doc'ta imza ya da tamamlanmış durum aranır
                    Orchestrator.Doc d = Orchestrator.DOCS.get(hedef.docId);
                    // The sync is refused unless the linked document exists and has at least one
                    // signature or the status 'complete'.
                    if (d == null || (!d.anySigned() && !"complete".equals(d.status))) {
                        Orchestrator.send(ex,409,"application/json; charset=utf-8", "{\"ok\":false,\"hata\":\"imza-dogrulanamadi\",\"aciklama\":\"Belge \u00fczerinde do\u011frulanm\u0131\u015f CAdES e-imza bulunamad\u0131.\"}".getBytes(StandardCharsets.UTF_8)); return;
                    }
                    hedef.durum = "imzalandi";
                } else if ("sahnelendi".equals(islem)) {
                    // Staging sets the status directly, whatever it was before.
                    hedef.durum = "sahnelendi";
                }
                // An islem value not handled above changes nothing but is still saved and answered
                // with the current state.
                kaydet(m);
                Orchestrator.send(ex,200,"application/json; charset=utf-8", jsonYaz(masaDurumYaniti(m, rol)).getBytes(StandardCharsets.UTF_8)); return;
            }
            case "uyap-senkron": {
                // İstemcinin gönderdiği UYAP dosya listesini masaya senkronize et
                List<Object> uyapListesi = Services.arr(g.get("dosyalar"));
                // These counts only feed the report message.
                int eklendi = 0, guncellendi = 0;
                // Today as text, used for a new file's dates when the sync sends none.
                String bugun = IcraMotor.tarihYaz(LocalDate.now(IcraMotor.TR_SAAT_DILIMI));

                for (Object dObj : uyapListesi) {
                    Map<String, Object> dMap = Services.obj(dObj);
                    String dId = Services.str(dMap.get("dosyaId")).trim();
                    String dNo = IcraMotor.esasNoNormalize(Services.str(dMap.get("dosyaNo")));
                    String bAd = IcraMotor.daireAdiNormalize(Services.str(dMap.get("birimAdi")));
                    // Entries with neither a UYAP id nor a file number are ignored.
                    if (dId.isEmpty() && dNo.isEmpty()) continue;

                    // Mevcut dosyada bu UYAP dosyası var mı? (ID veya Dosya No + Birim Eşleşmesi)
                    IcraFoy eslesenFoy = null;
                    for (IcraFoy f : m.foyler) {
                        // A UYAP id match wins. Otherwise the number must match and the court must
                        // be equal ignoring case, with no allowance for an empty court as in
                        // foyleriBirlestir.
                        if (!dId.isEmpty() && dId.equals(f.uyapDosyaId)) { eslesenFoy = f; break; }
                        if (!dNo.isEmpty() && dNo.equals(f.esasNo) && bAd.equalsIgnoreCase(f.icraDairesi)) { eslesenFoy = f; break; }
                    }

                    if (eslesenFoy == null) {
                        // 1. Yeni dosya: başa eklenir
                        IcraFoy yeniF = new IcraFoy();
                        yeniF.id          = kisaId("foy");
                        // foyNo is based on the current list size, such as 'UYAP-7' when six files
                        // exist.
                        yeniF.foyNo       = "UYAP-" + (m.foyler.size() + 1);
                        // The opening date is stored as sent, without passing through tarihCoz.
                        yeniF.takipTarihi = Services.str(dMap.get("acilisTarihi")).isEmpty() ? bugun : Services.str(dMap.get("acilisTarihi"));
                        yeniF.sonIslemTarihi = bugun; yeniF.sonKesiciTarih = yeniF.takipTarihi;
                        m.foyler.add(0, yeniF);
                        eslesenFoy = yeniF;
                        eklendi++;
                    } else {
                        guncellendi++;
                    }

                    // 2. Dosya bilgilerini gelen verilerle güncelle
                    if (!dId.isEmpty()) eslesenFoy.uyapDosyaId = dId;
                    if (!dNo.isEmpty()) eslesenFoy.esasNo      = dNo;
                    if (!bAd.isEmpty()) eslesenFoy.icraDairesi = bAd;
                    
                    // Only non-empty text and JSON numbers overwrite; a number sent as a string is
                    // ignored.
                    if (!Services.str(dMap.get("durum")).isEmpty()) eslesenFoy.uyapDurumu = Services.str(dMap.get("durum"));
                    if (dMap.get("asilAlacakKurus") instanceof Number) eslesenFoy.asilAlacakKurus = ((Number)dMap.get("asilAlacakKurus")).longValue();
                    if (dMap.get("reddiyatKalanKurus") instanceof Number) eslesenFoy.icraKasasiReddiyatKurus = ((Number)dMap.get("reddiyatKalanKurus")).longValue();
                    if (dMap.get("iadeAvansKurus") instanceof Number) eslesenFoy.iadeAvansKurus = ((Number)dMap.get("iadeAvansKurus")).longValue();
                    if (!Services.str(dMap.get("alacakliAd")).isEmpty())   eslesenFoy.alacakliAd    = Services.str(dMap.get("alacakliAd"));

                    // UYAP'tan alınan borçlu ve tebligat durumlarını ilk borçluya işle
                    String borcluAdUyap = Services.str(dMap.get("borcluAd")).trim();
                    if (!borcluAdUyap.isEmpty()) {
                        // Only the first debtor is updated. A new debtor is added only when the
                        // file had none, and only if a debtor name was sent.
                        BorcluTaraf borcluF = eslesenFoy.borclular.isEmpty() ? new BorcluTaraf() : eslesenFoy.borclular.get(0);
                        borcluF.ad = borcluAdUyap;
                        if (!Services.str(dMap.get("borcluTckn")).isEmpty()) borcluF.tcknVkn = Services.str(dMap.get("borcluTckn"));
                        if (!Services.str(dMap.get("tebligDurumu")).isEmpty()) borcluF.tebligDurumu = Services.str(dMap.get("tebligDurumu"));
                        if (!Services.str(dMap.get("kesinlesmeTarihi")).isEmpty()) borcluF.kesinlesmeTarihi = Services.str(dMap.get("kesinlesmeTarihi"));
                        if (!Services.str(dMap.get("sgkIsyeri")).isEmpty()) {
                            borcluF.sgkIsyeri = Services.str(dMap.get("sgkIsyeri")); borcluF.sgkAktif = true;
                        }
                        if (eslesenFoy.borclular.isEmpty()) eslesenFoy.borclular.add(borcluF);
                    }
                }

                // 3. Senkronizasyon sonrası tüm dosyaları radar analizinden geçir
                List<Map<String, Object>> radarKararlari = tumRadarAnaliz(m, LocalDate.now(IcraMotor.TR_SAAT_DILIMI));
                
                // 4. Senkronizasyon raporu mesajı
                SohbetMesaj rapor = new SohbetMesaj();
                // The report goes into the chat history like any assistant message.
                rapor.id = kisaId("msg"); rapor.gonderenRol = "asistan"; rapor.gonderenAd = "imzala UYAP K\u00f6pr\u00fcs\u00fc";
                rapor.zaman = ZonedDateTime.now(IcraMotor.TR_SAAT_DILIMI).format(DateTimeFormatter.ofPattern("HH:mm"));
                rapor.metin = "UYAP Avukat Portal\u0131 0-kota senkronizasyonu tamamland\u0131 (sorgu bakiyesi harcanmad\u0131): **" + eklendi + " yeni dosya** eklendi, **" + guncellendi + " dosya** g\u00fcncellendi; **" + radarKararlari.size() + " karar uyar\u0131s\u0131** tespit edildi.";

                if (!m.foyler.isEmpty()) rapor.kartlar.add(foyListesiKarti(m.foyler));
                if (!radarKararlari.isEmpty()) rapor.kartlar.add(kart("radar_kararlari", "UYAP Senkron Sonras\u0131 Karar Kuyru\u011fu", Map.of("bulgular", radarKararlari)));
                m.mesajlar.add(rapor);
                // One save covers all entries of the sync.
                kaydet(m);
                
                Map<String, Object> cevap = masaDurumYaniti(m, rol);
                cevap.put("sonYanit", mesajHaritasi(rapor));
                Orchestrator.send(ex,200,"application/json; charset=utf-8", jsonYaz(cevap).getBytes(StandardCharsets.UTF_8)); return;
            }
            case "buro-guncelle": {
                // Every key sent is written, with blank values stored as empty strings. Keys that
                // are not sent keep their values.
                Map<String, Object> bMap = Services.obj(g.get("buroBilgi"));
                for (Map.Entry<String, Object> e : bMap.entrySet()) {
                    m.buroBilgi.put(e.getKey(), Services.str(e.getValue()).trim());
                }
                kaydet(m);
                Orchestrator.send(ex,200,"application/json; charset=utf-8", jsonYaz(masaDurumYaniti(m, rol)).getBytes(StandardCharsets.UTF_8)); return;
            }
            case "kapsam": {
                // foyId can be a file id or an esas number, and every matching file is updated.
                String foyId = Services.str(g.get("foyId")).trim();
                String yeniDurum = Services.str(g.get("buroDurumu")).trim();
                String neden = Services.str(g.get("buroKapaliNedeni")).trim();
                for (IcraFoy f : m.foyler) {
                    if (f.id.equals(foyId) || f.esasNo.equals(foyId)) {
                        // Any value other than 'buroda_kapali' (ignoring case) reopens the file as
                        // 'takipte'.
                        f.buroDurumu       = "buroda_kapali".equalsIgnoreCase(yeniDurum) ? "buroda_kapali" : "takipte";
                        f.buroKapaliNedeni = "buroda_kapali".equals(f.buroDurumu) ? (neden.isEmpty() ? "B\u00fcroda kapat\u0131ld\u0131" : neden) : "";
                    }
                }
                kaydet(m);
                Orchestrator.send(ex,200,"application/json; charset=utf-8", jsonYaz(masaDurumYaniti(m, rol)).getBytes(StandardCharsets.UTF_8)); return;
            }
            case "katip-yenile": {
                // Only the lawyer can replace the clerk token.
                if (!"avukat".equals(rol)) { Orchestrator.send(ex,403,"application/json", "{\"ok\":false,\"hata\":\"avukat-yetkisi-gerekli\"}".getBytes(StandardCharsets.UTF_8)); return; }
                m.katipToken = yeniAnahtar();
                kaydet(m);
                Orchestrator.send(ex,200,"application/json; charset=utf-8", jsonYaz(masaDurumYaniti(m, rol)).getBytes(StandardCharsets.UTF_8)); return;
            }
            case "disari-aktar": {
                // Export builds its text on the fly and saves nothing. One tur value selects the
                // tab-separated table with its template; any other value gives the XML.
                String tur = Services.str(g.get("tur"));
                Map<String, Object> cevap = new LinkedHashMap<>();
                cevap.put("ok", true);
                if ("buyapar".equalsIgnoreCase(tur)) {
                    String buyaparTuru = Services.str(g.get("sablon"));
                    cevap.put("dosyaAdi", "imzala-buyapar-" + (buyaparTuru.isEmpty() ? "genel" : buyaparTuru) + ".tsv");
                    cevap.put("icerik",  IcraMotor.buyaparTabloUret(m.foyler, buyaparTuru));
                } else {
                    cevap.put("dosyaAdi", "imzala-toplu-takip-exchange.xml");
                    cevap.put("icerik",  IcraMotor.uretExchangeXml(m.foyler, m.buroBilgi));
                }
                Orchestrator.send(ex,200,"application/json; charset=utf-8", jsonYaz(cevap).getBytes(StandardCharsets.UTF_8)); return;
            }
            default:
                // An unknown endpoint answers 404, and the finally block below releases the lock.
                Orchestrator.send(ex,404,"application/json", "{\"ok\":false,\"hata\":\"bilinmeyen-islem\"}".getBytes(StandardCharsets.UTF_8)); return;
        }
        } finally { kilit.unlock(); }
    }

    /** Role göre masa durumu yanıtı; avukat token'ı ve imza bağlantıları yalnız avukata eklenir. */
    private static Map<String, Object> masaDurumYaniti(Masa masa, String rol) {
        // Built fresh for each response, including a full radar run over all files, so every reply
        // reflects the current desk.
        boolean avukat = "avukat".equals(rol);
        Map<String, Object> j = new LinkedHashMap<>();
        j.put("ok", true);
        j.put("masaId", masa.id);
        j.put("rol", rol);
        if (avukat) j.put("avukatToken", masa.avukatToken);
        // The clerk token is included for both roles.
        j.put("katipToken", masa.katipToken);
        j.put("buroBilgi", masa.buroBilgi);
        List<Map<String, Object>> fl = new ArrayList<>();
        for (IcraFoy f : masa.foyler) fl.add(foyHaritasi(f));
        j.put("foyler", fl);
        List<Map<String, Object>> kl = new ArrayList<>();
        int bekleyen = 0;
        for (KuyrukIslem k : masa.kuyruk) {
            if ("bekliyor".equals(k.durum)) bekleyen++;
            kl.add(kuyrukHaritasi(k, avukat));
        }
        j.put("kuyruk", kl);
        // Counts only 'bekliyor' items, including those held back by blockers.
        j.put("bekleyenOnaySayisi", bekleyen);
        j.put("radarBulgular", tumRadarAnaliz(masa, LocalDate.now(IcraMotor.TR_SAAT_DILIMI)));
        // Sohbet mesajları her iki role aynı gider.
        List<Map<String, Object>> ml = new ArrayList<>();
        for (SohbetMesaj m : masa.mesajlar) ml.add(mesajHaritasi(m));
        j.put("mesajlar", ml);
        return j;
    }

    /** Masanın tam haritası; avukat token'ı ve imza bağlantıları yalnız avukat için eklenir. */
    private static Map<String, Object> masaHaritasi(Masa masa, boolean avukat) {
        // kaydet always passes true, so tokens and signer data are written to disk. Unlike
        // masaDurumYaniti, this adds guncelleme and leaves out the role, the pending count and the
        // radar results.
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

    private static Map<String, Object> foyHaritasi(IcraFoy f) {
        // Keys match the names masaJsonOku reads, so renaming a key on one side loses that field
        // on the next load. asilAlacakMetin is output only and never read back.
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
        // Formatted amount for display: paraBicimle gives the number and ' TL' is appended here.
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
            // The list object itself goes into the map, so serialization later reads its current
            // contents.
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

    private static Map<String, Object> kuyrukHaritasi(KuyrukIslem k, boolean avukat) {
        // Same key rule as foyHaritasi. taslakUdfUrl, imzaliUdfUrl, imzaSayfaUrl and
        // tahminiMasrafMetin are derived and never read back.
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
        // For example, 12345 kuruş is shown as paraBicimle(12345) followed by ' TL', and zero as
        // 'Masrafsız'.
        m.put("tahminiMasrafMetin", k.tahminiMasrafKurus > 0
            ? IcraMotor.paraBicimle(k.tahminiMasrafKurus) + " TL" : "Masrafsız");
        m.put("onDenetimEngelleri", k.onDenetimEngelleri);
        m.put("hazirlayanRol", k.hazirlayanRol);
        m.put("hazirlayanAd", k.hazirlayanAd);
        m.put("durum", k.durum);
        m.put("onaylayanAd", k.onaylayanAd);
        m.put("docId", k.docId);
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
        // The XML text is written only when it is not empty.
        if (!k.xmlIcerik.isEmpty()) m.put("xmlIcerik", k.xmlIcerik);
        m.put("olusturmaZamani", k.olusturmaZamani);
        return m;
    }

    private static Map<String, Object> mesajHaritasi(SohbetMesaj m) {
        // Cards are passed by reference as the stored maps.
        Map<String, Object> j = new LinkedHashMap<>();
        j.put("id", m.id);
        j.put("gonderenRol", m.gonderenRol);
        j.put("gonderenAd", m.gonderenAd);
        j.put("metin", m.metin);
        j.put("zaman", m.zaman);
        j.put("kartlar", m.kartlar);
        return j;
    }

    // =================================================================================
    // JSON PARSER/WRITER
    // =================================================================================

    private static Masa masaJsonOku(Map<String, Object> m) {
        // Rebuilds a desk from a parsed JSON map, field by field, with the keys that masaHaritasi,
        // foyHaritasi and kuyrukHaritasi write. String fields take whatever Services.str returns,
        // which replaces the class default when a key is missing. Only buroDurumu, satisKarari and
        // mernisVar restore their defaults explicitly.
        Masa masa = new Masa();
        masa.id = Services.str(m.get("id"));
        masa.avukatToken = Services.str(m.get("avukatToken"));
        masa.katipToken = Services.str(m.get("katipToken"));
        // A missing or non-numeric guncelleme keeps the construction time.
        if (m.get("guncelleme") instanceof Number) masa.guncelleme = ((Number) m.get("guncelleme")).longValue();
        Map<String, Object> buro = Services.obj(m.get("buroBilgi"));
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
            // A number is taken only when the JSON value is numeric; otherwise the field keeps its
            // default.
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
                // mernisVar stays true unless the stored value is exactly false.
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
                if (hm.get("hamSira") instanceof Number) h.hamSira = ((Number) hm.get("hamSira")).intValue();
                for (Object st : Services.arr(hm.get("oncekiSerhTarihleri"))) h.oncekiSerhTarihleri.add(Services.str(st));
                h.muhafazaSatisBirlikte = Boolean.TRUE.equals(hm.get("muhafazaSatisBirlikte"));
                h.durmaVar = Boolean.TRUE.equals(hm.get("durmaVar"));
                String sk = Services.str(hm.get("satisKarari"));
                // An empty sale decision becomes 'belirsiz', which brings the GT-STS-KARAR card
                // back.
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
            // kanal, durum and hazirlayanRol are read as stored, without the class defaults.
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
            // Only map-shaped cards are kept. The cast is unchecked, so the card maps keep
            // whatever the parser produced.
            for (Object ko : Services.arr(mm.get("kartlar"))) { if (ko instanceof Map) s.kartlar.add((Map<String, Object>) ko); }
            masa.mesajlar.add(s);
        }
        return masa;
    }

    static String jsonYaz(Object o) {
        // Recursive writer for the value shapes used here: null, strings, booleans, numbers, maps
        // and iterables. Anything else is written as its String.valueOf text in quotes. For
        // example, a map from "a" to [1, true] becomes {"a":[1,true]}.
        if (o == null) return "null";
        if (o instanceof String) return Services.jstr((String) o);
        if (o instanceof Boolean) return ((Boolean) o) ? "true" : "false";
        if (o instanceof Number) {
            double d = ((Number) o).doubleValue();
            // NaN and the infinities have no JSON form, so they are written as 0.
            if (Double.isNaN(d) || Double.isInfinite(d)) return "0";
            // toString keeps the Java form: a double 48.0 stays '48.0' and a long stays plain
            // digits.
            return o.toString();
        }
        if (o instanceof Map) {
            StringBuilder sb = new StringBuilder("{");
            boolean ilk = true;
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                if (!ilk) sb.append(',');
                ilk = false;
                // Keys go through String.valueOf, so a key that is not a String still produces
                // valid object syntax.
                sb.append(Services.jstr(String.valueOf(e.getKey()))).append(':').append(jsonYaz(e.getValue()));
            }
            return sb.append('}').toString();
        }
        // Lists such as onDenetimEngelleri are written in iteration order.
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
        return Services.jstr(String.valueOf(o));
    }

}
