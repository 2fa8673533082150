/*
 * Runs the real main window through each of its user-facing features: reading and marking words,
 * editing English, joining and splitting words, notes, auto-save, the library, printing, look and
 * feel, importing downloads, sentence English, backup and restore, and update checks. Each test
 * starts from an emptied home folder and a freshly built, visible frame. It works the window
 * through the Ui helpers, which run Swing calls on the event thread, find components by text,
 * answer modal dialogs from the test thread and poll until a condition holds. The journal and
 * Bible PDFs and the dictionary are built once and shared by every test.
 */
package jce.ui;

import static jce.ui.Ui.answer;
import static jce.ui.Ui.dialog;
import static jce.ui.Ui.edt;
import static jce.ui.Ui.find;
import static jce.ui.Ui.get;
import static jce.ui.Ui.press;
import static jce.ui.Ui.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.UIManager;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import jce.Library;
import jce.Settings;
import jce.Store;
import jce.TestHome;
import jce.dict.Cedict;
import jce.model.Doc;
import jce.pdf.JournalParser;
import jce.pdf.TestPdf;

class MainFrameTest {
    /**
     * Static, so one temporary folder holds the generated PDFs and zip files for the whole class,
     * not one folder per test.
     */
    @TempDir static File downloads;
    /**
     * Loaded once in draw and passed to every parse and load, since the tests only read it.
     */
    static Cedict dict;
    static File journal, bible;
    /**
     * Rebuilt in open before each test and disposed in close, so no test sees another's window.
     */
    MainFrame frame;
    /**
     * Parsed afresh for each test, so marks, notes and token changes made by one test never reach
     * the next.
     */
    Doc doc;

    /**
     * Writes the test journal and Bible into the shared downloads folder under the file names the
     * import dialogs expect.
     */
    @BeforeAll static void draw() throws Exception {
        dict = Cedict.load();
        journal = TestPdf.journal(new File(downloads, "w_CHS_202401.pdf"));
        bible = TestPdf.bible(new File(downloads, "nwt_CHS.pdf"));
    }

    /**
     * Clearing the home comes first, so settings, the library and the word list are empty before
     * the frame reads them.
     */
    @BeforeEach void open() throws Exception {
        TestHome.clear();
        doc = JournalParser.parseFile(journal, 1, 1, dict);
        edt(() -> { frame = new MainFrame(); frame.setVisible(true); });
    }

    @AfterEach void close() throws Exception {
        // a pending auto-save is done now, so it can't write into the next test's library
        edt(() -> { javax.swing.AbstractButton save = find(frame, javax.swing.AbstractButton.class, b -> b.getText().equals("Save"));
            if (save.isEnabled()) save.doClick(); });
        edt(() -> { for (java.awt.Window w : java.awt.Window.getWindows()) w.dispose(); });
    }

    /**
     * Loads the document without a source PDF, so tests can skip the open-file dialogs.
     */
    void load(Doc d) throws Exception { edt(() -> frame.testLoad(dict, null, d)); }

    /** The status bar's text; read on the event thread. */
    String status() {
        // Takes the first label in tree order whose grandparent is the content pane, and treats
        // that label as the status bar.
        return find(frame.getContentPane(), JLabel.class, l -> l.getParent() != null
                && l.getParent().getParent() == frame.getContentPane()).getText();
    }

    /**
     * Fails the test through orElseThrow if the parsed article has no block of that type and
     * number.
     */
    Doc.Block block(String t, String n) {
        return doc.blocks.stream().filter(b -> b.t.equals(t) && b.n.equals(n)).findFirst().orElseThrow();
    }

    /**
     * Sets up a Bible, a saved word and a last-opened article before start, so start has something
     * to load in each case.
     */
    @Test void startUpLoadsTheDictionaryYourWordsAndTheLastArticle() throws Exception {
        Files.copy(bible.toPath(), new File(Library.bibles(), "nwt_CHS.pdf").toPath());
        // a word joined in an earlier session
        Files.writeString(Library.myWords().toPath(), "# my words\n上帝爱世人\tShang4di4 ai4 shi4ren2\n");
        File last = new File(Library.saved(), "last.jce");
        Store.save(doc, last);
        Settings.setLastDoc(last);

        // Waiting for the Bible status also covers the dictionary, which start loads before the
        // Bible.
        edt(frame::start);
        waitFor("the Bible", () -> status().startsWith("Bible ready"));
        assertTrue(get(frame::getTitle).startsWith("天天喜乐的秘诀"));

        // Opens the article's first scripture reference; the verse appears later, so the next line
        // polls for it.
        edt(() -> frame.refClicked(0));
        waitFor("the verse", () -> frame.scripturePane().current() != null);
        // the verses shown are read with your own words
        press(frame.scripturePane(), "Whole chapter");
        waitFor("the whole chapter", () -> Ui.words(frame.scripturePane().view()).contains("上帝爱世人"));
    }

