/*
 * Static helpers for Turkish enforcement (icra) files. They check identity, tax and IBAN numbers,
 * normalise office names, case numbers and dates, and compute deadlines, attorney fees, the file
 * cover balance, instalment plans and lien order. They also read bank reply text and render
 * exchange XML, tab-separated tables and petition drafts. All money is long kuruş, and every
 * "today" is taken in the Istanbul zone. katlaTr, tarihCoz/tarihYaz and the holiday calendar feed
 * the calculators. kapakHesapla calls icraVekaletUcretiHesapla, and its result map is the input
 * taahhutHesapla expects; udfBelgeMetniUret chains both for the undertaking minutes. The only
 * shared state is read-only lookup tables filled at class load.
 */
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds only static members and static lookup tables, so every method can be called without setup,
 * and concurrent callers share only data that is never written after class initialisation.
 */
final class IcraMotor {
    /**
     * Private constructor so the class is used only through its static methods and never
     * instantiated.
     */
    private IcraMotor() {}

    // Belge ve ekran tarih biçimi.
    static final DateTimeFormatter TR_TARIH = DateTimeFormatter.ofPattern("dd.MM.yyyy");
    // exchangeData XML tarihleri için dd/MM/yyyy biçimi.
    static final DateTimeFormatter XML_TARIH = DateTimeFormatter.ofPattern("dd/MM/yyyy");
    /**
     * Every "today" and "now" in this class is taken in this zone rather than the JVM default. A
     * server in another zone therefore still counts deadlines and remaining days against the
     * Turkish calendar date.
     */
    static final ZoneId TR_SAAT_DILIMI = ZoneId.of("Europe/Istanbul");

    // ===== İcra harç/masraf sabitleri =====
    static final long BASVURMA_HARCI_KURUS = 61_540L;       // 615,40 TL
    /**
     * All fixed fees are stored in kuruş (1/100 TL) as long values, matching the unit of every
     * amount parameter and result below, so no floating point enters the sums except where a rate
     * is applied.
     */
    static final long VEKALET_SURET_HARCI_KURUS = 8_750L;   // 87,50 TL
    static final long TEBLIGAT_AVANSI_BIRIM_KURUS = 26_500L; // 265 TL posta avansı

    // Harç ve faiz oranları
    static final double PESIN_HARC_ORANI = 0.005;           // takip çıkışının %0,5'i
    /**
     * The two interest constants are annual percentages (24.0 means 24 %) and are divided by 100
     * where used. PESIN_HARC_ORANI and CEZAEVI_HARCI_ORANI are already plain fractions (0.005
     * means 0.5 %) and are multiplied directly.
     */
    static final double YASAL_FAIZ_YILLIK = 24.0;           // yıllık %24
    static final double TICARI_AVANS_FAIZI_YILLIK = 48.0;   // yıllık %48
    /**
     * Used only to fill the cezaeviHarciBilgi fields of kapakHesapla; it never enters
     * toplamDosyaBorcuKurus.
     */
    static final double CEZAEVI_HARCI_ORANI = 0.02;         // bilgi amaçlı (2548 s.K. %2 cezaevi yapı harcı)

    // ===== Kamu kurumları DETSİS rehberi =====
    // {normalize edilmiş anahtar terimler (Türkçe-dönmüş), resmi kurum adı, DETSİS numarası}
    private static final String[][] DETSIS_REHBERI = {
        {"MILLI EGITIM BAKANLIGI", "Milli Eğitim Bakanlığı", "17434739"},
        {"MEB ILCE MILLI EGITIM", "Milli Eğitim Bakanlığı", "17434739"},
        {"SAGLIK BAKANLIGI", "Sağlık Bakanlığı", "32529368"},
        {"SEHIR HASTANESI DEVLET HASTANESI", "Sağlık Bakanlığı", "32529368"},
        {"ADALET BAKANLIGI", "Adalet Bakanlığı", "20536664"},
        {"ICISLERI BAKANLIGI", "İçişleri Bakanlığı", "85519662"},
        {"EMNIYET GENEL MUDURLUGU EGM POLIS", "Emniyet Genel Müdürlüğü", "44923819"},
        {"JANDARMA GENEL KOMUTANLIGI", "Jandarma Genel Komutanlığı", "56665493"},
        {"MILLI SAVUNMA BAKANLIGI MSB TSK", "Milli Savunma Bakanlığı", "42646669"},
        {"HAZINE VE MALIYE BAKANLIGI", "Hazine ve Maliye Bakanlığı", "49581762"},
        {"GELIR IDARESI BASKANLIGI GIB VERGI DAIRESI", "Gelir İdaresi Başkanlığı", "61139897"},
        {"SOSYAL GUVENLIK KURUMU SGK", "Sosyal Güvenlik Kurumu Başkanlığı", "73685914"},
        {"CALISMA VE SOSYAL GUVENLIK BAKANLIGI", "Çalışma ve Sosyal Güvenlik Bakanlığı", "47833657"},
        {"TARIM VE ORMAN BAKANLIGI", "Tarım ve Orman Bakanlığı", "64743519"},
        {"CEVRE SEHIRCILIK VE IKLIM DEGISIKLIGI", "Çevre, Şehircilik ve İklim Değişikliği Bakanlığı", "39675421"},
        {"ULASTIRMA VE ALTYAPI BAKANLIGI", "Ulaştırma ve Altyapı Bakanlığı", "29457816"},
        {"KARAYOLLARI GENEL MUDURLUGU KGM", "Karayolları Genel Müdürlüğü", "52831490"},
        {"DEVLET SU ISLERI DSI", "Devlet Su İşleri Genel Müdürlüğü", "58912340"},
        {"TCDD TURKIYE CUMHURIYETI DEVLET DEMIRYOLLARI", "TCDD İşletmesi Genel Müdürlüğü", "69124578"},
        {"PTT POSTA VE TELGRAF TESKILATI", "Posta ve Telgraf Teşkilatı A.Ş.", "71458923"},
        {"DIYANET ISLERI BASKANLIGI MUFTULUK", "Diyanet İşleri Başkanlığı", "24681357"},
        {"GENCLIK VE SPOR BAKANLIGI KYK", "Gençlik ve Spor Bakanlığı", "36925814"},
        {"KULTUR VE TURIZM BAKANLIGI", "Kültür ve Turizm Bakanlığı", "48151623"},
        {"AILE VE SOSYAL HIZMETLER BAKANLIGI", "Aile ve Sosyal Hizmetler Bakanlığı", "51234876"},
        {"TICARET BAKANLIGI GUMRUK", "Ticaret Bakanlığı", "63457891"},
        {"SANAYI VE TEKNOLOJI BAKANLIGI", "Sanayi ve Teknoloji Bakanlığı", "74561238"},
        {"ENERJI VE TABII KAYNAKLAR BAKANLIGI", "Enerji ve Tabii Kaynaklar Bakanlığı", "82345671"},
        {"ISTANBUL BUYUKSEHIR BELEDIYESI IBB", "İstanbul Büyükşehir Belediyesi", "34000001"},
        {"ANKARA BUYUKSEHIR BELEDIYESI ABB", "Ankara Büyükşehir Belediyesi", "06000001"},
        {"IZMIR BUYUKSEHIR BELEDIYESI", "İzmir Büyükşehir Belediyesi", "35000001"},
        {"ISTANBUL UNIVERSITESI", "İstanbul Üniversitesi Rektörlüğü", "39182746"},
        {"ANKARA UNIVERSITESI", "Ankara Üniversitesi Rektörlüğü", "28374651"},
        {"HACETTEPE UNIVERSITESI", "Hacettepe Üniversitesi Rektörlüğü", "19283746"}
    };

    // ===== İcra Dairesi stringinden il kodu tespiti (UDF payload "ilKodu") =====
    private static final Map<String, String> IL_KODLARI = new LinkedHashMap<>();
    static {
        // Each entry is "code:NAME" with the name already in the ASCII upper-case form katlaTr
        // produces, so it can be compared to katlaTr output as a plain word.
        String[] iller = {
            "01:ADANA", "02:ADIYAMAN", "03:AFYONKARAHISAR", "04:AGRI", "05:AMASYA", "06:ANKARA",
            "07:ANTALYA", "08:ARTVIN", "09:AYDIN", "10:BALIKESIR", "11:BILECIK", "12:BINGOL",
            "13:BITLIS", "14:BOLU", "15:BURDUR", "16:BURSA", "17:CANAKKALE", "18:CANKIRI",
            "19:CORUM", "20:DENIZLI", "21:DIYARBAKIR", "22:EDIRNE", "23:ELAZIG", "24:ERZINCAN",
            "25:ERZURUM", "26:ESKISEHIR", "27:GAZIANTEP", "28:GIRESUN", "29:GUMUSHANE", "30:HAKKARI",
            "31:HATAY", "32:ISPARTA", "33:MERSIN", "34:ISTANBUL", "35:IZMIR", "36:KARS",
            "37:KASTAMONU", "38:KAYSERI", "39:KIRKLARELI", "40:KIRSEHIR", "41:KOCAELI", "42:KONYA",
            "43:KUTAHYA", "44:MALATYA", "45:MANISA", "46:KAHRAMANMARAS", "47:MARDIN", "48:MUGLA",
            "49:MUS", "50:NEVSEHIR", "51:NIGDE", "52:ORDU", "53:RIZE", "54:SAKARYA",
            "55:SAMSUN", "56:SIIRT", "57:SINOP", "58:SIVAS", "59:TEKIRDAG", "60:TOKAT",
            "61:TRABZON", "62:TUNCELI", "63:SANLIURFA", "64:USAK", "65:VAN", "66:YOZGAT",
            "67:ZONGULDAK", "68:AKSARAY", "69:BAYBURT", "70:KARAMAN", "71:KIRIKKALE", "72:BATMAN",
            "73:SIRNAK", "74:BARTIN", "75:ARDAHAN", "76:IGDIR", "77:YALOVA", "78:KARABUK",
            "79:KILIS", "80:OSMANIYE", "81:DUZCE"
        };
        // Insertion into a LinkedHashMap keeps plate-code order. ilKoduBul returns the first name
        // found as a whole word, so this order decides which province wins when a text contains
        // more than one name.
        for (String ik : iller) {
            int colon = ik.indexOf(':');
            // The code is stored as a string, so leading zeros such as "06" survive into the XML
            // ilKodu attribute.
            IL_KODLARI.put(ik.substring(colon + 1), ik.substring(0, colon));
        }
    }

    /**
     * Folds Turkish text into a comparable key: Turkish-locale upper-casing, then dotted/dotless
     * I, Ğ, Ü, Ş, Ö and Ç mapped to ASCII, whitespace runs collapsed and ends trimmed. For
     * example, "izmir  Karşıyaka" becomes "IZMIR KARSIYAKA". Null yields "", so callers can chain
     * contains() without null checks.
     */
    static String katlaTr(String s) {
        if (s == null) return "";
        return s.toUpperCase(Locale.forLanguageTag("tr"))
                .replace('İ', 'I').replace('ı', 'I')
                .replace('Ğ', 'G').replace('Ü', 'U').replace('Ş', 'S')
                .replace('Ö', 'O').replace('Ç', 'C')
                .replaceAll("\\s+", " ").trim();
    }

    // T.C. Kimlik No checksum'u. Geçerli TCKN true döner.
    static boolean tcknGecerliMi(String t) {
        if (t == null) return false;
        // Non-digits are removed first, so spaced or dashed input such as "123 456 789 50" is
        // checked as its eleven digits.
        String s = t.replaceAll("\\D", "");
        // Exactly eleven digits are required and a leading zero is rejected before any arithmetic.
        if (s.length() != 11 || s.charAt(0) == '0') return false;
        int[] d = new int[11];
        for (int i = 0; i < 11; i++) d[i] = s.charAt(i) - '0';
        // The tenth digit must equal seven times the sum of the odd-position digits minus the sum
        // of the even ones, modulo 10. For 1,2,...,9: (25*7 - 20) % 10 = 5, so the tenth digit
        // must be 5.
        int h1 = ((d[0] + d[2] + d[4] + d[6] + d[8]) * 7 - (d[1] + d[3] + d[5] + d[7])) % 10;
        // Java's % keeps the sign of the dividend. Odd sum 1 and even sum 36 give (7 - 36) % 10 =
        // -9, which becomes 1 here.
        if (h1 < 0) h1 += 10;
        if (d[9] != h1) return false;
        // The eleventh digit is the sum of the first ten digits modulo 10. Continuing the example,
        // 45 + 5 = 50, so "12345678950" is accepted.
        int h2 = 0;
        for (int i = 0; i < 10; i++) h2 += d[i];
        return d[10] == h2 % 10;
    }

    // Vergi Kimlik Numarası kontrol hanesi doğrulaması.
    static boolean vknGecerliMi(String v) {
        if (v == null) return false;
        // Like the TCKN check, separators are stripped and exactly ten digits must remain.
        String s = v.replaceAll("\\D", "");
        if (s.length() != 10) return false;
        int toplam = 0;
        for (int i = 0; i < 9; i++) {
            int rakam = s.charAt(i) - '0';
            // Each of the first nine digits is shifted by its distance from the check digit and
            // multiplied by a power of two. For a first digit 3, adim = (3 + 9) % 10 = 2 and
            // carpim = 2 * 512 % 9 = 7.
            int adim = (rakam + (9 - i)) % 10;
            int carpim = (adim * (1 << (9 - i))) % 9;
            // A nonzero step whose product is divisible by 9 counts as 9, not 0. A first digit 0
            // gives adim 9 and 9 * 512 % 9 = 0, so 9 is added.
            if (adim != 0 && carpim == 0) carpim = 9;
            toplam += carpim;
        }
        // The check digit brings the total up to the next multiple of ten. A total of 49 requires
        // 1; a total of 50 requires 0 because of the outer % 10.
        int kontrol = (10 - (toplam % 10)) % 10;
        return (s.charAt(9) - '0') == kontrol;
    }

    // ===== IBAN doğrulama (TR + 24 hane, ISO 7064 Mod-97) =====
    static boolean ibanGecerliMi(String iban) {
        if (iban == null) return false;
        // Spaces are removed and letters upper-cased, so grouped or lower-case input like "tr33
        // 0006 ..." is accepted. Only the Turkish 26-character form passes the pattern below.
        String s = iban.replaceAll("\\s+", "").toUpperCase(Locale.ROOT);
        if (!s.matches("TR\\d{24}")) return false;
        // The country code and check digits are moved to the end, with the letters T and R
        // replaced by their numeric values 29 and 27 as the ISO 13616 conversion prescribes.
        String rearr = s.substring(4) + "2927" + s.substring(2, 4); // TR -> 29 27
        int mod = 0;
        // The 30-digit number is too large for a long, so the remainder is folded in one digit at
        // a time. mod stays below 97, so mod * 10 + 9 never exceeds 969.
        for (int i = 0; i < rearr.length(); i++) {
            mod = (mod * 10 + (rearr.charAt(i) - '0')) % 97;
        }
        // Only a remainder of exactly 1 means the check digits are consistent.
        return mod == 1;
    }

    // ===== Esas No normalize ("2025-123" → "2025/123") =====
    static String esasNoNormalize(String raw) {
        if (raw == null) return "";
        // Finds the first year-like number 20xx followed by a separator (-, / or _) and one to
        // seven digits. "Dosya 2024 _ 55" becomes "2024/55". \b stops "12025-1" from matching
        // inside a longer number.
        Matcher m = Pattern.compile("\\b(20\\d{2})\\s*[-/_]\\s*(\\d{1,7})\\b").matcher(raw);
        if (m.find()) return m.group(1) + "/" + m.group(2);
        // Text with no recognisable year/sequence pair is returned trimmed but otherwise
        // unchanged.
        return raw.trim();
    }

