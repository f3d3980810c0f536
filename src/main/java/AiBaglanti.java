/*
 * Connects locally installed AI client applications to a remote MCP endpoint by writing a server
 * entry with a bearer key into each client's settings file. istemciler() builds the client table
 * from the OS and environment paths. The HTTP handlers share static state guarded by the class
 * lock: the link handler either writes at once with a key stored on disk or starts a browser round
 * trip guarded by a one-time nonce. The return handler checks that nonce, trades the returned code
 * for a key by POST, stores the key and writes the entries, while the status and remove handlers
 * report results or delete entries. Every file change goes through a backup-then-replace routine,
 * and a small built-in JSON reader and writer keep field order and number spelling.
 */
import com.sun.net.httpserver.HttpExchange;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// Yapay zekâ istemcilerine içtihat MCP sunucusunu bağlar:
//   1) Kurulu istemcileri tarar (claude-desktop, claude-code, codex, cursor,
//      windsurf, antigravity, gemini-cli, vscode, cline, opencode + chatgpt)
//      ve ayar dosyalarında girdinin olup olmadığına bakar.
//   2) Saklı anahtar yoksa tarayıcıda anahtar sayfasını tek kullanımlık bir
//      durum değeriyle açar; sayfa yerel /ai/anahtar ucuna bir kodla döner ve
//      bu kod sunucuda anahtarla (imz_...) takas edilir.
//   3) Anahtarı yerel veri klasöründeki mcp-anahtar.txt'ye kaydeder; sonraki
//      bağlamalarda tarayıcı açmadan yazar. "yenile" isteği bunu atlar.
final class AiBaglanti {

  /**
   * Written as the url in every entry; bagliMi looks only for the host substring, so a changed
   * path still counts as linked.
   */
  static final String MCP_URL = "https://ai.signer.example/mcp";
  /** Anahtar sayfası ve kod takası sunucusu; -Dai.anahtar.sunucu=... ile başka adrese yönelir. */
  static final String ANAHTAR_SUNUCU = System.getProperty("ai.anahtar.sunucu", "https://ai.signer.example");
  static final String ANAHTAR_URL = ANAHTAR_SUNUCU + "/anahtar";
  /**
   * Receives the one-time code, and must answer HTTP 200 with an "anahtar" field starting with
   * imz_, or anahtarDonus fails.
   */
  static final String TUKET_URL = ANAHTAR_SUNUCU + "/anahtar/tuket";

  /**
   * Used as the key inside each client's server map and as the TOML table suffix; tomlBlokSil puts
   * it into a regex unescaped, so it must stay free of regex metacharacters.
   */
  static final String GIRDI = "imzala-ictihat";
  /**
   * Sent as the donus parameter so the key page sends the browser back to this local address,
   * where anahtarDonus reads durum and kod.
   */
  static final String DONUS = "http://127.0.0.1:8720/ai/anahtar";
  /**
   * 10 * 60 * 1000 = 600000 ms; anahtarDonus rejects older nonces, and durumIstek stops reporting
   * them as pending.
   */
  static final long NONCE_OMRU_MS = 10L * 60 * 1000;

  /** Tek kullanımlık durum, dönüşte yazılacak istemciler ve son sonuçlar. */
  static String bekleyenNonce = null;
  /**
   * Creation time of bekleyenNonce; these fields are read and written only inside synchronized
   * (AiBaglanti.class) blocks.
   */
  static long bekleyenZaman = 0L;
  static List<String> bekleyenIstemciler = new ArrayList<String>();
  /**
   * Always replaced with a new list rather than changed in place, so a handler can copy the
   * reference under the lock and serialize it afterwards.
   */
  static List<Map<String, Object>> sonSonuclar = new ArrayList<Map<String, Object>>();
  static String sonHata = null;
  /**
   * Set only after a successful key exchange; baglaIstek does not clear it, so it survives later
   * link attempts.
   */
  static String sonEposta = null;

  /**
   * yontem: "dosya" (JSON/TOML ayar dosyası), "hesap" ya da "elle" (yazılamaz).
   * bicim: dosya biçimi, "json" ya da "toml".
   * kok: JSON'da sunucu haritasının anahtarı (mcpServers / servers / mcp).
   * dosya: yazılacak ayar dosyası.
   * kuruluIzleri: istemci kurulu sayılırken aranan dosya/dizinler.
   */
  static final class Istemci {
    /**
     * kod is the id matched against request bodies and picks the entry shape in yaz; not is
     * user-facing text sent as is.
     */
    final String kod, ad, yontem, bicim, kok, not;
    final Path dosya;
    /**
     * The client counts as installed if any one of these exists; null entries from yol are
     * skipped, and on Windows the "chatgpt" entry uses only the first element, as a directory to
     * search.
     */
    final Path[] kuruluIzleri;

    /**
     * The varargs array is stored directly and never changed afterwards.
     */
    Istemci(String kod, String ad, String yontem, String bicim, String kok,
        Path dosya, String not, Path... kuruluIzleri) {
      this.kod = kod;
      this.ad = ad;
      this.yontem = yontem;
      this.bicim = bicim;
      this.kok = kok;
      this.dosya = dosya;
      this.not = not;
      this.kuruluIzleri = kuruluIzleri;
    }
  }

  // ---- yollar ve istemci listesi -------------------------------------------

  static Path yol(String taban, String... parcalar) {
    // A missing base, such as an unset environment variable, yields null instead of throwing;
    // kurulu skips such null paths.
    if (taban == null) return null;
    Path p = Paths.get(taban);
    // Parts are resolved in order, e.g. yol("/u", ".codex", "config.toml") gives
    // /u/.codex/config.toml.
    for (String s : parcalar) p = p.resolve(s);
    return p;
  }

  static String env(String ad, String yedek) {
    String v = System.getenv(ad);
    // An empty variable is treated like an unset one, so the fallback is used.
    return v == null || v.isEmpty() ? yedek : v;
  }

  static List<Istemci> istemciler() {
    boolean mac = LocalAgent.MAC;
    // USERPROFILE first, falling back to the user.home system property, so the same code serves
    // Windows and macOS.
    String ev = env("USERPROFILE", System.getProperty("user.home"));
    // On macOS the roaming data path is ~/Library/Application Support; elsewhere it is APPDATA or,
    // failing that, home.
    String appData = mac ? yol(ev, "Library", "Application Support").toString()
        : env("APPDATA", ev);
    // macOS has no separate local data folder, so both paths point to the same place.
    String localAppData = mac ? appData : env("LOCALAPPDATA", ev);
    // The overload depends only on its arguments, so the table can be built for any set of base
    // paths.
    return istemciler(mac, ev, appData, localAppData);
  }

