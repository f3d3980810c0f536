/*
 * Tests the local agent's AI-client endpoints against a TestAjan whose home directory holds two
 * prepared client config files, a JSON one and a TOML one, each with an unrelated server entry.
 * They cover client detection, rejection of unknown names, the browser key flow with its one-time
 * state value, merged writes that keep the existing entries, reuse of a stored key without the
 * browser, and removal.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class AiBaglantiTest {
    /**
     * The two config paths are kept so later assertions can read what the agent wrote.
     */
    static Path claude, codex;

    @BeforeAll
    static void hazirla() throws Exception {
        // Seeds one client's directory and the other's config file, each with an unrelated server
        // entry whose survival is checked later.
        TestAjan.baslat();
        Files.createDirectories(TestAjan.EV.resolve(".claude"));
        claude = TestAjan.EV.resolve(".claude.json");
        Files.writeString(claude, "{\"numStartups\":3,\"mcpServers\":{\"diger\":{\"url\":\"http://x\"}}}");
        codex = Files.createDirectories(TestAjan.EV.resolve(".codex")).resolve("config.toml");
        Files.writeString(codex, "[mcp_servers.baska]\nurl = \"http://y\"\n");
    }

    static Map<String, Object> json(HttpResponse<String> y) { return Services.obj(Services.parseJson(y.body())); }

    /**
     * Finds the client with the given kod in /ai/istemciler and fails with that code if none is
     * listed.
     */
    static Map<String, Object> istemci(String kod) throws Exception {
        for (Object o : Services.arr(json(TestAjan.get("/ai/istemciler", null)).get("istemciler")))
            if (kod.equals(Services.obj(o).get("kod"))) return Services.obj(o);
        throw new AssertionError(kod);
    }

    @Test
    void istemcilerVeSecimsizBaglama() throws Exception {
        // A client whose config exists reports kurulu true but bagli false; a client not installed
        // reports no bagli value at all.
        assertEquals(true, istemci("claude-code").get("kurulu"));
        assertEquals(false, istemci("claude-code").get("bagli"));
        assertEquals(false, istemci("cursor").get("kurulu"));
        assertNull(istemci("cursor").get("bagli"));
        // A request listing an unknown client name gets 400.
        assertEquals(400, TestAjan.post("/ai/bagla", "{\"istemciler\":[\"chatgpt\",\"yok\"]}").statusCode());
    }

    @Test
    void anahtarAkisiYazarVeKaldirir() throws Exception {
        // A fake key-exchange server on AI_PORT records the request body and returns a fixed key
        // and e-mail address.
        HttpServer takas = HttpServer.create(new InetSocketAddress("127.0.0.1", TestAjan.AI_PORT), 0);
        // A one-element array lets the handler lambda pass the body back to the test.
        String[] gelen = new String[1];
        takas.createContext("/anahtar/tuket", ex -> {
            gelen[0] = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            LocalAgent.send(ex, 200, "application/json", "{\"anahtar\":\"imz_deneme123\",\"eposta\":\"a@b.test\"}".getBytes());
        });
        takas.start();
        try {
            // With yenile set, the agent answers with the browser step and reports that it is
            // waiting.
            Map<String, Object> bagla = json(TestAjan.post("/ai/bagla", "{\"istemciler\":[\"claude-code\",\"codex\"],\"yenile\":true}"));
            assertEquals("tarayici", bagla.get("durum"));
            String url = Services.str(bagla.get("url"));
            assertTrue(url.startsWith("http://127.0.0.1:" + TestAjan.AI_PORT + "/anahtar?donus="), url);
            assertEquals(true, json(TestAjan.get("/ai/durum", null)).get("bekliyor"));
            // Pulls the durum parameter out of the browser URL.
            String durum = url.replaceAll(".*[?&]durum=([^&]+).*", "$1");
            String kod = "K0d_0123456789abcdef";

            // A wrong state, a missing state and a too-short code are each refused with 400.
            assertEquals(400, TestAjan.get("/ai/anahtar?durum=yanlis&kod=" + kod, null).statusCode());
            assertEquals(400, TestAjan.get("/ai/anahtar?kod=" + kod, null).statusCode());
            assertEquals(400, TestAjan.get("/ai/anahtar?durum=" + durum + "&kod=kisa", null).statusCode());
            HttpResponse<String> donus = TestAjan.get("/ai/anahtar?durum=" + URLEncoder.encode(durum, "UTF-8") + "&kod=" + kod, null);
            assertEquals(200, donus.statusCode());
            assertTrue(donus.body().contains("a@b.test") && donus.body().contains("<li>"));
            // The code from the callback must reach the exchange server in the request body.
            assertTrue(gelen[0].contains(kod));
            // Tek kullanımlık: aynı dönüş ikinci kez geçmez.
            assertEquals(400, TestAjan.get("/ai/anahtar?durum=" + durum + "&kod=" + kod, null).statusCode());
        } finally {
            takas.stop(0);
        }
        String c = Files.readString(claude);
        // The merge keeps the other server entry and numStartups, adds the key as a bearer header,
        // and leaves a backup file next to the original.
        assertTrue(c.contains("\"diger\"") && c.contains("\"numStartups\": 3") && c.contains("Bearer imz_deneme123"), c);
        assertTrue(Files.exists(claude.resolveSibling(".claude.json.imzaly-yedek")));
        String t = Files.readString(codex);
        assertTrue(t.contains("[mcp_servers.baska]") && t.contains("[mcp_servers.imzala-ictihat]") && t.contains("imz_deneme123"), t);
        assertEquals(true, istemci("codex").get("bagli"));
        Map<String, Object> d = json(TestAjan.get("/ai/durum", null));
        assertEquals(true, d.get("anahtar"));
        // One result is expected for each of the two clients linked.
        assertEquals(2, Services.arr(d.get("sonuclar")).size());

        // Saklı anahtarla tarayıcısız yazılır.
        Files.writeString(claude, "{}");
        // With a stored key, linking writes the config at once and needs no browser step.
        assertEquals("yazildi", json(TestAjan.post("/ai/bagla", "{\"istemciler\":[\"claude-code\"]}")).get("durum"));
        assertTrue(Files.readString(claude).contains("imz_deneme123"));

        // Removal with anahtariUnut must delete only the agent's own entries, keep the others, and
        // clear the stored key.
        TestAjan.post("/ai/kaldir", "{\"istemciler\":[\"claude-code\",\"codex\"],\"anahtariUnut\":true}");
        assertFalse(Files.readString(claude).contains("imzala-ictihat"));
        assertFalse(Files.readString(codex).contains("imzala-ictihat"));
        assertTrue(Files.readString(codex).contains("[mcp_servers.baska]"));
        assertEquals(false, json(TestAjan.get("/ai/durum", null)).get("anahtar"));
    }
}
