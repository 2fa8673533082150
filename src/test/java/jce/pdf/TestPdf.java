/*
 * Builds the test PDFs with PDFBox: page adds a page and opens its content stream, text and
 * picture draw on the current page with y measured down from the top, and save closes the stream,
 * writes the document and reloads it to set each font's name to its face. page must be called
 * before any drawing, and save only once at the end, since it closes the document. The static
 * methods each draw one document for a test and return the saved file. Fonts are read from two
 * fixed system paths, so those files must be installed for the tests to run.
 */
package jce.pdf;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;

/**
 * Draws small PDFs for the tests: text in named faces at given places (y measured from the
 * top), and pictures. Chinese is drawn with Droid Sans Fallback, everything else with DejaVu
 * Sans; each face's fonts carry the face's name, which is what the parsers read.
 */
public final class TestPdf {
    /**
     * Used for each run of characters at or above U+3000; LATIN serves the rest.
     */
    private static final File CJK = new File("/usr/share/fonts/truetype/droid/DroidSansFallbackFull.ttf");
    private static final File LATIN = new File("/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf");
    /**
     * A private key on each font dictionary holding the face asked for, read back in save.
     */
    private static final COSName FACE = COSName.getPDFName("TestFace");
    /**
     * Page height in points, 11 inches; a y from the top becomes H - y for PDFBox, which measures
     * from the bottom.
     */
    static final float H = 792;

    private final PDDocument pdf = new PDDocument();
    /**
     * Keyed by face name plus the cjk flag, so each face has at most two fonts, one per font file,
     * each loaded once per document.
     */
    private final Map<String, PDType0Font> fonts = new HashMap<>();
    private PDPageContentStream cs;

    /** Start a new page. */
    public TestPdf page() throws IOException {
        // The previous page's stream has to be closed before the next one is opened.
        if (cs != null) cs.close();
        PDPage p = new PDPage(new PDRectangle(612, H));
        pdf.addPage(p);
        cs = new PDPageContentStream(pdf, p);
        return this;
    }

    /** Draw s from x along the baseline y, in the named face; returns where it ends. */
    public float text(String face, float size, float x, float y, String s) throws IOException {
        int i = 0;
        while (i < s.length()) {
            // Splits s into runs that are all at or above U+3000 or all below, since each run
            // needs the font that has its glyphs; in 约翰福音3:16 the digits and colon go to the Latin
            // font.
            boolean cjk = s.charAt(i) >= 0x3000;
            int j = i;
            while (j < s.length() && (s.charAt(j) >= 0x3000) == cjk) j++;
            PDType0Font f = font(face, cjk);
            String run = s.substring(i, j);
            cs.beginText();
            cs.setFont(f, size);
            // beginText resets the text position, so each run starts from x and H - y, with x
            // moved along by the runs before it.
            cs.newLineAtOffset(x, H - y);
            cs.showText(run);
            cs.endText();
            // Widths come in thousandths of the font size: a run 1000 units wide at size 10 moves
            // x by 10.
            x += f.getStringWidth(run) / 1000 * size;
            i = j;
        }
        // The end x lets callers place more text straight after, as the verse numbers and pinyin
        // words do.
        return x;
    }