  /**
   * ChatGPT masaüstü uygulaması Codex ile aynı ~/.codex/config.toml dosyasını
   * okur; bu yüzden chatgpt satırı elle, codex satırı dosyaya yazılır.
   */
  static List<Istemci> istemciler(boolean mac, String ev, String appData,
      String localAppData) {
    // List order decides the order of clients in the istemciler response and in yazHepsi results.
    List<Istemci> l = new ArrayList<Istemci>();
    // "hesap" entries have no file and are never write targets; baglaIstek and kaldirIstek accept
    // only "dosya".
    l.add(new Istemci("claude-desktop", "Claude Desktop", "hesap", null, null,
        null,
        "Bağlayıcı hesaba bağlıdır: sayfa Claude'un resmî kurulum bağlantısını "
        + "açar (claude.ai, Desktop ve telefonda aynı hesap).",
        mac ? new Path[] {
            Paths.get("/Applications/Claude.app"),
            yol(ev, "Applications", "Claude.app"),
            yol(appData, "Claude")
        } : new Path[] { yol(localAppData, "AnthropicClaude"),
            yol(appData, "Claude") }));
    l.add(new Istemci("claude-code", "Claude Code", "dosya", "json",
        "mcpServers", yol(ev, ".claude.json"),
        "Kullanıcı kapsamı (~/.claude.json). Değişiklik yeni oturumda geçerli.",
        yol(ev, ".claude"), yol(ev, ".claude.json")));
    // The only TOML entry: yaz sends it to tomlYaz, and its kok value is not used for writing
    // because the table name is fixed.
    l.add(new Istemci("codex", "Codex (ChatGPT · CLI ve masaüstü)", "dosya", "toml",
        "mcp_servers", yol(ev, ".codex", "config.toml"),
        "~/.codex/config.toml. Codex'i yeniden başlatın.",
        mac ? new Path[] { yol(ev, ".codex"),
            Paths.get("/Applications/ChatGPT.app") }
            : new Path[] { yol(ev, ".codex") }));
    l.add(new Istemci("cursor", "Cursor", "dosya", "json", "mcpServers",
        yol(ev, ".cursor", "mcp.json"),
        "~/.cursor/mcp.json. Cursor ayarlar > MCP'de görünür.",
        mac ? new Path[] {
            yol(ev, ".cursor"), Paths.get("/Applications/Cursor.app"),
            yol(ev, "Applications", "Cursor.app")
        } : new Path[] { yol(ev, ".cursor"),
            yol(localAppData, "Programs", "cursor") }));
    l.add(new Istemci("windsurf", "Windsurf", "dosya", "json", "mcpServers",
        yol(ev, ".codeium", "windsurf", "mcp_config.json"),
        "~/.codeium/windsurf/mcp_config.json.",
        mac ? new Path[] {
            yol(ev, ".codeium", "windsurf"),
            Paths.get("/Applications/Windsurf.app"),
            yol(ev, "Applications", "Windsurf.app")
        } : new Path[] { yol(ev, ".codeium", "windsurf"),
            yol(localAppData, "Programs", "Windsurf") }));
    l.add(new Istemci("antigravity", "Google Antigravity", "dosya", "json",
        "mcpServers", yol(ev, ".gemini", "config", "mcp_config.json"),
        "~/.gemini/config/mcp_config.json (IDE ve CLI ortak). MCP yöneticisinde "
        + "yenile düğmesi.",
        mac ? new Path[] {
            yol(ev, ".gemini", "antigravity"), yol(ev, ".gemini", "config"),
            Paths.get("/Applications/Antigravity.app")
        } : new Path[] { yol(ev, ".gemini", "antigravity"),
            yol(ev, ".gemini", "config"),
            yol(localAppData, "Programs", "Antigravity") }));
    l.add(new Istemci("gemini-cli", "Gemini CLI", "dosya", "json",
        "mcpServers", yol(ev, ".gemini", "settings.json"),
        "~/.gemini/settings.json.", yol(ev, ".gemini", "settings.json")));
    // This client nests entries under "servers" rather than "mcpServers"; bagliMi, yaz and kaldir
    // all read the root key from kok.
    l.add(new Istemci("vscode", "VS Code (Copilot)", "dosya", "json", "servers",
        yol(appData, "Code", "User", "mcp.json"),
        "Kullanıcı profili mcp.json. VS Code'da 'MCP: List Servers' ile görünür.",
        mac ? new Path[] { yol(appData, "Code", "User"),
            Paths.get("/Applications/Visual Studio Code.app") }
            : new Path[] { yol(appData, "Code", "User") }));
    l.add(new Istemci("cline", "Cline (VS Code eklentisi)", "dosya", "json",
        "mcpServers",
        yol(appData, "Code", "User", "globalStorage", "saoudrizwan.claude-dev",
            "settings", "cline_mcp_settings.json"),
        "Cline'ın kendi MCP ayar dosyası.",
        yol(appData, "Code", "User", "globalStorage", "saoudrizwan.claude-dev")));
    // Root key "mcp", with an entry shape of its own chosen by the switch in yaz.
    l.add(new Istemci("opencode", "OpenCode", "dosya", "json", "mcp",
        yol(ev, ".config", "opencode", "opencode.json"),
        "~/.config/opencode/opencode.json.",
        mac ? new Path[] { yol(ev, ".config", "opencode") }
            : new Path[] { yol(ev, ".config", "opencode"),
                yol(localAppData, "opencode") }));
    // "elle" entries are listed only for display; no handler writes or removes them.
    l.add(new Istemci("chatgpt", "ChatGPT (masaüstü · web)", "elle", null, null,
        null,
        "Web: sayfadaki adımlar. Masaüstü uygulaması Codex'le aynı ayar dosyasını "
        + "okur; Codex satırındaki Bağla bu ayarı yazar.",
        mac ? new Path[] { Paths.get("/Applications/ChatGPT.app"),
            yol(appData, "com.openai.chat") }
            : new Path[] { yol(localAppData, "Packages") }));
    return l;
  }

  static boolean kurulu(Istemci i) {
    // On Windows this entry is detected by a package folder name pattern instead of by fixed
    // paths.
    if ("chatgpt".equals(i.kod) && !LocalAgent.MAC) {
      // Windows'ta Packages altında OpenAI.ChatGPT* adlı bir paket aranır.
      Path taban = i.kuruluIzleri[0];
      try (DirectoryStream<Path> paketler =
          Files.newDirectoryStream(taban, "OpenAI.ChatGPT*")) {
        // Any matching folder means installed; a missing Packages folder throws and gives false.
        return paketler.iterator().hasNext();
      } catch (Exception ignore) { return false; }
    }
    // The first existing path wins; if all are null or missing, the client is reported as not
    // installed.
    for (Path p : i.kuruluIzleri) if (p != null && Files.exists(p)) return true;
    return false;
  }