    /** Click a token the way the reading pane hands a click on to the window. */
    void click(Doc.Tok t) throws Exception {
        // Releases button 1 at the centre of the token's rectangle, the event the view turns into
        // a click.
        edt(() -> {
            WordView v = frame.articleView();
            Rectangle r = v.rectOf(t);
            v.dispatchEvent(new MouseEvent(v, MouseEvent.MOUSE_RELEASED, 0, MouseEvent.BUTTON1_DOWN_MASK,
                    r.x + r.width / 2, r.y + r.height / 2, 1, false, MouseEvent.BUTTON1));
        });
    }

    @Test void readingShowsEnglishOnClickAndChangesTheView() throws Exception {
        load(doc);
        // The assert pins the fifth token of paragraph 1, so a parser change that moves it fails
        // here and not later.
        Doc.Tok joy = block("p", "1").toks.get(4);
        assertEquals("喜乐", joy.w);
        click(joy);
        assertTrue(doc.marked.contains("喜乐"));
        // The leading bullet marks unsaved changes; the auto-save test waits for it to go.
        assertTrue(get(frame::getTitle).startsWith("• "));
        click(joy);
        assertFalse(doc.marked.contains("喜乐"));

        // press only queues the click, so the toggles are polled, not asserted at once.
        press(frame, "3-line: all English");
        press(frame, "Pinyin");
        waitFor("the toggles", () -> doc.showAll && !doc.showPinyin);

        // Non-default colours are set first, so the reset is seen to change something.
        Settings.setColors(1, 2, 3);
        press(frame, "Colours…");
        answer("Colours", "Default colours");
        assertEquals(Settings.DEFAULT_EN, Settings.colorEn());

        for (int i = 0; i < 3; i++) press(frame, "A+");
        waitFor("larger text", () -> Settings.fontSize() == 26);
        // Ten presses go past the lower limit, so the size must stop at 12.
        for (int i = 0; i < 10; i++) press(frame, "A\u2212");
        waitFor("the smallest text", () -> Settings.fontSize() == 12);
    }

    /**
     * editGloss opens a modal dialog, so it is queued with invokeLater; invokeAndWait would block
     * the test thread until the dialog closed, and the dialog could never be answered.
     */
    void answerEnglish(String word, String answer) throws Exception {
        java.awt.EventQueue.invokeLater(() -> frame.editGloss(word));
        JDialog d = dialog("Edit English");
        edt(() -> find(d, JTextField.class, f -> true).setText(answer));
        press(d, "OK");
        waitFor("the dialog to close", () -> !d.isShowing());
    }

    /**
     * An empty answer drops the edit and brings back the dictionary English; resetGloss drops an
     * edit with no dialog.
     */
    @Test void editedEnglishWinsUntilDropped() throws Exception {
        load(doc);
        answerEnglish("喜乐", "gladness");
        assertEquals("gladness", doc.glossOf("喜乐"));
        assertTrue(doc.marked.contains("喜乐"));
        answerEnglish("喜乐", "");
        assertEquals("joy", doc.glossOf("喜乐"));

        answerEnglish("喜乐", "delight");
        edt(() -> frame.resetGloss("喜乐"));
        assertEquals("joy", doc.glossOf("喜乐"));
    }

    List<String> words(Doc.Block b) { return b.toks.stream().map(t -> t.w).collect(Collectors.toList()); }

