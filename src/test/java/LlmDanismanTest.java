/*
 * Checks how a chat question reaches a configured LLM endpoint. A local HTTP server on a free
 * loopback port answers in chat-completions form and keeps the last request body and Authorization
 * header in static fields for the assertions. Each test opens a new masa, sends SORU with its
 * katipToken and reads the reply text. LLM settings are written straight into the running server's
 * properties and removed after every test, and the endpoint's status code is reset to 200 then as
 * well.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class LlmDanismanTest {
    static final String SORU = "Borçlu vefat ederse mirasçılara nasıl gidilir?";
    static HttpServer llm;
    /**
     * Status the local endpoint answers with. Any value other than 200 makes it send an error body
     * with no choices, which the second test uses to force a failed call.
     */
    static int kod = 200;
    /**
     * Each request overwrites these, so the assertions only ever see the most recent call to the
     * endpoint.
     */
    static String gelenGovde = "", gelenYetki = "";

    @BeforeAll
    static void hazirla() throws Exception {
        TestSunucu.baslat();
        // Port 0 lets the OS pick a free port; ayarla reads it back through getAddress so the
        // configured URL matches.
        llm = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        llm.createContext("/v1/chat/completions", ex -> {
            gelenGovde = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            gelenYetki = ex.getRequestHeaders().getFirst("Authorization");
            // The content carries a leading space and a trailing newline, so the exact match in
            // the first test requires the server to trim the reply.
            String cevap = kod != 200 ? "{\"error\":\"yok\"}"
                    : "{\"choices\":[{\"message\":{\"role\":\"assistant\",\"content\":\" Mirasçılar için m.53 \\n\"}}]}";
            Orchestrator.send(ex, kod, "application/json", cevap.getBytes(StandardCharsets.UTF_8));
        });
        llm.start();
    }

    @AfterEach
    void temizle() {
        // Removing the keys returns the server to its unconfigured state, so the first check of
        // the second test sees no LLM settings whatever order the tests run in.
        for (String k : List.of("llm.api.url", "llm.api.key", "llm.model")) Orchestrator.CFG.p.remove(k);
        kod = 200;
    }

    /**
     * Opens a fresh masa, sends SORU through jstr so it is escaped as a JSON string, and returns
     * sonYanit.metin from the chat answer.
     */
    static String sor() throws Exception {
        Map<String, Object> masa = TestSunucu.post("/api/icra/kur", "{}").json();
        Map<String, Object> y = TestSunucu.post("/api/icra/sohbet/" + masa.get("masaId"), "{\"token\":\"" + masa.get("katipToken")
                + "\",\"mesaj\":" + Services.jstr(SORU) + "}").json();
        return Services.str(Services.obj(y.get("sonYanit")).get("metin"));
    }

    static void ayarla() {
        // The settings go into the running server's properties object, and the next chat request
        // is expected to use them without a restart.
        Orchestrator.CFG.p.setProperty("llm.api.url", "http://127.0.0.1:" + llm.getAddress().getPort() + "/v1/chat/completions");
        Orchestrator.CFG.p.setProperty("llm.api.key", "gizli");
        Orchestrator.CFG.p.setProperty("llm.model", "deneme-model");
    }

    @Test
    void eslesmeyenSoruLlmeGider() throws Exception {
        ayarla();
        assertEquals("Mirasçılar için m.53", sor());
        assertEquals("Bearer gizli", gelenYetki);
        Map<String, Object> g = Services.obj(Services.parseJson(gelenGovde));
        assertEquals("deneme-model", g.get("model"));
        List<Object> mesajlar = Services.arr(g.get("messages"));
        // The first message must be the system prompt and must carry the caller's role; the second
        // must be the question unchanged.
        assertEquals("system", Services.obj(mesajlar.get(0)).get("role"));
        assertTrue(Services.str(Services.obj(mesajlar.get(0)).get("content")).contains("Kullanıcı rolü: katip"));
        assertEquals(SORU, Services.obj(mesajlar.get(1)).get("content"));
    }

    @Test
    void anahtarYoksaYaDaHataVarsaKullanimYardimi() throws Exception {
        // The first call runs with no llm.* settings and the second with settings but a 500
        // answer; both must fall back to the same usage help text.
        assertTrue(sor().startsWith("Doğal dille icra dosyalarınızı takip edebilirsiniz"));
        ayarla();
        kod = 500;
        assertTrue(sor().startsWith("Doğal dille icra dosyalarınızı takip edebilirsiniz"));
    }
}
