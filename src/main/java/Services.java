/*
 * Static helpers used by the server and the signing tool. Loose casts (str, obj, arr) turn missing
 * or wrongly typed values into empty results instead of throwing. A JSON reader built on
 * AiBaglanti.MiniJson turns numbers into Long or Double. The file also finds the first money
 * amount in free text as kuruş, normalises version strings, builds and reads UDF zip and XML, and
 * posts to a configured chat-completion endpoint and pulls the reply out.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Masa sunucusu ile imza aracının paylaştığı yardımcılar: JSON, tutar, sürüm, UDF ve LLM çağrısı. */
final class Services {
    private Services() {}

    // ---- Gevşek tip dönüşümleri ----

    static String str(Object o) { return o == null ? "" : String.valueOf(o); }

    @SuppressWarnings("unchecked")
    static Map<String, Object> obj(Object o) {
        // A non-map input gets a fresh empty map, so lookups chain without null checks, but writes
        // to that map are lost; the unchecked cast does not check value types.
        return o instanceof Map ? (Map<String, Object>) o : new LinkedHashMap<>();
    }

    @SuppressWarnings("unchecked")
    static List<Object> arr(Object o) { return o instanceof List ? (List<Object>) o : new ArrayList<>(); }

    // ---- JSON ----

    /**
     * JSON metnini LinkedHashMap / ArrayList / String / Long / Double / Boolean / null olarak okur
     * (imza aracının JSON okuyucusuyla); bozuk metinde hata atar.
     */
    static Object parseJson(String s) { return sayilar(AiBaglanti.MiniJson.parse(s)); }

    /** Okuyucunun sayı metinlerini tam sayıda Long, diğerlerinde Double yapar. */
    private static Object sayilar(Object o) {
        // Numbers arrive as MiniJson.Num holding their source text and are replaced in place.
        if (o instanceof AiBaglanti.MiniJson.Num) {
            String t = o.toString();
            // An integer too large for long falls back to Double, so 9223372036854775808 becomes a
            // Double.
            if (t.matches("-?\\d+")) try { return Long.parseLong(t); } catch (NumberFormatException tasma) { /* Double */ }
            return Double.parseDouble(t);
        }
        // Maps and lists are rewritten in place through setValue and set, recursing to any depth
        // of nesting.
        if (o instanceof Map) for (Map.Entry<String, Object> e : obj(o).entrySet()) e.setValue(sayilar(e.getValue()));
        if (o instanceof List) {
            List<Object> l = arr(o);
            for (int i = 0; i < l.size(); i++) l.set(i, sayilar(l.get(i)));
        }
        return o;
    }

    /** Tırnaklarıyla birlikte JSON metin değişmezi (imza aracının JSON yazıcısıyla aynı kaçışlar). */
    static String jstr(String s) {
        // A null gives the unquoted literal null; any other string gets quotes and escapes.
        if (s == null) return "null";
        StringBuilder b = new StringBuilder(s.length() + 2);
        AiBaglanti.MiniJson.dizeYaz(s, b);
        return b.toString();
    }

    // ---- Tutar ----

    /** Rakamdan sonra gelen (ya da rakamdan önce duran ₺) para işaretli ilk tutar. */
    private static final Pattern TUTAR = Pattern.compile(
            "(?iu)(?<![\\d.,/])(\\d[\\d.,]*)\\s*(?:TL|₺|lira|TRY)(?![\\p{L}\\d])|₺\\s*(\\d[\\d.,]*)");