    /** A picture filling the given box, y measured from the top. */
    public TestPdf picture(float x, float y, float w, float h) throws IOException {
        BufferedImage img = new BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB);
        var g = img.createGraphics();
        // A new image is black, so it is filled orange before being drawn.
        g.setColor(Color.ORANGE); g.fillRect(0, 0, 40, 40); g.dispose();
        // drawImage takes the box's lower-left corner, so the top y from the top becomes H - y -
        // h.
        cs.drawImage(LosslessFactory.createFromImage(pdf, img), x, H - y - h, w, h);
        return this;
    }

    /** Write the PDF, with every font named after its face. */
    public File save(File f) throws IOException {
        // The last page's stream must be closed before the document is written.
        cs.close();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        pdf.save(bytes);
        // pdf is closed here, so a TestPdf can be saved only once.
        pdf.close();
        // Subsetting names the fonts when they are written, so the names are put on afterwards.
        try (PDDocument d = PDDocument.load(bytes.toByteArray())) {
            for (PDPage p : d.getPages()) {
                PDResources r = p.getResources();
                for (COSName n : r.getFontNames()) {
                    COSDictionary font = r.getFont(n).getCOSObject();
                    // Every font comes from font(), which set FACE on it, so each BaseFont becomes
                    // the face's name.
                    font.setName(COSName.BASE_FONT, font.getString(FACE));
                }
            }
            d.save(f);
        }
        return f;
    }

    // ---------- the PDFs the tests read ----------

    /** A plain-edition journal with two articles, one a page. */
    public static File journal(File f) throws IOException {
        // One 612 by 792 page per article; each text call gives its size, then x, then y from the
        // top.
        TestPdf t = new TestPdf().page();
        t.text("BibleNum", 9, 72, 60, "2024年1月1-7日");
        t.text("HeiBold", 20, 72, 90, "天天喜乐的秘诀");
        t.text("Kai", 10, 72, 115, "要常常喜乐。");
        t.text("Hei", 8.5f, 72, 140, "1．为什么我们天天都能喜乐？");
        // The picture's box starts 60 from the top and is 80 high, beside the title and theme.
        t.picture(420, 60, 120, 80);
        // Paragraph numbers are small Hei digits, ten points left of the paragraph text.
        t.text("Hei", 8, 72, 180, "1");
        t.text("STSong", 10, 82, 180, "我们天天都能喜乐（约翰福音3:16、马太福音24:14；28:19）。上帝给我们很多理由。");
        t.text("HeiBold", 11, 72, 210, "怎样保持喜乐");
        t.text("Hei", 8, 72, 235, "2");
        // 犹大书9 names a one-chapter book by verse alone; 约拿书5:1 names a chapter Jonah lacks.
        t.text("STSong", 10, 82, 235, "耶和华是快乐的上帝。犹大书9说明了这一点，约拿书5:1却不是经文。");
        // At 770, near the bottom of the 792-point page, this is the page footer.
        t.text("Hei", 8, 72, 770, "2守望台");
        t.page();
        t.text("HeiBold", 20, 72, 90, "爱心的力量");
        t.text("Hei", 8.5f, 72, 130, "1．爱心是什么？");
        t.text("Hei", 8, 72, 150, "1");
        t.text("STSong", 10, 82, 150, "爱心是恒久忍耐的（约翰福音3:16）。");
        t.text("Hei", 8, 72, 170, "2");
        t.text("STSong", 10, 82, 170, "我们要彼此相爱。");
        t.text("Hei", 8, 72, 190, "3");
        t.text("STSong", 10, 82, 190, "上帝就是爱。");
        t.text("Hei", 8, 72, 770, "3守望台");
        return t.save(f);
    }

    /** A pinyin-edition page: each word's pinyin printed over its characters. */
    public static File pinyinJournal(File f) throws IOException {
        TestPdf t = new TestPdf().page();
        t.text("Hei", 8, 72, 120, "1");
        String[][] lines = {
            { "我们", "wǒmen", "天天喜乐", "tiāntiānxǐlè", "。", "" },
            { "耶和华", "Yēhéhuá", "爱", "ài", "我们", "wǒmen", "。", "" },
        };
        float y = 120;
        for (String[] line : lines) {
            float x = 82;
            for (int i = 0; i < line.length; i += 2) {
                // The pinyin is drawn 13 points above its word's baseline and starts at the same
                // x; an empty string draws nothing.
                t.text("Pinyin", 6, x, y - 13, line[i + 1]);
                // The next word starts 8 points after the characters end, so words stay apart.
                x = t.text("STSong", 14, x, y, line[i]) + 8;
            }
            // 40 points between lines leaves room for the pinyin row above each.
            y += 40;
        }
        return t.save(f);
    }

    /** A Chinese Bible: John 3 over two pages, then the one chapter of Jude. */
    public static File bible(File f) throws IOException {
        TestPdf t = new TestPdf().page();
        t.text("Hei", 9, 72, 30, "约翰福音");
        // A large bold chapter number, with the chapter's opening text 4 points after it.
        float x = t.text("HeiBold", 20, 72, 70, "3");
        t.text("STSong", 10, x + 4, 70, "上帝爱世人。");
        verse(t, 90, "16", "上帝深爱世人，甚至赐下独生子。");
        verse(t, 110, "17", "上帝差儿子到世上来，");
        t.page();
        t.text("Hei", 9, 72, 30, "约翰福音");
        // The rest of verse 17, carried onto the next page below the running header with no
        // number.
        t.text("STSong", 10, 72, 60, "不是要审判世人。");
        verse(t, 80, "18", "信他的人不被审判。");
        t.page();
        // Jude has no chapter digit, and its first verse has no verse number either.
        t.text("Hei", 9, 72, 30, "犹大书");
        t.text("STSong", 10, 72, 60, "耶稣基督的奴隶犹大写信给蒙召的人。");
        verse(t, 80, "9", "天使长米迦勒没有审判魔鬼。");
        return t.save(f);
    }

    private static void verse(TestPdf t, float y, String n, String text) throws IOException {
        // Verse numbers are HeiBold at the text's size, with the verse 3 points after.
        float x = t.text("HeiBold", 10, 72, y, n);
        t.text("STSong", 10, x + 3, y, text);
    }

    /** An English edition of the same month: the same two articles in English. */
    public static File english(File f) throws IOException {
        TestPdf t = new TestPdf().page();
        t.text("DisplayBold", 20, 72, 80, "Rejoice Every Day");
        t.text("KnollText", 8, 72, 100, "JANUARY 1-7, 2024");
        t.text("UtSerif", 10, 72, 120, "\u201cAlways rejoice.\u201d\u2014Phil. 4:4.");
        para(t, 150, "1", "We can be joyful every day. (Read John 3:16; Matthew 24:14; 28:19.)");
        // The paragraph's second line, in the body face with no number, so paragraph 1 spans two
        // lines.
        t.text("Mulberry", 10, 72, 163, "Jehovah gives us many reasons.");
        para(t, 180, "2", "Jehovah is a happy God.");
        t.text("KnollMedium", 8.5f, 72, 210, "1. Why can we be joyful?");
        // One question covering paragraphs 3 and 4.
        t.text("KnollMedium", 8.5f, 72, 225, "3-4. How can we stay joyful?");
        t.page();
        t.text("DisplayBold", 20, 72, 80, "The Power of Love");
        t.text("KnollText", 8, 72, 100, "JANUARY 8-14, 2024");
        para(t, 150, "1", "Love is patient. (Read John 3:16.)");
        para(t, 170, "2", "We love one another.");
        para(t, 190, "3", "God is love.");
        t.text("KnollMedium", 8.5f, 72, 210, "1. What is love?");
        return t.save(f);
    }

    private static void para(TestPdf t, float y, String n, String text) throws IOException {
        // Paragraph numbers are a small DemiBold face, with the text 3 points after.
        float x = t.text("DemiBold", 7, 72, y, n);
        t.text("Mulberry", 10, x + 3, y, text);
    }

    /** An English Bible page: John 3:16-17, with a word hyphenated across two lines. */
    public static File englishBible(File f) throws IOException {
        TestPdf t = new TestPdf().page();
        // The running header naming the verses on the page.
        t.text("KnollTextBold", 8, 72, 25, "JOHN 3:16-17");
        float x = t.text("FixedNum", 18, 72, 60, "3");
        t.text("WtClearText", 9, x + 4, 60, "God loved the world.");
        x = t.text("FixedNum", 9, 72, 80, "16");
        // Ends in a hyphen that breaks begotten across two lines.
        t.text("WtClearText", 9, x + 3, 80, "For God loved the world so much that he gave his only-be-");
        t.text("WtClearText", 9, 72, 92, "gotten Son.");
        x = t.text("FixedNum", 9, 72, 110, "17");
        t.text("WtClearText", 9, x + 3, 110, "For God sent his Son into the world.");
        return t.save(f);
    }

    private PDType0Font font(String face, boolean cjk) throws IOException {
        // face + cjk appends the boolean to the name, so Hei with CJK text is keyed Heitrue.
        PDType0Font f = fonts.get(face + cjk);
        if (f == null) {
            f = PDType0Font.load(pdf, cjk ? CJK : LATIN);
            // Records the face on the font dictionary; save copies it to BaseFont after
            // subsetting.
            f.getCOSObject().setString(FACE, face);
            fonts.put(face + cjk, f);
        }
        return f;
    }
}
