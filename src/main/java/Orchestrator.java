import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;

/**
 * İcra masası sunucusu: ayarları okur, kayıtlı belgeleri ve masaları yükler, 127.0.0.1 üzerinde
 * /api/icra/ uçlarını IcraMasa.apiIcra'ya verir.
 */
public final class Orchestrator {
    /**
     * Only static members are used, so no instance is ever created.
     */
    private Orchestrator() {}

    /** Ayarlar (ayarlar.properties); Services değerlerini buradan alır. */
    static Ayarlar CFG = new Ayarlar(new Properties());
    /** Veri dizini (data.dir, varsayılan "data"). */
    static Path DATA;
    /** docId → belge. */
    static final Map<String, Doc> DOCS = new ConcurrentHashMap<>();
    /** İmzacı anahtarı → docId. */
    static final Map<String, String> TOKEN2DOC = new ConcurrentHashMap<>();

    /**
     * One shared SecureRandom draws the bytes for every id that yeniId makes.
     */
    private static final SecureRandom RASTGELE = new SecureRandom();

    /**
     * Thin view over Properties: a key whose value is only whitespace counts as absent, so get
     * returns the default, and a present value is trimmed before it is returned.
     */
    static final class Ayarlar {
        final Properties p;
        Ayarlar(Properties p) { this.p = p; }
        /** Ayar tanımlı ve boş değilse true. */
        boolean has(String k) { String v = p.getProperty(k); return v != null && !v.isBlank(); }
        String get(String k, String varsayilan) { return has(k) ? p.getProperty(k).trim() : varsayilan; }
    }

    /** İmzaya açılan belge (dilekçe UDF'si) ve imzacıları. */
    static final class Doc {
        /**
         * Fields start as empty strings so save writes JSON strings for them instead of the bare
         * null that jstr gives for a null.
         */
        String id = "", ownerToken = "", docType = "", portal = "", status = "", uyapDosyaId = "";
        /** UDF baytları. */
        byte[] content = new byte[0];
        /**
         * Signer order is kept in the saved JSON, and indir relies on it when it picks the
         * signature to pack.
         */
        List<Signer> signers = new ArrayList<>();

        /**
         * Returns true as soon as one signer holds a signature, and false for an empty signer
         * list.
         */
        boolean anySigned() {
            for (Signer s : signers) if (s.signature != null) return true;
            return false;
        }
    }

    /**
     * The token is both the key in TOKEN2DOC and the path segment in /s/<token>, so it must be
     * unique across all documents.
     */
    static final class Signer {
        String token = "", name = "", rol = "";
        /** Doğrulanmış CAdES (CMS) imzası; imzalanana dek null. */
        byte[] signature;
    }

    public static void main(String[] args) throws Exception {
        Properties p = new Properties();
        Path ayar = args.length > 0 ? Paths.get(args[0]) : Paths.get("ayarlar.properties");
        // When a path argument is given, that file is read without an existence check, so a
        // missing file stops startup; without one, ayarlar.properties is read only if it exists,
        // and otherwise every setting uses its default.
        if (args.length > 0 || Files.exists(ayar)) {
            try (Reader r = Files.newBufferedReader(ayar, StandardCharsets.UTF_8)) { p.load(r); }
        }
        // CFG and DATA must be set before belgeleriYukle runs, because belgeDizini resolves under
        // DATA.
        CFG = new Ayarlar(p);
        DATA = Paths.get(CFG.get("data.dir", "data"));
        belgeleriYukle();
        IcraMasa.yukleHepsi();
        // A non-numeric port value throws at startup; the default is 8090.
        int port = Integer.parseInt(CFG.get("port", "8090"));
        // Binding to the loopback address keeps the server unreachable from other hosts; a backlog
        // of 0 leaves the queue length to the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        // Each context matches by path prefix, so for example /taslak/abc is routed to taslak.
        server.createContext("/api/icra/", IcraMasa::apiIcra);
        server.createContext("/taslak/", Orchestrator::taslak);
        server.createContext("/s/", Orchestrator::imzaSayfasi);
        server.createContext("/download/", Orchestrator::indir);
        server.start();
        // The printed port comes from the bound socket, so it shows the real port even when port
        // is set to 0.
        System.out.println("İcra masası -> http://127.0.0.1:" + server.getAddress().getPort());
    }

