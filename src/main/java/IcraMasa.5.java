import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class IcraMasa {

    /** Borçlu taraf (gerçek veya tüzel kişi). */
    static final class BorcluTaraf {
        String ad = "";
        String tcknVkn = "";
        String tur = "gercek";
        String adres = "";
        boolean mernisVar = true;
        String sgkIsyeri = ""; // Maaş haczi müzekkeresi gidecek işyeri adı
        boolean sgkAktif = false;
        String tebligDurumu = "bekliyor"; // "bekliyor", "teblig", "bila"
        String tebligTarihi = "";
        boolean eTebligat = false;
        String barkod = "";
        String itirazDurumu = "yok";
        /** İtirazın tebliğ tarihi (dava/arabuluculuk süre başlangıcı) */
        String itirazTebligTarihi = "";
        String kesinlesmeTarihi = "";
        boolean vefat = false;
        boolean tk21IsEmriVar = false;
        boolean tk35IsEmriVar = false;
    }

    /** Dosya üzerine düşmüş bir haciz kaydı ve sıra bilgileri */
    static final class HacizKaydi {
        String tur = "arac";
        String detay = "";
        String tarih = "";
        /** Kayıttaki ham haciz sırası */
        int hamSira = 1;
        /** Önceki şerhlerin tarihleri */
        List<String> oncekiSerhTarihleri = new ArrayList<>();
        boolean muhafazaSatisBirlikte = false;
        boolean durmaVar = false;
        String satisKarari = "belirsiz";
        String kiymetTebligTarihi = "";
        /** Takdir edilen değer, kuruş. */
        long takdirDegerKurus = 0L;
        String birinciArtirmaTarihi = "";
    }

    /**
     * One prepared filing waiting in the approval queue. durum starts at "bekliyor" and only the
     * approval command moves it to "onaylandi".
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
        List<Map<String, Object>> kartlar = new ArrayList<>(); // UI kartları
    }

    /**
     * Per-desk state: the files, the approval queue and the chat history, with one token for the
     * lawyer role and one for the clerk role.
     */
    static final class Masa {
        String id = "";
        String avukatToken = "";
        String katipToken = "";
        Map<String, String> buroBilgi = new LinkedHashMap<>();
        List<IcraFoy> foyler = new ArrayList<>();
        List<KuyrukIslem> kuyruk = new ArrayList<>();
        List<SohbetMesaj> mesajlar = new ArrayList<>();
        long guncelleme = System.currentTimeMillis();
    }

    /** Sohbet mesajını doğal dil komutu olarak işler ve asistan cevabını üretir. */
    static SohbetMesaj sohbetIsle(Masa masa, String rol, String onaylayanAd, String mesaj, String dosyayolu, String dosyaIcerigi, String orijinalDosyaAdi, List<String> xmlIcerikleri) {
        String msg = mesaj == null ? "" : mesaj.trim();
        String normMsg = IcraMotor.katlaTr(msg);
        List<Map<String, Object>> kartlar = new ArrayList<>();
        List<String> metinler = new ArrayList<>();
        // One "today" in the Turkish zone is shared by every branch below. The cash-desk check
        // above the next step reads the clock separately.
        LocalDate bugun = LocalDate.now(IcraMotor.TR_SAAT_DILIMI);

        // UYAP vezne/kasa kesimi bilgilendirme kuralı:
        // 16:30 - 16:50 aralığında harç veya masraf kesen sahnelemeler hata alabilir.
        if (IcraMotor.uyapKasaKapanisindaMi(ZonedDateTime.now(IcraMotor.TR_SAAT_DILIMI)) &&
            (normMsg.contains("TAKIP AC") || normMsg.contains("HACIZ") || normMsg.contains("HARC") || normMsg.contains("SAHNELE"))) {
            metinler.add("Dikkat: Şu an UYAP günlük vezne/kasa kesimi (16:30–16:50) aralığındayız; harç veya masraf kesilen işlemler UYAP'ta hata verebilir, masrafsız talepler gönderilebilir.");
        }

        // Toplu Exchange XML dosyalarını tek pakette birleştir
        if (xmlIcerikleri != null && !xmlIcerikleri.isEmpty()) {
            String birlesik = IcraMotor.birlestirExchangeXml(xmlIcerikleri);
            if (!birlesik.isEmpty()) {
                // The merged batch is queued against every file on the desk. An empty merge result
                // queues nothing and adds no text.
                KuyrukIslem kuyruk = kuyrugaXmlEkle(masa, masa.foyler, birlesik, rol, onaylayanAd);
                metinler.add(xmlIcerikleri.size() + " adet UYAP Exchange.dtd XML dosyası tek pakette birleştirildi ve onay kuyruğuna eklendi.");
                kartlar.add(xmlPaketiKarti(kuyruk));
            }
        }

        // Bırakılan dosya içeriği: UYAP tablosu, tekil evrak veya 89/1 banka cevabı
        if (dosyaIcerigi != null && !dosyaIcerigi.isBlank()) {
            String upper = IcraMotor.katlaTr(dosyaIcerigi);
            // The bank branch runs when the file text contains any of these reply phrases, or when
            // the user calls it a bank reply in the message. Everything else is read as a UYAP
            // table first and then as a single document.
            if (!upper.contains("HESABI BULUN") && !upper.contains("BAKIYE") && !upper.contains("BLOKE EDILMISTIR") && !normMsg.contains("89/1 CEVAP") && !normMsg.contains("BANKA CEVAP")) {
                // Otomatik tablodan foy çıkarma
                List<IcraFoy> taraftanEklenenler = tablodanFoylerCikar(dosyaIcerigi, masa.buroBilgi);
                if (!taraftanEklenenler.isEmpty()) {
                    int[] sayac = foyleriBirlestir(masa, taraftanEklenenler);
                    // Tüm portföyü radar taramasından geçir
                    List<Map<String, Object>> bulgular = tumRadarAnaliz(masa, bugun);
                    // orijinalDosyaAdi must be non-null whenever file content is given; an empty
                    // name switches to generic wording. In sayac, [0] counts newly added files and
                    // [1] updated ones.
                    metinler.add((orijinalDosyaAdi.isEmpty() ? "Tablodan" : "`" + orijinalDosyaAdi + "` dosyasından") +
                        " **" + sayac[0] + " açık icra dosyası** eklendi" +
                        (sayac[1] > 0 ? ", **" + sayac[1] + " mevcut dosya** güncellendi" : "") +
                        "; İİK radarı taramasında **" + bulgular.size() + " karar/aksiyon uyarısı** bulundu.");
                    kartlar.add(foyListesiKarti(masa.foyler));
                    if (!bulgular.isEmpty()) {
                        kartlar.add(kart("radar_kararlari", "İİK Dosya Radarı & Karar Soruları (" + bulgular.size() + " Tespit)", Map.of("bulgular", bulgular)));
                    }
                } else {
                    // Tablo değilse tekil evrak olarak okunur
                    IcraFoy parseFoy = dogalDildenFoyCikar(dosyaIcerigi, masa.buroBilgi);
                    if (upper.contains("BILA") || upper.contains("IADE")) {
                        // Assumes the parsed document yields at least one debtor. BILA or IADE is
                        // checked before ITIRAZ, so a returned notice that also mentions an
                        // objection is marked "bila".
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
                IcraFoy hedefFoy = hedefFoyBul(masa, msg + " " + dosyaIcerigi, dosyayolu);
                BorcluTaraf ilk = hedefFoy != null && !hedefFoy.borclular.isEmpty() ? hedefFoy.borclular.get(0) : new BorcluTaraf();
                // The last argument is true when the debtor has a finality date, and also when no
                // file was matched at all. The fallback debtor has an empty name and an empty
                // finality date.
                Map<String, Object> analizMap = IcraMotor.ayristirBanka89_1(dosyaIcerigi, hedefFoy != null ? hedefFoy.alacakliAd : "", ilk.ad, !ilk.kesinlesmeTarihi.isEmpty() || hedefFoy == null);
                kartlar.add(kart("banka_89_1_analizi", "89/1 Banka Cevabı Analizi (13 Güvenlik Kuralı)", analizMap));
                // A money-request item is queued only when the analysis suggests it and a target
                // file exists. Without a file only the analysis card is shown.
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
            metinler.add("**Açılmış (derdest) icra takiplerinizi masaya 3 yoldan alabilirsiniz:**\n\n" +
                "1. **Canlı UYAP Avukat Portalı (Tek Tık · 0 Kota):** Üst çubuktaki **UYAP'taki Açık Takipleri Getir** düğmesine bastığınızda eklenti, açık `avukat.uyap.gov.tr` oturumunuzdan tüm açık icra dosyalarınızı (`search_phrase_detayli.ajx`) ve her dosyanın kapak, taraf, kesinleşme ve kasadaki reddiyat bilgilerini **sorgu bakiyesi harcamadan** çeker.\n" +
                "2. **UYAP \"Excel'e Aktar\" Listesi (`.xlsx` / `.csv`):** UYAP *Dosya Sorgulama → Excel'e Aktar* dosyasını doğrudan aşağıdaki kutuya sürükleyip bırakabilirsiniz.\n" +
                "3. **İndirilen `.udf` Evraklar:** Tebliğ mazbatası, ödeme emri, itiraz dilekçesi veya `89/1` banka cevabı `.udf` dosyalarını kutuya bıraktığınızda dosya otomatik tanınır ve aşaması güncellenir.");
        }
        else if (normMsg.contains("ORNEK PORTFOY") || normMsg.contains("ORNEK DOSYA") ||
            normMsg.contains("ORNEK ACIK") || normMsg.contains("DEMO YUKLE") || normMsg.equals("ORNEK")) {
            ornekPortfoyYukle(masa);
            List<Map<String, Object>> bulgular = tumRadarAnaliz(masa, bugun);
            int aktif = 0, kapali = 0;
            for (IcraFoy f : masa.foyler) {
                // Only "buroda_kapali" (any case) counts as closed; every other status, including
                // empty, counts as active.
                if ("buroda_kapali".equalsIgnoreCase(f.buroDurumu)) kapali++;
                else aktif++;
            }
            metinler.add("Toplam **" + masa.foyler.size() + "** icra dosyası masaya alındı (**" + aktif + " aktif takipte**, **" + kapali + " büroda kapalı hariç**) ve İİK radarı çalıştırıldı.");
            kartlar.add(foyListesiKarti(masa.foyler));
            if (!bulgular.isEmpty()) {
                kartlar.add(kart("radar_kararlari", "İİK Dosya Radarı & Karar Soruları (" + bulgular.size() + " Tespit)", Map.of("bulgular", bulgular)));
            }
        }
        else if (normMsg.contains("TAKIBE EKLE") || normMsg.contains("TAKIBE AL") ||
            normMsg.contains("IZLEMEYE AL") || normMsg.contains("DOSYA EKLE") || normMsg.contains("FOY EKLE")) {
            // Mesajdan dosya bilgisi çıkarılıp masaya eklenir
            IcraFoy yeniEklenecek = dogalDildenFoyCikar(msg, masa.buroBilgi);
            foyleriBirlestir(masa, Collections.singletonList(yeniEklenecek));
            List<Map<String, Object>> bulgular = tumRadarAnaliz(masa, bugun);
            // Falls back to the file number when the parsed file has no esas number. Assumes at
            // least one parsed debtor.
            metinler.add("**" + yeniEklenecek.icraDairesi + " " + (yeniEklenecek.esasNo.isEmpty() ? yeniEklenecek.foyNo : yeniEklenecek.esasNo) + "** — Borçlu " + yeniEklenecek.borclular.get(0).ad + " (" + IcraMotor.paraBicimle(yeniEklenecek.asilAlacakKurus) + " TL) açık takip listesine eklendi.");
            kartlar.add(foyListesiKarti(masa.foyler));
            if (!bulgular.isEmpty()) {
                kartlar.add(kart("radar_kararlari", "İİK Dosya Radarı & Karar Soruları", Map.of("bulgular", bulgular)));
            }
        }
        else if (normMsg.contains("ONAYLA") && (normMsg.contains("KUYRUK") || normMsg.contains("BEKLEYEN") || normMsg.contains("TUMUNU") || normMsg.contains("HEPSINI"))) {
            // Maker-checker rule: only the "avukat" role approves. Any other role, including null,
            // just sees the queue.
            if (!"avukat".equals(rol)) {
                metinler.add("Yetki sınırı (Maker-Checker): Kâtip bağlantısında (#k=) yalnız hazırlık yapılabilir; kuyruktaki işlemlerin onayı ve e-imzalanması Avukat bağlantısından (#s=) gerçekleştirilir.");
                kartlar.add(onayKuyruguKarti(masa.kuyruk, rol));
            } else {
                int onay = 0, kapali = 0;
                for (KuyrukIslem k : masa.kuyruk) {
                    if ("bekliyor".equals(k.durum)) {
                        // Only items still "bekliyor" are touched. Those with pre-check blocks
                        // stay pending and are counted in kapali, and already approved items are
                        // left as they are.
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
            // An empty desk is filled with the sample portfolio first. If still no file matches,
            // nothing changes, but the list card is shown anyway.
            if (masa.foyler.isEmpty()) ornekPortfoyYukle(masa);
            IcraFoy hedef = hedefFoyBul(masa, msg, dosyayolu);
            if (hedef != null) {
                // Closing wins whenever KAPAT, KAPALI or HARIC appears. Otherwise the file goes
                // back to "takipte" and the closing reason is cleared.
                boolean kapat = normMsg.contains("KAPAT") || normMsg.contains("KAPALI") || normMsg.contains("HARIC");
                hedef.buroDurumu = kapat ? "buroda_kapali" : "takipte";
                // "HARICEN" records an out-of-court collection reason; any other close is recorded
                // as closed at the office.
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
            IcraFoy hedef = hedefFoyBul(masa, msg, dosyayolu);
            // Taksit adedini çek (Örn: "3 taksit", "4 eşit taksit")
            int taksitAdedi = 4;
            // Runs on the raw message, not the folded one, hence both "esit" and "eşit" spellings.
            // The (?iu) flags make it case-insensitive over Unicode.
            Matcher mT = Pattern.compile("(?iu)(\\d{1,2})\\s*(?:esit|eşit|aylik|aylık)?\\s*taksit").matcher(msg);
            if (mT.find()) { try { taksitAdedi = Integer.parseInt(mT.group(1)); } catch (Exception ignored) { } }
            boolean feragat = normMsg.contains("FERAGAT") || normMsg.contains("FAIZSIZ");
            LocalDate ilkTaksit = null;
            // Only the first date in the message is taken as the first instalment date. If
            // tarihCoz gives null, ilkTaksitTarihi is left out of the parameters.
            Matcher mDate = Pattern.compile("(\\d{1,2}[./-]\\d{1,2}[./-]\\d{4})").matcher(msg);
            if (mDate.find()) ilkTaksit = IcraMotor.tarihCoz(mDate.group(1));

            // Güncel bakiyeyi çek (Kapak)
            Map<String, Object> kapakRes = IcraMotor.kapakHesapla(hedef != null && hedef.asilAlacakKurus > 0 ? hedef.asilAlacakKurus : Math.max(10000000L, Services.tutarKurusCoz(msg)), hedef != null ? hedef.takipOncesiFaizKurus : 0L, hedef != null ? hedef.yillikFaizOrani : 24.0, hedef != null ? IcraMotor.tarihCoz(hedef.takipTarihi) : bugun.minusDays(45), bugun, 0L, 0L, hedef != null ? hedef.tahsilatToplamKurus : 0L, hedef != null && !hedef.hacizler.isEmpty() ? "haciz_sonrasi" : "haciz_oncesi", hedef != null && hedef.bsmvUygulansin, null, null);
            Map<String, Object> taahhutRes = IcraMotor.taahhutHesapla(kapakRes, taksitAdedi, ilkTaksit, feragat);

            // Tutanak .udf belgesi için taksit bilgileri
            Map<String, Object> paramMap = new LinkedHashMap<>();
            paramMap.put("taksitSayisi", taksitAdedi);
            if (ilkTaksit != null) paramMap.put("ilkTaksitTarihi", IcraMotor.tarihYaz(ilkTaksit));
            paramMap.put("feragat", feragat);

            KuyrukIslem udfTaah = kuyrugaUdfEkle(masa, hedef, "taahhut_tutanagi", "İİK m.340 Ödeme Taahhüt Tutanağı (" + taksitAdedi + " Taksit · " + IcraMotor.paraBicimle(((Number)taahhutRes.get("toplamTaahhutKurus")).longValue()) + " TL)", (hedef != null ? hedef.icraDairesi + " " + hedef.esasNo : "Dosya") + " için Yargıtay CGK kriterlerine uyumlu " + taksitAdedi + " taksitli Taahhüt Tutanağı (.udf) onaylansın mı?", "ICR_AVUKAT_PORTAL_GENEL_TALEP", 0L, null, rol, onaylayanAd, paramMap);

            metinler.add("İİK m.340 belirlilik kriterine uygun olarak taahhüt tarihine kadar bakiye (" + IcraMotor.paraBicimle(((Number)taahhutRes.get("taahhutGunuBakiyeKurus")).longValue()) + " TL) ve son takside kadar işleyecek dönem faizi (" + IcraMotor.paraBicimle(((Number)taahhutRes.get("taksitDonemiFaiziEklenenKurus")).longValue()) + " TL) ayrı ayrı hesaplanıp " + taksitAdedi + " taksitli Taahhüt Tutanağı (.udf) kuyruğa eklendi.");
            kartlar.add(kart("taahhut_plani", "İİK m.340 Taahhüt ve Taksit Hesabı", taahhutRes));
            kartlar.add(onayKuyruguKarti(Collections.singletonList(udfTaah), rol));
        }
        else if (normMsg.contains("KAPAK") || normMsg.contains("DOSYA HESABI") || normMsg.contains("FAIZ AFFI") || normMsg.contains("HARICEN TAHSIL HESABI")) {
            if (masa.foyler.isEmpty()) ornekPortfoyYukle(masa);
            IcraFoy hedef = hedefFoyBul(masa, msg, dosyayolu);
            long asilKurus = Services.tutarKurusCoz(msg);
            // An amount in the message overrides the file's principal. The file value is used only
            // when the message has none, and 15,000,000 kuruş (150.000,00 TL) only when neither
            // exists.
            long gercekAsil = hedef != null && hedef.asilAlacakKurus > 0 && asilKurus <= 0 ? hedef.asilAlacakKurus : (asilKurus > 0 ? asilKurus : 15000000L);

            Double affiOr = null;
            // Matches "%30 af", "30% indirim" or "%50 faiz affı" ("affı" begins with "af"). Either
            // the leading or the trailing percent group holds the number. Up to three digits are
            // accepted and not range-checked, so "%150 af" gives 150.0.
            Matcher mAfOran = Pattern.compile("(?iu)(?:%\\s*(\\d{1,3})|(\\d{1,3})\\s*%)\\s*(?:faiz\\s*)?(?:af|indirim)").matcher(msg);
            if (mAfOran.find()) {
                String p = mAfOran.group(1) != null ? mAfOran.group(1) : mAfOran.group(2);
                try { affiOr = Double.parseDouble(p); } catch (Exception ignore) {}
            } else if (normMsg.contains("FAIZ AFFI")) {
                // The default applies only when "FAIZ AFFI" appears without a readable percentage.
                affiOr = 50.0; // Varsayılan %50 indirim
            }
            // Stage priority: HARICEN first (split by whether the file has seizures), then "SATIS
            // SONRASI", then seizure presence.
            String icraDur = normMsg.contains("HARICEN") ? (hedef != null && !hedef.hacizler.isEmpty() ? "haricen_haciz_sonrasi" : "haricen_haciz_oncesi") : (normMsg.contains("SATIS SONRASI") ? "satis_sonrasi" : (hedef != null && !hedef.hacizler.isEmpty() ? "haciz_sonrasi" : "haciz_oncesi"));

            // The amnesty condition date, 15 days from today, is passed only together with an
            // amnesty rate.
            Map<String, Object> kapakResult = IcraMotor.kapakHesapla(gercekAsil, hedef != null ? hedef.takipOncesiFaizKurus : 0L, hedef != null ? hedef.yillikFaizOrani : 24.0, hedef != null ? IcraMotor.tarihCoz(hedef.takipTarihi) : bugun.minusDays(60), bugun, 0L, 0L, hedef != null ? hedef.tahsilatToplamKurus : 0L, icraDur, hedef != null && hedef.bsmvUygulansin, affiOr, affiOr != null ? bugun.plusDays(15) : null);

            String title = (hedef != null ? hedef.icraDairesi + " " + hedef.esasNo + " — " : "") + "Deterministik İcra Kapak Hesabı";
            metinler.add(title + " tamamlandı: Net Kalan Dosya Borcu **" + IcraMotor.paraBicimle(((Number)kapakResult.get("kalanBorcKurus")).longValue()) + " TL**" + (Boolean.TRUE.equals(kapakResult.get("afUygulandiMi")) ? " (Şartlı faiz affı indirimi: -" + IcraMotor.paraBicimle(((Number)kapakResult.get("afIndirimKurus")).longValue()) + " TL)." : "."));
            kartlar.add(kart("kapak_tablosu", title, kapakResult));
        }
        else if (normMsg.contains("HACIZ SIRASI") || normMsg.contains("GERCEK SIRA") || normMsg.contains("IYIMSER SIRA") || normMsg.contains("TAKYIDAT SIRA")) {
            if (masa.foyler.isEmpty()) ornekPortfoyYukle(masa);
            IcraFoy hedef = hedefFoyBul(masa, msg, dosyayolu);
            // Default raw order when the message gives no "sıra N".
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
            IcraFoy hedef = hedefFoyBul(masa, msg, dosyayolu);
            BorcluTaraf ilk = hedef != null && !hedef.borclular.isEmpty() ? hedef.borclular.get(0) : new BorcluTaraf();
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
            if (masa.foyler.isEmpty()) ornekPortfoyYukle(masa);
            IcraFoy hedef = hedefFoyBul(masa, msg, dosyayolu);

            // The first cheque-based file in the portfolio replaces the matched file, even if
            // hedefFoyBul found a different one. hedef stays as found, possibly null, when there
            // is none.
            if (normMsg.contains("KARSILIKSIZ CEK") || normMsg.contains("CEK SIKAYET")) {
                // Çek dayanaklı dosya varsa hedef o olur
                for (IcraFoy f : masa.foyler) {
                    if (f.cekDayanakMi) { hedef = f; break; }
                }
                KuyrukIslem udfCekSikayet = kuyrugaUdfEkle(masa, hedef, "karsiliksiz_cek_sikayeti", "Karşılıksız Çek Şikayet Dilekçesi (5941 s.K. m.5)", "", "CZM_ICRA_CEZA_DAVA_BASVURU", 0L, null, rol, onaylayanAd, null);
                metinler.add((hedef != null ? hedef.icraDairesi + " " + hedef.esasNo : "Çek takibi") + " için **5941 s. Çek Kanunu m.5** karşılıksız çek şikayet dilekçesi (çek düzenleme yasağı tedbiri + adli para cezası istemli, İİK m.347 3 ay/1 yıl hak düşürücü süre denetimli) hazırlandı.");
                kartlar.add(onayKuyruguKarti(Collections.singletonList(udfCekSikayet), rol));
            } else if (normMsg.contains("KIYMET TAKDIR")) {
                KuyrukIslem udfKiymetItiraz = kuyrugaUdfEkle(masa, hedef, "kiymet_takdirine_itiraz", "Kıymet Takdirine İtiraz (Şikayet) Dilekçesi (İİK m.128/a)", "", "HKM_DAVA_DILEKCESI", 0L, null, rol, onaylayanAd, null);
                metinler.add((hedef != null ? hedef.icraDairesi + " " + hedef.esasNo : "Dosya") + " için **İİK m.128/a (7 günlük yasal süre)** kıymet takdirine itiraz dilekçesi (.udf) hazırlandı.");
                kartlar.add(onayKuyruguKarti(Collections.singletonList(udfKiymetItiraz), rol));
            } else if (normMsg.contains("ICRA HUKUK") || normMsg.contains("IHM CEVAP") || normMsg.contains("CEVAP DILEKCE")) {
                // Same override: the first file with an enforcement-court case becomes the target.
                for (IcraFoy f : masa.foyler) {
                    if (f.ihmDavaVar) { hedef = f; break; }
                }
                KuyrukIslem udfIhm = kuyrugaUdfEkle(masa, hedef, "ihm_cevap_dilekcesi", "İcra Hukuk Mahkemesi Cevap Dilekçesi (%20 Tazminat İstemli)", "", "HKM_CEVAP_DILEKCESI", 0L, null, rol, onaylayanAd, null);
                metinler.add((hedef != null ? hedef.icraDairesi + " " + hedef.esasNo : "Dosya") + " için borçlunun açtığı İcra Hukuk davasına karşı **davanın reddi ve asgari %20 kötüniyet/inkâr tazminatı** istemli Cevap Dilekçesi (.udf) hazırlandı.");
                kartlar.add(onayKuyruguKarti(Collections.singletonList(udfIhm), rol));
            } else if (normMsg.contains("ICRA CEZA") || normMsg.contains("TAAHHUDU IHLAL")) {
                // The three-month complaint period is counted from today, not from a violation
                // date.
                Map<String, Object> sres = IcraMotor.iikSureHesapla(bugun, 3, "ay", false, "İİK m.340 · m.347", "Taahhüdü İhlal Şikayet Süresi (3 Ay)");
                KuyrukIslem udfCezaSikayet = kuyrugaUdfEkle(masa, hedef, "icra_ceza_sikayet", "İİK m.340 Taahhüdü İhlal İcra Ceza Şikayet Dilekçesi", (hedef != null ? hedef.icraDairesi + " " + hedef.esasNo : "Dosya") + " için İcra Ceza şikayet dilekçesi (.udf) onaylansın mı?", "CZM_ICRA_CEZA_DAVA_BASVURU", 0L, null, rol, onaylayanAd, null);
                metinler.add("İİK m.340 ödeme şartını ihlal şikayet dilekçesi (.udf) hazırlandı (İİK m.347 3 aylık şikayet son günü: " + sres.get("sonGun") + ").");
                kartlar.add(onayKuyruguKarti(Collections.singletonList(udfCezaSikayet), rol));
            } else {
                // İtiraz davası süreleri ve gerekirse zorunlu arabuluculuk paketi
                LocalDate itirazTarihi = IcraMotor.tarihCoz(hedef != null && !hedef.borclular.isEmpty() ? hedef.borclular.get(0).itirazTebligTarihi : "");
                // With no matched file, or an objection notice date tarihCoz cannot parse, both
                // deadlines are counted from ten days ago.
                if (itirazTarihi == null) itirazTarihi = bugun.minusDays(10);

                Map<String, Object> sreM67 = IcraMotor.iikSureHesapla(itirazTarihi, 1, "yil", false, "İİK m.67", "İtirazın İptali Dava Süresi (1 Yıl)");
                Map<String, Object> sreM68 = IcraMotor.iikSureHesapla(itirazTarihi, 6, "ay", false, "İİK m.68", "İtirazın Kaldırılması Süresi (6 Ay)");

                List<KuyrukIslem> islemler = new ArrayList<>();
                // Mediation is mandatory only for these four dispute types. It is false when no
                // file matched, so hedef is non-null wherever arbZorunlu is true.
                boolean arbZorunlu = (hedef != null && ("ticari".equalsIgnoreCase(hedef.uyusmazlikTuru) || "kira".equalsIgnoreCase(hedef.uyusmazlikTuru) || "tuketici".equalsIgnoreCase(hedef.uyusmazlikTuru) || "isci".equalsIgnoreCase(hedef.uyusmazlikTuru)));

                if (arbZorunlu) {
                    islemler.add(kuyrugaUdfEkle(masa, hedef, "arabuluculuk_basvuru", "Zorunlu Arabuluculuk Başvuru Formu (" + hedef.esasNo + ")", hedef.icraDairesi + " " + hedef.esasNo + " için dava şartı Arabuluculuk Başvuru Formu onaylansın mı?", "ARB_TALEP_DILEKCESI", 0L, null, rol, onaylayanAd, null));
                }

                // m.68 belgesi varsa ve iptal istenmediyse m.68 kaldırma davası, değilse m.67 iptal davası
                String davaTur = (hedef != null && hedef.m68BelgesiVar && !normMsg.contains("IPTAL")) ? "itiraz_kaldirilmasi_dava" : "itiraz_iptali_dava";
                islemler.add(kuyrugaUdfEkle(masa, hedef, davaTur, "itiraz_kaldirilmasi_dava".equals(davaTur) ? "İİK m.68 İtirazın Kaldırılması Dava Dilekçesi" : "İİK m.67 İtirazın İptali ve %20 İnkâr Tazminatı Dava Dilekçesi", (hedef != null ? hedef.icraDairesi + " " + hedef.esasNo : "Dosya") + " için dava dilekçesi (.udf) onaylansın mı?", "HKM_DAVA_DILEKCESI", 0L, null, rol, onaylayanAd, null));

                Map<String, Object> resDava = new LinkedHashMap<>();
                resDava.put("esasNo", hedef != null ? hedef.esasNo : "");
                resDava.put("icraDairesi", hedef != null ? hedef.icraDairesi : "");
                resDava.put("uyusmazlikTuru", hedef != null ? hedef.uyusmazlikTuru : "ticari");
                resDava.put("arabuluculukZorunlu", arbZorunlu);
                resDava.put("sureM67", sreM67);
                resDava.put("sureM68", sreM68);
                resDava.put("ictihatAramaUrl", "https://hukuk.ornekyazilim.example/ictihat?q=" + URLEncoder.encode("itirazın iptali icra inkar tazminatı İİK 67", StandardCharsets.UTF_8));
                resDava.put("arabulucuPortalUrl", "https://arabulucu.ornekyazilim.example/");

                metinler.add((hedef != null ? hedef.icraDairesi + " " + hedef.esasNo : "İtirazlı dosya") + " için İcra → Dava/Arabuluculuk köprüsü kuruldu: İİK m.68 son gün **" + sreM68.get("sonGun") + "**, İİK m.67 son gün **" + sreM67.get("sonGun") + "**" + (arbZorunlu ? "; zorunlu arabuluculuk başvuru formu + dava dilekçesi (.udf) kuyruğa eklendi." : "; dava dilekçesi (.udf) kuyruğa eklendi."));
                kartlar.add(kart("dava_koprusu", "İcra → Zorunlu Arabuluculuk & İtiraz Davası Köprüsü", resDava));
                kartlar.add(onayKuyruguKarti(islemler, rol));
            }
        }
        else if (normMsg.contains("21/2") || normMsg.contains("MADDE 21") || normMsg.contains("M.35") || normMsg.contains("35'E GORE") || normMsg.contains("MADDE 35") || normMsg.contains("TEBLIGE CIKAR") || normMsg.contains("TEBLIGAT TALEBI") || normMsg.contains("ADRES ARASTIR") || normMsg.contains("KESINLESTIR") || normMsg.contains("MAAS HACZI") || normMsg.contains("ARAC HACZI") || normMsg.contains("YAKALAMA") || normMsg.contains("TAPU HACZI") || normMsg.contains("TAKBIS") || normMsg.contains("89/1") || normMsg.contains("89/2") || normMsg.contains("BANKA HACZI") || normMsg.contains("REDDIYAT") || normMsg.contains("PARANIN ISTENMESI") || normMsg.contains("IBAN AKTAR") || normMsg.contains("AVANS IADE") || normMsg.contains("YENILEME") || normMsg.contains("SATIS") || normMsg.contains("TASINIR HACZI") || normMsg.contains("HARICEN TAHSIL") || normMsg.contains("FEK")) {
            // Talep türü mesajdan seçilir; maaş haczinde işyerinin DETSİS kodu aranır
            if (masa.foyler.isEmpty()) ornekPortfoyYukle(masa);
            // Inner checks run in a fixed order. YAKALAMA precedes ARAC HACZI, 89/2 precedes 89/1,
            // and REDDIYAT precedes SATIS, so a message naming both goes to the earlier one.
            // Anything not caught, such as KESINLESTIR, becomes a finality request.
            IcraFoy hedef = hedefFoyBul(masa, msg, dosyayolu);
            BorcluTaraf ilk = hedef != null && !hedef.borclular.isEmpty() ? hedef.borclular.get(0) : new BorcluTaraf();
            long masraf = 0L;
            List<String> uyarilar = new ArrayList<>();
            Map<String, Object> toEk = new LinkedHashMap<>();
            String tur;
            String baslik;
            String evrakKodu;

            if (normMsg.contains("21/2") || normMsg.contains("MADDE 21")) {
                tur = "tk21_2";
                baslik = "T.K. m.21/2 Şerhli Ödeme Emri Tebliğ Talebi";
                evrakKodu = "ICR_21/2_TBL_TLP";
                // Expenses are in kuruş, so 26500 is 265,00 TL. Types that leave masraf at 0 are
                // queued with no estimated cost.
                masraf = 26500L;
                // Only the 21/2 and m.35 requests run pre-checks. Every other type is queued with
                // an empty warning list.
                uyarilar = IcraMotor.denetleTk21_2("bila".equalsIgnoreCase(ilk.tebligDurumu), ilk.tk21IsEmriVar, !ilk.kesinlesmeTarihi.isEmpty(), "teblig".equalsIgnoreCase(ilk.tebligDurumu), ilk.vefat, ilk.mernisVar, !"yok".equalsIgnoreCase(ilk.itirazDurumu));
            } else if (normMsg.contains("M.35") || normMsg.contains("35'E GORE") || normMsg.contains("MADDE 35")) {
                tur = "tk35";
                baslik = "T.K. m.35 Tebliğ Talebi";
                evrakKodu = "ICR_AVUKAT_PORTAL_TEBLIGAT_TALEP";
                masraf = 26500L;
                uyarilar = IcraMotor.denetleTk35("bila".equalsIgnoreCase(ilk.tebligDurumu), ilk.tk35IsEmriVar, "teblig".equalsIgnoreCase(ilk.tebligDurumu), ilk.vefat, !"yok".equalsIgnoreCase(ilk.itirazDurumu));
            } else if (normMsg.contains("ADRES ARASTIR")) {
                tur = "adres_arastirma";
                baslik = "T.K. m.35/son Kurum Adres Araştırması Talebi (GİB/SGK/GSM/Abonelik)";
                evrakKodu = "ICR_AVUKAT_PORTAL_GENEL_TALEP";
            } else if (normMsg.contains("TEBLIGE CIKAR") || normMsg.contains("TEBLIGAT TALEBI")) {
                tur = "tebligat_talebi";
                baslik = "Ödeme / İcra Emrinin Tebliğe Çıkartılması Talebi";
                evrakKodu = "ICR_AVUKAT_PORTAL_TEBLIGAT_TALEP";
                masraf = 26500L;
            } else if (normMsg.contains("MAAS HACZI")) {
                tur = "maas_haczi";
                // The workplace lookup uses the debtor's SGK workplace name when set, otherwise
                // the whole message. An empty result adds no DETSİS fields and leaves the title
                // without a code.
                Map<String, String> detsis = IcraMotor.detsisBul(!ilk.sgkIsyeri.isEmpty() ? ilk.sgkIsyeri : msg);
                if (!detsis.isEmpty()) {
                    toEk.put("kurumAdi", detsis.get("kurumAdi"));
                    toEk.put("detsisNo", detsis.get("detsisNo"));
                }
                baslik = "Maaş Haczi Müzekkeresi Talebi" + (detsis.containsKey("detsisNo") ? " (DETSİS: " + detsis.get("detsisNo") + ")" : "");
                evrakKodu = "ICR_AVUKAT_PORTAL_HACIZ_TALEP";
                masraf = 26500L;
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
                masraf = 26500L;
            } else if (normMsg.contains("89/1") || normMsg.contains("BANKA HACZI")) {
                tur = "banka_89_1";
                baslik = "Tespit Edilemeyen Hesaplar Dahil Çoklu Banka İİK m.89/1 Haciz Talebi";
                evrakKodu = "ICR_89_1_HCZ_IHBR_TLP";
                masraf = 79500L;
            } else if (normMsg.contains("REDDIYAT") || normMsg.contains("PARANIN ISTENMESI") || normMsg.contains("IBAN AKTAR")) {
                tur = "paranin_istenmesi";
                // Cash-box details are attached only when the file has money waiting, that is, a
                // positive reddiyat amount.
                if (hedef != null && hedef.icraKasasiReddiyatKurus > 0) {
                    toEk.put("bankaAdi", "İcra Dosyası Kasası");
                    toEk.put("blokeTutarMetin", IcraMotor.paraBicimle(hedef.icraKasasiReddiyatKurus) + " TL");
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
                masraf = 26500L;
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
                tur = "kesinlestirme";
                baslik = "Takibin Kesinleştirilmesi Talebi";
                evrakKodu = "ICR_AVUKAT_PORTAL_GENEL_TALEP";
            }

            KuyrukIslem islem = kuyrugaUdfEkle(masa, hedef, tur, baslik, (hedef != null ? hedef.icraDairesi + " " + hedef.esasNo : "Dosya") + " — " + baslik + " onaylansın mı?", evrakKodu, masraf, uyarilar, rol, onaylayanAd, toEk);
            metinler.add((hedef != null ? hedef.icraDairesi + " " + hedef.esasNo : "Dosya") + " için **" + baslik + "** (.udf) hazırlandı" + (uyarilar.isEmpty() ? " (.udf indirme, e-imza ve UYAP sahnelemeye hazır)." : "; ön-denetim uyarısını kontrol edin: " + String.join(" · ", uyarilar)));
            kartlar.add(onayKuyruguKarti(Collections.singletonList(islem), rol));
        }
        else if (normMsg.contains("TOPLU XML") || normMsg.contains("EXCHANGE") || normMsg.contains("BUYAPAR") || normMsg.contains("ICRAMATIK") || normMsg.contains("KAYITMATIK")) {
            if (masa.foyler.isEmpty()) ornekPortfoyYukle(masa);
            if (normMsg.contains("BUYAPAR") || normMsg.contains("ICRAMATIK") || normMsg.contains("KAYITMATIK")) {
                // Buyapar/icraMatik uyumlu toplu işlem tablosu
                String kod = normMsg.contains("MAAS") ? "maas" : (normMsg.contains("89") ? "89_1" : (normMsg.contains("21/2") ? "tk21_2" : (normMsg.contains("KAYITMATIK") ? "kayitmatik" : "genel")));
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

            Map<String, Object> sre = IcraMotor.odemeEmriSureleri(sablon, tebTarihi, uets);
            metinler.add("Örnek " + sablon + (uets ? " (UETS e-Tebligat +5 gün dahil)" : "") + " için İİK m.18/1 ve m.19 (adli tatilde icra süreleri işler, resmi/dini bayramlar kaydırılır) süre hesabı yapıldı.");
            kartlar.add(kart("sure_tablosu", "İİK Tebligat ve Kesinleşme Süre Hesabı (Örnek " + sablon + ")", sre));
        }
        // This warning, and any line added while handling a dropped file or XML batch, makes
        // metinler non-empty. The assistant fallback and the help text then never run, even when
        // no command branch matched.
        if (metinler.isEmpty()) {
            // The optional assistant is consulted only when no branch or file step produced text.
            // An empty reply falls through to the usage help.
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

        SohbetMesaj cevap = new SohbetMesaj();
        cevap.id = kisaId("msg");
        cevap.gonderenRol = "asistan";
        cevap.gonderenAd = "Ornekyazilim İcra Asistanı";
        cevap.metin = String.join("\n\n", metinler);
        // Time of day only, in the Turkish zone.
        cevap.zaman = ZonedDateTime.now(IcraMotor.TR_SAAT_DILIMI).format(DateTimeFormatter.ofPattern("HH:mm"));
        cevap.kartlar.addAll(kartlar);
        return cevap;
    }

}
