/*
 * Unit tests that call the static rules in IcraMotor and IcraMasa directly, with fixed inputs and
 * no server. Areas covered: identity-number and IBAN checksums, deadlines moved to working days,
 * the fee schedule, the debt cover sheet with and without interest amnesty, installment plans,
 * attachment rank, parsing of bank replies, exchange XML and TSV export, province codes and UDF
 * text. Amounts are whole kuruş and dates in results are dd.MM.yyyy strings.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

/** İşlerin dayandığı kurallar (IcraMotor, IcraMasa), kural başına gruplanmış. */
class IcraKurallariTest {
    /**
     * A Monday, so day offsets used in the cover-sheet and installment tests land on known
     * weekdays.
     */
    static final LocalDate D0 = LocalDate.of(2026, 1, 5);

    /**
     * Map values may come back as Integer or Long; going through Number avoids a
     * ClassCastException.
     */
    static long sayi(Map<String, Object> m, String k) { return ((Number) m.get(k)).longValue(); }

    @Test
    void tcknVknIban() {
        // Grouping spaces are accepted; changing the final check digit fails, and so does a number
        // with a leading zero.
        assertTrue(IcraMotor.tcknGecerliMi("100 000 001 46"));
        assertFalse(IcraMotor.tcknGecerliMi("10000000145"));
        assertFalse(IcraMotor.tcknGecerliMi("01000000146"));
        assertTrue(IcraMotor.vknGecerliMi("1234567890"));
        assertFalse(IcraMotor.vknGecerliMi("1234567891"));
        // A lowercase prefix with spaces passes; a changed final digit fails, and an IBAN with a
        // foreign country prefix fails even though it is well formed.
        assertTrue(IcraMotor.ibanGecerliMi("tr33 0006 1005 1978 6457 8413 26"));
        assertFalse(IcraMotor.ibanGecerliMi("TR330006100519786457841327"));
        assertFalse(IcraMotor.ibanGecerliMi("DE89370400440532013000"));
    }

    @Test
    void surelerHaftaSonuVeBayramdaKayar() {
        // 19.12.2026 is a Saturday and moves to Monday the 21st; 20.03.2026 is a Friday that the
        // engine treats as non-working, so it moves to the 23rd; one working day after Friday
        // 18.12 is also the 21st.
        assertEquals(LocalDate.of(2026, 12, 21), IcraMotor.isGununeKaydir(LocalDate.of(2026, 12, 19)));
        assertEquals(LocalDate.of(2026, 3, 23), IcraMotor.isGununeKaydir(LocalDate.of(2026, 3, 20)));
        assertEquals(LocalDate.of(2026, 12, 21), IcraMotor.isGunuEkle(LocalDate.of(2026, 12, 18), 1));
        // 13.03 plus 7 days gives 20.03 as the raw last day; since that day is non-working, the
        // final day becomes 23.03 and the shift flag is true.
        Map<String, Object> s = IcraMotor.iikSureHesapla(LocalDate.of(2026, 3, 13), 7, "gun", false, null, null);
        assertEquals("20.03.2026", s.get("hamSonGun"));
        assertEquals("23.03.2026", s.get("sonGun"));
        assertEquals(true, s.get("tatilKaydiMi"));
        // For example 10, served on Monday 01.06.2026, the expected service date is 06.06, the
        // objection deadline 11.06 and the payment deadline 16.06.
        Map<String, Object> k = IcraMotor.odemeEmriSureleri("10", LocalDate.of(2026, 6, 1), true);
        Map<String, Object> itiraz = Services.obj(k.get("itiraz"));
        assertEquals("06.06.2026", itiraz.get("tebligTarihi"));
        assertEquals("11.06.2026", itiraz.get("sonGun"));
        assertEquals("16.06.2026", Services.obj(k.get("odeme")).get("sonGun"));
    }