    /** Serbest metindeki ilk para tutarını kuruş olarak döndürür; yoksa 0. */
    static long tutarKurusCoz(String metin) {
        if (metin == null) return 0;
        // The pattern takes digits followed by TL, ₺, lira or TRY (case-insensitive), with no
        // digit, dot, comma or slash just before and no letter or digit just after; or ₺ followed
        // by digits.
        Matcher m = TUTAR.matcher(metin);
        while (m.find()) {
            String sayi = m.group(1) != null ? m.group(1) : m.group(2);
            // Trailing separators are removed, so "1.500," becomes "1.500".
            sayi = sayi.replaceAll("[.,]+$", "");
            if (sayi.isEmpty()) continue;
            int nokta = sayi.lastIndexOf('.'), virgul = sayi.lastIndexOf(',');
            String tam, kesir = "";
            // When both separators appear, the later one is the decimal mark: "1.234,56" and
            // "1,234.56" both give 1234 lira and 56, which is 123456 kuruş.
            if (nokta >= 0 && virgul >= 0) {
                // İkisi de varsa sondaki ondalık ayracıdır: 1.234,56 ya da 1,234.56
                int ayrac = Math.max(nokta, virgul);
                tam = sayi.substring(0, ayrac);
                kesir = sayi.substring(ayrac + 1);
            } else if (virgul >= 0) {
                tam = sayi.substring(0, virgul);
                kesir = sayi.substring(virgul + 1);
            } else if (nokta >= 0 && !sayi.matches("\\d{1,3}(\\.\\d{3})+")) {
                // 150000.5 (tablo hücresi) ondalıktır; 150.000 binlik gruplamadır
                tam = sayi.substring(0, nokta);
                kesir = sayi.substring(nokta + 1);
            } else {
                // Dots that form thousands groups are removed: "150.000" gives 15000000 kuruş.
                tam = sayi;
            }
            tam = tam.replaceAll("\\D", "");
            kesir = kesir.replaceAll("\\D", "");
            // More than 15 integer digits are skipped, which keeps the value times 100 within long
            // range.
            if (tam.isEmpty() || tam.length() > 15) continue;
            long kurus = Long.parseLong(tam) * 100;
            // The fraction is rounded to two places, so "1,999" gives 100 + 100 = 200 kuruş.
            if (!kesir.isEmpty()) kurus += Math.round(Double.parseDouble("0." + kesir) * 100);
            return kurus;
        }
        // No usable amount gives 0, which looks the same as an explicit zero amount.
        return 0;
    }

    // ---- Sürüm ----

    /** "v1.4.2\n" → "1.4.2"; noktalı sayı biçiminde değilse "". */
    static String surumNormal(String s) {
        if (s == null) return "";
        String t = s.trim();
        // A single leading v or V is dropped, so "V2" gives "2"; "1.4-beta" fails the pattern and
        // gives "".
        if (t.startsWith("v") || t.startsWith("V")) t = t.substring(1);
        return t.matches("\\d+(\\.\\d+)*") ? t : "";
    }

    // ---- UDF ----

    /** Dilekçe metninden UDF (content.xml taşıyan zip) baytları üretir. */
    static byte[] buildUdfContent(String metin) {
        // Line endings are first normalised to \n, so CRLF and lone CR count as one line break
        // each in the offsets below.
        String t = metin == null ? "" : metin.replace("\r\n", "\n").replace('\r', '\n');
        StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        // Every "]]>" in the text is split across two CDATA sections, so the text cannot end the
        // section early.
        x.append("<template format_id=\"1.8\">\n<content><![CDATA[")
                .append(t.replace("]]>", "]]]]><![CDATA[>")).append("]]></content>\n");
        x.append("<properties><pageFormat mediaSizeName=\"1\" leftMargin=\"42.5\" rightMargin=\"42.5\""
                + " topMargin=\"42.5\" bottomMargin=\"42.5\" paperOrientation=\"1\"/></properties>\n");
        x.append("<elements resolver=\"hvl-default\">\n");
        int bas = 0;
        // Each line takes its length plus one, counting its newline, including the last line:
        // "ab\nc" gives offsets 0/3 and 3/2. A limit of -1 keeps trailing empty lines, so "a\n"
        // gives 0/2 and 2/1.
        for (String satir : t.split("\n", -1)) {
            x.append("<paragraph><content startOffset=\"").append(bas).append("\" length=\"")
                    .append(satir.length() + 1).append("\"/></paragraph>\n");
            bas += satir.length() + 1;
        }
        x.append("</elements>\n<styles><style name=\"default\" family=\"Times New Roman\" size=\"12\"/></styles>\n</template>\n");
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try (ZipOutputStream zos = new ZipOutputStream(bos)) {
            zos.putNextEntry(new ZipEntry("content.xml"));
            zos.write(x.toString().getBytes(StandardCharsets.UTF_8));
            zos.closeEntry();
        } catch (IOException e) {
            // Any IOException from the in-memory zip is rethrown unchecked.
            throw new IllegalStateException(e);
        }
        return bos.toByteArray();
    }

