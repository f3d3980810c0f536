/*
 * Builds a minimal .xlsx in memory: the rows become a shared-strings part and one worksheet part
 * in a zip, with no content-types, workbook or styles entries.
 */
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Testlerin kullandığı küçük Excel (.xlsx) dosyası: hücreler paylaşılan metin, null biçimli boş hücre (<c .../>). */
final class TestBelgeleri {
    static byte[] xlsx(String[][] satirlar) throws Exception {
        StringBuilder sst = new StringBuilder("<sst xmlns=\"http://schemas.openxmlformats.org/spreadsheetml/2006/main\">");
        StringBuilder sayfa = new StringBuilder("<worksheet xmlns=\"http://schemas.openxmlformats.org/spreadsheetml/2006/main\"><sheetData>");
        // n is the next shared-string index. Each non-null cell adds one si entry and refers to it
        // by that index, so the strings follow reading order across rows.
        int n = 0;
        for (int r = 0; r < satirlar.length; r++) {
            sayfa.append("<row r=\"").append(r + 1).append("\">");
            for (int c = 0; c < satirlar[r].length; c++) {
                if (satirlar[r][c] == null) {
                    // A null becomes an empty cell with style 1 and no value, and adds no shared
                    // string. For example, {{"a", null}} gives A1 pointing at string 0 and B1 as
                    // an empty styled cell.
                    sayfa.append("<c r=\"").append((char) ('A' + c)).append(r + 1).append("\" s=\"1\"/>");
                    continue;
                }
                // Only & and < are escaped, which is enough for XML element text.
                sst.append("<si><t>").append(satirlar[r][c].replace("&", "&amp;").replace("<", "&lt;")).append("</t></si>");
                sayfa.append("<c r=\"").append((char) ('A' + c)).append(r + 1).append("\" t=\"s\"><v>").append(n++).append("</v></c>");
            }
            sayfa.append("</row>");
        }
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // try-with-resources closes the ZipOutputStream, which finishes the archive before
        // toByteArray reads the buffer.
        try (ZipOutputStream z = new ZipOutputStream(b)) {
            z.putNextEntry(new ZipEntry("xl/sharedStrings.xml"));
            z.write(sst.append("</sst>").toString().getBytes(StandardCharsets.UTF_8));
            z.putNextEntry(new ZipEntry("xl/worksheets/sheet1.xml"));
            z.write(sayfa.append("</sheetData></worksheet>").toString().getBytes(StandardCharsets.UTF_8));
        }
        return b.toByteArray();
    }
}
