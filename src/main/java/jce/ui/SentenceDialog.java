/*
 * Builds a modeless dialog for one sentence of a Chinese block: the characters, a pinyin line
 * built from the tokens, a row of word and gloss pairs, and an English counterpart. The static
 * splitters sentencesOf and endOf serve callers and matchingSentences alike, so the sentence shown
 * can be located among its block's sentences. English text comes from a Bible index for verse
 * blocks, or from the doc's english map, which load fills from a PDF in a SwingWorker before it
 * runs onChange. Every English display path clears the one styled pane and writes to it through
 * add.
 */
package jce.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.Scrollable;
import javax.swing.SwingWorker;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultCaret;
import javax.swing.text.Document;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

import jce.EnglishBible;
import jce.Library;
import jce.dict.BibleBooks;
import jce.model.BibleIndex;
import jce.model.Doc;
import jce.pdf.EnglishParser;

/**
 * Shows one sentence: the Chinese with its pinyin, each word with its short
 * gloss, and the matching English, taken from the English edition of the
 * article or, for a scripture verse, from the English Bible.
 */
public class SentenceDialog extends JDialog {

    /**
     * A token ends a sentence when its text occurs in this string, so each of these single marks
     * qualifies, Chinese or ASCII.
     */
    private static final String ENDS = "。！？!?";
    /**
     * Closing quotes, brackets and the asterisk that follow the final mark are kept with that
     * sentence, so 。” ends after the quote.
     */
    private static final String TRAILING = "”’」』）)*";

    /** The sentence of the block that contains {@code tok}, or the whole block if none does. */
    public static List<Doc.Tok> sentenceAround(Doc.Block b, Doc.Tok tok) {
        // Tokens are compared by identity, so tok must be the very instance held in b.toks;
        // otherwise a copy of the whole block comes back.
        for (List<Doc.Tok> s : sentencesOf(b)) for (Doc.Tok t : s) if (t == tok) return s;
        return new ArrayList<>(b.toks);
    }

    /**
     * Splits the tokens into consecutive sentences that cover every token once; each is a fresh
     * copy. endOf never returns less than start, so the loop always advances, and an empty block
     * gives an empty list.
     */
    public static List<List<Doc.Tok>> sentencesOf(Doc.Block b) {
        List<List<Doc.Tok>> out = new ArrayList<>();
        int start = 0;
        while (start < b.toks.size()) {
            int end = endOf(b.toks, start);
            out.add(new ArrayList<>(b.toks.subList(start, end + 1)));
            start = end + 1;
        }
        return out;
    }

    /** Where does a sentence starting at {@code from} end (inclusive)?
     *  Inside 《 … 》 a 。 does not end a sentence. */
    private static int endOf(List<Doc.Tok> toks, int from) {
        // title counts the nesting depth of 《 》, and a stray 》 cannot push it below zero.
        int i = from; int title = 0;
        for (; i < toks.size(); i++) {
            String w = toks.get(i).w;
            if (w.equals("《")) title++;
            else if (w.equals("》")) title = Math.max(0, title - 1);
            else if (title == 0 && ENDS.contains(w)) break;
        }
        // With no ending mark, the sentence runs to the last token. Tokens 我, 去, 。, ”, 他 stop at 。
        // (index 2), the quote is absorbed, and 3 is returned.
        if (i >= toks.size()) return toks.size() - 1;
        while (i + 1 < toks.size() && TRAILING.contains(toks.get(i + 1).w)) i++;
        // A parenthesis right after the end, such as a citation, still belongs to this sentence
        if (i + 1 < toks.size() && (toks.get(i + 1).w.equals("（") || toks.get(i + 1).w.equals("("))) {
            // The closing parenthesis is searched for at most 40 tokens ahead. If an ending mark
            // comes first or the limit is hit, i stays put and the parenthesis opens the next
            // sentence.
            for (int k = i + 2; k < toks.size() && k < i + 40; k++) {
                String w = toks.get(k).w;
                if (w.equals("）") || w.equals(")")) { i = k; break; }
                if (ENDS.contains(w)) break;
            }
        }
        return i;
    }

