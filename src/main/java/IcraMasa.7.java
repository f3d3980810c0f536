import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

final class IcraMasa {
    /**
     * Masalar are kept in memory, keyed by id. A masa's contents change only under its own lock,
     * and a new masa is fully built before it is put here.
     */
    private static final Map<String, Masa> MASALAR = new ConcurrentHashMap<>();

    // ═══════════════════════════════════════════════════════════════════
    // DOSYA MODELLERİ
    // ═══════════════════════════════════════════════════════════════════

    static final class BorcluTaraf {
        String ad = "", tcknVkn = "", tur = "gercek", adres = "";
        boolean mernisVar = true, sgkAktif = false; String sgkIsyeri = "";
        String tebligDurumu = "bekliyor", tebligTarihi = ""; boolean eTebligat = false; String barkod = "";
        String itirazDurumu = "yok", itirazTebligTarihi = "", kesinlesmeTarihi = "";
        boolean vefat = false, tk21IsEmriVar = false, tk35IsEmriVar = false;
    }

    // ── Komut Kuyruğu Öğesi ────────────────────────────────────────────
    static final class KuyrukIslem {
        String id = "", foyId = "", icraDairesi = "", esasNo = "";
        String uyapDosyaId = "", tur = "", baslik = "", kararSorusu = "";
        String kanal = "UYAP_UDF", uyapEvrakKodu = "ICR_AVUKAT_PORTAL_GENEL_TALEP";
        long tahminiMasrafKurus = 0L;
        List<String> onDenetimEngelleri = new ArrayList<>();
        String hazirlayanRol = "katip", hazirlayanAd = "";
        String durum = "bekliyor"; // bekliyor | onaylandi | imzalandi | sahnelendi | reddedildi
        String onaylayanAd = "", docId = "", signerToken = "", xmlIcerik = "";
        String olusturmaZamani = "";
    }

    static final class SohbetMesaj {
        String id = "", gonderenRol = "", gonderenAd = "", metin = "", zaman = "";
        List<Map<String, Object>> kartlar = new ArrayList<>();
    }

    static final class Masa {
        String id = "", avukatToken = "", katipToken = "";
        Map<String, String> buroBilgi = new LinkedHashMap<>();
        List<IcraFoy> foyler = new ArrayList<>();
        List<KuyrukIslem> kuyruk = new ArrayList<>();
        List<SohbetMesaj> mesajlar = new ArrayList<>();
        long guncelleme = System.currentTimeMillis();
    }

    // ═══════════════════════════════════════════════════════════════════
    // HTTP UÇLARI — /api/icra/*
    // ═══════════════════════════════════════════════════════════════════