    /**
     * joinNext on the first token gives "我们天天" here, and the same word then shows in the question
     * block too, so a join changes every place the word occurs. It is also added to the word list
     * as a tab-separated line.
     */
    @Test void joinAndSplitChangeEveryPlaceAndAreRemembered() throws Exception {
        load(doc);
        Doc.Block q = block("q", "1"), p = block("p", "1");
        edt(() -> frame.joinNext(p.toks.get(0)));
        assertEquals(List.of("我们天天", "都"), words(p).subList(0, 2));
        assertTrue(words(q).contains("我们天天"));
        assertTrue(Files.readString(Library.myWords().toPath()).contains("我们天天\tWǒmentiāntiān\n"));

        // Splitting cuts the joined word into single characters, and the word leaves the word
        // list.
        edt(() -> frame.split(p.toks.get(0)));
        assertEquals(List.of("我", "们", "天", "天", "都"), words(p).subList(0, 5));
        assertFalse(Files.readString(Library.myWords().toPath()).contains("我们天天"));

        // the pieces of a reference keep pointing at it
        Doc.Tok john = p.toks.stream().filter(t -> t.w.equals("约翰福音")).findFirst().orElseThrow();
        // The index is taken before the split, since splitting adds tokens and moves the ones
        // after it.
        int at = p.toks.indexOf(john);
        edt(() -> frame.split(john));
        assertEquals(List.of("约", "翰", "福", "音"), words(p).subList(at, at + 4));
        // The split pieces keep the reference's index 0, so each piece still opens the same verse.
        assertTrue(p.toks.subList(at, at + 4).stream().allMatch(t -> t.r == 0));
        // joinNext joins only the token and the one after it, so it gives "约翰", not the whole book
        // name.
        edt(() -> frame.joinNext(p.toks.get(at)));
        assertEquals("约翰", p.toks.get(at).w);
        assertEquals(0, p.toks.get(at).r);
    }

    @Test void aParagraphNoteIsTypedAndDeleted() throws Exception {
        load(doc);
        edt(() -> frame.paragraphNote(block("p", "1")));
        // Opening a note makes an empty entry, keyed by the paragraph number, before anything is
        // typed.
        assertEquals("", doc.notes.get("1"));
        // Typing is enough to store the note; no save button is pressed.
        edt(() -> find(frame, JTextArea.class, a -> a.isShowing()).setText("记住这一点"));
        assertEquals("记住这一点", doc.notes.get("1"));

        javax.swing.AbstractButton delete = get(() -> find(frame, javax.swing.AbstractButton.class,
                b -> "Delete this note".equals(b.getToolTipText())));
        // The delete button opens a modal confirmation, so its click is queued and the dialog
        // answered from the test thread.
        java.awt.EventQueue.invokeLater(delete::doClick);
        JDialog sure = dialog("Delete note");
        press(sure, "Yes");
        waitFor("the note to go", () -> !doc.notes.containsKey("1"));
    }

    @Test void changesSaveThemselvesAndDeleteRemovesTheFile() throws Exception {
        load(doc);
        // Marking a word makes a change, and the auto-save later clears the title's bullet.
        edt(() -> frame.wordClicked("喜乐"));
        waitFor("the auto-save", () -> !frame.getTitle().startsWith("• "));
        File[] saved = Library.saved().listFiles();
        // A single file in saved shows the auto-save wrote one study file, and that file is the
        // one recorded as the last document.
        assertEquals(1, saved.length);
        assertEquals(saved[0].getAbsolutePath(), Settings.lastDoc());
        assertTrue(Store.load(saved[0]).marked.contains("喜乐"));

        press(frame, "Delete");
        press(dialog("Delete article?"), "Yes");
        waitFor("the delete", () -> !saved[0].exists());
        assertNull(Settings.lastDoc());
    }

