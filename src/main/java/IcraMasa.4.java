import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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

    static final class Masa {
        String id = "";
        String avukatToken = "";
        String katipToken = "";
        Map<String, String> buroBilgi = new LinkedHashMap<>(); // iban, varsayilanAlacakli vb.
        List<IcraFoy> foyler = new ArrayList<>();
        List<KuyrukIslem> kuyruk = new ArrayList<>();
        List<SohbetMesaj> mesajlar = new ArrayList<>();
        long guncelleme = System.currentTimeMillis();
    }

    // ── XLSX -> sekmeyle ayrılmış metin (sharedStrings + sheet1, yoksa ilk bulunan sayfa) ──

    static String xlsxMetneCevir(byte[] data) {
        if (data == null || data.length < 4) return "";
        Map<String, byte[]> entries = new LinkedHashMap<>();
        try (java.util.zip.ZipInputStream zis = new java.util.zip.ZipInputStream(
                new java.io.ByteArrayInputStream(data))) {
            java.util.zip.ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                if (entry.isDirectory()) continue;
                String adi = entry.getName();
                if ("xl/sharedStrings.xml".equals(adi) || adi.startsWith("xl/worksheets/sheet")) {
                    // Each entry is cut off once about 4 MiB has been buffered; the last 4 KiB
                    // chunk may push it slightly past that limit, and the rest of the entry is
                    // skipped.
                    java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream();
                    byte[] buf = new byte[4096];
                    int n;
                    while ((n = zis.read(buf)) > 0 && bos.size() < 4 * 1024 * 1024) bos.write(buf, 0, n);
                    entries.put(adi, bos.toByteArray());
                }
            }
        } catch (Exception e) { return ""; }

        List<String> sharedStrings = new ArrayList<>();
        byte[] sstData = entries.get("xl/sharedStrings.xml");
        if (sstData != null) {
            String sst = new String(sstData, StandardCharsets.UTF_8);
            Matcher si = Pattern.compile("(?s)<si\\b[^>]*>(.*?)</si>").matcher(sst);
            while (si.find()) {
                StringBuilder deger = new StringBuilder();
                Matcher t = Pattern.compile("(?s)<t\\b[^>]*>(.*?)</t>").matcher(si.group(1));
                while (t.find()) deger.append(xmlCoz(t.group(1)));
                // Tabs and line breaks are turned into spaces so they cannot break the
                // tab-separated output.
                sharedStrings.add(deger.toString().replace('\t', ' ').replace('\n', ' ').trim());
            }
        }
        byte[] sheetData = entries.get("xl/worksheets/sheet1.xml");
        // The fallback takes the first sheet in archive order; LinkedHashMap keeps that order.
        if (sheetData == null) {
            for (Map.Entry<String, byte[]> e : entries.entrySet()) {
                if (e.getKey().startsWith("xl/worksheets/sheet")) { sheetData = e.getValue(); break; }
            }
        }
        if (sheetData == null) return "";

        StringBuilder out = new StringBuilder();
        String sheetXml = new String(sheetData, StandardCharsets.UTF_8);
        Matcher rowM = Pattern.compile("(?s)<row\\b[^>]*>(.*?)</row>").matcher(sheetXml);
        while (rowM.find()) {
            TreeMap<Integer, String> cells = new TreeMap<>();
            int sira = -1;
            Matcher cm = Pattern.compile("(?s)<c\\b([^>]*)>(.*?)</c>").matcher(rowM.group(1));
            while (cm.find()) {
                String attrs = cm.group(1);
                String inner = cm.group(2);
                // Without an r attribute the cell takes the column after the previous cell; sira
                // keeps that position so later cells without r continue from it.
                int kolon = sira + 1;
                Matcher refM = Pattern.compile("\\br=\"([A-Z]+)\\d+\"").matcher(attrs);
                if (refM.find()) kolon = sutunHarfiIndeks(refM.group(1));
                sira = kolon;
                String tip = "";
                Matcher tipM = Pattern.compile("\\bt=\"([^\"]+)\"").matcher(attrs);
                if (tipM.find()) tip = tipM.group(1);
                String deger = "";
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
                                // A shared string index that is missing or out of range leaves the
                                // cell empty.
                                if (idx >= 0 && idx < sharedStrings.size()) deger = sharedStrings.get(idx);
                            } catch (Exception ignored) {
                            }
                        } else deger = ham;
                    }
                }
                cells.put(kolon, deger.replace('\t', ' ').replace('\r', ' ').replace('\n', ' ').trim());
            }
            if (cells.isEmpty()) continue;
            int maxKolon = cells.lastKey();
            boolean dolu = false;
            StringBuilder satir = new StringBuilder();
            // Output rows stop at column index 40. Rows whose cells are all empty are dropped.
            for (int k = 0; k <= Math.min(maxKolon, 40); k++) {
                if (k > 0) satir.append('\t');
                String v = cells.getOrDefault(k, "");
                if (!v.isEmpty()) dolu = true;
                satir.append(v);
            }
            if (dolu) out.append(satir).append('\n');
        }
        return out.toString();
    }

    /** Sütun harfini sıfır tabanlı indekse çevirir: A -> 0, Z -> 25, AA -> 26. */
    private static int sutunHarfiIndeks(String harf) {
        int n = 0;
        for (int i = 0; i < harf.length(); i++) n = n * 26 + (harf.charAt(i) - 'A' + 1);
        // For example "B" gives 2 - 1 = 1, and "AB" gives 1×26 + 2 - 1 = 27.
        return Math.max(0, n - 1);
    }

    private static String xmlCoz(String s) {
        if (s == null) return "";
        // &amp; is decoded last so that "&amp;lt;" becomes the literal text "&lt;" rather than
        // "<".
        return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'")
                .replace("&amp;", "&");
    }

    /** UDF (zip) arşivindeki content.xml dosyasının metnini döndürür. */
    static String udfMetneCevir(byte[] data) {
        if (data == null || data.length < 4) return "";
        try (java.util.zip.ZipInputStream zis = new java.util.zip.ZipInputStream(
                new java.io.ByteArrayInputStream(data))) {
            java.util.zip.ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                // Only the first content.xml counts; its name is matched ignoring case.
                if ("content.xml".equalsIgnoreCase(entry.getName())) {
                    java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream();
                    byte[] buf = new byte[4096];
                    int n;
                    while ((n = zis.read(buf)) > 0 && bos.size() < 4 * 1024 * 1024) bos.write(buf, 0, n);
                    return Services.extractText(bos.toByteArray());
                }
            }
        } catch (Exception ignored) {
        }
        return "";
    }

    // ── Tablo (İcra Takip Listesi) satırlarını dosya fişlerine çevir ──

    static List<IcraFoy> tablodanFoylerCikar(String metin, Map<String, String> buroBilgi) {
        List<IcraFoy> foyler = new ArrayList<>();
        if (metin == null || metin.isBlank()) return foyler;
        String[] satirlar = metin.replace("\r\n", "\n").replace('\r', '\n').split("\n");
        if (satirlar.length == 0) return foyler;
        // The delimiter comes from the first line only: tab if present, otherwise ';', otherwise
        // ','.
        String ayrac = satirlar[0].contains("\t") ? "\t" : (satirlar[0].contains(";") ? ";" : ",");
        // The -1 limit keeps trailing empty fields, so header indices line up with the data cells.
        String[] baslik = satirlar[0].split(Pattern.quote(ayrac), -1);
        boolean basligaVar = false;
        int iDaire = -1, iEsas = -1, iAlacakli = -1, iBorcluAd = -1, iBorcluTc = -1, iMeblag = -1;
        int iOrnek = -1, iAdres = -1, iAciklama = -1, iDurum = -1, iTarih = -1;
        // Branch order matters: "ALACAKLI" is tested before the amount words that contain
        // "ALACAK", and a BORCLU column with DURUM becomes the status column before the debtor
        // branches. A later matching column overwrites an earlier index.
        for (int i = 0; i < baslik.length; i++) {
            String b = IcraMotor.katlaTr(baslik[i]);
            if (b.contains("DAIRE") || b.contains("MERCI") || b.equals("BIRIM") || b.contains("BIRIM ADI")) {
                iDaire = i; basligaVar = true;
            } else if (b.contains("ESAS") || b.contains("DOSYA NO")) {
                iEsas = i; basligaVar = true;
            } else if (b.contains("ALACAKLI") || b.contains("MUVEKKIL")) {
                iAlacakli = i; basligaVar = true;
            } else if (b.contains("BORCLU") && (b.contains("DURUM") || b.contains("SONDURUM"))) {
                iDurum = i; basligaVar = true;
            } else if (b.contains("BORCLU")) {
                if (b.contains("TC") || b.contains("VKN") || b.contains("KIMLIK")) iBorcluTc = i;
                else iBorcluAd = i;
                basligaVar = true;
            } else if (b.contains("DURUM")) { iDurum = i; basligaVar = true; }
            else if (b.contains("ACILIS TARIHI") || b.contains("TAKIP TARIHI") || b.equals("TARIH")) { iTarih = i; basligaVar = true; }
            else if (b.contains("TC") || b.contains("KIMLIK") || b.contains("VKN") || b.contains("VERGI")) {
                iBorcluTc = i; basligaVar = true;
            } else if (b.contains("TUTAR") || b.contains("ALACAK") || b.contains("BORC") || b.contains("ANAPARA") || b.contains("BAKIYE")) {
                iMeblag = i; basligaVar = true;
            } else if (b.contains("ORNEK") || b.contains("FORM")) { iOrnek = i; basligaVar = true; }
            else if (b.contains("ADRES")) { iAdres = i; basligaVar = true; }
            else if (b.contains("ACIKLAMA") || b.contains("DAYANAK") || b.contains("NEDEN") || b.contains("DOSYA TURU")) {
                iAciklama = i; basligaVar = true;
            }
        }
        // If no header word was recognised, the first line is treated as data.
        int basla = basligaVar ? 1 : 0;
        // Files with no readable date use today in the Turkish time zone.
        String bugun = IcraMotor.tarihYaz(LocalDate.now(IcraMotor.TR_SAAT_DILIMI));
        for (int s = basla; s < satirlar.length; s++) {
            String satir = satirlar[s].trim();
            if (satir.isEmpty()) continue;
            String[] hucre = satir.split(Pattern.quote(ayrac), -1);
            if (hucre.length < 2) continue;
            IcraFoy foy = new IcraFoy();
            foy.id = kisaId("foy");
            // Numbering follows accepted files, so skipped rows leave no gaps.
            foy.foyNo = "ICRA-" + (foyler.size() + 1);
            foy.icraDairesi = IcraMotor.daireAdiNormalize(hucreAl(hucre, iDaire >= 0 ? iDaire : 0));
            // With no esas column, column 1 is used only when it contains a 20xx year.
            foy.esasNo = IcraMotor.esasNoNormalize(hucreAl(hucre, iEsas >= 0 ? iEsas
                    : (hucre.length > 1 && hucre[1].matches(".*20\\d{2}.*") ? 1 : -1)));
            foy.alacakliAd = hucreAl(hucre, iAlacakli);
            if (foy.alacakliAd.isEmpty()) foy.alacakliAd = buroBilgi.getOrDefault("varsayilanAlacakli", "");
            foy.alacakliIban = buroBilgi.getOrDefault("iban", "");
            foy.ornekNo = hucreAl(hucre, iOrnek);
            // If no form number is given, the file defaults to "7".
            if (foy.ornekNo.isEmpty()) foy.ornekNo = "7";
            String aciklama = hucreAl(hucre, iAciklama);
            if (!aciklama.isEmpty()) foy.dayanakAciklama = aciklama;
            LocalDate acilis = IcraMotor.tarihCoz(iTarih >= 0 ? hucreAl(hucre, iTarih) : "");
            foy.takipTarihi = acilis != null ? IcraMotor.tarihYaz(acilis) : bugun;
            foy.sonIslemTarihi = foy.takipTarihi;
            foy.sonKesiciTarih = foy.takipTarihi;
            String durum = IcraMotor.katlaTr(iDurum >= 0 ? hucreAl(hucre, iDurum) : "");
            if (durum.contains("KAPALI") || durum.contains("INFAZ")) foy.uyapDurumu = "İnfaz";
            String meblagar = iMeblag >= 0 ? hucreAl(hucre, iMeblag) : "";
            // " TL" is appended so tutarKurusCoz always sees a currency. If that parse gives
            // nothing, the fallback reads Turkish grouping: "1.234,56" becomes "1234.56", which is
            // 123456 kuruş.
            long kurus = meblagar.isEmpty() ? 0 : Services.tutarKurusCoz(meblagar.contains("TL") ? meblagar : meblagar + " TL");
            if (kurus <= 0 && !meblagar.isEmpty()) {
                try {
                    String n = meblagar.replace(".", "").replace(",", ".").replaceAll("[^0-9.]", "");
                    if (!n.isEmpty()) kurus = Math.round(Double.parseDouble(n) * 100);
                } catch (Exception ignored) {
                }
            }
            foy.asilAlacakKurus = Math.max(0, kurus);

            BorcluTaraf borclu = new BorcluTaraf();
            borclu.ad = iBorcluAd >= 0 ? hucreAl(hucre, iBorcluAd) : "";
            // Only digits are kept. With no ID column, the first standalone 10 or 11 digit run
            // anywhere in the line is used.
            borclu.tcknVkn = hucreAl(hucre, iBorcluTc).replaceAll("\\D", "");
            if (borclu.tcknVkn.isEmpty()) {
                Matcher m = Pattern.compile("\\b(\\d{10,11})\\b").matcher(satir);
                if (m.find()) borclu.tcknVkn = m.group(1);
            }
            // Ten digits means tuzel. Anything else, including an empty value, stays gercek.
            borclu.tur = borclu.tcknVkn.length() == 10 ? "tuzel" : "gercek";
            borclu.adres = hucreAl(hucre, iAdres);
            // When a status holds several words, BILA wins over ITIRAZ, and ITIRAZ wins over
            // KESINLESTI.
            if (durum.contains("BILA")) borclu.tebligDurumu = "bila";
            else if (durum.contains("ITIRAZ")) { borclu.tebligDurumu = "teblig"; borclu.itirazDurumu = "borca"; }
            else if (durum.contains("KESINLESTI")) { borclu.tebligDurumu = "teblig"; borclu.kesinlesmeTarihi = foy.takipTarihi; }
            // A row becomes a file only if it has an esas no, a debtor name or a positive amount.
            // The placeholder name set here is what foyleriBirlestir checks to skip merging such a
            // debtor.
            if (!foy.esasNo.isEmpty() || !borclu.ad.isEmpty() || foy.asilAlacakKurus > 0) {
                if (borclu.ad.isEmpty()) borclu.ad = "Dosya Borçlusu (UYAP'tan zenginleştirilecek)";
                foy.borclular.add(borclu);
                foyler.add(foy);
            }
        }
        return foyler;
    }

    /** {eklenen, guncellenen} döndürür. Aynı esas no (aynı dairede) olan mevcut dosyayı günceller. */
    static int[] foyleriBirlestir(Masa masa, List<IcraFoy> gelen) {
        int eklenen = 0;
        int guncellenen = 0;
        for (IcraFoy yeni : gelen) {
            IcraFoy mevcut = null;
            // Files without an esas no are always added, never merged.
            if (!yeni.esasNo.isEmpty()) {
                for (IcraFoy f : masa.foyler) {
                    // An empty office name on either side still counts as the same office. Office
                    // names are compared ignoring case.
                    if (yeni.esasNo.equals(f.esasNo) && (yeni.icraDairesi.isEmpty() || f.icraDairesi.isEmpty()
                            || yeni.icraDairesi.equalsIgnoreCase(f.icraDairesi))) {
                        mevcut = f;
                        break;
                    }
                }
            }
            if (mevcut == null) {
                // New files go to the front, so a batch ends up in reverse order ahead of the
                // existing files.
                masa.foyler.add(0, yeni);
                eklenen++;
            } else {
                if (!yeni.icraDairesi.isEmpty()) mevcut.icraDairesi = yeni.icraDairesi;
                if (yeni.asilAlacakKurus > 0) mevcut.asilAlacakKurus = yeni.asilAlacakKurus;
                if (!yeni.alacakliAd.isEmpty()) mevcut.alacakliAd = yeni.alacakliAd;
                // Only the first debtor is merged, and only fields whose incoming value differs
                // from the default overwrite the stored ones.
                if (!yeni.borclular.isEmpty() && !yeni.borclular.get(0).ad.startsWith("Dosya Borçlusu")) {
                    if (mevcut.borclular.isEmpty()) mevcut.borclular.add(yeni.borclular.get(0));
                    else {
                        BorcluTaraf b = mevcut.borclular.get(0);
                        BorcluTaraf gb = yeni.borclular.get(0);
                        b.ad = gb.ad;
                        if (!gb.tcknVkn.isEmpty()) b.tcknVkn = gb.tcknVkn;
                        if (!"bekliyor".equals(gb.tebligDurumu)) b.tebligDurumu = gb.tebligDurumu;
                        if (!"yok".equals(gb.itirazDurumu)) b.itirazDurumu = gb.itirazDurumu;
                        if (!gb.kesinlesmeTarihi.isEmpty()) b.kesinlesmeTarihi = gb.kesinlesmeTarihi;
                    }
                }
                // This is counted even when no field actually changed.
                guncellenen++;
            }
        }
        return new int[]{eklenen, guncellenen};
    }

    private static String hucreAl(String[] hucre, int idx) {
        if (idx < 0 || idx >= hucre.length || hucre[idx] == null) return "";
        // Strips at most one leading and one trailing double quote.
        return hucre[idx].replaceAll("^\"|\"$", "").trim();
    }

    private static IcraFoy hedefFoyBul(Masa masa, String metin, String yedekFoyId) {
        if (masa.foyler.isEmpty()) return null;
        String norm = IcraMotor.esasNoNormalize(metin);
        // Lookup order: an esas no in year/number form, then a full debtor name, then a debtor's
        // last name word of at least 4 letters, then the office name before its first '.', then
        // yedekFoyId, and finally the first file.
        Matcher m = Pattern.compile("\\b(20\\d{2}/\\d{1,7})\\b").matcher(norm);
        if (m.find()) {
            String esas = m.group(1);
            for (IcraFoy f : masa.foyler) if (esas.equals(f.esasNo)) return f;
        }
        String s = IcraMotor.katlaTr(metin);
        for (IcraFoy f : masa.foyler) {
            for (BorcluTaraf b : f.borclular)
                if (!b.ad.isEmpty() && s.contains(IcraMotor.katlaTr(b.ad))) return f;
                else {
                    // An empty name splits into a single part, so it never matches here.
                    String[] parc = IcraMotor.katlaTr(b.ad).split("\\s+");
                    if (parc.length > 1 && parc[parc.length - 1].length() >= 4 && s.contains(parc[parc.length - 1]))
                        return f;
                }
            if (!f.icraDairesi.isEmpty() && s.contains(IcraMotor.katlaTr(f.icraDairesi.split("\\.")[0]))) return f;
        }
        if (yedekFoyId != null && !yedekFoyId.isEmpty())
            for (IcraFoy f : masa.foyler) if (yedekFoyId.equals(f.id)) return f;
        // Returns null only when the desk has no files.
        return masa.foyler.get(0);
    }

}