    @Test
    void vekaletUcretiKademeAsgariVeTavan() {
        // 100,000,000 kuruş gives a fee of 15,600,000, and "3/4" gives three quarters of that
        // (11,700,000); 2,000,000 gives 600,000, and for 300,000 the fee equals the claim itself.
        assertEquals(15_600_000L, IcraMotor.icraVekaletUcretiHesapla(100_000_000L, "", 0));
        assertEquals(11_700_000L, IcraMotor.icraVekaletUcretiHesapla(100_000_000L, "3/4", 0));
        assertEquals(600_000L, IcraMotor.icraVekaletUcretiHesapla(2_000_000L, "", 0));
        assertEquals(300_000L, IcraMotor.icraVekaletUcretiHesapla(300_000L, "", 0));
    }

    @Test
    void kapakHesabiFaizAffiylaVeAfsiz() {
        // 10,000,000 kuruş at 24% for the 365 days from D0 gives 2,400,000 kuruş of post-filing
        // interest.
        Map<String, Object> afsiz = IcraMotor.kapakHesapla(10_000_000L, 0, 24.0, D0, D0.plusDays(365), 0, 0, 0, "haciz_oncesi", false, null, null);
        assertEquals(2_400_000L, sayi(afsiz, "takipSonrasiFaizKurus"));
        // With a 50% amnesty and date D0+400, half of the 2,400,000 interest (1,200,000) is taken
        // off the remaining debt; with date D0+300, afUygulandiMi is false.
        Map<String, Object> af = IcraMotor.kapakHesapla(10_000_000L, 0, 24.0, D0, D0.plusDays(365), 0, 0, 0, "haciz_oncesi", false, 50.0, D0.plusDays(400));
        assertEquals(1_200_000L, sayi(af, "afIndirimKurus"));
        assertEquals(sayi(afsiz, "kalanBorcKurus") - 1_200_000L, sayi(af, "kalanBorcKurus"));
        Map<String, Object> gecmis = IcraMotor.kapakHesapla(10_000_000L, 0, 24.0, D0, D0.plusDays(365), 0, 0, 0, "haciz_oncesi", false, 50.0, D0.plusDays(300));
        assertEquals(false, gecmis.get("afUygulandiMi"));
        // A 500,000 kuruş collection lowers the remaining debt by exactly that amount.
        Map<String, Object> tahsilat = IcraMotor.kapakHesapla(10_000_000L, 0, 24.0, D0, D0.plusDays(365), 0, 0, 500_000L, "haciz_oncesi", false, null, null);
        assertEquals(sayi(afsiz, "kalanBorcKurus") - 500_000L, sayi(tahsilat, "kalanBorcKurus"));
        // The total file debt must equal the sum of its five parts, so no component is counted
        // twice or left out.
        assertEquals(sayi(afsiz, "toplamDosyaBorcuKurus"), sayi(afsiz, "takipCikisiKurus") + sayi(afsiz, "takipSonrasiFaizKurus")
                + sayi(afsiz, "netTahsilHarciKurus") + sayi(afsiz, "icraVekaletUcretiKurus") + sayi(afsiz, "masrafToplamKurus"));
    }

    @Test
    void taahhutTaksitleriToplamiTutarVeIsGunune() {
        Map<String, Object> kapak = IcraMotor.kapakHesapla(10_000_000L, 0, 24.0, D0, D0.plusDays(30), 0, 0, 0, "haciz_oncesi", false, null, null);
        // Five installments starting Saturday 28.02.2026; the first date moves to Monday 02.03,
        // and every date must fall on a weekday.
        Map<String, Object> t = IcraMotor.taahhutHesapla(kapak, 5, LocalDate.of(2026, 2, 28), false);
        long toplam = 0;
        for (Object o : Services.arr(t.get("taksitler"))) {
            toplam += sayi(Services.obj(o), "tutarKurus");
            DayOfWeek g = IcraMotor.tarihCoz(Services.str(Services.obj(o).get("tarih"))).getDayOfWeek();
            assertTrue(g != DayOfWeek.SATURDAY && g != DayOfWeek.SUNDAY);
        }
        assertEquals(sayi(t, "toplamTaahhutKurus"), toplam);
        // The installments add up to the remaining debt plus the interest added for the
        // installment period; with a null start date and true, that added interest is zero.
        assertEquals(sayi(kapak, "kalanBorcKurus") + sayi(t, "taksitDonemiFaiziEklenenKurus"), toplam);
        assertEquals("02.03.2026", Services.obj(Services.arr(t.get("taksitler")).get(0)).get("tarih"));
        assertEquals(0L, sayi(IcraMotor.taahhutHesapla(kapak, 5, null, true), "taksitDonemiFaiziEklenenKurus"));
    }