  // ---- yerel anahtar saklama (yalnız yerelde) ------------------------------

  static Path veriDizini() {
    // Jar'dan çalışırken veri jar'ın yanında tutulur; değilse yerel veri
    // klasörü kullanılır.
    File jar = LocalAgent.jarYolu();
    // When LocalAgent.jarYolu returns a file, the key lives beside it and no folder is created.
    if (jar != null) return jar.getParentFile().toPath();
    Path d = LocalAgent.MAC
        ? Paths.get(System.getProperty("user.home"), "Library",
            "Application Support", "imzaly-gelistirme")
        : Paths.get(env("LOCALAPPDATA", System.getProperty("user.home")),
            "imzaly-gelistirme");
    // A failure here is ignored; the later write in anahtarYaz would then throw instead.
    try { Files.createDirectories(d); } catch (IOException ignore) { }
    return d;
  }

  static String bilgisayarAdi() {
    // COMPUTERNAME is tried first, then HOSTNAME, then the empty string, which falls through to a
    // name lookup.
    String ad = env("COMPUTERNAME", env("HOSTNAME", ""));
    if (!ad.isEmpty()) return ad;
    try {
      // A blank or failing lookup gives the fixed label "bilgisayar", so the device label is never
      // empty.
      String hesaplanan = InetAddress.getLocalHost().getHostName();
      return hesaplanan == null || hesaplanan.trim().isEmpty()
          ? "bilgisayar" : hesaplanan.trim();
    } catch (Exception ignore) {
      return "bilgisayar";
    }
  }

  static Path anahtarDosyasi() {
    // Worked out on every call, so it always follows veriDizini.
    return veriDizini().resolve("mcp-anahtar.txt");
  }

  /** Saklanmış imz_ anahtarı; yoksa null. */
  static String anahtarOku() {
    try {
      Path p = anahtarDosyasi();
      // A missing file gives null, which sends baglaIstek into the browser flow.
      if (!Files.isRegularFile(p)) return null;
      String s = new String(Files.readAllBytes(p), StandardCharsets.UTF_8)
          .trim();
      // Content without the imz_ prefix, e.g. a blank or hand-edited file, counts as no key.
      return s.startsWith("imz_") ? s : null;
    } catch (IOException e) {
      return null;
    }
  }

  static void anahtarYaz(String anahtar) throws IOException {
    // Replaces the whole file; the trailing CRLF is dropped again by trim() in anahtarOku.
    Files.write(anahtarDosyasi(),
        (anahtar + "\r\n").getBytes(StandardCharsets.UTF_8));
  }

  // ---- HTTP uçları ----------------------------------------------------------

  /** İstemci listesi ve durumları (salt okur). */
  static void istemcilerIstek(HttpExchange ex) throws IOException {
    // CORS headers go out before the origin check and the preflight answer, matching the other
    // JSON handlers.
    LocalAgent.cors(ex);
    if (LocalAgent.origindenKesildi(ex)) return;
    if ("OPTIONS".equals(ex.getRequestMethod())) {
      LocalAgent.send(ex, 204, "text/plain", new byte[0]);
      return;
    }
    StringBuilder sb = new StringBuilder();
    // Only whether a key exists is reported; the key itself never leaves this process here.
    sb.append("{\"ok\":true,\"anahtar\":").append(anahtarOku() != null);
    sb.append(",\"istemciler\":[");
    boolean ilk = true;
    for (Istemci i : istemciler()) {
      if (!ilk) sb.append(',');
      ilk = false;
      boolean kurulu = kurulu(i);
      // bagli is true or false only for installed file clients; for all others it is JSON null, so
      // "unknown" differs from "not linked".
      String bagli = "dosya".equals(i.yontem) && kurulu
          ? String.valueOf(bagliMi(i)) : "null";
      sb.append("{\"kod\":").append(LocalAgent.jsonStr(i.kod));
      sb.append(",\"ad\":").append(LocalAgent.jsonStr(i.ad));
      sb.append(",\"yontem\":").append(LocalAgent.jsonStr(i.yontem));
      sb.append(",\"kurulu\":").append(kurulu);
      sb.append(",\"bagli\":").append(bagli);
      sb.append(",\"dosya\":").append(i.dosya == null ? "null"
          : LocalAgent.jsonStr(i.dosya.toString()));
      sb.append(",\"not\":").append(LocalAgent.jsonStr(i.not));
      sb.append('}');
    }
    sb.append("]}");
    LocalAgent.send(ex, 200, "application/json; charset=utf-8",
        sb.toString().getBytes(StandardCharsets.UTF_8));
  }

