/*
 * Displays a cited Bible passage in a read-only word view under a header that shows the reference
 * label and its English form. show looks up verses in the BibleIndex, builds one verse block per
 * verse found, and splits each verse into word tokens with pinyin using the Cedict dictionary.
 * Glosses for those words are added to the current Doc's shared gloss map. A passage renders only
 * when the Bible, dictionary and doc are all set; otherwise show updates just the header or an
 * empty-state message.
 */
package jce.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

import jce.dict.BibleBooks;
import jce.dict.Cedict;
import jce.dict.Pinyin;
import jce.model.BibleIndex;
import jce.model.Doc;

/** The read-only scripture panel; updates when a reference is clicked. */
public class ScripturePane extends JPanel {

    private final WordView view = new WordView();
    private final JLabel title = new JLabel(" ");
    private final JLabel subtitle = new JLabel(" ");
    private final JToggleButton wholeChapter = new JToggleButton("Whole chapter");

    private BibleIndex bible;
    private Cedict dict;
    private Doc doc;
    private Doc.Ref current;

    public ScripturePane() {
        super(new BorderLayout());
        setBackground(WordView.PAPER);

        JPanel head = new JPanel(new BorderLayout());
        head.setBackground(new Color(0xF3F5F2));
        head.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(0, 0, 1, 0, WordView.RULE),
                BorderFactory.createEmptyBorder(8, 12, 8, 8)));
        title.setFont(new Font(Fonts.CHINESE, Font.BOLD, 18));
        subtitle.setFont(new Font(Fonts.ENGLISH, Font.PLAIN, 12));
        subtitle.setForeground(WordView.MUTED);
        JPanel text = new JPanel(new BorderLayout());
        text.setOpaque(false);
        text.add(title, BorderLayout.NORTH);
        text.add(subtitle, BorderLayout.SOUTH);
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 4, 0));
        buttons.setOpaque(false);
        wholeChapter.setToolTipText("Show the whole chapter, with the cited verses highlighted");
        // Toggling re-runs show on the current reference so the choice applies immediately; with
        // nothing shown, the toggle has no effect.
        wholeChapter.addActionListener(e -> { if (current != null) show(current); });
        buttons.add(wholeChapter);
        head.add(text, BorderLayout.CENTER);
        head.add(buttons, BorderLayout.EAST);
        add(head, BorderLayout.NORTH);

        JScrollPane sp = new JScrollPane(view);
        sp.setBorder(null);
        sp.getVerticalScrollBar().setUnitIncrement(24);
        add(sp, BorderLayout.CENTER);

        clear();
    }

    public WordView view() { return view; }

    /**
     * Re-rendering here lets a reference clicked before a Bible was loaded appear as soon as one
     * is set.
     */
    public void setBible(BibleIndex bible) { this.bible = bible; if (current != null) show(current); else clear(); }

    public void setDictionary(Cedict dict) { this.dict = dict; }

    /**
     * A new doc drops the shown reference, because its verse tokens were glossed into the previous
     * doc's map.
     */
    public void setDoc(Doc doc) { this.doc = doc; this.current = null; clear(); }

    public Doc.Ref current() { return current; }

    public void clear() {
        this.current = null;
        title.setText("Scriptures");
        subtitle.setText(" ");
        view.setContent(null, null, null);
        view.setEmptyText(bible == null
                ? "No Bible added yet.\nUse \"Bible…\" in the toolbar and choose\nyour downloaded Bible (nwt_CHS.pdf)."
                : "Click a scripture reference in the article\n(shown in blue) to read it here.");
    }

    public void show(Doc.Ref ref) {
        this.current = ref;
        // ref.book is 1-based, so it is shifted to index BibleBooks.EN; book 1, chapter 3, verses
        // [16, 17] gives the first English name plus " 3:16, 17".
        String en = BibleBooks.EN[ref.book - 1] + " " + ref.chapter
                + (ref.verses.isEmpty() ? "" : ":" + versesLabel(ref.verses));
        title.setText(ref.label);
        subtitle.setText(en);
        if (bible == null) {
            view.setContent(null, null, null);
            view.setEmptyText("No Bible added yet.\nUse \"Bible…\" in the toolbar and choose\nyour downloaded Bible (nwt_CHS.pdf).");
            return;
        }
        // Tokenizing needs both the dictionary and the doc's gloss map, so without them only the
        // header changes and the previous content stays.
        if (dict == null || doc == null) return;
        // A last verse of 0 is taken to mean the chapter is absent from the Bible file.
        int last = bible.lastVerse(ref.book, ref.chapter);
        if (last == 0) {
            view.setContent(null, null, null);
            view.setEmptyText("Couldn't find " + en + " in the Bible file.");
            return;
        }
        // An empty verse list means the whole chapter was cited. Highlighting is needed only when
        // extra verses surround the cited ones.
        boolean whole = wholeChapter.isSelected() || ref.verses.isEmpty();
        List<Integer> vs = new ArrayList<>();
        if (whole) for (int v = 1; v <= last; v++) vs.add(v); else vs.addAll(ref.verses);
        List<Doc.Block> blocks = new ArrayList<>();
        Set<Doc.Block> hl = new HashSet<>();
        Doc.Block firstCited = null;
        for (int v : vs) {
            String text = bible.verse(ref.book, ref.chapter, v);
            // Verses missing from the file are skipped, so a partly found passage still shows.
            if (text == null) continue;
            Doc.Block b = new Doc.Block("v");
            b.n = String.valueOf(v);
            b.book = ref.book;
            b.chapter = ref.chapter;
            b.toks = tokens(text);
            blocks.add(b);
            if (whole && ref.verses.contains(v)) { hl.add(b); if (firstCited == null) firstCited = b; }
        }
        if (blocks.isEmpty()) {
            view.setContent(null, null, null);
            view.setEmptyText("Couldn't find " + en + " in the Bible file.");
            return;
        }
        view.setContent(doc, blocks, hl);
        final Doc.Block target = firstCited;
        // Scrolling is deferred so that boundsOf sees the layout of the new blocks. The first
        // cited verse lands 40 pixels below the top of the viewport; when nothing is highlighted,
        // the view returns to the top.
        SwingUtilities.invokeLater(() -> {
            if (target != null) {
                Rectangle r = view.boundsOf(target);
                if (r != null) view.scrollRectToVisible(new Rectangle(0, Math.max(0, r.y - 40), 10, view.getVisibleRect().height));
            } else {
                view.scrollRectToVisible(new Rectangle(0, 0, 10, 10));
            }
        });
    }

    /**
     * Collapses runs of consecutive numbers, expecting ascending input: a run of two is joined by
     * a comma, and a longer run by a hyphen. For [1,2,3,5,6,9], the run 1..3 gives "1-3", the run
     * 5..6 gives ", 5, 6", and 9 gives ", 9".
     */
    static String versesLabel(List<Integer> vs) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < vs.size(); i++) {
            int a = vs.get(i);
            int j = i;
            while (j + 1 < vs.size() && vs.get(j + 1) == vs.get(j) + 1) j++;
            if (sb.length() > 0) sb.append(", ");
            sb.append(a);
            if (j > i) sb.append((j - i == 1) ? ", " : "-").append(vs.get(j));
            // Jumping to the run's end makes the loop's increment start the next run.
            i = j;
        }
        return sb.toString();
    }

    /**
     * Each non-Han character becomes its own token without pinyin. Each maximal Han run is
     * segmented, and each word is paired with the pinyin at the same index.
     */
    private List<Doc.Tok> tokens(String text) {
        List<Doc.Tok> out = new ArrayList<>();
        int i = 0;
        boolean sentenceStart = true;
        while (i < text.length()) {
            char c = text.charAt(i);
            if (!Cedict.isHan(c)) {
                out.add(new Doc.Tok(String.valueOf(c), "", false));
                // After 。！？, the next word's pinyin is capitalized, as it is for the verse's first
                // word.
                if ("。！？".indexOf(c) >= 0) sentenceStart = true;
                i++;
                continue;
            }
            int j = i;
            while (j < text.length() && Cedict.isHan(text.charAt(j))) j++;
            List<String> words = dict.segment(text.substring(i, j));
            List<String> py = dict.pinyinFor(words);
            for (int k = 0; k < words.size(); k++) {
                String p = py.get(k);
                if (sentenceStart) { p = Pinyin.capitalize(p); sentenceStart = false; }
                out.add(new Doc.Tok(words.get(k), p, true));
                // computeIfAbsent looks up each word's gloss only once per doc, however many
                // verses contain it.
                doc.gloss.computeIfAbsent(words.get(k), dict::gloss);
            }
            i = j;
        }
        return out;
    }
}
