/*
 * Stand-in for the LLM chat-completions service (it can't be had here).
 * Start:  java stubs/LlmSunucusu.java [port] [key]     (default 8732, yerel-anahtar)
 * Server settings: llm.api.url=http://127.0.0.1:8732/v1/chat/completions, llm.api.key=yerel-anahtar
 * POST /v1/chat/completions checks "Authorization: Bearer <key>" (401 otherwise) and answers
 * choices[0].message.content made from the messages it received: the model, the size of the
 * system text and the last user question, with the case numbers (yyyy/n) it finds in it.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LlmSunucusu {
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8732;
        String anahtar = args.length > 1 ? args[1] : "yerel-anahtar";
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        // Any HTTP method is served here, including a GET with the right key; the public
        // chat-completions endpoint takes only POST.
        s.createContext("/v1/chat/completions", ex -> {
            if (!("Bearer " + anahtar).equals(ex.getRequestHeaders().getFirst("Authorization"))) {
                yanit(ex, 401, "{\"error\":{\"message\":\"gecersiz anahtar\"}}");
                return;
            }
            String govde = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String model = alan(govde, "\"model\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"", 0);
            // A message is found only where "role" comes directly before "content" in the raw text
            // and the content is a plain string; the public service parses the JSON in any key
            // order.
            String sistem = alan(govde, "\"role\"\\s*:\\s*\"system\"\\s*,\\s*\"content\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"", 0);
            String soru = alan(govde, "\"role\"\\s*:\\s*\"user\"\\s*,\\s*\"content\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"", -1);
            List<String> esaslar = new ArrayList<>();
            Matcher e = Pattern.compile("\\b20\\d{2}/\\d{1,7}\\b").matcher(soru);
            while (e.find()) esaslar.add(e.group());
            String cevap = "[" + model + "] Sorunuz: \"" + soru + "\"" + (esaslar.isEmpty() ? "" : " — geçen esas no: " + esaslar)
                    + " (sistem talimatı " + sistem.length() + " karakter).";
            // The reply lacks the created and usage fields the public API returns.
            yanit(ex, 200, "{\"id\":\"yerel\",\"object\":\"chat.completion\",\"model\":" + jstr(model)
                    + ",\"choices\":[{\"index\":0,\"message\":{\"role\":\"assistant\",\"content\":" + jstr(cevap)
                    + "},\"finish_reason\":\"stop\"}]}");
        });
        s.start();
        System.out.println("LLM sunucusu -> http://127.0.0.1:" + port + "/v1/chat/completions");
    }

    /** Desenin ilk (sira 0) ya da son (sira -1) eşleşmesinin JSON kaçışları çözülmüş değeri. */
    static String alan(String json, String desen, int sira) {
        Matcher m = Pattern.compile(desen).matcher(json);
        String son = "";
        while (m.find()) { son = m.group(1); if (sira == 0) break; }
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < son.length(); i++) {
            char c = son.charAt(i);
            if (c != '\\' || i + 1 >= son.length()) { b.append(c); continue; }
            char k = son.charAt(++i);
            switch (k) {
                case 'n': b.append('\n'); break;
                case 't': b.append('\t'); break;
                case 'r': b.append('\r'); break;
                case 'u': b.append((char) Integer.parseInt(son.substring(i + 1, i + 5), 16)); i += 4; break;
                default: b.append(k);
            }
        }
        return b.toString();
    }

    static String jstr(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r").replace("\t", "\\t") + "\"";
    }

    static void yanit(HttpExchange ex, int kod, String json) throws IOException {
        byte[] b = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(kod, b.length);
        ex.getResponseBody().write(b);
        ex.close();
    }
}