  /** Saklı anahtarı kullanır ya da tarayıcı akışını başlatır. */
  static void baglaIstek(HttpExchange ex) throws IOException {
    LocalAgent.cors(ex);
    if (LocalAgent.origindenKesildi(ex)) return;
    if ("OPTIONS".equals(ex.getRequestMethod())) {
      LocalAgent.send(ex, 204, "text/plain", new byte[0]);
      return;
    }
    if (!"POST".equals(ex.getRequestMethod())) {
      LocalAgent.send(ex, 405, "application/json",
          "{\"ok\":false,\"hata\":\"yontem\"}".getBytes(StandardCharsets.UTF_8));
      return;
    }
    String govde = new String(LocalAgent.readAll(ex.getRequestBody()),
        StandardCharsets.UTF_8);
    // Only lowercase, digit and hyphen ids are read; anything else in the array is ignored.
    List<String> secildi = jsonDizi(govde, "istemciler");
    // (?s) lets the match span newlines; e.g. {"istemciler":["codex"],"yenile":true} forces a new
    // key even if one is stored.
    boolean anahtariYenile = govde.matches("(?s).*\"yenile\"\\s*:\\s*true.*");
    // Yalnız taranmış ve yazılabilir istemcilerden birebir kimlik eşleşmesi.
    List<String> hedefler = new ArrayList<String>();
    // Looping over the table drops unknown ids, duplicate ids and non-file clients, and keeps
    // table order.
    for (Istemci i : istemciler())
      if ("dosya".equals(i.yontem) && secildi.contains(i.kod))
        hedefler.add(i.kod);
    if (hedefler.isEmpty()) {
      LocalAgent.send(ex, 400, "application/json; charset=utf-8",
          "{\"ok\":false,\"hata\":\"istemci seçilmedi\"}"
              .getBytes(StandardCharsets.UTF_8));
      return;
    }
    // Elde anahtar varsa tarayıcıya gerek yok: doğrudan yaz.
    String anahtar = anahtariYenile ? null : anahtarOku();
    if (anahtar != null) {
      // Files are written outside the lock, and the results are published only after all writes
      // finish.
      List<Map<String, Object>> sonuclar = yazHepsi(hedefler, anahtar);
      synchronized (AiBaglanti.class) {
        sonSonuclar = sonuclar; sonHata = null;
      }
      LocalAgent.send(ex, 200, "application/json; charset=utf-8",
          ("{\"ok\":true,\"durum\":\"yazildi\",\"sonuclar\":"
              + sonuclarJson(sonuclar) + "}").getBytes(StandardCharsets.UTF_8));
      return;
    }
    // İlk bağlama: tek kullanımlık durum üret, tarayıcıyı aç.
    String durum = rastgele();
    // Replacing the pending nonce makes any earlier open browser flow fail, and clearing
    // sonSonuclar keeps the status from showing old results.
    synchronized (AiBaglanti.class) {
      bekleyenNonce = durum;
      bekleyenZaman = System.currentTimeMillis();
      bekleyenIstemciler = hedefler;
      sonSonuclar = new ArrayList<Map<String, Object>>();
      sonHata = null;
    }
    // The device label, e.g. "İmza Aracı · PC01", travels as the ad parameter so the key page can
    // name this machine.
    String cihaz = "\u0130mza Arac\u0131 \u00b7 " + bilgisayarAdi();
    // durum is not URL-encoded because base64url characters are already safe in a query string.
    String url = ANAHTAR_URL
        + "?donus=" + urlKodla(DONUS) + "&durum=" + durum
        + "&ad=" + urlKodla(cihaz);
    // Even if no browser could be opened, the reply is 200 with acildi false and the url, so the
    // page can open it itself.
    boolean acildi = tarayiciAc(url);
    LocalAgent.send(ex, 200, "application/json; charset=utf-8",
        ("{\"ok\":true,\"durum\":\"tarayici\",\"acildi\":" + acildi
            + ",\"url\":" + LocalAgent.jsonStr(url) + "}")
            .getBytes(StandardCharsets.UTF_8));
  }

  /** /ai/anahtar dönüşü: kodu anahtarla takas eder, anahtarı saklar ve istemcilere yazar. */
  static void anahtarDonus(HttpExchange ex) throws IOException {
    // Reached by the browser coming back from the key page; the query values come from sorgu,
    // already URL-decoded.
    Map<String, String> params = sorgu(ex.getRequestURI().getRawQuery());
    String durum = params.get("durum");
    String gelenKod = params.get("kod");
    String beklenen; List<String> istemciler;
    long zaman;
    // A snapshot is taken under the lock so the checks below see one consistent state.
    synchronized (AiBaglanti.class) {
      beklenen = bekleyenNonce; istemciler = bekleyenIstemciler;
      zaman = bekleyenZaman;
    }
    // All must hold: a pending nonce, an equal durum compared with MessageDigest.isEqual, age at
    // most 600000 ms, and a code of 16 to 128 safe characters; e.g. a 15-character code is
    // refused.
    if (beklenen == null || durum == null
        || !MessageDigest.isEqual(beklenen.getBytes(StandardCharsets.US_ASCII),
            durum.getBytes(StandardCharsets.US_ASCII))
        || System.currentTimeMillis() - zaman > NONCE_OMRU_MS
        || gelenKod == null || !gelenKod.matches("[A-Za-z0-9_-]{16,128}")) {
      sayfa(ex, 400, "Bağlantı isteği bulunamadı",
        "Bu adres yalnız signer.example'teki \"Bağla\" düğmesinden açılan akışın "
            + "sonunda çalışır ve 10 dakika geçerlidir. Sayfaya dönüp yeniden "
            + "deneyin.");
      return;
    }
    // The nonce is cleared before the network call, so a second arrival with the same durum fails
    // even if this exchange then fails.
    synchronized (AiBaglanti.class) { bekleyenNonce = null; }  // tek kullanımlık

    String anahtar, eposta;
    try {
      // Trades the short-lived code for the long-lived key; post throws on any status other than
      // 200.
      String yanit = post(TUKET_URL,
          "{\"kod\":" + LocalAgent.jsonStr(gelenKod) + "}");
      anahtar = LocalAgent.jsonAlan(yanit, "anahtar");
      eposta = LocalAgent.jsonAlan(yanit, "eposta");
      if (anahtar == null || !anahtar.startsWith("imz_"))
        throw new IOException("sunucu anahtar vermedi: " + kisalt(yanit));
      // The key is stored before the client files are written, so a failed write still leaves it
      // for a later baglaIstek.
      anahtarYaz(anahtar);
    } catch (Exception e) {
      synchronized (AiBaglanti.class) {
        sonHata = "Anahtar alınamadı: " + LocalAgent.kisaHata(e);
      }
      sayfa(ex, 502, "Anahtar alınamadı",
          kacis(LocalAgent.kisaHata(e))
              + " — signer.example sayfasına dönüp yeniden deneyin.");
      return;
    }
    // The client list is the one fixed when baglaIstek started this flow, not one chosen again
    // now.
    List<Map<String, Object>> sonuclar = yazHepsi(istemciler, anahtar);
    synchronized (AiBaglanti.class) {
      sonSonuclar = sonuclar; sonHata = null; sonEposta = eposta;
    }
    StringBuilder liste = new StringBuilder();
    for (Map<String, Object> s : sonuclar) {
      // Names and error texts are HTML-escaped because sayfa puts the body in without escaping.
      liste.append("<li>").append(kacis(String.valueOf(s.get("ad"))))
          .append(": ")
          .append(Boolean.TRUE.equals(s.get("ok")) ? "bağlandı"
              : "yazılamadı — " + kacis(String.valueOf(s.get("hata"))))
          .append("</li>");
    }
    // A null e-mail shows as empty bold text, and the address is escaped like the other dynamic
    // parts.
    sayfa(ex, 200, "Bağlandı",
        "<b>" + kacis(eposta == null ? "" : eposta) + "</b> hesabının anahtarı "
            + "alındı ve şu uygulamalara yazıldı:<ul>" + liste
            + "</ul>Bu sekmeyi kapatıp signer.example sayfasına dönebilirsiniz. "
            + "Uygulamayı yeniden başlatınca içtihat araçları görünür.");
  }