    @Test
    void hacizSirasiDusmusSerhleriCikarir() {
        LocalDate bugun = LocalDate.of(2026, 12, 16);
        // Nominal rank 5 with three earlier annotations aged 700, 400 and 100 days gives an
        // optimistic rank of 3; rank 1 stays 1, and an empty list leaves 5 unchanged.
        Map<String, Object> r = IcraMotor.gercekHacizSirasiHesapla(5, List.of(bugun.minusDays(700), bugun.minusDays(400), bugun.minusDays(100)), bugun);
        assertEquals(3, r.get("iyimserGercekSira"));
        assertEquals(1, IcraMotor.gercekHacizSirasiHesapla(1, List.of(bugun.minusDays(900)), bugun).get("iyimserGercekSira"));
        assertEquals(5, IcraMotor.gercekHacizSirasiHesapla(5, List.of(), bugun).get("iyimserGercekSira"));
    }

    @Test
    void banka89CevabiKurallari() {
        // The Turkish amount 12.500,00 TL is parsed as 1,250,000 kuruş; a blocked balance leads to
        // a request for the money.
        Map<String, Object> blokeli = IcraMotor.ayristirBanka89_1("Akbank: Ayşe Kara hesabında 12.500,00 TL bloke edilmiştir.", "Gama A.Ş.", "Ayşe Kara", true);
        assertEquals("OLUMLU_BLOKELI", blokeli.get("durum"));
        assertEquals(1_250_000L, sayi(blokeli, "blokeTutarKurus"));
        assertEquals("paranin_istenmesi", blokeli.get("onerilenIslem"));
        assertEquals("SIFIR_BAKIYE", IcraMotor.ayristirBanka89_1("Hesap bakiyesi 0,00 TL'dir.", "", "", true).get("durum"));
        assertEquals("HESABI_YOK", IcraMotor.ayristirBanka89_1("Borçlunun bankamızda hesabı bulunmamaktadır.", "", "", true).get("durum"));
        // With false and a pension or salary account in the text, three blockers are expected and
        // the case goes to the lawyer for review.
        Map<String, Object> emekli = IcraMotor.ayristirBanka89_1("Ziraat: emekli maaş hesabında 3.000,00 TL bloke edilmiştir.", "", "", false);
        assertEquals("avukat_incelemesi", emekli.get("onerilenIslem"));
        assertEquals(3, Services.arr(emekli.get("guvenlikEngelleri")).size()); // kesinleşmemiş, emekli maaşı, maaş hesabı
        // A blocked amount of only 12,00 TL makes insufficient balance the first blocker.
        assertTrue(Services.str(Services.arr(IcraMotor.ayristirBanka89_1("Ziraat Bankası 12,00 TL bloke edilmiştir.", "", "", true)
                .get("guvenlikEngelleri")).get(0)).contains("yetersiz bakiye"));
        // Banka ve çıkar çatışması tam kelimeyle: TEBLİĞ içindeki TEB, Bilişim içindeki İŞ sayılmaz.
        assertEquals("KUVEYT TURK", IcraMotor.ayristirBanka89_1("Kuveyt Türk: tebliğ alınmış olup 3.150,00 TL bloke edilmiştir.", "", "", true).get("bankaAdi"));
        // The conflict check compares the bank with the creditor name by whole words: a creditor
        // named like the bank yields a conflict blocker, while another name that merely contains
        // the same letters does not.
        String isBankasi = "Türkiye İş Bankası: 3.150,00 TL bloke edilmiştir.";
        assertEquals("paranin_istenmesi", IcraMotor.ayristirBanka89_1(isBankasi, "Akdeniz Bilişim", "", true).get("onerilenIslem"));
        assertTrue(Services.str(Services.arr(IcraMotor.ayristirBanka89_1(isBankasi, "Türkiye İş Bankası A.Ş.", "", true)
                .get("guvenlikEngelleri")).get(0)).contains("Çıkar çatışması"));
    }

