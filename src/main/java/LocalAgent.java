import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.LinearGradientPaint;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.RenderingHints;
import java.awt.Robot;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Path2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.AuthProvider;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.spec.X509EncodedKeySpec;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.security.auth.login.LoginException;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.Time;
import org.bouncycastle.asn1.ess.ESSCertIDv2;
import org.bouncycastle.asn1.ess.SigningCertificateV2;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.IssuerSerial;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.DefaultSignedAttributeTableGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

/**
 * imzaly İmza Aracı – tarayıcıdan gelen imza isteğini yerel e-imza kartıyla (PKCS#11) imzalar.
 * Yalnız 127.0.0.1:8720'yi dinler; Origin başlığı varsa yalnız izinli origin'leri kabul eder.
 * İmza, PIN unutma ve kart sıfırlama uçları Origin başlığı olmayan isteği de reddeder.
 */
public class LocalAgent {
    /**
     * Set only in main, and only when the first argument names an existing file; kartSaglayici
     * then tries it as a SunPKCS11 configuration before scanning the driver tables. Null means
     * there is no manual configuration.
     */
    static String CFG_PATH;
    /**
     * Cached provider from the last successful kartSaglayici. It stays registered with Security
     * while set; kartSifirla removes it, logs it out and sets this back to null.
     */
    static Provider PKCS11;
    /**
     * Display name taken from the matched driver table row, not read from the card; empty until a
     * provider loads and reset to empty by kartSifirla. It also keys the remembered PIN, so
     * hatirlananPinAl refuses a PIN stored under a different non-empty name.
     */
    static String KART_ADI = "";
    /**
     * Origins are compared with the Origin header by exact string equality, so entries need
     * scheme, host and optional port with no trailing slash or path. The same list supplies the
     * prefixes for indirmeAdresiUygun. loadOrigins fills it before the server starts, and after
     * that it is only read.
     */
    static final List<String> ALLOWED = new ArrayList<>();

    // ── PKCS#11 sürücü tabloları ───────────────────────────────────────
    // İlk öğe kütüphanenin dosya adı, ikinci öğe kullanıcıya gösterilen kart adıdır.
    static final boolean MAC = System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("mac");

    /**
     * Order matters: kartSaglayici walks this table from the top and stops at the first library
     * that loads and yields a PKCS11 keystore, so an earlier row wins when several drivers are
     * installed.
     */
    static final String[][] SURUCULER_WIN = {
        {"akisp11.dll",            "AKİS (TÜBİTAK)"},
        {"eTPKCS11.dll",           "SafeNet eToken"},
        {"IDPrimePKCS1164.dll",    "Thales IDPrime"},
        {"IDPrimePKCS11.dll",      "Thales IDPrime"},
        {"gclib.dll",              "Gemalto GemSafe"},
        {"siecap11.dll",           "Siemens CardOS"},
        {"aetpkss1.dll",           "SafeSign / StarCOS"},
        {"cvP11.dll",              "TÜRKTRUST"},
        {"opensc-pkcs11.dll",      "OpenSC (genel)"},
    };

    // Windows için aday dizinler.
    static final String[] ARAMA_YOLLARI_WIN = {
        "C:\\Windows\\System32\\",
        "C:\\Program Files\\Gemalto\\IDGo 800 PKCS#11\\",
        "C:\\Program Files\\SafeNet\\Authentication\\SAC\\x64\\",
        "C:\\Program Files\\OpenSC Project\\OpenSC\\pkcs11\\",
    };

    /**
     * Same pair layout as the Windows table; the scan only checks that the file exists, so .so
     * names are tried on macOS as well.
     */
    static final String[][] SURUCULER_MAC = {
        {"libakisp11.dylib",        "AKİS (TÜBİTAK)"},
        {"libakisp11.so",           "AKİS (TÜBİTAK)"},
        {"libeTPkcs11.dylib",       "SafeNet eToken"},
        {"libSACPKCS11.dylib",      "SafeNet / Thales SAC"},
        {"libIDPrimePKCS11.dylib",  "Thales IDPrime"},
        {"libpalmap11.dylib",       "TÜRKTRUST (Palma)"},
        {"libcvP11.dylib",          "TÜRKTRUST"},
        {"libgclib.dylib",          "Gemalto GemSafe"},
        {"libaetpkss.dylib",        "SafeSign / StarCOS"},
        {"libaetpkss.3.dylib",      "SafeSign / StarCOS"},
        {"opensc-pkcs11.so",        "OpenSC (genel)"},
        {"onepin-opensc-pkcs11.so", "OpenSC (OnePIN)"},
    };

    // macOS için aday dizinler (Intel ve Apple Silicon Homebrew dahil).
    static final String[] ARAMA_YOLLARI_MAC = {
        "/usr/local/lib/",
        "/opt/homebrew/lib/",
        "/Library/AKIS/",
        "/Library/Application Support/AKIS/",
        "/Applications/AKIS Yonetici.app/Contents/Java/",
        "/Applications/Akia.app/Contents/Resources/",
        "/Library/Frameworks/eToken.framework/Versions/Current/",
        "/Library/Frameworks/SAC.framework/Versions/Current/",
        "/Applications/SafeNet Authentication Client.app/Contents/MacOS/lib/",
        "/Library/TurkTrust/",
        "/usr/local/lib/ClassicClient/",
        "/Library/OpenSC/lib/",
        "/opt/homebrew/opt/opensc/lib/",
    };

    /**
     * Both selectors take the platform as a parameter instead of reading MAC themselves;
     * production code passes MAC, so each table is used only on its own platform.
     */
    static String[][] suruculer(boolean mac) { return mac ? SURUCULER_MAC : SURUCULER_WIN; }
    static String[] aramaYollari(boolean mac) { return mac ? ARAMA_YOLLARI_MAC : ARAMA_YOLLARI_WIN; }

