/*
 * Runs the PDF readers on small documents drawn by TestPdf: JournalParser finding and parsing
 * articles in plain and pinyin editions, PictureFinder cutting a picture from a rotated page,
 * BibleParser indexing verses, EnglishParser matching English articles, paragraphs and sentences
 * to the Chinese ones, and EnglishBible loading from the bibles folder. The dictionary and journal
 * are made once for the class and shared by the tests; the other PDFs are drawn into the same
 * temporary folder when a test needs them.
 */
package jce.pdf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.List;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import jce.EnglishBible;
import jce.Library;
import jce.TestHome;
import jce.dict.Cedict;
import jce.model.BibleIndex;
import jce.model.Doc;
import jce.ui.SentenceDialog;

class PdfJobsTest {
    /**
     * Static so that BeforeAll can write the journal into it; JUnit keeps this one directory for
     * the whole class.
     */
    @TempDir static File dir;
    static Cedict dict;
    static File journal;

    @BeforeAll static void draw() throws Exception {
        dict = Cedict.load();
        journal = TestPdf.journal(new File(dir, "w_CHS_202401.pdf"));
    }

    /**
     * Parses a single page as one article, giving the same page as first and last.
     */
    static Doc article(int page) throws Exception {
        return JournalParser.parseFile(journal, page, page, dict);
    }

    static String texts(Doc d) {
        // One line per block: its type, its number when it has one, a colon and its text, so
        // paragraph 1 reads p1:我们天天…
        return d.blocks.stream().map(b -> b.t + (b.n.isEmpty() ? "" : b.n) + ":" + b.text()).collect(Collectors.joining("\n"));
    }

    @Test void readsAPlainEditionArticle() throws Exception {
        try (PDDocument pdf = PDDocument.load(journal)) {
            List<JournalParser.Article> arts = new JournalParser(pdf, dict).articles();
            // Two articles, one a page, as TestPdf.journal draws them.
            assertEquals(2, arts.size());
            assertEquals("天天喜乐的秘诀", arts.get(0).title);
            assertEquals(1, arts.get(0).lastPage);
            assertEquals(2, arts.get(1).page);
            assertEquals(2, arts.get(1).lastPage);
        }
        Doc d = article(1);
        assertEquals("plain", d.edition);
        assertEquals("天天喜乐的秘诀", d.title);
        // The picture block has no text, so it shows as img:, and the 2守望台 footer drawn near the
        // bottom of the page appears in no block.
        assertEquals(String.join("\n",
            "date:2024年1月1-7日",
            "title:天天喜乐的秘诀",
            "theme:要常常喜乐。",
            "img:",
            "q1:1．为什么我们天天都能喜乐？",
            "p1:我们天天都能喜乐（约翰福音3:16、马太福音24:14；28:19）。上帝给我们很多理由。",
            "h:怎样保持喜乐",
            "p2:耶和华是快乐的上帝。犹大书9说明了这一点，约拿书5:1却不是经文。"), texts(d));
        // Block 3 is the picture; its img is the key under which the picture's bytes are kept in
        // d.images.
        assertTrue(d.images.get(d.blocks.get(3).img).length > 0);

        // pinyin from the dictionary, capitalised at the start of a sentence
        Doc.Block p1 = d.blocks.get(5);
        // 我们 is the first word of the paragraph, so its pinyin is capitalised.
        assertEquals("Wǒmen", p1.toks.get(0).p);
        assertEquals("tiāntiān", p1.toks.get(1).p);
        // The gloss map is filled from the dictionary during parsing, giving joy for 喜乐.
        assertEquals("joy", d.gloss.get("喜乐"));

        // references: a continuation after ；, a one-chapter book, and no fifth chapter of Jonah
        assertEquals(List.of("约翰福音3:16", "马太福音24:14", "马太福音28:19", "犹大书9"),
            d.refs.stream().map(r -> r.label).collect(Collectors.toList()));
        // Token 6 of block 7 is 犹大书, pointing at ref 3, Jude 9, a one-chapter book with only a
        // verse number.
        Doc.Block p2 = d.blocks.get(7);
        assertEquals("犹大书", p2.toks.get(6).w);
        assertEquals(3, p2.toks.get(6).r);
        // r below 0 means no reference, since BibleBooks gives Jonah four chapters.
        assertTrue(p2.toks.stream().filter(t -> t.w.equals("约拿书")).allMatch(t -> t.r < 0));
    }

