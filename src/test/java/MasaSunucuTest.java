/*
 * Checks over HTTP that a masa created with sample data can be read back with either of the two
 * tokens the creation returns, and that each token gets its own role in the answer.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class MasaSunucuTest {
    @BeforeAll
    static void sunucu() throws Exception { TestSunucu.baslat(); }

    @Test
    void masaKurulurVeIkiTokenlaOkunur() throws Exception {
        // ornekYukle loads the sample portfolio, which must give six foyler.
        TestSunucu.Yanit kur = TestSunucu.post("/api/icra/kur", "{\"ornekYukle\":true}");
        assertEquals(200, kur.kod());
        Map<String, Object> m = kur.json();
        assertEquals(6, Services.arr(m.get("foyler")).size());
        String id = Services.str(m.get("masaId"));

        // jstr quotes and escapes the token as a JSON string.
        Map<String, Object> avukat = TestSunucu.post("/api/icra/durum/" + id,
                "{\"token\":" + Services.jstr(Services.str(m.get("avukatToken"))) + "}").json();
        assertEquals("avukat", avukat.get("rol"));
        assertEquals(6, Services.arr(avukat.get("foyler")).size());

        Map<String, Object> katip = TestSunucu.post("/api/icra/durum/" + id,
                "{\"token\":" + Services.jstr(Services.str(m.get("katipToken"))) + "}").json();
        assertEquals("katip", katip.get("rol"));
        // The katip view must not include the avukat token, though it still lists all six foyler.
        assertFalse(katip.containsKey("avukatToken"));
        assertTrue(Services.arr(katip.get("foyler")).size() == 6);
    }
}
