import java.security.SecureRandom;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class IcraMasa {
  private static final SecureRandom RASTGELE = new SecureRandom();

  /** Takipteki borçlu taraf. */
  static final class BorcluTaraf {
    String ad = "", tcknVkn = "", tur = "gercek", adres = "";
    boolean mernisVar = true;
    String sgkIsyeri = "";
    boolean sgkAktif = false;
    String tebligDurumu = "bekliyor";
    String tebligTarihi = "";
    boolean eTebligat = false;
    String barkod = "";
    String itirazDurumu = "yok";
    String itirazTebligTarihi = "", kesinlesmeTarihi = "";
    boolean vefat = false;
    boolean tk21IsEmriVar = false;
    boolean tk35IsEmriVar = false;
  }

  /** Karar gerektiren, onaya sunulan tekil iş. */
  static final class KuyrukIslem {
    String id = "", foyId = "", icraDairesi = "", esasNo = "", uyapDosyaId = "";
    String tur = "";
    String baslik = "", kararSorusu = "";
    String kanal = "UYAP_UDF";
    String uyapEvrakKodu = "ICR_AVUKAT_PORTAL_GENEL_TALEP";
    long tahminiMasrafKurus = 0;
    /** Onaydan önce çözülmesi gereken veri/süreç bloklayıcıları. */
    List<String> onDenetimEngelleri = new ArrayList<>();
    String hazirlayanRol = "katip", hazirlayanAd = "";
    String durum = "bekliyor";
    String onaylayanAd = "";
    String docId = "", signerToken = "", xmlIcerik = "";
    String olusturmaZamani = "";
  }

  static final class Masa {
    String id = "";
    String avukatToken = "", katipToken = "";
    Map<String, String> buroBilgi = new LinkedHashMap<>();
    List<IcraFoy> foyler = new ArrayList<>();
    List<KuyrukIslem> kuyruk = new ArrayList<>();
    List<SohbetMesaj> mesajlar = new ArrayList<>();
    long guncelleme = System.currentTimeMillis();
  }

  /** Serbest Türkçe metinden föy çıkarımı. */
  private static IcraFoy dogalDildenFoyCikar(String metin, Map<String, String> b) {
    IcraFoy f = new IcraFoy();
    f.id = kisaId("foy");
    // The file number is random in 100..999 and is not checked against existing files.
    f.foyNo = "FOY-" + (100 + RASTGELE.nextInt(900));
    // Keyword checks below use this folded form, while the regexes run on the original text.
    String m = IcraMotor.katlaTr(metin);
    Matcher d =
        Pattern.compile("(?iu)([a-zçğıöşüA-ZÇĞİÖŞÜ]+(?:\\s+anadolu)?\\s+\\d{1,2}\\.?\\s*icra(?:\\s+dairesi)?)")
            .matcher(metin);
    // With no court phrase in the text, the Istanbul duty office is used.
    f.icraDairesi = d.find() ? IcraMotor.daireAdiNormalize(d.group(1)) : "İstanbul Nöbetçi İcra Dairesi";
    Matcher e = Pattern.compile("\\b(20\\d{2}\\s*[-/]\\s*\\d{1,7})\\b").matcher(metin);
    if (e.find()) f.esasNo = IcraMotor.esasNoNormalize(e.group(1));
    // Senet/kambiyo/çek → 10, kira → 13, ilamlı → 4-5, diğerleri → 7.
    f.ornekNo =
        m.contains("ORNEK 10") || m.contains("KAMBIYO") || m.contains("SENET") || m.contains("CEK")
            ? "10"
            : m.contains("ORNEK 13") || m.contains("KIRA") ? "13"
            : m.contains("ILAMLI") || m.contains("ORNEK 4") ? "4-5" : "7";
    // Only form 4-5 counts as ilamli.
    f.takipTuru = "4-5".equals(f.ornekNo) ? "ilamli" : "ilamsiz";
    f.uyusmazlikTuru =
        "13".equals(f.ornekNo) ? "kira"
            : m.contains("TICARI") || m.contains("FATURA") ? "ticari" : "genel";
    long tutar = Services.tutarKurusCoz(metin);
    // A zero or missing amount falls back to the default.
    f.asilAlacakKurus = tutar > 0 ? tutar : 10_000_000L; // varsayılan 100.000,00 TL
    // Commercial disputes and form 10 get 48 percent a year, and everything else gets 24.
    f.yillikFaizOrani = "ticari".equals(f.uyusmazlikTuru) || "10".equals(f.ornekNo) ? 48.0 : 24.0;
    String bugun = IcraMotor.tarihYaz(LocalDate.now(IcraMotor.TR_SAAT_DILIMI));
    // A new file starts with the takip date, last action and last interruption all set to today.
    f.takipTarihi = bugun;
    f.sonIslemTarihi = bugun;
    f.sonKesiciTarih = bugun;
    Matcher alx =
        Pattern.compile("(?iu)alacakl[ıi]\\s*[:=]?\\s*([A-ZÇĞİÖŞÜa-zçğıöşü0-9.\\s]{3,45}?)(?=\\s+(?:bor[çc]lu|tc|vkn|\\d+[.,]?\\d*\\s*tl|örnek|föy|$))")
            .matcher(metin);
    // When no creditor name is found, the office's default creditor is used.
    f.alacakliAd = alx.find() ? alx.group(1).trim() : b.getOrDefault("varsayilanAlacakli", "Alacaklı Müvekkil");
    f.alacakliIban = b.getOrDefault("iban", "");
    BorcluTaraf bor = new BorcluTaraf();
    Matcher bx =
        Pattern.compile("(?iu)bor[çc]lu\\s*[:=]?\\s*([A-ZÇĞİÖŞÜa-zçğıöşü.\\s]{3,45}?)(?=\\s+(?:alacakl[ıi]|tc|vkn|\\(|\\d{10,11}|\\d+[.,]?\\d*\\s*tl|örnek|fatura|föy|$))")
            .matcher(metin);
    bor.ad = bx.find() ? bx.group(1).trim() : "Borçlu Taraf";
    // This takes the first standalone 10 or 11 digit run anywhere in the text, not only the one
    // after the debtor's name.
    Matcher tc = Pattern.compile("\\b(\\d{10,11})\\b").matcher(metin);
    if (tc.find()) bor.tcknVkn = tc.group(1);
    // A 10-digit number is read as a VKN and marks the debtor as a legal entity. An 11-digit
    // number, or none at all, leaves the debtor as a natural person.
    bor.tur = bor.tcknVkn.length() == 10 ? "tuzel" : "gercek";
    f.borclular.add(bor);
    return f;
  }

  /** Opsiyonel LLM danışmanı; yapılandırma yoksa veya hata olursa boş döner. */
  private static String opsiyonelLlmDanisman(Masa m, String rol, String soru) {
    try {
      // Without config or an API key the advisor stays silent. Any failure below also returns an
      // empty string.
      if (Orchestrator.CFG == null || !Orchestrator.CFG.has("llm.api.key")) return "";
      String model = Services.cikarimModeli(Orchestrator.CFG);
      String sis =
          "Sen takip.example İcra Takip Masası asistanısın. Kullanıcı rolü: "
              + rol
              + " (föy sayısı: "
              + m.foyler.size()
              + ", onay bekleyen kuyruk: "
              + m.kuyruk.size()
              + "). Kısa, net Türkçe yanıt ver. ASLA ezberden Yargıtay esas/karar künyesi veya takvim/faiz "
              + "rakamı uydurma; hesap gerekiyorsa kullanıcıya 'kapak hesabı yap' veya 'süre hesapla' "
              + "komutunu öner.";
      String g =
          "{\"model\":"
              + Services.jstr(model)
              + ",\"messages\":[{\"role\":\"system\",\"content\":"
              + Services.jstr(sis)
              + "},{\"role\":\"user\",\"content\":"
              + Services.jstr(soru)
              + "}],\"temperature\":0.1}";
      String yanit = Services.extractJsonContent(Services.llmIstek(Orchestrator.CFG, g));
      return yanit == null ? "" : yanit.trim();
    } catch (Exception e) {
      return "";
    }
  }

  private static List<Map<String, Object>> tumRadarAnaliz(Masa m, LocalDate bugun) {
    List<Map<String, Object>> out = new ArrayList<>();
    // Results keep the order of the files and then the order within each file.
    for (IcraFoy f : m.foyler) out.addAll(foyRadarAnaliz(f, bugun));
    return out;
  }

  // ── Kart yardımcıları ──
  private static Map<String, Object> kart(String tip, String baslik, Map<String, Object> veri) {
    Map<String, Object> k = new LinkedHashMap<>();
    k.put("tip", tip);
    k.put("baslik", baslik);
    k.put("veri", veri);
    return k;
  }

  private static Map<String, Object> foyListesiKarti(List<IcraFoy> foyler) {
    List<Map<String, Object>> l = new ArrayList<>();
    for (IcraFoy f : foyler) l.add(foyHaritasi(f));
    return kart("foy_listesi", "İcra Föyleri (" + l.size() + ")", Map.of("foyler", l));
  }

  private static Map<String, Object> onayKuyruguKarti(List<KuyrukIslem> islemler, String baslik) {
    List<Map<String, Object>> l = new ArrayList<>();
    for (KuyrukIslem i : islemler) l.add(kuyrukHaritasi(i, true));
    return kart("onay_kuyrugu", "Hazırlanan Belgeler ve Talepler (" + l.size() + ")", Map.of("islemler", l));
  }

  private static Map<String, Object> xmlPaketiKarti(KuyrukIslem i) {
    Map<String, Object> h = kuyrukHaritasi(i, true);
    return kart("xml_paketi", i.baslik, h);
  }

}