    /**
     * Of the two notes, one is blank, so the notes column should show 1, while the two marked
     * words give 2.
     */
    @Test void theLibraryListsSavedArticles() throws Exception {
        doc.marked.add("喜乐");
        doc.marked.add("天天");
        doc.notes.put("1", "note");
        doc.notes.put("2", " ");
        Store.save(doc, new File(Library.saved(), "a.jce"));
        press(frame, "Library");
        JDialog d = dialog("Library \u2014 your saved articles");
        JTable t = get(() -> find(d, JTable.class, x -> true));
        waitFor("the rows", () -> t.getRowCount() == 1);
        // Columns as read here: 0 the date line, 1 the title, 2 "Plain", 3 the marked-word count,
        // 4 the note count.
        assertEquals("天天喜乐的秘诀", get(() -> t.getValueAt(0, 1)));
        assertEquals("2024年1月1-7日", get(() -> t.getValueAt(0, 0)));
        assertEquals("Plain", get(() -> t.getValueAt(0, 2)));
        assertEquals(2, get(() -> t.getValueAt(0, 3)));
        assertEquals(1, get(() -> t.getValueAt(0, 4)));

        // open it, then delete it from the list
        answer(d.getTitle(), "Open");
        waitFor("the article", () -> frame.getTitle().startsWith("天天喜乐的秘诀"));
        press(frame, "Library");
        JDialog again = dialog(d.getTitle());
        waitFor("the rows", () -> find(again, JTable.class, x -> true).getRowCount() == 1);
        press(again, "Delete\u2026");
        answer("Delete article?", "Yes");
        waitFor("the delete", () -> !new File(Library.saved(), "a.jce").exists());
        // Deleting the open article also clears the window back to its bare name.
        assertEquals(MainFrame.NAME, get(frame::getTitle));
    }