    // ===== Daire Adı Standardizasyonu =====
    // Hedef UDF çıktı formatı: "<İl> <N>. İcra Dairesi" (örn. "İstanbul 1. İcra Dairesi")
    static String daireAdiNormalize(String raw) {
        if (raw == null) return "";
        // Literal "null" words are dropped, so joined fields that printed a null do not leak into
        // the office name.
        String cleaned = raw.replaceAll("(?i)\\bnull\\b", "").replaceAll("\\s+", " ").trim();
        if (cleaned.isEmpty()) return "";
        // İl + daire numarası: "İSTANBUL 1." → "İstanbul 1. İcra Dairesi"
        Matcher m = Pattern.compile("(?iu)^([a-zçğıöşüA-ZÇĞİÖŞÜ\\s]+?)\\s*(\\d{1,2})\\.?\\s*(?:icra)?\\s*(?:dairesi|müdürlüğü|mudurlugu|md\\.?|ic\\.?)?$")
                .matcher(cleaned);
        // Province words followed by a one- or two-digit office number, with optional dot and
        // optional icra/dairesi-style suffix. "ankara 3" gives "Ankara 3. İcra Dairesi"; anything
        // after the suffix defeats the anchored $ and falls through.
        if (m.find()) {
            String ilRaw = m.group(1).trim();
            String il = basHarfBuyutTr(ilRaw);
            String rakam = m.group(2);
            return il + " " + rakam + ". İcra Dairesi";
        }
        // Without a number and without "ICRA" in the folded text, the suffix is appended, so
        // "Bakırköy" becomes "Bakırköy İcra Dairesi".
        if (!katlaTr(cleaned).contains("ICRA")) {
            // "İcra" geçmiyorsa ad baş harf büyütülüp " İcra Dairesi" eklenir
            return basHarfBuyutTr(cleaned) + " İcra Dairesi";
        }
        // Names that already mention icra but do not fit the numbered pattern are kept as cleaned,
        // with no case change.
        return cleaned;
    }