    // ---- Belgeler ----

    static String yeniId() {
        // 18 random bytes encode to exactly 24 URL-safe Base64 characters with no padding, so the
        // id can be used as it is in URL paths and in file names.
        byte[] b = new byte[18];
        RASTGELE.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    /**
     * Falls back to "data" when DATA has not been set yet, for example when called before main.
     */
    private static Path belgeDizini() { return (DATA != null ? DATA : Paths.get("data")).resolve("belgeler"); }

    /** Belgeyi DATA/belgeler/<id>.json olarak yazar. */
    static void save(Doc d) throws IOException {
        Path dizin = belgeDizini();
        Files.createDirectories(dizin);
        // The JSON is built by hand: each text value is quoted and escaped by jstr, and content
        // and signatures are stored as standard Base64.
        StringBuilder b = new StringBuilder("{\"id\":").append(Services.jstr(d.id))
                .append(",\"ownerToken\":").append(Services.jstr(d.ownerToken))
                .append(",\"docType\":").append(Services.jstr(d.docType))
                .append(",\"portal\":").append(Services.jstr(d.portal))
                .append(",\"status\":").append(Services.jstr(d.status))
                .append(",\"uyapDosyaId\":").append(Services.jstr(d.uyapDosyaId))
                .append(",\"content\":").append(Services.jstr(Base64.getEncoder().encodeToString(d.content)))
                .append(",\"signers\":[");
        for (int i = 0; i < d.signers.size(); i++) {
            Signer s = d.signers.get(i);
            if (i > 0) b.append(',');
            b.append("{\"token\":").append(Services.jstr(s.token)).append(",\"name\":").append(Services.jstr(s.name))
                    .append(",\"rol\":").append(Services.jstr(s.rol)).append(",\"signature\":")
                    .append(s.signature == null ? "null" : Services.jstr(Base64.getEncoder().encodeToString(s.signature)))
                    .append('}');
        }
        b.append("]}");
        // Writing to a .tmp sibling first and then moving it over <id>.json leaves the previous
        // file untouched if the write fails partway; REPLACE_EXISTING lets later saves overwrite.
        Path gecici = dizin.resolve(d.id + ".json.tmp");
        Files.writeString(gecici, b, StandardCharsets.UTF_8);
        Files.move(gecici, dizin.resolve(d.id + ".json"), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
    }

    /** Kayıtlı belgeleri DOCS ve TOKEN2DOC'a geri yükler; okunamayan dosya atlanır. */
    static void belgeleriYukle() {
        Path dizin = belgeDizini();
        // A missing directory means nothing has been saved yet, so nothing is loaded.
        if (!Files.isDirectory(dizin)) return;
        // The glob does not match leftover .json.tmp files, so an unfinished write is never
        // loaded.
        try (DirectoryStream<Path> ds = Files.newDirectoryStream(dizin, "*.json")) {
            for (Path f : ds) {
                try {
                    // obj turns a non-object top level into an empty map, so the str calls below
                    // yield empty strings instead of throwing.
                    Map<String, Object> m = Services.obj(Services.parseJson(Files.readString(f, StandardCharsets.UTF_8)));
                    Doc d = new Doc();
                    d.id = Services.str(m.get("id"));
                    d.ownerToken = Services.str(m.get("ownerToken"));
                    d.docType = Services.str(m.get("docType"));
                    d.portal = Services.str(m.get("portal"));
                    d.status = Services.str(m.get("status"));
                    d.uyapDosyaId = Services.str(m.get("uyapDosyaId"));
                    // An empty content string decodes to an empty array; invalid Base64 throws,
                    // and only this file is skipped.
                    d.content = Base64.getDecoder().decode(Services.str(m.get("content")));
                    for (Object o : Services.arr(m.get("signers"))) {
                        Map<String, Object> sm = Services.obj(o);
                        Signer s = new Signer();
                        s.token = Services.str(sm.get("token"));
                        s.name = Services.str(sm.get("name"));
                        s.rol = Services.str(sm.get("rol"));
                        if (sm.get("signature") != null) s.signature = Base64.getDecoder().decode(Services.str(sm.get("signature")));
                        d.signers.add(s);
                    }
                    // The id is checked only after the whole file has been parsed, so a file
                    // without an id is dropped silently, with no error printed.
                    if (d.id.isEmpty()) continue;
                    DOCS.put(d.id, d);
                    // Every signer token is mapped back to the document; if two files share a
                    // token, whichever file is read later wins.
                    for (Signer s : d.signers) TOKEN2DOC.put(s.token, d.id);
                } catch (Exception e) {
                    System.err.println("belge okunamadı (" + f + "): " + e.getMessage());
                }
            }
        } catch (IOException e) {
            System.err.println("belge dizini okunamadı: " + e.getMessage());
        }
    }

    // ---- Taslak, imza sayfası, imzalı UDF ----

    private static String yolSonu(HttpExchange ex, String onek) {
        // Strips the context prefix from the decoded path: for /taslak/abc with prefix /taslak/ it
        // returns abc.
        return ex.getRequestURI().getPath().substring(onek.length());
    }

    /** GET /taslak/<docId>: taslak UDF baytları. */
    static void taslak(HttpExchange ex) throws IOException {
        // An empty or unknown id finds no document and gets 404.
        Doc d = DOCS.get(yolSonu(ex, "/taslak/"));
        if (d == null) { hata(ex, 404, "belge-bulunamadi"); return; }
        ex.getResponseHeaders().add("Content-Disposition", "attachment; filename=\"" + d.id + ".udf\"");
        send(ex, 200, "application/octet-stream", d.content);
    }

    /** GET /download/<docId>: imzalı UDF (taslak zip'i + sign.sgn); imzasızken 409. */
    static void indir(HttpExchange ex) throws IOException {
        Doc d = DOCS.get(yolSonu(ex, "/download/"));
        if (d == null) { hata(ex, 404, "belge-bulunamadi"); return; }
        byte[] imza = null;
        // Keeps the last signer in list order that has a signature, so only one CMS goes into the
        // file even when several signers have signed.
        for (Signer s : d.signers) if (s.signature != null) imza = s.signature;
        if (imza == null) { hata(ex, 409, "imzasiz"); return; }
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // Each entry of the draft zip is copied under the same name, except that any existing
        // sign.sgn is dropped; the chosen signature is then appended as the new sign.sgn. Only
        // entry names are carried over, not the other entry metadata.
        try (ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(d.content));
             ZipOutputStream zos = new ZipOutputStream(bos)) {
            for (ZipEntry e; (e = zis.getNextEntry()) != null; ) {
                if ("sign.sgn".equals(e.getName())) continue;
                zos.putNextEntry(new ZipEntry(e.getName()));
                // transferTo reads the current entry up to its end, which getNextEntry then moves
                // past.
                zis.transferTo(zos);
                zos.closeEntry();
            }
            zos.putNextEntry(new ZipEntry("sign.sgn"));
            zos.write(imza);
            zos.closeEntry();
        }
        ex.getResponseHeaders().add("Content-Disposition", "attachment; filename=\"" + d.id + "-imzali.udf\"");
        // bos is read only after the try block has closed zos, which writes the zip's central
        // directory; reading it earlier would give an incomplete archive.
        send(ex, 200, "application/octet-stream", bos.toByteArray());
    }

    static byte[] imzalanacak(Doc d) {
        // The payload to sign is the 32-byte SHA-256 digest of the UDF bytes, not the UDF itself;
        // both the ozet endpoint and verification use this same digest. The checked exception is
        // rethrown unchecked.
        try { return MessageDigest.getInstance("SHA-256").digest(d.content); }
        catch (Exception e) { throw new IllegalStateException(e); }
    }

    /**
     * /s/<token>: imza sayfası (GET); /s/<token>/ozet imzalanacak baytlar (UDF'nin SHA-256'sı);
     * /s/<token>/imza (POST {"cms":...}) ajanın verdiği CMS'i doğrulayıp imzacıya işler.
     */
    static void imzaSayfasi(HttpExchange ex) throws IOException {
        // The split limit is 2, so /s/tok gives [tok] and /s/tok/ozet gives [tok, ozet]; anything
        // after a further slash stays in the second part, so imza/x matches no endpoint and gets
        // 404.
        String[] p = yolSonu(ex, "/s/").split("/", 2);
        String docId = TOKEN2DOC.get(p[0]);
        Doc d = docId == null ? null : DOCS.get(docId);
        Signer imzaci = null;
        // The token must appear both in TOKEN2DOC and in the document's own signer list; if it
        // fails either lookup, the request gets 404.
        if (d != null) for (Signer s : d.signers) if (s.token.equals(p[0])) imzaci = s;
        if (imzaci == null) { hata(ex, 404, "imzaci-bulunamadi"); return; }
        String uc = p.length > 1 ? p[1] : "";
        if ("ozet".equals(uc)) {
            send(ex, 200, "application/json; charset=utf-8", ("{\"ok\":true,\"ozet\":"
                    + Services.jstr(Base64.getEncoder().encodeToString(imzalanacak(d))) + "}").getBytes(StandardCharsets.UTF_8));
        } else if ("imza".equals(uc)) {
            // postDegil and jsonGovde have already sent their error responses, so this handler
            // only returns.
            if (postDegil(ex)) return;
            // 1 << 20 caps the body at 1,048,576 bytes.
            Map<String, Object> g = jsonGovde(ex, 1 << 20);
            if (g == null) return;
            byte[] cms;
            try {
                // Base64 errors and every verification failure end in 400 with the exception
                // message, and no signer is changed.
                cms = Base64.getDecoder().decode(Services.str(g.get("cms")).trim());
                imzaDogrula(cms, imzalanacak(d));
            } catch (Exception e) {
                hata(ex, 400, "imza-dogrulanamadi: " + e.getMessage());
                return;
            }
            // Locking on the document serializes concurrent posts for it, so storing the
            // signature, the all-signed check and the save happen together; status becomes
            // complete only when every signer holds a signature, and otherwise keeps its value.
            synchronized (d) {
                imzaci.signature = cms;
                boolean hepsi = true;
                for (Signer s : d.signers) hepsi &= s.signature != null;
                if (hepsi) d.status = "complete";
                save(d);
            }
            send(ex, 200, "application/json; charset=utf-8",
                    ("{\"ok\":true,\"status\":" + Services.jstr(d.status) + "}").getBytes(StandardCharsets.UTF_8));
        } else if (uc.isEmpty()) {
            // The page title is the first line of the stripped text, unless some line starts with
            // KONU; then the first such line is used with its label removed, so "KONU : Haciz
            // talebi" becomes "Haciz talebi".
            String metin = IcraMasa.udfMetneCevir(d.content);
            String ilkSatir = metin.strip().split("\n", 2)[0];
            for (String satir : metin.split("\n")) if (satir.startsWith("KONU")) { ilkSatir = satir.replaceFirst("^KONU\\s*:\\s*", ""); break; }
            // All text from the document and the signer is passed through AiBaglanti.kacis before
            // it is put into the HTML. The button script fetches the digest, posts its Base64 text
            // to the agent's /sign, turns the binary reply into Base64 with btoa, and posts it as
            // cms to /imza.
            String html = "<!doctype html><html lang=\"tr\"><head>"
                    + "<meta charset=\"utf-8\">"
                    + "<meta name=\"viewport\" content=\"width=device-width,initial-scale=1\">"
                    + "<title>" + AiBaglanti.kacis(ilkSatir) + " — e-imza</title>"
                    + "<style>body{font:16px/1.5 system-ui,Segoe UI,sans-serif;max-width:720px;"
                    + "margin:48px auto;padding:0 20px;color:#1d1b20}"
                    + "h1{font-size:22px}pre{white-space:pre-wrap;background:#f6f4f8;padding:12px}"
                    + "p{color:#49454f}</style>"
                    + "</head><body><h1>Dilekçe imzası</h1>"
                    + "<p>İmzacı: <b>" + AiBaglanti.kacis(imzaci.name) + "</b> (" + AiBaglanti.kacis(imzaci.rol) + ")</p>"
                    + "<pre>" + AiBaglanti.kacis(metin) + "</pre>"
                    + "<button id=\"imzala\">E-imza kartıyla imzala</button> <p id=\"sonuc\"></p>"
                    + "<script>document.getElementById('imzala').onclick=async function(){"
                    + "const s=document.getElementById('sonuc');s.textContent='İmzalanıyor…';"
                    + "try{const o=await (await fetch(location.pathname+'/ozet')).json();"
                    + "const r=await fetch('" + AJAN_URL + "/sign',{method:'POST',body:o.ozet});"
                    + "if(!r.ok)throw new Error(await r.text());"
                    + "const b=new Uint8Array(await r.arrayBuffer());let t='';b.forEach(x=>t+=String.fromCharCode(x));"
                    + "const y=await (await fetch(location.pathname+'/imza',{method:'POST',body:JSON.stringify({cms:btoa(t)})})).json();"
                    + "s.textContent=y.ok?'İmzalandı ('+y.status+').':'İmza reddedildi: '+y.hata;"
                    + "}catch(e){s.textContent='Hata: '+e.message;}};</script>"
                    + "</body></html>";
            send(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
        } else {
            // Any other suffix, such as ozet/x, is answered with 404.
            hata(ex, 404, "bilinmeyen-uc");
        }
    }

    /** İmza aracının adresi (imza sayfasındaki düğme buraya gönderir). */
    static final String AJAN_URL = "http://127.0.0.1:8720";

    /** CMS'deki her imzanın, taşıdığı sertifikayla verilen baytlar üzerinde geçerli olduğunu denetler. */
    static void imzaDogrula(byte[] cms, byte[] icerik) throws Exception {
        // The content is passed in separately, so the CMS is checked as a signature over icerik,
        // which is the digest given by imzalanacak.
        CMSSignedData sd = new CMSSignedData(new CMSProcessableByteArray(icerik), cms);
        // A CMS with no signer infos is rejected, so an empty structure cannot pass as signed.
        if (sd.getSignerInfos().size() == 0) throw new Exception("imzacı yok");
        for (SignerInformation si : sd.getSignerInfos().getSigners()) {
            // The certificate is found by matching the signer id against the certificates carried
            // in the CMS itself, and only the first match is used.
            Collection<X509CertificateHolder> sertler = sd.getCertificates().getMatches(si.getSID());
            if (sertler.isEmpty()) throw new Exception("sertifika yok");
            if (!si.verify(new JcaSimpleSignerInfoVerifierBuilder().build(sertler.iterator().next())))
                throw new Exception("imza geçersiz");
        }
    }

    // ---- HTTP yardımcıları ----

    static void send(HttpExchange ex, int code, String ctype, byte[] body) throws IOException {
        ex.getResponseHeaders().add("Content-Type", ctype);
        // An empty body is sent with length -1, meaning no body, and the exchange is closed at
        // once; otherwise the exact length is declared, and closing the stream ends the exchange.
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) try (OutputStream o = ex.getResponseBody()) { o.write(body); }
        else ex.close();
    }

    private static void hata(HttpExchange ex, int kod, String hata) throws IOException {
        // Every error uses the same shape, {"ok":false,"hata":...}, which the signing page script
        // reads as y.hata.
        send(ex, kod, "application/json; charset=utf-8",
                ("{\"ok\":false,\"hata\":" + Services.jstr(hata) + "}").getBytes(StandardCharsets.UTF_8));
    }

    /** POST dışı yöntemlere 405 verir. */
    static boolean postDegil(HttpExchange ex) throws IOException {
        // Only the exact upper-case method name POST passes.
        if ("POST".equals(ex.getRequestMethod())) return false;
        hata(ex, 405, "yalniz-post");
        return true;
    }

    private static String istemci(HttpExchange ex) { return ex.getRemoteAddress().getAddress().getHostAddress(); }

    /** İstemci adresi blocked.ips listesindeyse 403 verir. */
    static boolean blocked(HttpExchange ex) throws IOException {
        // blocked.ips is read from CFG on every call as a comma-separated list; entries are
        // trimmed, blank ones are skipped, and the IP text must match exactly.
        String ip = istemci(ex);
        for (String b : CFG.get("blocked.ips", "").split(",")) {
            if (!b.isBlank() && b.trim().equals(ip)) { hata(ex, 403, "engellendi"); return true; }
        }
        return false;
    }

    /** İstemci ve kova başına son bir dakikadaki istek zamanları. */
    static final Map<String, Deque<Long>> HIZ = new ConcurrentHashMap<>();

    /** Dakikada sinir isteği aşan istemciye 429 verir. */
    static boolean hizAsildi(HttpExchange ex, String kova, int sinir) throws IOException {
        long simdi = System.currentTimeMillis();
        Deque<Long> q = HIZ.computeIfAbsent(istemci(ex) + "|" + kova, k -> new ArrayDeque<>());
        boolean asildi;
        synchronized (q) {
            while (!q.isEmpty() && simdi - q.peekFirst() >= 60_000L) q.pollFirst();
            asildi = q.size() >= sinir;
            // A rejected request is not recorded, so a client at the limit gets a slot back once
            // the oldest entry ages out. With sinir 3, requests at 0, 10 and 20 s pass, one at 30
            // s is refused, and one at 60 s passes because the 0 s entry has been dropped.
            if (!asildi) q.addLast(simdi);
        }
        // The 429 response is sent after the lock is released.
        if (asildi) hata(ex, 429, "hiz-siniri");
        return asildi;
    }

    /** Gövdeyi JSON nesnesi olarak okur; azami baytı aşarsa 413, nesne değilse 400 verip null döner. */
    static Map<String, Object> jsonGovde(HttpExchange ex, int azami) throws IOException {
        byte[] govde;
        try (InputStream in = ex.getRequestBody()) {
            // Reading one byte beyond the limit is what shows an oversized body: with azami
            // 1,048,576, getting 1,048,577 bytes means the body is too large.
            govde = in.readNBytes(azami + 1);
            // Kalan gövde saklanmadan okunur ki istemci 413 yanıtını alabilsin.
            if (govde.length > azami) in.transferTo(OutputStream.nullOutputStream());
        }
        if (govde.length > azami) { hata(ex, 413, "govde-cok-buyuk"); return null; }
        try {
            Object o = Services.parseJson(new String(govde, StandardCharsets.UTF_8));
            // Valid JSON that is not an object, such as an array or a bare string, falls through
            // to 400.
            if (o instanceof Map) return Services.obj(o);
        } catch (RuntimeException e) { /* aşağıda 400 */ }
        hata(ex, 400, "gecersiz-json");
        return null;
    }
}