    /**
     * Only the first bare <content> element is taken, non-greedy across lines; paragraph content
     * tags carry attributes, so they do not match.
     */
    private static final Pattern UDF_ICERIK = Pattern.compile("(?s)<content>(.*?)</content>");
    private static final Pattern CDATA = Pattern.compile("(?s)<!\\[CDATA\\[(.*?)]]>");

    /** UDF content.xml baytlarından belge metnini çıkarır. */
    static String extractText(byte[] xml) {
        if (xml == null) return "";
        String s = new String(xml, StandardCharsets.UTF_8);
        Matcher m = UDF_ICERIK.matcher(s);
        // Without a content element, the whole document text is processed.
        String govde = m.find() ? m.group(1) : s;
        StringBuilder b = new StringBuilder();
        Matcher c = CDATA.matcher(govde);
        int son = 0;
        // CDATA bodies are copied as they are; the text between them has tags stripped and
        // entities decoded.
        while (c.find()) {
            b.append(xmlMetni(govde.substring(son, c.start())));
            b.append(c.group(1));
            son = c.end();
        }
        b.append(xmlMetni(govde.substring(son)));
        return b.toString();
    }

    private static String xmlMetni(String s) {
        // &amp; is decoded last, so "&amp;lt;" becomes "&lt;" and not "<".
        return s.replaceAll("<[^>]*>", "").replace("&lt;", "<").replace("&gt;", ">")
                .replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&");
    }

    // ---- LLM ----

    static String cikarimModeli(Orchestrator.Ayarlar cfg) { return cfg.get("llm.model", ""); }

    /** Sohbet-tamamlama gövdesini llm.api.url adresine gönderir; 200 dışı yanıtta hata atar. */
    static String llmIstek(Orchestrator.Ayarlar cfg, String govde) throws IOException {
        String url = cfg.get("llm.api.url", "");
        // A missing or blank URL fails before any connection is made.
        if (url.isBlank()) throw new IOException("llm.api.url ayarı yok");
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // Connecting may take 10 seconds and reading the reply 60 seconds before a timeout
        // exception is thrown.
        c.setConnectTimeout(10_000);
        c.setReadTimeout(60_000);
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        // An unset key still sends the header, with only "Bearer " as its value.
        c.setRequestProperty("Authorization", "Bearer " + cfg.get("llm.api.key", ""));
        try (OutputStream o = c.getOutputStream()) { o.write(govde.getBytes(StandardCharsets.UTF_8)); }
        int kod = c.getResponseCode();
        // A status of 400 or above is read from the error stream, which may be null; that case
        // gives an empty text.
        InputStream in = kod >= 400 ? c.getErrorStream() : c.getInputStream();
        String yanit = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        // Any status other than 200, including other 2xx codes, throws with the response body in
        // the message.
        if (kod != 200) throw new IOException("LLM yanıtı HTTP " + kod + ": " + yanit);
        return yanit;
    }

    /** choices[0].message.content; yoksa null. */
    static String extractJsonContent(String yanit) {
        try {
            // Any parse error, a missing or empty choices list, or non-string content gives null.
            List<Object> secenekler = arr(obj(parseJson(yanit)).get("choices"));
            if (secenekler.isEmpty()) return null;
            Object icerik = obj(obj(secenekler.get(0)).get("message")).get("content");
            return icerik instanceof String ? (String) icerik : null;
        } catch (RuntimeException e) {
            return null;
        }
    }
}