    @Test void cutsThePictureFromARotatedPage() throws Exception {
        try (PDDocument pdf = new PDDocument()) {
            PDPage page = new PDPage(PDRectangle.LETTER);
            // The page is rotated 90 degrees, so what is shown differs from the unrotated
            // coordinates the image is drawn in; the cut must still land on the picture.
            page.setRotation(90);
            pdf.addPage(page);
            // a black picture near the top right of a white page
            try (PDPageContentStream cs = new PDPageContentStream(pdf, page)) {
                // A new TYPE_INT_RGB image is all black; it is drawn in a 120 by 80 box whose
                // lower-left corner is at 420, 652, with y measured from the bottom.
                cs.drawImage(LosslessFactory.createFromImage(pdf, new BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB)), 420, 652, 120, 80);
            }
            PictureFinder.Picture pic = PictureFinder.find(pdf, 1, 1).get(0);
            BufferedImage cut = ImageIO.read(new ByteArrayInputStream(pic.jpeg));
            // The low byte of the RGB value is blue; below 64 means dark, so the middle of the cut
            // is picture, not white page.
            assertTrue((cut.getRGB(cut.getWidth() / 2, cut.getHeight() / 2) & 0xff) < 64);
        }
    }

    @Test void pairsPrintedPinyinWithItsCharacters() throws Exception {
        Doc d = JournalParser.parseFile(TestPdf.pinyinJournal(new File(dir, "w_CHS_pinyin.pdf")), 1, 1, dict);
        assertEquals("pinyin", d.edition);
        List<String> toks = d.blocks.get(0).toks.stream().map(t -> t.w + "/" + t.p).collect(Collectors.toList());
        // Each word is paired with the pinyin drawn just above it; the full stops have none, so
        // their pinyin is empty.
        assertEquals(List.of("我们/wǒmen", "天天喜乐/tiāntiānxǐlè", "。/", "耶和华/Yēhéhuá", "爱/ài", "我们/wǒmen", "。/"), toks);
    }

    @Test void indexesAChineseBible() throws Exception {
        BibleIndex b = BibleParser.parse(TestPdf.bible(new File(dir, "nwt_CHS.pdf")), null);
        assertEquals("上帝深爱世人，甚至赐下独生子。", b.verse(43, 3, 16));
        // a verse continued over a page break is whole
        assertEquals("上帝差儿子到世上来，不是要审判世人。", b.verse(43, 3, 17));
        // 18 is the last verse drawn for John 3.
        assertEquals(18, b.lastVerse(43, 3));
        // Jude prints no chapter digit
        assertEquals("耶稣基督的奴隶犹大写信给蒙召的人。", b.verse(65, 1, 1));
        assertEquals("天使长米迦勒没有审判魔鬼。", b.verse(65, 1, 9));
    }

    @Test void findsTheEnglishOfEachArticleAndItsSentences() throws Exception {
        File en = TestPdf.english(new File(dir, "w_E_202401.pdf"));
        Doc first = article(1), second = article(2);
        // The English article is found from the parsed Chinese one; a null here means no match.
        EnglishParser.Article a = EnglishParser.find(en, first);
        assertNotNull(a);
        assertEquals("Rejoice Every Day", a.text.get("title"));
        assertEquals("“Always rejoice.”—Phil. 4:4.", a.text.get("theme"));
        assertEquals("The Power of Love", EnglishParser.find(en, second).text.get("title"));

        // key gives the lookup key of block 5, paragraph 1, and the English comes back with its
        // two drawn lines joined by a space.
        String p1 = EnglishParser.lookup(a.text, EnglishParser.key(first.blocks.get(5), first));
        assertEquals("We can be joyful every day. (Read John 3:16; Matthew 24:14; 28:19.) Jehovah gives us many reasons.", p1);
        // The English question is printed as 3-4. and is looked up by its first number.
        assertEquals("How can we stay joyful?", EnglishParser.lookup(a.text, "q:3"));

        List<String> enSentences = EnglishParser.sentences(p1);
        assertEquals(2, enSentences.size());
        List<String> zhSentences = SentenceDialog.sentencesOf(first.blocks.get(5)).stream()
            .map(s -> s.stream().map(t -> t.w).collect(Collectors.joining())).collect(Collectors.toList());
        // Each Chinese sentence maps to the list of English sentence indexes it matches, here one
        // each: 0 to 0 and 1 to 1.
        assertEquals(List.of(List.of(0), List.of(1)), EnglishParser.align(zhSentences, enSentences));
    }

    @Test void readsTheEnglishBibleFromTheBiblesFolder() throws Exception {
        // Uses the real data folder; clear leaves the bibles folder empty, so no English Bible is
        // found at first.
        TestHome.clear();
        assertEquals(null, EnglishBible.get());
        // get is expected to find the file written after its first call returned null.
        TestPdf.englishBible(new File(Library.bibles(), "nwt_E.pdf"));
        BibleIndex en = EnglishBible.get();
        // The line-end hyphen after be is dropped and the two lines joined, so only-be- and gotten
        // read as only-begotten.
        assertEquals("For God loved the world so much that he gave his only-begotten Son.", en.verse(43, 3, 16));
        assertEquals("For God sent his Son into the world.", en.verse(43, 3, 17));
        assertTrue(EnglishBible.ready());
    }
}