  /** Bekleyen akışı ve son yazma sonuçlarını bildirir. */
  static void durumIstek(HttpExchange ex) throws IOException {
    LocalAgent.cors(ex);
    if (LocalAgent.origindenKesildi(ex)) return;
    if ("OPTIONS".equals(ex.getRequestMethod())) {
      LocalAgent.send(ex, 204, "text/plain", new byte[0]);
      return;
    }
    List<Map<String, Object>> sonuclar; String hata, eposta; boolean bekliyor;
    synchronized (AiBaglanti.class) {
      sonuclar = sonSonuclar; hata = sonHata; eposta = sonEposta;
      // An expired nonce stays stored but is reported as not pending.
      bekliyor = bekleyenNonce != null
          && System.currentTimeMillis() - bekleyenZaman <= NONCE_OMRU_MS;
    }
    LocalAgent.send(ex, 200, "application/json; charset=utf-8",
        ("{\"ok\":true,\"anahtar\":" + (anahtarOku() != null)
            + ",\"bekliyor\":" + bekliyor
            + ",\"eposta\":"
            + (eposta == null ? "null" : LocalAgent.jsonStr(eposta))
            + ",\"hata\":" + (hata == null ? "null" : LocalAgent.jsonStr(hata))
            + ",\"sonuclar\":" + sonuclarJson(sonuclar) + "}")
            .getBytes(StandardCharsets.UTF_8));
  }

  /** Gövde: {"istemciler":[..],"anahtariUnut":bool} */
  static void kaldirIstek(HttpExchange ex) throws IOException {
    LocalAgent.cors(ex);
    if (LocalAgent.origindenKesildi(ex)) return;
    if ("OPTIONS".equals(ex.getRequestMethod())) {
      LocalAgent.send(ex, 204, "text/plain", new byte[0]);
      return;
    }
    if (!"POST".equals(ex.getRequestMethod())) {
      LocalAgent.send(ex, 405, "application/json",
          "{\"ok\":false,\"hata\":\"yontem\"}".getBytes(StandardCharsets.UTF_8));
      return;
    }
    String govde = new String(LocalAgent.readAll(ex.getRequestBody()),
        StandardCharsets.UTF_8);
    // Only installed-or-not file clients named in the body are processed; others are silently
    // skipped.
    List<String> istenen = jsonDizi(govde, "istemciler");
    List<Map<String, Object>> sonuclar = new ArrayList<Map<String, Object>>();
    for (final Istemci i : istemciler())
      if ("dosya".equals(i.yontem) && istenen.contains(i.kod))
        sonuclar.add(sonuc(i, new Is() {
          public void kos() throws Exception { kaldir(i); }
        }));
    // The key file is deleted only on request, and deletion errors are ignored; entries already in
    // client files still hold the key.
    if (govde.matches("(?s).*\"anahtariUnut\"\\s*:\\s*true.*")) {
      try { Files.deleteIfExists(anahtarDosyasi()); }
      catch (IOException ignore) { }
    }
    LocalAgent.send(ex, 200, "application/json; charset=utf-8",
        ("{\"ok\":true,\"sonuclar\":" + sonuclarJson(sonuclar) + "}")
            .getBytes(StandardCharsets.UTF_8));
  }

  // ---- yaz / kaldır --------------------------------------------------------

  interface Is { void kos() throws Exception; }

  /**
   * Runs one job and records ok or a short error; exceptions never escape, and failures are also
   * logged to stderr.
   */
  static Map<String, Object> sonuc(Istemci i, Is is) {
    Map<String, Object> s = new LinkedHashMap<String, Object>();
    s.put("kod", i.kod); s.put("ad", i.ad);
    s.put("dosya", i.dosya == null ? null : i.dosya.toString());
    try { is.kos(); s.put("ok", true); }
    catch (Exception e) {
      s.put("ok", false); s.put("hata", LocalAgent.kisaHata(e));
      System.err.println("ai/" + i.kod + ": " + e);
    }
    return s;
  }

  /**
   * Matches ids against the table without checking the method; callers pass lists already limited
   * to file clients.
   */
  static List<Map<String, Object>> yazHepsi(List<String> secili,
      String anahtar) {
    List<Map<String, Object>> sonuclar = new ArrayList<Map<String, Object>>();
    for (final Istemci i : istemciler())
      if (secili.contains(i.kod))
        sonuclar.add(sonuc(i, new Is() {
          public void kos() throws Exception { yaz(i, anahtar); }
        }));
    return sonuclar;
  }

  /**
   * Fields are written in a fixed order; a missing ok prints as false, a missing dosya or hata as
   * null.
   */
  static String sonuclarJson(List<Map<String, Object>> sonuclar) {
    StringBuilder sb = new StringBuilder("[");
    boolean ilk = true;
    for (Map<String, Object> s : sonuclar) {
      if (!ilk) sb.append(',');
      ilk = false;
      sb.append("{\"kod\":").append(LocalAgent.jsonStr(String.valueOf(s.get("kod"))))
          .append(",\"ad\":").append(LocalAgent.jsonStr(String.valueOf(s.get("ad"))))
          .append(",\"ok\":").append(Boolean.TRUE.equals(s.get("ok")))
          .append(",\"dosya\":")
          .append(s.get("dosya") == null ? "null"
              : LocalAgent.jsonStr(String.valueOf(s.get("dosya"))))
          .append(",\"hata\":")
          .append(s.get("hata") == null ? "null"
              : LocalAgent.jsonStr(String.valueOf(s.get("hata"))))
          .append('}');
    }
    return sb.append(']').toString();
  }

  /**
   * Never throws: a missing, unreadable or malformed file gives false.
   */
  static boolean bagliMi(Istemci i) {
    try {
      if (i.dosya == null || !Files.isRegularFile(i.dosya)) return false;
      String icerik = new String(Files.readAllBytes(i.dosya), StandardCharsets.UTF_8);
      // For TOML both the table header and the host must appear anywhere in the text.
      if ("toml".equals(i.bicim))
        return icerik.contains("[mcp_servers." + GIRDI + "]")
            && icerik.contains("ai.signer.example");
      // For JSON the path is root object, then the kok map, then the GIRDI entry, whose serialized
      // form must contain the host.
      Object k = MiniJson.parse(icerik);
      if (!(k instanceof Map)) return false;
      Object m = ((Map<?, ?>) k).get(i.kok);
      if (!(m instanceof Map)) return false;
      Object girdi = ((Map<?, ?>) m).get(GIRDI);
      return girdi != null
          && MiniJson.write(girdi, 0).contains("ai.signer.example");
    } catch (Exception e) {
      return false;
    }
  }