    @Test void printingLaysOutNotesAndPages() throws Exception {
        doc.notes.put("1", "第一段的笔记");
        doc.notes.put("2", "  ");
        doc.notes.put("9", "没有这一段");
        // Lays out the blocks as type:text strings, so the positions of note headings and note
        // text can be checked.
        List<String> laid = ArticlePrinter.withNotes(doc).stream().map(b -> b.t + ":" + b.text()).collect(Collectors.toList());
        int p1 = laid.indexOf("p:" + block("p", "1").text());
        // A note follows its paragraph as a heading and then its text.
        assertEquals("noteh:Note \u2014 paragraph 1", laid.get(p1 + 1));
        assertEquals("note:第一段的笔记", laid.get(p1 + 2));
        // A note whose paragraph doesn't exist goes at the end; with the blank note skipped, two
        // headings remain.
        assertEquals(List.of("noteh:Note \u2014 paragraph 9", "note:没有这一段"), laid.subList(laid.size() - 2, laid.size()));
        assertEquals(2, laid.stream().filter(s -> s.startsWith("noteh:")).count());

        ArticlePrinter ap = get(() -> new ArticlePrinter(doc));
        PageFormat small = new PageFormat();
        Paper paper = new Paper();
        // A 300 by 200 printable area is small enough that the article needs more than one page.
        paper.setImageableArea(0, 0, 300, 200);
        small.setPaper(paper);
        int pages = ap.pageCount(small);
        assertTrue(pages > 1);
        BufferedImage img = new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB);
        // Every index below the page count prints; the index equal to the count is past the end.
        for (int i = 0; i < pages; i++) assertEquals(Printable.PAGE_EXISTS, ap.print(img.createGraphics(), small, i));
        assertEquals(Printable.NO_SUCH_PAGE, ap.print(img.createGraphics(), small, pages));
        // the same paper turned to landscape is sliced again
        small.setOrientation(PageFormat.LANDSCAPE);
        // A new printer slices the landscape page from scratch, so an equal count shows ap did not
        // reuse its portrait page breaks.
        assertEquals(get(() -> new ArticlePrinter(doc)).pageCount(small), ap.pageCount(small));
    }

    @Test void aChosenLookAndFeelIsAppliedAndRemembered() throws Exception {
        String nimbus = "javax.swing.plaf.nimbus.NimbusLookAndFeel";
        // Items are pressed inside the popup's component tree, so the menu never has to be opened.
        javax.swing.JPopupMenu menu = get(() -> frame.getJMenuBar().getMenu(0).getPopupMenu());
        press(menu, "Nimbus");
        waitFor("Nimbus", () -> UIManager.getLookAndFeel().getClass().getName().equals(nimbus));
        assertEquals(nimbus, Settings.lookAndFeel());
        press(menu, "Metal");
        waitFor("Metal", () -> UIManager.getLookAndFeel().getClass().getName().endsWith("MetalLookAndFeel"));
    }

    /** Pick a file in the chooser that is showing. */
    static void choose(String title, File f) throws Exception {
        // approveSelection acts like the chooser's Open button, closing the dialog with the given
        // file.
        JDialog d = dialog(title);
        edt(() -> {
            JFileChooser fc = find(d, JFileChooser.class, x -> true);
            fc.setSelectedFile(f);
            fc.approveSelection();
        });
    }

    /** How much of a view is painted in the highlight colour. */
    static int highlighted(WordView v) {
        // Paints the view into an image its own size, so the result does not depend on what is on
        // screen.
        BufferedImage img = new BufferedImage(v.getWidth(), v.getHeight(), BufferedImage.TYPE_INT_RGB);
        v.paint(img.createGraphics());
        int n = 0;
        for (int y = 0; y < img.getHeight(); y++)
            for (int x = 0; x < img.getWidth(); x++) if ((img.getRGB(x, y) & 0xffffff) == WordView.HL.getRGB() - 0xff000000) n++;
        return n;
    }

    void openJournal() throws Exception {
        // Three dialogs appear in order: the file dialog, the article choice, and the frame
        // loading the chosen article.
        press(frame, "Open Journal PDF");
        press(dialog("Open Journal"), "Open");
        press(dialog("Choose an article"), "OK");
    }

    @Test void aDownloadedJournalIsReadSavedAndLinkedToTheBible() throws Exception {
        edt(frame::start);
        waitFor("the dictionary", () -> status().equals("Ready."));
        // a Bible offered as a journal is refused, then the journal goes into Articles
        press(frame, "Open Downloads");
        press(dialog("Open Downloads"), "Journal");
        // The Bible is offered where a journal is asked for; after the refusal the same chooser
        // opens again, so the journal is chosen next.
        choose("Choose the journal you downloaded (w_….pdf)", bible);
        press(dialog("Not a journal"), "OK");
        choose("Choose the journal you downloaded (w_….pdf)", journal);
        waitFor("the journal", () -> new File(Library.articles(), journal.getName()).isFile());
        // the first Chinese Bible becomes the scripture Bible
        press(frame, "Open Downloads");
        press(dialog("Open Downloads"), "Bible");
        choose("Choose the Bible you downloaded (nwt_….pdf)", bible);
        waitFor("the Bible", () -> status().startsWith("Bible ready"));
        // The setting points at the copy kept in the library's Bibles folder, not the downloaded
        // file.
        assertEquals(new File(Library.bibles(), "nwt_CHS.pdf").getAbsolutePath(), Settings.biblePdf().getPath());
        press(frame, "Bible\u2026");
        JDialog bibles = dialog("Bibles");
        assertEquals("nwt_CHS.pdf    (used for the scriptures)",
                get(() -> find(bibles, javax.swing.JList.class, x -> true).getModel().getElementAt(0)));
        answer("Bibles", "OK");

        openJournal();
        waitFor("the article", () -> frame.getTitle().startsWith("天天喜乐的秘诀"));
        File[] saved = Library.saved().listFiles();
        assertEquals(1, saved.length);
        Doc read = Store.load(saved[0]);
        assertEquals("2024年1月1-7日", read.blocks.get(0).text());
        // The article as read from the PDF has four scripture references.
        assertEquals(4, read.refs.size());

        // a blue reference shows its verse, and the whole chapter marks it
        edt(() -> frame.refClicked(0));
        WordView verses = frame.scripturePane().view();
        waitFor("the verse", () -> Ui.words(verses).contains("独生子"));
        assertFalse(get(() -> Ui.words(verses).contains("审判")));
        // A single verse is shown with no highlight; the highlight appears only once the whole
        // chapter surrounds the verse.
        assertEquals(0, (int) get(() -> highlighted(verses)));
        press(frame.scripturePane(), "Whole chapter");
        waitFor("the chapter", () -> Ui.words(verses).contains("审判"));
        assertTrue(get(() -> highlighted(verses)) > 0);

        // opened again, the study file is reopened rather than read afresh
        openJournal();
        waitFor("the saved copy", () -> status().startsWith("Opened your saved copy"));
        assertEquals(1, Library.saved().listFiles().length);
        // A document parsed with other arguments finds no saved copy, so matching depends on more
        // than the source file.
        assertNull(MainFrame.savedCopyOf(Library.saved(), JournalParser.parseFile(journal, 2, 2, dict)));
    }

    /** The text of the English box, and the part of it that is highlighted. */
    static String[] english(JDialog box) {
        // Collects, character by character, the text whose background is the highlight colour, and
        // returns it with the full text.
        JTextPane pane = find(box, JTextPane.class, x -> true);
        StyledDocument d = pane.getStyledDocument();
        StringBuilder hl = new StringBuilder();
        for (int i = 0; i < d.getLength(); i++)
            if (WordView.HL.equals(StyleConstants.getBackground(d.getCharacterElement(i).getAttributes())))
                hl.append(pane.getText().charAt(i));
        return new String[] { pane.getText(), hl.toString() };
    }

    @Test void aSentenceShowsItsEnglishFromTheEditionOrTheBible() throws Exception {
        TestPdf.english(new File(Library.articles(), "w_E_202401.pdf"));
        TestPdf.englishBible(new File(Library.bibles(), "nwt_E.pdf"));
        load(doc);
        Doc.Block p = block("p", "1");
        // Asks for the sentence around the second-to-last token of paragraph 1.
        edt(() -> frame.sentence(p, p.toks.get(p.toks.size() - 2)));
        JDialog box = dialog("English for this sentence");
        waitFor("the English", () -> english(box)[1].length() > 0);
        assertEquals("Jehovah gives us many reasons.", get(() -> english(box)[1]));
        // The English edition found in the articles folder is recorded on the document as its
        // English source.
        assertEquals("w_E_202401.pdf", doc.englishSource);

        // an English edition of another month is refused
        press(box, "English edition\u2026");
        // A file of another month is refused, and the recorded source stays as it was.
        choose("Choose the English Watchtower of the same month", new File(Library.articles(), "w_E_202402.pdf"));
        press(dialog("Wrong English edition"), "OK");
        assertEquals("w_E_202401.pdf", doc.englishSource);

        // a verse is read from the English Bible
        Doc.Block verse = new Doc.Block("v");
        verse.n = "16";
        verse.book = 43;
        verse.chapter = 3;
        verse.toks.add(new Doc.Tok("上帝", "Shàngdì", true));
        edt(() -> frame.sentence(verse, verse.toks.get(0)));
        JDialog verseBox = dialog("English for this sentence");
        waitFor("the verse", () -> english(verseBox)[0].contains(
                "John 3:16\nFor God loved the world so much that he gave his only-begotten Son."));
    }

    @Test void theLibraryIsBackedUpAndRestoredButNotFromAnyZip() throws Exception {
        File study = new File(Library.saved(), "a.jce");
        Store.save(doc, study);
        File zip = new File(downloads, "mine.zip");
        press(frame, "Back up");
        choose("Back up \u2014 where should the backup file go? (a USB stick is a good place)", zip);
        answer("Back up", "OK");
        // The zip written by Back up must be recognised as a backup.
        assertTrue(jce.Backup.isBackup(zip));

        // A zip holding a study file but not made by Back up is refused, with only an OK to press.
        File plain = TestHome.zip(new File(downloads, "plain.zip"), "a.jce", "");
        press(frame, "Restore");
        choose("Restore \u2014 choose the backup file", plain);
        answer("Restore", "OK");

        // The study file is deleted first, so reading it back afterwards proves the restore wrote
        // it; Yes confirms the restore and OK closes the report.
        Files.delete(study.toPath());
        press(frame, "Restore");
        choose("Restore \u2014 choose the backup file", zip);
        answer("Restore", "Yes");
        answer("Restore", "OK");
        assertEquals("天天喜乐的秘诀", Store.load(study).title);
    }

    @Test void helpChecksForUpdatesAndSkipsAVersion() throws Exception {
        javax.swing.JPopupMenu help = get(() -> frame.getJMenuBar().getMenu(1).getPopupMenu());
        // The feed offers the running version, so the check reports no update and shows only an OK
        // dialog.
        jce.TestFeed feed = new jce.TestFeed(jce.Updater.VERSION, new byte[10]);
        try {
            press(help, "Check for updates\u2026");
            answer("Check for updates", "OK");
        } finally {
            // Stopped in finally, so a failed answer does not leave the feed running for the next
            // feed or test.
            feed.stop();
        }
        // A higher version brings the update dialog; skipping it stores that version in the
        // settings.
        feed = new jce.TestFeed("9.9.9", new byte[10]);
        try {
            press(help, "Check for updates\u2026");
            answer("Update available", "Skip this version");
            assertEquals("9.9.9", Settings.skippedVersion());
        } finally {
            feed.stop();
        }
    }
}
