/*
 * Stand-in for the AI key page and code exchange (a sign-in service that can't be had here).
 * Start:  java stubs/AnahtarSunucusu.java [port] [e-posta]     (default 8731, avukat@localhost)
 * Agent:  java -Dai.anahtar.sunucu=http://127.0.0.1:8731 -jar target/icra-masasi.jar ...
 * GET /anahtar?donus=..&durum=..&ad=..  issues a one-time code and sends the browser back to
 *     donus?durum=..&kod=..
 * POST /anahtar/tuket {"kod":".."}       answers {"anahtar":"imz_..","eposta":".."} once for each
 *     code it issued, 400 otherwise.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AnahtarSunucusu {
    static final Set<String> KODLAR = ConcurrentHashMap.newKeySet();
    static final SecureRandom RASTGELE = new SecureRandom();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8731;
        String eposta = args.length > 1 ? args[1] : "avukat@localhost";
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        s.createContext("/anahtar", ex -> {
            Map<String, String> q = sorgu(ex.getRequestURI().getRawQuery());
            String donus = q.get("donus"), durum = q.get("durum");
            if (donus == null || durum == null || !donus.startsWith("http://127.0.0.1:")) {
                yanit(ex, 400, "text/plain; charset=utf-8", "donus ve durum gerekli");
                return;
            }
            String kod = rastgele(24);
            KODLAR.add(kod);
            System.out.println("kod verildi: " + q.getOrDefault("ad", "") + " -> " + donus);
            ex.getResponseHeaders().add("Location", donus + "?durum=" + URLEncoder.encode(durum, StandardCharsets.UTF_8)
                    + "&kod=" + kod);
            yanit(ex, 302, "text/plain", "");
        });
        s.createContext("/anahtar/tuket", ex -> {
            String govde = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Matcher m = Pattern.compile("\"kod\"\\s*:\\s*\"([^\"]*)\"").matcher(govde);
            if (!"POST".equals(ex.getRequestMethod()) || !m.find() || !KODLAR.remove(m.group(1))) {
                yanit(ex, 400, "application/json", "{\"hata\":\"gecersiz-kod\"}");
                return;
            }
            yanit(ex, 200, "application/json", "{\"anahtar\":\"imz_" + rastgele(32) + "\",\"eposta\":\"" + eposta + "\"}");
        });
        s.start();
        System.out.println("anahtar sunucusu -> http://127.0.0.1:" + port);
    }

    static String rastgele(int n) {
        byte[] b = new byte[n];
        RASTGELE.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    static Map<String, String> sorgu(String ham) {
        Map<String, String> m = new HashMap<>();
        if (ham != null) for (String p : ham.split("&")) {
            int i = p.indexOf('=');
            if (i > 0) m.put(URLDecoder.decode(p.substring(0, i), StandardCharsets.UTF_8),
                    URLDecoder.decode(p.substring(i + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    static void yanit(HttpExchange ex, int kod, String tur, String metin) throws IOException {
        byte[] b = metin.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", tur);
        ex.sendResponseHeaders(kod, b.length == 0 ? -1 : b.length);
        if (b.length > 0) ex.getResponseBody().write(b);
        ex.close();
    }
}