  /**
   * Girdiyi ayar dosyasına yazar. JSON ayarının diğer alanlarına dokunulmaz;
   * içerik ayrıştırılamazsa ya da kökü nesne değilse dosyaya dokunulmaz.
   */
  @SuppressWarnings("unchecked")
  static void yaz(Istemci i, String anahtar) throws Exception {
    // TOML files take a separate text-based path; everything below handles JSON.
    if ("toml".equals(i.bicim)) { tomlYaz(i, anahtar); return; }
    String eski = null;
    Map<String, Object> kok;
    // A missing file starts from an empty root, and eski stays null so dosyaYaz makes no backup.
    if (Files.isRegularFile(i.dosya)) {
      eski = new String(Files.readAllBytes(i.dosya), StandardCharsets.UTF_8);
      // A whitespace-only file is treated as an empty object and is not an error.
      if (eski.trim().isEmpty()) {
        kok = new LinkedHashMap<String, Object>();
      } else {
        Object k;
        // A parse failure stops the write with a message naming the file, so a broken config is
        // never overwritten.
        try { k = MiniJson.parse(eski); }
        catch (Exception e) {
          throw new IOException("ayar dosyası çözülemedi ("
              + e.getMessage() + "); dokunulmadı, girdiyi elle ekleyin: "
              + i.dosya);
        }
        if (!(k instanceof Map)) throw new IOException(
            "ayar dosyasının kökü nesne değil; dokunulmadı: " + i.dosya);
        kok = (Map<String, Object>) k;
      }
    } else {
      kok = new LinkedHashMap<String, Object>();
    }
    Map<String, Object> sunucuHaritasi;
    // An existing server map is reused so other servers survive; a non-map value under kok is
    // replaced.
    Object mevcutHarita = kok.get(i.kok);
    if (mevcutHarita instanceof Map) sunucuHaritasi = (Map<String, Object>) mevcutHarita;
    else {
      sunucuHaritasi = new LinkedHashMap<String, Object>();
      kok.put(i.kok, sunucuHaritasi);
    }
    Map<String, Object> girdi = new LinkedHashMap<String, Object>();
    Map<String, Object> baslik = new LinkedHashMap<String, Object>();
    baslik.put("Authorization", "Bearer " + anahtar);
    // Each client expects its own entry shape; default covers the one JSON file entry not named in
    // the cases.
    switch (i.kod) {
      case "claude-code":
      case "vscode":
        girdi.put("type", "http");
        girdi.put("url", MCP_URL);
        girdi.put("headers", baslik);
        break;
      case "cline":
        girdi.put("type", "streamableHttp");
        girdi.put("url", MCP_URL);
        girdi.put("headers", baslik);
        girdi.put("disabled", false);
        girdi.put("autoApprove", new ArrayList<Object>());
        break;
      case "windsurf":
      case "antigravity":
        girdi.put("serverUrl", MCP_URL);
        girdi.put("headers", baslik);
        break;
      case "gemini-cli":
        girdi.put("httpUrl", MCP_URL);
        girdi.put("headers", baslik);
        break;
      case "opencode":
        girdi.put("type", "remote");
        girdi.put("url", MCP_URL);
        girdi.put("headers", baslik);
        girdi.put("enabled", true);
        break;
      default:
        girdi.put("url", MCP_URL);
        girdi.put("headers", baslik);
        break;
    }
    // put replaces any existing entry, so linking again overwrites the old key.
    sunucuHaritasi.put(GIRDI, girdi);
    // The whole file is written back through MiniJson: indentation becomes two spaces, while key
    // order and number text are kept.
    dosyaYaz(i.dosya, MiniJson.write(kok, 0) + "\n", eski);
  }

  static void kaldir(Istemci i) throws Exception {
    // A missing file means nothing to remove, and the job counts as successful.
    if (i.dosya == null || !Files.isRegularFile(i.dosya)) return;
    String eski = new String(Files.readAllBytes(i.dosya), StandardCharsets.UTF_8);
    if ("toml".equals(i.bicim)) {
      // The file is rewritten only if the block was actually there, so no backup is made
      // needlessly.
      String yeni = tomlBlokSil(eski);
      if (!yeni.equals(eski)) dosyaYaz(i.dosya, yeni, eski);
      return;
    }
    // A parse error is not caught here; sonuc records it as this client's failure.
    Object k = MiniJson.parse(eski);
    if (!(k instanceof Map)) return;
    Object m = ((Map<?, ?>) k).get(i.kok);
    // Without the server map or the entry nothing is written, so the file stays byte for byte the
    // same.
    if (!(m instanceof Map) || !((Map<?, ?>) m).containsKey(GIRDI)) return;
    ((Map<?, ?>) m).remove(GIRDI);
    dosyaYaz(i.dosya, MiniJson.write(k, 0) + "\n", eski);
  }

  // ---- TOML (Codex) --------------------------------------------------------
  //
  // Kütüphane yok; yalnız kendi yazdığımız tek tablo işlenir:
  //   [mcp_servers.imzala-ictihat]
  //   url = "https://ai.signer.example/mcp"
  //   http_headers = { "Authorization" = "Bearer imz_..." }

  static void tomlYaz(Istemci i, String anahtar) throws Exception {
    // eski stays null for a new file, so no backup is made and the body starts empty.
    String eski = Files.isRegularFile(i.dosya)
        ? new String(Files.readAllBytes(i.dosya), StandardCharsets.UTF_8) : null;
    String blok = "[mcp_servers." + GIRDI + "]\n"
        + "url = \"" + MCP_URL + "\"\n"
        + "http_headers = { \"Authorization\" = \"Bearer " + anahtar + "\" }\n";
    // Removing any earlier block first means linking again replaces the table instead of adding a
    // second copy.
    String govde = eski == null ? "" : tomlBlokSil(eski);
    // Ensures a newline and then one blank line before the new block; e.g. "model = 1" becomes
    // "model = 1\n\n[mcp_servers...]".
    if (!govde.isEmpty() && !govde.endsWith("\n")) govde += "\n";
    if (!govde.isEmpty()) govde += "\n";
    dosyaYaz(i.dosya, govde + blok, eski);
  }

  /** Yalnız imzala-ictihat tablosunu siler; diğer tablolar durur. */
  static String tomlBlokSil(String metin) {
    // CRLF is turned into LF first, so the rewritten file always uses LF; the regex removes the
    // header and every following line up to the next line starting with '['.
    String c = metin.replace("\r\n", "\n").replaceAll(
        "(?m)^\\[mcp_servers\\." + GIRDI + "\\]\\s*\\n(?:(?!\\[)[^\\n]*\\n?)*",
        "");
    // Runs of three or more newlines left by the removal shrink to one blank line.
    return c.replaceAll("\\n{3,}", "\n\n");
  }