    static void apiIcra(HttpExchange ex) throws IOException {
        if (Orchestrator.postDegil(ex)) return;
        if (Orchestrator.blocked(ex)) return;
        String yol = ex.getRequestURI().getPath(); // /api/icra/<uc>/<masaId>

        if (yol.equals("/api/icra/kur")) {
            if (Orchestrator.hizAsildi(ex, "uret", 40)) return;
            Map<String, Object> g = Orchestrator.jsonGovde(ex, 512*1024); if (g==null) return;
            Masa m = new Masa();
            m.id = Orchestrator.yeniId();
            m.avukatToken = yeniAnahtar(); m.katipToken = yeniAnahtar();
            Map<String, Object> bMap = Services.obj(g.get("buroBilgi"));
            for (Map.Entry<String, Object> e : bMap.entrySet()) {
                String deger = Services.str(e.getValue()).trim();
                // On creation, blank values are dropped.
                if (!deger.isEmpty()) m.buroBilgi.put(e.getKey(), deger);
            }
            // Only a JSON boolean true loads the sample portfolio.
            if (Boolean.TRUE.equals(g.get("ornekYukle"))) ornekPortfoyYukle(m);
            SohbetMesaj kar = new SohbetMesaj();
            kar.id = kisaId("msg"); kar.gonderenRol = "asistan"; kar.gonderenAd = "imzala \u0130cra Asistan\u0131";
            kar.zaman = java.time.ZonedDateTime.now(IcraMotor.TR_SAAT_DILIMI).format(java.time.format.DateTimeFormatter.ofPattern("HH:mm"));
            kar.metin = "Do\u011fal dille icra dosyalar\u0131n\u0131z\u0131 takip edin. \u00dcstten UYAP'taki a\u00e7\u0131k icra dosyalar\u0131n\u0131z\u0131 getirebilir veya Excel (.xlsx) tablonuzu b\u0131rak\u0131p \u00e7al\u0131\u015faca\u011f\u0131n\u0131z dosyalar\u0131 belirleyebilirsiniz.";
            // Cards are added only when files exist, which on creation means only after the sample
            // portfolio was loaded.
            if (!m.foyler.isEmpty()) {
                kar.kartlar.add(foyListesiKarti(m.foyler));
                List<Map<String, Object>> analiz = tumRadarAnaliz(m, LocalDate.now(IcraMotor.TR_SAAT_DILIMI));
                if (!analiz.isEmpty()) kar.kartlar.add(kart("radar_kararlari", "\u0130\u0130K Dosya Radar\u0131 & Karar Sorular\u0131", Map.of("bulgular", analiz)));
            }
            m.mesajlar.add(kar);
            // The masa is registered before it is saved. Creation answers with the lawyer view,
            // since the creator holds the lawyer token.
            MASALAR.put(m.id, m);
            kaydet(m);
            Orchestrator.send(ex, 200, "application/json; charset=utf-8", jsonYaz(masaDurumYaniti(m, "avukat")).getBytes(StandardCharsets.UTF_8));
            return;
        }

        String rest = yol.substring("/api/icra/".length());
        int slash = rest.indexOf('/');
        // A path with no slash after the endpoint name, or with an empty endpoint name, is
        // rejected. Everything after the first slash, trimmed, is taken as the masa id.
        if (slash <= 0) { Orchestrator.send(ex,404,"application/json", "{\"ok\":false,\"hata\":\"gecersiz-uc\"}".getBytes(StandardCharsets.UTF_8)); return; }
        String uc = rest.substring(0, slash);
        String masaId = rest.substring(slash + 1).trim();
        Masa m = MASALAR.get(masaId);
        // The masa is looked up before the body is read, so an unknown id gets 404 without
        // parsing.
        if (m == null) { Orchestrator.send(ex,404,"application/json", "{\"ok\":false,\"hata\":\"masa-bulunamadi\"}".getBytes(StandardCharsets.UTF_8)); return; }
        // Requests on an existing masa may carry up to 2 MiB, which leaves room for base64
        // attachments; creation allows only 512 KiB.
        Map<String, Object> g = Orchestrator.jsonGovde(ex, 2*1024*1024); if (g==null) return;
        String token = Services.str(g.get("token")).trim();
        // An empty token never yields a role. Otherwise the role depends on which of the two masa
        // tokens matches exactly.
        String rol = token.isEmpty() ? "" : token.equals(m.avukatToken) ? "avukat" : token.equals(m.katipToken) ? "katip" : "";
        if (rol.isEmpty()) { Orchestrator.send(ex,401,"application/json", "{\"ok\":false,\"hata\":\"yetkisiz\"}".getBytes(StandardCharsets.UTF_8)); return; }

        // Masa başına kilit: aynı masaya gelen eşzamanlı istekler sırayla işlenir.
        ReentrantLock kilit = masaKilidi(masaId);
        // The lock is taken only after the body is read and the token checked, so a slow upload or
        // a bad token never holds up other requests for the same masa. Every return inside the
        // switch releases it through the finally block.
        kilit.lock();
        try {
        switch (uc) {
            case "durum": {
                // Even the read-only status reply is built under the lock, so it never sees a
                // half-applied change.
                Orchestrator.send(ex,200,"application/json; charset=utf-8", jsonYaz(masaDurumYaniti(m, rol)).getBytes(StandardCharsets.UTF_8)); return;
            }
            case "sohbet": {
                if (Orchestrator.hizAsildi(ex, "uret", 80)) return;
                String metin = Services.str(g.get("mesaj")).trim();
                String ekMetinDegeri = Services.str(g.get("ekMetin"));
                String ekAdi = Services.str(g.get("ekDosyaAdi")).trim();
                String ekBase64 = Services.str(g.get("ekDosyaBase64")).trim();

                // 📎 Excel (xlsx) / UYAP (udf) Dosya Dönüştürücü Entegrasyonu
                if (!ekBase64.isEmpty()) {
                    try {
                        // Any decode or conversion failure is swallowed and the client's ekMetin
                        // is kept. An attachment with any other extension is decoded, but its
                        // bytes are not used.
                        byte[] rawBytes = java.util.Base64.getDecoder().decode(ekBase64);
                        String kucukAd = ekAdi.toLowerCase(java.util.Locale.ROOT);
                        if (kucukAd.endsWith(".xlsx")) {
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
                // The emptiness check runs after conversion and before anything is stored, so a
                // rejected request adds no message.
                if (metin.isEmpty() && ekMetinDegeri.isEmpty() && ekXmlListesi.isEmpty()) {
                    Orchestrator.send(ex,400,"application/json", "{\"ok\":false,\"hata\":\"bos-mesaj\"}".getBytes(StandardCharsets.UTF_8)); return;
                }
                String gonderenAd = Services.str(g.get("gonderenAd")).trim();
                if (gonderenAd.isEmpty()) gonderenAd = "avukat".equals(rol) ? m.buroBilgi.getOrDefault("avukatAd", "Avukat") : "\u0130cra K\u00e2tibi";
                SohbetMesaj kullanici = new SohbetMesaj();
                kullanici.id = kisaId("msg"); kullanici.gonderenRol = rol; kullanici.gonderenAd = gonderenAd;
                // With no typed text, the attachment name or a generic label stands in as the
                // shown message.
                kullanici.metin = metin.isEmpty() ? "[" + (ekAdi.isEmpty() ? "Dosya/Tablo eklendi" : ekAdi) + "]" : metin;
                kullanici.zaman = java.time.ZonedDateTime.now(IcraMotor.TR_SAAT_DILIMI).format(java.time.format.DateTimeFormatter.ofPattern("HH:mm"));
                m.mesajlar.add(kullanici);

                SohbetMesaj yanit = sohbetIsle(m, rol, gonderenAd, metin, Services.str(g.get("aktifFoyId")), ekMetinDegeri, ekAdi, ekXmlListesi);
                m.mesajlar.add(yanit);
                while (m.mesajlar.size() > 80) m.mesajlar.remove(0);
                kaydet(m);
                Map<String, Object> cevap = masaDurumYaniti(m, rol);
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
                    Orchestrator.send(ex,403,"application/json; charset=utf-8", "{\"ok\":false,\"hata\":\"avukat-yetkisi-gerekli\",\"aciklama\":\"Onay, e-imza ve UYAP sahneleme yaln\u0131z Avukat ba\u011flant\u0131s\u0131ndan (#s=) yap\u0131labilir.\"}".getBytes(StandardCharsets.UTF_8)); return;
                }

                if ("hepsini-onayla".equals(islem)) {
                    for (KuyrukIslem k : m.kuyruk) {
                        // Bulk approval touches only items still waiting and without pre-check
                        // blockers; zorlaOnay is ignored here.
                        if ("bekliyor".equals(k.durum) && k.onDenetimEngelleri.isEmpty()) {
                            k.durum = "onaylandi"; k.onaylayanAd = m.buroBilgi.getOrDefault("avukatAd","Avukat");
                        }
                    }
                    kaydet(m);
                    Orchestrator.send(ex,200,"application/json; charset=utf-8", jsonYaz(masaDurumYaniti(m, rol)).getBytes(StandardCharsets.UTF_8)); return;
                }
                KuyrukIslem hedef = null;
                for (KuyrukIslem k : m.kuyruk) if (kuyrukId.equals(k.id)) { hedef = k; break; }
                if (hedef == null) { Orchestrator.send(ex,404,"application/json", "{\"ok\":false,\"hata\":\"kuyruk-bulunamadi\"}".getBytes(StandardCharsets.UTF_8)); return; }

                if ("onayla".equals(islem)) {
                    // A single approval with blockers is refused with 409 and the blocker list,
                    // unless zorlaOnay is the JSON boolean true.
                    if (!hedef.onDenetimEngelleri.isEmpty() && !zorlaOnay) {
                        Orchestrator.send(ex,409,"application/json; charset=utf-8", ("{\"ok\":false,\"hata\":\"on-denetim-engeli\",\"engeller\":" + jsonYaz(hedef.onDenetimEngelleri) + "}").getBytes(StandardCharsets.UTF_8)); return;
                    }
                    hedef.durum = "onaylandi"; hedef.onaylayanAd = m.buroBilgi.getOrDefault("avukatAd","Avukat");
                } else if ("reddet".equals(islem)) {
                    hedef.durum = "reddedildi";
                } else if ("sil".equals(islem)) {
                    m.kuyruk.remove(hedef);
                } else if ("imzalandi-senkronla".equals(islem)) {
                    // Bağlı Doc'ta imza ya da tamamlanmış durum aranır
                    Orchestrator.Doc d = Orchestrator.DOCS.get(hedef.docId);
                    // The signed state is accepted only when the linked document exists and either
                    // carries a signature or has status "complete".
                    if (d == null || (!d.anySigned() && !"complete".equals(d.status))) {
                        Orchestrator.send(ex,409,"application/json; charset=utf-8", "{\"ok\":false,\"hata\":\"imza-dogrulanamadi\",\"aciklama\":\"Belge \u00fczerinde do\u011frulanm\u0131\u015f CAdES e-imza bulunamad\u0131.\"}".getBytes(StandardCharsets.UTF_8)); return;
                    }
                    hedef.durum = "imzalandi";
                } else if ("sahnelendi".equals(islem)) {
                    hedef.durum = "sahnelendi";
                }
                // An unrecognised islem for an existing item leaves it unchanged but still saves
                // and answers 200.
                kaydet(m);
                Orchestrator.send(ex,200,"application/json; charset=utf-8", jsonYaz(masaDurumYaniti(m, rol)).getBytes(StandardCharsets.UTF_8)); return;
            }
            case "uyap-senkron": {
                // İstemcinin gönderdiği UYAP dosya listesini masaya senkronize et
                List<Object> uyapListesi = Services.arr(g.get("dosyalar"));
                int eklendi = 0, guncellendi = 0;
                String bugun = IcraMotor.tarihYaz(LocalDate.now(IcraMotor.TR_SAAT_DILIMI));

                for (Object dObj : uyapListesi) {
                    Map<String, Object> dMap = Services.obj(dObj);
                    String dId = Services.str(dMap.get("dosyaId")).trim();
                    String dNo = IcraMotor.esasNoNormalize(Services.str(dMap.get("dosyaNo")));
                    String bAd = IcraMotor.daireAdiNormalize(Services.str(dMap.get("birimAdi")));
                    // Entries with neither a UYAP id nor a case number cannot be matched and are
                    // skipped.
                    if (dId.isEmpty() && dNo.isEmpty()) continue;

                    // Mevcut dosyada bu UYAP dosyası var mı? (ID veya Dosya No + Birim Eşleşmesi)
                    IcraFoy eslesenFoy = null;
                    // The first file in list order that matches, either by UYAP id or by case
                    // number plus office name, wins. The office name is compared ignoring case.
                    for (IcraFoy f : m.foyler) {
                        if (!dId.isEmpty() && dId.equals(f.uyapDosyaId)) { eslesenFoy = f; break; }
                        if (!dNo.isEmpty() && dNo.equals(f.esasNo) && bAd.equalsIgnoreCase(f.icraDairesi)) { eslesenFoy = f; break; }
                    }

                    if (eslesenFoy == null) {
                        // 1. Yeni dosya: başa eklenir
                        IcraFoy yeniF = new IcraFoy();
                        yeniF.id          = kisaId("foy");
                        // The number is taken before the insert, so with three files already
                        // present the new one becomes "UYAP-4".
                        yeniF.foyNo       = "UYAP-" + (m.foyler.size() + 1);
                        // Without an opening date the file starts today, and the last interruption
                        // date starts equal to it.
                        yeniF.takipTarihi = Services.str(dMap.get("acilisTarihi")).isEmpty() ? bugun : Services.str(dMap.get("acilisTarihi"));
                        yeniF.sonIslemTarihi = bugun; yeniF.sonKesiciTarih = yeniF.takipTarihi;
                        // New files go to the front of the list, and later entries in the same
                        // payload are matched against them. A UYAP file listed twice is therefore
                        // added once and then counted as updated.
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
                    
                    if (!Services.str(dMap.get("durum")).isEmpty()) eslesenFoy.uyapDurumu = Services.str(dMap.get("durum"));
                    if (dMap.get("asilAlacakKurus") instanceof Number) eslesenFoy.asilAlacakKurus = ((Number)dMap.get("asilAlacakKurus")).longValue();
                    // The incoming key reddiyatKalanKurus is stored in icraKasasiReddiyatKurus.
                    if (dMap.get("reddiyatKalanKurus") instanceof Number) eslesenFoy.icraKasasiReddiyatKurus = ((Number)dMap.get("reddiyatKalanKurus")).longValue();
                    if (dMap.get("iadeAvansKurus") instanceof Number) eslesenFoy.iadeAvansKurus = ((Number)dMap.get("iadeAvansKurus")).longValue();
                    if (!Services.str(dMap.get("alacakliAd")).isEmpty())   eslesenFoy.alacakliAd    = Services.str(dMap.get("alacakliAd"));

                    // UYAP'tan alınan borçlu ve tebligat durumlarını ilk borçluya işle
                    String borcluAdUyap = Services.str(dMap.get("borcluAd")).trim();
                    if (!borcluAdUyap.isEmpty()) {
                        // Only the first borrower is updated. A new borrower is created, filled
                        // and appended only when the file has none.
                        BorcluTaraf borcluF = eslesenFoy.borclular.isEmpty() ? new BorcluTaraf() : eslesenFoy.borclular.get(0);
                        borcluF.ad = borcluAdUyap;
                        if (!Services.str(dMap.get("borcluTckn")).isEmpty()) borcluF.tcknVkn = Services.str(dMap.get("borcluTckn"));
                        if (!Services.str(dMap.get("tebligDurumu")).isEmpty()) borcluF.tebligDurumu = Services.str(dMap.get("tebligDurumu"));
                        if (!Services.str(dMap.get("kesinlesmeTarihi")).isEmpty()) borcluF.kesinlesmeTarihi = Services.str(dMap.get("kesinlesmeTarihi"));
                        // An SGK workplace marks the borrower active. An empty value leaves both
                        // fields as they were, so the flag is never cleared here.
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
                rapor.id = kisaId("msg"); rapor.gonderenRol = "asistan"; rapor.gonderenAd = "imzala UYAP K\u00f6pr\u00fcs\u00fc";
                rapor.zaman = java.time.ZonedDateTime.now(IcraMotor.TR_SAAT_DILIMI).format(java.time.format.DateTimeFormatter.ofPattern("HH:mm"));
                rapor.metin = "UYAP Avukat Portal\u0131 0-kota senkronizasyonu tamamland\u0131 (sorgu bakiyesi harcanmad\u0131): **" + eklendi + " yeni dosya** eklendi, **" + guncellendi + " dosya** g\u00fcncellendi; **" + radarKararlari.size() + " karar uyar\u0131s\u0131** tespit edildi.";

                if (!m.foyler.isEmpty()) rapor.kartlar.add(foyListesiKarti(m.foyler));
                if (!radarKararlari.isEmpty()) rapor.kartlar.add(kart("radar_kararlari", "UYAP Senkron Sonras\u0131 Karar Kuyru\u011fu", Map.of("bulgular", radarKararlari)));
                m.mesajlar.add(rapor);
                kaydet(m);
                
                Map<String, Object> cevap = masaDurumYaniti(m, rol);
                cevap.put("sonYanit", mesajHaritasi(rapor));
                Orchestrator.send(ex,200,"application/json; charset=utf-8", jsonYaz(cevap).getBytes(StandardCharsets.UTF_8)); return;
            }
            case "buro-guncelle": {
                Map<String, Object> bMap = Services.obj(g.get("buroBilgi"));
                for (Map.Entry<String, Object> e : bMap.entrySet()) {
                    // Unlike creation, empty values are kept, which lets a client blank a field.
                    // Both roles may call this.
                    m.buroBilgi.put(e.getKey(), Services.str(e.getValue()).trim());
                }
                kaydet(m);
                Orchestrator.send(ex,200,"application/json; charset=utf-8", jsonYaz(masaDurumYaniti(m, rol)).getBytes(StandardCharsets.UTF_8)); return;
            }
            case "kapsam": {
                String foyId = Services.str(g.get("foyId")).trim();
                String yeniDurum = Services.str(g.get("buroDurumu")).trim();
                String neden = Services.str(g.get("buroKapaliNedeni")).trim();
                for (IcraFoy f : m.foyler) {
                    if (f.id.equals(foyId) || f.esasNo.equals(foyId)) {
                        // Every file whose id or case number equals foyId is changed. Any status
                        // other than buroda_kapali, in any letter case, reverts to takipte and
                        // clears the reason.
                        f.buroDurumu       = "buroda_kapali".equalsIgnoreCase(yeniDurum) ? "buroda_kapali" : "takipte";
                        f.buroKapaliNedeni = "buroda_kapali".equals(f.buroDurumu) ? (neden.isEmpty() ? "B\u00fcroda kapat\u0131ld\u0131" : neden) : "";
                    }
                }
                kaydet(m);
                Orchestrator.send(ex,200,"application/json; charset=utf-8", jsonYaz(masaDurumYaniti(m, rol)).getBytes(StandardCharsets.UTF_8)); return;
            }
            case "katip-yenile": {
                if (!"avukat".equals(rol)) { Orchestrator.send(ex,403,"application/json", "{\"ok\":false,\"hata\":\"avukat-yetkisi-gerekli\"}".getBytes(StandardCharsets.UTF_8)); return; }
                // Issuing a new clerk token locks out every link built on the old one.
                m.katipToken = yeniAnahtar();
                kaydet(m);
                Orchestrator.send(ex,200,"application/json; charset=utf-8", jsonYaz(masaDurumYaniti(m, rol)).getBytes(StandardCharsets.UTF_8)); return;
            }
            case "disari-aktar": {
                String tur = Services.str(g.get("tur"));
                Map<String, Object> cevap = new LinkedHashMap<>();
                cevap.put("ok", true);
                // Any tur other than buyapar yields the exchange XML. Nothing on the masa changes,
                // so nothing is saved.
                if ("buyapar".equalsIgnoreCase(tur)) {
                    String buyaparTuru = Services.str(g.get("sablon"));
                    // An empty template name shows as "genel" only in the file name; the generator
                    // still receives the empty string.
                    cevap.put("dosyaAdi", "imzala-buyapar-" + (buyaparTuru.isEmpty() ? "genel" : buyaparTuru) + ".tsv");
                    cevap.put("icerik",  IcraMotor.buyaparTabloUret(m.foyler, buyaparTuru));
                } else {
                    cevap.put("dosyaAdi", "imzala-toplu-takip-exchange.xml");
                    cevap.put("icerik",  IcraMotor.uretExchangeXml(m.foyler, m.buroBilgi));
                }
                Orchestrator.send(ex,200,"application/json; charset=utf-8", jsonYaz(cevap).getBytes(StandardCharsets.UTF_8)); return;
            }
            default:
                Orchestrator.send(ex,404,"application/json", "{\"ok\":false,\"hata\":\"bilinmeyen-islem\"}".getBytes(StandardCharsets.UTF_8)); return;
        }
        } finally { kilit.unlock(); }
    }

}