    private final Doc doc;
    private final Doc.Block block;
    /**
     * The tokens being shown; its first token is the one matchingSentences looks for in the block.
     */
    private final List<Doc.Tok> sentence;
    private final String chinese;
    /**
     * Run after a newly matched English edition has been stored in doc; may be null.
     */
    private final Runnable onChange;

    /**
     * Holds all English output; note and showEnglish empty it before writing.
     */
    private final JTextPane english = new JTextPane();
    /**
     * Disabled while a load runs, and only placed in the dialog for blocks that are not verses.
     */
    private final JButton choose = new JButton("English edition…");

    public SentenceDialog(Window owner, Doc doc, Doc.Block block, List<Doc.Tok> sentence, Runnable onChange) {
        // Modeless, so the owner window stays usable while this is open.
        super(owner, "English for this sentence", Dialog.ModalityType.MODELESS);
        this.doc = doc;
        this.block = block;
        this.sentence = sentence;
        this.onChange = onChange;

        StringBuilder zh = new StringBuilder(), py = new StringBuilder();
        for (Doc.Tok t : sentence) {
            zh.append(t.w);
            // English punctuation for the pinyin
            int punct = "，。！？；：、".indexOf(t.w);
            // Only word tokens with pinyin add text, separated by spaces; punctuation is appended
            // without a space, so words "ni", "hao" then 。 give "ni hao.". Other tokens add
            // nothing.
            if (t.word && !t.p.isEmpty()) py.append(py.length() > 0 ? " " : "").append(t.p);
            else if (punct >= 0) py.append(",.!?;:,".charAt(punct));
        }
        this.chinese = zh.toString();

        // Column makes the text wrap at the viewport width instead of widening the dialog.
        JPanel content = new Column();
        content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));
        content.setBorder(BorderFactory.createEmptyBorder(14, 16, 8, 16));
        content.setBackground(WordView.PAPER);
        content.add(heading("Chinese"));
        content.add(textArea(chinese, new Font(Fonts.CHINESE, Font.PLAIN, 22), WordView.INK));
        content.add(textArea(py.toString(), new Font(Fonts.PINYIN, Font.PLAIN, 15), WordView.MUTED));
        content.add(Box.createVerticalStrut(10));
        content.add(heading("Word by word"));
        content.add(wordByWord(sentence));
        content.add(Box.createVerticalStrut(10));
        content.add(heading(isVerse() ? "English Bible" : "English edition"));
        english.setEditable(false);
        english.setOpaque(false);
        english.setAlignmentX(LEFT_ALIGNMENT);
        english.setCaret(new NoCaret());
        content.add(english);

        choose.setToolTipText("Choose the English Watchtower PDF of the same month (w_E_YYYYMM.pdf from jw.org)");
        choose.addActionListener(e -> chooseEnglish());
        JButton close = new JButton("Close");
        close.addActionListener(e -> dispose());
        for (JButton b : new JButton[] { choose, close }) ToolButtonUI.apply(b);

        JPanel buttons = new JPanel(new BorderLayout());
        buttons.setBackground(WordView.PAPER);
        buttons.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(1, 0, 0, 0, WordView.RULE),
                BorderFactory.createEmptyBorder(6, 10, 6, 10)));
        JPanel left = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0)); left.setOpaque(false);
        if (!isVerse()) left.add(choose);
        JPanel right = new JPanel(new FlowLayout(FlowLayout.RIGHT, 4, 0)); right.setOpaque(false);
        right.add(close);
        buttons.add(left, BorderLayout.WEST);
        buttons.add(right, BorderLayout.EAST);

        // content sits in NORTH so it keeps its preferred height rather than stretching when it is
        // shorter than the viewport.
        JPanel top = new Column();
        top.setLayout(new BorderLayout());
        top.setBackground(WordView.PAPER);
        top.add(content, BorderLayout.NORTH);
        JScrollPane scroll = new JScrollPane(top);
        scroll.setBorder(null);
        scroll.getViewport().setBackground(WordView.PAPER);
        scroll.getVerticalScrollBar().setUnitIncrement(16);

        setLayout(new BorderLayout());
        add(scroll, BorderLayout.CENTER);
        add(buttons, BorderLayout.SOUTH);
        // Escape closes the dialog from whichever component has focus.
        getRootPane().registerKeyboardAction(e -> dispose(),
                KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        setSize(new Dimension(660, 560));
        setLocationRelativeTo(owner);

        // Sources are tried in order: the Bible for verses, then English already stored by the
        // current parser version, then the expected PDF in the Articles folder, then the
        // previously linked file.
        if (isVerse()) { showVerse(); return; }
        // English stored under any other parser version fails this test, so it is read again from
        // the PDF when one can be found.
        if (!doc.english.isEmpty() && EnglishParser.VERSION.equals(doc.english.get(EnglishParser.VERSION_KEY))) { showEnglish(); return; }
        File found = findEnglish();
        if (found == null && doc.englishSource != null) {
            File was = new File(Library.articles(), doc.englishSource);
            if (was.isFile()) found = was;
        }
        // This load is automatic (chosen false), so a file that doesn't match is not reported as a
        // wrong edition.
        if (found != null) load(found, false); else showEnglish();
    }

    /** Scripture verses are shown from the English Bible. */
    private boolean isVerse() {
        // book is 1-based: showVerse subtracts one to index BibleBooks.EN.
        return "v".equals(block.t) && block.book > 0;
    }

    private void showVerse() {
        if (EnglishBible.pdf() == null) {
            note("No English Bible yet. Download the English New World Translation (nwt_E.pdf) from jw.org "
                    + "and add it with Open Downloads → Bible.", WordView.MUTED);
            return;
        }
        // This note stays until done replaces it.
        if (!EnglishBible.ready()) note("Reading the English Bible (only the first time, about half a minute)…", WordView.MUTED);
        // The Bible index is built off the event thread; done runs back on it, so it may update
        // the pane.
        new SwingWorker<BibleIndex, Void>() {
            protected BibleIndex doInBackground() throws Exception { return EnglishBible.get(); }
            protected void done() {
                BibleIndex en;
                try { en = get(); } catch (Exception e) {
                    note("Couldn't read the English Bible: " + e.getMessage(), WordView.SEAL); return; }
                // The index key is book:chapter:verse, so book 40, chapter 5, verse 3 looks up
                // "40:5:3".
                String place = BibleBooks.EN[block.book - 1] + " " + block.chapter + ":" + block.n;
                String text = en == null ? null
                        : en.verses.get(block.book + ":" + block.chapter + ":" + block.n);
                if (text == null) { note(place + " isn't in the English Bible file.", WordView.MUTED); return; }
                english.setText("");
                add(place + "\n", WordView.INK, null, true, 13);
                // When the verse has several Chinese sentences, highlight the
                // English sentences matching the one being read.
                List<String> sentences = EnglishParser.sentences(text);
                // With one Chinese sentence the set is empty, so every English sentence is drawn
                // in ink with no highlight; otherwise only marked ones are inked and highlighted
                // and the rest dimmed.
                Set<Integer> mark = sentencesOf(block).size() > 1 ? matchingSentences(sentences) : Set.of();
                for (int i = 0; i < sentences.size(); i++) {
                    if (i > 0) add(" ", DIM, null, false, 15);
                    add(sentences.get(i), mark.isEmpty() || mark.contains(i) ? WordView.INK : DIM,
                            mark.contains(i) ? WordView.HL : null, false, 15);
                }
                add("\n\nFrom " + en.source + ".", WordView.MUTED, null, false, 11);
                // Moving the caret to 0 scrolls the pane back to the start of the text.
                english.setCaretPosition(0);
            }
        }.execute();
    }

    /** A column that wraps its text at the viewport width instead of running off
     *  the edge, so the dialog only scrolls up and down. */
    private static final class Column extends JPanel implements Scrollable {
        /**
         * Tracking the viewport width but not its height wraps lines and leaves only vertical
         * scrolling; a block step is one viewport less 16 pixels, so a line stays in view.
         */
        @Override public Dimension getPreferredScrollableViewportSize() { return getPreferredSize(); }
        @Override public int getScrollableUnitIncrement(Rectangle r, int o, int d) { return 16; }
        @Override public int getScrollableBlockIncrement(Rectangle r, int o, int d) { return r.height - 16; }
        @Override public boolean getScrollableTracksViewportWidth() { return true; }
        @Override public boolean getScrollableTracksViewportHeight() { return false; }
    }

    /** A caret that draws nothing, so the read-only text shows no blinking cursor. */
    private static final class NoCaret extends DefaultCaret {
        @Override public void paint(Graphics g) { }
    }

    /**
     * A bold turquoise section title, left-aligned so BoxLayout lines it up with the text below.
     */
    private static JLabel heading(String s) {
        JLabel l = new JLabel(s);
        l.setFont(new Font(Fonts.ENGLISH, Font.BOLD, 12));
        l.setForeground(ToolButtonUI.TURQUOISE);
        l.setBorder(BorderFactory.createEmptyBorder(0, 0, 4, 0));
        l.setAlignmentX(LEFT_ALIGNMENT);
        return l;
    }

    /**
     * A read-only, transparent area that wraps at word boundaries, letting the PAPER background
     * show through.
     */
    private static JTextArea textArea(String s, Font f, Color c) {
        JTextArea a = new JTextArea(s);
        a.setFont(f);
        a.setForeground(c);
        a.setLineWrap(true);
        a.setWrapStyleWord(true);
        a.setEditable(false);
        a.setOpaque(false);
        a.setAlignmentX(LEFT_ALIGNMENT);
        a.setCaret(new NoCaret());
        return a;
    }

    /** Each word in the sentence with its short gloss, laid flat across the page. */
    private JComponent wordByWord(List<Doc.Tok> sentence) {
        // Each word and its gloss sit in one nobr span, so a pair never breaks across lines while
        // the row wraps between pairs. Punctuation tokens are skipped, and a null gloss prints as
        // nothing through esc.
        StringBuilder html = new StringBuilder("<html><body style='font-family:sans-serif;font-size:12pt;margin:0'>");
        boolean first = true;
        for (Doc.Tok t : sentence) {
            if (!t.word) continue;
            if (!first) html.append(" &nbsp; ");
            first = false;
            html.append("<nobr><span style='font-family:\"").append(Fonts.CHINESE)
                    .append("\";font-size:14pt'>").append(esc(t.w)).append("</span>&nbsp;")
                    .append("<span style='color:#1d6b57'>").append(esc(doc.glossOf(t.w))).append("</span></nobr>");
        }
        html.append("</body></html>");
        JEditorPane p = new JEditorPane("text/html", html.toString());
        p.setEditable(false);
        p.setOpaque(false);
        p.setAlignmentX(LEFT_ALIGNMENT);
        return p;
    }

    private static String esc(String s) {
        // & is replaced first so the entities added for < and > are not escaped a second time.
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** The English counterpart PDF in the Articles folder, if present. */
    private File findEnglish() {
        // A null name means no English file name can be derived from the Chinese source name, so
        // nothing is searched for.
        String name = EnglishParser.englishNameFor(doc.sourceFile);
        if (name == null) return null;
        File f = new File(Library.articles(), name);
        return f.isFile() ? f : null;
    }

    /** Let the user point at an English edition themselves. */
    private void chooseEnglish() {
        File start = Library.articles();
        JFileChooser fc = new JFileChooser(start);
        fc.setDialogTitle("Choose the English Watchtower of the same month");
        fc.setFileFilter(new FileNameExtensionFilter("PDF files", "pdf"));
        String name = EnglishParser.englishNameFor(doc.sourceFile);
        // Preselects the expected file name so the user only has to confirm it.
        if (name != null) fc.setSelectedFile(new File(start, name));
        // Cancelling leaves the linked edition and the pane unchanged.
        if (fc.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) return;
        link(fc.getSelectedFile());
    }

    /** Use this PDF unless its name says it is another edition than the one
     *  this article needs; in that case say so and don't link it. */
    private void link(File pdf) {
        String expected = EnglishParser.englishNameFor(doc.sourceFile);
        String chosenAs = EnglishParser.englishNameFor(pdf.getName());
        // A file is rejected only when both names can be derived and differ ignoring case;
        // otherwise it is tried, and whether the article is found inside it decides.
        if (expected != null && chosenAs != null && !chosenAs.equalsIgnoreCase(expected)) {
            wrongEdition(pdf, null);
            return;
        }
        load(pdf, true);
    }

    /** Say which English Watchtower this article needs, and stop. */
    private void wrongEdition(File pdf, String reason) {
        String expected = EnglishParser.englishNameFor(doc.sourceFile);
        String month = EnglishParser.monthOf(expected);
        StringBuilder m = new StringBuilder("<html><body style='width:380px'>");
        m.append("<b>").append(esc(pdf.getName())).append("</b> is not the English edition of this Watchtower");
        m.append(reason == null ? "" : " (" + esc(reason) + ")").append(", so it has not been linked.<br><br>");
        // Without a derivable name the message falls back to naming the Chinese source file.
        if (expected != null) {
            m.append("This article needs the English Watchtower, study edition");
            if (month != null) m.append(", of ").append(month);
            m.append(". The file is called:<br><br>&nbsp;&nbsp;&nbsp;&nbsp;<b style='font-size:13pt'>")
                    .append(expected).append("</b><br><br>");
        } else {
            m.append("This article needs the English Watchtower, study edition, of the same month as the Chinese one (")
                    .append(esc(doc.sourceFile)).append(").<br><br>");
        }
        m.append("Download it from jw.org as a PDF and save it in the Articles folder:<br>")
                .append(esc(Library.articles().getPath()))
                .append("<br><br>Then click <b>English edition…</b> again and choose it.");
        // The fixed body width makes the option pane wrap the message.
        JOptionPane.showMessageDialog(this, m.append("</body></html>").toString(),
                "Wrong English edition", JOptionPane.WARNING_MESSAGE);
    }

    /** Align {@code pdf} to this article and, if it lines up, keep it and show
     *  it. {@code chosen} says the user picked it themselves, so a file that
     *  doesn't fit is reported. */
    private void load(File pdf, boolean chosen) {
        // Disabled so a second load cannot start before this one finishes; done enables it again
        // first thing.
        choose.setEnabled(false);
        note("Reading the English edition (" + pdf.getName() + ")…", WordView.MUTED);
        new SwingWorker<EnglishParser.Article, Void>() {
            protected EnglishParser.Article doInBackground() throws Exception {
                // Returns the matched article, or null when this article isn't in the PDF.
                return EnglishParser.find(pdf, doc);
            }
            protected void done() {
                choose.setEnabled(true);
                EnglishParser.Article art;
                try { art = get(); }
                catch (Exception e) {
                    // A failed read keeps and shows whatever English was stored before; only a
                    // file the user picked brings up the warning.
                    showEnglish();
                    if (chosen) wrongEdition(pdf, "it couldn't be read as a PDF");
                    return;
                }
                if (art == null) {
                    showEnglish();
                    if (chosen) wrongEdition(pdf, "this article isn't in it");
                    return;
                }
                // The stored English is replaced as a whole and the file name is kept, so the
                // constructor can find this file again through englishSource.
                doc.english.clear();
                doc.english.putAll(art.text);
                doc.englishSource = pdf.getName();
                if (onChange != null) onChange.run();
                showEnglish();
            }
        }.execute();
    }

    /**
     * Colour for English sentences that don't match the one being read.
     */
    private static final Color DIM = new Color(0x59645F);

    private void showEnglish() {
        english.setText("");
        // With nothing stored, the pane gives instructions, naming the expected file in bold when
        // its name can be derived.
        if (doc.english.isEmpty()) {
            String name = EnglishParser.englishNameFor(doc.sourceFile);
            add("No English edition is linked to this article yet. Download the English Watchtower of the same month "
                    + "from jw.org", WordView.MUTED, null, false, 15);
            if (name != null) {
                add(" (", WordView.MUTED, null, false, 15);
                add(name, WordView.INK, null, true, 15);
                add(")", WordView.MUTED, null, false, 15);
            }
            add(" into the Articles folder (" + Library.articles().getPath()
                    + ") and open this box again, or click \"English edition…\" to choose it.",
                    WordView.MUTED, null, false, 15);
            return;
        }
        String key = EnglishParser.key(block, doc);
        // headings are matched by number, so only when the English has enough of them
        if ("h".equals(block.t) && !sameHeadingCount()) key = null;
        String text = EnglishParser.lookup(doc.english, key);
        if (text == null || text.isEmpty()) {
            note("The English edition has nothing that matches this part. Paragraphs, questions, headings, "
                    + "the title, the theme scripture, the song and the focus are matched.", WordView.MUTED);
            return;
        }
        // highlight the sentence that corresponds to the one being read; for a
        // part of more sentences than one, work out which one lines up
        if ("p".equals(block.t)) {
            List<String> en = EnglishParser.sentences(text);
            Set<Integer> mark = matchingSentences(en);
            for (int i = 0; i < en.size(); i++) {
                if (i > 0) add(" ", DIM, null, false, 15);
                if (mark.contains(i)) add(en.get(i), WordView.INK, WordView.HL, false, 15);
                else add(en.get(i), DIM, null, false, 15);
            }
        } else {
            add(text, WordView.INK, WordView.HL, false, 15);
        }
        add("\n\nFrom " + doc.englishSource + ". The highlighted sentence is the one that matches; "
                + "Chinese and English don't always divide sentences alike.", WordView.MUTED, null, false, 11);
        english.setCaretPosition(0);
    }

    /** Does the stored English have at least as many headings as the Chinese? */
    private boolean sameHeadingCount() {
        // Compares Chinese heading blocks with English keys starting "h:"; four Chinese headings
        // against three English ones gives false.
        long zh = doc.blocks.stream().filter(b -> "h".equals(b.t)).count();
        long en = doc.english.keySet().stream().filter(k -> k.startsWith("h:")).count();
        return en >= zh;
    }

    /** The English sentences matching this Chinese sentence, as found by
     *  {@link EnglishParser#align} over all sentences of the block. */
    private Set<Integer> matchingSentences(List<String> en) {
        List<List<Doc.Tok>> zh = sentencesOf(block);
        List<String> zhText = new ArrayList<>();
        // idx becomes the index of the block sentence whose tokens include the first token of the
        // shown sentence, compared by identity.
        int idx = -1;
        for (int i = 0; i < zh.size(); i++) {
            StringBuilder sb = new StringBuilder();
            for (Doc.Tok t : zh.get(i)) {
                sb.append(t.w);
                if (t == sentence.get(0)) idx = i;
            }
            zhText.add(sb.toString());
        }
        // If the shown sentence is not one of this block's sentences, nothing is highlighted.
        if (idx < 0) return new TreeSet<>();
        // align gives, for each Chinese sentence, its English sentence indices. Reading the second
        // of three sentences uses entry 1, say {1, 2}, which highlights two English sentences;
        // TreeSet keeps them in order.
        return new TreeSet<>(EnglishParser.align(zhText, en).get(idx));
    }

    /**
     * Replaces the whole pane with one message at size 15.
     */
    private void note(String s, Color c) {
        english.setText("");
        add(s, c, null, false, 15);
    }

    /**
     * Appends a run with its own attributes, always in Fonts.ENGLISH; a null bg leaves it without
     * a background. Inserting at the current length always appends at the end.
     */
    private void add(String s, Color fg, Color bg, boolean bold, int size) {
        SimpleAttributeSet a = new SimpleAttributeSet();
        StyleConstants.setFontFamily(a, Fonts.ENGLISH);
        StyleConstants.setFontSize(a, size);
        StyleConstants.setForeground(a, fg);
        StyleConstants.setBold(a, bold);
        if (bg != null) StyleConstants.setBackground(a, bg);
        Document d = english.getDocument();
        try { d.insertString(d.getLength(), s, a); } catch (BadLocationException ignored) { }
    }
}