    /**
     * Wraps a library path in double quotes for the SunPKCS11 configuration text. Backslashes are
     * escaped first and quotes second, so the backslashes added for quotes are not doubled again:
     * C:\Lib\a.dll becomes "C:\\Lib\\a.dll". The quotes keep paths that contain spaces as one
     * value.
     */
    static String pkcs11YolKacis(String path) {
        return "\"" + path.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    // ── Boot ───────────────────────────────────────────────────────
    public static void main(String[] args) throws Exception {
        // Geliştirici kısayolu olarak yapılandırma yolu elle verilebilir.
        CFG_PATH = (args.length > 0 && !args[0].isEmpty() && new File(args[0]).exists()) ? args[0] : null;
        // Origins must be loaded before any handler runs, because cors and the origin checks read
        // ALLOWED without locking. The optional second argument names an extra origin file that is
        // tried before the default locations.
        loadOrigins(args.length > 1 ? args[1] : null); // izinli origin listesi
        // Runs before the server starts so that /status and the update comparison both see the
        // final SURUM value.
        loadSurum();                                   // paket sürümü (yoksa "eski kurulum" say)

        // Sistemin görünüm temasını kullan.
        try { UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName()); } catch (Throwable ignore) {}

        // Registered under the name BC, which imzalaTekDeneme requests when it builds the digest
        // calculator; the signature itself is computed by the card provider.
        Security.addProvider(new BouncyCastleProvider()); // CMS imzalama için
        // Runs before pinKasadanYukle, so a name from son-imzaci.txt takes precedence; the store
        // metadata only fills SON_IMZACI_ADI while it is still empty.
        sonImzaciYukleVeDenetle(); // son bilinen imzacı adını yükle
        // A stored record that is expired, damaged or unreadable is deleted here instead of being
        // kept for a later attempt.
        pinKasadanYukle(System.currentTimeMillis()); // OS kasasındaki hatırlanan PIN'i belleğe al

        // Süresi dolan hatırlanan PIN'i temizleyen arka plan görevi.
        pinTemizlikDongusuBaslat();

        HttpServer server;
        // Binding to the loopback address keeps the service off every other network interface; a
        // backlog of 0 lets the system choose its default queue length.
        try { server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8720), 0); }
        catch (BindException be) {   // port doluysa araç zaten çalışıyordur
            // A busy port is taken to mean another instance is running; main returns without
            // registering handlers, building the tray or starting the update loop.
            uyari("imzaly İmza Aracı zaten çalışıyor.\n(Görev çubuğundaki simgeye bakın.)");
            return;
        }

        // Durum yoklaması; kart taramadan ve PIN sormadan bilinen durumu döner.
        server.createContext("/status", ex -> { cors(ex);
            // Uses the lenient check, so a request without an Origin header is answered; only a
            // present but unlisted origin gets 403.
            if (origindenKesildi(ex)) return;
            long simdi = System.currentTimeMillis();
            // Example reply:
            // {"agent":"imzaly","v":"3","surum":"1.4.2","ozg":true,"kart":"","pinHatirlandi":false}.
            // ozg tells whether the process runs from a jar and can update itself, and kart stays
            // empty until some call has loaded a provider. Double quotes in the card name become
            // apostrophes so the hand-built JSON stays valid.
            send(ex, 200, "application/json; charset=utf-8", ("{\"agent\":\"imzaly\",\"v\":\"3\",\"surum\":\"" + SURUM + "\"" +
                ",\"ozg\":" + (jarYolu() != null) +
                ",\"kart\":\"" + KART_ADI.replace("\"", "'") +
                "\",\"pinHatirlandi\":" + pinHatirlandiMi(simdi) + "}").getBytes(StandardCharsets.UTF_8)); });

        // Kartı (PKCS#11 sağlayıcısını) bulmayı dener; PIN sormaz.
        server.createContext("/kart", ex -> { cors(ex);
            if (origindenKesildi(ex)) return;
            long simdi = System.currentTimeMillis();
            String json;
            try {
                // May scan every known driver path and load native libraries while holding the
                // class monitor; no PIN is used, so this only shows that a provider with a PKCS11
                // keystore is available.
                kartSaglayici();
                json = "{\"ok\":true,\"kart\":\"" + KART_ADI.replace("\"", "'") + "\",\"kip\":\"" + KART_KIP +
                    "\",\"pinHatirlandi\":" + pinHatirlandiMi(simdi) + "}";
            } catch (Exception e) {
                // A failure still answers 200 with ok false. kisaHata cuts the message to 60
                // characters, so the list of tried drivers at the end of kartSaglayici's error is
                // usually cut off.
                json = "{\"ok\":false,\"mesaj\":" + jsonStr(kisaHata(e)) +
                    ",\"kip\":\"" + KART_KIP + "\",\"pinHatirlandi\":" + pinHatirlandiMi(simdi) + "}";
            }
            send(ex, 200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8)); });

        // Hatırlanan PIN'i bellekten ve OS kasasından siler.
        server.createContext("/pin/unut", ex -> { cors(ex);
            // Uses the strict check, so clearing from a request without an Origin header is
            // refused; after that, any method other than OPTIONS, including GET, clears the PIN.
            if (originsizKesildi(ex)) return;
            if ("OPTIONS".equals(ex.getRequestMethod())) { send(ex, 204, "text/plain", new byte[0]); return; }
            // Read before pinUnut so the reply can say whether something was really removed;
            // pinHatirlandiMi also clears an expired entry and reports false for it.
            boolean oncedenVardi = pinHatirlandiMi(System.currentTimeMillis());
            pinUnut();
            send(ex, 200, "application/json; charset=utf-8",
                ("{\"ok\":true,\"temizlendi\":" + oncedenVardi + "}").getBytes(StandardCharsets.UTF_8)); });

        // PIN'i sorup kartta doğrular; istenirse yeniden hatırlar.
        server.createContext("/pin/tazele", ex -> { cors(ex);
            // Uses the lenient origin check, unlike /pin/unut and /sign; a request without Origin
            // may open the PIN dialog.
            if (origindenKesildi(ex)) return;
            if ("OPTIONS".equals(ex.getRequestMethod())) { send(ex, 204, "text/plain", new byte[0]); return; }
            if (!"POST".equals(ex.getRequestMethod())) {
                send(ex, 405, "application/json", "{\"ok\":false,\"hata\":\"yalnız POST\"}".getBytes(StandardCharsets.UTF_8)); return; }
            try {
                // Blocks this request until the user answers the modal PIN dialog or the card
                // check finishes.
                PinTazeleSonuc sonuc = pinDogrulaVeTazele();
                send(ex, 200, "application/json; charset=utf-8",
                    ("{\"ok\":true,\"pinHatirlandi\":" + sonuc.hatirlandi +
                     ",\"imzaci\":" + jsonStr(sonuc.imzaciAdi) +
                     ",\"kart\":" + jsonStr(sonuc.kartAdi) + "}").getBytes(StandardCharsets.UTF_8));
            } catch (Exception e) {
                // A cancelled dialog reaches this point as pinSorPencere's exception, whose
                // message contains iptal; that substring is how a cancel is told apart from a real
                // failure and answered with 200 and iptal true.
                String mesaj = e.getMessage() == null ? "PIN doğrulanamadı" : e.getMessage();
                if (mesaj.toLowerCase(Locale.ROOT).contains("iptal")) {
                    send(ex, 200, "application/json; charset=utf-8",
                        ("{\"ok\":false,\"iptal\":true,\"pinHatirlandi\":" + pinHatirlandiMi(System.currentTimeMillis()) + "}")
                            .getBytes(StandardCharsets.UTF_8));
                } else {
                    // Wrong-PIN and locked-PIN messages built in pinDogrulaVeTazele reach the page
                    // here as status 400 together with the current remembered state.
                    send(ex, 400, "application/json; charset=utf-8",
                        ("{\"ok\":false,\"hata\":" + jsonStr(mesaj) +
                         ",\"pinHatirlandi\":" + pinHatirlandiMi(System.currentTimeMillis()) + "}")
                            .getBytes(StandardCharsets.UTF_8));
                }
            } });

        // PKCS#11 sağlayıcısını bırakır, iş parçacığı kipini değiştirip yeniden bağlanır.
        server.createContext("/sifirla", ex -> { cors(ex);
            // Strict check: a reset from a request without an Origin header is refused.
            if (originsizKesildi(ex)) return;
            // Each call flips the threading mode, so two resets in a row return to the original
            // mode; the next kartSaglayici reads the flag to decide which mode to try first.
            kartSifirla(true);                              // kipi değiştir
            String json;
            try {
                kartSaglayici();                            // yeniden bağlanmayı da dene
                json = "{\"ok\":true,\"sifirlandi\":true,\"kart\":\"" + KART_ADI.replace("\"", "'") +
                    "\",\"kip\":\"" + KART_KIP + "\"}";
            } catch (Exception e) {
                // The reset itself succeeded even when reconnecting fails, so ok and sifirlandi
                // stay true, the card name is empty and the reason goes in mesaj.
                json = "{\"ok\":true,\"sifirlandi\":true,\"kart\":\"\",\"kip\":\"" + KART_KIP +
                    "\",\"mesaj\":" + jsonStr(kisaHata(e)) + "}";
            }
            send(ex, 200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8)); });

        // These routes use method references, and each handler does its own CORS, origin and
        // method checks inside.
        server.createContext("/sign", LocalAgent::sign);
        // Taslak UDF'yi UYAP Doküman Editörü ile açma ve değişikliği yoklama
        server.createContext("/editor/ac", LocalAgent::editorAc);
        server.createContext("/editor/durum", LocalAgent::editorDurum);
        // Kendini güncelleme: sayfadan elle tetikleme.
        server.createContext("/guncelle", LocalAgent::guncelleIstek);

        // AI istemci bağlantı uçları
        server.createContext("/ai/istemciler", AiBaglanti::istemcilerIstek);
        server.createContext("/ai/bagla", AiBaglanti::baglaIstek);
        server.createContext("/ai/anahtar", AiBaglanti::anahtarDonus);
        server.createContext("/ai/durum", AiBaglanti::durumIstek);
        server.createContext("/ai/kaldir", AiBaglanti::kaldirIstek);

        // A null executor selects the server's default, which runs every handler on the single
        // thread created by start, so requests are served one after another and an open PIN dialog
        // holds up all other endpoints.
        server.setExecutor(null);
        server.start();
        System.out.println("imzaly İmza Aracı -> http://127.0.0.1:8720");
        System.out.println("İzinli origin'ler: " + ALLOWED);

        // Tepsi simgesi ve menüsü.
        trayKur();

        // Önceki güncellemenin sonucunu (tamam/hata izi) günlüğe yaz ve bildir.
        guncellemeIzleri();

        // Arka planda düzenli güncelleme denetimi.
        guncellemeDongusuBaslat();
    }

    /**
     * Uygulama ikonunu program içinde çizer (gradyanlı baş ve gövde figürü);
     * tepsi ve pencere ikonları için kullanılır.
     */
    static BufferedImage uygulamaIkonu(int size) {
        // ARGB keeps the pixels around the drawn shapes transparent.
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);

        // Shapes are written in a 100 by 100 unit canvas scaled by size/100, so the 32-pixel icon
        // uses a factor of 0.32; the translate then moves the whole figure 1.5 units to the left.
        double s = size / 100.0;
        g.scale(s, s);
        g.translate(-1.5, 0);

        // The head circle and the body path both use this four-stop gradient, running diagonally
        // from (28,12) to (72,92) in canvas units.
        g.setPaint(new LinearGradientPaint(
            28f, 12f, 72f, 92f,
            new float[]{0f, 0.42f, 0.72f, 1f},
            new Color[]{new Color(0x38BDF8), new Color(0xA855F7), new Color(0x6D4EE3), new Color(0x2563EB)}));
        g.fill(new Ellipse2D.Double(38, 7.7, 25, 25));

        // The body outline is one closed path of cubic curves that starts and ends at (40.8,
        // 44.8); it is filled with the gradient set above.
        Path2D.Double figur = new Path2D.Double();
        figur.moveTo(40.8, 44.8);
        figur.curveTo(45.2, 40.2, 51.4, 38.6, 56.8, 39.4);
        figur.curveTo(61.4, 40.1, 63.4, 44.0, 63.0, 50.4);
        figur.curveTo(62.5, 59.8, 62.0, 69.2, 62.6, 76.4);
        figur.curveTo(63.0, 80.8, 65.4, 82.8, 69.0, 82.4);
        figur.curveTo(72.8, 82.0, 74.0, 86.8, 69.4, 89.6);
        figur.curveTo(62.4, 93.8, 48.8, 93.8, 42.2, 89.2);
        figur.curveTo(37.4, 85.8, 36.6, 79.8, 37.4, 70.6);
        figur.curveTo(38.2, 61.6, 39.0, 56.2, 38.2, 53.0);
        figur.curveTo(37.4, 49.8, 36.4, 49.4, 40.8, 44.8);
        figur.closePath();
        g.fill(figur);
        // Disposing releases the graphics context; the image keeps everything drawn into it.
        g.dispose();
        return image;
    }

    /** Tepsi simgesini kurar: ikon, sağ tık menüsü, açılış baloncuğu. */
    static void trayKur() {
        try {
            // Without tray support the method returns quietly and the agent runs without an icon;
            // signing still works over HTTP.
            if (!SystemTray.isSupported()) return;
            BufferedImage img = uygulamaIkonu(32);

            PopupMenu menu = new PopupMenu();
            MenuItem durum = new MenuItem("Kartı kontrol et");
            // Card probing runs on its own thread because menu actions arrive on the AWT event
            // thread and kartSaglayici can block while loading native libraries; results come back
            // through bilgi and uyari, which post to the event thread.
            durum.addActionListener(e -> new Thread(() -> {
                try { kartSaglayici();
                    String pin = pinHatirlandiMi(System.currentTimeMillis())
                        ? "\nŞifre hafızası: Aktif" : "\nŞifre hafızası: Kayıtlı şifre yok";
                    bilgi("Kart bulundu:\n" + KART_ADI + pin + "\n\nİmzalamaya hazırsınız."); }
                catch (Exception ex) {
                    uyari("Kart bulunamadı.\n\n" + ex.getMessage()); }
            }).start());
            MenuItem pinTazele = new MenuItem("Şifreyi tazele");
            // Runs off the event thread so the menu does not freeze while the card is opened; a
            // cancelled dialog gives a message containing iptal and is ignored without any
            // warning.
            pinTazele.addActionListener(e -> new Thread(() -> {
                try {
                    PinTazeleSonuc sonuc = pinDogrulaVeTazele();
                    String imzaci = sonuc.imzaciAdi.isEmpty() ? "" : "\nİmzacı: " + sonuc.imzaciAdi;
                    if (sonuc.hatirlandi) {
                        bilgi("Kart şifresi doğrulandı ve hafızaya alındı." + imzaci);
                    } else {
                        bilgi("Kart şifresi doğrulandı (hafızaya kaydedilmedi)." + imzaci);
                    }
                } catch (Exception ex) {
                    // String.valueOf turns a null message into the text null, so the iptal check
                    // cannot throw.
                    String mesaj = String.valueOf(ex.getMessage());
                    if (!mesaj.toLowerCase(Locale.ROOT).contains("iptal")) uyari(mesaj);
                }
            }, "tepsi-pin-tazele").start());
            MenuItem pinUnut = new MenuItem("Hatırlanan şifreyi unut");
            // The state is read before clearing so the message can tell the user whether a PIN was
            // actually stored.
            pinUnut.addActionListener(e -> new Thread(() -> {
                boolean varDi = pinHatirlandiMi(System.currentTimeMillis());
                pinUnut();     // bellek + kasa kaydını siler
                if (varDi) {
                    bilgi("Hatırlanan kart şifresi temizlendi.\nSonraki imzada şifre tekrar sorulacaktır.");
                } else {
                    bilgi("Şu an hafızada kayıtlı kart şifresi bulunmuyor.");
                }
            }).start());
            MenuItem hakkinda = new MenuItem("Hakkında");
            // Runs directly on the event thread because bilgi only queues the dialog.
            hakkinda.addActionListener(e -> bilgi("imzaly İmza Aracı"
                    + (SURUM.isEmpty() ? "" : " — sürüm " + SURUM)
                    + "\n\nBu araç, tarayıcıdan gelen imza isteğini\ne-imza kartınıza iletir.\n\nDinlenen adres: 127.0.0.1:8720\nİzinli siteler: " + ALLOWED));
            MenuItem guncellemeBak = new MenuItem("Güncellemeleri denetle");
            guncellemeBak.addActionListener(e -> new Thread(() -> {
                // guncellemeDenetle(true) skips the idle wait but still waits up to a minute for
                // running signatures, which is why it runs on a separate thread. Any result other
                // than guncel, gelistirme and uygulaniyor is shown as a warning, including suruyor
                // and kurulum-gerekli.
                String sonuc = guncellemeDenetle(true);
                if ("guncel".equals(sonuc)) bilgi("İmza aracınız güncel"
                        + (SURUM.isEmpty() ? "." : " (sürüm " + SURUM + ")."));
                else if ("gelistirme".equals(sonuc))
                    bilgi("Geliştirme çalıştırması — kendini güncelleme kapalı.");
                else if (!"uygulaniyor".equals(sonuc))
                    uyari("Güncelleme denetimi tamamlanamadı:\n" + sonuc);
                // uygulanıyor: araç birazdan kapanıp yenisiyle açılacak.
            }).start());
            MenuItem cikis = new MenuItem("Çıkış");
            // System.exit ends the HTTP server and every background thread together.
            cikis.addActionListener(e -> System.exit(0));
            menu.add(durum);
            menu.add(pinTazele);
            menu.add(pinUnut);
            menu.add(guncellemeBak);
            menu.add(hakkinda);
            menu.addSeparator();
            menu.add(cikis);

            // TRAY stays null if anything before this point fails; guncellemeDenetle and
            // guncellemeIzleri check for null before showing balloons.
            TRAY = new TrayIcon(img, "imzaly İmza Aracı — çalışıyor", menu);
            TRAY.setImageAutoSize(true);
            SystemTray.getSystemTray().add(TRAY);
            TRAY.displayMessage("imzaly İmza Aracı",
                "Çalışıyor. Tarayıcıdan imzalayabilirsiniz.", TrayIcon.MessageType.INFO);
        } catch (Exception e) {
            // Tepsi kurulamasa da araç çalışmalı; kullanıcı simge olmadan da imzalar.
            System.err.println("tepsi simgesi kurulamadi: " + e.getMessage());
        }
    }

    /**
     * Set once by trayKur; null when the tray is unsupported or setup failed.
     */
    static TrayIcon TRAY;

    /** Bilgi ve uyarı mesajlarını her pencerenin üstünde gösterir. */
    static void bilgi(String mesaj) {
        // Posting to the event thread lets callers on any thread show a message without blocking;
        // the method returns before the user closes the dialog.
        SwingUtilities.invokeLater(() -> ustPencere(mesaj, "imzaly", JOptionPane.INFORMATION_MESSAGE));
    }
    static void uyari(String mesaj) {
        SwingUtilities.invokeLater(() -> ustPencere(mesaj, "imzaly", JOptionPane.WARNING_MESSAGE));
    }

    /**
     * Mesajı, her pencerenin üstünde kalan 1x1 boyutlu çerçevesiz bir dayanak
     * pencereye bağlı olarak gösterir; böylece diğer pencerelerin arkasında kalmaz.
     */
    static void ustPencere(String mesaj, String baslik, int tur) {
        // Must run on the event thread; both callers post it with invokeLater. A new anchor frame
        // is made for each message and disposed once the modal dialog returns, so no window is
        // left behind.
        final JFrame dayanak = new JFrame();
        dayanak.setAlwaysOnTop(true);
        dayanak.setUndecorated(true);
        dayanak.setSize(1, 1);
        dayanak.setLocationRelativeTo(null);
        dayanak.setVisible(true);
        dayanak.toFront();
        // showMessageDialog blocks until the user closes it; the always-on-top 1x1 parent carries
        // the dialog above other applications' windows.
        JOptionPane.showMessageDialog(dayanak, mesaj, baslik, tur);
        dayanak.dispose();
    }

    /** Metni JSON dizgesi olarak kaçışlar; diğer denetim karakterleri boşluk olur. */
    static String jsonStr(String s) {
        // Example: a"b\c followed by a newline becomes "a\"b\\c\n" with the surrounding quotes.
        // Tab and carriage return become spaces, not escapes, and every character at 0x20 or
        // above, including non-ASCII letters, passes through unchanged.
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"') b.append("\\\"");
            else if (c == '\\') b.append("\\\\");
            else if (c == '\n') b.append("\\n");
            else if (c < 0x20) b.append(' ');
            else b.append(c);
        }
        return b.append("\"").toString();
    }

    // ── Paket sürümü ───────────────────────────────────────────────
    /** Bu paketin sürümü; surum.txt'den okunur, yoksa "" (eski kurulum). */
    static String SURUM = "";

    /**
     * surum.txt'yi çalışma dizininde ve jar'ın yanında arar; biçimi tanınan
     * ilkini kullanır.
     */
    static void loadSurum() {
        // The working directory comes first, then the jar's directory. The first file that
        // normalizes to a non-empty version wins; unreadable or unrecognized files only move the
        // search on to the next candidate.
        List<Path> adaylar = new ArrayList<>();
        adaylar.add(Paths.get("surum.txt"));
        try {
            // When running from a classes directory the code source is that directory, so its
            // parent is searched instead; any failure here only drops the second candidate.
            File jar = new File(LocalAgent.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            File dizin = jar.getParentFile();
            if (dizin != null) adaylar.add(dizin.toPath().resolve("surum.txt"));
        } catch (Exception ignore) {}
        for (Path p : adaylar) {
            try {
                if (p == null || !Files.exists(p)) continue;
                // Services.surumNormal decides which formats are accepted; an empty result means
                // the content was not recognized.
                String s = Services.surumNormal(new String(Files.readAllBytes(p), StandardCharsets.UTF_8));
                if (s.isEmpty()) {
                    System.err.println("surum.txt bicimi taninmadi, yok sayildi: " + p);
                    continue;
                }
                SURUM = s;
                break;
            } catch (Exception e) {
                System.err.println("surum.txt okunamadi (" + p + "): " + e.getMessage());
            }
        }
        // An empty SURUM makes surumYeniMi treat every published version as newer.
        System.out.println("Paket surumu: " + (SURUM.isEmpty() ? "bilinmiyor (eski kurulum)" : SURUM));
    }

    // ── İzinli origin'ler ──────────────────────────────────────────
    // Gömülü portal origin'leri her zaman izinlidir; agent-origins.txt bunlara eklenir.
    static final String[] PORTAL_ORIGINS = {
        "https://hukuk.portal.example",
        "https://arabulucu.portal.example",
        "https://icra.portal.example",
        "https://musavir.portal.example",
        "https://marka.portal.example",
        "https://turkpatent.portal.example",
    };

    /**
     * Builds ALLOWED in a fixed order: two local development origins, the built-in portal origins,
     * then entries from the first readable origin file among the explicit path, the working
     * directory and the jar's directory. Only one file is used; later candidates are ignored once
     * one loads. Lines are trimmed, blank and # lines skipped, and duplicates dropped.
     */
    static void loadOrigins(String override) {
        // Yerel geliştirme origin'leri.
        ALLOWED.add("http://127.0.0.1:8090");
        ALLOWED.add("http://localhost:8090");

        ALLOWED.addAll(Arrays.asList(PORTAL_ORIGINS));
        List<Path> aday = new ArrayList<>();
        if (override != null) aday.add(Paths.get(override));
        aday.add(Paths.get("agent-origins.txt"));
        try { // jar'ın yanında da ara
            File jar = new File(LocalAgent.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            File dizin = jar.getParentFile();
            if (dizin != null) aday.add(dizin.toPath().resolve("agent-origins.txt"));
        } catch (Exception ignore) {}

        // Okunabilen ilk dosya kullanılır.
        boolean yuklendi = false;
        for (Path p : aday) {
            try {
                if (p == null || !Files.exists(p)) continue;
                // readAllLines reads the whole file before any line is added, so a decoding error
                // leaves ALLOWED as it was and the next candidate file is tried.
                for (String satir : Files.readAllLines(p, StandardCharsets.UTF_8)) {
                    String t = satir.trim();
                    if (t.isEmpty() || t.startsWith("#")) continue;
                    if (!ALLOWED.contains(t)) ALLOWED.add(t);
                }
                yuklendi = true;
                System.out.println("Origin dosyasi: " + p.toAbsolutePath());
                break;
            } catch (Exception e) {
                System.err.println("origin dosyasi okunamadi (" + p + "): " + e.getMessage());
            }
        }
        if (!yuklendi) System.out.println("UYARI: agent-origins.txt bulunamadi, yalniz yerel ve portal origin'leri izinli.");
        System.out.println("Izinli origin'ler: " + ALLOWED);
    }

    /**
     * Lenient check used by /status, /kart, /pin/tazele, the editor endpoints and /guncelle: a
     * request that sends an Origin must match ALLOWED exactly, and a request without one passes.
     */
    static boolean izinliOrigin(HttpExchange ex) {
        // Origin başlığı yoksa ya da izinli listedeyse kabul edilir.
        String o = ex.getRequestHeaders().getFirst("Origin");
        return o == null || ALLOWED.contains(o);
    }

    /**
     * Only echoes the request's own origin, and only when it is listed, never a wildcard; an
     * unlisted origin gets no CORS headers, so the browser withholds the response from the page
     * even when the handler answers.
     */
    static void cors(HttpExchange ex) {
        String o = ex.getRequestHeaders().getFirst("Origin");
        if (o == null) return;                        // başlık yok → CORS başlığı gerekmez
        if (!ALLOWED.contains(o)) return;             // izinsiz origin → izin başlığı EKLENMEZ
        ex.getResponseHeaders().add("Access-Control-Allow-Origin", o);
        ex.getResponseHeaders().add("Access-Control-Allow-Headers", "Content-Type");
        ex.getResponseHeaders().add("Access-Control-Allow-Methods", "POST, OPTIONS");
        // Chrome'un Private Network Access ön denetimine izin verir.
        ex.getResponseHeaders().add("Access-Control-Allow-Private-Network", "true");
        // Lets the browser cache a preflight result for 600 seconds.
        ex.getResponseHeaders().add("Access-Control-Max-Age", "600");
    }

    /** İzinli değilse 403 döner ve true verir; çağıran hemen return etmeli. */
    static boolean origindenKesildi(HttpExchange ex) throws IOException {
        // Sends the 403 itself, so callers must return without writing anything else to the
        // exchange.
        if (izinliOrigin(ex)) return false;
        String o = ex.getRequestHeaders().getFirst("Origin");
        System.err.println("REDDEDILDI - izinsiz origin: " + (o == null ? "(yok)" : o));
        send(ex, 403, "text/plain; charset=utf-8", "izinsiz origin".getBytes(StandardCharsets.UTF_8));
        return true;
    }

    /**
     * Kartı ve PIN'i kullanan uçlar için: Origin başlığı yoksa da 403 (tarayıcı, başka bir sitenin
     * resim yüklemesi gibi basit GET isteklerinde Origin göndermez).
     */
    static boolean originsizKesildi(HttpExchange ex) throws IOException {
        // With an Origin header present this behaves exactly like origindenKesildi; only the
        // missing-header case differs.
        if (ex.getRequestHeaders().getFirst("Origin") != null) return origindenKesildi(ex);
        System.err.println("REDDEDILDI - Origin basligi yok: " + ex.getRequestURI().getPath());
        send(ex, 403, "text/plain; charset=utf-8", "izinsiz origin".getBytes(StandardCharsets.UTF_8));
        return true;
    }

    /**
     * Handles POST /sign. The body holds one or two Base64 lines: the first is the content to sign
     * and the optional second an existing detached CMS signature whose signers are kept. The reply
     * is the DER-encoded CMS with status 200, or status 500 with the error text; a cancelled PIN
     * dialog also ends up as 500.
     */
    static void sign(HttpExchange ex) throws IOException {
        cors(ex);
        if (originsizKesildi(ex)) return;
        if ("OPTIONS".equals(ex.getRequestMethod())) { send(ex, 204, "text/plain", new byte[0]); return; }
        // SON_IS is stamped at both start and end, so the idle window before an automatic update
        // counts from when the last signature finished.
        SON_IS = System.currentTimeMillis();
        AKTIF_IMZA.incrementAndGet(); // güncelleme döngüsü, bu iş bitene dek kuruluma başlamaz
        try {
            // gövde: 1. satır imzalanacak içerik (base64), isteğe bağlı 2. satır
            // korunacak mevcut CMS imzası (base64).
            String govde = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
            // Splitting on \n and trimming each part also accepts \r\n line endings; a missing or
            // blank second line means a fresh signature with no earlier signers.
            String[] p = govde.split("\n");
            byte[] mevcutImza = p.length > 1 && !p[1].trim().isEmpty()
                ? Base64.getDecoder().decode(p[1].trim()) : null;
            // Invalid Base64 throws IllegalArgumentException, which lands in the 500 branch with
            // its message.
            send(ex, 200, "application/octet-stream", doSign(Base64.getDecoder().decode(p[0].trim()), mevcutImza));
        } catch (Exception e) {
            send(ex, 500, "text/plain; charset=utf-8",
                ("imza hatasi: " + e.getMessage()).getBytes(StandardCharsets.UTF_8));
        } finally {
            // The finally keeps AKTIF_IMZA balanced on every path, so guncellemeDenetle never
            // waits on a request that has already ended.
            AKTIF_IMZA.decrementAndGet();
            SON_IS = System.currentTimeMillis();
        }
    }

    // ── UYAP Doküman Editörü ile taslak düzenleme ─────────────────────────
    static final String[] EDITOR_YOLLARI_WIN = {
        "C:\\Uyap\\Uyap Kelime Islemci\\Uyap Dok\u00fcman Edit\u00f6r\u00fc.exe",
        "C:\\Uyap\\Uyap Kelime Islemci\\Uyap Dok\u00fcman Edit\u00f6r\u00fc x86.exe",
        "C:\\Program Files\\Uyap\\Uyap Kelime Islemci\\Uyap Dok\u00fcman Edit\u00f6r\u00fc.exe",
        "C:\\Program Files (x86)\\Uyap\\Uyap Kelime Islemci\\Uyap Dok\u00fcman Edit\u00f6r\u00fc.exe"
    };
    /**
     * Only one draft is tracked at a time: each /editor/ac replaces these fields and /editor/durum
     * reads them, both from the HTTP handler thread.
     */
    static File EDITOR_DOSYA;        // açılan taslak (geçici dosya)
    /**
     * Modification time in milliseconds at the last accepted state; only a newer time triggers a
     * content check.
     */
    static long EDITOR_ZAMAN;        // son bilinen değiştirme zamanı
    /**
     * Base64 SHA-256 of the content last downloaded or sent back; compared so that saving without
     * edits is not reported as a change.
     */
    static String EDITOR_OZET;       // son bilinen içerik özeti (içerik gerçekten değişti mi)
    /**
     * Holds the launched process, which on the open -a path is the open command rather than the
     * editor; it stays null when Desktop.open is used.
     */
    static Process EDITOR_SUREC;     // editör süreci (null = süreç takibi yok)

    // İndirilen ve geri okunan taslak için azami boyut (20 MiB).
    static final long EDITOR_AZAMI_BOY = 20 * 1024 * 1024;

    /**
     * On macOS the list is built on each call so the per-user Applications folder under user.home
     * is included; an empty user.home only yields a path that does not exist.
     */
    static String[] editorYollari(boolean mac) {
        if (!mac) return EDITOR_YOLLARI_WIN;
        String ev = System.getProperty("user.home", "");
        return new String[] {
            "/Applications/Uyap Dok\u00fcman Edit\u00f6r\u00fc.app/Contents/MacOS/Uyap Dok\u00fcman Edit\u00f6r\u00fc",
            "/Applications/UYAP Dok\u00fcman Edit\u00f6r\u00fc.app/Contents/MacOS/UYAP Dok\u00fcman Edit\u00f6r\u00fc",
            "/Applications/Uyap Dokuman Editoru.app/Contents/MacOS/JavaApplicationStub",
            ev + "/Applications/Uyap Dok\u00fcman Edit\u00f6r\u00fc.app/Contents/MacOS/Uyap Dok\u00fcman Edit\u00f6r\u00fc"
        };
    }

    /** POST /editor/ac — portalın verdiği taslak UDF'yi indirip UYAP editöründe açar. */
    static void editorAc(HttpExchange ex) throws IOException {
        cors(ex);
        // Uses the lenient check, so a request without Origin may open a draft, but only from a
        // URL that indirmeAdresiUygun ties to an allowed origin.
        if (origindenKesildi(ex)) return;
        if ("OPTIONS".equals(ex.getRequestMethod())) { send(ex, 204, "text/plain", new byte[0]); return; }
        if (!"POST".equals(ex.getRequestMethod())) { editorYanit(ex, 405, false, "yalnız POST", null); return; }
        SON_IS = System.currentTimeMillis();
        try {
            String govde = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
            String url = jsonAlan(govde, "url");
            if (url == null || !indirmeAdresiUygun(url)) {
                editorYanit(ex, 403, false, "adres izinli değil", null); return; }
            // indir returns null for any status other than 200, including redirects, and for
            // bodies over 20 MiB.
            byte[] udf = indir(url);
            // Anything shorter than 64 bytes is rejected as not a usable draft and answered with
            // 502.
            if (udf == null || udf.length < 64) { editorYanit(ex, 502, false, "taslak indirilemedi", null); return; }

            // A millisecond timestamp in the temp file name keeps drafts from separate requests
            // apart.
            File dosya = new File(System.getProperty("java.io.tmpdir"),
                "imzala-taslak-" + System.currentTimeMillis() + ".udf");
            try (FileOutputStream fs = new FileOutputStream(dosya)) { fs.write(udf); }
            // Tracking state is reset before the editor starts, so a poll arriving during launch
            // compares against the fresh download; EDITOR_ZAMAN takes the file's own timestamp
            // after writing, so only a later save counts as a change.
            EDITOR_DOSYA = dosya;
            EDITOR_ZAMAN = dosya.lastModified();
            EDITOR_OZET = ozet(udf);
            EDITOR_SUREC = null;

            String editorHata = editorBaslat(dosya);
            if (editorHata != null) { editorYanit(ex, 500, false, editorHata, null); return; }
            // Only the file name goes back to the page, never the temp directory path.
            editorYanit(ex, 200, true, null, dosya.getName());
        } catch (Exception e) {
            editorYanit(ex, 500, false, kisaHata(e), null);
        }
    }

    /** Editörü başlatır; başarıysa hata null, değilse açıklama döner. */
    static String editorBaslat(File dosya) {
        // Bilinen kurulum yolları sırayla denenir; olmazsa macOS'ta open -a, en sonda sistem varsayılanı.
        for (String e : editorYollari(MAC)) {
            File f = new File(e);
            if (f.isFile()) {
                try {
                    // The draft path is passed as the argument and the working directory is set to
                    // the executable's folder; the first path that starts wins, and a start
                    // failure moves on to the next one.
                    EDITOR_SUREC = new ProcessBuilder(f.getAbsolutePath(), dosya.getAbsolutePath())
                        .directory(f.getParentFile()).start();
                    return null;
                } catch (Exception ex) {
                    System.err.println("editor baslatilamadi (" + e + "): " + ex.getMessage());
                }
            }
        }
        if (MAC) {
            for (String app : new String[] {
                "/Applications/Uyap Dok\u00fcman Edit\u00f6r\u00fc.app",
                "/Applications/UYAP Dok\u00fcman Edit\u00f6r\u00fc.app",
                System.getProperty("user.home", "") + "/Applications/Uyap Dok\u00fcman Edit\u00f6r\u00fc.app"
            }) {
                if (new File(app).isDirectory()) {
                    try {
                        // open -a asks the system to open the file with that application bundle;
                        // success here only means the open command itself started.
                        EDITOR_SUREC = new ProcessBuilder("/usr/bin/open", "-a", app, dosya.getAbsolutePath()).start();
                        return null;
                    } catch (Exception ex) {
                        System.err.println("mac open -a hatasi (" + app + "): " + ex.getMessage());
                    }
                }
            }
        }
        // Last resort: Desktop.open hands the file to whatever application the system associates
        // with its extension.
        try {
            if (!Desktop.isDesktopSupported())
                return "UYAP Dok\u00fcman Edit\u00f6r\u00fc bulunamad\u0131 \u2014 kurulu mu?";
            Desktop.getDesktop().open(dosya);
            return null;
        } catch (Exception ex) {
            System.err.println("Desktop.open hatasi: " + ex.getMessage());
            return "UYAP Dok\u00fcman Edit\u00f6r\u00fc bulunamad\u0131 \u2014 kurulu mu?";
        }
    }

    /** GET /editor/durum — taslak değiştiyse yeni UDF'yi (Base64) döner; değilse {"degisti":false}. */
    static void editorDurum(HttpExchange ex) throws IOException {
        // Polling endpoint for GET /editor/durum. A change is reported at most once per distinct
        // content: the modification time must advance, the file must stay unchanged for 250 ms,
        // and its SHA-256 must differ from the recorded one. Any error is answered as no change,
        // so the page simply keeps polling.
        cors(ex);
        if (origindenKesildi(ex)) return;
        if ("OPTIONS".equals(ex.getRequestMethod())) { send(ex, 204, "text/plain", new byte[0]); return; }
        SON_IS = System.currentTimeMillis();   // düzenleme sürerken güncelleme ertelensin
        File dosya = EDITOR_DOSYA;
        // With no draft opened, or after the temp file has been deleted, the answer is always no
        // change.
        if (dosya == null || !dosya.isFile()) {
            send(ex, 200, "application/json", "{\"degisti\":false}".getBytes()); return; }
        try {
            long son = dosya.lastModified();
            long boyut = dosya.length();
            // Değiştirme zamanı ilerlemediyse ya da dosya boşsa okumaya gerek yok.
            if (son <= EDITOR_ZAMAN || boyut <= 0) {
                send(ex, 200, "application/json", "{\"degisti\":false}".getBytes()); return;
            }
            // Kayıt sürüyor olabilir; kısa bekleyip zaman ve boyutun sabitlendiğini denetle.
            try { Thread.sleep(250); } catch (InterruptedException ig) { /* yut */ }
            // Example: an editor writing in chunks may show a size of 10,000 and then 25,000
            // bytes; a difference across the 250 ms pause means the save is still in progress.
            if (dosya.lastModified() != son || dosya.length() != boyut) {
                // Hâlâ yazılıyor; sonraki yoklamada bakılır.
                send(ex, 200, "application/json", "{\"degisti\":false}".getBytes()); return; }
            byte[] udf = Files.readAllBytes(dosya.toPath());
            // The limit is checked after reading, so an oversized file is read once per poll;
            // EDITOR_ZAMAN is not advanced, so the next poll checks it again.
            if (udf.length > EDITOR_AZAMI_BOY) {
                send(ex, 200, "application/json", "{\"degisti\":false,\"hata\":\"dosya cok buyuk\"}".getBytes()); return; }
            String ozet = ozet(udf);
            if (ozet.equals(EDITOR_OZET)) {       // dokunuldu ama içerik aynı
                // Advancing only the time means an untouched file is not reread on every poll
                // after a save without edits.
                EDITOR_ZAMAN = son;
                send(ex, 200, "application/json", "{\"degisti\":false}".getBytes()); return; }
            EDITOR_ZAMAN = son;                   // bir sonraki yoklamada tekrar gönderme
            EDITOR_OZET = ozet;
            // The whole file travels as Base64 inside JSON, so a 20 MiB draft becomes roughly 27
            // MiB of text.
            send(ex, 200, "application/json; charset=utf-8",
                ("{\"degisti\":true,\"udf\":\"" + Base64.getEncoder().encodeToString(udf) + "\"}").getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            send(ex, 200, "application/json", "{\"degisti\":false}".getBytes());
        }
    }

    // ── taslak indir / içerik karması / küçük JSON araçları ───────────────────

    /** İndirme adresi sadece izinli bir origin'in taslak yolu mu? (keyfi URL'yi indirtme) */
    static boolean indirmeAdresiUygun(String url) {
        // Requires the URL to start with an allowed origin followed directly by /taslak/, so a
        // host such as hukuk.portal.example.other cannot match by prefix. The remainder must be 1
        // to 64 letters, digits, underscores or hyphens, which rules out further slashes, queries
        // and fragments: .../taslak/abc_123 passes, .../taslak/abc?x=1 fails. The first origin
        // whose prefix matches decides the result.
        for (String o : ALLOWED) {
            if (url.startsWith(o + "/taslak/")) {
                String kalan = url.substring((o + "/taslak/").length());
                return !kalan.isEmpty() && kalan.length() <= 64 && kalan.matches("[A-Za-z0-9_\\-]+");
            }
        }
        return false;
    }

    /** Adresi indirir (yönlendirme yok, boyut sınırlı); 200 dışı ya da sınır aşımında null. */
    static byte[] indir(String url) throws IOException {
        // Timeouts are 15 seconds to connect and 60 seconds to read; redirects are not followed,
        // so a 3xx answer also gives null.
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setConnectTimeout(15000); c.setReadTimeout(60000);
        c.setInstanceFollowRedirects(false);
        if (c.getResponseCode() != 200) return null;
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        try (InputStream in = c.getInputStream()) {
            byte[] buf = new byte[8192];
            int n;
            // The size is checked after each chunk of up to 8192 bytes, so reading stops soon
            // after crossing 20 MiB instead of buffering the whole body.
            while ((n = in.read(buf)) > 0) {
                b.write(buf, 0, n);
                if (b.size() > EDITOR_AZAMI_BOY) return null;
            }
        }
        return b.toByteArray();
    }

    /** İçeriğin SHA-256 karması (Base64) — değişti mi sezgisi için. */
    static String ozet(byte[] b) {
        // If SHA-256 were unavailable the byte count would be used instead, and then only a size
        // change would count as a change.
        try { return Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(b)); }
        catch (Exception e) { return String.valueOf(b.length); }
    }

    /** Düz JSON gövdesinden tek bir metin alanını alır (yeterli, harici bağımlılık yok). */
    static String jsonAlan(String json, String anahtar) {
        Matcher m = Pattern.compile("\"" + anahtar + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"")
            .matcher(json == null ? "" : json);
        if (!m.find()) return null;
        return m.group(1).replace("\\/", "/").replace("\\\"", "\"").replace("\\\\", "\\");
    }

    /** Editör uçları için küçük JSON yanıtı (hata metinlerini güvenli kaçışlar). */
    static void editorYanit(HttpExchange ex, int kod, boolean ok, String hata, String dosya) throws IOException {
        // Example: code 403 with hata "adres izinli değil" sends {"ok":false,"hata":"adres izinli
        // değil"}; a null hata or dosya leaves that field out.
        StringBuilder b = new StringBuilder("{\"ok\":").append(ok);
        if (hata != null) b.append(",\"hata\":").append(jsonStr(hata));
        if (dosya != null) b.append(",\"dosya\":").append(jsonStr(dosya));
        b.append("}");
        send(ex, kod, "application/json; charset=utf-8", b.toString().getBytes(StandardCharsets.UTF_8));
    }

    // Hatırlanan PIN süresi (30 gün) ve pencerede "hatırla" kutusunun varsayılanı.
    static final long PIN_HATIRLAMA_SURESI_MS = 2_592_000_000L;
    /**
     * Initial state of the remember checkbox; if the user leaves it checked, a successful
     * signature or PIN check stores the PIN for the full remembering period.
     */
    static final boolean PIN_VARSAYILAN_HATIRLA = true;

    // Hatırlanan PIN durumunu korur.
    private static final Object PIN_KILIDI = new Object();

    // Hatırlanan PIN bellekte süreç içi AES-GCM anahtarıyla şifreli tutulur;
    // ayrıca Windows DPAPI / macOS Keychain kasasına yazılarak yeniden başlatmada korunur.
    private static SecretKey PIN_BELLEK_ANAHTAR;
    /**
     * Layout is a 12-byte random IV followed by the GCM ciphertext and its 16-byte tag; a
     * six-digit PIN gives 12 + 6 + 16 = 34 bytes. The array is zeroed before it is replaced or
     * dropped.
     */
    private static byte[] PIN_SIFRELI_VERI;
    /**
     * Expiry in epoch milliseconds; 0 means nothing is remembered.
     */
    private static volatile long PIN_BITIS_MS = 0L;
    /**
     * Driver display name recorded together with the PIN; an empty value matches any card in
     * hatirlananPinAl.
     */
    private static volatile String PIN_KART_ADI = "";
    // Son imzacının sertifika adı (PIN penceresi başlığında gösterilir).
    static volatile String SON_IMZACI_ADI = "";

    /**
     * Result of the PIN dialog; the caller owns the pin array and zeroes it after use.
     */
    static final class PinGiris {
        final char[] pin;
        final boolean hatirla;

        PinGiris(char[] pin, boolean hatirla) {
            this.pin = pin;
            this.hatirla = hatirla;
        }
    }

    /**
     * Pairs the encoded CMS signature with the signer's CN, normalized to an empty string when
     * there is none.
     */
    static final class ImzaCikti {
        final byte[] imzaBayt;
        final String imzaciAdi;

        ImzaCikti(byte[] imzaBayt, String imzaciAdi) {
            this.imzaBayt = imzaBayt;
            this.imzaciAdi = imzaciAdi == null ? "" : imzaciAdi;
        }
    }

    // ── Yerel veri dizini ──────
    // Son imzacı adı (son-imzaci.txt) ve PIN kasası dosyaları burada tutulur:
    // macOS'ta Application Support/imzaly, Windows'ta %LOCALAPPDATA%\imzaly,
    // o yoksa ev dizininde .imzalayici.
    static Path PIN_KASA_DIZIN_TEST_OVERRIDE = null; // yalnız testler
    /**
     * When false, pinKasadanYukle and pinHatirlaKaydet skip the OS store entirely and pinKasayiSil
     * skips the Keychain entry, though the files are still deleted; the in-memory PIN keeps
     * working.
     */
    static volatile boolean PIN_OS_KASA_ETKIN = true; // OS kasası (DPAPI/Keychain) kullanılsın mı

    /**
     * Computed on every call, so setting the test override redirects every later read and write; a
     * blank LOCALAPPDATA counts as missing.
     */
    static Path yerelVeriDizini() {
        if (PIN_KASA_DIZIN_TEST_OVERRIDE != null) return PIN_KASA_DIZIN_TEST_OVERRIDE;
        String ev = System.getProperty("user.home", ".");
        if (MAC) return Paths.get(ev, "Library", "Application Support", "imzaly");
        String yerelUygulamaVerisi = System.getenv("LOCALAPPDATA");
        if (yerelUygulamaVerisi != null && !yerelUygulamaVerisi.isBlank()) {
            return Paths.get(yerelUygulamaVerisi, "imzaly");
        }
        return Paths.get(ev, ".imzalayici");
    }

    /**
     * Sertifika konu adından ilk boş olmayan CN (2.5.4.3) değerini çıkarır;
     * yoksa "" döner. Tırnaklı değerleri ve ters bölü kaçışlarını çözer.
     */
    static String sertifikaCnCikar(String konu) {
        // Parses comma- or semicolon-separated key=value pairs from left to right and returns the
        // first non-empty CN. Example: SERIALNUMBER=123, CN=Example Signer, C=TR gives Example
        // Signer after skipping the serial number pair. A quoted value keeps separators, so
        // CN="Doe, J" gives Doe, J, and a backslash takes the next character literally.
        if (konu == null || konu.isBlank()) return "";
        int i = 0;
        int n = konu.length();
        while (i < n) {
            while (i < n && (konu.charAt(i) == ' ' || konu.charAt(i) == ',' || konu.charAt(i) == ';')) i++;
            int eq = konu.indexOf('=', i);
            // A segment without = ends the scan, so any trailing text after the last pair is
            // ignored.
            if (eq < 0) break;
            String anahtar = konu.substring(i, eq).trim();
            i = eq + 1;
            while (i < n && konu.charAt(i) == ' ') i++;
            StringBuilder deger = new StringBuilder();
            if (i < n && konu.charAt(i) == '"') { // tırnaklı değer
                i++;
                while (i < n) {
                    char c = konu.charAt(i++);
                    if (c == '\\' && i < n) deger.append(konu.charAt(i++));
                    else if (c == '"') break;
                    else deger.append(c);
                }
                while (i < n && konu.charAt(i) != ',' && konu.charAt(i) != ';') i++;
            } else { // düz değer: ilk ayıraca kadar
                while (i < n && konu.charAt(i) != ',' && konu.charAt(i) != ';') {
                    char c = konu.charAt(i++);
                    if (c == '\\' && i < n) deger.append(konu.charAt(i++));
                    else deger.append(c);
                }
            }
            // The key matches CN in any letter case or the bare OID form; a CN that is empty after
            // trimming is skipped and the scan continues to later pairs.
            if ("CN".equalsIgnoreCase(anahtar) || "2.5.4.3".equals(anahtar)) {
                String cn = deger.toString().trim();
                if (!cn.isEmpty()) return cn;
            }
        }
        return "";
    }

    /** Bilinen imzacı adını hem bellekte hem yerel veri dizininde günceller. */
    static void imzaciBilgisiGuncelle(String imzaciAdi) {
        // Blank names are ignored, so a certificate without a CN never wipes the known signer
        // name.
        if (imzaciAdi == null || imzaciAdi.isBlank()) return;
        String temiz = imzaciAdi.trim();
        SON_IMZACI_ADI = temiz;
        try {
            Path dizin = yerelVeriDizini();
            Files.createDirectories(dizin);
            // Write errors are swallowed; the in-memory name is already updated, so only
            // persistence across restarts is lost.
            Files.write(dizin.resolve("son-imzaci.txt"), temiz.getBytes(StandardCharsets.UTF_8));
        } catch (Exception ignore) {}
    }

    /**
     * Açılışta son imzacı adını dosyadan okur. Bulunamazsa Windows'ta arka
     * planda kullanıcı sertifika deposundaki ilk uygun sertifikanın CN'sini alır.
     */
    static void sonImzaciYukleVeDenetle() {
        try {
            Path iz = yerelVeriDizini().resolve("son-imzaci.txt");
            if (Files.isRegularFile(iz)) {
                String ad = new String(Files.readAllBytes(iz), StandardCharsets.UTF_8).trim();
                // A stored name is accepted only when it is 1 to 120 characters long after
                // trimming.
                if (!ad.isEmpty() && ad.length() <= 120) SON_IMZACI_ADI = ad;
            }
        } catch (Exception ignore) {}

        // The certificate store query is Windows only and runs only when no name is known yet.
        if (MAC || !SON_IMZACI_ADI.isEmpty()) return;
        Thread denetim = new Thread(() -> {
            try {
                // The PowerShell pipeline prints the subject of the first current-user certificate
                // that has a private key and whose subject contains both SERIALNUMBER= and CN=;
                // the UTF-8 output encoding lets non-ASCII names decode correctly in Java.
                Process islem = new ProcessBuilder("powershell", "-NoProfile", "-NonInteractive", "-WindowStyle", "Hidden", "-ExecutionPolicy", "Bypass", "-Command",
                    "[Console]::OutputEncoding=[Text.Encoding]::UTF8; "
                    + "Get-ChildItem Cert:\\CurrentUser\\My -ErrorAction SilentlyContinue | "
                    + "Where-Object { $_.HasPrivateKey -and $_.Subject -match 'SERIALNUMBER=' -and $_.Subject -match 'CN=' } | "
                    + "Select-Object -First 1 -ExpandProperty Subject").start();
                // Output is read to end of stream before waiting, so the process cannot stall on a
                // full pipe; the four-second wait only bounds the exit afterwards.
                byte[] cikti = islem.getInputStream().readAllBytes();
                islem.waitFor(4, TimeUnit.SECONDS);
                String ad = sertifikaCnCikar(new String(cikti, StandardCharsets.UTF_8).trim());
                // Emptiness is checked again because pinKasadanYukle may have filled the name from
                // store metadata while this thread was running.
                if (!ad.isEmpty() && SON_IMZACI_ADI.isEmpty()) imzaciBilgisiGuncelle(ad);
            } catch (Exception ignore) {}
        }, "son-imzaci-oku");
        // Daemon, so a slow PowerShell start never keeps the JVM alive at exit.
        denetim.setDaemon(true);
        denetim.start();
    }

    /**
     * Creates one 256-bit AES key per process on first use; callers hold PIN_KILIDI, so it is
     * created only once. The key is never persisted, which is why a remembered PIN survives a
     * restart only through the OS store.
     */
    private static SecretKey bellekAnahtariAl() throws Exception {
        if (PIN_BELLEK_ANAHTAR == null) {
            KeyGenerator anahtarUretici = KeyGenerator.getInstance("AES");
            anahtarUretici.init(256, new SecureRandom());
            PIN_BELLEK_ANAHTAR = anahtarUretici.generateKey();
        }
        return PIN_BELLEK_ANAHTAR;
    }

    /**
     * Callers must hold PIN_KILIDI. Encrypts with a fresh random IV, and only after encryption
     * succeeds swaps in the new blob, expiry and card name, so a failure leaves the previous state
     * untouched.
     */
    private static void pinBellekYaz(char[] pin, long bitisMs, String kartAdi) throws Exception {
        // PIN'in UTF-8 baytları String'e dönüştürülmeden şifrelenir; ara tamponlar sıfırlanır.
        ByteBuffer giris = StandardCharsets.UTF_8.encode(CharBuffer.wrap(pin));
        byte[] ham = new byte[giris.remaining()];
        giris.get(ham);
        // The encoder's buffer can be larger than the bytes copied out; clearing its backing array
        // removes that extra copy of the PIN.
        if (giris.hasArray()) Arrays.fill(giris.array(), (byte) 0);
        try {
            byte[] iv = new byte[12];
            // A new 96-bit IV is drawn for every encryption because GCM must not reuse an IV under
            // the same key.
            new SecureRandom().nextBytes(iv);
            Cipher sifre = Cipher.getInstance("AES/GCM/NoPadding");
            sifre.init(Cipher.ENCRYPT_MODE, bellekAnahtariAl(), new GCMParameterSpec(128, iv));
            byte[] sifreli = sifre.doFinal(ham);
            byte[] veri = new byte[iv.length + sifreli.length];
            System.arraycopy(iv, 0, veri, 0, iv.length);
            System.arraycopy(sifreli, 0, veri, iv.length, sifreli.length);
            if (PIN_SIFRELI_VERI != null) Arrays.fill(PIN_SIFRELI_VERI, (byte) 0);
            PIN_SIFRELI_VERI = veri;
            PIN_BITIS_MS = bitisMs;
            PIN_KART_ADI = kartAdi == null ? "" : kartAdi;
        } finally {
            Arrays.fill(ham, (byte) 0);
        }
    }

    /**
     * Reports whether an unexpired PIN is held, and on expiry clears memory and stored files
     * through pinUnut, so this read has a side effect. Example: stored at T, a call at T +
     * 2,592,000,000 ms or later returns false and wipes the entry.
     */
    static boolean pinHatirlandiMi(long simdi) {
        synchronized (PIN_KILIDI) {
            if (PIN_SIFRELI_VERI == null || PIN_BITIS_MS <= 0) return false;
            if (simdi >= PIN_BITIS_MS) {
                pinUnut();
                return false;
            }
            return true;
        }
    }

    /**
     * Whole seconds left, rounded down: 1,999 ms remaining gives 1, and nothing remembered or time
     * already up gives 0. Unlike pinHatirlandiMi it does not clear an expired entry.
     */
    static long pinKalanSaniye(long simdi) {
        synchronized (PIN_KILIDI) {
            if (PIN_SIFRELI_VERI == null || PIN_BITIS_MS <= simdi) return 0L;
            return (PIN_BITIS_MS - simdi) / 1000L;
        }
    }

    /**
     * Returns a fresh char array that the caller must zero, or null. A card name mismatch returns
     * null without clearing, so a PIN stored for one driver is neither tried on another nor lost;
     * an empty name on either side skips the comparison. A decryption failure clears everything.
     */
    static char[] hatirlananPinAl(String kartAdi, long simdi) {
        synchronized (PIN_KILIDI) {
            if (PIN_SIFRELI_VERI == null || PIN_BITIS_MS <= 0) return null;
            if (simdi >= PIN_BITIS_MS) {
                pinUnut();
                return null;
            }
            if (kartAdi != null && !kartAdi.isEmpty() && !PIN_KART_ADI.isEmpty()
                    && !kartAdi.equals(PIN_KART_ADI)) return null;

            byte[] ham = null;
            try {
                // Splits the blob at byte 12 back into IV and ciphertext-with-tag, the layout
                // written by pinBellekYaz.
                byte[] iv = Arrays.copyOfRange(PIN_SIFRELI_VERI, 0, 12);
                byte[] sifreli = Arrays.copyOfRange(PIN_SIFRELI_VERI, 12, PIN_SIFRELI_VERI.length);
                Cipher desifre = Cipher.getInstance("AES/GCM/NoPadding");
                desifre.init(Cipher.DECRYPT_MODE, bellekAnahtariAl(), new GCMParameterSpec(128, iv));
                ham = desifre.doFinal(sifreli);
                CharBuffer cikti = StandardCharsets.UTF_8.decode(ByteBuffer.wrap(ham));
                char[] pin = new char[cikti.remaining()];
                cikti.get(pin);
                if (cikti.hasArray()) Arrays.fill(cikti.array(), '\0');
                return pin;
            } catch (Exception e) {
                pinUnut();
                return null;
            } finally {
                // Çözülmüş baytları sıfırla.
                if (ham != null) Arrays.fill(ham, (byte) 0);
            }
        }
    }

    /**
     * Clears memory and deletes the stored copy while holding PIN_KILIDI, so other PIN readers
     * wait for the file deletion and, on macOS, for up to three seconds of the Keychain command.
     */
    static void pinUnut() {
        synchronized (PIN_KILIDI) {
            if (PIN_SIFRELI_VERI != null) Arrays.fill(PIN_SIFRELI_VERI, (byte) 0);
            PIN_SIFRELI_VERI = null;
            PIN_BITIS_MS = 0L;
            PIN_KART_ADI = "";
            pinKasayiSil();
        }
    }

    /**
     * PIN'i hemen bellekte hatırlar; OS kasasına (DPAPI/Keychain) yazma
     * arka plan iş parçacığında yapılır.
     */
    static void pinHatirlaKaydet(char[] pin, String kartAdi, String imzaciAdi, long simdi) {
        // A null or empty PIN is not remembered.
        if (pin == null || pin.length == 0) return;
        // The expiry is fixed at call time as simdi + 2,592,000,000 ms, and the same value goes
        // into memory and into the OS store.
        long bitisMs = simdi + PIN_HATIRLAMA_SURESI_MS;
        // Line breaks are replaced because the store files keep expiry, card and signer on
        // separate lines and pinKasadanYukle reads them by line index.
        String kart = kartAdi == null ? "" : kartAdi.replace('\n', ' ').replace('\r', ' ');
        String imzaci = imzaciAdi == null ? "" : imzaciAdi.replace('\n', ' ').replace('\r', ' ');

        synchronized (PIN_KILIDI) {
            try {
                pinBellekYaz(pin, bitisMs, kart);
            } catch (Exception e) {
                System.err.println("PIN bellek sifreleme hatasi: " + kisaHata(e));
                // If memory encryption fails, nothing is written to the OS store either.
                return;
            }
        }

        if (!PIN_OS_KASA_ETKIN) return;
        // Çağıran kendi dizisini sıfırlayacağı için arka plan işine ayrı bir kopya verilir;
        // kopya iş bitince sıfırlanır.
        char[] pinKopyasi = Arrays.copyOf(pin, pin.length);
        Thread kaydet = new Thread(() -> {
            try { pinKasayaYazSenkron(pinKopyasi, bitisMs, kart, imzaci); }
            finally { Arrays.fill(pinKopyasi, '\0'); }
        }, "pin-kasa-kaydet");
        // Daemon thread, so exiting the process can cut a store write short.
        kaydet.setDaemon(true);
        kaydet.start();
    }

    /** PIN kaydını Windows'ta DPAPI ile şifreleyip dosyaya, macOS'ta Keychain'e yazar. */
    static void pinKasayaYazSenkron(char[] pin, long bitisMs, String kartAdi, String imzaciAdi) {
        // Runs off the request thread and may take seconds because it starts an external process.
        // The record is the same four-field string on both platforms: on macOS it is stored
        // Base64-encoded as the Keychain password with a metadata file beside it, on Windows it is
        // DPAPI-protected and written as the fourth line of pin-kasa.dat.
        ByteBuffer giris = StandardCharsets.UTF_8.encode(CharBuffer.wrap(pin));
        byte[] pinBaytlari = new byte[giris.remaining()];
        giris.get(pinBaytlari);
        if (giris.hasArray()) Arrays.fill(giris.array(), (byte) 0);
        byte[] kutuBayti = null;
        try {
            // Base64 contains no | character, so the card name and PIN fields cannot break the
            // |-separated record even when the card name contains one.
            String pinBase64 = Base64.getEncoder().encodeToString(pinBaytlari);
            String gorunurKart = kartAdi == null ? "" : kartAdi;
            // Kayıt biçimi: imzaly-pin24|bitis|kartAdi(base64)|pin(base64)
            String kutu = "imzaly-pin24|" + bitisMs + "|"
                + Base64.getEncoder().encodeToString(gorunurKart.getBytes(StandardCharsets.UTF_8)) + "|"
                + pinBase64;
            kutuBayti = kutu.getBytes(StandardCharsets.UTF_8);

            Path dizin = yerelVeriDizini();
            Files.createDirectories(dizin);
            if (MAC) {
                // Gizli değer komut satırında görünmesin diye `security -i` girdisinden verilir.
                String kutuBase64 = Base64.getEncoder().encodeToString(kutuBayti);

                // security -i reads commands from standard input; -U updates an existing item with
                // the same service and account instead of failing on a duplicate.
                Process islem = new ProcessBuilder("/usr/bin/security", "-i").start();
                try (OutputStream stdin = islem.getOutputStream()) {
                    stdin.write(("add-generic-password -U -s net.imzala.imzaaraci.pin24s -a pin -w "
                        + kutuBase64 + "\n").getBytes(StandardCharsets.US_ASCII));
                }
                // If the command has not finished within five seconds, exitValue throws, the catch
                // logs it, and no metadata file is written.
                islem.waitFor(5, TimeUnit.SECONDS);
                // The metadata file is written only after the Keychain store succeeded, since
                // pinKasadanYukle takes the file's presence as the sign that a Keychain item
                // exists.
                if (islem.exitValue() == 0) {
                    // Meta dosyası PIN içermez: bitiş zamanı, kart adı ve imzacı adı.
                    String meta = bitisMs + "\n" + gorunurKart + "\n" + (imzaciAdi == null ? "" : imzaciAdi) + "\n";
                    Files.write(dizin.resolve("pin-kasa.meta"), meta.getBytes(StandardCharsets.UTF_8));
                }
            } else {
                String kutuBase64 = Base64.getEncoder().encodeToString(kutuBayti);
                // The script reads one Base64 line from standard input, protects it with DPAPI for
                // the current user using a fixed entropy string, and prints the result as Base64.
                // pinKasadanYukle must use the same entropy string, or Unprotect fails.
                Process islem = new ProcessBuilder("powershell", "-NoProfile", "-NonInteractive", "-WindowStyle", "Hidden", "-ExecutionPolicy", "Bypass", "-Command",
                    "Add-Type -AssemblyName System.Security; "
                    + "$g = [Console]::In.ReadLine(); "
                    + "$raw = [Convert]::FromBase64String($g); "
                    + "$ent = [Text.Encoding]::UTF8.GetBytes('imzaly-pin24-dpapi-v1'); "
                    + "$enc = [Security.Cryptography.ProtectedData]::Protect($raw, $ent, [Security.Cryptography.DataProtectionScope]::CurrentUser); "
                    + "[Console]::Out.Write([Convert]::ToBase64String($enc))").start();
                try (OutputStream stdin = islem.getOutputStream()) {
                    stdin.write((kutuBase64 + "\n").getBytes(StandardCharsets.US_ASCII));
                }
                // Output is read to the end before waiting, avoiding a stall on a full pipe;
                // exitValue is checked only when the process finished within eight seconds.
                byte[] cikti = islem.getInputStream().readAllBytes();
                boolean bitti = islem.waitFor(8, TimeUnit.SECONDS);
                if (bitti && islem.exitValue() == 0) {
                    String korunmus = new String(cikti, StandardCharsets.US_ASCII).trim();
                    if (!korunmus.isEmpty()) {
                        // Line order is fixed as expiry, card name, signer name, protected record;
                        // pinKasadanYukle reads the protected record from the fourth line.
                        String dosyaIcerigi = bitisMs + "\n" + gorunurKart + "\n" + (imzaciAdi == null ? "" : imzaciAdi) + "\n" + korunmus + "\n";
                        Files.write(dizin.resolve("pin-kasa.dat"), dosyaIcerigi.getBytes(StandardCharsets.UTF_8));
                    }
                }
            }
        } catch (Exception e) {
            System.err.println("PIN kasaya yazilamadi: " + kisaHata(e));
        } finally {
            Arrays.fill(pinBaytlari, (byte) 0);
            if (kutuBayti != null) Arrays.fill(kutuBayti, (byte) 0);
        }
    }

    /** Yeniden başlatmada kaydı açar; süresi biteni veya bozuğu sessizce yok eder. */
    static void pinKasadanYukle(long simdi) {
        // With the OS store disabled nothing is restored and nothing is deleted.
        if (!PIN_OS_KASA_ETKIN) return;
        synchronized (PIN_KILIDI) {
            try {
                // On macOS the metadata file only says that a Keychain item should exist; on
                // Windows the .dat file carries the protected record itself.
                Path dosya = yerelVeriDizini().resolve(MAC ? "pin-kasa.meta" : "pin-kasa.dat");
                if (!Files.isRegularFile(dosya)) return;
                List<String> satirlar = Files.readAllLines(dosya, StandardCharsets.UTF_8);
                // Too few lines means a damaged file: macOS needs at least the expiry line,
                // Windows all four lines.
                if (satirlar.size() < (MAC ? 1 : 4)) { pinKasayiSil(); return; }
                long bitisMs = Long.parseLong(satirlar.get(0).trim());
                // An expiry already past, or more than the remembering period plus 60,000 ms
                // ahead, is discarded. Example: with now at N, an expiry of N + 2,592,070,000
                // exceeds N + 2,592,060,000 and the record is deleted.
                if (simdi >= bitisMs || bitisMs - simdi > PIN_HATIRLAMA_SURESI_MS + 60_000L){
                    pinKasayiSil();
                    return;
                }
                String metaImzaci = satirlar.size() >= 3 ? satirlar.get(2).trim() : "";
                if (!metaImzaci.isEmpty() && SON_IMZACI_ADI.isEmpty()) SON_IMZACI_ADI = metaImzaci;

                byte[] kutuBayti;
                if (MAC) {
                    Process islem = new ProcessBuilder("/usr/bin/security", "find-generic-password",
                        "-s", "net.imzala.imzaaraci.pin24s", "-a", "pin", "-w").start();
                    // Output is read before waiting; a timeout or a nonzero exit, such as when the
                    // item is missing, deletes every stored trace.
                    byte[] ham = islem.getInputStream().readAllBytes();
                    boolean bitti = islem.waitFor(5, TimeUnit.SECONDS);
                    if (!bitti || islem.exitValue() != 0) {
                        pinKasayiSil();
                        return;
                    }
                    kutuBayti = Base64.getDecoder().decode(new String(ham, StandardCharsets.US_ASCII).trim());
                } else {
                    // The fourth line is the DPAPI-protected Base64 text written by
                    // pinKasayaYazSenkron.
                    String korunmus = satirlar.get(3).trim();
                    if (korunmus.isEmpty()) { pinKasayiSil(); return; }
                    Process islem = new ProcessBuilder("powershell", "-NoProfile", "-NonInteractive", "-WindowStyle", "Hidden", "-ExecutionPolicy", "Bypass", "-Command",
                        "Add-Type -AssemblyName System.Security; "
                        + "$g = [Console]::In.ReadLine(); "
                        + "$enc = [Convert]::FromBase64String($g); "
                        + "$ent = [Text.Encoding]::UTF8.GetBytes('imzaly-pin24-dpapi-v1'); "
                        + "$raw = [Security.Cryptography.ProtectedData]::Unprotect($enc, $ent, [Security.Cryptography.DataProtectionScope]::CurrentUser); "
                        + "[Console]::Out.Write([Convert]::ToBase64String($raw))").start();
                    try (OutputStream stdin = islem.getOutputStream()) {
                        stdin.write((korunmus + "\n").getBytes(StandardCharsets.US_ASCII));
                    }
                    byte[] ham = islem.getInputStream().readAllBytes();
                    boolean bitti = islem.waitFor(8, TimeUnit.SECONDS);
                    if (!bitti || islem.exitValue() != 0) {
                        pinKasayiSil();
                        return;
                    }
                    kutuBayti = Base64.getDecoder().decode(new String(ham, StandardCharsets.US_ASCII).trim());
                }

                try {
                    // Kayıt biçimi: imzaly-pin24|bitis|kartAdi(base64)|pin(base64);
                    // bitiş zamanı meta/dat dosyasındakiyle aynı olmalı.
                    String[] parcalar = new String(kutuBayti, StandardCharsets.UTF_8).split("\\|", -1);
                    if (parcalar.length != 4 || !"imzaly-pin24".equals(parcalar[0])) {
                        pinKasayiSil();
                        return;
                    }
                    long kutuBitis = Long.parseLong(parcalar[1]);
                    // The expiry inside the protected record must equal the one in the plain file,
                    // which ties the file to the record it describes.
                    if (kutuBitis != bitisMs || simdi >= kutuBitis) {
                        pinKasayiSil();
                        return;
                    }
                    String kartAdi = new String(Base64.getDecoder().decode(parcalar[2]), StandardCharsets.UTF_8);
                    byte[] pinBaytlari = Base64.getDecoder().decode(parcalar[3]);
                    try {
                        CharBuffer cikti = StandardCharsets.UTF_8.decode(ByteBuffer.wrap(pinBaytlari));
                        char[] pin = new char[cikti.remaining()];
                        cikti.get(pin);
                        if (cikti.hasArray()) Arrays.fill(cikti.array(), '\0');
                        // The PIN goes back into memory with its original expiry, not a fresh
                        // period, so a restart does not extend how long it is remembered.
                        try { pinBellekYaz(pin, kutuBitis, kartAdi); }
                        finally { Arrays.fill(pin, '\0'); }
                    } finally { Arrays.fill(pinBaytlari, (byte) 0); }
                } finally {
                    Arrays.fill(kutuBayti, (byte) 0);
                }
            } catch (Exception e) {
                // Any parse, decode or process error removes the stored copy instead of leaving it
                // for another attempt.
                pinKasayiSil();
            }
        }
    }

    /**
     * Deletes both file names on every platform, so a file in the other platform's layout is
     * removed too; the Keychain item is deleted only on macOS with the store enabled, allowing
     * three seconds for the command.
     */
    static void pinKasayiSil() {
        try {
            Path dizin = yerelVeriDizini();
            Files.deleteIfExists(dizin.resolve("pin-kasa.dat"));
            Files.deleteIfExists(dizin.resolve("pin-kasa.meta"));
        } catch (Exception ignore) {}
        if (MAC && PIN_OS_KASA_ETKIN) {
            try {
                Process islem = new ProcessBuilder("/usr/bin/security", "delete-generic-password",
                    "-s", "net.imzala.imzaaraci.pin24s", "-a", "pin").start();
                islem.waitFor(3, TimeUnit.SECONDS);
            } catch (Exception ignore) {}
        }
    }

    /**
     * Checks once a minute; since pinHatirlandiMi clears expired entries, a remembered PIN
     * outlives its expiry by at most about a minute even when no request arrives.
     */
    static void pinTemizlikDongusuBaslat() {
        Thread gorev = new Thread(() -> {
            while (true) {
                try { Thread.sleep(60_000); }
                catch (InterruptedException e) { return; }
                pinHatirlandiMi(System.currentTimeMillis());
            }
        }, "pin-sure-temizlik");
        gorev.setDaemon(true);
        gorev.start();
    }

    /** PIN penceresi başlığındaki rozet ikonu (kurdeleli madalya ve onay işareti). */
    static Icon rozetOnayIkonu() {
        // A fixed 22 by 22 pixel icon whose shapes are drawn fresh every time it is painted.
        return new Icon() {
            public int getIconWidth() { return 22; }
            public int getIconHeight() { return 22; }

            public void paintIcon(Component bilesen, Graphics grafik, int x, int y) {
                // Works on a copy of the Graphics so the translate and stroke changes do not leak
                // into the label painting around it; the copy is disposed at the end.
                Graphics2D g2 = (Graphics2D) grafik.create();
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g2.translate(x, y);

                // The two ribbon shapes are drawn first so the medal circles painted afterwards
                // cover their upper ends.
                Path2D.Double kurdele = new Path2D.Double();
                kurdele.moveTo(6, 11); kurdele.lineTo(4, 20.5); kurdele.lineTo(7.8, 18.2);
                kurdele.lineTo(10, 20.5); kurdele.lineTo(10.5, 11.5); kurdele.closePath();
                kurdele.moveTo(14, 11); kurdele.lineTo(16, 20.5); kurdele.lineTo(12.2, 18.2);
                kurdele.lineTo(10, 20.5); kurdele.lineTo(9.5, 11.5); kurdele.closePath();
                g2.setColor(new Color(0xC0392B));
                g2.fill(kurdele);

                g2.setColor(new Color(0xD49B27));
                g2.fill(new Ellipse2D.Double(3.0, 1.5, 13.0, 13.0));
                g2.setColor(new Color(0xF6C945));
                g2.fill(new Ellipse2D.Double(4.6, 3.1, 9.8, 9.8));

                // A white disc under a smaller green disc forms a white ring, and the white check
                // stroke is drawn on top.
                g2.setColor(Color.WHITE);
                g2.fill(new Ellipse2D.Double(11.0, 10.0, 10.5, 10.5));
                g2.setColor(new Color(0x27AE60));
                g2.fill(new Ellipse2D.Double(11.8, 10.8, 9.0, 9.0));
                g2.setColor(Color.WHITE);
                g2.setStroke(new BasicStroke(1.7f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                Path2D.Double onay = new Path2D.Double();
                onay.moveTo(14.1, 15.4); onay.lineTo(15.7, 17.0); onay.lineTo(18.6, 13.6);
                g2.draw(onay);
                g2.dispose();
            }
        };
    }

    /**
     * PIN penceresinin odak almasına yardım eder: Windows'ta tek bir Ctrl
     * basımı gönderir, macOS'ta uygulamayı ön plana ister.
     */
    static void ctrlDokunusu() {
        // Called on the event thread by the dialog's open handler and focus timer. On macOS it
        // only asks to bring the application forward; the Throwable catch absorbs any failure of
        // that request.
        if (MAC) {
            try {
                if (Desktop.isDesktopSupported()) Desktop.getDesktop().requestForeground(true);
            } catch (Throwable ign) { /* ön plan isteği başarısız olsa da pencere açılır */ }
            return;
        }
        try {
            // Robot throws when the system does not allow synthetic input, for example in a
            // headless session; the exception is ignored.
            Robot robot = new Robot();
            robot.keyPress(KeyEvent.VK_CONTROL);
            robot.keyRelease(KeyEvent.VK_CONTROL);
        } catch (Exception ignore) { /* girdi yoksa bile kullanıcı şifresini elle yazabilir */ }
    }

    /**
     * Shows the modal PIN dialog and returns the entered PIN with the remember choice, or throws
     * an Exception whose message contains iptal when the user cancels. The dialog always runs on
     * the event thread: directly when already there, otherwise through invokeAndWait, which blocks
     * the calling thread until the dialog has closed.
     */
    static PinGiris pinSorPencere() throws Exception {
        // A one-element array lets the lambda hand its result back to the waiting thread.
        final PinGiris[] sonuc = new PinGiris[1];
        Runnable pencereyiAc = () -> {    // Swing thread'inde açılır; çağıran evre bekler
            // Başlık: bilinen imzacı adı, yoksa "imzaly — kart adı".
            String baslik = (SON_IMZACI_ADI != null && !SON_IMZACI_ADI.isBlank()) ? SON_IMZACI_ADI
                : "imzaly — " + (KART_ADI.isEmpty() ? "Kart Şifresi" : KART_ADI);
            // Same 1x1 always-on-top anchor technique as ustPencere, here also given the title and
            // the application icon.
            final JFrame dayanak = new JFrame(baslik);
            dayanak.setIconImage(uygulamaIkonu(32));
            dayanak.setAlwaysOnTop(true);
            dayanak.setUndecorated(true);
            dayanak.setSize(1, 1);
            dayanak.setLocationRelativeTo(null);
            dayanak.setVisible(true);
            dayanak.toFront();
            // Modal PIN penceresi.
            final JDialog d = new JDialog(dayanak, baslik, true);
            d.setIconImage(uygulamaIkonu(32));
            d.setAlwaysOnTop(true);
            d.setResizable(false);
            d.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
            JPanel panel = new JPanel();
            panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
            panel.setBorder(BorderFactory.createEmptyBorder(12, 16, 12, 16));
            final JLabel ust = new JLabel("Kart Şifresini Giriniz", rozetOnayIkonu(), JLabel.CENTER);
            ust.setIconTextGap(6);
            ust.setFont(ust.getFont().deriveFont(Font.BOLD, 12.5f));
            ust.setAlignmentX(0.5f);
            JPanel ustSatir = new JPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
            ustSatir.setOpaque(false);
            ustSatir.add(ust);
            JPasswordField pf = new JPasswordField(20);
            pf.setPreferredSize(new Dimension(250, 28));
            pf.setMaximumSize(new Dimension(Integer.MAX_VALUE, 28));
            JCheckBox hatirla = new JCheckBox("Şifremi hatırla", PIN_VARSAYILAN_HATIRLA);
            hatirla.setOpaque(false);
            JPanel hatirlaSatir = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
            hatirlaSatir.setOpaque(false);
            hatirlaSatir.add(hatirla);
            final boolean[] tamam = {false};
            JButton tamamDugmesi = new JButton("Tamam");
            JButton iptal = new JButton("Vazgeç");
            Dimension dugmeBoyutu = new Dimension(86, 26);
            tamamDugmesi.setPreferredSize(dugmeBoyutu);
            iptal.setPreferredSize(dugmeBoyutu);
            tamamDugmesi.addActionListener(e -> {
                // Empty input beeps and keeps the dialog open. The array fetched here is zeroed at
                // once; the PIN that is returned is read again from the field after the dialog
                // closes.
                char[] pin = pf.getPassword();
                if (pin == null || pin.length == 0) {
                    Toolkit.getDefaultToolkit().beep();
                    pf.requestFocusInWindow();
                    return;
                }
                Arrays.fill(pin, '\0');
                tamam[0] = true;
                d.dispose();
            });
            iptal.addActionListener(e -> { tamam[0] = false; d.dispose(); });
            JPanel butonSatiri = new JPanel(new FlowLayout(FlowLayout.CENTER, 8, 0));
            butonSatiri.setOpaque(false);
            butonSatiri.add(tamamDugmesi);
            butonSatiri.add(iptal);
            panel.add(ustSatir);
            panel.add(Box.createVerticalStrut(8));
            panel.add(pf);
            panel.add(Box.createVerticalStrut(6));
            panel.add(hatirlaSatir);
            panel.add(Box.createVerticalStrut(8));
            panel.add(butonSatiri);
            d.setContentPane(panel);
            d.getRootPane().setDefaultButton(tamamDugmesi);                     // Enter
            d.getRootPane().registerKeyboardAction(                             // Escape
                e -> { tamam[0] = false; d.dispose(); },
                KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
                JComponent.WHEN_IN_FOCUSED_WINDOW);
            d.pack();
            d.setLocationRelativeTo(null);
            // Each time the dialog gains focus the password field is focused again, so typing goes
            // straight into it.
            d.addWindowFocusListener(new WindowAdapter() {
                @Override public void windowGainedFocus(WindowEvent event) {
                    pf.requestFocusInWindow();
                }
            });

            // Pencere etkin değilse 350 ms aralıklarla en çok 8 kez öne getirmeyi dener.
            final int[] odakDenemesi = {0};
            // Swing timer ticks run on the event thread, so the listener can touch the dialog
            // directly.
            final Timer odakGorevi = new Timer(350, null);
            odakGorevi.addActionListener(e -> {
                // The counter increases before the check: ticks 1 to 8 try to bring the dialog
                // forward and the ninth stops the timer, about 9 × 350 = 3,150 ms after opening if
                // focus never arrives.
                if (d.isActive() || ++odakDenemesi[0] > 8) {
                    odakGorevi.stop();
                    return;
                }
                if (odakDenemesi[0] <= 2) ctrlDokunusu(); // ilk iki denemede odak yardımı
                d.toFront();
                d.requestFocus();
                pf.requestFocusInWindow();
            });

            d.addWindowListener(new WindowAdapter() {
                // windowOpened fires once, right after the dialog is shown, which is when the
                // focus help runs and the retry timer starts.
                @Override public void windowOpened(WindowEvent event) {
                    ctrlDokunusu();
                    d.toFront();
                    d.requestFocus();
                    pf.requestFocusInWindow();
                    odakGorevi.start();
                }
                // Stopping on close keeps the timer from acting on a disposed dialog.
                @Override public void windowClosed(WindowEvent event) { odakGorevi.stop(); }
            });
            d.toFront();
            d.requestFocus();
            // Blocks here until OK, Vazgeç, Escape or the window's close button disposes the
            // dialog.
            d.setVisible(true);
            // Closing with the window button leaves tamam false, which is treated the same as
            // cancel.
            sonuc[0] = tamam[0] ? new PinGiris(pf.getPassword(), hatirla.isSelected()) : null;
            d.dispose();
            dayanak.dispose();
        };
        if (SwingUtilities.isEventDispatchThread()) pencereyiAc.run();
        else SwingUtilities.invokeAndWait(pencereyiAc);
        if (sonuc[0] == null) throw new Exception("kullanici iptal etti");
        return sonuc[0];
    }

    // ── PKCS#11 sağlayıcı yönetimi ──
    // KART_KIP son başarılı yüklemenin kipini (SingleThreaded / MultiThreaded) gösterir.
    static volatile String KART_KIP = "MultiThreaded";
    /**
     * Changed only by kartSifirla(true); when true, kartSaglayici tries SingleThreaded first for
     * every library.
     */
    static volatile boolean TEK_IS_PARCACIGI_ZORLA = false; // sıfırlama düğmesi ile değişir.

    /**
     * Serializes doSign and pinDogrulaVeTazele with each other, including the time a PIN dialog is
     * open; it is always taken before the class monitor used by kartSaglayici and kartSifirla.
     */
    static final Object KART_KILIDI = new Object();
    /**
     * Numbers provider names; getAndIncrement yields 1, 2, 3 and so on for the life of the
     * process, failed attempts included.
     */
    static final AtomicInteger SAGLAYICI_SAYAC = new AtomicInteger(1);

    // Güncelleme imzalarını doğrulayan Ed25519 açık anahtarı (X.509 SubjectPublicKeyInfo, Base64).
    static final String GUNCELLEME_PUB_B64 =
        "MCowBQYDK2VwAyEA5tGc/qvesQwgR8jUAGS6qEf2E/i58zZzQ0QmShsOimg=";

    /**
     * Sağlayıcıyı JVM'den kaldırıp oturumu kapatır; istenirse iş parçacığı
     * kipini (SingleThreaded / MultiThreaded) değiştirir.
     */
    static synchronized void kartSifirla(boolean kipDegistir) {
        // The provider is removed from Security before logout; errors in either step are ignored
        // because the aim is only to drop the cached state.
        if (PKCS11 != null) {
            try { Security.removeProvider(PKCS11.getName()); } catch (Exception ignore) {}
            if (PKCS11 instanceof AuthProvider) {
                try { ((AuthProvider) PKCS11).logout(); } catch (Exception ignore) {}
            }
            PKCS11 = null;
        }
        // Clearing KART_ADI makes /status and the PIN dialog show no card until the next
        // successful kartSaglayici.
        KART_ADI = "";
        if (kipDegistir) {
            // Example: from MultiThreaded, one toggle forces SingleThreaded first; a second toggle
            // returns to MultiThreaded.
            TEK_IS_PARCACIGI_ZORLA = !TEK_IS_PARCACIGI_ZORLA;
            KART_KIP = TEK_IS_PARCACIGI_ZORLA ? "SingleThreaded" : "MultiThreaded";
        }
    }

    /** Her sağlayıcı için benzersiz adla SunPKCS11 yapılandırma metni üretir. */
    static String pkcs11YapilandirmaMetni(String libraryPath, boolean singleThreaded) {
        // Builds inline SunPKCS11 configuration; the leading -- tells configure that its argument
        // is the configuration text itself rather than a file name. Example for the third attempt:
        // --name=imzaly3, then library= with the quoted path, showInfo=false, plus the mechanism
        // list in single-threaded mode. A new name for every attempt keeps the provider name
        // distinct from any provider still registered.
        int no = SAGLAYICI_SAYAC.getAndIncrement();
        StringBuilder b = new StringBuilder();
        b.append("--name=imzaly").append(no).append("\n");
        b.append("library=").append(pkcs11YolKacis(libraryPath)).append("\n");
        b.append("showInfo=false\n");
        if (singleThreaded) {
            // Bu kipte yalnız RSA imza mekanizmaları etkin.
            b.append("enabledMechanisms={\n  CKM_RSA_PKCS\n  CKM_SHA256_RSA_PKCS\n}\n");
        }
        return b.toString();
    }

    /**
     * PKCS#11 sağlayıcısını döner: önbellekteki, elle verilen yapılandırma ya da
     * bilinen sürücüleri tarayarak bulunan. Bulamazsa denenen sürücülerle hata verir.
     */
    static synchronized Provider kartSaglayici() throws Exception {
        // Önbellekteki sağlayıcı hâlâ kullanılabilir mi?
        if (PKCS11 != null) {
            // Asking the cached provider for a KeyStore instance is a cheap probe that fails once
            // the token session is gone; success returns the same provider without a rescan.
            try {
                KeyStore.getInstance("PKCS11", PKCS11);
                return PKCS11;
            } catch (Exception oturumBayatti) {
                System.err.println("Önbellekteki PKCS#11 oturumu bayatladı, yeniden bağlanılıyor: " + kisaHata(oturumBayatti));
                // Drops the stale provider without changing the threading mode, then falls through
                // to a full scan.
                kartSifirla(false);
            }
        }

        // Geliştirici kısayolu: yapılandırma elle verildiyse önce o denenir.
        if (CFG_PATH != null) {
            try {
                // A manual configuration is tested the same way, by asking for a PKCS11 KeyStore,
                // before it is registered and cached; on failure the scan of known drivers
                // follows.
                Provider p = Security.getProvider("SunPKCS11").configure(CFG_PATH);
                KeyStore.getInstance("PKCS11", p);
                Security.addProvider(p);
                PKCS11 = p;
                KART_ADI = "(elle yapılandırma)";
                System.out.println("PKCS#11: " + CFG_PATH);
                return p;
            } catch (Exception e) {
                System.err.println("elle config yuklenemedi: " + e.getMessage());
            }
        }

        // Önce tercih edilen kip denenir; olmazsa diğeri. KART_KIP sonucu gösterir.
        StringBuilder log = new StringBuilder();
        // Windows 11 (os.name ya da build 22621+) üzerinde ya da zorlandıysa önce SingleThreaded denenir;
        // Java, Windows'ta os.version'ı yalnız "10.0" olarak verir.
        boolean win11 = !MAC && (osBuildEnAz(22621) || System.getProperty("os.name", "").startsWith("Windows 11"));
        // SingleThreaded goes first when forced by a reset or on Windows 11, MultiThreaded
        // otherwise; every library is then tried in both modes.
        boolean onceTek = TEK_IS_PARCACIGI_ZORLA || win11;
        // Scan order is driver table order, then directory order, then the two modes. The first
        // combination that yields a PKCS11 KeyStore is registered, cached and returned, and
        // KART_ADI takes that row's display name.
        for (String[] s : suruculer(MAC)) {
            for (String base : aramaYollari(MAC)) {
                File f = new File(base + s[0]);
                if (!f.exists()) continue;
                // Only files that exist are logged, so the final error reads like a list of
                // entries of the form - <path> [ST: reason] [MT: reason].
                log.append("\n  - ").append(f.getPath());
                boolean[] kipler = { onceTek, !onceTek };
                for (boolean tek : kipler) {
                    try {
                        String cfgTxt = pkcs11YapilandirmaMetni(f.getPath(), tek);
                        Provider p = Security.getProvider("SunPKCS11").configure(cfgTxt);
                        KeyStore.getInstance("PKCS11", p);
                        Security.addProvider(p);
                        PKCS11 = p;
                        KART_ADI = s[1];
                        KART_KIP = tek ? "SingleThreaded" : "MultiThreaded";
                        System.out.println("Kart bulundu: " + s[1] + " [" + KART_KIP + "] -> " + f.getPath());
                        return p;
                    } catch (Exception e) {
                        log.append("  [").append(tek ? "ST" : "MT").append(": ").append(kisaHata(e)).append("]");
                    }
                }
            }
        }
        throw new Exception("Kart bulunamadı. Kart takılı mı ve sürücüsü kurulu mu? Denenen sürücüler:" + log);
    }

    /**
     * Windows build numarasının en az minBuild olup olmadığını döner. os.version
     * "10.0.22631" gibi gelirse üçüncü parça build numarasıdır; yalnız "10.0" ya da okunamazsa false.
     */
    static boolean osBuildEnAz(int minBuild) {
        // Example: os.version 10.0.22631 splits into three parts and 22631 >= 22621 gives true;
        // 10.0 has only two parts and gives false, as does a non-numeric third part.
        try {
            String[] p = System.getProperty("os.version", "").split("\\.");
            if (p.length < 3) return false;
            return Integer.parseInt(p[2]) >= minBuild;
        } catch (Exception e) { return false; }
    }

    /** Hata mesajını en çok 60 karaktere kısaltır; mesaj yoksa sınıf adı. */
    static String kisaHata(Throwable e) {
        // Example: a 75-character message becomes its first 60 characters followed by an ellipsis;
        // a null message is replaced by the exception's simple class name, such as
        // NullPointerException.
        String m = e.getMessage();
        if (m == null) m = e.getClass().getSimpleName();
        return m.length() > 60 ? m.substring(0, 60) + "…" : m;
    }

    /**
     * Neden zincirinde LoginException ya da bilinen bir PIN hata kodu/mesajı var mı?
     */
    static boolean pinHatasiMi(Throwable e) {
        // Walks the whole cause chain because PKCS#11 keystore loading can report a failed login
        // wrapped in another exception; messages are upper-cased so the English phrases match in
        // any letter case. A null message becomes NULL and matches nothing.
        for (Throwable t = e; t != null; t = t.getCause()) {
            if (t instanceof LoginException) return true;
            String m = String.valueOf(t.getMessage()).toUpperCase(Locale.ROOT);
            if (m.contains("CKR_PIN_INCORRECT") || m.contains("CKR_PIN_INVALID")
                    || m.contains("CKR_PIN_LEN_RANGE") || m.contains("CKR_PIN_EXPIRED")
                    || m.contains("CKR_PIN_LOCKED")
                    || m.contains("PIN INCORRECT") || m.contains("WRONG PIN")) return true;
        }
        return false;
    }

    /** Neden zincirinde CKR_PIN_LOCKED var mı? (PIN kilitlendi, PUK gerekir) */
    static boolean pinKilitliMi(Throwable e) {
        // A locked PIN also counts as a PIN error, so callers test pinHatasiMi first and then this
        // to choose the locked-card message.
        for (Throwable t = e; t != null; t = t.getCause())
            if (String.valueOf(t.getMessage()).toUpperCase(Locale.ROOT).contains("CKR_PIN_LOCKED"))
                return true;
        return false;
    }

    /**
     * Oturumun bayatladığını ya da cihaza erişilemediğini gösteren hata mı?
     * Bu durumda sağlayıcı sıfırlanıp işlem bir kez daha denenir.
     */
    static boolean oturumBayatHatasiMi(Throwable e) {
        // Matches case-sensitive substrings in any message of the chain: the CKR_SESSION and
        // CKR_DEVICE prefixes cover every return code starting with them, and PKCS11 not found
        // covers a provider whose token has gone.
        for (Throwable t = e; t != null; t = t.getCause()) {
            String m = String.valueOf(t.getMessage());
            if (m.contains("CKR_SESSION") || m.contains("CKR_DEVICE")
                    || m.contains("CKR_TOKEN") || m.contains("CKR_CANT_LOCK")
                    || m.contains("PKCS11 not found")) return true;
        }
        return false;
    }

    /** CKR_CANT_LOCK hatasında sıfırlama sırasında iş parçacığı kipi de değiştirilir. */
    static boolean cantLockHatasiMi(Throwable e) {
        // A CKR_CANT_LOCK message is also a stale-session error, so the reset that follows flips
        // the threading mode as well as reconnecting.
        for (Throwable t = e; t != null; t = t.getCause())
            if (String.valueOf(t.getMessage()).contains("CKR_CANT_LOCK")) return true;
        return false;
    }

    /**
     * Hatırlanan PIN varsa önce onunla, olmazsa PIN sorarak imzalar. Bayat oturumda
     * sağlayıcı sıfırlanıp bir kez daha denenir. mevcutImza verilirse içindeki imzalar korunur.
     */
    static byte[] doSign(byte[] hash, byte[] mevcutImza) throws Exception {
        // The whole sequence, including any PIN dialog, runs under KART_KILIDI, so a concurrent
        // signing or PIN check waits until the user answers.
        synchronized (KART_KILIDI) {
            Provider p = kartSaglayici();
            long simdi = System.currentTimeMillis();
            // Only a PIN stored for the current driver name, or stored with no name, is returned.
            char[] hatirlanan = hatirlananPinAl(KART_ADI, simdi);
            if (hatirlanan != null) {
                try {
                    ImzaCikti cikti = imzalaTekDeneme(p, hatirlanan, hash, mevcutImza);
                    imzaciBilgisiGuncelle(cikti.imzaciAdi);
                    return cikti.imzaBayt;
                } catch (Exception e) {
                    // Three outcomes for a failure with the remembered PIN: a PIN error clears it
                    // and falls through to the dialog; a stale session resets the provider and
                    // tries the remembered PIN once more; any other error is rethrown to the
                    // caller.
                    if (!pinHatasiMi(e)) {
                        if (!oturumBayatHatasiMi(e)) throw e;
                        // The reset flips the threading mode only for CKR_CANT_LOCK; p is
                        // reassigned so the dialog path further down also uses the reconnected
                        // provider.
                        kartSifirla(cantLockHatasiMi(e));
                        p = kartSaglayici();
                        // If reconnecting matched a different driver than the one the PIN was
                        // stored for, the remembered PIN is not tried and control falls through to
                        // the dialog.
                        if (!PIN_KART_ADI.isEmpty() && !PIN_KART_ADI.equals(KART_ADI)) {
                            // Yeniden bağlanınca başka kart bulundu; hatırlanan PIN denenmez, PIN sorulur.
                        } else {
                            try {
                                ImzaCikti cikti = imzalaTekDeneme(p, hatirlanan, hash, mevcutImza);
                                imzaciBilgisiGuncelle(cikti.imzaciAdi);
                                return cikti.imzaBayt;
                            } catch (Exception yenidenE) {
                                if (!pinHatasiMi(yenidenE)) throw yenidenE;
                                pinUnut();
                                if (pinKilitliMi(yenidenE))
                                    throw new Exception("Kart PIN kilidi devreye girmiş (PUK kodu ile açılmalıdır).");
                            }
                        }
                    } else {
                        pinUnut();
                        if (pinKilitliMi(e))
                            throw new Exception("Kart PIN kilidi devreye girmiş (PUK kodu ile açılmalıdır).");
                    }
                } finally {
                    // Zeroes the decrypted copy on every outcome; the encrypted copy remains
                    // unless pinUnut ran.
                    Arrays.fill(hatirlanan, '\0');
                }
            }

            // Reached when nothing is remembered or the remembered PIN failed; cancelling throws
            // here and nothing is signed.
            PinGiris girdi = pinSorPencere();
            char[] pin = girdi.pin;
            try {
                ImzaCikti cikti;
                try {
                    cikti = imzalaTekDeneme(p, pin, hash, mevcutImza);
                } catch (Exception e) {
                    // A PIN error with a typed PIN is not retried: any remembered PIN is cleared
                    // and the error goes back to the page with either the locked or the wrong-PIN
                    // message.
                    if (pinHatasiMi(e)) {
                        pinUnut();
                        if (pinKilitliMi(e))
                            throw new Exception("Kart PIN kilidi devreye girmiş (PUK kodu ile açılmalıdır).");
                        throw new Exception("Kart şifresi (PIN) hatalı. Kalan deneme hakkınızı korumak için şifreyi kontrol ederek tekrar deneyin.");
                    }
                    if (!oturumBayatHatasiMi(e)) throw e;
                    // Bayat oturum: sağlayıcıyı sıfırla ve aynı PIN ile bir kez daha dene.
                    kartSifirla(cantLockHatasiMi(e));
                    // The retry uses a freshly connected provider; a second failure of any kind
                    // propagates without further handling.
                    cikti = imzalaTekDeneme(kartSaglayici(), pin, hash, mevcutImza);
                }
                // Records the signer name, then applies the dialog's remember choice: checked
                // stores this PIN for the full period, unchecked also clears any PIN stored
                // earlier.
                imzaciBilgisiGuncelle(cikti.imzaciAdi);
                // PIN yalnız başarılı imzadan sonra hatırlanır.
                if (girdi.hatirla) pinHatirlaKaydet(pin, KART_ADI, cikti.imzaciAdi, System.currentTimeMillis());
                else pinUnut();
                return cikti.imzaBayt;
            } finally {
                Arrays.fill(pin, '\0');
            }
        }
    }

    /**
     * Outcome of a PIN check: whether remembering was chosen, and the signer and driver names,
     * both normalized so they are never null.
     */
    static final class PinTazeleSonuc {
        final boolean hatirlandi;
        final String imzaciAdi;
        final String kartAdi;

        PinTazeleSonuc(boolean hatirlandi, String imzaciAdi, String kartAdi) {
            this.hatirlandi = hatirlandi;
            this.imzaciAdi = imzaciAdi == null ? "" : imzaciAdi;
            this.kartAdi = kartAdi == null ? "" : kartAdi;
        }
    }

    /** PIN'i sorup kartta doğrular; başarıda hatırlama seçimini uygular. */
    static PinTazeleSonuc pinDogrulaVeTazele() throws Exception {
        // Counts as card work for the update loop: AKTIF_IMZA stays raised and SON_IS is stamped
        // at start and end, the same as for a signature.
        SON_IS = System.currentTimeMillis();
        AKTIF_IMZA.incrementAndGet(); // kart kullanılırken güncelleme uygulanmasın
        try {
            // Same lock as doSign; unlike doSign this always asks for the PIN and never uses a
            // remembered one.
            synchronized (KART_KILIDI) {
            Provider p = kartSaglayici();
            PinGiris girdi = pinSorPencere();
            char[] pin = girdi.pin;
            try {
                String imzaci;
                try {
                    // Verification logs in by loading the keystore and then looks for a private
                    // key, so a wrong PIN fails here exactly as it would when signing.
                    imzaci = kartPininiDogrulaTekDeneme(p, pin);
                } catch (Exception e) {
                    if (pinHatasiMi(e)) {
                        pinUnut();
                        if (pinKilitliMi(e))
                            throw new Exception("Kart PIN kilidi devreye girmiş (PUK kodu ile açılmalıdır).");
                        throw new Exception("Kart şifresi (PIN) hatalı. Kalan deneme hakkınızı korumak için şifreyi kontrol ederek tekrar deneyin.");
                    }
                    // Stale session: reset, reconnect and verify once more with the same PIN; a
                    // PIN error on the retry gets the same messages as on the first attempt.
                    if (!oturumBayatHatasiMi(e)) throw e;
                    kartSifirla(cantLockHatasiMi(e));
                    p = kartSaglayici();
                    try {
                        imzaci = kartPininiDogrulaTekDeneme(p, pin);
                    } catch (Exception yenidenE) {
                        if (pinHatasiMi(yenidenE)) {
                            pinUnut();
                            if (pinKilitliMi(yenidenE))
                                throw new Exception("Kart PIN kilidi devreye girmiş (PUK kodu ile açılmalıdır).");
                            throw new Exception("Kart şifresi (PIN) hatalı. Kalan deneme hakkınızı korumak için şifreyi kontrol ederek tekrar deneyin.");
                        }
                        throw yenidenE;
                    }
                }
                imzaciBilgisiGuncelle(imzaci);
                if (girdi.hatirla) pinHatirlaKaydet(pin, KART_ADI, imzaci, System.currentTimeMillis());
                else pinUnut();
                // hatirlandi reports the checkbox choice; the names come from the certificate just
                // read and the driver in use.
                return new PinTazeleSonuc(girdi.hatirla, imzaci, KART_ADI);
            } finally {
                Arrays.fill(pin, '\0');
            }
            }
        } finally {
            AKTIF_IMZA.decrementAndGet();
            SON_IS = System.currentTimeMillis();
        }
    }

    /** Kartı PIN ile açar, imza anahtarını bulur ve sertifikanın CN'sini döner. */
    static String kartPininiDogrulaTekDeneme(Provider p, char[] pin) throws Exception {
        // load(null, pin) has no stream to read, so loading only performs the token login with the
        // given PIN.
        KeyStore ks = KeyStore.getInstance("PKCS11", p);
        ks.load(null, pin);
        String alan = null;
        for (Enumeration<String> e = ks.aliases(); e.hasMoreElements(); ) {
            String a = e.nextElement();
            // Picks the first alias that holds a private key; the enumeration order comes from the
            // provider, so with several keys the choice depends on the card.
            if (ks.isKeyEntry(a) && ks.getKey(a, pin) instanceof PrivateKey) { alan = a; break; }
        }
        if (alan == null) throw new Exception("Kartta imza anahtarı bulunamadı.");
        X509Certificate cert = (X509Certificate) ks.getCertificate(alan);
        return cert != null ? sertifikaCnCikar(cert.getSubjectX500Principal().toString()) : "";
    }

    /**
     * Wrapper that returns only the signature bytes and discards the signer name.
     */
    static byte[] doSignOnce(Provider p, char[] pin, byte[] hash, byte[] mevcutImza) throws Exception {
        return imzalaTekDeneme(p, pin, hash, mevcutImza).imzaBayt;
    }

    /**
     * One signing attempt with no retry: logs in with the PIN, takes the first private-key alias,
     * and builds a detached CMS SignedData over the given bytes using SHA-256 with RSA on the
     * card. Signed attributes carry signing time and signingCertificateV2; the card's certificate
     * chain, or the signer certificate alone when there is no chain, is embedded. Any failure, a
     * wrong PIN included, propagates for the caller to classify.
     */
    static ImzaCikti imzalaTekDeneme(Provider p, char[] pin, byte[] hash, byte[] mevcutImza) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS11", p);
        ks.load(null, pin);
        String alan = null;
        for (Enumeration<String> e = ks.aliases(); e.hasMoreElements(); ) {
            String a = e.nextElement();
            if (ks.isKeyEntry(a) && ks.getKey(a, pin) instanceof PrivateKey) { alan = a; break; }
        }
        if (alan == null) throw new Exception("kartta imza anahtari yok");
        // Fetches the key again for the chosen alias; the search loop only tested its type.
        PrivateKey anahtar = (PrivateKey) ks.getKey(alan, pin);
        X509Certificate cert = (X509Certificate) ks.getCertificate(alan);
        // The signer name comes from the certificate subject through sertifikaCnCikar and is empty
        // when the subject has no CN.
        String imzaciAdi = sertifikaCnCikar(cert.getSubjectX500Principal().toString());
        Certificate[] zincir = ks.getCertificateChain(alan);
        List<X509Certificate> zincirListe = new ArrayList<>();
        // A null chain falls back to a one-element list holding the signer certificate.
        if (zincir != null) for (Certificate c : zincir) zincirListe.add((X509Certificate) c);
        else zincirListe.add(cert);

        // İmzalı öznitelikler: imza zamanı ve signingCertificateV2 (imzacı sertifikasının SHA-256 özeti).
        byte[] certHash = MessageDigest.getInstance("SHA-256").digest(cert.getEncoded());
        JcaX509CertificateHolder holder = new JcaX509CertificateHolder(cert);
        // IssuerSerial gives the issuer as a directory name plus the serial number, which lets a
        // verifier match the exact certificate.
        IssuerSerial issuerSerial = new IssuerSerial(new GeneralNames(new GeneralName(holder.getIssuer())), cert.getSerialNumber());
        SigningCertificateV2 sv2 = new SigningCertificateV2(new ESSCertIDv2[]{ new ESSCertIDv2(certHash, issuerSerial) });

        ASN1EncodableVector vec = new ASN1EncodableVector();
        vec.add(new Attribute(CMSAttributes.signingTime, new DERSet(new Time(new Date()))));
        vec.add(new Attribute(PKCSObjectIdentifiers.id_aa_signingCertificateV2, new DERSet(sv2)));

        // The content signer runs on the card provider with SHA256withRSA, so the key must be RSA;
        // digests for the signed attributes come from the BC provider registered in main.
        ContentSigner cs = new JcaContentSignerBuilder("SHA256withRSA").setProvider(p).build(anahtar);
        DigestCalculatorProvider dcp = new JcaDigestCalculatorProviderBuilder().setProvider("BC").build();
        JcaSignerInfoGeneratorBuilder siBuild = new JcaSignerInfoGeneratorBuilder(dcp);
        // The two attributes form the base table; the default generator adds the other standard
        // signed attributes, such as content type and message digest, itself.
        siBuild.setSignedAttributeGenerator(new DefaultSignedAttributeTableGenerator(new AttributeTable(vec)));

        CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
        // Mevcut imza verildiyse önceki imzacıları ve sertifikalarını koru; yeni imzacı yanına eklenir.
        if (mevcutImza != null) {
            // The previous signature is parsed against the same content bytes, so the second
            // request line must belong to exactly this content; its signer infos and certificates
            // are copied unchanged next to the new signer.
            CMSSignedData onceki = new CMSSignedData(new CMSProcessableByteArray(hash), mevcutImza);
            gen.addSigners(onceki.getSignerInfos());
            gen.addCertificates(onceki.getCertificates());
        }
        gen.addSignerInfoGenerator(siBuild.build(cs, cert));
        gen.addCertificates(new JcaCertStore(zincirListe));
        // false means the content is not embedded: the result holds signer infos, attributes and
        // certificates, and a verifier must supply the same bytes.
        CMSSignedData signed = gen.generate(new CMSProcessableByteArray(hash), false);   // detached
        return new ImzaCikti(signed.getEncoded(), imzaciAdi);
    }

    // ── Kendini güncelleme ──────────────────────────────────────
    // Kaynaktaki guncelleme.json okunur; jar indirilir, SHA-256 özeti ve
    // "imzaly-agent|surum|sha256" metninin gömülü Ed25519 açık anahtarla
    // doğrulanan imzası tutarsa takas betiğiyle kurulur.
    static final String[] GUNCELLEME_KAYNAKLAR = {
        "https://portal.example/indir/guncelleme/",
        "https://mirror.example/indir/guncelleme/",
    };
    /**
     * 60 << 20 is 62,914,560 bytes.
     */
    static final long GUNCELLEME_JAR_AZAMI = 60L << 20;      // 60 MiB
    /**
     * Three minutes: an automatic check applies an update only after this much time has passed
     * since the last signing, PIN or editor activity.
     */
    static final long GUNCELLEME_BOSTA_MS = 3 * 60_000L;     // son işten sonra beklenecek boşta kalma süresi
    /**
     * 0 means no work since start, which the idle check treats as idle.
     */
    static volatile long SON_IS = 0L;                         // son istek/iş zamanı
    /**
     * Raised by sign and pinDogrulaVeTazele for the duration of their work; guncellemeDenetle does
     * not apply an update while it is above zero.
     */
    static final AtomicInteger AKTIF_IMZA = new AtomicInteger(); // süren imza / PIN işlemleri
    /**
     * Keeps update rounds from overlapping; set under the class monitor and cleared in a finally.
     */
    static volatile boolean GUNCELLEME_SURUYOR = false;
    /**
     * Version for which the full-install balloon was last shown; compared so each version is
     * announced once per process.
     */
    static volatile String GUNCELLEME_HABER = "";            // en son duyurulan sürüm (çift balon olmasın)

    /** Çalışan jar dosyası; jar dışında çalışılıyorsa null (geliştirme - güncelleme yok). */
    static File jarYolu() {
        // Running from a classes directory or from any file not ending in .jar returns null, which
        // turns off updating and makes /status report ozg false.
        try {
            File f = new File(LocalAgent.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            return (f.isFile() && f.getName().endsWith(".jar")) ? f : null;
        } catch (Exception e) { return null; }
    }

    /** Güncelleme olayını konsola ve jar yanındaki guncelleme.log'a yazar. */
    static void glog(String satir) {
        // The timestamp is the local date-time with T replaced by a space; lines end with CRLF and
        // are appended to guncelleme.log beside the jar, and outside a jar only the console line
        // is written.
        String kayit = LocalDateTime.now().toString().replace('T', ' ') + "  " + satir;
        System.out.println("guncelleme: " + satir);
        try {
            File jar = jarYolu();
            if (jar == null) return;
            Files.write(jar.getParentFile().toPath().resolve("guncelleme.log"),
                (kayit + "\r\n").getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (Exception ignore) {}
    }

    static void guncellemeDongusuBaslat() {
        // Outside a jar no update thread is started at all.
        if (jarYolu() == null) { System.out.println("kendini guncelleme kapali (jar disinda calisiyor)"); return; }
        Thread t = new Thread(() -> {
            // The first check comes 90 seconds after start.
            try { Thread.sleep(90_000);   // açılışta hemen denetleme
            } catch (InterruptedException e) { return; }
            for (;;) {
                String s;
                // Throwable is caught so that one failed round cannot end the loop.
                try { s = guncellemeDenetle(false); }
                catch (Throwable hata) { s = "hata: " + kisaHata(hata); }
                // Example: ertelendi-imza or ertelendi-mesgul schedule the next check in 300,000
                // ms; every other result, errors and guncel included, waits 21,600,000 ms.
                glog("donem denetimi: " + s);
                // ertelendiyse 5 dk, değilse 6 saat sonra yeniden denetle
                long kadar = s.startsWith("ertelendi") ? 5 * 60_000L : 6 * 3600_000L;
                try { Thread.sleep(kadar); } catch (InterruptedException e) { return; }
            }
        }, "guncelleme-dongusu");
        t.setDaemon(true);
        t.start();
    }

    /**
     * Bir güncelleme turu. Döner: guncel | kurulum-gerekli | uygulaniyor |
     * gelistirme | ertelendi-mesgul | ertelendi-imza | suruyor | hata:*.
     * manuel=true ise son işten bu yana geçen süre beklenmez; süren imzalar
     * yine de beklenir.
     */
    static String guncellemeDenetle(boolean manuel) {
        File jar = jarYolu();
        if (jar == null) return "gelistirme";
        // The check-and-set happens under the class monitor, so rounds from the loop, the tray and
        // /guncelle never run together; the finally clears the flag on every return.
        synchronized (LocalAgent.class) {
            if (GUNCELLEME_SURUYOR) return "suruyor";
            GUNCELLEME_SURUYOR = true;
        }
        try {
            String sonHata = "kaynaklara ulasilamadi";
            // Sources are tried in order; a source failure records the error and moves on, but the
            // first well-formed guncelleme.json decides whether an update is needed.
            for (String kaynak : guncellemeKaynaklari(jar)) {
                byte[] bilgiBaytlari;
                // The JSON is capped at 64 << 10 = 65,536 bytes, with 10-second connect and
                // 15-second read timeouts.
                try { bilgiBaytlari = indirGenel(kaynak + "guncelleme.json", 64 << 10, 10_000, 15_000); }
                catch (Exception e) { sonHata = "kaynak okunamadi (" + kaynak + "): " + kisaHata(e); continue; }
                String json = new String(bilgiBaytlari, StandardCharsets.UTF_8);
                String surum = Services.surumNormal(jsonAlan(json, "surum"));
                String jarAdi = jsonAlan(json, "jar");
                String sha = jsonAlan(json, "sha256");
                sha = sha == null ? "" : sha.toLowerCase(Locale.ROOT);
                String imza = jsonAlan(json, "imza");
                String tur = jsonAlan(json, "tur");

                // The version must normalize to non-empty; the jar name must be 1 to 64 allowed
                // characters plus .jar, so it has no slash and stays inside the source folder;
                // sha256 must be exactly 64 hex digits after lowercasing; imza must be non-empty.
                if (surum.isEmpty() || jarAdi == null || !jarAdi.matches("[A-Za-z0-9._-]{1,64}\\.jar")
                    || !sha.matches("[0-9a-f]{64}") || imza == null || imza.isEmpty()) {
                    sonHata = "guncelleme.json bicimi bozuk (" + kaynak + ")";
                    continue;
                }
                // A valid file that is not newer ends the round at once without trying the other
                // sources.
                if (!surumYeniMi(surum, SURUM)) return "guncel";
                // A tur other than jar means this version cannot be installed by swapping the jar;
                // the user is told once per version through a tray balloon.
                if (tur != null && !tur.isEmpty() && !"jar".equals(tur)) {
                    // jar dışı güncelleme: kullanıcıyı sürüm başına bir kez bilgilendir
                    if (!GUNCELLEME_HABER.equals(surum) && TRAY != null) {
                        GUNCELLEME_HABER = surum;
                        TRAY.displayMessage("imzaly İmza Aracı",
                            "Yeni sürüm (" + surum + ") tam kurulum istiyor. portal.example/arac sayfasından indirin.",
                            TrayIcon.MessageType.INFO);
                    }
                    return "kurulum-gerekli";
                }

                byte[] jarBaytlari;
                try { jarBaytlari = indirGenel(kaynak + jarAdi, GUNCELLEME_JAR_AZAMI, 10_000, 120_000); }
                catch (Exception e) { sonHata = "jar indirilemedi: " + kisaHata(e); continue; }
                // The downloaded bytes must hash to the published value before the signature is
                // even checked.
                if (!sha256hex(jarBaytlari).equals(sha)) { sonHata = "ozet uyusmadi (" + kaynak + ")"; glog(sonHata); continue; }
                // The signed message binds version and hash, e.g. imzaly-agent|1.4.2| followed by
                // the 64 hex digits; a valid signature made for another version or another hash
                // fails here.
                if (!guncellemeImzaGecerli("imzaly-agent|" + surum + "|" + sha, imza)) {
                    sonHata = "imza dogrulanamadi (" + kaynak + ")";
                    glog("UYARI: " + sonHata);
                    continue;
                }

                // Doğrulanmış jar hazır; önce süren imzaların bitmesini bekle (en çok 60 sn).
                for (int i = 0; i < 120 && AKTIF_IMZA.get() > 0; i++) {
                    try { Thread.sleep(500); } catch (InterruptedException e) { return "ertelendi-imza"; }
                }
                // The loop above waits up to 120 × 500 ms, 60 seconds in total; still busy after
                // that, or interrupted, postpones the round.
                if (AKTIF_IMZA.get() > 0) return "ertelendi-imza";

                // Kendiliğinden denetimde son işten bu yana yeterince zaman geçmediyse ertele.
                if (!manuel && SON_IS != 0 && System.currentTimeMillis() - SON_IS < GUNCELLEME_BOSTA_MS)
                    return "ertelendi-mesgul";

                // Logs old and new version, jar size and source before handing over;
                // guncellemeUygula normally ends the process.
                glog("uygulaniyor: " + (SURUM.isEmpty() ? "(eski)" : SURUM) + " -> " + surum
                    + "  (" + jarBaytlari.length + " bayt, " + kaynak + ")");
                guncellemeUygula(jar, jarBaytlari, surum);
                return "uygulaniyor";
            }
            // Reached only when every source failed; the message describes the last failing
            // source.
            return "hata: " + sonHata;
        } finally {
            GUNCELLEME_SURUYOR = false;
        }
    }

    /**
     * Denetlenecek kaynaklar: jar yanındaki guncelleme-kaynak.txt varsa oradaki
     * adresler, yoksa gömülü liste. Jar her durumda imzayla doğrulanır.
     */
    static List<String> guncellemeKaynaklari(File jar) {
        List<String> liste = new ArrayList<>();
        try {
            Path d = jar.getParentFile().toPath().resolve("guncelleme-kaynak.txt");
            if (Files.exists(d)) {
                for (String satir : Files.readAllLines(d, StandardCharsets.UTF_8)) {
                    satir = satir.trim();
                    if (satir.isEmpty() || satir.startsWith("#")) continue;
                    if (!satir.endsWith("/")) satir += "/";
                    liste.add(satir);
                }
            }
        } catch (Exception e) { System.err.println("guncelleme-kaynak.txt okunamadi: " + kisaHata(e)); }
        if (liste.isEmpty()) liste.addAll(Arrays.asList(GUNCELLEME_KAYNAKLAR));
        return liste;
    }

    /** Noktalı sürümleri parça parça sayısal karşılaştırır; aday daha yeniyse true. */
    static boolean surumYeniMi(String aday, String mevcut) {
        // Example: 1.10 against 1.9 compares 1 = 1, then 10 > 9, giving true; 2.0 against 2 pads
        // the missing part with 0 and gives false; any non-numeric part gives false, so that
        // version is never treated as newer.
        if (aday == null || aday.isEmpty()) return false;
        if (mevcut == null || mevcut.isEmpty()) return true;   // surum.txt'si olmayan eski kurulum
        String[] a = aday.split("\\.");
        String[] m = mevcut.split("\\.");
        for (int i = 0; i < Math.max(a.length, m.length); i++) {
            int x, y;
            try {
                x = i < a.length ? Integer.parseInt(a[i]) : 0;
                y = i < m.length ? Integer.parseInt(m[i]) : 0;
            } catch (NumberFormatException e) { return false; }
            if (x != y) return x > y;
        }
        return false;
    }

    /** Mesajın Ed25519 imzasını gömülü açık anahtarla doğrular. */
    static boolean guncellemeImzaGecerli(String mesaj, String imzaB64) {
        try {
            // The Base64 constant is parsed as an X.509 SubjectPublicKeyInfo Ed25519 key; a
            // runtime without Ed25519 throws, and the catch reports false.
            PublicKey pub = KeyFactory.getInstance("Ed25519")
                .generatePublic(new X509EncodedKeySpec(
                    Base64.getDecoder().decode(GUNCELLEME_PUB_B64)));
            Signature s = Signature.getInstance("Ed25519");
            s.initVerify(pub);
            s.update(mesaj.getBytes(StandardCharsets.US_ASCII));
            return s.verify(Base64.getDecoder().decode(imzaB64));
        } catch (Exception e) {
            System.err.println("imza dogrulama hatasi: " + kisaHata(e));
            return false;
        }
    }

    /** Zaman aşımlı, yönlendirmesiz, boyut sınırlı genel indirici. */
    static byte[] indirGenel(String url, long azami, int baglantiMs, int okumaMs) throws IOException {
        // Unlike indir this throws with the status, e.g. HTTP 404, so the caller can report why a
        // source failed; Cache-Control no-store asks caches along the way not to answer with a
        // stored copy.
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setConnectTimeout(baglantiMs);
        c.setReadTimeout(okumaMs);
        c.setInstanceFollowRedirects(false);
        c.setRequestProperty("Cache-Control", "no-store");
        if (c.getResponseCode() != 200) throw new IOException("HTTP " + c.getResponseCode());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = c.getInputStream()) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
                // Throws as soon as the total passes azami, e.g. at the 65,537th byte of
                // guncelleme.json.
                if (out.size() > azami) throw new IOException("boyut siniri asildi");
            }
        }
        return out.toByteArray();
    }

    /** Byte dizisinin SHA-256 değerinin küçük harfli hex gösterimi. */
    static String sha256hex(byte[] b) {
        try {
            // Each byte gives two lowercase hex digits: 0xAB yields a then b, and masking with 15
            // removes the sign extension of negative bytes. The result has 64 characters, matching
            // the sha field format.
            byte[] h = MessageDigest.getInstance("SHA-256").digest(b);
            StringBuilder s = new StringBuilder(h.length * 2);
            for (byte x : h) s.append(Character.forDigit((x >> 4) & 15, 16))
                             .append(Character.forDigit(x & 15, 16));
            return s.toString();
        } catch (Exception e) { return ""; }
    }

    /**
     * Yeni jarı yanına yazar, platforma göre takas betiğini başlatır ve süreçten
     * çıkar. Betik bu süreç kapanınca jarı değiştirir, aracı yeniden açar ve yeni
     * sürüm açılmazsa eskisine geri döner.
     */
    static void guncellemeUygula(File jar, byte[] yeniJar, String yeniSurum) {
        try {
            // Expected layout: on Windows the jar sits in a folder whose parent holds the launcher
            // exe; on macOS the jar sits in Contents/Java of an .app bundle, with the launcher in
            // Contents/MacOS.
            File uygDizin = jar.getParentFile();                    // jar dizini (macOS'ta Contents/Java)
            File kok = uygDizin.getParentFile();                    // uygulama kökü veya Contents
            String eskiSurum = SURUM.isEmpty() ? "eski" : SURUM;

            if (MAC) {
                File bundle = (kok != null) ? kok.getParentFile() : null;
                File binary = (kok != null)
                    ? new File(new File(kok, "MacOS"), "imzaly Imza Araci") : null;
                // Each missing piece is logged and the method returns without writing anything, so
                // the current version keeps running.
                if (bundle == null || !bundle.getName().endsWith(".app")
                        || binary == null || !binary.isFile()) {
                    glog("uygulanamadi: macOS .app yapisi bulunamadi (" + bundle + ")");
                    return;
                }
                if (!Files.isWritable(uygDizin.toPath())) {
                    glog("uygulanamadi: uygulama dizinine yazma izni yok (" + uygDizin + ")");
                    return;
                }
                // The new jar is written under a separate name; the script replaces the jar only
                // after this process has exited.
                Files.write(new File(uygDizin, "imzaly-agent.yeni.jar").toPath(), yeniJar);
                File betik = new File(uygDizin, "guncelle.sh");
                Files.write(betik.toPath(),
                    guncellemeBetigiMac(uygDizin, bundle, eskiSurum, yeniSurum)
                        .getBytes(StandardCharsets.UTF_8));
                betik.setExecutable(true);
                new ProcessBuilder("/bin/sh", betik.getAbsolutePath())
                    .directory(uygDizin).start();
                glog("macOS takas betigi baslatildi, cikiliyor");
                // Exiting is what lets the script continue, since it waits for this process id to
                // disappear.
                System.exit(0);
                return;
            }

            File exe = new File(kok, "imzaly Imza Araci.exe");
            if (!exe.isFile()) {
                glog("uygulanamadi: baslatici exe yok (" + exe + ")");
                return;
            }
            Files.write(new File(uygDizin, "imzaly-agent.yeni.jar").toPath(), yeniJar);
            File betik = new File(uygDizin, "guncelle.ps1");
            // Windows PowerShell 5.1 BOM'suz betiği ANSI kod sayfasıyla okur; UTF-8 BOM ekle.
            byte[] bom = {(byte) 0xEF, (byte) 0xBB, (byte) 0xBF};
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(bom);
            out.write(guncellemeBetigi(uygDizin, kok, exe, eskiSurum, yeniSurum)
                .getBytes(StandardCharsets.UTF_8));
            Files.write(betik.toPath(), out.toByteArray());
            // The script runs hidden through -File, so PowerShell reads it using the BOM written
            // above.
            new ProcessBuilder("powershell", "-NoProfile", "-ExecutionPolicy", "Bypass",
                "-WindowStyle", "Hidden", "-File", betik.getAbsolutePath())
                .directory(uygDizin).start();
            glog("takas betigi baslatildi, cikiliyor");
            System.exit(0);
        } catch (Exception e) {
            glog("uygulama hatasi: " + kisaHata(e));
        }
    }

    /** POSIX sh tek tırnağı içinde güvenli yol kaçışı. */
    static String shYol(File f) {
        // Example: /Apps/it's becomes '/Apps/it'\''s': the quote is closed, an escaped quote
        // added, and the quote reopened.
        return "'" + f.getAbsolutePath().replace("'", "'\\''") + "'";
    }

    /**
     * macOS takas betiği: eski sürecin kapanmasını bekler, jarı takas eder,
     * Developer ID ile imzalı değilse paketi ad-hoc imzalar, yeni sürümü açar ve
     * /status yanıtındaki sürümle doğrular; 25 sn içinde açılmazsa geri alır.
     */
    static String guncellemeBetigiMac(File uygDizin, File bundle, String eskiSurum, String yeniSurum) {
        // The current pid is written into the script so it can wait for exactly this process.
        long pid = ProcessHandle.current().pid();
        StringBuilder s = new StringBuilder();
        s.append("#!/bin/sh\n");
        s.append("# imzaly imza araci - macOS jar takas betigi (ajan yazar, bir kere kosar)\n");
        s.append("APP_DIR=").append(shYol(uygDizin)).append("\n");
        s.append("BUNDLE=").append(shYol(bundle)).append("\n");
        s.append("JAR=\"$APP_DIR/imzaly-agent.jar\"\n");
        s.append("YENI=\"$APP_DIR/imzaly-agent.yeni.jar\"\n");
        s.append("SRM=\"$APP_DIR/surum.txt\"\n");
        s.append("LOG=\"$APP_DIR/guncelleme.log\"\n");
        // yaz appends a timestamped line to the same guncelleme.log that glog writes; write errors
        // are ignored.
        s.append("yaz(){ printf '[%s] betik: %s\\n' \"$(date '+%Y-%m-%d %H:%M:%S')\" \"$1\" >> \"$LOG\" 2>/dev/null || true; }\n");
        // eski sürecin kapanmasını en çok 40 sn bekle
        s.append("i=0; while kill -0 ").append(pid).append(" 2>/dev/null && [ $i -lt 80 ]; do sleep 0.5; i=$((i+1)); done\n");
        // The wait loop above gives up after 80 checks 0.5 seconds apart, about 40 seconds, even
        // if the old process is still alive.
        s.append("yaz 'eski surec kapandi (").append(eskiSurum).append(" -> ").append(yeniSurum).append(")'\n");
        // eski jarı yedekle ve yenisini yerine koy; olmazsa eski sürümle aç
        s.append("if ! cp -f \"$JAR\" \"$APP_DIR/imzaly-agent.onceki.jar\" 2>/dev/null || ! mv -f \"$YENI\" \"$JAR\" 2>/dev/null; then\n");
        // Backup, then move; if either fails, the new jar and the script are removed, an error
        // marker is left for guncellemeIzleri, and the old version is reopened.
        s.append("  yaz 'jar takas edilemedi, eski surumle devam'\n");
        s.append("  printf 'jar takas edilemedi' > \"$APP_DIR/guncelleme-hata.txt\"\n");
        s.append("  rm -f \"$YENI\" \"$0\"\n");
        s.append("  /usr/bin/open -n \"$BUNDLE\" >/dev/null 2>&1 || true\n");
        s.append("  exit 1\n");
        s.append("fi\n");
        // surum.txt is copied aside before being overwritten so a rollback can restore it.
        s.append("[ -f \"$SRM\" ] && cp -f \"$SRM\" \"$APP_DIR/surum.onceki.txt\" 2>/dev/null || true\n");
        s.append("printf '%s' '").append(yeniSurum).append("' > \"$SRM\"\n");
        // The success marker holds old|new; guncellemeIzleri reads it on the next start, and a
        // rollback deletes it.
        s.append("printf '%s' '").append(eskiSurum).append("|").append(yeniSurum).append("' > \"$APP_DIR/guncelleme-tamam.txt\"\n");
        // Developer ID imzası yoksa paketi ad-hoc yeniden imzala
        s.append("if ! /usr/bin/codesign -dv \"$BUNDLE\" 2>&1 | grep -q 'Authority=Developer ID'; then\n");
        // Replacing the jar changes the bundle's contents, so unless the bundle carries a
        // Developer ID signature it is re-signed ad hoc; failures are ignored.
        s.append("  /usr/bin/codesign --force --deep --sign - \"$BUNDLE\" >/dev/null 2>&1 || true\n");
        s.append("fi\n");
        // open -n starts a new instance even when the system still lists one as running.
        s.append("/usr/bin/open -n \"$BUNDLE\" >/dev/null 2>&1 || true\n");
        // 25 sn içinde yeni sürüm yanıt vermezse geri al
        s.append("ACILDI=0; i=0\n");
        // Polls /status once a second for up to 25 seconds and succeeds only when the reply
        // contains the exact new version string, so an old instance answering does not count.
        s.append("while [ $i -lt 25 ]; do\n");
        s.append("  sleep 1; i=$((i+1))\n");
        s.append("  CEVAP=$(/usr/bin/curl -fsS --max-time 2 'http://127.0.0.1:8720/status' 2>/dev/null || true)\n");
        s.append("  case \"$CEVAP\" in *'\"surum\":\"").append(yeniSurum).append("\"'*) ACILDI=1; break ;; esac\n");
        s.append("done\n");
        s.append("if [ \"$ACILDI\" -ne 1 ]; then\n");
        s.append("  yaz 'yeni surum acilamadi, GERI ALINIYOR'\n");
        // Rollback kills processes matching the app name, restores jar and version, swaps the
        // success marker for an error marker, re-signs if needed and reopens the bundle.
        s.append("  pkill -f 'imzaly Imza Araci' 2>/dev/null || true\n");
        s.append("  sleep 2\n");
        s.append("  cp -f \"$APP_DIR/imzaly-agent.onceki.jar\" \"$JAR\" 2>/dev/null || true\n");
        s.append("  [ -f \"$APP_DIR/surum.onceki.txt\" ] && cp -f \"$APP_DIR/surum.onceki.txt\" \"$SRM\" 2>/dev/null || true\n");
        s.append("  rm -f \"$APP_DIR/guncelleme-tamam.txt\"\n");
        s.append("  printf 'yeni surum acilamadi, eski surume geri donuldu' > \"$APP_DIR/guncelleme-hata.txt\"\n");
        s.append("  if ! /usr/bin/codesign -dv \"$BUNDLE\" 2>&1 | grep -q 'Authority=Developer ID'; then\n");
        s.append("    /usr/bin/codesign --force --deep --sign - \"$BUNDLE\" >/dev/null 2>&1 || true\n");
        s.append("  fi\n");
        s.append("  /usr/bin/open -n \"$BUNDLE\" >/dev/null 2>&1 || true\n");
        s.append("else\n");
        s.append("  yaz 'guncelleme tamam, yeni surum ayakta'\n");
        s.append("fi\n");
        // Every run that reaches the end removes the leftover new jar and the script itself.
        s.append("rm -f \"$YENI\" \"$0\"\n");
        return s.toString();
    }

    /** PowerShell tek tırnağı için güvenli kaçış. */
    static String psYol(File f) {
        // Example: C:\It's becomes 'C:\It''s'; inside single quotes PowerShell reads a doubled
        // quote as one and takes backslashes literally.
        return "'" + f.getAbsolutePath().replace("'", "''") + "'";
    }

    /**
     * Windows takas betiği: eski sürecin kapanmasını bekler, jarı takas eder,
     * sürümü yazar, aracı başlatır ve /status yanıtındaki sürümle doğrular;
     * 25 sn içinde açılmazsa eski jara geri döner.
     */
    static String guncellemeBetigi(File uygDizin, File kok, File exe, String eskiSurum, String yeniSurum) {
        long pid = ProcessHandle.current().pid();
        StringBuilder s = new StringBuilder();
        s.append("# imzaly imza araci - jar takas betigi (ajan yazar, bir kere kosar)\r\n");
        // Paths are embedded as single-quoted literals through psYol; lines end with CRLF.
        s.append("$app=").append(psYol(uygDizin)).append("; $kok=").append(psYol(kok)).append("; $exe=").append(psYol(exe)).append("\r\n");
        s.append("$jar=Join-Path $app 'imzaly-agent.jar'; $yeni=Join-Path $app 'imzaly-agent.yeni.jar'\r\n");
        s.append("$srm=Join-Path $app 'surum.txt'; $log=Join-Path $app 'guncelleme.log'\r\n");
        s.append("function Yaz($m){ try{ (\"[{0}] betik: {1}\" -f (Get-Date -Format 'yyyy-MM-dd HH:mm:ss'), $m) | Add-Content -Path $log }catch{} }\r\n");
        // eski sürecin kapanmasını en çok 40 sn bekle
        s.append("try { Wait-Process -Id ").append(pid).append(" -Timeout 40 -ErrorAction Stop } catch {}\r\n");
        // Wait-Process gives up after 40 seconds; any error, including a process that has already
        // exited, is swallowed.
        s.append("Yaz 'eski surec kapandi (").append(eskiSurum).append(" -> ").append(yeniSurum).append(")'\r\n");
        s.append("$ok=$false\r\n");
        // dosya kilidi kalkana dek takası yinele (en çok 40 x 500 ms)
        s.append("for($i=0;$i -lt 40;$i++){ try { Copy-Item $jar (Join-Path $app 'imzaly-agent.onceki.jar') -Force; Copy-Item $yeni $jar -Force; $ok=$true; break } catch { Start-Sleep -Milliseconds 500 } }\r\n");
        // The copy loop above retries 40 times at 500 ms, about 20 seconds, since the jar can stay
        // locked briefly after exit. Copy-Item is used, not a move, so the new jar is still there
        // for removal at the end; if every attempt fails the old exe is started again.
        s.append("if(-not $ok){ Yaz 'jar takas edilemedi, eski surumle devam'; Set-Content (Join-Path $app 'guncelleme-hata.txt') 'jar takas edilemedi' -Encoding ASCII; Start-Process -FilePath $exe -WorkingDirectory $kok; Remove-Item $yeni -Force -ErrorAction SilentlyContinue; exit 1 }\r\n");
        s.append("try { Copy-Item $srm (Join-Path $app 'surum.onceki.txt') -Force -ErrorAction Stop } catch {}\r\n");
        // WriteAllText with ASCIIEncoding writes the version without a BOM or a trailing newline.
        s.append("[System.IO.File]::WriteAllText($srm,'").append(yeniSurum).append("',(New-Object System.Text.ASCIIEncoding))\r\n");
        s.append("Set-Content (Join-Path $app 'guncelleme-tamam.txt') '").append(eskiSurum).append("|").append(yeniSurum).append("' -Encoding ASCII\r\n");
        s.append("Start-Process -FilePath $exe -WorkingDirectory $kok\r\n");
        // 25 sn içinde yeni sürüm yanıt vermezse geri al
        s.append("$acildi=$false\r\n");
        // Invoke-RestMethod parses the JSON, so $r.surum is compared directly with the new
        // version; timeouts and connection errors are ignored until the 25 tries run out.
        s.append("for($i=0;$i -lt 25;$i++){ Start-Sleep -Seconds 1; try { $r=Invoke-RestMethod 'http://127.0.0.1:8720/status' -TimeoutSec 2; if($r.surum -eq '").append(yeniSurum).append("'){ $acildi=$true; break } } catch {} }\r\n");
        s.append("if(-not $acildi){\r\n");
        s.append("  Yaz 'yeni surum acilamadi, GERI ALINIYOR'\r\n");
        // Rollback stops the app process by name before copying the previous jar and version back.
        s.append("  try{ Get-Process 'imzaly Imza Araci' -ErrorAction SilentlyContinue | Stop-Process -Force -ErrorAction SilentlyContinue }catch{}\r\n");
        s.append("  Start-Sleep -Seconds 2\r\n");
        s.append("  Copy-Item (Join-Path $app 'imzaly-agent.onceki.jar') $jar -Force\r\n");
        s.append("  Copy-Item (Join-Path $app 'surum.onceki.txt') $srm -Force -ErrorAction SilentlyContinue\r\n");
        s.append("  Remove-Item (Join-Path $app 'guncelleme-tamam.txt') -Force -ErrorAction SilentlyContinue\r\n");
        s.append("  Set-Content (Join-Path $app 'guncelleme-hata.txt') 'yeni surum acilamadi, eski surume geri donuldu' -Encoding ASCII\r\n");
        s.append("  Start-Process -FilePath $exe -WorkingDirectory $kok\r\n");
        s.append("} else { Yaz 'guncelleme tamam, yeni surum ayakta' }\r\n");
        s.append("Remove-Item $yeni -Force -ErrorAction SilentlyContinue\r\n");
        // $MyInvocation.MyCommand.Path is this script's own path, so it deletes itself last.
        s.append("Remove-Item $MyInvocation.MyCommand.Path -Force -ErrorAction SilentlyContinue\r\n");
        return s.toString();
    }

    /** POST /guncelle — güncelleme denetimini hemen arka planda başlatır. */
    static void guncelleIstek(HttpExchange ex) throws IOException {
        cors(ex);
        // Lenient check: a request without Origin can also start an update round.
        if (origindenKesildi(ex)) return;
        if ("OPTIONS".equals(ex.getRequestMethod())) { send(ex, 204, "text/plain", new byte[0]); return; }
        if (!"POST".equals(ex.getRequestMethod())) {
            send(ex, 405, "application/json", "{\"ok\":false,\"durum\":\"yontem\"}".getBytes(StandardCharsets.UTF_8)); return; }
        String durum;
        // The answer does not wait for the round: basladi only means a thread was started, and its
        // result goes to the log. This flag check is a quick hint; guncellemeDenetle checks the
        // flag again under the lock.
        if (jarYolu() == null) durum = "gelistirme";
        else if (GUNCELLEME_SURUYOR) durum = "suruyor";
        else { durum = "basladi"; new Thread(() -> glog("sayfadan istek: " + guncellemeDenetle(true)), "guncelleme-elle").start(); }
        send(ex, 200, "application/json; charset=utf-8",
            ("{\"ok\":true,\"durum\":\"" + durum + "\"}").getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Önceki güncellemenin bıraktığı tamam/hata izlerini okuyup siler,
     * günlüğe yazar ve tepsiden kullanıcıya bildirir.
     */
    static void guncellemeIzleri() {
        // main calls this after trayKur, so TRAY is already set when the tray works; both markers
        // are deleted after reading, so each outcome is reported once.
        File jar = jarYolu();
        if (jar == null) return;
        File uygDizin = jar.getParentFile();
        try {
            File tamam = new File(uygDizin, "guncelleme-tamam.txt");
            if (tamam.isFile()) {
                // Example: content 1.4.1|1.4.2 splits into two parts and the balloon names p[1]; a
                // marker with a single part falls back to SURUM.
                String[] p = new String(Files.readAllBytes(tamam.toPath()), StandardCharsets.US_ASCII).trim().split("\\|");
                Files.delete(tamam.toPath());
                glog("acilis: guncelleme sonrasi ilk calisma (" + String.join(" -> ", p) + ")");
                if (TRAY != null) TRAY.displayMessage("imzaly İmza Aracı",
                    "Araç " + (p.length > 1 ? p[1] : SURUM) + " sürümüne kendini güncelledi.",
                    TrayIcon.MessageType.INFO);
            }
            File hata = new File(uygDizin, "guncelleme-hata.txt");
            if (hata.isFile()) {
                String sebep = new String(Files.readAllBytes(hata.toPath()), StandardCharsets.US_ASCII).trim();
                Files.delete(hata.toPath());
                glog("acilis: onceki guncelleme basarisiz: " + sebep);
                if (TRAY != null) TRAY.displayMessage("imzaly İmza Aracı",
                    "Güncelleme tamamlanamadı (" + sebep + "). Araç eski sürümle çalışıyor.",
                    TrayIcon.MessageType.WARNING);
            }
        } catch (Exception e) { System.err.println("guncelleme izi okunamadi: " + kisaHata(e)); }
    }

    // ── HTTP yardımcıları ──────────────────────────────────────────
    static byte[] readAll(InputStream in) throws IOException {
        // Reads until end of stream and returns everything as one array; an empty body gives an
        // empty array.
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        byte[] b = new byte[8192]; int n;
        while ((n = in.read(b)) > 0) o.write(b, 0, n);
        return o.toByteArray();
    }
    static void send(HttpExchange ex, int code, String ctype, byte[] body) throws IOException {
        // In HttpServer a length of 0 would mean a chunked body, so an empty body is announced as
        // -1, meaning no body, and the exchange is closed directly.
        ex.getResponseHeaders().add("Content-Type", ctype);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        // Closing the response body stream also finishes the exchange.
        if (body.length > 0) try (OutputStream o = ex.getResponseBody()) { o.write(body); }
        else ex.close();
    }
}