  /** Önce .imzaly-yedek (özgün içerik), sonra atomik değiştirme (.imzaly-yeni). */
  static void dosyaYaz(Path dosya, String yeni, String eski)
      throws IOException {
    // Creates the parent for a client whose settings folder does not exist yet.
    Files.createDirectories(dosya.getParent());
    // The backup is overwritten on each write and holds the content from just before this change.
    if (eski != null)
      Files.write(dosya.resolveSibling(dosya.getFileName() + ".imzaly-yedek"),
          eski.getBytes(StandardCharsets.UTF_8));
    // The temporary file sits in the same folder so the move can be atomic; if the file system
    // refuses, a plain replace is used.
    Path gecici = dosya.resolveSibling(dosya.getFileName() + ".imzaly-yeni");
    Files.write(gecici, yeni.getBytes(StandardCharsets.UTF_8));
    try {
      Files.move(gecici, dosya, StandardCopyOption.REPLACE_EXISTING,
          StandardCopyOption.ATOMIC_MOVE);
    } catch (AtomicMoveNotSupportedException farkliBirim) {
      Files.move(gecici, dosya, StandardCopyOption.REPLACE_EXISTING);
    }
  }

  // ---- küçük yardımcılar ---------------------------------------------------

  static String rastgele() {
    // 24 bytes from SecureRandom encode to exactly 32 base64url characters without padding.
    byte[] b = new byte[24];
    new SecureRandom().nextBytes(b);
    return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
  }

  static String urlKodla(String s) {
    // UTF-8 is always supported, so the fallback of returning the input as is only guards the
    // checked exception.
    try { return URLEncoder.encode(s, "UTF-8"); }
    catch (Exception e) { return s; }
  }

  /**
   * Pairs without '=' are skipped, a repeated key keeps its last value, and pairs that fail to
   * decode are dropped.
   */
  static Map<String, String> sorgu(String ham) {
    Map<String, String> m = new HashMap<String, String>();
    if (ham == null) return m;
    for (String parca : ham.split("&")) {
      int i = parca.indexOf('=');
      if (i < 0) continue;
      try {
        m.put(URLDecoder.decode(parca.substring(0, i), "UTF-8"),
            URLDecoder.decode(parca.substring(i + 1), "UTF-8"));
      } catch (Exception ignore) { }
    }
    return m;
  }

  static List<String> jsonDizi(String json, String ad) {
    List<String> sonuc = new ArrayList<String>();
    // Reads the first such array up to its first ']'; e.g. ["codex","Cursor"] gives [codex]
    // because only lowercase ids match.
    Matcher dizi = Pattern.compile(
        "\"" + ad + "\"\\s*:\\s*\\[([^\\]]*)\\]").matcher(json == null ? "" : json);
    if (!dizi.find()) return sonuc;
    Matcher oge = Pattern.compile(
        "\"([a-z0-9-]+)\"").matcher(dizi.group(1));
    while (oge.find()) sonuc.add(oge.group(1));
    return sonuc;
  }

  /**
   * Returns true once a browser request or helper process has started, not once a page is shown;
   * Desktop is tried first, then the OS helper.
   */
  static boolean tarayiciAc(String url) {
    try {
      if (Desktop.isDesktopSupported()) {
        Desktop.getDesktop().browse(new URI(url));
        return true;
      }
    } catch (Exception e) {
      System.err.println("tarayici acilamadi: " + e);
    }
    if (LocalAgent.MAC) {
      try { new ProcessBuilder("/usr/bin/open", url).start(); return true; }
      catch (Exception ignore) { return false; }
    }
    try {
      new ProcessBuilder("rundll32", "url.dll,FileProtocolHandler", url).start();
      return true;
    } catch (Exception ignore) { return false; }
  }

  /** JSON gönderir, yanıtı döner; hata gövdesi istisnaya yansıtılır. */
  static String post(String url, String govde) throws IOException {
    HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
    // 15 s to connect and 30 s to read, so a stalled server cannot hold the return page forever.
    c.setConnectTimeout(15000);
    c.setReadTimeout(30000);
    c.setRequestMethod("POST");
    c.setDoOutput(true);
    c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
    c.setRequestProperty("User-Agent", "imzaly-imza-araci/"
        + (LocalAgent.SURUM.isEmpty() ? "gelistirme" : LocalAgent.SURUM));
    try (OutputStream os = c.getOutputStream()) {
      os.write(govde.getBytes(StandardCharsets.UTF_8));
    }
    int kod = c.getResponseCode();
    // Status 400 and above comes with the error stream, so the server's error text ends up in the
    // exception.
    InputStream is = kod < 400 ? c.getInputStream() : c.getErrorStream();
    String yanit = is == null ? ""
        : new String(LocalAgent.readAll(is), StandardCharsets.UTF_8);
    // Only exactly 200 counts as success; any other status, even 201, throws with the shortened
    // body.
    if (kod != 200) throw new IOException(
        "HTTP " + kod + " " + kisalt(yanit));
    return yanit;
  }

  static String kisalt(String s) {
    // Whitespace runs become single spaces, and text over 160 characters is cut to 160 plus an
    // ellipsis.
    String d = s == null ? "" : s.replaceAll("\\s+", " ");
    return d.length() > 160 ? d.substring(0, 160) + "\u2026" : d;
  }

  static String kacis(String s) {
    // '&' is replaced first so the entities added afterwards are not escaped twice.
    return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
        .replace("\"", "&quot;");
  }

  /** Yerel sonuç sayfası — CORS yok, düz HTML. */
  static void sayfa(HttpExchange ex, int kod, String baslik, String govde)
      throws IOException {
    // baslik is escaped here but govde is inserted as HTML, so callers must escape their dynamic
    // parts.
    String html = "<!doctype html><html lang=\"tr\"><head>"
        + "<meta charset=\"utf-8\">"
        + "<meta name=\"viewport\" content=\"width=device-width,initial-scale=1\">"
        + "<title>" + kacis(baslik) + " — imzaly İmza Aracı</title>"
        + "<style>body{font:16px/1.5 system-ui,Segoe UI,sans-serif;max-width:560px;"
        + "margin:48px auto;padding:0 20px;color:#1d1b20}"
        + "h1{font-size:22px}ul{padding-left:20px}p{color:#49454f}</style>"
        + "</head><body><h1>" + kacis(baslik) + "</h1><p>" + govde
        + "</p>"
        + "<p style=\"font-size:13px\">imzaly İmza Aracı"
        + (LocalAgent.SURUM.isEmpty() ? "" : " · sürüm " + LocalAgent.SURUM)
        + "</p></body></html>";
    LocalAgent.send(ex, kod, "text/html; charset=utf-8",
        html.getBytes(StandardCharsets.UTF_8));
  }