    @Test
    void exchangeXmlVeBuyaparCiktisi() {
        IcraMasa.IcraFoy f = new IcraMasa.IcraFoy();
        f.esasNo = "2026/1";
        f.icraDairesi = "Ankara 1. İcra Dairesi";
        f.alacakliAd = "A & B <Ltd>";
        IcraMasa.BorcluTaraf b = new IcraMasa.BorcluTaraf();
        b.ad = "Ali\tVeli";
        f.borclular.add(b);
        // The same case passed twice produces two dosya elements; special characters in names must
        // come out escaped.
        String xml = IcraMotor.uretExchangeXml(List.of(f, f), Map.of());
        assertTrue(xml.contains("A &amp; B &lt;Ltd&gt;") && !xml.contains("<Ltd>"));
        // Splitting with -1 keeps trailing pieces, so the piece count minus one equals the number
        // of "<dosya " occurrences.
        assertEquals(2, xml.split("<dosya ", -1).length - 1);
        assertEquals(4, IcraMotor.birlestirExchangeXml(List.of(xml, xml)).split("<dosya ", -1).length - 1);
        // Merging XML that contains no dosya element yields an empty string.
        assertEquals("", IcraMotor.birlestirExchangeXml(List.of("<bos/>")));
        String[] tsv = IcraMotor.buyaparTabloUret(List.of(f), "genel").split("\n");
        assertEquals(2, tsv.length);
        // The data row has as many columns as the header (-1 keeps trailing empty cells), and the
        // tab inside the borrower name becomes a space so it cannot shift columns.
        assertEquals(tsv[0].split("\t").length, tsv[1].split("\t", -1).length);
        assertTrue(tsv[1].contains("\tAli Veli\t"));
        // "A.Ş." ile biten ad kurumdur; "Aslan" gerçek kişidir.
        f.alacakliAd = "Yıldız Gıda Pazarlama A.Ş.";
        b.ad = "Aslan Yılmaz";
        xml = IcraMotor.uretExchangeXml(List.of(f), Map.of());
        assertTrue(xml.contains("kurumAdi=\"Yıldız Gıda Pazarlama A.Ş.\"") && xml.contains("adi=\"Aslan\" soyadi=\"Yılmaz\""));
    }

    @Test
    void ilKoduTamKelimeIlAdindan() {
        // The province is matched by whole word: a district name that begins with a province name
        // does not count, and a name without any province word is expected to give 34.
        assertEquals("35", IcraMotor.ilKoduBul("Karşıyaka 2. İcra Dairesi"));
        assertEquals("36", IcraMotor.ilKoduBul("Kars 1. İcra Dairesi"));
        assertEquals("34", IcraMotor.ilKoduBul("Gelibolu İcra Dairesi"));
    }

    @Test
    void udfMetinleri() {
        // Round trip through UDF content keeps line breaks, a tab, XML special characters and a
        // CDATA terminator unchanged.
        String t = "T.C.\nSATIR & <etiket> ]]> sonu\n\tsekme";
        assertEquals(t, IcraMasa.udfMetneCevir(Services.buildUdfContent(t)));
        IcraMasa.IcraFoy f = new IcraMasa.IcraFoy();
        f.esasNo = "2026/77";
        f.icraDairesi = "İzmir 3. İcra Dairesi";
        IcraMasa.BorcluTaraf b = new IcraMasa.BorcluTaraf();
        b.ad = "Can Demir";
        b.tebligTarihi = "01.12.2026";
        f.borclular.add(b);
        // The petition heading upper-cases the office name with Turkish dotted capitals and ends
        // with the lawyer name from the office info.
        String metin = IcraMotor.udfBelgeMetniUret("kesinlestirme", f, Map.of("avukatAd", "Av. Ece"), null);
        assertTrue(metin.startsWith("T.C.\nİZMİR 3. İCRA DAİRESİ MÜDÜRLÜĞÜNE"));
        assertTrue(metin.contains("DOSYA NO : 2026/77 E.") && metin.contains("01.12.2026 tarihinde") && metin.endsWith("Av. Ece"));
    }
}