    static String basHarfBuyutTr(String s) {
        if (s == null || s.isEmpty()) return "";
        // Lower-cases with Turkish rules and then capitalises each word with Turkish rules.
        // "İSTANBUL ANADOLU" becomes "istanbul anadolu" and then "İstanbul Anadolu", keeping the
        // dotted capital İ.
        String[] kelimeler = s.trim().toLowerCase(Locale.forLanguageTag("tr")).split("\\s+");
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < kelimeler.length; i++) {
            String w = kelimeler[i];
            if (w.isEmpty()) continue;
            if (i > 0) sb.append(' ');
            sb.append(w.substring(0, 1).toUpperCase(Locale.forLanguageTag("tr"))).append(w.substring(1));
        }
        return sb.toString();
    }

    // Daire yazısından il kodu (UDF "ilKodu"). İl adı bulunamazsa bilinen ilçe ipuçlarına bakılır;
    // eşleşme yoksa 34 (İstanbul).
    static String ilKoduBul(String daire) {
        // A null office name folds to "", matches nothing, and ends at the final default.
        String s = katlaTr(daire);
        // Province names are tried before the district hints, so a text that names any province
        // as a whole word returns that province's code even if it also names a district below.
        for (Map.Entry<String, String> e : IL_KODLARI.entrySet()) {
            if (s.matches("(?s).*\\b" + e.getKey() + "\\b.*")) return e.getValue();
        }
        // İstanbul ilçe/adliye ipuçları
        if (s.contains("BAKIRKOY") || s.contains("CAGLAYAN") || s.contains("ANADOLU")
                || s.contains("KUCUKCEKMECE") || s.contains("BUYUKCEKMECE") || s.contains("GAZIOSMANPASA")
                || s.contains("BEYOGLU") || s.contains("SILIVRI")) return "34";
        if (s.contains("SINCAN") || s.contains("BATI") || s.contains("GOLBASI")) return "06";
        if (s.contains("KARSIYAKA") || s.contains("BAYRAKLI") || s.contains("TORBALI")) return "35";
        return "34";
    }

    // ===== Kurum DETSİS numarası eşleşmesi =====
    static Map<String, String> detsisBul(String kurumAdi) {
        // Always returns a map (possibly empty); on a match it holds exactly the keys kurumAdi and
        // detsisNo, the same keys udfBelgeMetniUret reads from ekVeri for the maas_haczi draft.
        Map<String, String> sonuc = new LinkedHashMap<>();
        String s = katlaTr(kurumAdi);
        if (s.isEmpty()) return sonuc;
        String[] parcalar = s.split("\\s+");
        int enIyiSkor = 0;
        String[] enIyiKayit = null;
        for (String[] kayit : DETSIS_REHBERI) {
            int skor = 0;
            // Whole-string containment in either direction scores 6, and each query word of at
            // least three letters found in the entry's key terms adds 2. "Ankara Üniversitesi
            // Rektörlüğü" scores 6 + 2 + 2 = 10 on the Ankara university row, but only 2 on the
            // Ankara municipality row.
            if (s.contains(kayit[0]) || kayit[0].contains(s)) skor += 6;
            for (String p : parcalar) {
                if (p.length() >= 3 && kayit[0].contains(p)) skor += 2;
            }
            // Strict > means a tie keeps the earlier table row, so row order breaks ties.
            if (skor > enIyiSkor) {
                enIyiSkor = skor;
                enIyiKayit = kayit;
            }
        }
        // A single matching word (score 2) is enough to return a record. An empty or wholly
        // unmatched name returns the empty map.
        if (enIyiKayit != null && enIyiSkor >= 2) {
            sonuc.put("kurumAdi", enIyiKayit[1]);
            sonuc.put("detsisNo", enIyiKayit[2]);
        }
        return sonuc;
    }

    // ===== UYAP kasa kapanış saati tespiti =====
    // TR saatiyle 16:25 - 16:50 arası (sınırlar dahil) true döner
    static boolean uyapKasaKapanisindaMi(ZonedDateTime an) {
        // A null instant means "now". A supplied instant from any zone is converted to the same
        // moment in Istanbul before reading the clock.
        ZonedDateTime tr = an == null ? ZonedDateTime.now(TR_SAAT_DILIMI) : an.withZoneSameInstant(TR_SAAT_DILIMI);
        // Minutes since midnight. The window 16*60+25 to 16*60+50 is 985 to 1010, so 16:25 and
        // 16:50 both return true and 16:51 does not.
        int h = tr.getHour() * 60 + tr.getMinute();
        return h >= (16 * 60 + 25) && h <= (16 * 60 + 50);
    }

    // ===== Tarih ayrıştırma =====
    static LocalDate tarihCoz(String ham) {
        // Returns null rather than throwing for null, blank, unrecognised or impossible input, so
        // callers must handle null.
        if (ham == null) return null;
        String s = ham.trim();
        if (s.isEmpty()) return null;
        try {
            // ISO yyyy-MM-dd
            if (s.matches("\\d{4}-\\d{2}-\\d{2}")) return LocalDate.parse(s);
            // dd.MM.yyyy / dd/MM/yyyy / dd-MM-yyyy
            Matcher m = Pattern.compile("(\\d{1,2})[./-](\\d{1,2})[./-](\\d{4})").matcher(s);
            // find() is used, so a date inside other text also parses: "tarih: 1.2.2025
            // itibariyle" gives 1 February 2025 (day first).
            if (m.find()) {
                int gun = Integer.parseInt(m.group(1)), ay = Integer.parseInt(m.group(2)), yil = Integer.parseInt(m.group(3));
                // LocalDate.of throws for impossible values such as day 31 in February or month
                // 13. The catch below turns that into a null result, as it does for ISO strings
                // LocalDate.parse rejects.
                return LocalDate.of(yil, ay, gun);
            }
        } catch (Exception ignored) {}
        // Reached when neither pattern matches or when parsing failed.
        return null;
    }

    /**
     * Null prints as "", so result maps and petition texts get an empty field instead of "null".
     * The output "dd.MM.yyyy" is also the form tarihCoz reads back.
     */
    static String tarihYaz(LocalDate t) { return t == null ? "" : t.format(TR_TARIH); }

    // ===== Resmi tatiller =====
    // 2025-2030 dini bayram günleri (YYYY-MM-DD).
    private static final Set<String> DINI_BAYRAM_GUNLERI = new HashSet<>(Arrays.asList(
        // 2025
        "2025-03-30","2025-03-31","2025-04-01","2025-06-06","2025-06-07","2025-06-08","2025-06-09",
        // 2026
        "2026-03-20","2026-03-21","2026-03-22","2026-05-27","2026-05-28","2026-05-29","2026-05-30",
        // 2027
        "2027-03-09","2027-03-10","2027-03-11","2027-05-16","2027-05-17","2027-05-18","2027-05-19",
        // 2028
        "2028-02-26","2028-02-27","2028-02-28","2028-05-05","2028-05-06","2028-05-07","2028-05-08",
        // 2029
        "2029-02-14","2029-02-15","2029-02-16","2029-04-24","2029-04-25","2029-04-26","2029-04-27",
        // 2030
        "2030-02-04","2030-02-05","2030-02-06","2030-04-13","2030-04-14","2030-04-15","2030-04-16"
    ));

    /**
     * Weekends, the fixed national days below and the listed religious holiday days count as
     * non-working; null is treated as a working day.
     */
    static boolean resmiTatilMi(LocalDate t) {
        if (t == null) return false;
        DayOfWeek dow = t.getDayOfWeek();
        // The weekend test comes first, so a fixed holiday falling on a weekend is reported the
        // same way.
        if (dow == DayOfWeek.SATURDAY || dow == DayOfWeek.SUNDAY) return true;
        int ay = t.getMonthValue(), gun = t.getDayOfMonth();
        // These dates are checked every year by month and day only.
        if (ay==1&&gun==1) return true;
        if (ay==4&&gun==23) return true;
        if (ay==5&&gun==1) return true;
        if (ay==5&&gun==19) return true;
        if (ay==7&&gun==15) return true;
        if (ay==8&&gun==30) return true;
        if (ay==10&&gun==29) return true;
        // The set holds ISO strings, and LocalDate.toString is ISO yyyy-MM-dd, so the lookup is an
        // exact string match. A year not listed in the set contributes no religious holidays.
        return DINI_BAYRAM_GUNLERI.contains(t.toString());
    }

    /**
     * Returns the date itself when it is a working day; otherwise it steps forward one day at a
     * time until resmiTatilMi is false. A Saturday moves to Monday, or further if Monday is also a
     * holiday.
     */
    static LocalDate isGununeKaydir(LocalDate t) {
        if (t == null) return null;
        LocalDate cur = t;
        while (resmiTatilMi(cur)) cur = cur.plusDays(1);
        // The loop always ends, because every week contains working days under resmiTatilMi.
        return cur;
    }

    /**
     * Counts working days after the start date; the start itself is never counted, and holidays
     * are skipped. A Friday plus 1 gives the following Monday.
     */
    static LocalDate isGunuEkle(LocalDate baslangic, int gunSayisi) {
        if (baslangic == null) return null;
        LocalDate t = baslangic;
        // Zero or negative counts return the start date unchanged, even when that date is itself a
        // holiday.
        int kalan = Math.max(0, gunSayisi);
        while (kalan > 0) {
            t = t.plusDays(1);
            if (!resmiTatilMi(t)) kalan--;
        }
        return t;
    }

    // ===== İİK süre hesabı =====
    // tebligEkle true ise +5 gün tebliğ varsayımı ilk tarihe uygulanır; son gün tatile denk gelirse
    // ilk iş gününe kaydırılır.
    static Map<String, Object> iikSureHesapla(LocalDate kaynak, int sure, String birim, boolean tebligEkle, String dayanak, String baslik) {
        // A null source date returns an empty map rather than throwing, so callers such as
        // odemeEmriSureleri can pass through missing dates.
        Map<String, Object> out = new LinkedHashMap<>();
        if (kaynak == null) return out;
        // The five-day service assumption is added before the period is counted, so the period
        // runs from the assumed service date, not from the source date.
        LocalDate teblig = tebligEkle ? kaynak.plusDays(5) : kaynak;
        // Unit names are compared in lower case. Null and any unrecognised unit, including "gun",
        // are treated as days.
        String b = birim == null ? "gun" : birim.toLowerCase(Locale.ROOT);
        LocalDate son;
        if ("yil".equals(b)) son = teblig.plusYears(sure);
        else if ("ay".equals(b)) son = teblig.plusMonths(sure);
        else if ("hafta".equals(b)) son = teblig.plusWeeks(sure);
        else son = teblig.plusDays(sure);
        // Month and year units use java.time clamping, so 31 January plus one month is the last
        // day of February. Worked example: a Monday source plus five days is a Saturday, seven
        // days later is again a Saturday, and the shift lands on the following Monday.
        LocalDate sonGun = isGununeKaydir(son);
        LocalDate bugun = LocalDate.now(TR_SAAT_DILIMI);
        // Counted from today's Istanbul date to the shifted last day. Zero means the deadline is
        // today; negative values mean it has passed.
        long kalan = ChronoUnit.DAYS.between(bugun, sonGun);
        out.put("baslik", baslik == null ? "İİK Süresi" : baslik);
        out.put("dayanak", dayanak == null ? "İİK m.19" : dayanak);
        out.put("ilkTarih", tarihYaz(kaynak));
        out.put("tebligTarihi", tarihYaz(teblig));
        out.put("hamSonGun", tarihYaz(son));
        out.put("sonGun", tarihYaz(sonGun));
        out.put("sonGunIso", sonGun.toString());
        // True exactly when the holiday shift moved the deadline, so the UI can show both
        // hamSonGun and sonGun.
        out.put("tatilKaydiMi", !son.equals(sonGun));
        // Always false in this method; no judicial-recess extension is applied to any deadline
        // here.
        out.put("adliTatilUzatmasi", false);
        out.put("kalanGun", kalan);
        // Buckets: below 0 gecti, 0 to 7 kritik, 8 to 30 yaklasiyor, above 30 normal.
        out.put("durum", kalan < 0 ? "gecti" : kalan <= 7 ? "kritik" : kalan <= 30 ? "yaklasiyor" : "normal");
        return out;
    }

    // ===== Örnek tipine göre birden fazla süreyi paket halinde hesapla =====
    static Map<String, Object> odemeEmriSureleri(String ornekNo, LocalDate kaynak, boolean tebligEkle) {
        // Returns a map of up to three entries: itiraz and odeme, each a full iikSureHesapla map,
        // and for form 10 only, a not string. A null source date gives an empty map.
        Map<String, Object> out = new LinkedHashMap<>();
        if (kaynak == null) return out;
        // A null form number becomes "7", which matches none of the explicit branches and so uses
        // the default ilamsız periods.
        String ornek = ornekNo == null ? "7" : ornekNo.trim();
        // Form numbers are compared as exact trimmed strings. "4-5", "2", "6" and "44" share the
        // ilamlı branch, and any other value lands in the default branch.
        if ("10".equals(ornek)) {
            // Kambiyo: itiraz 5 gün, ödeme 10 gün
            out.put("itiraz", iikSureHesapla(kaynak, 5, "gun", tebligEkle, "İİK m.168/5", "Kambiyo İtiraz / Şikayet Süresi (5 Gün — İcra Mahkemesi)"));
            out.put("odeme", iikSureHesapla(kaynak, 10, "gun", tebligEkle, "İİK m.168/2", "Kambiyo Ödeme / Kesinleşme Süresi (10 Gün)"));
            out.put("not", "Kambiyo takibinde itiraz satıştan başka icra takip işlemlerini kendiliğinden durdurmaz (İİK m.169-170).");
        } else if ("13".equals(ornek)) {
            // Kira: itiraz 7 gün, ödeme 30 gün
            out.put("itiraz", iikSureHesapla(kaynak, 7, "gun", tebligEkle, "İİK m.269", "Adi Kira Ödeme Emrine İtiraz Süresi (7 Gün)"));
            out.put("odeme", iikSureHesapla(kaynak, 30, "gun", tebligEkle, "İİK m.269 · TBK m.315", "Kira Ödeme ve Tahliye İhtar Süresi (30 Gün)"));
        } else if ("14".equals(ornek)) {
            // Tahliye: 7 gün itiraz, 15 gün tahliye (taşınmaz)
            out.put("itiraz", iikSureHesapla(kaynak, 7, "gun", tebligEkle, "İİK m.272", "Tahliye Emrine İtiraz Süresi (7 Gün)"));
            out.put("odeme", iikSureHesapla(kaynak, 15, "gun", tebligEkle, "İİK m.272", "Taşınmaz Tahliye Süresi (15 Gün)"));
        } else if ("4-5".equals(ornek) || "2".equals(ornek) || "6".equals(ornek) || "44".equals(ornek)) {
            // İlamlı: icra emri geri bırakma talebi 7 gün (İİK m.33) + icra emri ödeme süresi 7 gün (İİK m.32)
            out.put("itiraz", iikSureHesapla(kaynak, 7, "gun", tebligEkle, "İİK m.33", "İcra Emri Geri Bırakma Talebi Süresi (7 Gün)"));
            out.put("odeme", iikSureHesapla(kaynak, 7, "gun", tebligEkle, "İİK m.32", "İlamlı İcra Emri Ödeme Süresi (7 Gün)"));
        } else {
            // İlamsız: itiraz 7 gün (İİK m.62/1), ödeme 7 gün (İİK m.60)
            out.put("itiraz", iikSureHesapla(kaynak, 7, "gun", tebligEkle, "İİK m.62/1", "Ödeme Emrine İtiraz / Kesinleşme Süresi (7 Gün)"));
            out.put("odeme", iikSureHesapla(kaynak, 7, "gun", tebligEkle, "İİK m.60", "İlamsız Ödeme Süresi (7 Gün)"));
        }
        return out;
    }

    // ===== İcra vekalet ücreti (kademeli tarife, kuruş) =====
    static long icraVekaletUcretiHesapla(long asilAlacakKurus, String takipSekli, long avukatUcretiSinirKurus) {
        // Zero or negative claims yield no fee before the bracket, minimum and cap rules run.
        if (asilAlacakKurus <= 0) return 0L;
        // Kademeli dilimler [dilim tutarı (kuruş), oran (on binde)]:
        // 600.000 TL %16, 600.000 TL %15, 1.200.000 TL %14, 1.200.000 TL %11, 1.800.000 TL %8,
        // 2.400.000 TL %5, 3.000.000 TL %3, 3.600.000 TL %2, kalanı %1
        long[][] kademeler = {
            {60_000_000L, 1600},   // 600.000 TL, %16
            {60_000_000L, 1500},   // 600.000 TL, %15
            {120_000_000L, 1400},  // 1.200.000 TL, %14
            {120_000_000L, 1100},  // 1.200.000 TL, %11
            {180_000_000L, 800},   // 1.800.000 TL, %8
            {240_000_000L, 500},   // 2.400.000 TL, %5
            {300_000_000L, 300},   // 3.000.000 TL, %3
            {360_000_000L, 200},   // 3.600.000 TL, %2
            {Long.MAX_VALUE, 100}  // kalanı %1
        };
        // The claim is consumed bracket by bracket, each slice charged at its own rate in
        // ten-thousandths. The final Long.MAX_VALUE bracket absorbs any remainder, so kalan always
        // reaches zero.
        long kalan = asilAlacakKurus;
        long tarifeTutari = 0L;
        for (long[] d : kademeler) {
            if (kalan <= 0) break;
            long dilim = Math.min(kalan, d[0]);
            // Each slice is rounded separately. For 1,000,000 TL (100_000_000 kuruş): 60_000_000
            // at 16 % gives 9_600_000 and 40_000_000 at 15 % gives 6_000_000, so 15_600_000 kuruş
            // (156,000 TL).
            tarifeTutari += Math.round(dilim * (d[1] / 10000.0));
            kalan -= dilim;
        }
        // Asgari ücret
        long minUcret = 600_000L; // 6.000 TL
        // The minimum is applied before the takipSekli fraction, so a "3/4" file whose tariff
        // falls below the minimum ends at 450_000 kuruş, not 600_000.
        if (tarifeTutari < minUcret) tarifeTutari = minUcret;
        // Takip şekline göre düzeltme
        if ("3/4".equals(takipSekli)) tarifeTutari = Math.round(tarifeTutari * 0.75);
        else if ("1/2".equals(takipSekli)) tarifeTutari = Math.round(tarifeTutari * 0.50);
        // Tavan: verilen sınır, verilmezse asıl alacak
        long seciliTavan = avukatUcretiSinirKurus > 0 ? avukatUcretiSinirKurus : asilAlacakKurus;
        // The cap runs last and can undercut the minimum. A 3,000 TL claim (300_000 kuruş) yields
        // 48_000, is raised to 600_000, then capped back to 300_000 when no limit is given.
        if (tarifeTutari > seciliTavan) tarifeTutari = seciliTavan;
        return tarifeTutari;
    }

    // ===== Kapak hesabı: alacak + işlemiş + takip sonrası faiz + vekalet + harç + masraf - tahsilat =====
    // Tahsil harcı aşamaya göre oranlanır, peşin harç mahsup edilir; kalan borç, yapılan tahsilat
    // düşülerek bulunur.
    static Map<String, Object> kapakHesapla(
            long asilAlacakKurus,
            long takipOncesiFaizKurus,
            double yillikFaizOrani,
            LocalDate takipTarihi,
            LocalDate hesapTarihi,
            long masrafKurus,                 // 0 verilirse başvurma + vekalet suret harcı + peşin harç + tebligat avansı
            long pesinHarcKurus,              // 0 verilirse takip çıkışının %0,5'i
            long icraIciTahsilatToplamKurus,  // geçmiş kısmi tahsilatlarının toplamı — kapak hesabında mahsup
            String takipAsamasi,              // "teblig_oncesi" | "odeme_suresi_icinde" | "haciz_oncesi" | "haciz_sonrasi" | "satis_sonrasi" | "haricen_haciz_oncesi" | "haricen_haciz_sonrasi"
            boolean bsmvUygulansin,
            Double faizIndirimOrani,          // 0-100: takip sonrası faize uygulanan indirim yüzdesi (örn. 50 → %50 indirim)
            LocalDate faizIndirimBitis) {     // bu tarihe kadar indirim uygulanır

        // A missing follow-up date is assumed to be thirty days before today and a missing
        // calculation date is today, so defaulted calls always produce about thirty days of
        // interest.
        LocalDate takipBas = takipTarihi != null ? takipTarihi : LocalDate.now(TR_SAAT_DILIMI).minusDays(30);
        LocalDate hesapGunu = hesapTarihi != null ? hesapTarihi : LocalDate.now(TR_SAAT_DILIMI);
        // A calculation date before the follow-up date gives zero days instead of negative
        // interest.
        long gun = Math.max(0L, ChronoUnit.DAYS.between(takipBas, hesapGunu));
        // Zero or negative rates fall back to the 24 % statutory rate; the rate actually used is
        // returned as yillikFaizOrani for taahhutHesapla.
        double oran = yillikFaizOrani > 0 ? yillikFaizOrani : YASAL_FAIZ_YILLIK;
        // Negative pre-follow-up interest is treated as zero. This follow-up total is the base for
        // the advance fee, the collection fee, the attorney fee and the info-only prison fee.
        long takipCikisi = asilAlacakKurus + Math.max(0, takipOncesiFaizKurus);
        // Simple interest on the principal only, not on the follow-up total. 10_000_000 kuruş at
        // 24 % for 73 days gives 10_000_000 * 0.24 * 0.2 = 480_000 kuruş.
        long takipSonrasiFaizBrut = Math.round(asilAlacakKurus * (oran / 100.0) * (gun / 365.0));
        // The discount applies only for a positive rate and when the calculation date is on or
        // before the end date; a null end date means no time limit.
        boolean indirimUygulandi = faizIndirimOrani != null && faizIndirimOrani > 0.0
                && (faizIndirimBitis == null || !hesapGunu.isAfter(faizIndirimBitis));
        // Rates above 100 are clamped, so the discounted interest never goes negative. Continuing
        // the example, a 50 % discount leaves 240_000 and records 240_000 as indirimKazanci.
        long takipSonrasiFaiz = indirimUygulandi
                ? Math.round(takipSonrasiFaizBrut * (1.0 - Math.min(100.0, faizIndirimOrani) / 100.0))
                : takipSonrasiFaizBrut;
        long indirimKazanci = takipSonrasiFaizBrut - takipSonrasiFaiz;
        // BSMV is 5 % of the discounted post-follow-up interest only; with the numbers above that
        // is 12_000 kuruş.
        long bsmv = bsmvUygulansin ? Math.round(takipSonrasiFaiz * 0.05) : 0L;

        // Aşamaya göre tahsil harcı oranı ve vekalet ücreti kademesi ("tam" ya da "3/4")
        String asama = takipAsamasi == null ? "haciz_oncesi" : takipAsamasi;
        double tahsilHarciOran;
        String vekaletKademesi = "tam";
        // A stage sets the collection-fee rate and, for the two early stages, the reduced "3/4"
        // attorney tier. Unknown stage names silently get the haciz_oncesi treatment rather than
        // an error.
        switch (asama) {
            case "teblig_oncesi":
                // With a zero rate the advance fee is not deducted below, so the before-service
                // stage adds no collection fee at all.
                tahsilHarciOran = 0.0; vekaletKademesi = "3/4"; break;     // %0
            case "odeme_suresi_icinde":
                tahsilHarciOran = 0.0455; vekaletKademesi = "3/4"; break;  // %4,55
            case "haciz_sonrasi":
                tahsilHarciOran = 0.0910; break;     // %9,1
            case "satis_sonrasi":
                tahsilHarciOran = 0.1138; break;     // %11,38
            case "haricen_haciz_oncesi":
                tahsilHarciOran = 0.02275; break;    // %2,275
            case "haricen_haciz_sonrasi":
                tahsilHarciOran = 0.0455; break;     // %4,55
            // "haciz_oncesi" ve bilinmeyen aşamalar: %4,55
            default:
                tahsilHarciOran = 0.0455;
        }
        // Peşin harç, tahsil harcı oranı sıfırdan büyükse brüt tahsil harcından mahsup edilir.
        long pesinHarc = pesinHarcKurus > 0 ? pesinHarcKurus : Math.round(takipCikisi * PESIN_HARC_ORANI);
        long brutTahsilHarci = Math.round(takipCikisi * tahsilHarciOran);
        // Net fee never drops below zero. A 10_000_000 kuruş base at 4.55 % gives 455_000; minus a
        // 50_000 advance fee leaves 405_000.
        long netTahsilHarci = Math.max(0L, brutTahsilHarci - (tahsilHarciOran > 0 ? pesinHarc : 0L));
        // The follow-up total is passed as both the claim and the cap, so the fee can never exceed
        // the follow-up total. For a 10_000_000 kuruş base on the full tier that is 1_600_000.
        long vekaletUcreti = icraVekaletUcretiHesapla(takipCikisi, vekaletKademesi, takipCikisi);
        // The default expense total is 61_540 + 8_750 + 26_500 = 96_790 kuruş plus the advance
        // fee. A 50_000 advance fee gives 146_790.
        long masraf = masrafKurus > 0 ? masrafKurus
                : BASVURMA_HARCI_KURUS + VEKALET_SURET_HARCI_KURUS + pesinHarc + TEBLIGAT_AVANSI_BIRIM_KURUS;
        // The total file debt is the follow-up total plus discounted interest, BSMV, net
        // collection fee, attorney fee and expenses. The prison fee below is deliberately left
        // out.
        long toplamBorc = takipCikisi + takipSonrasiFaiz + bsmv + netTahsilHarci + vekaletUcreti + masraf;
        // Kalan = toplam borç - yapılan kısmi tahsilat
        long kalanBorc = Math.max(0L, toplamBorc - Math.max(0L, icraIciTahsilatToplamKurus));

        // Bilgi amaçlı cezaevi harcı (2548 s.K.) — alacaklıdan kesilir, kapağa eklenmez
        long cezaeviHarciBilgi = Math.round(takipCikisi * CEZAEVI_HARCI_ORANI);

        // taahhutHesapla reads hesapTarihi, asilAlacakKurus, yillikFaizOrani and kalanBorcKurus
        // from this map, and udfBelgeMetniUret reads most other keys by name. Renaming a key or
        // changing a value type breaks those readers.
        Map<String, Object> sonuc = new LinkedHashMap<>();
        sonuc.put("asilAlacakKurus", asilAlacakKurus);
        sonuc.put("takipOncesiFaizKurus", Math.max(0L, takipOncesiFaizKurus));
        sonuc.put("takipCikisiKurus", takipCikisi);
        sonuc.put("yillikFaizOrani", oran);
        sonuc.put("takipTarihi", tarihYaz(takipBas));
        sonuc.put("hesapTarihi", tarihYaz(hesapGunu));
        sonuc.put("gunSayisi", gun);
        sonuc.put("takipSonrasiFaizKurus", takipSonrasiFaiz);
        sonuc.put("afUygulandiMi", indirimUygulandi);
        sonuc.put("afIndirimKurus", indirimKazanci);
        // afSonTarih is present only when an end date was supplied, so readers must not assume the
        // key exists.
        if (faizIndirimBitis != null) sonuc.put("afSonTarih", tarihYaz(faizIndirimBitis));
        sonuc.put("bsmvKurus", bsmv);
        sonuc.put("asama", asama);
        // Rounds the percentage to three decimals: 0.0455 gives 4550 / 1000.0 = 4.55 and 0.02275
        // gives 2.275.
        sonuc.put("tahsilHarcOraniYuzde", Math.round(tahsilHarciOran * 100000.0) / 1000.0);
        sonuc.put("brutTahsilHarciKurus", brutTahsilHarci);
        sonuc.put("mahsupPesinHarcKurus", tahsilHarciOran > 0 ? pesinHarc : 0L);
        sonuc.put("netTahsilHarciKurus", netTahsilHarci);
        sonuc.put("icraVekaletUcretiKurus", vekaletUcreti);
        sonuc.put("masrafToplamKurus", masraf);
        sonuc.put("toplamDosyaBorcuKurus", toplamBorc);
        sonuc.put("tahsilatToplamKurus", Math.max(0L, icraIciTahsilatToplamKurus));
        sonuc.put("kalanBorcKurus", kalanBorc);
        sonuc.put("cezaeviHarciBilgiKurus", cezaeviHarciBilgi);
        // The note embeds the same amount as cezaeviHarciBilgiKurus, formatted with paraBicimle.
        sonuc.put("cezaeviHarciNotu", "2548 s.K. %2 Cezaevi Yapı Harcı (" + paraBicimle(cezaeviHarciBilgi) + " TL) alacaklıdan kesilir; borçlu kapak borcuna EKLENMEZ.");
        return sonuc;
    }

    // ===== İİK m.340 Taahhüt hesabı =====
    // Verilen kapak hesabıyla uyumlu taahhüt borcu, faiz dökümü ve taksit planını üretir.
    // Taksitler aylık; ilk taksit verilmezse taahhüt tarihinden 1 ay sonradır. Taksit dönemi faizi
    // asıl alacak üzerinden son taksit tarihine kadar hesaplanır.
    static Map<String, Object> taahhutHesapla(Map<String, Object> kapak, int taksitSayisi, LocalDate ilkTaksitTarihi, boolean faizFeragati) {
        // Instalment counts are clamped to 1 to 36, so zero or negative input still yields one
        // instalment.
        int n = Math.max(1, Math.min(36, taksitSayisi));
        // kapakHesapla stores hesapTarihi as dd.MM.yyyy text, which tarihCoz parses back through
        // its day-first pattern. A missing or unparsable value falls back to today.
        LocalDate taahhutTarihi = tarihCoz(String.valueOf(kapak.getOrDefault("hesapTarihi", "")));
        if (taahhutTarihi == null) taahhutTarihi = LocalDate.now(TR_SAAT_DILIMI);
        // Without an explicit first date the plan starts one calendar month after the undertaking
        // date, before any holiday shift.
        LocalDate ilk = ilkTaksitTarihi != null ? ilkTaksitTarihi : taahhutTarihi.plusMonths(1);

        // These casts require a map shaped like kapakHesapla output. A missing key throws
        // NullPointerException and a non-numeric value throws ClassCastException.
        long asil = ((Number) kapak.get("asilAlacakKurus")).longValue();
        double oran = ((Number) kapak.get("yillikFaizOrani")).doubleValue();
        long bakiyeNet = ((Number) kapak.get("kalanBorcKurus")).longValue();

        // The last instalment is n - 1 months after the first. A single instalment makes the first
        // and last the same date.
        LocalDate sonTaksit = ilk.plusMonths(n - 1);
        // Interest days run to the unshifted last date, while the date reported in sonTaksitTarihi
        // is holiday-shifted. The two can differ by a weekend.
        long gunToplam = Math.max(0L, ChronoUnit.DAYS.between(taahhutTarihi, sonTaksit));
        // Sadeleştirilmiş faiz: asıl alacak üzerinden gün/365 oranında, 0,55 katsayısıyla
        long taksitDonemiFaiziHesaplanan = Math.round(asil * (oran / 100.0) * (gunToplam / 365.0) * 0.55);
        long taksitDonemiFaiziEklenen = faizFeragati ? 0L : taksitDonemiFaiziHesaplanan;

        long toplamTaahhut = bakiyeNet + taksitDonemiFaiziEklenen;
        // Each regular instalment is the per-instalment share cut down to whole lira. 1_000_050
        // kuruş over 4 gives 250_012, cut to 250_000, leaving 250_050 for the last.
        long payMiktari = (toplamTaahhut / n / 100L) * 100L; // tam TL'ye yuvarlama
        // When the share is under one lira, the whole-lira cut gives zero and the raw kuruş share
        // is used instead. 300 kuruş over 4 gives 75 each.
        if (payMiktari <= 0) payMiktari = toplamTaahhut / n;
        List<Map<String, Object>> taksitler = new ArrayList<>();
        long toplandi = 0;
        for (int i = 0; i < n; i++) {
            // Each date is computed from the first date plus i months, not from the previous
            // instalment, so month-end clamping does not accumulate. A 31st stays on the 31st in
            // 31-day months, and every date is shifted off holidays.
            LocalDate tt = isGununeKaydir(ilk.plusMonths(i));
            // The last instalment takes whatever the earlier ones left, so the rows always sum
            // exactly to toplamTaahhutKurus.
            long tut = (i == n - 1) ? toplamTaahhut - toplandi : payMiktari;
            toplandi += tut;
            Map<String, Object> satir = new LinkedHashMap<>();
            satir.put("sira", i + 1);
            satir.put("tarih", tarihYaz(tt));
            satir.put("tutarKurus", tut);
            satir.put("tutarMetin", paraBicimle(tut) + " TL");
            taksitler.add(satir);
        }

        Map<String, Object> out = new LinkedHashMap<>();
        out.put("taahhutTarihi", tarihYaz(taahhutTarihi));
        out.put("taahhutGunuBakiyeKurus", bakiyeNet);
        out.put("sonTaksitTarihi", tarihYaz(isGununeKaydir(sonTaksit)));
        out.put("taksitDonemiFaiziHesaplananKurus", taksitDonemiFaiziHesaplanan);
        out.put("taksitDonemiFaiziFeragatMi", faizFeragati);
        out.put("taksitDonemiFaiziEklenenKurus", taksitDonemiFaiziEklenen);
        out.put("toplamTaahhutKurus", toplamTaahhut);
        out.put("taksitSayisi", n);
        out.put("taksitler", taksitler);
        // With a waiver the note quotes the calculated interest that was waived; otherwise it
        // quotes the interest actually added. Both come from the same calculation above.
        out.put("iik340UyumNotu", faizFeragati
            ? "Taahhüt tarihinden son ödeme tarihine kadar işleyecek " + paraBicimle(taksitDonemiFaiziHesaplanan) + " TL faizden alacaklı vekilince açıkça feragat edildiği tutanağa işlendi (Yargıtay CGK İİK m.340 belirlilik kriteri)."
            : "Taahhüt tarihinden son taksit tarihine kadar işleyecek " + paraBicimle(taksitDonemiFaiziEklenen) + " TL faiz ayrı kalem olarak gösterildi (Yargıtay CGK İİK m.340 belirlilik kriteri).");
        return out;
    }

    // ===== Tebligat Kanunu m.21/2 ön-denetim =====
    // Talep oluşturulmadan önce engel oluşturan durumların listesini döner; boş liste engel yok demektir.
    static List<String> denetleTk21_2(boolean tebligIadeliMi,
            boolean oncekiTalepVarMi,
            boolean takipKesinlesmisMi,
            boolean tebligMazbatasiMevcutMu,
            boolean vefatKaydiVarMi,
            boolean yurtIciMernisKaydiVarMi,
            boolean itirazVarMi) {
        // Each condition is checked independently and adds its own message in a fixed order, so
        // several blocking reasons can be reported at once.
        List<String> uyarilar = new ArrayList<>();
        // The first and sixth checks are inverted: a false returned-service flag or a false MERNİS
        // flag blocks, while the other flags block when true.
        if (!tebligIadeliMi) uyarilar.add("Bila (iade) dönmüş tebligat kaydı mevcut değil.");
        if (oncekiTalepVarMi) uyarilar.add("Bu borçlu için daha önce T.K. m.21/2 talebi oluşturulmuş.");
        if (takipKesinlesmisMi) uyarilar.add("Takip bu borçlu yönünden zaten kesinleşmiş.");
        if (tebligMazbatasiMevcutMu) uyarilar.add("Dosyada geçerli tebliğ mazbatası mevcut.");
        if (vefatKaydiVarMi) uyarilar.add("Borçlu vefat kaydı mevcut (mirasçı tespiti / veraset yetkisi gerekir).");
        if (!yurtIciMernisKaydiVarMi) uyarilar.add("Yurt içi MERNİS yerleşim yeri adresi kaydı bulunamadı (m.21/2 uygulanamaz).");
        if (itirazVarMi) uyarilar.add("Borçlunun dosyaya itirazı mevcut.");
        return uyarilar;
    }

    // ===== Tebligat Kanunu m.35 ön-denetim =====
    static List<String> denetleTk35(boolean bilaTeblig,
            boolean oncekiTalepVarMi,
            boolean gecerliTebligatVarMi,
            boolean vefatVarMi,
            boolean itirazVarMi) {
        // Messages appear in this order, which is not the parameter order; bilaTeblig blocks when
        // false and the rest block when true.
        List<String> uyarilar = new ArrayList<>();
        if (oncekiTalepVarMi) uyarilar.add("T.K. m.35: Daha önce iş emri/talep oluşturulmuş.");
        if (gecerliTebligatVarMi) uyarilar.add("T.K. m.35: Dosyada geçerli tebligat mevcut.");
        if (!bilaTeblig) uyarilar.add("T.K. m.35: Bila dönmüş tebligat mevcut değil.");
        if (itirazVarMi) uyarilar.add("T.K. m.35: Borçlunun itirazı mevcut.");
        if (vefatVarMi) uyarilar.add("T.K. m.35: Vefat tarihi mevcut.");
        return uyarilar;
    }

    // ===== İİK m.89/1 Banka cevap parser — yapılandırılmış veri çıkarımı =====
    // Çıktı: {bankaAdi, durum (OLUMLU_BLOKELI, HESABI_YOK, SIFIR_BAKIYE, INCELEME_GEREKLI), blokeTutarKurus, guvenlikEngelleri: [..], onerilenIslem}
    static Map<String, Object> ayristirBanka89_1(String ham, String alacakliAdi, String borcluAdi, boolean kesinlesti) {
        // Always returns all seven keys. With null or empty text nothing matches, the status
        // becomes INCELEME_GEREKLI and the bank name stays at its placeholder.
        Map<String, Object> r = new LinkedHashMap<>();
        String metin = ham == null ? "" : ham.trim();
        // All phrase searches run on the folded text, so replies with or without Turkish letters
        // and in any case match the ASCII upper-case phrases below. The raw text is kept for
        // amount parsing and length.
        String n = katlaTr(metin);
        // Metinde aranan banka/kuruluş adları
        String[] bankaAdaylari = {"ZIRAAT BANKASI", "VAKIFBANK", "HALKBANK", "GARANTI BBVA", "IS BANKASI",
            "YAPI KREDI", "AKBANK", "QNB", "DENIZBANK", "TEB", "KUVEYT TURK", "TURKIYE FINANS",
            "ALBARAKA", "ZIRAAT KATILIM", "VAKIF KATILIM", "EMLAK KATILIM", "ING BANK", "FIBABANKA",
            "ODEABANK", "SEKERBANK", "ANADOLUBANK", "BTCTURK", "PARIBU", "ICRYPEX"};
        String banka = "Banka / Kuruluş";
        // The first candidate found as a whole word in list order wins, so a reply naming several
        // institutions is attributed to the earliest one in the array.
        for (String aday : bankaAdaylari) {
            if (n.matches("(?s).*\\b" + aday + "\\b.*")) { banka = aday; break; }
        }
        // The three statuses are made mutually exclusive by precedence: no account beats zero
        // balance, which beats blocked.
        boolean hesapYok = n.contains("HESABI BULUNMAMAKTADIR") || n.contains("KAYIT BULUNAMAMISTIR") || n.contains("MUSTERIMIZ DEGILDIR");
        boolean sifir = !hesapYok && (n.contains("BAKIYE BULUNMAMAKTADIR") || n.contains("BAKIYESI BULUNMAMAKTADIR") || n.matches("(?s).*(?<![\\d.,])0,00 TL.*"));
        // The amount comes from Services.tutarKurusCoz applied to the raw, unfolded text. Any
        // positive result counts as evidence of a block below.
        long blokeKurus = Services.tutarKurusCoz(metin);
        // A block is inferred either from a positive amount or from one of the blocking phrases,
        // even when no amount could be read.
        boolean blokeli = !hesapYok && !sifir && (blokeKurus > 0 || n.contains("BLOKE EDILMISTIR") || n.contains("HACIZ TATBIK") || n.contains("BAKIYE BULUNMAKTADIR"));

        List<String> engeller = new ArrayList<>();
        // An unfinalised follow-up always adds an obstacle, so any blocked reply on such a file
        // ends as avukat_incelemesi.
        if (!kesinlesti) engeller.add("Takip borçlu yönünden henüz kesinleşmemiş.");
        if (n.contains("EMEKLI MAAS") || n.contains("5510")) engeller.add("5510 s.K. m.93 Emekli Maaşı hesabı (açık muvafakat yoksa haczedilemez!).");
        if (n.contains("MAAS HESABI") || n.contains("UCRET HESABI")) {
            if (!n.contains("MAAS HESABI HARIC")) engeller.add("Maaş türünde hesap şerhi bulunmaktadır.");
        }
        if (n.contains("REHIN") || n.contains("TEMINAT BLOKE") || n.contains("KREDI KARSILIGI"))
            engeller.add("Hesap üzerinde banka rehni/teminat blokesi bulunmaktadır.");
        // Cevap veren banka takibin alacaklısı mı — çıkar çatışması engeli
        if (alacakliAdi != null && !alacakliAdi.isBlank() && !banka.equals("Banka / Kuruluş")) {
            // Only the first word of the detected bank name is compared, after folding, against
            // the creditor name; for "YAPI KREDI" the test is whether the word "YAPI" appears.
            if (katlaTr(alacakliAdi).matches("(?s).*\\b" + banka.split(" ")[0] + "\\b.*")) engeller.add("Çıkar çatışması engeli: Cevap veren banka, takibin alacaklısıdır.");
        }
        if (n.contains("BASKA HACIZ") || n.contains("ONCEKI HACIZ") || n.contains("SIRAYA KAYIT"))
            engeller.add("Hesap üzerinde önceki tarihli başka hacizler mevcuttur (sıra kontrolü yapın).");
        // Borçlunun soyadı/unvanının son kelimesi uzun cevap metninde geçmiyorsa uyarı
        if (borcluAdi != null && !borcluAdi.isBlank()) {
            // The last word of the folded debtor name is used as the surname or trade-name check
            // word. Words shorter than three letters are not checked.
            String[] borcluKelimeler = katlaTr(borcluAdi).split("\\s+");
            String borcluSoyadi = borcluKelimeler.length > 0 ? borcluKelimeler[borcluKelimeler.length - 1] : "";
            if (borcluSoyadi.length() >= 3 && !n.contains(borcluSoyadi)) {
                // A missing surname raises a warning only for replies longer than 80 raw
                // characters; short replies are not expected to repeat the name.
                if (metin.length() > 80) engeller.add("Takipteki borçlu soyadı/unvanı banka cevabı metninde doğrulanamadı.");
            }
        }
        // Applies only to a readable amount between 1 and 9,999 kuruş, that is below 100,00 TL.
        if (blokeli && blokeKurus > 0 && blokeKurus < 10_000L) engeller.add("Bloke bakiye (" + paraBicimle(blokeKurus) + " TL) müzekkere masrafının altında (yetersiz bakiye).");

        // Precedence order: HESABI_YOK, then SIFIR_BAKIYE, then OLUMLU_BLOKELI, and
        // INCELEME_GEREKLI when nothing matched.
        String durum = hesapYok ? "HESABI_YOK" : (sifir ? "SIFIR_BAKIYE" : (blokeli ? "OLUMLU_BLOKELI" : "INCELEME_GEREKLI"));
        // Non-blocked replies always recommend "yok". Blocked replies go to paranin_istenmesi only
        // when no obstacle was listed.
        String oneri = !blokeli ? "yok" : engeller.isEmpty() ? "paranin_istenmesi" : "avukat_incelemesi";

        r.put("bankaAdi", banka);
        r.put("durum", durum);
        // Non-blocked replies report 0 even if an amount was read. bankaAdi and blokeTutarMetin
        // use the key names the paranin_istenmesi draft reads from ekVeri.
        r.put("blokeTutarKurus", blokeli ? blokeKurus : 0L);
        r.put("blokeTutarMetin", blokeli && blokeKurus > 0 ? paraBicimle(blokeKurus) + " TL" : "—");
        r.put("guvenlikEngelleri", engeller);
        r.put("engelliMi", !engeller.isEmpty());
        r.put("onerilenIslem", oneri);
        return r;
    }

    // ===== İİK m.106 — gerçek haciz sırası tahmini =====
    // Önceki haczin 1 yıllık satış isteme süresi dolmuşsa o şerh düşmüş sayılır ve sıra iyileşir.
    // Girdi: UYAP'tan önceki hacizlerin tarihleri + bugünkü tarih. Çıktı: ham ve tahmini gerçek sıra.
    static Map<String, Object> gercekHacizSirasiHesapla(int uyapSiraNo, List<LocalDate> oncekiHacizTarihleri, LocalDate bugun) {
        // A null today uses the Istanbul date. Null list entries are skipped and a null list
        // counts no expired liens.
        LocalDate bugunAdj = bugun != null ? bugun : LocalDate.now(TR_SAAT_DILIMI);
        int dusmusSerhler = 0;
        List<String> dusmusDetay = new ArrayList<>();
        if (oncekiHacizTarihleri != null) {
            for (LocalDate t : oncekiHacizTarihleri) {
                if (t == null) continue;
                // A lien counts as lapsed only after its first anniversary, shifted to a working
                // day. An anniversary on a Saturday moves to Monday, and the lien counts from
                // Tuesday.
                LocalDate bitis = isGununeKaydir(t.plusYears(1)); // İİK m.106 1 yıl dolumu
                // isAfter is strict, so on the shifted anniversary day itself the lien is still
                // counted as active.
                if (bugunAdj.isAfter(bitis)) {
                    dusmusSerhler++;
                    dusmusDetay.add(tarihYaz(t) + " tarihli şerh (İİK m.106 1 yıl dolumu: " + tarihYaz(bitis) + ")");
                }
            }
        }
        int kotumserSira = Math.max(1, uyapSiraNo);
        // The raw rank is clamped to at least 1, and the optimistic rank never drops below 1. Rank
        // 4 with two lapsed liens gives 2; rank 2 with three lapsed liens gives 1.
        int iyimserSira = Math.max(1, kotumserSira - dusmusSerhler);
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("kotumserHamSira", kotumserSira);
        // The space is removed at run time, so the stored key is "dusmusTahminiSerhSayisi".
        r.put("dusmus TahminiSerhSayisi".replace(" ", ""), dusmusSerhler);
        r.put("iyimserGercekSira", iyimserSira);
        r.put("dusmusSerhler", dusmusDetay);
        r.put("yorum", dusmusSerhler > 0
            ? "UYAP ham sıra " + kotumserSira + " görünse de önceki " + dusmusSerhler + " haczin İİK m.106 1 yıllık satış süresi dolmuş görünüyor → Gerçek (İyimser) Sıra: " + iyimserSira + "."
            : "Önceki hacizlerin İİK m.106 süresi henüz dolmamış; aktif sıra: " + kotumserSira + ".");
        return r;
    }

    // ===== Exchange XML kaçış =====
    static String xmlKacir(String s) {
        // & is replaced first so the entities added by the later replacements are not escaped a
        // second time. "A&B <x>" becomes "A&amp;B &lt;x&gt;".
        if (s == null) return "";
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }

    // ===== UDF exchangeData payload üretici =====
    // Çıktı: bir veya birden çok dosyayı içeren <exchangeData> belgesi.
    static String uretExchangeXml(List<IcraMasa.IcraFoy> foyler, Map<String, String> ayarlar) {
        // ayarlar must be non-null because getOrDefault is called on it directly. A leading "Av."
        // or "Av" is stripped in any case before the name is split.
        String avukatTamAd = ayarlar.getOrDefault("avukatAd", "Av. İsim Soyisim").replaceFirst("(?iu)^Av\\.?\\s*", "").trim();
        int bosluk = avukatTamAd.lastIndexOf(' ');
        String avAd = bosluk > 0 ? avukatTamAd.substring(0, bosluk).trim() : avukatTamAd;
        // The last space separates the surname from the given names. A one-word name becomes the
        // whole given name, with "Vekil" as the surname.
        String avSoyad = bosluk > 0 ? avukatTamAd.substring(bosluk + 1).trim() : "Vekil";
        // Each setting falls back to a fixed default when its key is absent; a key present with a
        // null value would pass null onward.
        String avTckn = ayarlar.getOrDefault("avukatTckn", "10000000146");
        String baroSicil = ayarlar.getOrDefault("baroSicil", "10001");
        String vergiNo = ayarlar.getOrDefault("vergiNo", "");
        String buroAdi = ayarlar.getOrDefault("buroAdi", avukatTamAd + " Hukuk Bürosu");
        String ilAd = ayarlar.getOrDefault("il", "İSTANBUL");
        String ilceAd = ayarlar.getOrDefault("ilce", "ŞİŞLİ");
        String buroAdres = ayarlar.getOrDefault("adres", "Merkez Mah. Adliye Cad. No:1");
        // Spaces are removed from the office IBAN; it is used only for creditors whose file has no
        // IBAN of its own.
        String buroIban = ayarlar.getOrDefault("iban", "").replaceAll("\\s+", "");

        StringBuilder sb = new StringBuilder(4096);
        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        sb.append("<exchangeData>\n");
        sb.append("  <exchangeHeader versiyon=\"1.1\" />\n");
        sb.append("  <dosyalar>\n");

        // The running file number makes every element id unique inside one document. The ref
        // elements point at these ids, so the id formats must stay in step with their references.
        int dosyaSirasi = 0;
        for (IcraMasa.IcraFoy foy : foyler) {
            dosyaSirasi++;
            // Only takipTuru "ilamli" or forms "4-5" and "2" are coded as ilamlı here.
            // odemeEmriSureleri also groups forms "6" and "44" with these when picking deadlines.
            boolean ilamli = "ilamli".equalsIgnoreCase(foy.takipTuru) || "4-5".equals(foy.ornekNo) || "2".equals(foy.ornekNo);
            // İlamlı takip → "0", ilamsız → "1"
            String takipTuruKodu = ilamli ? "0" : "1";
            // Form 10 gives takipYolu "2", forms 13 and 14 give "3", and every other form gives
            // "1". takipSekli below is "1" only for form 14.
            String takipYoluKodu = "10".equals(foy.ornekNo) ? "2" : ("13".equals(foy.ornekNo) || "14".equals(foy.ornekNo) ? "3" : "1");
            String takipSekliKodu = "14".equals(foy.ornekNo) ? "1" : "0";
            String alacaklininTalebiHak = "13".equals(foy.ornekNo) || "14".equals(foy.ornekNo) ? "HACİZ VE TAHLİYE" : "HAC\u0130Z";
            // A file with no office name takes its province code from the settings province
            // instead. The resulting code is reused for the creditor and debtor addresses of this
            // file.
            String ilKodu = ilKoduBul(foy.icraDairesi.isEmpty() ? ilAd : foy.icraDairesi);
            String dosyaTipi = "Genel İcra Dairesi";
            // An empty file number becomes "Dosya_" plus the running number, so every file still
            // gets a distinct identifier.
            String dosyaBelirleyicisi = xmlKacir(foy.foyNo.isEmpty() ? "Dosya_" + dosyaSirasi : foy.foyNo);

            // Constant attributes are written as literals; every caller-supplied value in this
            // element passes through xmlKacir. takipTuru, takipYolu and takipSekli carry the codes
            // chosen above.
            sb.append("    <dosya dosyaTuru=\"0\" dosyaTipi=\"").append(dosyaTipi).append('"')
              .append(" takipTuru=\"").append(takipTuruKodu).append('"')
              .append(" takipYolu=\"").append(takipYoluKodu).append('"')
              .append(" takipSekli=\"").append(takipSekliKodu).append('"')
              .append(" alacaklininTalepEttigiHak=\"").append(xmlKacir(alacaklininTalebiHak)).append('"')
              .append(" BK84MaddeUygulansin=\"E\"")
              .append(" BSMVUygulansin=\"").append(foy.bsmvUygulansin ? "E" : "H").append('"')
              .append(" KKDFUygulansin=\"H\" KDVUygulansin=\"H\"")
              .append(" aciklama48e9=\"Alacağın fazlaya ilişkin haklarımız saklı kalmak kaydıyla tahsili tarihine kadar işleyecek faizi, icra masrafları ve vekalet ücreti ile TBK m.100 gereği tahsili talebidir.\"")
              .append(" dosyaBelirleyicisi=\"").append(dosyaBelirleyicisi).append("\">\n");

            // VekilKisi blok
            String vekilId = "VekilKisi_" + dosyaSirasi;
            // Each file gets its own copy of the attorney block, so the creditor's ref can use a
            // local id.
            sb.append("      <VekilKisi id=\"").append(vekilId).append("\">\n");
            sb.append("        <vekil kurumAvukatiMi=\"H\" avukatlikBuroAdi=\"").append(xmlKacir(buroAdi)).append('"')
              .append(" baroNo=\"").append(xmlKacir(baroSicil)).append('"')
              .append(" borcluVekiliMi=\"H\" vekilTipi=\"S\" sigortaliMi=\"H\" vergiNo=\"").append(xmlKacir(vergiNo)).append('"').append(" />\n");
            sb.append("        <kisiTumBilgileri id=\"kisiV_").append(dosyaSirasi).append('"')
              .append(" tcKimlikNo=\"").append(xmlKacir(avTckn)).append('"')
              .append(" adi=\"").append(xmlKacir(avAd)).append('"')
              .append(" soyadi=\"").append(xmlKacir(avSoyad)).append("\" />\n");
            // The attorney address uses the settings province and its own ilKoduBul lookup,
            // independent of which office the file belongs to.
            sb.append("        <adres id=\"adresV_").append(dosyaSirasi).append('"')
              .append(" adresTuru=\"ADRTR00002\" adresTuruAciklama=\"Yurt İçi İşyeri Adresi\" il=\"").append(xmlKacir(ilAd)).append('"')
              .append(" ilKodu=\"").append(ilKoduBul(ilAd)).append('"')
              .append(" ilce=\"").append(xmlKacir(ilceAd)).append('"')
              .append(" adres=\"").append(xmlKacir(buroAdres)).append("\" />\n");
            sb.append("      </VekilKisi>\n");

            // Alacaklı taraf
            String alacakliTarafId = "taraf_alacakli_" + dosyaSirasi;
            // An empty creditor name becomes a placeholder. The identity number is reduced to
            // digits, so an empty or non-numeric value gives an empty tcKimlikNo or vergiNo.
            String aliAdi = foy.alacakliAd.isEmpty() ? "Alacaklı Müvekkil" : foy.alacakliAd;
            String aliTckn = foy.alacakliKimlik.replaceAll("\\D", "");
            // A ten-digit number or a company-like word in the folded name marks the creditor as a
            // legal entity, which switches the element to kurum with vergiNo.
            boolean aliTuzel = aliTckn.length() == 10 || katlaTr(aliAdi).matches(".*\\b(A\\.S\\.|AS|LTD|STI|SANAYI|TICARET|BANKASI|ANONIM|SIRKETI)(?!\\w).*");
            String aliIban = !foy.alacakliIban.isEmpty() ? foy.alacakliIban.replaceAll("\\s+", "") : buroIban;
            sb.append("      <taraf id=\"").append(alacakliTarafId).append("\">\n");
            sb.append("        <kisiKurumBilgileri id=\"kk_al_").append(dosyaSirasi).append('"')
              .append(" ad=\"").append(xmlKacir(aliAdi)).append("\">\n");
            if (aliTuzel) {
                sb.append("          <kurum kamuOzel=\"O\" harcDurumu=\"0\" kurumAdi=\"").append(xmlKacir(aliAdi)).append('"')
                  .append(" vergiNo=\"").append(xmlKacir(aliTckn)).append("\" />\n");
            } else {
                // For natural persons the last space splits given names from surname; a one-word
                // name leaves soyadi empty.
                int b2 = aliAdi.lastIndexOf(' ');
                String aliAdP = b2 > 0 ? aliAdi.substring(0, b2) : aliAdi;
                String aliSoyP = b2 > 0 ? aliAdi.substring(b2 + 1) : "";
                sb.append("          <kisiTumBilgileri id=\"kt_al_").append(dosyaSirasi).append('"')
                  .append(" tcKimlikNo=\"").append(xmlKacir(aliTckn)).append('"')
                  .append(" adi=\"").append(xmlKacir(aliAdP)).append('"')
                  .append(" soyadi=\"").append(xmlKacir(aliSoyP)).append("\" />\n");
            }
            // The creditor address is filled with the office address and settings province from
            // ayarlar, not an address of the creditor.
            sb.append("          <adres id=\"adr_al_").append(dosyaSirasi).append('"')
              .append(" adresTuru=\"ADRTR00002\" il=\"").append(xmlKacir(ilAd)).append('"')
              .append(" ilKodu=\"").append(ilKodu).append('"')
              .append(" ilce=\"").append(xmlKacir(ilceAd)).append('"')
              .append(" adres=\"").append(xmlKacir(buroAdres)).append("\" />\n");
            sb.append("        </kisiKurumBilgileri>\n");
            sb.append("        <rolTur Rol=\"ALACAKLI\" rolID=\"21\" />\n");
            // The iban element is written only when the file IBAN or the office fallback is
            // non-empty.
            if (!aliIban.isEmpty()) sb.append("        <iban no=\"").append(xmlKacir(aliIban)).append("\" />\n");
            // Links the creditor party to this file's VekilKisi block by id.
            sb.append("        <ref to=\"VekilKisi\" id=\"").append(vekilId).append("\" />\n");
            sb.append("      </taraf>\n");

            // Borçlu tarafları
            int borcluSirasi = 0;
            // Debtor party ids are collected so the claim and claim-item blocks can reference
            // every debtor.
            List<String> borcluTarafIdler = new ArrayList<>();
            for (IcraMasa.BorcluTaraf b : foy.borclular) {
                borcluSirasi++;
                String bTarafId = "taraf_borclu_" + dosyaSirasi + "_" + borcluSirasi;
                borcluTarafIdler.add(bTarafId);
                String bTckn = b.tcknVkn.replaceAll("\\D", "");
                // Debtors are also treated as legal entities when their type field is "tuzel", in
                // addition to the digit-length and name tests.
                boolean bTuzel = "tuzel".equalsIgnoreCase(b.tur) || bTckn.length() == 10 || katlaTr(b.ad).matches(".*\\b(A\\.S\\.|AS|LTD|STI|SANAYI|TICARET|ANONIM|SIRKETI)(?!\\w).*");
                sb.append("      <taraf id=\"").append(bTarafId).append("\">\n");
                sb.append("        <kisiKurumBilgileri id=\"kk_b_").append(dosyaSirasi).append('_').append(borcluSirasi).append('"')
                  .append(" ad=\"").append(xmlKacir(b.ad)).append("\">\n");
                if (bTuzel) {
                    sb.append("          <kurum kamuOzel=\"O\" harcDurumu=\"0\" kurumAdi=\"").append(xmlKacir(b.ad)).append('"')
                      .append(" vergiNo=\"").append(xmlKacir(bTckn)).append("\" />\n");
                } else {
                    int b2 = b.ad.lastIndexOf(' ');
                    String adP = b2 > 0 ? b.ad.substring(0, b2) : b.ad;
                    String soyP = b2 > 0 ? b.ad.substring(b2 + 1) : "";
                    sb.append("          <kisiTumBilgileri id=\"kt_b_").append(dosyaSirasi).append('_').append(borcluSirasi).append('"')
                      .append(" tcKimlikNo=\"").append(xmlKacir(bTckn)).append('"')
                      .append(" adi=\"").append(xmlKacir(adP)).append('"')
                      .append(" soyadi=\"").append(xmlKacir(soyP)).append("\" />\n");
                }
                // Debtor addresses use the settings province and this file's province code; an
                // empty address is written as a MERNİS placeholder.
                sb.append("          <adres id=\"adr_b_").append(dosyaSirasi).append('_').append(borcluSirasi).append('"')
                  .append(" adresTuru=\"ADRTR00008\" adresTuruAciklama=\"Mernis Adresi\"")
                  .append(" il=\"").append(xmlKacir(ilAd)).append('"')
                  .append(" ilKodu=\"").append(ilKodu).append('"')
                  .append(" adres=\"").append(xmlKacir(b.adres.isEmpty() ? "MERNİS Adresi" : b.adres)).append("\" />\n");
                sb.append("        </kisiKurumBilgileri>\n");
                sb.append("        <rolTur Rol=\"BORÇLU\" rolID=\"22\" />\n");
                sb.append("      </taraf>\n");
            }

            // DigerAlacak (asıl alacak + faiz + işlemiş faiz)
            String tutarFormatted = noktaTutar(foy.asilAlacakKurus);
            // An unparsable or missing follow-up date falls back to today, so the XML always
            // carries a date.
            LocalDate takipTarihiAdj = tarihCoz(foy.takipTarihi);
            if (takipTarihiAdj == null) takipTarihiAdj = LocalDate.now(TR_SAAT_DILIMI);
            // The same dd/MM/yyyy date is written as claim date, payment date and interest start
            // date.
            String takipTarihiMetni = takipTarihiAdj.format(XML_TARIH);
            // Kira alacağı → 6913; diğer → 7168 (Asıl Alacak)
            boolean kiraMi = "13".equals(foy.ornekNo) || "kira".equalsIgnoreCase(foy.uyusmazlikTuru);
            // Form 13 or a "kira" dispute type selects the rent code and name; everything else
            // uses the principal code. Both are written without escaping because they are
            // constants.
            String alacakKalemKodu = kiraMi ? "6913" : "7168";
            String alacakKalemAdi = kiraMi ? "Kira Alacağı" : "Asıl Alacak";
            // A file rate of zero or less falls back to the 24 % statutory rate.
            double yillikFaiz = foy.yillikFaizOrani > 0 ? foy.yillikFaizOrani : YASAL_FAIZ_YILLIK;
            sb.append("      <digerAlacak id=\"digerAlacak_").append(dosyaSirasi).append('"')
              .append(" alacakNo=\"").append(xmlKacir(foy.foyNo.isEmpty() ? String.valueOf(dosyaSirasi) : foy.foyNo)).append('"')
              .append(" tarih=\"").append(takipTarihiMetni).append('"')
              .append(" odemeTarihi=\"").append(takipTarihiMetni).append('"')
              .append(" tutar=\"").append(tutarFormatted).append('"')
              .append(" tutarTur=\"PRBRMTL\" tutarAdi=\"TL - Türk Lirası\"")
              .append(" digerAlacakAciklama=\"").append(xmlKacir(foy.dayanakAciklama.isEmpty() ? "Alacak" : foy.dayanakAciklama)).append("\">\n");
            // The claim references the creditor and every debtor; the claim item repeats the same
            // references.
            sb.append("        <ref to=\"taraf\" id=\"").append(alacakliTarafId).append("\" />\n");
            for (String r : borcluTarafIdler) sb.append("        <ref to=\"taraf\" id=\"").append(r).append("\" />\n");
            sb.append("        <alacakKalemi id=\"alacakKalemi_").append(dosyaSirasi).append('"')
              .append(" alacakKalemKodTuru=\"1\" alacakKalemKod=\"").append(alacakKalemKodu).append('"')
              .append(" alacakKalemAdi=\"").append(alacakKalemAdi).append('"')
              .append(" alacakKalemTutar=\"").append(tutarFormatted).append('"')
              .append(" alacakKalemIlkTutar=\"").append(tutarFormatted).append('"')
              .append(" tutarTur=\"PRBRMTL\" tutarAdi=\"TL - Türk Lirası\" dovizKurCevrimi=\"0\">\n");
            sb.append("          <ref to=\"taraf\" id=\"").append(alacakliTarafId).append("\" />\n");
            for (String r : borcluTarafIdler) sb.append("          <ref to=\"taraf\" id=\"").append(r).append("\" />\n");
            // The rate is formatted with Locale.ROOT and two decimals, so 24.0 is always written
            // "24.00" with a dot whatever the JVM locale.
            sb.append("          <faiz id=\"faiz_").append(dosyaSirasi).append('"')
              .append(" faizTipKod=\"FAIZT00001\" faizTipKodAciklama=\"Adi Kanuni Faiz\"")
              .append(" baslangicTarihi=\"").append(takipTarihiMetni).append('"')
              .append(" faizOran=\"").append(String.format(Locale.ROOT, "%.2f", yillikFaiz)).append('"')
              .append(" faizSureTip=\"2\" />\n");
            sb.append("        </alacakKalemi>\n");

            // The accrued-interest item is added only for a positive amount; zero or negative
            // pre-follow-up interest writes no second item.
            if (foy.takipOncesiFaizKurus > 0) {
                String islemisFaizTutari = noktaTutar(foy.takipOncesiFaizKurus);
                sb.append("        <alacakKalemi id=\"alacakKalemiIF_").append(dosyaSirasi).append('"')
                  .append(" alacakKalemKodTuru=\"2\" alacakKalemKod=\"7183\"")
                  .append(" alacakKalemAdi=\"Geçmiş Gün Faizi\" aciklama=\"İşlemiş Faiz\" alacakKalemTutar=\"")
                  .append(islemisFaizTutari).append("\" alacakKalemIlkTutar=\"").append(islemisFaizTutari).append('"')
                  .append(" tutarTur=\"PRBRMTL\" tutarAdi=\"TL - Türk Lirası\" dovizKurCevrimi=\"0\" />\n");
            }
            sb.append("      </digerAlacak>\n");
            sb.append("    </dosya>\n");
        }

        sb.append("  </dosyalar>\n");
        sb.append("</exchangeData>\n");
        // An empty file list still returns a complete document with an empty dosyalar element.
        return sb.toString();
    }

    // ===== Çoklu XML birleştirici =====
    // Her XML'in <dosya>...</dosya> bloklarını çıkarıp tek bir exchangeData belgesinde toplar;
    // hiç blok yoksa boş string döner.
    static String birlestirExchangeXml(List<String> parcalar) {
        // Every input's header is discarded; the merged output always uses a fresh header with
        // versiyon 1.1, whatever the inputs declared.
        StringBuilder dosyaBloklari = new StringBuilder();
        // \b after "dosya" stops "<dosyalar>" from matching, because "l" continues the word.
        // DOTALL and the lazy .*? take each block across lines up to its first closing tag.
        Pattern dosyaBlok = Pattern.compile("(?s)<dosya\\b[^>]*>.*?</dosya>");
        int toplamDosya = 0;
        for (String xml : parcalar) {
            // Null inputs are skipped; inputs without file blocks simply add nothing.
            if (xml == null) continue;
            Matcher m = dosyaBlok.matcher(xml);
            while (m.find()) {
                toplamDosya++;
                String dosyaXml = m.group();
                // Blocks are trimmed and re-indented by four spaces, so their inner lines keep
                // their original indentation.
                dosyaBloklari.append("    ").append(dosyaXml.trim()).append("\n");
            }
        }
        // Returns "" rather than an empty exchangeData document when nothing was found, so callers
        // can detect an empty merge.
        if (toplamDosya == 0) return "";
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<exchangeData>\n  <exchangeHeader versiyon=\"1.1\" />\n  <dosyalar>\n"
             + dosyaBloklari + "  </dosyalar>\n</exchangeData>\n";
    }

    // ===== Buyapar tablosu (sekme ayırmalı) üretici =====
    // Header: İcra Dairesi\tDosya No\tAlacaklı\tBorçlu\tTakip ID\tİnfaz\tTalimat\tİl (+ türe göre ek kolonlar)
    static String buyaparTabloUret(List<IcraMasa.IcraFoy> foyler, String turu) {
        // A null type means "genel", which has no extra columns. Unknown type names also get only
        // the eight base columns.
        String turKucuk = turu == null ? "genel" : turu.toLowerCase(Locale.ROOT);
        StringBuilder sb = new StringBuilder();
        // The extra header columns chosen here must line up with the per-row values appended in
        // the matching branch below.
        sb.append("İcra Dairesi\tDosya No\tAlacaklı\tBorçlu\tTakip ID\tİnfaz\tTalimat\tİl");
        // Tür başına ek kolon
        if ("maas".equals(turKucuk)) sb.append("\tKurum Adı\tAdres");
        else if ("89_1".equals(turKucuk)) sb.append("\t3.Şahıs");
        else if ("tk21_2".equals(turKucuk)) sb.append("\tAdres");
        else if ("103".equals(turKucuk)) sb.append("\tHaciz Tarihi");
        else if ("masraf".equals(turKucuk)) sb.append("\tMasraf Tutarı\tMasraf Adeti");
        else if ("kayitmatik".equals(turKucuk)) sb.append("\tAsıl Alacak\tTakip Tarihi\tÖrnek No\tBorçlu TCKN/VKN\tAlacaklı IBAN");
        sb.append("\n");

        for (IcraMasa.IcraFoy f : foyler) {
            // Only the first debtor of each file is written. A file without debtors uses a freshly
            // constructed BorcluTaraf for its fields.
            IcraMasa.BorcluTaraf b = f.borclular.isEmpty() ? new IcraMasa.BorcluTaraf() : f.borclular.get(0);
            // The province column is the first word of the office name; an office name without a
            // space becomes "İstanbul".
            String il = f.icraDairesi.contains(" ") ? f.icraDairesi.split(" ")[0] : "İstanbul";
            sb.append(tabTemiz(f.icraDairesi)).append('\t')
              .append(tabTemiz(f.esasNo)).append('\t')
              .append(tabTemiz(f.alacakliAd)).append('\t')
              .append(tabTemiz(b.ad)).append('\t')
              .append(tabTemiz(f.uyapDosyaId.isEmpty() ? f.foyNo : f.uyapDosyaId)).append('\t')
              .append("H").append('\t')   // varsayılan infaz = H
              .append("H").append('\t')
              .append(tabTemiz(il));
            // Each branch appends exactly as many tab-separated values as the header added for the
            // same type.
            if ("maas".equals(turKucuk)) {
                sb.append('\t').append(tabTemiz(b.sgkIsyeri)).append('\t').append(tabTemiz(b.adres));
            } else if ("89_1".equals(turKucuk)) {
                sb.append('\t').append("T.C. Ziraat Bankası A.Ş.; Türkiye İş Bankası A.Ş.; Türkiye Vakıflar Bankası T.A.O.; Yapı ve Kredi Bankası A.Ş.; Akbank T.A.Ş.; Türkiye Garanti Bankası A.Ş.");
            } else if ("tk21_2".equals(turKucuk)) {
                sb.append('\t').append(tabTemiz(b.adres.isEmpty() ? "MERNİS Yerleşim Yeri Adresi" : b.adres));
            } else if ("103".equals(turKucuk)) {
                // Uses the first lien's date text as stored, or today's date when the file has no
                // liens.
                String hacizTarihi = f.hacizler.isEmpty() ? tarihYaz(LocalDate.now(TR_SAAT_DILIMI)) : f.hacizler.get(0).tarih;
                sb.append('\t').append(tabTemiz(hacizTarihi));
            } else if ("masraf".equals(turKucuk)) {
                // The amount is TEBLIGAT_AVANSI_BIRIM_KURUS in the dot-decimal form of noktaTutar.
                sb.append('\t').append(noktaTutar(TEBLIGAT_AVANSI_BIRIM_KURUS)).append('\t').append("1");
            } else if ("kayitmatik".equals(turKucuk)) {
                // The amount uses the dot-decimal form of noktaTutar; the other values are copied
                // as stored after tab cleaning.
                sb.append('\t').append(noktaTutar(f.asilAlacakKurus)).append('\t')
                  .append(tabTemiz(f.takipTarihi)).append('\t')
                  .append(tabTemiz(f.ornekNo)).append('\t')
                  .append(tabTemiz(b.tcknVkn)).append('\t')
                  .append(tabTemiz(f.alacakliIban));
            }
            // Every row, including the last, ends with a newline.
            sb.append('\n');
        }
        return sb.toString();
    }

    /**
     * Tabs and line breaks would split a cell or a row, so they become spaces. Null becomes "".
     */
    private static String tabTemiz(String s) {
        return s == null ? "" : s.replace('\t', ' ').replace('\r', ' ').replace('\n', ' ').trim();
    }

    // ===== Taslak belge metni üreteci (belge türüne göre dilekçe/tutanak) =====
    static String udfBelgeMetniUret(String belgeTuru, IcraMasa.IcraFoy f, Map<String, String> ayarlar, Map<String, Object> ekVeri) {
        // Every input may be null: a missing file, settings map or extra-data map falls back to
        // placeholder text rather than throwing.
        String daireAd = (f != null && !f.icraDairesi.isEmpty()) ? f.icraDairesi.toUpperCase(Locale.forLanguageTag("tr")) : "İSTANBUL NÖBETÇİ İCRA DAİRESİ";
        String esasNo = (f != null && !f.esasNo.isEmpty()) ? f.esasNo : "2026/...";
        String aliAd = (f != null && !f.alacakliAd.isEmpty()) ? f.alacakliAd : "Alacaklı Müvekkil";
        String avAd = (ayarlar != null && !ayarlar.getOrDefault("avukatAd", "").isEmpty()) ? ayarlar.get("avukatAd") : "Alacaklı Vekili";
        // IBAN order: file IBAN, then settings "iban", then the "TR..." placeholder.
        String aliIban = (f != null && !f.alacakliIban.isEmpty()) ? f.alacakliIban : (ayarlar != null ? ayarlar.getOrDefault("iban", "TR...") : "TR...");
        // Only the first debtor appears in any draft; with no debtors the defaults of a new
        // BorcluTaraf are used and an empty name prints as "Borçlu".
        IcraMasa.BorcluTaraf b0 = (f != null && !f.borclular.isEmpty()) ? f.borclular.get(0) : new IcraMasa.BorcluTaraf();
        String borcluAd = b0.ad.isEmpty() ? "Borçlu" : b0.ad;
        String borcluTckn = b0.tcknVkn.isEmpty() ? "—" : b0.tcknVkn;
        String bugun = tarihYaz(LocalDate.now(TR_SAAT_DILIMI));

        // Extra values are read with getOrDefault. A key present with a null value is returned as
        // null, and String.valueOf then prints the word "null".
        Map<String, Object> v = ekVeri != null ? ekVeri : Collections.emptyMap();
        // This common heading is prepended by the office-addressed drafts. The court drafts
        // further down build their own first lines and do not use it.
        String baslik = "T.C.\n" + daireAd + " MÜDÜRLÜĞÜNE\n\n"
            + "DOSYA NO : " + esasNo + " E.\n"
            + "ALACAKLI : " + aliAd + "\n"
            + "VEKİLİ   : " + avAd + "\n"
            + "BORÇLU   : " + borcluAd + " (TCKN/VKN: " + borcluTckn + ")\n\n";

        // A null type is mapped to "", which reaches the default branch with its generic request
        // text.
        switch (belgeTuru == null ? "" : belgeTuru) {
            case "kesinlestirme":
                return baslik
                    + "KONU     : Takibin kesinleştirilmesi talebidir.\n\n"
                    + "AÇIKLAMALAR :\n"
                    + "Yukarıda esas numarası yazılı müdürlüğünüz dosyasında borçlu " + borcluAd + " adına çıkartılan ödeme emri usulüne uygun olarak ("
                    + (b0.tebligTarihi.isEmpty() ? "yasal süresinde" : b0.tebligTarihi + " tarihinde")
                    + ") tebliğ edilmiş olup, yasal süresi içinde dosyaya yapılmış herhangi bir itiraz veya ödeme bulunmamaktadır.\n\n"
                    + "SONUÇ VE İSTEM :\nBorçlu " + borcluAd + " yönünden takibin kesinleştirilmesine ve UYAP sisteminde kesinleşme şerhinin işlenmesine karar verilmesini alacaklı vekili olarak saygıyla talep ederim. "
                    + bugun + "\n\nAlacaklı Vekili\n" + avAd;

            case "tk21_2":
                return baslik
                    + "KONU     : 7201 sayılı Tebligat Kanunu m.21/2 uyarınca şerhli ödeme emri tebliği talebidir.\n\n"
                    + "AÇIKLAMALAR :\n"
                    + "Borçlu " + borcluAd + " adına çıkartılan ödeme emri tebligatı bila tebliğ (iade) dönmüştür. UYAP üzerinden yapılan MERNİS sorgusunda borçlunun yerleşim yeri adresinin \""
                    + (b0.adres.isEmpty() ? "MERNİS Yerleşim Yeri Adresi" : b0.adres) + "\" olduğu tespit edilmiştir.\n\n"
                    + "SONUÇ VE İSTEM :\nBorçlunun MERNİS adres kayıt sistemindeki yerleşim yeri adresine 7201 sayılı Tebligat Kanunu'nun 21/2. maddesi şerhi taşıyan zarfla ödeme emrinin tebliğe çıkartılmasını alacaklı vekili olarak saygıyla talep ederim. "
                    + bugun + "\n\nAlacaklı Vekili\n" + avAd;

            case "tk35":
                return baslik
                    + "KONU     : 7201 sayılı Tebligat Kanunu m.35 uyarınca tebliğ talebidir.\n\n"
                    + "AÇIKLAMALAR :\n"
                    + "Borçlu " + borcluAd + " adına bilinen/resmî sicil adresine çıkartılan tebligat bila tebliğ dönmüştür. Resmi sicil / daha önce tebligat yapılan adres kaydı ekte sunulmuştur.\n\n"
                    + "SONUÇ VE İSTEM :\nBorçlunun resmi adresine 7201 sayılı Tebligat Kanunu'nun 35. maddesi uyarınca tebligat çıkartılmasını alacaklı vekili olarak saygıyla talep ederim. "
                    + bugun + "\n\nEKLER    : 1- Resmi sicil / adres dayanak belgesi\n\nAlacaklı Vekili\n" + avAd;

            // The keys kurumAdi and detsisNo are the ones detsisBul returns, so its result can be
            // passed as ekVeri directly. A detsisNo value empty as text omits the DETSİS part.
            case "maas_haczi":
                String kurumAdi = String.valueOf(v.getOrDefault("kurumAdi",
                    b0.sgkIsyeri.isEmpty() ? "İşveren Kurum / Şirket" : b0.sgkIsyeri));
                String detsisNo = String.valueOf(v.getOrDefault("detsisNo", ""));
                return baslik
                    + "KONU     : İİK m.83 ve m.355-356 uyarınca maaş ve ücret haczi müzekkeresi gönderilmesi talebidir.\n\n"
                    + "AÇIKLAMALAR :\n"
                    + "Takip borçlu yönünden kesinleşmiştir. Yapılan SGK sorgusunda borçlunun \"" + kurumAdi + "\""
                    + (detsisNo.isEmpty() ? "" : " (DETSİS No: " + detsisNo + ")") + " nezdinde aktif olarak çalıştığı tespit edilmiştir.\n\n"
                    + "SONUÇ VE İSTEM :\nBorçlunun almakta olduğu maaş ve ücretinin 1/4'ü ile ikramiye, prim, kıdem/ihbar tazminatı ve sair tüm hak ve alacaklarının tamamı üzerine dosya borcu tutarınca haciz konulması için İİK m.355-356 ihtaratlı maaş haczi müzekkeresi yazılmasını saygıyla talep ederim. "
                    + bugun + "\n\nAlacaklı Vekili\n" + avAd;

            // A caller-supplied "bankalar" value replaces the default recipient list entirely.
            case "banka_89_1":
                return baslik
                    + "KONU     : İİK m.89/1 uyarınca Birinci Haciz İhbarnamesi / Banka Mevduat Haczi gönderilmesi talebidir.\n\n"
                    + "AÇIKLAMALAR :\n"
                    + "Kesinleşen takipte borçlunun üçüncü şahıs bankalar nezdindeki vadesiz/vadeli TL ve döviz mevduat, yatırım ve sair hak ve alacaklarının (maaş hesabı hariç olmak üzere) haczi gerekmektedir.\n"
                    + "Muhatap Bankalar: " + v.getOrDefault("bankalar",
                        "T.C. Ziraat Bankası A.Ş., Türkiye Vakıflar Bankası T.A.O., Türkiye Halk Bankası A.Ş., Türkiye İş Bankası A.Ş., Yapı ve Kredi Bankası A.Ş., Akbank T.A.Ş., Türkiye Garanti Bankası A.Ş.") + "\n\n"
                    + "SONUÇ VE İSTEM :\nYukarıda yazılı bankalara (alacaklı müvekkil kurumu hariç tutularak ve maaş hesapları istisna edilerek) İİK m.89/1 haciz ihbarnamesi / elektronik banka haciz müzekkeresi gönderilmesini saygıyla talep ederim. "
                    + bugun + "\n\nAlacaklı Vekili\n" + avAd;

            case "paranin_istenmesi":
                // bankaAdi and blokeTutarMetin match the keys returned by ayristirBanka89_1, so
                // that parse result can be passed as ekVeri.
                String bankaAdi = String.valueOf(v.getOrDefault("bankaAdi", "Muhatap Banka"));
                return baslik
                    + "KONU     : Bloke edilen paranın müdürlüğünüz dosyasına celbi ve İİK m.9/2 uyarınca kayıtlı IBAN'a aktarılması talebidir.\n\n"
                    + "AÇIKLAMALAR :\n"
                    + "Dosyaya gelen cevabi yazıda " + bankaAdi + " nezdinde borçlu adına kayıtlı hesapta " + v.getOrDefault("blokeTutarMetin", "bloke edilen tutar") + " bloke edildiği bildirilmiş olup yasal haczedilmezlik engeli bulunmamaktadır.\n\n"
                    + "SONUÇ VE İSTEM :\n1- " + bankaAdi + " nezdinde bloke edilen paranın müdürlüğünüz banka hesabına celbi için müzekkere yazılmasına,\n"
                    + "2- Paranın dosyaya intikalini müteakip İİK m.9/2 uyarınca dosyada kayıtlı IBAN hesabımıza (" + aliIban + ") resen aktarılmasına karar verilmesini saygıyla talep ederim. "
                    + bugun + "\n\nAlacaklı Vekili\n" + avAd;

            case "tasinir_haczi":
                return baslik
                    + "KONU     : İİK m.78 ve m.85 uyarınca borçlu adresinde taşınır haczi talebidir.\n\n"
                    + "SONUÇ VE İSTEM :\nKesinleşen takipte dosyanın işlemden kalkmaması ve alacağın tahsili amacıyla borçlunun bilinen adresinde İİK m.85 uyarınca taşınır mal haczi yapılmasına karar verilmesini alacaklı vekili olarak saygıyla talep ederim. "
                    + bugun + "\n\nAlacaklı Vekili\n" + avAd;

            case "satis_paketi":
                return baslik
                    + "KONU     : İİK m.106 ve m.110 uyarınca muhafaza, kıymet takdiri ve satış talebidir.\n\n"
                    + "AÇIKLAMALAR :\n"
                    + "Dosyada borçlu adına kayıtlı malvarlığı üzerine konulan haczin 1 yıllık yasal satış isteme süresi (İİK m.106) içinde paraya çevrilmesi gerekmektedir. Gerekli kıymet takdiri ve satış gider avansı dosyaya depo edilmeye hazırdır.\n\n"
                    + "SONUÇ VE İSTEM :\nHacizli malın (sicile kayıtlı araç ise İİK m.106/4 uyarınca muhafaza, kıymet takdiri ve satış işlemlerinin birlikte yürütülerek) kıymet takdirinin yapılmasına ve elektronik artırma yoluyla satışına karar verilmesini saygıyla talep ederim. "
                    + bugun + "\n\nAlacaklı Vekili\n" + avAd;

            case "haricen_tahsil_fek":
                return baslik
                    + "KONU     : Haricen tahsilat bildirimi ve tüm hacizlerin kaldırılması (fek) talebidir.\n\n"
                    + "AÇIKLAMALAR :\n"
                    + "Dosya alacağı borçludan haricen tahsil edilmiştir. Avukatlık Kanunu m.135/1-r ve TBB Meslek Kuralları m.43 uyarınca haricen tahsilatı müdürlüğünüze bildiririz.\n\n"
                    + "SONUÇ VE İSTEM :\nYasal haricen tahsil harcının hesaplanmasını ve harcın ödenmesini müteakip borçlunun taşınır, taşınmaz, araç, banka ve maaş kayıtları üzerindeki tüm haciz ve yakalama şerhlerinin kaldırılmasına (fekkine) ve dosyanın infazen kapatılmasına karar verilmesini saygıyla talep ederim. "
                    + bugun + "\n\nAlacaklı Vekili\n" + avAd;

            // Builds the cover calculation at the fixed haciz_oncesi stage, with zero expense and
            // advance-fee arguments so kapakHesapla applies its defaults, then passes that map to
            // taahhutHesapla.
            case "taahhut_tutanagi":
                // Kapak hesabı dosya verisinden (dosya yoksa örnek değerlerle), taksit planı ekVeri'deki
                // taksitSayisi / ilkTaksitTarihi / feragat değerlerinden üretilir.
                Map<String, Object> paket = kapakHesapla(
                    f != null ? f.asilAlacakKurus : 10_000_000L,
                    f != null ? f.takipOncesiFaizKurus : 0L,
                    f != null ? f.yillikFaizOrani : YASAL_FAIZ_YILLIK,
                    f != null ? tarihCoz(f.takipTarihi) : LocalDate.now(TR_SAAT_DILIMI).minusDays(45),
                    LocalDate.now(TR_SAAT_DILIMI),
                    0, 0,
                    f != null ? f.tahsilatToplamKurus : 0L,
                    "haciz_oncesi",
                    f != null && f.bsmvUygulansin,
                    null, null);
                // The instalment count must be a Number, such as Integer or Long; a string like
                // "6" is ignored and the default of 4 is used.
                int taksitSayisi = v.get("taksitSayisi") instanceof Number ? ((Number) v.get("taksitSayisi")).intValue() : 4;
                // The first date is read from its string form, so a LocalDate, an ISO string or
                // dd.MM.yyyy text all work. Absent or unparsable values leave it null, so the plan
                // starts one month later.
                LocalDate ilkTaksitTarihi = tarihCoz(String.valueOf(v.getOrDefault("ilkTaksitTarihi", "")));
                // Only Boolean.TRUE counts as a waiver; the string "true" does not.
                boolean faizFeragati = Boolean.TRUE.equals(v.get("feragat"));
                Map<String, Object> taahhut = taahhutHesapla(paket, taksitSayisi, ilkTaksitTarihi, faizFeragati);
                StringBuilder taksitMetni = new StringBuilder();
                // taahhutHesapla stores a List of maps under "taksitler", which this unchecked
                // cast relies on.
                for (Map<String, Object> tk : (List<Map<String, Object>>) taahhut.get("taksitler")) {
                    taksitMetni.append("  ").append(tk.get("sira")).append(". Taksit — ").append(tk.get("tarih"))
                        .append(" : ").append(tk.get("tutarMetin")).append("\n");
                }
                // The "%4,55" label matches only because the stage above is fixed to haciz_oncesi;
                // changing that stage would make the label wrong.
                return baslik
                    + "BORÇLU ÖDEME TAAHHÜT VE KABUL TUTANAĞI (İİK m.111 / m.340)\n\n"
                    + "1. DOSYA KAPAK HESABI DÖKÜMÜ (" + taahhut.get("taahhutTarihi") + " itibarıyla):\n"
                    + "   - Asıl Alacak                  : " + paraBicimle(((Number) paket.get("asilAlacakKurus")).longValue()) + " TL\n"
                    + "   - Takip Öncesi İşlemiş Faiz    : " + paraBicimle(((Number) paket.get("takipOncesiFaizKurus")).longValue()) + " TL\n"
                    + "   - Takip Çıkışı                 : " + paraBicimle(((Number) paket.get("takipCikisiKurus")).longValue()) + " TL\n"
                    + "   - Takip Sonrası İşlemiş Faiz   : " + paraBicimle(((Number) paket.get("takipSonrasiFaizKurus")).longValue()) + " TL\n"
                    + "   - Net Tahsil Harcı (%4,55)     : " + paraBicimle(((Number) paket.get("netTahsilHarciKurus")).longValue()) + " TL\n"
                    + "   - İcra Vekalet Ücreti (AAÜT)   : " + paraBicimle(((Number) paket.get("icraVekaletUcretiKurus")).longValue()) + " TL\n"
                    + "   - Takip Masrafları             : " + paraBicimle(((Number) paket.get("masrafToplamKurus")).longValue()) + " TL\n"
                    + "   - Yapılan Tahsilat Mahsubu (-) : " + paraBicimle(((Number) paket.get("tahsilatToplamKurus")).longValue()) + " TL\n"
                    + "   - Taahhüt Günü Net Bakiye      : " + paraBicimle(((Number) taahhut.get("taahhutGunuBakiyeKurus")).longValue()) + " TL\n"
                    + "   - Son Takside Kadar Faiz       : " + paraBicimle(((Number) taahhut.get("taksitDonemiFaiziEklenenKurus")).longValue()) + " TL"
                    + (faizFeragati ? " (Alacaklı vekilince taahhüt dönemi faizinden açıkça feragat edilmiştir)" : "") + "\n"
                    + "   - TAAHHÜT EDİLEN TOPLAM BORÇ   : " + paraBicimle(((Number) taahhut.get("toplamTaahhutKurus")).longValue()) + " TL\n\n"
                    + "2. ÖDEME PLANI:\n" + taksitMetni + "\n"
                    + "3. BEYAN, KABUL VE İHTARAT:\n"
                    + "Borçlu " + borcluAd + " söz aldı: \"Yukarıda kalem kalem dökümü yapılan toplam " + paraBicimle(((Number) taahhut.get("toplamTaahhutKurus")).longValue())
                    + " TL dosya borcunu tüm fer'ileriyle birlikte öğrendim; yukarıdaki tarih ve tutarlarda tam ve eksiksiz ödemeyi kabul ve taahhüt ederim. Ödeme şartını haklı bir sebep olmaksızın ihlal etmem halinde İİK m.340 uyarınca tazyik hapsi yaptırımı uygulanabileceğine dair ihtarat tarafıma anlatıldı.\" dedi.\n"
                    + "Alacaklı Vekili " + avAd + " söz aldı: \"Borçlunun ödeme taahhüdünü aynen kabul ediyoruz.\" dedi. "
                    + bugun + "\n\nBorçlu\n" + borcluAd + "\n\nAlacaklı Vekili\n" + avAd;

            case "arabuluculuk_basvuru":
                // Dava şartı dayanağı uyuşmazlık türüne göre seçilir; tür belirsizse TTK m.5/A.
                String davaSarti = (f != null && "kira".equalsIgnoreCase(f.uyusmazlikTuru))
                    ? "HUAK m.18/B (Kira Uyuşmazlığı)"
                    : (f != null && "tuketici".equalsIgnoreCase(f.uyusmazlikTuru))
                    ? "6502 s. TKHK m.73/A (Tüketici Uyuşmazlığı)"
                    : "6102 s. TTK m.5/A (Ticari Dava)";
                // The form heading is built without the common header, and a null file prints 0,00
                // TL as the principal.
                return "ARABULUCULUK BÜROSUNA BAŞVURU FORMU (İTİRAZIN İPTALİ DAVA ŞARTI)\n\n"
                    + "BAŞVURUCU (ALACAKLI) : " + aliAd + "\nVEKİLİ               : " + avAd + "\n"
                    + "KARŞI TARAF (BORÇLU) : " + borcluAd + " (TCKN/VKN: " + borcluTckn + ")\n"
                    + "ADRESİ               : " + (b0.adres.isEmpty() ? "Dosyadaki bilinen adres" : b0.adres) + "\n"
                    + "İLGİLİ İCRA DOSYASI  : " + (f != null ? f.icraDairesi : daireAd) + " " + esasNo + " E.\n"
                    + "DAVA ŞARTI DAYANAĞI  : " + davaSarti + "\n\n"
                    + "UYUŞMAZLIĞIN ÖZETİ :\n"
                    + (f != null ? f.icraDairesi : daireAd) + " " + esasNo + " E. sayılı dosyası ile " + paraBicimle(f != null ? f.asilAlacakKurus : 0L)
                    + " TL asıl alacak üzerinden başlatılan ilamsız icra takibine karşı tarafça haksız olarak itiraz edilmiş ve takip durdurulmuştur. İİK m.67 uyarınca açılacak İtirazın İptali ve %20'den aşağı olmamak üzere icra inkâr tazminatı davası öncesinde dava şartı arabuluculuk sürecinin başlatılmasını talep ederiz. "
                    + bugun + "\n\nBaşvurucu Vekili\n" + avAd;

            case "itiraz_iptali_dava":
                // Görevli mahkeme uyuşmazlık türüne göre seçilir; tür belirsizse Asliye Hukuk.
                String gorevliMahkeme = (f != null && "ticari".equalsIgnoreCase(f.uyusmazlikTuru)) ? "ASLİYE TİCARET MAHKEMESİNE"
                    : (f != null && "tuketici".equalsIgnoreCase(f.uyusmazlikTuru)) ? "TÜKETİCİ MAHKEMESİNE"
                    : (f != null && "kira".equalsIgnoreCase(f.uyusmazlikTuru)) ? "SULH HUKUK MAHKEMESİNE"
                    : "ASLİYE HUKUK MAHKEMESİNE";
                // Court petitions start with the court line instead of the office header; the icra
                // file reference is repeated in the subject, the facts and the evidence list.
                return "NÖBETÇİ " + gorevliMahkeme + "\n\nDAVACI    : " + aliAd + "\nVEKİLİ    : " + avAd + "\n"
                    + "DAVALI    : " + borcluAd + " (TCKN/VKN: " + borcluTckn + ")\n"
                    + "ADRESİ    : " + (b0.adres.isEmpty() ? "Dosyadaki bilinen adres" : b0.adres) + "\n"
                    + "KONU      : " + (f != null ? f.icraDairesi : daireAd) + " " + esasNo
                    + " E. sayılı dosyasına yapılan haksız itirazın İİK m.67 uyarınca İPTALİ, takibin devamı ve %20'den aşağı olmamak üzere icra inkâr tazminatına hükmedilmesi talebidir.\n"
                    + "DAVA DEĞERİ: " + paraBicimle(f != null ? f.asilAlacakKurus : 0L) + " TL\n\n"
                    + "AÇIKLAMALAR :\n"
                    + "1. Müvekkil alacaklı tarafından davalı aleyhine " + (f != null && !f.dayanakAciklama.isEmpty() ? f.dayanakAciklama : "alacak") + " nedenine dayalı olarak "
                    + (f != null ? f.icraDairesi : daireAd) + " " + esasNo + " E. sayılı dosyası ile ilamsız icra takibi başlatılmıştır.\n\n"
                    + "2. Davalı borçlu yasal süresi içinde borca haksız ve kötüniyetli olarak itiraz ederek takibin durmasına sebebiyet vermiştir. Alacak likit (belirli ve hesaplanabilir) niteliktedir.\n\n"
                    + "3. İİK m.67 uyarınca 1 yıllık hak düşürücü süre içinde ve zorunlu arabuluculuk son tutanağı eklenerek işbu davanın açılması zorunluluğu doğmuştur.\n\n"
                    + "HUKUKİ NEDENLER : İİK m.67, TBK, HMK ve ilgili mevzuat.\nDELİLLER        : 1- " + (f != null ? f.icraDairesi : daireAd) + " " + esasNo + " E. dosyası, 2- Arabuluculuk Son Tutanağı aslı/e-imzalı örneği, 3- Fatura/sözleşme/ticari defter ve banka kayıtları, 4- Bilirkişi incelemesi.\n\n"
                    + "SONUÇ VE İSTEM  :\nYukarıda açıklanan nedenlerle; davalının " + (f != null ? f.icraDairesi : daireAd) + " " + esasNo + " E. sayılı dosyasına yaptığı haksız itirazın İPTALİ ile takibin devamına, asıl alacağın %20'sinden aşağı olmamak üzere icra inkâr tazminatına, yargılama giderleri ve vekalet ücretinin davalıya yükletilmesine karar verilmesini vekaleten arz ve talep ederim. " + bugun + "\n\nEKLER :\n1- Arabuluculuk Son Tutanağı\n2- Alacak dayanağı belgeler\n3- Onaylı vekaletname örneği\n\nDavacı Vekili\n" + avAd;

            // The tribunal line is fixed; only parties and file reference vary.
            case "itiraz_kaldirilmasi_dava":
                return "NÖBETÇİ İCRA HUKUK MAHKEMESİNE\n\n"
                    + "DAVACI (ALACAKLI) : " + aliAd + "\nVEKİLİ            : " + avAd + "\n"
                    + "DAVALI (BORÇLU)   : " + borcluAd + " (TCKN/VKN: " + borcluTckn + ")\n"
                    + "KONU              : İİK m.68 uyarınca itirazın kesin olarak kaldırılması ve %20 tazminat talebidir.\n\n"
                    + "AÇIKLAMALAR :\n"
                    + "1. Davalı borçlu aleyhine " + (f != null ? f.icraDairesi : daireAd) + " " + esasNo + " E. sayılı dosyası ile başlatılan takibe davalı haksız itirazda bulunmuştur.\n"
                    + "2. Alacağımız İİK m.68/1 anlamında imzası ikrar veya noterlikçe tasdik edilen belgeye dayanmakta olup İcra Mahkemesi nezdinde zorunlu arabuluculuk dava şartı bulunmaksızın 6 aylık yasal süre içinde itirazın kaldırılmasını talep ediyoruz.\n\n"
                    + "SONUÇ VE İSTEM :\nDavalının haksız itirazının İİK m.68 uyarınca KALDIRILMASINA, takibin devamına ve %20'den aşağı olmamak üzere tazminata hükmedilmesine karar verilmesini vekaleten talep ederim. "
                    + bugun + "\n\nEKLER :\n1- İİK m.68 niteliğinde dayanak belge\n2- Vekaletname örneği\n\nDavacı Vekili\n" + avAd;

            // The defendant line always labels the number TCKN, even for a legal-entity debtor.
            case "icra_ceza_sikayet":
                return "NÖBETÇİ İCRA CEZA MAHKEMESİNE\n\n"
                    + "MÜŞTEKİ (ALACAKLI) : " + aliAd + "\nVEKİLİ             : " + avAd + "\n"
                    + "SANIK (BORÇLU)     : " + borcluAd + " (TCKN: " + borcluTckn + ")\n"
                    + "İCRA DOSYASI       : " + (f != null ? f.icraDairesi : daireAd) + " " + esasNo + " E.\n"
                    + "SUÇ                : Ödeme şartını ihlal (İİK m.340)\n\n"
                    + "AÇIKLAMALAR :\n"
                    + "Sanık borçlu, yukarıda esas numarası yazılı icra dosyasında tüm alacak kalemlerinin ve son ödeme tarihine kadar işleyecek faizin ayrı ayrı gösterildiği geçerli ödeme taahhüdünde bulunmuş, taahhüdü alacaklı vekilince kabul edilmiş; ancak sanık haklı ve makbul bir sebep olmaksızın taksit borcunu vadesinde ödemeyerek ödeme şartını ihlal etmiştir. İİK m.347 uyarınca 3 aylık şikayet süresi içinde başvuruyoruz.\n\n"
                    + "SONUÇ VE İSTEM :\nSanığın eylemine uyan İİK m.340 uyarınca 3 aya kadar tazyik hapsi ile cezalandırılmasına karar verilmesini müşteki vekili olarak saygıyla talep ederim. "
                    + bugun + "\n\nMüşteki Vekili\n" + avAd;

            // The text asks for electronic service when an address exists and postal service
            // otherwise; the choice is not made by code.
            case "tebligat_talebi":
                return baslik
                    + "KONU     : Ödeme / icra emrinin tebliğe çıkartılması talebidir.\n\n"
                    + "SONUÇ VE İSTEM :\n"
                    + "Borçlu " + borcluAd + " adına düzenlenen ödeme/icra emrinin elektronik tebligat (UETS) adresi mevcutsa elektronik yolla, bulunmaması halinde dosyadaki bilinen adresine hızlı posta yoluyla tebliğe çıkartılmasını alacaklı vekili olarak saygıyla talep ederim. "
                    + bugun + "\n\nAlacaklı Vekili\n" + avAd;

            case "ihm_cevap_dilekcesi":
                // Mahkeme ve esas no önce ekVeri'den, sonra dosyadan alınır; ikisi de yoksa genel ifade kullanılır.
                String mahkeme = String.valueOf(v.getOrDefault("mahkeme",
                    (f != null && !f.ihmMahkeme.isEmpty()) ? f.ihmMahkeme : "İCRA HUKUK MAHKEMESİNE"));
                String ihmEsasNo = String.valueOf(v.getOrDefault("ihmEsasNo",
                    (f != null && !f.ihmEsasNo.isEmpty()) ? f.ihmEsasNo : "..../.... E."));
                // The court name is upper-cased with Turkish rules so a dotted i becomes İ.
                return "T.C.\n" + mahkeme.toUpperCase(Locale.forLanguageTag("tr")) + "\n\n"
                    + "DOSYA NO          : " + ihmEsasNo + "\n"
                    + "İCRA DOSYASI      : " + (f != null ? f.icraDairesi : daireAd) + " " + esasNo + " E.\n"
                    + "DAVALI (ALACAKLI) : " + aliAd + "\nVEKİLİ            : " + avAd + "\n"
                    + "DAVACI (BORÇLU)   : " + borcluAd + " (TCKN/VKN: " + borcluTckn + ")\n"
                    + "KONU              : Davacı borçlunun haksız itiraz/şikayet davasına cevaplarımızın sunulması, davanın reddi ve asgari %20 kötüniyet/inkâr tazminatına hükmedilmesi talebidir.\n\n"
                    + "AÇIKLAMALAR VE CEVAPLARIMIZ :\n"
                    + "1. Davacı borçlu aleyhine başlatılan usul ve yasaya uygun icra takibini sürüncemede bırakmak amacıyla açılan işbu dava hak düşürücü süre ve esas yönünden dayanaksızdır.\n"
                    + "2. Takip dayanağı belge (" + (f != null ? f.dayanakAciklama : "kambiyo senedi / alacak belgesi") + ") kayıtsız şartsız borç ikrarını havi olup borcun itfa veya imhal edildiği İİK m.169/a anlamında resmi veya imzası ikrar edilmiş bir belgeyle ispatlanamamıştır.\n\n"
                    + "SONUÇ VE İSTEM :\nDavacı borçlunun haksız davasının ve tedbir talebinin REDDİNE, İİK m.169/a-6 ve m.170/3 uyarınca takip konusu alacağın %20'sinden aşağı olmamak üzere kötüniyet/inkâr tazminatına, yargılama giderleri ve vekalet ücretinin davacı üzerinde bırakılmasına karar verilmesini vekaleten arz ve talep ederim. "
                    + bugun + "\n\nDavalı Alacaklı Vekili\n" + avAd;

            case "karsiliksiz_cek_sikayeti":
                String cekNo = String.valueOf(v.getOrDefault("cekNo",
                    (f != null && !f.cekNo.isEmpty()) ? f.cekNo : "........"));
                // When neither extra data nor the file gives the dishonour date, today's date is
                // printed as the dishonour date.
                String karsiliksizTarih = String.valueOf(v.getOrDefault("karsiliksizTarihi",
                    (f != null && !f.cekKarsiliksizTarihi.isEmpty()) ? f.cekKarsiliksizTarihi : bugun));
                return "NÖBETÇİ İCRA CEZA MAHKEMESİNE\n\n"
                    + "MÜŞTEKİ (HAMİL/ALACAKLI) : " + aliAd + "\n"
                    + "VEKİLİ                   : " + avAd + "\n"
                    + "ŞÜPHELİ (KEŞİDECİ/YETKİLİ): " + borcluAd + " (TCKN/VKN: " + borcluTckn + ")\n"
                    + "İLGİLİ İCRA DOSYASI      : " + (f != null ? f.icraDairesi : daireAd) + " " + esasNo + " E.\n"
                    + "SUÇ                      : 5941 sayılı Çek Kanunu m.5/1 uyarınca karşılıksızdır işlemi yapılmasına sebebiyet verme suçu.\n"
                    + "KARŞILIKSIZ İŞLEM TARİHİ : " + karsiliksizTarih + "\n\n"
                    + "AÇIKLAMALAR :\n"
                    + "Müvekkilin meşru hamili bulunduğu " + cekNo + " seri numaralı çek yasal ibraz süresinde bankaya ibraz edilmiş, karşılığı bulundurulmadığından "
                    + karsiliksizTarih + " tarihinde arkasına karşılıksızdır şerhi vurulmuştur. İİK m.347 uyarınca 3 aylık ve 1 yıllık hak düşürücü süreler içinde şikayet ediyoruz.\n\n"
                    + "SONUÇ VE İSTEM :\n1- Öncelikle koruma tedbiri olarak şüpheli hakkında çek düzenleme ve çek hesabı açma yasağına karar verilmesine,\n"
                    + "2- 5941 sayılı Kanun m.5/1 uyarınca çekin karşılıksız kalan miktarından az olmamak üzere adli para cezası ile cezalandırılmasına karar verilmesini vekaleten şikayet ve talep ederim. "
                    + bugun + "\n\nEKLER : 1- Karşılıksız şerhli çek sureti, 2- Vekaletname örneği\n\nMüşteki Vekili\n" + avAd;

            case "kiymet_takdirine_itiraz":
                return "NÖBETÇİ İCRA HUKUK MAHKEMESİNE\n\nŞİKAYET EDEN (ALACAKLI) : " + aliAd + "\n"
                    + "VEKİLİ                  : " + avAd + "\n"
                    + "KARŞI TARAF (BORÇLU)    : " + borcluAd + "\n"
                    + "İCRA DOSYASI            : " + (f != null ? f.icraDairesi : daireAd) + " " + esasNo + " E.\n"
                    + "KONU                    : İİK m.128/a uyarınca 7 günlük yasal süre içinde kıymet takdiri raporuna itiraz ve yeniden bilirkişi incelemesi talebidir.\n\n"
                    + "SONUÇ VE İSTEM :\nMahcuz mal için düzenlenen kıymet takdiri raporundaki değer güncel serbest piyasa rayiçlerine aykırı olduğundan şikayetimizin kabulü ile uzman bilirkişi heyeti marifetiyle yeniden kıymet takdiri yapılmasına karar verilmesini vekaleten talep ederim. "
                    + bugun + "\n\nŞikayet Eden Vekili\n" + avAd;

            case "adres_arastirma":
                return baslik
                    + "KONU     : T.K. m.35/son ve İİK m.367 uyarınca kurumlardan borçlunun güncel açık adreslerinin sorulması talebidir.\n\n"
                    + "AÇIKLAMALAR :\n"
                    + "Borçlu adına çıkartılan ödeme emri bila tebliğ iade dönmüş olup MERNİS sisteminde kayıtlı açık yerleşim yeri adresi tespit edilememiştir.\n\n"
                    + "SONUÇ VE İSTEM :\n"
                    + "Borçlu " + borcluAd + " (TCKN/VKN: " + borcluTckn + ") adına kayıtlı güncel açık adres bilgilerinin tespiti amacıyla Gelir İdaresi Başkanlığı, SGK, GSM operatörleri (Turkcell, Vodafone, Türk Telekom) ve elektrik/su/doğalgaz dağıtım şirketlerinden elektronik ortamda / müzekkere ile adres araştırması yapılmasını saygıyla talep ederim. "
                    + bugun + "\n\nAlacaklı Vekili\n" + avAd;

            // A "plaka" value replaces the generic vehicle phrase; without one the draft covers
            // all vehicles found.
            case "arac_haczi":
                return baslik
                    + "KONU     : Borçlu adına kayıtlı araçların trafik sicil kaydına haciz şerhi işlenmesi talebidir.\n\n"
                    + "SONUÇ VE İSTEM :\n"
                    + "Kesinleşen takipte borçlu " + borcluAd + " adına kayıtlı "
                    + v.getOrDefault("plaka", "tespit edilen araçların") + " trafik tescil kayıtları üzerine UYAP / EGM sistemi üzerinden kaydi haciz şerhi konulmasını alacaklı vekili olarak saygıyla talep ederim. "
                    + bugun + "\n\nAlacaklı Vekili\n" + avAd;

            case "arac_yakalama":
                return baslik
                    + "KONU     : Kaydında haciz bulunan aracın fiilen bağlanması için yakalama şerhi konulması talebidir.\n\n"
                    + "AÇIKLAMALAR :\n"
                    + "Kesinleşen dosyamızda borçlu adına kayıtlı " + v.getOrDefault("plaka", "kaydi hacizli aracın")
                    + " trafik kaydına haciz konulmuş olup alacağın tahsili için aracın fiilen muhafaza altına alınması gerekmektedir. Yasal yakalama/çekici gider avansı dosyaya yatırılmıştır.\n\n"
                    + "SONUÇ VE İSTEM :\n"
                    + "Borçluya ait aracın kaydına UYAP üzerinden YAKALAMA ŞERHİ işlenmesine ve yakalandığında yediemin otoparkına çekilerek muhafaza altına alınmasına karar verilmesini saygıyla talep ederim. "
                    + bugun + "\n\nAlacaklı Vekili\n" + avAd;

            case "tapu_haczi":
                return baslik
                    + "KONU     : İİK m.91 uyarınca borçlu adına kayıtlı taşınmazlara TAKBİS haciz şerhi konulması ve takyidatlı tapu kaydı celbi talebidir.\n\n"
                    + "SONUÇ VE İSTEM :\n"
                    + "Kesinleşen takipte borçlu " + borcluAd + " adına TAKBİS sorgusunda tespit edilen taşınmazların tapu kaydı üzerine UYAP/TAKBİS üzerinden haciz şerhi işlenmesini ve takyidatlı son tapu kayıt örneklerinin dosyaya celbi için ilgili Tapu Müdürlüğüne müzekkere yazılmasını saygıyla talep ederim. "
                    + bugun + "\n\nAlacaklı Vekili\n" + avAd;

            case "banka_89_2":
                return baslik
                    + "KONU     : İİK m.89/2 uyarınca İkinci Haciz İhbarnamesi gönderilmesi talebidir.\n\n"
                    + "AÇIKLAMALAR :\n"
                    + "Üçüncü şahıs muhataba tebliğ edilen Birinci Haciz İhbarnamesine (İİK m.89/1) yasal 7 günlük süresi içinde itiraz edilmemiş ve cevap verilmemiştir.\n\n"
                    + "SONUÇ VE İSTEM :\n"
                    + "Zimmetinde sayılan dosya borcunun ödenmesi veya 7 gün içinde itiraz edilmesi ihtarını içeren İİK m.89/2 İkinci Haciz İhbarnamesinin muhataba tebliğe çıkartılmasını saygıyla talep ederim. "
                    + bugun + "\n\nAlacaklı Vekili\n" + avAd;

            // The refund goes to the same IBAN chain as the other drafts: file, settings, then
            // placeholder.
            case "avans_iadesi":
                return baslik
                    + "KONU     : Dosyada kullanılmayan bakiye gider avansının kayıtlı IBAN hesabımıza iadesi talebidir.\n\n"
                    + "SONUÇ VE İSTEM :\n"
                    + "Müdürlüğünüz dosyasında kullanılmayan bakiye gider/tebligat/satış avansının İİK m.9/2 ve Harçlar/Avans Yönetmeliği hükümleri uyarınca dosyada kayıtlı "
                    + aliIban + " IBAN numaralı hesabımıza elektronik ortamda iade edilmesini saygıyla talep ederim. "
                    + bugun + "\n\nAlacaklı Vekili\n" + avAd;

            case "yenileme":
                return baslik
                    + "KONU     : İİK m.78 uyarınca işlemden kaldırılan takip dosyasının yenilenmesi ve borçluya yenileme emri tebliği talebidir.\n\n"
                    + "SONUÇ VE İSTEM :\n"
                    + "Yasal süresi içinde haciz/satış istenmemesi nedeniyle işlemden kaldırılan müdürlüğünüz dosyasının İİK m.78 uyarınca YENİLENMESİNE, dosyanın aktif hale getirilmesine ve yenileme dilekçesi/muhtırasının borçluya tebliğe çıkartılmasına karar verilmesini saygıyla talep ederim. "
                    + bugun + "\n\nAlacaklı Vekili\n" + avAd;

            // Any unrecognised type yields a generic request whose body can be supplied as
            // "talepMetni" in the extra data.
            default:
                return baslik
                    + "KONU     : Dosya işlem talebidir.\n\n"
                    + "SONUÇ VE İSTEM :\n"
                    + v.getOrDefault("talepMetni", "Dosyada gerekli usuli işlemlerin yapılmasını alacaklı vekili olarak saygıyla talep ederim.")
                    + " " + bugun + "\n\nAlacaklı Vekili\n" + avAd;
        }
    }

    // ===== Para biçimlendirici (kuruş → "12.345,67") =====
    static String paraBicimle(long kurus) {
        // The sign is removed before splitting into lira and kuruş and added back at the end, so
        // -5 kuruş prints "-0,05".
        boolean negatif = kurus < 0;
        long mutlak = Math.abs(kurus);
        long tl = mutlak / 100;
        long kr = mutlak % 100;
        // Türkçe binlik ayırıcı nokta + ondalık virgül
        String tlMetin = Long.toString(tl);
        StringBuilder sb = new StringBuilder();
        int len = tlMetin.length();
        for (int i = 0; i < len; i++) {
            // A dot is inserted whenever the remaining digit count is a multiple of three.
            // 123456789 kuruş gives 1234567 lira and prints "1.234.567,89".
            if (i > 0 && (len - i) % 3 == 0) sb.append('.');
            sb.append(tlMetin.charAt(i));
        }
        // Single-digit kuruş values get a leading zero, so 7 prints ",07".
        sb.append(',').append(kr < 10 ? "0" : "").append(kr);
        return negatif ? "-" + sb : sb.toString();
    }

    // exchangeData ve tablo çıktısı için ondalık ayracı NOKTA olan tutar (negatifler 0 sayılır).
    static String noktaTutar(long kurus) {
        // Negative amounts print as "0.00". There are no thousands separators, so 123456 kuruş
        // gives "1234.56", the plain form the XML and table cells use.
        long k = Math.max(0L, kurus);
        return (k / 100) + "." + String.format(Locale.ROOT, "%02d", k % 100);
    }
}