  // ---- küçük JSON okuyucu-yazıcı (bağımlılıksız) ---------------------------
  //
  // Nesne -> LinkedHashMap, dizi -> ArrayList, sayı -> Num, dize -> String.
  // Ayar dosyasını alan sırası ve sayıların yazılışı korunarak geri
  // yazabilmek için.
  static final class MiniJson {
    /**
     * Keeps the number's source text, e.g. 1.50 is written back as 1.50 rather than 1.5.
     */
    static final class Num {
      final String s;
      Num(String s) { this.s = s; }
      public String toString() { return s; }
    }

    /**
     * A one-element array serves as a cursor shared by the recursive calls; anything but
     * whitespace after the value is rejected.
     */
    static Object parse(String t) {
      int[] i = {0};
      Object k = deger(t, i);
      bosluk(t, i);
      if (i[0] != t.length())
        throw new IllegalArgumentException("fazlalık @" + i[0]);
      return k;
    }

    static void bosluk(String t, int[] i) {
      while (i[0] < t.length() && Character.isWhitespace(t.charAt(i[0]))) i[0]++;
    }

    static Object deger(String t, int[] i) {
      bosluk(t, i);
      if (i[0] >= t.length())
        throw new IllegalArgumentException("beklenmeyen son");
      char c = t.charAt(i[0]);
      if (c == '{') {
        i[0]++;
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        bosluk(t, i);
        // An empty object returns at once, so the loop below always expects a key.
        if (t.charAt(i[0]) == '}') { i[0]++; return m; }
        for (;;) {
          bosluk(t, i);
          String ad = dize(t, i);
          bosluk(t, i);
          if (t.charAt(i[0]) != ':') throw new IllegalArgumentException("':' bekleniyor @" + i[0]);
          i[0]++;
          // A repeated key keeps its first position in the map but takes the last value.
          m.put(ad, deger(t, i));
          bosluk(t, i);
          char s = t.charAt(i[0]++);
          if (s == ',') continue;
          if (s == '}') return m;
          throw new IllegalArgumentException("',' ya da '}' bekleniyor @" + (i[0] - 1));
        }
      }
      if (c == '[') {
        i[0]++;
        List<Object> l = new ArrayList<Object>();
        bosluk(t, i);
        if (t.charAt(i[0]) == ']') { i[0]++; return l; }
        for (;;) {
          l.add(deger(t, i));
          bosluk(t, i);
          char s = t.charAt(i[0]++);
          if (s == ',') continue;
          if (s == ']') return l;
          throw new IllegalArgumentException("',' ya da ']' bekleniyor @" + (i[0] - 1));
        }
      }
      if (c == '"') return dize(t, i);
      if (t.startsWith("true", i[0])) { i[0] += 4; return true; }
      if (t.startsWith("false", i[0])) { i[0] += 5; return false; }
      if (t.startsWith("null", i[0])) { i[0] += 4; return null; }
      int b = i[0];
      // Any run of sign, digit, dot and exponent characters is taken as a number without checking
      // its form, e.g. "1.2e3".
      while (i[0] < t.length() && "+-0123456789.eE".indexOf(t.charAt(i[0])) >= 0)
        i[0]++;
      if (i[0] == b) throw new IllegalArgumentException("geçersiz değer @" + b);
      return new Num(t.substring(b, i[0]));
    }

    static String dize(String t, int[] i) {
      if (t.charAt(i[0]) != '"')
        throw new IllegalArgumentException("dize bekleniyor @" + i[0]);
      i[0]++;
      StringBuilder sb = new StringBuilder();
      for (;;) {
        if (i[0] >= t.length()) throw new IllegalArgumentException("kapanmamış dize");
        char c = t.charAt(i[0]++);
        if (c == '"') return sb.toString();
        if (c != '\\') { sb.append(c); continue; }
        char k = t.charAt(i[0]++);
        switch (k) {
          case '"': sb.append('"'); break;
          case '\\': sb.append('\\'); break;
          case '/': sb.append('/'); break;
          case 'b': sb.append('\b'); break;
          case 'f': sb.append('\f'); break;
          case 'n': sb.append('\n'); break;
          case 'r': sb.append('\r'); break;
          case 't': sb.append('\t'); break;
          case 'u':
            // Reads exactly four hex digits; a surrogate pair comes through as two chars, which
            // together form the character.
            sb.append((char) Integer.parseInt(t.substring(i[0], i[0] + 4), 16));
            i[0] += 4;
            break;
          default:
            throw new IllegalArgumentException("geçersiz kaçış \\" + k);
        }
      }
    }

    /**
     * girinti is the starting depth; parse then write gives back the same order with two-space
     * indentation.
     */
    static String write(Object v, int girinti) {
      StringBuilder sb = new StringBuilder();
      yaz(v, girinti, sb);
      return sb.toString();
    }

    static void yaz(Object v, int g, StringBuilder sb) {
      if (v == null) { sb.append("null"); return; }
      if (v instanceof String) { dizeYaz((String) v, sb); return; }
      if (v instanceof Boolean || v instanceof Num) { sb.append(v); return; }
      if (v instanceof Number) { sb.append(v); return; }
      // dis indents the members one level deeper than ic, which indents the closing bracket.
      String dis = "  ".repeat(g + 1), ic = "  ".repeat(g);
      if (v instanceof Map) {
        Map<?, ?> m = (Map<?, ?>) v;
        if (m.isEmpty()) { sb.append("{}"); return; }
        sb.append("{\n");
        boolean ilk = true;
        for (Map.Entry<?, ?> e : m.entrySet()) {
          if (!ilk) sb.append(",\n"); ilk = false;
          sb.append(dis);
          dizeYaz(String.valueOf(e.getKey()), sb);
          sb.append(": ");
          yaz(e.getValue(), g + 1, sb);
        }
        sb.append('\n').append(ic).append('}');
        return;
      }
      if (v instanceof List) {
        List<?> l = (List<?>) v;
        if (l.isEmpty()) { sb.append("[]"); return; }
        sb.append("[\n");
        boolean ilk = true;
        for (Object o : l) {
          if (!ilk) sb.append(",\n"); ilk = false;
          sb.append(dis);
          yaz(o, g + 1, sb);
        }
        sb.append('\n').append(ic).append(']');
        return;
      }
      // Any other type is written as its string form in quotes.
      dizeYaz(String.valueOf(v), sb);
    }

    static void dizeYaz(String s, StringBuilder sb) {
      sb.append('"');
      for (char c : s.toCharArray()) {
        switch (c) {
          case '"': sb.append("\\\""); break;
          case '\\': sb.append("\\\\"); break;
          case '\n': sb.append("\\n"); break;
          case '\r': sb.append("\\r"); break;
          case '\t': sb.append("\\t"); break;
          default:
            if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
            else sb.append(c);
        }
      }
      sb.append('"');
    }
  }
}
